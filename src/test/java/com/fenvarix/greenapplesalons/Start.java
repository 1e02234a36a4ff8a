/*
 * Runs as a plain main program that shows the app's first screen. It starts the stub server and
 * runs the launch method as a single JUnit request under Robolectric, printing any failure traces.
 * It then stops the stub and exits. launch signs in as account 101, looks up the launcher activity
 * from the package manager, builds it and prints its button and text views in order.
 */
package com.fenvarix.greenapplesalons;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Request;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Starts the app: the stub server, then the manifest's launcher activity in Robolectric, signed in; prints its screen. */
@RunWith(RobolectricTestRunner.class)
public class Start {

    public static void main(String[] args) throws Exception {
        Process stub = AppTest.startStub();
        for (Failure failure : new JUnitCore().run(Request.method(Start.class, "launch")).getFailures()) {
            System.out.println(failure.getTrace());
        }
        stub.destroy();
        // System.exit ends the JVM even if non-daemon threads are still running.
        System.exit(0);
    }

    @Test
    public void launch() throws Exception {
        AppTest.signIn("101");
        Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        // asSubclass throws if the launcher class is not an Activity.
        Class<? extends Activity> launcher = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        System.out.println("Started " + launcher.getSimpleName() + ":");
        print(Robolectric.buildActivity(launcher, intent).setup().get().getWindow().getDecorView());
    }

    static void print(View view) {
        // Button extends TextView, so it is tested first; otherwise buttons would print as plain
        // text.
        if (view instanceof Button) {
            System.out.println("  [ " + ((Button) view).getText() + " ]");
        } else if (view instanceof TextView) {
            System.out.println("  " + ((TextView) view).getText());
        } else if (view instanceof ViewGroup) {
            // Walks children depth-first in order; views that are neither text nor groups print
            // nothing.
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i));
        }
    }
}
