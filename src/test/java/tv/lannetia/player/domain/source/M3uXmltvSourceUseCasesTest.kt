package tv.lannetia.player.domain.source

import android.app.Application
import java.io.File
import java.io.RandomAccessFile
import java.time.Instant
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLSocketFactory
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import tv.lannetia.player.AppContainer
import tv.lannetia.player.TVUEApplication
import tv.lannetia.player.data.forgetDatabase
import tv.lannetia.player.domain.catalogue.PageRequest
import tv.lannetia.player.domain.source.RefreshState.FailureReason
import tv.lannetia.player.provider.m3uxmltv.M3uXmltvAccessMaterial
import tv.lannetia.player.security.AndroidKeystoreCredentialVault
import tv.lannetia.player.security.SecretValue
import tv.lannetia.player.security.VaultException
import tv.lannetia.player.security.VaultFailureReason
import tv.lannetia.standin.https.HttpsFileHost
import tv.lannetia.standin.keystore.StandInAndroidKeyStore

/** M3U/XMLTV sources through the app container's use cases, against the HTTPS host stand-in. */
@RunWith(RobolectricTestRunner::class)
class M3uXmltvSourceUseCasesTest {
    @get:Rule val folder = TemporaryFolder()
    private lateinit var host: HttpsFileHost
    /**
     * The default SSL socket factory is JVM-wide state; it is saved here and restored in tearDown,
     * so later tests do not keep trusting only the host.
     */
    private lateinit var defaultSockets: SSLSocketFactory
    private lateinit var app: Application
    private lateinit var container: AppContainer
    /**
     * JUnit makes a new instance per test, so each test gets its own source id.
     */
    private val descriptor = SourceDescriptor(
        SourceId.create(), "Harbour", SourceType.M3U_XMLTV,
        setOf(SourceCapability.M3U_LIVE, SourceCapability.XMLTV_GUIDE),
    )
    /**
     * Epoch seconds, used both to place the guide programme and to query programmes.
     */
    private val now = System.currentTimeMillis() / 1000

    @Before
    fun setUp() {
        // The database is forgotten before the container is used, so each test starts without rows
        // from earlier tests.
        forgetDatabase()
        StandInAndroidKeyStore.install()
        // Port 0 lets the system choose a free port; url() reads it back through host.port().
        host = HttpsFileHost.start(folder.root.toPath(), "localhost", 0)
        defaultSockets = HttpsURLConnection.getDefaultSSLSocketFactory()
        HttpsURLConnection.setDefaultSSLSocketFactory(host.clientContext().socketFactory)
        app = RuntimeEnvironment.getApplication()
        container = (app as TVUEApplication).appContainer
        serve("playlist.m3u", playlist("Orchard Tales" to "Family"))
        // Rounds down to the hour so the programme covers now. For example, now = 10000 gives
        // 10000 - 2800 = 7200, a programme from 7200 to 10800.
        val start = now - now % 3600
        serve(
            "guide.xml",
            """
            <?xml version="1.0" encoding="UTF-8"?>
            <tv><channel id="harbour.news"><display-name>Harbour News</display-name></channel>
            <programme channel="harbour.news" start="${time(start)}" stop="${time(start + 3600)}">
            <title lang="en">Morning Tide</title></programme></tv>
            """.trimIndent(),
        )
    }

    @After
    fun tearDown() {
        HttpsURLConnection.setDefaultSSLSocketFactory(defaultSockets)
        host.close()
    }

    @Test
    fun testConnectionNeedsAnHttpsStream() = runBlocking {
        assertEquals(SourceTestResult.Available, container.testSourceConnection(descriptor, material()))
        serve("plain.m3u", "#EXTM3U\n#EXTINF:-1 tvg-id=\"plain\",Plain\nhttp://streams.example.test/plain.ts\n")
        assertEquals(
            SourceTestResult.Failed(FailureReason.INVALID_DATA),
            container.testSourceConnection(descriptor, material("plain.m3u")),
        )
    }

    @Test
    fun connectImportsGroupsChannelsAndMatchedProgrammes() = runBlocking {
        assertEquals(SourceOperationResult.Completed(descriptor.id), container.connectSource(descriptor, material()))
        val catalogue = container.catalogueRepository
        assertEquals(
            listOf("Family", "News"),
            catalogue.liveCategories(descriptor.id, PageRequest()).items.map { it.name }.sorted(),
        )
        val channels = catalogue.liveChannels(descriptor.id, null, "", PageRequest()).items
        assertEquals(listOf("Harbour News", "Orchard Tales"), channels.map { it.name }.sorted())
        val harbour = channels.single { it.name == "Harbour News" }
        assertEquals(listOf("Morning Tide"), catalogue.programmes(harbour.id, now).map { it.title })
        assertEquals(emptyList<String>(), catalogue.programmes(channels.single { it != harbour }.id, now).map { it.title })
    }

