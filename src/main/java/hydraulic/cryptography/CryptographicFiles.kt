package hydraulic.cryptography

import hydraulic.cryptography.impl.toJCAList

import java.io.BufferedInputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.io.Serializable
import java.io.StringWriter
import java.lang.invoke.MethodType
import java.nio.file.Files
import java.nio.file.Path
import java.security.KeyFactory
import java.security.KeyPair
import java.security.KeyStore
import java.security.KeyStoreException
import java.security.NoSuchAlgorithmException
import java.security.PrivateKey
import java.security.ProviderException
import java.security.Security
import java.security.UnrecoverableKeyException
import java.security.cert.CertificateException
import java.security.cert.X509Certificate
import java.security.interfaces.ECPrivateKey
import java.security.interfaces.ECPublicKey
import java.security.interfaces.RSAPrivateCrtKey
import java.security.spec.InvalidKeySpecException
import java.security.spec.RSAPublicKeySpec
import java.util.Collections

import javax.security.auth.login.LoginException

import jdk.incubator.foreign.CLinker
import jdk.incubator.foreign.FunctionDescriptor
import jdk.incubator.foreign.MemoryAddress
import jdk.incubator.foreign.MemorySegment
import jdk.incubator.foreign.ResourceScope
import jdk.incubator.foreign.SymbolLookup

import kotlin.io.path.inputStream
import kotlin.io.path.outputStream

import org.bouncycastle.asn1.ASN1InputStream
import org.bouncycastle.asn1.ASN1Integer
import org.bouncycastle.asn1.ASN1ObjectIdentifier
import org.bouncycastle.asn1.ASN1Primitive
import org.bouncycastle.asn1.ASN1Sequence
import org.bouncycastle.asn1.DERNull
import org.bouncycastle.asn1.cms.ContentInfo
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers
import org.bouncycastle.asn1.pkcs.PrivateKeyInfo
import org.bouncycastle.asn1.pkcs.RSAPrivateKey
import org.bouncycastle.asn1.pkcs.RSAPublicKey
import org.bouncycastle.asn1.x500.X500Name
import org.bouncycastle.asn1.x509.AlgorithmIdentifier
import org.bouncycastle.asn1.x509.Certificate
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo
import org.bouncycastle.asn1.x9.X9ObjectIdentifiers
import org.bouncycastle.cert.X509CertificateHolder
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter
import org.bouncycastle.cms.CMSSignedData
import org.bouncycastle.crypto.params.ECPrivateKeyParameters
import org.bouncycastle.crypto.params.ECPublicKeyParameters
import org.bouncycastle.crypto.util.PrivateKeyFactory
import org.bouncycastle.crypto.util.SubjectPublicKeyInfoFactory
import org.bouncycastle.jce.provider.BouncyCastleProvider
import org.bouncycastle.openssl.PEMDecryptorProvider
import org.bouncycastle.openssl.PEMEncryptedKeyPair
import org.bouncycastle.openssl.PEMException
import org.bouncycastle.openssl.PEMKeyPair
import org.bouncycastle.openssl.PEMParser
import org.bouncycastle.openssl.jcajce.JcaPEMKeyConverter
import org.bouncycastle.openssl.jcajce.JcaPEMWriter
import org.bouncycastle.openssl.jcajce.JcePEMDecryptorProviderBuilder
import org.bouncycastle.operator.ContentSigner
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder
import org.bouncycastle.pkcs.PKCS10CertificationRequest
import org.bouncycastle.pkcs.PKCS8EncryptedPrivateKeyInfo
import org.bouncycastle.pkcs.jcajce.JcaPKCS10CertificationRequestBuilder
import org.bouncycastle.pkcs.jcajce.JcePKCSPBEInputDecryptorProviderBuilder
import org.bouncycastle.util.io.pem.PemObject
import org.tinylog.kotlin.Logger

