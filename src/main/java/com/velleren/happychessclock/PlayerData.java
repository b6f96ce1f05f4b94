/*
 * Holds one player's clock state: remaining time, per-move bonus, move count and status flags. The
 * remaining time and the bonus are Time objects changed in place by the tick methods and the
 * _NoCarry digit editors. setRemainingTime and setBonus store copies, but the getters return the
 * live objects, so edits made through a getter's result change this player's clock.
 * decrementSeconds notifies every registered TimeExpiredListener when the time reads 0:00:00, so
 * listeners must be added before ticking starts.
 */
package com.velleren.happychessclock;

import java.util.ArrayList;

public class PlayerData {
    /**
     * Notified in insertion order by decrementSeconds. Duplicates are not filtered, so adding the
     * same listener twice notifies it twice.
     */
    private ArrayList<TimeExpiredListener> listeners = new ArrayList<>();
    private String name;
    private boolean isWhite;
    private int movesTaken;
    private Time remainingTime;
    private Time bonus;
    private boolean outOfTime;
    private boolean delayExpired;
    private Time timeAtMoveStart;
    private long remainingPostDelayAtMoveStart;

    public PlayerData(String name) {
        this.name = name;
        this.isWhite = false;
        this.movesTaken = 0;
        this.remainingTime = new Time();
        this.bonus = new Time();
        this.outOfTime = false;
        this.delayExpired = false;
        this.timeAtMoveStart = new Time();
        this.remainingPostDelayAtMoveStart = 0;
    }

    public String getName() { return name; }

    public void setName(String name) { this.name = name; }

    public boolean getIsWhite() { return isWhite; }

    public void setIsWhite(boolean white) { isWhite = white; }

    public int getMovesTaken() { return movesTaken; }

    public void setMovesTaken(int movesTaken) { this.movesTaken = movesTaken; }

    public Time getRemainingTime() { return remainingTime; }

    /**
     * Copies the argument, so later changes to the caller's Time do not affect this player.
     */
    public void setRemainingTime(Time remainingTime) { this.remainingTime = new Time(remainingTime); }

    public Time getBonus() { return bonus; }

    public void setBonus(Time bonus) { this.bonus = new Time(bonus); }

    public boolean isOutOfTime() { return outOfTime; }

    public void setOutOfTime(boolean outOfTime) { this.outOfTime = outOfTime; }

    public boolean isDelayExpired() { return delayExpired; }

    public void setDelayExpired(boolean delayExpired) { this.delayExpired = delayExpired; }

    public Time getTimeAtMoveStart() { return timeAtMoveStart; }

    /**
     * Stores the passed object itself, unlike setRemainingTime and setBonus, so the caller and
     * this player share it.
     */
    public void setTimeAtMoveStart(Time timeAtMoveStart) { this.timeAtMoveStart = timeAtMoveStart; }

    public long getRemainingPostDelayAtMoveStart() { return remainingPostDelayAtMoveStart; }

    public void setRemainingPostDelayAtMoveStart(long remainingPostDelayAtMoveStart) { this.remainingPostDelayAtMoveStart = remainingPostDelayAtMoveStart; }

    public void addTimeExpiredListener(TimeExpiredListener listener) {
        listeners.add(listener);
    }

    /**
     * Goes through Time.addTime, which caps at 9:59:59. For example, 9:59:50 plus a 0:00:30 bonus
     * carries into 10 hours and is clamped to 9:59:59.
     */
    public void applyBonus() {
        remainingTime.addTime(bonus);
    }

    /**
     * Unpadded hours followed by two-digit minutes and seconds with no separators, so 1:05:07
     * gives "10507".
     */
    public String getTimeString() {
        return remainingTime.getHours() + String.format("%02d", remainingTime.getMinutes())
                + String.format("%02d", remainingTime.getSeconds());
    }

    /**
     * Only the bonus seconds are shown, as two digits; a 0:01:05 bonus shows "05".
     */
    public String getBonusString() {
        return String.format("%02d", bonus.getSeconds());
    }

    public void incrementMovesTaken() {
        movesTaken++;
    }

    public void incrementSeconds() {
        remainingTime.incrementSeconds();
    }

