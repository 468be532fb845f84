package com.torvavel.app.mesh

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattServer
import android.bluetooth.BluetoothGattServerCallback
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.bluetooth.le.AdvertiseCallback
import android.bluetooth.le.AdvertiseData
import android.bluetooth.le.AdvertiseSettings
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanFilter
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.Context
import android.location.LocationManager
import android.os.Build
import android.os.ParcelUuid
import android.provider.Settings
import android.util.Base64
import android.util.Log
import com.torvavel.app.data.MeshDatabase
import com.torvavel.app.data.MessageDirection
import com.torvavel.app.data.MessageStatus
import com.torvavel.app.data.Prefs
import com.torvavel.app.data.StoredMessage
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * Log tag shared by the mesh manager's logging.
 */
private const val TAG = "BleMeshManager"

/**
 * Motor de malla BLE: anuncia el servicio, escanea vecinos, se conecta a ellos y reenvía
 * los mensajes guardados hasta que caducan.
 *
 * Solo el Organizador carga su clave privada y firma; los demás dispositivos solo verifican
 * con las claves públicas de confianza.
 */
class BleMeshManager(
    private val context: Context,
    private val db: MeshDatabase,
) {
    /** Estado expuesto a la interfaz. feedVersion sube cada vez que cambia algo en la
     *  bandeja, para que el fragmento sepa cuándo recargar sin conocer la base directo. */
    private val _connectivity = MutableStateFlow(ConnectivityState())
    val connectivity: StateFlow<ConnectivityState> = _connectivity

    private val _feedVersion = MutableStateFlow(0L)
    val feedVersion: StateFlow<Long> = _feedVersion

    data class DiscoveredPeer(val address: String, val rssi: Int, val lastSeenAt: Long)
    data class RelayStats(val pushedToCount: Int, val expiresAt: Long)

    // Dispositivos vistos en el último rato, para el radar de vecinos.
    private val discoveredPeersMap = ConcurrentHashMap<String, DiscoveredPeer>()
    private val _discoveredPeers = MutableStateFlow<List<DiscoveredPeer>>(emptyList())
    val discoveredPeers: StateFlow<List<DiscoveredPeer>> = _discoveredPeers
    private val outbox = ConcurrentHashMap<String, OutboxEntry>()
    private val _relayStats = MutableStateFlow<Map<String, RelayStats>>(emptyMap())
    val relayStats: StateFlow<Map<String, RelayStats>> = _relayStats

    private val prefs = Prefs(context)
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    internal var running = false

    private val bluetoothManager =
        context.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager

    // --- Servidor GATT ----------------------------------------------------------------
    private val activeConnections = ConcurrentHashMap<String, PeerConnection>()
    private val lastConnectAttempt = ConcurrentHashMap<String, Long>()
    private val assemblers = ConcurrentHashMap<String, ChunkAssembler>()
    private var gattServer: BluetoothGattServer? = null

    /** Último momento en que el escaneo vio a un vecino; lo revisa quietRadioWatchdogLoop
     *  para saber si el escaneo quedó mudo. */
    @Volatile private var lastPeerSeenAt: Long = 0L

    /** Último momento en que alguien se conectó a nuestro servidor GATT -- distinto a
     *  ver a un vecino anunciándose. Si se ven vecinos pero nadie se conecta, el anuncio
     *  puede haber quedado mudo. */
    @Volatile private var lastInboundConnectionAt: Long = 0L

    /** Control del reinicio profundo del Bluetooth: cuándo fue el último, para no repetirlo
     *  seguido, y si hay uno en curso, para que radarRefreshLoop no lo tome como un apagado
     *  real y detenga el motor. */
    @Volatile private var lastDeepResetAt: Long = 0L
    @Volatile private var deepResetInProgress: Boolean = false

    /** Resultado del último anuncio pedido: null mientras no llega ni éxito ni fallo. */
    @Volatile private var advertiseConfirmed: Boolean? = null
    @Volatile private var advertiseFailureStreak = 0


    private val gattServerCallback = object : BluetoothGattServerCallback() {
        override fun onConnectionStateChange(device: BluetoothDevice, status: Int, newState: Int) {
            if (newState == BluetoothProfile.STATE_CONNECTED) lastInboundConnectionAt = System.currentTimeMillis()
            if (newState == BluetoothProfile.STATE_DISCONNECTED) assemblers.remove(device.address)
            updatePeerCount()
        }

        override fun onCharacteristicWriteRequest(
            device: BluetoothDevice, requestId: Int,
            characteristic: BluetoothGattCharacteristic,
            preparedWrite: Boolean, responseNeeded: Boolean, offset: Int, value: ByteArray,
        ) {
            if (characteristic.uuid == MeshProtocol.WRITE_CHARACTERISTIC_UUID) {
                val assembler = assemblers.getOrPut(device.address) { ChunkAssembler() }
                val assembled = assembler.accept(value)
                if (assembled != null) handleIncoming(assembled)
            }
            if (responseNeeded) {
                runCatching {
                    gattServer?.sendResponse(device, requestId, BluetoothGatt.GATT_SUCCESS, offset, null)
                }
            }
        }
    }

    // --- Anuncio y escaneo BLE ---------------------------------------------------------
    private val advertiseCallback = object : AdvertiseCallback() {
        override fun onStartSuccess(settingsInEffect: AdvertiseSettings) {
            advertiseConfirmed = true
            advertiseFailureStreak = 0
            advertiseHardwareLimited = false
            _connectivity.value = _connectivity.value.copy(canAdvertise = true, advertiseHardwareLimited = false)
        }
        override fun onStartFailure(errorCode: Int) {
            Log.w(TAG, "No se pudo iniciar el anuncio BLE (código $errorCode)")
            advertiseConfirmed = false
            registerAdvertiseFailure()
        }
    }

    private val scanCallback = object : ScanCallback() {
        override fun onScanResult(callbackType: Int, result: ScanResult) {
            recordDiscovery(result)
            maybeConnect(result.device)
        }
        override fun onScanFailed(errorCode: Int) {
            Log.w(TAG, "Escaneo BLE falló (código $errorCode)")
            // Con SCAN_FAILED_ALREADY_STARTED se vuelve a arrancar el escaneo desde cero.
            if (errorCode == ScanCallback.SCAN_FAILED_ALREADY_STARTED && running) {
                val adapter = getAdapter()
                if (adapter != null) scope.launch { restartScanAfterFailure(adapter) }
            }
        }
    }

    // --- Cliente GATT: cuando somos quien marca ----------------------------------------
    private val gattClientCallback = object : BluetoothGattCallback() {
        override fun onConnectionStateChange(gatt: BluetoothGatt, status: Int, newState: Int) {
            val address = gatt.device.address
            when (newState) {
                BluetoothProfile.STATE_CONNECTED -> runCatching { gatt.discoverServices() }
                BluetoothProfile.STATE_DISCONNECTED -> {
                    activeConnections.remove(address)
                    runCatching { gatt.close() }
                    updatePeerCount()
                }
            }
        }

        override fun onServicesDiscovered(gatt: BluetoothGatt, status: Int) {
            runCatching { gatt.requestMtu(512) }
            val address = gatt.device.address
            // Pequeña pausa para que el MTU se negocie antes de mandar lo pendiente.
            scope.launch { pushOutboxAfterDelay(gatt, address) }
        }

        override fun onMtuChanged(gatt: BluetoothGatt, mtu: Int, status: Int) {
            activeConnections[gatt.device.address]?.negotiatedMtu = mtu
        }

        override fun onCharacteristicWrite(
            gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic, status: Int,
        ) {
            val conn = activeConnections[gatt.device.address] ?: return
            val pending = conn.pendingWrite
            conn.pendingWrite = null
            pending?.resume(status == BluetoothGatt.GATT_SUCCESS)
        }
    }

    private fun publishRelayStats() {
        _relayStats.value = outbox.mapValues { (_, entry) ->
            RelayStats(entry.pushedTo.size, entry.expiresAt)
        }
    }

    // --- Ciclo de vida ------------------------------------------------------------------
    private fun getAdapter(): BluetoothAdapter? = bluetoothManager?.adapter

    fun start() {
        if (running) return
        val adapter = getAdapter()
        if (adapter == null || !adapter.isEnabled) {
            // Bluetooth apagado: se reintenta después, por si el sistema lo enciende.
            _connectivity.value = ConnectivityState(isRunning = false, bluetoothEnabled = false)
            if (adapter != null && !bluetoothRetryRunning) {
                bluetoothRetryRunning = true
                scope.launch { bluetoothRetryLoop(adapter) }
            }
            return
        }
        try {
            restoreOutboxFromDb()
            startGattServer(adapter)
            val advertising = startAdvertising(adapter)
            startScanning(adapter)
            running = true
            lastPeerSeenAt = System.currentTimeMillis()
            lastInboundConnectionAt = System.currentTimeMillis()
            _connectivity.value = ConnectivityState(
                isRunning = true,
                canAdvertise = advertising,
                advertiseHardwareLimited = advertiseHardwareLimited,
                locationEnabled = isLocationEnabledForScan(),
            )
            scope.launch { pruneLoop() }
            scope.launch { radarRefreshLoop() }
            scope.launch { advertiseRetryLoop(adapter) }
            scope.launch { advertiseHeartbeatLoop(adapter) }
            scope.launch { locationRetryLoop(adapter) }
            scope.launch { scanDutyCycleLoop(adapter) }
            scope.launch { quietRadioWatchdogLoop(adapter) }
        } catch (se: SecurityException) {
            _connectivity.value = ConnectivityState(isRunning = false,
                lastError = "Faltan permisos de Bluetooth: ${se.message}")
        } catch (e: Exception) {
            _connectivity.value = ConnectivityState(isRunning = false,
                lastError = e.message ?: "Error desconocido al iniciar")
        }
    }

    private var bluetoothRetryRunning = false

    /**
     * Mientras el motor no esté corriendo, revisa cada 5 s si el Bluetooth ya se encendió
     * y, en ese caso, arranca.
     */
    private suspend fun bluetoothRetryLoop(adapter: BluetoothAdapter) {
        try {
            while (!running) {
                delay(5_000L)
                if (adapter.isEnabled) {
                    start()
                    return
                }
            }
            // Alguien más llamó a start() mientras tanto.
        } finally {
            bluetoothRetryRunning = false
        }
    }

    /** Reintenta arrancar el motor de inmediato. */
    fun retryBluetoothNow() {
        start()
    }

    /** Vuelve a leer si la Ubicación está activa y lo publica. */
    fun refreshLocationStatus() {
        _connectivity.value = _connectivity.value.copy(locationEnabled = isLocationEnabledForScan())
    }

    /**
     * Cada 20 s revisa si la Ubicación se activó después del arranque y, si es así,
     * reinicia el escaneo.
     */
    private suspend fun locationRetryLoop(adapter: BluetoothAdapter) {
        while (running) {
            delay(20_000L)
            if (!running) return
            if (!_connectivity.value.locationEnabled && isLocationEnabledForScan()) {
                Log.w(TAG, "La Ubicación se activó -- reiniciando el escaneo BLE")
                try { adapter.bluetoothLeScanner?.stopScan(scanCallback) } catch (e: Exception) {}
                startScanning(adapter)
                _connectivity.value = _connectivity.value.copy(locationEnabled = true)
            }
        }
    }

    /** Desde Android 12 el escaneo BLE no depende de la Ubicación. */
    private fun isLocationEnabledForScan(): Boolean {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) return true
        val lm = context.getSystemService(Context.LOCATION_SERVICE) as? LocationManager
            ?: return true
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            lm.isLocationEnabled
        } else {
            @Suppress("DEPRECATION")
            try {
                Settings.Secure.getInt(context.contentResolver, Settings.Secure.LOCATION_MODE) !=
                    Settings.Secure.LOCATION_MODE_OFF
            } catch (e: Settings.SettingNotFoundException) { true }
        }
    }

    fun stop() {
        running = false
        try { getAdapter()?.bluetoothLeScanner?.stopScan(scanCallback) } catch (e: Exception) {}
        try { getAdvertiser()?.stopAdvertising(advertiseCallback) } catch (e: Exception) {}
        activeConnections.values.forEach { runCatching { it.gatt.close() } }
        activeConnections.clear()
        try { gattServer?.close() } catch (e: Exception) {}
        gattServer = null
        discoveredPeersMap.clear()
        publishDiscoveredPeers()
        _connectivity.value = ConnectivityState(isRunning = false)
    }

    fun shutdown() {
        stop()
        scope.cancel()
    }

    // --- Acciones públicas (las llama la capa de UI) ------------------------------------

    /** Emite y propaga una emisión nueva desde este propio dispositivo. Devuelve el id. */
    fun sendLocal(kind: String, body: String, alias: String): String {
        val envelope = MeshEnvelope(
            id = UUID.randomUUID().toString(),
            kind = kind, body = body, alias = alias,
            originAt = System.currentTimeMillis(), ttl = 6,
        )
        val privateKeyHex = prefs.organizerPrivateKey   // solo lo tiene el Organizador.
        val verified = privateKeyHex != null
        val signed = if (privateKeyHex != null) {
            envelope.copy(sig = Signing.sign(privateKeyHex, envelope.signingPayload()))
        } else envelope

        db.markSeen(signed.id, System.currentTimeMillis())
        persist(signed, MessageDirection.SENT, MessageStatus.SENDING, verifiedSignature = verified)
        enqueueForRelay(signed)
        persist(signed, MessageDirection.SENT, MessageStatus.SENT, verifiedSignature = verified)
        return signed.id
    }

    /** Crea una emisión nueva, la pone en el relé y la devuelve como texto Base64. */
    fun exportEnvelope(kind: String, body: String, alias: String): String {
        val envelope = MeshEnvelope(
            id = UUID.randomUUID().toString(),
            kind = kind, body = body, alias = alias,
            originAt = System.currentTimeMillis(), ttl = 6,
        )
        val privateKeyHex = prefs.organizerPrivateKey
        val verified = privateKeyHex != null
        val signed = if (privateKeyHex != null) {
            envelope.copy(sig = Signing.sign(privateKeyHex, envelope.signingPayload()))
        } else envelope

        db.markSeen(signed.id, System.currentTimeMillis())
        persist(signed, MessageDirection.SENT, MessageStatus.SENT, verifiedSignature = verified)
        enqueueForRelay(signed)
        return Base64.encodeToString(signed.toBytes(), Base64.NO_WRAP)
    }

    /** Recibe una emisión pegada como texto Base64. false si no se pudo leer. */
    fun importEnvelope(text: String): Boolean {
        val bytes = try {
            Base64.decode(text.trim(), Base64.NO_WRAP)
        } catch (e: IllegalArgumentException) {
            return false
        }
        if (MeshEnvelope.fromBytes(bytes) == null) return false
        handleIncoming(bytes)
        return true
    }

    /** Vuelve a poner en el relé un mensaje guardado. */
    fun reactivate(id: String) {
        val stored = db.getMessageById(id) ?: return
        val envelope = MeshEnvelope(
            id = stored.id, kind = stored.kind, body = stored.body, alias = stored.alias,
            originAt = stored.originAt, ttl = 6, sig = stored.sig,
        )
        enqueueForRelay(envelope)
    }

    /** Marca un mensaje como represor y lo propaga. */
    fun markRepressor(targetId: String, alias: String) {
        db.markRepressor(targetId)
        val envelope = MeshEnvelope(
            id = UUID.randomUUID().toString(),
            kind = "marca_represor", body = targetId, alias = alias,
            originAt = System.currentTimeMillis(), ttl = 6,
        )
        db.markSeen(envelope.id, System.currentTimeMillis())
        enqueueForRelay(envelope)
        _feedVersion.value++
    }

    fun panicWipe() {
        stop()
        db.wipeAll()
        outbox.clear()
        publishRelayStats()
        assemblers.clear()
        _feedVersion.value++
    }

    /** Borra un mensaje específico y evita que el relé lo vuelva a traer de un vecino. */
    fun deleteMessage(id: String) {
        db.deleteMessage(id)
        outbox.remove(id)
        publishRelayStats()
        _feedVersion.value++
    }

    /** Vacía todos los mensajes locales en una sola acción de UI. */
    fun deleteAllMessages() {
        db.deleteAllMessages()
        outbox.clear()
        publishRelayStats()
        _feedVersion.value++
    }

    private fun handleIncoming(bytes: ByteArray) {
        val envelope = MeshEnvelope.fromBytes(bytes) ?: return
        if (db.isDeleted(envelope.id)) return
        // markSeen() devuelve true si el id ya estaba visto.
        val alreadySeen = db.markSeen(envelope.id, System.currentTimeMillis())
        if (alreadySeen) return

        if (envelope.kind == "marca_represor") {
            db.markRepressor(envelope.body)
            _feedVersion.value++
            MessageNotifier.notifyReceived(context, envelope.alias, envelope.kind, envelope.body)
            if (envelope.ttl > 0) enqueueForRelay(envelope.copy(ttl = envelope.ttl - 1))
            return
        }

        val verified = envelope.sig?.let { sig ->
            prefs.trustedPublicKeys().any { Signing.verify(it, envelope.signingPayload(), sig) }
        } ?: false

        persist(envelope, MessageDirection.RECEIVED, MessageStatus.RECEIVED, verifiedSignature = verified)
        MessageNotifier.notifyReceived(context, envelope.alias, envelope.kind, envelope.body)
        if (envelope.ttl > 0) enqueueForRelay(envelope.copy(ttl = envelope.ttl - 1))
    }

    // --- Relé (store-and-forward con caducidad) ------------------------------------------

    private fun enqueueForRelay(envelope: MeshEnvelope) {
        // Un sobre sin ttl que ya está en la cola no se vuelve a encolar.
        if (envelope.ttl <= 0 && outbox.containsKey(envelope.id)) return
        val expiresAt = System.currentTimeMillis() + 10_800_000L
        outbox[envelope.id] = OutboxEntry(envelope = envelope, expiresAt = expiresAt)
        db.upsertOutboxEntry(envelope.id, Base64.encodeToString(envelope.toBytes(), Base64.NO_WRAP), expiresAt)
        publishRelayStats()
    }

    /** Recarga la cola del relé desde la base, para que sobreviva a los reinicios del teléfono. */
    private fun restoreOutboxFromDb() {
        val now = System.currentTimeMillis()
        db.getAllOutboxEntries().forEach { stored ->
            if (stored.expiresAt <= now) return@forEach
            try {
                val bytes = Base64.decode(stored.envelopeBase64, Base64.NO_WRAP)
                val envelope = MeshEnvelope.fromBytes(bytes) ?: return@forEach
                outbox[stored.id] = OutboxEntry(envelope = envelope, expiresAt = stored.expiresAt)
            } catch (e: Exception) {}
        }
        publishRelayStats()
    }

    private fun persist(
        envelope: MeshEnvelope, direction: MessageDirection,
        status: MessageStatus, verifiedSignature: Boolean = false,
    ) {
        db.upsertMessage(
            StoredMessage(
                id = envelope.id, kind = envelope.kind, body = envelope.body,
                alias = envelope.alias, originAt = envelope.originAt,
                direction = direction, status = status, seenAt = System.currentTimeMillis(),
                verified = verifiedSignature, sig = envelope.sig,
            ),
        )
        _feedVersion.value++
    }

    /** Marca todo como leído. */
    fun markMessagesRead() {
        db.markAllRead()
        _feedVersion.value++
    }

    // --- Mantenimiento ------------------------------------------------------------------

    /** Cada minuto descarta del relé y de la base lo que ya caducó. */
    private suspend fun pruneLoop() {
        while (running) {
            val now = System.currentTimeMillis()
            if (outbox.entries.removeIf { it.value.expiresAt < now }) {
                publishRelayStats()
            }
            db.pruneOutboxEntries(now)
            db.pruneSeenIds(now - 10_800_000L)
            delay(60_000L)
        }
    }

    /**
     * Cada 2 s quita del radar a los vecinos que no se ven hace 75 s. Si el Bluetooth se
     * apaga fuera de un reinicio profundo, detiene el motor y espera a que vuelva.
     */
    private suspend fun radarRefreshLoop() {
        while (running) {
            val adapterOff = getAdapter()?.isEnabled != true
            if (adapterOff && !deepResetInProgress) {
                Log.w(TAG, "El Bluetooth se apagó a mitad de sesión -- deteniendo el motor")
                stop()
                _connectivity.value = _connectivity.value.copy(bluetoothEnabled = false)
                // Misma espera que se usa cuando el Bluetooth está apagado al arrancar.
                val adapter = getAdapter()
                if (adapter != null && !bluetoothRetryRunning) {
                    bluetoothRetryRunning = true
                    scope.launch { bluetoothRetryLoop(adapter) }
                }
                return
            }
            val cutoffTime = System.currentTimeMillis() - 75_000L
            if (discoveredPeersMap.entries.removeIf { it.value.lastSeenAt < cutoffTime }) {
                publishDiscoveredPeers()
            }
            delay(2_000L)
        }
    }

    // --- Servidor GATT ------------------------------------------------------------------

    private fun startGattServer(adapter: BluetoothAdapter) {
        val server = bluetoothManager?.openGattServer(context, gattServerCallback)
            ?: throw IllegalStateException("No se pudo abrir el servidor GATT")
        val service = BluetoothGattService(MeshProtocol.SERVICE_UUID,
            BluetoothGattService.SERVICE_TYPE_PRIMARY)
        val writeChar = BluetoothGattCharacteristic(
            MeshProtocol.WRITE_CHARACTERISTIC_UUID,
            BluetoothGattCharacteristic.PROPERTY_WRITE or BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE,
            BluetoothGattCharacteristic.PERMISSION_WRITE,
        )
        service.addCharacteristic(writeChar)
        server.addService(service)
        gattServer = server
    }

    // --- Anuncio BLE --------------------------------------------------------------------

    private fun getAdvertiser() = getAdapter()?.bluetoothLeAdvertiser

    /** true si se pudo pedir el anuncio; el resultado real llega por advertiseCallback.
     *  Sin anunciante, se marca como limitación del equipo cuando el chip no soporta
     *  anuncios múltiples. */
    @Volatile private var advertiseHardwareLimited = false
    private fun startAdvertising(adapter: BluetoothAdapter): Boolean {
        val advertiser = getAdvertiser()
        if (advertiser == null) {
            advertiseHardwareLimited = !adapter.isMultipleAdvertisementSupported
            val reason = if (advertiseHardwareLimited)
                "Este equipo no soporta anunciarse por Bluetooth (rol periférico no disponible en su chip) -- puede escanear y conectar, pero otros no podrán descubrirlo a él"
            else "No se pudo obtener el anunciante BLE por un motivo desconocido"
            Log.w(TAG, reason)
            return false
        }
        advertiseHardwareLimited = false
        advertiseConfirmed = null
        val settings = AdvertiseSettings.Builder()
            .setAdvertiseMode(AdvertiseSettings.ADVERTISE_MODE_BALANCED)
            .setConnectable(true)
            .setTimeout(0)   // 0 = sin límite de tiempo
            .build()
        val data = AdvertiseData.Builder()
            .setIncludeDeviceName(false)
            .addServiceUuid(ParcelUuid(MeshProtocol.SERVICE_UUID))
            .build()
        advertiser.startAdvertising(settings, data, advertiseCallback)
        // Si en 8 s no llegó ni éxito ni fallo, se cuenta como fallo.
        scope.launch {
            delay(8_000L)
            if (advertiseConfirmed == null) {
                Log.w(TAG, "El anuncio BLE no confirmó éxito ni fallo en 8000ms -- se asume que no está saliendo de verdad")
                registerAdvertiseFailure()
            }
        }
        return true
    }

    private fun registerAdvertiseFailure() {
        advertiseFailureStreak++
        if (advertiseFailureStreak >= 3) advertiseHardwareLimited = true
        _connectivity.value = _connectivity.value.copy(
            canAdvertise = false,
            advertiseHardwareLimited = advertiseHardwareLimited,
        )
    }

    /**
     * Reintenta el anuncio mientras no esté activo: cada 45 s las primeras cinco veces y
     * luego cada 3 minutos.
     */
    private suspend fun advertiseRetryLoop(adapter: BluetoothAdapter) {
        var attempt = 0
        while (running) {
            val cycle = if (attempt < 5) 45_000L else 180_000L
            delay(cycle)
            if (!running) return
            if (!_connectivity.value.canAdvertise) {
                Log.w(TAG, "Reintentando anunciarse por BLE (intento ${attempt + 1})")
                retryAdvertisingNow()
                attempt++
            }
        }
    }

    /**
     * Cada 5 minutos refresca el anuncio aunque parezca activo, para limpiar un anuncio
     * vivo pero estancado.
     */
    private suspend fun advertiseHeartbeatLoop(adapter: BluetoothAdapter) {
        while (running) {
            delay(300_000L)
            if (!running) return
            if (_connectivity.value.canAdvertise && !advertiseHardwareLimited) {
                Log.d(TAG, "Refresco preventivo del anuncio BLE")
                retryAdvertisingNow()
            }
        }
    }

    /**
     * Escanea 8 s y descansa 22 s en cada ciclo de 30 s. El anuncio sigue encendido
     * durante la pausa.
     */
    private suspend fun scanDutyCycleLoop(adapter: BluetoothAdapter) {
        while (running) {
            delay(8_000L)
            if (!running) return
            try { adapter.bluetoothLeScanner?.stopScan(scanCallback) } catch (e: Exception) {}
            delay(22_000L)
            if (!running) return
            startScanning(adapter)
        }
    }

    /**
     * Cada minuto revisa si el radio quedó mudo: 8 minutos sin ver a ningún vecino, o
     * viendo vecinos sin que nadie se conecte. En ese caso prueba un reinicio profundo,
     * como mucho uno cada 20 minutos.
     */
    private suspend fun quietRadioWatchdogLoop(adapter: BluetoothAdapter) {
        while (running) {
            delay(60_000L)
            if (!running) return
            val now = System.currentTimeMillis()
            val quietScanFor = now - lastPeerSeenAt
            val quietInboundFor = now - lastInboundConnectionAt
            val quietForReset = now - lastDeepResetAt
            val cantHearAnyoneNearby = quietScanFor >= 480_000L
            val canHearButNobodyConnects =
                quietScanFor < 480_000L && quietInboundFor >= 480_000L
            if ((cantHearAnyoneNearby || canHearButNobodyConnects) && quietForReset >= 1_200_000L) {
                val reason = if (cantHearAnyoneNearby) {
                    "sin ver a ningún vecino en ${quietScanFor / 60_000L}min"
                } else {
                    "hay vecinos cerca pero nadie se conecta a nuestro anuncio hace ${quietInboundFor / 60_000L}min"
                }
                Log.w(TAG, "$reason -- probando un reinicio profundo del Bluetooth")
                lastDeepResetAt = now
                deepResetBluetooth(adapter)
            }
        }
    }

    /**
     * Reinicio profundo del adaptador Bluetooth: cierra todo, apaga y vuelve a encender el
     * radio, y rearma servidor GATT, anuncio y escaneo. Si el equipo no da permiso para
     * apagar/encender el adaptador (SecurityException), solo se rearma lo demás.
     */
    @Suppress("DEPRECATION")
    private suspend fun deepResetBluetooth(adapter: BluetoothAdapter) {
        deepResetInProgress = true
        try {
        try { adapter.bluetoothLeScanner?.stopScan(scanCallback) } catch (e: Exception) {}
        try { getAdvertiser()?.stopAdvertising(advertiseCallback) } catch (e: Exception) {}
        activeConnections.values.forEach { runCatching { it.gatt.close() } }
        activeConnections.clear()
        try { gattServer?.close() } catch (e: Exception) {}
        gattServer = null

        // Espera a que isEnabled refleje cada cambio, con un tiempo máximo por paso.
        var deepResetPerformed = false
        try {
            adapter.disable()
            withTimeoutOrNull(6_000L) { awaitAdapterStateOff(adapter) }
            delay(500L)
            adapter.enable()
            withTimeoutOrNull(8_000L) { awaitAdapterStateOn(adapter) }
            delay(800L)
            deepResetPerformed = true
        } catch (se: SecurityException) {
            Log.w(TAG, "Sin permiso para apagar/encender el Bluetooth por código en este equipo -- se sigue solo con el refresco normal del anuncio")
        }
        if (!running || !adapter.isEnabled) return

        try {
            startGattServer(adapter)
            val advertising = startAdvertising(adapter)
            startScanning(adapter)
            val clearAt = System.currentTimeMillis()
            lastPeerSeenAt = clearAt
            lastInboundConnectionAt = clearAt
            _connectivity.value = _connectivity.value.copy(
                bluetoothEnabled = true, canAdvertise = advertising, advertiseHardwareLimited = advertiseHardwareLimited,
            )
            Log.w(TAG, if (deepResetPerformed)
                "Reinicio profundo del Bluetooth completado"
            else
                "Anuncio reintentado (sin poder apagar/encender el adaptador)")
        } catch (e: Exception) { }
        } finally {
            // Se libera en todos los caminos de salida, para que radarRefreshLoop no quede
            // ignorando un apagado real del Bluetooth.
            deepResetInProgress = false
        }
    }

    /** Detiene y vuelve a iniciar el anuncio; lo usa también un botón de "Reintentar ahora". */
    fun retryAdvertisingNow() {
        val adapter = getAdapter() ?: return
        if (!running) return
        try { getAdvertiser()?.stopAdvertising(advertiseCallback) } catch (e: Exception) {}
        val advertising = startAdvertising(adapter)
        if (!advertising)
            _connectivity.value = _connectivity.value.copy(
                canAdvertise = false,
                advertiseHardwareLimited = advertiseHardwareLimited,
            )
    }

    /** Detiene un escaneo previo y arranca uno nuevo filtrado por el servicio de la malla. */
    internal fun startScanning(adapter: BluetoothAdapter) {
        // Cierra un escaneo que hubiera quedado vivo, para no dejar duplicados corriendo.
        try { adapter.bluetoothLeScanner?.stopScan(scanCallback) } catch (e: Exception) {}
        val filter = ScanFilter.Builder()
            .setServiceUuid(ParcelUuid(MeshProtocol.SERVICE_UUID))
            .build()
        val settings = ScanSettings.Builder()
            .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
            .build()
        try { adapter.bluetoothLeScanner?.startScan(listOf(filter), settings, scanCallback) } catch (e: Exception) {}
    }

    // --- Escaneo y conexión saliente ----------------------------------------------------

    private fun recordDiscovery(result: ScanResult) {
        val address = result.device.address
        val now = System.currentTimeMillis()
        lastPeerSeenAt = now
        discoveredPeersMap[address] = DiscoveredPeer(address, result.rssi, now)
        publishDiscoveredPeers()
    }

    private fun publishDiscoveredPeers() {
        _discoveredPeers.value = discoveredPeersMap.values.sortedWith(RssiDescendingComparator())
    }

    /** Se conecta como cliente a un vecino, como mucho una vez cada 20 s por dirección. */
    private fun maybeConnect(device: BluetoothDevice) {
        val address = device.address
        if (activeConnections.containsKey(address)) return
        val lastAttempt = lastConnectAttempt[address] ?: 0L
        val now = System.currentTimeMillis()
        if (now - lastAttempt < 20_000L) return
        lastConnectAttempt[address] = now

        try {
            val gatt = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                device.connectGatt(context, false, gattClientCallback,
                    BluetoothDevice.TRANSPORT_LE, BluetoothDevice.PHY_LE_1M_MASK)
            } else {
                device.connectGatt(context, false, gattClientCallback, BluetoothDevice.TRANSPORT_LE)
            }
            activeConnections[address] = PeerConnection(gatt)
            updatePeerCount()
        } catch (se: SecurityException) {
            Log.w(TAG, "Sin permiso para conectar: ${se.message}")
        }
    }

    /** Manda TODO lo que tengamos y este vecino todavía no haya visto, dividido en chunks. */
    internal suspend fun pushOutboxTo(gatt: BluetoothGatt, address: String) {
        val conn = activeConnections[address] ?: return
        val writeChar = gatt.getService(MeshProtocol.SERVICE_UUID)
            ?.getCharacteristic(MeshProtocol.WRITE_CHARACTERISTIC_UUID)
        if (writeChar == null) { runCatching { gatt.disconnect() }; return }

        // 3 bytes de cabecera ATT y los de la cabecera de chunk.
        val maxChunkPayload = (conn.negotiatedMtu - 3 - ChunkCodec.HEADER_SIZE).coerceAtLeast(18)
        val pending = outbox.values.filter {
            !it.pushedTo.contains(address) && !db.isDeleted(it.envelope.id)
        }
        for (entry in pending) {
            val chunks = try {
                ChunkCodec.split(entry.envelope.toBytes(), maxChunkPayload)
            } catch (e: Exception) { continue }
            var allWritten = true
            for (chunk in chunks) {
                if (!writeChunkAndAwait(gatt, writeChar, conn, chunk)) { allWritten = false; break }
            }
            if (allWritten) entry.pushedTo.add(address)
        }
        publishRelayStats()
        runCatching { gatt.disconnect() }
    }

    /** Escribe un chunk y espera el aviso onCharacteristicWrite, con un máximo de 5 s. */
    private suspend fun writeChunkAndAwait(
        gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic,
        conn: PeerConnection, chunk: ByteArray,
    ): Boolean {
        return withTimeoutOrNull(5_000L) {
            com.torvavel.app.mesh.writeChunkAndAwait(conn, characteristic, chunk, gatt)
        } ?: false
    }

    private fun updatePeerCount() {
        _connectivity.value = _connectivity.value.copy(
            isRunning = running, peerCount = activeConnections.size,
        )
    }

    private data class OutboxEntry(
        val envelope: MeshEnvelope,
        val expiresAt: Long,
        val pushedTo: MutableSet<String> = ConcurrentHashMap.newKeySet(),
    )

    internal class PeerConnection(val gatt: BluetoothGatt) {
        @Volatile var negotiatedMtu: Int = 23
        @Volatile var pendingWrite: Continuation<Boolean>? = null
    }
}
