/*
 * Top-level helpers that hash a byte range, or a buffer's remaining bytes, with SHA-1, SHA-256 or
 * SHA-512 and return the digest. Java callers see them as static methods of HashShortcuts.
 */
@file:JvmName("HashShortcuts")

package hydraulic.cryptography

import java.nio.ByteBuffer
import java.security.MessageDigest
import kotlin.jvm.JvmOverloads

@JvmOverloads
public fun sha1(bytes: ByteArray, offset: Int = 0, len: Int = bytes.size, md: MessageDigest = MessageDigest.getInstance("SHA-1")): ByteArray {
    // digest() resets the MessageDigest afterwards, so an instance passed in by the caller can be
    // reused for the next call.
    md.update(bytes, offset, len)
    return md.digest()
}

@JvmOverloads
public fun sha256(bytes: ByteArray, offset: Int = 0, len: Int = bytes.size, md: MessageDigest = MessageDigest.getInstance("SHA-256")): ByteArray {
    md.update(bytes, offset, len)
    return md.digest()
}

@JvmOverloads
public fun sha256(bytes: ByteBuffer, messageDigest: MessageDigest = MessageDigest.getInstance("SHA-256")): ByteArray {
    require(messageDigest.algorithm == "SHA-256")
    // Consumes the bytes from the buffer's position up to its limit, leaving the position equal to
    // the limit.
    messageDigest.update(bytes)
    return messageDigest.digest()
}

@JvmOverloads
public fun sha512(bytes: ByteArray, offset: Int = 0, len: Int = bytes.size, md: MessageDigest = MessageDigest.getInstance("SHA-512")): ByteArray {
    md.update(bytes, offset, len)
    return md.digest()
}

@JvmOverloads
public fun sha512(bytes: ByteBuffer, messageDigest: MessageDigest = MessageDigest.getInstance("SHA-512")): ByteArray {
    require(messageDigest.algorithm == "SHA-512")
    messageDigest.update(bytes)
    return messageDigest.digest()
}
