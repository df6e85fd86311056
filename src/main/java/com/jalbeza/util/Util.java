package com.jalbeza.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

public class Util {

    public static float convertDp2Px(Context context, float dp) {
        return dp * context.getResources().getDisplayMetrics().density;
    }

    public static int dip2px(Context context, float dp) {
        return Math.round(convertDp2Px(context, dp));
    }

    /**
     * Opens the app store's page of the paid package, this package's name plus ".paid".
     */
    public static void goPaidVersion(Activity activity) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + activity.getPackageName() + ".paid"));
        activity.startActivity(intent);
    }
}
