/*
 * Resolves the package's launcher intent and builds that activity through setup (create, start,
 * resume). It lets the main looper run for a second so that delayed posts fire, then prints the
 * first activity it went on to start.
 */
package com.company;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

/** Starts the app as the launcher would and prints the screen it reaches: mvn -q test -Dtest=StartApp */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // The class comes from the manifest's launcher entry, so whatever activity the manifest
        // names is the one started.
        Robolectric.buildActivity(Class.forName(launcher.getComponent().getClassName()).asSubclass(android.app.Activity.class), launcher).setup();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        System.out.println("started " + launcher.getComponent().getShortClassName()
                + ", reached " + shadowOf(app).getNextStartedActivity().getComponent().getShortClassName());
    }
}
