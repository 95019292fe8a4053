/*
 * Holds all screen state for the app as StateFlows and turns UI calls into repository and Google
 * account work launched in viewModelScope. The open session id is the central state:
 * activeShoppingItems follows it, session creation sets it, and deleting the open session clears
 * it. Item writes go through one mutex so they run one at a time. Imports and backups report back
 * through callbacks or return values, and most data work is fire and forget. Methods that need a
 * Context take one per call instead of holding it.
 */
package com.valtara.appmercado.ui.viewmodel

import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.valtara.appmercado.data.cloud.CloudBackupMetadata
import com.valtara.appmercado.data.cloud.CloudBackupResult
import com.valtara.appmercado.data.cloud.GoogleAuthManager
import com.valtara.appmercado.data.cloud.GoogleDriveManager
import com.valtara.appmercado.data.cloud.GoogleUserData
import com.valtara.appmercado.data.local.entity.PriceHistory
import com.valtara.appmercado.data.local.entity.ProductAlias
import com.valtara.appmercado.data.local.entity.ProductReport
import com.valtara.appmercado.data.local.entity.ProductSuggestion
import com.valtara.appmercado.data.local.entity.ShoppingItem
import com.valtara.appmercado.data.local.entity.ShoppingSession
import com.valtara.appmercado.data.remote.NfceExtractionResult
import com.valtara.appmercado.data.remote.NfceGoParser
import com.valtara.appmercado.data.repository.ShoppingRepository
import com.valtara.appmercado.utils.CategoryHelper
import com.valtara.appmercado.utils.ShareHelper
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * The one view model of the app: navigation flags, the open session and every data action the
 * screens call. Members that need a Context take it, since the factory hands in none.
 */
