/*
 * Creates the Bible settings screen. Builds whose package name ends in ".paid" get the NKJV
 * audio-type radio group; other builds have that section removed and get a button that leads to
 * the paid version instead. Every build gets the NKJV cross-reference checkbox. Each control loads
 * its value from the "BIBLE" shared preferences and writes every change back at once.
 */
package com.jalbeza.setting;

import android.app.Fragment;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.jalbeza.bible.R;
import com.jalbeza.util.Util;

public class BibleSettingFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        String packageName = getActivity().getPackageName();
        boolean isPaid = packageName.endsWith(".paid") ? true : false;

        LinearLayout rootLayout = (LinearLayout) inflater.inflate(R.layout.fragment_bible_setting, container, false);

        LinearLayout paidLayout = rootLayout.findViewById(R.id.paid_layout);

        if (isPaid) {
            initAudioType(getActivity(), rootLayout);
        }
        else {
            // removeView detaches only a direct child, so paid_layout must sit directly under
            // rootLayout for the paid controls to disappear.
            rootLayout.removeView(paidLayout);

            // In non-paid builds btn_paid_version must still be in rootLayout after paid_layout is
            // removed, or the listener cannot be attached.
            Button btnGoPaid = rootLayout.findViewById(R.id.btn_paid_version);
            btnGoPaid.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    Util.goPaidVersion(getActivity());
                }
            });
        }

        initCrossReference(getActivity(), rootLayout);

        return rootLayout;
    }

    void initCrossReference(Context context, View rootLayout) {
        SharedPreferences prefs = context.getSharedPreferences("BIBLE", Context.MODE_PRIVATE);
        // A missing key counts as enabled.
        boolean checked = prefs.getBoolean("nkjv_cross_reference", true);
        CheckBox check = rootLayout.findViewById(R.id.cb_nkjv_cross_reference);
        // The stored state is applied before the listener is attached, so loading it does not
        // trigger a write.
        check.setChecked(checked);
        check.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                SharedPreferences prefs = context.getSharedPreferences("BIBLE", Context.MODE_PRIVATE);
                SharedPreferences.Editor edit = prefs.edit();
                edit.putBoolean("nkjv_cross_reference", isChecked);
                edit.commit();
            }
        });
    }

    /**
     * Any stored value other than "NKJVSync" (compared ignoring case) selects the non-drama
     * button, including the default "NKJVNonDrama".
     */
    void initAudioType(final Context context, View rootLayout) {
        SharedPreferences prefs = context.getSharedPreferences("BIBLE", Context.MODE_PRIVATE);
        String audioType = prefs.getString("audio_type_NKJV", "NKJVNonDrama");
        RadioButton rb;
        if (audioType.equalsIgnoreCase("NKJVSync")) {
            rb = rootLayout.findViewById(R.id.nkjv_audio_drama);
        }
        else {
            rb = rootLayout.findViewById(R.id.nkjv_audio_non_drama);
        }
        // Checked before the group listener exists, so restoring the selection does not rewrite
        // the preference.
        rb.setChecked(true);

        RadioGroup rGroup = rootLayout.findViewById(R.id.nkjvAudioGroup);
        rGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Every checkedId other than the drama button saves "NKJVNonDrama", including −1
                // when the selection is cleared.
                String audioType = "NKJVNonDrama";
                if (checkedId == R.id.nkjv_audio_drama) {
                    audioType = "NKJVSync";
                }
                SharedPreferences prefs = context.getSharedPreferences("BIBLE", Context.MODE_PRIVATE);
                SharedPreferences.Editor edit = prefs.edit();
                edit.putString("audio_type_NKJV", audioType);
                edit.commit();
            }
        });
    }

}
