/*
 * Runs a two-player chess clock on one Android screen. It loads a list of timed periods from
 * shared preferences and counts each player's time down, or up, on a main-thread Handler. Players
 * set up or adjust times with five dual-purpose buttons. A GameState field decides what every
 * button and clock tap does, and a SetState field picks the digit being edited while setting
 * periods or adjusting a paused clock. Clock ticks, delay windows, text blinks and flag blinks are
 * all Runnables posted to that one Handler, with nanosecond timestamps so a pause can resume
 * mid-second. Timeouts come back through playerTimeExpired, which moves on to the next period or
 * ends the game.
 */
package com.velleren.happychessclock;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Locale;

/**
 * Registers itself as the TimeExpiredListener of both PlayerData objects, so a player's timeout
 * reaches playerTimeExpired below.
 */
public class MainActivity extends AppCompatActivity implements TimeExpiredListener {

    /* Member variables to maintain shared preferences. */
    final String LOGTAG = "tag_debug";
    /**
     * Name of the private preferences file that holds every key below. Per-period keys get the
     * period index appended, so the mode of the first period is stored under MODE0.
     */
    final String TIMECONTROL_PREFERENCE_FILE_KEY = "com.velleren.happychessclock.TIMECONTROL_PREFERENCE_FILE_KEY";
    final String ALARM_KEY = "ALARM_ON";
    final String FREEZE_KEY = "FREEZE_ON_ZERO";
    final String TOTAL_PERIODS_KEY = "TOTAL_PERIODS";
    final String MODE_KEY = "MODE";
    /**
     * Stored text form of each Mode. initFromPreferences and saveTimeControlPreferences must map
     * these the same way; an unknown stored value reads back as counting up.
     */
    final String MODE_VALUE_UPCOUNT = "UPCOUNT";
    final String MODE_VALUE_SUDDENDEATH = "SUDDENDEATH";
    final String MODE_VALUE_FISCHER = "FISCHER";
    final String MODE_VALUE_DELAY = "DELAY";
    final String MODE_VALUE_USDELAY = "USDELAY";
    /**
     * Each period stores base and bonus time as separate hour, minute and second ints per player,
     * e.g. BASETIME_PLAYER2_MINUTES1 holds player 2's base minutes in the second period.
     */
    final String BASETIME_PLAYER1_HOURS_KEY = "BASETIME_PLAYER1_HOURS";
    final String BASETIME_PLAYER1_MINUTES_KEY = "BASETIME_PLAYER1_MINUTES";
    final String BASETIME_PLAYER1_SECONDS_KEY = "BASETIME_PLAYER1_SECONDS";
    final String BASETIME_PLAYER2_HOURS_KEY = "BASETIME_PLAYER2_HOURS";
    final String BASETIME_PLAYER2_MINUTES_KEY = "BASETIME_PLAYER2_MINUTES";
    final String BASETIME_PLAYER2_SECONDS_KEY = "BASETIME_PLAYER2_SECONDS";
    final String BONUSTIME_PLAYER1_HOURS_KEY = "BONUSTIME_PLAYER1_HOURS";
    final String BONUSTIME_PLAYER1_MINUTES_KEY = "BONUSTIME_PLAYER1_MINUTES";
    final String BONUSTIME_PLAYER1_SECONDS_KEY = "BONUSTIME_PLAYER1_SECONDS";
    final String BONUSTIME_PLAYER2_HOURS_KEY = "BONUSTIME_PLAYER2_HOURS";
    final String BONUSTIME_PLAYER2_MINUTES_KEY = "BONUSTIME_PLAYER2_MINUTES";
    final String BONUSTIME_PLAYER2_SECONDS_KEY = "BONUSTIME_PLAYER2_SECONDS";

    /* Layout components. */
    TextView textView_Player1_Clock;
    TextView textView_Player2_Clock;
    ViewGroup layout_Player1;
    ViewGroup layout_Player2;
    TextView textView_Player1_SetInfo;
    TextView textView_Player2_SetInfo;
    TextView textView_Player1_Mode;
    TextView textView_Player2_Mode;
    ImageView imageView_Player1_Flag;
    ImageView imageView_Player2_Flag;
    TextView textView_Player1_Move;
    TextView textView_Player2_Move;
    TextView textView_Period;

    /**
     * Each button has two roles. changeState swaps its icon and enabled flag, and the listeners in
     * onCreate switch on state to choose the role.
     */
    ImageButton button_PrevReset;
    ImageButton button_MinusSet;
    ImageButton button_PlayPause;
    ImageButton button_PlusMute;
    ImageButton button_NextFreeze;

    ImageView imageView_Player1_Color;
    ImageView imageView_Player2_Color;
    ImageView imageView_Freeze;
    ImageView imageView_Sound;

    /* Member variables to handle the chess clock. */
    private Handler handler;
    /**
     * Every Runnable here shares one Handler, created in onCreate on the main thread, so ticks,
     * blinks and taps run one at a time and never overlap. The edit blink shows a field for 500 ms
     * and blanks it for 500 ms.
     */
    final long SET_CLOCK_PULSE_DELAY = 500;
    private Runnable runnable_SetClockPulse;
    private Runnable runnable_ClockTickPlayer1;
    private Runnable runnable_ClockTickPlayer2;
    private Runnable runnable_BronsteinDelayPlayer1;
    private Runnable runnable_BronsteinDelayPlayer2;
    private Runnable runnable_USDelayPlayer1;
    private Runnable runnable_USDelayPlayer2;
    /**
     * The final flag is shown for FLAG_BLINK_RATE and hidden for the same span, so it blinks once
     * a second. An interim flag at the end of a period stays up for INTERIM_FLAG_DURATION and is
     * then hidden once.
     */
    final long FLAG_BLINK_RATE = 500;
    final long INTERIM_FLAG_DURATION = 3000;
    private Runnable runnable_StartInterimFlag_Player1;
    private Runnable runnable_StartInterimFlag_Player2;
    private Runnable runnable_StartUltimateFlag_Player1;
    private Runnable runnable_StartUltimateFlag_Player2;
    private Runnable runnable_HideFlag_Player1;
    private Runnable runnable_HideFlag_Player2;

    private SharedPreferences prefs;

    /**
     * The names "player1" and "player2" given in initFromPreferences are matched as string
     * literals in startClock, pauseClock, switchTurnTo and playerTimeExpired, so renaming one
     * silently breaks those switches.
     */
    private PlayerData player1;
    private PlayerData player2;

    /**
     * Set by switchTurnTo together with the highlight colours. Taps, pause, resume and
     * enterNextPeriod read it to know which clock has the turn.
     */
    private boolean isPlayer1Turn;
    /**
     * Reset to true on every load and changed only by clock taps in the Initialized state.
     * enterNextPeriod combines it with isPlayer1Turn to choose whose previous bonus is withdrawn.
     */
    private boolean player1IsWhite;

    /**
     * Periods in play order. curPeriod indexes this list while playing and curSetPeriod while
     * setting up; nextSetState rebuilds it when the period count is confirmed.
     */
    private ArrayList<TimeControl> periods;
    /**
     * Period count chosen in SetPeriod, kept between 1 and 9 by the wrap-around in the plus and
     * minus handlers. It only sizes the list when nextSetState leaves SetPeriod.
     */
    private int totalSetPeriods;
    private int curSetPeriod;
    private int curPeriod;
    /**
     * postCallTime_* holds System.nanoTime() at the last post of a tick, and remainingPostTime_*
     * the milliseconds that post was for. pauseClock subtracts the elapsed part, so a resume
     * reposts only the rest: a tick posted for 1000 ms and paused after 400 ms resumes with 600
     * ms.
     */
    private long postCallTime_Player1;
    private long postCallTime_Player2;
    private long remainingPostTime_Player1;
    private long remainingPostTime_Player2;
    /**
     * Bronstein delay window per player, in milliseconds. startTurn sets it to the bonus seconds
     * times 1000, and pauseClock shrinks it the same way as the tick timing.
     */
    private long postCallTime_BronsteinDelay_Player1;
    private long postCallTime_BronsteinDelay_Player2;
    private long remainingPostTime_BronsteinDelay_Player1;
    private long remainingPostTime_BronsteinDelay_Player2;
    /**
     * US delay window per player. While it runs the tick is not posted at all; runnable_USDelay*
     * posts the tick only when the window ends.
     */
    private long postCallTime_USDelay_Player1;
    private long postCallTime_USDelay_Player2;
    private long remainingPostTime_USDelay_Player1;
    private long remainingPostTime_USDelay_Player2;

    /**
     * Mode of the period being played, copied by enterNextPeriod from periods.get(curPeriod).
     * Ticks, turn ends, startTurn, startClock and pauseClock all branch on it.
     */
    private Mode mode;

    private boolean alarmOn;
    private MediaPlayer mpAlarm;
    private boolean freezeOnZero;
    /**
     * isUnderway becomes true when changeState first enters Playing or EndedNoFreeze and is
     * cleared only by initFromPreferences; ExitSet will not reinitialize while it is set.
     * gameHasEnded makes any later startClock enter EndedNoFreeze instead of Playing.
     */
    private boolean isUnderway;
    private boolean gameHasEnded;

    /**
     * setState is reset to None when Initialized, Paused or ExitSet is entered, and names the
     * edited field while in Set or AdjustTime.
     */
    private GameState state;
    private SetState setState;
    /**
     * True during the blanked half of the edit blink; updateClocks then draws the edited field as
     * a space.
     */
    private boolean isSetTextBlinkedOff;


    /**
     * Looks up views, attaches listeners and builds every Runnable once, then loads the settings.
     * initFromPreferences must come last: through changeState it uses the handler, the buttons and
     * the runnables set up here.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        /* Reference components of the layout. */
        textView_Player1_Clock = findViewById(R.id.textView_Player1_Clock);
        textView_Player2_Clock = findViewById(R.id.textView_Player2_Clock);

        layout_Player1 = findViewById(R.id.layout_Player1);
        layout_Player2 = findViewById(R.id.layout_Player2);

        textView_Player1_SetInfo = findViewById(R.id.textView_Player1_SetInfo);
        textView_Player2_SetInfo = findViewById(R.id.textView_Player2_SetInfo);
        textView_Player1_Mode = findViewById(R.id.textView_Player1_Mode);
        textView_Player2_Mode = findViewById(R.id.textView_Player2_Mode);
        imageView_Player1_Flag = findViewById(R.id.imageView_Player1_Flag);
        imageView_Player2_Flag = findViewById(R.id.imageView_Player2_Flag);
        textView_Player1_Move = findViewById(R.id.textView_Player1_Move);
        textView_Player2_Move = findViewById(R.id.textView_Player2_Move);
        textView_Period = findViewById(R.id.textView_Period);

        button_PrevReset = findViewById(R.id.button_PrevReset);
        button_MinusSet = findViewById(R.id.button_MinusSet);
        button_PlayPause = findViewById(R.id.button_PlayPause);
        button_PlusMute = findViewById(R.id.button_PlusMute);
        button_NextFreeze = findViewById(R.id.button_NextFreeze);

        imageView_Player1_Color = findViewById(R.id.imageView_Player1_Color);
        imageView_Player2_Color = findViewById(R.id.imageView_Player2_Color);
        imageView_Freeze = findViewById(R.id.imageView_Freeze);
        imageView_Sound = findViewById(R.id.imageView_Sound);

        /* If the language is English, set the font for the clock texts to Digital7.*/
        if (Locale.getDefault().getLanguage().equals("en")) {
            // The font asset is applied to the two clock texts only; labels keep the theme font.
            Typeface digital7Font = Typeface.createFromAsset(getAssets(), "fonts/digital7_mono_italic.ttf");
            textView_Player1_Clock.setTypeface(digital7Font);
            textView_Player2_Clock.setTypeface(digital7Font);
        }