@OptIn(ExperimentalCoroutinesApi::class)
class ShoppingViewModel(
    private val repository: ShoppingRepository,
    val googleAuthManager: GoogleAuthManager
) : ViewModel() {

    /**
     * Null means no list is open; only loadSession, exitActiveSession, deleteSession and the
     * helper behind createNewSession change it.
     */
    private val _currentSessionId = MutableStateFlow<Long?>(null)
    val currentSessionId: StateFlow<Long?> = _currentSessionId.asStateFlow()

    /**
     * Null stands for no month chosen; only selectMonth sets it.
     */
    private val _selectedMonth = MutableStateFlow<String?>(null)
    val selectedMonth: StateFlow<String?> = _selectedMonth.asStateFlow()

    /**
     * Starts at the current year from the default calendar and time zone, read once when the view
     * model is created.
     */
    private val _selectedYear = MutableStateFlow(Calendar.getInstance().get(Calendar.YEAR))
    val selectedYear: StateFlow<Int> = _selectedYear.asStateFlow()

    /**
     * Each screen flag changes only through its own toggle call; nothing here closes one screen
     * when another opens, so several can be true at once.
     */
    private val _isReportsScreenOpen = MutableStateFlow(false)
    val isReportsScreenOpen: StateFlow<Boolean> = _isReportsScreenOpen.asStateFlow()
    private val _isCategoriesScreenOpen = MutableStateFlow(false)
    val isCategoriesScreenOpen: StateFlow<Boolean> = _isCategoriesScreenOpen.asStateFlow()
    private val _isNfGoianaSyncOpen = MutableStateFlow(false)
    val isNfGoianaSyncOpen: StateFlow<Boolean> = _isNfGoianaSyncOpen.asStateFlow()
    private val _isSefazKeyLookupOpen = MutableStateFlow(false)
    val isSefazKeyLookupOpen: StateFlow<Boolean> = _isSefazKeyLookupOpen.asStateFlow()
    private val _isBackupScreenOpen = MutableStateFlow(false)
    val isBackupScreenOpen: StateFlow<Boolean> = _isBackupScreenOpen.asStateFlow()

    /**
     * Eager sharing starts collection at creation; until the repository's first emission the value
     * is an empty list, which looks the same as having no sessions.
     */
    val allSessions: StateFlow<List<ShoppingSession>> =
        repository.getAllSessions().stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())

    /**
     * flatMapLatest cancels the previous session's inner flow whenever the id changes, so items of
     * a session left behind never arrive after a switch; the inner flow is built by the helper
     * from the id, which may be null.
     */
    val activeShoppingItems: StateFlow<List<ShoppingItem>> = _currentSessionId
        .flatMapLatest { id -> flow { emitItemsForSessionOrEmpty(id, repository) } }
        .stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())

    /**
     * Left as cold flows, so each collector runs its own collection of the repository flow.
     */
    val establishmentSuggestions: Flow<List<String>> = repository.getAllEstablishmentSuggestions()
    val productSuggestions: Flow<List<ProductSuggestion>> = repository.getAllProductSuggestions()
    val googleUserData: StateFlow<GoogleUserData?> = googleAuthManager.userState

    // ---- navigation
    fun loadSession(sessionId: Long) { _currentSessionId.value = sessionId }
    /**
     * Clearing the id makes activeShoppingItems switch to the helper's flow for a null id.
     */
    fun exitActiveSession() { _currentSessionId.value = null }
    fun selectMonth(month: String?) { _selectedMonth.value = month }
    fun updateSelectedYear(year: Int) { _selectedYear.value = year }
    fun toggleReportsScreen(open: Boolean) { _isReportsScreenOpen.value = open }
    fun toggleCategoriesScreen(open: Boolean) { _isCategoriesScreenOpen.value = open }
    fun toggleNfGoianaSync(open: Boolean) { _isNfGoianaSyncOpen.value = open }
    fun toggleSefazKeyLookup(open: Boolean) { _isSefazKeyLookupOpen.value = open }
    fun toggleBackupScreen(open: Boolean) { _isBackupScreenOpen.value = open }

    // ---- sessions
    /** The new session becomes the open one; customTimestamp is the date the new-list dialog returns. */
    fun createNewSession(name: String, customTimestamp: Long? = null, specificMonthYear: String? = null) {
        // This five-argument call resolves to the top-level suspend helper, not to this member; it
        // gets the mutable id flow so it can open the new session.
        viewModelScope.launch { createNewSession(repository, _currentSessionId, customTimestamp, specificMonthYear, name) }
    }

    fun deleteSession(session: ShoppingSession) {
        // The id is cleared right away on the caller's thread, before the delete coroutine runs,
        // so the screen leaves the list even if the delete is slow.
        if (_currentSessionId.value == session.id) _currentSessionId.value = null
        viewModelScope.launch { repository.deleteSession(session) }
    }

    fun updateSessionDate(sessionId: Long, newTimestamp: Long) {
        viewModelScope.launch { repository.updateSessionDate(sessionId, newTimestamp) }
    }

    fun updateEstablishmentName(sessionId: Long, name: String) {
        viewModelScope.launch { repository.updateEstablishmentName(sessionId, name) }
    }

    /** There is no closed state in the schema: finishing leaves the list, which stays stored. */
    fun finishShopping() = exitActiveSession()

    /**
     * The items come from the open session's flow, not from the session argument, so the link
     * pairs the given session with whatever list is currently open.
     */
    fun generateShareLink(session: ShoppingSession): String? =
        ShareHelper.encodeToDeepLink(session, activeShoppingItems.value)

    // ---- items of the open session
    /** One item write, with its total recalculation, at a time: interleaved, a stale sum could be stored last. */
    private val itemWrites = Mutex()
    /**
     * Each write gets its own coroutine, but the mutex lets only one run at a time and grants the
     * lock in request order; it is not reentrant, so a write must not call launchItemWrite and
     * wait for it.
     */
    private fun launchItemWrite(write: suspend () -> Unit) {
        viewModelScope.launch { itemWrites.withLock { write() } }
    }

    fun addItem(name: String, quantity: Int, unitPrice: Double) {
        // The id is captured before launching, so an item added just before a switch still lands
        // in the session that was open; with no open session the call does nothing.
        val sessionId = _currentSessionId.value ?: return
        launchItemWrite { addShoppingItem(repository, sessionId, name, quantity, unitPrice, CategoryHelper.getCategory(name)) }
    }

    fun updateItemFull(item: ShoppingItem, name: String, quantity: Int, unitPrice: Double) {
        // copy keeps every other field of the snapshot the caller holds, so a field changed in
        // storage since that snapshot is overwritten with its old value.
        launchItemWrite { repository.updateItem(item.copy(name = name, quantity = quantity, unitPrice = unitPrice)) }
    }

    fun toggleCheck(item: ShoppingItem) {
        // Negates the passed snapshot's flag, not the stored one: two toggles made from the same
        // snapshot both write the same value.
        launchItemWrite { repository.updateItem(item.copy(isChecked = !item.isChecked)) }
    }

    fun updateQuantity(item: ShoppingItem, newQuantity: Int) {
        launchItemWrite { repository.updateItem(item.copy(quantity = newQuantity)) }
    }

    fun deleteItem(item: ShoppingItem) {
        launchItemWrite { repository.deleteItem(item) }
    }

    // ---- reports and categories
    @JvmName("getAllSessionsFlow")
    fun getAllSessions(): StateFlow<List<ShoppingSession>> = allSessions
    fun getHighestCostProductsForMonth(monthYear: String): Flow<List<ProductReport>> = repository.getHighestCostProductsByMonth(monthYear)
    fun getItemsForMonth(monthYear: String): Flow<List<ShoppingItem>> = repository.getItemsByMonth(monthYear)
    fun getPriceHistory(productName: String): Flow<List<PriceHistory>> = repository.getPriceHistoryForProduct(productName)
    fun getPriceHistoryForMonth(productName: String, monthYear: String): Flow<List<PriceHistory>> =
        repository.getPriceHistoryForProductAndMonth(productName, monthYear)
    fun getSessionsForProduct(productName: String): Flow<List<ShoppingSession>> = repository.getSessionsForProduct(productName)
    fun getSessionsForProductAndMonth(productName: String, monthYear: String): Flow<List<ShoppingSession>> =
        repository.getSessionsForProductAndMonth(productName, monthYear)
    @JvmName("getProductSuggestionsFlow")
    fun getProductSuggestions(): Flow<List<ProductSuggestion>> = repository.getAllProductSuggestions()
    fun getRawProductSuggestions(): Flow<List<ProductSuggestion>> = repository.getAllRawProductSuggestions()
    fun getAllProductAliases(): Flow<List<ProductAlias>> = repository.getAllProductAliases()
    fun getRawNamesForCanonical(canonicalName: String): Flow<List<String>> = repository.getRawNamesForCanonical(canonicalName)

    /** The total of the month before monthYear ("MM/yyyy"); January looks at December of the year before. */
    fun getPreviousMonthTotal(monthYear: String): Flow<Double> {
        // "03/2024" splits to month 3, year 2024; a part that is not a number throws
        // NumberFormatException, and text without a slash throws on destructuring.
        val (month, year) = monthYear.split("/").map { it.toInt() }
        // "01/2024" gives "12/2023" and "07/2024" gives "06/2024"; Locale.US keeps the zero-padded
        // digits ASCII whatever the device locale.
        val previous = if (month == 1) "12/${year - 1}" else String.format(Locale.US, "%02d/%d", month - 1, year)
        return previousMonthTotal(repository.getSessionsByMonth(previous))
    }

    fun saveProductAlias(rawName: String, canonicalName: String) {
        viewModelScope.launch { repository.linkProductAlias(rawName, canonicalName) }
    }

    fun removeProductAlias(rawName: String) {
        viewModelScope.launch { repository.removeProductAlias(rawName) }
    }

    /**
     * Runs synchronously on the caller's thread and returns the helper's result directly, unlike
     * the other category calls, which are launched.
     */
    fun addCustomCategory(context: Context, name: String, emoji: String, colorHex: String): Boolean =
        CategoryHelper.addCustomCategory(context, name, emoji, colorHex)

    fun updateCategory(context: Context, oldName: String, newName: String, emoji: String, colorHex: String) {
        viewModelScope.launch { updateCategory(context, oldName, newName, emoji, colorHex, repository) }
    }

    fun deleteCustomCategory(context: Context, name: String) {
        viewModelScope.launch { deleteCustomCategoryAndReset(repository, context, name) }
    }

    fun updateProductCategory(context: Context, productName: String, newCategory: String) {
        viewModelScope.launch { updateProductCategory(context, productName, newCategory, repository) }
    }

    // ---- imports
    fun importFromLink(encodedData: String, onSuccess: (Long) -> Unit, onError: () -> Unit) {
        // The helper gets the callbacks in the order onSuccess, onError, and they run from
        // viewModelScope.
        viewModelScope.launch { importFromLink(repository, encodedData, onSuccess, onError) }
    }

    fun importFromNfceUrl(url: String, onSuccess: (NfceExtractionResult) -> Unit, onError: (String) -> Unit) {
        // Note the helper's argument order, with onError before onSuccess.
        viewModelScope.launch { importFromNfceUrl(url, repository, onError, onSuccess) }
    }

    /** Stores the receipt as an imported session; null when that receipt is already stored. */
    suspend fun importParsedNfce(result: NfceExtractionResult): Long? = importParsedNfce(repository, result)

    /**
     * Clipboard text may be a receipt's XML, its page, or its QR URL (fetched). A bare access key
     * can't be fetched (the SEFAZ site asks for the whole QR query), so it counts as no receipt.
     */
    fun processClipboardImport(rawText: String, onSuccess: (NfceExtractionResult) -> Unit, onError: () -> Unit) {
        viewModelScope.launch {
            try {
                val parser = NfceGoParser()
                // Takes only the first http or https URL in the text, up to the next whitespace,
                // so any punctuation stuck to it is part of the URL.
                val url = Regex("https?://\\S+").find(rawText)?.value
                val result = when {
                    // The checks run in order: text with an infNFe tag is read as XML even if it
                    // is also an HTML page, and a URL is fetched only when neither markup is
                    // found.
                    rawText.contains("<infNFe") -> parser.parseFromXml(rawText.trim())
                    rawText.contains("<html", ignoreCase = true) -> parser.parseFromHtml(rawText)
                    url != null -> parser.parseFromUrl(url)
                    else -> return@launch onError()
                }
                // A parse with no items and a receipt that is already stored both end in onError,
                // so the caller cannot tell them apart from a parse failure.
                if (result.items.isNotEmpty() && importParsedNfce(result) != null) onSuccess(result) else onError()
            } catch (e: Exception) {
                e.printStackTrace()
                onError()
            }
        }
    }

    /** A note of the NF Goiana portal: a session with the note's total and no items; null when already stored. */
    suspend fun importDirectNfGoianaNote(establishment: String, emissao: String, valor: Double, numero: String): Long? {
        // emissao is read as day/month/year; text that fails to parse falls back to the current
        // time. The parser is lenient, so "31/02/2024" rolls over to 2 March, and a parsed date is
        // midnight in the default time zone.
        val timestamp = runCatching { SimpleDateFormat("dd/MM/yyyy", Locale("pt", "BR")).parse(emissao)!!.time }
            .getOrDefault(System.currentTimeMillis())
        // monthYear comes from the same timestamp, so "05/03/2024" gives "03/2024", the key form
        // the month queries in this class use.
        val session = ShoppingSession(
            monthYear = SimpleDateFormat("MM/yyyy", Locale.getDefault()).format(timestamp),
            timestamp = timestamp,
            totalAmount = valor,
            isImported = true,
            establishmentName = establishment
        )
        // Duplicates are detected by the helper from the built session, and a duplicate returns
        // null without inserting anything.
        if (isAlreadyStored(repository, session)) return null
        return repository.insertSessionWithTotal(session)
    }

    // ---- backups and Google
    fun exportBackup(onSuccess: (String) -> Unit, onError: (String) -> Unit) {
        viewModelScope.launch {
            try {
                // The backup is built inside the try, so an export failure reaches onError with
                // the exception's message instead of escaping.
                onSuccess(repository.exportFullBackupJson())
            } catch (e: Exception) {
                onError("Erro ao exportar backup: ${e.localizedMessage}")
            }
        }
    }

    fun restoreBackup(context: Context, jsonString: String, onSuccess: (String) -> Unit, onError: (String) -> Unit) {
        viewModelScope.launch {
            try {
                // The count returned by the restore is reported as the number of lists recovered.
                val count = repository.restoreFullBackupJson(context, jsonString)
                onSuccess("Backup restaurado com sucesso! $count listas recuperadas.")
            } catch (e: Exception) {
                onError("Erro ao restaurar backup: ${e.localizedMessage}")
            }
        }
    }

    fun syncGoogleAccount() { googleAuthManager.syncCurrentGoogleAccount() }

    fun handleGoogleSignIn(account: GoogleSignInAccount) { googleAuthManager.handleSignInSuccess(account) }

    fun setAutoBackupEnabled(enabled: Boolean) = googleAuthManager.setAutoBackupEnabled(enabled)

    fun signOutGoogle(onDone: () -> Unit) = googleAuthManager.signOut(onDone)

    /** Uploads the full backup and records its time; the result tells how it went. */
    suspend fun performCloudBackup(context: Context, account: GoogleSignInAccount): CloudBackupResult {
        val result = GoogleDriveManager.uploadBackup(context, account, repository.exportFullBackupJson())
        // The last backup time is updated only on success, using the modified time from the
        // uploaded file's metadata; an error leaves it unchanged.
        if (result is CloudBackupResult.Success) googleAuthManager.updateLastBackupTimestamp(result.metadata.modifiedTimeMillis)
        return result
    }

    fun performManualCloudBackup(context: Context, onSuccess: (CloudBackupMetadata) -> Unit, onError: (String) -> Unit) {
        // With no signed-in account, onError runs at once on the caller's thread and no coroutine
        // is launched.
        val account = GoogleSignIn.getLastSignedInAccount(context) ?: return onError("Nenhuma conta Google conectada.")
        viewModelScope.launch {
            when (val result = performCloudBackup(context, account)) {
                is CloudBackupResult.Success -> onSuccess(result.metadata)
                is CloudBackupResult.Error -> onError(result.message)
            }
        }
    }

    fun performManualCloudRestore(context: Context, onSuccess: (Int) -> Unit, onError: (String) -> Unit) {
        // Same account check as the manual backup; the restore itself and both callbacks are left
        // to the helper.
        val account = GoogleSignIn.getLastSignedInAccount(context) ?: return onError("Nenhuma conta Google conectada.")
        viewModelScope.launch { performManualCloudRestore(context, account, repository, onError, onSuccess) }
    }
}
