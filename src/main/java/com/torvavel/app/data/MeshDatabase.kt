/*
 * Persists the mesh messaging state in a local SQLite database with five tables: messages, seen
 * ids used to drop duplicates, deleted ids kept as tombstones, persisted outbox envelopes with
 * expiry times, and represor ids. Each query and update method is @Synchronized on the helper
 * instance, so calls through one instance run one at a time over its cached readable and writable
 * connections. A message and its outbox row share one id, so deleting a message also drops any
 * pending outbox row and leaves a tombstone that isDeleted reports later. deleteAllMessages keeps
 * tombstones and represor ids, while wipeAll empties all five tables.
 */
package com.torvavel.app.data

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

class MeshDatabase(context: Context) : SQLiteOpenHelper(context, DB_NAME, null, DB_VERSION) {

    companion object {
        private const val DB_NAME = "torvavel.db"
        /**
         * Raising this number makes SQLiteOpenHelper call onUpgrade, which drops and rebuilds
         * every table, so every stored row is lost on any schema version change.
         */
        private const val DB_VERSION = 7
    }

    override fun onCreate(db: SQLiteDatabase) {
        // Booleans verified and isRead are stored as 0/1 integers and direction and status as enum
        // names; sig is the only nullable column.
        db.execSQL("""
            CREATE TABLE messages (
                id TEXT PRIMARY KEY,
                kind TEXT NOT NULL,
                body TEXT NOT NULL,
                alias TEXT NOT NULL,
                originAt INTEGER NOT NULL,
                direction TEXT NOT NULL,
                status TEXT NOT NULL,
                seenAt INTEGER NOT NULL,
                verified INTEGER NOT NULL DEFAULT 0,
                sig TEXT,
                isRead INTEGER NOT NULL DEFAULT 0
            )
        """.trimIndent())
        // Keyed by message id, so each id appears at most once; seenAt is what pruneSeenIds
        // compares against its cutoff.
        db.execSQL("CREATE TABLE seen_ids (\n    id TEXT PRIMARY KEY,\n    seenAt INTEGER NOT NULL\n)")
        db.execSQL("CREATE TABLE deleted_ids (\n    id TEXT PRIMARY KEY,\n    deletedAt INTEGER NOT NULL\n)")
        db.execSQL("CREATE TABLE outbox_state (\n    id TEXT PRIMARY KEY,\n    envelope TEXT NOT NULL,\n    expiresAt INTEGER NOT NULL\n)")
        db.execSQL("CREATE TABLE represor_ids (\n    id TEXT PRIMARY KEY,\n    markedAt INTEGER NOT NULL\n)")
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        // Both version numbers are ignored: any upgrade discards all tables and their data, then
        // onCreate rebuilds the current schema.
        db.execSQL("DROP TABLE IF EXISTS messages")
        db.execSQL("DROP TABLE IF EXISTS seen_ids")
        db.execSQL("DROP TABLE IF EXISTS deleted_ids")
        db.execSQL("DROP TABLE IF EXISTS outbox_state")
        db.execSQL("DROP TABLE IF EXISTS represor_ids")
        onCreate(db)
    }

    // ── Messages ──────────────────────────────────────────────────────────────

    @Synchronized
    fun upsertMessage(msg: StoredMessage) {
        // Direction and status are written by enum name, which the read methods turn back into
        // enums with valueOf.
        val cv = ContentValues().apply {
            put("id", msg.id)
            put("kind", msg.kind)
            put("body", msg.body)
            put("alias", msg.alias)
            put("originAt", msg.originAt)
            put("direction", msg.direction.name)
            put("status", msg.status.name)
            put("seenAt", msg.seenAt)
            put("verified", if (msg.verified) 1 else 0)
            put("sig", msg.sig)
            put("isRead", if (msg.isRead) 1 else 0)
        }
        // CONFLICT_REPLACE swaps the whole row for an existing id, so every column, isRead
        // included, comes from msg rather than from the stored row.
        writableDatabase.insertWithOnConflict(
            "messages", null, cv, SQLiteDatabase.CONFLICT_REPLACE
        )
    }

