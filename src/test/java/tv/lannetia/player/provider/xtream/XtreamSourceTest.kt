/*
 * Exercises DefaultAppContainer's Xtream operations end to end against a local HTTP panel, started
 * for each test from a copied resource folder. Each test begins with a forgotten database and a
 * freshly installed keystore. A profile is built from properties text that points at the panel's
 * port, and discovery fills a SourceDescriptor. Connect, refresh, series details, delete and
 * connection tests then run through the container and its catalogue repository. The panel serves
 * the copied folder, so a test may edit its files, as the expired-account case does.
 */
package tv.lannetia.player.provider.xtream

import android.app.Application
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import tv.lannetia.player.DefaultAppContainer
import tv.lannetia.player.data.forgetDatabase
import tv.lannetia.player.domain.catalogue.PageRequest
import tv.lannetia.player.domain.source.MediaKind
import tv.lannetia.player.domain.source.RefreshState.FailureReason
import tv.lannetia.player.domain.source.SourceCapability
import tv.lannetia.player.domain.source.SourceDescriptor
import tv.lannetia.player.domain.source.SourceId
import tv.lannetia.player.domain.source.SourceOperationResult
import tv.lannetia.player.domain.source.SourceTestResult
import tv.lannetia.player.domain.source.SourceType
import tv.lannetia.player.provider.http.UrlConnectionOriginScopedHttpClient
import tv.lannetia.player.security.AndroidKeystoreCredentialVault
import tv.lannetia.standin.keystore.StandInAndroidKeyStore
import tv.lannetia.standin.xtream.XtreamPanelStandIn

/** The container's Xtream jobs against the panel stand-in serving src/test/resources/xtream-panel. */
@RunWith(RobolectricTestRunner::class)
class XtreamSourceTest {
    /**
     * The TemporaryFolder holds each test's copy of the panel data, so edits never touch
     * src/test/resources.
     */
    @get:Rule val folder = TemporaryFolder()
    private val app: Application = RuntimeEnvironment.getApplication()
    private lateinit var data: File
    private lateinit var panel: XtreamPanelStandIn
    private lateinit var container: DefaultAppContainer
    private val page = PageRequest()

    @Before
    fun setUp() {
        // Clears the process-wide database an earlier test may have left, so each test's catalogue
        // starts from nothing.
        forgetDatabase()
        // Installed before DefaultAppContainer and any AndroidKeystoreCredentialVault are created
        // below.
        StandInAndroidKeyStore.install()
        data = folder.newFolder("panel")
        // Copies the resource tree so the panel serves a writable copy that tests may alter.
        File(javaClass.getResource("/xtream-panel")!!.toURI()).copyRecursively(data)
        // Port 0 lets the panel take a free port, which profile reads back through panel.port().
        panel = XtreamPanelStandIn.start(data.toPath(), 0)
        container = DefaultAppContainer(app)
    }

    @After
    fun tearDown() {
        // Stops the panel so the next test can start its own on a new port.
        panel.close()
        forgetDatabase()
    }

    /**
     * Builds the properties text the loader reads, one KEY=value per line. A null username drops
     * that line, which lets a test provoke a missing-field failure. Plain HTTP is allowed and
     * HTTPS preference is off because the panel listens on http at 127.0.0.1.
     */
    private fun profile(password: String = "s3cret", username: String? = "viewer") =
        XtreamDevelopmentProfileLoader().loadSelectedProfile(
            "xtream-test-account.properties",
            listOfNotNull(
                "TVUE_XTREAM_ENABLED=true",
                "TVUE_XTREAM_BASE_URL=http://127.0.0.1:${panel.port()}",
                username?.let { "TVUE_XTREAM_USERNAME=$it" },
                "TVUE_XTREAM_PASSWORD=$password",
                "TVUE_XTREAM_ALLOW_HTTP=true",
                "TVUE_XTREAM_PREFER_HTTPS_WHEN_AVAILABLE=false",
                "TVUE_XTREAM_PROFILE_NAME=Stand-in panel",
            ).joinToString("\n").byteInputStream(),
        )

    /** Discovers as the debug catalogue does, then runs [block] with the matching descriptor. */
    private fun <T> withProfile(password: String = "s3cret", block: suspend (SourceDescriptor, XtreamAccessMaterial) -> T): T =
        runBlocking {
            // use closes the loaded profile once block returns or throws.
            profile(password).use { loaded ->
                val vault = AndroidKeystoreCredentialVault(app)
                // Discovery failures are swallowed. A null report falls back to XTREAM_LIVE alone,
                // so the wrong-password and expired-account cases still get a descriptor to hand
                // to the container.
                val report = runCatching {
                    XtreamSourceAdapter(vault, vault, UrlConnectionOriginScopedHttpClient()).discoverDevelopment(loaded.accessMaterial)
                }.getOrNull()
                // A new SourceId is created on every call, so each withProfile run describes a
                // separate source.
                val descriptor = SourceDescriptor(
                    SourceId.create(), loaded.displayName, SourceType.XTREAM,
                    report?.capabilities ?: setOf(SourceCapability.XTREAM_LIVE), loaded.accessMaterial.transportSecurity,
                )
                block(descriptor, loaded.accessMaterial)
            }
        }

