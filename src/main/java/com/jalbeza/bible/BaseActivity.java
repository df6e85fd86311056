/*
 * Installs a process-wide handler for uncaught exceptions when an activity of this type is
 * created, and swaps it out again when that activity is destroyed if it is still in place. On a
 * crash the handler reads two saved bible codes from the "BIBLE" preferences. It builds an email
 * intent whose body holds those codes, the stack trace and device and build details, starts it,
 * then finishes the activity and ends the process. onCreate records the earlier default handler so
 * that onDestroy can put it back.
 */
package com.jalbeza.bible;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.appcompat.app.AppCompatActivity;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.List;
import java.util.Locale;

public class BaseActivity extends AppCompatActivity {

    /**
     * The default handler at the moment onCreate ran; it may be another instance's crashHandler if
     * several activities of this type were created.
     */
    private Thread.UncaughtExceptionHandler previousHandler;
    /**
     * Kept so that onDestroy can tell whether the process default is still this instance's handler
     * before replacing it.
     */
    private Thread.UncaughtExceptionHandler crashHandler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        /**
         * 当程序发生Uncaught异常的时候,由该类来接管程序,并发送错误报告.
         */
        previousHandler = Thread.getDefaultUncaughtExceptionHandler();
        // Forwards every crash to handleUncaughtException; the earlier default handler is not
        // called from here.
        crashHandler = new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread thread, Throwable throwable) {
                handleUncaughtException(thread,throwable);
            }
        };
        // Applies to all threads that have no handler of their own, so a crash anywhere in the
        // process reaches this activity.
        Thread.setDefaultUncaughtExceptionHandler(crashHandler);

    }

    @Override
    protected void onDestroy() {
        // The process-wide handler must not keep this activity once it is destroyed, so the one
        // that came before it is put back.
        if (Thread.getDefaultUncaughtExceptionHandler() == crashHandler) {
            Thread.setDefaultUncaughtExceptionHandler(previousHandler);
        }
        super.onDestroy();
    }

    private void handleUncaughtException(Thread thread, Throwable throwable) {
        // Either key may be absent, leaving null, which the concatenation below writes as text,
        // giving "first:null,second:null".
        SharedPreferences sharedPreferences = getSharedPreferences("BIBLE", Context.MODE_PRIVATE);
        String first = sharedPreferences.getString("first_bible_code",null);
        String second = sharedPreferences.getString("second_bible_code",null);

        // ACTION_SENDTO with a mailto: URI resolves only to apps that handle the mailto scheme.
        Intent intent = new Intent(Intent.ACTION_SENDTO);
        intent.setData(Uri.parse("mailto:crash-reports@bibleapp.example"));
        intent.putExtra(Intent.EXTRA_SUBJECT, getPackageName() +" Crash Report");
        intent.putExtra(Intent.EXTRA_TEXT, "The app crashed, but a report will be sent to developer to help fix the issue !\n\n"+"first:" + first + ",second:" + second + "\n\n"+ getStackTrace(null,throwable) + "\n" + getPhoneInfo()+ "\n\nThe email will be sent to app developer. Please do not remove the above content.");
        // The email intent is started before the process is killed, so the mail app receives the
        // report first. With no mail app the report is dropped and the process still ends.
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
        }

        // The activity is finished and then the process is killed, so the app does not carry on in
        // the state that threw.
        finish();
        //退出程序
        android.os.Process.killProcess(android.os.Process.myPid());
        System.exit(0);

    }


    /**
     * 授予其他App读取指定Uri的权限
     * @param context 调用grantUriPermission()的Context
     * @param intent 需要携带读取权限的Intent
     * @param packageName 接收权限的App包名
     * @param uris 需要赋权的文件的uri列表集合
     */
    private void grantPermission(final Context context, Intent intent, String packageName, List<Uri> uris) {
        // From Lollipop the read flag is set on the intent and covers the URIs it carries, so uris
        // and packageName go unused; on older versions each URI is granted to packageName one by
        // one.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        } else {
            for (Uri uri : uris) {
                context.grantUriPermission(packageName, uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
            }
        }
    }

    /**
     * The title is printed only when non-empty, and a null throwable adds nothing;
     * handleUncaughtException passes a null title, so its result is the bare trace.
     */
    private String getStackTrace(String title, Throwable throwable) {
        final StringWriter result = new StringWriter();
        final PrintWriter printWriter = new PrintWriter(result);
        if (title != null && !TextUtils.isEmpty(title)) {
            printWriter.println(title);
        }
        Throwable cause = throwable;
        // printStackTrace prints the top throwable and then every cause in its chain.
        if (cause != null) {
            cause.printStackTrace(printWriter);
        }
        // The text is read from the StringWriter before the PrintWriter is closed; closing does
        // not clear what was already written.
        final String stacktraceAsString = result.toString();
        printWriter.close();
        return stacktraceAsString;
    }

    /**
     * Returns key=value pairs, most on their own line, with width and height sharing a line and
     * country and language sharing another, e.g. "\nSCREEN_WIDTH=1080
     * SCREEN_HEIGHT=1920\nCOUNTRY=US LANGUAGE=en".
     */
    public String getPhoneInfo() {
        /**
         * 屏幕宽度（像素）
         */
        String SCREEN_WIDTH = "\nSCREEN_WIDTH=" + getResources().getDisplayMetrics().widthPixels;
        /**
         * 屏幕高度（像素）
         */
        String SCREEN_HEIGHT = " SCREEN_HEIGHT=" + getResources().getDisplayMetrics().heightPixels;
        /**
         * 国家
         */
        String COUNTRY = "\nCOUNTRY=" + Locale.getDefault().getCountry();
        /**
         * 当前系统语言
         */
        String LANGUAGE = " LANGUAGE=" + Locale.getDefault().getLanguage();
        /**
         * 生产厂商
         */
        String MANUFACTURER = "\nMANUFACTURER=" + Build.MANUFACTURER;
        /**
         * 整个产品的名称
         */
        String PRODUCT = "\nPRODUCT=" + Build.PRODUCT;

        /**
         * 品牌
         */
        String BRAND = "\nBRAND=" + Build.BRAND;
        /**
         * 设备型号
         */
        String MODEL = "\nMODEL=" + Build.MODEL;

        /**
         * 主板名称
         */
        String BOARD = "\nBOARD=" + Build.BOARD;
        /**
         * 设备名称
         */
        String DEVICE = "\nDEVICE=" + Build.DEVICE;
        /**
         * build指纹，即唯一标识
         */
        String FINGERPRINT = "\nFINGERPRINT=" + Build.FINGERPRINT;
        /**
         * 硬件名称
         */
        String HARDWARE = "\nHARDWARE=" + Build.HARDWARE;

        /**
         * 编译主机
         */
        String HOST = "\nHOST=" + Build.HOST;
        /**
         * 构建显示版本号
         */
        String DISPLAY = "\nDISPLAY=" + Build.DISPLAY;
        /**
         * 构建ID
         */
        String DEVICEID = "\nDEVICEID=" + Build.ID;
        /**
         * 构建用户
         */
        String USER = "\nUSER=" + Build.USER;
        /**
         * 系统序列号
         */
        String SERIAL = "\nSERIAL=" + Build.SERIAL;
        /**
         * Build.VERSION.SDK_INT：当前系统API版本号（如 手机系统为安卓4.4.4，则返回19）
         */
        String SDK_INT = "\nSDK_INT=" + Build.VERSION.SDK_INT;
        /**
         * Build.VERSION.RELEASE: 当前系统版本号（如 手机系统为安卓4.4.4，则返回4.4.4）
         */
        String ANDROID_VERSION = "\nANDROID_VERSION=" + Build.VERSION.RELEASE;
        /**
         * 应用程序版本名称（versionName）
         */
        String APP_VERSION_NAME = "\nAPP_VERSION_NAME=" + BuildConfig.VERSION_NAME;

        // The pieces are joined in this fixed order, which is the order they appear in the report
        // email.
        return SCREEN_WIDTH + SCREEN_HEIGHT + COUNTRY + LANGUAGE + MANUFACTURER + PRODUCT + BRAND + MODEL + BOARD + DEVICE
                + FINGERPRINT + HARDWARE + HOST + DISPLAY + DEVICEID + USER + SERIAL + SDK_INT + ANDROID_VERSION +APP_VERSION_NAME;
    }

}
