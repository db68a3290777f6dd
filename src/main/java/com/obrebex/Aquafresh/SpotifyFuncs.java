/*
 * An Android activity that Unity runs in, bridging Unity scripts to Spotify login, Spotify Web API
 * paging, Spotify streaming playback, a device audio picker and native dialogs. Login flows from
 * AuthenticateUser to the login activity, back through onActivityResult, where the token creates
 * or logs in the player, then onLoggedIn builds the Web API client and fetches the user before
 * Spotify_LoginSuccess is sent. Each paged request keeps its last pager, turns the page into
 * pipe-joined strings in an array field and sends a "<field>Ready" message naming that field. Web
 * API calls need spotifyService, so they only work after login, and each GetMore call needs its
 * first Get call to have stored a pager.
 */
package com.obrebex.Aquafresh;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.EditText;

import com.spotify.sdk.android.Spotify;
import com.spotify.sdk.android.authentication.AuthenticationClient;
import com.spotify.sdk.android.authentication.AuthenticationRequest;
import com.spotify.sdk.android.authentication.AuthenticationResponse;
import com.spotify.sdk.android.playback.Config;
import com.spotify.sdk.android.playback.ConnectionStateCallback;
import com.spotify.sdk.android.playback.Player;
import com.spotify.sdk.android.playback.PlayerNotificationCallback;
import com.spotify.sdk.android.playback.PlayerState;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kaaes.spotify.webapi.android.SpotifyApi;
import kaaes.spotify.webapi.android.SpotifyService;
import kaaes.spotify.webapi.android.models.Pager;
import kaaes.spotify.webapi.android.models.Playlist;
import kaaes.spotify.webapi.android.models.PlaylistTrack;
import kaaes.spotify.webapi.android.models.SavedTrack;
import kaaes.spotify.webapi.android.models.Track;
import kaaes.spotify.webapi.android.models.TracksPager;
import kaaes.spotify.webapi.android.models.User;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * The activity registers itself as both connection and playback callback once the player
 * initializes, so onLoggedIn, onLoggedOut and onLoginFailed drive what Unity is told about login.
 */
