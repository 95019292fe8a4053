package com.valtara.appmercado.ui.screens

/**
 * The home list's filter, shared by the screen, its content and the filter row.
 */
internal enum class HomeListFilter(val label: String) {
    TODAS("Todas"),
    MANUAIS("Manuais"),
    NFCE("NFC-e / SEFAZ"),
    COM_DESCONTO("Com Desconto")
}
