package com.obrebex.Aquafresh;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import java.io.FileReader;
import java.lang.reflect.Field;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kaaes.spotify.webapi.android.SpotifyApi;
import local.webapi.WebApiServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start: Robolectric launches SpotifyFuncs from the manifest and this class plays Unity's
 * part against the Web API stand-in, serving stubs/library.json or the file in -Dlibrary. It
 * signs in, asks for the playlists, the first playlist's tracks, the saved tracks and a search
 * (-Dquery, "tide" by default), plays the first track, and prints what Unity receives and reads.
 * Run: mvn -q test -Dtest=SpotifyFuncsExample
 */
@RunWith(RobolectricTestRunner.class)
public class SpotifyFuncsExample
{
    private static final Pattern READY = Pattern.compile("SpotifyCallbacks\\.\\w+Ready\\((\\w+)\\)");

    private SpotifyFuncs activity;
    private int received;

    @Test
    public void run() throws Exception
    {
        JsonObject library;
        try (FileReader reader = new FileReader(System.getProperty("library", "stubs/library.json")))
        {
            library = new JsonParser().parse(reader).getAsJsonObject();
        }
        WebApiServer server = new WebApiServer(library, 0);
        System.setProperty(SpotifyApi.ENDPOINT_PROPERTY, server.url());
        activity = Robolectric.setupActivity(SpotifyFuncs.class);

        activity.AuthenticateUser();
        Intent page = shadowOf(activity).getNextStartedActivityForResult().intent;
        System.out.println("Sign-in page: " + page.getData());
        Uri redirect = Uri.parse(SpotifyFuncs.REDIRECT_URI + "#access_token=" + library.get("token").getAsString());
        shadowOf(activity).receiveResult(page, Activity.RESULT_OK, new Intent().setData(redirect));
        await("Spotify_LoginSuccess");

        activity.GetUsersPlaylists();
        await("playListsForUnityReady");
        if (activity.playListsForUnity.length > 0)
        {
            activity.GetTracksInPlaylist(activity.playListsForUnity[0].split("\\|")[1]);
            await("playListTracksForUnityReady");
        }
        activity.GetSavedTracks();
        await("savedTracksForUnityReady");
        activity.GetResultsForSearch(System.getProperty("query", "tide"));
        await("searchTracksForUnityReady");

        if (activity.playListTracksForUnity != null && activity.playListTracksForUnity.length > 0)
        {
            activity.PlayTrack(activity.playListTracksForUnity[0].split("\\|")[3]);
            List<ShadowLog.LogItem> log = ShadowLog.getLogsForTag("Unity");
            System.out.println("PlayTrack: " + log.get(log.size() - 1).msg);
        }
        server.stop();
    }

    /**
     * Runs the main looper until Unity receives the method, printing each message and, after a
     * "...Ready" message, the array that Unity reads; five seconds at most.
     */
    private void await(String method) throws Exception
    {
        for (int i = 0; i < 500; i++)
        {
            ShadowLooper.idleMainLooper();
            List<ShadowLog.LogItem> messages = ShadowLog.getLogsForTag("UnitySendMessage");
            while (received < messages.size())
            {
                String message = messages.get(received++).msg;
                System.out.println("Unity receives " + message);
                Matcher ready = READY.matcher(message);
                if (ready.matches())
                {
                    Field field = SpotifyFuncs.class.getDeclaredField(ready.group(1));
                    for (String entry : (String[]) field.get(activity))
                        System.out.println("    " + entry);
                }
                if (message.contains("." + method + "("))
                    return;
            }
            Thread.sleep(10);
        }
        throw new AssertionError("Unity received no " + method);
    }
}
