package tv.lannetia.player.security

import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import java.security.KeyStore
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey

/**
 * The vault key lives in the Android keystore and never leaves it. It is not bound to user
 * authentication, since refresh runs in the background.
 */
internal class AndroidKeystoreKeyProvider : VaultKeyProvider {
    /**
     * The lock makes the lookup and the generation one step, so concurrent callers in this process
     * get one key, not two.
     */
    override fun getOrCreate(): SecretKey = synchronized(lock) {
        // AndroidKeyStore must be loaded, with no stream, before keys can be looked up.
        val keyStore = KeyStore.getInstance(KEYSTORE).apply { load(null) }
        (keyStore.getKey(KEY_ALIAS, null) as? SecretKey) ?: generate()
    }

    private fun generate(): SecretKey {
        val generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, KEYSTORE)
        // These settings limit the key to GCM without padding, matching the codec's
        // "AES/GCM/NoPadding". The keystore then chooses the IV itself.
        generator.init(
            KeyGenParameterSpec.Builder(
                KEY_ALIAS,
                KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT,
            )
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .setKeySize(256)
                .build(),
        )
        return generator.generateKey()
    }

    private companion object {
        /**
         * Shared by every vault instance, so two instances cannot both create the key.
         */
        val lock = Any()
        const val KEYSTORE = "AndroidKeyStore"
        /**
         * Records can only be decrypted with the key under this alias. Renaming it would make
         * every stored record unreadable.
         */
        const val KEY_ALIAS = "tvue-vault-v1"
    }
}
