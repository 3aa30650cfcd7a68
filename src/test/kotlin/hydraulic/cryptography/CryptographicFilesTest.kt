/*
 * Tests that CryptographicFiles reads keys and certificates from PEM, DER, CMS and PKCS #12 input,
 * writes PKCS #12 stores, makes certificate signing requests and lists entries of a PKCS #11
 * token. The small helpers build every input in memory. pem writes objects with JcaPEMWriter, der
 * strips the armour from one block, and load passes bytes and an optional password to loadFrom.
 * The key pairs and the self-signed certificate are fields, so they are made again for each test
 * instance. The hardware test needs SoftHSM2, pkcs11-tool and the SOFTHSM2_CONF variable on the
 * machine running it.
 */
package hydraulic.cryptography

import java.io.ByteArrayOutputStream
import java.io.StringWriter
import java.nio.file.Files
import java.nio.file.Path
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.PrivateKey
import java.security.PublicKey
import java.security.Signature
import java.security.cert.X509Certificate
import org.bouncycastle.asn1.nist.NISTObjectIdentifiers
import org.bouncycastle.asn1.pkcs.Pfx
import org.bouncycastle.asn1.pkcs.PrivateKeyInfo
import org.bouncycastle.asn1.x500.X500Name
import org.bouncycastle.cert.jcajce.JcaCertStore
import org.bouncycastle.cms.CMSAbsentContent
import org.bouncycastle.cms.CMSSignedDataGenerator
import org.bouncycastle.jce.provider.BouncyCastleProvider
import org.bouncycastle.openssl.PEMParser
import org.bouncycastle.openssl.PKCS8Generator
import org.bouncycastle.openssl.jcajce.JcaPEMWriter
import org.bouncycastle.openssl.jcajce.JcaPKCS8Generator
import org.bouncycastle.openssl.jcajce.JceOpenSSLPKCS8EncryptorBuilder
import org.bouncycastle.openssl.jcajce.JcePEMEncryptorBuilder
import org.bouncycastle.operator.jcajce.JcaContentVerifierProviderBuilder
import org.bouncycastle.pkcs.PKCS10CertificationRequest
import org.junit.jupiter.api.Assertions.assertArrayEquals
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import org.junit.jupiter.api.io.TempDir

class CryptographicFilesTest {
    @TempDir
    lateinit var dir: Path

    private val rsa = KeyPairGenerator.getInstance("RSA").apply { initialize(2048) }.genKeyPair()
    private val ec = KeyPairGenerator.getInstance("EC", BouncyCastleProvider()).apply { initialize(256) }.genKeyPair()
    /**
     * Belongs to the RSA pair, so the PKCS #12 helper and the file tests can pair it with
     * rsa.private.
     */
    private val certificate = SelfSignedCertificate(rsa).get()

    /**
     * The objects are written in the given order into one text. Closing the writer through use
     * flushes its buffer before toString reads the text.
     */
    private fun pem(vararg objects: Any) = StringWriter().also { w -> JcaPEMWriter(w).use { objects.forEach(it::writeObject) } }.toString()
    /**
     * single() fails unless the text holds exactly one armoured block, whose data is the DER form
     * of the object.
     */
    private fun der(pem: String) = DelimitedBase64.fromASCII(pem).single().data
    private fun load(text: String, password: String? = null) = load(text.toByteArray(), password)
    private fun load(bytes: ByteArray, password: String? = null) = CryptographicFiles.loadFrom(bytes.inputStream(), password, false)
    /**
     * Stores the RSA private key with its certificate under the given password, with the flag that
     * the save test varies set to false. The MAC check after that loop reads a store from this
     * helper.
     */
    private fun pkcs12(password: String) = ByteArrayOutputStream().also {
        CryptographicFiles.saveToPKCS12(it, password, false, KeyStore.PrivateKeyEntry(rsa.private, arrayOf(certificate)))
    }.toByteArray()

    /**
     * Compares the encoded bytes of both halves. The cast fails the test if actual is not a
     * KeyPair.
     */
    private fun assertSameKeys(expected: KeyPair, actual: Any) {
        actual as KeyPair
        assertArrayEquals(expected.public.encoded, actual.public.encoded)
        assertArrayEquals(expected.private.encoded, actual.private.encoded)
    }

