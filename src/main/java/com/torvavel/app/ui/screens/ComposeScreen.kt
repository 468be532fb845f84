package com.torvavel.app.ui.screens

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.MediaRecorder
import android.os.Build
import android.os.SystemClock
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.torvavel.app.mesh.AudioCodec
import com.torvavel.app.mesh.ImageCodec
import com.torvavel.app.ui.MeshViewModel
import com.torvavel.app.ui.components.HudButton
import com.torvavel.app.ui.theme.AppSpacing
import com.torvavel.app.ui.theme.accent
import com.torvavel.app.ui.theme.danger
import com.torvavel.app.ui.theme.surface
import com.torvavel.app.ui.theme.textPrimary
import com.torvavel.app.ui.theme.textSecondary
import java.io.File
import kotlinx.coroutines.delay

private val KINDS = listOf(
    "mensaje" to "Mensaje",
    "convocatoria" to "Convocatoria",
    "foto" to "Foto",
    "audio" to "Nota de voz",
)

/** Nota de voz que se está grabando en la caché. */
private class VoiceRecording(context: Context) {
    val file = File(context.cacheDir, "nota_de_voz.m4a").apply { delete() }
    private val startedAt = SystemClock.elapsedRealtime()
    private val recorder = (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) MediaRecorder(context)
        else @Suppress("DEPRECATION") MediaRecorder()).apply {
        setAudioSource(MediaRecorder.AudioSource.MIC)
        setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
        setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
        setOutputFile(file.absolutePath)
        prepare()
        start()
    }

    /** Detiene la grabación y devuelve el cuerpo del mensaje, o null si no quedó audio. */
    fun finish(): String? {
        val durationMs = (SystemClock.elapsedRealtime() - startedAt)
            .coerceAtMost(AudioCodec.MAX_DURATION_MS.toLong()).toInt()
        runCatching { recorder.stop() }
        recorder.release()
        val bytes = file.takeIf { it.exists() }?.readBytes()
        return if (bytes == null || bytes.isEmpty()) null else AudioCodec.encode(bytes, durationMs)
    }
}

