/*
 * Provides a JCA provider named "AndroidKeyStore" whose KeyStore and AES KeyGenerator both work on
 * one map in the companion object, keyed by alias. Generator takes the alias from the
 * KeyGenParameterSpec passed to engineInit, and engineGenerateKey then makes a 256-bit AES key and
 * files it under that alias. Store answers lookups, listing, size and deletes from the same map,
 * holds no certificates, and throws on every write or store. Because the map is static, keys
 * outlive any single Store or Generator and stay until they are deleted. A Generator must be
 * initialised with a spec before generating a key.
 */
package com.example.dinoaichat

import android.security.keystore.KeyGenParameterSpec
import java.io.InputStream
import java.io.OutputStream
import java.security.Key
import java.security.KeyStoreSpi
import java.security.Provider
import java.security.SecureRandom
import java.security.cert.Certificate
import java.security.spec.AlgorithmParameterSpec
import java.util.Collections
import java.util.Date
import java.util.Enumeration
import javax.crypto.KeyGenerator
import javax.crypto.KeyGeneratorSpi
import javax.crypto.SecretKey

/**
 * The device's Android Keystore, which Robolectric lacks: the "AndroidKeyStore" provider with its
 * KeyStore and AES KeyGenerator. Keys stay in memory under their alias and never leave it as text.
 */
class DeviceKeyStore : Provider("AndroidKeyStore", "1.0", "the device's key store") {
    init {
        // JCA instantiates these class names by reflection, so Store and Generator must stay
        // public nested classes with no-argument constructors.
        put("KeyStore.AndroidKeyStore", Store::class.java.name)
        put("KeyGenerator.AES", Generator::class.java.name)
    }

    class Store : KeyStoreSpi() {
        /**
         * Stream and password are ignored, so KeyStore.load(null) succeeds with nothing to read.
         */
        override fun engineLoad(stream: InputStream?, password: CharArray?) {}
        /**
         * The password is ignored; an unknown alias gives null.
         */
        override fun engineGetKey(alias: String, password: CharArray?): Key? = keys[alias]
        override fun engineContainsAlias(alias: String) = alias in keys
        /**
         * Only keys are ever stored, so every known alias is a key entry.
         */
        override fun engineIsKeyEntry(alias: String) = alias in keys
        override fun engineAliases(): Enumeration<String> = Collections.enumeration(keys.keys)
        override fun engineSize() = keys.size
        override fun engineDeleteEntry(alias: String) { keys.remove(alias) }
        override fun engineIsCertificateEntry(alias: String) = false
        override fun engineGetCertificate(alias: String): Certificate? = null
        override fun engineGetCertificateChain(alias: String): Array<Certificate>? = null
        override fun engineGetCertificateAlias(cert: Certificate): String? = null
        override fun engineGetCreationDate(alias: String): Date? = null
        /**
         * Keys can enter only through Generator; importing one throws.
         */
        override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<Certificate>?) =
            throw UnsupportedOperationException()
        override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<Certificate>?) =
            throw UnsupportedOperationException()
        override fun engineSetCertificateEntry(alias: String, cert: Certificate) = throw UnsupportedOperationException()
        /**
         * Nothing is written out, and storing throws.
         */
        override fun engineStore(stream: OutputStream?, password: CharArray?) = throw UnsupportedOperationException()
    }

    class Generator : KeyGeneratorSpi() {
        /**
         * Calling engineGenerateKey before a spec-based engineInit throws
         * UninitializedPropertyAccessException.
         */
        private lateinit var alias: String
        override fun engineInit(params: AlgorithmParameterSpec, random: SecureRandom?) {
            // Any spec other than KeyGenParameterSpec makes this cast throw ClassCastException.
            alias = (params as KeyGenParameterSpec).keystoreAlias
        }
        override fun engineInit(random: SecureRandom?) = throw UnsupportedOperationException()
        override fun engineInit(keysize: Int, random: SecureRandom?) = throw UnsupportedOperationException()
        override fun engineGenerateKey(): SecretKey =
            KeyGenerator.getInstance("AES").apply { init(256) }.generateKey().also { keys[alias] = it }
    }

    companion object {
        /**
         * Shared by every Store and Generator in the JVM, and not synchronized.
         */
        val keys = mutableMapOf<String, SecretKey>()
    }
}
