package com.valtara.appmercado.ui.screens

import android.content.Context
import android.webkit.CookieManager
import android.webkit.WebStorage
import android.webkit.WebView
import android.widget.Toast
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import com.valtara.appmercado.utils.NfGoianaAuthHelper
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Preenche o CPF e a Senha salvos nos campos de login da página atual do WebView
 * (incluindo iframes acessíveis), sem clicar no botão de login.
 * Sem credenciais salvas, apenas ativa o estado recebido em [showCredentialsDialog].
 */
private fun autofillCredentials(
    context: Context,
    showCredentialsDialog: MutableState<Boolean>,
    webViewRef: MutableState<WebView?>
) {
    val cpf = NfGoianaAuthHelper.getRawCpf(context)
    val cpfFormatted = NfGoianaAuthHelper.getFormattedCpf(context)
    val senha = NfGoianaAuthHelper.getSavedPassword(context)

    // If either value is blank, no script is injected and the dialog is requested instead.
    if (cpf.isBlank() || senha.isBlank()) {
        showCredentialsDialog.writeFlag5(true)
        return
    }

    // Escapa barras, aspas simples e quebras de linha para embutir os valores em strings JS
    fun jsString(value: String) =
        value.replace("\\", "\\\\").replace("'", "\\'").replace("\n", "\\n").replace("\r", "\\r")

    // The formatted CPF is tried first; if the field ends up empty or shorter than 5 characters
    // (for example, an input mask rejected it), the raw CPF is written instead. Only the first
    // document that has a password field and a CPF candidate is filled. Cross-origin iframes throw
    // on access and are skipped. Without a CPF match by name, id, placeholder or aria-label, the
    // last visible text-like input in the form is used. The value is set through the
    // HTMLInputElement prototype setter, then input, change and key events are fired, so scripts
    // that track the field see the change. Blur fires 50 ms later.
    val jsAutofill = """
        (function() {
            var rawCpf = '${jsString(cpf)}';
            var fmtCpf = '${jsString(cpfFormatted)}';
            var pass = '${jsString(senha)}';

            var allDocs = [document];
            var iframes = document.querySelectorAll('iframe');
            iframes.forEach(function(ifr) {
                try {
                    var doc = ifr.contentDocument || ifr.contentWindow.document;
                    if (doc) allDocs.push(doc);
                } catch(e) {}
            });

            function setNativeValue(element, val) {
                if (!element) return;
                element.focus();
                var proto = window.HTMLInputElement.prototype;
                var desc = Object.getOwnPropertyDescriptor(proto, 'value');
                if (desc && desc.set) {
                    desc.set.call(element, val);
                } else {
                    element.value = val;
                }
                element.dispatchEvent(new Event('input', { bubbles: true }));
                element.dispatchEvent(new Event('change', { bubbles: true }));
                element.dispatchEvent(new KeyboardEvent('keydown', { bubbles: true, key: '1' }));
                element.dispatchEvent(new KeyboardEvent('keyup', { bubbles: true, key: '1' }));
            }

            var filled = false;
            for (var d = 0; d < allDocs.length; d++) {
                var doc = allDocs[d];
                var passInput = doc.querySelector('input[type="password"]');
                if (passInput) {
                    // Busca campo de CPF pelo nome/placeholder/id ou pelo campo imediatamente antes da senha
                    var cpfInput = doc.querySelector('input[name*="cpf" i], input[id*="cpf" i], input[placeholder*="cpf" i], input[aria-label*="cpf" i]');
                    if (!cpfInput) {
                        var form = passInput.closest('form') || (passInput.parentElement ? passInput.parentElement.parentElement : doc.body);
                        var inputs = Array.from(form.querySelectorAll('input:not([type="hidden"]):not([type="password"]):not([type="submit"]):not([type="button"]):not([type="checkbox"])'));
                        if (inputs.length > 0) {
                            cpfInput = inputs[inputs.length - 1];
                        }
                    }

                    if (cpfInput) {
                        setNativeValue(cpfInput, fmtCpf);
                        if (!cpfInput.value || cpfInput.value.length < 5) {
                            setNativeValue(cpfInput, rawCpf);
                        }
                        setNativeValue(passInput, pass);

                        setTimeout(function() {
                            cpfInput.dispatchEvent(new Event('blur', { bubbles: true }));
                            passInput.dispatchEvent(new Event('blur', { bubbles: true }));
                        }, 50);

                        filled = true;
                        break;
                    }
                }
            }
            return filled;
        })();
    """.trimIndent()

    // evaluateJavascript hands back the result as JSON, so the boolean arrives as "true"; the
    // quoted form is accepted as well. With no WebView attached, nothing runs and no toast is
    // shown.
    webViewRef.readWebView()?.evaluateJavascript(jsAutofill) { res ->
        if (res == "true" || res == "\"true\"") {
            Toast.makeText(context, "CPF e Senha preenchidos com sucesso!", Toast.LENGTH_SHORT).show()
        } else {
            Toast.makeText(context, "Campos de login não encontrados nesta tela.", Toast.LENGTH_SHORT).show()
        }
    }
}

