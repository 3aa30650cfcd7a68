/*
 * Takes one new root entropy through the library in order: it prints the root as words and checks
 * they parse back, derives a key pair, self-signs a certificate for it, round-trips both through a
 * temporary PKCS #12 file, then clear-signs a message with PGP.
 */
import hydraulic.cryptography.CryptographicFiles
import hydraulic.cryptography.PGPClearSigner
import hydraulic.cryptography.RootEntropy
import hydraulic.cryptography.SelfSignedCertificate
import java.nio.file.Files
import java.security.KeyPair
import java.security.KeyStore
import java.security.cert.X509Certificate

/**
 * Derivation settings: the same root with this spec gives the same 256-bit EC key pair each time.
 */
object SigningKey : RootEntropy.DeterministicKeySpec {
    override val keySize = 256
    override val algorithm = "EC"
    override val keyName = "example signing key"
}

fun main() {
    val root = RootEntropy.create()
    val words = root.toWords(null, "")
    println("Root entropy as words: $words")
    println("Read back equal: ${RootEntropy.parse(words, null, "") == root}")

    val keyPair = root.deriveKeyPairFromRoot(SigningKey)
    val certificate = SelfSignedCertificate(keyPair).apply { name = "CN=Example Signer, O=Example" }.get()
    println("Certificate: ${certificate.subjectX500Principal}, valid until ${certificate.notAfter}")

    val store = Files.createTempFile("example", ".p12")
    CryptographicFiles.saveToPKCS12(store, "password", false, KeyStore.PrivateKeyEntry(keyPair.private, arrayOf(certificate)))
    val loaded = CryptographicFiles.loadFrom(store, "password", false)
    Files.delete(store)
    println("From the PKCS #12 store: ${loaded.filterIsInstance<X509Certificate>().single().subjectX500Principal}, " +
            "same key pair: ${loaded.filterIsInstance<KeyPair>().single().public == keyPair.public}")

    // Taking the key's creation time from the root, not the clock, keeps the OpenPGP key ID, which
    // covers that time, the same for the same root.
    val signer = PGPClearSigner(keyPair, root.creationDate.toInstant(), "signer@example.com")
    println("PGP key ID: ${signer.keyID}")
    println(signer.clearSign("Hello, world!"))
}
