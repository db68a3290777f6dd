/*
 * Drives SpotifyFuncs as Unity would and checks what reaches Unity through Robolectric's log.
 * Before each test, setUp parses library.json afresh and builds a WebApiServer from it. It points
 * SpotifyApi's endpoint property at that server, then builds the activity. Messages meant for
 * Unity are read back under the tag UnitySendMessage and player events under the tag Unity. Web
 * API answers come back through the main looper, so the tests idle it, or wait with await, before
 * asserting.
 */
package com.obrebex.Aquafresh;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.widget.EditText;

import com.google.gson.JsonArray;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.spotify.sdk.android.playback.Player;
import com.unity3d.player.UnityPlayer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.FileReader;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import kaaes.spotify.webapi.android.SpotifyApi;
import local.webapi.WebApiServer;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * Each job as Unity drives it, against the Web API stand-in serving stubs/library.json.
 */
@RunWith(RobolectricTestRunner.class)
public class SpotifyFuncsTest
{
    /**
     * The same string registers metadata and media info with the shadows and is then played or
     * picked; the shadows key that data by the DataSource made from this URI, so both sides must
     * use it unchanged.
     */
    private static final String SONG = "content://media/external/audio/media/7";

    /**
     * Tests edit this object after setUp and before signing in, such as nulling display_name or
     * adding playlists, and expect the server built from it to answer with the edits.
     */
    private JsonObject library;
    private WebApiServer server;
    /**
     * Kept so a test can drive the lifecycle on to destroy.
     */
    private ActivityController<SpotifyFuncs> controller;
    private SpotifyFuncs activity;
    /**
     * The music stream on it is what PlayTrack and the fades change; tests set a low start value
     * and read it back.
     */
    private AudioManager audio;

    @Before
    public void setUp() throws Exception
    {
        // A relative path is resolved against the working directory, so the tests must run from
        // the folder that holds stubs/.
        try (FileReader reader = new FileReader("stubs/library.json"))
        {
            library = new JsonParser().parse(reader).getAsJsonObject();
        }
        server = new WebApiServer(library, 0);
        // SpotifyApi reads this property each time getService is called, so it must be set before
        // any request is made.
        System.setProperty(SpotifyApi.ENDPOINT_PROPERTY, server.url());
        // setup() takes the activity through create, start and resume, so whatever onCreate sets
        // is already in place.
        controller = Robolectric.buildActivity(SpotifyFuncs.class).setup();
        activity = controller.get();
        audio = activity.getSystemService(AudioManager.class);
    }

    @After
    public void tearDown()
    {
        // Runs even when a test fails, so each test's server is stopped.
        server.stop();
    }

    @Test
    public void launchKeepsContextAndCurrentActivity()
    {
        Intent launcher = activity.getPackageManager().getLaunchIntentForPackage(activity.getPackageName());
        assertEquals(SpotifyFuncs.class.getName(), launcher.getComponent().getClassName());
        assertSame(activity, SpotifyFuncs.mContext);
        assertSame(activity, UnityPlayer.currentActivity);
    }

    @Test
    public void signInOpensPageAndSendsNameAndPremium() throws Exception
    {
        activity.AuthenticateUser();
        // Peek leaves the intent queued, so the getNext call below can still check the request
        // code.
        Intent page = shadowOf(activity).peekNextStartedActivityForResult().intent;
        Uri uri = page.getData();
        assertEquals(SpotifyFuncs.CLIENT_ID, uri.getQueryParameter("client_id"));
        assertEquals(SpotifyFuncs.REDIRECT_URI, uri.getQueryParameter("redirect_uri"));
        // The whole scope string is compared, so the order of the scopes matters.
        assertEquals("user-read-private user-library-read streaming user-read-email", uri.getQueryParameter("scope"));
        assertEquals(SpotifyFuncs.REQUEST_CODE, shadowOf(activity).getNextStartedActivityForResult().requestCode);

        // "wrong" leads to a failed user lookup in the refused-token test, so sample-token is the
        // token the server accepts.
        answerSignIn(page, "#access_token=sample-token");
        await("UnitySendMessage", "SpotifyCallbacks.Spotify_LoginSuccess(Ann Example)");
        // IsPremium follows the user's product: the next test sets it to "free" and expects false.
        assertTrue(activity.IsPremium);
    }

