/*
 * Runs the launcher start check as a standalone program: main hands the Robolectric-run Launch
 * class to JUnit and turns the result into the exit status.
 */
package com.zenravan.heat;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.zenravan.heat.controls.Controls;
import com.zenravan.heat.controls.SynthControl;
import com.zenravan.heat.controls.SynthSpinner;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts Heat the way a user does: the manifest's launcher activity through its lifecycle under Robolectric,
 * then prints the page title and each control's parameter key and formatted value.
 * Run by: mvn -q test-compile exec:exec@run-app
 */
public class StartHeat {
    public static void main(String[] args) {
        // JUnitCore uses the runner that RunWith names, so Robolectric's Android environment is
        // set up even though main is a plain entry point.
        Result result = JUnitCore.runClasses(Launch.class);
        for (Failure failure : result.getFailures())
            System.err.println(failure.getTrace());
        // The exit status is 0 only if every test passed, so a calling build can fail on it;
        // failure traces go to stderr.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @RunWith(RobolectricTestRunner.class)
    public static class Launch {
        @Test
        public void start() throws Exception {
            Intent intent = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("com.zenravan.heat.full");
            if (intent == null)
                throw new IllegalStateException("no launcher activity in the manifest");
            // Loads whichever activity class the manifest names for the launcher intent.
            Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            // setup() takes the activity through create, start, resume and visible. The idle then
            // runs the work those steps posted to the main looper, so the printed values are the
            // settled ones.
            Activity activity = Robolectric.buildActivity(cls, intent).setup().get();
            shadowOf(Looper.getMainLooper()).idle();
            System.out.println(cls.getSimpleName() + ": " + activity.getTitle());
            print(activity.getWindow().getDecorView());
        }

        /**
         * Depth-first walk of the view tree that prints each parameter control in layout order; a
         * control that is itself a ViewGroup is still searched for nested controls.
         */
        private static void print(View view) {
            if (view instanceof SynthControl || view instanceof SynthSpinner) {
                ParamControl control = Controls.proxy(view);
                int index = control.getParamIndex();
                // An index with no Param behind it prints as unknown instead of failing the run.
                String key = Param.isValidIndex(index) ? Param.get(index).getKey() : "(unknown parameter)";
                System.out.println("  " + key + " = " + control.getFormattedValue());
            }
            if (view instanceof ViewGroup)
                for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                    print(((ViewGroup) view).getChildAt(i));
        }
    }
}
