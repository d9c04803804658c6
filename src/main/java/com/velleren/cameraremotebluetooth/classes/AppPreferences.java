/*
 * Wraps the app's default SharedPreferences: one accessor lazily caches the instance in
 * AppShared.gPreferences, and typed save helpers each write a single key and commit at once.
 * Helpers taking a SharedPreferences write through whatever instance the caller passes. Those
 * taking a Context fetch the default preferences themselves and bypass the cache. The KEY_ strings
 * are the persisted key names.
 */
package com.velleren.cameraremotebluetooth.classes;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class AppPreferences {

    /**
     * Each setting is stored under exactly this string; changing a value leaves earlier saved
     * settings under the old name, where reads will no longer find them.
     */
    public static final String KEY_PREVIEW_SIZE = "pref_camera_previewsize_key";
    public static final String KEY_PICTURE_SIZE = "pref_camera_picturesize_key";
    public static final String KEY_VIDEO_QUALITY = "pref_camera_videoquality_key";
    public static final String KEY_VIDEO_DURATION = "pref_camera_video_duration_key";
    public static final String KEY_VIDEO_SIZE = "pref_camera_videosize_key";
    public static final String KEY_WHITE_BALANCE = "pref_camera_whitebalance_key";
    public static final String KEY_SCENE_MODE = "pref_camera_scenemode_key";
    public static final String KEY_JPEG_QUALITY = "pref_camera_jpegquality_key";
    public static final String KEY_SAVE_LOCATION = "pref_camera_recordlocaiton_key";
    public static final String KEY_FOCUS_MODE = "pref_camera_focusmode_key";
    public static final String KEY_CONTINUOUS_FOCUSMODE_KEY = "pref_continuous_focusmode_key";
    public static final String KEY_EXPOSURE = "pref_camera_exposure_key";
    public static final String KEY_QUICK_CAPTURE = "pref_camera_quickcapture_key";
    public static final String KEY_PREVIEW_QUALITY = "pref_camera_previewquality_key";
    public static final String KEY_ZOOM_TOGGLE = "pref_camera_zoomtoggle_key";
    public static final String KEY_COLOR_EFFECT = "pref_camera_coloreffect_key";
    public static final String KEY_FLASH_MODE = "pref_camera_flashmode_key";
    public static final String KEY_LAST_CONNECTION_BLUETOOTH = "pref_last_connection_bluetooth";
    public static final String KEY_SAVE_LAST_CONNECTION_BLUETOOTH = "pref_save_last_connection_bluetooth";

    public static final String KEY_VIDEOCAMERA_FLASH_MODE = "pref_camera_video_flashmode_key";

    public static final String KEY_ZOOM_VALUE = "pref_camera_zoomvalue_key";

    /**
     * In-memory fields that stay false and empty until something assigns them; this class neither
     * loads them from nor saves them to preferences.
     */
    public static boolean PrefSaveLastConnection = false;
    public static String PrefLastConnectionBluetooth = "";

    //region Preferences

    public static SharedPreferences GetAppSharedPreferences(Context context) {
        // Lazy cache: the first call's context creates the instance, and every later call returns
        // that same object whatever context it passes.
        if (AppShared.gPreferences == null) {
            AppShared.gPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        }
        return AppShared.gPreferences;
    }

    public static void LoadPreferenceSettings(Context context) {

        try {

            // Called only for its side effect of filling AppShared.gPreferences; the return value
            // is dropped and any exception is printed and swallowed, so callers cannot tell
            // whether loading worked.
            AppPreferences.GetAppSharedPreferences(context);

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public static void SavePreferenceString(SharedPreferences sharedPreferences, String key, String value) {

        SharedPreferences.Editor sharedPreferencesEditor;

        sharedPreferencesEditor = sharedPreferences.edit();
        sharedPreferencesEditor.putString(key, value);
        // commit() writes synchronously on the calling thread and returns whether it succeeded;
        // that result is ignored here and in the sibling helpers.
        sharedPreferencesEditor.commit();

    }

    public static void SavePreferenceBoolean(SharedPreferences sharedPreferences, String key, boolean value) {
        SharedPreferences.Editor sharedPreferencesEditor;
        sharedPreferencesEditor = sharedPreferences.edit();
        sharedPreferencesEditor.putBoolean(key, value);
        sharedPreferencesEditor.commit();
    }

    public static void SavePreferenceInteger(SharedPreferences sharedPreferences, String key, int value) {
        SharedPreferences.Editor sharedPreferencesEditor;
        sharedPreferencesEditor = sharedPreferences.edit();
        sharedPreferencesEditor.putInt(key, value);
        sharedPreferencesEditor.commit();

    }

    /**
     * Same outcome as the overload above, but it looks up the default preferences directly instead
     * of using GetAppSharedPreferences or the caller's instance.
     */
    public static void SavePreferenceInteger(Context context, String key, int value) {

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt(key, value);
        editor.commit();

    }

    public static void SavePreferenceLong(SharedPreferences sharedPreferences, String key, long value) {
        SharedPreferences.Editor sharedPreferencesEditor;
        sharedPreferencesEditor = sharedPreferences.edit();
        sharedPreferencesEditor.putLong(key, value);
        sharedPreferencesEditor.commit();
    }

    public static void SavePreferenceFloat(SharedPreferences sharedPreferences, String key, float value) {
        SharedPreferences.Editor sharedPreferencesEditor;
        sharedPreferencesEditor = sharedPreferences.edit();
        sharedPreferencesEditor.putFloat(key, value);
        sharedPreferencesEditor.commit();
    }


    /**
     * Stores the int as its decimal string, so 5 becomes "5"; reading that key with getInt throws
     * ClassCastException, so it must be read with getString and parsed.
     */
    public static void SavePreferenceSetting(Context context, String key, int value) {
        SavePreferenceSetting(context, key, String.valueOf(value));
    }

    public static void SavePreferenceSetting(Context context, String key, String value) {

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(key, value);
        editor.commit();

    }

    //endregion
}
