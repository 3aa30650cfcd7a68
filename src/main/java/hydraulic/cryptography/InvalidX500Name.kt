package hydraulic.cryptography

/**
 * Thrown when a name is not a valid X.500 distinguished name.
 */
public class InvalidX500Name(name: String, cause: Throwable? = null)
    : IllegalArgumentException("'$name' is not a valid X.500 name, like: CN=Your Name, O=Your Organization", cause)
