/*
 * Pins the byte-level rules of the mesh codecs without Bluetooth: chunk headers and reassembly,
 * envelope JSON and its signing payload, image and voice-note bodies, signature checks and the
 * trusted-key list. Each test feeds a codec hand-built input, including malformed and boundary
 * cases, and checks the exact output or a null, false or exception. A change to any of these
 * formats therefore shows up here first. Robolectric supplies Base64, Bitmap and the storage
 * behind Prefs.
 */
package com.torvavel.app.mesh

import android.graphics.Bitmap
import android.graphics.Color
import android.util.Base64
import androidx.test.core.app.ApplicationProvider
import com.torvavel.app.data.Prefs
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
class CodecRulesTest {

    @Test
    fun chunksSplitWithABigEndianHeaderAndReassembleInAnyOrderAfterTheFirst() {
        val payload = ByteArray(1000) { (it % 251).toByte() }
        val chunks = ChunkCodec.split(payload, 180)
        // A 1000-byte payload at 180 data bytes per chunk needs ceil(1000/180) = 6 chunks, and the
        // last carries the remaining 100 bytes plus a 4-byte header, hence 104.
        assertEquals(6, chunks.size)
        assertEquals(104, chunks.last().size)
        // The header is the chunk index then the chunk count, each a 2-byte big-endian number, so
        // the last chunk reads index 5 of 6.
        assertArrayEquals(byteArrayOf(0, 5, 0, 6), chunks.last().copyOfRange(0, 4))

        val assembler = ChunkAssembler()
        // Chunk 0 must come first, but the others (here 3, 1, 5, 2) may come in any order, and
        // only the last missing one, 4, yields the payload.
        val order = listOf(0, 3, 1, 5, 2)
        order.forEach { assertNull(assembler.accept(chunks[it])) }
        assertArrayEquals(payload, assembler.accept(chunks[4]))

        // An empty payload still makes one header-only chunk, which reassembles to an empty array.
        assertEquals(1, ChunkCodec.split(ByteArray(0), 10).size)
        assertArrayEquals(ByteArray(0), ChunkAssembler().accept(ChunkCodec.split(ByteArray(0), 10).single()))
        assertThrows(IllegalArgumentException::class.java) { ChunkCodec.split(payload, 0) }
        // 65536 one-byte chunks would need a count one past what a 2-byte field holds, so split
        // refuses it.
        assertThrows(IllegalArgumentException::class.java) { ChunkCodec.split(ByteArray(0x10000), 1) }
    }

    @Test
    fun anIncoherentChunkResetsTheAssembler() {
        val first = ChunkCodec.split(ByteArray(30) { 1 }, 10)
        val other = ChunkCodec.split(ByteArray(40) { 2 }, 10)
        val assembler = ChunkAssembler()
        assembler.accept(first[0])
        assembler.accept(first[1])
        // A chunk from the 4-chunk message arriving partway through the 3-chunk one makes the
        // assembler drop both, so even the right next chunk, first[2], then gives null.
        assertNull(assembler.accept(other[2]))
        assertNull(assembler.accept(first[2]))
        // A fresh assembler ignores a chunk that is not index 0, and ignores input shorter than
        // the 4-byte header.
        assertNull(ChunkAssembler().accept(first[1]))
        assertNull(ChunkAssembler().accept(byteArrayOf(0, 0, 0)))
        // A new index 0 starts over, dropping the partial message.
        assembler.accept(first[0])
        assembler.accept(other[0])
        other.drop(1).dropLast(1).forEach { assembler.accept(it) }
        assertArrayEquals(ByteArray(40) { 2 }, assembler.accept(other.last()))
    }

