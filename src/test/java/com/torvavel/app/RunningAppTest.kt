package com.torvavel.app

import android.Manifest
import android.bluetooth.BluetoothManager
import android.content.Context
import android.util.Base64
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.test.core.app.ApplicationProvider
import com.torvavel.app.data.MeshDatabase
import com.torvavel.app.mesh.MeshEnvelope
import org.junit.After
import org.junit.Rule
import org.junit.rules.ExternalResource

/**
 * The app as a user runs it: Robolectric plays the phone (Bluetooth on, the runtime permissions
 * granted), then MainActivity is launched with the real view model and repository.
 */
abstract class RunningAppTest {
    /**
     * Order 0 runs before the compose rule launches MainActivity, so permissions and Bluetooth are
     * in place when the app first checks them.
     */
    @get:Rule(order = 0)
    val phone = object : ExternalResource() {
        override fun before() = preparePhone()
    }

    @get:Rule(order = 1)
    val rule = createAndroidComposeRule<MainActivity>()

    val app: TorvaVelApplication get() = ApplicationProvider.getApplicationContext()
    val repository: MeshRepository get() = app.repository

    /**
     * Shuts the mesh down after each test so its work does not run into the next one.
     */
    @After
    fun stopMesh() = repository.getMeshManager().shutdown()

    /** Waits for the repository's flows, which reload off the main thread. */
    fun waitFor(condition: () -> Boolean) = rule.waitUntil(5_000) { condition() }

    /**
     * With the default substring=false the label must match exactly; pass true to match a
     * fragment.
     */
    fun waitForText(text: String, substring: Boolean = false) =
        waitFor { rule.onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty() }

    /** A message that reaches this phone from another one. */
    fun arrive(envelope: MeshEnvelope) =
        check(repository.importMessage(Base64.encodeToString(envelope.toBytes(), Base64.NO_WRAP)))
}

/** Waits for work that the mesh does on its own threads. */
fun eventually(timeoutMs: Long = 5_000, condition: () -> Boolean) {
    // Polls every 20 ms. Once the deadline passes, check throws IllegalStateException, so a stuck
    // condition fails the test instead of hanging.
    val deadline = System.currentTimeMillis() + timeoutMs
    while (!condition()) {
        check(System.currentTimeMillis() < deadline) { "Condition still not met after $timeoutMs ms" }
        Thread.sleep(20)
    }
}

/** The envelopes in the relay queue, as stored in outbox_state. */
fun queuedEnvelopes(context: Context): List<MeshEnvelope> = MeshDatabase(context).getAllOutboxEntries()
    .mapNotNull { MeshEnvelope.fromBytes(Base64.decode(it.envelopeBase64, Base64.NO_WRAP)) }

/**
 * Grants the runtime permissions and turns the adapter on. Call it before the app starts the mesh.
 */
fun preparePhone() {
    val app = ApplicationProvider.getApplicationContext<TorvaVelApplication>()
    org.robolectric.Shadows.shadowOf(app).grantPermissions(
        Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_ADVERTISE,
        Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.POST_NOTIFICATIONS,
        Manifest.permission.RECORD_AUDIO,
    )
    // The !! fails fast if the shadow phone has no Bluetooth service.
    org.robolectric.Shadows.shadowOf(app.getSystemService(BluetoothManager::class.java)!!.adapter).setEnabled(true)
}