    @Test
    public void signInShowsEmailWhenThereIsNoDisplayName() throws Exception
    {
        // JsonNull keeps the key but with a null value, which makes the account name fall back to
        // the email.
        library.getAsJsonObject("user").add("display_name", JsonNull.INSTANCE);
        library.getAsJsonObject("user").addProperty("product", "free");
        signIn();
        assertEquals("ann@example.com", activity.AccountName);
        assertFalse(activity.IsPremium);
    }

    @Test
    public void signInErrorCancelAndRefusedToken() throws Exception
    {
        activity.AuthenticateUser();
        // An error in the query gives an ERROR response, which yields exactly one LoginFailed
        // message.
        answerSignIn(shadowOf(activity).getNextStartedActivityForResult().intent, "?error=access_denied");
        assertEquals(Arrays.asList("SpotifyCallbacks.Spotify_LoginFailed()"), unity());

        activity.AuthenticateUser();
        Intent page = shadowOf(activity).getNextStartedActivityForResult().intent;
        // A cancel with no intent gives an EMPTY response; the count staying at 1 shows that EMPTY
        // sends Unity nothing.
        shadowOf(activity).receiveResult(page, Activity.RESULT_CANCELED, null);
        assertEquals(1, unity().size());

        activity.AuthenticateUser();
        // The token parses, but the server refuses it, so the failure appears under the tag
        // Spotify and a second LoginFailed follows.
        answerSignIn(shadowOf(activity).getNextStartedActivityForResult().intent, "#access_token=wrong");
        await("Spotify", "Failed to retrieve user from Spotify");
        // The log is not cleared between the three attempts, so the counts add up.
        assertEquals(Collections.nCopies(2, "SpotifyCallbacks.Spotify_LoginFailed()"), unity());
    }

    @Test
    public void logoutThenSignInAgainReusesThePlayer() throws Exception
    {
        signIn();
        Player player = field("mPlayer");
        // Logout must send Spotify_Logout and clear both IsPremium and AccountName.
        activity.Logout();
        assertTrue(unity().contains("SpotifyCallbacks.Spotify_Logout()"));
        assertFalse(activity.IsPremium);
        assertNull(activity.AccountName);

        signIn();
        // The same Player instance after signing in again shows that Logout does not destroy the
        // player.
        assertSame(player, field("mPlayer"));
        assertEquals("Ann Example", activity.AccountName);
    }

    @Test
    public void playlistsArePagedToTheEnd() throws Exception
    {
        // Asked before any first page, GetMorePlaylists reports the end at once.
        activity.GetMorePlaylists();
        assertEquals(Arrays.asList("SpotifyCallbacks.ReachedEndOfPlaylists()"), unity());

        JsonArray playlists = library.getAsJsonArray("playlists");
        // JsonParser reads this unquoted JSON because it parses leniently. Together with the
        // loop's p3 to p45 there are 45 playlists, paged twenty at a time: p1 to p20, p21 to p40,
        // then p41 to p45.
        for (int i = 3; i <= 45; i++)
            playlists.add(new JsonParser().parse("{id: p" + i + ", name: List" + i + ", owner: {id: ann}, tracks: []}"));
        signIn();
        // request clears the log first, so the awaited message comes from this call and not an
        // earlier one.
        request(activity::GetUsersPlaylists, "playListsForUnityReady(playListsForUnity)");
        assertEquals("Favourites|p1", activity.playListsForUnity[0]);
        request(activity::GetMorePlaylists, "playListsForUnityReady(playListsForUnity)");
        assertEquals("List21|p21", activity.playListsForUnity[0]);
        request(activity::GetMorePlaylists, "playListsForUnityReady(playListsForUnity)");
        assertEquals(Arrays.asList("List41|p41", "List42|p42", "List43|p43", "List44|p44", "List45|p45"),
                Arrays.asList(activity.playListsForUnity));
        // After all 45 have been sent, the next call sends the end message rather than an empty
        // page.
        request(activity::GetMorePlaylists, "ReachedEndOfPlaylists()");
    }