/**
 * Handles key store and container file formats: reading private keys (unencrypted or encrypted with a password)
 * and X.509 certificates. File formats may be PEM or binary, and the following are understood:
 *
 * - PEM encoded key pairs, public keys and private keys (optionally encrypted with a password)
 * - PEM encoded PKCS #8 private keys (optionally encrypted)
 * - PEM encoded X.509 certificates and PKCS #7 certificate bundles
 * - DER (binary) encoded RSA and EC private keys, PKCS #8 private keys and public keys
 * - DER (binary) encoded X.509 certificates and PKCS #12 stores
 *
 * Encrypted PEM key pairs can be skipped instead of failing when no password is supplied.
 *
 * This class also supports PKCS #12 and PKCS #11 (for Hardware Security Modules).
 */
object CryptographicFiles {
    /**
     * Certificate loading skips encrypted PEM key pairs, so a missing password doesn't block
     * reading certificates from the same file.
     */
    @JvmStatic
    fun loadCertificatesFrom(path: Path, password: String?) = path.inputStream().use { loadCertificatesFrom(it, password) }

    @JvmStatic
    fun loadCertificatesFrom(stream: InputStream, password: String?) = loadFrom(stream, password, true).filterIsInstance<X509Certificate>()

    @JvmStatic
    @Throws(PasswordException::class)
    fun loadKeyPairsFrom(path: Path, password: String?) = path.inputStream().use { loadKeyPairsFrom(it, password) }

    /**
     * Encrypted PEM key pairs with a null password raise PasswordRequiredException here, because
     * skipping is disabled.
     */
    @JvmStatic
    @Throws(PasswordException::class)
    fun loadKeyPairsFrom(stream: InputStream, password: String?) = loadFrom(stream, password, false).filterIsInstance<KeyPair>()

    @JvmStatic
    @Throws(IOException::class, InvalidKeySpecException::class, NoSuchAlgorithmException::class, CertificateException::class, PasswordException::class)
    fun loadFrom(path: Path, password: String?, ignoreEncryptedPrivateKeys: Boolean): List<Any> {
        try {
            return path.inputStream().use { loadFrom(it, password, ignoreEncryptedPrivateKeys) }
        } catch (e: UnrecognizedCryptographicFormatException) {
            // Rethrows with the path appended to the message, keeping the original cause.
            throw UnrecognizedCryptographicFormatException(e.message + ": " + path, e.cause)
        }
    }

    @JvmStatic
    @Throws(IOException::class, InvalidKeySpecException::class, NoSuchAlgorithmException::class, CertificateException::class, PasswordException::class)
    fun loadFrom(stream: InputStream, password: String?, ignoreEncryptedPrivateKeys: Boolean): List<Any> {
        // mark/reset is needed to peek at the header, so streams without mark support are wrapped.
        val s = if (stream.markSupported()) stream else BufferedInputStream(stream)

        // The mark limit (16 KiB) exceeds the 1024-byte header read, so reset always returns to
        // the start of the stream.
        s.mark(0x4000)
        val header = s.readNBytes(1024)
        // Fewer than 3 bytes is treated as empty. For example, a file holding only "\r\n" is
        // rejected here.
        if (header.size < 3) throw UnrecognizedCryptographicFormatException("File appears to be empty/blank")

        s.reset()

        // PEM is detected only when "-----BEGIN" appears within the first 1024 bytes. Anything
        // else goes to the binary ASN.1 path.
        return if (header.decodeToString().contains("-----BEGIN")) {
            // PEM file
            Logger.trace { "Trying to parse stream as PEM" }
            val result = ArrayList<Any>()
            try {
                val parser = PEMParser(s.reader())
                while (true) {
                    val bcObj = parser.readObject() ?: break
                    Logger.trace { "Read BouncyCastle object ${bcObj.javaClass.name}" }
                    val converted = convertPEM(bcObj, password, ignoreEncryptedPrivateKeys)
                    // convertPEM may return null (a skipped encrypted key pair) or a list (a PKCS
                    // #7 bundle). Nulls are dropped and lists are flattened into the result.
                    when (converted) {
                        null -> {}
                        is List<*> -> result.addAll(converted as List<Any>)
                        else -> result.add(converted)
                    }
                }
            } catch (e: PEMException) {
                throw UnrecognizedCryptographicFormatException(cause=e)
            } catch (e: IOException) {
                throw UnrecognizedCryptographicFormatException(cause = e)
            }
            result
        } else {
            // Assume binary file format.
            val result = ArrayList<Any>()
            try {
                while (true) {
                    Logger.trace { "Trying to sniff content of binary file as DER" }
                    // Marks before each top-level object so a PKCS #12 store found at this point
                    // can be rewound to its first byte (see sniffASN1AndConvert). The rewind only
                    // works if no more than 64 KiB are read past the mark.
                    s.mark(0x10000)   // 64k read ahead.

                    val asn1Obj = ASN1InputStream(s).readObject() ?: break
                    val (stop, items) = sniffASN1AndConvert(asn1Obj, password, s)
                    result.addAll(items)
                    if (stop) break
                }
                result
            } catch (e: UnrecognizedCryptographicFormatException) {
                throw e
            } catch (e: PasswordException) {
                throw e
            } catch (e: Exception) {
                throw UnrecognizedCryptographicFormatException("Problems whilst attempting to parse stream as ASN.1", e)
            }
        }
    }

