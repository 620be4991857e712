// Stand-in for PersistentCookieJar (outside code): cookies kept in SharedPreferences as "domain Set-Cookie-text".
package com.franmontiel.persistentcookiejar.persistence;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import okhttp3.Cookie;
import okhttp3.HttpUrl;

public class SharedPrefsCookiePersistor implements CookiePersistor {
    private final SharedPreferences preferences;

    public SharedPrefsCookiePersistor(Context context) {
        preferences = context.getSharedPreferences("CookiePersistence", Context.MODE_PRIVATE);
    }

    @Override
    public List<Cookie> loadAll() {
        List<Cookie> cookies = new ArrayList<>();
        for (Object value : preferences.getAll().values()) {
            String[] parts = ((String) value).split(" ", 2);
            Cookie cookie = Cookie.parse(new HttpUrl.Builder().scheme("https").host(parts[0]).build(), parts[1]);
            if (cookie != null)
                cookies.add(cookie);
        }
        return cookies;
    }

    @Override
    public void saveAll(Collection<Cookie> cookies) {
        SharedPreferences.Editor editor = preferences.edit();
        // Stores the domain plus the Set-Cookie text, while the library stores its own serialized
        // encoding of each cookie.
        for (Cookie cookie : cookies)
            editor.putString(key(cookie), cookie.domain() + " " + cookie);
        editor.apply();
    }

    @Override
    public void removeAll(Collection<Cookie> cookies) {
        SharedPreferences.Editor editor = preferences.edit();
        for (Cookie cookie : cookies)
            editor.remove(key(cookie));
        editor.apply();
    }

    /**
     * The library's key is the scheme, domain and path followed by "|" and the name, using https
     * only for secure cookies.
     */
    private static String key(Cookie cookie) {
        return cookie.name() + ";" + cookie.domain() + ";" + cookie.path();
    }
}
