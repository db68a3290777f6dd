/*
 * Small replacement of the Spotify Web API client's models (not served): the fields SpotifyFuncs reads.
 */
package kaaes.spotify.webapi.android.models;

import java.util.List;

public class Track
{
    public String id;
    public String name;
    public String uri;
    public List<Artist> artists;
    public Album album;
}
