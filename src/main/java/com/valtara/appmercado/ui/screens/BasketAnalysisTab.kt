package com.valtara.appmercado.ui.screens

/** Segregação de abas para análise */
enum class BasketAnalysisTab {
    /**
     * Declaration order sets each entry's ordinal, so reordering changes any index derived from
     * it.
     */
    VILOES,
    ESTABELECIMENTOS
}
