/*
 * Exercises the shopping view model end to end over an in-memory Room database. It covers lists
 * and items, month queries, categories, product aliases, shared links, receipt imports from local
 * stub servers, JSON backups, and Drive backup with Google sign-in. Most view model calls launch
 * work on viewModelScope, which runs on the Robolectric main looper, so tests idle that looper in
 * waitUntil until the expected rows or callbacks appear. Suspend and flow calls are read with
 * runBlocking and first().
 */
package com.valtara.appmercado.ui.viewmodel

import android.content.Context
import android.net.Uri
import android.os.Looper
import androidx.room.Room
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import android.content.Intent
import androidx.work.testing.WorkManagerTestInitHelper
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.common.api.ApiException
import com.valtara.appmercado.data.cloud.CloudBackupMetadata
import com.valtara.appmercado.data.cloud.GoogleAuthManager
import com.valtara.appmercado.data.cloud.GoogleDriveManager
import com.valtara.appmercado.data.local.entity.ShoppingSession
import com.valtara.appmercado.data.remote.NfceExtractionResult
import com.valtara.appmercado.utils.ShareHelper
import com.valtara.appmercado.data.local.AppDatabase
import com.valtara.appmercado.data.local.entity.ShoppingItem
import com.valtara.appmercado.data.repository.ShoppingRepository
import com.valtara.appmercado.utils.CategoryHelper
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import stubs.drive.DriveServer
import stubs.sefaz.NfceReceipt
import stubs.sefaz.SefazNfceServer

@RunWith(AndroidJUnit4::class)
class ShoppingViewModelTest {
    private val context: Context = ApplicationProvider.getApplicationContext()
    private val db = Room.inMemoryDatabaseBuilder(context, AppDatabase::class.java).allowMainThreadQueries().build()
    private val repository = ShoppingRepository(db.shoppingDao(), db.frequentProductDao(), db.productAliasDao())
    private val vm = ShoppingViewModel(repository, GoogleAuthManager(context))

    /**
     * JUnit creates a new instance per test, so each test has its own database, closed here.
     */
    @After
    fun close() = db.close()

