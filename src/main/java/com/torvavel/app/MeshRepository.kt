/*
 * Puts one object in front of a BLE mesh manager and a local database. Actions are passed through
 * to the manager, while messages, the unread count and repressor ids are read from the database
 * into state flows. Those three flows are loaded once at construction and reloaded each time the
 * manager's feed version emits, collected in a coroutine on the default dispatcher. Connectivity,
 * peers and relay stats are the manager's own flows exposed as they are.
 */
package com.torvavel.app

import android.content.Context
import com.torvavel.app.data.MeshDatabase
import com.torvavel.app.data.Prefs
import com.torvavel.app.data.StoredMessage
import com.torvavel.app.mesh.BleMeshManager
import com.torvavel.app.mesh.ConnectivityState
import com.torvavel.app.mesh.MeshForegroundService
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

class MeshRepository(context: Context) {

    private val appContext = context.applicationContext
    private val db = MeshDatabase(appContext)
    private val prefs = Prefs(appContext)
    private val meshManager = BleMeshManager(appContext, db)
    /**
     * SupervisorJob keeps a failing child coroutine from cancelling the whole scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    /**
     * Read synchronously in the constructor, so the flow holds database contents before any feed
     * change arrives.
     */
    private val _messages = MutableStateFlow(db.getAllMessages())

    val messages: StateFlow<List<StoredMessage>> = _messages

    private val _unreadCount = MutableStateFlow(db.getUnreadCount())
    val unreadCount: StateFlow<Int> = _unreadCount

    private val _repressorIds = MutableStateFlow(db.getAllRepressorIds())
    val repressorIds: StateFlow<Set<String>> = _repressorIds

    val connectivity: StateFlow<ConnectivityState> = meshManager.connectivity
    val discoveredPeers: StateFlow<List<BleMeshManager.DiscoveredPeer>> = meshManager.discoveredPeers
    val relayStats: StateFlow<Map<String, BleMeshManager.RelayStats>> = meshManager.relayStats

    init {
        // Reload the cached state from the database whenever the mesh feed changes.
        scope.launch {
            meshManager.feedVersion.collect {
                // The emitted value is ignored; each emission just reloads all three snapshots
                // from the database.
                _messages.value = db.getAllMessages()
                _unreadCount.value = db.getUnreadCount()
                _repressorIds.value = db.getAllRepressorIds()
            }
        }
    }

    fun getMeshManager(): BleMeshManager = meshManager

    fun markMessagesRead() {
        meshManager.markMessagesRead()
    }

    var alias: String
        get() {
            // If no alias is stored, one is generated and saved, so later reads return the same
            // alias until prefs are cleared.
            return prefs.alias ?: generateRandomAlias().also {
                prefs.alias = it
            }
        }
        set(value) {
            prefs.alias = value
        }

    fun send(kind: String, body: String, markAsRepressor: Boolean = false) {
        // Reading alias here may create and store one; the returned id marks that same message
        // when requested.
        val id = meshManager.sendLocal(kind, body, alias)
        if (markAsRepressor) {
            meshManager.markRepressor(id, alias)
        }
    }

    fun exportMessage(kind: String, body: String): String {
        return meshManager.exportEnvelope(kind, body, alias)
    }

    fun importMessage(text: String): Boolean {
        return meshManager.importEnvelope(text)
    }

    fun reactivate(id: String) {
        meshManager.reactivate(id)
    }

    fun markRepressor(targetId: String) {
        meshManager.markRepressor(targetId, alias)
    }

    fun deleteMessage(id: String) {
        meshManager.deleteMessage(id)
        // Messages and unread count are refreshed right away instead of waiting for a feed
        // emission; repressor ids are not reloaded here.
        _messages.value = db.getAllMessages()
        _unreadCount.value = db.getUnreadCount()
    }

    fun deleteAllMessages() {
        meshManager.deleteAllMessages()
    }

    fun panicWipe() {
        // The service is stopped before the wipe, and prefs are cleared last, which drops the
        // alias so the next read generates a new one.
        stopBackgroundService()
        meshManager.panicWipe()
        prefs.clear()
    }

    fun refreshLocationStatus() {
        meshManager.refreshLocationStatus()
    }

    fun retryAdvertisingNow() {
        meshManager.retryAdvertisingNow()
    }

    fun retryBluetoothNow() {
        meshManager.retryBluetoothNow()
    }

    fun startBackgroundService() {
        MeshForegroundService.start(appContext)
    }

    fun stopBackgroundService() {
        MeshForegroundService.stop(appContext)
    }

    private fun generateRandomAlias(): String {
        val word = ALIAS_WORDS.random()
        // Range is inclusive, giving four digits, so a result looks like "Ceiba-4821".
        val number = (1000..9999).random()
        return "$word-$number"
    }
}

private val ALIAS_WORDS = listOf(
    "Cocuyo", "Palma", "Malecon", "Guajiro", "Yagruma",
    "Ceiba", "Mambi", "Sirena", "Farola", "Manigua",
    "Caney", "Cocotero", "Girasol", "Estrella", "Cometa",
    "Vereda", "Trovador", "Guayabera", "Almendra", "Arrecife"
)