    /**
     * Asserts that connecting completes for this descriptor's id, then returns the id for the
     * catalogue queries that follow.
     */
    private fun connect(): SourceId = withProfile { descriptor, access ->
        assertEquals(SourceOperationResult.Completed(descriptor.id), container.connectXtreamSource(descriptor, access))
        descriptor.id
    }

    @Test
    fun profileLoadsAndAMissingKeyIsNamed() {
        assertEquals("Stand-in panel", profile().use { it.displayName })
        // runCatching turns the loader's exception into a value. The cast fails the test if the
        // exception is of another type or if nothing was thrown.
        val missing = runCatching { profile(username = null) }.exceptionOrNull() as XtreamProfileException
        assertEquals(XtreamProfileFailureReason.MISSING_REQUIRED_FIELDS, missing.reason)
        // Only the username key is reported missing, because that is the one line profile omits
        // when username is null.
        assertEquals(setOf("TVUE_XTREAM_USERNAME"), missing.missingFields)
    }

    @Test
    fun connectionTestFindsEveryCapability() = withProfile { descriptor, access ->
        assertEquals(SourceCapability.entries.filter { it.name.startsWith("XTREAM") || it == SourceCapability.CATCH_UP }.toSet(), descriptor.capabilities)
        assertEquals(SourceTestResult.Available, container.testXtreamConnection(descriptor, access))
    }

    @Test
    fun connectStagesTheCatalogue() = runBlocking {
        val source = connect()
        val catalogue = container.catalogueRepository
        assertEquals(listOf("News", "Sport", "Uncategorized"), catalogue.liveCategories(source, page).items.map { it.name })
        // A null category with an empty query lists live channels across all categories, three in
        // the fixture.
        assertEquals(3, catalogue.liveChannels(source, null, "", page).items.size)
        // first() relies on the repository's category order putting this category first. Item
        // names are sorted before comparison because their order is not asserted.
        val drama = catalogue.mediaCategories(source, MediaKind.VOD, page).items.first()
        assertEquals(listOf("Paper Lanterns", "The Quiet Harbour"), catalogue.vodItems(drama.id, page).items.map { it.name }.sorted())
        val mystery = catalogue.mediaCategories(source, MediaKind.SERIES, page).items.first()
        assertEquals(listOf("The Orchard Files"), catalogue.seriesItems(mystery.id, page).items.map { it.name })
    }

    @Test
    fun refreshReplacesTheGeneration() = runBlocking {
        val source = connect()
        // The generation is read before the refresh so the refresh can be shown to replace it.
        val before = container.catalogueRepository.source(source)!!.generation
        assertEquals(SourceOperationResult.Completed(source), container.refreshXtreamSource(source))
        assertNotEquals(before, container.catalogueRepository.source(source)!!.generation)
    }

    @Test
    fun seriesDetailsGiveSeasonsAndEpisodes() = runBlocking {
        val source = connect()
        val catalogue = container.catalogueRepository
        val mystery = catalogue.mediaCategories(source, MediaKind.SERIES, page).items.first()
        val series = catalogue.seriesItems(mystery.id, page).items.single()
        // The cast fails the test unless the details result is Available.
        val details = container.fetchXtreamSeriesDetails(source, series.id) as XtreamSeriesDetailsResult.Available
        assertEquals(listOf(1, 2), details.snapshot.seasons.map { it.seasonNumber })
        assertEquals(listOf("The First Drawer", "Ink and Rain", "Return to the Orchard"), details.snapshot.episodes.map { it.title })
    }

    @Test
    fun deleteRemovesTheSource() = runBlocking {
        val source = connect()
        assertEquals(SourceOperationResult.Completed(source), container.deleteXtreamSource(source))
        // After deletion the repository holds no record of the source, so source returns null.
        assertNull(container.catalogueRepository.source(source))
    }

    @Test
    fun wrongPasswordAndExpiredAccountAreRefused() {
        // A wrong password and an expired account are both expected to map to the same
        // CREDENTIAL_UNAVAILABLE result.
        val refused = SourceTestResult.Failed(FailureReason.CREDENTIAL_UNAVAILABLE)
        assertEquals(refused, withProfile("wrong") { d, a -> container.testXtreamConnection(d, a) })
        val account = File(data, "account.json")
        // Rewrites exp_date in the copied account.json before the next profile is loaded. The
        // search text must match the fixture's formatting exactly, or replace leaves the file
        // unchanged and the assertion fails.
        account.writeText(account.readText().replace("\"exp_date\":\"4102444800\"", "\"exp_date\":\"1000000000\""))
        assertEquals(refused, withProfile { d, a -> container.testXtreamConnection(d, a) })
    }
}
