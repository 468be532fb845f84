/*
 * Exercises what a user can do to messages in the feed: reactivating relay, ordering and trust
 * labels, confirmed deletion, marking a photo and opening it, and voice-note playback. Messages
 * enter through arrive, as if imported from another phone. The test then waits for the feed to
 * recompose before tapping icons by content description. Checks go back to the database and relay
 * queue, to started intents and, in one case, to the rendered pixels.
 */
package com.torvavel.app.ui

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.os.Looper
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.torvavel.app.RunningAppTest
import com.torvavel.app.queuedEnvelopes
import com.torvavel.app.data.MeshDatabase
import com.torvavel.app.data.Prefs
import com.torvavel.app.mesh.AudioCodec
import com.torvavel.app.mesh.ImageCodec
import com.torvavel.app.mesh.MeshEnvelope
import com.torvavel.app.mesh.Signing
import java.io.File
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource

@RunWith(RobolectricTestRunner::class)
class FeedActionsTest : RunningAppTest() {

    /**
     * ttl defaults to 3; a ttl of 0 gives a message that is stored but not relayed.
     */
    private fun message(id: String, kind: String, body: String, ttl: Int = 3) =
        MeshEnvelope(id, kind, body, "Sirena-2020", System.currentTimeMillis(), ttl)

    /**
     * Returns the queued relay envelopes of one kind, read back from the outbox table.
     */
    private fun queued(kind: String) = queuedEnvelopes(app).filter { it.kind == kind }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun theEmptyFeedSaysSoAndReactivateRequeuesAStoredMessage() {
        // The empty-feed text is matched as a substring of a longer hint.
        rule.onNodeWithText("Todavía no hay mensajes", substring = true).assertExists()
        arrive(message("viejo", "mensaje", "Ya no se retransmite", ttl = 0))
        waitForText("Ya no se retransmite")
        rule.onNodeWithText("No se está retransmitiendo").assertExists()

        // The icon fills its 16 dp box rather than a sliver of it.
        val icon = rule.onNodeWithContentDescription("Reactivar").fetchSemanticsNode().boundsInWindow
        val window = rule.activity.window.decorView
        // The window is drawn into a bitmap. A column inside the icon's bounds counts as drawn if
        // any pixel in it differs from the top-left pixel, taken as background, and more than half
        // the columns must count.
        val screen = Bitmap.createBitmap(window.width, window.height, Bitmap.Config.ARGB_8888).also { window.draw(Canvas(it)) }
        val columns = icon.left.toInt() until icon.right.toInt()
        val drawn = columns.count { x -> (icon.top.toInt() until icon.bottom.toInt()).any { y -> screen.getPixel(x, y) != screen.getPixel(columns.first, icon.top.toInt()) } }
        assertTrue("the icon is drawn across $drawn of ${columns.count()} px", drawn > columns.count() / 2)
        rule.onNodeWithContentDescription("Reactivar").performClick()
        // Reactivating queues the message again with ttl 6 and a fresh expiry, so the row shows 0
        // relays and just under 3 hours.
        waitForText("↝ 0 activista(s) · Vence en 2h 59m")
        assertEquals(6, queued("mensaje").single { it.id == "viejo" }.ttl)
    }

    @Test
    fun messagesShowOldestFirstWithTheirKindAndTrustedOnesVerified() {
        val (privateKey, publicKey) = Signing.generateKeyPair()
        Prefs(app).trustedPublicKeysRaw = publicKey
        // c1 starts a minute earlier and is signed with the key set as trusted, while u1 is
        // unsigned and newer.
        val call = message("c1", "convocatoria", "Todos al malecón").copy(originAt = System.currentTimeMillis() - 60_000)
        arrive(call.copy(sig = Signing.sign(privateKey, call.signingPayload())))
        arrive(message("u1", "actualizacion", "Nueva versión circulando"))
        waitForText("Nueva versión circulando")
        val top = { text: String -> rule.onNodeWithText(text).fetchSemanticsNode().positionInRoot.y }
        // Oldest first: c1 sits above u1, and only the signed message shows the verified label.
        assertTrue(top("Todos al malecón") < top("Nueva versión circulando"))
        rule.onNodeWithText("🚨 CONVOCATORIA").assertExists()
        rule.onNodeWithText("🆕 ACTUALIZACIÓN").assertExists()
        assertEquals(1, rule.onAllNodesWithText("✓ Verificado").fetchSemanticsNodes().size)
    }

