/*
 * Turns an existing ECDSA Java key pair into an OpenPGP key, builds a self-signed key ring from it
 * once in the constructor, and exposes the armored public key, the encoded secret key ring and the
 * key ID. The signing methods reuse the same private key and hash with SHA-256. Each call builds
 * its own signature generator. The signer user ID comes from the first user ID of the stored ring.
 * `clearSign` yields clear-signed text, and `createDetachedSignature` yields an armored signature
 * over raw bytes.
 */
package hydraulic.cryptography

import java.io.ByteArrayOutputStream
import java.security.KeyPair
import java.time.Instant
import java.util.Date
import org.bouncycastle.bcpg.ArmoredOutputStream
import org.bouncycastle.bcpg.BCPGOutputStream
import org.bouncycastle.bcpg.HashAlgorithmTags
import org.bouncycastle.bcpg.PublicKeyAlgorithmTags
import org.bouncycastle.bcpg.sig.KeyFlags
import org.bouncycastle.jce.provider.BouncyCastleProvider
import org.bouncycastle.openpgp.PGPKeyPair
import org.bouncycastle.openpgp.PGPKeyRingGenerator
import org.bouncycastle.openpgp.PGPSecretKeyRing
import org.bouncycastle.openpgp.PGPSignature
import org.bouncycastle.openpgp.PGPSignatureGenerator
import org.bouncycastle.openpgp.PGPSignatureSubpacketGenerator
import org.bouncycastle.openpgp.operator.PGPDigestCalculator
import org.bouncycastle.openpgp.operator.bc.BcPGPContentSignerBuilder
import org.bouncycastle.openpgp.operator.bc.BcPGPDigestCalculatorProvider
import org.bouncycastle.openpgp.operator.jcajce.JcaPGPContentSignerBuilder
import org.bouncycastle.openpgp.operator.jcajce.JcaPGPKeyPair