    @Test
    public void playlistTracksSkipEntriesWithoutTrackOrId() throws Exception
    {
        signIn();
        request(activity::GetUsersPlaylists, "playListsForUnityReady(playListsForUnity)");
        request(() -> activity.GetTracksInPlaylist("p1"), "playListTracksForUnityReady(playListTracksForUnity)");
        // Each track entry is name|artist|album|uri and each playlist entry is name|id; the
        // example splits on | to take the id (index 1) and the URI (index 3).
        assertEquals(Arrays.asList("Morning Tide|The Harbour|Coastline|spotify:track:t1",
                "Night Drive|Neon Roads|City Lights|spotify:track:t2"), Arrays.asList(activity.playListTracksForUnity));
        // One page holds all of p1's tracks, so asking for more gives the end.
        request(() -> activity.GetMoreTracksInPlaylist("p1"), "ReachedEndOfPlaylistTracks()");
    }

    @Test
    public void savedTracks() throws Exception
    {
        signIn();
        request(activity::GetSavedTracks, "savedTracksForUnityReady(savedTracksForUnity)");
        assertEquals(Arrays.asList("Morning Tide|The Harbour|Coastline|spotify:track:t1",
                "Tide Pool|Neon Roads|City Lights|spotify:track:t3"), Arrays.asList(activity.savedTracksForUnity));
        request(activity::GetMoreSavedTracks, "ReachedEndOfSavedTracks()");
    }

    @Test
    public void searchMatchesNameOrArtist() throws Exception
    {
        signIn();
        // Upper-case NEON still finds both tracks by Neon Roads, so matching ignores case.
        request(() -> activity.GetResultsForSearch("NEON"), "searchTracksForUnityReady(searchTracksForUnity)");
        assertEquals(Arrays.asList("Night Drive|Neon Roads|City Lights|spotify:track:t2",
                "Tide Pool|Neon Roads|City Lights|spotify:track:t3"), Arrays.asList(activity.searchTracksForUnity));
        request(() -> activity.GetMoreResultsForSearch("NEON"), "ReachedEndOfSearchTracks()");
    }

    @Test
    public void spotifyPlaybackReachesThePlayer() throws Exception
    {
        signIn();
        // From 3, PlayTrack must raise the music stream to 15, the level the test expects as full.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 3, 0);
        activity.PlayTrack("spotify:track:t1");
        assertEquals(15, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        activity.Pause();
        activity.Resume();
        activity.Stop();
        // The player reports PLAY for play and resume and PAUSE for pause, so Stop is expected to
        // pause the player: PLAY, PAUSE, PLAY, PAUSE.
        assertEquals(Arrays.asList("PLAY", "PAUSE", "PLAY", "PAUSE"), playbackEvents());
    }

    @Test
    @Config(shadows = DeviceAudioManager.class)
    public void fadeOutSpotifyLowersToZeroThenPausesAndRestores() throws Exception
    {
        signIn();
        activity.PlayTrack("spotify:track:t1");
        activity.FadeOutSpotify();
        idleFor(100);
        // After 100 ms the fade has lowered the stream one step, from 15 to 14, and the track
        // still plays.
        assertEquals(14, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertEquals(Arrays.asList("PLAY"), playbackEvents());
        // At one step per 100 ms, going from 15 to 0 takes 1500 ms, the total here. By then the
        // player has been paused and the volume set back to 15.
        idleFor(1400);
        assertEquals(Arrays.asList("PLAY", "PAUSE"), playbackEvents());
        assertEquals(15, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
    }

    @Test
    public void mediaPickerSendsUriTitleAndArtist()
    {
        activity.ShowMediaPicker();
        Intent chooser = shadowOf(activity).peekNextStartedActivityForResult().intent;
        assertEquals("audio/*", chooser.<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getType());
        assertEquals(SpotifyFuncs.MediaPicker_Request_Code, shadowOf(activity).getNextStartedActivityForResult().requestCode);

        shadowOf(activity).receiveResult(chooser, Activity.RESULT_CANCELED, null);
        // Cancelling the picker sends Unity nothing.
        assertTrue(unity().isEmpty());

        DataSource source = DataSource.toDataSource(activity, Uri.parse(SONG));
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, "Sea Song");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Ann");
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.parse(SONG)));
        // The URI, title and artist are joined by double bars.
        assertEquals(Arrays.asList("SpotifyCallbacks.MediaPickerChoseSong(" + SONG + "||Sea Song||Ann)"), unity());
    }

