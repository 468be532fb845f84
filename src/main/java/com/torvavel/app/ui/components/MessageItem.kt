/*
 * Draws one chat message as a Compose bubble, choosing its frame and body from the message's
 * direction and kind: a photo thumbnail with caption, a voice note player, red convocatoria text,
 * or plain text with an optional update banner. Under the body, a footer shows the verified mark,
 * the send time, a delivery icon for own messages and the relay state from the optional
 * relayStats. It then shows the reactivate and delete actions and, for unmarked photos, the
 * two-tap repressor button. No message data is changed here: reactivation, deletion and marking
 * all go through the caller's callbacks, and isRepressor and relayStats come back in as
 * parameters. Photos and voice notes are decoded once per message id; a photo opens in an outside
 * viewer through a JPEG written to cache and shared with FileProvider, while a voice note is
 * written to a cache file and played by a MediaPlayer kept in composition state.
 */
package com.torvavel.app.ui.components

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.media.MediaPlayer
import android.widget.Toast
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.expandHorizontally
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.shrinkHorizontally
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.PriorityHigh
import androidx.compose.material.icons.filled.Replay
import androidx.compose.material.icons.filled.Schedule
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.FileProvider
import com.torvavel.app.data.MessageDirection
import com.torvavel.app.data.MessageStatus
import com.torvavel.app.data.StoredMessage
import com.torvavel.app.mesh.AudioCodec
import com.torvavel.app.mesh.BleMeshManager
import com.torvavel.app.mesh.ImageCodec
import com.torvavel.app.ui.theme.accent
import com.torvavel.app.ui.theme.bubbleAccent
import com.torvavel.app.ui.theme.bubbleMine
import com.torvavel.app.ui.theme.bubbleTextPrimary
import com.torvavel.app.ui.theme.bubbleTextSecondary
import com.torvavel.app.ui.theme.bubbleTheirs
import com.torvavel.app.ui.theme.danger
import com.torvavel.app.ui.theme.success
import com.torvavel.app.ui.theme.warning
import java.io.File
import java.io.FileOutputStream
import java.text.DateFormat
import java.util.Date
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.delay

/**
 * Gives the spoken description for the status icon of own messages. The when has no else branch,
 * so it compiles only while it covers every MessageStatus value; a new status needs a label here
 * and an icon in the footer below.
 */
private fun statusLabel(status: MessageStatus): String = when (status) {
    MessageStatus.SENDING -> "Enviando…"
    MessageStatus.SENT -> "Enviado"
    MessageStatus.FAILED -> "Falló"
    MessageStatus.RECEIVED -> "Recibido"
}

/**
 * Formats the time left until expiresAt, dropping seconds rather than rounding. With expiresAt -
 * now = 5,400,000 ms, h is 1 and m is 90 % 60 = 30, giving "Vence en 1h 30m". With 1,500,000 ms, h
 * is 0 and the hour part is left out, giving "Vence en 25m". Anything under a minute shows 0m, and
 * zero or less gives "Venció".
 */
private fun remainingLabel(expiresAt: Long, now: Long): String {
    val remaining = expiresAt - now
    if (remaining <= 0) return "Venció"
    val h = TimeUnit.MILLISECONDS.toHours(remaining)
    val m = TimeUnit.MILLISECONDS.toMinutes(remaining) % 60
    return if (h > 0) "Vence en ${h}h ${m}m" else "Vence en ${m}m"
}

/**
 * Burbuja de mensaje con las acciones de ciclo de vida (reactivar / eliminar).
 *
 * Los mensajes de fotografía se muestran como miniatura fija en una fila;
 * tocar la miniatura la abre en la app de fotos del usuario.
 */
