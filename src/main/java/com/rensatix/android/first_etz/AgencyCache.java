/*
 * Gives one agency its own cache folder and preferences file, both keyed by the agency id, so
 * agencies never share files or settings. File requests go through NetUtils against the copy on
 * disk. Int settings are read from the preferences and written through one shared editor.
 */
package com.rensatix.android.first_etz;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.File;
import java.io.IOException;
import java.net.URL;

/**
 * Per-agency storage: downloaded files in a folder named by the agency id under the app's cache
 * dir, and int settings in shared preferences named after the agency.
 */
public class AgencyCache {
    private final File dir;
    private final SharedPreferences prefs;
    /**
     * One editor collects every putInt, so several values are written together by a single commit.
     */
    private final SharedPreferences.Editor editor;

    public AgencyCache(Context context, int agencyId) {
        // Example: agency 12 uses the folder "12" under the cache dir and the preferences
        // "agency_12".
        dir = new File(context.getCacheDir(), String.valueOf(agencyId));
        dir.mkdirs();
        prefs = context.getSharedPreferences("agency_" + agencyId, Context.MODE_PRIVATE);
        editor = prefs.edit();
    }

    /**
     * The file is named by the last segment of the URL's path.
     */
    public File getCachedFile(URL url) throws IOException {
        return getCachedFile(url, NetUtils.getFileName(url));
    }

    /**
     * Downloads the URL into the named file unless the cached copy is as new as the server's.
     * A failed download throws IOException.
     */
    public File getCachedFile(URL url, String name) throws IOException {
        File file = new File(dir, name);
        NetUtils.downloadIfNewer(url, file, false);
        return file;
    }

    public int getInt(String key, int defaultValue) {
        return prefs.getInt(key, defaultValue);
    }

    /**
     * The value is kept once commit() is called.
     */
    public void putInt(String key, int value) {
        editor.putInt(key, value);
    }

    public void commit() {
        editor.commit();
    }
}