    /**
     * Listeners fire only when the result reads exactly 0:00:00, so each tick that lands on zero
     * notifies every listener once.
     */
    public void decrementSeconds() {
        remainingTime.decrementSeconds();
        if (remainingTime.getSeconds() == 0
                && remainingTime.getMinutes() == 0
                && remainingTime.getHours() == 0) {
            for (TimeExpiredListener listener: listeners) {
                listener.playerTimeExpired(this);
            }
        }
    }

    /**
     * The hour digit cycles 0 to 9: 9 wraps to 0, and minutes and seconds are untouched.
     */
    public void incrementHours_NoCarry() {
        int hours = remainingTime.getHours();
        hours++;
        if (hours <= 9) {
            remainingTime.setHours(hours);
        } else {
            remainingTime.setHours(0);
        }
    }

    public void decrementHours_NoCarry() {
        int hours = remainingTime.getHours();
        hours--;
        if (hours >= 0) {
            remainingTime.setHours(hours);
        } else {
            remainingTime.setHours(9);
        }
    }

    /**
     * With overTenMultiple, the tens digit steps by ten and wraps past 59, so 55 becomes 5.
     * Otherwise only the ones digit cycles within its decade without carrying, so 39 becomes 30.
     */
    public void incrementMinutes_NoCarry(boolean overTenMultiple) {
        int minutes = remainingTime.getMinutes();

        if (overTenMultiple) {
            minutes += 10;
            if (minutes > 59) {
                minutes -= 60;
            }
        } else {
            minutes++;
            if (minutes % 10 == 0) {
                minutes -= 10;
            }
        }
        remainingTime.setMinutes(minutes);
    }

    /**
     * Mirror of the increment. With tens, 5 becomes 55. With ones, a value ending in 0 jumps to 9
     * in the same decade, so 30 becomes 39.
     */
    public void decrementMinutes_NoCarry(boolean overTenMultiple) {
        int minutes = remainingTime.getMinutes();

        if (overTenMultiple) {
            minutes -= 10;
            if (minutes < 0) {
                minutes += 60;
            }
        } else {
            if (minutes % 10 == 0) {
                minutes += 9;
            } else {
                minutes--;
            }
        }
        remainingTime.setMinutes(minutes);
    }

    /**
     * Same digit rules as the minutes editor, applied to remaining seconds.
     */
    public void incrementSeconds_NoCarry(boolean overTenMultiple) {
        int seconds = remainingTime.getSeconds();

        if (overTenMultiple) {
            seconds += 10;
            if (seconds > 59) {
                seconds -= 60;
            }
        } else {
            seconds++;
            if (seconds % 10 == 0) {
                seconds -= 10;
            }
        }
        remainingTime.setSeconds(seconds);
    }

    /**
     * Same digit rules as decrementMinutes_NoCarry: 0 becomes 9 with ones, and 0 becomes 50 with
     * tens.
     */
    public void decrementSeconds_NoCarry(boolean overTenMultiple) {
        int seconds = remainingTime.getSeconds();

        if (overTenMultiple) {
            seconds -= 10;
            if (seconds < 0) {
                seconds += 60;
            }
        } else {
            if (seconds % 10 == 0) {
                seconds += 9;
            } else {
                seconds--;
            }
        }
        remainingTime.setSeconds(seconds);
    }

    /**
     * Edits only the bonus seconds field with the same digit rules, so bonus minutes and hours
     * never change here.
     */
    public void incrementBonus_NoCarry(boolean overTenMultiple) {
        int seconds = bonus.getSeconds();

        if (overTenMultiple) {
            seconds += 10;
            if (seconds > 59) {
                seconds -= 60;
            }
        } else {
            seconds++;
            if (seconds % 10 == 0) {
                seconds -= 10;
            }
        }
        bonus.setSeconds(seconds);
    }
    /**
     * Mirror of incrementBonus_NoCarry on the bonus seconds only.
     */
    public void decrementBonus_NoCarry(boolean overTenMultiple) {
        int seconds = bonus.getSeconds();

        if (overTenMultiple) {
            seconds -= 10;
            if (seconds < 0) {
                seconds += 60;
            }
        } else {
            if (seconds % 10 == 0) {
                seconds += 9;
            } else {
                seconds--;
            }
        }
        bonus.setSeconds(seconds);
    }
}
