/*
 * Stand-in RFC 3161 timestamp authority, for tests and tries only: no public authority can be reached here.
 * At start it makes its own root CA and an RSA timestamp certificate issued by it, then listens on 127.0.0.1:
 * a POSTed timestamp query gets a token from Bouncy Castle's generator, and /crl serves the root's (empty) CRL.
 * Given a user and a password, it refuses requests without that basic authentication (HTTP 401).
 * Started by hand, see the README: it prints its URL and root certificate.
 */
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import hydraulic.cryptography.DelimitedBase64
import java.math.BigInteger
import java.net.InetSocketAddress
import java.net.URI
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.PrivateKey
import java.security.PublicKey
import java.security.cert.X509Certificate
import java.util.Base64
import java.util.Date
import javax.security.auth.x500.X500Principal
import org.bouncycastle.asn1.ASN1ObjectIdentifier
import org.bouncycastle.asn1.oiw.OIWObjectIdentifiers
import org.bouncycastle.asn1.x509.AlgorithmIdentifier
import org.bouncycastle.asn1.x509.BasicConstraints
import org.bouncycastle.asn1.x509.CRLDistPoint
import org.bouncycastle.asn1.x509.DistributionPoint
import org.bouncycastle.asn1.x509.DistributionPointName
import org.bouncycastle.asn1.x509.ExtendedKeyUsage
import org.bouncycastle.asn1.x509.Extension
import org.bouncycastle.asn1.x509.GeneralName
import org.bouncycastle.asn1.x509.GeneralNames
import org.bouncycastle.asn1.x509.KeyPurposeId
import org.bouncycastle.asn1.x509.KeyUsage
import org.bouncycastle.cert.jcajce.JcaCertStore
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter
import org.bouncycastle.cert.jcajce.JcaX509ExtensionUtils
import org.bouncycastle.cert.jcajce.JcaX509v2CRLBuilder
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoGeneratorBuilder
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder
import org.bouncycastle.tsp.TSPAlgorithms
import org.bouncycastle.tsp.TimeStampRequest
import org.bouncycastle.tsp.TimeStampResponseGenerator
import org.bouncycastle.tsp.TimeStampTokenGenerator

fun rsaKeys(): KeyPair = KeyPairGenerator.getInstance("RSA").apply { initialize(2048) }.genKeyPair()

fun keyStoreOf(vararg certificates: X509Certificate): KeyStore = KeyStore.getInstance("PKCS12").apply {
    load(null, null)
    certificates.forEach { setCertificateEntry(it.subjectX500Principal.name, it) }
}

/** A certificate for [publicKey], valid for a day either side of now, issued by [issuerKey] (self-signed when [issuer] is null). */
fun issueCertificate(
    subject: String, publicKey: PublicKey, issuer: X509Certificate?, issuerKey: PrivateKey,
    extensions: JcaX509v3CertificateBuilder.() -> Unit = {},
): X509Certificate {
    val now = System.currentTimeMillis()
    val utils = JcaX509ExtensionUtils()
    val builder = JcaX509v3CertificateBuilder(
        issuer?.subjectX500Principal ?: X500Principal(subject), BigInteger.valueOf(now),
        Date(now - 86_400_000), Date(now + 86_400_000), X500Principal(subject), publicKey
    ).apply {
        addExtension(Extension.subjectKeyIdentifier, false, utils.createSubjectKeyIdentifier(publicKey))
        addExtension(Extension.authorityKeyIdentifier, false, utils.createAuthorityKeyIdentifier(issuer?.publicKey ?: publicKey))
        addExtension(Extension.basicConstraints, true, BasicConstraints(issuer == null))
        if (issuer == null) addExtension(Extension.keyUsage, true, KeyUsage(KeyUsage.keyCertSign or KeyUsage.cRLSign))
        extensions()
    }
    return JcaX509CertificateConverter().getCertificate(builder.build(JcaContentSignerBuilder("SHA256withRSA").build(issuerKey)))
}

