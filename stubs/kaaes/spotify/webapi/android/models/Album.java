/*
 * Small replacement of the Spotify Web API client's models (not served): the fields SpotifyFuncs reads.
 */
package kaaes.spotify.webapi.android.models;

public class Album
{
    public String name;
}
