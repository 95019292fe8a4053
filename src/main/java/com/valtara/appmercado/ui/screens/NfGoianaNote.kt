/*
 * One note's fields, with the amount kept both as valorText text and numeric valor.
 */
package com.valtara.appmercado.ui.screens

data class NfGoianaNote(
    val index: Int,
    val numero: String,
    val cnpj: String,
    val estabelecimento: String,
    val emissao: String,
    val valorText: String,
    val valor: Double,
    val monthYear: String,
    val docLink: String
)
