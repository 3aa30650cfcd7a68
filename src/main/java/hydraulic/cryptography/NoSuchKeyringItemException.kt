/*
 * Raised when the keyring holds no root entropy for the given domain and account.
 */
package hydraulic.cryptography

public class NoSuchKeyringItemException(public val domain: String, public val account: String): KeyringException(
	"No root entropy found in your keyring under the domain '$domain' and account '$account'."
)
