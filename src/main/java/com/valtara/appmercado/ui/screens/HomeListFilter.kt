package com.valtara.appmercado.ui.screens

/**
 * Being private at top level, this filter is usable only within this file.
 */
private enum class HomeListFilter(val label: String) {
    TODAS("Todas"),
    MANUAIS("Manuais"),
    NFCE("NFC-e / SEFAZ"),
    COM_DESCONTO("Com Desconto")
}
