/*
 * Provides an encrypted key-value store to the web layer: each value is encrypted with an
 * AES-256-GCM key held in the Android KeyStore, and the Base64 ciphertext and IV are stored as one
 * row of a SQLite table. load creates the key if it is absent and builds the database helper.
 * setKeyVal and getKeyVal look the key up again on every call through getMasterKey, and share
 * dbHelper as the only way to reach the database. zeroize closes the database, overwrites and
 * deletes its files, deletes the key, and then rebuilds both, so later calls work but earlier rows
 * are gone.
 */
package com.syrotix.tdha.plugins

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import android.os.Build
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64
import com.getcapacitor.JSObject
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin
import java.io.File
import java.io.RandomAccessFile
import java.nio.charset.StandardCharsets
import java.security.KeyStore
import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec

@CapacitorPlugin(name = "CryptoStorage")
class CryptoStoragePlugin : Plugin() {

    /**
     * ensureMasterKey, getMasterKey and zeroize all find the key by this alias. Changing it makes
     * a new key be generated, and rows written under the old key then fail to decrypt.
     */
    private val KEY_ALIAS = "SyroTixMasterKey_v1"
    private val ANDROID_KEYSTORE = "AndroidKeyStore"
    private val DB_NAME = "syrotix_secure.db"
    private val DB_VERSION = 1
    /**
     * Tag length in bits passed to GCMParameterSpec on decrypt. It must match the tag the cipher
     * appended during encrypt, or doFinal fails.
     */
    private val GCM_TAG_LENGTH = 128
    private val GCM_IV_LENGTH = 12

    /**
     * dbHelper stays null when load had no context, and zeroize keeps it null while it wipes the
     * files. setKeyVal and getKeyVal reject with "database unavailable" while it is null.
     */
    private var dbHelper: SecureDbHelper? = null

    // Inicialização: Cria a chave mestra no Android KeyStore (suportando Strongbox se disponível)
    override fun load() {
        super.load()
        // The Boolean result is ignored, so a failure to generate the key only shows up later,
        // when encrypt finds no key and setKeyVal rejects.
        ensureMasterKey()
        val ctx = context ?: return
        dbHelper = SecureDbHelper(ctx, DB_NAME, DB_VERSION)
    }

