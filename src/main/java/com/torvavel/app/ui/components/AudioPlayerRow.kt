/*
 * Renders a card for one audio clip with a play/pause button, a seek slider, an elapsed/total time
 * readout, and either an exported marker or two action buttons. The MediaPlayer is built the first
 * time Play is tapped and is held in remembered state. While playing is true, a polling effect
 * copies the player's position into currentPos, and the slider both reads and writes that same
 * value. The player is released when the row leaves composition or the path changes. Both action
 * buttons just forward to the caller's callbacks, and the row never changes exported itself.
 */
package com.torvavel.app.ui.components

import android.media.MediaPlayer
import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Send
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.torvavel.app.ui.theme.accent
import com.torvavel.app.ui.theme.BorderColor
import com.torvavel.app.ui.theme.CardBg
import com.torvavel.app.ui.theme.success
import com.torvavel.app.ui.theme.textSecondary
import kotlinx.coroutines.delay

@Composable
private fun AudioPlayerRow(
    title: String,
    path: String,
    exported: Boolean,
    onSendToChat: () -> Unit,
    onAddToOuts: () -> Unit,
) {
    // Flipping this value switches the button label between Pause and Play, and it also restarts
    // the polling effect below.
    var playing by remember { mutableStateOf(false) }
    // Position and duration are in milliseconds, as MediaPlayer reports them; currentPos follows
    // the player while it plays and jumps to where the slider seeks.
    var currentPos by remember { mutableStateOf(0) }
    // This stays 0 until the first prepare succeeds; the slider and the readout both treat 0 as
    // nothing loaded.
    var totalDur by remember { mutableStateOf(0) }
    // Null means there is no usable player: Play was never tapped, loading failed, or the row
    // disposed it.
    var mediaPlayer by remember { mutableStateOf<MediaPlayer?>(null) }
    val context = LocalContext.current

    // Because playing is the effect's key, any change to it cancels the running loop; only a
    // switch to true starts a new one.
    LaunchedEffect(playing) {
        while (playing) {
            // Polling every 250 ms gives the slider and the time text quarter-second steps.
            mediaPlayer?.let { currentPos = it.currentPosition }
            delay(250)
        }
    }

    // Free the player when this row leaves the composition
    DisposableEffect(path) {
        // Since path is the key, a new path also runs this block, so the next Play builds a player
        // for the new source.
        onDispose {
            mediaPlayer?.release()
            mediaPlayer = null
        }
    }

    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(CardBg, RoundedCornerShape(12.dp))
            .padding(12.dp),
    ) {
        Text(
            text = title,
            color = Color.White,
            fontSize = 12.sp,
            fontWeight = FontWeight.SemiBold,
            modifier = Modifier.padding(bottom = 8.dp),
        )
        // The slider works in the default 0..1 range, so position is shown as a fraction; for
        // example, 30000 of 120000 ms gives 0.25. When totalDur is 0 it shows 0 rather than
        // dividing by zero.
        Slider(
            value = if (totalDur > 0) currentPos.toFloat() / totalDur else 0f,
            onValueChange = { frac ->
                mediaPlayer?.seekTo((frac * totalDur).toInt())
                currentPos = (frac * totalDur).toInt()
            },
            colors = SliderDefaults.colors(
                thumbColor = accent,
                activeTrackColor = accent,
                inactiveTrackColor = BorderColor,
            ),
            modifier = Modifier.fillMaxWidth(),
        )
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.SpaceBetween,
            modifier = Modifier.fillMaxWidth(),
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Button(
                    onClick = {
                        if (playing) {
                            mediaPlayer?.pause()
                            playing = false
                        } else {
                            // A player is built only when none exists, so later taps resume the
                            // paused player from where it stopped.
                            if (mediaPlayer == null) {
                                val player = MediaPlayer()
                                mediaPlayer = try {
                                    player.apply {
                                        setDataSource(context, Uri.parse(path))
                                        // prepare() blocks until the source is ready, which is why
                                        // duration is read only after it returns.
                                        prepare()
                                        totalDur = duration
                                        // When playback ends, this sets playing to false, which
                                        // stops polling and puts the label back to Play.
                                        setOnCompletionListener { playing = false }
                                    }
                                } catch (e: Exception) {
                                    // The half-built player is released and the row stays idle.
                                    player.release()
                                    null
                                }
                            }
                            mediaPlayer?.start()
                            // Tying playing to the player's presence keeps the button on Play when
                            // loading fails.
                            playing = mediaPlayer != null
                        }
                    },
                    colors = ButtonDefaults.buttonColors(
                        containerColor = accent,
                        contentColor = Color.Black,
                    ),
                    modifier = Modifier.padding(end = 12.dp),
                ) {
                    Text(
                        text = if (playing) "❚❚ Pause" else "▶ Play",
                        fontSize = 12.sp,
                        fontWeight = FontWeight.SemiBold,
                    )
                }
                // Milliseconds are split into minutes and seconds; for example, 75500 becomes 1
                // and 15, shown as "1:15", and padStart turns 5 seconds into "0:05".
                val mins = currentPos / 60000
                val secs = (currentPos % 60000) / 1000
                val totalMins = totalDur / 60000
                val totalSecs = (totalDur % 60000) / 1000
                Text(
                    text = "${mins}:${secs.toString().padStart(2, '0')} / ${totalMins}:${totalSecs.toString().padStart(2, '0')}",
                    color = textSecondary,
                    fontSize = 11.sp,
                )
            }
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Once the clip is exported, both action buttons are replaced by a fixed marker.
                if (exported) {
                    Text(
                        text = "✓ Exported",
                        color = success,
                        fontSize = 11.sp,
                        modifier = Modifier.padding(end = 8.dp),
                    )
                } else {
                    Button(
                        onClick = onSendToChat,
                        colors = ButtonDefaults.buttonColors(
                            containerColor = Color.Green,
                            contentColor = Color.Black,
                        ),
                        modifier = Modifier.padding(end = 8.dp),
                    ) {
                        Icon(Icons.Filled.Send, null, modifier = Modifier.size(14.dp))
                        Spacer(modifier = Modifier.width(4.dp))
                        Text("Send to Chat", fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
                    }
                    Button(
                        onClick = onAddToOuts,
                        colors = ButtonDefaults.buttonColors(
                            containerColor = Color.Cyan,
                            contentColor = Color.Black,
                        ),
                    ) {
                        Text("💾 Add to Outs", fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
                    }
                }
            }
        }
    }
}