    /** Returned list may need flattening. Can yield null entries. */
    private fun convertPEM(bcObj: Any, password: String?, ignoreEncryptedPrivateKeys: Boolean): Any? {
        return when (bcObj) {
            is PEMKeyPair -> JcaPEMKeyConverter().getKeyPair(bcObj)

            is PKCS8EncryptedPrivateKeyInfo -> {
                // With no password the key is skipped or refused, as for PEMEncryptedKeyPair below.
                if (password == null)
                    return if (ignoreEncryptedPrivateKeys) null else throw PasswordRequiredException()

                val builder = JcePKCSPBEInputDecryptorProviderBuilder().setProvider(BouncyCastleProvider())

                val decrypt = builder.build(password.toCharArray())
                val keyInfo = bcObj.decryptPrivateKeyInfo(decrypt)
                JcaPEMKeyConverter().getPrivateKey(keyInfo)
            }

            is PrivateKeyInfo -> {
                val jcaPrivKey: PrivateKey = JcaPEMKeyConverter().getPrivateKey(bcObj)
                // This return leaves convertPEM directly. RSA CRT and EC private keys become key
                // pairs, while any other private key is returned on its own.
                return when (jcaPrivKey) {
                    is RSAPrivateCrtKey -> upgradeRSAPrivateKeyToKeyPair(jcaPrivKey)
                    is ECPrivateKey -> upgradeECPrivateKeyToKeyPair(bcObj, jcaPrivKey)
                    else -> jcaPrivKey
                }
            }

            is SubjectPublicKeyInfo -> JcaPEMKeyConverter().getPublicKey(bcObj)

            is X509CertificateHolder -> JcaX509CertificateConverter().getCertificate(bcObj)

            is PEMEncryptedKeyPair -> {
                // With no password, an encrypted PEM key pair is silently skipped when
                // ignoreEncryptedPrivateKeys is true; otherwise PasswordRequiredException is
                // thrown.
                if (password == null) {
                    if (ignoreEncryptedPrivateKeys)
                        null
                    else
                        throw PasswordRequiredException()
                } else {
                    val builder = JcePEMDecryptorProviderBuilder().setProvider(BouncyCastleProvider())
                    val decryptorProvider: PEMDecryptorProvider = builder.build(password.toCharArray())
                    val keyPair = bcObj.decryptKeyPair(decryptorProvider)
                    JcaPEMKeyConverter().getKeyPair(keyPair)
                }
            }

            // PEM file was really a PKCS#7 file.
            is ContentInfo -> CMSSignedData(bcObj).certificates.toJCAList()

            is PKCS10CertificationRequest -> throw NotAContainerOfKeysOrCertificatesException("This is a certificate signing request (CSR), which you send to a certificate authority. It's not the same thing as a key or certificate.")

            else -> throw UnrecognizedCryptographicFormatException("This cryptographic file format isn't recognized [${bcObj.javaClass.name}].")
        }
    }

    private fun upgradeECPrivateKeyToKeyPair(bcPrivKeyInfo: PrivateKeyInfo, jcaPrivKey: ECPrivateKey): KeyPair {
        val privSpec = PrivateKeyFactory.createKey(bcPrivKeyInfo) as ECPrivateKeyParameters
        // The public point is the curve generator multiplied by the private scalar d, so a key
        // pair can be formed from a private key alone.
        val pubSpec = privSpec.parameters.g.multiply(privSpec.d)
        val pubInfo = SubjectPublicKeyInfoFactory.createSubjectPublicKeyInfo(ECPublicKeyParameters(pubSpec, privSpec.parameters))
        val jcaPubKey = JcaPEMKeyConverter().getPublicKey(pubInfo)
        return KeyPair(jcaPubKey, jcaPrivKey)
    }

