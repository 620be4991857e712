/*
 * Typed getters and setters over SharedPreferences for the saved login credentials, an app start
 * counter, an assets cache timestamp and the subtitle language. Each setter opens its own editor
 * and calls commit, which writes synchronously, so the value is stored when the call returns.
 */
package com.elvivia.app;

import android.content.SharedPreferences;

import com.elvivia.app.models.Login;

import org.apache.commons.lang3.StringUtils;

public class Preferences extends com.peldelio.framework.Preferences {
    private static final String LOGIN_USERNAME = "LoginUsername";
    private static final String LOGIN_PASSWORD = "LoginPassword";
    private static final String APPSTART_COUNTER = "AppStartCounter";
    private static final String ASSETSCACHE_TIMESTAMP = "AssetsCacheTimestamp";
    private static final String SUBTITLELANGUAGE = "SubtitleLanguage";

    public Preferences(SharedPreferences preferences) {
        super(preferences);
    }

    public void setLogin(Login login) {
        final SharedPreferences.Editor editor = edit();
        // A null login keeps the stored username and removes only the password; then getLogin
        // returns null while getLoginUsername still returns the old name.
        if (login != null)
            editor.putString(LOGIN_USERNAME, login.username);

        if (login != null)
            editor.putString(LOGIN_PASSWORD, login.password);
        else
            editor.remove(LOGIN_PASSWORD);

        editor.commit();
    }

    public Login getLogin() {
        final Login login = new Login(
                getString(LOGIN_USERNAME, null),
                getString(LOGIN_PASSWORD, null)
        );

        // Returns a login only when both parts are non-empty; a saved username with no password
        // yields null.
        if (!StringUtils.isEmpty(login.username) && !StringUtils.isEmpty(login.password))
            return login;

        return null;
    }

    public String getLoginUsername() {
        return getString(LOGIN_USERNAME, null);
    }

    public void triggerAppStart() {
        final SharedPreferences.Editor editor = edit();
        // Reads, increments and writes back: an unset counter reads 0, so the first call stores 1.
        editor.putLong(APPSTART_COUNTER, getAppStartCounter() + 1);
        editor.commit();
    }

    public long getAppStartCounter() {
        return getLong(APPSTART_COUNTER, 0);
    }

    public void setAssetsCacheTimestamp(long timestamp) {
        final SharedPreferences.Editor editor = edit();
        editor.putLong(ASSETSCACHE_TIMESTAMP, timestamp);
        editor.commit();
    }

    public long getAssetsCacheTimestamp() {
        // 0 means no timestamp has been saved.
        return getLong(ASSETSCACHE_TIMESTAMP, 0);
    }

    public String getSubtitleLanguage() {
        return getString(SUBTITLELANGUAGE, null);
    }

    public void setSubtitleLanguage(String language) {
        final SharedPreferences.Editor editor = edit();
        editor.putString(SUBTITLELANGUAGE, language);
        editor.commit();
    }
}
