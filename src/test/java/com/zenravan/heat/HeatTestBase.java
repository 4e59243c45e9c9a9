package com.zenravan.heat;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.samsung.android.sdk.iap.lib.helper.SamsungIapHelper;
import com.zenravan.heat.activities.PresetBrowser;
import com.zenravan.heat.activities.SynthActivity;
import com.zenravan.heat.controls.SynthKey;
import com.zenravan.heatengine.heatEngine;
import com.zenravan.host.ShadowHeatEngine;
import com.zenravan.host.SynthEngineStandIn;
import com.zenravan.webapi.WebInterface;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import static org.junit.Assert.fail;

import static org.robolectric.Shadows.shadowOf;

/** Starts activities as the user does and resets the app's static state, which Robolectric keeps between tests. */
@RunWith(RobolectricTestRunner.class)
public abstract class HeatTestBase {
    private final List<ActivityController<?>> started = new ArrayList<>();

    @Before
    public void resetStaticState() {
        WebInterface.getInstance().logout();
        SamsungIapHelper.resetForTest();
        SynthKey.octave = 0;
        heatEngine.notifyHostsChanged("");
        heatEngine.notifyConnectionChanged("", 0, "");
        ReflectionHelpers.setStaticField(SynthActivity.class, "loginPromptShown", false);
        ReflectionHelpers.setStaticField(PresetBrowser.class, "currentGroup", PresetGroup.GroupType.eGroupType_Latest);
        ReflectionHelpers.setStaticField(PresetBrowser.class, "currentQuery", "");
    }

    @After
    public void closeActivities() {
        for (int i = started.size() - 1; i >= 0; i--) {
            ActivityController<?> c = started.get(i);
            if (!c.get().isDestroyed())
                c.pause().stop().destroy();
        }
        // while this test's application still holds the receivers the controller registered
        SynthKey.setHoldMode(false);
        if (AppController.getInstance() != null)
            AppController.getInstance().destroy();
        idle();
    }

    protected <T extends Activity> T start(Class<T> cls) {
        return start(cls, new Intent(org.robolectric.RuntimeEnvironment.getApplication(), cls));
    }

    protected <T extends Activity> T start(Class<T> cls, Intent intent) {
        ActivityController<T> c = Robolectric.buildActivity(cls, intent).setup();
        started.add(c);
        idle();
        return c.get();
    }

    /** Idles the main looper until cond holds (HTTP replies come from a background thread). */
    protected static void waitFor(BooleanSupplier cond) {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            idle();
            if (cond.getAsBoolean())
                return;
            if (System.currentTimeMillis() > end)
                fail("timed out");
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static SynthEngineStandIn engine() {
        return ShadowHeatEngine.last();
    }
}
