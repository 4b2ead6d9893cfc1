/*
 * Registers under the name "AndroidKeyStore" a provider whose KeyStore and AES KeyGenerator share
 * one static in-memory map of aliases to keys. Generating a key stores it, and the store reads it
 * back.
 */
package com.syrotix.tdha.stubs

import android.security.keystore.KeyGenParameterSpec
import java.io.InputStream
import java.io.OutputStream
import java.security.Key
import java.security.KeyStore
import java.security.KeyStoreSpi
import java.security.Provider
import java.security.SecureRandom
import java.security.cert.Certificate
import java.security.spec.AlgorithmParameterSpec
import java.util.Collections
import java.util.Date
import java.util.Enumeration
import java.util.concurrent.ConcurrentHashMap
import javax.crypto.KeyGeneratorSpi
import javax.crypto.SecretKey
import javax.crypto.spec.SecretKeySpec

/**
 * Stand-in for the device's "AndroidKeyStore", which Robolectric lacks: a JCA provider with an
 * in-memory KeyStore of secret keys and an AES KeyGenerator that stores the key it generates under
 * the alias of its KeyGenParameterSpec. Like a device without StrongBox, it refuses a
 * StrongBox-backed spec. The start example and the tests install it, as a device has it.
 */
class AndroidKeyStoreProvider : Provider("AndroidKeyStore", "1.0", "In-memory stand-in for the device key store") {

    companion object {
        private val keys = ConcurrentHashMap<String, SecretKey>()
    }

    init {
        put("KeyStore.AndroidKeyStore", Store::class.java.name)
        put("KeyGenerator.AES", AesGenerator::class.java.name)
    }

    class Store : KeyStoreSpi() {
        override fun engineLoad(stream: InputStream?, password: CharArray?) {}
        override fun engineStore(stream: OutputStream?, password: CharArray?) {}
        override fun engineContainsAlias(alias: String) = keys.containsKey(alias)
        override fun engineGetKey(alias: String, password: CharArray?): Key? = keys[alias]
        override fun engineGetEntry(alias: String, protParam: KeyStore.ProtectionParameter?): KeyStore.Entry? =
            keys[alias]?.let { KeyStore.SecretKeyEntry(it) }
        override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<out Certificate>?) {
            keys[alias] = key as SecretKey
        }
        override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<out Certificate>?) =
            throw UnsupportedOperationException()
        override fun engineSetCertificateEntry(alias: String, cert: Certificate) = throw UnsupportedOperationException()
        override fun engineDeleteEntry(alias: String) {
            keys.remove(alias)
        }
        override fun engineAliases(): Enumeration<String> = Collections.enumeration(keys.keys)
        override fun engineSize() = keys.size
        override fun engineIsKeyEntry(alias: String) = keys.containsKey(alias)
        override fun engineIsCertificateEntry(alias: String) = false
        override fun engineGetCertificate(alias: String): Certificate? = null
        override fun engineGetCertificateChain(alias: String): Array<Certificate>? = null
        override fun engineGetCertificateAlias(cert: Certificate): String? = null
        override fun engineGetCreationDate(alias: String): Date? = null
    }

    class AesGenerator : KeyGeneratorSpi() {
        private var spec: KeyGenParameterSpec? = null
        private val random = SecureRandom()

        override fun engineInit(params: AlgorithmParameterSpec, random: SecureRandom?) {
            val keySpec = params as KeyGenParameterSpec
            if (keySpec.isStrongBoxBacked) throw IllegalStateException("StrongBox unavailable")
            spec = keySpec
        }

        override fun engineInit(random: SecureRandom?) = throw IllegalStateException("KeyGenParameterSpec required")
        override fun engineInit(keysize: Int, random: SecureRandom?) = throw IllegalStateException("KeyGenParameterSpec required")

        override fun engineGenerateKey(): SecretKey {
            val keySpec = spec ?: throw IllegalStateException("Not initialized")
            val bytes = ByteArray(keySpec.keySize / 8).also { random.nextBytes(it) }
            // The key returned here is a plain SecretKeySpec. Its bytes can be read with
            // getEncoded, and the spec's purposes, block modes and paddings are not applied to it.
            // A real Android key store keeps the key material inside the device and limits the
            // key's use to what the spec authorizes.
            return SecretKeySpec(bytes, "AES").also { keys[keySpec.keystoreAlias] = it }
        }
    }
}
