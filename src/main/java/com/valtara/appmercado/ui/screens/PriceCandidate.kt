package com.valtara.appmercado.ui.screens

/** Candidato de preço encontrado no texto, com seus indicadores e posição na caixa de texto. */
internal data class PriceCandidate(
    val price: Double,
    val rawText: String,
    val isVarejo: Boolean,
    val isAppOrAtacado: Boolean,
    val isFardoOrCaixa: Boolean,
    val isFooterPerKg: Boolean,
    val hasUnitaryIndicator: Boolean,
    val boxHeight: Int,
    val top: Int,
)
