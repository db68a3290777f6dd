/*
 * Stand-in for the Spotify streaming SDK's connection listener (the player is not served).
 */
package com.spotify.sdk.android.playback;

public interface ConnectionStateCallback
{
    void onLoggedIn();

    void onLoggedOut();

    void onLoginFailed(Throwable error);

    void onTemporaryError();

    void onConnectionMessage(String message);
}
