package tv.lannetia.player.security

/**
 * Keeps source credentials encrypted at rest and lends them out only for the length of a block.
 */
public interface CredentialVault {
    /**
     * Encrypts and writes the material; the returned reference is the only way back to it.
     */
    public suspend fun store(material: CredentialMaterial): CredentialRef

    /**
     * Lends the decrypted material to block and closes it afterwards, so block must not keep it.
     */
    public suspend fun <T> use(reference: CredentialRef, block: suspend (CredentialMaterial) -> T): T

    /**
     * Removes the record; deleting a missing record is not an error.
     */
    public suspend fun delete(reference: CredentialRef)
}