@Composable
fun MessageItem(
    message: StoredMessage,
    relayStats: BleMeshManager.RelayStats?,
    isRepressor: Boolean,
    onReactivate: () -> Unit,
    onDelete: () -> Unit,
    onMarkRepressor: () -> Unit,
) {
    // Direction alone picks the side. SENT messages are right-aligned with the mine color, get a
    // bottom-end tail and a status icon, and show no avatar or alias; every other direction is
    // drawn as incoming.
    val isMine = message.direction == MessageDirection.SENT
    // Kind is matched against fixed strings. A kind equal to none of "foto", "audio" or
    // "convocatoria" gets the plain text body, and "actualizacion" only adds a banner and tint on
    // top of that.
    val isFoto = message.kind == "foto"
    val isAudio = message.kind == "audio"

    val bubbleColor = if (isMine) bubbleMine else bubbleTheirs

    // Confirm before a destructive delete.
    var showDeleteConfirm by remember { mutableStateOf(false) }
    // Read here because the click lambdas below are not composable and cannot read LocalContext
    // themselves; the thumbnail's click handler needs it to start the viewer.
    val context = LocalContext.current

    // The 2 dp corner is the bubble's tail and sits on the sender's side: bottom end for own
    // messages, bottom start for incoming ones next to the avatar.
    val bubbleShape = if (isMine) {
        RoundedCornerShape(
            topStart = 14.dp,
            topEnd = 14.dp,
            bottomEnd = 2.dp,
            bottomStart = 14.dp
        )
    } else {
        RoundedCornerShape(
            topStart = 14.dp,
            topEnd = 14.dp,
            bottomEnd = 14.dp,
            bottomStart = 2.dp
        )
    }

    // These two kinds change the frame rather than the body layout: a convocatoria gets a white
    // fill with a red border, and an actualizacion gets a warning tint. Kind holds one value, so
    // the two never apply together.
    val isConvocatoria = message.kind == "convocatoria"
    val isUpdateBroadcast = message.kind == "actualizacion"

    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 10.dp, vertical = 3.dp),
        horizontalArrangement = if (isMine) Arrangement.End else Arrangement.Start,
        verticalAlignment = Alignment.Bottom
    ) {
        // Incoming messages get a 30 dp avatar built from the alias, kept level with the bubble's
        // bottom by the Row's Bottom alignment.
        if (!isMine) {
            UserAvatar(
                alias = message.alias,
                modifier = Modifier.padding(end = 6.dp),
                size = 30.dp,
            )
        }

        // Modifier order matters. The fill is drawn first, then the convocatoria border, then for
        // updates a 10% alpha warning fill laid over the normal bubble color. The padding comes
        // last so content sits inside the border. Width is capped at 320 dp, while short messages
        // shrink to fit.
        Column(
            modifier = Modifier
                .widthIn(max = 320.dp)
                .background(
                    if (isConvocatoria) Color.White else bubbleColor,
                    bubbleShape
                )
                .let { m ->
                    if (isConvocatoria) m.border(2.5.dp, danger, bubbleShape) else m
                }
                .let { m ->
                    if (isUpdateBroadcast) m.background(
                        warning.copy(alpha = 0.10f),
                        bubbleShape
                    ) else m
                }
                .padding(horizontal = 12.dp, vertical = 8.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // The header row is composed only when it has content: an alias for incoming messages
            // or a banner for the two special kinds. An own plain message starts directly with its
            // body.
            if (!isMine || isConvocatoria || isUpdateBroadcast) {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    if (!isMine) {
                        // weight with fill = false lets a long alias give up space to the banner
                        // beside it without stretching a short alias; black keeps it readable on
                        // the white convocatoria fill.
                        Text(
                            text = message.alias,
                            color = if (isConvocatoria) Color.Black else bubbleAccent,
                            fontSize = 13.sp,
                            fontWeight = FontWeight.SemiBold,
                            modifier = Modifier
                                .weight(1f, fill = false)
                                .padding(end = 8.dp)
                        )
                    }
                    if (isConvocatoria) {
                        Text(
                            text = "🚨 CONVOCATORIA",
                            color = danger,
                            fontSize = 12.sp,
                            fontWeight = FontWeight.ExtraBold
                        )
                    }
                    if (isUpdateBroadcast) {
                        Text(
                            text = "🆕 ACTUALIZACIÓN",
                            color = warning,
                            fontSize = 10.sp,
                            fontWeight = FontWeight.Bold,
                        )
                    }
                }
            }

            if (isFoto) {
                // Decoding is keyed on message.id, so it runs once per message rather than on
                // every recomposition; a different body under the same id is not decoded again. A
                // null result means the body could not be turned into a bitmap.
                val thumb = remember(message.id) { ImageCodec.decode(message.body) }
                // The caption is read from the same body and cached the same way; it is shown only
                // when a thumbnail exists and the caption is not blank.
                val caption = remember(message.id) { ImageCodec.decodeCaption(message.body) }
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(top = 4.dp),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.Top,
                ) {
                    // When decoding failed, no image and no click target exist, so the photo
                    // cannot be opened; the text column shows an error line instead.
                    if (thumb != null) {
                        // Miniatura fija: viñeta de tamaño constante, detenida.
                        // Tocar abre la foto en la app de fotos del propio
                        // teléfono (un visor aparte, no en línea).
                        Image(
                            bitmap = thumb.asImageBitmap(),
                            contentDescription = "Foto -- toca para abrirla con la app de fotos del teléfono",
                            modifier = Modifier
                                .size(84.dp)
                                .clip(RoundedCornerShape(8.dp))
                                .let { m ->
                                    if (isRepressor) m.border(
                                        2.dp,
                                        danger,
                                        RoundedCornerShape(8.dp),
                                    ) else m
                                }
                                .clickable { openImageExternally(context, thumb, message.id) },
                            contentScale = ContentScale.Crop,
                        )
                    }
                    Column(
                        modifier = Modifier
                            .weight(1f)
                            .padding(start = 10.dp),
                        verticalArrangement = Arrangement.Top,
                        horizontalAlignment = Alignment.Start,
                    ) {
                        // The flag comes from the caller; the same flag draws the red border on
                        // the thumbnail and hides the marking button in the footer.
                        if (isRepressor) {
                            Text(
                                text = "⚠ POSIBLE REPRESOR",
                                color = danger,
                                fontSize = 11.sp,
                                fontWeight = FontWeight.Bold,
                            )
                        }
                        // The error line and the caption never both appear: a failed decode shows
                        // only the error, even if a caption was decoded.
                        if (thumb == null) {
                            Text(
                                text = "No se pudo mostrar la foto",
                                color = bubbleTextSecondary,
                                fontSize = 13.sp,
                            )
                        } else if (!caption.isNullOrBlank()) {
                            Text(
                                text = caption,
                                color = bubbleTextPrimary,
                                fontSize = 14.sp,
                                maxLines = 4,
                                overflow = TextOverflow.Ellipsis,
                            )
                        }
                    }
                }
            } else if (isAudio) {
                AudioPlayerRow(message = message)
            } else if (isConvocatoria) {
                Text(
                    text = message.body,
                    color = danger,
                    fontSize = 16.sp,
                    fontWeight = FontWeight.Bold,
                    modifier = Modifier.padding(top = 2.dp)
                )
            } else {
                Text(
                    text = message.body,
                    color = bubbleTextPrimary,
                    fontSize = 15.sp,
                    modifier = Modifier.padding(top = 2.dp)
                )
            }

            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = 4.dp),
                horizontalArrangement = Arrangement.End,
                verticalAlignment = Alignment.Top
            ) {
                // Shown for any direction whenever the stored flag is set.
                if (message.verified) {
                    Text(
                        text = "✓ Verificado",
                        color = success,
                        fontSize = 10.sp,
                        fontWeight = FontWeight.Bold,
                        modifier = Modifier.padding(end = 8.dp)
                    )
                }
                // originAt is read as epoch milliseconds, since Date(Long) takes milliseconds. It
                // is shown as a short time in the device's default locale with no date, so older
                // messages show only their hour.
                Text(
                    text = DateFormat.getTimeInstance(DateFormat.SHORT)
                        .format(Date(message.originAt)),
                    color = bubbleTextSecondary,
                    fontSize = 10.sp
                )
                // Only own messages carry a delivery icon: SENT and RECEIVED both show a check,
                // SENDING a clock and FAILED a red exclamation. The when has no else branch, so a
                // new status must be added here too.
                if (isMine) {
                    Icon(
                        imageVector = when (message.status) {
                            MessageStatus.SENT, MessageStatus.RECEIVED -> Icons.Filled.Check
                            MessageStatus.SENDING -> Icons.Filled.Schedule
                            MessageStatus.FAILED -> Icons.Filled.PriorityHigh
                        },
                        contentDescription = statusLabel(message.status),
                        modifier = Modifier
                            .padding(start = 4.dp)
                            .size(16.dp),
                        tint = if (message.status == MessageStatus.FAILED) danger else bubbleTextSecondary
                    )
                }
            }

            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = 4.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // A null relayStats means the message is not being relayed. The remaining time is
                // computed from the clock at composition, so the label only changes when this item
                // recomposes. For example, pushedToCount 3 with 90 minutes left reads "↝ 3
                // activista(s) · Vence en 1h 30m".
                val text = if (relayStats != null) {
                    "↝ ${relayStats.pushedToCount} activista(s) · ${remainingLabel(relayStats.expiresAt, System.currentTimeMillis())}"
                } else {
                    "No se está retransmitiendo"
                }
                Text(
                    text = text,
                    color = bubbleTextSecondary,
                    fontSize = 10.sp,
                    modifier = Modifier.weight(1f)
                )

                // Offered only for photos not yet marked. Once the caller passes isRepressor =
                // true, the button disappears and the border and warning appear instead.
                if (isFoto && !isRepressor) {
                    RepressorAlertButton(
                        onConfirm = onMarkRepressor,
                        modifier = Modifier.padding(end = 12.dp),
                    )
                }

                // Reactivation runs on a single tap with no confirmation, unlike delete.
                Icon(
                    imageVector = Icons.Filled.Replay,
                    contentDescription = "Reactivar",
                    modifier = Modifier
                        .padding(end = 14.dp)
                        .size(16.dp)
                        .clickable { onReactivate() },
                    tint = bubbleAccent
                )
                // This tap only raises the flag; the dialog below is what calls onDelete.
                Icon(
                    imageVector = Icons.Filled.Delete,
                    contentDescription = "Eliminar",
                    modifier = Modifier
                        .size(16.dp)
                        .clickable { showDeleteConfirm = true },
                    tint = danger
                )
            }
        }
    }

    if (showDeleteConfirm) {
        // The dialog is composed outside the bubble Row but inside this item, so it goes away if
        // the item leaves composition. Tapping outside, Cancelar and Eliminar all clear the flag;
        // only Eliminar calls onDelete, and only after clearing it.
        AlertDialog(
            onDismissRequest = { showDeleteConfirm = false },
            confirmButton = {
                TextButton(onClick = { showDeleteConfirm = false; onDelete() }) {
                    Text(text = "Eliminar")
                }
            },
            dismissButton = {
                TextButton(onClick = { showDeleteConfirm = false }) {
                    Text(text = "Cancelar")
                }
            },
            title = { Text(text = "¿Eliminar este mensaje?") },
            text = { Text(text = "Se borrará solo de tu copia local.") },
        )
    }
}

