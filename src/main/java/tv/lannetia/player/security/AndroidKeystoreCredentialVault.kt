/*
 * Encrypts credentials and source locators with an AES-GCM codec and keeps each one in its own
 * file under a vault directory, handing callers opaque references instead of the secrets. Each
 * store call checks the size, picks an unused reference, encrypts with associated data built from
 * the record's kind and identity, and writes the file. Each use call reads, decrypts and copies
 * the plaintext into a closeable wrapper, then runs the caller's block. All file work goes through
 * withVaultIo, so every read, write and delete shares one mutex, and temporary byte arrays are
 * zero-filled in finally blocks.
 */
package tv.lannetia.player.security

import android.content.Context
import java.io.File
import java.io.IOException
import java.security.SecureRandom
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import tv.lannetia.player.domain.source.ArtworkLocatorRef
import tv.lannetia.player.domain.source.PlaybackLocatorRef
import tv.lannetia.player.domain.source.SourceGeneration
import tv.lannetia.player.domain.source.SourceId

/**
 * The internal constructor takes the codec, file store and random source directly; the public
 * constructor below wires in the Android implementations.
 */
class AndroidKeystoreCredentialVault internal constructor(
    private val codec: AesGcmVaultCodec,
    private val files: VaultFileStore,
    private val random: SecureRandom,
) : CredentialVault, SecretLocatorVault {
    private val mutex = Mutex()

    /**
     * The vault directory is resolved from the application context's noBackupFilesDir.
     */
    constructor(context: Context) : this(
        codec = AesGcmVaultCodec(AndroidKeystoreKeyProvider()),
        files = AndroidAtomicVaultFileStore(
            File(context.applicationContext.noBackupFilesDir, VAULT_DIRECTORY),
        ),
        random = SecureRandom(),
    )

    override suspend fun store(material: CredentialMaterial): CredentialRef =
        material.useBytesSuspending { plaintext ->
            requireMaterialSize(plaintext, MAX_CREDENTIAL_BYTES)
            withVaultIo {
                // Picking the reference and writing the file happen in one withVaultIo block, so
                // no other vault operation can take the same free path between the exists check
                // and the write.
                val reference = issueUniqueCredentialRef()
                writeEncrypted(credentialRecord(reference), plaintext)
                reference
            }
        }

    override suspend fun <T> use(
        reference: CredentialRef,
        block: suspend (CredentialMaterial) -> T,
    ): T {
        // Only the read and decrypt hold the mutex; the caller's block runs after it is released,
        // so a slow block does not stall other vault calls.
        val plaintext = readDecrypted(credentialRecord(reference), MAX_CREDENTIAL_BYTES)
        val material = try {
            CredentialMaterial.copyOf(plaintext)
        } finally {
            // The raw plaintext is wiped even if copying it throws, leaving the wrapper as the
            // only copy.
            plaintext.fill(0)
        }
        return try {
            block(material)
        } finally {
            // The material is closed whether the block returns or throws, so callers must not keep
            // it past the block.
            material.close()
        }
    }

    override suspend fun delete(reference: CredentialRef) = withVaultIo {
        files.delete(credentialRecord(reference).path)
    }

    override suspend fun storePlayback(
        generation: SourceGeneration,
        locator: SecretValue,
    ): PlaybackLocatorRef = locator.useBytesSuspending { plaintext ->
        requireMaterialSize(plaintext, MAX_LOCATOR_BYTES)
        withVaultIo {
            val reference = issueUniquePlaybackRef(generation)
            writeEncrypted(playbackRecord(generation, reference), plaintext)
            reference
        }
    }

    override suspend fun storeArtwork(
        generation: SourceGeneration,
        locator: SecretValue,
    ): ArtworkLocatorRef = locator.useBytesSuspending { plaintext ->
        requireMaterialSize(plaintext, MAX_LOCATOR_BYTES)
        withVaultIo {
            val reference = issueUniqueArtworkRef(generation)
            writeEncrypted(artworkRecord(generation, reference), plaintext)
            reference
        }
    }

    override suspend fun <T> usePlayback(
        generation: SourceGeneration,
        reference: PlaybackLocatorRef,
        block: suspend (SecretValue) -> T,
    ): T = useSecretRecord(playbackRecord(generation, reference), block)

    override suspend fun <T> useArtwork(
        generation: SourceGeneration,
        reference: ArtworkLocatorRef,
        block: suspend (SecretValue) -> T,
    ): T = useSecretRecord(artworkRecord(generation, reference), block)

    /**
     * Removing the generation prefix deletes its playback and artwork records together;
     * deleteSource removes every generation under the source.
     */
    override suspend fun deleteGeneration(generation: SourceGeneration) = withVaultIo {
        files.deleteTree(generationPrefix(generation))
    }

    override suspend fun deleteSource(sourceId: SourceId) = withVaultIo {
        files.deleteTree("locators/${sourceId.value}")
    }

    private suspend fun <T> useSecretRecord(
        record: VaultRecord,
        block: suspend (SecretValue) -> T,
    ): T {
        val plaintext = readDecrypted(record, MAX_LOCATOR_BYTES)
        val secret = try {
            SecretValue.copyOf(plaintext)
        } finally {
            plaintext.fill(0)
        }
        return try {
            block(secret)
        } finally {
            secret.close()
        }
    }

    private suspend fun readDecrypted(
        record: VaultRecord,
        maxPlaintextBytes: Int,
    ): ByteArray = withVaultIo {
        // The read limit leaves room for codec overhead: a locator may be read up to 16384 + 128 =
        // 16512 bytes. A missing file maps to NOT_FOUND.
        val encrypted = files.read(record.path, maxPlaintextBytes + ENCRYPTION_OVERHEAD_BYTES)
            ?: throw VaultException(VaultFailureReason.NOT_FOUND)
        val aad = record.associatedData()
        try {
            val plaintext = codec.decrypt(encrypted, aad)
            // Stores reject empty or oversized values, so a decrypted value like that is reported
            // as CORRUPT, and it is wiped before the throw.
            if (plaintext.isEmpty() || plaintext.size > maxPlaintextBytes) {
                plaintext.fill(0)
                throw VaultException(VaultFailureReason.CORRUPT)
            }
            plaintext
        } finally {
            encrypted.fill(0)
            aad.fill(0)
        }
    }

    /**
     * This does not take the mutex itself; it is called only from inside withVaultIo blocks in the
     * store methods.
     */
    private fun writeEncrypted(record: VaultRecord, plaintext: ByteArray) {
        val aad = record.associatedData()
        val encrypted = try {
            codec.encrypt(plaintext, aad)
        } finally {
            aad.fill(0)
        }
        try {
            files.write(record.path, encrypted)
        } finally {
            encrypted.fill(0)
        }
    }

    /**
     * Up to 8 random candidates are tried, and each is checked against an existing file. If all 8
     * collide, STORAGE is thrown.
     */
    private fun issueUniqueCredentialRef(): CredentialRef {
        repeat(MAX_REFERENCE_ATTEMPTS) {
            val reference = CredentialRef.create(random)
            if (!files.exists(credentialRecord(reference).path)) return reference
        }
        throw VaultException(VaultFailureReason.STORAGE)
    }

    private fun issueUniquePlaybackRef(generation: SourceGeneration): PlaybackLocatorRef {
        repeat(MAX_REFERENCE_ATTEMPTS) {
            val reference = PlaybackLocatorRef.create()
            if (!files.exists(playbackRecord(generation, reference).path)) return reference
        }
        throw VaultException(VaultFailureReason.STORAGE)
    }

    private fun issueUniqueArtworkRef(generation: SourceGeneration): ArtworkLocatorRef {
        repeat(MAX_REFERENCE_ATTEMPTS) {
            val reference = ArtworkLocatorRef.create()
            if (!files.exists(artworkRecord(generation, reference).path)) return reference
        }
        throw VaultException(VaultFailureReason.STORAGE)
    }

    // Runs vault I/O serially on the IO dispatcher and maps failures to vault reasons.
    private suspend fun <T> withVaultIo(block: () -> T): T = withContext(Dispatchers.IO) {
        // A coroutine Mutex is not reentrant, so a block must never call withVaultIo again; the
        // helpers it runs are plain functions for that reason.
        mutex.withLock {
            try {
                block()
            } catch (error: VaultException) {
                throw error
            } catch (_: IOException) {
                throw VaultException(VaultFailureReason.STORAGE)
            } catch (_: SecurityException) {
                throw VaultException(VaultFailureReason.KEY_UNAVAILABLE)
            } catch (_: Exception) {
                throw VaultException(VaultFailureReason.STORAGE)
            }
        }
    }

    /**
     * Accepted sizes are 1 to 131072 bytes for credentials and 1 to 16384 bytes for locators.
     */
    private fun requireMaterialSize(value: ByteArray, maximum: Int) {
        if (value.isEmpty() || value.size > maximum) {
            throw VaultException(VaultFailureReason.INVALID_MATERIAL)
        }
    }

    private fun credentialRecord(reference: CredentialRef) = VaultRecord(
        path = "credentials/${reference.value}",
        aadLabel = "credential|${reference.value}",
    )

    /**
     * For source id s1, generation value 3 and reference r, the path is locators/s1/3/playback_r
     * and the label is playback|s1|3|r.
     */
    private fun playbackRecord(generation: SourceGeneration, reference: PlaybackLocatorRef) =
        VaultRecord(
            path = "${generationPrefix(generation)}/playback_${reference.value}",
            aadLabel = "playback|${generation.sourceId.value}|${generation.value}|${reference.value}",
        )

    private fun artworkRecord(generation: SourceGeneration, reference: ArtworkLocatorRef) =
        VaultRecord(
            path = "${generationPrefix(generation)}/artwork_${reference.value}",
            aadLabel = "artwork|${generation.sourceId.value}|${generation.value}|${reference.value}",
        )

    private fun generationPrefix(generation: SourceGeneration): String =
        "locators/${generation.sourceId.value}/${generation.value}"

    private data class VaultRecord(val path: String, val aadLabel: String) {
        /**
         * The fixed prefix plus the label become the associated data, binding each ciphertext to
         * its kind, source, generation and reference.
         */
        fun associatedData(): ByteArray = "tvue-vault-v1|$aadLabel".toByteArray(Charsets.UTF_8)
    }

    private companion object {
        /**
         * The vault files live in this subdirectory of noBackupFilesDir.
         */
        const val VAULT_DIRECTORY = "tvue-secure-v1"
        const val MAX_CREDENTIAL_BYTES = 128 * 1_024
        const val MAX_LOCATOR_BYTES = 16 * 1_024
        const val ENCRYPTION_OVERHEAD_BYTES = 128
        const val MAX_REFERENCE_ATTEMPTS = 8
    }
}
