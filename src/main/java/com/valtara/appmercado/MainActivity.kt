/*
 * Sets up the single activity and routes between screens. onCreate builds the repository and the
 * Google auth helper, creates the shared ShoppingViewModel through its factory, and hands it to
 * AppNavigation. AppNavigation picks exactly one screen from the view model's state flows, in a
 * fixed order of priority, and each screen clears its own piece of state on back. Launchers for
 * Google sign-in, QR scanning and document creation pass their results into the view model, which
 * answers through onSuccess/onError callbacks that are shown as toasts. A backup export is held in
 * pendingExportJson until the user saves it, shares it through shareBackupFile, copies it or
 * closes the dialog.
 */
package com.valtara.appmercado

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ExitToApp
import androidx.compose.material.icons.filled.CloudUpload
import androidx.compose.material.icons.filled.Save
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.core.content.FileProvider
import androidx.lifecycle.viewmodel.compose.viewModel
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.common.api.ApiException
import com.journeyapps.barcodescanner.ScanContract
import com.journeyapps.barcodescanner.ScanOptions
import com.valtara.appmercado.data.cloud.GoogleAuthManager
import com.valtara.appmercado.data.local.AppDatabase
import com.valtara.appmercado.data.repository.ShoppingRepository
import com.valtara.appmercado.ui.components.GlassDialog
import com.valtara.appmercado.ui.components.GlassGradientButton
import com.valtara.appmercado.ui.screens.ActiveShoppingScreen
import com.valtara.appmercado.ui.screens.BackupScreen
import com.valtara.appmercado.ui.screens.CategoriesScreen
import com.valtara.appmercado.ui.screens.HomeScreen
import com.valtara.appmercado.ui.screens.MonthSessionsScreen
import com.valtara.appmercado.ui.screens.NfGoianaSyncScreen
import com.valtara.appmercado.ui.screens.ReportsScreen
import com.valtara.appmercado.ui.screens.SefazKeyLookupScreen
import com.valtara.appmercado.ui.theme.AppMercadoTheme
import com.valtara.appmercado.ui.viewmodel.ShoppingViewModel
import com.valtara.appmercado.ui.viewmodel.ShoppingViewModelFactory
import com.valtara.appmercado.utils.CategoryHelper
import java.io.File
import java.text.NumberFormat
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.io.writeText

/**
 * Holds the repository and auth manager as lateinit fields. onCreate assigns both before
 * setContent, so the view model factory never reads them unset.
 */
class MainActivity : ComponentActivity() {

    private lateinit var repository: ShoppingRepository
    private lateinit var googleAuthManager: GoogleAuthManager

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Runs before setContent, so it has finished before any screen composes.
        CategoryHelper.init(this)

        // The repository is built from the three DAOs of the database instance returned here.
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
                    // viewModel() returns the instance already held in this activity's
                    // ViewModelStore when one exists, including across configuration changes. The
                    // factory is used only when none exists yet, so repository and auth manager
                    // are bound once per store.
                    val viewModel: ShoppingViewModel = viewModel(
                        factory = ShoppingViewModelFactory(repository, googleAuthManager)
                    )

                    // LaunchedEffect(Unit) runs once when this content enters composition, not on
                    // recompositions. After recreation linkIntent is null, so nothing is imported
                    // a second time.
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
        // Only a VIEW intent whose URI has scheme mercadoapp, host compartilhar and a "dados"
        // query parameter reaches importFromLink. Any other intent, such as the launcher's MAIN
        // intent, falls through without a message. getQueryParameter returns the value already
        // URL-decoded.
        val action: String? = intent.action
        val data: android.net.Uri? = intent.data

