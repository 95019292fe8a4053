package com.valtara.appmercado;

public final class R {

    public static final class drawable {
        public static int app_logo = 2131165263;

        private drawable() {
        }
    }

    public static final class string {
        public static int app_name = 2131558428;

        private string() {
        }
    }

    public static final class style {
        public static int Theme_AppMercado = 2131624205;

        private style() {
        }
    }

    public static final class xml {
        public static int file_paths = 2131755008;

        private xml() {
        }
    }

    private R() {
    }
}
