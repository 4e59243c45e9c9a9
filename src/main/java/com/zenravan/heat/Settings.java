/*
 * Caches integer settings from the "synth" shared preferences, loading each listed key with its
 * default once at construction. set writes the value through and updates the cache only after the
 * editor accepts it. String options skip the cache and read or write preferences directly by key
 * name. The constructor also clears the stored first-run flag and, when none is stored, picks a
 * keyboard size from the screen diagonal.
 */
package com.zenravan.heat;

import android.content.SharedPreferences;
import android.util.Log;

public class Settings {
    public enum SettingKey {
        KnobMode, AutoLogin, ProcessingMode, LoginUser, LoginPass, VSTAutomaticReconnect, FirstRun, LastKnownNews, TermsAgreed, LastVSTInstance, PresetHintSeen,
        BlockSize, BPM, SwapYZKeys, Use2OctKeyboard, KillVoicesOnHighCPULoad, BlockSizeNew,
        COUNT // (do not move) helper value for knowing the number of options
    }

    public final Boolean firstRun;

    private final int[] values;

    public Settings() {
        // COUNT's ordinal sizes the array, so COUNT must stay last; keys not loaded below, such as
        // LoginUser, read 0 from get.
        values = new int[SettingKey.COUNT.ordinal()];
        values[SettingKey.KnobMode.ordinal()] = getIntPref(SettingKey.KnobMode.toString(), 1);
        values[SettingKey.AutoLogin.ordinal()] = getIntPref(SettingKey.AutoLogin.toString(), 1);
        values[SettingKey.ProcessingMode.ordinal()] = getIntPref(SettingKey.ProcessingMode.toString(), 0);
        values[SettingKey.VSTAutomaticReconnect.ordinal()] = getIntPref(SettingKey.VSTAutomaticReconnect.toString(), 1);
        values[SettingKey.FirstRun.ordinal()] = getIntPref(SettingKey.FirstRun.toString(), 1);
        values[SettingKey.LastKnownNews.ordinal()] = getIntPref(SettingKey.LastKnownNews.toString(), 0);
        values[SettingKey.TermsAgreed.ordinal()] = getIntPref(SettingKey.TermsAgreed.toString(), 0);
        values[SettingKey.PresetHintSeen.ordinal()] = getIntPref(SettingKey.PresetHintSeen.toString(), 0);
        values[SettingKey.BlockSize.ordinal()] = getIntPref(SettingKey.BlockSize.toString(), 0);
        values[SettingKey.BlockSizeNew.ordinal()] = getIntPref(SettingKey.BlockSizeNew.toString(), 0);
        values[SettingKey.BPM.ordinal()] = getIntPref(SettingKey.BPM.toString(), 1200);
        values[SettingKey.SwapYZKeys.ordinal()] = getIntPref(SettingKey.SwapYZKeys.toString(), 0);
        values[SettingKey.Use2OctKeyboard.ordinal()] = getIntPref(SettingKey.Use2OctKeyboard.toString(), -1);
        values[SettingKey.KillVoicesOnHighCPULoad.ordinal()] = getIntPref( SettingKey.KillVoicesOnHighCPULoad.toString(), 1);

        // firstRun is captured before FirstRun is written as 0, so it stays true for this instance
        // while the next construction reads 0.
        firstRun = values[SettingKey.FirstRun.ordinal()] != 0;
        if(firstRun) {
            set(SettingKey.FirstRun, 0);
        }

        // -1 = not yet set
        if(get(SettingKey.Use2OctKeyboard) == -1) {
            // Screens of 7 inches or more get the two-octave keyboard, e.g. a 10-inch diagonal
            // stores 1 and a 5.5-inch one stores 0.
            float sizeInInches = com.zenravan.base.ScreenSize.getDiagonalInches(AppController.getInstance().getContext());
            set(SettingKey.Use2OctKeyboard, (sizeInInches >= 7) ? 1 : 0);
        }
    }

    private static int getIntPref(String key, int defValue) {
        SharedPreferences settings = getPrefs();
        return settings.getInt(key, defValue);
    }

    public static String getStringOption(SettingKey key, String defaultValue) {
        SharedPreferences settings = getPrefs();
        return settings.getString(key.toString(), defaultValue);
    }

    private static SharedPreferences getPrefs() {
        // Mode 0 is Context.MODE_PRIVATE.
        return AppController.getInstance().getContext().getSharedPreferences("synth", 0);
    }

    public static Boolean setStringOption(SettingKey key, String value) {
        SharedPreferences.Editor editor = getPrefs().edit();
        if (editor == null) {
            return false;
        }

        String keyname = key.toString();
        // An empty value deletes the key, so later getStringOption calls return their default.
        if(value.isEmpty()) {
            if(editor.remove(keyname) == null) {
                return false;
            }
        } else {
            if (editor.putString(keyname, value) == null) {
                return false;
            }
        }

        Log.d("Options", "Option " + keyname + " changed to " + value);
        editor.apply(); // written asynchronously
        return true;
    }

    private static Boolean setIntPref(String key, int value) {
        SharedPreferences.Editor editor = getPrefs().edit();
        if (editor == null) {
            return false;
        }
        if (editor.putInt(key, value) == null) {
            return false;
        }
        Log.d("Options", "Option " + key + " changed to " + value);
        editor.apply(); // written asynchronously
        return true;
    }

    public int get(SettingKey key) {
        // Returns the cached copy; preference changes made without set are not seen until a new
        // Settings is built.
        return values[key.ordinal()];
    }

    public Boolean set(SettingKey key, int value) {
        // When the write is refused, the cache keeps the old value and false is returned.
        if(Settings.setIntPref(key.toString(), value)) {
            values[key.ordinal()] = value;
            return true;
        } else {
            return false;
        }
    }

    public void release() {
        // NOP
    }
}
