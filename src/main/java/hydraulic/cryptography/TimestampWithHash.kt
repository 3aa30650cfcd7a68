package hydraulic.cryptography

import hydraulic.cryptography.impl.certPath
import hydraulic.cryptography.impl.name
import hydraulic.cryptography.impl.validateChainsTo
import java.security.KeyStore
import java.security.Timestamp
import java.security.cert.CertPath
import java.security.cert.CertPathValidatorException
import java.security.cert.X509CertSelector
import java.time.Instant
import kotlin.jvm.JvmOverloads
import kotlin.jvm.JvmStatic

import org.bouncycastle.asn1.x509.KeyPurposeId
import org.bouncycastle.cert.X509CertificateHolder
import org.bouncycastle.cms.CMSSignedData
import org.bouncycastle.cms.DefaultCMSSignatureAlgorithmNameGenerator
import org.bouncycastle.cms.bc.BcRSASignerInfoVerifierBuilder
import org.bouncycastle.operator.DefaultDigestAlgorithmIdentifierFinder
import org.bouncycastle.operator.DefaultSignatureAlgorithmIdentifierFinder
import org.bouncycastle.operator.bc.BcDigestCalculatorProvider
import org.bouncycastle.tsp.TimeStampToken
import org.bouncycastle.util.Selector

/**
 * hash is the message imprint taken from the token, and originalBytes is the encoded token it came
 * from.
 */
class TimestampWithHash(val hash: ByteArray, val timestamp: Timestamp, val originalBytes: ByteArray?) {
    /** The name of the timestamp authority, taken from the signer's certificate path. */
    val authorityName: String get() = timestamp.signerCertPath.let(CertPath::name)

    companion object {
        /**
         * Translates [tokenBytes] into a [TimestampWithHash] and, if [acceptedRootCertificates] is not null, validates
         * that the signer's certificate chains to one of them. By default, this is [TrustedCertificates.get].
         *
         * If the revocation status can't be determined, the thrown [InvalidTimestampException] suggests setting the
         * system property "com.sun.security.enableCRLDP" to "true".
         */
        @JvmOverloads
        @JvmStatic
        fun validate(
            tokenBytes: ByteArray,
            acceptedRootCertificates: KeyStore? = TrustedCertificates.get(),
            offline: Boolean
        ): TimestampWithHash {
            try {
                val verifierBuilder = BcRSASignerInfoVerifierBuilder(
                    DefaultCMSSignatureAlgorithmNameGenerator(),
                    DefaultSignatureAlgorithmIdentifierFinder(),
                    DefaultDigestAlgorithmIdentifierFinder(),
                    BcDigestCalculatorProvider()
                )
                val signedData = CMSSignedData(tokenBytes)
                val bcToken = TimeStampToken(signedData)
                val timestampInfo = bcToken.timeStampInfo
                val hash = timestampInfo.messageImprintDigest
                // Rejects any non-SHA-256 imprint; this and every other failure below is wrapped
                // as InvalidTimestampException.
                require(timestampInfo.messageImprintAlgOID == sha256oid.algorithm) {
                    "Timestamp doesn't identify the hash as SHA-256: ${timestampInfo.messageImprintAlgOID}"
                }

                // The embedded certificate that the token's signer info names is taken as the
                // signer; when none matches, this throws and is wrapped.
                @Suppress("UNCHECKED_CAST")
                val signerCert = signedData.certificates.getMatches(bcToken.sid as Selector<X509CertificateHolder>).first()
                // The signature is checked with an RSA verifier built from the embedded
                // certificate, whether or not chain validation runs.
                bcToken.validate(verifierBuilder.build(signerCert))

                val signerCertPath = signedData.certPath

                // With null roots or no certificate path, only the signature above is checked.
                if (acceptedRootCertificates != null && signerCertPath != null) {
                    val selector = X509CertSelector().apply {
                        // The chain must end in a certificate with the Time Stamping extended key
                        // usage.
                        extendedKeyUsage = setOf(KeyPurposeId.id_kp_timeStamping.id)
                    }
                    // Validity is checked at the current time, not at genTime.
                    signerCertPath.validateChainsTo(acceptedRootCertificates, selector, Instant.now(), offline)
                }
                return TimestampWithHash(hash, Timestamp(timestampInfo.genTime, signerCertPath), tokenBytes)
            } catch (e: Exception) {
                // Matched by exact message text; any other wording falls through to the plain
                // wrap.
                if (e is CertPathValidatorException && e.message == "Could not determine revocation status") {
                    throw InvalidTimestampException(e, "Could not determine revocation status. Try setting -Dcom.sun.security.enableCRLDP=true as a JVM argument, as this is sometimes necessary but disabled for backwards compatibility reasons.")
                }
                throw InvalidTimestampException(e)
            }
        }
    }
}
