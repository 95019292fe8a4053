/*
 * Runs BackupScreen against a real ShoppingViewModel, an in-memory database, a test WorkManager
 * and a local DriveServer. The server's root URL is set as a system property before the view model
 * is built. Sign-in and file picking start activities for a result: answer replies to the latest
 * one through Robolectric's shadow activity, and the composed launchers pass the reply on. Each
 * test then waits up to 30 seconds for the database, the view model, the daily work state or the
 * latest Toast to reach the expected value.
 */
package com.valtara.appmercado.ui.screens

import android.app.Activity
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.room.Room
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.WorkManagerTestInitHelper
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.common.api.ApiException
import com.valtara.appmercado.data.cloud.GoogleAuthManager
import com.valtara.appmercado.data.cloud.GoogleDriveManager
import com.valtara.appmercado.data.local.AppDatabase
import com.valtara.appmercado.data.repository.ShoppingRepository
import com.valtara.appmercado.ui.viewmodel.ShoppingViewModel
import com.valtara.appmercado.utils.BackupHelper
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast
import stubs.drive.DriveServer

// tall enough for the three sections at once
@Config(qualifiers = "w411dp-h1400dp")
@RunWith(AndroidJUnit4::class)
class BackupScreenTest {
    @get:Rule val compose = createAndroidComposeRule<ComponentActivity>()
    private val context: Context = ApplicationProvider.getApplicationContext()
    private val db = Room.inMemoryDatabaseBuilder(context, AppDatabase::class.java).allowMainThreadQueries().build()
    private val repository = ShoppingRepository(db.shoppingDao(), db.frequentProductDao(), db.productAliasDao())
    private val server = DriveServer()
    private lateinit var viewModel: ShoppingViewModel

