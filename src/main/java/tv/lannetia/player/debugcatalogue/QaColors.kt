package tv.lannetia.player.debugcatalogue

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import tv.lannetia.player.TVUEApplication
import tv.lannetia.player.domain.playback.PlaybackPhase
import tv.lannetia.player.domain.playback.PlaybackState

/**
 * Palette for the debug catalogue screens; colors are ARGB literals with full alpha, private to
 * this file.
 */
private object QaColors {
    val background = Color(0xFF080C12)
    val surface = Color(0xFF111A27)
    val raised = Color(0xFF1A2637)
    val text = Color(0xFFF3F7FC)
    val muted = Color(0xFF9DADBF)
    val accent = Color(0xFF59E2C3)
    val focus = Color(0xFFF6C85F)
    val danger = Color(0xFFFF7676)
}

/** Shape shared by the debug screens' buttons, fields and panels. */
private val QaShape = RoundedCornerShape(6.dp)

/**
 * The debug catalogue screen: collects the view model's state and playback state and draws
 * [DebugCatalogueAppContent] on the palette's background. Compose desktop has no LocalContext, so
 * the player is reached through the view model's application.
 */
@Composable
internal fun DebugCatalogueApp(viewModel: DebugCatalogueViewModel, onPickProfile: () -> Unit) {
    val state = viewModel.state.collectAsState()
    val playbackState = viewModel.playbackState.collectAsState()
    val player = remember(viewModel) {
        viewModel.getApplication<TVUEApplication>().appContainer.playbackVideoSurface.player
    }
    Box(Modifier.fillMaxSize().background(QaColors.background)) {
        DebugCatalogueAppContent(onPickProfile, player, viewModel, state, playbackState).invoke(this)
    }
}

/** Plain text in the palette: text colour, or muted for secondary lines, or danger for failures. */
@Composable
internal fun QaText(
    text: String,
    modifier: Modifier = Modifier,
    muted: Boolean = false,
    danger: Boolean = false,
    size: TextUnit = 16.sp,
    bold: Boolean = false,
) {
    val color = when {
        danger -> QaColors.danger
        muted -> QaColors.muted
        else -> QaColors.text
    }
    BasicText(text, modifier, style = TextStyle(color = color, fontSize = size, fontWeight = if (bold) FontWeight.Bold else FontWeight.Normal))
}

/** A column on the raised surface, used for each list of the debug screens. */
@Composable
internal fun QaPanel(modifier: Modifier = Modifier, content: @Composable () -> Unit) {
    Column(modifier.fillMaxHeight().background(QaColors.surface, QaShape).padding(10.dp), Arrangement.spacedBy(8.dp)) { content() }
}

/**
 * A remote-friendly button: focusable and clickable, outlined in the focus colour while focused,
 * tinted with the accent when [selected]; a disabled button is muted and ignores clicks.
 * [onFocused] runs when the button gains focus.
 */
@Composable
internal fun QaButton(
    label: String,
    selected: Boolean = false,
    onClick: () -> Unit,
    enabled: Boolean = true,
    modifier: Modifier = Modifier,
    onFocused: () -> Unit = {},
) {
    var focused by remember { mutableStateOf(false) }
    Box(
        modifier
            .onFocusChanged {
                if (it.isFocused && !focused) onFocused()
                focused = it.isFocused
            }
            .border(2.dp, if (focused) QaColors.focus else Color.Transparent, QaShape)
            .background(if (selected) QaColors.accent.copy(alpha = 0.3f) else QaColors.raised, QaShape)
            .clickable(enabled = enabled, onClick = onClick)
            .padding(horizontal = 12.dp, vertical = 6.dp),
    ) {
        QaText(label, muted = !enabled, bold = selected)
    }
}

/** A one-line text field in the palette, for the live channel search. */
@Composable
internal fun QaField(value: String, onValueChange: (String) -> Unit, modifier: Modifier = Modifier) {
    BasicTextField(
        value, onValueChange,
        modifier.fillMaxWidth().background(QaColors.raised, QaShape).padding(8.dp),
        singleLine = true,
        textStyle = TextStyle(color = QaColors.text, fontSize = 16.sp),
        cursorBrush = SolidColor(QaColors.focus),
    )
}

/**
 * Title, source state and summary, the notice if any, the loading flag, the playback phase and
 * the "Select profile" button.
 */
@Composable
internal fun QaHeader(state: DebugCatalogueUiState, playback: PlaybackState, onPickProfile: () -> Unit) {
    Row(Modifier.fillMaxWidth().background(QaColors.surface, QaShape).padding(12.dp)) {
        Column(Modifier.weight(1f)) {
            QaText("TVUE debug catalogue", size = 24.sp, bold = true)
            val source = state.sourceState
            QaText(
                sourceStateLabel(source), Modifier.testTag("sourceState"),
                danger = source is DebugSourceState.Failed || source == DebugSourceState.Offline,
            )
            state.source?.let {
                QaText(
                    "${it.displayName} · ${it.transportSecurity.name.lowercase()} · generation ${it.generation.value} · " +
                        it.capabilities.joinToString { capability -> capability.name },
                    Modifier.testTag("sourceSummary"), muted = true,
                )
            }
            state.message?.let { QaText(it, muted = true) }
            QaText(
                "Playback: " + playbackLabel(playback.phase) + if (state.loadingDetail) " · Loading…" else "",
                Modifier.testTag("playback"), muted = true,
            )
        }
        QaButton("Select profile", onClick = onPickProfile)
    }
}

/** What the header says for each source state; failures show their safe reason only. */
internal fun sourceStateLabel(state: DebugSourceState): String = when (state) {
    DebugSourceState.NotConnected -> "No source connected"
    is DebugSourceState.Loading -> "Loading: ${state.safeStage}"
    DebugSourceState.Ready -> "Ready"
    DebugSourceState.Offline -> "Offline"
    is DebugSourceState.Failed -> "Failed: ${state.safeReason}"
}

/** The playback phase as text; a failure shows its safe message only. */
internal fun playbackLabel(phase: PlaybackPhase): String = when (phase) {
    is PlaybackPhase.Retrying -> "Retrying ${phase.attempt} of ${phase.maximumAttempts}"
    is PlaybackPhase.Failed -> "Failed: ${phase.failure.safeMessage}"
    else -> phase.toString()
}