    @Test
    fun envelopesRoundTripOnlyAtVersionOneAndSignEveryFieldButTtlAndSig() {
        val envelope = MeshEnvelope("ab", "c", "cuerpo\nñ", "Palma-1111", 1_700_000_000_000, 5)
        assertEquals(envelope, MeshEnvelope.fromBytes(envelope.toBytes()))
        val signed = envelope.copy(sig = "0a0b")
        assertEquals(signed, MeshEnvelope.fromBytes(signed.toBytes()))

        // Only version 1 parses; a changed version, a missing id or non-JSON bytes all give null.
        val json = String(envelope.toBytes()).replace("\"v\":1", "\"v\":2")
        assertNull(MeshEnvelope.fromBytes(json.toByteArray()))
        assertNull(MeshEnvelope.fromBytes("{\"v\":1,\"body\":\"sin id\"}".toByteArray()))
        assertNull(MeshEnvelope.fromBytes("no es json".toByteArray()))

        // The signing payload writes each field as its length, a colon, then the text, so id ab
        // and kind c begin it as 2:ab1:c.
        assertEquals("2:ab1:c", String(envelope.signingPayload()).substring(0, 7))
        // ttl and sig are left out of the payload, so changing them leaves the signed bytes the
        // same.
        assertArrayEquals(envelope.signingPayload(), envelope.copy(ttl = 0, sig = "ff").signingPayload())
        // The length prefixes keep field boundaries apart: id abc with an empty kind gives 3:abc0:
        // rather than matching ab with c.
        val shifted = envelope.copy(id = "abc", kind = "")
        assertNotEquals(String(envelope.signingPayload()), String(shifted.signingPayload()))
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun imagesAreScaledToJpegWithAnOptionalCaption() {
        val bitmap = Bitmap.createBitmap(960, 480, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.BLUE) }
        val withCaption = ImageCodec.encode(bitmap, "Dos líneas\ncon salto")
        assertEquals("Dos líneas\ncon salto", ImageCodec.decodeCaption(withCaption))
        val image = ImageCodec.decode(withCaption)!!
        // The 960x480 bitmap comes back as 240x120, scaled down with its 2:1 shape kept.
        assertEquals(240, image.width)
        assertEquals(120, image.height)

        // A blank caption is dropped, so no newline is added and decodeCaption finds nothing.
        val bare = ImageCodec.encode(bitmap, "  ")
        assertFalse(bare.contains("\n"))
        assertNull(ImageCodec.decodeCaption(bare))
        assertNotNull(ImageCodec.decode(bare))
        // Text that is not Base64, and Base64 of bytes that are not an image, both decode to null.
        assertNull(ImageCodec.decode("%%% no es base64"))
        assertNull(ImageCodec.decode(Base64.encodeToString("texto".toByteArray(), Base64.NO_WRAP)))
    }

    @Test
    fun voiceNotesCarryTheirDurationAndAMalformedBodyGivesNothing() {
        val bytes = byteArrayOf(1, 2, 3, 4, 5)
        val body = AudioCodec.encode(bytes, 1500)
        // The body is the duration in milliseconds, a bar, then the audio bytes in Base64.
        assertTrue(body.startsWith("1500|"))
        assertEquals(1500, AudioCodec.decodeDurationMs(body))
        assertArrayEquals(bytes, AudioCodec.decodeBytes(body))

        // Malformed Base64 after the bar gives null bytes; an empty or non-numeric duration reads
        // as 0, and a body with no bar is taken as bare Base64.
        assertNull(AudioCodec.decodeBytes("1500|A"))
        assertEquals(0, AudioCodec.decodeDurationMs("|AQID"))
        assertEquals(0, AudioCodec.decodeDurationMs("mucho|AQID"))
        assertArrayEquals(byteArrayOf(1, 2, 3), AudioCodec.decodeBytes("AQID"))
    }

    @Test
    fun signaturesVerifyOnlyWithTheirKeyAndPayloadAndMalformedInputIsFalse() {
        val (privateKey, publicKey) = Signing.generateKeyPair()
        val (_, otherPublic) = Signing.generateKeyPair()
        val payload = "mensaje".toByteArray()
        val sig = Signing.sign(privateKey, payload)
        // verify holds only for the matching public key and the exact payload; an unreadable key,
        // an unreadable signature or a truncated key all give false without throwing.
        assertTrue(Signing.verify(publicKey, payload, sig))
        assertFalse(Signing.verify(otherPublic, payload, sig))
        assertFalse(Signing.verify(publicKey, "otro".toByteArray(), sig))
        assertFalse(Signing.verify("zz", payload, sig))
        assertFalse(Signing.verify(publicKey, payload, "abc"))
        assertFalse(Signing.verify(publicKey.dropLast(2), payload, sig))
    }

    @Test
    fun trustedKeysAreTheTrimmedNonBlankLines() {
        val prefs = Prefs(ApplicationProvider.getApplicationContext())
        // With nothing stored the list is empty. The raw text is kept exactly as written, while
        // trustedPublicKeys trims each line, including a trailing carriage return, and drops blank
        // ones.
        assertEquals(emptyList<String>(), prefs.trustedPublicKeys())
        prefs.trustedPublicKeysRaw = "a\n\n b \r\n"
        assertEquals(listOf("a", "b"), prefs.trustedPublicKeys())
        assertEquals("a\n\n b \r\n", prefs.trustedPublicKeysRaw)
    }
}
