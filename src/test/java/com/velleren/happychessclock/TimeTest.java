/*
 * Pins down Time arithmetic: addition carries up to a cap of 9:59:59, subtraction borrows with no
 * floor, and the _NoCarry editors wrap one digit without touching the others. toString gives the
 * five digits hours, minutes, seconds without separators.
 */
package com.velleren.happychessclock;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class TimeTest {

    @Test
    public void addCarriesSecondsIntoMinutesAndMinutesIntoHours() {
        Time time = new Time(0, 59, 30);
        // 30 + 45 s = 75 s, which leaves 15 s and carries 1 into 59 minutes, which in turn carries
        // into hours: 1:00:15.
        time.addTime(new Time(0, 0, 45));
        assertEquals("10015", time.toString());
        time.incrementSeconds();
        assertEquals("10016", time.toString());
    }

    @Test
    public void addCapsEveryFieldAtNineFiftyNineFiftyNine() {
        Time time = new Time(9, 30, 0);
        // 30 + 45 minutes would carry to 10:15:00, past the single hour digit, so every field is
        // capped instead.
        time.addTime(new Time(0, 45, 0));
        assertEquals("95959", time.toString());
    }

    @Test
    public void subtractBorrowsAndHasNoLowerBound() {
        Time time = new Time(1, 0, 0);
        // Subtracting 1 s from 1:00:00 borrows through both fields to 0:59:59.
        time.subtractTime(new Time(0, 0, 1));
        assertEquals("05959", time.toString());
        Time zero = new Time();
        // Below zero the borrow reaches the hours, giving -1:59:59 rather than stopping.
        zero.decrementSeconds();
        assertEquals(-1, zero.getHours());
        assertEquals(59, zero.getMinutes());
        assertEquals(59, zero.getSeconds());
    }

    @Test
    public void hourDigitWrapsBetweenNineAndZero() {
        Time time = new Time(9, 0, 0);
        time.incrementHours_NoCarry();
        assertEquals(0, time.getHours());
        time.decrementHours_NoCarry();
        assertEquals(9, time.getHours());
    }

    @Test
    public void minuteDigitsWrapTensModuloSixtyAndOnesWithinTheirTen() {
        Time time = new Time(0, 55, 0);
        // Tens 5 + 1 wraps to 0 and leaves the ones at 5. Below, ones 9 + 1 wraps to 0 within the
        // forties, and hours stay untouched.
        time.incrementMinutes_NoCarry(true);
        assertEquals(5, time.getMinutes());
        time.decrementMinutes_NoCarry(true);
        assertEquals(55, time.getMinutes());
        time = new Time(0, 49, 0);
        time.incrementMinutes_NoCarry(false);
        assertEquals(40, time.getMinutes());
        time.decrementMinutes_NoCarry(false);
        assertEquals(49, time.getMinutes());
        assertEquals(0, time.getHours());
    }

    @Test
    public void secondDigitsWrapTensModuloSixtyAndOnesWithinTheirTen() {
        Time time = new Time(0, 0, 52);
        // Seconds follow the same rules: tens wraps modulo sixty from 52 to 2, ones wraps from 0
        // down to 9 within the thirties, and minutes stay untouched.
        time.incrementSeconds_NoCarry(true);
        assertEquals(2, time.getSeconds());
        time.decrementSeconds_NoCarry(true);
        assertEquals(52, time.getSeconds());
        time = new Time(0, 0, 30);
        time.decrementSeconds_NoCarry(false);
        assertEquals(39, time.getSeconds());
        time.incrementSeconds_NoCarry(false);
        assertEquals(30, time.getSeconds());
        assertEquals(0, time.getMinutes());
    }
}
