/*
 * Tests Google Drive backup end to end against a local DriveServer. setUp starts the server and
 * passes its root URL to GoogleDriveManager through a system property; tearDown stops the server
 * and clears the property. Each test signs in through GoogleAuthManager and fills the app's
 * database through ShoppingRepository. It then uploads, downloads and reads metadata, or lets
 * WorkManager's test driver run the daily backup work that sign-in schedules. The account that
 * sign-in returns is what every Drive call takes, so sign-in comes first.
 */
package com.valtara.appmercado.data.cloud

import android.content.Context
import android.content.Intent
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import androidx.work.ListenableWorker
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.TestListenableWorkerBuilder
import androidx.work.testing.WorkManagerTestInitHelper
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.common.api.ApiException
import com.valtara.appmercado.data.local.AppDatabase
import com.valtara.appmercado.data.local.entity.ShoppingItem
import com.valtara.appmercado.data.repository.ShoppingRepository
import com.valtara.appmercado.utils.BackupHelper
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import stubs.drive.DriveServer

@RunWith(AndroidJUnit4::class)
class CloudBackupTest {
    private val context: Context = ApplicationProvider.getApplicationContext()
    private val server = DriveServer()
    /**
     * Lazy so WorkManager is first fetched after setUp has installed the test WorkManager.
     */
    private val workManager by lazy { WorkManager.getInstance(context) }

    @Before
    fun setUp() {
        WorkManagerTestInitHelper.initializeTestWorkManager(context)
        // Set before any GoogleDriveManager call in the test, so its requests go to the local
        // server.
        System.setProperty(GoogleDriveManager.DRIVE_ROOT_URL_PROPERTY, server.start().rootUrl)
    }

    @After
    fun tearDown() {
        server.stop()
        // Cleared so later tests don't send requests to a server that has stopped.
        System.clearProperty(GoogleDriveManager.DRIVE_ROOT_URL_PROPERTY)
    }

    /** The sign-in as AppNavigation runs it; the stand-in's sign-in Intent is its own result. */
    private fun signIn(auth: GoogleAuthManager): GoogleSignInAccount {
        var intent: Intent? = null
        // The intent is used on the next line, so the callback is expected to run before
        // getFreshSignInIntent returns; getResult throws ApiException if sign-in failed.
        auth.getFreshSignInIntent { intent = it }
        val account = GoogleSignIn.getSignedInAccountFromIntent(intent).getResult(ApiException::class.java)
        // Recording the account makes it the signed-in one; the scheduling tests expect the daily
        // work to be enqueued right after this call.
        auth.handleSignInSuccess(account)
        return account
    }

    /**
     * Uses the app's singleton database, the one the backup worker reads, so the worker's upload
     * contains this session.
     */
    private suspend fun repositoryWithOneSession(): ShoppingRepository {
        val db = AppDatabase.getDatabase(context)
        val repository = ShoppingRepository(db.shoppingDao(), db.frequentProductDao(), db.productAliasDao())
        val id = repository.createSession("03/2024", "Atacadão", 1_000L)
        repository.insertItem(ShoppingItem(sessionId = id, name = "Café", quantity = 2, unitPrice = 18.9))
        return repository
    }

    /**
     * single() also checks that exactly one work exists under the unique name.
     */
    private fun dailyWork() = workManager.getWorkInfosForUniqueWork("somaai_daily_cloud_backup").get().single()

    @Test
    fun fullBackupIsUploadedToTheAppFolderAndDownloadedBackEqualAndASecondUploadUpdatesTheSameFile() = runBlocking {
        val account = signIn(GoogleAuthManager(context))
        val repository = repositoryWithOneSession()
        val json = repository.exportFullBackupJson()

        val first = GoogleDriveManager.uploadBackup(context, account, json) as CloudBackupResult.Success
        assertEquals(json, GoogleDriveManager.downloadBackup(context, account))
        // Compared with the UTF-8 byte count, not the string length: the accented characters in
        // the market and product names take two bytes each.
        assertEquals(json.toByteArray().size.toLong(), first.metadata.sizeBytes)

        // Uploading changed JSON a second time must keep the same file id, so a later backup
        // replaces the content of the first file instead of adding a second file.
        val secondJson = repository.exportFullBackupJson().replace("Atacadão", "Atacadão Centro")
        val second = GoogleDriveManager.uploadBackup(context, account, secondJson) as CloudBackupResult.Success
        assertEquals(first.metadata.fileId, second.metadata.fileId)
        assertEquals(secondJson, GoogleDriveManager.downloadBackup(context, account))
        // After the update, the metadata read back must match what the second upload returned.
        assertEquals(second.metadata, GoogleDriveManager.getCloudBackupInfo(context, account))
    }