    /**
     * Returns true when the alias already exists or a key was just generated, and false after
     * printing the stack trace if any keystore step throws. The spec allows only GCM with no
     * padding and requires randomized encryption, so the keystore, not the caller, picks each IV.
     */
    private fun ensureMasterKey(): Boolean {
        try {
            val keyStore = KeyStore.getInstance(ANDROID_KEYSTORE)
            keyStore.load(null)

            if (!keyStore.containsAlias(KEY_ALIAS)) {
                val keyGenerator = KeyGenerator.getInstance(
                    KeyProperties.KEY_ALGORITHM_AES,
                    ANDROID_KEYSTORE
                )

                val paramsBuilder = KeyGenParameterSpec.Builder(
                    KEY_ALIAS,
                    KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT
                )
                    .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                    .setKeySize(256)
                    .setRandomizedEncryptionRequired(true)

                // Força uso de Strongbox (Hardware Security Module dedicado) se hardware suportar
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    // On API 28 and above the key is first requested from StrongBox. If init or
                    // generation throws, for example because the device has no StrongBox, the
                    // catch builds the same spec without that flag. An exception in that fallback
                    // reaches the outer catch, so the method returns false.
                    try {
                        paramsBuilder.setIsStrongBoxBacked(true)
                        keyGenerator.init(paramsBuilder.build())
                        keyGenerator.generateKey()
                    } catch (e: Exception) {
                        // Fallback honesto para TEE normal se Strongbox não disponível no aparelho
                        val fallbackParams = KeyGenParameterSpec.Builder(
                            KEY_ALIAS,
                            KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT
                        )
                            .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                            .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                            .setKeySize(256)
                            .setRandomizedEncryptionRequired(true)
                        keyGenerator.init(fallbackParams.build())
                        keyGenerator.generateKey()
                    }
                } else {
                    keyGenerator.init(paramsBuilder.build())
                    keyGenerator.generateKey()
                }
            }
            return true
        } catch (e: Exception) {
            e.printStackTrace()
            return false
        }
    }

    /**
     * Returns null when there is no entry under the alias, or when the entry is not a secret key.
     * Exceptions from KeyStore loading are not caught here.
     */
    private fun getMasterKey(): SecretKey? {
        val keyStore = KeyStore.getInstance(ANDROID_KEYSTORE)
        keyStore.load(null)
        val entry = keyStore.getEntry(KEY_ALIAS, null) as? KeyStore.SecretKeyEntry
        return entry?.secretKey
    }

    /**
     * The cipher is initialized without an IV, so the keystore generates a fresh random one on
     * each call. That IV is returned with the ciphertext because decrypt needs it. The GCM tag is
     * appended to the output: "abc" gives 3 + 16 = 19 bytes, which is 28 Base64 characters.
     */
    private fun encrypt(plainText: String): Pair<String, String>? {
        val key = getMasterKey() ?: return null
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.ENCRYPT_MODE, key)
        val iv = cipher.iv
        val encryptedBytes = cipher.doFinal(plainText.toByteArray(StandardCharsets.UTF_8))

        val base64Cipher = Base64.encodeToString(encryptedBytes, Base64.NO_WRAP)
        val base64Iv = Base64.encodeToString(iv, Base64.NO_WRAP)
        return Pair(base64Cipher, base64Iv)
    }

    /**
     * doFinal checks the tag. A wrong IV, altered ciphertext or a different key makes it throw,
     * and getKeyVal's catch turns that into a rejection.
     */
    private fun decrypt(encryptedBase64: String, ivBase64: String): String? {
        val key = getMasterKey() ?: return null
        val encryptedBytes = Base64.decode(encryptedBase64, Base64.NO_WRAP)
        val ivBytes = Base64.decode(ivBase64, Base64.NO_WRAP)

        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        val spec = GCMParameterSpec(GCM_TAG_LENGTH, ivBytes)
        cipher.init(Cipher.DECRYPT_MODE, key, spec)
        val decryptedBytes = cipher.doFinal(encryptedBytes)
        return String(decryptedBytes, StandardCharsets.UTF_8)
    }

    @PluginMethod
    fun setKeyVal(call: PluginCall) {
        val key = call.getString("key")
        val value = call.getString("value")
        if (key == null || value == null) {
            call.reject("Parâmetros 'key' e 'value' são obrigatórios.")
            return
        }

        // encrypt returns null only when getMasterKey finds no key.
        val encrypted = encrypt(value) ?: run {
            call.reject("Falha na criptografia via hardware TEE.")
            return
        }

        try {
            val db = dbHelper?.writableDatabase ?: run {
                call.reject("Banco de dados indisponível.")
                return
            }
            val stmtValues = android.content.ContentValues().apply {
                put("key_name", key)
                put("cipher_data", encrypted.first)
                put("iv_data", encrypted.second)
                put("updated_at", System.currentTimeMillis())
            }
            // key_name is the primary key and the conflict mode is REPLACE, so saving an existing
            // key overwrites its row with the new ciphertext and IV. Each key therefore holds
            // exactly one value.
            db.insertWithOnConflict("secure_store", null, stmtValues, SQLiteDatabase.CONFLICT_REPLACE)
            val result = JSObject().apply {
                put("success", true)
                put("key", key)
            }
            call.resolve(result)
        } catch (e: Exception) {
            call.reject("Erro ao persistir registro: ${e.message}")
        }
    }

    @PluginMethod
    fun getKeyVal(call: PluginCall) {
        val key = call.getString("key") ?: run {
            call.reject("Parâmetro 'key' é obrigatório.")
            return
        }

        try {
            val db = dbHelper?.readableDatabase ?: run {
                call.reject("Banco de dados indisponível.")
                return
            }
            // The key is bound as a parameter, and the primary key allows at most one matching
            // row.
            val cursor = db.query(
                "secure_store",
                arrayOf("cipher_data", "iv_data"),
                "key_name = ?",
                arrayOf(key),
                null, null, null
            )

            if (cursor.moveToFirst()) {
                val cipherBase64 = cursor.getString(0)
                val ivBase64 = cursor.getString(1)
                // The cursor is closed before decrypting, so a decryption exception does not leave
                // it open.
                cursor.close()

                // If the master key is missing, this value is null while found is still reported
                // as true.
                val decryptedValue = decrypt(cipherBase64, ivBase64)
                val result = JSObject().apply {
                    put("key", key)
                    put("value", decryptedValue)
                    put("found", true)
                }
                call.resolve(result)
            } else {
                cursor.close()
                val result = JSObject().apply {
                    put("key", key)
                    put("value", null)
                    put("found", false)
                }
                call.resolve(result)
            }
        } catch (e: Exception) {
            call.reject("Erro ao recuperar registro: ${e.message}")
        }
    }

    @PluginMethod
    fun zeroize(call: PluginCall) {
        try {
            // 1. Fecha o banco/conexão imediatamente
            dbHelper?.close()
            // Closing and nulling the helper first releases SQLite's file handles before
            // overwriting. Any set or get that arrives during the wipe is rejected as unavailable.
            dbHelper = null

            // If there is no context, the helper has already been closed and nulled, and no file
            // or key is touched. Later set and get calls keep rejecting until dbHelper is assigned
            // again.
            val ctx = context ?: run {
                call.reject("Contexto não disponível")
                return
            }

            // 2. Triturar blocos de disco multi-pass no SQLite físico
            val dbFile = ctx.getDatabasePath(DB_NAME)
            // SQLite's -wal and -shm side files are wiped along with the main file. Files that do
            // not exist are skipped by the exists check.
            val filesToNuke = listOf(dbFile, File(dbFile.path + "-wal"), File(dbFile.path + "-shm"))

            val rng = SecureRandom()
            for (file in filesToNuke) {
                if (file.exists() && file.isFile) {
                    val fileSize = file.length()
                    if (fileSize > 0) {
                        // Each pass writes exactly fileSize bytes from offset 0, in chunks of up
                        // to 4096 bytes. For example, a 10000-byte file gets writes of 4096, 4096
                        // and 1808 bytes, followed by a sync.
                        val raf = RandomAccessFile(file, "rws")
                        val bufferSize = 4096
                        val buffer = ByteArray(bufferSize)

                        // Pass 1: Ruído Criptográfico Randomizado
                        var remaining = fileSize
                        while (remaining > 0) {
                            val toWrite = minOf(bufferSize.toLong(), remaining).toInt()
                            rng.nextBytes(buffer)
                            raf.write(buffer, 0, toWrite)
                            remaining -= toWrite
                        }
                        raf.fd.sync()
                        // Rewinding makes the next pass overwrite the same bytes instead of
                        // extending the file.
                        raf.seek(0)

                        // Pass 2: Sobrescrever com 0x00 (Zeros)
                        buffer.fill(0)
                        remaining = fileSize
                        while (remaining > 0) {
                            val toWrite = minOf(bufferSize.toLong(), remaining).toInt()
                            raf.write(buffer, 0, toWrite)
                            remaining -= toWrite
                        }
                        raf.fd.sync()
                        raf.seek(0)

                        // Pass 3: Ruído Criptográfico Randomizado
                        remaining = fileSize
                        while (remaining > 0) {
                            val toWrite = minOf(bufferSize.toLong(), remaining).toInt()
                            rng.nextBytes(buffer)
                            raf.write(buffer, 0, toWrite)
                            remaining -= toWrite
                        }
                        raf.fd.sync()
                        raf.close()
                    }
                    // A zero-length file skips the three passes but is still deleted.
                    file.delete()
                }
            }

            // 3. Quebrar/Desintegrar a chave no Secure KeyStore local do CPU
            val keyStore = KeyStore.getInstance(ANDROID_KEYSTORE)
            keyStore.load(null)
            if (keyStore.containsAlias(KEY_ALIAS)) {
                // Once the key is deleted, any copy of the old ciphertext that remains can no
                // longer be decrypted.
                keyStore.deleteEntry(KEY_ALIAS)
            }

            // 4. Regenera chaves/tabelas limpas e imaculadas para o próximo uso do app
            ensureMasterKey()
            // ensureMasterKey has just generated a fresh key under the same alias. The new helper
            // runs onCreate on its first open because the database file was deleted.
            dbHelper = SecureDbHelper(ctx, DB_NAME, DB_VERSION)

            val result = JSObject().apply {
                put("success", true)
                // This is a constant that matches the three overwrite loops above.
                put("passes", 3)
                put("message", "Trituração física concluída (Zeroize total)")
            }
            call.resolve(result)
        } catch (e: Exception) {
            call.reject("Falha na trituração forense: ${e.message}")
        }
    }

    /**
     * onCreate runs only when the database file does not yet exist, that is, on first use or after
     * zeroize deletes it.
     */
    private class SecureDbHelper(context: Context, name: String, version: Int) : SQLiteOpenHelper(context, name, null, version) {
        override fun onCreate(db: SQLiteDatabase) {
            db.execSQL("""
                CREATE TABLE IF NOT EXISTS secure_store (
                    key_name TEXT PRIMARY KEY,
                    cipher_data TEXT NOT NULL,
                    iv_data TEXT NOT NULL,
                    updated_at INTEGER NOT NULL
                );
            """.trimIndent())
            db.execSQL("CREATE INDEX IF NOT EXISTS idx_secure_store_key ON secure_store(key_name);")
        }

        /**
         * With DB_VERSION at 1 this method is never reached. Raising the version would leave the
         * existing table unchanged.
         */
        override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {}
    }
}
