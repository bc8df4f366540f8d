package ua.zalneria.core.vision

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class SignVoterTest {
    @Test
    fun aWordSeenInTwoFramesIsConfirmedOnce() {
        val v = SignVoter()
        assertNull(v.offer(0, "вул. Хрещатик 22"))
        assertEquals("хрещатик", v.offer(1_000, "ХРЕЩАТИК"))
        assertNull(v.offer(2_000, "Хрещатик"))
        // After 20 s the word is emitted again, once another frame confirms it.
        assertNull(v.offer(22_000, "Хрещатик"))
        assertEquals("хрещатик", v.offer(23_000, "Хрещатик"))
    }

    @Test
    fun misreadsWithinOneEditAndLatinLookalikesConfirmButOldFramesDoNot() {
        val v = SignVoter()
        v.offer(0, "Саксаганського")
        // Latin 'C', 'a', 'o' read as Cyrillic, and one letter dropped.
        assertEquals("саксаганськго", v.offer(2_000, "Caксaганськгo"))
        assertNull(v.offer(10_000, "Лук'янівська"))
        assertNull(v.offer(16_500, "Лук’янівська"))
        // Short words match only exactly.
        v.offer(20_000, "Липи")
        assertNull(v.offer(21_000, "Лепи"))
    }
}
