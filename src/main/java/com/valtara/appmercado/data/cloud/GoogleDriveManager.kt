package com.valtara.appmercado.data.cloud

import android.accounts.Account
import android.content.Context
import com.google.android.gms.auth.UserRecoverableAuthException
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential
import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException
import com.google.api.client.googleapis.json.GoogleJsonResponseException
import com.google.api.client.http.javanet.NetHttpTransport
import com.google.api.client.json.gson.GsonFactory
import com.google.api.client.http.ByteArrayContent
import com.google.api.services.drive.Drive
import com.google.api.services.drive.model.File
import java.io.ByteArrayOutputStream
import java.util.Collections
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

object GoogleDriveManager {
    private const val APPLICATION_NAME = "SomaAi"
    private const val BACKUP_FILE_NAME = "somaai_backup.json"

    /**
     * System property with another root URL for the Drive client (the replacement server in
     * stubs/, see README); unset, the client talks to Google.
     */
    const val DRIVE_ROOT_URL_PROPERTY = "appmercado.drive.rootUrl"

    /**
     * Extrai a causa raiz (mensagem útil e específica) de qualquer exceção Google Drive / Auth.
     * Percorre a cadeia completa de 'cause' para encontrar a mensagem e o código de erro da API.
     */
    fun extractErrorMessage(e: Throwable): String {
        // Walks the cause chain from the outermost exception inward. The first link that is a
        // Drive JSON error or a recoverable auth error decides the message.
        var currentThrow: Throwable? = e

        // Percorre a cadeia de causas para encontrar o erro real da API / Google
        while (currentThrow != null) {
            if (currentThrow is GoogleJsonResponseException) {
                val details = currentThrow.details
                // The code and message from the parsed error body take precedence over the raw
                // HTTP status line.
                val code = details?.code ?: currentThrow.statusCode
                val message = details?.message ?: currentThrow.statusMessage

                if (!message.isNullOrBlank()) {
                    return when (code) {
                        401 -> "Sessão expirada ($code). Por favor, desconecte e reconecte sua conta Google."
                        403 -> {
                            when {
                                // For 403, wording like "disabled" or "not been used" gets the
                                // API-activation hint. Any other 403 message is shown with the
                                // reconnect advice.
                                message.contains("disabled", ignoreCase = true) ||
                                        message.contains("not been used", ignoreCase = true) ->
                                    "Google Drive API desativada ($code). Ative a 'Google Drive API' no console do Google Cloud do projeto."
                                else -> "Acesso negado ($code): $message. Desconecte e reconecte autorizando o acesso ao Drive."
                            }
                        }
                        else -> "Erro Google ($code): $message"
                    }
                }
                
                // Reached only when no usable message was found. 401 and 403 still get fixed
                // texts, while other codes fall through and the walk continues with the cause.
                if (code == 403) {
                    return "Acesso negado ao Google Drive (403). Desconecte e reconecte concedendo permissão de acesso ao Drive."
                }
                if (code == 401) {
                    return "Autenticação expirada (401). Desconecte e reconecte sua conta Google."
                }
            }
            
            // Trata exceções de autorização recuperáveis (ex: UserRecoverableAuthIOException)
            if (currentThrow is UserRecoverableAuthIOException || currentThrow is UserRecoverableAuthException) {
                // Tested after the JSON check on the same link, so an exception matching both
                // yields the JSON-based text.
                return "Permissão do Google Drive necessária. Desconecte e reconecte sua conta autorizando o acesso."
            }

            currentThrow = currentThrow.cause
        }

        // Fallback para mensagem original da exceção superior ou nome da classe
        val fallbackMessage = e.localizedMessage ?: e.message
        // Also rejects a message that is literally the text "null".
        if (!fallbackMessage.isNullOrBlank() && fallbackMessage != "null") {
            return fallbackMessage
        }
        
        // Only the immediate cause is consulted here, not the whole chain.
        val causeMessage = e.cause?.localizedMessage ?: e.cause?.message
        if (!causeMessage.isNullOrBlank() && causeMessage != "null") {
            return "${e.javaClass.simpleName}: $causeMessage"
        }

        return "${e.javaClass.simpleName}: Erro na comunicação com o Google Drive"
    }

    /**
     * A new credential, transport and client are built on every call. The drive.appdata scope
     * limits access to the app's hidden folder.
     */
    private fun getDriveService(context: Context, account: GoogleSignInAccount): Drive {
        // 1. Configure the credential helper using OAuth 2.0
        val credential = GoogleAccountCredential.usingOAuth2(
            context,
            Collections.singleton("https://www.googleapis.com/auth/drive.appdata")
        )

        // 2. Extrair a conta válida do Google
        // Priorizamos a conta real retornada pelo sign-in
        val targetAccount = if (account.account != null) {
            account.account
        } else if (!account.email.isNullOrBlank()) {
            // Used when sign-in returned no Account object but did return an email. The account
            // type is "com.google".
            Account(account.email, "com.google")
        } else {
            null
        }
        // Null when the sign-in account has neither an Account nor an email.
        credential.selectedAccount = targetAccount

        // 3. Build the Google Drive service client
        return Drive.Builder(
            NetHttpTransport(),
            GsonFactory.getDefaultInstance(),
            credential
        )
            .setApplicationName(APPLICATION_NAME)
            .apply { System.getProperty(DRIVE_ROOT_URL_PROPERTY)?.let { setRootUrl(it) } }
            .build()
    }

