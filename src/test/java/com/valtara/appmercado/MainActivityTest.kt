/*
 * Drives MainActivity end to end under Robolectric. Each test launches it through ActivityScenario
 * and acts through Compose semantics, back presses or intents fed back as activity results. It
 * then checks the result in the app's database, in the activity-scoped ShoppingViewModel or in the
 * intents the activity starts. The DAO comes from the same singleton database the activity writes
 * to, so a session inserted before launch shows on screen, and sessions the app imports can be
 * read back by market name. WorkManager is set up for tests before each launch, and the receipt
 * test serves its page from a local SefazNfceServer.
 */
package com.valtara.appmercado

import android.app.Activity
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Looper
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import androidx.work.testing.WorkManagerTestInitHelper
import com.valtara.appmercado.data.local.AppDatabase
import com.valtara.appmercado.data.local.entity.ShoppingItem
import com.valtara.appmercado.data.local.entity.ShoppingSession
import com.valtara.appmercado.ui.screens.ScreenTestData
import com.valtara.appmercado.ui.viewmodel.ShoppingViewModel
import com.valtara.appmercado.utils.ShareHelper
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import stubs.sefaz.NfceReceipt
import stubs.sefaz.SefazNfceServer

/**
 * Runs on a 2000dp tall screen, so content further down a screen is laid out and can be found by
 * its text.
 */
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "h2000dp")
class MainActivityTest {
    /**
     * The rule is empty because ActivityScenario starts the activity in each test; the rule only
     * waits for idle and finds nodes in whichever activity is running.
     */
    @get:Rule
    val compose = createEmptyComposeRule()
    private val context: Context = ApplicationProvider.getApplicationContext()
    /**
     * Fetched on first use from the app's getDatabase, so reads see what the running activity has
     * written.
     */
    private val dao by lazy { AppDatabase.getDatabase(context).shoppingDao() }

    @Before
    fun setUp() = WorkManagerTestInitHelper.initializeTestWorkManager(context)

    /**
     * Each check first lets Compose go idle, so the condition sees the state after pending
     * recompositions; how long it keeps retrying is up to ScreenTestData.waitFor.
     */
    private fun waitFor(condition: () -> Boolean) = ScreenTestData.waitFor { compose.waitForIdle(); condition() }

    /**
     * Matches the stored name exactly. The tests look for upper-case names because the app stores
     * markets that way: the link's "Feira Link" is found as "FEIRA LINK".
     */
    private fun sessionsAt(market: String) = runBlocking { dao.getAllSessionsDirect() }.filter { it.establishmentName == market }
    private fun launch(intent: Intent? = null) =
        ActivityScenario.launch<MainActivity>(intent ?: Intent(context, MainActivity::class.java))
    /**
     * onActivity runs its block on the main thread before it returns, so vm is set by the time it
     * is read. ViewModelProvider on the activity gives the activity-scoped instance and creates
     * one if none exists yet.
     */
    private fun ActivityScenario<MainActivity>.viewModel(): ShoppingViewModel {
        var vm: ShoppingViewModel? = null
        onActivity { vm = ViewModelProvider(it)[ShoppingViewModel::class.java] }
        return vm!!
    }

