package ua.zalneria.core.group

import java.nio.ByteBuffer
import java.security.MessageDigest
import java.security.SecureRandom

import javax.crypto.Cipher
import javax.crypto.Mac
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.PBEKeySpec
import javax.crypto.spec.SecretKeySpec

import ua.zalneria.core.geo.LatLon

/**
 * Packs a group member's position into a fixed **24-byte** payload, sealed
 * with AES-128-CTR + HMAC-SHA256 (4-byte truncated tag) under keys
 * PBKDF2-derived from the group code.
 *
 * Wire format:   ver(1=0xA2) | nonce(8) | enc(lat,lon,sigma,gnss)(11) | tag(4)
 *  - nonce: 4-byte UTC-seconds + 4-byte random
 *  - tag: first 4 bytes of HMAC-SHA256(macKey, ver|nonce|enc)
 */
class GroupCodec(code: String, iterations: Int = 200_000) {
    private val rnd = SecureRandom()
    private val aesKey: ByteArray
    private val macKey: ByteArray

    init {
        // The code is trimmed, so surrounding spaces give the same keys. The fixed salt lets every
        // member derive identical keys from the code alone.
        val spec = PBEKeySpec(code.trim().toCharArray(),
            "zalneria-group-v2".toByteArray(), iterations, 256)
        val derived = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
            .generateSecret(spec).encoded
        // The 256 derived bits are split: the first half is the AES-128 key, the second half the
        // HMAC key.
        aesKey = derived.copyOfRange(0, 16)
        macKey = derived.copyOfRange(16, 32)
    }

    data class Msg(val pos: LatLon, val sigmaM: Double, val gnssTrusted: Boolean, val utcS: Long, val nonce: Long)

    fun encode(p: LatLon, sigmaM: Double, gnssTrusted: Boolean, utcS: Long): ByteArray {
        val nonceHi = utcS.toInt()
        val nonceLo = rnd.nextInt()
        val nb = ByteBuffer.allocate(8).putInt(nonceHi).putInt(nonceLo).array()
        /**
         * ±180°×1e7 = 1.8e9 fits an Int, and one unit is about 1.1 cm. Sigma is clamped to fit 16
         * bits and read back unsigned.
         */
        val plain = ByteBuffer.allocate(11)
            .putInt((p.lat * 1e7).toInt()).putInt((p.lon * 1e7).toInt())
            .putShort(sigmaM.coerceIn(0.0, 65000.0).toInt().toShort())
            .put(if (gnssTrusted) 1 else 0)
            .array()
        /**
         * The 8 nonce bytes fill the IV's high half, and 11 bytes need only one counter block.
         */
        val enc = ctr(nb, plain)
        val body = byteArrayOf(VER) + nb + enc
        return body + tag(nb, enc)
    }

    fun decode(d: ByteArray): Msg? {
        if (d.size != SIZE || d[0] != VER) return null
        val nb = d.copyOfRange(1, 9); val enc = d.copyOfRange(9, 20); val t = d.copyOfRange(20, 24)
        // The tag is checked, in constant time, before anything is decrypted.
        if (!MessageDigest.isEqual(tag(nb, enc), t)) return null
        // The high 4 nonce bytes are the sender's UTC seconds, read as unsigned.
        val nonce = (ByteBuffer.wrap(nb).getInt().toLong() and 0xFFFFFFFFL)
        val pt = ctr(nb, enc)
        val pb = ByteBuffer.wrap(pt)
        val lat = pb.getInt() / 1e7; val lon = pb.getInt() / 1e7
        val sigma = pb.getShort().toInt() and 0xFFFF
        val gnss = (pb.get().toInt() and 1) == 1
        // utcS receives the high nonce word, and nonce receives all 8 bytes.
        return Msg(LatLon(lat, lon), sigma.toDouble(), gnss, nonce, ByteBuffer.wrap(nb).getLong())
    }

    private fun ctr(nonce8: ByteArray, data: ByteArray): ByteArray {
        val iv = ByteArray(16); System.arraycopy(nonce8, 0, iv, 0, 8)
        val c = Cipher.getInstance("AES/CTR/NoPadding")
        // CTR is symmetric, so encrypt mode also decrypts.
        c.init(Cipher.ENCRYPT_MODE, SecretKeySpec(aesKey, "AES"), IvParameterSpec(iv))
        return c.doFinal(data)
    }
    private fun tag(nonce8: ByteArray, enc: ByteArray): ByteArray {
        val mac = Mac.getInstance("HmacSHA256")
        mac.init(SecretKeySpec(macKey, "HmacSHA256"))
        mac.update(byteArrayOf(VER)); mac.update(nonce8); mac.update(enc)
        return mac.doFinal().copyOf(4)
    }

    companion object {
        const val SIZE = 24
        const val VER: Byte = 0xA2.toByte()
        fun codeStrongEnough(code: String): Boolean =
            code.trim().length >= 10
    }
}
