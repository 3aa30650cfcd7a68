/*
 * Tests requesting and validating RFC 3161 timestamp tokens, and validating CMS signed messages
 * with and without an embedded token. The companion starts one local timestamp authority for the
 * whole class and closes it in stop after all tests. It also builds a client for that authority, a
 * root store that matches nothing, and a root and signer chain that sign() uses to make signed
 * messages. Tokens fetched from the authority are validated as raw bytes, checked against other
 * roots, tampered with, and stored as an unsigned attribute of a signer.
 */
package hydraulic.cryptography

import java.io.IOException
import java.net.InetAddress
import java.net.ServerSocket
import java.net.SocketTimeoutException
import java.net.URI
import java.time.Duration
import java.time.Instant
import javax.security.auth.x500.X500Principal
import org.bouncycastle.asn1.ASN1Primitive
import org.bouncycastle.asn1.DERSet
import org.bouncycastle.asn1.cms.Attribute
import org.bouncycastle.asn1.cms.AttributeTable
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers
import org.bouncycastle.cert.jcajce.JcaCertStore
import org.bouncycastle.cms.CMSProcessableByteArray
import org.bouncycastle.cms.CMSSignedData
import org.bouncycastle.cms.CMSSignedDataGenerator
import org.bouncycastle.cms.SignerInformation
import org.bouncycastle.cms.SignerInformationStore
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoGeneratorBuilder
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.Assertions.assertArrayEquals
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import stubs.StandInTimestampAuthority
import stubs.issueCertificate
import stubs.keyStoreOf
import stubs.rsaKeys

class TimestampTest {
    companion object {
        private val authority = StandInTimestampAuthority(0, "user", "p:w")
        /**
         * The user info in the URI repeats the user and password given to the authority. The
         * authority's roots are passed so this client checks its tokens against them.
         */
        private val server = TimestampServer(URI("http://user:p:w@${authority.url.authority}/"), authority.roots)
        /**
         * The canonical form of the name, which is the form the tokens report as authorityName.
         */
        private val authorityName = authority.certificate.subjectX500Principal.getName(X500Principal.CANONICAL)
        /**
         * A self-signed root unrelated to the authority and to the signer, so validating against
         * it must fail.
         */
        private val otherRoots = rsaKeys().let { keyStoreOf(issueCertificate("CN=Other Root", it.public, null, it.private)) }

        private val rootKeys = rsaKeys()
        /**
         * A null issuer and the root's own private key give a self-signed root. The signer's
         * certificate is then issued under it with the root key.
         */
        private val root = issueCertificate("CN=Signer Root", rootKeys.public, null, rootKeys.private)
        private val keys = rsaKeys()
        private val signer = issueCertificate("CN=Signer, O=Example", keys.public, root, rootKeys.private)

        @AfterAll
        @JvmStatic
        fun stop() = authority.close()
    }

    /**
     * A 32-byte SHA-256 digest, which is the input the authority is asked to stamp.
     */
    private val hash = sha256("release".toByteArray())

    /**
     * Makes CMS signed data with one RSA signer and both certificates of its chain. attached
     * decides whether the message is carried inside the structure or left detached.
     */
    private fun sign(message: ByteArray, attached: Boolean) = CMSSignedDataGenerator().apply {
        addSignerInfoGenerator(JcaSimpleSignerInfoGeneratorBuilder().build("SHA256withRSA", keys.private, signer))
        addCertificates(JcaCertStore(listOf(root, signer)))
    }.generate(CMSProcessableByteArray(message), attached)

    @Test
    fun `gets a token for a hash from the authority, with and without roots`() {
        val token = server.timestamp(hash)
        assertArrayEquals(hash, token.hash)
        assertEquals(authorityName, token.authorityName)
        // A client built with no roots still gets a token for the same hash, through the
        // two-argument call.
        assertArrayEquals(hash, TimestampServer(URI("http://user:p:w@${authority.url.authority}/"), null).timestamp(hash, 42).hash)
        // A 20-byte value, unlike the 32-byte hash, is refused with IllegalArgumentException.
        assertThrows<IllegalArgumentException> { server.timestamp(ByteArray(20)) }
        // A wrong password fails with IOException. A user with no password fails earlier, with
        // IllegalStateException.
        assertThrows<IOException> { TimestampServer(URI("http://user:wrong@${authority.url.authority}/"), null).timestamp(hash) }
        assertThrows<IllegalStateException> { TimestampServer(URI("http://user@${authority.url.authority}/"), null).timestamp(hash) }
        // The socket is bound and can accept connections but never answers, so the request must
        // end in SocketTimeoutException.
        ServerSocket(0, 1, InetAddress.getLoopbackAddress()).use { silent ->
            assertThrows<SocketTimeoutException> { TimestampServer(URI("http://127.0.0.1:${silent.localPort}/"), null).timestamp(hash) }
        }
    }

