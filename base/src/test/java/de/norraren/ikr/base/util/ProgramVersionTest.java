package de.norraren.ikr.base.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/**
 * The Updater offers an update iff the server's version is newer than the running one; DIANA's
 * Upgrader orders program-directory versions the same way.
 */
class ProgramVersionTest {

    @Test
    void parsesVersionsAndRejectsOtherText() {
        assertEquals("12.1.3", ProgramVersion.valueOf(" 12.1.3 ").toString());
        assertEquals(ProgramVersion.valueOf(8, 2), ProgramVersion.valueOf(ProgramVersion.valueOf(8, 2).toString()));
        for (String text : new String[] { null, "", "12.", ".1", "1..2", "v12.1", "12.1-beta", "1.a" }) {
            assertNull(ProgramVersion.valueOf(text), text);
        }
    }

    @Test
    void ordersNumberByNumber() {
        ProgramVersion v12_9 = ProgramVersion.valueOf("12.9");
        ProgramVersion v12_10 = ProgramVersion.valueOf("12.10");
        assertTrue(v12_10.isNewerThan(v12_9));
        assertTrue(v12_9.isOlderThan(v12_10));
        assertFalse(v12_9.isNewerThan(v12_10));
        assertTrue(ProgramVersion.valueOf("2.0.1").isNewerThan(ProgramVersion.valueOf("2.0")));
        assertTrue(ProgramVersion.valueOf("10.0").isNewerThan(ProgramVersion.valueOf("9.99.99")));

        // Same version written with a trailing zero: no update offered, and equal for the Upgrader.
        ProgramVersion v12_0 = ProgramVersion.valueOf("12.0.0");
        assertFalse(ProgramVersion.valueOf(12, 0).isNewerThan(v12_0));
        assertFalse(ProgramVersion.valueOf(12, 0).isOlderThan(v12_0));
        assertEquals(ProgramVersion.valueOf(12, 0), v12_0);
        assertEquals(ProgramVersion.valueOf(12, 0).hashCode(), v12_0.hashCode());
    }

}
