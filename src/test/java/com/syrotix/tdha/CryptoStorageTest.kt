/*
 * Exercises the CryptoStorage plugin through WebLayer. Values must be written encrypted to the
 * syrotix_secure.db database and read back. Unknown keys must not be found and missing parameters
 * must reject. zeroize must wipe the data while later writes still work.
 */
package com.syrotix.tdha

import android.database.sqlite.SQLiteDatabase
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CryptoStorageTest {
    private val web by lazy { WebLayer().launch() }

    private fun set(key: String, value: String) =
        web.call("CryptoStorage", "setKeyVal", JSONObject().put("key", key).put("value", value))

    private fun get(key: String) = web.call("CryptoStorage", "getKeyVal", JSONObject().put("key", key)).getJSONObject("data")

    @Test
    fun storesEncryptedAndReadsBack() {
        assertTrue(set("diary", "segredo").getBoolean("success"))

        val path = web.activity.getDatabasePath("syrotix_secure.db").path
        // Opens the plugin's SQLite file directly to see what is stored on disk.
        SQLiteDatabase.openDatabase(path, null, SQLiteDatabase.OPEN_READONLY).use { db ->
            db.rawQuery("SELECT cipher_data FROM secure_store WHERE key_name = ?", arrayOf("diary")).use {
                assertTrue(it.moveToFirst())
                // The stored text must not contain the plaintext.
                assertFalse(it.getString(0).contains("segredo"))
                // 23 bytes fill eight Base64 groups of four characters, hence 32.
                assertEquals(28 + 4, it.getString(0).length) // 7 bytes + 16-byte tag in Base64
            }
        }
        val found = get("diary")
        assertTrue(found.getBoolean("found"))
        assertEquals("segredo", found.getString("value"))
    }

    @Test
    fun unknownKeyIsNotFoundAndMissingParametersReject() {
        assertFalse(get("never-stored").getBoolean("found"))
        assertFalse(web.call("CryptoStorage", "setKeyVal", JSONObject().put("key", "k")).getBoolean("success"))
        // getKeyVal with no key must reject.
        assertFalse(web.call("CryptoStorage", "getKeyVal").getBoolean("success"))
    }

    @Test
    fun zeroizeWipesStorageAndKeyAndStorageKeepsWorking() {
        set("diary", "segredo")
        val wiped = web.call("CryptoStorage", "zeroize").getJSONObject("data")
        // zeroize must report 3 in passes.
        assertEquals(3, wiped.getInt("passes"))
        assertFalse(get("diary").getBoolean("found"))

        set("diary", "novo")
        // A write after zeroize must read back, so storage works again without a relaunch.
        assertEquals("novo", get("diary").getString("value"))
    }
}