    @Synchronized
    fun getAllMessages(limit: Int = 500): List<StoredMessage> {
        val out = mutableListOf<StoredMessage>()
        // The inner query keeps the newest limit rows by originAt and the outer one re-sorts them
        // oldest first; with 600 rows and limit 500, the 100 oldest are left out and the rest come
        // back in ascending order.
        val cursor = readableDatabase.rawQuery(
            "SELECT * FROM (\n    SELECT id, kind, body, alias, originAt, direction, status, seenAt, verified, sig, isRead\n    FROM messages ORDER BY originAt DESC LIMIT ?\n) ORDER BY originAt ASC",
            arrayOf(limit.toString())
        )
        cursor.use {
            // Column indexes follow the SELECT order; valueOf throws IllegalArgumentException if a
            // stored name matches no enum constant.
            while (it.moveToNext()) {
                out.add(
                    StoredMessage(
                        id        = it.getString(0),
                        kind      = it.getString(1),
                        body      = it.getString(2),
                        alias     = it.getString(3),
                        originAt  = it.getLong(4),
                        direction = MessageDirection.valueOf(it.getString(5)),
                        status    = MessageStatus.valueOf(it.getString(6)),
                        seenAt    = it.getLong(7),
                        verified  = it.getInt(8) != 0,
                        sig       = if (it.isNull(9)) null else it.getString(9),
                        isRead    = it.getInt(10) != 0
                    )
                )
            }
        }
        return out
    }

    @Synchronized
    fun getUnreadCount(): Int {
        // The literal 'RECEIVED' must equal MessageDirection.RECEIVED.name, the text upsertMessage
        // stores, or no rows match.
        val cursor = readableDatabase.rawQuery(
            "SELECT COUNT(*) FROM messages WHERE direction = 'RECEIVED' AND isRead = 0",
            null
        )
        // COUNT(*) yields one row even on an empty table, so this returns 0 there; the trailing
        // return covers a cursor with no row.
        cursor.use { if (it.moveToFirst()) return it.getInt(0) }
        return 0
    }

    @Synchronized
    fun markAllRead() {
        val cv = ContentValues().apply { put("isRead", 1) }
        // Only received, unread rows change; sent messages keep whatever isRead they were stored
        // with.
        writableDatabase.update(
            "messages", cv,
            "direction = 'RECEIVED' AND isRead = 0",
            null
        )
    }

    @Synchronized
    fun getMessageById(id: String): StoredMessage? {
        val cursor = readableDatabase.rawQuery(
            "SELECT id, kind, body, alias, originAt, direction, status, seenAt, verified, sig, isRead FROM messages WHERE id = ? LIMIT 1",
            arrayOf(id)
        )
        cursor.use {
            if (it.moveToFirst()) {
                // Same column-to-field mapping as getAllMessages; an unknown id falls through to
                // null.
                return StoredMessage(
                    id        = it.getString(0),
                    kind      = it.getString(1),
                    body      = it.getString(2),
                    alias     = it.getString(3),
                    originAt  = it.getLong(4),
                    direction = MessageDirection.valueOf(it.getString(5)),
                    status    = MessageStatus.valueOf(it.getString(6)),
                    seenAt    = it.getLong(7),
                    verified  = it.getInt(8) != 0,
                    sig       = if (it.isNull(9)) null else it.getString(9),
                    isRead    = it.getInt(10) != 0
                )
            }
        }
        return null
    }

    @Synchronized
    fun deleteMessage(id: String) {
        // The outbox row shares the message id, so a pending send of this message is dropped too.
        writableDatabase.delete("messages", "id = ?", arrayOf(id))
        writableDatabase.delete("outbox_state", "id = ?", arrayOf(id))
        // Record the deletion in deleted_ids.
        val cv = ContentValues().apply {
            put("id", id)
            put("deletedAt", System.currentTimeMillis())
        }
        // REPLACE means deleting the same id again moves deletedAt to the latest deletion time.
        writableDatabase.insertWithOnConflict("deleted_ids", null, cv, SQLiteDatabase.CONFLICT_REPLACE)
    }

    @Synchronized
    fun deleteAllMessages() {
        // One timestamp taken before the loop, so every tombstone written by this call has the
        // same deletedAt.
        val now = System.currentTimeMillis()
        // Mark every current id as deleted before wiping.
        val cursor = writableDatabase.rawQuery("SELECT id FROM messages", null)
        cursor.use {
            while (it.moveToNext()) {
                val cv = ContentValues().apply {
                    put("id", it.getString(0))
                    put("deletedAt", now)
                }
                writableDatabase.insertWithOnConflict("deleted_ids", null, cv, SQLiteDatabase.CONFLICT_REPLACE)
            }
        }
        // Keep deleted_ids and represor_ids — only clear live operational tables.
        writableDatabase.delete("messages", null, null)
        writableDatabase.delete("outbox_state", null, null)
    }

