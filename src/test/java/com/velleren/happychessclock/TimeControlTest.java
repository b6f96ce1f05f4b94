/*
 * Checks that TimeControl keeps its own Time objects. The constructor holds the base as it was
 * when passed, and the copy constructor separates times and mode from the source.
 */
package com.velleren.happychessclock;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class TimeControlTest {

    @Test
    public void copiesAreIndependentOfTheirSources() {
        Time base = new Time(0, 10, 0);
        TimeControl original = new TimeControl(Mode.Fischer, base, base, new Time(0, 0, 5), new Time(0, 0, 5));
        // Changing base after construction leaves both players' base at 0:10:00, although one Time
        // was passed for both.
        base.incrementHours_NoCarry();
        assertEquals("01000", original.getBaseTime("player1").toString());
        assertEquals("01000", original.getBaseTime("player2").toString());

        TimeControl copy = new TimeControl(original);
        // Minute tens 1 to 2 and bonus 5 to 6 change the copy only.
        copy.getBaseTime("player1").incrementMinutes_NoCarry(true);
        copy.getBonusTime("player2").incrementSeconds_NoCarry(false);
        copy.setMode(Mode.Delay);
        assertEquals("01000", original.getBaseTime("player1").toString());
        assertEquals(5, original.getBonusTime("player2").getSeconds());
        assertEquals(Mode.Fischer, original.getMode());
        assertEquals("02000", copy.getBaseTime("player1").toString());
        assertEquals(6, copy.getBonusTime("player2").getSeconds());
    }
}
