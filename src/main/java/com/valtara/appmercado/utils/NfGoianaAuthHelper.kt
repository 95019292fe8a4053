/*
 * Keeps a CPF and password in app-private SharedPreferences under fixed keys and reads them back,
 * with missing values returned as empty strings. The CPF helpers work from the saved string:
 * getRawCpf keeps only the digits, and getFormattedCpf builds the dotted display form from those
 * digits.
 */
package com.valtara.appmercado.utils

import android.content.Context
import android.content.SharedPreferences

// Cofre de credenciais para o Portal NFG.
// O CPF e a senha de acesso do usuário ficam salvos localmente.

object NfGoianaAuthHelper {

    private const val PREFS_NAME = "nf_goiana_credentials"
    private const val KEY_CPF = "saved_cpf"
    private const val KEY_PASSWORD = "saved_password"

    private fun getPrefs(context: Context): SharedPreferences {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    }

    fun saveCredentials(context: Context, cpf: String, pass: String) {
        // Both values are trimmed before saving; apply() writes to disk in the background, but
        // later reads in this process already see the new values.
        getPrefs(context).edit()
            .putString(KEY_CPF, cpf.trim())
            .putString(KEY_PASSWORD, pass.trim())
            .apply()
    }

    fun getSavedCpf(context: Context): String {
        return getPrefs(context).getString(KEY_CPF, "") ?: ""
    }

    fun getSavedPassword(context: Context): String {
        return getPrefs(context).getString(KEY_PASSWORD, "") ?: ""
    }

    fun hasCredentials(context: Context): Boolean {
        return getSavedCpf(context).isNotBlank() && getSavedPassword(context).isNotBlank()
    }

    /**
     * Retorna apenas os dígitos do CPF salvo.
     */
    fun getRawCpf(context: Context): String {
        val formatted = getSavedCpf(context)
        return formatted.filter { it.isDigit() }
    }

    /**
     * Retorna o CPF formatado para exibição (000.000.000-00).
     */
    fun getFormattedCpf(context: Context): String {
        val raw = getRawCpf(context)
        // For example, "123.456.789-01" has 11 digits and is rebuilt; any other digit count
        // returns the saved text unchanged.
        if (raw.length != 11) return getSavedCpf(context)
        return "${raw.substring(0, 3)}.${raw.substring(3, 6)}.${raw.substring(6, 9)}-${raw.substring(9, 11)}"
    }

    fun clearCredentials(context: Context) {
        getPrefs(context).edit().clear().apply()
    }
}