    @Test
    public void builtInPlaybackPlaysPausesResumesAndStops() throws Exception
    {
        MediaPlayer player = playBuiltIn();
        // Set after playback starts, so later calls made in a wrong state act as on a device (the
        // player goes to its error state) and the isPlaying checks would show it.
        shadowOf(player).setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE);
        assertTrue(player.isPlaying());
        assertEquals(15, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        activity.PauseTrackBuiltIn();
        assertFalse(player.isPlaying());
        // Playing the same song again after a pause leaves this same MediaPlayer playing.
        activity.PlayTrackBuiltIn(SONG);
        assertTrue(player.isPlaying());
        activity.PauseTrackBuiltIn();
        activity.ResumeTrackBuiltIn();
        assertTrue(player.isPlaying());
        activity.StopTrackBuiltIn();
        // Stopping releases the player (END) and clears the field, so a later play has to make a
        // new one.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
        assertNull(field("mediaPlayer"));
    }

    @Test
    public void fadeOutBuiltInCompoundsThenReleases() throws Exception
    {
        MediaPlayer player = playBuiltIn();
        activity.FadeOutBuiltIn();
        // Each 100 ms step multiplies the volume by a factor that falls by 0.2: 1×0.8=0.8,
        // ×0.6=0.48, ×0.4=0.192, ×0.2=0.0384.
        for (float volume : new float[] {0.8f, 0.48f, 0.192f, 0.0384f})
        {
            idleFor(100);
            assertEquals(volume, shadowOf(player).getLeftVolume(), 1e-6);
        }
        idleFor(100);
        // The fifth step multiplies by 0, and the player is then released.
        assertEquals(0f, activity.currentVolume, 0f);
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
        // A fade followed at once by a stop leaves a fade step pending; idling then runs that step
        // after the player is gone, and the test passes only if the step copes with that.
        playBuiltIn();
        activity.FadeOutBuiltIn();
        activity.StopTrackBuiltIn();
        idleFor(100);
    }

    @Test
    public void questionDialogSendsTextOrCancel()
    {
        activity.ShowQuestionDialogue("Name", "Who are you?", "Cancel", "OK");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText("Ann");
        // The positive button sends the typed text with OnSubmit; the negative one sends OnCancel.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        activity.showQuestionDialogue("Name", "Who are you?", "Cancel", "OK");
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        // Idling runs any work the clicks posted before the log is read.
        ShadowLooper.idleMainLooper();
        assertEquals(Arrays.asList("DialogManager.OnSubmit(Ann)", "DialogManager.OnCancel()"), unity());
    }

    @Test
    public void standardDialogSendsOkPressed()
    {
        activity.ShowStandardDialogue("Note", "Saved", "OK");
        // This dialog's single OK button is the negative button.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(Arrays.asList("DialogManager.OnStandardOkPressed()"), unity());
    }

    @Test
    public void printTestLogsOneLine()
    {
        // Fully qualified because the class named Test would clash with JUnit's imported @Test.
        com.obrebex.Aquafresh.Test.PrintTest();
        assertEquals(1, ShadowLog.getLogsForTag("TEST").size());
    }

    @Test
    public void destroyStopsThePlayer() throws Exception
    {
        signIn();
        Player player = field("mPlayer");
        controller.destroy();
        // After onDestroy the player is expected to be logged out.
        assertFalse(player.isLoggedIn());
    }

