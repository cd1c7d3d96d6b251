/*
 * Keeps a process-wide favourite count in a public field; decreasing stops at zero instead of
 * going negative.
 */
package com.iflytek.uvoice.helper;

// 本进程内的统计数字
public class StatsHelper {
    private static final StatsHelper INSTANCE = new StatsHelper();

    public int favoriteCount;

    public static StatsHelper getInstance() {
        return INSTANCE;
    }

    public void decreaseFavoriteCount() {
        if (favoriteCount > 0) {
            favoriteCount--;
        }
    }
}
