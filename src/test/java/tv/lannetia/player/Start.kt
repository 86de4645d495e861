package tv.lannetia.player

import java.io.File
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import tv.lannetia.player.ui.TvScreen

/**
 * The start: runs TVUEApplication and MainActivity in Robolectric as a device would (keystore
 * stand-in first), lets the import and the first loads settle, prints what the screen shows and
 * writes target/screens/tv.png. Not a test (mvn test skips it); run it with
 * `mvn -B -o test -Dtest=Start -Dsurefire.failIfNoSpecifiedTests=false`.
 */
@RunWith(RobolectricTestRunner::class)
class Start {
    @Test fun start() {
        // Everything below reads state only after awaitLive has returned.
        val tv = TvScreen.launch().awaitLive()
        val state = tv.viewModel.state.value
        // This is null when no group is selected, and it prints as "null".
        val groupName = state.groups.firstOrNull { it.id == state.selectedGroup }?.name
        println("section: ${state.section.label}")
        // The error suffix is printed only when an error is set.
        println("status:  ${state.status}${state.error?.let { " (error: $it)" }.orEmpty()}")
        println("groups:  ${state.groups.joinToString { if (it.id == state.selectedGroup) "[${it.name}]" else it.name }}")
        println("guide:   ${state.guide.size} channels in $groupName")
        state.guide.forEach { lane ->
            println("  ${lane.channel.channelNumber.orEmpty()} ${lane.channel.name}: ${lane.programmes.joinToString(" | ") { it.title }}")
        }
        println("player:  ${tv.viewModel.playbackState.value.phase} – ${state.playingTitle}")
        // The tvue.buildDir property moves the output; without it the image goes under "target".
        val png = tv.png(File(System.getProperty("tvue.buildDir", "target"), "screens/tv.png"))
        println("screen:  $png")
    }

    /** The debug catalogue with an Xtream development profile; see DebugStart. */
    @Test fun debugCatalogue() = tv.lannetia.player.debugcatalogue.DebugStart.run()

    companion object {
        /** Runs the start outside Maven's test phase too (the test classpath must be given). */
        @JvmStatic fun main(args: Array<String>) {
            // This runs every test in the class, debugCatalogue included. Any failure exits with
            // 1, so a calling script can see it.
            val result = JUnitCore.runClasses(Start::class.java)
            result.failures.forEach { println(it.trace) }
            kotlin.system.exitProcess(if (result.wasSuccessful()) 0 else 1)
        }
    }
}
