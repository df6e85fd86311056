/*
 * Robolectric tests of the audio panel that MainActivity adds to its container: speed and
 * sleep-timer choices picked from list popups, the verse grid's broadcast, the repeat toggle, and
 * hiding the panel. A shadow MediaPlayer records the playback params set on any player.
 * playingPlayer puts a started player into the AudioPlayer singleton so the panel has a player to
 * act on. Static state (the recorded params, SpeakPlayService.isSpeaking and the singleton's
 * player) is reset in setUp before each activity is built. The sleep timer updates its label from
 * another thread, so awaitLabelChange polls the main looper until the label moves.
 */
package com.jalbeza.setting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.media.PlaybackParams;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.PopupWindow;
import android.widget.TableLayout;
import android.widget.TableRow;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.jalbeza.audio.AudioPlayer;
import com.jalbeza.audio.SpeakPlayService;
import com.jalbeza.bible.MainActivity;
import com.jalbeza.bible.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = AudioSettingViewTest.RecordingMediaPlayer.class)
public class AudioSettingViewTest {

    /** Robolectric's MediaPlayer ignores playback params: this one keeps the last ones set. */
    @Implements(MediaPlayer.class)
    public static class RecordingMediaPlayer extends ShadowMediaPlayer {
        /**
         * Static because each MediaPlayer gets its own shadow, and the tests read the value
         * without holding that shadow.
         */
        static PlaybackParams lastParams;

        @Implementation
        protected void setPlaybackParams(PlaybackParams params) {
            lastParams = params;
        }
    }

    private MainActivity activity;

    @Before
    public void setUp() {
        // These statics keep their values from test to test, so they are cleared before the
        // activity and its panel are built.
        RecordingMediaPlayer.lastParams = null;
        SpeakPlayService.isSpeaking = false;
        AudioPlayer.getInstance().mediaPlayer = null;
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @After
    public void tearDown() {
        AudioPlayer.getInstance().mediaPlayer = null;
    }

    private static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("BIBLE", 0);
    }

    /** The panel as MainActivity puts it in its container. */
    private AudioSettingView panel() {
        return (AudioSettingView) ((ViewGroup) activity.findViewById(R.id.audio_container)).getChildAt(0);
    }