    /**
     * Order matters here. The test WorkManager and the Drive root URL are set up before the view
     * model and the screen exist, so anything they start uses them.
     */
    @Before fun open() {
        WorkManagerTestInitHelper.initializeTestWorkManager(context)
        System.setProperty(GoogleDriveManager.DRIVE_ROOT_URL_PROPERTY, server.start().rootUrl)
        viewModel = ShoppingViewModel(repository, GoogleAuthManager(context))
        compose.setContent {
            // AppNavigation's part (MainActivity.2.kt): its sign-in launcher and its restore callback
            val signIn = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) {
                // getResult with ApiException throws when the intent holds no signed-in account,
                // rather than passing null on to the view model.
                viewModel.handleGoogleSignIn(GoogleSignIn.getSignedInAccountFromIntent(it.data).getResult(ApiException::class.java))
            }
            // Both of restoreBackup's message callbacks show a long Toast, which the tests read
            // back through ShadowToast.
            val toast = { message: String -> Toast.makeText(context, message, Toast.LENGTH_LONG).show() }
            BackupScreen(
                viewModel,
                onBack = {},
                onConnectGoogle = { viewModel.googleAuthManager.getFreshSignInIntent { signIn.launch(it) } },
                onExportLocalBackup = {},
                onRestoreLocalBackup = { viewModel.restoreBackup(context, it, toast, toast) }
            )
        }
    }

    @After fun close() {
        server.stop()
        // Clearing the property keeps later tests from reaching this stopped server.
        System.clearProperty(GoogleDriveManager.DRIVE_ROOT_URL_PROPERTY)
    }

    /**
     * Each poll idles Compose before checking the condition, and gives up after 30 seconds.
     */
    private fun waitFor(condition: () -> Boolean) = compose.waitUntil(30_000) { compose.waitForIdle(); condition() }
    private fun waitForText(text: String) = waitFor { compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }
    private fun sessions() = runBlocking { repository.getAllSessionsDirect() }
    /**
     * The daily backup is unique work under this name; single() also fails unless exactly one
     * entry exists.
     */
    private fun dailyWork() = WorkManager.getInstance(context).getWorkInfosForUniqueWork("somaai_daily_cloud_backup").get().single()

    /** Hands the activity started for a result its answer, built from the Intent it was started with. */
    private fun answer(data: (Intent) -> Intent) = compose.runOnIdle {
        val shadow = shadowOf(compose.activity)
        val started = shadow.nextStartedActivityForResult.intent
        shadow.receiveResult(started, Activity.RESULT_OK, data(started))
    }

    /** The stand-in's sign-in Intent, handed back as the result's data, signs its account in. */
    private fun connect() {
        compose.onNodeWithText("Conectar Google").performClick()
        answer { it }
        // The elvis binds before the comparison, so missing user data counts as 0. The wait
        // therefore lasts until a first backup has set a timestamp above 0.
        waitFor { viewModel.googleUserData.value?.lastBackupTimestamp ?: 0L > 0L }
    }

    @Test fun connectShowsTheAccountAndMakesTheFirstBackupOnDrive() {
        // The session exists before connecting, so the first backup made on connect must already
        // hold it, upper-cased as ATACADÃO. The backup is downloaded and decoded with
        // BackupHelper, and the stored timestamp must equal Drive's modified time.
        runBlocking { repository.createSession("03/2024", "Atacadão", 1_000L) }
        connect()
        waitForText("Conta Conectada: usuario.somaai@gmail.com")
        val account = GoogleSignIn.getLastSignedInAccount(context)!!
        val cloud = runBlocking { BackupHelper.importFromJson(GoogleDriveManager.downloadBackup(context, account)!!) }
        assertEquals(listOf("ATACADÃO"), cloud.sessions.map { it.session.establishmentName })
        val info = runBlocking { GoogleDriveManager.getCloudBackupInfo(context, account)!! }
        assertEquals(info.modifiedTimeMillis, viewModel.googleUserData.value!!.lastBackupTimestamp)
    }

    @Test fun backupNowThenRestoreFromDriveBringsADeletedSessionBack() {
        connect()
        // Here the session is created after the first automatic backup, so only Fazer Backup Agora
        // can put it on Drive. Deleting it locally then leaves the restore as the only way to get
        // it back.
        runBlocking { repository.createSession("03/2024", "Atacadão", 1_000L) }
        compose.onNodeWithText("Fazer Backup Agora").performClick()
        waitFor { ShadowToast.getTextOfLatestToast() == "✅ Backup salvo com sucesso no Google Drive!" }
        runBlocking { repository.deleteSession(sessions().single()) }

        compose.onNodeWithText("Restaurar da Nuvem").performClick()
        // The first click opens a confirmation, and Restaurar confirms it.
        compose.onNodeWithText("Restaurar").performClick()
        waitFor { sessions().map { it.establishmentName } == listOf("ATACADÃO") }
        waitFor { ShadowToast.getTextOfLatestToast() == "✅ Sucesso! 1 listas recuperadas do Google Drive." }
    }

    @Test fun dailySwitchCancelsAndReschedulesTheWorkAndDisconnectForgetsTheAccount() {
        connect()
        // Connecting leaves the daily switch on. Turning it off cancels the unique work and
        // turning it on enqueues it again, each checked right after the click.
        compose.onNode(isToggleable()).assertIsOn().performClick()
        assertEquals(WorkInfo.State.CANCELLED, dailyWork().state)
        assertEquals("Backup diário desativado.", ShadowToast.getTextOfLatestToast())
        compose.onNode(isToggleable()).assertIsOff().performClick()
        assertEquals(WorkInfo.State.ENQUEUED, dailyWork().state)

        compose.onNodeWithText("Desconectar Conta").performClick()
        // Disconnecting also asks first. Afterwards no account is signed in and the daily work is
        // cancelled again.
        compose.onNodeWithText("Desconectar").performClick()
        waitForText("Sem conta Google conectada")
        assertNull(GoogleSignIn.getLastSignedInAccount(context))
        assertEquals(WorkInfo.State.CANCELLED, dailyWork().state)
        assertEquals("Conta Google desconectada.", ShadowToast.getTextOfLatestToast())
    }

    @Test fun localRestoreFromAPickedFileAndFromPastedTextAndPastedTextThatIsNoBackupRefused() {
        runBlocking { repository.createSession("03/2024", "Atacadão", 1_000L) }
        val json = runBlocking { repository.exportFullBackupJson() }
        runBlocking { repository.deleteSession(sessions().single()) }
        // The backup text is written to a cache file, and that file's URI is returned as the
        // picker's result data.
        val file = File(context.cacheDir, "backup.txt").apply { writeText(json) }
        compose.onNodeWithText("Importar Arquivo ou Colar Dados").performClick()
        compose.onNodeWithText("Selecionar Arquivo (.txt ou .json)").performClick()
        answer { Intent().setData(Uri.fromFile(file)) }
        waitFor { sessions().map { it.establishmentName } == listOf("ATACADÃO") }

        val clipboard = compose.activity.getSystemService(ClipboardManager::class.java)!!
        fun paste(text: String) {
            clipboard.setPrimaryClip(ClipData.newPlainText("backup", text))
            compose.onNodeWithText("Importar Arquivo ou Colar Dados").performClick()
            compose.onNodeWithText("Colar de Dados da Área de Transferência").performClick()
        }
        // Pasting the same backup after one restore takes the session count from 1 to 2.
        paste(json)
        waitFor { sessions().size == 2 }
        paste("Arroz 5kg R$ 25,90")
        // The expected error text is built from the message importFromJson gives for the same
        // non-backup text. The session count must stay at 2.
        val refusal = runCatching { BackupHelper.importFromJson("Arroz 5kg R$ 25,90") }.exceptionOrNull()!!
        waitFor { ShadowToast.getTextOfLatestToast() == "Erro ao restaurar backup: ${refusal.localizedMessage}" }
        assertEquals(2, sessions().size)
    }
}
