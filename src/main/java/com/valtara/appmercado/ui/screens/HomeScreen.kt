package com.valtara.appmercado.ui.screens

import android.content.Context
import android.net.Uri
import android.widget.Toast
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.AnimatedContent
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CalendarMonth
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.Menu
import androidx.compose.material.icons.filled.QrCodeScanner
import androidx.compose.material.icons.filled.VpnKey
import androidx.compose.material3.DrawerValue
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalDrawerSheet
import androidx.compose.material3.ModalNavigationDrawer
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberDrawerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.core.content.FileProvider
import com.valtara.appmercado.data.cloud.GoogleUserData
import com.valtara.appmercado.data.local.entity.ShoppingSession
import com.valtara.appmercado.ui.components.AmbientGlassBackground
import com.valtara.appmercado.ui.components.EstablishmentInputDialog
import com.valtara.appmercado.ui.components.GlassDialog
import com.valtara.appmercado.ui.components.GlassFilterPill
import com.valtara.appmercado.ui.components.GlassFloatingDock
import com.valtara.appmercado.ui.components.GlassGradientButton
import com.valtara.appmercado.ui.components.GlassIconButton
import com.valtara.appmercado.ui.components.GlassOutlinedButton
import com.valtara.appmercado.ui.components.GlassPalette
import com.valtara.appmercado.ui.components.GlassTopBar
import com.valtara.appmercado.ui.components.glassPalette
import com.valtara.appmercado.utils.NfceOcrHelper
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import java.io.File
import java.text.NumberFormat
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

/**
 * The home screen: drawer, top bar with the year and the search, the list (summary, filters,
 * recent lists, month history) and the dock. It holds the list's state and dialogs; what it does
 * goes out through the callbacks. The NFC-e options dialog reads showNfceOptionsDialog.
 */
