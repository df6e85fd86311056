/*
 * Builds an inflated audio control panel and wires its buttons for hiding the panel, jumping to a
 * verse, toggling repeat, choosing playback speed and setting a sleep timer. Repeat, speed and
 * chapter-based sleep choices are saved in the "BIBLE" shared preferences, and repeat and speed
 * are also pushed into the AudioPlayer singleton. The verse button builds a popup grid from
 * maxVerseId, and each cell sends a local "com.jalbeza.audio" broadcast. Minute-based sleep
 * choices run a java.util.Timer that counts down once a second, updates the button on the UI
 * thread, and finally pauses audio and stops speech.
 */
package com.jalbeza.setting;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListPopupWindow;
import android.widget.PopupWindow;
import android.widget.TableLayout;
import android.widget.TableRow;

import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.jalbeza.audio.AudioPlayer;
import com.jalbeza.audio.SpeakPlayService;
import com.jalbeza.bible.R;
import com.jalbeza.util.Util;

import java.text.DecimalFormat;
import java.util.Arrays;
import java.util.Timer;
import java.util.TimerTask;

public class AudioSettingView extends LinearLayout {

    /**
     * Kept so the timer thread can reach runOnUiThread and startService after construction.
     */
    private Activity mainActivity;
    public final String[] audioSpeedArray = {
            "0.75X",
            "1X",
            "1.25X",
            "1.5X",
            "2X"
    };
    // Negative values are chapter counts, positive values are minutes
    final String[] sleepLabelArray = {"Off", "1 Chapter", "2 Chapters", "5 minutes", "10 minutes", "15 minutes", "30 minutes", "1 hour"};
    /**
     * Indices line up with sleepLabelArray, so one popup position selects both; for example
     * position 3 gives "5 minutes" and the value 5.
     */
    final Integer[] sleepArray = {0, -1, -2, 5, 10, 15, 30, 60};
    /**
     * Read each time the verse button is tapped but never assigned here; while it is 0, maxRow is
     * 0 and the popup is an empty table.
     */
    public int maxVerseId;

