/*
 * Drives the real BleMeshManager through Robolectric's Bluetooth shadows. A fake nearby phone
 * writes chunks to the app's GATT server, scan callbacks report peers, and a shadow GATT client
 * records what the manager pushes out. setUp grants permissions and turns Bluetooth on before
 * taking the repository's manager, and tearDown shuts the manager down. Assertions then read the
 * app's MeshDatabase, relay stats, notifications and Prefs to check storage, deduplication,
 * relaying with a lowered ttl, signature trust, restart recovery, wiping and the foreground
 * service.
 */
package com.torvavel.app.mesh

import android.app.NotificationManager
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattServer
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothManager
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.os.ParcelUuid
import android.util.Base64
import androidx.test.core.app.ApplicationProvider
import com.torvavel.app.MeshRepository
import com.torvavel.app.TorvaVelApplication
import com.torvavel.app.data.MeshDatabase
import com.torvavel.app.data.MessageDirection
import com.torvavel.app.data.MessageStatus
import com.torvavel.app.data.Prefs
import com.torvavel.app.eventually
import com.torvavel.app.preparePhone
import com.torvavel.app.queuedEnvelopes
import java.util.Collections
import org.junit.After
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

@RunWith(RobolectricTestRunner::class)
class MeshEngineTest {
    private val app = ApplicationProvider.getApplicationContext<TorvaVelApplication>()
    private lateinit var repository: MeshRepository
    private lateinit var manager: BleMeshManager
    private val adapter: BluetoothAdapter get() = app.getSystemService(BluetoothManager::class.java)!!.adapter
    /**
     * Lazy, so it is opened only when a test first reads it; it sees what the manager has stored.
     */
    private val db by lazy { MeshDatabase(app) }
    /**
     * Every notification posted so far, as Robolectric's NotificationManager shadow records them.
     */
    private val notifications get() = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications

    @Before
    fun setUp() {
        // Done before the manager is fetched, so that start() finds the permissions granted and
        // the adapter on.
        preparePhone()
        repository = app.repository
        manager = repository.getMeshManager()
    }

    @After
    fun tearDown() = manager.shutdown()

    /**
     * The manager keeps its GATT server in a private field, read here by reflection; callers use
     * it only after start(), since a null field would fail the cast.
     */
    private fun gattServer(of: BleMeshManager = manager): BluetoothGattServer =
        BleMeshManager::class.java.getDeclaredField("gattServer").apply { isAccessible = true }.get(of) as BluetoothGattServer

    /**
     * originAt is now, so the envelope is not expired on arrival; the default ttl of 4 is what the
     * relay checks expect to see lowered to 3.
     */
    private fun envelope(id: String, kind: String = "mensaje", body: String = "Hola desde otro teléfono", ttl: Int = 4) =
        MeshEnvelope(id, kind, body, "Palma-1111", System.currentTimeMillis(), ttl)

    /** A nearby phone writes the envelope to our GATT server, chunk by chunk. */
    private fun receive(envelope: MeshEnvelope, from: String = "11:22:33:44:55:66") {
        val server = gattServer()
        val characteristic = server.getService(MeshProtocol.SERVICE_UUID)
            .getCharacteristic(MeshProtocol.WRITE_CHARACTERISTIC_UUID)
        // 20-byte chunks force a multi-chunk message. Each chunk arrives as a write request with
        // its index as request id, not prepared, needing a response, at offset 0.
        ChunkCodec.split(envelope.toBytes(), 20).forEachIndexed { i, chunk ->
            shadowOf(server).notifyOnCharacteristicWriteRequest(
                adapter.getRemoteDevice(from), i, characteristic, false, true, 0, chunk,
            )
        }
    }

    private fun queuedEnvelope(id: String) = queuedEnvelopes(app).firstOrNull { it.id == id }

    @Test
    fun startOpensTheGattServerAdvertisesAndScansForTheMeshServiceAndStopEndsIt() {
        manager.start()
        assertTrue(manager.connectivity.value.isRunning)
        // start() must have added the mesh service with its write characteristic to the server.
        assertNotNull(gattServer().getService(MeshProtocol.SERVICE_UUID)
            ?.getCharacteristic(MeshProtocol.WRITE_CHARACTERISTIC_UUID))
        val advertiser = shadowOf(adapter.bluetoothLeAdvertiser)
        // There must be exactly one advertisement, carrying only the mesh service UUID, and one
        // scan filtered on that UUID.
        assertEquals(1, advertiser.advertisementRequestCount)
        assertEquals(listOf(ParcelUuid(MeshProtocol.SERVICE_UUID)), advertiser.lastAdvertisingData.serviceUuids)
        val scan = shadowOf(adapter.bluetoothLeScanner).activeScans.single()
        assertEquals(ParcelUuid(MeshProtocol.SERVICE_UUID), scan.scanFilters().single().serviceUuid)

        // stop() clears isRunning and ends the scan.
        manager.stop()
        assertFalse(manager.connectivity.value.isRunning)
        assertTrue(shadowOf(adapter.bluetoothLeScanner).activeScans.isEmpty())
    }

