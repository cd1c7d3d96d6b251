/*
 * Hands out one PlayerService for the whole process, created on the first call; synchronized so
 * racing first calls share it.
 */
package com.iflytek.uvoice.helper;

import com.iflytek.musicplayer.PlayerService;

public class PlayerHelper {

    private static PlayerService playerService;

    /** The one player of the process. */
    public static synchronized PlayerService getPlayerService() {
        if (playerService == null) {
            playerService = new PlayerService();
        }
        return playerService;
    }
}
