package tv.lannetia.player.debugcatalogue

import java.io.File
import java.nio.file.Files

/**
 * The start's debug catalogue part: the Xtream panel stand-in on a data folder (-Dtvue.xtreamData,
 * default a copy of src/test/resources/xtream-panel), a profile file pointing at it, then
 * DebugCatalogueActivity answered by the picker with that file; prints the header, the source
 * summary and the first pages, and writes target/screens/debug.png. Called from Start.
 */
object DebugStart {
    fun run() {
        val work = Files.createTempDirectory("tvue-debug").toFile()
        // A folder given by tvue.xtreamData is served in place, not copied.
        val data = System.getProperty("tvue.xtreamData")?.let(::File) ?: DebugScreen.panelData(File(work, "panel"))
        // use closes the panel and forgets the database even if a step fails.
        DebugScreen(data, File(work, "documents").apply { mkdirs() }).use { screen ->
            println("panel:   http://127.0.0.1:${screen.panel.port()}/ serving $data")
            screen.launch().connect()
            val state = screen.state
            println("header:  ${sourceStateLabel(state.sourceState)} · playback ${playbackLabel(screen.viewModel.playbackState.value.phase)}")
            state.source?.let { println("source:  ${it.displayName}, ${it.transportSecurity}, generation ${it.generation.value}, ${it.capabilities}") }
            println("live:    ${state.liveCategories.joinToString { if (it.id == state.selectedLiveCategory) "[${it.name}]" else it.name }}")
            state.liveChannels.forEach { println("  ${it.channelNumber.orEmpty()} ${it.name}${if (it.favourite) " ★" else ""}") }
            // && binds tighter than ||. The wait also ends when loading finished with no
            // categories, so an empty panel cannot hang the run.
            screen.click("VOD").waitFor("VOD") { screen.state.vodItems.isNotEmpty() || !screen.state.loadingDetail && screen.state.mediaCategories.isEmpty() }
            println("vod:     ${screen.state.mediaCategories.joinToString { it.name }}: ${screen.state.vodItems.joinToString { it.name }}")
            screen.click("SERIES").waitFor("Series") { screen.state.seriesItems.isNotEmpty() || !screen.state.loadingDetail && screen.state.mediaCategories.isEmpty() }
            println("series:  ${screen.state.mediaCategories.joinToString { it.name }}: ${screen.state.seriesItems.joinToString { it.name }}")
            // Back on LIVE, so the picture shows the live page.
            screen.click("LIVE").waitFor("Live") { screen.state.liveChannels.isNotEmpty() && !screen.state.loadingDetail }
            // Defaults to target/screens/debug.png when tvue.buildDir is unset.
            println("screen:  ${screen.png(File(System.getProperty("tvue.buildDir", "target"), "screens/debug.png"))}")
        }
    }
}
