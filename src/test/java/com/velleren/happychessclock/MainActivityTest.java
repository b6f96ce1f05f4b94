/*
 * Runs the chess clock screen under Robolectric, where the activity's timed work happens only as
 * idle advances the main looper's virtual clock. Helpers tap views by id and read back what a
 * player would see: clock texts, drawable resource ids, the keep-screen-on flag and the alarm
 * player's state. setPeriods and setPeriod replay the set-mode sequence digit by digit, so the
 * period count has to be entered before the periods themselves. setUp launches a fresh activity
 * for each test, and launch can be called again mid-test to check what a restart brings back.
 */
package com.velleren.happychessclock;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Typeface;
import android.media.MediaPlayer;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

/** Drives MainActivity as a person does: taps, time on the main looper, the screen read back. */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.velleren.happychessclock")
public class MainActivityTest {

    /**
     * Each button has one role in play and another in set mode, and the constant names both; for
     * example, SET_MINUS enters set mode and lowers the current digit once inside it.
     */
    private static final int RESET_PREV = R.id.button_PrevReset;
    private static final int SET_MINUS = R.id.button_MinusSet;
    private static final int PLAY_CHECK = R.id.button_PlayPause;
    private static final int MUTE_PLUS = R.id.button_PlusMute;
    private static final int FREEZE_NEXT = R.id.button_NextFreeze;
    private static final int PLAYER1 = R.id.layout_Player1;
    private static final int PLAYER2 = R.id.layout_Player2;
    /**
     * The number of MUTE_PLUS taps from the first bonus mode to reach each mode, passed as
     * setPeriod's modeSteps; zero taps leaves Fischer selected.
     */
    private static final int FISCHER = 0, DELAY = 1, US_DELAY = 2;

    /**
     * Replaced by launch and by the lifecycle test, so every helper reads the instance under test
     * at that moment.
     */
    private MainActivity activity;

