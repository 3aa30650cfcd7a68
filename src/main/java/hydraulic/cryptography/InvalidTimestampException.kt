package hydraulic.cryptography

/**
 * Thrown when a timestamp token can't be read, isn't signed by its certificate or doesn't chain to the accepted roots.
 */
public class InvalidTimestampException(cause: Throwable, message: String = "Invalid timestamp: ${cause.message}")
    : Exception(message, cause)