/**
 * Botón pequeño "alertar posible represor" con confirmación en dos toques:
 * el primer toque solo arma el icono, el segundo confirma, y un
 * [LaunchedEffect] lo desarma a los pocos segundos si no se confirma.
 */
@Composable
private fun RepressorAlertButton(
    onConfirm: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Not keyed, so the armed state lasts as long as this button stays in composition.
    var confirming by remember { mutableStateOf(false) }
    // Desarmar el "confirmando" pasados unos segundos si no hay segundo toque.
    LaunchedEffect(confirming) {
        // LaunchedEffect restarts whenever confirming changes. Arming starts a 4 s wait that then
        // disarms; confirming or cancelling first sets the value back to false, which cancels the
        // pending wait. Tapping the red button again while armed writes the same true value, so
        // the key does not change and the countdown is not restarted.
        if (confirming) {
            delay(4_000)
            confirming = false
        }
    }
    Row(modifier = modifier, verticalAlignment = Alignment.CenterVertically) {
        // The confirm and cancel icons expand in to the left of the red button, so the button
        // keeps its place at the row's end while the prompt appears.
        AnimatedVisibility(
            visible = confirming,
            enter = fadeIn() + expandHorizontally(),
            exit = fadeOut() + shrinkHorizontally(),
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    text = "¿Represor?",
                    color = danger,
                    fontSize = 10.sp,
                    fontWeight = FontWeight.Bold,
                    modifier = Modifier.padding(end = 6.dp),
                )
                // Confirming disarms first and then calls onConfirm, once per tap on this check.
                Icon(
                    imageVector = Icons.Filled.Check,
                    contentDescription = "Confirmar marca de represor",
                    modifier = Modifier
                        .padding(end = 8.dp)
                        .size(18.dp)
                        .clickable { confirming = false; onConfirm() },
                    tint = danger,
                )
                Icon(
                    imageVector = Icons.Filled.Close,
                    contentDescription = "Cancelar",
                    modifier = Modifier
                        .padding(end = 10.dp)
                        .size(16.dp)
                        .clickable { confirming = false },
                    tint = bubbleTextSecondary,
                )
            }
        }
        // The red button only arms the prompt and never calls onConfirm itself, so marking always
        // takes two taps.
        Box(
            modifier = Modifier
                .size(22.dp)
                .clip(CircleShape)
                .background(danger)
                .clickable { confirming = true },
            contentAlignment = Alignment.Center,
        ) {
            Icon(
                imageVector = Icons.Filled.PriorityHigh,
                contentDescription = "Marcar como posible represor",
                modifier = Modifier.size(13.dp),
                tint = Color.White,
            )
        }
    }
}

