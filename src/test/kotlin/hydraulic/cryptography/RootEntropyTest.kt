/*
 * Tests RootEntropy's text forms, key derivation and keyring storage, and the DeterministicPRNG it
 * builds on. A root is written as BIP39 words or hex, then a slash and its creation date, and may
 * be encrypted with a passphrase and salt. The last test starts a second JVM that runs main below.
 */
package hydraulic.cryptography

import java.nio.file.Path
import java.time.OffsetDateTime
import java.time.ZoneOffset
import org.junit.jupiter.api.Assertions.assertArrayEquals
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

class RootEntropyTest {
    /** Not a data class, so two equal specs miss the derivation cache and the key pair is really derived twice. */
    class Spec(override val keyName: String) : RootEntropy.DeterministicKeySpec {
        override val keySize = 256
        override val algorithm = "EC"
    }

    private val date = OffsetDateTime.of(2024, 5, 6, 7, 8, 9, 0, ZoneOffset.UTC)

    @Test
    fun `deterministic PRNG gives the same bytes for the same seed and other bytes for another label`() {
        // Fills 64 bytes from a seed of 32 sevens under the given label; only the label differs
        // between the compared calls.
        fun bytes(label: String) = ByteArray(64).also { DeterministicPRNG.create(ByteArray(32) { 7 }, label).nextBytes(it) }
        assertArrayEquals(bytes("a"), bytes("a"))
        assertFalse(bytes("a").contentEquals(bytes("b")))
        assertThrows<IllegalArgumentException> { DeterministicPRNG.create(ByteArray(31)) }
    }

    @Test
    fun `round trips through words and hex, with and without a passphrase`() {
        val root = RootEntropy.create()
        assertEquals(root, RootEntropy.parse(root.toWords(null, ""), null, ""))
        assertEquals(root, RootEntropy.parse(root.toString(), null, ""))
        val encrypted = root.toWords("secret", "salt")
        // The words come before the slash; an encrypted root gives 33 of them, because
        // MnemonicCode turns 44 bytes into 352 + 11 = 363 bits.
        assertEquals(33, encrypted.substringBefore('/').split(' ').size)
        assertEquals(root, RootEntropy.parse(encrypted, "secret", "salt"))
        assertEquals(44, RootEntropy.parseWithoutDecryption(encrypted, true).first.size)
    }

    @Test
    fun `words are standard BIP39`() {
        assertEquals("abandon ".repeat(23) + "art/2024-05-06T07:08:09Z", RootEntropy(ByteArray(32), date).toWords(null, ""))
    }

    @Test
    fun `the same spec derives the same key pair and another spec another`() {
        val root = RootEntropy(ByteArray(32) { it.toByte() }, date)
        val first = root.deriveKeyPairFromRoot(Spec("signing")).public.encoded
        // A second root built from a copy of the same bytes and date derives the identical public
        // key.
        assertArrayEquals(first, RootEntropy(root.privateEntropy.copyOf(), date).deriveKeyPairFromRoot(Spec("signing")).public.encoded)
        assertFalse(first.contentEquals(root.deriveKeyPairFromRoot(Spec("other")).public.encoded))
    }

    @Test
    fun `malformed roots are refused`() {
        val words = RootEntropy(ByteArray(32), date).toWords(null, "")
        // Each variant must raise FormatException: a missing date separator, an unknown word, a
        // bad checksum, a count not a multiple of 3, a 16-byte hex root and a non-hex digit.
        for (bad in listOf(
            words.replace("/", " "),
            words.replace("art", "zzz"),                   // not a word of the list
            words.replace("art", "zoo"),                   // wrong checksum
            words.replaceFirst("abandon ", ""),            // 23 words
            "00".repeat(16) + "/2024-05-06T07:08:09Z",     // 16 bytes
            "0g".repeat(32) + "/2024-05-06T07:08:09Z",
        )) assertThrows<RootEntropy.FormatException>(bad) { RootEntropy.parse(bad, null, "") }
    }

    @Test
    fun `an encrypted root needs its passphrase`() {
        val encrypted = RootEntropy.create().toWords("secret", "salt")
        assertThrows<CryptographicFiles.PasswordRequiredException> { RootEntropy.parse(encrypted, null, "") }
        // The salt is right here, so only the passphrase can cause the failure.
        assertThrows<CryptographicFiles.WrongPasswordException> { RootEntropy.parse(encrypted, "wrong", "salt") }
    }

    @Test
    fun `root entropy written to the OS keyring reads back`() {
        // Reads as keyring:service|account; the nanoTime suffix keeps this run's account apart
        // from those left by earlier runs.
        val definition = "keyring:hydraulic-test|account-${System.nanoTime()}"
        val root = RootEntropy.create()
        root.writeToKeychain(definition)
        assertEquals(root, RootEntropy.readFrom(definition, null, ""))
        assertThrows<KeyringException> { RootEntropy.readFrom("keyring:hydraulic-test|missing-${System.nanoTime()}", null, "") }
        assertThrows<IllegalArgumentException> { RootEntropy.readFrom("keyring:hydraulic-test", null, "") }
    }

    @Test
    fun `without a keyring to talk to, reading one fails as no usable keyring`() {
        val java = Path.of(System.getProperty("java.home"), "bin", "java").toString()
        // RootEntropyTestKt is the class Kotlin makes for this file's top-level main. The child
        // JVM shares the classpath but has no D-Bus session address.
        val process = ProcessBuilder(java, "-cp", System.getProperty("java.class.path"), "hydraulic.cryptography.RootEntropyTestKt")
            .apply { environment().remove("DBUS_SESSION_BUS_ADDRESS") }.redirectErrorStream(true).start()
        // Stderr is merged into stdout, so the name of the uncaught exception shows up in the text
        // read until the child closes the stream.
        assertTrue(process.inputStream.reader().readText().contains(NoUsableKeyringException::class.java.name))
    }
}

/** Run by the test below in a JVM of its own that has no D-Bus session, and so no keyring. */
fun main() {
    RootEntropy.readFrom("keyring:hydraulic-test|account", null, "")
}