        if (Intent.ACTION_VIEW == action && data != null) {
            if (data.scheme == "mercadoapp" && data.host == "compartilhar") {
                val encodedData = data.getQueryParameter("dados")
                if (encodedData != null) {
                    // On success the imported session id is passed straight to loadSession, so the
                    // new list is opened. The toasts use the activity as context, because they run
                    // inside its method.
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

/**
 * Collects every flow it routes on, so any emission recomposes it and may switch branches. Until
 * establishmentSuggestions emits, suggestions is an empty list. The launchers and remembered
 * states declared at the top stay alive whichever branch is shown.
 */
@Composable
fun AppNavigation(viewModel: ShoppingViewModel) {
    val currentSessionId by viewModel.currentSessionId.collectAsState()
    val selectedMonth by viewModel.selectedMonth.collectAsState()
    val allSessions by viewModel.allSessions.collectAsState()
    val isReportsOpen by viewModel.isReportsScreenOpen.collectAsState()
    val isCategoriesOpen by viewModel.isCategoriesScreenOpen.collectAsState()
    val isNfGoianaOpen by viewModel.isNfGoianaSyncOpen.collectAsState()
    val isSefazOpen by viewModel.isSefazKeyLookupOpen.collectAsState()
    val isBackupOpen by viewModel.isBackupScreenOpen.collectAsState()
    val selectedYear by viewModel.selectedYear.collectAsState()
    val suggestions by viewModel.establishmentSuggestions.collectAsState(initial = emptyList())
    val googleUserData by viewModel.googleUserData.collectAsState()
    val context = LocalContext.current

    // Keyed on Unit, so the Google account sync runs once when AppNavigation enters composition,
    // not on each recomposition.
    LaunchedEffect(Unit) {
        viewModel.syncGoogleAccount()
    }

    // Handles the result of the intent launched from the backup screen's onConnectGoogle.
    // getResult throws ApiException when sign-in failed or was cancelled. The catch takes any
    // Exception and shows its localized message. A null account leads to no call and no toast.
    val googleSignInLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.StartActivityForResult()
    ) { result ->
        val task = GoogleSignIn.getSignedInAccountFromIntent(result.data)
        try {
            val account = task.getResult(ApiException::class.java)
            account?.let {
                viewModel.handleGoogleSignIn(it)
                Toast.makeText(context, "✅ Conectado ao Google: ${it.email}", Toast.LENGTH_SHORT).show()
            }
        } catch (e: Exception) {
            Toast.makeText(context, "Falha ao conectar com o Google: ${e.localizedMessage ?: e.message}", Toast.LENGTH_LONG).show()
        }
    }

    // Shared by the QR scanner result and HomeScreen's onImportFromNfceUrl, so both paths show the
    // same toasts. The "consulting" toast appears before the request starts. On success the total
    // is printed with pt-BR decimals: 123.4 becomes "123,40".
    val processNfceAction = { rawContent: String ->
        Toast.makeText(context, "Consultando nota na SEFAZ...", Toast.LENGTH_LONG).show()
        viewModel.importFromNfceUrl(
            rawContent,
            onSuccess = { payload ->
                Toast.makeText(context, "✅ Importação concluída!\nEstab: ${payload.establishmentName}\nTotal: ${String.format(Locale("pt", "BR"), "%.2f", payload.totalAmount)}", Toast.LENGTH_LONG).show()
            },
            onError = { error ->
                Toast.makeText(context, error, Toast.LENGTH_LONG).show()
            }
        )
    }

    // contents is null when no code was read, for example when the user backs out of the scanner;
    // then nothing is imported.
    val scanLauncher = rememberLauncherForActivityResult(
        contract = ScanContract(),
        onResult = { result ->
            result.contents?.let { rawContent ->
                processNfceAction(rawContent)
            }
        }
    )

    // pendingExportJson carries the export from exportBackup's success to whichever dialog option
    // the user picks. Both values use plain remember, so they last only while AppNavigation stays
    // in composition.
    var pendingExportJson by remember { mutableStateOf<String?>(null) }
    var showExportOptionsDialog by remember { mutableStateOf(false) }

    // uri is null when the user cancels the save picker, and then nothing is written. The finally
    // block clears pendingExportJson after success or failure, so a later save cannot reuse an old
    // export.
    val createDocumentLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.CreateDocument("text/plain")
    ) { uri ->
        if (uri != null && pendingExportJson != null) {
            try {
                context.contentResolver.openOutputStream(uri)?.use { output ->
                    output.write(pendingExportJson!!.toByteArray(Charsets.UTF_8))
                    output.flush()
                }
                Toast.makeText(context, "✅ Arquivo de backup salvo com sucesso no seu celular!", Toast.LENGTH_LONG).show()
            } catch (e: Exception) {
                Toast.makeText(context, "Erro ao salvar arquivo: ${e.message}", Toast.LENGTH_LONG).show()
            } finally {
                pendingExportJson = null
            }
        }
    }

    // The branches are checked in this order. An open session hides everything else, even when a
    // month or a screen flag is also set. Only the chosen branch, with its own BackHandler, is in
    // composition.
    if (currentSessionId != null) {
        BackHandler {
            viewModel.exitActiveSession()
        }
        ActiveShoppingScreen(
            viewModel = viewModel,
            onBack = { viewModel.exitActiveSession() },
            onShare = {
                val session = allSessions.find { it.id == currentSessionId }
                if (session != null) {
                    // generateShareLink may return null; then the import-link block at the end of
                    // the message is left out.
                    val shareLink = viewModel.generateShareLink(session)
                    // Reads the item list's current value at click time; it does not subscribe to
                    // it.
                    val currentItems = viewModel.activeShoppingItems.value
                    val formatBrl = NumberFormat.getCurrencyInstance(Locale("pt", "BR"))
                    
                    val establishment = session.establishmentName ?: "Mercado"
                    
                    val messageBuilder = java.lang.StringBuilder()
                    messageBuilder.appendLine("🛒 *Lista de Compras - SomaAi*")
                    messageBuilder.appendLine("📍 Estabelecimento: $establishment")
                    messageBuilder.appendLine("📅 Data: ${session.monthYear}")
                    messageBuilder.appendLine("--------------------------------")
                    
                    currentItems.forEachIndexed { index, item ->
                        val itemTotal = item.quantity * item.unitPrice
                        messageBuilder.appendLine("${index + 1}. ${item.name} (${item.quantity}x ${formatBrl.format(item.unitPrice)}) = ${formatBrl.format(itemTotal)}")
                    }
                    
                    messageBuilder.appendLine("--------------------------------")
                    // The discount line appears only for a positive discount. The total line
                    // prints the session's stored totalAmount rather than re-adding the item
                    // lines.
                    if (session.discountAmount > 0.0) {
                        messageBuilder.appendLine("Desconto: - ${formatBrl.format(session.discountAmount)}")
                    }
                    messageBuilder.appendLine("💰 *Total: ${formatBrl.format(session.totalAmount)}*")
                    if (shareLink != null) {
                        messageBuilder.appendLine()
                        messageBuilder.appendLine("📲 *Importar direto no seu app SomaAi:*")
                        messageBuilder.appendLine(shareLink)
                    }
                    
                    val sendIntent = Intent().apply {
                        action = Intent.ACTION_SEND
                        putExtra(Intent.EXTRA_TEXT, messageBuilder.toString())
                        type = "text/plain"
                    }
                    // A chooser is always shown, so the user picks the target app each time.
                    val shareIntent = Intent.createChooser(sendIntent, "Compartilhar Lista de Compras")
                    context.startActivity(shareIntent)
                }
            }
        )
    } else if (selectedMonth != null) {
        // selectedMonth is a delegated property, so Kotlin cannot smart-cast it to non-null; that
        // is why the call below uses !!, even though this branch is entered only when it is
        // non-null.
        BackHandler {
            viewModel.selectMonth(null)
        }
        MonthSessionsScreen(
            viewModel = viewModel,
            monthYear = selectedMonth!!,
            onBack = { viewModel.selectMonth(null) },
            onSessionClick = { sessionId ->
                viewModel.loadSession(sessionId)
            }
        )
    } else if (isCategoriesOpen) {
        BackHandler {
            viewModel.toggleCategoriesScreen(false)
        }
        CategoriesScreen(
            viewModel = viewModel,
            selectedYear = selectedYear,
            onBack = { viewModel.toggleCategoriesScreen(false) }
        )
    } else if (isReportsOpen) {
        BackHandler {
            viewModel.toggleReportsScreen(false)
        }
        // onSessionClick closes reports before loading the session. Leaving the session then falls
        // through to the home screen (or a still-selected month) instead of back to reports. The
        // SEFAZ branch below does the same.
        ReportsScreen(
            viewModel = viewModel,
            selectedYear = selectedYear,
            onBack = { viewModel.toggleReportsScreen(false) },
            onSessionClick = { sessionId ->
                viewModel.toggleReportsScreen(false)
                viewModel.loadSession(sessionId)
            }
        )
    } else if (isNfGoianaOpen) {
        BackHandler {
            viewModel.toggleNfGoianaSync(false)
        }
        NfGoianaSyncScreen(
            viewModel = viewModel,
            onBack = { viewModel.toggleNfGoianaSync(false) }
        )
    } else if (isSefazOpen) {
        BackHandler {
            viewModel.toggleSefazKeyLookup(false)
        }
        SefazKeyLookupScreen(
            viewModel = viewModel,
            onBack = { viewModel.toggleSefazKeyLookup(false) },
            onSessionImported = { sessionId ->
                viewModel.toggleSefazKeyLookup(false)
                viewModel.loadSession(sessionId)
            }
        )
    } else if (isBackupOpen) {
        BackHandler {
            viewModel.toggleBackupScreen(false)
        }
        BackupScreen(
            viewModel = viewModel,
            onBack = { viewModel.toggleBackupScreen(false) },
            onConnectGoogle = {
                viewModel.googleAuthManager.getFreshSignInIntent { intent ->
                    googleSignInLauncher.launch(intent)
                }
            },
            onExportLocalBackup = {
                viewModel.exportBackup(
                    onSuccess = { jsonString ->
                        pendingExportJson = jsonString
                        showExportOptionsDialog = true
                    },
                    onError = { error ->
                        Toast.makeText(context, error, Toast.LENGTH_SHORT).show()
                    }
                )
            },
            onRestoreLocalBackup = { jsonString ->
                viewModel.restoreBackup(
                    context = context,
                    jsonString = jsonString,
                    onSuccess = { message ->
                        Toast.makeText(context, message, Toast.LENGTH_LONG).show()
                    },
                    onError = { error ->
                        Toast.makeText(context, error, Toast.LENGTH_LONG).show()
                    }
                )
            }
        )
    } else {
        // Remembered inside the home branch, so the flag starts false again each time home
        // re-enters composition after another screen.
        var showExitConfirmDialog by remember { mutableStateOf(false) }
        // On home, back opens the exit confirmation instead of closing the activity directly.
        BackHandler {
            showExitConfirmDialog = true
        }
        if (showExitConfirmDialog) {
            val palette = com.valtara.appmercado.ui.components.glassPalette()
            GlassDialog(
                onDismiss = { showExitConfirmDialog = false },
                icon = Icons.AutoMirrored.Filled.ExitToApp,
                iconTint = palette.accentCoral,
                title = "Sair do aplicativo?"
            ) {
                Text(
                    "Deseja mesmo sair do SomaAi?",
                    color = palette.textSecondary,
                    style = MaterialTheme.typography.bodyMedium,
                )
                Spacer(Modifier.height(18.dp))
                Row(
                    Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.End,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    TextButton(onClick = { showExitConfirmDialog = false }) {
                        Text("Cancelar", color = palette.textSecondary)
                    }
                    Spacer(Modifier.width(8.dp))
                    GlassGradientButton(
                        text = "Sim",
                        onClick = {
                            showExitConfirmDialog = false
                            (context as? android.app.Activity)?.finishAffinity()
                        },
                        colors = listOf(Color(0xFFE11D48), palette.accentCoral),
                        height = 42.dp
                    )
                }
            }
        }
        HomeScreen(
            selectedYear = selectedYear,
            onYearChange = { viewModel.updateSelectedYear(it) },
            sessions = allSessions,
            establishmentSuggestions = suggestions,
            googleUserData = googleUserData,
            onOpenGoogleLogin = { viewModel.toggleBackupScreen(true) },
            onCreateSession = { title, budget -> viewModel.createNewSession(title, budget) },
            onUpdateSessionDate = { session, newDate ->
                viewModel.updateSessionDate(session.id, newDate)
                val formatter = java.text.SimpleDateFormat("dd/MM/yyyy", Locale("pt", "BR"))
                val formattedDate = formatter.format(java.util.Date(newDate))
                Toast.makeText(context, "Data da compra alterada para $formattedDate!", Toast.LENGTH_SHORT).show()
            },
            onOpenSession = { sessionId ->
                viewModel.loadSession(sessionId)
            },
            onDeleteSession = { viewModel.deleteSession(it) },
            onSelectMonth = { month -> viewModel.selectMonth(month) },
            onOpenReports = { viewModel.toggleReportsScreen(true) },
            onOpenCategories = { viewModel.toggleCategoriesScreen(true) },
            onPasteFromClipboard = { text -> 
                viewModel.processClipboardImport(
                    rawText = text, 
                    onSuccess = { payload ->
                        Toast.makeText(context, "✅ Mercado detectado: ${payload.establishmentName}!\nValor Total: ${String.format(Locale("pt", "BR"), "%.2f", payload.totalAmount)}", Toast.LENGTH_LONG).show()
                    },
                    onError = {
                        Toast.makeText(context, "Nenhuma nota fiscal reconhecida no texto copiado.", Toast.LENGTH_LONG).show()
                    }
                )
            },
            onScanBarcode = {
                val scanOptions = ScanOptions()
                scanOptions.setDesiredBarcodeFormats(ScanOptions.QR_CODE)
                scanOptions.setPrompt("Aponte para o QR Code da NFC-e\nUse a lanterna em ambientes com pouca luz")
                scanOptions.setBeepEnabled(true)
                scanOptions.setOrientationLocked(false)
                scanLauncher.launch(scanOptions)
            },
            onImportFromNfceUrl = processNfceAction,
            onOpenNfGoianaSync = { viewModel.toggleNfGoianaSync(true) },
            onOpenSefazKeyLookup = { viewModel.toggleSefazKeyLookup(true) },
            onImportFromQuickLine = { rawJson ->
                viewModel.restoreBackup(
                    context = context,
                    jsonString = rawJson,
                    onSuccess = { message ->
                        Toast.makeText(context, message, Toast.LENGTH_LONG).show()
                    },
                    onError = { error ->
                        Toast.makeText(context, error, Toast.LENGTH_LONG).show()
                    }
                )
            }
        )
    }

    // DIÁLOGO DE OPÇÕES DE EXPORTAÇÃO (SALVAR IMEDIATO ou COMPARTILHAR)
    if (showExportOptionsDialog && pendingExportJson != null) {
        // The default name uses day-month-year separated by dashes, since a slash cannot appear in
        // a file name. It is computed on each recomposition while the dialog is shown.
        val defaultFileName = "SomaAi_Backup_" + SimpleDateFormat("dd-MM-yyyy", Locale.getDefault()).format(Date()) + ".txt"
        val palette = com.valtara.appmercado.ui.components.glassPalette()
        // Composed after the branch chain, so it overlays whichever screen is showing. It appears
        // only while both the flag and the JSON are set. Dismissing clears both.
        GlassDialog(
            onDismiss = {
                showExportOptionsDialog = false
                pendingExportJson = null
            },
            icon = Icons.Default.CloudUpload,
            iconTint = palette.accentBlue,
            title = "Exportar Backup dos Dados"
        ) {
            Column(
                verticalArrangement = Arrangement.spacedBy(10.dp),
                horizontalAlignment = Alignment.Start
            ) {
                Text(
                    "Escolha como prefere salvar ou exportar o arquivo com todas as suas listas e notas:",
                    color = palette.textSecondary,
                    style = MaterialTheme.typography.bodyMedium
                )
                
                Spacer(Modifier.height(4.dp))
                
                // OPÇÃO 1: Salvar direto (Salvar no HD do Celular)
                GlassGradientButton(
                    text = "Salvar Arquivo no Celular (.txt)",
                    onClick = {
                        createDocumentLauncher.launch(defaultFileName)
                        showExportOptionsDialog = false
                    },
                    modifier = Modifier.fillMaxWidth(),
                    icon = Icons.Default.Save
                )
                
                // OPÇÃO 2: Exportar e Compartilhar
                OutlinedButton(
                    onClick = {
                        if (pendingExportJson != null) {
                            // The file is written and the chooser started before both states are
                            // cleared.
                            shareBackupFile(context, pendingExportJson!!)
                        }
                        showExportOptionsDialog = false
                        pendingExportJson = null
                    },
                    modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(14.dp),
                    border = BorderStroke(1.dp, palette.specularStart.copy(alpha = 0.5f))
                ) {
                    Text("Compartilhar Arquivo (.txt)")
                }
                
                // OPÇÃO 3: Copiar para a área de transferência
                TextButton(
                    onClick = {
                        val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                        clipboard.setPrimaryClip(ClipData.newPlainText("SomaAi Backup", pendingExportJson))
                        Toast.makeText(context, "✅ Backup copiado para a área de transferência!", Toast.LENGTH_SHORT).show()
                        showExportOptionsDialog = false
                        pendingExportJson = null
                    },
                    modifier = Modifier.fillMaxWidth()
                ) {
                    Text("Copiar Backup (Texto)", color = palette.textSecondary)
                }
                
                Row(
                    Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.End,
                    verticalAlignment = Alignment.Top
                ) {
                    TextButton(
                        onClick = {
                            showExportOptionsDialog = false
                            pendingExportJson = null
                        }
                    ) {
                        Text("Fechar", color = palette.textSecondary)
                    }
                }
            }
        }
    }
}

/**
 * Writes the JSON to a backups folder under the cache directory and shares it as a content URI.
 * The name includes hour and minute, so two exports in the same minute write to the same file.
 * getUriForFile throws IllegalArgumentException when no FileProvider with this authority is
 * declared for that path. The catch turns that failure, and any write failure, into a toast.
 */
internal fun shareBackupFile(context: Context, jsonString: String) {
    try {
        val backupsDir = File(context.cacheDir, "backups")
        // mkdirs returns false when the folder already exists; the result is ignored, and a real
        // failure surfaces when the file is written.
        backupsDir.mkdirs()
        val sdf = java.text.SimpleDateFormat("dd-MM-yyyy_HHmm", Locale.getDefault())
        val dateStr = sdf.format(java.util.Date())
        val fileName = "SomaAi_Backup_$dateStr.txt"
        val exportFile = File(backupsDir, fileName)
        exportFile.writeText(jsonString, Charsets.UTF_8)

        val authority = "${context.packageName}.fileprovider"
        val uri = FileProvider.getUriForFile(context, authority, exportFile)

        val shareIntent = Intent(Intent.ACTION_SEND).apply {
            type = "text/plain"
            putExtra(Intent.EXTRA_STREAM, uri)
            putExtra(Intent.EXTRA_SUBJECT, "Backup SomaAi - $dateStr")
            // Grants the receiving app read access to the content URI; without it the target could
            // not open the file.
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        context.startActivity(Intent.createChooser(shareIntent, "Compartilhar Arquivo (.txt)"))
    } catch (e: Exception) {
        Toast.makeText(context, "Erro ao compartilhar arquivo: ${e.message}", Toast.LENGTH_LONG).show()
    }
}
