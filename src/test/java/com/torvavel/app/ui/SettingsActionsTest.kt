/*
 * Drives the Settings screen of the running app and checks that each control changes the system or
 * app state it claims to. Every test opens the Settings tab first. tap scrolls a labelled node
 * into view before clicking it, so controls lower on the screen can be reached. Results are read
 * back from Prefs, MeshDatabase, IconVisibility, toasts, the clipboard, and the intents and
 * service calls Robolectric records. Destructive actions are checked twice: once after cancelling,
 * where nothing may change, and once after confirming.
 */
package com.torvavel.app.ui

import android.content.ClipboardManager
import android.provider.Settings
import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import com.torvavel.app.RunningAppTest
import com.torvavel.app.data.MeshDatabase
import com.torvavel.app.data.Prefs
import com.torvavel.app.mesh.MeshForegroundService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class SettingsActionsTest : RunningAppTest() {
    /**
     * A new Prefs is built on each access, so reads see values the app wrote during the test.
     */
    private val prefs get() = Prefs(app)

    @Before
    fun openSettings() {
        rule.onNodeWithText("Ajustes").performClick()
    }

    private fun tap(text: String) = rule.onNodeWithText(text).performScrollTo().performClick()

    @Test
    fun theSwitchStopsAndStartsTheBackgroundService() {
        // onNode expects exactly one match, so this relies on the switch being the only toggleable
        // node.
        val switch = rule.onNode(isToggleable())
        switch.assertIsOn().performClick()
        // Switching off must stop the foreground service, which the shadow application records.
        assertEquals(MeshForegroundService::class.java.name, shadowOf(app).nextStoppedService.component?.className)
        switch.assertIsOff()
        // The "No" label appears while the service is off.
        rule.onNodeWithText("No").assertExists()

        switch.performClick()
        assertEquals(MeshForegroundService::class.java.name, shadowOf(app).nextStartedService.component?.className)
        // Creating and starting the service directly runs its start command, after which the
        // switch is expected on again.
        Robolectric.buildService(MeshForegroundService::class.java).create().startCommand(0, 1)
        switch.assertIsOn()
    }

    @Test
    fun theBatteryButtonAsksTheSystemAboutThisApp() {
        tap("No detener esta app")
        val request = shadowOf(rule.activity).nextStartedActivity
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, request.action)
        // The request's data URI names this app's own package.
        assertEquals("package:com.torvavel.app", request.dataString)
    }

    @Test
    fun theIconModesSwitchAndOcultoWaitsForItsConfirmation() {
        tap("Genérico")
        assertEquals(IconMode.DISGUISED, IconVisibility.currentMode(app))
        tap("Oculto")
        // Cancelling the confirmation leaves the previous mode in place.
        rule.onNodeWithText("Cancelar").performClick()
        assertEquals(IconMode.DISGUISED, IconVisibility.currentMode(app))
        tap("Oculto")
        rule.onNodeWithText("Ocultar").performClick()
        assertEquals(IconMode.HIDDEN, IconVisibility.currentMode(app))
        assertEquals("Icono oculto. Código para reabrir: *#*#6374#*#*", ShadowToast.getTextOfLatestToast())
        // The label occurs more than once, so onLast picks the last match; tapping it returns to
        // THEMED.
        rule.onAllNodesWithText("Red Libertad").onLast().performScrollTo().performClick()
        assertEquals(IconMode.THEMED, IconVisibility.currentMode(app))
    }

    @Test
    fun theOrganizerKeySignsWhileItExistsAndTrustedKeysAreSavedAsTyped() {
        tap("Generar clave de organizador")
        rule.onNodeWithText("Generar").performClick()
        // The !! fails the test if generating stored no public key.
        val publicKey = prefs.organizerPublicKey!!
        assertNotNull(prefs.organizerPrivateKey)
        rule.onNodeWithText(publicKey).assertExists()
        tap("Copiar")
        val clip = app.getSystemService(ClipboardManager::class.java)!!.primaryClip!!.getItemAt(0).text
        assertEquals(publicKey, clip)

        tap("Avisar de nueva versión por la red")
        assertEquals("Aviso enviado a la red", ShadowToast.getTextOfLatestToast())
        // single() fails unless the announcement is the only stored message. It must be signed and
        // marked verified.
        val update = MeshDatabase(app).getAllMessages().single()
        assertEquals("actualizacion", update.kind)
        assertTrue(update.verified)
        assertNotNull(update.sig)

        tap("Eliminar")
        // Deleting the key clears both halves of the pair.
        assertNull(prefs.organizerPrivateKey)
        assertNull(prefs.organizerPublicKey)
        rule.onNodeWithText("Generar clave de organizador").assertExists()
        repository.send("mensaje", "sin firma")
        // With no key left, newly sent messages carry no signature.
        assertNull(MeshDatabase(app).getAllMessages().single { it.body == "sin firma" }.sig)

        // Blank lines and surrounding spaces check that the field stores input exactly as typed,
        // without trimming.
        val typed = "clave-uno\n\n  clave-dos "
        rule.onNode(hasSetTextAction()).performScrollTo().performTextInput(typed)
        assertEquals(typed, prefs.trustedPublicKeysRaw)
    }

    @Test
    fun deletingAllMessagesAndThePanicWipeActOnlyAfterConfirming() {
        repository.send("mensaje", "Para borrar")
        val alias = repository.alias
        val db = MeshDatabase(app)

        tap("Eliminar todos los mensajes")
        rule.onNodeWithText("Cancelar").performClick()
        // Cancelling keeps the single message that was sent.
        assertEquals(1, db.getAllMessages().size)
        tap("Eliminar todos los mensajes")
        rule.onNodeWithText("Eliminar todo").performClick()
        assertTrue(db.getAllMessages().isEmpty())
        // Deleting messages leaves the alias untouched, unlike the full wipe below.
        assertEquals(alias, prefs.alias)

        repository.send("mensaje", "Otro")
        tap("Borrar todos los datos")
        rule.onNodeWithText("Cancelar").performClick()
        assertEquals(1, db.getAllMessages().size)
        tap("Borrar todos los datos")
        rule.onNodeWithText("Borrar todo").performClick()
        assertTrue(db.getAllMessages().isEmpty())
        assertTrue(db.getAllOutboxEntries().isEmpty())
        assertNull(prefs.alias)
        // The full wipe clears messages, the outbox and the alias, and stops the mesh.
        assertFalse(repository.connectivity.value.isRunning)
    }
}
