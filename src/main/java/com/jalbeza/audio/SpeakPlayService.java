package com.jalbeza.audio;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Service that speaks the chapter's text. The action "stop" ends speaking.
 */
public class SpeakPlayService extends Service {

    // True while text is being spoken.
    public static boolean isSpeaking;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && "stop".equals(intent.getAction())) {
            isSpeaking = false;
            stopSelf();
        }
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
