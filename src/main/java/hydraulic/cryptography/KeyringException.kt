/*
 * Common base for errors about finding or using the system keyring.
 */
package hydraulic.cryptography

public sealed class KeyringException(message: String): Exception(message)
