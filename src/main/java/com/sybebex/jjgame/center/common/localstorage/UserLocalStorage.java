/*
 * String store for the pages in a private SharedPreferences file that initApplication opens, so
 * getString and putString need that call first. Writes go through apply, so they are visible in
 * memory at once and saved to disk in the background. The tests show stored values outliving
 * MainActivity.
 */
package com.sybebex.jjgame.center.common.localstorage;

import android.content.Context;
import android.content.SharedPreferences;

import com.sybebex.jjgame.application.MainApplication;
import com.sybebex.jjgame.center.common.ApplicationInitWare;

/**
 * 页面的本地存储，保存在应用的SharedPreferences中
 */
public class UserLocalStorage implements ApplicationInitWare {

    private SharedPreferences preferences;

    @Override
    public void initApplication(MainApplication application) {
        preferences = application.getSharedPreferences("userLocalStorage", Context.MODE_PRIVATE);
    }

    @Override
    public void destoryApp() {
    }

    public String getString(String key, String defaultValue) {
        return preferences.getString(key, defaultValue);
    }

    public void putString(String key, String value) {
        preferences.edit().putString(key, value).apply();
    }
}
