package hydraulic.cryptography.impl

import java.security.KeyStore
import java.security.PublicKey
import java.security.cert.CertPath
import java.security.cert.CertPathValidator
import java.security.cert.CertSelector
import java.security.cert.CertificateFactory
import java.security.cert.PKIXCertPathValidatorResult
import java.security.cert.PKIXParameters
import java.security.cert.X509Certificate
import java.time.Instant
import java.util.Date
import java.util.LinkedList

import org.bouncycastle.asn1.x509.AuthorityKeyIdentifier
import org.bouncycastle.cert.X509CertificateHolder
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter
import org.bouncycastle.cert.selector.X509CertificateHolderSelector
import org.bouncycastle.cms.CMSSignedData
import org.bouncycastle.util.CollectionStore
import org.bouncycastle.util.Selector
import org.bouncycastle.util.Store

val CMSSignedData.certPath: CertPath?
    get() {
        val converter = JcaX509CertificateConverter()
        val certificateChain = LinkedList<X509Certificate>()

        // Start with the single signer
        var idToSearchFor = signerInfos.single().sid as Selector<X509CertificateHolder>

        // Collect the certificate chain, following Authority Key Identifiers until a self-signed
        // certificate is found. The PKIX CertPathValidator will fail if the path is disconnected or
        // doesn't end in a trust anchor.
        while (true) {
            // Zero matches and several matches both give null, so an ambiguous issuer ends the
            // chain at that point.
            val nextCert = certificates.getMatches(idToSearchFor).singleOrNull() ?: break
            val jcaNextCert = converter.getCertificate(nextCert)
            // Stop at a self-signed certificate.
            if (jcaNextCert.issuerX500Principal == jcaNextCert.subjectX500Principal) {
                // The self-signed certificate is left out of the path; PKIX expects it to come
                // from the trust anchors instead.
                break
            }

            idToSearchFor = AuthorityKeyIdentifier.fromExtensions(nextCert.extensions)?.keyIdentifier
                ?.let { X509CertificateHolderSelector(it) as Selector<X509CertificateHolder> }
                ?: throw UnsupportedOperationException("A certificate in the chain is lacking the Authority Key Identifier extension.")

            // Only add after the stop condition and next search auth key id, so that we don't add
            // a self-signed certificate to the set, or an unsigned one.
            certificateChain.add(jcaNextCert)
        }

        // The list is empty when the signer's certificate is absent or self-signed, so there is no
        // path to build.
        if (certificateChain.isEmpty()) {
            return null
        }

        return CertificateFactory.getInstance("X.509").generateCertPath(certificateChain)
    }

fun Store<X509CertificateHolder>.toJCAList(): List<X509Certificate> {
    val converter = JcaX509CertificateConverter()
    // This cast throws ClassCastException for any store that is not a CollectionStore.
    return (this as CollectionStore<X509CertificateHolder>).map(converter::getCertificate)
}

fun CertPath.validateChainsTo(acceptedRootCertificates: KeyStore,
                              customConstraints: CertSelector? = null,
                              now: Instant, offline: Boolean): PublicKey {

    val pkixParameters = PKIXParameters(acceptedRootCertificates).apply {
        date = Date.from(now)
        setTargetCertConstraints(customConstraints)
        // With revocation checking on, validation needs revocation data for each certificate and
        // fails without it.
        isRevocationEnabled = !offline
    }
    // Throws an exception if validation fails.
    val result = CertPathValidator.getInstance("PKIX").validate(this, pkixParameters) as PKIXCertPathValidatorResult
    // This is the key of the first certificate in the path, the signer's.
    return result.publicKey
}


/**
 * Get the canonical-form subject name from the certificate.
 *
 * @return The subject name.
 */
val CertPath.name: String
    get() {
        // The first certificate is the signer's; an empty path throws NoSuchElementException.
        return (this.certificates.first() as X509Certificate).subjectX500Principal.getName("CANONICAL")
    }