    /** @return Stop reading? Items */
    private fun sniffASN1AndConvert(asn1Obj: ASN1Primitive, password: String?, stream: InputStream): Pair<Boolean, List<Any>> {
        if (asn1Obj !is ASN1Sequence)
            throw UnrecognizedCryptographicFormatException("(Possible) ASN.1 stream with top level $asn1Obj unrecognized.")

        Logger.trace { "Root ASN.1 sequence has ${asn1Obj.size()} elements" }

        // Top-level sequence length selects the format. 9 fields is a PKCS #1 RSAPrivateKey
        // (version, n, e, d, p, q, dP, dQ, qInv). 4 is a SEC 1 ECPrivateKey, 3 is PKCS #8, PKCS
        // #12 or an X.509 certificate, and 2 is a SubjectPublicKeyInfo.
        return if (asn1Obj.size() == 9) {
            val bcObj = RSAPrivateKey.getInstance(asn1Obj)
            // The public key is rebuilt from the modulus and public exponent inside the private
            // key, and both halves share the rsaEncryption identifier.
            val bcPublicKey = RSAPublicKey(bcObj.modulus, bcObj.publicExponent)
            val bcAlgId = AlgorithmIdentifier(PKCSObjectIdentifiers.rsaEncryption, DERNull.INSTANCE)
            val bcPrivKey = PrivateKeyInfo(bcAlgId, bcObj)
            val bcPubKey = SubjectPublicKeyInfo(bcAlgId, bcPublicKey)

            Pair(false, listOf(JcaPEMKeyConverter().getKeyPair(PEMKeyPair(bcPubKey, bcPrivKey))))

        } else if (asn1Obj.size() == 4) {
            // EC keys seem to be the most fiddly of them all!
            val bcObj = org.bouncycastle.asn1.sec.ECPrivateKey.getInstance(asn1Obj)
            // The curve parameters stored in the EC private key become the algorithm parameters
            // for both the private and public key infos.
            val bcAlgId = AlgorithmIdentifier(X9ObjectIdentifiers.id_ecPublicKey, bcObj.parametersObject.toASN1Primitive())
            val bcPrivKeyInfo = PrivateKeyInfo(bcAlgId, bcObj)

            val keyPair = if (bcObj.publicKey != null) {
                val bcSubInfo = SubjectPublicKeyInfo(bcAlgId, bcObj.publicKey.bytes)
                PEMKeyPair(bcSubInfo, bcPrivKeyInfo)
            } else {
                // A private key on its own: there is no public key component.
                PEMKeyPair(null, bcPrivKeyInfo)
            }
            Pair(false, listOf(JcaPEMKeyConverter().getKeyPair(keyPair)))

        } else if (asn1Obj.size() == 3) {
            // Private key? Like  Sequence[  int   sequence[objectid]   string   ]
            val firstObj = asn1Obj.getObjectAt(0)
            Logger.trace { "Top level ASN.1 triple has as first object a $firstObj" }
            // Top-level being 3 objects in a sequence means this may be a private key, or a PKCS#12 file. Version 3 with PKCS#7 data is read as PKCS#12.
            if (firstObj is ASN1Integer) {
                val secondObj = asn1Obj.getObjectAt(1)
                // A version 3 integer followed by a sequence whose first element is the PKCS #7
                // data OID is read as a PKCS #12 PFX. Any other triple starting with an integer is
                // parsed as a PKCS #8 PrivateKeyInfo.
                val list: List<Any>? = if (firstObj.hasValue(3) && secondObj is ASN1Sequence) {
                    val zerothInner = secondObj.getObjectAt(0)
                    if (zerothInner is ASN1ObjectIdentifier && zerothInner.id == PKCSObjectIdentifiers.data.id) {
                        // Rewinds to the mark set before this top-level object, so KeyStore.load
                        // sees the whole PFX structure rather than the remainder after the
                        // sequence.
                        stream.reset()
                        readPKCS12(stream, password, false)
                    } else {
                        null
                    }
                } else null
                if (list != null)
                    // Stop is true because KeyStore.load has consumed the rest of the stream, so
                    // no further objects can be read after a PKCS #12 store.
                    Pair(true, list)
                else {
                    val bcPrivInfo = PrivateKeyInfo.getInstance(asn1Obj)
                    val jcaPrivKey = JcaPEMKeyConverter().getPrivateKey(bcPrivInfo)
                    Pair(false, listOf(jcaPrivKey))
                }

            } else if (firstObj is ASN1Sequence) {
                // This should be a list of decoded SEQUENCEs. If we assume this is an X.509 certificate, read it in
                // like one...
                Logger.trace { "Treating as X.509 cert" }

                val bcX509 = X509CertificateHolder(Certificate.getInstance(asn1Obj))
                Pair(false, listOf(JcaX509CertificateConverter().getCertificate(bcX509)))
            } else {
                throw UnrecognizedCryptographicFormatException("Sequence[3] with unrecognized first object type: $firstObj")
            }

        } else if (asn1Obj.size() == 2) {
            // With a password, a two-element sequence is not parsed. Without one, it is read as a
            // SubjectPublicKeyInfo.
            if (password != null) {
                // TODO: Try parsing the sequence here as an encrypted private key structure.
                throw UnsupportedOperationException("Reading encrypted private keys from DER format isn't currently supported.")
            }
            Pair(false, listOf(JcaPEMKeyConverter().getPublicKey(SubjectPublicKeyInfo.getInstance(asn1Obj))))

        } else
            throw UnrecognizedCryptographicFormatException("Binary data with a top level ASN.1 sequence of length ${asn1Obj.size()} unrecognized.")
    }