    private static void pick(View button, int position) {
        button.performClick();
        // performItemClick returns false when the popup is not showing, so this assertion also
        // checks that the click opened it. Positions are zero-based.
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getLatestListPopupWindow().performItemClick(position));
    }

    private static MediaPlayer playingPlayer() throws Exception {
        // The shadow player accepts a data source only after media info is registered for it. Here
        // that is a 600000 ms (ten-minute) track with no preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("chapter.mp3"), new ShadowMediaPlayer.MediaInfo(600000, 0));
        MediaPlayer player = new MediaPlayer();
        player.setDataSource("chapter.mp3");
        player.prepare();
        player.start();
        // Putting the player in the singleton lets the panel's speed and timer actions reach it.
        AudioPlayer.getInstance().mediaPlayer = player;
        return player;
    }

    /** Lets the sleep timer's thread tick until the button shows another label. */
    private static void awaitLabelChange(Button button, String from) throws InterruptedException {
        // Waits at most 150 rounds of 20 ms, about three seconds. Idling the main looper runs the
        // label updates posted by the timer thread. On timeout it returns quietly and leaves the
        // failure to the caller's assertions.
        for (int i = 0; i < 150 && from.contentEquals(button.getText()); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void speedLabelShowsStoredSpeed() {
        assertEquals("1X", ((Button) activity.findViewById(R.id.btn_speed)).getText().toString());
        prefs().edit().putString("audio_speed_key", "1.5X").commit();
        // The label is read when the panel is built, so each stored value needs a fresh activity.
        // The unrecognised "3X" below falls back to "1X".
        MainActivity stored = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals("1.5X", ((Button) stored.findViewById(R.id.btn_speed)).getText().toString());
        prefs().edit().putString("audio_speed_key", "3X").commit();
        MainActivity unknown = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals("1X", ((Button) unknown.findViewById(R.id.btn_speed)).getText().toString());
    }

    @Test
    public void speedChoiceIsStoredAndReachesPlayingPlayer() throws Exception {
        Button speed = activity.findViewById(R.id.btn_speed);
        pick(speed, 2);
        assertEquals("1.25X", prefs().getString("audio_speed_key", null));
        assertEquals("1.25X", speed.getText().toString());
        // With no player in the singleton, the choice is only stored and no playback params are
        // set.
        assertNull(RecordingMediaPlayer.lastParams);

        playingPlayer();
        pick(speed, 4);
        assertEquals("2X", speed.getText().toString());
        // This matches AudioPlayer.setAudioSpeed, which reads "2X" as the text before 'X', "2",
        // and gives 2.0f.
        assertEquals(2f, RecordingMediaPlayer.lastParams.getSpeed(), 0f);
    }

    @Test
    public void sleepTimerStoresChaptersAndCountsDownMinutes() throws Exception {
        Button timer = activity.findViewById(R.id.btn_sleep_timer);
        pick(timer, 1);
        // Chapter counts are stored as negative numbers: position 1 gives -1 and position 2 gives
        // -2. The default of 99 would show that the key is missing.
        assertEquals(-1, prefs().getInt("sleep_timer", 99));
        pick(timer, 2);
        assertEquals(-2, prefs().getInt("sleep_timer", 99));
        assertEquals("2 Chapters", timer.getText().toString());
        pick(timer, 0);
        // Position 0 stores 0 and puts the label back to "Timer".
        assertEquals(0, prefs().getInt("sleep_timer", 99));
        assertEquals("Timer", timer.getText().toString());

        pick(timer, 3);
        // A minute choice removes the key instead of storing a value. It then counts down on the
        // button as mm:ss, from "5 minutes" to 04:5x after the first ticks.
        assertFalse(prefs().contains("sleep_timer"));
        awaitLabelChange(timer, "5 minutes");
        assertTrue(timer.getText().toString().matches("04:5\\d"));
        // Turns the timer off again before the test ends.
        pick(timer, 0);
    }

    @Test
    public void sleepTimerEndPausesPlayerAndStopsSpeaking() throws Exception {
        MediaPlayer player = playingPlayer();
        SpeakPlayService.isSpeaking = true;
        Button timer = activity.findViewById(R.id.btn_sleep_timer);
        pick(timer, 3);
        AudioSettingView panel = panel();

        // Called directly with 0 as its second argument. The test expects the timer to end:
        // "Timer" is restored, the player is paused, and SpeakPlayService is started with the
        // action "stop".
        panel.startTimer(activity, 0, timer);
        awaitLabelChange(timer, "5 minutes");

        assertEquals("Timer", timer.getText().toString());
        assertFalse(player.isPlaying());
        Intent stop = shadowOf(activity).getNextStartedService();
        assertEquals("stop", stop.getAction());
        // The stop intent is sent to a built service to check that the service clears isSpeaking
        // and stops itself.
        ServiceController<SpeakPlayService> service = Robolectric.buildService(SpeakPlayService.class, stop).create().startCommand(0, 1);
        assertFalse(SpeakPlayService.isSpeaking);
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
    }

    @Test
    public void verseGridBroadcastsChosenVerse() {
        prefs().edit().putString("first_bible_code", "NKJV").commit();
        final List<Intent> received = new ArrayList<>();
        LocalBroadcastManager.getInstance(activity).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, new IntentFilter("com.jalbeza.audio"));
        AudioSettingView panel = panel();
        // Ten verses give three rows, the last with two cells, which fits four cells to a row (4 +
        // 4 + 2). The last cell is verse 10.
        panel.maxVerseId = 10;

        activity.findViewById(R.id.btn_verse).performClick();
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        TableLayout grid = (TableLayout) popup.getContentView();
        assertEquals(3, grid.getChildCount());
        TableRow lastRow = (TableRow) grid.getChildAt(2);
        assertEquals(2, lastRow.getChildCount());
        lastRow.getChildAt(1).performClick();
        // LocalBroadcastManager delivers on the main looper, so the looper is idled before the
        // received list is checked.
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(popup.isShowing());
        assertEquals(1, received.size());
        assertEquals("onScrollToVerse", received.get(0).getStringExtra("status"));
        assertEquals("NKJV", received.get(0).getStringExtra("bibleCode"));
        // The broadcast carries the stored first Bible code and the tapped verse.
        assertEquals(10, received.get(0).getIntExtra("verseId", 0));
    }

    @Test
    public void repeatTogglesPreferenceAndPlayerFromStoredValue() {
        View repeat = activity.findViewById(R.id.btn_repeat);
        repeat.performClick();
        assertTrue(prefs().getBoolean("audio_repeat", false));
        assertEquals(1, AudioPlayer.getInstance().repeatMode);
        assertEquals(R.drawable.repeat_1, shadowOf(repeat.getBackground()).getCreatedFromResId());
        repeat.performClick();
        assertFalse(prefs().getBoolean("audio_repeat", true));
        assertEquals(0, AudioPlayer.getInstance().repeatMode);
        assertEquals(R.drawable.repeat, shadowOf(repeat.getBackground()).getCreatedFromResId());

        // A restarted process starts with repeat off in the player while "on" is stored.
        prefs().edit().putBoolean("audio_repeat", true).commit();
        AudioPlayer.getInstance().repeatMode = 0;
        MainActivity restarted = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The toggle starts from the stored true, not from the player's 0, so one click turns
        // repeat off in both places.
        restarted.findViewById(R.id.btn_repeat).performClick();
        assertFalse(prefs().getBoolean("audio_repeat", true));
        assertEquals(0, AudioPlayer.getInstance().repeatMode);
    }

    @Test
    public void hideShowsFloatingButtonThatBringsPanelBack() {
        View panelContainer = activity.findViewById(R.id.audio_container);
        View fab = activity.findViewById(R.id.fab_audio_view);

        // The panel's hide button and MainActivity's floating-button listener undo each other.
        activity.findViewById(R.id.btn_hide).performClick();
        assertEquals(View.GONE, panelContainer.getVisibility());
        assertEquals(View.VISIBLE, fab.getVisibility());

        fab.performClick();
        assertEquals(View.VISIBLE, panelContainer.getVisibility());
        assertEquals(View.GONE, fab.getVisibility());
    }
}
