/*
 * Fetches album details from Last.fm: getAlbumInfo builds the request URL, Call.execute sends it
 * over HttpURLConnection and reads the whole body, and parse turns the JSON into an AlbumInfo. The
 * base URL preference is read on each call, so a change applies to the next request. A non-200
 * status, or a reply without an album object, gives a Response whose body is null.
 */
package media.music.mp3player.musicplayer.api.lastfm;

import android.content.Context;
import android.net.Uri;
import android.preference.PreferenceManager;

import com.ohftsot.sicmu.playermusic.vplay.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import media.music.mp3player.musicplayer.PlayerApplication;

/**
 * The app's Last.fm client. Its base URL is the preference lastfm_base_url, else the string
 * resource lastfm_base_url. A call is made by execute(), whose response gives the parsed body.
 */
public class LastFm {

    public static Call getAlbumInfo(String album, String artist) {
        Context context = PlayerApplication.getContext();
        String base = PreferenceManager.getDefaultSharedPreferences(context)
                .getString("lastfm_base_url", context.getString(R.string.lastfm_base_url));
        // Uri.Builder encodes each query value, so album and artist names with spaces or symbols
        // pass as they are.
        Uri uri = Uri.parse(base).buildUpon()
                .appendQueryParameter("method", "album.getinfo")
                .appendQueryParameter("api_key", context.getString(R.string.lastfm_api_key))
                .appendQueryParameter("album", album)
                .appendQueryParameter("artist", artist)
                .appendQueryParameter("format", "json")
                .build();
        return new Call(uri.toString());
    }

    public static class Call {
        private final String url;

        Call(String url) {
            this.url = url;
        }

        /**
         * Runs the request on the calling thread.
         */
        public Response execute() throws IOException {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            try {
                // getResponseCode sends the request; any status other than 200 gives an empty body
                // rather than an exception.
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    return new Response(null);
                }
                InputStream in = connection.getInputStream();
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                // InputStream.read returns -1 at the end of the stream, which ends the loop.
                for (int n; (n = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, n);
                }
                in.close();
                // The body is decoded as UTF-8 before being parsed.
                return new Response(parse(out.toString("UTF-8")));
            } finally {
                // Runs on every path, including early returns and thrown IOExceptions.
                connection.disconnect();
            }
        }
    }

    public static class Response {
        private final AlbumInfo body;

        Response(AlbumInfo body) {
            this.body = body;
        }

        /**
         * The parsed album info, or null when the server had none.
         */
        public AlbumInfo body() {
            return body;
        }
    }

    static AlbumInfo parse(String json) throws IOException {
        try {
            JSONObject album = new JSONObject(json).optJSONObject("album");
            if (album == null) {
                return null;
            }
            List<Image> images = new ArrayList<>();
            JSONArray list = album.optJSONArray("image");
            // A missing image array gives an empty list rather than null.
            for (int i = 0; list != null && i < list.length(); i++) {
                JSONObject image = list.getJSONObject(i);
                // optString gives an empty string for a missing size or #text field.
                images.add(new Image(image.optString("size"), image.optString("#text")));
            }
            return new AlbumInfo(new AlbumInfo.Album(album.optString("name"), images));
        } catch (JSONException e) {
            // Wrapping the JSON error lets execute report every failure as an IOException.
            throw new IOException(e);
        }
    }
}
