package com.iflytek.common.system;

import android.content.Context;

// The app's cache folder; the Application calls init once.
public class PathManager {
    private static PathManager instance;
    private final String cacheDir;

    private PathManager(String cacheDir) {
        this.cacheDir = cacheDir;
    }

    public static void init(Context c) {
        instance = new PathManager(c.getCacheDir().getAbsolutePath() + "/");
    }

    public static PathManager getInstance() {
        return instance;
    }

    // Ends with "/".
    public String getCacheDir() {
        return cacheDir;
    }
}
