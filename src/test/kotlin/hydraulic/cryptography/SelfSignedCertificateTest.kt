/*
 * Builds self-signed certificates with explicit settings and with defaults, then reads them back
 * through the standard X509Certificate getters. It also checks that a bad name and a key type
 * other than RSA or EC are refused, and that TrustedCertificates matches its list of included
 * authorities.
 */
package hydraulic.cryptography

import hydraulic.cryptography.SelfSignedCertificate.ExtendedKeyUsageFlag
import hydraulic.cryptography.SelfSignedCertificate.KeyUsageFlag
import java.math.BigInteger
import java.security.KeyPairGenerator
import java.time.Instant
import java.util.Date
import java.util.EnumSet
import org.bouncycastle.asn1.x500.X500Name
import org.bouncycastle.cert.jcajce.JcaX509CertificateHolder
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

class SelfSignedCertificateTest {
    @Test
    fun `makes a certificate with the chosen settings that verifies with its own key`() {
        val keys = KeyPairGenerator.getInstance("RSA").genKeyPair()
        val from = Instant.parse("2030-01-01T00:00:00Z")
        val certificate = SelfSignedCertificate(keys).apply {
            name = "CN=Signer, O=Example"
            validFromTime = from
            expiryTime = from.plusSeconds(86400)
            keyUsages = EnumSet.of(KeyUsageFlag.DIGITAL_SIGNATURE, KeyUsageFlag.KEY_ENCIPHERMENT)
            // Adds to the default set, which already holds ANY, so both come back in that order.
            extendedKeyUsageFlags += ExtendedKeyUsageFlag.CODE_SIGNING.oid
            serialNumber = BigInteger.valueOf(42)
            signAsCertificateAuthority = false
        }.get()
        certificate.verify(keys.public)
        assertEquals(X500Name("CN=Signer, O=Example"), JcaX509CertificateHolder(certificate).subject)
        assertEquals(certificate.subjectX500Principal, certificate.issuerX500Principal)
        assertEquals(Date.from(from), certificate.notBefore)
        assertEquals(Date.from(from.plusSeconds(86400)), certificate.notAfter)
        // Key usage bits follow X.509 order: digitalSignature is bit 0 and keyEncipherment is bit
        // 2, hence true at those two places.
        assertEquals(listOf(true, false, true, false, false, false, false, false, false), certificate.keyUsage.toList())
        assertEquals(listOf(ExtendedKeyUsageFlag.ANY.oid, ExtendedKeyUsageFlag.CODE_SIGNING.oid), certificate.extendedKeyUsage)
        assertEquals(BigInteger.valueOf(42), certificate.serialNumber)
        // Java reports -1 for a certificate that is not a CA.
        assertEquals(-1, certificate.basicConstraints)

        val ec = KeyPairGenerator.getInstance("EC").genKeyPair()
        val authority = SelfSignedCertificate(ec).get()
        authority.verify(ec.public)
        // By default the certificate is a CA, and Java reports Int.MAX_VALUE for a CA with no path
        // length limit.
        assertEquals(Int.MAX_VALUE, authority.basicConstraints)
    }

    @Test
    fun `refuses a bad name and a key that is neither RSA nor EC`() {
        val certificate = SelfSignedCertificate(KeyPairGenerator.getInstance("EC").genKeyPair()).apply { name = "no name" }
        // The name is checked only when get() builds the certificate, not when it is set.
        assertThrows<InvalidX500Name> { certificate.get() }
        // An Ed25519 key is refused as soon as the builder is constructed.
        assertThrows<IllegalArgumentException> { SelfSignedCertificate(KeyPairGenerator.getInstance("Ed25519").genKeyPair()) }
    }

    @Test
    fun `trusted roots are those of the Java runtime`() {
        val roots = TrustedCertificates.get()
        assertTrue(roots.size() > 0)
        assertEquals(TrustedCertificates.includedCAs().aliases().toList().sorted(), roots.aliases().toList().sorted())
    }
}