    // region PKCS #11 support (for hardware security modules)

    /**
     * Loads the specified settings and logs in to a hardware token, to enumerate all keys and certificates it holds.
     * The token needs to be ready to authenticate access, and for an encrypted token, will request a PIN.
     *
     * @param configuration SunPKCS11 provider configuration; must contain "name" and "library".
     * @param password PIN or passphrase for the encrypted token (required, but PKCS#11 can be weird...)
     * @throws HardwareTokenProblemException if the token isn't plugged in, isn't ready to handshake with this computer
     *   or the PIN has expired
     *
     * @return a map indexed by alias/token ID. Each value holds the private key and public certificates found for it.
     */
    @JvmStatic
    @Throws(HardwareTokenProblemException::class)
    fun loadFromHardware(configuration: Map<String, String>, password: String, ignoreEntriesWithErrors: Boolean = true): Map<String, List<Any>> {
        // Both checks throw IllegalArgumentException before any temporary file is created.
        require(configuration.containsKey("name"))
        require(configuration.containsKey("library"))

        // The SunPKCS11 provider is configured from a file path, so the map is written to a
        // temporary file, which is deleted in finally even on failure.
        val cfgFile = Files.createTempFile(".tmp-sunpkcs11-config", ".txt")
        try {
            // Each entry becomes a "key = value" line. Only nssArgs is quoted, e.g. nssArgs =
            // "\"configdir=...\"".
            val contents = configuration.entries.map { (key, value) ->
                key + " = " + if (key != "nssArgs") value else "\"$value\""
            }
            Files.write(cfgFile, contents)

            val os = System.getProperty("os.name").lowercase()
            // The DLL search path must be extended before configure loads the driver library.
            if ("win" in os) windowsDLLPathHack(configuration["library"]!!)

            val provider = Security.getProvider("SunPKCS11")
            val tokenProvider = provider.configure(cfgFile.toAbsolutePath().toString())
            Security.addProvider(tokenProvider)

            // addProvider keeps a provider already registered under the same name, so the key store
            // comes from the one registered for this configuration's name, not from any other.
            val ks = KeyStore.getInstance("PKCS11", Security.getProvider(tokenProvider.name))
            // A PKCS #11 key store is loaded with a null stream; the password is passed to the
            // token as its PIN.
            return readKeyStore(null, password, ks, ignoreEntriesWithErrors)

        } catch (e: ProviderException) {
            hardwareTokenProblem(e)
        } catch (e: IOException) {
            val cause = e.cause
            // An expired PIN is reported only when the IOException wraps a LoginException whose
            // own cause carries CKR_PIN_EXPIRED.
            if (cause is LoginException && cause.cause?.message == "CKR_PIN_EXPIRED")
                throw HardwareTokenProblemException("Could not log in to HSM. Your PIN has expired.")
            hardwareTokenProblem(e)
        } catch (e: KeyStoreException) {
            val cause = e.cause
            // A NoSuchAlgorithmException cause is passed on as the cause directly instead of the
            // wrapping KeyStoreException.
            if (cause is NoSuchAlgorithmException) hardwareTokenProblem(cause)
            hardwareTokenProblem(e)
        } finally {
            Files.delete(cfgFile)
        }
    }

