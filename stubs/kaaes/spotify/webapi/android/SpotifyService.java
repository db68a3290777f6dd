/*
 * Small replacement of the Spotify Web API client (not served): the calls SpotifyFuncs makes, on
 * the Web API's own paths. Options such as offset go in the query.
 */
package kaaes.spotify.webapi.android;

import java.util.Map;

import kaaes.spotify.webapi.android.models.Pager;
import kaaes.spotify.webapi.android.models.Playlist;
import kaaes.spotify.webapi.android.models.PlaylistTrack;
import kaaes.spotify.webapi.android.models.SavedTrack;
import kaaes.spotify.webapi.android.models.TracksPager;
import kaaes.spotify.webapi.android.models.User;
import retrofit.Callback;
import retrofit.http.GET;
import retrofit.http.Path;
import retrofit.http.Query;
import retrofit.http.QueryMap;

/**
 * Declares only a few calls, each in callback form, whereas the library's SpotifyService has many
 * more endpoints and also synchronous forms that return the model directly.
 */
public interface SpotifyService
{
    @GET("/me")
    void getMe(Callback<User> callback);

    @GET("/users/{user_id}/playlists")
    void getPlaylists(@Path("user_id") String userId, Callback<Pager<Playlist>> callback);

    @GET("/users/{user_id}/playlists")
    void getPlaylists(@Path("user_id") String userId, @QueryMap Map<String, Object> options,
                      Callback<Pager<Playlist>> callback);

    @GET("/users/{user_id}/playlists/{playlist_id}/tracks")
    void getPlaylistTracks(@Path("user_id") String userId, @Path("playlist_id") String playlistId,
                           Callback<Pager<PlaylistTrack>> callback);

    @GET("/users/{user_id}/playlists/{playlist_id}/tracks")
    void getPlaylistTracks(@Path("user_id") String userId, @Path("playlist_id") String playlistId,
                           @QueryMap Map<String, Object> options, Callback<Pager<PlaylistTrack>> callback);

    @GET("/me/tracks")
    void getMySavedTracks(Callback<Pager<SavedTrack>> callback);

    @GET("/me/tracks")
    void getMySavedTracks(@QueryMap Map<String, Object> options, Callback<Pager<SavedTrack>> callback);

    @GET("/search?type=track")
    void searchTracks(@Query("q") String q, Callback<TracksPager> callback);

    @GET("/search?type=track")
    void searchTracks(@Query("q") String q, @QueryMap Map<String, Object> options, Callback<TracksPager> callback);
}