@Composable
fun HomeScreen(
    selectedYear: Int,
    onYearChange: (Int) -> Unit,
    sessions: List<ShoppingSession>,
    establishmentSuggestions: List<String>,
    googleUserData: GoogleUserData?,
    onOpenGoogleLogin: () -> Unit,
    onCreateSession: (String, Long?) -> Unit,
    onUpdateSessionDate: (ShoppingSession, Long) -> Unit,
    onOpenSession: (Long) -> Unit,
    onDeleteSession: (ShoppingSession) -> Unit,
    onSelectMonth: (String) -> Unit,
    onOpenReports: () -> Unit,
    onOpenCategories: () -> Unit,
    onPasteFromClipboard: (String) -> Unit,
    onScanBarcode: () -> Unit,
    onImportFromNfceUrl: (String) -> Unit,
    onOpenNfGoianaSync: () -> Unit,
    onOpenSefazKeyLookup: () -> Unit,
    onImportFromQuickLine: (String) -> Unit
) {
    val palette = glassPalette()
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val clipboardManager = LocalClipboardManager.current
    val drawerState = rememberDrawerState(DrawerValue.Closed)
    val showAboutDialog = remember { mutableStateOf(false) }
    val showYearPickerDialog = remember { mutableStateOf(false) }
    val isSearchExpanded = remember { mutableStateOf(false) }
    val searchQuery = remember { mutableStateOf("") }
    val showNewSessionDialog = remember { mutableStateOf(false) }
    val showNfceOptionsDialog = remember { mutableStateOf(false) }
    val showBatchDeleteConfirm = remember { mutableStateOf(false) }
    val selectedSessionIds = remember { mutableStateOf(emptySet<Long>()) }
    val activeFilter = remember { mutableStateOf(HomeListFilter.TODAS) }
    val sessionToDelete = remember { mutableStateOf<ShoppingSession?>(null) }
    val photoUriState = remember { mutableStateOf<Uri?>(null) }

    // A receipt picture (gallery or camera) is read for its QR code or access key, then imported;
    // the import and the toast run on the main thread.
    val importFromPicture: (Uri) -> Unit = { uri ->
        scope.launch(Dispatchers.Main) {
            NfceOcrHelper.recognizeKeyOrUrlFromUri(context, uri)?.let(onImportFromNfceUrl)
                ?: Toast.makeText(context, "Nenhum QR Code ou chave de acesso encontrado na imagem.", Toast.LENGTH_LONG).show()
        }
    }
    val pickGalleryLauncher = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        uri?.let(importFromPicture)
    }
    val takePictureLauncher = rememberLauncherForActivityResult(ActivityResultContracts.TakePicture()) { saved ->
        photoUriState.value?.takeIf { saved }?.let(importFromPicture)
    }

    val locale = Locale("pt", "BR")
    val currencyFormatter = remember { NumberFormat.getCurrencyInstance(locale) }
    val timeDisplayFormat = remember { SimpleDateFormat("dd/MM/yyyy HH:mm", locale) }
    val monthNames = listOf("Janeiro", "Fevereiro", "Março", "Abril", "Maio", "Junho", "Julho", "Agosto", "Setembro", "Outubro", "Novembro", "Dezembro")
    val now = Calendar.getInstance()
    val currentYear = now.get(Calendar.YEAR)
    val currentMonth = now.get(Calendar.MONTH)
    val monthListState = rememberLazyListState(initialFirstVisibleItemIndex = currentMonth)

    // Month keys are "MM/yyyy", as ShoppingSession.monthYear stores them.
    val currentMonthYear = String.format("%02d/%d", currentMonth + 1, currentYear)
    val previousMonth = (now.clone() as Calendar).apply { add(Calendar.MONTH, -1) }
    val previousMonthYear = String.format("%02d/%d", previousMonth.get(Calendar.MONTH) + 1, previousMonth.get(Calendar.YEAR))
    val currentMonthSessions = sessions.filter { it.monthYear == currentMonthYear }
    val currentMonthTotal = currentMonthSessions.sumOf { it.totalAmount }
    val currentMonthCount = currentMonthSessions.size
    val previousMonthTotal = sessions.filter { it.monthYear == previousMonthYear }.sumOf { it.totalAmount }
    val momDiffPercentage = if (previousMonthTotal > 0) (currentMonthTotal - previousMonthTotal) / previousMonthTotal * 100 else null
    val yearSessions = sessions.filter { it.monthYear.endsWith("/$selectedYear") }

    val query = searchQuery.value.trim()
    val isFilteringOrSearching = activeFilter.value != HomeListFilter.TODAS || query.isNotEmpty()
    val displayedSessions = sessions
        .filter {
            when (activeFilter.value) {
                HomeListFilter.TODAS -> true
                HomeListFilter.MANUAIS -> !it.isImported
                HomeListFilter.NFCE -> it.isImported
                HomeListFilter.COM_DESCONTO -> it.discountAmount > 0
            }
        }
        .filter { query.isEmpty() || (it.establishmentName ?: "").contains(query, ignoreCase = true) }
        .sortedByDescending { it.timestamp }

    // Pasted text that is a JSON object is a backup line; anything else may be a receipt.
    val onImportList: (String) -> Unit = { text ->
        if (text.trimStart().startsWith("{")) onImportFromQuickLine(text) else onPasteFromClipboard(text)
    }

    val drawerShape = RoundedCornerShape(topEnd = 28.dp, bottomEnd = 28.dp)
    ModalNavigationDrawer(
        drawerState = drawerState,
        drawerContent = {
            ModalDrawerSheet(drawerShape = drawerShape, drawerContainerColor = Color.Transparent) {
                with(
                    HomeDrawerSheetContent(
                        drawerShape, palette, googleUserData, scope, drawerState, onOpenReports,
                        onOpenCategories, onOpenNfGoianaSync, onOpenSefazKeyLookup, onOpenGoogleLogin, showAboutDialog
                    )
                ) { invoke() }
            }
        }
    ) {
        AmbientGlassBackground {
            Scaffold(
                containerColor = Color.Transparent,
                topBar = {
                    GlassTopBar(
                        navigationIcon = {
                            GlassIconButton(onClick = { scope.launch { drawerState.open() } }, icon = Icons.Default.Menu, contentDescription = "Menu")
                        },
                        titleContent = {
                            AnimatedContent(isSearchExpanded.value, transitionSpec = HomeScreenTitleTransition, label = "homeTitle") { searching ->
                                Text(if (searching) "Buscar" else "SomaAi", color = palette.textPrimary, fontWeight = FontWeight.ExtraBold)
                            }
                        },
                        actions = { HomeScreenTopBarContent(onYearChange, selectedYear, palette, showYearPickerDialog, isSearchExpanded, searchQuery) },
                        bottomContent = { TopBarSearchSlot(isSearchExpanded, palette, searchQuery)(this) }
                    )
                },
                bottomBar = {
                    GlassFloatingDock {
                        GlassFloatingDockContent(
                            selectedSessionIds, palette, showBatchDeleteConfirm, onOpenReports,
                            onOpenCategories, showNewSessionDialog, showNfceOptionsDialog
                        )
                    }
                },
                // Called from a lambda: a class whose supertype is a composable function type is
                // given the composer only on its own invoke, not on the interface's.
            ) { innerPadding ->
                HomeScreenPaddedContent(
                    isFilteringOrSearching = isFilteringOrSearching,
                    displayedSessions = displayedSessions,
                    palette = palette,
                    todayFormatted = SimpleDateFormat("EEEE, dd 'de' MMMM", locale).format(now.time),
                    showNewSessionDialog = showNewSessionDialog,
                    onOpenReports = onOpenReports,
                    showNfceOptionsDialog = showNfceOptionsDialog,
                    clipboardManager = clipboardManager,
                    onImportList = onImportList,
                    isViewingCurrentYear = selectedYear == currentYear,
                    selectedYear = selectedYear,
                    currentMonthName = monthNames[currentMonth],
                    currencyFormatter = currencyFormatter,
                    currentMonthTotal = currentMonthTotal,
                    momDiffPercentage = momDiffPercentage,
                    currentMonthCount = currentMonthCount,
                    currentAverageTicket = if (currentMonthCount > 0) currentMonthTotal / currentMonthCount else 0.0,
                    selectedYearTotal = yearSessions.sumOf { it.totalAmount },
                    selectedYearCount = yearSessions.size,
                    selectedSessionIds = selectedSessionIds,
                    activeFilter = activeFilter,
                    timeDisplayFormat = timeDisplayFormat,
                    onSessionClick = onOpenSession,
                    onEditSessionDate = onUpdateSessionDate,
                    sessionToDelete = sessionToDelete,
                    monthListState = monthListState,
                    monthNames = monthNames,
                    sessions = sessions,
                    currentMonthYear = currentMonthYear,
                    onMonthClick = onSelectMonth
                )(innerPadding)
            }
        }
    }

    if (showNewSessionDialog.value) {
        EstablishmentInputDialog(
            allowDateSelection = true,
            suggestions = establishmentSuggestions,
            onDismiss = { showNewSessionDialog.value = false },
            onConfirm = { name, timestamp ->
                showNewSessionDialog.value = false
                onCreateSession(name, timestamp)
            }
        )
    }

    if (showNfceOptionsDialog.value) {
        val buttonShape = RoundedCornerShape(16.dp)
        GlassDialog(
            onDismiss = NfceCancelClick(showNfceOptionsDialog),
            icon = Icons.Default.QrCodeScanner,
            iconTint = palette.accentGreen,
            title = "Importar NFC-e"
        ) {
            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                GlassGradientButton(
                    text = "Escanear QR Code",
                    onClick = NfceScanQrClick(onScanBarcode, showNfceOptionsDialog),
                    modifier = Modifier.fillMaxWidth(),
                    icon = Icons.Default.QrCodeScanner,
                    colors = listOf(palette.accentGreen, Color(0xFF059669))
                )
                OutlinedButton(onClick = NfceGalleryClick(pickGalleryLauncher, showNfceOptionsDialog), Modifier.fillMaxWidth(), shape = buttonShape) {
                    NfceGalleryContent(palette)
                }
                OutlinedButton(
                    onClick = NfcePhotoCameraClick(showNfceOptionsDialog, context, takePictureLauncher, photoUriState),
                    modifier = Modifier.fillMaxWidth(),
                    shape = buttonShape
                ) { NfcePhotoCameraContent(palette) }
                GlassOutlinedButton(
                    text = "Consultar Chave SEFAZ", loading = false,
                    onClick = NfceSefazLookupClick(onOpenSefazKeyLookup, showNfceOptionsDialog), enabled = true,
                    modifier = Modifier.fillMaxWidth(), shape = buttonShape, height = 46.dp, icon = Icons.Default.VpnKey
                )
                TextButton(onClick = NfceCancelClick(showNfceOptionsDialog), Modifier.fillMaxWidth()) { NfceCancelContent(palette) }
            }
        }
    }

    sessionToDelete.value?.let { session ->
        DeleteConfirmDialog(
            palette = palette,
            title = "Excluir lista?",
            message = "\"${session.establishmentName ?: "Compra no Mercado"}\" e seus itens serão apagados.",
            onDismiss = { sessionToDelete.value = null },
            onConfirm = {
                onDeleteSession(session)
                sessionToDelete.value = null
            }
        )
    }

    if (showBatchDeleteConfirm.value) {
        DeleteConfirmDialog(
            palette = palette,
            title = "Excluir ${selectedSessionIds.value.size} lista(s)?",
            message = "As listas selecionadas e seus itens serão apagados.",
            onDismiss = { showBatchDeleteConfirm.value = false },
            onConfirm = {
                sessions.filter { it.id in selectedSessionIds.value }.forEach(onDeleteSession)
                selectedSessionIds.value = emptySet()
                showBatchDeleteConfirm.value = false
            }
        )
    }

    if (showYearPickerDialog.value) {
        val years = (sessions.mapNotNull { it.monthYear.substringAfter('/').toIntOrNull() } + currentYear + selectedYear)
            .distinct().sortedDescending()
        GlassDialog(
            onDismiss = { showYearPickerDialog.value = false },
            icon = Icons.Default.CalendarMonth,
            iconTint = palette.accentBlue,
            title = "Escolha o ano"
        ) {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                years.forEach { year ->
                    GlassFilterPill(
                        label = year.toString(),
                        selected = year == selectedYear,
                        accentColor = palette.accentBlue,
                        onClick = {
                            showYearPickerDialog.value = false
                            onYearChange(year)
                        }
                    )
                }
            }
        }
    }

    if (showAboutDialog.value) {
        GlassDialog(
            onDismiss = { showAboutDialog.value = false },
            icon = Icons.Default.Info,
            iconTint = palette.accentBlue,
            title = "Sobre o SomaAi"
        ) {
            Text(
                "Versão 4.9\nSuas compras de mercado: listas, notas fiscais (NFC-e), relatórios e backup.",
                color = palette.textSecondary,
                textAlign = TextAlign.Center,
                style = MaterialTheme.typography.bodyMedium
            )
            Spacer(Modifier.height(12.dp))
            TextButton(onClick = { showAboutDialog.value = false }) { Text("Fechar", color = palette.accentBlue) }
        }
    }
}

