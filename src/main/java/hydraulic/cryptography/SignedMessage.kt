package hydraulic.cryptography

import hydraulic.cryptography.impl.certPath
import hydraulic.cryptography.impl.name
import hydraulic.cryptography.impl.validateChainsTo

import java.io.ByteArrayOutputStream
import java.security.KeyStore
import java.security.cert.CertPathValidatorException
import java.security.cert.X509Certificate
import java.time.Duration
import java.time.Instant
import javax.security.auth.x500.X500Principal

import org.bouncycastle.asn1.cms.CMSAttributes
import org.bouncycastle.asn1.cms.Time
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers
import org.bouncycastle.cert.X509CertificateHolder
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter
import org.bouncycastle.cms.CMSProcessableByteArray
import org.bouncycastle.cms.CMSSignedData
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder
import org.bouncycastle.util.Selector

class SignedMessage private constructor(
    val message: ByteArray,
    /**
     * The signer's certificate.
     */
    val certificate: X509Certificate,
    /**
     * When was this message signed?
     *
     * If we have timestamp data, it is the earliest embedded timestamp.
     * Otherwise it is taken from the message's Signing-Time attribute.
     */
    val signedAt: Instant,
    /**
     * The name of the timestamp signer that vouches for [signedAt].
     *
     * If this is null, the message carries no embedded timestamp.
     */
    val signedAtVerifiedBy: String?
) {
    /**
     * Subclassing IllegalArgumentException means one catch of IllegalArgumentException also
     * handles every verification failure raised here.
     */
    class InvalidSignedMessage(description: String, cause: Throwable? = null)
        : IllegalArgumentException(description, cause)

    /**
     * The signer's name (from Subject X500 distinguished-name from the cert).
     */
    val signerName: String
        get() = certificate.subjectX500Principal.getName(X500Principal.CANONICAL)

    /**
     * The message, as a UTF8 string.
     */
    val messageAsUTF8String = message.toString(Charsets.UTF_8)

    companion object {
        /**
         * Verify this [encoded] signed message.
         *
         * If [acceptedRootCertificates] is non-null the signer's certificate and every timestamp has to chain back to
         * any of those root certificates through valid intermediaries.
         *
         * If it's null, the signature verification assumes you can trust the embedded signer certificate as-is.
         *
         * If the message has no embedded timestamp, the certificate chain is validated at [now]. If [now] is null,
         * the signer certificate's notAfter date is used instead.
         *
         * If [offline] is true, certificate chains will be validated offline.
         */
        @JvmOverloads
        @JvmStatic
        fun validate(
            encoded: ByteArray,
            acceptedRootCertificates: KeyStore? = null,
            now: Instant? = Instant.now(),
            offline: Boolean = false
        ): SignedMessage = try {
            val data = CMSSignedData(encoded)
            require(data.signedContent != null) {
                "Given message is a detached signature, you must use validateWithDetachedSignature to verify it."
            }
            innerValidate(data, acceptedRootCertificates, now, offline)
        } catch (e: IllegalArgumentException) {
            // InvalidSignedMessage is an IllegalArgumentException, so it and any require failure
            // are rethrown unchanged here; any other exception is wrapped as InvalidSignedMessage.
            throw e
        } catch (e: InvalidSignedMessage) {
            throw e
        } catch (e: Exception) {
            throw InvalidSignedMessage("Unexpected error during CMS message verification", e)
        }

        @JvmOverloads
        @JvmStatic
        fun validateWithDetachedSignature(
            message: ByteArray, signature: ByteArray,
            acceptedRootCertificates: KeyStore? = null,
            now: Instant? = Instant.now(),
            offline: Boolean = false
        ): SignedMessage = try {
            val data = CMSSignedData(signature)
            // The signature is parsed alone first to reject attached-content messages, then
            // reparsed with the caller's bytes attached so the signer check can hash them.
            require(data.signedContent == null) {
                "This signature is not a detached signature."
            }
            innerValidate(
                CMSSignedData(CMSProcessableByteArray(message), signature),
                acceptedRootCertificates,
                now, offline
            )
        } catch (e: IllegalArgumentException) {
            throw e
        } catch (e: InvalidSignedMessage) {
            throw e
        } catch (e: Exception) {
            throw InvalidSignedMessage("Unexpected error during CMS message verification", e)
        }

        private fun innerValidate(
            data: CMSSignedData, verifyWithRootCerts: KeyStore?, validateCertsAt: Instant?, offline: Boolean
        ): SignedMessage {
            val messageBytes = run {
                val baos = ByteArrayOutputStream()
                data.signedContent.write(baos)
                baos.toByteArray()
            }
            // UnsupportedOperationException is not an IllegalArgumentException, so the public
            // entry points wrap it as InvalidSignedMessage.
            val signerInfo = data.signerInfos.singleOrNull()
                ?: throw UnsupportedOperationException("The message has either no signers, or more than one signer.")
            // A missing chain only matters when root certificates are given.
            val signerPath = data.certPath
            // The embedded certificate that the signer info names; others in the set may come first.
            val signerCertificate by lazy {
                JcaX509CertificateConverter().getCertificate(
                    data.certificates.getMatches(signerInfo.sid as Selector<X509CertificateHolder>).first())
            }

            // Verify timestamp
            val earliestTimestamp =
                signerInfo.unsignedAttributes?.get(PKCSObjectIdentifiers.id_aa_signatureTimeStampToken)?.attrValues?.map {
                    val tsData = TimestampWithHash.validate(
                        it.toASN1Primitive().getEncoded("DER"),
                        verifyWithRootCerts,
                        offline
                    )
                    // The token must cover the SHA-256 of this signer's signature value, so a
                    // timestamp taken from another signature is rejected.
                    if (!tsData.hash.contentEquals(sha256(signerInfo.signature)))
                        throw InvalidSignedMessage(
                            "Embedded timestamp is not for this signature."
                        )
                    // With several tokens the earliest time wins; an attribute with no values
                    // leaves this null, as if untimestamped.
                    tsData.timestamp
                }
                ?.minByOrNull { it.timestamp.time }

            // Select public key (chain verification if given root certs)
            val verificationKey = if (verifyWithRootCerts != null) {
                if (signerPath == null)
                    throw InvalidSignedMessage("The message doesn't contain a certificate chain for the signer.")
                try {
                    // Validation time priority: the verified timestamp, then the caller's time,
                    // then the first certificate's notAfter.
                    if (earliestTimestamp != null) {
                        signerPath.validateChainsTo(
                            verifyWithRootCerts, null, earliestTimestamp.timestamp.toInstant(), offline
                        )
                    } else if (validateCertsAt != null) {
                        // If the given certificate-validation-time diverges from now by more than 12 hours,
                        // validate offline.
                        signerPath.validateChainsTo(
                            verifyWithRootCerts, null, validateCertsAt,
                            offline || Duration.between(validateCertsAt, Instant.now()).abs().seconds > 3600 * 12
                        )
                    } else {
                        // This treats the first certificate in the path as the signer's.
                        signerPath.validateChainsTo(
                            verifyWithRootCerts, null,
                            (signerPath.certificates.first() as X509Certificate).notAfter.toInstant(),
                            offline
                        )
                    }
                } catch (e: CertPathValidatorException) {
                    throw InvalidSignedMessage(
                        """Couldn't verify the certificate chain.
If you're getting errors about revocation checking, try setting these JVM system properties to true:
• com.sun.security.enableCRLDP
• com.sun.security.enableAIAcaIssuers
• ocsp.enable
""",
                        e
                    )
                }
            } else signerCertificate.publicKey

            // Verify signature
            if (!signerInfo.verify(JcaSimpleSignerInfoVerifierBuilder().build(verificationKey))) {
                throw InvalidSignedMessage("Signature doesn't match the given message.")
            }
            // A verified timestamp overrides Signing-Time, which is used only when it has exactly
            // one value; it sits in the signed attributes checked just above.
            val signedAt = earliestTimestamp?.timestamp?.toInstant() ?: signerInfo.signedAttributes[CMSAttributes.signingTime]
                ?.attrValues?.singleOrNull()?.toASN1Primitive()?.let { Time.getInstance(it).date.toInstant() }
            ?: throw InvalidSignedMessage("The message doesn't provide a Signing-Time timestamp attribute.")

            return SignedMessage(
                messageBytes,
                // The signer's own certificate, whose key is used when no root certificates are given.
                signerCertificate,
                signedAt,
                earliestTimestamp?.signerCertPath?.name
            )
        }
    }
}
