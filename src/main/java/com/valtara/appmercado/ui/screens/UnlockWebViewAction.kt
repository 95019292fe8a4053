/*
 * A no-argument function object for a button. Each call runs a script in the current WebView that
 * hides sidebar-like elements, clicks the first matching menu toggle if one exists, and restores
 * body scrolling. It then shows a short toast.
 */
package com.valtara.appmercado.ui.screens

import android.content.Context
import android.webkit.WebView
import android.widget.Toast
import androidx.compose.runtime.MutableState

// Executes JavaScript in the WebView to hide sidebars and toggle
// menus, unlocking the page view.
internal class UnlockWebViewAction(
    private val context: Context,
    private val webView: MutableState<WebView?>,
) : (() -> Unit) {

    override fun invoke() {
        // With no WebView set yet, the ?. call skips the script; the null callback means the
        // script's result is ignored.
        webView.value?.evaluateJavascript(
            """(function() {
    var sidebars = document.querySelectorAll('#sidebar, #sidebar-wrapper, .sidebar, .sidebar-nav, nav#menu, .menu-lateral, div[class*="sidebar"]');
    sidebars.forEach(function(sb) { sb.style.display = 'none'; });
    var toggleBtn = document.querySelector('.navbar-toggle, .hamburger, [data-toggle="offcanvas"], [data-toggle="sidebar"]');
    if (toggleBtn) { toggleBtn.click(); }
    document.body.style.overflow = 'auto';
})();""",
            null,
        )
        // Shown on every call, whether or not the script ran or matched anything.
        Toast.makeText(
            context,
            "Tela destravada!",
            Toast.LENGTH_SHORT,
        ).show()
    }
}