/** Pantalla para escribir y mandar un mensaje, o para pasarlo como texto fuera de la red. */
@Composable
fun ComposeScreen(viewModel: MeshViewModel, onDone: () -> Unit) {
    val context = LocalContext.current
    val clipboardManager = LocalClipboardManager.current
    var kind by rememberSaveable { mutableStateOf("mensaje") }
    var text by rememberSaveable { mutableStateOf("") }
    var importText by rememberSaveable { mutableStateOf("") }
    var photo by remember { mutableStateOf<Bitmap?>(null) }
    var audioBody by remember { mutableStateOf<String?>(null) }
    var recording by remember { mutableStateOf<VoiceRecording?>(null) }

    fun toast(message: String) = Toast.makeText(context, message, Toast.LENGTH_SHORT).show()

    fun stopRecording() {
        val current = recording ?: return
        recording = null
        audioBody = current.finish()
        if (audioBody == null) toast("No se pudo grabar la nota de voz")
    }

    fun startRecording() {
        recording = try {
            VoiceRecording(context)
        } catch (e: Exception) {
            toast("No se pudo usar el micrófono"); null
        }
    }

    val pickPhoto = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri == null) return@rememberLauncherForActivityResult
        photo = runCatching {
            context.contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it) }
        }.getOrNull()
        if (photo == null) toast("No se pudo abrir la foto")
    }
    val askMicrophone = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted) startRecording() else toast("Sin permiso para usar el micrófono")
    }

    // Una nota de voz no pasa de AudioCodec.MAX_DURATION_MS.
    LaunchedEffect(recording) {
        if (recording != null) {
            delay(AudioCodec.MAX_DURATION_MS.toLong())
            stopRecording()
        }
    }
    DisposableEffect(Unit) { onDispose { recording?.finish() } }

    // El cuerpo listo para mandar, o null con el aviso de lo que falta.
    fun bodyOrNotice(): String? {
        val body = when (kind) {
            "foto" -> photo?.let { ImageCodec.encode(it, text.trim()) }
            "audio" -> audioBody
            else -> text.trim().ifEmpty { null }
        }
        if (body == null) toast(
            when (kind) {
                "foto" -> "Elige una foto primero"
                "audio" -> "Graba una nota de voz primero"
                else -> "Escribe un mensaje primero"
            }
        )
        return body
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(AppSpacing.md),
    ) {
        Text("Nuevo mensaje", color = textPrimary, fontSize = 15.sp, fontWeight = FontWeight.Bold)
        KINDS.chunked(2).forEach { pair ->
            Row(
                modifier = Modifier.fillMaxWidth().padding(top = AppSpacing.sm),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                pair.forEach { (value, label) ->
                    HudButton(
                        text = label,
                        onClick = { kind = value },
                        modifier = Modifier.weight(1f),
                        primary = kind == value,
                        color = if (value == "convocatoria") danger else accent,
                    )
                }
            }
        }
        Spacer(Modifier.height(AppSpacing.sm))

        when (kind) {
            "foto" -> {
                photo?.let {
                    Image(
                        bitmap = it.asImageBitmap(),
                        contentDescription = "Foto elegida",
                        modifier = Modifier.size(120.dp).clip(RoundedCornerShape(8.dp)),
                        contentScale = ContentScale.Crop,
                    )
                }
                HudButton(
                    text = if (photo == null) "Elegir foto" else "Elegir otra foto",
                    onClick = { pickPhoto.launch("image/*") },
                    modifier = Modifier.fillMaxWidth().padding(vertical = AppSpacing.sm),
                    primary = false,
                )
            }
            "audio" -> {
                Text(
                    text = when {
                        recording != null -> "Grabando… (máximo ${AudioCodec.MAX_DURATION_MS / 1000}s)"
                        audioBody != null -> "🎤 Nota grabada: ${AudioCodec.decodeDurationMs(audioBody!!) / 1000}s"
                        else -> "Sin nota de voz todavía"
                    },
                    color = textSecondary,
                    fontSize = 13.sp,
                )
                HudButton(
                    text = if (recording != null) "Detener" else "Grabar",
                    onClick = {
                        when {
                            recording != null -> stopRecording()
                            context.checkSelfPermission(Manifest.permission.RECORD_AUDIO) ==
                                PackageManager.PERMISSION_GRANTED -> startRecording()
                            else -> askMicrophone.launch(Manifest.permission.RECORD_AUDIO)
                        }
                    },
                    modifier = Modifier.fillMaxWidth().padding(vertical = AppSpacing.sm),
                    primary = recording != null,
                    color = danger,
                )
            }
        }
        if (kind != "audio") {
            OutlinedTextField(
                value = text,
                onValueChange = { text = it },
                modifier = Modifier.fillMaxWidth().height(120.dp),
                label = { Text(if (kind == "foto") "Pie de foto (opcional)" else "Mensaje") },
            )
        }

        HudButton(
            text = "Enviar",
            onClick = {
                bodyOrNotice()?.let { body ->
                    viewModel.send(kind, body)
                    onDone()
                }
            },
            modifier = Modifier.fillMaxWidth().padding(top = AppSpacing.md),
        )
        HudButton(
            text = "Exportar como texto",
            onClick = {
                bodyOrNotice()?.let { body ->
                    clipboardManager.setText(AnnotatedString(viewModel.exportMessage(kind, body)))
                    toast("Mensaje copiado como texto al portapapeles")
                }
            },
            modifier = Modifier.fillMaxWidth().padding(top = AppSpacing.sm),
            primary = false,
        )
        HudButton(
            text = "Cancelar",
            onClick = onDone,
            modifier = Modifier.fillMaxWidth().padding(top = AppSpacing.sm),
            primary = false,
        )

        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = AppSpacing.lg)
                .background(surface, RoundedCornerShape(14.dp))
                .padding(AppSpacing.md),
        ) {
            Text("Importar un mensaje pegado", color = textPrimary, fontSize = 15.sp, fontWeight = FontWeight.Bold)
            OutlinedTextField(
                value = importText,
                onValueChange = { importText = it },
                modifier = Modifier.fillMaxWidth().height(100.dp).padding(top = AppSpacing.sm),
                placeholder = { Text("Pega aquí el texto recibido") },
            )
            HudButton(
                text = "Importar",
                onClick = {
                    if (viewModel.importMessage(importText)) {
                        importText = ""
                        toast("Mensaje importado")
                    } else {
                        toast("No se pudo leer ese texto")
                    }
                },
                modifier = Modifier.fillMaxWidth().padding(top = AppSpacing.sm),
                primary = false,
            )
        }
    }
}
