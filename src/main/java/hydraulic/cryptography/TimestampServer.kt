package hydraulic.cryptography

import java.io.IOException
import java.net.URI
import java.net.URLConnection
import java.security.KeyStore
import java.security.SecureRandom
import java.util.Base64

import org.bouncycastle.asn1.ASN1Boolean
import org.bouncycastle.asn1.ASN1Integer
import org.bouncycastle.asn1.ASN1StreamParser
import org.bouncycastle.asn1.tsp.MessageImprint
import org.bouncycastle.asn1.tsp.TimeStampReq
import org.bouncycastle.asn1.tsp.TimeStampResp
import org.bouncycastle.tsp.TimeStampRequest
import org.bouncycastle.tsp.TimeStampResponse

/**
 * Client for an RFC 3161 timestamp server.
 *
 * If not null, the [mustBeSignedBy] parameter provides the trusted root CA identities, for example [TrustedCertificates].
 * User credentials in the [server] URI are sent as HTTP basic authentication.
 */
class TimestampServer(val server: URI, private val mustBeSignedBy: KeyStore?) {
    /**
     * Parsed once here, so every request from this instance reuses the same credentials.
     */
    private val username: String?
    private val password: String?
    private val random = SecureRandom()

    init {
        val userInfo = server.userInfo
        if (userInfo != null) {
            // The password runs from the first colon to the end and may hold colons of its own.
            val parts = userInfo.split(':', limit = 2)
            username = parts[0]
            password = parts.getOrNull(1)
        } else {
            username = null
            password = null
        }
    }

    /**
     * Create a [TimestampWithHash] using the provided [hash] and [nonce].
     *
     * If [nonce] isn't provided, a value will be generated using an internal [SecureRandom] instance.
     *
     * @param hash A SHA-256 hash, i.e. 32 bytes long.
     */
    @JvmOverloads
    fun timestamp(hash: ByteArray, nonce: Long = random.nextLong()): TimestampWithHash {
        require(hash.size == 32) {
            "The provided hash must be a SHA-256 hash i.e. 32 bytes long, you provided ${hash.size} bytes."
        }
        val messageImprint = MessageImprint(sha256oid, hash)
        // certReq is TRUE so the server embeds its certificate in the token;
        // TimestampWithHash.validate takes the signer certificate from that set.
        val tsQ = TimeStampReq(
            messageImprint,
            null,
            ASN1Integer(nonce),
            ASN1Boolean.TRUE,
            null
        )
        val httpResponseBytes = sendAndReceive(tsQ.encoded, username, password)
        val sequence = ASN1StreamParser(httpResponseBytes).readObject()

        val resp = TimeStampResp.getInstance(sequence)
        // A response with no failInfo passes straight through; the request check below still
        // applies.
        val response = checkForErrors(TimeStampResponse(resp))
        /*
         * verify the response using the original request
         */
        response.validate(TimeStampRequest(tsQ))
        // The returned hash is read back from the token, so it comes from the server's response
        // rather than from the argument.
        return TimestampWithHash.validate(response.timeStampToken.encoded, mustBeSignedBy, false)
    }

    private fun checkForErrors(tsr: TimeStampResponse): TimeStampResponse {
        val failInfo = tsr.failInfo ?: return tsr
        // failInfo holds failure flags, so any non-zero value is treated as a failure.
        val failCode = failInfo.intValue()
        if (failCode != 0) {
            throw IOException("Invalid TSA response from $server: code $failCode")
        }
        return tsr
    }

    /**
     * @param username can be null (if the server doesn't require authentication), else it must not be null
     * @param password required if username is not null, else ignored
     */
    private fun sendAndReceive(requestBytes: ByteArray, username: String?, password: String?): ByteArray {
        val httpConnection: URLConnection = server.toURL().openConnection()
        httpConnection.connectTimeout = 15 * 1000 // 15 seconds
        httpConnection.readTimeout = 15 * 1000
        httpConnection.doInput = true
        httpConnection.doOutput = true
        httpConnection.useCaches = false
        httpConnection.setRequestProperty("Content-Type", "application/timestamp-query")
        httpConnection.setRequestProperty("Content-Transfer-Encoding", "binary")
        httpConnection.setRequestProperty("Content-Length", requestBytes.size.toString())

        if (username != null) {
            // Fails with IllegalStateException if a username comes without a password.
            val authentication = "$username:${checkNotNull(password)}"
            val encoding = Base64.getEncoder()
            val encoded = encoding.encodeToString(authentication.toByteArray())
            httpConnection.setRequestProperty("Authorization", "Basic $encoded")
        }

        // The request body must be fully written and closed before inputStream is read, because
        // reading the response sends the request.
        httpConnection.outputStream.use { httpOutputStream -> httpOutputStream.write(requestBytes) }
        val httpResponseBytes = httpConnection.inputStream.use { it.readBytes() }
        val contentEncoding = httpConnection.contentEncoding
        // Some servers base64-encode the DER body and say so via Content-Encoding; any other value
        // is returned unchanged.
        return if (contentEncoding != null && contentEncoding.equals("base64", ignoreCase = true)) {
            Base64.getDecoder().decode(httpResponseBytes)
        } else {
            httpResponseBytes
        }
    }
}
