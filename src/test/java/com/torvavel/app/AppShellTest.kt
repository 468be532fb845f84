package com.torvavel.app

import android.content.ComponentName
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.torvavel.app.mesh.MeshEnvelope
import com.torvavel.app.ui.IconMode
import com.torvavel.app.ui.IconVisibility
import com.torvavel.app.ui.SecretCodeReceiver
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AppShellTest : RunningAppTest() {
    @Test
    fun launchStartsTheMeshAndShowsTheThreeTabs() {
        // Lets launch work settle before checking that the mesh is already running.
        rule.waitForIdle()
        assertTrue(repository.connectivity.value.isRunning)
        rule.onNodeWithText("Enviar mensaje").assertExists()
        rule.onNodeWithText("Radar").performClick()
        rule.onNodeWithText("Sin activistas detectados todavía").assertExists()
        rule.onNodeWithText("Ajustes").performClick()
        rule.onNodeWithText("Mantener activo con pantalla apagada").assertExists()

        // Arrives as if from another phone. The unread count should turn the tab label into
        // "Mensajes (1)".
        arrive(MeshEnvelope("nuevo", "mensaje", "¿Hay alguien?", "Caney-3030", System.currentTimeMillis(), 2))
        waitForText("Mensajes (1)")
        rule.onNodeWithText("Mensajes (1)").performClick()
        // This is an exact match, so it waits until opening the tab drops the "(1)" suffix, which
        // also clears the unread count.
        waitForText("Mensajes")
        assertEquals(0, repository.unreadCount.value)
        rule.onNodeWithText("¿Hay alguien?").assertExists()
    }

    @Test
    fun iconModesSwitchTheLauncherAliasesAndTheSecretCodeReopens() {
        val pm = app.packageManager
        // Enabled state of one launcher alias, looked up by class name inside the app package.
        fun state(alias: String) = pm.getComponentEnabledSetting(ComponentName(app, "com.torvavel.app.$alias"))
        // THEMED is the mode before any change.
        assertEquals(IconMode.THEMED, IconVisibility.currentMode(app))

        IconVisibility.setMode(app, IconMode.DISGUISED)
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, state("LauncherThemed"))
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, state("LauncherDisguised"))
        assertEquals(IconMode.DISGUISED, IconVisibility.currentMode(app))

        // HIDDEN disables both aliases, leaving no launcher entry; the secret code below is then
        // the way back in.
        IconVisibility.setMode(app, IconMode.HIDDEN)
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, state("LauncherThemed"))
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, state("LauncherDisguised"))
        assertEquals(IconMode.HIDDEN, IconVisibility.currentMode(app))

        IconVisibility.setMode(app, IconMode.THEMED)
        assertEquals(IconMode.THEMED, IconVisibility.currentMode(app))

        // Only SecretCodeReceiver may answer this dialer broadcast, and handling it must start
        // MainActivity.
        val dial = Intent("android.provider.Telephony.SECRET_CODE", Uri.parse("android_secret_code://6374"))
        val receivers = pm.queryBroadcastReceivers(dial, 0).map { it.activityInfo.name }
        assertEquals(listOf(SecretCodeReceiver::class.java.name), receivers)
        SecretCodeReceiver().onReceive(app, dial)
        assertEquals(MainActivity::class.java.name, shadowOf(app).nextStartedActivity.component?.className)
    }
}