    @Synchronized
    fun isDeleted(id: String): Boolean {
        val c = writableDatabase.rawQuery(
            "SELECT 1 FROM deleted_ids WHERE id = ? LIMIT 1", arrayOf(id)
        )
        // True only when a tombstone exists; tombstones outlive deleteAllMessages and are removed
        // only by wipeAll.
        c.use { return it.moveToFirst() }
    }

    // ── Seen IDs ─────────────────────────────────────────────────────────────

    /**
     * Marks [id] as seen. Returns true if it was already present (i.e. duplicate).
     */
    @Synchronized
    fun markSeen(id: String, now: Long): Boolean {
        val db = writableDatabase
        val c = db.rawQuery("SELECT 1 FROM seen_ids WHERE id = ? LIMIT 1", arrayOf(id))
        // Checking before inserting keeps the first seenAt: repeat sightings return early without
        // refreshing it, so pruneSeenIds ages an id from its first sighting.
        val already = c.use { it.moveToFirst() }
        if (already) return true
        val cv = ContentValues().apply {
            put("id", id)
            put("seenAt", now)
        }
        // CONFLICT_IGNORE leaves an existing row unchanged instead of failing if the id is already
        // present.
        db.insertWithOnConflict("seen_ids", null, cv, SQLiteDatabase.CONFLICT_IGNORE)
        return false
    }

    @Synchronized
    fun pruneSeenIds(cutoff: Long) {
        // Strict less-than: with cutoff 1000, seenAt 999 is removed and 1000 is kept; once pruned,
        // markSeen treats the id as new again.
        writableDatabase.delete("seen_ids", "seenAt < ?", arrayOf(cutoff.toString()))
    }

    // ── Persisted outbox ─────────────────────────────────────────────────────

    @Synchronized
    fun upsertOutboxEntry(id: String, envelopeBase64: String, expiresAt: Long) {
        val cv = ContentValues().apply {
            put("id", id)
            put("envelope", envelopeBase64)
            put("expiresAt", expiresAt)
        }
        // Re-adding an id replaces both its envelope and its expiry time.
        writableDatabase.insertWithOnConflict(
            "outbox_state", null, cv, SQLiteDatabase.CONFLICT_REPLACE
        )
    }

    @Synchronized
    fun getAllOutboxEntries(): List<OutboxRow> {
        val out = mutableListOf<OutboxRow>()
        // No ORDER BY, so rows come back in whatever order SQLite returns them.
        val cursor = readableDatabase.rawQuery(
            "SELECT id, envelope, expiresAt FROM outbox_state", null
        )
        cursor.use {
            while (it.moveToNext()) {
                out.add(OutboxRow(it.getString(0), it.getString(1), it.getLong(2)))
            }
        }
        return out
    }

    @Synchronized
    fun pruneOutboxEntries(cutoff: Long) {
        // Strict less-than, so an entry whose expiresAt equals cutoff survives this pass.
        writableDatabase.delete("outbox_state", "expiresAt < ?", arrayOf(cutoff.toString()))
    }

    /**
     * One outbox_state row, fields in column order.
     */
    data class OutboxRow(val id: String, val envelopeBase64: String, val expiresAt: Long)

    // ── Wipe ─────────────────────────────────────────────────────────────────

    @Synchronized
    fun wipeAll() {
        /**
         * Unlike deleteAllMessages, this also clears seen ids, tombstones and represor ids; the
         * tables and schema remain.
         */
        val db = writableDatabase
        db.delete("messages", null, null)
        db.delete("seen_ids", null, null)
        db.delete("deleted_ids", null, null)
        db.delete("outbox_state", null, null)
        db.delete("represor_ids", null, null)
    }

    // ── Represor IDs ─────────────────────────────────────────────────────────

    @Synchronized
    fun markRepressor(id: String) {
        val cv = ContentValues().apply {
            put("id", id)
            put("markedAt", System.currentTimeMillis())
        }
        // CONFLICT_IGNORE keeps the first markedAt; marking an id again changes nothing.
        writableDatabase.insertWithOnConflict(
            "represor_ids", null, cv, SQLiteDatabase.CONFLICT_IGNORE
        )
    }

    @Synchronized
    fun getAllRepressorIds(): Set<String> {
        val out = mutableSetOf<String>()
        val cursor = readableDatabase.rawQuery("SELECT id FROM represor_ids", null)
        cursor.use { while (it.moveToNext()) out.add(it.getString(0)) }
        return out
    }
}
