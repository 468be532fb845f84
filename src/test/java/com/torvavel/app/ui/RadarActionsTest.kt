/*
 * Drives the Radar screen of the running app under Robolectric by feeding it Bluetooth events,
 * then checks the banners and buttons that react. Each test first taps the Radar tab. It then does
 * one of three things: pushes scan results through the scanner callbacks the app registered,
 * disables the shadow adapter, or uses reflection on BleMeshManager's private fields to fire its
 * advertise callback or overwrite its connectivity flow. A button's effect is checked through the
 * next activity the shadow activity recorded as started, or through the shadow advertiser's
 * request count.
 */
package com.torvavel.app.ui

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothManager
import android.bluetooth.le.AdvertiseCallback
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.provider.Settings
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import com.torvavel.app.RunningAppTest
import com.torvavel.app.mesh.BleMeshManager
import com.torvavel.app.mesh.ConnectivityState
import kotlinx.coroutines.flow.MutableStateFlow
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class RadarActionsTest : RunningAppTest() {
    private val adapter: BluetoothAdapter get() = app.getSystemService(BluetoothManager::class.java)!!.adapter
    /**
     * Fetched again on every access, so reflection always reads the manager the repository
     * currently holds.
     */
    private val manager get() = repository.getMeshManager()

    /**
     * Reads a private field by name, so renaming it breaks this with NoSuchFieldException. The
     * unchecked cast only fails where the value is used as T.
     */
    private fun <T> managerField(name: String): T =
        @Suppress("UNCHECKED_CAST")
        (BleMeshManager::class.java.getDeclaredField(name).apply { isAccessible = true }.get(manager) as T)

    @Before
    fun openRadar() {
        rule.onNodeWithText("Radar").performClick()
    }

    @Test
    fun peersAreListedStrongestFirstWithTheirSignal() {
        // The weaker peer is delivered first, so the screen must reorder by signal rather than
        // keep arrival order.
        listOf("AA:00:00:00:00:01" to -78, "AA:00:00:00:00:02" to -45).forEach { (address, rssi) ->
            val result = ScanResult(adapter.getRemoteDevice(address), null, rssi, 0L)
            // Each callback the app registered gets the result; if none were registered, the peer
            // count never appears.
            shadowOf(adapter.bluetoothLeScanner).scanCallbacks.forEach {
                it.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result)
            }
        }
        waitForText("2 activista(s) cerca")
        // Scrolls to the weaker peer's row so its signal text is in the semantics tree before the
        // labels are collected.
        rule.onNode(hasScrollToNodeAction()).performScrollToNode(hasText("-78 dBm"))
        // The substring match gathers every signal label in tree order, which the assertion
        // expects to be strongest first.
        val signals = rule.onAllNodesWithText(" dBm", substring = true).fetchSemanticsNodes()
            .map { it.config[androidx.compose.ui.semantics.SemanticsProperties.Text].joinToString() }
        assertEquals(listOf("-45 dBm", "-78 dBm"), signals)
        rule.onNodeWithText("AA:00:00:00:00:02").assertExists()
    }

    @Test
    fun theBluetoothOffBannerAsksToTurnItOn() {
        shadowOf(adapter).setEnabled(false)
        waitForText("Activar Bluetooth")
        rule.onNodeWithText("Activar Bluetooth").performClick()
        // The banner's button must launch the system request to enable Bluetooth.
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, shadowOf(rule.activity).nextStartedActivity.action)
    }

    @Test
    fun theAdvertisingBannerRetriesUntilTheLimitIsTheHardware() {
        // Lets the manager start advertising and set its callback before the field is read.
        rule.waitForIdle()
        val callback = managerField<AdvertiseCallback>("advertiseCallback")
        val advertiser = adapter.bluetoothLeAdvertiser
        callback.onStartFailure(AdvertiseCallback.ADVERTISE_FAILED_INTERNAL_ERROR)
        // The count must be 0 here so the retry can be detected by its rise to 1.
        advertiser.stopAdvertising(callback)
        waitForText("Reintentar ahora")

        rule.onNodeWithText("Ajustes de Bluetooth").performClick()
        // Opening Bluetooth settings must not start a new advertisement on its own.
        assertEquals(Settings.ACTION_BLUETOOTH_SETTINGS, shadowOf(rule.activity).nextStartedActivity.action)
        assertEquals(0, shadowOf(advertiser).advertisementRequestCount)
        rule.onNodeWithText("Reintentar ahora").performClick()
        assertEquals(1, shadowOf(advertiser).advertisementRequestCount)

        rule.waitForIdle()
        // Three more failures after the retry switch the banner to the hardware-limit message and
        // remove the retry button.
        repeat(3) { callback.onStartFailure(AdvertiseCallback.ADVERTISE_FAILED_INTERNAL_ERROR) }
        waitForText("limitación de su hardware", substring = true)
        rule.onNodeWithText("Reintentar ahora").assertDoesNotExist()
    }

    @Test
    fun theLocationBannerChecksAgain() {
        // Android 12 and later scan without Location, so the radio's stand-in can't turn it off.
        val connectivity = managerField<MutableStateFlow<ConnectivityState>>("_connectivity")
        // The copy keeps every other connectivity field and only clears locationEnabled.
        connectivity.value = connectivity.value.copy(locationEnabled = false)
        waitForText("Comprobar de nuevo")
        rule.onNodeWithText("Activar ubicación").performClick()
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(rule.activity).nextStartedActivity.action)
        rule.onNodeWithText("Comprobar de nuevo").performClick()
        // The recheck recomputes the state, so the banner is awaited to disappear rather than
        // asserted gone at once.
        waitFor { rule.onAllNodesWithText("Comprobar de nuevo").fetchSemanticsNodes().isEmpty() }
    }
}