@Composable
private fun AudioPlayerRow(message: StoredMessage) {
    val context = LocalContext.current
    // Player state is keyed on message.id, so a slot reused for another message starts with no
    // player and a play icon.
    var isPlaying by remember(message.id) { mutableStateOf(false) }
    var player by remember(message.id) { mutableStateOf<MediaPlayer?>(null) }
    // Integer division drops the fraction and the floor is 1 s: 2,500 ms shows 2s, and 400 ms
    // shows 1s rather than 0s.
    val durationSec = remember(message.id) {
        (AudioCodec.decodeDurationMs(message.body) / 1000).coerceAtLeast(1)
    }
    // Keyed on the same id as the player state. When this row leaves composition or switches to
    // another message, the last stored player is released. A player that failed setup never
    // reaches state and is released in the catch below instead.
    DisposableEffect(message.id) { onDispose { player?.release() } }

    Row(
        modifier = Modifier
            .padding(top = 4.dp)
            .clickable {
                // There are three cases. A playing player is paused, a stored but stopped player
                // resumes, and with no player yet the audio is written to cache and a new player
                // is built.
                val p = player
                if (p != null && isPlaying) {
                    p.pause(); isPlaying = false
                } else if (p != null) {
                    // Resumes from the paused position, or from the start after a finished
                    // playback, because the completion listener rewinds to 0.
                    p.start(); isPlaying = true
                } else {
                    // If the body holds no decodable audio, the tap does nothing and shows no
                    // message.
                    val bytes = AudioCodec.decodeBytes(message.body) ?: return@clickable
                    // The file name depends only on the message id, so the same note maps to one
                    // cache file across taps and across recreations of this row.
                    val file = File(context.cacheDir, "audio_${message.id}.m4a")
                    // An existing cache file for this id is played as is, without being rewritten;
                    // a write that fails partway is deleted so the next tap writes it again.
                    val written = if (file.exists()) true
                        else try {
                            FileOutputStream(file).use { it.write(bytes) }
                            true
                        } catch (e: Exception) {
                            file.delete()
                            false
                        }
                    if (!written) {
                        Toast.makeText(context, "No se pudo reproducir la nota de voz", Toast.LENGTH_SHORT).show()
                        return@clickable
                    }
                    // prepare() is the synchronous variant, so the file is loaded before start()
                    // is called within this same click.
                    val mp = MediaPlayer()
                    try {
                        mp.apply {
                            setDataSource(file.absolutePath)
                            // On completion the icon returns to play and the player rewinds, but
                            // the player is kept for the next tap.
                            setOnCompletionListener { isPlaying = false; it.seekTo(0) }
                            prepare()
                        }
                        mp.start()
                        // The player is stored only after a successful start. If setup throws, the
                        // half-built player is released, player stays null and the next tap tries
                        // the whole setup again.
                        player = mp
                        isPlaying = true
                    } catch (e: Exception) {
                        // Only the player is released here. A cache file that was written stays,
                        // so the next tap finds it and skips the write.
                        mp.release()
                        Toast.makeText(context, "No se pudo reproducir la nota de voz", Toast.LENGTH_SHORT).show()
                    }
                }
            },
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start,
    ) {
        Box(
            modifier = Modifier
                .size(30.dp)
                .clip(CircleShape)
                .background(accent),
            contentAlignment = Alignment.Center,
        ) {
            // The icon and its description follow isPlaying, which the click handler and the
            // completion listener keep in step with the player.
            Icon(
                imageVector = if (isPlaying) Icons.Filled.Pause else Icons.Filled.PlayArrow,
                contentDescription = if (isPlaying) "Pausar" else "Reproducir nota de voz",
                modifier = Modifier.size(18.dp),
                tint = Color.Black,
            )
        }
        // Shows the decoded duration, not the playback position.
        Text(
            text = "🎤 ${durationSec}s",
            color = bubbleTextPrimary,
            fontSize = 13.sp,
            modifier = Modifier.padding(start = 8.dp),
        )
    }
}

