package tv.lannetia.player.security

import java.io.DataInputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException

/**
 * Vault records as files below root. Paths are relative and "/"-separated; absolute paths and
 * "." or ".." segments are refused.
 */
internal class AndroidAtomicVaultFileStore(private val root: File) : VaultFileStore {
    /**
     * A record larger than maximumBytes is CORRUPT and is not loaded.
     */
    override fun read(path: String, maximumBytes: Int): ByteArray? {
        val file = resolve(path)
        // A missing record reads as null, not as an error.
        if (!file.isFile) return null
        return FileInputStream(file).use { input ->
            val size = input.channel.size()
            // The size is checked before allocating. After the check it fits in an Int, so toInt
            // below cannot overflow.
            if (size > maximumBytes) throw VaultException(VaultFailureReason.CORRUPT)
            // readFully throws if the file shrank after its size was read, so a short array is
            // never returned.
            ByteArray(size.toInt()).also { DataInputStream(input).readFully(it) }
        }
    }

    /**
     * Writes and syncs a temporary file next to the record, then renames it over the record, so a
     * reader sees the old record or the new one, never a part.
     */
    override fun write(path: String, value: ByteArray) {
        val target = resolve(path)
        val parent = target.parentFile ?: throw IOException("Vault record has no directory")
        if (!parent.isDirectory && !parent.mkdirs()) throw IOException("Vault directory not created")
        // The temporary file lives in the target's own directory, so the rename stays within one
        // directory and filesystem.
        val temporary = File.createTempFile(TEMPORARY_PREFIX, null, parent)
        try {
            FileOutputStream(temporary).use { output ->
                output.write(value)
                output.fd.sync()
            }
            if (!temporary.renameTo(target)) throw IOException("Vault record not renamed")
        } finally {
            // After a successful rename the temporary name no longer exists and this does nothing.
            // After a failure it removes the leftover.
            temporary.delete()
        }
    }

    override fun delete(path: String) {
        val file = resolve(path)
        // A missing record is not an error. Only a failed delete of an existing one is.
        if (file.exists() && !file.delete()) throw IOException("Vault record not deleted")
    }

    override fun deleteTree(path: String) {
        val file = resolve(path)
        if (file.exists() && !file.deleteRecursively()) throw IOException("Vault records not deleted")
    }

    override fun exists(path: String): Boolean = resolve(path).exists()

    private fun resolve(path: String): File {
        val segments = path.split('/')
        // Splitting on "/" yields an empty segment for a leading, trailing or doubled slash and
        // for an empty path, so absolute paths fail here too.
        if (segments.any { it.isEmpty() || it == "." || it == ".." || '\\' in it }) {
            throw IOException("Invalid vault path")
        }
        return File(root, path)
    }

    private companion object {
        const val TEMPORARY_PREFIX = ".pending-"
    }
}
