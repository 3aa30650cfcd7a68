package hydraulic.cryptography

import java.math.BigInteger
import java.security.KeyPair
import java.security.PublicKey
import java.security.cert.X509Certificate
import java.time.Instant
import java.time.ZoneOffset
import java.time.temporal.ChronoUnit
import java.util.Date
import java.util.EnumSet
import java.util.Random
import java.util.function.Supplier

import org.bouncycastle.asn1.ASN1ObjectIdentifier
import org.bouncycastle.asn1.oiw.OIWObjectIdentifiers
import org.bouncycastle.asn1.x500.X500Name
import org.bouncycastle.asn1.x509.AlgorithmIdentifier
import org.bouncycastle.asn1.x509.AuthorityKeyIdentifier
import org.bouncycastle.asn1.x509.BasicConstraints
import org.bouncycastle.asn1.x509.ExtendedKeyUsage
import org.bouncycastle.asn1.x509.Extension
import org.bouncycastle.asn1.x509.KeyPurposeId
import org.bouncycastle.asn1.x509.KeyUsage
import org.bouncycastle.asn1.x509.SubjectKeyIdentifier
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo
import org.bouncycastle.cert.X509ExtensionUtils
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder
import org.bouncycastle.operator.bc.BcDigestCalculatorProvider
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder

/**
 * Creates a self-signed X509 certificate and returns it as a [java.security.cert.X509Certificate] when [get] is called.
 *
 * The certificate is created lazily – multiple calls to [get] will always return the first certificate created.
 *
 * // Basic example
 * val cert = SelfSignedCertificate(keys).get()
 *
 * @param key The key pair to use for signing the certificate.
 * @param validityYears How many years this certificate should be valid.
 */
class SelfSignedCertificate(private val key: KeyPair, validityYears: Long = 2) : Supplier<X509Certificate> {

    /**
     * Extended key usage flags and their OIDs.
     */
    enum class ExtendedKeyUsageFlag(val oid: String) {
        ANY(KeyPurposeId.anyExtendedKeyUsage.id),
        SERVER_AUTH(KeyPurposeId.id_kp_serverAuth.id),
        CLIENT_AUTH(KeyPurposeId.id_kp_clientAuth.id),
        CODE_SIGNING(KeyPurposeId.id_kp_codeSigning.id),
        EMAIL_PROTECTION(KeyPurposeId.id_kp_emailProtection.id),
        IPSEC_END_SYSTEM(KeyPurposeId.id_kp_ipsecEndSystem.id),
        IPSEC_TUNNEL(KeyPurposeId.id_kp_ipsecTunnel.id),
        IPSEC_USER(KeyPurposeId.id_kp_ipsecUser.id),
        TIME_STAMPING(KeyPurposeId.id_kp_timeStamping.id),
        OCSP_SIGNING(KeyPurposeId.id_kp_OCSPSigning.id),
        DVCS(KeyPurposeId.id_kp_dvcs.id),
        SBGP_CERT_AASERVER_AUTH(KeyPurposeId.id_kp_sbgpCertAAServerAuth.id),
        SCVP_SERVER(KeyPurposeId.id_kp_scvpServer.id),
        SCVP_RESPONDER(KeyPurposeId.id_kp_scvp_responder.id),
        SCVP_CLIENT(KeyPurposeId.id_kp_scvpClient.id),

        EAP_OVER_PPP(KeyPurposeId.id_kp_eapOverPPP.id),
        EAP_OVER_LAN(KeyPurposeId.id_kp_eapOverLAN.id),
        IPSEC_IKE(KeyPurposeId.id_kp_ipsecIKE.id),
        CAPWAP_AC(KeyPurposeId.id_kp_capwapAC.id),
        CAPWAP_WTP(KeyPurposeId.id_kp_capwapWTP.id),
        SMARTCARD_LOGON(KeyPurposeId.id_kp_smartcardlogon.id)
    }

    /**
     * The available key usages.
     *
     * NOTE: This enum class is very specific to this implementation and doesn't use the same naming conventions as [KeyUsage].
     */
    enum class KeyUsageFlag(internal val bit: Int) {
        /**
         * Each value is a single KeyUsage bit mask, so flags can be combined with OR.
         */
        DIGITAL_SIGNATURE(KeyUsage.digitalSignature),
        NON_REPUDIATION(KeyUsage.nonRepudiation),
        KEY_ENCIPHERMENT(KeyUsage.keyEncipherment),
        DATA_ENCIPHERMENT(KeyUsage.dataEncipherment),
        KEY_AGREEMENT(KeyUsage.keyAgreement),
        KEY_CERT_SIGN(KeyUsage.keyCertSign),
        CRL_SIGN(KeyUsage.cRLSign),
        ENCIPHER_ONLY(KeyUsage.encipherOnly),
        DECIPHER_ONLY(KeyUsage.decipherOnly),
    }

    /**
     * The date and time from which this certificate is valid.
     */
    var validFromTime = Instant.parse("2022-01-01T00:00:00.00Z")

    /**
     * The date and time this certificate expires and is no longer valid.
     */
    var expiryTime = validFromTime.atOffset(ZoneOffset.UTC).plus(validityYears, ChronoUnit.YEARS).toInstant()

    /**
     * The name of the algorithm used for this certificate.
     *
     * This does not need to be configured, as it will always default to the correct algorithm based on the supplied key
     */
    var algorithmName = when (key.private.algorithm) {
        "RSA" -> "SHA256withRSA"
        "EC" -> "SHA256withECDSA"
        else -> throw IllegalArgumentException("The private key algorithm must be RSA or EC, was ${key.private.algorithm}")
    }