        // Left button: resets when idle, paused, ended or over, and steps back one field while
        // setting or adjusting. During Playing it does nothing, and changeState also disables it
        // then.
        button_PrevReset.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                switch (state) {
                    case Initialized:
                    case Paused:
                    case EndedNoFreeze:
                    case GameOver:
                        reset();
                        break;
                    case Set:
                    case AdjustTime:
                        prevSetState();
                        break;
                    default:
                        break;
                }
            }
        });


        // Second button: opens full set-up from Initialized or time adjustment from Paused, and
        // lowers the focused field while editing.
        button_MinusSet.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (state) {
                    case Initialized:
                        changeState(GameState.Set);
                        break;
                    case Paused:
                        changeState(GameState.AdjustTime);
                        break;
                    case Set:
                    case AdjustTime:
                        buttonMinus_Click();
                        break;
                    default:
                        break;
                }
            }
        });

        // Centre button: first start, pause, resume, or confirm while editing.
        button_PlayPause.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (state) {
                    case Initialized:
                        // The first start goes through startTurn so Delay and US delay arm their
                        // windows. If the side to move is already out of time, no clock is posted
                        // and only the state changes to Playing.
                        if (isPlayer1Turn && !player1.isOutOfTime()) {
                            startTurn(player1);
                        } else if (!isPlayer1Turn && !player2.isOutOfTime()) {
                            startTurn(player2);
                        } else {
                            changeState(GameState.Playing);
                        }
                        break;
                    case EndedNoFreeze:
                    case Playing:
                        pause();
                        break;
                    case Paused:
                        resume();
                        break;
                    case Set:
                        // In Set, the check button confirms a whole section at once instead of
                        // stepping through its remaining digits.
                        switch (setState) {
                            case SetPeriod:
                                nextSetState();
                                break;
                            case SetPlayer1_Hour:
                            case SetPlayer1_MinTens:
                            case SetPlayer1_MinOnes:
                            case SetPlayer1_SecTens:
                            case SetPlayer1_SecOnes:
                            case SetPlayer2_Hour:
                            case SetPlayer2_MinTens:
                            case SetPlayer2_MinOnes:
                            case SetPlayer2_SecTens:
                            case SetPlayer2_SecOnes:
                                // Same decision nextSetState makes after player2's last second
                                // digit. Both base times at zero, printed by Time as five zero
                                // digits, make the period count up and skip bonus entry; otherwise
                                // bonus entry begins.
                                if (periods.get(curSetPeriod).getBaseTime(player1.getName()).toString().equals("00000") &&
                                        periods.get(curSetPeriod).getBaseTime(player2.getName()).toString().equals("00000")) {
                                    periods.get(curSetPeriod).setMode(Mode.CountingUp);
                                    // Then either the next period is edited from its first digit,
                                    // or, after the last period, ExitSet saves everything and
                                    // returns to Initialized.
                                    if (curSetPeriod < periods.size()-1) {
                                        curSetPeriod++;
                                        changeSetState(SetState.SetPlayer1_Hour);
                                    } else {
                                        changeState(GameState.ExitSet);
                                    }
                                } else {
                                    changeSetState(SetState.SetPlayer1_BonusTens);
                                }
                                break;
                            case SetPlayer1_BonusTens:
                            case SetPlayer1_BonusOnes:
                            case SetPlayer2_BonusTens:
                            case SetPlayer2_BonusOnes:
                                // Both bonuses at zero seconds make the period Sudden Death with
                                // no mode choice; any nonzero bonus leads to choosing Fischer,
                                // Delay or US delay.
                                if (periods.get(curSetPeriod).getBonusTime(player1.getName()).getSeconds() == 0 &&
                                        periods.get(curSetPeriod).getBonusTime(player2.getName()).getSeconds() == 0) {
                                    periods.get(curSetPeriod).setMode(Mode.SuddenDeath);
                                    if (curSetPeriod < periods.size() - 1) {
                                        curSetPeriod++;
                                        changeSetState(SetState.SetPlayer1_Hour);
                                    } else {
                                        changeState(GameState.ExitSet);
                                    }
                                } else {
                                    changeSetState(SetState.SetBonusMode);
                                }
                                break;
                            case SetBonusMode:
                                nextSetState();
                                break;
                            default:
                                break;
                        }
                        break;
                    case AdjustTime:
                        // AdjustTime only ever visits the ten time digits, so from any of them the
                        // check button ends the adjustment and returns to Paused.
                        switch (setState) {
                            case SetPlayer1_Hour:
                            case SetPlayer1_MinTens:
                            case SetPlayer1_MinOnes:
                            case SetPlayer1_SecTens:
                            case SetPlayer1_SecOnes:
                            case SetPlayer2_Hour:
                            case SetPlayer2_MinTens:
                            case SetPlayer2_MinOnes:
                            case SetPlayer2_SecTens:
                            case SetPlayer2_SecOnes:
                                changeState(GameState.Paused);
                                break;
                            default:
                                break;
                        }
                        break;
                    default:
                        break;
                }
            }
        });

        // Fourth button: toggles the alarm outside editing and raises the focused field while
        // editing.
        button_PlusMute.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                switch (state) {
                    case Initialized:
                        toggleMute();
                        break;
                    case Playing:
                        toggleMute();
                        break;
                    case Paused:
                        toggleMute();
                        break;
                    case EndedNoFreeze:
                        toggleMute();
                        break;
                    case GameOver:
                        toggleMute();
                        break;
                    case Set:
                    case AdjustTime:
                        buttonPlus_Click();
                        break;
                    default:
                        break;
                }
            }
        });

        // Right button: toggles freeze-on-zero when idle, paused or playing, and moves to the next
        // field while editing.
        button_NextFreeze.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                switch (state) {
                    case Initialized:
                    case Paused:
                    case Playing:
                        toggleFreeze();
                        break;
                    case Set:
                    case AdjustTime:
                        nextSetState();
                        break;
                    default:
                        break;
                }
            }
        });

        // The clock text gets its own listener too, so a tap counts whether it lands on the digits
        // or on the rest of that half of the screen.
        layout_Player1.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                player1Clock_Click();
            }
        });


        layout_Player2.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                player2Clock_Click();
            }
        });

        textView_Player1_Clock.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                player1Clock_Click();
            }
        });


        textView_Player2_Clock.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                player2Clock_Click();
            }
        });

        /* Initialize the runnable objects used by the handler for text blink events. */
        handler = new Handler();
        // Reposts itself before toggling, so the blink keeps running until stopBlinkingText
        // removes it.
        runnable_SetClockPulse = new Runnable() {
            @Override
            public void run() {
                handler.postDelayed(this, SET_CLOCK_PULSE_DELAY);
                pulseSetClock();
            }
        };

        /* Initialize the runnable objects used by the handler for player clock events. */
        runnable_ClockTickPlayer1 = new Runnable() {
            @Override
            public void run() {
                // Stamping a fresh 1000 ms and the post time lets pauseClock measure only the
                // current second. The next tick is posted before the time changes: if this tick
                // leads into playerTimeExpired, its removeCallbacks then finds and drops the
                // repost, whereas a repost made after the tick would survive and keep the clock
                // running.
                remainingPostTime_Player1 = 1000;
                postCallTime_Player1 = System.nanoTime();
                handler.postDelayed(this, remainingPostTime_Player1);
                tickPlayer1();
            }
        };

        // Same scheme as player1's tick, using the player2 timing fields.
        runnable_ClockTickPlayer2 = new Runnable() {
            @Override
            public void run() {
                remainingPostTime_Player2 = 1000;
                postCallTime_Player2 = System.nanoTime();
                handler.postDelayed(this, remainingPostTime_Player2);
                tickPlayer2();
            }
        };

        // Marks the Bronstein window as over; endTurn then keeps the elapsed time and applies the
        // bonus instead of restoring the move-start time.
        runnable_BronsteinDelayPlayer1 = new Runnable() {
            @Override
            public void run() {
                player1.setDelayExpired(true);
            }
        };

        runnable_BronsteinDelayPlayer2 = new Runnable() {
            @Override
            public void run() {
                player2.setDelayExpired(true);
            }
        };

        // Ends the US delay. Only now is this player's tick posted, with whatever part of a second
        // was left before, so the main time starts counting after the bonus span.
        runnable_USDelayPlayer1 = new Runnable() {
            @Override
            public void run() {
                player1.setDelayExpired(true);
                postCallTime_Player1 = System.nanoTime();
                handler.postDelayed(runnable_ClockTickPlayer1, remainingPostTime_Player1);
            }
        };

        runnable_USDelayPlayer2 = new Runnable() {
            @Override
            public void run() {
                player2.setDelayExpired(true);
                postCallTime_Player2 = System.nanoTime();
                handler.postDelayed(runnable_ClockTickPlayer2, remainingPostTime_Player2);
            }
        };

        // Interim flag: shown for INTERIM_FLAG_DURATION, then hidden once. The hide step does not
        // repost, because this path is taken while the player is not out of time.
        runnable_StartInterimFlag_Player1 = new Runnable() {
            @Override
            public void run() {
                imageView_Player1_Flag.setImageResource(R.drawable.ic_flag);
                handler.postDelayed(runnable_HideFlag_Player1, INTERIM_FLAG_DURATION);
            }
        };

        runnable_StartInterimFlag_Player2 = new Runnable() {
            @Override
            public void run() {
                imageView_Player2_Flag.setImageResource(R.drawable.ic_flag);
                handler.postDelayed(runnable_HideFlag_Player2, INTERIM_FLAG_DURATION);
            }
        };

        // Final flag: plays the alarm when enabled and shows the flag. With
        // runnable_HideFlag_Player1 it forms a loop that lasts while player1.isOutOfTime() holds;
        // besides that, only removeCallbacksAndMessages in reset or onDestroy stops it.
        runnable_StartUltimateFlag_Player1 = new Runnable() {
            @Override
            public void run() {
                if (alarmOn) {
                    mpAlarm.start();
                }
                imageView_Player1_Flag.setImageResource(R.drawable.ic_flag);
                handler.postDelayed(runnable_HideFlag_Player1, FLAG_BLINK_RATE);
            }
        };


        runnable_StartUltimateFlag_Player2 = new Runnable() {
            @Override
            public void run() {
                if (alarmOn) {
                    mpAlarm.start();
                }
                imageView_Player2_Flag.setImageResource(R.drawable.ic_flag);
                handler.postDelayed(runnable_HideFlag_Player2, FLAG_BLINK_RATE);
            }
        };

        // Hides the flag and, while the player is still out of time, schedules the next show half
        // a blink later.
        runnable_HideFlag_Player1 = new Runnable() {
            @Override
            public void run() {
                imageView_Player1_Flag.setImageResource(R.drawable.ic_transparent);
                if (player1.isOutOfTime()) {
                    handler.postDelayed(runnable_StartUltimateFlag_Player1, FLAG_BLINK_RATE);
                }
            }
        };


        runnable_HideFlag_Player2 = new Runnable() {
            @Override
            public void run() {
                imageView_Player2_Flag.setImageResource(R.drawable.ic_transparent);
                if (player2.isOutOfTime()) {
                    handler.postDelayed(runnable_StartUltimateFlag_Player2, FLAG_BLINK_RATE);
                }
            }
        };

        initFromPreferences();
    }


    /* The clock ticks and flag blinks repost themselves, so they are removed when the screen goes. */
    @Override
    protected void onDestroy() {
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }


    /**
     * Before the last period, the time carries into the next one. In the last period the player is
     * marked out of time first, so indicatePlayer picks the repeating final flag rather than the
     * one-off interim flag.
     */
    @Override
    public void playerTimeExpired(PlayerData player) {
        // With 3 periods, expiry at index 0 or 1 moves play on; only expiry at index 2 ends play
        // for this player.
        if (curPeriod < periods.size()-1) {
            indicatePlayer(player);
            enterNextPeriod();
        } else {
            player.setOutOfTime(true);
            // The other player already ran out without freeze, so this second expiry stops the
            // remaining clock and ends the game.
            if (state == GameState.EndedNoFreeze) {
                // The name set in initFromPreferences decides which tick is cancelled.
                if (player.getName().equals("player1")) {
                    handler.removeCallbacks(runnable_ClockTickPlayer1);
                } else {
                    handler.removeCallbacks(runnable_ClockTickPlayer2);
                }
                changeState(GameState.GameOver);
                indicatePlayer(player);
            } else {
                // Without freeze, only the expired clock stops and the state becomes
                // EndedNoFreeze; a tap can still pass the turn so the opponent's clock runs. With
                // freeze, both ticks are removed and the game is over.
                if (!freezeOnZero) {
                    if (player.getName().equals("player1")) {
                        handler.removeCallbacks(runnable_ClockTickPlayer1);
                    } else {
                        handler.removeCallbacks(runnable_ClockTickPlayer2);
                    }
                    changeState(GameState.EndedNoFreeze);
                } else {
                    handler.removeCallbacks(runnable_ClockTickPlayer1);
                    handler.removeCallbacks(runnable_ClockTickPlayer2);
                    changeState(GameState.GameOver);
                }
                indicatePlayer(player);
            }
        }
    }


    /**
     * Rebuilds the whole game from stored settings: new PlayerData objects, alarm and freeze
     * flags, and one TimeControl per stored period. On a first launch the defaults give one
     * counting-up period starting from zero for both players. Both onCreate and reset call it;
     * reset clears the Handler first.
     */
    private void initFromPreferences() {
        /* Initialize SharedPreferences object to read chess clock settings. */
        prefs = getSharedPreferences(TIMECONTROL_PREFERENCE_FILE_KEY, Context.MODE_PRIVATE);

        /* Initialize PlayerData objects to store the remaining time and bonus time of the players. */
        player1 = new PlayerData("player1");
        player2 = new PlayerData("player2");
        player1.addTimeExpiredListener(this);
        player2.addTimeExpiredListener(this);
        isPlayer1Turn = true;
        player1IsWhite = true;
        isUnderway = false;
        gameHasEnded = false;

        /* Load sound/freeze settings from preferences. */
        setAlarmOn(prefs.getBoolean(ALARM_KEY, false));
        setFreezeOnZero(prefs.getBoolean(FREEZE_KEY, false));

        isSetTextBlinkedOff = false;

        /* Load saved time control data from preferences. */
        Mode mode;
        Time baseTime_Player1;
        Time baseTime_Player2;
        Time bonusTime_Player1;
        Time bonusTime_Player2;
        periods = new ArrayList<>();
        // The stored count bounds the loop, so keys left over from an earlier, longer time control
        // are never read.
        int totalPeriods = prefs.getInt(TOTAL_PERIODS_KEY, 1);
        for (int i = 0; i < totalPeriods; i++) {
            // Every read has a default: a missing key gives UPCOUNT and zero for every time field.
            switch (prefs.getString(MODE_KEY + i, MODE_VALUE_UPCOUNT)) {
                case MODE_VALUE_UPCOUNT:
                    mode = Mode.CountingUp;
                    break;
                case MODE_VALUE_SUDDENDEATH:
                    mode = Mode.SuddenDeath;
                    break;
                case MODE_VALUE_FISCHER:
                    mode = Mode.Fischer;
                    break;
                case MODE_VALUE_DELAY:
                    mode = Mode.Delay;
                    break;
                case MODE_VALUE_USDELAY:
                    mode = Mode.USDelay;
                    break;
                default:
                    mode = Mode.CountingUp;
                    break;
            }
            baseTime_Player1 = new Time(prefs.getInt(BASETIME_PLAYER1_HOURS_KEY + i, 0), prefs.getInt(BASETIME_PLAYER1_MINUTES_KEY + i, 0), prefs.getInt(BASETIME_PLAYER1_SECONDS_KEY + i, 0));
            baseTime_Player2 = new Time(prefs.getInt(BASETIME_PLAYER2_HOURS_KEY + i, 0), prefs.getInt(BASETIME_PLAYER2_MINUTES_KEY + i, 0), prefs.getInt(BASETIME_PLAYER2_SECONDS_KEY + i, 0));
            bonusTime_Player1 = new Time(prefs.getInt(BONUSTIME_PLAYER1_HOURS_KEY + i, 0), prefs.getInt(BONUSTIME_PLAYER1_MINUTES_KEY + i, 0), prefs.getInt(BONUSTIME_PLAYER1_SECONDS_KEY + i, 0));
            bonusTime_Player2 = new Time(prefs.getInt(BONUSTIME_PLAYER2_HOURS_KEY + i, 0), prefs.getInt(BONUSTIME_PLAYER2_MINUTES_KEY + i, 0), prefs.getInt(BONUSTIME_PLAYER2_SECONDS_KEY + i, 0));
            periods.add(new TimeControl(mode, baseTime_Player1, baseTime_Player2, bonusTime_Player1, bonusTime_Player2));
        }

        /* Initialize delay times. */
        postCallTime_Player1 = 0;
        postCallTime_Player2 = 0;
        // Ticks start with a full 1000 ms second, and the delay windows start empty until
        // startTurn arms them.
        remainingPostTime_Player1 = 1000;
        remainingPostTime_Player2 = 1000;

        postCallTime_BronsteinDelay_Player1 = 0;
        postCallTime_BronsteinDelay_Player2 = 0;
        remainingPostTime_BronsteinDelay_Player1 = 0;
        remainingPostTime_BronsteinDelay_Player2 = 0;

        postCallTime_USDelay_Player1 = 0;
        postCallTime_USDelay_Player2 = 0;
        remainingPostTime_USDelay_Player1 = 0;
        remainingPostTime_USDelay_Player2 = 0;

        /* Set flags to transparent. */
        imageView_Player1_Flag.setImageResource(R.drawable.ic_transparent);
        imageView_Player2_Flag.setImageResource(R.drawable.ic_transparent);

        /* Enter first period. */
        curPeriod = -1;
        // curPeriod starts at -1 because enterNextPeriod increments before indexing; the index-0
        // branch there loads the base and bonus times instead of carrying time over.
        enterNextPeriod();

        // On the first launch state is still null when enterNextPeriod runs. updateClocks and
        // updatePeriodDisplay only compare it with ==, so they take their non-editing branches. A
        // switch on state placed before this call would throw on that null.
        changeState(GameState.Initialized);

        /* Update displays all at once. */
        updateGlobalDisplay();
        updateClocks();

        /* Arbitrarily initialize the turn to player1. */
        switchTurnTo(player1.getName());
    }


    /* Writes all chess clock data to preferences. */
    private void saveTimeControlPreferences() {
        // Rewrites every setting, including all periods, even when only the alarm or freeze flag
        // changed.
        SharedPreferences.Editor editor = prefs.edit();
        String modeValue;

        editor.putBoolean(ALARM_KEY, alarmOn);
        editor.putBoolean(FREEZE_KEY, freezeOnZero);

        int totalPeriods = periods.size();
        editor.putInt(TOTAL_PERIODS_KEY, totalPeriods);

        for (int i = 0; i < totalPeriods; i++) {
            TimeControl timeControl = periods.get(i);
            modeValue = "";
            // The mode is stored by its text value so the switch in initFromPreferences can read
            // it back.
            switch (timeControl.getMode()) {
                case CountingUp:
                    modeValue = MODE_VALUE_UPCOUNT;
                    break;
                case SuddenDeath:
                    modeValue = MODE_VALUE_SUDDENDEATH;
                    break;
                case Fischer:
                    modeValue = MODE_VALUE_FISCHER;
                    break;
                case Delay:
                    modeValue = MODE_VALUE_DELAY;
                    break;
                case USDelay:
                    modeValue = MODE_VALUE_USDELAY;
                    break;
            }
            editor.putString(MODE_KEY + i, modeValue);

            Time baseTime_Player1 = timeControl.getBaseTime(player1.getName());
            Time baseTime_Player2 = timeControl.getBaseTime(player2.getName());
            Time bonusTime_Player1 = timeControl.getBonusTime(player1.getName());
            Time bonusTime_Player2 = timeControl.getBonusTime(player2.getName());

            editor.putInt(BASETIME_PLAYER1_HOURS_KEY + i, baseTime_Player1.getHours());
            editor.putInt(BASETIME_PLAYER1_MINUTES_KEY + i, baseTime_Player1.getMinutes());
            editor.putInt(BASETIME_PLAYER1_SECONDS_KEY + i, baseTime_Player1.getSeconds());

            editor.putInt(BASETIME_PLAYER2_HOURS_KEY + i, baseTime_Player2.getHours());
            editor.putInt(BASETIME_PLAYER2_MINUTES_KEY + i, baseTime_Player2.getMinutes());
            editor.putInt(BASETIME_PLAYER2_SECONDS_KEY + i, baseTime_Player2.getSeconds());

            editor.putInt(BONUSTIME_PLAYER1_HOURS_KEY + i, bonusTime_Player1.getHours());
            editor.putInt(BONUSTIME_PLAYER1_MINUTES_KEY + i, bonusTime_Player1.getMinutes());
            editor.putInt(BONUSTIME_PLAYER1_SECONDS_KEY + i, bonusTime_Player1.getSeconds());

            editor.putInt(BONUSTIME_PLAYER2_HOURS_KEY + i, bonusTime_Player2.getHours());
            editor.putInt(BONUSTIME_PLAYER2_MINUTES_KEY + i, bonusTime_Player2.getMinutes());
            editor.putInt(BONUSTIME_PLAYER2_SECONDS_KEY + i, bonusTime_Player2.getSeconds());
        }

        // apply() updates the in-memory preferences at once and writes to disk in the background,
        // so a later initFromPreferences in this process already sees the new values.
        editor.apply();
    }


    /**
     * Callers keep curPeriod + 1 inside the list: playerTimeExpired checks it, and
     * initFromPreferences and ExitSet set curPeriod to -1 first.
     */
    private void enterNextPeriod() {
        curPeriod++;

        TimeControl curTimeControl = periods.get(curPeriod);
        Mode mode = curTimeControl.getMode();

        // Period 0 replaces both clocks. A later period adds its base time to whatever each player
        // has left: 0:00:30 left plus a 0:15:00 base gives 0:15:30, and in Fischer or Delay a 10 s
        // bonus makes it 0:15:40 before any withdrawal.
        if (curPeriod == 0) {
            player1.setRemainingTime(curTimeControl.getBaseTime(player1.getName()));
            player2.setRemainingTime(curTimeControl.getBaseTime(player2.getName()));
            player1.setBonus(curTimeControl.getBonusTime(player1.getName()));
            player2.setBonus(curTimeControl.getBonusTime(player2.getName()));
            /* Enter Fischer and Delay modes for the first period. */
            if (mode == Mode.Fischer || mode == Mode.Delay) {
                /* Add bonus times to base times. */
                player1.applyBonus();
                player2.applyBonus();
                updateClocks();
            }
        } else {
            Time remainingTime_Player1 = new Time(player1.getRemainingTime());
            Time remainingTime_Player2 = new Time(player2.getRemainingTime());
            /* Always add base times to any carry-over amounts, regardless of mode. */
            remainingTime_Player1.addTime(curTimeControl.getBaseTime(player1.getName()));
            remainingTime_Player2.addTime(curTimeControl.getBaseTime(player2.getName()));
            /* Only in Fischer and Delay modes, add bonus times and subtract previous bonus times for the mover. */
            if (mode == Mode.Fischer || mode == Mode.Delay) {
                /* Add bonus times to base times. */
                remainingTime_Player1.addTime(curTimeControl.getBonusTime(player1.getName()));
                remainingTime_Player2.addTime(curTimeControl.getBonusTime(player2.getName()));
                /* Subtract invalid bonus amount from remaining times of mover. */
                TimeControl prevTimeControl = new TimeControl(periods.get(curPeriod-1));
                if (player1IsWhite && !isPlayer1Turn) {
                    remainingTime_Player1.subtractTime(prevTimeControl.getBonusTime(player1.getName()));
                } else if (!player1IsWhite && isPlayer1Turn) {
                    remainingTime_Player2.subtractTime(prevTimeControl.getBonusTime(player2.getName()));
                }
                // Replace the mover's time and post time saved at move start.
                if (mode == Mode.Delay) {
                    // endTurn restores this saved time when a move ends inside the delay window;
                    // keeping the value saved before the period change would drop the base and
                    // bonus just added.
                    if (isPlayer1Turn) {
                        player1.setTimeAtMoveStart(new Time(remainingTime_Player1));
                        player1.setRemainingPostDelayAtMoveStart(remainingPostTime_Player1);
                    } else {
                        player2.setTimeAtMoveStart(new Time(remainingTime_Player2));
                        player2.setRemainingPostDelayAtMoveStart(remainingPostTime_Player2);
                    }
                }
            }
            // Bonuses are replaced after the remaining times, so later applyBonus calls and delay
            // windows use the new period's values.
            player1.setRemainingTime(remainingTime_Player1);
            player2.setRemainingTime(remainingTime_Player2);
            player1.setBonus(new Time(curTimeControl.getBonusTime(player1.getName())));
            player2.setBonus(new Time(curTimeControl.getBonusTime(player2.getName())));
            // The mover's clock already ticks, so its US delay counts as passed and endTurn stops it.
            if (mode == Mode.USDelay) {
                (isPlayer1Turn ? player1 : player2).setDelayExpired(true);
            }
        }
        updateClocks();

        // The mode switches only after the clocks are filled, and the labels and period counter
        // follow it.
        this.mode = mode;
        updateModeTextViews();
        updatePeriodDisplay();
    }


    /**
     * Stores the new game state and sets each button's icon and enabled flag for it. EndedNoFreeze
     * and Set fall through into the case below, adding their own steps first. ExitSet ends by
     * calling changeState(Initialized), so it stays current only when play is already underway.
     */
    private void changeState(GameState state) {
        this.state = state;

        switch (state) {
            case Initialized:
            case Paused:
                button_PrevReset.setImageResource(R.drawable.ic_reset);
                button_PrevReset.setEnabled(true);
                button_MinusSet.setImageResource(R.drawable.ic_set);
                button_MinusSet.setEnabled(true);
                button_PlayPause.setImageResource(R.drawable.ic_play);
                button_PlayPause.setEnabled(true);
                // The alarm button shows the off icon while the alarm is on and the on icon while
                // it is off, in all four non-editing layouts.
                if (alarmOn) {
                    button_PlusMute.setImageResource(R.drawable.ic_alarm_off);
                } else {
                    button_PlusMute.setImageResource(R.drawable.ic_alarm_on);
                }
                button_PlusMute.setEnabled(true);
                button_NextFreeze.setImageResource(R.drawable.ic_freeze);
                button_NextFreeze.setEnabled(true);

                changeSetState(SetState.None);
                // The screen may sleep while idle or paused; Playing and EndedNoFreeze keep it on.
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                break;
            // Falls through to Playing, because after a timeout without freeze the other clock may
            // still run and needs the pause control.
            case EndedNoFreeze:
                gameHasEnded = true;
            case Playing:
                isUnderway = true;
                button_PrevReset.setImageResource(R.drawable.ic_transparent);
                button_PrevReset.setEnabled(false);
                button_MinusSet.setImageResource(R.drawable.ic_transparent);
                button_MinusSet.setEnabled(false);
                button_PlayPause.setImageResource(R.drawable.ic_pause);
                button_PlayPause.setEnabled(true);
                if (alarmOn) {
                    button_PlusMute.setImageResource(R.drawable.ic_alarm_off);
                } else {
                    button_PlusMute.setImageResource(R.drawable.ic_alarm_on);
                }
                button_PlusMute.setEnabled(true);
                button_NextFreeze.setImageResource(R.drawable.ic_freeze);
                button_NextFreeze.setEnabled(true);

                getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                break;
            case GameOver:
                button_PrevReset.setImageResource(R.drawable.ic_reset);
                button_PrevReset.setEnabled(true);
                button_MinusSet.setImageResource(R.drawable.ic_transparent);
                button_MinusSet.setEnabled(false);
                button_PlayPause.setImageResource(R.drawable.ic_transparent);
                button_PlayPause.setEnabled(false);
                if (alarmOn) {
                    button_PlusMute.setImageResource(R.drawable.ic_alarm_off);
                } else {
                    button_PlusMute.setImageResource(R.drawable.ic_alarm_on);
                }
                button_PlusMute.setEnabled(true);
                button_NextFreeze.setImageResource(R.drawable.ic_transparent);
                button_NextFreeze.setEnabled(false);
                gameHasEnded = true;
                break;
            // Full set-up starts at the first period with a count of one and hides the mode
            // labels, then falls into the layout shared with AdjustTime.
            case Set:
                curSetPeriod = 0;
                totalSetPeriods = 1;
                hideModeTextViews();
            case AdjustTime:
                button_PrevReset.setImageResource(R.drawable.ic_previous);
                button_PrevReset.setEnabled(true);
                button_MinusSet.setImageResource(R.drawable.ic_minus);
                button_MinusSet.setEnabled(true);
                button_PlayPause.setImageResource(R.drawable.ic_check);
                button_PlayPause.setEnabled(true);
                button_PlusMute.setImageResource(R.drawable.ic_plus);
                button_PlusMute.setEnabled(true);
                button_NextFreeze.setImageResource(R.drawable.ic_next);
                button_NextFreeze.setEnabled(true);

                // Set first asks for the period count; AdjustTime goes straight to player1's hour
                // digit.
                if (state == GameState.Set) {
                    changeSetState(SetState.SetPeriod);
                } else {
                    changeSetState(SetState.SetPlayer1_Hour);
                }
            break;
            // Leaving set-up: freeze defaults to on when the last period is Fischer or Delay and
            // off otherwise, the alarm is switched off, period 0 of the new list is entered, and
            // everything is saved.
            case ExitSet:
                changeSetState(SetState.None);

                // Enable freeze-on-time-out by default during Fischer or Delay mode only.
                if (periods.get(periods.size()-1).getMode() == Mode.Fischer || periods.get(periods.size()-1).getMode() == Mode.Delay) {
                    setFreezeOnZero(true);
                } else {
                    setFreezeOnZero(false);
                }
                setAlarmOn(false);

                updateGlobalDisplay();

                curPeriod = -1;
                enterNextPeriod();

                showModeTextViews();
                saveTimeControlPreferences();

                // If play had already started, the state stays ExitSet and only a log line is
                // written; otherwise the clock returns to Initialized with the new settings.
                if (isUnderway) {
                    Log.i(LOGTAG, "Error changeState(): entered ExitSet state while game was underway");
                } else {
                    changeState(GameState.Initialized);
                }
                break;
        }
    }


    /**
     * Stores the edited field and restarts the blink so the field shows at once and blanks 500 ms
     * later; None just stops the blink. It always ends by refreshing the global indicators.
     */
    private void changeSetState(SetState state) {
        this.setState = state;

        switch (state) {
            case None:
                stopBlinkingText();
                break;
            case SetBonusMode:
                // Entering the mode choice from a non-bonus mode starts at Fischer, so plus and
                // minus have a mode to cycle from.
                if (periods.get(curSetPeriod).getMode() != Mode.Fischer &&
                        periods.get(curSetPeriod).getMode() != Mode.Delay &&
                        periods.get(curSetPeriod).getMode() != Mode.USDelay) {
                    periods.get(curSetPeriod).setMode(Mode.Fischer);
                }
                // Fall through.
            default:
                // Stop before start: posting the pulse while one is still queued would put two in
                // the queue and flip the blink twice as often.
                stopBlinkingText();
                startBlinkingText();
                break;
        }

        updateGlobalDisplay();
    }


    /**
     * Moves focus one field back in entry order. SetPeriod and SetPlayer1_Hour map to themselves,
     * so going back never leaves the current period; the call still restarts the blink.
     */
    private void prevSetState() {
        switch (setState) {
            case SetPeriod:
                changeSetState(SetState.SetPeriod);
                break;
            case SetPlayer1_Hour:
                changeSetState(SetState.SetPlayer1_Hour);
                break;
            case SetPlayer1_MinTens:
                changeSetState(SetState.SetPlayer1_Hour);
                break;
            case SetPlayer1_MinOnes:
                changeSetState(SetState.SetPlayer1_MinTens);
                break;
            case SetPlayer1_SecTens:
                changeSetState(SetState.SetPlayer1_MinOnes);
                break;
            case SetPlayer1_SecOnes:
                changeSetState(SetState.SetPlayer1_SecTens);
                break;
            case SetPlayer2_Hour:
                // From player2's hour digit focus returns to player1's last second digit, so the
                // two clocks form one chain of ten digits.
                changeSetState(SetState.SetPlayer1_SecOnes);
                break;
            case SetPlayer2_MinTens:
                changeSetState(SetState.SetPlayer2_Hour);
                break;
            case SetPlayer2_MinOnes:
                changeSetState(SetState.SetPlayer2_MinTens);
                break;
            case SetPlayer2_SecTens:
                changeSetState(SetState.SetPlayer2_MinOnes);
                break;
            case SetPlayer2_SecOnes:
                changeSetState(SetState.SetPlayer2_SecTens);
                break;
            case SetPlayer1_BonusTens:
                changeSetState(SetState.SetPlayer2_SecOnes);
                break;
            case SetPlayer1_BonusOnes:
                changeSetState(SetState.SetPlayer1_BonusTens);
                break;
            case SetPlayer2_BonusTens:
                changeSetState(SetState.SetPlayer1_BonusOnes);
                break;
            case SetPlayer2_BonusOnes:
                changeSetState(SetState.SetPlayer2_BonusTens);
                break;
            case SetBonusMode:
                changeSetState(SetState.SetPlayer2_BonusOnes);
                break;
        }
    }


    /**
     * Moves focus one field forward. At the end of a section it decides from the entered values
     * whether to skip bonus entry or the mode choice, and after the last period it leaves set-up.
     */
    private void nextSetState() {
        switch (setState) {
            // Confirming the count discards the old periods and creates totalSetPeriods blank
            // counting-up ones; a count of 3 gives indices 0 to 2, all at zero.
            case SetPeriod:
                periods.clear();
                for (int i = 0; i < totalSetPeriods; i++) {
                    periods.add(new TimeControl(Mode.CountingUp, new Time(0, 0, 0), new Time(0, 0, 0), new Time(0, 0, 0), new Time(0, 0, 0)));
                }
                curSetPeriod = 0;
                changeSetState(SetState.SetPlayer1_Hour);
                break;
            case SetPlayer1_Hour:
                changeSetState(SetState.SetPlayer1_MinTens);
                break;
            case SetPlayer1_MinTens:
                changeSetState(SetState.SetPlayer1_MinOnes);
                break;
            case SetPlayer1_MinOnes:
                changeSetState(SetState.SetPlayer1_SecTens);
                break;
            case SetPlayer1_SecTens:
                changeSetState(SetState.SetPlayer1_SecOnes);
                break;
            case SetPlayer1_SecOnes:
                changeSetState(SetState.SetPlayer2_Hour);
                break;
            case SetPlayer2_Hour:
                changeSetState(SetState.SetPlayer2_MinTens);
                break;
            case SetPlayer2_MinTens:
                changeSetState(SetState.SetPlayer2_MinOnes);
                break;
            case SetPlayer2_MinOnes:
                changeSetState(SetState.SetPlayer2_SecTens);
                break;
            case SetPlayer2_SecTens:
                changeSetState(SetState.SetPlayer2_SecOnes);
                break;
            case SetPlayer2_SecOnes:
                // AdjustTime only edits the two live clocks, so after player2's last digit it goes
                // back to Paused.
                if (state == GameState.AdjustTime) {
                    changeState(GameState.Paused);
                    break;
                }
                if (periods.get(curSetPeriod).getBaseTime(player1.getName()).toString().equals("00000") &&
                        periods.get(curSetPeriod).getBaseTime(player2.getName()).toString().equals("00000")) {
                    // If base times for both players are entered as zero seconds,
                    // assume counting up mode is intended for this period.
                    periods.get(curSetPeriod).setMode(Mode.CountingUp);
                    if (curSetPeriod < periods.size() - 1) {
                        curSetPeriod++;
                        changeSetState(SetState.SetPlayer1_Hour);
                    } else {
                        changeState(GameState.ExitSet);
                    }
                } else {
                    changeSetState(SetState.SetPlayer1_BonusTens);
                }
                break;
            case SetPlayer1_BonusTens:
                changeSetState(SetState.SetPlayer1_BonusOnes);
                break;
            case SetPlayer1_BonusOnes:
                changeSetState(SetState.SetPlayer2_BonusTens);
                break;
            case SetPlayer2_BonusTens:
                changeSetState(SetState.SetPlayer2_BonusOnes);
                break;
            case SetPlayer2_BonusOnes:
                // Bonus digits only change seconds, so checking getSeconds covers every value
                // set-up can enter.
                if (periods.get(curSetPeriod).getBonusTime(player1.getName()).getSeconds() == 0 && periods.get(curSetPeriod).getBonusTime(player2.getName()).getSeconds() == 0) {
                    // If both bonus times are set to zero, assume Sudden Death mode is intended (overrides player initialization of Fischer mode).
                    periods.get(curSetPeriod).setMode(Mode.SuddenDeath);
                    if (curSetPeriod < periods.size() - 1) {
                        curSetPeriod++;
                        changeSetState(SetState.SetPlayer1_Hour);
                    } else {
                        changeState(GameState.ExitSet);
                    }
                } else {
                    changeSetState(SetState.SetBonusMode);
                }
                break;
            case SetBonusMode:
                // After the mode choice the next period starts at its first digit, or, after the
                // last period, set-up ends.
                if (curSetPeriod < periods.size() - 1) {
                    curSetPeriod++;
                    changeSetState(SetState.SetPlayer1_Hour);
                } else {
                    changeState(GameState.ExitSet);
                }
                break;
        }
    }


    /**
     * Removes the pending pulse and redraws with the text shown, so a field never stays blanked
     * after editing stops.
     */
    private void stopBlinkingText() {
        handler.removeCallbacks(runnable_SetClockPulse);
        isSetTextBlinkedOff = false;
        updateClocks();
    }


    private void startBlinkingText() {
        handler.postDelayed(runnable_SetClockPulse, SET_CLOCK_PULSE_DELAY);
    }


    /**
     * Each pulse flips between shown and blanked; with a 500 ms repost the field flashes once a
     * second.
     */
    private void pulseSetClock() {
        isSetTextBlinkedOff = !isSetTextBlinkedOff;
        updateClocks();
    }


    /**
     * Puts the game into a running state and posts the first event for the named clock.
     * changeState runs first, so isUnderway is already true at the tests below. In US delay the
     * delay runnable is posted instead of the tick; in Delay the tick and the Bronstein window run
     * side by side.
     */
    private void startClock(String clockName) {
        if (gameHasEnded) {
            changeState(GameState.EndedNoFreeze);
        } else {
            changeState(GameState.Playing);
        }
        switch (clockName) {
            case "player1":
                // US delay: the tick waits for runnable_USDelayPlayer1, which posts it with the
                // leftover kept in remainingPostTime_Player1.
                if (isUnderway && mode == Mode.USDelay) {
                    postCallTime_USDelay_Player1 = System.nanoTime();
                    handler.postDelayed(runnable_USDelayPlayer1, remainingPostTime_USDelay_Player1);
                } else {
                    postCallTime_Player1 = System.nanoTime();
                    // Posts only what is left of the current second, 1000 ms after a full tick or
                    // less after a pause, so a pause does not restart the second.
                    handler.postDelayed(runnable_ClockTickPlayer1, remainingPostTime_Player1);
                    if (isUnderway && mode == Mode.Delay) {
                        postCallTime_BronsteinDelay_Player1 = System.nanoTime();
                        handler.postDelayed(runnable_BronsteinDelayPlayer1, remainingPostTime_BronsteinDelay_Player1);
                    }
                }
                break;
            case "player2":
                if (isUnderway && mode == Mode.USDelay) {
                    postCallTime_USDelay_Player2 = System.nanoTime();
                    handler.postDelayed(runnable_USDelayPlayer2, remainingPostTime_USDelay_Player2);
                } else {
                    postCallTime_Player2 = System.nanoTime();
                    handler.postDelayed(runnable_ClockTickPlayer2, remainingPostTime_Player2);
                    if (isUnderway && mode == Mode.Delay) {
                        postCallTime_BronsteinDelay_Player2 = System.nanoTime();
                        handler.postDelayed(runnable_BronsteinDelayPlayer2, remainingPostTime_BronsteinDelay_Player2);
                    }
                }
                break;
            default:
                break;
        }
    }


    /**
     * Stops whichever clock has the turn, then shows the Paused controls.
     */
    private void pause() {
        if (isPlayer1Turn) {
            pauseClock(player1.getName());
        } else {
            pauseClock(player2.getName());
        }
        changeState(GameState.Paused);
    }


    /**
     * Cancels the named clock's pending events and keeps how much of each wait remained.
     * Nanoseconds divided by 1000000 give milliseconds: a tick posted 250,000,000 ns before the
     * pause leaves 1000 - 250 = 750 ms, which startClock reposts on resume.
     */
    private void pauseClock (String clockName) {
        long pauseTime;

        switch (clockName) {
            case "player1":
                // In US delay the delay window is paused first; if it has not ended, the tick was
                // never posted, so there is nothing more to pause.
                if (mode == Mode.USDelay) {
                    handler.removeCallbacks(runnable_USDelayPlayer1);
                    pauseTime = System.nanoTime() - postCallTime_USDelay_Player1;
                    remainingPostTime_USDelay_Player1 -= (pauseTime / 1000000);
                    /* If the US Delay has not yet expired, the clock itself has not started ticking. */
                    if (!player1.isDelayExpired()) {
                        return;
                    }
                }
                handler.removeCallbacks(runnable_ClockTickPlayer1);
                pauseTime = System.nanoTime() - postCallTime_Player1;
                remainingPostTime_Player1 -= (pauseTime / 1000000);
                // In Delay the Bronstein window is paused the same way, so a resume continues the
                // same window instead of opening a new one.
                if (mode == Mode.Delay) {
                    handler.removeCallbacks(runnable_BronsteinDelayPlayer1);
                    pauseTime = System.nanoTime() - postCallTime_BronsteinDelay_Player1;
                    remainingPostTime_BronsteinDelay_Player1 -= (pauseTime / 1000000);
                }
                break;
            case "player2":
                if (mode == Mode.USDelay) {
                    handler.removeCallbacks(runnable_USDelayPlayer2);
                    pauseTime = System.nanoTime() - postCallTime_USDelay_Player2;
                    remainingPostTime_USDelay_Player2 -= (pauseTime / 1000000);
                    /* If the US Delay has not yet expired, the clock itself has not started ticking. */
                    if (!player2.isDelayExpired()) {
                        return;
                    }
                }
                handler.removeCallbacks(runnable_ClockTickPlayer2);
                pauseTime = System.nanoTime() - postCallTime_Player2;
                remainingPostTime_Player2 -= (pauseTime / 1000000);
                if (mode == Mode.Delay) {
                    handler.removeCallbacks(runnable_BronsteinDelayPlayer2);
                    pauseTime = System.nanoTime() - postCallTime_BronsteinDelay_Player2;
                    remainingPostTime_BronsteinDelay_Player2 -= (pauseTime / 1000000);
                }
                break;
            default:
                break;
        }
    }


    // As at the first start, no clock starts for a player out of time; the game stays ended
    // without freeze, so that player can still hand the turn over.
    private void resume() {
        if (isPlayer1Turn && !player1.isOutOfTime()) {
            startClock(player1.getName());
        } else if (!isPlayer1Turn && !player2.isOutOfTime()) {
            startClock(player2.getName());
        } else {
            changeState(GameState.EndedNoFreeze);
        }
    }


    /**
     * Posts the repeating final flag for a player out of time and the one-off interim flag
     * otherwise; the flag runnables then run on the Handler after the current event.
     */
    private void indicatePlayer(PlayerData player) {
        if (player.isOutOfTime()) {
            if (player.equals(player1)) {
                handler.post(runnable_StartUltimateFlag_Player1);
            } else {
                handler.post(runnable_StartUltimateFlag_Player2);
            }
        } else {
            if (player.equals(player1)) {
                handler.post(runnable_StartInterimFlag_Player1);
            } else {
                handler.post(runnable_StartInterimFlag_Player2);
            }
        }
    }


    /**
     * Starts a new game from the stored settings. A tick or flag blink left in the queue would run
     * against the freshly loaded player data, count down the new clock or show the old flag.
     */
    private void reset() {
        /* Remove every clock and flag event still waiting in the Handler's message queue. */
        handler.removeCallbacksAndMessages(null);
        initFromPreferences();
    }


    /**
     * The current player, if one exists, is released. Turning the alarm on creates a new player
     * for the alarm sound. The final flag runnables start it only while alarmOn is set.
     */
    private void setAlarmOn(boolean isOn) {
        alarmOn = isOn;
        updateMuteButtonIcon();
        updateAlarmDisplay();

        if (mpAlarm != null) {
            mpAlarm.release();
        }
        if (alarmOn) {
            mpAlarm = MediaPlayer.create(MainActivity.this, R.raw.snd_alarm);
        }
    }


    /**
     * Saves at once so the setting survives a reset or restart; the periods are written too but
     * are unchanged here.
     */
    private void toggleMute() {
        setAlarmOn(!alarmOn);
        saveTimeControlPreferences();
    }


    private void updateMuteButtonIcon() {
        if (alarmOn) {
            button_PlusMute.setImageResource(R.drawable.ic_alarm_off);
        } else {
            button_PlusMute.setImageResource(R.drawable.ic_alarm_on);
        }
    }


    private void setFreezeOnZero(boolean isOn) {
        freezeOnZero = isOn;
        updateFreezeDisplay();
    }


    /**
     * Freeze decides in playerTimeExpired whether a final timeout stops both clocks or only the
     * expired one; it is saved right away like the alarm.
     */
    private void toggleFreeze() {
        setFreezeOnZero(!freezeOnZero);
        saveTimeControlPreferences();
    }


    /**
     * Lowers the focused field. In Set it edits the TimeControl at curSetPeriod; in AdjustTime it
     * edits the live PlayerData times. Either way it ends with changeSetState(setState), which
     * restarts the blink with the new value shown.
     */
    private void buttonMinus_Click() {
        if (state == GameState.Set) {
            switch (setState) {
                case SetPeriod:
                    // The count wraps from 1 up to 9 instead of reaching zero.
                    totalSetPeriods = (totalSetPeriods > 1) ? totalSetPeriods - 1 : 9;
                    updatePeriodDisplay();
                    break;
                case SetPlayer1_Hour:
                    // A digit of player1's base or bonus time is applied to both players, so equal
                    // times need only one entry; the player2 fields then change player2 alone.
                    periods.get(curSetPeriod).getBaseTime(player1.getName()).decrementHours_NoCarry();
                    periods.get(curSetPeriod).getBaseTime(player2.getName()).decrementHours_NoCarry();
                    break;
                case SetPlayer1_MinTens:
                    periods.get(curSetPeriod).getBaseTime(player1.getName()).decrementMinutes_NoCarry(true);
                    periods.get(curSetPeriod).getBaseTime(player2.getName()).decrementMinutes_NoCarry(true);
                    break;
                case SetPlayer1_MinOnes:
                    periods.get(curSetPeriod).getBaseTime(player1.getName()).decrementMinutes_NoCarry(false);
                    periods.get(curSetPeriod).getBaseTime(player2.getName()).decrementMinutes_NoCarry(false);
                    break;
                case SetPlayer1_SecTens:
                    periods.get(curSetPeriod).getBaseTime(player1.getName()).decrementSeconds_NoCarry(true);
                    periods.get(curSetPeriod).getBaseTime(player2.getName()).decrementSeconds_NoCarry(true);
                    break;
                case SetPlayer1_SecOnes:
                    periods.get(curSetPeriod).getBaseTime(player1.getName()).decrementSeconds_NoCarry(false);
                    periods.get(curSetPeriod).getBaseTime(player2.getName()).decrementSeconds_NoCarry(false);
                    break;
                case SetPlayer2_Hour:
                    periods.get(curSetPeriod).getBaseTime(player2.getName()).decrementHours_NoCarry();
                    break;
                case SetPlayer2_MinTens:
                    periods.get(curSetPeriod).getBaseTime(player2.getName()).decrementMinutes_NoCarry(true);
                    break;
                case SetPlayer2_MinOnes:
                    periods.get(curSetPeriod).getBaseTime(player2.getName()).decrementMinutes_NoCarry(false);
                    break;
                case SetPlayer2_SecTens:
                    periods.get(curSetPeriod).getBaseTime(player2.getName()).decrementSeconds_NoCarry(true);
                    break;
                case SetPlayer2_SecOnes:
                    periods.get(curSetPeriod).getBaseTime(player2.getName()).decrementSeconds_NoCarry(false);
                    break;
                case SetPlayer1_BonusTens:
                    periods.get(curSetPeriod).getBonusTime(player1.getName()).decrementSeconds_NoCarry(true);
                    periods.get(curSetPeriod).getBonusTime(player2.getName()).decrementSeconds_NoCarry(true);
                    break;
                case SetPlayer1_BonusOnes:
                    periods.get(curSetPeriod).getBonusTime(player1.getName()).decrementSeconds_NoCarry(false);
                    periods.get(curSetPeriod).getBonusTime(player2.getName()).decrementSeconds_NoCarry(false);
                    break;
                case SetPlayer2_BonusTens:
                    periods.get(curSetPeriod).getBonusTime(player2.getName()).decrementSeconds_NoCarry(true);
                    break;
                case SetPlayer2_BonusOnes:
                    periods.get(curSetPeriod).getBonusTime(player2.getName()).decrementSeconds_NoCarry(false);
                    break;
                case SetBonusMode:
                    // Minus cycles the bonus mode from Fischer to US delay to Delay and back to
                    // Fischer, the reverse of buttonPlus_Click.
                    switch (periods.get(curSetPeriod).getMode()) {
                        case Fischer:
                            periods.get(curSetPeriod).setMode(Mode.USDelay);
                            break;
                        case Delay:
                            periods.get(curSetPeriod).setMode(Mode.Fischer);
                            break;
                        case USDelay:
                            periods.get(curSetPeriod).setMode(Mode.Delay);
                            break;
                        default:
                            break;
                    }
                    break;
                default:
                    break;
            }
        } else { /* Else adjust state. */
                // Adjusting a paused game edits the live clocks, never the stored periods, so the
                // change lasts only for this game.
                switch (setState) {
                    case SetPlayer1_Hour:
                        player1.decrementHours_NoCarry();
                        break;
                    case SetPlayer1_MinTens:
                        player1.decrementMinutes_NoCarry(true);
                        break;
                    case SetPlayer1_MinOnes:
                        player1.decrementMinutes_NoCarry(false);
                        break;
                    case SetPlayer1_SecTens:
                        player1.decrementSeconds_NoCarry(true);
                        break;
                    case SetPlayer1_SecOnes:
                        player1.decrementSeconds_NoCarry(false);
                        break;
                    case SetPlayer2_Hour:
                        player2.decrementHours_NoCarry();
                        break;
                    case SetPlayer2_MinTens:
                        player2.decrementMinutes_NoCarry(true);
                        break;
                    case SetPlayer2_MinOnes:
                        player2.decrementMinutes_NoCarry(false);
                        break;
                    case SetPlayer2_SecTens:
                        player2.decrementSeconds_NoCarry(true);
                        break;
                    case SetPlayer2_SecOnes:
                        player2.decrementSeconds_NoCarry(false);
                        break;
                    case SetPlayer1_BonusTens:
                        player1.decrementBonus_NoCarry(true);
                        break;
                    case SetPlayer1_BonusOnes:
                        player1.decrementBonus_NoCarry(false);
                        break;
                    case SetPlayer2_BonusTens:
                        player2.decrementBonus_NoCarry(true);
                        break;
                    default:
                        break;
                }
        }
        changeSetState(setState);
    }


    /**
     * Mirror of buttonMinus_Click: raises the focused field in the same places, with player1's
     * set-up digits again copied to player2, and restarts the blink.
     */
    private void buttonPlus_Click() {

        if (state == GameState.Set) {
            switch (setState) {
                case SetPeriod:
                    // The count wraps from 9 back to 1, keeping it between 1 and 9.
                    totalSetPeriods = (totalSetPeriods < 9) ? 1 + totalSetPeriods : 1;
                    updatePeriodDisplay();
                    break;
                case SetPlayer1_Hour:
                    periods.get(curSetPeriod).getBaseTime(player1.getName()).incrementHours_NoCarry();
                    periods.get(curSetPeriod).getBaseTime(player2.getName()).incrementHours_NoCarry();
                    break;
                case SetPlayer1_MinTens:
                    periods.get(curSetPeriod).getBaseTime(player1.getName()).incrementMinutes_NoCarry(true);
                    periods.get(curSetPeriod).getBaseTime(player2.getName()).incrementMinutes_NoCarry(true);
                    break;
                case SetPlayer1_MinOnes:
                    periods.get(curSetPeriod).getBaseTime(player1.getName()).incrementMinutes_NoCarry(false);
                    periods.get(curSetPeriod).getBaseTime(player2.getName()).incrementMinutes_NoCarry(false);
                    break;
                case SetPlayer1_SecTens:
                    periods.get(curSetPeriod).getBaseTime(player1.getName()).incrementSeconds_NoCarry(true);
                    periods.get(curSetPeriod).getBaseTime(player2.getName()).incrementSeconds_NoCarry(true);
                    break;
                case SetPlayer1_SecOnes:
                    periods.get(curSetPeriod).getBaseTime(player1.getName()).incrementSeconds_NoCarry(false);
                    periods.get(curSetPeriod).getBaseTime(player2.getName()).incrementSeconds_NoCarry(false);
                    break;
                case SetPlayer2_Hour:
                    periods.get(curSetPeriod).getBaseTime(player2.getName()).incrementHours_NoCarry();
                    break;
                case SetPlayer2_MinTens:
                    periods.get(curSetPeriod).getBaseTime(player2.getName()).incrementMinutes_NoCarry(true);
                    break;
                case SetPlayer2_MinOnes:
                    periods.get(curSetPeriod).getBaseTime(player2.getName()).incrementMinutes_NoCarry(false);
                    break;
                case SetPlayer2_SecTens:
                    periods.get(curSetPeriod).getBaseTime(player2.getName()).incrementSeconds_NoCarry(true);
                    break;
                case SetPlayer2_SecOnes:
                    periods.get(curSetPeriod).getBaseTime(player2.getName()).incrementSeconds_NoCarry(false);
                    break;
                case SetPlayer1_BonusTens:
                    periods.get(curSetPeriod).getBonusTime(player1.getName()).incrementSeconds_NoCarry(true);
                    periods.get(curSetPeriod).getBonusTime(player2.getName()).incrementSeconds_NoCarry(true);
                    break;
                case SetPlayer1_BonusOnes:
                    periods.get(curSetPeriod).getBonusTime(player1.getName()).incrementSeconds_NoCarry(false);
                    periods.get(curSetPeriod).getBonusTime(player2.getName()).incrementSeconds_NoCarry(false);
                    break;
                case SetPlayer2_BonusTens:
                    periods.get(curSetPeriod).getBonusTime(player2.getName()).incrementSeconds_NoCarry(true);
                    break;
                case SetPlayer2_BonusOnes:
                    periods.get(curSetPeriod).getBonusTime(player2.getName()).incrementSeconds_NoCarry(false);
                    break;
                case SetBonusMode:
                    // Plus cycles the bonus mode from Fischer to Delay to US delay and back to
                    // Fischer.
                    switch (periods.get(curSetPeriod).getMode()) {
                        case Fischer:
                            periods.get(curSetPeriod).setMode(Mode.Delay);
                            break;
                        case Delay:
                            periods.get(curSetPeriod).setMode(Mode.USDelay);
                            break;
                        case USDelay:
                            periods.get(curSetPeriod).setMode(Mode.Fischer);
                            break;
                        default:
                            break;
                    }
                    break;
                default:
                    break;
            }
        } else { /* Else adjust state. */
            switch (setState) {
                case SetPlayer1_Hour:
                    player1.incrementHours_NoCarry();
                    break;
                case SetPlayer1_MinTens:
                    player1.incrementMinutes_NoCarry(true);
                    break;
                case SetPlayer1_MinOnes:
                    player1.incrementMinutes_NoCarry(false);
                    break;
                case SetPlayer1_SecTens:
                    player1.incrementSeconds_NoCarry(true);
                    break;
                case SetPlayer1_SecOnes:
                    player1.incrementSeconds_NoCarry(false);
                    break;
                case SetPlayer2_Hour:
                    player2.incrementHours_NoCarry();
                    break;
                case SetPlayer2_MinTens:
                    player2.incrementMinutes_NoCarry(true);
                    break;
                case SetPlayer2_MinOnes:
                    player2.incrementMinutes_NoCarry(false);
                    break;
                case SetPlayer2_SecTens:
                    player2.incrementSeconds_NoCarry(true);
                    break;
                case SetPlayer2_SecOnes:
                    player2.incrementSeconds_NoCarry(false);
                    break;
                case SetPlayer1_BonusTens:
                    player1.incrementBonus_NoCarry(true);
                    break;
                case SetPlayer1_BonusOnes:
                    player1.incrementBonus_NoCarry(false);
                    break;
                case SetPlayer2_BonusTens:
                    player2.incrementBonus_NoCarry(true);
                    break;
                case SetPlayer2_BonusOnes:
                    player2.incrementBonus_NoCarry(false);
                    break;
                default:
                    break;
            }
        }
        changeSetState(setState);
    }


    /**
     * One tick is one second: counting-up periods add it, every other mode takes it away, then
     * both clocks are redrawn.
     */
    private void tickPlayer1() {
        if (mode == Mode.CountingUp) {
            player1.incrementSeconds();
        } else {
            player1.decrementSeconds();
        }
        updateClocks();
    }


    private void tickPlayer2() {
        if (mode == Mode.CountingUp) {
            player2.incrementSeconds();
        } else {
            player2.decrementSeconds();
        }
        updateClocks();
    }


    /* Handle a user click or touch on the player 1 'clock'. */
    private void player1Clock_Click() {
        // A tap acts only while it is player1's turn, so tapping the waiting side does nothing.
        if (!isPlayer1Turn) {
            return;
        }
        switch (state) {
            // Before the start, tapping gives the turn to player2 and makes player1 black, so the
            // side that taps first plays black; a tap on player2's side then undoes it.
            case Initialized:
                switchTurnTo(player2.getName());
                player1IsWhite = false;
                updateColorsDisplay();
                break;
            case Playing:
                // Order matters: the running clock is paused and its bonus settled before the turn
                // switches, then the other clock is armed for its mode and started.
                endTurn(player1);
                switchTurnTo(player2.getName());
                startTurn(player2);
                break;
            case EndedNoFreeze:
                // The turn switches first. If player1 still has time, its clock is paused and
                // settled and player2's clock is not started; if player1 is the one out of time,
                // player2's clock starts.
                switchTurnTo(player2.getName());
                if (!player1.isOutOfTime()) {
                    endTurn(player1);
                } else {
                    // The expired player hands over; the other clock starts running.
                    startTurn(player2);
                }
                break;
            // Paused or over: the tap only moves the turn marker and starts no clock.
            case Paused:
            case GameOver:
                switchTurnTo(player2.getName());
                break;
            default:
                return;
        }
    }


    /* Handle a user click or touch on the player 2 'clock'. */
    private void player2Clock_Click() {
        // Mirror of player1Clock_Click with the roles swapped; a tap here before the start makes
        // player1 white again.
        if (isPlayer1Turn) {
            return;
        }
        switch (state) {
            case Initialized:
                switchTurnTo(player1.getName());
                player1IsWhite = true;
                updateColorsDisplay();
                break;
            case Playing:
                endTurn(player2);
                switchTurnTo(player1.getName());
                startTurn(player1);
                break;
            case EndedNoFreeze:
                switchTurnTo(player1.getName());
                if (!player2.isOutOfTime()) {
                    endTurn(player2);
                } else {
                    // The expired player hands over; the other clock starts running.
                    startTurn(player1);
                }
                break;
            case Paused:
            case GameOver:
                switchTurnTo(player1.getName());
                break;
            default:
                return;
        }
    }


    /**
     * Pauses the clock, counts a move and settles the bonus for the mode. Fischer applies the
     * bonus after every move. In Delay with a 5 s bonus and 3:00 at move start, a move in 3 s
     * restores 3:00, while a move in 8 s keeps 2:52 and then applies the bonus. US delay and the
     * other modes need no settling.
     */
    private void endTurn(PlayerData playerThatEnded) {
        if (playerThatEnded.equals(player1)) {
            pauseClock(player1.getName());
            player1.incrementMovesTaken();
            updateMovesDisplay();

            switch (mode) {
                case Fischer:
                    player1.applyBonus();
                    updateClocks();
                    break;
                case Delay:
                    // delayExpired is cleared here because startTurn does not clear it for Delay;
                    // in the other branch it is already false.
                    if (playerThatEnded.isDelayExpired()) {
                        playerThatEnded.setDelayExpired(false);
                        playerThatEnded.applyBonus();
                    } else {
                        // The sub-second wait is restored too, so the next turn resumes the tick
                        // phase from the move start.
                        playerThatEnded.setRemainingTime(new Time(playerThatEnded.getTimeAtMoveStart()));
                        remainingPostTime_Player1 = playerThatEnded.getRemainingPostDelayAtMoveStart();
                    }
                    updateClocks();
                    break;
                default:
                    break;
            }
        } else {
            pauseClock(player2.getName());
            player2.incrementMovesTaken();
            updateMovesDisplay();

            switch (mode) {
                case Fischer:
                    player2.applyBonus();
                    updateClocks();
                    break;
                case Delay:
                    if (playerThatEnded.isDelayExpired()) {
                        playerThatEnded.setDelayExpired(false);
                        playerThatEnded.applyBonus();
                    } else {
                        playerThatEnded.setRemainingTime(new Time(playerThatEnded.getTimeAtMoveStart()));
                        remainingPostTime_Player2 = playerThatEnded.getRemainingPostDelayAtMoveStart();
                    }
                    updateClocks();
                    break;
                default:
                    break;
            }
        }
    }


    /**
     * Arms the turn's delay state before starting the clock. Delay saves the time and sub-second
     * wait at move start and opens a window of bonus seconds times 1000 ms, e.g. 5000 ms for a 5 s
     * bonus. US delay clears delayExpired and uses the same length as the wait before the tick.
     * Other modes start the clock directly.
     */
    private void startTurn(PlayerData playerThatStarted) {
        switch (mode) {
            case Delay:
                playerThatStarted.setTimeAtMoveStart(new Time(playerThatStarted.getRemainingTime()));
                if (playerThatStarted.equals(player1)) {
                    playerThatStarted.setRemainingPostDelayAtMoveStart(remainingPostTime_Player1);
                    remainingPostTime_BronsteinDelay_Player1 = playerThatStarted.getBonus().getSeconds() * 1000;
                } else {
                    playerThatStarted.setRemainingPostDelayAtMoveStart(remainingPostTime_Player2);
                    remainingPostTime_BronsteinDelay_Player2 = playerThatStarted.getBonus().getSeconds() * 1000;
                }
                break;
            case USDelay:
                playerThatStarted.setDelayExpired(false);
                long delayTimeInMs = playerThatStarted.getBonus().getSeconds() * 1000;
                if (playerThatStarted.equals(player1)) {
                    remainingPostTime_USDelay_Player1 = delayTimeInMs;
                } else {
                    remainingPostTime_USDelay_Player2 = delayTimeInMs;
                }
                break;
        }
        startClock(playerThatStarted.getName());
    }


    /**
     * Sets isPlayer1Turn and swaps the background and text colours; an unknown name changes
     * nothing. No clock is started or stopped here.
     */
    private void switchTurnTo(String clockName) {
        switch (clockName) {
            case "player1":
                layout_Player1.setBackgroundColor(getResources().getColor(R.color.colorPlayerActive));
                textView_Player1_Clock.setTextColor(getResources().getColor(R.color.colorPlayerTextActive));
                layout_Player2.setBackgroundColor(getResources().getColor(R.color.colorPlayerInactive));
                textView_Player2_Clock.setTextColor(getResources().getColor(R.color.colorPlayerTextInactive));
                isPlayer1Turn = true;
                break;
            case "player2":
                layout_Player1.setBackgroundColor(getResources().getColor(R.color.colorPlayerInactive));
                textView_Player1_Clock.setTextColor(getResources().getColor(R.color.colorPlayerTextInactive));
                layout_Player2.setBackgroundColor(getResources().getColor(R.color.colorPlayerActive));
                textView_Player2_Clock.setTextColor(getResources().getColor(R.color.colorPlayerTextActive));
                isPlayer1Turn = false;
                break;
            default:
                return;
        }
    }


    /**
     * Splits the five-digit time string into the five arguments of clockText_Time, one character
     * each.
     */
    private String getClockText_PlayerTime_BlinkedOn(PlayerData player) {
        String timeString = player.getTimeString();
        return getString(R.string.clockText_Time, timeString.substring(0, 1),
                timeString.substring(1, 2), timeString.substring(2, 3),
                timeString.substring(3, 4), timeString.substring(4));
    }


    /**
     * Same split, with the digit being edited replaced by a space for the blanked half of the
     * blink; any other setState leaves all five digits in place.
     */
    private String getClockText_PlayerTime_BlinkedOff(PlayerData player) {
        String timeString = player.getTimeString();
        String hour = timeString.substring(0, 1);
        String minTens = timeString.substring(1, 2);
        String minOnes = timeString.substring(2, 3);
        String secTens = timeString.substring(3, 4);
        String secOnes = timeString.substring(4);

        switch (setState) {
            case SetPlayer1_Hour:
            case SetPlayer2_Hour:
                hour = " ";
                break;
            case SetPlayer1_MinTens:
            case SetPlayer2_MinTens:
                minTens = " ";
                break;
            case SetPlayer1_MinOnes:
            case SetPlayer2_MinOnes:
                minOnes = " ";
                break;
            case SetPlayer1_SecTens:
            case SetPlayer2_SecTens:
                secTens = " ";
                break;
            case SetPlayer1_SecOnes:
            case SetPlayer2_SecOnes:
                secOnes = " ";
                break;
            default:
                break;
        }

        return getString(R.string.clockText_Time, hour, minTens, minOnes, secTens, secOnes);
    }


    /**
     * The bonus string is split into tens and ones for clockText_Bonus.
     */
    private String getClockText_PlayerBonus_BlinkedOn(PlayerData player) {
        String bonusString = player.getBonusString();
        return getString(R.string.clockText_Bonus, bonusString.substring(0, 1),
                bonusString.substring(1));
    }


    /**
     * Blanks the bonus digit being edited; any other setState leaves both digits.
     */
    private String getClockText_PlayerBonus_BlinkedOff(PlayerData player) {
        String bonusString = player.getBonusString();
        String bonusTens = bonusString.substring(0, 1);
        String bonusOnes = bonusString.substring(1);

        switch (setState) {
            case SetPlayer1_BonusTens:
            case SetPlayer2_BonusTens:
                bonusTens = " ";
                break;
            case SetPlayer1_BonusOnes:
            case SetPlayer2_BonusOnes:
                bonusOnes = " ";
                break;
            default:
                break;
        }
        return getString(R.string.clockText_Bonus, bonusTens, bonusOnes);
    }


    /**
     * Label for the mode being played, used while adjusting; counting-up and sudden-death periods
     * fall back to the literal MODE.
     */
    private String getClockText_BonusMode() {
        String modeString = "MODE";
        switch (mode) {
            case Fischer:
                modeString = getString(R.string.clockText_Fischer);
                break;
            case Delay:
                modeString = getString(R.string.clockText_Delay);
                break;
            case USDelay:
                modeString = getString(R.string.clockText_USDelay);
                break;
        }
        return modeString;
    }


    /**
     * Reads the period being set up rather than the players, so set-up shows the stored values.
     */
    private String getClockText_PeriodTime_BlinkedOn(String playerName) {
        String timeString = periods.get(curSetPeriod).getBaseTime(playerName).toString();
        return getString(R.string.clockText_Time, timeString.substring(0, 1),
                timeString.substring(1, 2), timeString.substring(2, 3),
                timeString.substring(3, 4), timeString.substring(4));
    }


    /**
     * Same blanking as getClockText_PlayerTime_BlinkedOff, applied to the stored base time of
     * curSetPeriod.
     */
    private String getClockText_PeriodTime_BlinkedOff(String playerName) {
        String timeString = periods.get(curSetPeriod).getBaseTime(playerName).toString();
        String hour = timeString.substring(0, 1);
        String minTens = timeString.substring(1, 2);
        String minOnes = timeString.substring(2, 3);
        String secTens = timeString.substring(3, 4);
        String secOnes = timeString.substring(4);

        switch (setState) {
            case SetPlayer1_Hour:
            case SetPlayer2_Hour:
                hour = " ";
                break;
            case SetPlayer1_MinTens:
            case SetPlayer2_MinTens:
                minTens = " ";
                break;
            case SetPlayer1_MinOnes:
            case SetPlayer2_MinOnes:
                minOnes = " ";
                break;
            case SetPlayer1_SecTens:
            case SetPlayer2_SecTens:
                secTens = " ";
                break;
            case SetPlayer1_SecOnes:
            case SetPlayer2_SecOnes:
                secOnes = " ";
                break;
            default:
                break;
        }

        return getString(R.string.clockText_Time, hour, minTens, minOnes, secTens, secOnes);
    }


    /**
     * Only the last two characters of the bonus Time, its seconds digits, are shown, matching the
     * seconds-only bonus editing.
     */
    private String getClockText_PeriodBonus_BlinkedOn(String playerName) {
        String timeString = periods.get(curSetPeriod).getBonusTime(playerName).toString();
        return getString(R.string.clockText_Bonus, timeString.substring(3, 4),
                timeString.substring(4));
    }


    private String getClockText_PeriodBonus_BlinkedOff(String playerName) {
        String timeString = periods.get(curSetPeriod).getBonusTime(playerName).toString();
        String bonusTens = timeString.substring(3, 4);
        String bonusOnes = timeString.substring(4);

        switch (setState) {
            case SetPlayer1_BonusTens:
            case SetPlayer2_BonusTens:
                bonusTens = " ";
                break;
            case SetPlayer1_BonusOnes:
            case SetPlayer2_BonusOnes:
                bonusOnes = " ";
                break;
            default:
                break;
        }
        return getString(R.string.clockText_Bonus, bonusTens, bonusOnes);
    }


    /**
     * Same as getClockText_BonusMode but for the period being set up, so the choice shows before
     * the game uses it.
     */
    private String getClockText_PeriodBonusMode() {
        String modeString = "MODE";
        switch (periods.get(curSetPeriod).getMode()) {
            case Fischer:
                modeString = getString(R.string.clockText_Fischer);
                break;
            case Delay:
                modeString = getString(R.string.clockText_Delay);
                break;
            case USDelay:
                modeString = getString(R.string.clockText_USDelay);
                break;
        }
        return modeString;
    }


    /**
     * Refreshes the indicators that do not change each second; changeSetState calls it on every
     * field change.
     */
    private void updateGlobalDisplay() {
        updateAlarmDisplay();
        updateFreezeDisplay();
        updateColorsDisplay();
        updateMovesDisplay();
        updatePeriodDisplay();
    }


    private void updateAlarmDisplay() {
        if (alarmOn) {
            imageView_Sound.setImageResource(R.drawable.ic_alarm_on);
        } else {
            imageView_Sound.setImageResource(R.drawable.ic_transparent);
        }
    }


    private void updateFreezeDisplay() {
        if (freezeOnZero) {
            imageView_Freeze.setImageResource(R.drawable.ic_freeze);
        } else {
            imageView_Freeze.setImageResource(R.drawable.ic_transparent);
        }
    }


    private void updateColorsDisplay() {
        if (player1IsWhite) {
            imageView_Player1_Color.setImageResource(R.drawable.icon_color_white);
            imageView_Player2_Color.setImageResource(R.drawable.icon_color_black);
        } else {
            imageView_Player1_Color.setImageResource(R.drawable.icon_color_black);
            imageView_Player2_Color.setImageResource(R.drawable.icon_color_white);
        }
    }


    /**
     * Move counts are padded to three digits, so 7 moves shows as mv. 007.
     */
    private void updateMovesDisplay() {
        textView_Player1_Move.setText("mv. " + String.format("%03d", player1.getMovesTaken()));
        textView_Player2_Move.setText("mv. " + String.format("%03d", player2.getMovesTaken()));
    }


    /**
     * While setting up, shows the period being edited out of the chosen count; otherwise the
     * period in play out of the loaded list, so index 1 of 3 periods passes 2 and 3.
     */
    private void updatePeriodDisplay() {
        if (state == GameState.Set) {
            textView_Period.setText(getString(R.string.period, curSetPeriod + 1, totalSetPeriods));
        } else {
            textView_Period.setText(getString(R.string.period, curPeriod + 1, periods.size()));
        }
    }


    /**
     * Both sides show the same label, since a period's mode applies to both players.
     */
    private void updateModeTextViews() {
        switch (mode) {
            case CountingUp:
                textView_Player1_Mode.setText(getString(R.string.mode_Upcount));
                textView_Player2_Mode.setText(getString(R.string.mode_Upcount));
                break;
            case SuddenDeath:
                textView_Player1_Mode.setText(getString(R.string.mode_SuddenDeath));
                textView_Player2_Mode.setText(getString(R.string.mode_SuddenDeath));
                break;
            case Fischer:
                textView_Player1_Mode.setText(getString(R.string.mode_Fischer));
                textView_Player2_Mode.setText(getString(R.string.mode_Fischer));
                break;
            case Delay:
                textView_Player1_Mode.setText(getString(R.string.mode_Delay));
                textView_Player2_Mode.setText(getString(R.string.mode_Delay));
                break;
            case USDelay:
                textView_Player1_Mode.setText(getString(R.string.mode_USDelay));
                textView_Player2_Mode.setText(getString(R.string.mode_USDelay));
                break;
        }
    }


    /**
     * Hidden during set-up because they describe the period in play; ExitSet shows them again.
     */
    private void hideModeTextViews() {
        textView_Player1_Mode.setVisibility(View.INVISIBLE);
        textView_Player2_Mode.setVisibility(View.INVISIBLE);
    }


    private void showModeTextViews() {
        textView_Player1_Mode.setVisibility(View.VISIBLE);
        textView_Player2_Mode.setVisibility(View.VISIBLE);
    }


    /**
     * Rebuilds both clock texts, the set-up hints and the active-side background from state,
     * setState and the blink phase. Set shows stored period values, AdjustTime the live times with
     * the edited field blinking, and every other state plain live times. It runs on each tick,
     * edit and pulse, so this background follows isPlayer1Turn or the edited side and replaces any
     * colour set earlier.
     */
    private void updateClocks() {
        String player1ClockText = "";
        String player2ClockText = "";
        String player1SetInfoText = "";
        String player2SetInfoText = "";

        if (state == GameState.Set) {
            switch (setState) {
                case SetPeriod:
                    // The period count blinks as a whole; in the blanked half nothing is shown.
                    player1ClockText = (isSetTextBlinkedOff) ? "" : getString(R.string.clockText_Period, totalSetPeriods);
                    player1SetInfoText = getString(R.string.setInfo_Period);

                    layout_Player1.setBackgroundColor(getResources().getColor(R.color.colorPlayerActive));
                    layout_Player2.setBackgroundColor(getResources().getColor(R.color.colorPlayerInactive));
                    break;
                case SetPlayer1_Hour:
                case SetPlayer1_MinTens:
                case SetPlayer1_MinOnes:
                case SetPlayer1_SecTens:
                case SetPlayer1_SecOnes:
                    player1ClockText = (isSetTextBlinkedOff) ? getClockText_PeriodTime_BlinkedOff(player1.getName()) : getClockText_PeriodTime_BlinkedOn(player1.getName());
                    player1SetInfoText = getString(R.string.setInfo_Time);
                    player2ClockText = getClockText_PeriodTime_BlinkedOn(player2.getName());

                    layout_Player1.setBackgroundColor(getResources().getColor(R.color.colorPlayerActive));
                    layout_Player2.setBackgroundColor(getResources().getColor(R.color.colorPlayerInactive));
                    break;
                case SetPlayer2_Hour:
                case SetPlayer2_MinTens:
                case SetPlayer2_MinOnes:
                case SetPlayer2_SecTens:
                case SetPlayer2_SecOnes:
                    player2ClockText = (isSetTextBlinkedOff) ? getClockText_PeriodTime_BlinkedOff(player2.getName()) : getClockText_PeriodTime_BlinkedOn(player2.getName());
                    player1ClockText = getClockText_PeriodTime_BlinkedOn(player1.getName());
                    player2SetInfoText = getString(R.string.setInfo_Time);

                    layout_Player1.setBackgroundColor(getResources().getColor(R.color.colorPlayerInactive));
                    layout_Player2.setBackgroundColor(getResources().getColor(R.color.colorPlayerActive));
                    break;
                case SetPlayer1_BonusTens:
                case SetPlayer1_BonusOnes:
                    player1ClockText = (isSetTextBlinkedOff) ? getClockText_PeriodBonus_BlinkedOff(player1.getName()) : getClockText_PeriodBonus_BlinkedOn(player1.getName());
                    player1SetInfoText = getString(R.string.setInfo_Bonus);
                    player2ClockText = getClockText_PeriodBonus_BlinkedOn(player2.getName());

                    layout_Player1.setBackgroundColor(getResources().getColor(R.color.colorPlayerActive));
                    layout_Player2.setBackgroundColor(getResources().getColor(R.color.colorPlayerInactive));
                    break;
                case SetPlayer2_BonusTens:
                case SetPlayer2_BonusOnes:
                    player2ClockText = (isSetTextBlinkedOff) ? getClockText_PeriodBonus_BlinkedOff(player2.getName()) : getClockText_PeriodBonus_BlinkedOn(player2.getName());
                    player1ClockText = getClockText_PeriodBonus_BlinkedOn(player1.getName());
                    player2SetInfoText = getString(R.string.setInfo_Bonus);

                    layout_Player1.setBackgroundColor(getResources().getColor(R.color.colorPlayerInactive));
                    layout_Player2.setBackgroundColor(getResources().getColor(R.color.colorPlayerActive));
                    break;
                case SetBonusMode:
                    player1ClockText = (isSetTextBlinkedOff) ? "" : getClockText_PeriodBonusMode();
                    player1SetInfoText = getString(R.string.setInfo_BonusMode);
                    player2ClockText = "";

                    layout_Player1.setBackgroundColor(getResources().getColor(R.color.colorPlayerActive));
                    layout_Player2.setBackgroundColor(getResources().getColor(R.color.colorPlayerInactive));
                    break;
                default:
                    // With no field selected, Set shows the stored base times of curSetPeriod for
                    // both players.
                    player1ClockText = getClockText_PeriodTime_BlinkedOn(player1.getName());
                    player2ClockText = getClockText_PeriodTime_BlinkedOn(player2.getName());
                    if (isPlayer1Turn) {
                        layout_Player1.setBackgroundColor(getResources().getColor(R.color.colorPlayerActive));
                        layout_Player2.setBackgroundColor(getResources().getColor(R.color.colorPlayerInactive));

                    } else {
                        layout_Player1.setBackgroundColor(getResources().getColor(R.color.colorPlayerInactive));
                        layout_Player2.setBackgroundColor(getResources().getColor(R.color.colorPlayerActive));
                    }
                    break;
            }
        } else if (state == GameState.AdjustTime) {
            // Same layout as Set, but the values come from the live PlayerData objects.
            switch (setState) {
                case SetPeriod:
                    player1ClockText = (isSetTextBlinkedOff) ? "" : getString(R.string.clockText_Period, periods.size());
                    player1SetInfoText = getString(R.string.setInfo_Period);

                    layout_Player1.setBackgroundColor(getResources().getColor(R.color.colorPlayerActive));
                    layout_Player2.setBackgroundColor(getResources().getColor(R.color.colorPlayerInactive));
                    break;
                case SetPlayer1_Hour:
                case SetPlayer1_MinTens:
                case SetPlayer1_MinOnes:
                case SetPlayer1_SecTens:
                case SetPlayer1_SecOnes:
                    player1ClockText = (isSetTextBlinkedOff) ? getClockText_PlayerTime_BlinkedOff(player1) : getClockText_PlayerTime_BlinkedOn(player1);
                    player1SetInfoText = getString(R.string.setInfo_Time);
                    player2ClockText = getClockText_PlayerTime_BlinkedOn(player2);

                    layout_Player1.setBackgroundColor(getResources().getColor(R.color.colorPlayerActive));
                    layout_Player2.setBackgroundColor(getResources().getColor(R.color.colorPlayerInactive));
                    break;
                case SetPlayer2_Hour:
                case SetPlayer2_MinTens:
                case SetPlayer2_MinOnes:
                case SetPlayer2_SecTens:
                case SetPlayer2_SecOnes:
                    player2ClockText = (isSetTextBlinkedOff) ? getClockText_PlayerTime_BlinkedOff(player2) : getClockText_PlayerTime_BlinkedOn(player2);
                    player1ClockText = getClockText_PlayerTime_BlinkedOn(player1);
                    player2SetInfoText = getString(R.string.setInfo_Time);

                    layout_Player1.setBackgroundColor(getResources().getColor(R.color.colorPlayerInactive));
                    layout_Player2.setBackgroundColor(getResources().getColor(R.color.colorPlayerActive));
                    break;
                case SetPlayer1_BonusTens:
                case SetPlayer1_BonusOnes:
                    player1ClockText = (isSetTextBlinkedOff) ? getClockText_PlayerBonus_BlinkedOff(player1) : getClockText_PlayerBonus_BlinkedOn(player1);
                    player1SetInfoText = getString(R.string.setInfo_Bonus);
                    player2ClockText = getClockText_PlayerBonus_BlinkedOn(player2);

                    layout_Player1.setBackgroundColor(getResources().getColor(R.color.colorPlayerActive));
                    layout_Player2.setBackgroundColor(getResources().getColor(R.color.colorPlayerInactive));
                    break;
                case SetPlayer2_BonusTens:
                case SetPlayer2_BonusOnes:
                    player2ClockText = (isSetTextBlinkedOff) ? getClockText_PlayerBonus_BlinkedOff(player2) : getClockText_PlayerBonus_BlinkedOn(player2);
                    player1ClockText = getClockText_PlayerBonus_BlinkedOn(player1);
                    player2SetInfoText = getString(R.string.setInfo_Bonus);

                    layout_Player1.setBackgroundColor(getResources().getColor(R.color.colorPlayerInactive));
                    layout_Player2.setBackgroundColor(getResources().getColor(R.color.colorPlayerActive));
                    break;
                case SetBonusMode:
                    player1ClockText = (isSetTextBlinkedOff) ? "" : getClockText_BonusMode();
                    player1SetInfoText = getString(R.string.setInfo_BonusMode);
                    player2ClockText = "";

                    layout_Player1.setBackgroundColor(getResources().getColor(R.color.colorPlayerActive));
                    layout_Player2.setBackgroundColor(getResources().getColor(R.color.colorPlayerInactive));
                    break;
                default:
                    player1ClockText = getClockText_PlayerTime_BlinkedOn(player1);
                    player2ClockText = getClockText_PlayerTime_BlinkedOn(player2);
                    if (isPlayer1Turn) {
                        layout_Player1.setBackgroundColor(getResources().getColor(R.color.colorPlayerActive));
                        layout_Player2.setBackgroundColor(getResources().getColor(R.color.colorPlayerInactive));
                    } else {
                        layout_Player1.setBackgroundColor(getResources().getColor(R.color.colorPlayerInactive));
                        layout_Player2.setBackgroundColor(getResources().getColor(R.color.colorPlayerActive));
                    }
                    break;
            }
        } else {
            // Outside editing both clocks show live time without blinking.
            player1ClockText = getClockText_PlayerTime_BlinkedOn(player1);
            player2ClockText = getClockText_PlayerTime_BlinkedOn(player2);
            if (isPlayer1Turn) {
                layout_Player1.setBackgroundColor(getResources().getColor(R.color.colorPlayerActive));
                layout_Player2.setBackgroundColor(getResources().getColor(R.color.colorPlayerInactive));
            } else {
                layout_Player1.setBackgroundColor(getResources().getColor(R.color.colorPlayerInactive));
                layout_Player2.setBackgroundColor(getResources().getColor(R.color.colorPlayerActive));
            }
        }

        // Every text is written on each call, so hints and blanked fields from an earlier state
        // are cleared.
        textView_Player1_Clock.setText(player1ClockText);
        textView_Player2_Clock.setText(player2ClockText);
        textView_Player1_SetInfo.setText(player1SetInfoText);
        textView_Player2_SetInfo.setText(player2SetInfoText);
    }
}
