/*
 * Robolectric tests of the launcher screen and of the crash handling that building the activity
 * installs. One test checks the first layout: the settings view is shown, the audio panel is the
 * container's first child, and the floating button is gone. Two tests pass a throwable to the
 * default uncaught-exception handler through crash. crash turns System.exit into a
 * SecurityException so the test JVM keeps running, and the tests then check the mail intent, the
 * finishing activity and the killed process.
 */
package com.jalbeza.bible;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import com.jalbeza.setting.AudioSettingView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowProcess;

import java.security.Permission;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startShowsSettingsAndAudioPanel() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        assertTrue(activity.findViewById(R.id.cb_nkjv_cross_reference).isShown());
        ViewGroup panelContainer = activity.findViewById(R.id.audio_container);
        assertTrue(panelContainer.getChildAt(0) instanceof AudioSettingView);
        assertTrue(activity.findViewById(R.id.btn_speed).isShown());
        assertEquals(View.GONE, activity.findViewById(R.id.fab_audio_view).getVisibility());
    }

    @Test
    public void uncaughtExceptionMailsCrashReportAndEndsProcess() {
        // The report is expected to carry both stored Bible codes as "first:NKJV,second:KJV", so
        // they are written before the activity and the crash.
        RuntimeEnvironment.getApplication().getSharedPreferences("BIBLE", 0).edit()
                .putString("first_bible_code", "NKJV").putString("second_bible_code", "KJV").commit();
        Thread.UncaughtExceptionHandler previousHandler = Thread.getDefaultUncaughtExceptionHandler();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        crash(new RuntimeException("outer failure", new IllegalStateException("inner cause")), previousHandler);

        Intent mail = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto", mail.getData().getScheme());
        assertEquals(BuildConfig.APPLICATION_ID + " Crash Report", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        String text = mail.getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(text.contains("first:NKJV,second:KJV"));
        assertTrue(text.contains("java.lang.RuntimeException: outer failure"));
        // The trailing newline checks that the cause's line ends there and does not run into other
        // text.
        assertTrue(text.contains("java.lang.IllegalStateException: inner cause\n"));
        assertTrue(text.contains(activity.getPhoneInfo()));
        assertTrue(activity.isFinishing());
        // Besides reaching System.exit, the handler is expected to kill its own process by pid.
        assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
    }

    @Test
    public void crashWithNoMailAppStillEndsProcess() {
        Thread.UncaughtExceptionHandler previousHandler = Thread.getDefaultUncaughtExceptionHandler();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // With checkActivities on, Robolectric throws ActivityNotFoundException for an intent that
        // no activity resolves, as on a device with no mail app. The handler must still finish the
        // activity and kill the process.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);

        crash(new RuntimeException("failure"), previousHandler);

        assertTrue(activity.isFinishing());
        assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
    }

    /** Hands the throwable to the installed handler, which must end in System.exit. */
    private static void crash(Throwable throwable, Thread.UncaughtExceptionHandler previousHandler) {
        SecurityManager previousManager = System.getSecurityManager();
        // checkExit throws so that System.exit cannot stop the JVM running the tests.
        // checkPermission allows every other check, so nothing else is blocked, including the
        // later reset of the manager.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }

            @Override
            public void checkPermission(Permission perm) {
            }
        });
        try {
            Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), throwable);
            // Reached only if the handler returns without calling System.exit. The AssertionError
            // from fail is not a SecurityException, so it escapes the catch.
            fail("System.exit was not reached");
        } catch (SecurityException expected) {
        } finally {
            // Both resets run on every path, so later tests see neither the exit-blocking manager
            // nor the handler installed by this activity.
            System.setSecurityManager(previousManager);
            Thread.setDefaultUncaughtExceptionHandler(previousHandler);
        }
    }
}