    @Test
    fun `reads keys and certificates from PEM`() {
        for (keys in listOf(rsa, ec)) {
            // A traditional key block loads as a whole KeyPair, not as a bare private key.
            assertSameKeys(keys, load(pem(keys)).single())                  // traditional key pair
            // A PKCS #8 private key on its own still comes back as a KeyPair whose public half
            // matches.
            assertSameKeys(keys, load(pem(keys.private)).single())          // PKCS #8
            assertArrayEquals(keys.public.encoded, (load(pem(keys.public)).single() as PublicKey).encoded)
        }
        // Encrypts the RSA key as PKCS #8 with AES-256-CBC under the password "pw".
        val encryptedPKCS8 = JcaPKCS8Generator(rsa.private,
            JceOpenSSLPKCS8EncryptorBuilder(PKCS8Generator.AES_256_CBC).setProvider(BouncyCastleProvider()).setPassword("pw".toCharArray()).build())
        // With the password, encrypted PKCS #8 comes back as a PrivateKey, not a KeyPair.
        assertArrayEquals(rsa.private.encoded, (load(pem(encryptedPKCS8), "pw").single() as PrivateKey).encoded)
        val withPKCS8 = dir.resolve("pkcs8.pem").also { Files.writeString(it, pem(encryptedPKCS8) + pem(certificate)) }
        // Reading only certificates needs no password, even though the file also holds an
        // encrypted key. Asking for key pairs from the same file without one throws.
        assertEquals(listOf(certificate), CryptographicFiles.loadCertificatesFrom(withPKCS8, null))
        assertThrows<CryptographicFiles.PasswordRequiredException> { CryptographicFiles.loadKeyPairsFrom(withPKCS8, null) }

        // Writes the RSA pair as an encrypted traditional PEM block rather than as PKCS #8.
        val encryptedKeyPair = StringWriter().also { w ->
            JcaPEMWriter(w).use { it.writeObject(rsa, JcePEMEncryptorBuilder("AES-256-CBC").setProvider(BouncyCastleProvider()).build("pw".toCharArray())) }
        }.toString()
        val file = dir.resolve("keys.pem").also { Files.writeString(it, encryptedKeyPair + pem(certificate)) }
        assertSameKeys(rsa, CryptographicFiles.loadKeyPairsFrom(file, "pw").single())
        assertEquals(listOf(certificate), CryptographicFiles.loadCertificatesFrom(file, null))
        assertThrows<CryptographicFiles.PasswordRequiredException> { CryptographicFiles.loadKeyPairsFrom(file, null) }

        val second = SelfSignedCertificate(ec).get()
        // A CMS signed-data structure with no content that carries only the two certificates.
        // Armoured as PKCS7, it loads as both certificates in their original order.
        val bundle = CMSSignedDataGenerator().apply { addCertificates(JcaCertStore(listOf(certificate, second))) }
            .generate(CMSAbsentContent())
        assertEquals(listOf(certificate, second), load(DelimitedBase64("PKCS7", bundle.encoded).toASCII()))
    }

    @Test
    fun `reads keys and certificates from DER`() {
        // The DER inside a traditional RSA block is PKCS #1, and it loads as the full pair.
        assertSameKeys(rsa, load(der(pem(rsa))).single())                   // PKCS #1
        // Unwraps the PKCS #8 encoding to the inner EC private key structure. Loading it must
        // still give back both halves.
        val sec1 = PrivateKeyInfo.getInstance(ec.private.encoded).parsePrivateKey().toASN1Primitive().encoded
        assertSameKeys(ec, load(sec1).single())
        assertArrayEquals(rsa.private.encoded, (load(rsa.private.encoded).single() as PrivateKey).encoded)
        assertArrayEquals(ec.public.encoded, (load(ec.public.encoded).single() as PublicKey).encoded)
        // A certificate in raw DER is found by the file-based loader as well.
        val file = dir.resolve("certificate.der").also { Files.write(it, certificate.encoded) }
        assertEquals(listOf(certificate), CryptographicFiles.loadCertificatesFrom(file, null))

        // Entries from a PKCS #12 store come back with the certificate first and the key pair
        // second.
        val fromStore = load(pkcs12("pw"), "pw")
        assertEquals(certificate, fromStore[0])
        assertSameKeys(rsa, fromStore[1])
    }

    @Test
    fun `refuses what is not a container of keys or certificates`() {
        // Input holding only a line break is refused in the same way as plain text.
        assertThrows<UnrecognizedCryptographicFormatException> { load("\r\n") }
        assertThrows<UnrecognizedCryptographicFormatException> { load("This is plain text, not a key.") }
        // A CSR has a recognized format but holds no key or certificate, so it gets the other
        // exception.
        assertThrows<NotAContainerOfKeysOrCertificatesException> { load(CryptographicFiles.generateCSRForKey("CN=Me", rsa)) }
        // A PKCS #12 store needs a password: a missing one and a wrong one each throw their own
        // exception.
        assertThrows<CryptographicFiles.PasswordRequiredException> { load(pkcs12("pw")) }
        assertThrows<CryptographicFiles.WrongPasswordException> { load(pkcs12("pw"), "wrong") }
    }