    @Test
    fun sharedListLinkImportsItsSessionAndItemsOnceAndOpensItAndTheOpenListIsSharedWithItsLink() {
        // The item's sessionId of 1 only travels inside the link; the import has to file the item
        // under whatever id the new session gets, which the assertions check through session.id.
        val link = ShareHelper.encodeToDeepLink(ShoppingSession(monthYear = "05/2024", timestamp = 9L, establishmentName = "Feira Link"),
            listOf(ShoppingItem(sessionId = 1, name = "alface", quantity = 2, unitPrice = 3.0)))!!
        launch(Intent(Intent.ACTION_VIEW, Uri.parse(link)).setClass(context, MainActivity::class.java)).use { scenario ->
            waitFor { sessionsAt("FEIRA LINK").size == 1 && scenario.viewModel().currentSessionId.value != null }
            val session = sessionsAt("FEIRA LINK").single()
            assertEquals(session.id, scenario.viewModel().currentSessionId.value)
            assertEquals(listOf("ALFACE"), runBlocking { dao.getAllItemsDirect() }.filter { it.sessionId == session.id }.map { it.name })
            // The open list has to show the item before its share action is used.
            waitFor { compose.onAllNodes(androidx.compose.ui.test.hasText("ALFACE", substring = true)).fetchSemanticsNodes().isNotEmpty() }
            compose.onNodeWithText("Compartilhar").performClick()
            lateinit var activity: Activity
            scenario.onActivity { activity = it }
            // Sharing starts a chooser, and the real send intent sits in its EXTRA_INTENT. Its
            // text must hold the item, the market and a link in the app's own scheme.
            val text = shadowOf(activity).nextStartedActivity.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
                .getStringExtra(Intent.EXTRA_TEXT)!!
            assertTrue(text.contains("ALFACE") && text.contains("FEIRA LINK") && text.contains("mercadoapp://compartilhar?dados="))
            // Recreating the activity keeps its VIEW intent. After a fixed idle-and-sleep wait the
            // count must still be 1, so the same link is not imported twice.
            scenario.recreate()
            repeat(20) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(10) }
            assertEquals(1, sessionsAt("FEIRA LINK").size)
        }
    }

    @Test
    fun aMonthOpensFromHomeAndBackReturnsThereAndBackOnHomeAsksBeforeLeaving() {
        launch().use { scenario ->
            val vm = scenario.viewModel()
            vm.selectMonth("03/2024")
            // The previous-month button exists only on the month screen, so finding it shows that
            // the month opened.
            waitFor { compose.onAllNodes(androidx.compose.ui.test.hasContentDescription("Mês anterior")).fetchSemanticsNodes().isNotEmpty() }
            scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
            // Back from the month screen clears the selected month, and that is how home is shown
            // again.
            waitFor { vm.selectedMonth.value == null }
            // Lets home recompose before the second press, so that press is handled by home rather
            // than by the month screen.
            compose.waitForIdle()
            scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
            // On home, back asks an exit question instead of finishing. Cancelling removes the
            // dialog and leaves the activity running.
            waitFor { compose.onAllNodes(androidx.compose.ui.test.hasText("Sair do aplicativo?")).fetchSemanticsNodes().isNotEmpty() }
            compose.onNodeWithText("Cancelar").performClick()
            compose.onNodeWithText("Sair do aplicativo?").assertDoesNotExist()
            scenario.onActivity { assertFalse(it.isFinishing) }
        }
    }

    @Test
    fun backupExportIsSavedAsAFileSharedThroughTheFileProviderAndCopied() {
        // Inserted before launch so the exports made later contain this session's market name.
        runBlocking { dao.insertSession(ShoppingSession(monthYear = "06/2024", timestamp = 3L, establishmentName = "EXPORTADO")) }
        launch().use { scenario ->
            val vm = scenario.viewModel()
            vm.toggleBackupScreen(true)
            // Each export option is reached from a freshly opened dialog: the backup screen's
            // download button opens it, and the test waits for its title.
            fun openDialog() {
                waitFor { compose.onAllNodes(androidx.compose.ui.test.hasText("Baixar Arquivo de Backup (.txt)")).fetchSemanticsNodes().isNotEmpty() }
                compose.onNodeWithText("Baixar Arquivo de Backup (.txt)").performClick()
                waitFor { compose.onAllNodes(androidx.compose.ui.test.hasText("Exportar Backup dos Dados")).fetchSemanticsNodes().isNotEmpty() }
            }
            lateinit var activity: Activity
            scenario.onActivity { activity = it }

            openDialog()
            compose.onNodeWithText("Salvar Arquivo no Celular (.txt)").performClick()
            // Saving asks the system for a document through ACTION_CREATE_DOCUMENT. The test
            // answers with a file URI in the cache directory and waits until the app has written
            // the backup there.
            val create = shadowOf(activity).nextStartedActivityForResult
            assertEquals(Intent.ACTION_CREATE_DOCUMENT, create.intent.action)
            val file = File(context.cacheDir, "saved.txt")
            shadowOf(activity).receiveResult(create.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
            waitFor { file.exists() && file.length() > 0 }
            assertTrue(file.readText().contains("EXPORTADO"))

            openDialog()
            compose.onNodeWithText("Compartilhar Arquivo (.txt)").performClick()
            // Sharing goes through a chooser whose inner ACTION_SEND carries the file as
            // EXTRA_STREAM under the app's FileProvider authority; reading that URI through the
            // content resolver must give back the backup.
            val send = shadowOf(activity).nextStartedActivity.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
            assertEquals(Intent.ACTION_SEND, send.action)
            val uri = send.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!
            assertEquals("content://com.valtara.appmercado.fileprovider", "${uri.scheme}://${uri.authority}")
            assertTrue(context.contentResolver.openInputStream(uri)!!.bufferedReader().readText().contains("EXPORTADO"))

            openDialog()
            compose.onNodeWithText("Copiar Backup (Texto)").performClick()
            // Copying puts the backup text on the clipboard as its primary clip.
            val clip = (context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).primaryClip!!
            assertTrue(clip.getItemAt(0).text.contains("EXPORTADO"))
        }
    }

    @Test
    fun aScannedReceiptQrCodeIsImportedWithItsItems() {
        // add registers the receipt with the local server and returns the QR code URL that points
        // at its page.
        SefazNfceServer().use { server ->
            val url = server.add(NfceReceipt("52240812345678000190650010000777771000777777", "Mercado Do Scan",
                emittedAt = "02/09/2024 09:15:00", items = listOf(NfceReceipt.Item("CAFE 500G", 2.0, 17.5))))
            launch().use { scenario ->
                lateinit var activity: Activity
                scenario.onActivity { activity = it }
                // The scan button opens a menu. Its QR option starts a scanner for result, and the
                // test answers with the receipt URL under the SCAN_RESULT extra.
                compose.onNode(androidx.compose.ui.test.hasContentDescription("Escanear Nota")).performClick()
                compose.onNodeWithText("Escanear QR Code").performClick()
                val scan = shadowOf(activity).nextStartedActivityForResult
                shadowOf(activity).receiveResult(scan.intent, Activity.RESULT_OK, Intent().putExtra("SCAN_RESULT", url))
                waitFor { sessionsAt("MERCADO DO SCAN").isNotEmpty() }
                // One item of quantity 2 at 17.5 gives 35.0, with no discount.
                assertEquals(35.0, sessionsAt("MERCADO DO SCAN").single().totalAmount, 1e-9)
            }
        }
    }
}