    /**
     * The distinguished subject name for this certificate.
     */
    var name = "CN=Test Certificate, O=Test Organization"

    /**
     * A set of [KeyUsageFlag] instances describing key usage for this certificate.
     *
     * Defaults to KEY_CERT_SIGN, DIGITAL_SIGNATURE, KEY_ENCIPHERMENT, DATA_ENCIPHERMENT, and CRL_SIGN
     */
    var keyUsages = EnumSet.of(
        KeyUsageFlag.KEY_CERT_SIGN,
        KeyUsageFlag.DIGITAL_SIGNATURE,
        KeyUsageFlag.KEY_ENCIPHERMENT,
        KeyUsageFlag.DATA_ENCIPHERMENT,
        KeyUsageFlag.CRL_SIGN
    )

    /**
     * The OIDs of the different roles that this certificate should be used for.
     *
     * You can setup or change them using:
     *
     *     extendedKeyUsageFlags += ExtendedKeyUsageFlag.SERVER_AUTH.oid
     *
     * Defaults to ANY
     */
    val extendedKeyUsageFlags: MutableSet<String> = mutableSetOf(ExtendedKeyUsageFlag.ANY.oid)

    /**
     * The serial number of this certificate. A random one is used when not set.
     */
    var serialNumber: BigInteger? = null

    /**
     * Whether or not the certificate should be signed as a certificate authority.
     */
    var signAsCertificateAuthority = true


    /**
     * Built once, on the first get(). Any property changed after that is ignored. If building
     * throws, nothing is cached and the next get() tries again with the current property values.
     */
    private val value: X509Certificate by lazy {
        // expiryTime was fixed when the object was built, from the default start time. Setting
        // validFromTime on its own does not move the expiry, so set both.
        val validFrom = Date.from(validFromTime)
        val validTo = Date.from(expiryTime)
        val signatureAlgorithm = JcaContentSignerBuilder(algorithmName).build(key.private)

        // A name that X500Name cannot parse is rethrown with the rejected text and the original
        // cause attached.
        val nameForCert = try {
            X500Name(name)
        } catch (exception: Exception) {
            throw InvalidX500Name(name, exception)
        }

        // The same name is passed as issuer and subject, which is what makes the certificate
        // self-signed. When serialNumber is null, a fresh non-negative 64-bit random value (0 to
        // 2^64 - 1) is drawn at build time.
        val certificateBuilder = JcaX509v3CertificateBuilder(
            nameForCert,
            serialNumber ?: BigInteger(64, Random()),
            validFrom,
            validTo,
            nameForCert,
            key.public
        )

        // Both key identifiers hash the same public key, so the authority key id matches the
        // subject key id. Path builders can then match this certificate as its own issuer.
        certificateBuilder.addExtension(Extension.subjectKeyIdentifier, false, createSubjectKeyId(key.public))
        certificateBuilder.addExtension(Extension.authorityKeyIdentifier, false, createAuthorityKeyId(key.public))
        // Marked critical, so a verifier that cannot process it must reject the certificate.
        certificateBuilder.addExtension(Extension.basicConstraints, true, BasicConstraints(signAsCertificateAuthority))

        // Set up extensions
        val bits = keyUsages.fold(0) { acc, flag -> acc or flag.bit }
        // Flags are OR-ed into one bit string. The default set gives 128 + 32 + 16 + 4 + 2 = 182
        // (0xB6). An empty set still adds the extension, with value 0.
        certificateBuilder.addExtension(Extension.keyUsage, true, KeyUsage(bits))

        // With no OIDs, the extended key usage extension is left out entirely rather than added
        // empty. Each string must be a dotted OID, or ASN1ObjectIdentifier throws.
        if (extendedKeyUsageFlags.isNotEmpty()) {
            val purposes = extendedKeyUsageFlags.map { KeyPurposeId.getInstance(ASN1ObjectIdentifier(it)) }.toTypedArray()
            certificateBuilder.addExtension(Extension.extendedKeyUsage, true, ExtendedKeyUsage(purposes))
        }

        JcaX509CertificateConverter().getCertificate(certificateBuilder.build(signatureAlgorithm))
    }

    /**
     * Every call returns the same certificate instance.
     */
    override fun get(): X509Certificate = value

    /**
     * The subject key id is the SHA-1 digest of the public key, computed by Bouncy Castle's
     * X509ExtensionUtils.
     */
    private fun createSubjectKeyId(publicKey: PublicKey): SubjectKeyIdentifier {
        val publicKeyInfo = SubjectPublicKeyInfo.getInstance(publicKey.encoded)
        val digCalculatorProvider = BcDigestCalculatorProvider()
        val digestCalculator = digCalculatorProvider.get(AlgorithmIdentifier(OIWObjectIdentifiers.idSHA1))
        val x509ExtensionUtils = X509ExtensionUtils(digestCalculator)

        return x509ExtensionUtils.createSubjectKeyIdentifier(publicKeyInfo)
    }

    /**
     * Uses the same SHA-1 digest as createSubjectKeyId, so the two identifiers stay equal.
     */
    private fun createAuthorityKeyId(publicKey: PublicKey): AuthorityKeyIdentifier {
        val publicKeyInfo = SubjectPublicKeyInfo.getInstance(publicKey.encoded)
        val digCalculatorProvider = BcDigestCalculatorProvider()
        val digestCalculator = digCalculatorProvider.get(AlgorithmIdentifier(OIWObjectIdentifiers.idSHA1))
        val x509ExtensionUtils = X509ExtensionUtils(digestCalculator)

        return x509ExtensionUtils.createAuthorityKeyIdentifier(publicKeyInfo)
    }
}
