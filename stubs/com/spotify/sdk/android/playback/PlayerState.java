/*
 * Stand-in for the Spotify streaming SDK's playback state (the player is not served).
 */
package com.spotify.sdk.android.playback;

public class PlayerState
{
    public boolean playing;
    public String trackUri;
}
