package hydraulic.cryptography.impl

import java.security.SecureRandomSpi
import org.bouncycastle.crypto.digests.SHA256Digest
import org.bouncycastle.crypto.prng.DigestRandomGenerator

/**
 * The generator that [hydraulic.cryptography.DeterministicPRNG] registers as "SecureRandom.DRBG". Its output is a
 * function of the seed material alone (no system entropy is mixed in), so the same seed gives the same bytes in
 * every run and on every machine.
 */
class DeterministicPRNGImpl : SecureRandomSpi() {
    private val generator = DigestRandomGenerator(SHA256Digest())

    override fun engineSetSeed(seed: ByteArray) = generator.addSeedMaterial(seed)

    override fun engineNextBytes(bytes: ByteArray) = generator.nextBytes(bytes)

    override fun engineGenerateSeed(numBytes: Int): ByteArray = ByteArray(numBytes).also(generator::nextBytes)
}