class PGPClearSigner
  (
  keyPair: KeyPair,
  keyGenDate: Instant,
  ownerEmailAddress: String,
  ) {
  // The creation date is part of the OpenPGP key data, so the same key pair with a different
  // keyGenDate gives a different key ID and fingerprint.
  private val pgpKey: PGPKeyPair =
    JcaPGPKeyPair(
      PublicKeyAlgorithmTags.ECDSA, keyPair, Date.from(keyGenDate)
    )
  private val keyRingForExport: PGPSecretKeyRing
  val publicKeyText: String

  init {
    val sha256digestCalculator: PGPDigestCalculator =
      BcPGPDigestCalculatorProvider().get(HashAlgorithmTags.SHA256)

    val hashedPacketsGenerator = PGPSignatureSubpacketGenerator().also {
      // Signing data is what both signing methods need. Certifying lets the key sign its own user
      // ID.
      it.setKeyFlags(false, KeyFlags.SIGN_DATA or KeyFlags.CERTIFY_OTHER)
      it.setPreferredHashAlgorithms(
        false, intArrayOf(HashAlgorithmTags.SHA256, HashAlgorithmTags.SHA512)
      )
      it.addSignerUserID(false, ownerEmailAddress)
      it.setSignatureCreationTime(false, Date.from(keyGenDate))
    }

    // The random source for the self-signature is created from the encoded private key and a text
    // naming the owner and date.
    val pgpContentSignerBuilder = BcPGPContentSignerBuilder(
      pgpKey.publicKey.algorithm,
      HashAlgorithmTags.SHA256
    ).setSecureRandom(
      DeterministicPRNG.create(
        keyPair.private.encoded,
        "PGP self signed cert for $ownerEmailAddress on $keyGenDate"
      )
    )

    val pgpKeyRingGenerator = PGPKeyRingGenerator(
      PublicKeyAlgorithmTags.ECDSA,
      pgpKey,
      ownerEmailAddress,
      sha256digestCalculator,
      hashedPacketsGenerator.generate(),
      null,
      pgpContentSignerBuilder,
      null
    )

    val publicKeyRing =
      pgpKeyRingGenerator.generatePublicKeyRing()
    // The public and secret rings both come from the one generator, so they share the same key and
    // self-signature.
    keyRingForExport = pgpKeyRingGenerator.generateSecretKeyRing()
    publicKeyText = ByteArrayOutputStream().use {
      ArmoredOutputStream(it).use { armoredOutputStream ->
        publicKeyRing.encode(armoredOutputStream)
      }
      // Line endings are made Unix-style, so "a\r\nb\rc" becomes "a\nb\nc".
      String(it.toByteArray()).replace(Regex("\\r\\n?"), "\n")
    }
  }

  val privateKeyBytes: ByteArray
    get() = keyRingForExport.encoded
  // toULong keeps negative IDs from printing with a minus sign, so -1 gives "ffffffffffffffff".
  // Leading zeros are not padded.
  val keyID: String
    get() = pgpKey.keyID.toULong().toString(16)

  fun clearSign(content: String): String {
    val pgpSignatureGenerator = PGPSignatureGenerator(
      JcaPGPContentSignerBuilder(
        pgpKey.publicKey.algorithm,
        HashAlgorithmTags.SHA256
      ).setProvider(BouncyCastleProvider())
    )

    val hashedPacketGenerator = PGPSignatureSubpacketGenerator()
    pgpSignatureGenerator.init(
      PGPSignature.CANONICAL_TEXT_DOCUMENT,
      pgpKey.privateKey
    )

    // Only the first user ID is added as signer
    val userIDs = keyRingForExport.publicKey.userIDs
    // With no user ID, the signature is made without a hashed signer subpacket.
    if (userIDs.hasNext()) {
      hashedPacketGenerator.addSignerUserID(false, userIDs.next())
      pgpSignatureGenerator.setHashedSubpackets(
        hashedPacketGenerator.generate()
      )
    }

    // Surrounding whitespace and trailing newlines are removed first, so the bytes hashed are
    // exactly the bytes written as clear text.
    val bytes = content.trim().trimEnd('\n').toByteArray()
    val stream = ByteArrayOutputStream()
    ArmoredOutputStream(stream).use { armorOut ->
      armorOut.beginClearText(HashAlgorithmTags.SHA256)
      pgpSignatureGenerator.update(bytes)
      armorOut.write(bytes)
      // This newline ends the clear text block but is not passed to the signature generator.
      armorOut.write("\n".toByteArray())
      armorOut.endClearText()

      // The signature packet is written into the same armored stream after the clear text, forming
      // the signature block.
      val bcpgos = BCPGOutputStream(armorOut)
      pgpSignatureGenerator.generate().encode(bcpgos)
    }
    return String(stream.toByteArray())
  }

  fun createDetachedSignature(content: ByteArray): String {
    val pgpSignatureGenerator = PGPSignatureGenerator(
      JcaPGPContentSignerBuilder(
        pgpKey.publicKey.algorithm,
        HashAlgorithmTags.SHA256
      ).setProvider(BouncyCastleProvider())
    )

    val hashedPacketGenerator = PGPSignatureSubpacketGenerator()
    // As a binary document, the bytes are hashed exactly as given, with no line-ending changes.
    pgpSignatureGenerator.init(
      PGPSignature.BINARY_DOCUMENT,
      pgpKey.privateKey
    )

    // Only the first user ID is added as signer
    val userIDs = keyRingForExport.publicKey.userIDs
    if (userIDs.hasNext()) {
      hashedPacketGenerator.addSignerUserID(false, userIDs.next())
      pgpSignatureGenerator.setHashedSubpackets(
        hashedPacketGenerator.generate()
      )
    }

    pgpSignatureGenerator.update(content)
    val signature = pgpSignatureGenerator.generate()
    val stream = ByteArrayOutputStream()
    ArmoredOutputStream(stream).use { armorOut ->
      signature.encode(armorOut)
    }
    return String(stream.toByteArray())
  }

  // Kotlin encodes the string as UTF-8, so this equals signing those UTF-8 bytes.
  fun createDetachedSignature(content: String): String = createDetachedSignature(
    content.toByteArray()
  )
}
