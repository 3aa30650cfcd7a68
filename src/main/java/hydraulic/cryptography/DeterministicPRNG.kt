/*
 * Builds SecureRandom instances from a caller-supplied seed, routing the DRBG algorithm name
 * through a private provider to DeterministicPRNGImpl.
 */
package hydraulic.cryptography

import hydraulic.cryptography.impl.DeterministicPRNGImpl
import java.security.Provider
import java.security.SecureRandom
import kotlin.jvm.JvmStatic
import kotlin.reflect.jvm.jvmName

public object DeterministicPRNG {
    private val provider = object: Provider("Conveyor", "1.0", "") {
        init {
            put("SecureRandom.DRBG", DeterministicPRNGImpl::class.jvmName)
        }
    }
    @JvmStatic
    public fun create(seed: ByteArray): SecureRandom {
        require(seed.size >= 32)
        // Asking this provider for DRBG yields the class registered above rather than the JDK's
        // own DRBG.
        val prng = SecureRandom.getInstance("DRBG", provider)
        prng.setSeed(seed)
        return prng
    }
    @JvmStatic
    public fun create(entropy: ByteArray, extra: String): SecureRandom {
        require(entropy.size >= 32)
        // The extra text is appended as UTF-8 after the entropy, so the combined seed still meets
        // the 32-byte minimum.
        return create(entropy + extra.toByteArray(Charsets.UTF_8))
    }
}
