package com.valtara.appmercado

import android.content.Intent
import android.os.Bundle
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Surface
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.lifecycle.viewmodel.compose.viewModel
import com.valtara.appmercado.data.cloud.GoogleAuthManager
import com.valtara.appmercado.data.local.AppDatabase
import com.valtara.appmercado.data.repository.ShoppingRepository
import com.valtara.appmercado.ui.theme.AppMercadoTheme
import com.valtara.appmercado.ui.viewmodel.ShoppingViewModel
import com.valtara.appmercado.ui.viewmodel.ShoppingViewModelFactory
import com.valtara.appmercado.utils.CategoryHelper

class MainActivity : ComponentActivity() {

    /**
     * Both fields are assigned in onCreate before setContent, so the factory built inside the
     * composition always sees them initialised.
     */
    private lateinit var repository: ShoppingRepository
    private lateinit var googleAuthManager: GoogleAuthManager

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        CategoryHelper.init(this)

        val database = AppDatabase.getDatabase(this)
        repository = ShoppingRepository(
            database.shoppingDao(),
            database.frequentProductDao(),
            database.productAliasDao()
        )
        googleAuthManager = GoogleAuthManager(this)
        // A shared-list link is imported once: not again when the screen recomposes, nor when the
        // activity is recreated (then savedInstanceState is set).
        val linkIntent = if (savedInstanceState == null) intent else null

        setContent {
            AppMercadoTheme {
                Surface(modifier = Modifier.fillMaxSize(), color = Color.Transparent) {
                    // The factory is only used when no ShoppingViewModel exists yet for this
                    // activity; after a configuration change the existing instance and its state
                    // are reused.
                    val viewModel: ShoppingViewModel = viewModel(
                        factory = ShoppingViewModelFactory(repository, googleAuthManager)
                    )

                    LaunchedEffect(Unit) { linkIntent?.let { handleIntent(it, viewModel) } }
                    AppNavigation(viewModel = viewModel)
                }
            }
        }
    }

    override fun onNewIntent(intent: android.content.Intent) {
        super.onNewIntent(intent)
    }

    // Importa uma lista compartilhada via link mercadoapp://compartilhar?dados=...
    private fun handleIntent(intent: android.content.Intent, viewModel: ShoppingViewModel) {
        val action: String? = intent.action
        val data: android.net.Uri? = intent.data

        // Only VIEW intents whose URI has scheme mercadoapp, host compartilhar and a "dados"
        // parameter are imported; anything else is ignored without feedback.
        if (Intent.ACTION_VIEW == action && data != null) {
            if (data.scheme == "mercadoapp" && data.host == "compartilhar") {
                val encodedData = data.getQueryParameter("dados")
                if (encodedData != null) {
                    // On success the new session is opened by its id; on failure only a toast is
                    // shown and the current session is kept.
                    viewModel.importFromLink(
                        encodedData,
                        onSuccess = { sessionId: Long ->
                            Toast.makeText(this, "Lista importada com sucesso!", Toast.LENGTH_SHORT).show()
                            viewModel.loadSession(sessionId)
                        },
                        onError = {
                            Toast.makeText(this, "Erro ao importar a lista.", Toast.LENGTH_SHORT).show()
                        }
                    )
                }
            }
        }
    }
}
