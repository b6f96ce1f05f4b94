package com.velleren.happychessclock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;

import android.graphics.Typeface;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private MainActivity activity;

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void launchShowsOneCountUpPeriodAtZero() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals("0:00:00", text(R.id.textView_Player1_Clock));
        assertEquals("0:00:00", text(R.id.textView_Player2_Clock));
        assertEquals("mv. 000", text(R.id.textView_Player1_Move));
        assertEquals("mv. 000", text(R.id.textView_Player2_Move));
        assertEquals("1/1", text(R.id.textView_Period));
        assertEquals("Count up", text(R.id.textView_Player1_Mode));
        Typeface font = ((TextView) activity.findViewById(R.id.textView_Player1_Clock)).getTypeface();
        assertNotEquals(Typeface.DEFAULT, font);
        assertSame(font, ((TextView) activity.findViewById(R.id.textView_Player2_Clock)).getTypeface());
    }
}