    @Test
    fun refreshReplacesTheGeneration() = runBlocking {
        container.connectSource(descriptor, material())
        val old = container.catalogueRepository.liveChannels(descriptor.id, null, "", PageRequest()).items.first()
        serve("playlist.m3u", playlist("Lantern Stories" to "Kids"))

        assertEquals(SourceOperationResult.Completed(descriptor.id), container.refreshSource(descriptor.id))

        val channels = container.catalogueRepository.liveChannels(descriptor.id, null, "", PageRequest()).items
        assertEquals(listOf("Harbour News", "Lantern Stories"), channels.map { it.name }.sorted())
        assertEquals(setOf(old.generation.value + 1), channels.map { it.generation.value }.toSet())
        assertEquals(VaultFailureReason.NOT_FOUND, vaultFailure { vault().usePlayback(old.generation, old.playbackLocatorRef) {} })
    }

    @Test
    fun deleteRemovesRowsAndVaultRecords() = runBlocking {
        container.connectSource(descriptor, material())
        val credential = container.sourceRepository.binding(descriptor.id)!!.credentialRef!!
        val channel = container.catalogueRepository.liveChannels(descriptor.id, null, "", PageRequest()).items.first()

        assertEquals(SourceOperationResult.Completed(descriptor.id), container.deleteSource(descriptor.id))

        assertNull(container.sourceRepository.binding(descriptor.id))
        assertEquals(0, container.catalogueRepository.liveChannels(descriptor.id, null, "", PageRequest()).items.size)
        assertEquals(VaultFailureReason.NOT_FOUND, vaultFailure { vault().usePlayback(channel.generation, channel.playbackLocatorRef) {} })
        assertEquals(VaultFailureReason.NOT_FOUND, vaultFailure { vault().use(credential) {} })
    }

    @Test
    fun missingFileCrossOriginRedirectAndOversizedBodyAreRefused() = runBlocking {
        serve("redirects.properties", "/moved.m3u=https://127.0.0.1:${host.port()}/playlist.m3u\n")
        RandomAccessFile(File(folder.root, "huge.m3u"), "rw").use { it.setLength(33L shl 20) }
        // The guide capability and guide url are dropped, so each probe fetches only the named
        // playlist.
        val guideless = descriptor.copy(capabilities = setOf(SourceCapability.M3U_LIVE))
        suspend fun probe(name: String) = container.testSourceConnection(guideless, material(name, guide = null))

        assertEquals(SourceTestResult.Failed(FailureReason.NETWORK), probe("missing.m3u"))
        assertEquals(SourceTestResult.Failed(FailureReason.INSECURE_TRANSPORT), probe("moved.m3u"))
        assertEquals(SourceTestResult.Failed(FailureReason.RESPONSE_TOO_LARGE), probe("huge.m3u"))
    }

    /**
     * Three entries: Harbour News (News), the given second channel, and a plain-http channel that
     * shares the News group.
     */
    private fun playlist(second: Pair<String, String>): String =
        """
        #EXTM3U
        #EXTINF:-1 tvg-id="harbour.news" group-title="News",Harbour News
        https://streams.example.test/live/harbour.m3u8
        #EXTINF:-1 tvg-id="second" group-title="${second.second}",${second.first}
        https://streams.example.test/live/second.m3u8
        #EXTINF:-1 tvg-id="plain" group-title="News",Plain Channel
        http://streams.example.test/live/plain.ts
        """.trimIndent()

    private fun serve(name: String, text: String) = File(folder.root, name).writeText(text)

    private fun url(name: String) = SecretValue.fromUtf8("https://localhost:${host.port()}/$name")

    /**
     * Defaults to the served playlist and guide; passing guide = null omits the guide url.
     */
    private fun material(playlist: String = "playlist.m3u", guide: String? = "guide.xml") =
        M3uXmltvAccessMaterial.create(url(playlist), guide?.let(::url)).toCredentialMaterial()

    /**
     * Formats as 14 UTC digits, a space, then "+0000", the XMLTV time form the guide uses.
     */
    private fun time(epochSeconds: Long): String =
        DateTimeFormatter.ofPattern("yyyyMMddHHmmss xx").withZone(ZoneOffset.UTC).format(Instant.ofEpochSecond(epochSeconds))

    /** The vault the container uses: every instance reads the same stored records. */
    private fun vault() = AndroidKeystoreCredentialVault(app)

    /**
     * Returns null when the block completes, otherwise the reason carried by the VaultException;
     * other exceptions propagate.
     */
    private suspend fun vaultFailure(block: suspend () -> Unit): VaultFailureReason? =
        try {
            block()
            null
        } catch (failure: VaultException) {
            failure.reason
        }
}