    @Test
    fun withBluetoothOffItWaitsAndStartsOnceBluetoothIsBackAndStopsWhenItGoesOff() {
        shadowOf(adapter).setEnabled(false)
        // With the adapter off, start() neither runs the mesh nor reports Bluetooth as on.
        manager.start()
        assertFalse(manager.connectivity.value.isRunning)
        assertFalse(manager.connectivity.value.bluetoothEnabled)

        shadowOf(adapter).setEnabled(true)
        // Turning the adapter on starts the mesh without another start() call; the wait here is 8
        // s, longer than the default 5 s.
        eventually(8_000) { manager.connectivity.value.isRunning }
        assertTrue(manager.connectivity.value.bluetoothEnabled)

        shadowOf(adapter).setEnabled(false)
        // Turning the adapter off again stops the mesh and clears bluetoothEnabled.
        eventually { manager.connectivity.value.let { !it.isRunning && !it.bluetoothEnabled } }
    }

    @Test
    fun aQueuedMessageIsPushedToAPeerInChunksThatReassembleIntoTheEnvelope() {
        manager.start()
        // 19 characters repeated 60 times gives a 1140-character body, so the push needs several
        // writes.
        val body = "Convocatoria larga ".repeat(60)
        repository.send("convocatoria", body)
        // The messages flow may not have reloaded yet, so the database is read instead while the
        // flow is still empty.
        val sent = repository.messages.value.ifEmpty { db.getAllMessages() }.single()

        val peer = adapter.getRemoteDevice("AA:BB:CC:DD:EE:01")
        // One scan result for the peer makes the manager list it and open a GATT client to it.
        val result = ScanResult(peer, null, -58, 0L)
        shadowOf(adapter.bluetoothLeScanner).scanCallbacks.forEach {
            it.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result)
        }
        assertEquals(listOf(peer.address), manager.discoveredPeers.value.map { it.address })
        val gatt = shadowOf(peer).bluetoothGatts.single()

        // The peer's GATT offers the mesh service; every chunk written to it is recorded.
        val service = BluetoothGattService(MeshProtocol.SERVICE_UUID, BluetoothGattService.SERVICE_TYPE_PRIMARY)
        service.addCharacteristic(BluetoothGattCharacteristic(
            MeshProtocol.WRITE_CHARACTERISTIC_UUID, BluetoothGattCharacteristic.PROPERTY_WRITE,
            BluetoothGattCharacteristic.PERMISSION_WRITE,
        ))
        shadowOf(gatt).addDiscoverableService(service)
        // Synchronized because the write callback and the test's polling may run on different
        // threads.
        val written = Collections.synchronizedList(mutableListOf<ByteArray>())
        // The manager's own callback is kept and wrapped, so every event still reaches it; only
        // onCharacteristicWrite also records.
        val managerCallback = shadowOf(gatt).gattCallback
        shadowOf(gatt).setGattCallback(object : BluetoothGattCallback() {
            override fun onConnectionStateChange(g: BluetoothGatt, status: Int, newState: Int) =
                managerCallback.onConnectionStateChange(g, status, newState)
            override fun onServicesDiscovered(g: BluetoothGatt, status: Int) = managerCallback.onServicesDiscovered(g, status)
            override fun onMtuChanged(g: BluetoothGatt, mtu: Int, status: Int) = managerCallback.onMtuChanged(g, mtu, status)
            @Suppress("DEPRECATION")
            override fun onCharacteristicWrite(g: BluetoothGatt, c: BluetoothGattCharacteristic, status: Int) {
                // The value is copied because the characteristic holds only the latest write.
                written += c.value.copyOf()
                managerCallback.onCharacteristicWrite(g, c, status)
            }
        })
        // Reporting the connection starts the exchange, and the wrapper passes each later callback
        // on to the manager.
        shadowOf(gatt).notifyConnection(peer.address)

