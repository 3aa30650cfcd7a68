/*
 * Checks the armored Base64 block codec and the hash shortcuts. Blocks keep their type, headers
 * and data through a round trip, and each hash gives the known digest of "abc" in its array, slice
 * and ByteBuffer forms.
 */
package hydraulic.cryptography

import java.io.StringReader
import java.nio.ByteBuffer
import java.security.MessageDigest
import java.util.HexFormat
import org.junit.jupiter.api.Assertions.assertArrayEquals
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

class EncodingTest {
    @Test
    fun `delimited Base64 blocks round trip with their type and headers`() {
        val ascii = DelimitedBase64("MESSAGE", byteArrayOf(1, 2, 3), mapOf("Comment" to "hello")).toASCII()
        // Two blocks written back to back parse as two separate blocks.
        val blocks = DelimitedBase64.fromASCII(ascii + ascii).toList()
        assertEquals(2, blocks.size)
        val block = DelimitedBase64.fromASCII(StringReader(ascii)).single()
        assertEquals("MESSAGE", block.type)
        assertEquals(mapOf("Comment" to "hello"), block.headers)
        assertArrayEquals(byteArrayOf(1, 2, 3), block.data)
        // Text between the delimiters that is not Base64 is refused; toList makes every block be
        // read inside assertThrows.
        assertThrows<IllegalArgumentException> { DelimitedBase64.fromASCII("-----BEGIN X-----\n!!!!\n-----END X-----\n").toList() }
    }

    @Test
    fun `hash shortcuts give known digests`() {
        val abc = "abc".toByteArray()
        val hex = HexFormat.of()
        assertEquals("a9993e364706816aba3e25717850c26c9cd0d89d", hex.formatHex(sha1(abc)))
        assertEquals("ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad", hex.formatHex(sha256(abc)))
        assertEquals("ddaf35a193617abacc417349ae20413112e6fa4e89a97ea20a9eeee64b55d39a2192992a274fc1a836ba3c23a3feebbd454d4423643ce80e2a9ac94fa54ca49f", hex.formatHex(sha512(abc)))
        val padded = "xabcx".toByteArray()
        // The offset and length overloads hash bytes 1 to 3 of "xabcx", which spell "abc".
        assertArrayEquals(sha1(abc), sha1(padded, 1, 3))
        assertArrayEquals(sha256(abc), sha256(padded, 1, 3))
        assertArrayEquals(sha512(abc), sha512(padded, 1, 3))
        assertArrayEquals(sha256(abc), sha256(ByteBuffer.wrap(abc)))
        assertArrayEquals(sha512(abc), sha512(ByteBuffer.wrap(abc)))
        // A digest object of the wrong algorithm is refused.
        assertThrows<IllegalArgumentException> { sha256(ByteBuffer.wrap(abc), MessageDigest.getInstance("SHA-512")) }
        assertThrows<IllegalArgumentException> { sha512(ByteBuffer.wrap(abc), MessageDigest.getInstance("SHA-256")) }
    }
}