    @Test
    fun `validates a token's signature and chain, online and offline`() {
        // Tokens from the server keep the bytes they were received as.
        val bytes = server.timestamp(hash).originalBytes!!
        // Both the online and the offline check must give the stamped hash, the authority's name
        // and a time within the last minute.
        for (offline in listOf(false, true)) {
            val token = TimestampWithHash.validate(bytes, authority.roots, offline)
            assertArrayEquals(hash, token.hash)
            assertEquals(authorityName, token.authorityName)
            assertTrue(Duration.between(token.timestamp.timestamp.toInstant(), Instant.now()) < Duration.ofMinutes(1))
        }
        // Re-encodes the token with the root certificate listed before the authority's. Validation
        // still succeeds, so it does not depend on the order of the certificates.
        val rootFirst = CMSSignedData.replaceCertificatesAndCRLs(CMSSignedData(bytes),
            JcaCertStore(listOf(authority.rootCertificate, authority.certificate)), null, null).encoded
        assertEquals(authorityName, TimestampWithHash.validate(rootFirst, authority.roots, true).authorityName)
        // Changing the last byte breaks the token even when no roots are given.
        val tampered = bytes.copyOf().also { it[it.size - 1] = (it.last() + 1).toByte() }
        assertThrows<InvalidTimestampException> { TimestampWithHash.validate(tampered, null, true) }
        assertThrows<InvalidTimestampException> { TimestampWithHash.validate(bytes, otherRoots, true) }
    }

    @Test
    fun `validates signed messages, attached and detached, with and without roots`() {
        val message = "release notes".toByteArray()
        // The same message signed twice: once with its content attached and once detached.
        val attached = sign(message, true).encoded
        val detached = sign(message, false).encoded
        val roots = keyStoreOf(root)
        for (signed in listOf(
            SignedMessage.validate(attached),
            SignedMessage.validate(attached, roots, offline = true),
            SignedMessage.validateWithDetachedSignature(message, detached, roots, offline = true),
        )) {
            assertEquals("release notes", signed.messageAsUTF8String)
            // The signer's name comes back lower-cased in canonical form.
            assertEquals("cn=signer,o=example", signed.signerName)
            assertTrue(Duration.between(signed.signedAt, Instant.now()) < Duration.ofMinutes(1))
            // Without an embedded token, the signing time is only within a minute of now, and no
            // authority vouches for it.
            assertNull(signed.signedAtVerifiedBy)
        }
        // A detached signature checked against different bytes is invalid.
        assertThrows<SignedMessage.InvalidSignedMessage> { SignedMessage.validateWithDetachedSignature("tampered".toByteArray(), detached) }
        // Passing an attached signature as detached, or the reverse, is refused as an argument
        // error.
        assertThrows<IllegalArgumentException> { SignedMessage.validateWithDetachedSignature(message, attached) }
        assertThrows<IllegalArgumentException> { SignedMessage.validate(detached) }
        assertThrows<SignedMessage.InvalidSignedMessage> { SignedMessage.validate(attached, otherRoots, offline = true) }
    }

    @Test
    fun `a timestamp embedded in a signed message gives its time and authority`() {
        val data = sign("release".toByteArray(), true)
        val signerInfo = data.signerInfos.single()
        // Puts the token into the single signer as an unsigned signatureTimeStampToken attribute
        // and re-encodes the message. The signer's own signature is left unchanged.
        fun stamped(token: TimestampWithHash): ByteArray {
            val attribute = Attribute(PKCSObjectIdentifiers.id_aa_signatureTimeStampToken, DERSet(ASN1Primitive.fromByteArray(token.originalBytes)))
            val withToken = SignerInformation.replaceUnsignedAttributes(signerInfo, AttributeTable(attribute))
            return CMSSignedData.replaceSigners(data, SignerInformationStore(withToken)).encoded
        }
        // Both roots are needed: one for the signer's chain and one for the authority's.
        val roots = keyStoreOf(root, authority.rootCertificate)
        // The token is requested over the SHA-256 of the signer's signature value, which is what
        // an embedded token must cover.
        val token = server.timestamp(sha256(signerInfo.signature))
        val signed = SignedMessage.validate(stamped(token), roots, offline = true)
        // The signing time and the name of the authority that vouches for it come from the
        // embedded token.
        assertEquals(token.timestamp.timestamp.toInstant(), signed.signedAt)
        assertEquals(authorityName, signed.signedAtVerifiedBy)
        // A token over an unrelated hash makes the whole message invalid.
        assertThrows<SignedMessage.InvalidSignedMessage> { SignedMessage.validate(stamped(server.timestamp(hash)), roots, offline = true) }
    }
}
