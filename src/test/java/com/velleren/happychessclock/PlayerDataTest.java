/*
 * Checks PlayerData directly, without the activity: when expiry listeners fire, how the digit
 * editors wrap on the remaining time, and how bonus editing and applying work.
 */
package com.velleren.happychessclock;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

public class PlayerDataTest {

    @Test
    public void listenersFireOnlyWhenADecrementLandsOnZero() {
        PlayerData player = new PlayerData("player1");
        List<PlayerData> expired = new ArrayList<>();
        // expired::add records the player passed to each listener call.
        player.addTimeExpiredListener(expired::add);
        player.setRemainingTime(new Time(0, 0, 2));
        // Firing is tied to the step that lands on zero. Going from 2 to 1 fires nothing, 1 to 0
        // fires once, and dropping below zero then incrementing back fires nothing more.
        player.decrementSeconds();
        assertEquals(0, expired.size());
        player.decrementSeconds();
        assertEquals(1, expired.size());
        assertEquals(player, expired.get(0));
        player.decrementSeconds();
        player.incrementSeconds();
        assertEquals(1, expired.size());
    }

    @Test
    public void liveDigitEditorsWrapWithoutCarry() {
        PlayerData player = new PlayerData("player2");
        player.setRemainingTime(new Time(9, 59, 55));
        // From 9:59:55, hours 9 wraps to 0, minute ones 9 wraps to 0 (50), and second tens 5 wraps
        // to 0 (05), giving 0:50:05. getTimeString has no separators.
        player.incrementHours_NoCarry();
        player.incrementMinutes_NoCarry(false);
        player.incrementSeconds_NoCarry(true);
        assertEquals("05005", player.getTimeString());
        player.setRemainingTime(new Time());
        // From zero, every digit wraps downward: hours to 9, minute tens to 50, second ones to 9.
        player.decrementHours_NoCarry();
        player.decrementMinutes_NoCarry(true);
        player.decrementSeconds_NoCarry(false);
        assertEquals("95009", player.getTimeString());
    }

    @Test
    public void bonusEditorsChangeOnlyTheBonusSeconds() {
        PlayerData player = new PlayerData("player1");
        player.setBonus(new Time(0, 1, 50));
        // Only the bonus seconds change: tens 5 wraps to 0, ones 0 wraps down to 9, then ones goes
        // back to 0 and tens down to 5. The bonus minute stays 1, and applyBonus on a new player
        // yields exactly 0:01:50.
        player.incrementBonus_NoCarry(true);
        assertEquals("00", player.getBonusString());
        player.decrementBonus_NoCarry(false);
        assertEquals("09", player.getBonusString());
        player.incrementBonus_NoCarry(false);
        player.decrementBonus_NoCarry(true);
        assertEquals("50", player.getBonusString());
        assertEquals(1, player.getBonus().getMinutes());
        player.applyBonus();
        assertEquals("00150", player.getTimeString());
    }
}
