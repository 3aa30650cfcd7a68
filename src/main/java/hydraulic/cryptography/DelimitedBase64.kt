/*
 * Converts between PEM-style armored text blocks and in-memory objects that hold a type label,
 * decoded bytes and headers. Parsing wraps Bouncy Castle's PemReader in a lazy sequence that
 * yields one object per block until the input runs out. toASCII writes a single object back out
 * through PemWriter.
 */
package hydraulic.cryptography

import java.io.IOException
import java.io.LineNumberReader
import java.io.Reader
import java.io.StringReader
import java.io.StringWriter
import org.bouncycastle.util.encoders.DecoderException
import org.bouncycastle.util.io.pem.PemHeader
import org.bouncycastle.util.io.pem.PemObject
import org.bouncycastle.util.io.pem.PemReader
import org.bouncycastle.util.io.pem.PemWriter

public class DelimitedBase64 @JvmOverloads constructor(public val type: String, public val data: ByteArray, public val headers: Map<String, String> = mapOf()) {
    public companion object {
        public fun fromASCII(ascii: String): Iterable<DelimitedBase64> {
            return DelimitedBase64.fromASCII(StringReader(ascii))
        }

        @JvmStatic
        public fun fromASCII(reader: Reader): Iterable<DelimitedBase64> {
            val lineNumbers = LineNumberReader(reader)
            val pemReader = PemReader(lineNumbers)
            // The sequence is lazy and shares one reader, so parse errors surface only during
            // iteration, and a second iteration resumes where the first stopped instead of
            // starting over.
            return sequence {
                while (true) {
                    val pemObj = try {
                        pemReader.readPemObject()
                    } catch (e: DecoderException) {
                        // The line number comes from the LineNumberReader beneath PemReader, so
                        // the message points near where decoding failed.
                        throw IllegalArgumentException("Failed to parse PEM file at line ${lineNumbers.lineNumber}", e)
                    } catch (e: IOException) {
                        throw IllegalArgumentException("Failed to parse PEM file at line ${lineNumbers.lineNumber}", e)
                    }
                    // Null means no further block was found, which ends the sequence.
                    if (pemObj == null) {
                        break
                    }
                    val type = pemObj.type
                    val data = pemObj.content
                    // The PEM headers list is untyped, so each entry is cast to PemHeader.
                    val headers = pemObj.headers.associate {
                        val header = it as PemHeader
                        header.name to header.value
                    }
                    yield(DelimitedBase64(type, data, headers))
                }
            }.asIterable()
        }
    }

    public fun toASCII(): String {
        val block = StringWriter()
        PemWriter(block).use {
            // The type is upper-cased, so an object of type "certificate" is written between BEGIN
            // CERTIFICATE and END CERTIFICATE lines.
            it.writeObject(PemObject(type.uppercase(), headers.map { PemHeader(it.key, it.value) }, data))
        }
        return block.toString()
    }
}
