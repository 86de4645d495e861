/*
 * Declares path-based file operations for vault storage, where read takes a byte limit and may
 * return null.
 */
package tv.lannetia.player.security

import java.io.IOException

/**
 * Small platform file boundary.
 */
public interface VaultFileStore {
    @Throws(IOException::class, VaultException::class)
    public fun read(path: String, maximumBytes: Int): ByteArray?
    public fun write(path: String, value: ByteArray)
    public fun delete(path: String)
    public fun deleteTree(path: String)
    public fun exists(path: String): Boolean
}