    /**
     * Sobe o backup JSON para a pasta reservada do aplicativo (appDataFolder) no Google Drive.
     * Se o arquivo já existir, ele o substitui (Update). Se não existir, cria um novo (Create).
     */
    suspend fun uploadBackup(
        context: Context,
        account: GoogleSignInAccount,
        jsonContent: String
    ): CloudBackupResult = withContext(Dispatchers.IO) {
        try {
            val service = getDriveService(context, account)

            // 1. Busca se o arquivo já existe na pasta appDataFolder
            val fileList = service.files().list()
                .setSpaces("appDataFolder")
                .setQ("name = '$BACKUP_FILE_NAME' and trashed = false")
                .setFields("files(id, name, modifiedTime, size)")
                .execute()

            // If several files match, only the first is updated and the rest stay as they are.
            val existingFile = fileList.files.firstOrNull()

            // 2. Prepara o arquivo / conteúdo
            val byteArrayContent = ByteArrayContent(
                "application/json",
                jsonContent.toByteArray(Charsets.UTF_8)
            )

            val uploadedFile: File = if (existingFile != null) {
                // Atualiza arquivo existente
                val updateFile = File() // Não precisamos alterar o nome ou parent
                service.files().update(existingFile.id, updateFile, byteArrayContent)
                    .setFields("id, name, modifiedTime, size")
                    .execute()
            } else {
                // Cria arquivo novo na pasta especial do app
                val newFile = File().apply {
                    name = BACKUP_FILE_NAME
                    // This parent is what places the file in the space that the list queries
                    // search.
                    parents = listOf("appDataFolder")
                }
                service.files().create(newFile, byteArrayContent)
                    .setFields("id, name, modifiedTime, size")
                    .execute()
            }

            val modifiedTime = uploadedFile.modifiedTime?.value ?: System.currentTimeMillis()
            // Fallback is the UTF-8 byte count, not the character count. For example, "ação" is 4
            // characters but 6 bytes.
            val size = uploadedFile.getSize() ?: jsonContent.toByteArray(Charsets.UTF_8).size.toLong()

            val metadata = CloudBackupMetadata(
                fileId = uploadedFile.id,
                fileName = uploadedFile.name ?: BACKUP_FILE_NAME,
                modifiedTimeMillis = modifiedTime,
                sizeBytes = size
            )

            CloudBackupResult.Success(metadata)
        } catch (e: Exception) {
            // Every exception becomes an Error result, so callers never see a throw from here.
            e.printStackTrace()
            CloudBackupResult.Error(
                message = "Falha ao salvar backup no Google Drive: ${extractErrorMessage(e)}",
                exception = e
            )
        }
    }

    /**
     * Baixa o conteúdo JSON do backup na nuvem.
     */
    suspend fun downloadBackup(
        context: Context,
        account: GoogleSignInAccount
    ): String? = withContext(Dispatchers.IO) {
        try {
            val service = getDriveService(context, account)

            // 1. Busca o arquivo específico na pasta appDataFolder
            val fileList = service.files().list()
                .setSpaces("appDataFolder")
                .setQ("name = '$BACKUP_FILE_NAME' and trashed = false")
                .setFields("files(id, name, modifiedTime, size)")
                .execute()

            // Returns null when no backup exists; a failure is thrown to the caller.
            val existingFile = fileList.files.firstOrNull() ?: return@withContext null

            // 2. Executa o download do conteúdo binário para um ByteArrayOutputStream
            val outputStream = ByteArrayOutputStream()
            // Buffers the entire file in memory before it is decoded.
            service.files().get(existingFile.id).executeMediaAndDownloadTo(outputStream)

            // Converte os bytes recebidos em String (JSON)
            return@withContext outputStream.toString("UTF-8")
        } catch (e: Exception) {
            e.printStackTrace()
            throw e
        }
    }

    /**
     * Retorna as informações do arquivo de backup existente na nuvem, ou nulo se não houver.
     */
    suspend fun getCloudBackupInfo(
        context: Context,
        account: GoogleSignInAccount
    ): CloudBackupMetadata? = withContext(Dispatchers.IO) {
        try {
            val service = getDriveService(context, account)

            val fileList = service.files().list()
                .setSpaces("appDataFolder")
                .setQ("name = '$BACKUP_FILE_NAME' and trashed = false")
                .setFields("files(id, name, modifiedTime, size)")
                .execute()

            val existingFile = fileList.files.firstOrNull() ?: return@withContext null

            // Missing time and size become 0L here, whereas uploadBackup substitutes the clock and
            // the local size.
            CloudBackupMetadata(
                fileId = existingFile.id,
                fileName = existingFile.name ?: BACKUP_FILE_NAME,
                modifiedTimeMillis = existingFile.modifiedTime?.value ?: 0L,
                sizeBytes = existingFile.getSize() ?: 0L
            )
        } catch (e: Exception) {
            e.printStackTrace()
            throw e
        }
    }
}
