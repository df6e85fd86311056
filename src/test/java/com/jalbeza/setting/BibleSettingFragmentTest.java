/*
 * Robolectric tests of the Bible settings fragment: the NKJV cross-reference checkbox, the NKJV
 * audio-type choice shown in a paid build, and the free build's link to the paid app in the store.
 * Each test reads and writes the same "BIBLE" preferences file the app uses. Where a stored value
 * must be read again, the test builds a new activity.
 */
package com.jalbeza.setting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.CheckBox;
import android.widget.RadioButton;

import com.jalbeza.bible.BuildConfig;
import com.jalbeza.bible.MainActivity;
import com.jalbeza.bible.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BibleSettingFragmentTest {

    /** The app as a paid build would be packaged: only tests make a package look paid. */
    public static class PaidMainActivity extends MainActivity {
        @Override
        public String getPackageName() {
            // In these tests, giving the package the ".paid" suffix is what makes the paid layout
            // appear.
            return BuildConfig.APPLICATION_ID + ".paid";
        }
    }

    private static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("BIBLE", 0);
    }

    @Test
    public void crossReferenceIsOnUntilUnticked() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        CheckBox check = activity.findViewById(R.id.cb_nkjv_cross_reference);
        assertTrue(check.isChecked());

        check.performClick();

        // The default true is returned only if the key is absent, so false here proves the untick
        // was stored.
        assertFalse(prefs().getBoolean("nkjv_cross_reference", true));
        MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertFalse(((CheckBox) again.findViewById(R.id.cb_nkjv_cross_reference)).isChecked());
    }

    @Test
    public void paidBuildShowsAndStoresNkjvAudioType() {
        // A stored "NKJVSync" is expected to select the drama button.
        prefs().edit().putString("audio_type_NKJV", "NKJVSync").commit();
        PaidMainActivity activity = Robolectric.buildActivity(PaidMainActivity.class).setup().get();
        RadioButton drama = activity.findViewById(R.id.nkjv_audio_drama);
        assertTrue(drama.isShown() && drama.isChecked());

        activity.findViewById(R.id.nkjv_audio_non_drama).performClick();

        // The non-drama button writes its own value under the same per-version key.
        assertEquals("NKJVNonDrama", prefs().getString("audio_type_NKJV", null));
    }

    @Test
    public void freeBuildLeadsToPaidVersionInStore() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // In the free build the paid layout is absent from the view tree, not just hidden.
        assertNull(activity.findViewById(R.id.paid_layout));

        activity.findViewById(R.id.btn_paid_version).performClick();

        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        // Util.goPaidVersion builds the link from the package name plus ".paid", so this literal
        // holds only while the app's package is com.jalbeza.bible.nkjv.tts.
        assertEquals("market://details?id=com.jalbeza.bible.nkjv.tts.paid", store.getDataString());
    }
}
