/*
 * Stand-in for the Spotify streaming SDK's player settings (the player is not served).
 */
package com.spotify.sdk.android.playback;

import android.content.Context;

public class Config
{
    final String accessToken;

    public Config(Context context, String accessToken, String clientId)
    {
        this.accessToken = accessToken;
    }
}
