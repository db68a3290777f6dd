/*
 * Stand-in for the Spotify streaming SDK's playback state (the player is not served): SpotifyFuncs
 * reads none of it.
 */
package com.spotify.sdk.android.playback;

public class PlayerState
{
}
