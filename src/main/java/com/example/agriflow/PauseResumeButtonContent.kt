/*
 * Builds the content of a pause/resume button as a composable lambda over a RowScope: a white
 * icon, an 8 dp gap, then white bold text. The one flag picks both icon and label, so they always
 * match.
 */
package com.example.agriflow

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Pause
import androidx.compose.material.icons.rounded.PlayArrow
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

internal class PauseResumeButtonContent(
    val  isPausedOrFail: Boolean
) : @Composable (RowScope) -> Unit {
    @Composable
    override operator fun invoke(rowScope: RowScope) {
        // takeIf yields PlayArrow only when isPausedOrFail is true; otherwise it gives null and
        // the elvis falls back to Pause.
        Icon(
            Icons.Rounded.PlayArrow.takeIf { isPausedOrFail } ?: Icons.Rounded.Pause,
            null,
            tint = Color.White
        )
        Spacer(Modifier.width(8.dp))
        // Same choice as the icon: "RESUME" when the flag is true, else "PAUSE".
        Text(
            "RESUME".takeIf { isPausedOrFail } ?: "PAUSE",
            color = Color.White,
            fontSize = getScaledSp(14),
            fontWeight = getBoosted(FontWeight.Bold)
        )
    }
}