    @Throws(HardwareTokenProblemException::class)
    private fun hardwareTokenProblem(e: Exception): Nothing {
        throw HardwareTokenProblemException("Could not handshake with the hardware signing token. Is it plugged in and correctly initialized?", e)
    }


    /**
     * Adds the directory holding the given PKCS #11 driver DLL to the Windows DLL search path using
     * SetDllDirectoryW, so that DLLs the driver depends on can be found when it is loaded.
     */
    private fun windowsDLLPathHack(dllPath: String) {
        val dll = Path.of(dllPath)
        require(Files.exists(dll))
        val dir = dll.parent

        val resourceScope = try {
            ResourceScope.newConfinedScope()
        } catch (e: NoClassDefFoundError) {
            // Panama support isn't always available.
            Logger.warn { "Cannot load Panama, so cannot apply HSM DLL search path adjustment. Make sure you have these VM arguments set: --add-modules jdk.incubator.foreign --enable-native-access=ALL-UNNAMED" }
            return
        }
        // kernel32 is loaded through System.load so that loaderLookup, which sees libraries loaded
        // by this class loader, can resolve SetDllDirectoryW.
        System.load("c:\\windows\\system32\\kernel32.dll")
        val k32 = SymbolLookup.loaderLookup()
        val set = k32.lookup("SetDllDirectoryW")

        if (set.isEmpty) {
            Logger.warn("Could not locate SetDllDirectoryW in symbol search scope, not applying HSM DLL search path adjustment. This may cause HSM driver load errors.")
            return
        }

        val linker = CLinker.getInstance()
        // The downcall signature is void(pointer), matching SetDllDirectoryW taking a single
        // wide-string pointer.
        val h = linker.downcallHandle(set.get(), MethodType.methodType(Void.TYPE, MemoryAddress::class.java), FunctionDescriptor.ofVoid(CLinker.C_POINTER))

        // Closing the scope frees the native string once the call returns.
        resourceScope.use {
            val addr = toCWideString(resourceScope, dir.toString())
            Logger.info("Extending DLL search path to include $dir")
            h.invoke(addr)
        }
    }

    private fun toCWideString(scope: ResourceScope, str: String): MemoryAddress {
        // UTF-16LE + null terminator.
        val bytes = str.toByteArray(Charsets.UTF_16LE)
        // Two bytes beyond the encoded text are allocated for the UTF-16 null terminator; only the
        // text bytes are written. For example, "C:\x" is 8 bytes plus 2, so 10 bytes.
        val mem = MemorySegment.allocateNative(bytes.size.toLong() + 2, scope)
        mem.asByteBuffer().put(bytes)
        return mem.address()
    }

    class HardwareTokenProblemException(message: String, cause: Throwable? = null) : Exception(message, cause)

    // endregion

    /**
     * Loads all the key(s) and certificate(s) in a PKCS #12 key store. Even if a store normally only contains
     * one key and certificate, a later export from the store could in fact contain the full certificate chain
     * for example, so is more than 1 entry.
     *
     * If the private key isn't encrypted, a password isn't required.
     */
    fun readPKCS12(stream: InputStream, password: String?, ignoreEntriesWithErrors: Boolean): List<Serializable> {
        val ks = KeyStore.getInstance("PKCS12")
        Logger.debug { "Loading PKCS#12 from stream" + (if (password != null) " with a password specified." else "") }
        /**
         * Flattening drops the alias keys, so entries from all aliases are returned as one list.
         */
        return readKeyStore(stream, password, ks, ignoreEntriesWithErrors).values.flatten()
    }


