/*
 * Declares one call that returns a javax.crypto SecretKey; implementations may reach a platform
 * key store to produce it.
 */
package tv.lannetia.player.security

import java.io.IOException
import java.security.InvalidAlgorithmParameterException
import java.security.KeyStoreException
import java.security.NoSuchAlgorithmException
import java.security.NoSuchProviderException
import java.security.UnrecoverableKeyException
import java.security.cert.CertificateException
import javax.crypto.SecretKey

/**
 * Platform key provider.
 */
public interface VaultKeyProvider {
    @Throws(
        IOException::class,
        InvalidAlgorithmParameterException::class,
        KeyStoreException::class,
        NoSuchAlgorithmException::class,
        NoSuchProviderException::class,
        UnrecoverableKeyException::class,
        CertificateException::class,
    )
    public fun getOrCreate(): SecretKey
}
