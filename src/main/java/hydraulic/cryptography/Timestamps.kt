package hydraulic.cryptography

import org.bouncycastle.asn1.x509.AlgorithmIdentifier
import org.bouncycastle.operator.DefaultDigestAlgorithmIdentifierFinder

/**
 * The SHA-256 digest algorithm identifier used for timestamp message imprints.
 */
internal val sha256oid: AlgorithmIdentifier = DefaultDigestAlgorithmIdentifierFinder().find("SHA-256")