    private fun readKeyStore(stream: InputStream?, password: String?, ks: KeyStore, ignoreEntriesWithErrors: Boolean): Map<String, List<Serializable>> {
        try {
            // An IOException caused by UnrecoverableKeyException means the store could not be
            // opened with the given password. It maps to PasswordRequiredException when none was
            // given, else WrongPasswordException.
            ks.load(stream, password?.toCharArray())
        } catch (e: IOException) {
            if (e.cause is UnrecoverableKeyException) {
                if (password == null)
                    throw PasswordRequiredException()
                else
                    throw WrongPasswordException()
            }
            throw e
        }

        val aliases = Collections.list(ks.aliases())
        Logger.info { "Loaded key store and found available aliases: ${aliases.joinToString { "\"$it\"" }}" }

        if (aliases.isEmpty())
            throw UnrecognizedCryptographicFormatException("Key store doesn't seem to contain any keys or certificates.")

        val protectionParam = if (password != null) KeyStore.PasswordProtection(password.toCharArray()) else null
        val itemsByAlias = HashMap<String, MutableList<Serializable>>()

        for (alias in aliases) {
            Logger.debug { "Loading entry '$alias' from key store" }
            try {
                // The alias gets its list before the entry is read, so an ignored failure leaves
                // an empty list under that alias.
                val result = itemsByAlias.getOrPut(alias) { ArrayList() }

                // Protection is passed only for key entries; certificate entries are read with
                // null protection.
                val entry = ks.getEntry(alias, if (ks.isKeyEntry(alias)) protectionParam else null)

                if (entry is KeyStore.PrivateKeyEntry) {
                    // RSA CRT keys yield their public key from the private key. Other key types
                    // take it from the entry's certificate.
                    val potentiallySplitKeyPair = if (entry.privateKey is RSAPrivateCrtKey) {
                        // Derive the public key directly from the RSA private key.
                        val privKey = entry.privateKey as RSAPrivateCrtKey
                        upgradeRSAPrivateKeyToKeyPair(privKey)
                    } else {
                        // Take the public key from the entry's certificate.
                        KeyPair(entry.certificate.publicKey, entry.privateKey)
                    }

                    // Each alias list holds its certificate chain first, followed by the key pair.
                    result.addAll(entry.certificateChain)
                    result.add(potentiallySplitKeyPair)

                } else if (entry is KeyStore.TrustedCertificateEntry) {
                    // Regular certificate. This may actually be a root certificate.
                    result.add(entry.trustedCertificate as X509Certificate)
                }

            } catch (e: UnrecoverableKeyException) {
                // Password errors on an entry are always thrown, even when ignoreEntriesWithErrors
                // is true.
                if (password == null)
                    throw PasswordRequiredException()
                else
                    throw WrongPasswordException()
            } catch (e: Exception) {
                if (ignoreEntriesWithErrors)
                    Logger.error(e, "Attempt to read HSM entry '$alias' failed, ignoring.")
                else
                    throw e
            }
        }