/**
 * Limpa cookies, histórico, cache e dados da WebView, zera as notas detectadas e os meses
 * selecionados, sai da visualização de detalhe e recarrega o portal.
 */
private fun startCleanSession(
    coroutineScope: kotlinx.coroutines.CoroutineScope,
    detectedNotes: androidx.compose.runtime.snapshots.SnapshotStateList<NfGoianaNote>,
    selectedMonths: androidx.compose.runtime.snapshots.SnapshotStateList<String>,
    context: Context,
    webViewRef: MutableState<WebView?>,
    isDetailView: MutableState<Boolean>,
    detailUrl: MutableState<String?>
) {
    // WebView, CookieManager and Toast calls are made on the main thread.
    coroutineScope.launch(Dispatchers.Main) {
        try {
            webViewRef.readWebView()?.stopLoading()
            webViewRef.readWebView()?.clearHistory()
            webViewRef.readWebView()?.clearCache(true)
            webViewRef.readWebView()?.clearFormData()
            // This removes web storage for every origin in the app, not just the portal.
            WebStorage.getInstance().deleteAllData()
            val cookieManager = CookieManager.getInstance()
            // Cookie removal is asynchronous, so the portal is reloaded only in its callback.
            // Loading earlier could send the old session cookies.
            cookieManager.removeAllCookies {
                cookieManager.flush()
                webViewRef.readWebView()?.loadUrl("https://nfgoiana.economia.go.gov.br/")
            }
            // These resets and the toast run right away, before the cookie callback and the
            // reload.
            detectedNotes.clear()
            selectedMonths.clear()
            isDetailView.writeFlag2(false)
            detailUrl.setDetailNfceUrl(null)
            Toast.makeText(context, "Sessão reiniciada e cache limpo!", Toast.LENGTH_SHORT).show()
        } catch (e: Exception) {
            // Exceptions are only logged, and any steps after the one that threw are skipped.
            e.printStackTrace()
        }
    }
}

/**
 * These accessors only read or write the state's value. A read made during composition subscribes
 * that composition to later changes.
 */
private fun MutableState<WebView?>.readWebView(): WebView? {
        return this.value
    }

private fun MutableState<String?>.readText(): String? {
        return this.value
    }

private fun MutableState<Boolean>.readFlag(): Boolean {
        return this.value
    }

private fun MutableState<Boolean>.writeFlag(value: Boolean) {
        this.value = value
    }

private fun MutableState<Boolean>.readFlag2(): Boolean {
        return this.value
    }

private fun MutableState<Boolean>.writeFlag2(value: Boolean) {
        this.value = value
    }

private fun MutableState<Boolean>.readFlag3(): Boolean {
        return this.value
    }

private fun MutableState<Boolean>.writeFlag3(value: Boolean) {
        this.value = value
    }

private fun MutableState<Boolean>.readFlag4(): Boolean {
        return this.value
    }

private fun MutableState<Boolean>.writeFlag4(value: Boolean) {
        this.value = value
    }

private fun MutableState<Boolean>.readFlag5(): Boolean {
        return this.value
    }

private fun MutableState<Boolean>.writeFlag5(value: Boolean) {
        this.value = value
    }

private fun MutableState<Boolean>.readFlag6(): Boolean {
        return this.value
    }

private fun MutableState<Boolean>.writeFlag6(value: Boolean) {
        this.value = value
    }

private fun MutableState<String?>.readText2(): String? {
        return this.value
    }

private fun MutableFloatState.readProgress(): Float {
        return this.floatValue
    }

private fun MutableState<String?>.readText3(): String? {
        return this.value
    }

private fun MutableState<String?>.readText4(): String? {
        return this.value
    }

private fun MutableState<WebView?>.readWebView2(): WebView? {
        return this.value
    }

private fun MutableState<Boolean>.readFlag7(): Boolean {
        return this.value
    }

private fun MutableState<Boolean>.writeFlag7(value: Boolean) {
        this.value = value
    }

private fun MutableState<String?>.readText5(): String? {
        return this.value
    }

private fun MutableState<String?>.readText6(): String? {
        return this.value
    }

private fun MutableState<Boolean>.readFlag8(): Boolean {
        return this.value
    }

private fun MutableState<Boolean>.writeFlag8(value: Boolean) {
        this.value = value
    }
