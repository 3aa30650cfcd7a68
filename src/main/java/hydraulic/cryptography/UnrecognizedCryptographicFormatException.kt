package hydraulic.cryptography

/**
 * This is thrown whenever the expected data byte formatting was not matched by a cryptographic object.
 *
 * @param message With a default if no other message provided
 */
open class UnrecognizedCryptographicFormatException(message: String? = null, cause: Throwable? = null)
    : RuntimeException(message ?: "Unrecognized cryptographic file format" + (cause?.let { ": ${it.message}" } ?: ""), cause)