    /**
     * The inflated layout must supply btn_hide, btn_verse, btn_repeat, btn_speed and
     * btn_sleep_timer, because every listener is attached by id.
     */
    public AudioSettingView(final Activity context, final View containerAudioView, AttributeSet attrs) {
        super(context, attrs);
        mainActivity = context;
        LayoutInflater.from(getContext()).inflate(R.layout.audio_speed_pitch, this, true);

        initAudioSpeed(context, this);
        initSleepTimer(context, this);

        ImageButton btnHide = findViewById(R.id.btn_hide);
        btnHide.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                containerAudioView.setVisibility(GONE);
                viewHide(context);
            }
        });
        ImageButton btnVerse = findViewById(R.id.btn_verse);
        btnVerse.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                buildVerseView(v, maxVerseId);
            }
        });

        // The stored boolean is mapped onto repeatMode as 1 or 0 at construction, so the player
        // and the button icon agree with the saved setting before the first tap.
        ImageButton btnRepeat = findViewById(R.id.btn_repeat);
        SharedPreferences prefs = context.getSharedPreferences("BIBLE", Context.MODE_PRIVATE);
        boolean repeat = prefs.getBoolean("audio_repeat", false);
        AudioPlayer.getInstance().repeatMode = repeat ? 1 : 0;
        if (repeat) {
            btnRepeat.setBackground(getResources().getDrawable(R.drawable.repeat_1));
        } else {
            btnRepeat.setBackground(getResources().getDrawable(R.drawable.repeat));
        }
        btnRepeat.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                SharedPreferences prefs = context.getSharedPreferences("BIBLE", Context.MODE_PRIVATE);
                SharedPreferences.Editor edit = prefs.edit();

                AudioPlayer audio = AudioPlayer.getInstance();
                // The toggle reads AudioPlayer.repeatMode, set from the preference read above.
                if (audio.repeatMode == 0) {
                    btnRepeat.setBackground(getResources().getDrawable(R.drawable.repeat_1));
                    audio.repeatMode = 1;
                    edit.putBoolean("audio_repeat", true);
                } else {
                    btnRepeat.setBackground(getResources().getDrawable(R.drawable.repeat));
                    audio.repeatMode = 0;
                    edit.putBoolean("audio_repeat", false);
                }
                // commit writes synchronously on the UI thread, so the new value is on disk before
                // the click returns.
                edit.commit();
            }
        });
    }
    /**
     * Lays out num buttons four per row and shows them in a popup above the anchor. For num = 10,
     * maxRow = 10/4 + 1 = 3: the rows hold 1–4, 5–8 and 9–10, and the last row stops at i = 2
     * because verse 10 is not below num.
     */
    void buildVerseView(final View anchor, int num) {
        Context context = anchor.getContext();
        int i = 0;
        TableLayout tblLayout = new TableLayout(context);

        // Cells are 65dp wide and 60% of that tall, which is 39dp.
        int size = (int)Util.convertDp2Px(context, 65);

        final PopupWindow popupWindow = new PopupWindow(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);

        int maxCell = 4;
        int maxRow =  (num%maxCell == 0) ?  (num/maxCell) : (num/maxCell) + 1;
        for (int iRow = 0; iRow < maxRow; iRow++) {
            TableRow row = new TableRow(context);
            row.setLayoutParams(new TableRow. LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
            for (i = 0; i < maxCell; i++) {
                int verse = iRow*maxCell + i;
                // Button labels and the broadcast verseId are 1-based, while verse is the 0-based
                // cell index.
                final int verseNum = verse+1;
                if (verse < num) {
                    Button b1= new Button(context);
                    b1.setLayoutParams(new TableRow.LayoutParams(size, (int)(size*0.6)));
                    b1.setText(""+verseNum);
                    b1.setPadding(10,10,10,10);
                    row.addView(b1);

                    b1.setOnClickListener(new OnClickListener() {
                        public void onClick(View v) {
                            popupWindow.dismiss();
                            SharedPreferences prefs = getContext().getSharedPreferences("BIBLE", Context.MODE_PRIVATE);
                            // The broadcast carries null as bibleCode when first_bible_code has
                            // never been stored.
                            String bibleCode = prefs.getString("first_bible_code", null);
                            Intent intent = new Intent();
                            intent.setAction("com.jalbeza.audio");
                            intent.putExtra("status", "onScrollToVerse");
                            intent.putExtra("bibleCode", bibleCode);
                            intent.putExtra("verseId", verseNum);
                            LocalBroadcastManager.getInstance(v.getContext()).sendBroadcast(intent);
                        }
                    });
                }
                else {
                    break;
                }
            }
            tblLayout.addView(row);
        }

        popupWindow.setContentView(tblLayout);

        int color = ContextCompat.getColor(context, android.R.color.holo_green_light);
        ColorDrawable colorDrawable = new ColorDrawable(color);
        popupWindow.setBackgroundDrawable(colorDrawable);
        // Set focusable and outside touchable to dismiss the PopupWindow when touching outside
        popupWindow.setFocusable(true);
        popupWindow.setOutsideTouchable(true);

        // Calculate the screen coordinates of the clicked view
        int[] location = new int[2];
        anchor.getLocationOnScreen(location);

        // Measure the PopupWindow size
        tblLayout.measure(MeasureSpec.UNSPECIFIED, MeasureSpec.UNSPECIFIED);
        int popupWidth = tblLayout.getMeasuredWidth();
        int popupHeight = tblLayout.getMeasuredHeight();

        // Calculate the desired X and Y coordinates for the PopupWindow
        int x = location[0] + anchor.getWidth() / 2 - popupWidth / 2;
        // Subtracting the popup height puts its bottom edge at the anchor's top, so the grid opens
        // above the button.
        int y = location[1] - popupHeight;

        popupWindow.setAnimationStyle(R.style.AnimationPreview);

        // Show the PopupWindow at the calculated coordinates
        popupWindow.showAtLocation(anchor, Gravity.NO_GRAVITY, x, y);

    }

     /**
      * Looks up the floating button in the activity rather than in this panel, so the activity's
      * layout must contain fab_audio_view.
      */
     void viewHide(Activity context) {
        View fab = context.findViewById(R.id.fab_audio_view);
        fab.setVisibility(VISIBLE);
    }

    /**
     * A stored speed that is not in audioSpeedArray gives idx −1, and the button then falls back
     * to "1X" at index 1.
     */
    void initAudioSpeed(final Context context, View rootLayout) {
        SharedPreferences prefs = context.getSharedPreferences("BIBLE", Context.MODE_PRIVATE);

        String audioSpeed = prefs.getString("audio_speed_key", "1X");

        final ListPopupWindow pop = new ListPopupWindow(context);
        int idx = Arrays.asList(audioSpeedArray).indexOf(audioSpeed);
        final Button btn = rootLayout.findViewById(R.id.btn_speed);
        if (idx < 0) {
            btn.setText(audioSpeedArray[1]);
        } else {
            btn.setText(audioSpeedArray[idx]);
        }

        pop.setAdapter(new ArrayAdapter(context, android.R.layout.simple_list_item_1, audioSpeedArray));
        pop.setHeight(ListPopupWindow.WRAP_CONTENT);
        int width = Util.dip2px(context, 100);
        pop.setWidth(width);
        pop.setAnchorView(btn);
        pop.setModal(true);

        pop.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // position indexes audioSpeedArray directly because the adapter was built from
                // that same array.
                btn.setText(audioSpeedArray[position]);

                SharedPreferences prefs = context.getSharedPreferences("BIBLE", Context.MODE_PRIVATE);
                SharedPreferences.Editor edit = prefs.edit();
                edit.putString("audio_speed_key", audioSpeedArray[position]);
                edit.commit();
                pop.dismiss();
                updateAudioSpeed(context);
            }
        });

        btn.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                pop.show();
            }
        });
    }

    /**
     * A speed change reaches the player only while it is playing; otherwise only the preference
     * changes.
     */
    void updateAudioSpeed(Context context) {
        AudioPlayer audio = AudioPlayer.getInstance();
        if (audio.isPlaying()) {
            audio.setAudioSpeed(context, audio.mediaPlayer);
        }
    }

    void initSleepTimer(final Context context, View rootLayout) {
        final Button btn = rootLayout.findViewById(R.id.btn_sleep_timer);

        final ListPopupWindow pop = new ListPopupWindow(context);
        pop.setAdapter(new ArrayAdapter(context, android.R.layout.simple_list_item_1, sleepLabelArray));
        pop.setHeight(ListPopupWindow.WRAP_CONTENT);
        pop.setAnchorView(btn);
        pop.setModal(true);

        pop.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Any running countdown is stopped first, for every choice including Off and the
                // chapter counts.
                if (sleepTimer != null) {
                    sleepTimer.cancel();
                    sleepTimer.purge();
                    sleepTimer = null;
                }

                if (position == 0) {
                    btn.setText("Timer");
                } else {
                    btn.setText(sleepLabelArray[position]);
                }
                pop.dismiss();

                // Positions 3 to 7 are the minute entries. The sleep_timer key is removed so that
                // no chapter count is stored while a countdown runs.
                if (position > 2) {
                    SharedPreferences prefs = context.getSharedPreferences("BIBLE", Context.MODE_PRIVATE);
                    SharedPreferences.Editor edit = prefs.edit();
                    edit.remove("sleep_timer");
                    edit.commit();

                    startTimer(context, sleepArray[position], btn);
                }
                else {
                    // Positions 0 to 2 store 0, −1 or −2 and start no countdown.
                    SharedPreferences prefs = context.getSharedPreferences("BIBLE", Context.MODE_PRIVATE);
                    SharedPreferences.Editor edit = prefs.edit();
                    edit.putInt("sleep_timer", sleepArray[position]);
                    edit.commit();
                }
            }
        });

        btn.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                pop.show();
            }
        });
    }

    /**
     * Seconds left in the active countdown; written at start and decremented on the timer thread.
     */
    private int countDown;

    /**
     * The timer whose task is currently counting down, or null when no countdown is active.
     */
    private Timer sleepTimer;

    /**
     * Called from the timer thread when the countdown passes zero; it pauses playback only if it
     * is playing and sends a "stop" action to SpeakPlayService only while it is speaking.
     */
    void sleepTimerFinished() {
        AudioPlayer audio = AudioPlayer.getInstance();
        if (audio.isPlaying()) {
            audio.pause();
        }
        if (SpeakPlayService.isSpeaking) {
            Intent intent = new Intent(mainActivity, SpeakPlayService.class);
            intent.setAction("stop");
            mainActivity.startService(intent);
        }
    }

    /**
     * With min = 5, countDown starts at 300. The first tick after 50 ms shows "04:59", the 300th
     * shows "00:00" and the 301st finishes, so the stop comes about 301 seconds after the start.
     */
    void startTimer(Context context, int min, final Button btnTimer) {
        if (sleepTimer != null) {
            sleepTimer.cancel();
            sleepTimer.purge();
        }
        // Captured as a final local so the task can cancel its own timer even after the field is
        // replaced.
        final Timer timer = new Timer();
        sleepTimer = timer;
        countDown = min * 60;
        TimerTask task = new TimerTask() {
            public void run() {
                countDown--;
                final String label;
                // This runs on the Timer's own thread. Cancelling the timer from inside its task
                // is allowed and stops later runs. The field may meanwhile hold a newer timer or
                // null, so only this task's own timer is cancelled.
                if (countDown < 0) {
                    timer.cancel();
                    timer.purge();
                    if (sleepTimer == timer) {
                        sleepTimer = null;
                    }

                    label = "Timer";

                    sleepTimerFinished();
                }
                else {
                    // For countDown = 3725: hrs = 1, remain = 125, mins = 2 and secs = 5, giving
                    // "01:02:05". The hour part is shown only when hrs > 0.
                    int hrs = (countDown/3600);
                    int remain = countDown - hrs*3600;
                    int mins = remain/60;
                    int secs = countDown%60;
                    DecimalFormat formatter = new DecimalFormat("00");
                    if (hrs > 0) {
                        label = formatter.format(hrs) + ":" + formatter.format(mins) + ":" + formatter.format(secs);
                    }
                    else {
                        label = formatter.format(mins) + ":" + formatter.format(secs);
                    }
                }

                // Button text must be set on the UI thread, so the label computed here is posted
                // to the activity.
                mainActivity.runOnUiThread(new Runnable() {
                    public void run() {
                        btnTimer.setText(label);
                    }
                });
            }
        };
        sleepTimer.schedule(task, 50, 1000);  // wait 50 ms, execute every sec
    }
}