        // The push counts once all chunks are written. The recorded writes, fed in order to an
        // assembler, give back the envelope only at the last one.
        eventually { manager.relayStats.value[sent.id]?.pushedToCount == 1 }
        assertTrue(written.size > 1)
        val assembler = ChunkAssembler()
        val assembled = written.map { assembler.accept(it) }.last()
        val pushed = MeshEnvelope.fromBytes(assembled!!)!!
        assertEquals(sent.id, pushed.id)
        assertEquals(body, pushed.body)
        // The pushed copy of this locally sent message carries ttl 6.
        assertEquals(6, pushed.ttl)
        // After the push the manager closes the GATT client.
        eventually { shadowOf(gatt).isClosed }
    }

    @Test
    fun anIncomingEnvelopeIsStoredNotifiedAndRelayedOnceAndADeletedOneIsDropped() {
        manager.start()
        receive(envelope("entrante-1", ttl = 4))
        // An unsigned envelope is stored as received and unverified.
        val stored = db.getMessageById("entrante-1")!!
        assertEquals(MessageDirection.RECEIVED, stored.direction)
        assertEquals(MessageStatus.RECEIVED, stored.status)
        assertFalse(stored.verified)
        // The relay copy is queued with ttl one lower, so 4 becomes 3.
        assertEquals(3, queuedEnvelope("entrante-1")!!.ttl)
        // One notification is posted, titled with the sender's alias.
        assertEquals(listOf("Palma-1111"), notifications.map { it.extras.getString("android.title") })
        eventually { repository.unreadCount.value == 1 }

        // A second envelope with the same id is ignored: the stored body stays and no new
        // notification is posted.
        receive(envelope("entrante-1", body = "otra vez"))
        assertEquals("Hola desde otro teléfono", db.getMessageById("entrante-1")!!.body)
        assertEquals(1, notifications.size)

        // Deleting an id that was never stored still blocks it, so its later arrival is dropped
        // without a notification.
        repository.deleteMessage("entrante-2")
        receive(envelope("entrante-2"))
        assertNull(db.getMessageById("entrante-2"))
        assertEquals(1, notifications.size)
    }

    @Test
    fun photoNotificationsCarryALabelAndARepressorMarkMarksItsTarget() {
        manager.start()
        // The photo notification shows a fixed label instead of the Base64 body.
        receive(envelope("foto-1", kind = "foto", body = "QUJD"))
        // A marca_represor envelope names its target by id in the body. It adds that id to the
        // repressor set and is relayed with ttl 3, but is not stored as a message.
        receive(envelope("marca-1", kind = "marca_represor", body = "foto-1"))
        assertEquals(setOf("foto-1"), db.getAllRepressorIds())
        eventually { repository.repressorIds.value == setOf("foto-1") }
        assertNull(db.getMessageById("marca-1"))
        assertEquals(3, queuedEnvelope("marca-1")!!.ttl)
        val texts = notifications.map { it.extras.getCharSequence("android.text").toString() }
        assertEquals(listOf("📷 Foto", "⚠ Foto marcada como posible represor"), texts)
    }

    @Test
    fun onlyEnvelopesSignedWithATrustedKeyAreVerified() {
        val (trustedPrivate, trustedPublic) = Signing.generateKeyPair()
        val (otherPrivate, _) = Signing.generateKeyPair()
        // The blank lines around the key are ignored, so only trustedPublic counts as trusted.
        Prefs(app).trustedPublicKeysRaw = "\n$trustedPublic\n"
        manager.start()
        // Both envelopes are signed over signingPayload, but only the trusted key's signature
        // marks the stored message verified.
        val byOrganizer = envelope("firmado").let { it.copy(sig = Signing.sign(trustedPrivate, it.signingPayload())) }
        val byStranger = envelope("ajeno").let { it.copy(sig = Signing.sign(otherPrivate, it.signingPayload())) }
        receive(byOrganizer)
        receive(byStranger)
        assertTrue(db.getMessageById("firmado")!!.verified)
        assertFalse(db.getMessageById("ajeno")!!.verified)
    }

    @Test
    fun theRelayQueueSurvivesARestartWithoutExpiredEntriesAndOldSeenIdsArePruned() {
        val now = System.currentTimeMillis()
        // sendLocal queues one entry. The test then adds an outbox entry already expired by 1 ms,
        // a seen id from 4 hours ago and a seen id from now.
        manager.sendLocal("mensaje", "sigue en cola", "Ceiba-1234")
        val queued = db.getAllOutboxEntries().single()
        db.upsertOutboxEntry("vencido", Base64.encodeToString(envelope("vencido").toBytes(), Base64.NO_WRAP), now - 1)
        db.markSeen("viejo", now - 4 * 3_600_000L)
        db.markSeen("reciente", now)

        // A second manager over a fresh database handle plays the restart, loading the queue from
        // storage.
        val restarted = BleMeshManager(app, MeshDatabase(app))
        try {
            restarted.start()
            // Only the unexpired entry comes back into relayStats, with its stored expiry kept.
            assertEquals(setOf(queued.id), restarted.relayStats.value.keys)
            assertEquals(queued.expiresAt, restarted.relayStats.value.getValue(queued.id).expiresAt)
            eventually { db.getAllOutboxEntries().none { it.id == "vencido" } }
            // markSeen returns true only for an id it already held, so false for the 4-hour-old id
            // shows it was pruned and true shows the recent one was kept.
            assertFalse(db.markSeen("viejo", now))
            assertTrue(db.markSeen("reciente", now))
        } finally {
            restarted.shutdown()
        }
    }

    @Test
    fun theAliasIsDrawnOnceAndKept() {
        val alias = repository.alias
        // The alias is letters, a dash and four digits, and reading it again or from Prefs gives
        // the same value.
        assertTrue(alias, alias.matches(Regex("[A-Za-z]+-\\d{4}")))
        assertEquals(alias, repository.alias)
        assertEquals(alias, Prefs(app).alias)
    }

    @Test
    fun messagesSentWithAnOrganizerKeyCarryASignatureThatItsPublicKeyVerifies() {
        val (privateKey, publicKey) = Signing.generateKeyPair()
        // With an organizer private key in Prefs, send signs the envelope and stores its own
        // message as verified.
        Prefs(app).organizerPrivateKey = privateKey
        repository.send("convocatoria", "Firmado por la organización")
        val stored = db.getAllMessages().single()
        assertTrue(stored.verified)
        val queued = queuedEnvelope(stored.id)!!
        // The queued envelope's sig checks against the matching public key over its signing
        // payload.
        assertTrue(Signing.verify(publicKey, queued.signingPayload(), queued.sig!!))
    }

    @Test
    fun deletedMessagesNeverComeBackAndPanicWipeEmptiesEverything() {
        manager.start()
        // exportMessage stores the message and returns its envelope as text, which is later
        // imported to try to bring a deleted message back.
        val first = repository.exportMessage("mensaje", "uno")
        val second = repository.exportMessage("mensaje", "dos")
        val firstId = db.getAllMessages().first { it.body == "uno" }.id
        repository.deleteMessage(firstId)
        // The import still reports success, yet the deleted id is neither stored nor queued.
        assertTrue(repository.importMessage(first))
        assertNull(db.getMessageById(firstId))
        assertFalse(firstId in manager.relayStats.value)

        // deleteAllMessages blocks every id it removed, so importing second afterwards stores
        // nothing.
        repository.deleteAllMessages()
        repository.importMessage(second)
        assertTrue(db.getAllMessages().isEmpty())
        assertTrue(db.getAllOutboxEntries().isEmpty())

        // Sending a photo marked as repressor marks it locally and queues a marca_represor
        // envelope whose body is the photo id.
        repository.send("foto", "QUJD", markAsRepressor = true)
        val photoId = db.getAllMessages().single().id
        assertEquals(setOf(photoId), db.getAllRepressorIds())
        val mark = queuedEnvelopes(app).single { it.kind == "marca_represor" }
        assertEquals(photoId, mark.body)

        // panicWipe stops the mesh and empties messages, queue, repressor marks and relay stats,
        // and clears the stored alias.
        repository.panicWipe()
        assertFalse(manager.connectivity.value.isRunning)
        assertTrue(db.getAllMessages().isEmpty())
        assertTrue(db.getAllOutboxEntries().isEmpty())
        assertTrue(db.getAllRepressorIds().isEmpty())
        assertTrue(manager.relayStats.value.isEmpty())
        assertNull(Prefs(app).alias)
    }

    @Test
    fun theForegroundServiceRunsTheMeshWithAnOngoingNotificationAndStopsIt() {
        MeshForegroundService.start(app)
        assertEquals(MeshForegroundService::class.java.name, shadowOf(app).nextStartedService.component?.className)
        // start only issues the service intent, so the service is built and started by hand to run
        // onCreate and onStartCommand.
        val controller = Robolectric.buildService(MeshForegroundService::class.java).create().startCommand(0, 1)
        val notification = shadowOf(controller.get()).lastForegroundNotification
        // The foreground notification is ongoing, and starting the service runs the mesh.
        assertTrue(notification.flags and android.app.Notification.FLAG_ONGOING_EVENT != 0)
        assertTrue(manager.connectivity.value.isRunning)

        // stop() requests the service's stop and halts the mesh straight away. A later start
        // command restarts the mesh, and destroying the service stops it.
        MeshForegroundService.stop(app)
        assertEquals(MeshForegroundService::class.java.name, shadowOf(app).nextStoppedService.component?.className)
        assertFalse(manager.connectivity.value.isRunning)
        controller.startCommand(0, 2)
        assertTrue(manager.connectivity.value.isRunning)
        controller.destroy()
        assertFalse(manager.connectivity.value.isRunning)
    }
}
