/*
 * Format error for input not recognized as holding keys or certificates, with a default message.
 */
package hydraulic.cryptography

public class NotAContainerOfKeysOrCertificatesException(message: String = "This file format is not recognized as a container of keys or certificates."): UnrecognizedCryptographicFormatException(message)
