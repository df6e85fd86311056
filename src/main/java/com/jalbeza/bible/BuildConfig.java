package com.jalbeza.bible;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.jalbeza.bible.nkjv.tts";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "nkjv_tts_free";
  public static final int VERSION_CODE = 25;
  public static final String VERSION_NAME = "2.5.4";
  public static final String ADMOB_OPEN_ID = "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX";
  public static final String BANNER_AD_UNIT_ID = "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX";
  public static final String INTERSTITIAL_AD_UNIT_ID = "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX";
  public static final boolean AUDIO_FREE = true;
  public static final String EMAIL_SUBJECT = "[Android]Suggestions for Free NKJV Audio Bible";
  public static final boolean HAS_AUDIO = true;
  public static final boolean HAS_TTS = true;
  public static final boolean IS_BILINGUAL = false;
  public static final boolean IS_CATHOLIC = false;
  public static final boolean IS_PAID = false;
  public static final String LOCAL_LANGUAGE = "English";
  public static final String LOCAL_LANGUAGE_ABBR = "nkjv";
  public static final boolean LOCAL_SEARCH_FTS = true;
  public static final String LOCAL_STORAGE_PATH = "bibleNkjvTTS";
  public static final boolean LOCAL_SYNC = true;
  public static final boolean MENU_BIBLE_SETTING = true;
  public static final boolean NEED_ENGLISH = false;
}
