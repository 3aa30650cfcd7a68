/*
 * Reads PGPClearSigner's outputs back with BouncyCastle's OpenPGP classes. The armored public key
 * must carry the key ID and user ID, and the private key bytes must hold the same key.
 * Clear-signed and detached signatures must verify against the public key.
 */
package hydraulic.cryptography

import java.security.KeyPairGenerator
import java.time.Instant
import org.bouncycastle.bcpg.ArmoredInputStream
import org.bouncycastle.openpgp.PGPPublicKeyRing
import org.bouncycastle.openpgp.PGPSecretKeyRing
import org.bouncycastle.openpgp.PGPSignatureList
import org.bouncycastle.openpgp.PGPUtil
import org.bouncycastle.openpgp.jcajce.JcaPGPObjectFactory
import org.bouncycastle.openpgp.operator.jcajce.JcaKeyFingerprintCalculator
import org.bouncycastle.openpgp.operator.jcajce.JcaPGPContentVerifierBuilderProvider
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class PGPClearSignerTest {
    @Test
    fun `clear-signs and detached signatures verify against the public key`() {
        val signer = PGPClearSigner(KeyPairGenerator.getInstance("EC").genKeyPair(), Instant.parse("2024-01-01T00:00:00Z"), "me@example.com")
        val publicKey = PGPPublicKeyRing(ArmoredInputStream(signer.publicKeyText.byteInputStream()), JcaKeyFingerprintCalculator()).publicKey
        // keyID is the 64-bit key ID as unsigned hex; toULong keeps an ID with the top bit set
        // from printing with a minus sign.
        assertEquals(signer.keyID, publicKey.keyID.toULong().toString(16))
        assertEquals("me@example.com", publicKey.userIDs.next())
        assertEquals(publicKey.keyID, PGPSecretKeyRing(signer.privateKeyBytes, JcaKeyFingerprintCalculator()).publicKey.keyID)

        fun verifies(signature: String, content: ByteArray): Boolean {
            // getDecoderStream removes the ASCII armor; only the first signature in the list is
            // checked.
            val sig = (JcaPGPObjectFactory(PGPUtil.getDecoderStream(signature.byteInputStream())).nextObject() as PGPSignatureList)[0]
            sig.init(JcaPGPContentVerifierBuilderProvider(), publicKey)
            sig.update(content)
            return sig.verify()
        }
        val clearSigned = signer.clearSign("Hello, world!\n")
        // The signed text lies between the blank line after the header and the signature block.
        // The input's trailing line break is not part of it, and the signature verifies over the
        // text without that break.
        val text = clearSigned.substringAfter("\n\n").substringBefore("\n-----BEGIN PGP SIGNATURE-----")
        assertEquals("Hello, world!", text)
        assertTrue(verifies(clearSigned.substring(clearSigned.indexOf("-----BEGIN PGP SIGNATURE-----")), text.toByteArray()))
        assertTrue(verifies(signer.createDetachedSignature(byteArrayOf(0, 1, 2)), byteArrayOf(0, 1, 2)))
        assertTrue(verifies(signer.createDetachedSignature("text"), "text".toByteArray()))
    }
}