    @Before
    public void setUp() {
        // Choreographer callbacks get no extra frame delay, so the idle durations below count only
        // the clock's own timing.
        ShadowChoreographer.setFrameDelay(Duration.ZERO);
        // Gives every media source an empty MediaInfo so the shadow MediaPlayer behind the alarm
        // can be prepared and started without a real sound file; alarmPlaying depends on this.
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo());
        launch();
    }

    private void launch() {
        // setup takes the activity through create, start and resume, so its views exist before the
        // first tap.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private void tap(int id) {
        View view = activity.findViewById(id);
        // performClick calls the click listener even on a disabled view, so this assertion is what
        // makes a tap fail the way it would for a real finger.
        assertTrue("button is enabled", view.isEnabled());
        view.performClick();
    }

    /**
     * Zero times taps nothing, which setPeriod relies on for zero digits.
     */
    private void tap(int id, int times) {
        for (int i = 0; i < times; i++) {
            tap(id);
        }
    }

    private void idle(long millis) {
        // Runs every main-looper task due within the next millis of virtual time; the clocks only
        // tick here.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private String clocks() {
        // Gives "player1 | player2", the shape every clocks() assertion compares against.
        return text(R.id.textView_Player1_Clock) + " | " + text(R.id.textView_Player2_Clock);
    }

    private int image(int id) {
        // The shadow reports the resource the drawable was created from, so assertions can compare
        // against R.drawable constants.
        return shadowOf(((ImageView) activity.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    private boolean screenKeptOn() {
        // pauseKeepsThePartOfTheSecondAlreadyRun expects this set while a clock runs and cleared
        // on pause.
        return (activity.getWindow().getAttributes().flags
                & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0;
    }

    private boolean alarmPlaying() {
        // Reads the private mpAlarm field by reflection; null means no alarm player exists yet and
        // counts as not playing.
        MediaPlayer player = ReflectionHelpers.getField(activity, "mpAlarm");
        return player != null && shadowOf(player).getState() == ShadowMediaPlayer.State.STARTED;
    }

    /** Enters set mode and confirms the period count. */
    private void setPeriods(int count) {
        // Opens set mode on the period count field, which starts at one.
        tap(SET_MINUS);
        // From one, count - 1 plus taps reach the count; for example, setPeriods(3) taps plus
        // twice.
        tap(MUTE_PLUS, count - 1);
        tap(PLAY_CHECK);
    }

    /** Sets the current period from its first digit: both players' time, bonus and bonus mode. */
    private void setPeriod(int hours, int minutes, int seconds, int bonus, int modeSteps) {
        // Splits the time into the five digits in edit order: hours, minute tens, minute ones,
        // second tens, second ones. For example, 0:01:30 gives {0, 0, 1, 3, 0}.
        int[] digits = {hours, minutes / 10, minutes % 10, seconds / 10, seconds % 10};
        for (int i = 0; i < digits.length; i++) {
            // Assumes each digit starts at zero, as it does after a fresh launch, so the value
            // alone is the tap count.
            tap(MUTE_PLUS, digits[i]);
            // There is no next tap after the last digit, because the check below confirms the time
            // instead.
            if (i < digits.length - 1) {
                tap(FREEZE_NEXT);
            }
        }
        tap(PLAY_CHECK);
        // Zero time means count up, and the helper expects set mode to ask for no bonus, so the
        // period ends here.
        if (hours + minutes + seconds == 0) {
            return;
        }
        // The bonus has two digits, tens then ones; for example, 10 gives one tap, next, then no
        // taps.
        tap(MUTE_PLUS, bonus / 10);
        tap(FREEZE_NEXT);
        tap(MUTE_PLUS, bonus % 10);
        tap(PLAY_CHECK);
        // A zero bonus means sudden death with no mode to pick, so no mode step follows.
        if (bonus == 0) {
            return;
        }
        // modeSteps plus taps move from Fischer through DELAY to US_DELAY before confirming.
        tap(MUTE_PLUS, modeSteps);
        tap(PLAY_CHECK);
    }

    private void setOnePeriod(int minutes, int seconds, int bonus, int modeSteps) {
        // One period with zero hours covers most tests, since their times fit under an hour.
        setPeriods(1);
        setPeriod(0, minutes, seconds, bonus, modeSteps);
    }

    @Test
    public void launchShowsOneCountUpPeriodAtZero() {
        // Default settings: one period of zero time, counting up, with player1 on white.
        assertEquals("0:00:00 | 0:00:00", clocks());
        assertEquals("mv. 000", text(R.id.textView_Player1_Move));
        assertEquals("mv. 000", text(R.id.textView_Player2_Move));
        assertEquals("1/1", text(R.id.textView_Period));
        assertEquals("Count up", text(R.id.textView_Player1_Mode));
        assertEquals(R.drawable.icon_color_white, image(R.id.imageView_Player1_Color));
        // Both clocks share one custom typeface instance rather than the platform default.
        Typeface font = ((TextView) activity.findViewById(R.id.textView_Player1_Clock)).getTypeface();
        assertNotEquals(Typeface.DEFAULT, font);
        assertSame(font, ((TextView) activity.findViewById(R.id.textView_Player2_Clock)).getTypeface());
    }

    @Test
    public void tapOnTurnBeforeStartHandsFirstMoveToOtherPlayer() {
        // Before the start, only the player on turn can change anything. player2's tap leaves the
        // colours alone; player1's tap swaps them, so after play it is player2's clock that
        // counts.
        tap(PLAYER2);
        assertEquals(R.drawable.icon_color_white, image(R.id.imageView_Player1_Color));
        tap(PLAYER1);
        assertEquals(R.drawable.icon_color_black, image(R.id.imageView_Player1_Color));
        assertEquals(R.drawable.icon_color_white, image(R.id.imageView_Player2_Color));
        tap(PLAY_CHECK);
        idle(1000);
        assertEquals("0:00:00 | 0:00:01", clocks());
    }

    @Test
    public void pauseKeepsThePartOfTheSecondAlreadyRun() {
        tap(PLAY_CHECK);
        assertTrue(screenKeptOn());
        // The 1.5 s run shows 0:00:01, and pausing then keeps the spare 500 ms: after resuming,
        // 499 ms leave the display at 1 and the next millisecond ticks it to 2.
        idle(1500);
        tap(PLAY_CHECK);
        assertFalse(screenKeptOn());
        assertEquals(R.drawable.ic_play, image(PLAY_CHECK));
        idle(5000);
        assertEquals("0:00:01 | 0:00:00", clocks());
        tap(PLAY_CHECK);
        idle(499);
        assertEquals("0:00:01 | 0:00:00", clocks());
        idle(1);
        assertEquals("0:00:02 | 0:00:00", clocks());
    }

    @Test
    public void closingTheScreenStopsItsRunningClock() {
        // Builds its own controller so the lifecycle can be driven all the way to destroy; 3 s
        // more of looper time after that must not move the 1 s shown.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        tap(PLAY_CHECK);
        idle(1000);
        controller.pause().stop().destroy();
        idle(3000);
        assertEquals("0:00:01 | 0:00:00", clocks());
    }

    @Test
    public void tapOnOwnClockCountsMoveAndStartsOtherClock() {
        tap(PLAY_CHECK);
        idle(1000);
        // The first tap ends player1's move and starts player2. The second tap lands on a clock
        // that is no longer running and counts nothing, so the move counts stay 1 and 0.
        tap(PLAYER1);
        tap(PLAYER1);
        assertEquals("mv. 001", text(R.id.textView_Player1_Move));
        assertEquals("mv. 000", text(R.id.textView_Player2_Move));
        idle(2000);
        assertEquals("0:00:01 | 0:00:02", clocks());
    }

    @Test
    public void countUpCarriesIntoMinutes() {
        tap(PLAY_CHECK);
        // 61 s of count up shows as one minute and one second.
        idle(61000);
        assertEquals("0:01:01 | 0:00:00", clocks());
    }

    @Test
    public void suddenDeathCountsDown() {
        // 5 s with no bonus is sudden death, and a 3 s run leaves 2.
        setOnePeriod(0, 5, 0, 0);
        assertEquals("Sudden death", text(R.id.textView_Player1_Mode));
        tap(PLAY_CHECK);
        idle(3000);
        assertEquals("0:00:02 | 0:00:05", clocks());
    }

    @Test
    public void fischerAddsBonusUpFrontAndAfterEachMove() {
        // Fischer adds 5 s at setup, showing 1:05. After 2 s and a move, 65 - 2 + 5 = 68 s, shown
        // as 1:08.
        setOnePeriod(1, 0, 5, FISCHER);
        assertEquals("Fischer", text(R.id.textView_Player1_Mode));
        assertEquals("0:01:05 | 0:01:05", clocks());
        tap(PLAY_CHECK);
        idle(2000);
        tap(PLAYER1);
        assertEquals("0:01:08 | 0:01:05", clocks());
    }

    @Test
    public void delayMoveInsideTheDelayCostsNothingAndLaterGetsBonusBack() {
        // 3 s used fall inside the 5 s delay, so the move gives all 3 back and 1:05 returns.
        // player2 then spends 7 s and gets only 5 back: 65 - 7 + 5 = 63 s, shown as 1:03.
        setOnePeriod(1, 0, 5, DELAY);
        assertEquals("0:01:05 | 0:01:05", clocks());
        tap(PLAY_CHECK);
        idle(3000);
        assertEquals("0:01:02 | 0:01:05", clocks());
        tap(PLAYER1);
        assertEquals("0:01:05 | 0:01:05", clocks());
        idle(7000);
        tap(PLAYER2);
        assertEquals("0:01:05 | 0:01:03", clocks());
    }

    @Test
    public void usDelayHoldsTheClockUntilTheDelayHasPassed() {
        // US delay adds nothing at setup, so both clocks show the 1:00 base. The clock holds for
        // the first 5 s and drops to 0:59 at 6 s. After the move, player2's 3 s stay inside its
        // own delay, so neither clock changes.
        setOnePeriod(1, 0, 5, US_DELAY);
        assertEquals("US delay", text(R.id.textView_Player1_Mode));
        tap(PLAY_CHECK);
        idle(5000);
        assertEquals("0:01:00 | 0:01:00", clocks());
        idle(1000);
        assertEquals("0:00:59 | 0:01:00", clocks());
        tap(PLAYER1);
        idle(3000);
        assertEquals("0:00:59 | 0:01:00", clocks());
    }

    @Test
    public void runningOutBeforeTheLastPeriodShowsInterimFlagAndAddsNextBase() {
        // Both periods are sudden death: 2 s, then 1:00. player1 reaches zero at 2 s, before the
        // last period, so the period moves to 2/2 and 1:00 is added to both clocks (0 + 60 and 2 +
        // 60 s) while an interim flag shows. By 3 s later the flag is cleared and player1 has run
        // down to 0:57.
        setPeriods(2);
        setPeriod(0, 0, 2, 0, 0);
        setPeriod(0, 1, 0, 0, 0);
        tap(PLAY_CHECK);
        idle(2000);
        assertEquals("2/2", text(R.id.textView_Period));
        assertEquals("0:01:00 | 0:01:02", clocks());
        assertEquals(R.drawable.ic_flag, image(R.id.imageView_Player1_Flag));
        idle(3000);
        assertEquals(R.drawable.ic_transparent, image(R.id.imageView_Player1_Flag));
        assertEquals("0:00:57 | 0:01:02", clocks());
    }

    @Test
    public void moveThatRanIntoAUSDelayPeriodStopsItsClock() {
        // player1 crosses into the US delay period at 2 s and keeps counting from 1:00 without a
        // delay hold, reaching 0:59 a second later. After the move, player2's 3 s fall inside the
        // 5 s delay and player1's clock stays stopped.
        setPeriods(2);
        setPeriod(0, 0, 2, 0, 0);
        setPeriod(0, 1, 0, 5, US_DELAY);
        tap(PLAY_CHECK);
        idle(3000);
        assertEquals("0:00:59 | 0:01:02", clocks());
        tap(PLAYER1);
        idle(3000);
        assertEquals("0:00:59 | 0:01:02", clocks());
    }

    @Test
    public void flagFallWithFreezeStopsBothClocksAndBlinks() {
        // With freeze on, the flag at 2 s stops both clocks and disables play. A tap on player1
        // still changes no time, and the flag blinks with a 500 ms half period.
        setOnePeriod(0, 2, 0, 0);
        tap(FREEZE_NEXT);
        tap(PLAY_CHECK);
        idle(2000);
        assertEquals(R.drawable.ic_flag, image(R.id.imageView_Player1_Flag));
        assertFalse(activity.findViewById(PLAY_CHECK).isEnabled());
        tap(PLAYER1);
        idle(500);
        assertEquals(R.drawable.ic_transparent, image(R.id.imageView_Player1_Flag));
        idle(500);
        assertEquals(R.drawable.ic_flag, image(R.id.imageView_Player1_Flag));
        idle(5000);
        assertEquals("0:00:00 | 0:00:02", clocks());
    }

    @Test
    public void flagFallWithoutFreezeLetsTheOtherClockRunUntilTheSecondFlag() {
        // Without freeze, player2's clock stays idle after player1's flag, even across a pause and
        // a resume, until player1 taps to end the move. player2 then runs down to zero, and only
        // this second flag disables play while reset stays available.
        setOnePeriod(0, 2, 0, 0);
        tap(PLAY_CHECK);
        idle(2000);
        assertEquals(R.drawable.ic_flag, image(R.id.imageView_Player1_Flag));
        tap(PLAY_CHECK);
        tap(PLAY_CHECK);
        idle(2000);
        assertEquals("0:00:00 | 0:00:02", clocks());
        tap(PLAYER1);
        idle(1000);
        assertEquals("0:00:00 | 0:00:01", clocks());
        tap(PLAYER2);
        tap(PLAYER1);
        idle(1000);
        assertEquals("0:00:00 | 0:00:00", clocks());
        assertFalse(activity.findViewById(PLAY_CHECK).isEnabled());
        assertTrue(activity.findViewById(RESET_PREV).isEnabled());
    }

    @Test
    public void alarmSoundsWithEachFlagBlinkOnlyWhileSwitchedOn() {
        setOnePeriod(0, 2, 0, 0);
        // With the alarm on, the status icon shows alarm on while the button shows the action it
        // would take, alarm off.
        tap(MUTE_PLUS);
        assertEquals(R.drawable.ic_alarm_on, image(R.id.imageView_Sound));
        assertEquals(R.drawable.ic_alarm_off, image(MUTE_PLUS));
        tap(PLAY_CHECK);
        idle(2000);
        assertTrue(alarmPlaying());
        // Muting in the middle of the flag blinks clears the sound icon, and no later blink within
        // 2 s restarts the alarm.
        tap(MUTE_PLUS);
        assertEquals(R.drawable.ic_transparent, image(R.id.imageView_Sound));
        idle(2000);
        assertFalse(alarmPlaying());
    }

    @Test
    public void freezeButtonSwitchesFreezeAndSavesIt() {
        // Freeze state persists across a relaunch, and a second tap clears it.
        tap(FREEZE_NEXT);
        assertEquals(R.drawable.ic_freeze, image(R.id.imageView_Freeze));
        launch();
        assertEquals(R.drawable.ic_freeze, image(R.id.imageView_Freeze));
        tap(FREEZE_NEXT);
        assertEquals(R.drawable.ic_transparent, image(R.id.imageView_Freeze));
    }

    @Test
    public void resetAfterFlagFallStartsCleanGameWithoutOldFlagOrAlarm() {
        // The flag at 5 s, with freeze and alarm on, starts the alarm. Reset halfway through a
        // blink must restore 5 s on each clock and clear the flag, and the flag must stay clear
        // past the next 500 ms blink. The alarm must be stopped and set mode available again.
        setOnePeriod(0, 5, 0, 0);
        tap(FREEZE_NEXT);
        tap(MUTE_PLUS);
        tap(PLAY_CHECK);
        idle(5000);
        assertTrue(alarmPlaying());
        idle(500);
        tap(RESET_PREV);
        assertEquals("0:00:05 | 0:00:05", clocks());
        assertEquals(R.drawable.ic_transparent, image(R.id.imageView_Player1_Flag));
        idle(600);
        assertEquals(R.drawable.ic_transparent, image(R.id.imageView_Player1_Flag));
        assertFalse(alarmPlaying());
        assertTrue(activity.findViewById(SET_MINUS).isEnabled());
    }

    @Test
    public void setModeWrapsPeriodCountBlinksFieldAndMirrorsPlayer1Digits() {
        // The first set-mode field shows the period count, 1, in player1's clock text. Minus wraps
        // 1 down to 9, and plus wraps 9 through 1 up to 2.
        tap(SET_MINUS);
        assertEquals("1", text(R.id.textView_Player1_Clock));
        tap(SET_MINUS);
        assertEquals("1/9", text(R.id.textView_Period));
        tap(MUTE_PLUS);
        tap(MUTE_PLUS);
        assertEquals("1/2", text(R.id.textView_Period));
        tap(PLAY_CHECK);
        // Edits to player1's digits are copied to the same digit of player2, which is why the
        // hours digit shows on both. The field being edited then blanks on the blink.
        tap(MUTE_PLUS);
        assertEquals("1:00:00 | 1:00:00", clocks());
        idle(500);
        assertEquals(" :00:00 | 1:00:00", clocks());
        // Five nexts pass player1's last digit and land on player2's hours. Lowering it to 0 is
        // not copied back, so player1 keeps 1.
        tap(FREEZE_NEXT, 5);
        tap(SET_MINUS);
        assertEquals("1:00:00 | 0:00:00", clocks());
        // Prev returns to player1's second ones digit, and its wrap from 0 to 9 is copied to
        // player2 again.
        tap(RESET_PREV);
        assertEquals("Time", text(R.id.textView_Player1_SetInfo));
        tap(SET_MINUS);
        assertEquals("1:00:09 | 0:00:09", clocks());
    }

    @Test
    public void setModeZeroTimesCountUpZeroBonusSuddenDeathAndExitSaves() {
        setPeriods(3);
        setPeriod(0, 1, 0, 0, 0);
        setPeriod(0, 0, 0, 0, 0);
        // After the third period is confirmed, the screen is back on period 1 of 3 with its 1:00.
        // Running it out in 60 s moves to period 2, whose zero time is count up.
        setPeriod(0, 0, 30, 10, DELAY);
        assertEquals("Sudden death", text(R.id.textView_Player1_Mode));
        assertEquals("1/3", text(R.id.textView_Period));
        assertEquals("0:01:00 | 0:01:00", clocks());
        assertEquals(R.drawable.ic_freeze, image(R.id.imageView_Freeze));
        tap(PLAY_CHECK);
        idle(60000);
        assertEquals("2/3", text(R.id.textView_Period));
        assertEquals("Count up", text(R.id.textView_Player1_Mode));
    }

    @Test
    public void adjustTimeWhilePausedEditsLiveTimes() {
        tap(PLAY_CHECK);
        idle(1000);
        tap(PLAY_CHECK);
        // Set mode entered while paused edits the live times. player1's 1 s run is kept while its
        // hours go to 1, and player2's hours wrap from 0 down to 9.
        tap(SET_MINUS);
        tap(MUTE_PLUS);
        assertEquals("1:00:01 | 0:00:00", clocks());
        tap(FREEZE_NEXT, 5);
        tap(SET_MINUS);
        assertEquals("1:00:01 | 9:00:00", clocks());
        // Confirming returns to the paused game rather than starting it, and play resumes from the
        // edited times.
        tap(PLAY_CHECK);
        assertEquals(R.drawable.ic_play, image(PLAY_CHECK));
        tap(PLAY_CHECK);
        idle(1000);
        assertEquals("1:00:02 | 9:00:00", clocks());
    }

    @Test
    public void settingsSurviveARestart() {
        // Period 1 is 5 s sudden death and period 2 is 2:00 with a 3 s US delay; the alarm is
        // switched on before the relaunch.
        setPeriods(2);
        setPeriod(0, 0, 5, 0, 0);
        setPeriod(0, 2, 0, 3, US_DELAY);
        tap(MUTE_PLUS);
        launch();
        assertEquals("0:00:05 | 0:00:05", clocks());
        assertEquals("1/2", text(R.id.textView_Period));
        assertEquals("Sudden death", text(R.id.textView_Player1_Mode));
        assertEquals(R.drawable.ic_alarm_on, image(R.id.imageView_Sound));
        tap(PLAY_CHECK);
        // player1 runs out exactly at 5 s, so period 2 adds 2:00 to both clocks: 0 + 120 and 5 +
        // 120 s, shown as 2:00 and 2:05.
        idle(5000);
        assertEquals("0:02:00 | 0:02:05", clocks());
        assertEquals("US delay", text(R.id.textView_Player1_Mode));
    }
}
