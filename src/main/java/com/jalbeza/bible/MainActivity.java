package com.jalbeza.bible;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import com.jalbeza.setting.AudioSettingView;
import com.jalbeza.setting.BibleSettingFragment;

/**
 * Launcher: the settings screen above the bottom audio panel, and the floating audio button that
 * brings the panel back after it is hidden.
 */
public class MainActivity extends BaseActivity {

    // No chapter text ships with this app, so this stands for the open chapter's verse count.
    static final int CHAPTER_VERSE_COUNT = 31;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction().add(R.id.setting_container, new BibleSettingFragment()).commit();
        }

        final ViewGroup panelContainer = findViewById(R.id.audio_container);
        AudioSettingView audioSettingView = new AudioSettingView(this, panelContainer, null);
        audioSettingView.maxVerseId = CHAPTER_VERSE_COUNT;
        panelContainer.addView(audioSettingView);

        final View fab = findViewById(R.id.fab_audio_view);
        fab.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                panelContainer.setVisibility(View.VISIBLE);
                fab.setVisibility(View.GONE);
            }
        });
    }
}