/**
 * Abre la miniatura en la app de galería/fotos del propio teléfono.
 */
private fun openImageExternally(context: Context, bitmap: Bitmap, messageId: String) {
    // The bitmap is re-encoded as a JPEG at quality 90 into
    // cacheDir/shared_images/<messageId>.jpg, overwriting any earlier copy, and then handed to a
    // viewer through a content URI. Any exception along the way, including a failed write, an
    // unknown provider authority or no app able to view images, ends in the same toast.
    try {
        // mkdirs does nothing when the folder already exists, so repeat opens reuse it.
        val dir = File(context.cacheDir, "shared_images").apply { mkdirs() }
        // The message id is used directly as the file name, so opening the same photo twice writes
        // the same file.
        val file = File(dir, "$messageId.jpg")
        FileOutputStream(file).use { out -> bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out) }
        // The authority must match a FileProvider declared with exactly this name. Otherwise
        // getUriForFile throws and the catch below tells the user.
        val uri = FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", file)
        val intent = Intent(Intent.ACTION_VIEW).apply {
            setDataAndType(uri, "image/jpeg")
            // The read grant lets the viewer open the content URI without any storage permission
            // of its own.
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            // Starting an activity from a context that is not an Activity needs the new-task flag;
            // an Activity context starts the viewer in the current task.
            if (context !is Activity) addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        context.startActivity(intent)
    } catch (e: Exception) {
        Toast.makeText(context, "No se pudo abrir la foto", Toast.LENGTH_SHORT).show()
    }
}