        if (itemsByAlias.values.all { it.isEmpty() })
            throw UnrecognizedCryptographicFormatException("Was unable to read any keys or certificates from the store.")
        return itemsByAlias
    }

    /** Builds a key pair by deriving the public key from an RSA CRT private key. */
    @Throws(NoSuchAlgorithmException::class, InvalidKeySpecException::class)
    private fun upgradeRSAPrivateKeyToKeyPair(k: RSAPrivateCrtKey): KeyPair {
        return KeyPair(KeyFactory.getInstance("RSA").generatePublic(RSAPublicKeySpec(k.modulus, k.publicExponent)), k)
    }


    /**
     * @param oldAlgorithms should the encrypted PKCS #8 private key use old, weaker algorithms
     *   for compatibility with older Java and OpenSSL versions?
     * @param passphrase null is allowed only when [oldAlgorithms] is false
     */
    fun saveToPKCS12(output: OutputStream, passphrase: String?, oldAlgorithms: Boolean, vararg entries: KeyStore.Entry) {
        // These are JVM-wide security properties, so legacy algorithms apply to any PKCS #12 store
        // made while they are set. They are set before the store is created and restored in
        // finally.
        val items = hashMapOf(
            "keystore.pkcs12.keyProtectionAlgorithm" to "PBEWithSHA1AndDESede",
            "keystore.pkcs12.certProtectionAlgorithm" to "PBEWithSHA1AndRC2_40",
            "keystore.pkcs12.macAlgorithm" to "HmacPBESHA1"
        )
        val backup = HashMap<String, String?>()
        for (itm in items) {
            // The previous values are recorded whether or not oldAlgorithms is set, but restored
            // only when it was. A property that had no value is set to "", which also means unset.
            backup[itm.key] = Security.getProperty(itm.key)
            if (oldAlgorithms) {
                Security.setProperty(itm.key, itm.value)
            }
        }

        try {
            // This check runs inside try so that the properties changed above are restored when it
            // throws.
            if (oldAlgorithms && passphrase == null) {
                throw IllegalArgumentException("Password-less PKCS#12 stores aren't supported by older implementations.")
            }

            val ks = KeyStore.getInstance("PKCS12")
            ks.load(null, null)

            val passwordParameter = passphrase?.toCharArray()
            val passwordProtection = KeyStore.PasswordProtection(passwordParameter)
            // Entries are stored under the aliases "entry1", "entry2", ... in vararg order, all
            // with the same protection.
            var entryNumber = 1
            entries.forEach { entry ->
                ks.setEntry("entry${entryNumber++}", entry, passwordProtection)
            }

            ks.store(output, passwordParameter)
        } finally {
            if (oldAlgorithms) {
                for ((k, v) in backup) {
                    Security.setProperty(k, v ?: "")
                }
            }
        }
    }

    fun saveToPKCS12(path: Path, passphrase: String?, oldAlgorithms: Boolean, vararg entries: KeyStore.Entry) =
        path.outputStream().use { saveToPKCS12(it, passphrase, oldAlgorithms, *entries) }



    /**
     * Generate a certificate signing request (CSR) that can be sent off to a certificate authority
     * (e.g. LetsEncrypt, Thawte, GoDaddy).
     *
     * The CSR will be in standard PEM form, with the caveat that carriage returns are stripped out, i.e. line endings
     * are \n not \r\n.
     *
     * @param subject The X.500 subject name for the certificate, e.g. "CN=\"Your Name\""
     */
    fun generateCSRForKey(
        subject: String,
        keyPair: KeyPair
    ): String {

        val subjectName = try {
            X500Name(subject)
        } catch(e: Exception) {
            throw IllegalArgumentException("The certificate subject name isn't valid. It needs to be an X.500 name " +
                    "like this: emailAddress=foo@bar.com, CN=\"Your Organization Or Personal Name\"", e)
        }

        val csrBuilder = JcaPKCS10CertificationRequestBuilder(subjectName, keyPair.public)

        // The CSR signature algorithm follows the public key type; only RSA and EC keys are
        // accepted.
        val algorithm = when(keyPair.public) {
            is java.security.interfaces.RSAPublicKey -> "SHA256withRSA"
            is ECPublicKey -> "SHA256withECDSA"
            else -> throw UnsupportedOperationException("Can't make CSR for ${keyPair.public.algorithm}")
        }

        val csrSigner: ContentSigner = JcaContentSignerBuilder(algorithm).build(keyPair.private)
        val bcCSR = csrBuilder.build(csrSigner)

        // Write as PEM and drop carriage returns so line endings are the same on every system.
        val stringWriter = StringWriter()
        JcaPEMWriter(stringWriter).use { pemWriter ->
            pemWriter.writeObject(PemObject("CERTIFICATE REQUEST", bcCSR.encoded))
        }
        // Removing carriage returns gives "\n" line endings on every platform.
        return stringWriter.buffer.toString().replace("\r", "")
    }


    /**
     * Sealed so callers can catch PasswordException to handle both a missing and a wrong password.
     */
    sealed class PasswordException(msg: String): Exception(msg)
    class PasswordRequiredException : PasswordException("An encrypted private key was found but no password was provided.")
    class WrongPasswordException : PasswordException("An encrypted private key was found but the password was wrong.")
}
