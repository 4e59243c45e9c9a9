package com.zenravan.heat;

import android.app.AlertDialog;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import com.samsung.android.sdk.iap.lib.helper.SamsungIapHelper;
import com.zenravan.heat.Settings.SettingKey;
import com.zenravan.heat.activities.PageGlobal;
import com.zenravan.heat.activities.PageOSC;
import com.zenravan.heat.full.R;

import java.io.File;
import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class GlobalPageTest extends HeatTestBase {
    private static String label(PageGlobal page, int id) {
        return ((TextView) page.findViewById(id)).getText().toString();
    }

    private static int seconds(PageGlobal page) {
        String shown = label(page, R.id.lbRecordingTo);
        String prefix = page.getString(R.string.recordingto) + " (";
        assertTrue(shown, shown.startsWith(prefix) && shown.endsWith(" secs)"));
        return Integer.parseInt(shown.substring(prefix.length(), shown.length() - 6));
    }

    // back at the task root: the app ends
    private static void quit(ActivityController<?> c) {
        c.get().onBackPressed();
        c.pause().stop().destroy();
    }

    @Test
    public void bpmSeekBarAndButtonsSetTheTempoWhichTheNextStartApplies() {
        ActivityController<PageGlobal> first = Robolectric.buildActivity(PageGlobal.class).setup();
        idle();
        PageGlobal page = first.get();
        assertEquals(120f, engine().getBPM(), 0.001f);
        assertEquals("120.0", label(page, R.id.lbBPM));

        SeekBar bar = page.findViewById(R.id.seekbarBPM);
        assertTrue("laid out", bar.getWidth() > 0);
        float x = bar.getPaddingLeft() + (bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight()) / 4f;
        bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, 5, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, x, 5, 0));
        int progress = bar.getProgress();
        assertTrue("moved to about a quarter: " + progress, progress > 500 && progress < 700);
        assertEquals((progress + 100) / 10f, engine().getBPM(), 0.001f);
        assertEquals((progress + 100) / 10 + "." + progress % 10, label(page, R.id.lbBPM));
        assertEquals(progress + 100, AppController.getInstance().getSettings().get(SettingKey.BPM));

        ViewGroup column = (ViewGroup) bar.getParent();
        ViewGroup buttons = (ViewGroup) column.getChildAt(column.indexOfChild(bar) + 1);
        buttons.getChildAt(1).performClick();
        buttons.getChildAt(1).performClick();
        buttons.getChildAt(0).performClick();
        assertEquals(progress + 1, bar.getProgress());
        assertEquals((progress + 101) / 10f, engine().getBPM(), 0.001f);
        assertEquals((progress + 101) / 10 + "." + (progress + 1) % 10, label(page, R.id.lbBPM));
        assertEquals(progress + 101, AppController.getInstance().getSettings().get(SettingKey.BPM));

        quit(first);
        assertNull(AppController.getInstance());
        start(PageOSC.class);
        assertEquals((progress + 101) / 10f, engine().getBPM(), 0.001f);
    }

    @Test
    public void recordingIsRestrictedUntilOwnedThenWritesTheNamedWavFile() throws Exception {
        ActivityController<PageGlobal> unowned = Robolectric.buildActivity(PageGlobal.class).setup();
        idle();
        PageGlobal page = unowned.get();
        page.findViewById(R.id.btRecordStartStop).performClick();
        AlertDialog restricted = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(restricted);
        assertEquals(page.getString(R.string.restrictedFeature), shadowOf(restricted).getMessage().toString());
        assertEquals(-1, engine().getRecordedBytes());
        restricted.dismiss();
        quit(unowned);

        SamsungIapHelper.addOwnedItemForTest("hlDA4b12BVk49R6x");
        page = start(PageGlobal.class);
        File wav = new File(((EditText) page.findViewById(R.id.lbFilename)).getText().toString());
        page.findViewById(R.id.btRecordStartStop).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(page.getString(R.string.stop), label(page, R.id.btRecordStartStop));
        int secs = seconds(page);
        Thread.sleep(1100);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(seconds(page) > secs);
        page.findViewById(R.id.btRecordStartStop).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(page.getString(R.string.start), label(page, R.id.btRecordStartStop));
        assertTrue(wav.length() > 44); // the WAV header and the recorded samples
    }
}
