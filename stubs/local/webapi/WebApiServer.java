/*
 * Stand-in for the Spotify Web API server, which can't be had here: a small HTTP server on a
 * loopback port that serves the calls of SpotifyService from a library in JSON:
 * {"token": the user's access token, "user": {id, display_name, email, product},
 *  "tracks": [{id, name, uri, artists: [{name}], album: {name}}],
 *  "saved": [track indices], "playlists": [{id, name, owner: {id}, tracks: [track index or null]}]}
 * Lists are paged by the offset and limit queries (0 and 20 by default).
 */
package local.webapi;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class WebApiServer
{
    public static final int DEFAULT_LIMIT = 20;
    private static final Pattern PLAYLISTS = Pattern.compile("/users/([^/]+)/playlists(?:/([^/]+)/tracks)?");

    private final Gson gson = new GsonBuilder().serializeNulls().create();
    private final JsonObject library;
    private final HttpServer server;

    /**
     * Starts listening on the loopback address; port 0 takes a free one.
     */
    public WebApiServer(JsonObject library, int port) throws IOException
    {
        this.library = library;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /**
     * The endpoint to give the client.
     */
    public String url()
    {
        return "http://" + server.getAddress().getHostString() + ":" + server.getAddress().getPort();
    }

    public void stop()
    {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException
    {
        int status = 200;
        JsonElement body;
        try
        {
            body = answer(exchange);
        }
        catch (Refused refused)
        {
            status = refused.status;
            JsonObject error = new JsonObject();
            error.addProperty("status", status);
            error.addProperty("message", refused.getMessage());
            body = new JsonObject();
            body.getAsJsonObject().add("error", error);
        }
        byte[] bytes = gson.toJson(body).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody())
        {
            out.write(bytes);
        }
    }

    private JsonElement answer(HttpExchange exchange)
    {
        if (!("Bearer " + library.get("token").getAsString()).equals(exchange.getRequestHeaders().getFirst("Authorization")))
            throw new Refused(401, "Invalid access token");

        String path = exchange.getRequestURI().getPath();
        Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
        JsonObject user = library.getAsJsonObject("user");
        JsonArray tracks = library.getAsJsonArray("tracks");

        if (path.equals("/me"))
            return user;
        if (path.equals("/me/tracks"))
            return page(trackEntries(library.getAsJsonArray("saved"), tracks), path, query);
        if (path.equals("/search"))
        {
            String q = query.getOrDefault("q", "").toLowerCase();
            if (q.isEmpty())
                throw new Refused(400, "No search query");
            // Search here is a case-insensitive substring test on track and artist names only,
            // whereas Spotify's Web API runs its own ranked search, so results and their order can
            // differ.
            JsonArray found = new JsonArray();
            for (JsonElement track : tracks)
                if (matches(track.getAsJsonObject(), q))
                    found.add(track);
            JsonObject result = new JsonObject();
            result.add("tracks", page(found, path, query));
            return result;
        }

        Matcher matcher = PLAYLISTS.matcher(path);
        if (matcher.matches())
        {
            String owner = matcher.group(1);
            String id = matcher.group(2);
            JsonArray playlists = new JsonArray();
            for (JsonElement element : library.getAsJsonArray("playlists"))
            {
                JsonObject playlist = element.getAsJsonObject();
                if (id == null)
                {
                    // Listed playlists carry only id, name and owner here, whereas Spotify's
                    // simplified playlist objects also hold fields such as uri, images and a
                    // tracks summary.
                    JsonObject listed = new JsonObject();
                    listed.add("id", playlist.get("id"));
                    listed.add("name", playlist.get("name"));
                    listed.add("owner", playlist.get("owner"));
                    playlists.add(listed);
                }
                else if (id.equals(playlist.get("id").getAsString())
                        && owner.equals(playlist.getAsJsonObject("owner").get("id").getAsString()))
                    return page(trackEntries(playlist.getAsJsonArray("tracks"), tracks), path, query);
            }
            // Only the library's own user has a playlist list here and any other owner gets 404,
            // unlike Spotify's Web API, which also lists another user's public playlists.
            if (id == null && owner.equals(user.get("id").getAsString()))
                return page(playlists, path, query);
        }
        throw new Refused(404, "Not found");
    }

    /**
     * A track matches when the query is part of its name or of an artist's name, in any case.
     */
    private static boolean matches(JsonObject track, String q)
    {
        if (track.get("name").getAsString().toLowerCase().contains(q))
            return true;
        for (JsonElement artist : track.getAsJsonArray("artists"))
            if (artist.getAsJsonObject().get("name").getAsString().toLowerCase().contains(q))
                return true;
        return false;
    }

    /**
     * {"track": ...} entries for a list of track indices; a null index is an entry with no track.
     */
    private static JsonArray trackEntries(JsonArray indices, JsonArray tracks)
    {
        JsonArray entries = new JsonArray();
        for (JsonElement index : indices)
        {
            JsonObject entry = new JsonObject();
            entry.add("track", index.isJsonNull() ? JsonNull.INSTANCE : tracks.get(index.getAsInt()));
            entries.add(entry);
        }
        return entries;
    }

    private JsonObject page(JsonArray all, String path, Map<String, String> query)
    {
        int offset = Integer.parseInt(query.getOrDefault("offset", "0"));
        // No upper bound is put on limit here, whereas Spotify's Web API caps limit for each
        // endpoint and answers 400 beyond that cap.
        int limit = Integer.parseInt(query.getOrDefault("limit", String.valueOf(DEFAULT_LIMIT)));
        JsonArray items = new JsonArray();
        for (int i = offset; i < Math.min(all.size(), offset + limit); i++)
            items.add(all.get(i));

        String next = null;
        if (offset + limit < all.size())
        {
            query.put("offset", String.valueOf(offset + limit));
            StringBuilder address = new StringBuilder(url()).append(path);
            char separator = '?';
            for (Map.Entry<String, String> parameter : query.entrySet())
            {
                address.append(separator).append(parameter.getKey()).append('=')
                        .append(URLEncoder.encode(parameter.getValue(), StandardCharsets.UTF_8));
                separator = '&';
            }
            next = address.toString();
        }

        JsonObject page = new JsonObject();
        page.add("items", items);
        page.addProperty("limit", limit);
        page.addProperty("offset", offset);
        page.addProperty("next", next);
        return page;
    }

    private static Map<String, String> query(String rawQuery)
    {
        Map<String, String> query = new LinkedHashMap<>();
        if (rawQuery != null)
            for (String parameter : rawQuery.split("&"))
            {
                String[] pair = parameter.split("=", 2);
                query.put(URLDecoder.decode(pair[0], StandardCharsets.UTF_8),
                        pair.length > 1 ? URLDecoder.decode(pair[1], StandardCharsets.UTF_8) : "");
            }
        return query;
    }

    private static class Refused extends RuntimeException
    {
        final int status;

        Refused(int status, String message)
        {
            super(message);
            this.status = status;
        }
    }
}