    @Test
    fun `saves a key with its chain to PKCS #12 and reads it back`() {
        // Each value of the flag must give a store that readPKCS12 reads back as the certificate
        // followed by the key pair.
        for (oldAlgorithms in listOf(false, true)) {
            val file = dir.resolve("store$oldAlgorithms.p12")
            CryptographicFiles.saveToPKCS12(file, "pw", oldAlgorithms, KeyStore.PrivateKeyEntry(ec.private, arrayOf(SelfSignedCertificate(ec).get())))
            val read = Files.newInputStream(file).use { CryptographicFiles.readPKCS12(it, "pw", false) }
            assertEquals(2, read.size)
            assertSameKeys(ec, read[1])
            assertArrayEquals(ec.public.encoded, (read[0] as X509Certificate).publicKey.encoded)
        }
        // The old algorithms are not left set for the stores saved after them.
        assertEquals(NISTObjectIdentifiers.id_sha256, Pfx.getInstance(pkcs12("pw")).macData.mac.algorithmId.algorithm)
        // With the flag set, a null password is refused with IllegalArgumentException.
        assertThrows<IllegalArgumentException> {
            CryptographicFiles.saveToPKCS12(ByteArrayOutputStream(), null, true, KeyStore.PrivateKeyEntry(rsa.private, arrayOf(certificate)))
        }
    }

    @Test
    fun `makes certificate signing requests that parse back`() {
        for (keys in listOf(rsa, ec)) {
            // The CSR comes back as PEM text. It must parse to PKCS #10 with the given subject and
            // public key, and its signature must verify with that public key, for both RSA and EC.
            val csr = PEMParser(CryptographicFiles.generateCSRForKey("CN=Me, O=Example", keys).reader()).readObject() as PKCS10CertificationRequest
            assertEquals(X500Name("CN=Me, O=Example"), csr.subject)
            assertArrayEquals(keys.public.encoded, csr.subjectPublicKeyInfo.encoded)
            assertTrue(csr.isSignatureValid(JcaContentVerifierProviderBuilder().build(keys.public)))
        }
        // A string that is not an X.500 name is refused with IllegalArgumentException.
        assertThrows<IllegalArgumentException> { CryptographicFiles.generateCSRForKey("not an X.500 name", rsa) }
    }

    @Test
    fun `lists the keys and certificates of a SoftHSM2 token by alias`() {
        val library = "/usr/lib/softhsm/libsofthsm2.so"
        // Points SoftHSM2's token directory at the temporary directory, so each run starts with no
        // tokens. The file named by SOFTHSM2_CONF is overwritten.
        Files.writeString(Path.of(System.getenv("SOFTHSM2_CONF")), "directories.tokendir = $dir\n")
        val key = dir.resolve("key.der").also { Files.write(it, rsa.private.encoded) }
        val cert = dir.resolve("cert.der").also { Files.write(it, certificate.encoded) }
        // Each token gets a slot ID of its own; the order of the slot list is not fixed.
        val slots = listOf("test", "second").associateWith { label ->
            ProcessBuilder("softhsm2-util --init-token --free --label $label --pin 1234 --so-pin 5678".split(' ')).start()
                .inputReader().readText().substringAfter("reassigned to slot ").trim()
        }
        // Writes the RSA private key and its certificate into each token under ID 01. The label is
        // "signer" in the first token and "other" in the second. The command text is the failure
        // message when the exit code is not 0.
        for ((token, alias) in listOf("test" to "signer", "second" to "other")) for (type in listOf("privkey", "cert")) {
            val command = "pkcs11-tool --module $library --token-label $token --login --pin 1234 --write-object ${if (type == "cert") cert else key} --type $type --id 01 --label $alias"
            assertEquals(0, ProcessBuilder(command.split(' ')).inheritIO().start().waitFor(), command)
        }

        // Selects the slot of the first token only, so the second token's "other" entry must not
        // appear.
        val configuration = mapOf("name" to "SoftHSM", "library" to library, "slot" to slots.getValue("test"))
        // A wrong PIN throws WrongPasswordException instead of returning an empty map.
        assertThrows<CryptographicFiles.WrongPasswordException> { CryptographicFiles.loadFromHardware(configuration, "0000") }
        val entries = CryptographicFiles.loadFromHardware(configuration, "1234")
        assertEquals(setOf("signer"), entries.keys)
        // Each alias maps to a certificate and the keys with that label.
        val (tokenCertificate, keys) = entries.getValue("signer")
        assertEquals(certificate, tokenCertificate)
        keys as KeyPair
        assertArrayEquals(certificate.publicKey.encoded, keys.public.encoded)
        // Signing with the token's private key and verifying with the public key shows that both
        // are usable. The signed bytes are just the key file's path.
        val signature = Signature.getInstance("SHA256withRSA").apply { initSign(keys.private); update(key.toString().toByteArray()) }.sign()
        assertTrue(Signature.getInstance("SHA256withRSA").apply { initVerify(keys.public); update(key.toString().toByteArray()) }.verify(signature))
        // A second configuration in the same JVM reads its own token.
        assertEquals(setOf("other"), CryptographicFiles.loadFromHardware(mapOf("name" to "Second", "library" to library, "slot" to slots.getValue("second")), "1234").keys)
        // A configuration missing either its name or its library is refused.
        assertThrows<IllegalArgumentException> { CryptographicFiles.loadFromHardware(mapOf("library" to library), "1234") }
        assertThrows<IllegalArgumentException> { CryptographicFiles.loadFromHardware(mapOf("name" to "SoftHSM"), "1234") }
    }
}