public class SpotifyFuncs extends UnityPlayerActivity implements
        PlayerNotificationCallback, ConnectionStateCallback
{
    // TODO: Replace with your client ID
    public static final String CLIENT_ID = "YOUR_SPOTIFY_CLIENT_ID";
    // TODO: Replace with your redirect URI
    public static final String REDIRECT_URI = "aquafreshredirect://callback";
    // Request code that will be used to verify if the result comes from correct activity
    // Can be any integer
    public static final int REQUEST_CODE = 951;
    /**
     * Lets onActivityResult tell the audio picker result apart from the Spotify login result, so
     * it must differ from REQUEST_CODE.
     */
    public static final int MediaPicker_Request_Code = 952;
    /**
     * Set in onCreate and used as the context for reading picked-file metadata and for MediaPlayer
     * data sources; it is null until onCreate runs.
     */
    public static Context mContext;

    /**
     * Created on the first token received and reused afterwards with login(); it stays null until
     * then, so the Spotify playback methods need a completed login first.
     */
    private Player mPlayer;

    /**
     * Assigned only in InitWebAPI, so every paged request depends on a successful login having
     * reached onLoggedIn.
     */
    private SpotifyService spotifyService;
    private SpotifyApi spotifyWebAPI;

    /**
     * Filled from the getMe response and passed to the playlist requests.
     */
    private String userID;
    public boolean IsPremium;

    /**
     * Maps playlist id to owner id, gathered across playlist pages, because playlist track
     * requests take the owner id as well as the playlist id; it stays null until the first
     * playlist page arrives.
     */
    HashMap<String, String> playListIDsWithOwner;

    public String AccountName;

    /**
     * Each array holds only the latest page received for its category, replaced whole on every
     * page; entries are pipe-separated fields.
     */
    String[] playListsForUnity;
    String[] playListTracksForUnity;
    String[] savedTracksForUnity;
    String[] searchTracksForUnity;

    /**
     * The last page received per category; its offset, limit and next decide whether and where the
     * GetMore methods fetch the following page.
     */
    Pager<Playlist> playlistPager;
    Pager<PlaylistTrack> playlistTrackPager;
    Pager<SavedTrack> savedTracksPager;
    Pager<Track> searchTracksPager;


    /**
     * Built-in playback player, created lazily by PlayTrackBuiltIn and set back to null by
     * StopTrackBuiltIn.
     */
    private MediaPlayer mediaPlayer;
    boolean mediaPlayerIsPaused;
    /**
     * MediaPlayer volume on a 0 to 1 scale; FadeOutBuiltIn starts from it and lowers it tick by
     * tick.
     */
    float currentVolume = 1.0f;

    /**
     * Requests an implicit-grant access token with the listed scopes; the answer comes back in
     * onActivityResult under REQUEST_CODE.
     */
    public void AuthenticateUser()
    {

        AuthenticationRequest.Builder builder = new AuthenticationRequest.Builder(CLIENT_ID, AuthenticationResponse.Type.TOKEN, REDIRECT_URI);
        builder.setScopes(new String[]{"user-read-private", "user-library-read", "streaming", "user-read-email"});
        AuthenticationRequest request = builder.build();

        AuthenticationClient.openLoginActivity(this, REQUEST_CODE, request);
    }

    /**
     * Clears the local login state and Spotify's stored login; the player, Web API client and
     * cached arrays are left as they are.
     */
    public void Logout()
    {
    	Log.d("Spotify", "Logging out of spotify");
        if (mPlayer != null)
            mPlayer.logout();
        AuthenticationClient.logout(this);
        IsPremium = false;
        AccountName = null;
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Stored so code that needs a Context can reach this activity statically.
        mContext = this;
    }

    @Override
    protected void onDestroy() {
        // destroyPlayer is only called when a player was actually created.
        if(mPlayer != null)
            Spotify.destroyPlayer(this);
        if (mediaPlayer != null)
        {
            mediaPlayer.release();
            mediaPlayer = null;
        }
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    // Spotify callbacks

    @Override
    public void onLoggedIn()
    {
        Log.d("Spotify", "User logged in");
        // Relies on accessToken having been stored in onActivityResult before the player reports
        // the login.
        InitWebAPI(accessToken);
    }

    @Override
    public void onLoggedOut()
    {
        Log.d("Spotify", "User logged out");
        // Unity hears about logouts through this message, not from Logout itself.
        SendMessageToUnity("Spotify_Logout", "");
    }

    @Override
    public void onLoginFailed(Throwable error)
    {
        Log.d("Spotify", "Login failed");
        SendMessageToUnity("Spotify_LoginFailed", "");
    }

    @Override
    public void onTemporaryError()
    {
        Log.w("Unity", "Temporary error occurred, this can usually be ignored.");

    }

    @Override
    public void onConnectionMessage(String message)
    {
        Log.d("Unity", "Received connection message: " + message);
    }

    @Override
    public void onPlaybackEvent(EventType eventType, PlayerState playerState)
    {
        Log.d("Unity", "Playback event received: " + eventType.name());
    }

    @Override
    public void onPlaybackError(ErrorType errorType, String errorDetails)
    {
        Log.e("Unity", "Playback error received: " + errorType.name());
    }

    /**
     * Latest token from the login result, kept so onLoggedIn can build the Web API client with it.
     */
    String accessToken;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent)
    {
		Log.i("Spotify", "Activity result found with request code: " + requestCode + " Result code: " + resultCode);

		// Check if result comes from the correct activity
		if (requestCode == REQUEST_CODE)
		{
			// Turns the login activity's result code and intent into a response whose type tells a
			// token from an error.
			AuthenticationResponse response = AuthenticationClient.getResponse(resultCode, intent);

			Log.i("Spotify", "RESPONSE TYPE: " + response.getType());

			if (response.getType() == AuthenticationResponse.Type.TOKEN)
			{
				Log.i("Spotify", "SHIT WENT WRONG: " + response.getError());

				// The same access token configures the player and, through accessToken, the Web
				// API client.
				Config playerConfig = new Config(this, response.getAccessToken(), CLIENT_ID);

				accessToken = response.getAccessToken();

				// On the first token the player is created and the callbacks are attached in
				// onInitialized; if the player is already logged in by then, onLoggedIn is called
				// directly so the Web API setup still runs.
				if (mPlayer == null)
				{
					mPlayer = Spotify.getPlayer(playerConfig, this, new Player.InitializationObserver()
					{
						@Override
						public void onInitialized(Player player)
						{
							Log.i("Spotify", "Player initialised");

							mPlayer.addConnectionStateCallback(SpotifyFuncs.this);
							mPlayer.addPlayerNotificationCallback(SpotifyFuncs.this);

							if (mPlayer.isLoggedIn())
							{
								onLoggedIn();
							}

						}

						@Override
						public void onError(Throwable throwable)
						{
							Log.e("Spotify", "Could not initialize player: " + throwable.getMessage());

						}
					});
				}
				else
				{
					Log.i("Spotify", "Player was NOT null, logging in");
					// Later logins reuse the existing player, whose callbacks are already
					// attached, so onLoggedIn follows through the connection callback.
					mPlayer.login(response.getAccessToken());
				}
			}
			else if (response.getType() == AuthenticationResponse.Type.ERROR)
			{
				// onLoginFailed ignores its argument, so passing null only triggers the
				// Spotify_LoginFailed message.
				onLoginFailed(null);
			}

		} 
		else if (requestCode == MediaPicker_Request_Code)
		{
			if (resultCode == RESULT_OK)
			{
				// The content URI string is what Unity receives as the file reference, not a
				// filesystem path.
				String filePath = intent.getData().toString();
				Log.i("Unity", "URI: " + intent.getData().toString());

				Log.i("Unity", "Filepath: " + filePath);

				MediaMetadataRetriever metaRetriever = new MediaMetadataRetriever();
				// Reads the picked file's tags through the content URI using the stored activity
				// context.
				metaRetriever.setDataSource(mContext, intent.getData());
				String artist = metaRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
				String songName = metaRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
				// release() declares IOException on newer Android versions.
				try
				{
					metaRetriever.release();
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}

				String forUnity = filePath + "||" + songName + "||" + artist;

				SendMessageToUnity("MediaPickerChoseSong", forUnity);
			}
		}

		// Called for every request code, after this class has handled its own.
		super.onActivityResult(requestCode, resultCode, intent);
    }

    private void SendMessageToUnity(String functionName, String message)
    {
        // Every callback goes to the Unity GameObject named "SpotifyCallbacks", with functionName
        // as the method Unity invokes.
        UnityPlayer.UnitySendMessage("SpotifyCallbacks", functionName, message);
    }

    private void SendDataReadyMessageToUnity(String fieldName)
    {
        // Example: "savedTracksForUnity" calls savedTracksForUnityReady with the message
        // "savedTracksForUnity".
        String methodName = fieldName + "Ready";
        SendMessageToUnity(methodName, fieldName);
    }

    public void ShowMediaPicker()
    {
        // Asks any app that can return audio content to pick a file; the result comes back under
        // MediaPicker_Request_Code.
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("audio/*");
        Intent c = Intent.createChooser(intent, "Select soundfile");

        startActivityForResult(c, MediaPicker_Request_Code);
    }

    private void InitWebAPI(String accessToken)
    {
        // A fresh client is built on every login so it always carries the newest token.
        spotifyWebAPI = new SpotifyApi();
        spotifyWebAPI.setAccessToken(accessToken);
        spotifyService = spotifyWebAPI.getService();

        spotifyService.getMe(new Callback<User>()
        {
            @Override
            public void success(User user, Response response)
            {
                userID = user.id;

                // The display name is preferred; the email is the fallback sent to Unity as the
                // account name.
                if (user.display_name != null)
                {
                    AccountName = user.display_name;
                }
                else
                    AccountName = user.email;

                // True only when the account product is "premium", ignoring case.
                IsPremium = user.product.equalsIgnoreCase("premium");

                SendMessageToUnity("Spotify_LoginSuccess", AccountName);
            }

            @Override
            public void failure(RetrofitError retrofitError)
            {
                Log.e("Spotify", "Failed to retrieve user from Spotify. Returned error: " + retrofitError.toString());
                SendMessageToUnity("Spotify_LoginFailed", "");
            }
        });
    }

    ////////// PAGED REQUESTS ///////////
    // Playlists

    public void GetUsersPlaylists()
    {
        // Requests the first page with default options; needs userID from the getMe response.
        spotifyService.getPlaylists(userID, new PlaylistCallback());
    }

    public void GetMorePlaylists()
    {
        Log.i("Unity", "Next Pager: " + (playlistPager != null ? playlistPager.next : null));

        // A null pager means no first page has arrived yet, and a null next means the last page
        // was already received; both end the list for Unity.
        if (playlistPager == null || playlistPager.next == null)
        {
            ReachedEndOfPlaylists();
        }
        else
        {
            Map<String, Object> options = new HashMap<>();

            // The next page starts after the current one, e.g. offset 20 with limit 20 requests
            // offset 40.
            options.put("offset", playlistPager.offset + playlistPager.limit);

            spotifyService.getPlaylists(userID, options, new PlaylistCallback());
        }

    }

    /**
     * Shared by the first-page and next-page requests, so both update playlistPager and the owner
     * map the same way.
     */
    class PlaylistCallback implements Callback<Pager<Playlist>>
    {
        @Override
        public void success(Pager<Playlist> pager, Response response)
        {

            playlistPager = pager;

            if (playListIDsWithOwner == null)
                playListIDsWithOwner = new HashMap<>();

            for (Playlist p : pager.items)
            {
                // The first owner recorded for an id is kept.
                if (!playListIDsWithOwner.containsKey(p.id))
                    playListIDsWithOwner.put(p.id, p.owner.id);
            }

            PlayListsRecieved(pager.items);
        }

        @Override
        public void failure(RetrofitError retrofitError)
        {
            Log.e("Unity", "Failed to retrieve playlist, received error: " + retrofitError.toString());
        }
    }

    private void PlayListsRecieved(List<Playlist> playlists)
    {
        List<String> returnList = new ArrayList<>();

        for(Playlist pl : playlists)
        {
            // Each entry reads "name|id".
            returnList.add(pl.name + "|" + pl.id);
        }

        playListsForUnity = new String[returnList.size()];
        playListsForUnity = returnList.toArray(playListsForUnity);

        SendDataReadyMessageToUnity("playListsForUnity");

    }

    private void ReachedEndOfPlaylists()
    {
        SendMessageToUnity("ReachedEndOfPlaylists", "");
    }

    // Tracks in Playlist

    public void GetTracksInPlaylist(String playlistID)
    {

        // The owner lookup only finds playlists that came through a playlist page; before any page
        // arrives the map is null.
        spotifyService.getPlaylistTracks(playListIDsWithOwner.get(playlistID), playlistID, new PlaylistTrackCallback());
    }

    public void GetMoreTracksInPlaylist(String Id)
    {

        // The track pager is shared by all playlists, so the offset comes from whichever
        // playlist's tracks were loaded last, whatever Id is passed.
        if (playlistTrackPager == null || playlistTrackPager.next == null)
        {
            ReachedEndOfPlaylistTracks();
        }
        else
        {
            Map<String, Object> options = new HashMap<>();

            options.put("offset", playlistTrackPager.offset + playlistTrackPager.limit);

            spotifyService.getPlaylistTracks(playListIDsWithOwner.get(Id), Id, options, new PlaylistTrackCallback());
        }
    }

    class PlaylistTrackCallback implements Callback<Pager<PlaylistTrack>>
    {
        @Override
        public void success(Pager<PlaylistTrack> trackPager, Response response)
        {

            playlistTrackPager = trackPager;

            PlaylistTracksRecieved(trackPager.items);

        }

        @Override
        public void failure(RetrofitError retrofitError)
        {
            Log.e("Unity", "Failed to retrieve tracks from playlist, received error: " + retrofitError.toString());
        }
    }

    private void PlaylistTracksRecieved(List<PlaylistTrack> tracks)
    {
        List<String> returnList = new ArrayList<>();

        for(PlaylistTrack pl : tracks)
        {
            // Entries without a track or track id are left out, so the array can be shorter than
            // the page.
            if (pl.track == null || pl.track.id == null)
                continue;

            // Each entry reads "name|first artist|album|uri".
            returnList.add(pl.track.name + "|" + pl.track.artists.get(0).name + "|" + pl.track.album.name + "|" + pl.track.uri);
        }

        playListTracksForUnity = new String[returnList.size()];
        playListTracksForUnity = returnList.toArray(playListTracksForUnity);

        SendDataReadyMessageToUnity("playListTracksForUnity");

    }

    private void ReachedEndOfPlaylistTracks()
    {
        SendMessageToUnity("ReachedEndOfPlaylistTracks", "");
    }

    // Saved Tracks

    public void GetSavedTracks()
    {
        spotifyService.getMySavedTracks(new SavedTracksCallback());
    }

    public void GetMoreSavedTracks()
    {
        // Same end-of-list rule as playlists: no stored page or no next page means Unity is told
        // the list is finished.
        if (savedTracksPager == null || savedTracksPager.next == null)
        {
            ReachedEndOfSavedTracks();
        }
        else
        {
            Map<String, Object> options = new HashMap<>();

            options.put("offset", savedTracksPager.offset + savedTracksPager.limit);

            spotifyService.getMySavedTracks(options, new SavedTracksCallback());
        }
    }

    class SavedTracksCallback implements Callback<Pager<SavedTrack>>
    {
        @Override
        public void success(Pager<SavedTrack> trackPager, Response response)
        {
            savedTracksPager = trackPager;
            SavedTracksRecieved(trackPager.items);
        }

        @Override
        public void failure(RetrofitError retrofitError)
        {
            Log.e("Unity", "Failed to retrieve saved tracks, received error: " + retrofitError.toString());
        }
    }


    private void SavedTracksRecieved(List<SavedTrack> savedTracks)
    {
        List<String> returnList = new ArrayList<>();

        for(SavedTrack pl : savedTracks)
        {
            // Only the id is checked here; the track itself is assumed present.
            if (pl.track.id != null)
                returnList.add(pl.track.name + "|" + pl.track.artists.get(0).name + "|" + pl.track.album.name + "|" + pl.track.uri);
        }

        savedTracksForUnity = new String[returnList.size()];
        savedTracksForUnity = returnList.toArray(savedTracksForUnity);

        SendDataReadyMessageToUnity("savedTracksForUnity");

    }

    private void ReachedEndOfSavedTracks()
    {
        SendMessageToUnity("ReachedEndOfSavedTracks", "");
    }

    // Search

    public void GetResultsForSearch(String search)
    {
        // Requests the first page of track results for the query.
        spotifyService.searchTracks(search, new SearchResultsCallback());
    }

    public void GetMoreResultsForSearch(String search)
    {
        // The offset comes from the last search pager whatever query is passed, so the query
        // should match the one that produced it.
        if (searchTracksPager == null || searchTracksPager.next == null)
        {
            ReachedEndOfSearchTracks();
        }
        else
        {
            Map<String, Object> options = new HashMap<>();

            options.put("offset", searchTracksPager.offset + searchTracksPager.limit);

            spotifyService.searchTracks(search, options, new SearchResultsCallback());
        }
    }

    public class SearchResultsCallback implements Callback<TracksPager>
    {
        @Override
        public void success(TracksPager trackPager, Response response)
        {
            // Search results wrap the track pager, which is stored so GetMoreResultsForSearch can
            // page through it.
            searchTracksPager = trackPager.tracks;
            SearchResultsRecieved(trackPager.tracks.items);
        }

        @Override
        public void failure(RetrofitError retrofitError)
        {
            Log.e("Unity", "Failed to retrieve tracks from search, received error: " + retrofitError.toString());
        }
    }

    private void SearchResultsRecieved(List<Track> tracks)
    {
        List<String> returnList = new ArrayList<>();

        for(Track pl : tracks)
        {
            if (pl.id != null)
                returnList.add(pl.name + "|" + pl.artists.get(0).name + "|" + pl.album.name + "|" + pl.uri);
        }

        searchTracksForUnity = new String[returnList.size()];
        searchTracksForUnity = returnList.toArray(searchTracksForUnity);

        SendDataReadyMessageToUnity("searchTracksForUnity");

    }

    private void ReachedEndOfSearchTracks()
    {
        SendMessageToUnity("ReachedEndOfSearchTracks", "");
    }

    ////////// TRACK PLAYBACK FUNCTIONALITY ///////////////
    // Main Functionality
    AudioManager audioManager;

    public void PlayTrack(String uri)
    {
        // Device music volume is set to its maximum before playing, restoring it after an earlier
        // fade.
        audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
        audioManager.setStreamVolume(
                AudioManager.STREAM_MUSIC,
                audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC),
                0);

        mPlayer.play(uri);
    }

    public void Pause()
    {
        mPlayer.pause();
    }

    public void Resume()
    {
        mPlayer.resume();
    }

    /**
     * Stopping is done by pausing, so Resume can continue the same track.
     */
    public void Stop()
    {
        mPlayer.pause();
    }

    /**
     * Lowers the device music volume one step every 100 ms until it reads zero, then pauses
     * Spotify and resets the volume to maximum; the number of ticks depends on the device's step
     * count.
     */
    public void FadeOutSpotify()
    {
        audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
        final Handler h =  new Handler(Looper.getMainLooper());

        // Lower the device volume step by step, then pause and restore the volume
        h.postDelayed(new Runnable() {
            @Override
            public void run() {

                audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_LOWER, 0);

                // getDeviceVolume reads through audioManager, which was set just before this
                // Runnable was posted.
                if (getDeviceVolume() > 0.0f)
                    h.postDelayed(this, 100);
                else
                {
                    Stop();
                    audioManager.setStreamVolume(
                            AudioManager.STREAM_MUSIC,
                            audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC),
                            0);
                }
            }
        }, 100);
    }

    public float getDeviceVolume()
    {
        int streamType = AudioManager.STREAM_MUSIC;
        int volumeLevel = audioManager.getStreamVolume(streamType);
        int maxVolume = audioManager.getStreamMaxVolume(streamType);
        // The cast makes this a float division, e.g. level 7 of 15 gives about 0.47 instead of 0.
        return (float) volumeLevel/maxVolume;
    }

    // TESTING DEVICE BUILT-IN PLAYBACK FUNCTIONALITY

    public void PlayTrackBuiltIn(String url)
    {
        // Same full-volume reset as PlayTrack, since the built-in player also plays on the music
        // stream.
        audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
        audioManager.setStreamVolume(
                AudioManager.STREAM_MUSIC,
                audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC),
                0);

        // Created once and reused until StopTrackBuiltIn releases it; reset before each new source.
        if (mediaPlayer == null)
        {
            mediaPlayer = new MediaPlayer();
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        }
        else
            mediaPlayer.reset();

        try
        {
            // Any exception from loading or starting is printed and the player stays unstarted.
            mediaPlayerIsPaused = false;
            mediaPlayer.setDataSource(mContext, Uri.parse(url));
            // prepare() is synchronous, so start() can run immediately after it.
            mediaPlayer.prepare();
            mediaPlayer.start();
            mediaPlayer.setLooping(true);
            // Full player volume gives a later FadeOutBuiltIn its starting level.
            currentVolume = 1.0f;
            mediaPlayer.setVolume(1.0f, 1.0f);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    public void PauseTrackBuiltIn()
    {
        mediaPlayerIsPaused = true;
        // Needs a player created by PlayTrackBuiltIn and not yet released.
        mediaPlayer.pause();
    }

    public void ResumeTrackBuiltIn()
    {
        // Restores full volume in case a fade lowered it before the pause.
        currentVolume = 1.0f;
        mediaPlayer.setVolume(currentVolume, currentVolume);
        mediaPlayerIsPaused = false;
        mediaPlayer.start();
    }

    public void StopTrackBuiltIn()
    {
        // Afterwards mediaPlayer is null until the next PlayTrackBuiltIn, so the pause and resume
        // methods need a new track first.
        mediaPlayer.stop();
        mediaPlayer.release();
        mediaPlayer = null;
        mediaPlayerIsPaused = false;
    }

    /**
     * Fades the built-in player over five 100 ms ticks and then stops and releases it.
     */
    public void FadeOutBuiltIn()
    {
        final Handler h =  new Handler(Looper.getMainLooper());

        h.postDelayed(new Runnable() {
            // time counts down 100 per tick from 500; because currentVolume is rewritten each tick
            // the drop compounds: from 1.0 the volumes are 0.8, 0.48, 0.192, 0.0384, then 0 and
            // StopTrackBuiltIn.
            private float time = 500.0f;
            private float volume = 0.0f;

            @Override
            public void run() {

                // If the player is gone or not playing at a tick, the fade ends there without
                // releasing it.
                if (mediaPlayer != null && mediaPlayer.isPlaying())
                {
                    time -= 100;
                    volume = (currentVolume * time) / 500.0f;
                    mediaPlayer.setVolume(volume, volume);
                    currentVolume = volume;
                    if (time > 0.0f)
                        h.postDelayed(this, 100);
                    else
                        StopTrackBuiltIn();
                }
            }
        }, 100);
    }


    /////// MISC FUNCTIONS ///////////


    public void showQuestionDialogue(final String title, final String msg, final String cancelText,
                                     final String submitText) {
        // Dialogs are built on Unity's current activity, and posted to its UI thread because
        // AlertDialog must be built there.
        final Activity a = UnityPlayer.currentActivity;

        a.runOnUiThread(new Runnable()
        {
            // Created when the Runnable is constructed, on the calling thread, and later used both
            // as the dialog view and by the submit listener.
            final EditText input = new EditText(a);

            public void run()
            {

                DialogInterface.OnClickListener positiveListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        // Submit sends the typed text to the Unity GameObject "DialogManager".
                        UnityPlayer.UnitySendMessage("DialogManager", "OnSubmit", input.getText().toString());
                    }
                };

                DialogInterface.OnClickListener negativeListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        UnityPlayer.UnitySendMessage("DialogManager", "OnCancel", "");
                    }
                };

                // Buttons use the texts passed in by the caller; cancel sends OnCancel with an
                // empty message.
                AlertDialog.Builder dialog = new AlertDialog.Builder(a)
                        .setTitle(title)
                        .setMessage(msg)
                        .setPositiveButton(submitText, positiveListener)
                        .setNegativeButton(cancelText, negativeListener);
                dialog.setView(input);
                dialog.show();
            }
        });
    }

    public void showStandardDialogue(final String title, final String msg,
                                     final String buttonText) {
        final Activity a = UnityPlayer.currentActivity;

        a.runOnUiThread(new Runnable()
        {
            public void run()
            {

                // The dialog's single button is its negative button, and pressing it sends
                // OnStandardOkPressed.
                DialogInterface.OnClickListener negativeListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        UnityPlayer.UnitySendMessage("DialogManager", "OnStandardOkPressed", "");
                    }
                };

                AlertDialog.Builder dialog = new AlertDialog.Builder(a)
                        .setTitle(title)
                        .setMessage(msg)
                        .setNegativeButton(buttonText, negativeListener);
                dialog.show();
            }
        });
    }

    /**
     * Capitalized entry point that forwards unchanged to showQuestionDialogue.
     */
    public void ShowQuestionDialogue(String title, String msg, String cancelText,
                                     String submitText)
    {
        showQuestionDialogue(title, msg, cancelText, submitText);
    }

    /**
     * Capitalized entry point that forwards unchanged to showStandardDialogue.
     */
    public void ShowStandardDialogue(String title, String msg, String buttonText)
    {
        showStandardDialogue(title, msg, buttonText);
    }
}
