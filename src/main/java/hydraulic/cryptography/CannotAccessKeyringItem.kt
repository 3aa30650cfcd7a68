package hydraulic.cryptography

/**
 * Thrown when the keyring refuses or fails to give the root entropy.
 */
public class CannotAccessKeyringItem(cause: Throwable): KeyringException(
	"Could not access the root entropy in your keyring: ${cause.message}"
) {
	init {
		initCause(cause)
	}
}
