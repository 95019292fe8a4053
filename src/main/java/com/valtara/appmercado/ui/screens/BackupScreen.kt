/*
 * Lets the user back up and restore shopping data in two ways: through a connected Google account,
 * or through a text file or the clipboard. The view model's googleUserData is read as state, and
 * that one value drives several things: the status card text, whether the daily toggle appears,
 * which of connect or disconnect is shown, and whether the cloud buttons are enabled. Flags kept
 * with remember track cloud backup and restore progress and whether each of three dialogs is
 * shown. The dialogs are declared after the scaffold and appear only while their flag is true.
 * Local export and restore are handed to the caller's callbacks, and this screen only reads the
 * text that it passes on.
 */
package com.valtara.appmercado.ui.screens

import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AccountCircle
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.Cloud
import androidx.compose.material.icons.filled.CloudDownload
import androidx.compose.material.icons.filled.CloudQueue
import androidx.compose.material.icons.filled.CloudUpload
import androidx.compose.material.icons.filled.ContentPaste
import androidx.compose.material.icons.filled.Download
import androidx.compose.material.icons.filled.FileOpen
import androidx.compose.material.icons.filled.Link
import androidx.compose.material.icons.filled.LinkOff
import androidx.compose.material.icons.filled.LocalPharmacy
import androidx.compose.material.icons.filled.Share
import androidx.compose.material.icons.filled.VerifiedUser
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CenterAlignedTopAppBar
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBarDefaults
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
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.valtara.appmercado.ui.components.AmbientGlassBackground
import com.valtara.appmercado.ui.components.GlassDialog
import com.valtara.appmercado.ui.components.GlassGradientButton
import com.valtara.appmercado.ui.components.GlassOutlinedButton
import com.valtara.appmercado.ui.components.GlassSection
import com.valtara.appmercado.ui.components.glassPalette
import com.valtara.appmercado.ui.viewmodel.ShoppingViewModel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * onRestoreLocalBackup receives raw backup text, and both the file path and the clipboard path
 * call it only with non-blank text. onConnectGoogle and onExportLocalBackup are wired straight to
 * buttons with no checks of their own.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun BackupScreen(
    viewModel: ShoppingViewModel,
    onBack: () -> Unit,
    onConnectGoogle: () -> Unit,
    onExportLocalBackup: () -> Unit,
    onRestoreLocalBackup: (String) -> Unit
) {
    // Context is used for toasts, for the content resolver, for the Google sign-in lookup, and is
    // passed into the view model helpers.
    val context = LocalContext.current
    val clipboardManager = LocalClipboardManager.current

    // collectAsState recomposes the screen whenever the view model emits a new user value, and
    // null here means no account is connected.
    val googleUserData by viewModel.googleUserData.collectAsState()

    // p supplies the accent, text and specular colours used throughout the sections and dialogs.
    val p = glassPalette()

    // Conta conectada ainda sem backup registrado: executa em segundo plano
    LaunchedEffect(googleUserData) {
        // The effect is keyed on googleUserData, so it is cancelled and restarted each time that
        // value changes. It runs the backup only for a connected user whose timestamp is null or
        // zero. A null timestamp becomes 0L through the elvis and triggers the backup, while any
        // positive timestamp skips it.
        if (googleUserData != null && (googleUserData?.lastBackupTimestamp ?: 0L) == 0L) {
            // If the device has no signed-in Google account, this returns null and the effect ends
            // without a backup or a message, even though googleUserData is non-null.
            val account = GoogleSignIn.getLastSignedInAccount(context)
            if (account != null) {
                // The backup call runs on the IO dispatcher so the effect's coroutine does not
                // block the main thread, and the effect suspends until the call returns.
                withContext(Dispatchers.IO) {
                    viewModel.performCloudBackup(context, account)
                }
            }
        }
    }

    // ── Estados de UI ──────────────────────────────────────────────
    val isCloudBackingUp = remember { mutableStateOf(false) }
    // This is set only by CloudRestoreConfirmAction and its handlers, and it gates the restore button.
    val isCloudRestoring = remember { mutableStateOf(false) }

    // These two flags are held as MutableState objects rather than delegated properties, so they
    // can be handed to CloudRestoreConfirmAction and DisconnectConfirmAction, which change them.
    // The local-restore flag below is only touched in this function, so it uses a delegate.
    val showCloudRestoreConfirmDialog = remember { mutableStateOf(false) }
    val showDisconnectConfirmDialog = remember { mutableStateOf(false) }
    var showLocalRestoreDialog by remember { mutableStateOf(false) }

    // ── Seletor de Arquivo de Documentos ──────────────────────────
    val filePickerLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.GetContent()
    ) { uri ->
        if (uri != null) {
            // The whole file is read into memory as one string, and use closes the reader when
            // done. A null stream falls back to an empty string and is reported as an empty file.
            try {
                val inputStream = context.contentResolver.openInputStream(uri)
                val contents = inputStream?.bufferedReader()?.use { it.readText() } ?: ""
                // A file that holds only whitespace counts as empty as well. For example, a file
                // with just a newline gives "\n", which is blank, so the user sees the short toast
                // and onRestoreLocalBackup is not called.
                if (contents.isNotBlank()) {
                    onRestoreLocalBackup(contents)
                } else {
                    Toast.makeText(context, "O arquivo selecionado está vazio.", Toast.LENGTH_SHORT).show()
                }
            } catch (e: Exception) {
                // Any exception from opening or reading the URI is caught here and shown as a long
                // toast with its message, so a failed read never reaches the restore callback.
                Toast.makeText(context, "Erro ao abrir arquivo: ${e.message}", Toast.LENGTH_LONG).show()
            }
        }
    }

    // The Scaffold and its top bar use transparent colours so the ambient background drawn by the
    // wrapper shows through behind the list.
    AmbientGlassBackground {
        Scaffold(
            containerColor = Color.Transparent,
            topBar = {
                CenterAlignedTopAppBar(
                    title = { Text("Backup e Restauração", fontWeight = FontWeight.Bold) },
                    navigationIcon = {
                        IconButton(onClick = onBack) {
                            Icon(Icons.Default.ArrowBack, "Voltar")
                        }
                    },
                    colors = TopAppBarDefaults.centerAlignedTopAppBarColors(containerColor = Color.Transparent)
                )
            }
        ) { padding ->
            LazyColumn(
                modifier = Modifier.fillMaxSize().padding(padding),
                contentPadding = PaddingValues(horizontal = 16.dp, vertical = 8.dp),
                verticalArrangement = Arrangement.spacedBy(16.dp)
            ) {
                // ── Seção 1: Nuvem (Google Drive) ──────────────────
                item {
                    // The cloud section holds the status card, the optional daily toggle, one
                    // connect or disconnect button, and the backup and restore buttons, all keyed
                    // off the same user value.
                    GlassSection(
                        title = "Nuvem",
                        icon = Icons.Default.CloudQueue,
                        iconTint = p.accentBlue,
                        contentPadding = 16.dp,
                        verticalSpacing = 16.dp
                    ) {
                        // Card de Status
                        val user = googleUserData
                        Card(
                            modifier = Modifier.fillMaxWidth(),
                            shape = RoundedCornerShape(12.dp),
                            colors = CardDefaults.cardColors(containerColor = p.accentBlue.copy(alpha = 0.1f)),
                            border = BorderStroke(1.dp, p.accentBlue.copy(alpha = 0.2f))
                        ) {
                            Row(
                                modifier = Modifier.fillMaxWidth().padding(12.dp),
                                verticalAlignment = Alignment.CenterVertically,
                                horizontalArrangement = Arrangement.spacedBy(12.dp)
                            ) {
                                // user is a plain local copy of the delegated state. That lets the
                                // null checks below smart-cast it to read email and the timestamp,
                                // which the delegated property itself would not allow.
                                Icon(if (user != null) Icons.Default.VerifiedUser else Icons.Default.Cloud, null, tint = p.accentBlue)
                                Column {
                                    Text(
                                        text = if (user != null) "Conta Conectada: ${user.email}" else "Sem conta Google conectada",
                                        style = MaterialTheme.typography.bodyMedium,
                                        fontWeight = FontWeight.SemiBold
                                    )
                                    // The subtitle picks one of three texts. With a positive
                                    // timestamp, it is formatted as day, month, year and time in
                                    // the device's default locale. With a connected user and a
                                    // null or zero timestamp, it shows the waiting message. With
                                    // no user, it shows the tip about connecting.
                                    Text(
                                        text = if (user?.lastBackupTimestamp != null && user.lastBackupTimestamp > 0) {
                                            "Último backup: ${java.text.SimpleDateFormat("dd/MM/yyyy HH:mm:ss", java.util.Locale.getDefault()).format(java.util.Date(user.lastBackupTimestamp))}"
                                        } else {
                                            if (user != null) "Aguardando o primeiro backup automático..." else "Dica: Você não precisa baixar o .txt para salvar! Conecte sua conta e deixe seus dados fluírem para o Google Drive automaticamente."
                                        },
                                        style = MaterialTheme.typography.bodySmall,
                                        color = p.textMuted
                                    )
                                }
                            }
                        }

                        // Backup diário: AutoBackupToggle saves the choice and schedules or
                        // cancels the daily work.
                        if (user != null) {
                            // The label takes the remaining width through weight(1f), which pushes
                            // the Switch to the end of the row.
                            Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                                Text("Backup diário automático", modifier = Modifier.weight(1f), style = MaterialTheme.typography.bodyMedium)
                                // The Switch is controlled by user.isAutoBackupEnabled, so its
                                // position changes only after the view model emits a user with the
                                // new value.
                                Switch(checked = user.isAutoBackupEnabled, onCheckedChange = AutoBackupToggle(viewModel, context))
                            }
                        }

                        // Botões de Conectar / Desconectar
                        val webClientId = com.valtara.appmercado.BuildConfig.OAUTH_WEB_CLIENT_ID
                        if (googleUserData == null) {
                            // Connect is enabled only when the OAuth web client ID from
                            // BuildConfig is non-blank and not the literal "DEFAULT_CLIENT_ID".
                            // Otherwise the button shows but cannot be pressed.
                            OutlinedButton(
                                onClick = onConnectGoogle,
                                enabled = !(webClientId.isBlank() || webClientId == "DEFAULT_CLIENT_ID"),
                                modifier = Modifier.fillMaxWidth(),
                                shape = RoundedCornerShape(14.dp)
                            ) {
                                Icon(Icons.Default.Link, null, modifier = Modifier.size(18.dp))
                                Spacer(Modifier.width(8.dp))
                                Text("Conectar Google", maxLines = 1)
                            }
                        } else {
                            // Disconnect does not act directly. It only raises the flag that opens
                            // the confirmation dialog further down.
                            OutlinedButton(
                                onClick = { showDisconnectConfirmDialog.value = true },
                                modifier = Modifier.fillMaxWidth(),
                                shape = RoundedCornerShape(14.dp),
                                border = BorderStroke(1.dp, p.accentCoral.copy(alpha = 0.4f)),
                                colors = ButtonDefaults.outlinedButtonColors(contentColor = p.accentCoral)
                            ) {
                                Icon(Icons.Default.LinkOff, null, modifier = Modifier.size(18.dp))
                                Spacer(Modifier.width(8.dp))
                                Text("Desconectar Conta", maxLines = 1)
                            }
                        }

                        // Botões de backup
                        GlassOutlinedButton(
                            text = "Fazer Backup Agora",
                            loading = isCloudBackingUp.value,
                            onClick = {
                                if (googleUserData != null) {
                                    // StartCloudBackup raises isCloudBackingUp, which drives the
                                    // button's loading indicator, and its handlers lower it. The
                                    // onClick checks googleUserData again even though enabled
                                    // already depends on it.
                                    StartCloudBackup(viewModel, context, isCloudBackingUp)()
                                }
                            },
                            enabled = googleUserData != null,
                            modifier = Modifier.fillMaxWidth(),
                            shape = RoundedCornerShape(14.dp),
                            height = 48.dp,
                            icon = Icons.Default.CloudUpload
                        )

                        // This is disabled while isCloudRestoring is true, so a second cloud
                        // restore cannot start until its success or error handler lowers it.
                        GlassGradientButton(
                            text = "Restaurar da Nuvem",
                            onClick = { showCloudRestoreConfirmDialog.value = true },
                            enabled = googleUserData != null && !isCloudRestoring.value,
                            modifier = Modifier.fillMaxWidth(),
                            shape = RoundedCornerShape(14.dp),
                            height = 48.dp,
                            icon = Icons.Default.CloudDownload
                        )
                    }
                }

                // ── Seção 2: Backup Local ──────────────────────────
                item {
                    // The local export section holds no state. Its button forwards straight to
                    // onExportLocalBackup, which decides how the file is produced and shared.
                    GlassSection(
                        title = "Backup Local",
                        icon = Icons.Default.LocalPharmacy,
                        iconTint = p.accentMint,
                        contentPadding = 16.dp,
                        verticalSpacing = 12.dp
                    ) {
                        // This description promises a JSON-formatted .txt. The format itself is
                        // produced by the export callback, not by this screen.
                        Text("Exporte seus dados para um arquivo .txt formatado em JSON, ideal para enviar para WhatsApp, Telegram ou salvar no armazenamento local.",
                            style = MaterialTheme.typography.bodySmall, color = p.textSecondary)
                        GlassGradientButton(
                            text = "Baixar Arquivo de Backup (.txt)",
                            onClick = onExportLocalBackup,
                            modifier = Modifier.fillMaxWidth(),
                            icon = Icons.Default.Share
                        )
                    }
                }

                // ── Seção 3: Restauração Local ──────────────────────
                item {
                    // The local restore section only opens the choice dialog. The actual reading
                    // happens in the file picker callback or the clipboard button inside that
                    // dialog.
                    GlassSection(
                        title = "Restauração Local",
                        icon = Icons.Default.Download,
                        iconTint = p.accentAmber,
                        contentPadding = 16.dp,
                        verticalSpacing = 12.dp
                    ) {
                        Text("Recupere seus dados procurando um arquivo .txt no seu armazenamento físico ou colando o código copiado do WhatsApp.",
                            style = MaterialTheme.typography.bodySmall, color = p.textSecondary)
                        // Pressing this sets showLocalRestoreDialog, which makes the dialog block
                        // at the end of the function compose on the next recomposition.
                        GlassGradientButton(
                            text = "Importar Arquivo ou Colar Dados",
                            onClick = { showLocalRestoreDialog = true },
                            modifier = Modifier.fillMaxWidth(),
                            colors = listOf(p.accentMint, Color(0xFF22C55E)),
                            shadowColor = p.accentMint,
                            shape = RoundedCornerShape(14.dp),
                            height = 48.dp,
                            icon = Icons.Default.FileOpen
                        )
                    }
                }

                // A trailing spacer item leaves empty room below the last section at the bottom of
                // the list.
                item {
                    Spacer(modifier = Modifier.height(16.dp))
                }
            }
        }
    }

    // ── Dialogs ────────────────────────────────────────────────────

    if (showCloudRestoreConfirmDialog.value) {
        // Dismissing by tapping outside or by pressing Cancel only lowers the flag. No restore is
        // started unless the Restaurar button's action runs.
        GlassDialog(
            onDismiss = { showCloudRestoreConfirmDialog.value = false },
            icon = Icons.Default.CloudDownload,
            iconTint = p.accentBlue,
            title = "Restaurar Backup do Google Drive?"
        ) {
            Column(verticalArrangement = Arrangement.spacedBy(16.dp)) {
                // This is only the confirmation text. How data is merged is decided by the view
                // model's cloud restore.
                Text("Isso baixará seus dados salvos no Google Drive e restaurará todas as suas listas e produtos. Dados já existentes serão mesclados com segurança."
                    , color = p.textSecondary, style = MaterialTheme.typography.bodyMedium)
                Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End) {
                    TextButton(onClick = { showCloudRestoreConfirmDialog.value = false }) {
                        Text("Cancelar", color = p.textMuted)
                    }
                    Spacer(Modifier.width(8.dp))
                    // CloudRestoreConfirmAction receives both the dialog flag and
                    // isCloudRestoring, so it can close this dialog and hold the cloud restore
                    // button disabled while the restore is in progress.
                    GlassGradientButton(
                        text = "Restaurar",
                        onClick = CloudRestoreConfirmAction(viewModel, context, showCloudRestoreConfirmDialog, isCloudRestoring),
                        shape = RoundedCornerShape(12.dp),
                        height = 40.dp
                    )
                }
            }
        }
    }

    // The disconnect dialog follows the same pattern. It is shown while its flag is true, and both
    // dismiss and Cancel only set the flag back to false.
    if (showDisconnectConfirmDialog.value) {
        GlassDialog(
            onDismiss = { showDisconnectConfirmDialog.value = false },
            icon = Icons.Default.AccountCircle,
            iconTint = p.accentCoral,
            title = "Desconectar Conta Google?"
        ) {
            Column(verticalArrangement = Arrangement.spacedBy(16.dp)) {
                // This text is shown to the user. Disconnecting goes through
                // DisconnectConfirmAction and does not touch local data here.
                Text("O backup automático diário será desativado. Seus dados locais no celular continuarão intactos.",
                    color = p.textSecondary, style = MaterialTheme.typography.bodyMedium)
                Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End) {
                    TextButton(onClick = { showDisconnectConfirmDialog.value = false }) {
                        Text("Cancelar", color = p.textMuted)
                    }
                    Spacer(Modifier.width(8.dp))
                    // DisconnectConfirmAction gets the dialog flag and the context, so the
                    // dialog's closing and the sign-out are both handled there rather than in this
                    // lambda.
                    GlassGradientButton(
                        text = "Desconectar",
                        onClick = DisconnectConfirmAction(viewModel, showDisconnectConfirmDialog, context),
                        colors = listOf(Color(0xFFE11D48), p.accentCoral),
                        shape = RoundedCornerShape(12.dp),
                        height = 40.dp
                    )
                }
            }
        }
    }

    // The local restore dialog offers two sources, a picked file or the clipboard. Each choice
    // closes the dialog before doing its work, so it never stays open behind the picker or a
    // toast.
    if (showLocalRestoreDialog) {
        GlassDialog(
            onDismiss = { showLocalRestoreDialog = false },
            icon = Icons.Default.CloudDownload,
            iconTint = p.accentBlue,
            title = "Restaurar Backup Local"
        ) {
            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                Text("Escolha como deseja importar o arquivo de backup:", color = p.textSecondary, style = MaterialTheme.typography.bodyMedium)
                GlassGradientButton(
                    text = "Selecionar Arquivo (.txt ou .json)",
                    onClick = {
                        showLocalRestoreDialog = false
                        filePickerLauncher.launch("*/*")
                    },
                    modifier = Modifier.fillMaxWidth(),
                    icon = Icons.Default.FileOpen
                )
                // getText returns null when the clipboard holds no text, and isNullOrBlank sends
                // both that case and whitespace-only text to the empty-clipboard toast.
                OutlinedButton(
                    onClick = {
                        showLocalRestoreDialog = false
                        val text = clipboardManager.getText()?.text
                        if (text.isNullOrBlank()) {
                            Toast.makeText(context, "A área de transferência está vazia.", Toast.LENGTH_SHORT).show()
                        } else {
                            // The clipboard text is passed on unparsed, and validating it as a
                            // backup is left to the onRestoreLocalBackup callback.
                            onRestoreLocalBackup(text)
                        }
                    },
                    modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(14.dp),
                    border = BorderStroke(1.dp, p.specularStart.copy(alpha = 0.5f))
                ) {
                    Icon(Icons.Default.ContentPaste, null, modifier = Modifier.size(18.dp))
                    Spacer(Modifier.width(8.dp))
                    Text("Colar de Dados da Área de Transferência", maxLines = 1, softWrap = false, overflow = TextOverflow.Ellipsis)
                }
                // Cancel only closes the dialog and reads nothing from the clipboard or a file.
                Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End) {
                    TextButton(onClick = { showLocalRestoreDialog = false }) { Text("Cancelar", color = p.textMuted) }
                }
            }
        }
    }
}