    /**
     * Robolectric lowers the music stream no further than 1; a device goes on to 0.
     */
    @Implements(AudioManager.class)
    public static class DeviceAudioManager extends ShadowAudioManager
    {
        @Override
        @Implementation
        protected void adjustStreamVolume(int streamType, int direction, int flags)
        {
            // Lowering from 1 goes straight to 0; every other case keeps Robolectric's behaviour.
            if (direction == AudioManager.ADJUST_LOWER && getStreamVolume(streamType) == 1)
                setStreamVolume(streamType, 0, flags);
            else
                super.adjustStreamVolume(streamType, direction, flags);
        }
    }

    private MediaPlayer playBuiltIn() throws Exception
    {
        // Registers a 1000 ms track with no preparation delay for SONG's DataSource, so the shadow
        // player can load it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(activity, Uri.parse(SONG)), new ShadowMediaPlayer.MediaInfo(1000, 0));
        // A start of 3 lets the tests show that PlayTrackBuiltIn raised the stream to 15.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 3, 0);
        activity.PlayTrackBuiltIn(SONG);
        return field("mediaPlayer");
    }

    private void signIn() throws Exception
    {
        // Clearing first keeps await from matching an earlier login, and leaves unity() holding
        // only messages sent from here on.
        ShadowLog.clear();
        activity.AuthenticateUser();
        answerSignIn(shadowOf(activity).getNextStartedActivityForResult().intent, "#access_token=sample-token");
        // Matches only the prefix, since the name sent depends on the user's data.
        await("UnitySendMessage", "SpotifyCallbacks.Spotify_LoginSuccess(");
    }

    private void answerSignIn(Intent page, String answer)
    {
        Intent redirect = new Intent().setData(Uri.parse(SpotifyFuncs.REDIRECT_URI + answer));
        shadowOf(activity).receiveResult(page, Activity.RESULT_OK, redirect);
        // Runs the work that the result posted to the main looper.
        ShadowLooper.idleMainLooper();
    }

    private void request(Runnable call, String message) throws InterruptedException
    {
        ShadowLog.clear();
        call.run();
        await("UnitySendMessage", "SpotifyCallbacks." + message);
    }

    /**
     * Runs the main looper, where the Web API answers arrive, until a log line under the tag
     * starts with the text; five seconds at most.
     */
    private void await(String tag, String text) throws InterruptedException
    {
        // At most 500 rounds of 10 ms, stopping early once the line has been logged.
        for (int i = 0; i < 500 && !logged(tag, text); i++)
        {
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
        // On failure the message lists every log line, so the test report shows what did arrive.
        assertTrue(text + " not in " + ShadowLog.getLogs(), logged(tag, text));
    }

    private static boolean logged(String tag, String text)
    {
        return ShadowLog.getLogsForTag(tag).stream().anyMatch(item -> item.msg.startsWith(text));
    }

    private static List<String> unity()
    {
        return ShadowLog.getLogsForTag("UnitySendMessage").stream().map(item -> item.msg).collect(Collectors.toList());
    }

    private static List<String> playbackEvents()
    {
        // Keeps only playback events under the tag Unity, with the prefix removed, leaving e.g.
        // "PLAY".
        return ShadowLog.getLogsForTag("Unity").stream().map(item -> item.msg)
                .filter(msg -> msg.startsWith("Playback event received: "))
                .map(msg -> msg.substring("Playback event received: ".length())).collect(Collectors.toList());
    }

    private static void idleFor(long millis)
    {
        // Moves the looper's clock forward and runs the delayed posts that fall due, which the
        // fade timings depend on.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @SuppressWarnings("unchecked")
    private <T> T field(String name) throws ReflectiveOperationException
    {
        Field field = SpotifyFuncs.class.getDeclaredField(name);
        // Needed because the fields read this way, such as mPlayer and mediaPlayer, are private.
        field.setAccessible(true);
        // The cast is unchecked, so a wrong type only fails with ClassCastException where the
        // caller stores the result.
        return (T) field.get(activity);
    }
}
