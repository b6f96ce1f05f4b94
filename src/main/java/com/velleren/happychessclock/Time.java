/*
 * Holds hours, minutes and seconds as three mutable ints, with no checks in the constructors or
 * setters. addTime and subtractTime combine the fields with one carry or borrow per field. addTime
 * caps the result at 9:59:59, while subtractTime has no floor. The one-second steps route through
 * these two methods. The _NoCarry methods change a single digit, wrapping within its range without
 * touching neighbouring fields.
 */
package com.velleren.happychessclock;

/** 持ち時間を保持するオブジェクト **/
public class Time {

    private int hours;
    private int minutes;
    private int seconds;

    public Time() {

        this.hours = 0;
        this.minutes = 0;
        this.seconds = 0;
    }

    public Time(int hours, int minutes, int seconds) {

        this.hours = hours;
        this.minutes = minutes;
        this.seconds = seconds;
    }

    public Time(Time time) {
        this.hours = time.getHours();
        this.minutes = time.getMinutes();
        this.seconds = time.getSeconds();
    }

    public int getHours() {
        return hours;
    }

    public void setHours(int hours) {
        this.hours = hours;
    }

    public int getMinutes() {
        return minutes;
    }

    public void setMinutes(int minutes) {
        this.minutes = minutes;
    }

    public int getSeconds() {
        return seconds;
    }

    public void setSeconds(int seconds) {
        this.seconds = seconds;
    }

    /** 持ち時間を加える（上限は9:59:59） **/
    public void addTime(Time timeToAdd) {
        int durationSec = timeToAdd.getSeconds();
        int durationMin = timeToAdd.getMinutes();
        int durationHr = timeToAdd.getHours();

        // Only one carry per field, so this assumes both operands keep seconds and minutes below
        // 60. For example, 0:00:50 plus 0:00:20 gives 70 seconds, which becomes 10 seconds plus
        // one carried minute, for 0:01:10.
        int sec = seconds + durationSec;
        int min = minutes;
        int hr = hours;

        if (sec > 59) {
            durationMin++;
            sec %= 60;
        }
        min += durationMin;
        if (min > 59) {
            durationHr++;
            min %= 60;
        }
        hr += durationHr;
        // Any hour overflow replaces all three fields with the cap, so 9:30:00 plus 1:00:00 gives
        // 9:59:59.
        if (hr > 9) {
            sec = 59;
            min = 59;
            hr = 9;
        }

        hours = hr;
        minutes = min;
        seconds = sec;
    }

    /** 持ち時間を引く **/
    public void subtractTime(Time timeToSubtract) {
        int durationSec = timeToSubtract.getSeconds();
        int durationMin = timeToSubtract.getMinutes();
        int durationHr = timeToSubtract.getHours();

        // There is no lower bound: 0:00:00 minus 0:00:01 borrows through every field and gives
        // -1:59:59.
        int sec = seconds - durationSec;
        int min = minutes;
        int hr = hours;

        if (sec < 0) {
            sec += 60;
            durationMin++;
        }


        min -= durationMin;
        if (min < 0) {
            min += 60;
            durationHr++;
        }


        hr -= durationHr;

        hours = hr;
        minutes = min;
        seconds = sec;
    }

    /**
     * Each call allocates a one-second Time and uses addTime, so 9:59:59 stays at 9:59:59.
     */
    public void incrementSeconds() {
        addTime(new Time(0, 0, 1));
    }

    public void decrementSeconds() {
        subtractTime(new Time(0, 0, 1));
    }

    /**
     * Same format as PlayerData.getTimeString, so 1:05:07 gives "10507".
     */
    @Override
    public String toString() {
        return hours + String.format("%02d", minutes)
                + String.format("%02d", seconds);
    }

    /**
     * The hour digit cycles 0 to 9, and minutes and seconds are not touched.
     */
    public void incrementHours_NoCarry() {
        int current = hours;
        current++;
        if (current <= 9) {
            hours = current;
        } else {
            hours = 0;
        }
    }

    public void decrementHours_NoCarry() {
        int current = hours;
        current--;
        if (current >= 0) {
            hours = current;
        } else {
            hours = 9;
        }
    }

    /**
     * Tens steps wrap past 59, so 55 becomes 5. Ones steps stay in the decade, so 39 becomes 30.
     */
    public void incrementMinutes_NoCarry(boolean overTenMultiple) {
        int current = minutes;

        if (overTenMultiple) {
            current += 10;
            if (current > 59) {
                current -= 60;
            }
        } else {
            current++;
            if (current % 10 == 0) {
                current -= 10;
            }
        }
        minutes = current;
    }

    public void decrementMinutes_NoCarry(boolean overTenMultiple) {
        int current = minutes;

        if (overTenMultiple) {
            current -= 10;
            if (current < 0) {
                current += 60;
            }
        } else {
            if (current % 10 == 0) {
                current += 9;
            } else {
                current--;
            }
        }
        minutes = current;
    }

    public void incrementSeconds_NoCarry(boolean overTenMultiple) {
        int current = seconds;

        if (overTenMultiple) {
            current += 10;
            if (current > 59) {
                current -= 60;
            }
        } else {
            current++;
            if (current % 10 == 0) {
                current -= 10;
            }
        }
        seconds = current;
    }

    /**
     * With ones, 0 becomes 9. With tens, 0 becomes 50.
     */
    public void decrementSeconds_NoCarry(boolean overTenMultiple) {
        int current = seconds;

        if (overTenMultiple) {
            current -= 10;
            if (current < 0) {
                current += 60;
            }
        } else {
            if (current % 10 == 0) {
                current += 9;
            } else {
                current--;
            }
        }
        seconds = current;
    }

}
