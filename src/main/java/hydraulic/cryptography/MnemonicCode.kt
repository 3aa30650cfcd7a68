/*
 * Converts between entropy bytes and BIP39 words. fromBytes appends the leading bits of the
 * entropy's SHA-256 and cuts the bit string into 11-bit word indexes. toBytes reverses that and
 * rejects words whose checksum bits differ. The English list is read from a resource once, on the
 * first instance() call.
 */
package hydraulic.cryptography

/**
 * BIP39 mnemonic code with the standard English list of 2048 words: entropy of any multiple of 4 bytes becomes
 * words that carry a checksum, and back.
 */
class MnemonicCode private constructor(private val wordList: List<String>) {
    private val indexOfWord = wordList.withIndex().associate { (index, word) -> word to index }

    fun fromBytes(entropy: ByteArray): List<String> {
        require(entropy.isNotEmpty() && entropy.size % 4 == 0) { "Entropy must be a multiple of 4 bytes, was ${entropy.size}" }
        // One checksum bit per 4 bytes makes 33 bits for every 4 bytes, a whole number of 11-bit
        // words: 32 bytes give 256 + 8 = 264 bits, so 24 words.
        val bits = entropy.toBits() + sha256(entropy).toBits().take(entropy.size / 4)
        return bits.chunked(11) { wordList[it.toInt()] }
    }

    @Throws(MnemonicException::class)
    fun toBytes(words: List<String>): ByteArray {
        if (words.isEmpty() || words.size % 3 != 0)
            throw MnemonicException("The number of words must be a multiple of 3, was ${words.size}.")
        val bits = words.flatMap { word ->
            val index = indexOfWord[word] ?: throw MnemonicException("Unknown word: $word")
            (10 downTo 0).map { index shr it and 1 == 1 }
        }
        // Undoes that grouping: 24 words are 264 bits, of which the last 8 are checksum and the
        // first 256 are the entropy.
        val checksumLength = bits.size / 33
        val entropy = bits.dropLast(checksumLength).chunked(8) { it.toInt().toByte() }.toByteArray()
        if (sha256(entropy).toBits().take(checksumLength) != bits.takeLast(checksumLength))
            throw MnemonicException("The words have a wrong checksum.")
        return entropy
    }

    private fun ByteArray.toBits() = flatMap { byte -> (7 downTo 0).map { byte.toInt() shr it and 1 == 1 } }

    private fun List<Boolean>.toInt() = fold(0) { acc, bit -> acc * 2 + if (bit) 1 else 0 }

    companion object {
        private val english by lazy {
            MnemonicCode(MnemonicCode::class.java.getResourceAsStream("bip39-english.txt")!!.bufferedReader().readLines())
        }

        @JvmStatic
        fun instance(): MnemonicCode = english
    }
}

class MnemonicException(message: String) : Exception(message)
