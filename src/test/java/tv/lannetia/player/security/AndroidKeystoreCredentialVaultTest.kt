/*
 * Checks AndroidKeystoreCredentialVault's cycle of storing, lending and deleting, both for
 * credentials and for playback and artwork locators kept per source generation. It also covers
 * detection of a record altered on disk, a second instance reading the first one's records, and
 * CredentialRef refusing path-like values. The keystore is installed before each vault is built,
 * and failures are read back as VaultFailureReason through the failure helper.
 */
package tv.lannetia.player.security

import android.app.Application
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import tv.lannetia.player.domain.source.SourceGeneration
import tv.lannetia.player.domain.source.SourceId
import tv.lannetia.standin.keystore.StandInAndroidKeyStore

@RunWith(RobolectricTestRunner::class)
class AndroidKeystoreCredentialVaultTest {
    private lateinit var app: Application
    private lateinit var vault: AndroidKeystoreCredentialVault

    @Before
    fun setUp() {
        StandInAndroidKeyStore.install()
        app = RuntimeEnvironment.getApplication()
        vault = AndroidKeystoreCredentialVault(app)
    }

    @Test
    fun credentialIsStoredLentAndDeleted() = runBlocking {
        // The call returns only a ref. The bytes themselves are read back solely through use.
        val ref = vault.store(CredentialMaterial.copyOf(byteArrayOf(1, 2, 3)))
        // The bytes are copied inside useBytes, so the comparison runs on a copy taken while the
        // material was lent.
        assertArrayEquals(byteArrayOf(1, 2, 3), vault.use(ref) { it.useBytes { b -> b.copyOf() } })
        vault.delete(ref)
        assertEquals(VaultFailureReason.NOT_FOUND, failure { vault.use(ref) {} })
    }

    @Test
    fun locatorsAreDeletedPerGenerationAndPerSource() = runBlocking {
        val source = SourceId.create()
        // Two generations of one source let the test show that deleteGeneration spares the other
        // generation's locators.
        val first = SourceGeneration(source, 1)
        val second = SourceGeneration(source, 2)
        val playback = vault.storePlayback(first, SecretValue.fromUtf8("https://a/1.ts"))
        val artwork = vault.storeArtwork(first, SecretValue.fromUtf8("https://a/1.png"))
        val kept = vault.storePlayback(second, SecretValue.fromUtf8("https://a/2.ts"))
        assertEquals("https://a/1.ts", vault.usePlayback(first, playback) { it.useUtf8 { s -> s } })
        assertEquals("https://a/1.png", vault.useArtwork(first, artwork) { it.useUtf8 { s -> s } })

        // Removes both the playback and the artwork locator of generation 1, while generation 2's
        // playback locator stays readable.
        vault.deleteGeneration(first)
        assertEquals(VaultFailureReason.NOT_FOUND, failure { vault.usePlayback(first, playback) {} })
        assertEquals(VaultFailureReason.NOT_FOUND, failure { vault.useArtwork(first, artwork) {} })
        assertEquals("https://a/2.ts", vault.usePlayback(second, kept) { it.useUtf8 { s -> s } })

        // deleteSource removes what remains under that source, including the generation 2 locator.
        vault.deleteSource(source)
        assertEquals(VaultFailureReason.NOT_FOUND, failure { vault.usePlayback(second, kept) {} })
    }

    @Test
    fun recordAlteredOnDiskIsCorrupt() = runBlocking {
        val ref = vault.store(CredentialMaterial.copyOf(byteArrayOf(7, 7, 7)))
        // The record is expected at credentials/ under tvue-secure-v1 in noBackupFilesDir, named
        // by the ref's value.
        val record = File(app.noBackupFilesDir, "tvue-secure-v1/credentials/${ref.value}")
        val bytes = record.readBytes()
        // Flipping the lowest bit of the last byte is a one-bit change that the vault must detect
        // on read and report as CORRUPT.
        bytes[bytes.size - 1] = (bytes[bytes.size - 1].toInt() xor 1).toByte()
        record.writeBytes(bytes)
        assertEquals(VaultFailureReason.CORRUPT, failure { vault.use(ref) {} })
    }

    @Test
    fun secondVaultOverTheSameFolderReadsTheFirstOnesRecords() = runBlocking {
        val ref = vault.store(CredentialMaterial.copyOf(byteArrayOf(4, 5)))
        // A new instance over the same app must read the first one's record, so reads cannot
        // depend on state held in the first instance alone.
        val other = AndroidKeystoreCredentialVault(app)
        assertArrayEquals(byteArrayOf(4, 5), other.use(ref) { it.useBytes { b -> b.copyOf() } })
    }

    @Test
    fun credentialRefRefusesPathLikeValues() {
        // A value containing .. could point outside the credentials folder, so parse must throw
        // IllegalArgumentException.
        assertThrows(IllegalArgumentException::class.java) { CredentialRef.parse("../cred_0") }
    }

    /**
     * Runs block and returns the reason of the VaultException it throws. If block completes, error
     * throws IllegalStateException, which is not caught and fails the test.
     */
    private suspend fun failure(block: suspend () -> Unit): VaultFailureReason =
        try {
            block()
            error("no failure")
        } catch (e: VaultException) {
            e.reason
        }
}
