package tv.lannetia.player

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * The main screen: collects the view model's state and playback state, builds the palette from the
 * chosen theme, accent and presentation mode, and draws [TVUEAppBoxContent] on its background.
 */
@Composable
fun TVUEApp(viewModel: TVUEViewModel) {
    // uiState and playback are kept as State and handed on, so the content reads them where it
    // uses them.
    val uiState = viewModel.state.collectAsState()
    val playback = viewModel.playbackState.collectAsState()
    // Compose desktop has no LocalContext: the player is reached through the view model's application.
    val player = remember(viewModel) {
        // Keyed on the view model, so the lookup runs once per view model and not on each
        // recomposition.
        viewModel.getApplication<TVUEApplication>().appContainer.playbackVideoSurface.player
    }
    val state = uiState.value
    // The palette is rebuilt only when the theme, accent or presentation mode changes.
    val colors = remember(state.themeName, state.accentIndex, state.presentationMode) {
        paletteFor(state.themeName, state.accentIndex, state.presentationMode)
    }
    Box(Modifier.fillMaxSize().background(colors.background)) {
        TVUEAppBoxContent(player, colors, viewModel, playback, uiState).content()
    }
}

/** Shape shared by buttons, cards and panels. */
internal val TvShape = RoundedCornerShape(8.dp)

/** Plain text in the palette's text colour (or [color]). */
@Composable
internal fun TvText(
    text: String,
    colors: Palette,
    modifier: Modifier = Modifier,
    size: TextUnit = 18.sp,
    color: Color = colors.text,
    bold: Boolean = false,
) {
    BasicText(
        text, modifier,
        style = TextStyle(color = color, fontSize = size, fontWeight = if (bold) FontWeight.Bold else FontWeight.Normal),
    )
}

/**
 * A remote-friendly button: focusable and clickable (Enter/centre key on a focused button clicks
 * it), outlined in the focus colour while focused and tinted when [selected].
 */
@Composable
internal fun TvButton(
    label: String,
    colors: Palette,
    modifier: Modifier = Modifier,
    selected: Boolean = false,
    onClick: () -> Unit,
) {
    // Each button keeps its own focus flag, and it drives only the outline.
    var focused by remember { mutableStateOf(false) }
    // onFocusChanged sits before clickable so it sees the focus of the clickable's focus target.
    // Placed after it, the outline would never show.
    Box(
        modifier
            .onFocusChanged { focused = it.isFocused }
            .border(2.dp, if (focused) colors.focus else Color.Transparent, TvShape)
            .background(if (selected) colors.selected else colors.raised, TvShape)
            .clickable(onClick = onClick)
            .padding(horizontal = 14.dp, vertical = 8.dp),
    ) {
        // Selected labels are bold as well as tinted.
        TvText(label, colors, bold = selected)
    }
}
