/*
 * Stand-in for the Spotify streaming SDK's entry point (the streaming player is a service and
 * device that is not served): it hands out one player per owner and stops it on destroyPlayer.
 */
package com.spotify.sdk.android;

import com.spotify.sdk.android.playback.Config;
import com.spotify.sdk.android.playback.Player;

import java.util.HashMap;
import java.util.Map;

public class Spotify
{
    private static final Map<Object, Player> players = new HashMap<>();

    public static Player getPlayer(Config config, Object owner, Player.InitializationObserver observer)
    {
        Player player = new Player(config, observer);
        players.put(owner, player);
        return player;
    }

    public static void destroyPlayer(Object owner)
    {
        Player player = players.remove(owner);
        if (player != null)
            player.shutdown();
    }
}
