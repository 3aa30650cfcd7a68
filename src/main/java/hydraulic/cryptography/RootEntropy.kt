package hydraulic.cryptography

import com.github.javakeyring.BackendNotSupportedException
import com.github.javakeyring.Keyring
import com.github.javakeyring.PasswordAccessException
import com.github.javakeyring.PasswordNotFoundException
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.SecureRandom
import java.time.Clock
import java.time.OffsetDateTime
import java.time.temporal.ChronoUnit
import java.util.HexFormat
import java.util.LinkedList
import javax.crypto.AEADBadTagException
import javax.crypto.Cipher
import javax.crypto.SecretKey
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.PBEKeySpec
import javax.crypto.spec.SecretKeySpec
import org.tinylog.kotlin.Logger

/**
 * Private entropy and its creation date, from which deterministic
 * key pairs are derived using [deriveKeyPairFromRoot]. The string
 * form produced by [toWords] can be read back with [Companion.parse].
 */
class RootEntropy(
	val privateEntropy: ByteArray,
	val creationDate: OffsetDateTime,
) {

	companion object {

		const val KEYRING_PREFIX = "keyring:"

		private val gcmParameterSpec = GCMParameterSpec(96, ByteArray(12)) // fixed all-zero nonce
		private val keyring by lazy {
			try {
				Keyring.create()
			} catch (e: BackendNotSupportedException) {
				Logger.error(e)
				throw NoUsableKeyringException()
			}
		}

		fun create(
			clock: Clock = Clock.systemDefaultZone(),
		): RootEntropy = RootEntropy(
			ByteArray(32).also {
				SecureRandom().nextBytes(it)
			},
			OffsetDateTime.now(clock).truncatedTo(ChronoUnit.SECONDS),
		)

		/**
		 * Parse a string of private entropy in mnemonic or hexadecimal form, and a timestamp separated by a forward slash.
		 * Throws if the input string is invalid.
		 */
		fun parseWithoutDecryption(
			string: String,
			hasPassphrase: Boolean,
		): Pair<ByteArray, OffsetDateTime> {
			val split = string.trim().split('/')
			if (split.size != 2) {
				throw FormatException("A root key should be a string consisting of words followed by a timestamp," +
						" separated by a forward slash. Was '${string.trim()}'")
			}
			val (entropyField, dateField) = split
			val encryptedPrivateEntropy = if (entropyField.contains(' ')) {
				try {
					MnemonicCode.instance().toBytes(entropyField.split(' ', '\n')
						.filter { it.isNotBlank() }
						.map { it.trim() })
				} catch (e: MnemonicException) {
					throw FormatException("The root signing key has a bad mnemonic code format.", e)
				}
			} else {
				try {
					HexFormat.of().parseHex(entropyField)
				} catch (e: IllegalArgumentException) {
					throw FormatException("The root signing key has a bad hex format.", e)
				}
			}
			when (encryptedPrivateEntropy.size) {
				32 -> { /* plain entropy */ }
				44 -> if (!hasPassphrase) throw CryptographicFiles.PasswordRequiredException()
				else -> throw FormatException("The root signing key has the wrong number of words.")
			}
			return encryptedPrivateEntropy to
					OffsetDateTime.parse(dateField).truncatedTo(ChronoUnit.SECONDS)
		}

		/**
		 * Parse a string of private entropy in mnemonic or hexadecimal form, and a timestamp separated by a forward slash,
		 * decrypting the entropy when a passphrase is given.
		 * Throws if the input string is invalid or the passphrase is wrong.
		 */
		fun parse(
			string: String,
			passphrase: String?,
			salt: String,
		): RootEntropy {
			val (privateEntropyEncrypted, created) = parseWithoutDecryption(string, passphrase != null)
			if (passphrase == null) {
				return RootEntropy(privateEntropyEncrypted, created)
			}
			val key = passphraseToAESKey(passphrase, salt)
			val aes = Cipher.getInstance("AES/GCM/NoPadding")
			aes.init(Cipher.DECRYPT_MODE, key, gcmParameterSpec)
			return try {
				RootEntropy(
					aes.doFinal(privateEntropyEncrypted),
					created,
				)
			} catch (_: AEADBadTagException) {
				throw CryptographicFiles.WrongPasswordException()
			}
		}

		/**
		 * Works with either a keyring definition string or a string containing the entropy.
		 * The passphrase and salt are only used for the latter.
		 */
		fun readFrom(
			definition: String,
			passphrase: String?,
			salt: String,
		): RootEntropy =
			if (definition.startsWith(KEYRING_PREFIX)) {
				val (domain, account) = getKeychainDomainAndAccount(definition)
				parse(
					try {
						keyring.getPassword(domain, account)
					} catch (e: PasswordNotFoundException) {
						throw NoSuchKeyringItemException(domain, account)
					} catch (e: PasswordAccessException) {
						throw CannotAccessKeyringItem(e)
					},
					null,
					"", // salt does not matter for this
				)
			} else {
				parse(
					definition,
					passphrase,
					salt,
				)
			}

		private fun getKeychainDomainAndAccount(d: String) =
			d.removePrefix(KEYRING_PREFIX)
				.split('|')
				.let {
					require(it.size == 2) {
						"Syntactically invalid root entropy definition: $d"
					}
					it[0] to it[1]
				}

		private fun passphraseToAESKey(password: String, salt: String): SecretKey =
			SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
				.generateSecret(
					PBEKeySpec(
						password.toCharArray(),
						salt.toByteArray(),
						10000,
						256
					)
				)
				.encoded.let { SecretKeySpec(it, "AES") }
	}

	/**
	 * Throws if the private entropy is shorter than 32 bytes.
	 */
	fun deriveKeyPairFromRoot(
		spec: DeterministicKeySpec
	): KeyPair {
		require(privateEntropy.size >= 32)
		return DerivationCache.deriveOrReturnKeyPairFromRoot(this, spec)
	}

	class FormatException(
		message: String,
		cause: Throwable? = null,
	) : Exception(message, cause)

	/**
	 * The derived key space and all resulting key pairs should be assumed
	 * uniquely identified by the combination of values returned by these methods.
	 */
	interface DeterministicKeySpec {
		val keySize: Int
		val algorithm: String
		val keyName: String
	}

	/**
	 * Remembers every key pair derived so far, keyed by the entropy and
	 * the key spec, so each pair is generated only once.
	 */
	private object DerivationCache {

		private val cachedKeys =
			LinkedList<Triple<RootEntropy, DeterministicKeySpec, KeyPair>>()

		@Synchronized
		fun deriveOrReturnKeyPairFromRoot(
			from: RootEntropy,
			spec: DeterministicKeySpec,
		): KeyPair {
			val existing = cachedKeys.find { (a, b) -> a == from && b == spec }?.third
			if (existing != null) {
				return existing
			}
			return KeyPairGenerator.getInstance(spec.algorithm).apply {
				initialize(
					spec.keySize,
					DeterministicPRNG.create(from.privateEntropy, spec.keyName)
				)
			}.let {
				val keyPair = it.genKeyPair()
				cachedKeys.add(Triple(from, spec, keyPair))
				keyPair
			}
		}
	}

	/**
	 * Renders the entropy as mnemonic words, encrypted when a passphrase
	 * is given, followed by a slash and the creation timestamp.
	 */
	fun toWords(
		passphrase: String?,
		salt: String,
	): String {
		val truncated = creationDate.toInstant().truncatedTo(ChronoUnit.SECONDS)
		val entropy = if (passphrase == null) privateEntropy else {
			val key = passphraseToAESKey(passphrase, salt)
			val aes = Cipher.getInstance("AES/GCM/NoPadding")
			aes.init(Cipher.ENCRYPT_MODE, key, gcmParameterSpec)
			aes.doFinal(privateEntropy)
		}
		val mnemonic = MnemonicCode.instance().fromBytes(
			entropy
		).joinToString(" ")
		return "$mnemonic/$truncated"
	}

	fun writeToKeychain(definition: String) {
		require(definition.startsWith(KEYRING_PREFIX))
		val (domain, account) = getKeychainDomainAndAccount(definition)
		keyring.setPassword(domain, account, toWords(
			passphrase = null,
			salt = "", // salt does not matter for this
		))
	}

	override fun toString(): String {
		return "${HexFormat.of().formatHex(privateEntropy)}/${
			creationDate.toInstant()
				.truncatedTo(ChronoUnit.SECONDS)
		}"
	}

	override fun equals(other: Any?): Boolean {
		if (this === other) return true
		if (javaClass != other?.javaClass) return false

		other as RootEntropy

		if (!privateEntropy.contentEquals(other.privateEntropy)) return false
		return creationDate == other.creationDate
	}

	override fun hashCode(): Int {
		var result = privateEntropy.contentHashCode()
		result = 31 * result + creationDate.hashCode()
		return result
	}
}
