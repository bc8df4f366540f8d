/*
 * Checks GroupCodec's fixed-size sealed position messages and PeerFilter's rules for peers'
 * messages. The codec tests encode and then decode, and then expect null for any single flipped
 * bit, another group code or a truncated payload. The filter test sends one peer's messages in
 * sequence and checks each verdict in order, because the filter keeps per-peer state between
 * calls.
 */
package ua.zalneria.core.group

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import ua.zalneria.core.geo.LatLon

class GroupCodecTest {
    /**
     * Messages open only with a codec built from the same group code (after trimming) and the same
     * iteration count.
     */
    private val codec = GroupCodec("kyiv-group-42", iterations = 1000)

    @Test
    fun sealsAndOpensAPosition() {
        val wire = codec.encode(LatLon(50.4501, 30.5234), 12.4, true, 1_700_000_000L)
        assertEquals(GroupCodec.SIZE, wire.size)
        val m = codec.decode(wire)!!
        assertEquals(50.4501, m.pos.lat, 1e-6)
        assertEquals(30.5234, m.pos.lon, 1e-6)
        // 12.4 m comes back as 12.0, so sigma travels at whole-metre resolution.
        assertEquals(12.0, m.sigmaM, 0.0)
        assertTrue(m.gnssTrusted)
        assertEquals(1_700_000_000L, m.utcS)
    }

    @Test
    fun rejectsTamperedForeignAndMisshapenPayloads() {
        val wire = codec.encode(LatLon(50.0, 30.0), 5.0, false, 1_700_000_000L)
        // Flips the low bit of each byte in turn; every variant must fail to decode, so no byte
        // escapes the integrity check.
        for (i in wire.indices) {
            val bad = wire.copyOf().also { it[i] = (it[i].toInt() xor 1).toByte() }
            assertNull("byte $i", codec.decode(bad))
        }
        assertNull(GroupCodec("another-group", iterations = 1000).decode(wire))
        // 23 bytes, shorter than SIZE, so the decoder rejects it by length.
        assertNull(codec.decode(wire.copyOf(23)))
        // The code is trimmed, so spaces around it give the same keys.
        assertNotNull(GroupCodec("  kyiv-group-42 ", iterations = 1000).decode(wire))
        // The strength check applies to the trimmed code, so padding does not make a short code
        // acceptable.
        assertFalse(GroupCodec.codeStrongEnough("  short  "))
    }

    @Test
    fun peerFilterDropsRepeatsStaleAndTooFrequentUse() {
        val f = PeerFilter()
        fun msg(utcS: Long, nonce: Long, gnss: Boolean = true) = GroupCodec.Msg(LatLon(50.0, 30.0), 10.0, gnss, utcS, nonce)
        // Message time 100 s against a local UTC of 102 000 ms gives an age of 2 000 ms.
        val first = f.check("a", msg(100, 1), nowUtcMs = 102_000, nowMs = 0)
        assertEquals(2_000L, first.use!!.ageMs)
        // Same nonce again: neither shown nor used.
        assertEquals(PeerFilter.Verdict(false, null), f.check("a", msg(100, 1), 102_000, 100))
        // A sender time older than one already accepted (80 s after 100 s) is dropped.
        assertEquals(PeerFilter.Verdict(false, null), f.check("a", msg(80, 2), 102_000, 200))
        // A sender time of 110 s, ahead of the local 102 s, is dropped.
        assertEquals(PeerFilter.Verdict(false, null), f.check("a", msg(110, 3), 102_000, 300))
        // Shown but not used: within the 5 s interval, or not GNSS-backed.
        assertEquals(PeerFilter.Verdict(true, null), f.check("a", msg(101, 4), 102_000, 1_000))
        assertEquals(PeerFilter.Verdict(true, null), f.check("b", msg(101, 5, gnss = false), 102_000, 1_000))
        // At nowMs 5 000, five seconds after peer a's first use at 0, offer yields a usable fix
        // again.
        assertNotNull(f.offer("a", msg(106, 6), 107_000, 5_000))
    }
}
