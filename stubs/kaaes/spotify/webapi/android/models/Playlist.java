/*
 * Small replacement of the Spotify Web API client's models (not served): the fields SpotifyFuncs reads.
 */
package kaaes.spotify.webapi.android.models;

public class Playlist
{
    public String id;
    public String name;
    public User owner;
}