    @Test
    fun scheduledDailyWorkUploadsTheBackupAndRecordsItsTime() = runBlocking {
        val auth = GoogleAuthManager(context)
        val account = signIn(auth)
        val repository = repositoryWithOneSession()
        val work = dailyWork()
        // 24 hours is 86,400,000 ms.
        assertEquals(TimeUnit.HOURS.toMillis(24), work.periodicityInfo!!.repeatIntervalMillis)
        assertTrue("SomaAiAutoBackupWork" in work.tags)

        // Marks the constraints and the period delay as met, so the test driver runs the periodic
        // work now.
        WorkManagerTestInitHelper.getTestDriver(context)!!.run { setAllConstraintsMet(work.id); setPeriodDelayMet(work.id) }
        val deadline = System.currentTimeMillis() + 20_000
        // Polls every 50 ms for up to 20 s until the worker has recorded a backup time.
        while (auth.syncCurrentGoogleAccount()!!.lastBackupTimestamp == 0L && System.currentTimeMillis() < deadline) Thread.sleep(50)

        val cloud = GoogleDriveManager.getCloudBackupInfo(context, account)!!
        // The recorded time must be the Drive file's modified time, and the uploaded backup must
        // hold the same sessions as a fresh export.
        assertEquals(cloud.modifiedTimeMillis, auth.syncCurrentGoogleAccount()!!.lastBackupTimestamp)
        val uploaded = BackupHelper.importFromJson(GoogleDriveManager.downloadBackup(context, account)!!)
        assertEquals(BackupHelper.importFromJson(repository.exportFullBackupJson()).sessions, uploaded.sessions)
    }

    @Test
    fun backupWorkerDoesNothingWithoutAnAccountOrWithAutoBackupOff() = runBlocking {
        // Built directly, so doWork runs without any scheduling. With no signed-in account it
        // still reports success.
        val worker = TestListenableWorkerBuilder<BackupWorker>(context).build()
        assertEquals(ListenableWorker.Result.success(), worker.doWork())

        val auth = GoogleAuthManager(context)
        val account = signIn(auth)
        // With auto backup off, the worker also succeeds but uploads nothing: Drive has no file,
        // and the backup time stays 0.
        auth.setAutoBackupEnabled(false)
        assertEquals(ListenableWorker.Result.success(), worker.doWork())
        assertEquals(null, GoogleDriveManager.getCloudBackupInfo(context, account))
        assertEquals(0L, auth.userState.value!!.lastBackupTimestamp)
    }

    @Test
    fun turningAutoBackupOffCancelsTheScheduledWorkAndOnSchedulesItAgain() {
        val auth = GoogleAuthManager(context)
        signIn(auth)
        // Sign-in enqueues the daily work. Turning auto backup off cancels it, and turning it on
        // enqueues it again under the same unique name.
        assertEquals(WorkInfo.State.ENQUEUED, dailyWork().state)
        auth.setAutoBackupEnabled(false)
        assertEquals(WorkInfo.State.CANCELLED, dailyWork().state)
        assertFalse(auth.userState.value!!.isAutoBackupEnabled)
        auth.setAutoBackupEnabled(true)
        assertEquals(WorkInfo.State.ENQUEUED, dailyWork().state)
    }

    @Test
    fun driveErrorReachesTheCallerAsErrorWithTheExtractedMessage() = runBlocking {
        // an account signed in without the drive.appdata scope: its token is refused
        val intent = GoogleSignIn.getClient(context, GoogleSignInOptions.DEFAULT_SIGN_IN).signInIntent
        val account = GoogleSignIn.getSignedInAccountFromIntent(intent).getResult(ApiException::class.java)
        assertFalse(GoogleAuthManager(context).hasDrivePermission(account))

        val error = GoogleDriveManager.uploadBackup(context, account, "{}") as CloudBackupResult.Error
        // The message is the upload prefix followed by what extractErrorMessage makes of the same
        // exception, so the two must stay in step.
        assertEquals("Falha ao salvar backup no Google Drive: ${GoogleDriveManager.extractErrorMessage(error.exception!!)}", error.message)
        assertTrue(error.message.endsWith("Permissão do Google Drive necessária. Desconecte e reconecte sua conta autorizando o acesso."))
    }
}
