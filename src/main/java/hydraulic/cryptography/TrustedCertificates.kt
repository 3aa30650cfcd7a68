package hydraulic.cryptography

import java.lang.ref.SoftReference
import java.nio.file.Path
import java.security.KeyStore
import kotlin.io.path.inputStream
import kotlin.jvm.JvmStatic

/**
 * Provides a [KeyStore] filled with the current device's trusted root certificates.
 *
 * On Windows, this uses the system's "Windows-ROOT" key store.
 *
 * Elsewhere, it uses the Java runtime's cacerts keystore, which reflects the Java installation rather than the
 * operating system's root certificates.
 *
 * The loaded keystore is cached via a [SoftReference] to avoid repeating the load.
 */
object TrustedCertificates {
    /**
     * A soft reference lets the GC drop the keystore under memory pressure; the next get() reloads
     * it.
     */
    private var systemKeyStoreRef: SoftReference<KeyStore>? = null

    /**
     * Synchronized, so concurrent first calls don't load the store twice.
     */
    @Synchronized
    @JvmStatic
    fun get(): KeyStore {
        val systemKeyStore = systemKeyStoreRef?.get()
        if (systemKeyStore != null) return systemKeyStore
        return (try {
            // getInstance throws where no "Windows-ROOT" store exists, which leads to the cacerts
            // fallback.
            KeyStore.getInstance("Windows-ROOT").apply { load(null, null) }
        } catch (_: Exception) {
            // Usually only works on Windows
            includedCAs()
        }).also {
            systemKeyStoreRef = SoftReference(it)
        }
    }

    /**
     * Not cached: each call reads cacerts from disk again and throws if the file is missing.
     */
    fun includedCAs(): KeyStore {
        val keystore = KeyStore.getInstance(KeyStore.getDefaultType())
        val javaHome = System.getProperty("java.home") ?: error("java.home not set")
        val cacerts = Path.of(javaHome).resolve("lib").resolve("security").resolve("cacerts")
        cacerts.inputStream().buffered().use { fileInput ->
            keystore.load(fileInput, "changeit".toCharArray())
        }
        return keystore
    }
}