/** Opens the camera for a full-size photo, written to a cache file that photoUriState points at. */
internal fun launchFullResCamera(
    context: Context,
    takePictureLauncher: ManagedActivityResultLauncher<Uri, Boolean>,
    photoUriState: MutableState<Uri?>
) {
    val photosDir = File(context.cacheDir, "nfce_photos").apply { mkdirs() }
    val photoFile = File(photosDir, "nfce_${System.currentTimeMillis()}.jpg")
    val uri = FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", photoFile)
    photoUriState.value = uri
    takePictureLauncher.launch(uri)
}

/** A delete confirmation: "Cancelar" dismisses, "Excluir" confirms. */
@Composable
internal fun DeleteConfirmDialog(
    palette: GlassPalette,
    title: String,
    message: String,
    onDismiss: () -> Unit,
    onConfirm: () -> Unit
) {
    GlassDialog(onDismiss = onDismiss, icon = Icons.Default.Delete, iconTint = palette.accentCoral, title = title) {
        Text(message, color = palette.textSecondary, textAlign = TextAlign.Center, style = MaterialTheme.typography.bodyMedium)
        Spacer(Modifier.height(18.dp))
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End, verticalAlignment = Alignment.CenterVertically) {
            TextButton(onClick = onDismiss) { Text("Cancelar", color = palette.textSecondary) }
            GlassGradientButton(text = "Excluir", onClick = onConfirm, colors = listOf(Color(0xFFE11D48), palette.accentCoral), height = 42.dp)
        }
    }
}