    @Test
    fun deleteRemovesTheMessageOnlyAfterConfirming() {
        arrive(message("borrable", "mensaje", "Bórrame"))
        waitForText("Bórrame")
        rule.onNodeWithContentDescription("Eliminar").performClick()
        // Cancelling the confirmation keeps the message.
        rule.onNodeWithText("Cancelar").performClick()
        rule.onNodeWithText("Bórrame").assertExists()

        rule.onNodeWithContentDescription("Eliminar").performClick()
        // The icon's description is also Eliminar, but onNodeWithText matches only text, so this
        // finds the dialog's confirm button.
        rule.onNodeWithText("Eliminar").performClick()
        waitFor { rule.onAllNodesWithText("Bórrame").fetchSemanticsNodes().isEmpty() }
        assertNull(MeshDatabase(app).getMessageById("borrable"))
        // The deleted id stays blocked, so the same message arriving again is not stored.
        arrive(message("borrable", "mensaje", "Bórrame"))
        assertNull(MeshDatabase(app).getMessageById("borrable"))
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun aPhotoIsMarkedAsRepressorWithTwoTapsAndOpensInThePhotoViewer() {
        val bitmap = Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.GREEN) }
        arrive(message("foto-9", "foto", ImageCodec.encode(bitmap, "Agente de civil")))
        waitForText("Agente de civil")

        // The first tap only arms the mark. The label appears, and a marca_represor envelope
        // naming foto-9 is queued, only after the confirm tap.
        rule.onNodeWithContentDescription("Marcar como posible represor").performClick()
        rule.onNodeWithText("⚠ POSIBLE REPRESOR").assertDoesNotExist()
        rule.onNodeWithContentDescription("Confirmar marca de represor").performClick()
        waitForText("⚠ POSIBLE REPRESOR")
        assertEquals(listOf("foto-9"), queued("marca_represor").map { it.body })

        rule.onNodeWithContentDescription("Foto -- toca para abrirla con la app de fotos del teléfono").performClick()
        // Tapping the photo hands a JPEG to another app through the app's FileProvider with read
        // permission granted, and the URI must also open here.
        val view = shadowOf(rule.activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, view.action)
        assertEquals("content", view.data!!.scheme)
        assertEquals("com.torvavel.app.fileprovider", view.data!!.authority)
        assertEquals("image/jpeg", view.type)
        assertTrue(view.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        assertNotNull(app.contentResolver.openInputStream(view.data!!))
    }

    @Test
    fun aVoiceNotePlaysPausesResumesAndRewindsAtTheEnd() {
        arrive(message("nota-1", "audio", AudioCodec.encode(byteArrayOf(1, 2, 3, 4), 3_000)))
        waitForText("🎤 3s")
        // The player's source is audio_nota-1.m4a in the cache directory, and MediaInfo gives that
        // path a 3000 ms length and no preparation delay so the shadow player can play it.
        val path = File(app.cacheDir, "audio_nota-1.m4a").absolutePath
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), ShadowMediaPlayer.MediaInfo(3_000, 0))

        // Play shows Pausar, pause brings the play button back, and playing again resumes.
        rule.onNodeWithContentDescription("Reproducir nota de voz").performClick()
        rule.onNodeWithContentDescription("Pausar").performClick()
        rule.onNodeWithContentDescription("Reproducir nota de voz").performClick()
        rule.onNodeWithContentDescription("Pausar").assertExists()
        // Idling 4 s runs past the 3 s end, after which the button is back to play.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4))
        rule.onNodeWithContentDescription("Reproducir nota de voz").assertExists()
    }
}
