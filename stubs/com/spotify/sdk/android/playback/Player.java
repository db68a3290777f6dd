/*
 * Stand-in for the Spotify streaming player (a service and device that is not served): it plays
 * nothing, but keeps the login and tells its callbacks.
 */
package com.spotify.sdk.android.playback;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class Player
{
    public interface InitializationObserver
    {
        void onInitialized(Player player);

        void onError(Throwable error);
    }

    private final List<ConnectionStateCallback> connectionCallbacks = new ArrayList<>();
    private final List<PlayerNotificationCallback> notificationCallbacks = new ArrayList<>();
    private final PlayerState state = new PlayerState();
    private boolean loggedIn;

    /**
     * Initialises after the caller has the player, on the main looper; by then it is logged in
     * when the config holds a token.
     */
    public Player(final Config config, final InitializationObserver observer)
    {
        new Handler(Looper.getMainLooper()).post(new Runnable()
        {
            @Override
            public void run()
            {
                loggedIn = config.accessToken != null;
                observer.onInitialized(Player.this);
            }
        });
    }

    public void addConnectionStateCallback(ConnectionStateCallback callback)
    {
        connectionCallbacks.add(callback);
    }

    public void addPlayerNotificationCallback(PlayerNotificationCallback callback)
    {
        notificationCallbacks.add(callback);
    }

    public boolean isLoggedIn()
    {
        return loggedIn;
    }

    public void login(String accessToken)
    {
        loggedIn = true;
        for (ConnectionStateCallback callback : connectionCallbacks)
            callback.onLoggedIn();
    }

    public void logout()
    {
        loggedIn = false;
        for (ConnectionStateCallback callback : connectionCallbacks)
            callback.onLoggedOut();
    }

    public void play(String uri)
    {
        report(PlayerNotificationCallback.EventType.PLAY);
    }

    public void pause()
    {
        report(PlayerNotificationCallback.EventType.PAUSE);
    }

    public void resume()
    {
        report(PlayerNotificationCallback.EventType.PLAY);
    }

    /**
     * Called by Spotify.destroyPlayer: the player stops, logs out and tells no one any more.
     */
    public void shutdown()
    {
        connectionCallbacks.clear();
        notificationCallbacks.clear();
        loggedIn = false;
    }

    private void report(PlayerNotificationCallback.EventType eventType)
    {
        for (PlayerNotificationCallback callback : notificationCallbacks)
            callback.onPlaybackEvent(eventType, state);
    }
}
