package com.torvavel.app.mesh

import java.security.KeyFactory
import java.security.KeyPairGenerator
import java.security.Signature
import java.security.spec.ECGenParameterSpec
import java.security.spec.PKCS8EncodedKeySpec
import java.security.spec.X509EncodedKeySpec

/**
 * Firma de mensajes del Organizador: ECDSA sobre P-256 con SHA-256. Las claves (PKCS#8 la
 * privada, X.509 la pública) y las firmas viajan como texto hexadecimal.
 */
object Signing {
    private const val ALGORITHM = "SHA256withECDSA"

    /** Devuelve (clave privada, clave pública) en hexadecimal. */
    fun generateKeyPair(): Pair<String, String> {
        val generator = KeyPairGenerator.getInstance("EC")
        generator.initialize(ECGenParameterSpec("secp256r1"))
        val pair = generator.generateKeyPair()
        return pair.private.encoded.toHex() to pair.public.encoded.toHex()
    }

    fun sign(privateKeyHex: String, payload: ByteArray): String {
        val key = KeyFactory.getInstance("EC").generatePrivate(PKCS8EncodedKeySpec(privateKeyHex.hexToBytes()))
        return Signature.getInstance(ALGORITHM).run {
            initSign(key)
            update(payload)
            sign().toHex()
        }
    }

    /** false, sin lanzar, si la clave o la firma están mal formadas. */
    fun verify(publicKey: String, payload: ByteArray, sig: String): Boolean = try {
        val key = KeyFactory.getInstance("EC").generatePublic(X509EncodedKeySpec(publicKey.trim().hexToBytes()))
        Signature.getInstance(ALGORITHM).run {
            initVerify(key)
            update(payload)
            verify(sig.hexToBytes())
        }
    } catch (e: Exception) {
        false
    }

    private fun ByteArray.toHex(): String = joinToString("") { "%02x".format(it) }

    private fun String.hexToBytes(): ByteArray {
        require(length % 2 == 0) { "Hexadecimal de longitud impar" }
        return ByteArray(length / 2) { i -> substring(2 * i, 2 * i + 2).toInt(16).toByte() }
    }
}
