/*
 * Stand-in for the Spotify streaming SDK's playback listener (the player is not served).
 */
package com.spotify.sdk.android.playback;

public interface PlayerNotificationCallback
{
    enum EventType
    {
        PLAY, PAUSE
    }

    /**
     * The stand-in player reports no playback errors.
     */
    enum ErrorType
    {
    }

    void onPlaybackEvent(EventType eventType, PlayerState playerState);

    void onPlaybackError(ErrorType errorType, String errorDetails);
}
