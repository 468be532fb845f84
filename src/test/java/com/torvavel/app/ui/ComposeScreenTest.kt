/*
 * Runs the real MainActivity composer as a user would: open it, pick a kind, fill the fields and
 * tap the buttons. It then reads the repository, toasts, clipboard and screen to see what was
 * sent. The text, photo, voice-note and export/import paths each check both the refusal of an
 * empty input and the encoded body that reaches the feed. Photo and voice input come through
 * Robolectric: a registered content stream answers the picker, and a written file plus a clock
 * advance stand for a recording.
 */
package com.torvavel.app.ui

import android.app.Activity
import android.content.ClipboardManager
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.util.Base64
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import com.torvavel.app.RunningAppTest
import com.torvavel.app.data.MessageDirection
import com.torvavel.app.data.MessageStatus
import com.torvavel.app.mesh.AudioCodec
import com.torvavel.app.mesh.ImageCodec
import com.torvavel.app.mesh.MeshEnvelope
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.time.Duration
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowSystemClock
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class ComposeScreenTest : RunningAppTest() {

    private fun openComposer() = rule.onNodeWithText("Enviar mensaje").performClick()
    /**
     * Scrolls first, since the button may lie below the composer's visible area.
     */
    private fun tap(text: String) = rule.onNodeWithText(text).performScrollTo().performClick()
    /**
     * Editable fields are found by position, the message field first and the import field second,
     * so reordering the composer breaks these helpers.
     */
    private fun messageField() = rule.onAllNodes(hasSetTextAction())[0]
    private fun importField() = rule.onAllNodes(hasSetTextAction())[1]
    /**
     * Returns the newest message of that kind in the repository's feed, or null.
     */
    private fun sent(kind: String) = repository.messages.value.lastOrNull { it.kind == kind }

    @Test
    fun aTextIsSentToTheFeedAndIntoTheRelayWhileABlankOneIsRefused() {
        openComposer()
        // An empty text is refused with a toast and nothing is stored.
        tap("Enviar")
        assertEquals("Escribe un mensaje primero", ShadowToast.getTextOfLatestToast())
        assertTrue(repository.messages.value.isEmpty())

        tap("Convocatoria")
        messageField().performTextInput("Marcha a las 5 en el parque")
        tap("Enviar")

        // The flow reloads off the main thread, so the test waits for SENT before checking.
        waitFor { sent("convocatoria")?.status == MessageStatus.SENT }
        assertEquals(MessageDirection.SENT, sent("convocatoria")!!.direction)
        rule.onNodeWithText("Marcha a las 5 en el parque").assertExists()
        rule.onNodeWithContentDescription("Enviado").assertExists()
        // No peer has taken the message yet, and its expiry, just under 3 hours off, rounds down
        // to 2h 59m.
        rule.onNodeWithText("↝ 0 activista(s) · Vence en 2h 59m").assertExists()
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun aPickedPhotoIsSentWithItsCaption() {
        // A 400x300 red PNG is served at a content URI so the picker result can be read.
        val png = ByteArrayOutputStream().also {
            Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.RED) }
                .compress(Bitmap.CompressFormat.PNG, 100, it)
        }.toByteArray()
        val uri = Uri.parse("content://media/external/images/media/7")
        shadowOf(app.contentResolver).registerInputStream(uri, ByteArrayInputStream(png))

        openComposer()
        tap("Foto")
        tap("Enviar")
        assertEquals("Elige una foto primero", ShadowToast.getTextOfLatestToast())
        tap("Elegir foto")
        val picker = shadowOf(rule.activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, picker.intent.action)
        // The picker result is delivered to the activity as if the user chose that image.
        shadowOf(rule.activity).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(uri))
        rule.onNodeWithContentDescription("Foto elegida").assertExists()
        messageField().performTextInput("Patrulla en la esquina")
        tap("Enviar")

        waitFor { sent("foto") != null }
        val body = sent("foto")!!.body
        val image = ImageCodec.decode(body)
        assertNotNull(image)
        // The 400x300 image comes back 240 wide, so it is re-encoded smaller before sending.
        assertEquals(240, image!!.width)
        assertEquals("Patrulla en la esquina", ImageCodec.decodeCaption(body))
    }

    @Test
    fun aRecordedVoiceNoteIsSentWithItsDuration() {
        openComposer()
        tap("Nota de voz")
        tap("Enviar")
        assertEquals("Graba una nota de voz primero", ShadowToast.getTextOfLatestToast())

        tap("Grabar")
        // The bytes a recording would leave are written to nota_de_voz.m4a in the cache directory,
        // and the clock moves on 2.5 s.
        val audio = byteArrayOf(0, 0, 0, 24, 102, 116, 121, 112, 77, 52, 65)
        File(app.cacheDir, "nota_de_voz.m4a").writeBytes(audio)
        ShadowSystemClock.advanceBy(Duration.ofMillis(2_500))
        tap("Detener")
        // The label shows whole seconds, 2500 ms as 2s, while the body keeps the duration in
        // milliseconds.
        rule.onNodeWithText("🎤 Nota grabada: 2s").assertExists()
        tap("Enviar")

        waitFor { sent("audio") != null }
        val body = sent("audio")!!.body
        // The range allows for time the UI adds beyond the 2.5 s advance.
        assertTrue(AudioCodec.decodeDurationMs(body) in 2_500 until 3_000)
        assertArrayEquals(audio, AudioCodec.decodeBytes(body))
    }

    @Test
    fun exportedTextDecodesToTheEnvelopeAndImportedTextShowsInTheFeed() {
        openComposer()
        messageField().performTextInput("Pasa la voz")
        // Export puts the envelope on the clipboard as NO_WRAP Base64 of its bytes, with the
        // default kind mensaje and this phone's alias.
        tap("Exportar como texto")
        val clip = app.getSystemService(ClipboardManager::class.java)!!.primaryClip!!.getItemAt(0).text.toString()
        val exported = MeshEnvelope.fromBytes(Base64.decode(clip, Base64.NO_WRAP))!!
        assertEquals("Pasa la voz", exported.body)
        assertEquals("mensaje", exported.kind)
        assertEquals(repository.alias, exported.alias)

        importField().performTextInput("esto no es un mensaje")
        tap("Importar")
        // Text that does not decode to an envelope is refused with a toast.
        assertEquals("No se pudo leer ese texto", ShadowToast.getTextOfLatestToast())

        val fromAnotherPhone = MeshEnvelope(
            id = "otro-1", kind = "mensaje", body = "Llegó por texto", alias = "Palma-1111",
            originAt = System.currentTimeMillis(), ttl = 4,
        )
        // Replacement rather than input clears the earlier bad text first.
        importField().performTextReplacement(Base64.encodeToString(fromAnotherPhone.toBytes(), Base64.NO_WRAP))
        tap("Importar")
        assertEquals("Mensaje importado", ShadowToast.getTextOfLatestToast())
        waitFor { repository.messages.value.any { it.id == "otro-1" } }
        // Closing the composer shows the feed behind it, now holding the imported message.
        tap("Cancelar")
        rule.onNodeWithText("Llegó por texto").assertExists()
    }
}
