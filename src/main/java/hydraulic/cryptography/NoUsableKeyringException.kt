/*
 * Raised when no usable keyring exists on the system.
 */
package hydraulic.cryptography

public class NoUsableKeyringException: KeyringException(
	"No usable keyring has been found in your system."
)
