package tv.lannetia.player.security

import java.security.GeneralSecurityException
import java.security.InvalidAlgorithmParameterException
import java.security.InvalidKeyException
import javax.crypto.BadPaddingException
import javax.crypto.Cipher
import javax.crypto.IllegalBlockSizeException
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec

/**
 * AES/GCM record codec. Layout: one version byte, the 12-byte IV the cipher chose, then the
 * ciphertext with its 16-byte tag; 29 bytes of overhead in all.
 */
internal class AesGcmVaultCodec(private val keyProvider: VaultKeyProvider) {
    /**
     * The cipher picks the IV, since keystore keys refuse one given by the caller; aad is bound
     * into the tag.
     */
    fun encrypt(plaintext: ByteArray, aad: ByteArray): ByteArray {
        val cipher = Cipher.getInstance(TRANSFORMATION)
        try {
            cipher.init(Cipher.ENCRYPT_MODE, key())
        } catch (_: InvalidKeyException) {
            throw VaultException(VaultFailureReason.KEY_UNAVAILABLE)
        }
        val iv = cipher.iv
        // The header keeps exactly 12 bytes for the IV, so a missing IV or one of another length
        // would give a record that decrypt cannot split; encryption stops before anything is
        // written.
        if (iv == null || iv.size != IV_BYTES) throw VaultException(VaultFailureReason.KEY_UNAVAILABLE)
        cipher.updateAAD(aad)
        // In GCM the output is the plaintext plus the 16-byte tag. For example, 100 bytes of
        // plaintext give a 13 + 116 = 129-byte record.
        val output = ByteArray(HEADER_BYTES + cipher.getOutputSize(plaintext.size))
        output[0] = FORMAT_VERSION
        iv.copyInto(output, destinationOffset = 1)
        val written = cipher.doFinal(plaintext, 0, plaintext.size, output, HEADER_BYTES)
        if (written != output.size - HEADER_BYTES) {
            // The buffer already holds the header and possibly part of the ciphertext, so it is
            // zeroed before being dropped.
            output.fill(0)
            throw VaultException(VaultFailureReason.STORAGE)
        }
        return output
    }

    /**
     * A wrong version, a short record or a tag that does not verify (other key, other aad, altered
     * bytes) is CORRUPT.
     */
    fun decrypt(encrypted: ByteArray, aad: ByteArray): ByteArray {
        // 29 bytes is the smallest valid record (13 header + 16 tag), which is what an empty
        // plaintext produces.
        if (encrypted.size < HEADER_BYTES + TAG_BYTES || encrypted[0] != FORMAT_VERSION) {
            throw VaultException(VaultFailureReason.CORRUPT)
        }
        val key = key()
        val cipher = Cipher.getInstance(TRANSFORMATION)
        try {
            // The tag length is given in bits (128), and the IV is read in place from offset 1.
            cipher.init(Cipher.DECRYPT_MODE, key, GCMParameterSpec(TAG_BYTES * 8, encrypted, 1, IV_BYTES))
        } catch (_: InvalidKeyException) {
            throw VaultException(VaultFailureReason.KEY_UNAVAILABLE)
        } catch (_: InvalidAlgorithmParameterException) {
            throw VaultException(VaultFailureReason.CORRUPT)
        }
        // This must be the same aad as at encryption, or the tag check in doFinal fails.
        cipher.updateAAD(aad)
        return try {
            cipher.doFinal(encrypted, HEADER_BYTES, encrypted.size - HEADER_BYTES)
        } catch (_: BadPaddingException) {
            throw VaultException(VaultFailureReason.CORRUPT)
        } catch (_: IllegalBlockSizeException) {
            throw VaultException(VaultFailureReason.CORRUPT)
        }
    }

    /**
     * Keystore and I/O failures both count as KEY_UNAVAILABLE, not CORRUPT, so a record is not
     * treated as damaged when its key is out of reach.
     */
    private fun key(): SecretKey = try {
        keyProvider.getOrCreate()
    } catch (_: GeneralSecurityException) {
        throw VaultException(VaultFailureReason.KEY_UNAVAILABLE)
    } catch (_: java.io.IOException) {
        throw VaultException(VaultFailureReason.KEY_UNAVAILABLE)
    }

    private companion object {
        const val TRANSFORMATION = "AES/GCM/NoPadding"
        const val FORMAT_VERSION: Byte = 1
        const val IV_BYTES = 12
        const val TAG_BYTES = 16
        const val HEADER_BYTES = 1 + IV_BYTES
    }
}
