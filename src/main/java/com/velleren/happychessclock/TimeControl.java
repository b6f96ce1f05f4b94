/*
 * Holds the mode plus a base Time and a bonus Time for each player, selected by the key "player1"
 * versus anything else. Both constructors copy every Time they receive. The getters return the
 * stored objects and the setters store the argument itself, so Times passed in or read out through
 * them stay shared with the caller. A null key throws NullPointerException from equals.
 */
package com.velleren.happychessclock;

/** モードと各プレイヤーの持ち時間・ボーナス時間を保持するオブジェクト **/
public class TimeControl {
    private Mode mode;
    private Time baseTime_Player1;
    private Time baseTime_Player2;
    private Time bonusTime_Player1;
    private Time bonusTime_Player2;

    public TimeControl(Mode mode, Time baseTime_Player1, Time baseTime_Player2, Time bonusTime_Player1, Time bonusTime_Player2) {
        this.mode = mode;
        this.baseTime_Player1 = new Time(baseTime_Player1);
        this.baseTime_Player2 = new Time(baseTime_Player2);
        this.bonusTime_Player1 = new Time(bonusTime_Player1);
        this.bonusTime_Player2 = new Time(bonusTime_Player2);
    }

    /**
     * Builds separate Time copies, so later edits to the original's Times do not reach this one.
     */
    public TimeControl(TimeControl original) {
        this.mode = original.getMode();
        this.baseTime_Player1 = new Time(original.getBaseTime("player1"));
        this.baseTime_Player2 = new Time(original.getBaseTime("player2"));
        this.bonusTime_Player1 = new Time(original.getBonusTime("player1"));
        this.bonusTime_Player2 = new Time(original.getBonusTime("player2"));
    }

    public Mode getMode() {
        return mode;
    }

    public void setMode(Mode mode) {
        this.mode = mode;
    }

    /**
     * Any key other than exactly "player1", such as "Player1", selects player 2.
     */
    public Time getBaseTime(String player) {
        if (player.equals("player1")) {
            return baseTime_Player1;
        } else {
            return baseTime_Player2;
        }
    }

    /**
     * Keeps the passed object without copying, unlike the constructors.
     */
    public void setBaseTime(String player, Time baseTime) {
        if (player.equals("player1")) {
            this.baseTime_Player1 = baseTime;
        } else {
            this.baseTime_Player2 = baseTime;
        }
    }

    public Time getBonusTime(String player) {
        if (player.equals("player1")) {
            return bonusTime_Player1;
        } else {
            return bonusTime_Player2;
        }
    }

    public void setBonusTime(String player, Time bonusTime) {
        if (player.equals("player1")) {
            this.bonusTime_Player1 = bonusTime;
        } else {
            this.bonusTime_Player2 = bonusTime;
        }
    }
}