    /** Runs the main looper (where viewModelScope works) until the condition holds. */
    private fun waitUntil(condition: () -> Boolean) {
        // Fails with IllegalStateException after 30 seconds; the 5 ms sleep lets work off the main
        // thread progress between idles.
        val end = System.currentTimeMillis() + 30_000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(5)
        }
    }

    private fun sessions() = runBlocking { repository.getAllSessionsDirect() }
    /**
     * The active list's items as last emitted by the view model's state.
     */
    private fun items() = vm.activeShoppingItems.value

    @Test
    fun listIsCreatedAndItsItemsAddedCheckedChangedAndDeletedWithTheTotalFollowing() {
        // The name is stored in upper case and the timestamp as given.
        vm.createNewSession("mercado bom", 1_710_000_000_000L)
        waitUntil { vm.currentSessionId.value != null }
        val session = sessions().single()
        assertEquals("MERCADO BOM", session.establishmentName)
        assertEquals(1_710_000_000_000L, session.timestamp)

        vm.addItem("arroz", 2, 5.0)
        waitUntil { items().size == 1 }
        vm.addItem("feijão", 1, 4.0)
        // The total follows the items: 2×5 + 1×4 = 14. Rice at 3 units gives 15 + 4 = 19, beans
        // changed to 2×6.5 = 13 give 28, and deleting rice leaves 13.
        waitUntil { items().size == 2 && sessions().single().totalAmount == 14.0 }
        val rice = items().first { it.name == "ARROZ" }
        vm.toggleCheck(rice)
        waitUntil { items().first { it.name == "ARROZ" }.isChecked }
        vm.updateQuantity(items().first { it.name == "ARROZ" }, 3)
        waitUntil { sessions().single().totalAmount == 19.0 }
        vm.updateItemFull(items().first { it.name == "FEIJÃO" }, "feijão preto", 2, 6.5)
        waitUntil { sessions().single().totalAmount == 28.0 && items().any { it.name == "FEIJÃO PRETO" } }
        vm.deleteItem(items().first { it.name == "ARROZ" })
        waitUntil { items().size == 1 && sessions().single().totalAmount == 13.0 }
        // The link carries the list in the dados query parameter, which the shared-link test reads
        // back.
        assertTrue(vm.generateShareLink(sessions().single())!!.startsWith("mercadoapp://compartilhar?dados="))

        vm.deleteSession(sessions().single())
        waitUntil { sessions().isEmpty() }
        // Deleting the open list also clears the current session id.
        assertNull(vm.currentSessionId.value)
    }

    @Test
    fun monthQueriesPreviousMonthAcrossTheYearAndProductHistory() = runBlocking {
        val dec = repository.createSession("12/2023", "A", 1_702_000_000_000L)
        repository.insertItem(ShoppingItem(sessionId = dec, name = "café", quantity = 2, unitPrice = 10.0))
        val jan = repository.createSession("01/2024", "B", 1_705_000_000_000L)
        repository.insertItem(ShoppingItem(sessionId = jan, name = "café", quantity = 1, unitPrice = 12.0))
        // The month before 01/2024 is found across the year boundary, giving 2×10 = 20; the month
        // before 02/2024 gives 12.
        assertEquals(20.0, vm.getPreviousMonthTotal("01/2024").first(), 1e-9)
        assertEquals(12.0, vm.getPreviousMonthTotal("02/2024").first(), 1e-9)
        assertEquals(listOf("CAFÉ"), vm.getItemsForMonth("01/2024").first().map { it.name })
        // Price history comes back in the order of the sessions here, 10 then 12, and both
        // sessions hold the product.
        assertEquals(listOf(10.0, 12.0), vm.getPriceHistory("CAFÉ").first().map { it.unitPrice })
        assertEquals(2, vm.getSessionsForProduct("CAFÉ").first().size)
    }

    @Test
    fun productMovesCategoryAndCustomCategoryIsCreatedRestyledAndDeleted() {
        val id = runBlocking { repository.createSession("05/2024", "C", 1L) }
        vm.loadSession(id)
        vm.addItem("ração gato", 1, 30.0)
        waitUntil { items().size == 1 }
        // A new custom category with name, emoji and colour; true means it was added.
        assertTrue(vm.addCustomCategory(context, "Pets", "🐱", "#EF4444"))
        vm.updateProductCategory(context, "RAÇÃO GATO", "Pets")
        waitUntil { items().single().category == "Pets" }
        // Renaming moves the items to the new name and restyles it; deleting it sends them back to
        // Outros.
        vm.updateCategory(context, "Pets", "Bichos", "🐶", "#10B981")
        waitUntil { items().single().category == "Bichos" }
        assertEquals("🐶", CategoryHelper.getCategoryItem("Bichos").emoji)
        vm.deleteCustomCategory(context, "Bichos")
        waitUntil { items().single().category == "Outros" }
        assertFalse(CategoryHelper.isCustomCategory("Bichos"))
    }

    @Test
    fun productAliasIsLinkedAndUnlinked() {
        vm.saveProductAlias("ARROZ TP1 5K", "ARROZ 5KG")
        // Linking stores the raw name under the canonical one, and removing it leaves no alias at
        // all.
        waitUntil { runBlocking { vm.getRawNamesForCanonical("ARROZ 5KG").first() } == listOf("ARROZ TP1 5K") }
        vm.removeProductAlias("ARROZ TP1 5K")
        waitUntil { runBlocking { vm.getAllProductAliases().first() }.isEmpty() }
    }

    @Test
    fun sharedListLinkIsImportedAsANewSessionWithItsItems() {
        val link = ShareHelper.encodeToDeepLink(ShoppingSession(monthYear = "04/2024", timestamp = 5L, establishmentName = "Feira"),
            listOf(ShoppingItem(sessionId = 9, name = "tomate", quantity = 3, unitPrice = 2.0)))!!
        var id: Long? = null
        // Only the dados value is passed as the payload. The new session totals 3×2 = 6, its item
        // name is upper-cased, and the item is found under the id reported through the first
        // callback, not the source's sessionId 9.
        vm.importFromLink(Uri.parse(link).getQueryParameter("dados")!!, { id = it }, { error("not imported") })
        waitUntil { id != null }
        assertEquals(6.0, sessions().single().totalAmount, 1e-9)
        assertEquals("TOMATE", runBlocking { repository.getItemsBySession(id!!).first() }.single().name)
    }

    @Test
    fun receiptIsImportedFromItsQrUrlOnceAndFromClipboardTextOnlyWhenItHoldsOne() {
        // add registers a receipt on the local server and returns the URL to import it from.
        SefazNfceServer().use { server ->
            val url = server.add(NfceReceipt("52240812345678000190650010000123451000123456", "Super Exemplo",
                emittedAt = "19/08/2024 14:33:10", items = listOf(NfceReceipt.Item("ARROZ 5KG", 2.0, 25.0))))
            var imported: NfceExtractionResult? = null
            var refused: String? = null
            vm.importFromNfceUrl(url, { imported = it }, { refused = it })
            waitUntil { imported != null }
            assertEquals("SUPER EXEMPLO", imported!!.establishmentName)
            // 2 × 25 = 50. Importing the same URL again calls the refusal callback and stores
            // nothing.
            assertEquals(50.0, sessions().single().totalAmount, 1e-9)
            vm.importFromNfceUrl(url, { error("imported twice") }, { refused = it })
            waitUntil { refused != null }
            assertEquals(1, sessions().size)

            val other = server.add(NfceReceipt("52240812345678000190650010000999991000999999", "Outro Mercado",
                emittedAt = "20/08/2024 10:00:00", items = listOf(NfceReceipt.Item("LEITE", 6.0, 5.0))))
            var pasted = false
            var failures = 0
            // Clipboard text is imported when it contains a receipt URL; text without one calls
            // the failure callback once, leaving two sessions.
            vm.processClipboardImport("Consulte: $other", { pasted = true }, { failures++ })
            waitUntil { pasted }
            vm.processClipboardImport("lista de compras: pão, leite", { error("no receipt here") }, { failures++ })
            waitUntil { failures == 1 }
            assertEquals(2, sessions().size)
        }
    }

    @Test
    fun nfGoianaNoteIsStoredWithItsTotalOnce() = runBlocking {
        // The first note stores a session and returns non-null; the same note, with its name in
        // upper case, is taken as the same one and returns null.
        assertNotNull(vm.importDirectNfGoianaNote("Mercado X", "10/03/2024", 87.5, "123"))
        assertNull(vm.importDirectNfGoianaNote("MERCADO X", "10/03/2024", 87.5, "123"))
        // The stored session equals one built from its id and timestamp, month key 03/2024, total
        // 87.5, true and the upper-case name, with every other field at its default.
        assertEquals(ShoppingSession(sessions().single().id, "03/2024", sessions().single().timestamp, 87.5, true, "MERCADO X"), sessions().single())
    }

    @Test
    fun backupIsExportedAndRestoredAndRubbishIsRefused() {
        runBlocking { repository.insertItem(ShoppingItem(sessionId = repository.createSession("06/2024", "Y", 7L), name = "sal", unitPrice = 3.0)) }
        var json: String? = null
        vm.exportBackup({ json = it }, { error(it) })
        waitUntil { json != null }
        var message: String? = null
        vm.restoreBackup(context, json!!, { message = it }, { error(it) })
        waitUntil { message != null }
        // Restoring adds the backed-up list beside the one still stored, hence two sessions; text
        // that is not a backup calls the error callback.
        assertEquals("Backup restaurado com sucesso! 1 listas recuperadas.", message)
        assertEquals(2, sessions().size)
        var error: String? = null
        vm.restoreBackup(context, "não é backup", { error("restored rubbish") }, { error = it })
        waitUntil { error != null }
    }

    @Test
    fun driveBackupAndRestoreThroughTheSignedInAccountThenSignOut() {
        // WorkManager is replaced by its test version before the backup calls.
        WorkManagerTestInitHelper.initializeTestWorkManager(context)
        DriveServer().start().let { server ->
            System.setProperty(GoogleDriveManager.DRIVE_ROOT_URL_PROPERTY, server.rootUrl)
            try {
                var intent: Intent? = null
                // The sign-in intent is turned into an account through GoogleSignIn and handed to
                // the view model, which fills googleUserData.
                vm.googleAuthManager.getFreshSignInIntent { intent = it }
                vm.handleGoogleSignIn(GoogleSignIn.getSignedInAccountFromIntent(intent).getResult(ApiException::class.java))
                assertNotNull(vm.googleUserData.value)
                runBlocking { repository.createSession("07/2024", "Z", 8L) }
                var uploaded: CloudBackupMetadata? = null
                vm.performManualCloudBackup(context, { uploaded = it }, { error(it) })
                waitUntil { uploaded != null }
                // The upload's modified time becomes the user's last backup timestamp.
                assertEquals(uploaded!!.modifiedTimeMillis, vm.googleUserData.value!!.lastBackupTimestamp)
                // With the local session deleted, the restore must bring back the one backed-up
                // list.
                runBlocking { repository.deleteSession(sessions().single()) }
                var restored: Int? = null
                vm.performManualCloudRestore(context, { restored = it }, { error(it) })
                waitUntil { restored == 1 && sessions().size == 1 }

                var signedOut = false
                // Signing out clears the user data and the last signed-in account, after which a
                // backup is refused at once, without idling the looper.
                vm.signOutGoogle { signedOut = true }
                waitUntil { signedOut }
                assertNull(vm.googleUserData.value)
                assertNull(GoogleSignIn.getLastSignedInAccount(context))
                var refused: String? = null
                vm.performManualCloudBackup(context, { error("no account") }, { refused = it })
                assertNotNull(refused)
            } finally {
                server.stop()
                System.clearProperty(GoogleDriveManager.DRIVE_ROOT_URL_PROPERTY)
            }
        }
    }
}