class StandInTimestampAuthority(port: Int = 0, user: String? = null, password: String? = null) : AutoCloseable {
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
    private val credentials = user?.let { "Basic " + Base64.getEncoder().encodeToString("$user:$password".toByteArray()) }
    private var serial = 0L
    private val rootKeys = rsaKeys()
    private val keys = rsaKeys()
    val url = URI("http://127.0.0.1:${server.address.port}/")
    val rootCertificate = issueCertificate("CN=Stand-in Root CA, O=Stand-in", rootKeys.public, null, rootKeys.private)
    val certificate = issueCertificate("CN=Stand-in Timestamp Authority, O=Stand-in", keys.public, rootCertificate, rootKeys.private) {
        addExtension(Extension.extendedKeyUsage, true, ExtendedKeyUsage(KeyPurposeId.id_kp_timeStamping))
        val crl = GeneralNames(GeneralName(GeneralName.uniformResourceIdentifier, url.resolve("/crl").toString()))
        addExtension(Extension.cRLDistributionPoints, false, CRLDistPoint(arrayOf(DistributionPoint(DistributionPointName(crl), null, null))))
    }

    /** A KeyStore holding the root certificate, to pass as the accepted roots. */
    val roots = keyStoreOf(rootCertificate)

    private val tokens = TimeStampTokenGenerator(
        JcaSimpleSignerInfoGeneratorBuilder().build("SHA256withRSA", keys.private, certificate),
        JcaDigestCalculatorProviderBuilder().build().get(AlgorithmIdentifier(OIWObjectIdentifiers.idSHA1)),
        ASN1ObjectIdentifier("1.3.6.1.4.1.99999.1")
    ).apply { addCertificates(JcaCertStore(listOf(certificate))) }

    init {
        server.createContext("/") { exchange ->
            if (credentials != null && exchange.requestHeaders.getFirst("Authorization") != credentials)
                // The 401 reply carries no WWW-Authenticate header, which HTTP requires with a
                // 401, so clients must send the credentials unprompted.
                return@createContext exchange.reply(401, "text/plain", "Unauthorized".toByteArray())
            // Any path but /crl lands here, and neither the HTTP method nor the Content-Type is
            // checked, unlike the RFC 3161 HTTP transport, which uses a POST with
            // application/timestamp-query; an unparsable body throws inside the handler instead of
            // getting a TSA error reply.
            val request = TimeStampRequest(exchange.requestBody.readBytes())
            // The serial starts again at 1 for each new instance, so tokens from two runs can
            // share serial numbers.
            val response = synchronized(tokens) {
                TimeStampResponseGenerator(tokens, TSPAlgorithms.ALLOWED).generate(request, BigInteger.valueOf(++serial), Date())
            }
            exchange.reply(200, "application/timestamp-reply", response.encoded)
        }
        server.createContext("/crl") { exchange ->
            val now = Date()
            // A new CRL is built on each fetch, with thisUpdate set to now and nextUpdate an hour
            // later.
            val crl = JcaX509v2CRLBuilder(rootCertificate, now)
                .setNextUpdate(Date(now.time + 3_600_000))
                .build(JcaContentSignerBuilder("SHA256withRSA").build(rootKeys.private))
            exchange.reply(200, "application/pkix-crl", crl.encoded)
        }
        server.start()
    }

    private fun HttpExchange.reply(status: Int, contentType: String, body: ByteArray) {
        responseHeaders.add("Content-Type", contentType)
        sendResponseHeaders(status, body.size.toLong())
        responseBody.use { it.write(body) }
    }

    override fun close() = server.stop(0)
}

/** Arguments: port, user, password (all optional). */
fun main(args: Array<String>) {
    val authority = StandInTimestampAuthority(args.getOrNull(0)?.toInt() ?: 0, args.getOrNull(1), args.getOrNull(2))
    println("Stand-in timestamp authority at ${authority.url}, with this root certificate:")
    print(DelimitedBase64("CERTIFICATE", authority.rootCertificate.encoded).toASCII())
}
