package com.torvavel.app

import android.Manifest
import android.bluetooth.BluetoothManager
import android.content.ComponentName
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import com.torvavel.app.ui.IconMode
import com.torvavel.app.ui.IconVisibility
import com.torvavel.app.ui.SecretCodeReceiver
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AppShellTest {
    @get:Rule(order = 0)
    val phone = object : ExternalResource() {
        override fun before() = preparePhone()
    }

    @get:Rule(order = 1)
    val rule = createAndroidComposeRule<MainActivity>()

    private val app get() = ApplicationProvider.getApplicationContext<TorvaVelApplication>()

    @After
    fun stopMesh() = app.repository.getMeshManager().shutdown()

    @Test
    fun launchStartsTheMeshAndShowsTheThreeTabs() {
        rule.waitForIdle()
        assertTrue(app.repository.connectivity.value.isRunning)
        rule.onNodeWithText("Enviar mensaje").assertExists()
        rule.onNodeWithText("Radar").performClick()
        rule.onNodeWithText("Sin activistas detectados todavía").assertExists()
        rule.onNodeWithText("Ajustes").performClick()
        rule.onNodeWithText("Mantener activo con pantalla apagada").assertExists()
    }

    @Test
    fun iconModesSwitchTheLauncherAliasesAndTheSecretCodeReopens() {
        val pm = app.packageManager
        fun state(alias: String) = pm.getComponentEnabledSetting(ComponentName(app, "com.torvavel.app.$alias"))
        assertEquals(IconMode.THEMED, IconVisibility.currentMode(app))

        IconVisibility.setMode(app, IconMode.DISGUISED)
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, state("LauncherThemed"))
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, state("LauncherDisguised"))
        assertEquals(IconMode.DISGUISED, IconVisibility.currentMode(app))

        IconVisibility.setMode(app, IconMode.HIDDEN)
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, state("LauncherThemed"))
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, state("LauncherDisguised"))
        assertEquals(IconMode.HIDDEN, IconVisibility.currentMode(app))

        IconVisibility.setMode(app, IconMode.THEMED)
        assertEquals(IconMode.THEMED, IconVisibility.currentMode(app))

        val dial = Intent("android.provider.Telephony.SECRET_CODE", Uri.parse("android_secret_code://6374"))
        val receivers = pm.queryBroadcastReceivers(dial, 0).map { it.activityInfo.name }
        assertEquals(listOf(SecretCodeReceiver::class.java.name), receivers)
        SecretCodeReceiver().onReceive(app, dial)
        assertEquals(MainActivity::class.java.name, shadowOf(app).nextStartedActivity.component?.className)
    }
}

/** Plays Android's part before the app starts: Bluetooth on and the runtime permissions granted. */
fun preparePhone() {
    val app = ApplicationProvider.getApplicationContext<TorvaVelApplication>()
    shadowOf(app).grantPermissions(
        Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_ADVERTISE,
        Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.POST_NOTIFICATIONS,
        Manifest.permission.RECORD_AUDIO,
    )
    shadowOf(app.getSystemService(BluetoothManager::class.java)!!.adapter).setEnabled(true)
}
