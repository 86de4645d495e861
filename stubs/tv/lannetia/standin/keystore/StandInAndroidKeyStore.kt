// Stand-in for the device's Android keystore (the "AndroidKeyStore" JCA provider of
// android.security.keystore): a plain JCA provider with a KeyStore and an AES KeyGenerator that
// accepts KeyGenParameterSpec. Keys are plain AES keys kept in this process, shared by every
// KeyStore instance; they are never written anywhere. Tests and the start call install() before
// the app runs; the app code stays as on a device.
package tv.lannetia.standin.keystore

import android.security.keystore.KeyGenParameterSpec
import java.io.InputStream
import java.io.OutputStream
import java.security.InvalidAlgorithmParameterException
import java.security.Key
import java.security.KeyStoreException
import java.security.KeyStoreSpi
import java.security.Provider
import java.security.SecureRandom
import java.security.Security
import java.security.cert.Certificate
import java.security.spec.AlgorithmParameterSpec
import java.util.Collections
import java.util.Date
import java.util.Enumeration
import java.util.concurrent.ConcurrentHashMap
import javax.crypto.KeyGeneratorSpi
import javax.crypto.SecretKey
import javax.crypto.spec.SecretKeySpec

object StandInAndroidKeyStore {
    private const val NAME = "AndroidKeyStore"

    /** Keys by alias, for the whole process (one map per class loader). */
    internal val keys = ConcurrentHashMap<String, SecretKey>()

    /**
     * Registers the provider. A provider of the same name from another class loader (an earlier
     * Robolectric sandbox) is replaced, since it would not know this loader's KeyGenParameterSpec.
     */
    @JvmStatic
    @Synchronized
    fun install() {
        val current = Security.getProvider(NAME)
        if (current is StandInKeyStoreProvider) return
        if (current != null) Security.removeProvider(NAME)
        Security.addProvider(StandInKeyStoreProvider())
    }
}

class StandInKeyStoreProvider : Provider("AndroidKeyStore", "1.0", "Stand-in for the Android keystore") {
    init {
        put("KeyStore.AndroidKeyStore", StandInKeyStoreSpi::class.java.name)
        put("KeyGenerator.AES", StandInAesKeyGeneratorSpi::class.java.name)
    }
}

/** Only secret key entries; certificates are not kept. */
class StandInKeyStoreSpi : KeyStoreSpi() {
    private val keys get() = StandInAndroidKeyStore.keys

    override fun engineLoad(stream: InputStream?, password: CharArray?) {
        if (stream != null) throw UnsupportedOperationException("AndroidKeyStore loads no stream")
    }

    /**
     * Returns the plain key with its bytes readable; Android keystore secret keys give null from
     * getEncoded.
     */
    override fun engineGetKey(alias: String, password: CharArray?): Key? = keys[alias]
    override fun engineContainsAlias(alias: String): Boolean = keys.containsKey(alias)
    override fun engineIsKeyEntry(alias: String): Boolean = keys.containsKey(alias)
    override fun engineAliases(): Enumeration<String> = Collections.enumeration(keys.keys.toList())
    override fun engineSize(): Int = keys.size
    override fun engineDeleteEntry(alias: String) {
        keys.remove(alias)
    }

    override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<out Certificate>?) {
        keys[alias] = key as? SecretKey ?: throw KeyStoreException("Only secret keys are kept")
    }

    override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<out Certificate>?) =
        throw KeyStoreException("Encoded entries are not supported")

    override fun engineSetCertificateEntry(alias: String, cert: Certificate) =
        throw KeyStoreException("Certificates are not supported")

    override fun engineGetCertificateChain(alias: String): Array<Certificate>? = null
    override fun engineGetCertificate(alias: String): Certificate? = null
    /**
     * No date here; the Android keystore reports when the key was made.
     */
    override fun engineGetCreationDate(alias: String): Date? = null
    override fun engineIsCertificateEntry(alias: String): Boolean = false
    override fun engineGetCertificateAlias(cert: Certificate): String? = null
    override fun engineStore(stream: OutputStream?, password: CharArray?) =
        throw UnsupportedOperationException("AndroidKeyStore cannot be exported")
}

/** Like the device: needs a KeyGenParameterSpec, and the generated key is kept under its alias. */
class StandInAesKeyGeneratorSpi : KeyGeneratorSpi() {
    private var alias: String? = null
    private var keyBytes = 0
    private var random: SecureRandom? = null

    override fun engineInit(random: SecureRandom?) =
        throw IllegalStateException("A KeyGenParameterSpec is required")

    override fun engineInit(keysize: Int, random: SecureRandom?) =
        throw UnsupportedOperationException("A KeyGenParameterSpec is required")

    override fun engineInit(params: AlgorithmParameterSpec?, random: SecureRandom?) {
        val given = params as? KeyGenParameterSpec
            ?: throw InvalidAlgorithmParameterException("KeyGenParameterSpec required")
        val size = if (given.keySize == -1) 128 else given.keySize
        if (size !in setOf(128, 192, 256)) throw InvalidAlgorithmParameterException("Unsupported AES key size")
        // The spec's purposes, block modes and paddings are ignored; the Android keystore refuses
        // uses outside them.
        alias = given.keystoreAlias
        keyBytes = size / 8
        this.random = random
    }

    override fun engineGenerateKey(): SecretKey {
        val name = alias ?: throw IllegalStateException("Not initialized")
        val bytes = ByteArray(keyBytes).also((random ?: SecureRandom())::nextBytes)
        val key = SecretKeySpec(bytes, "AES")
        bytes.fill(0)
        StandInAndroidKeyStore.keys[name] = key
        return key
    }
}
