/*
 * Receives report-sending intents on the IntentService worker thread and posts their body with the
 * JSON media type through one HTTP client, built per service instance with a 3000 ms timeout. The
 * URL, body, login and password all come from string extras. Intents with any other action are
 * ignored. Any IOException, a malformed URL included, is logged and the report is dropped.
 */
package media.music.mp3player.musicplayer.acra;

import android.app.IntentService;
import android.content.Intent;
import android.util.Log;

import java.io.IOException;
import java.net.URL;
import java.util.concurrent.TimeUnit;

import unnamed.HttpClient;
import unnamed.MediaType;

public class HttpSenderService extends IntentService {
    public static final MediaType JSON_MEDIA_TYPE
            = MediaType.parse("application/json; charset=utf-8");

    private HttpClient httpClient;

    /**
     * Field initializers and the instance block run in source order, so this value is set before
     * the block below reads it. If the block were moved above this field, the client would get a
     * timeout of 0.
     */
    private int timeoutMillis = 3000;

    {
        httpClient = new HttpClient.Builder()
                .timeout(timeoutMillis, TimeUnit.MILLISECONDS)
                .build();
    }

    public HttpSenderService() {
        super("HttpSenderService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            if ("com.music.mp3player.musicplayer.acra.ACTION_SEND".equals(intent.getAction())) {
                try {
                    // Posts the report content as JSON to the URL extra.
                    httpClient.post(new URL(intent.getStringExtra("com.music.mp3player.musicplayer.acra.EXTRA_URL")),
                    intent.getStringExtra("com.music.mp3player.musicplayer.acra.EXTRA_CONTENT"), JSON_MEDIA_TYPE,
                    intent.getStringExtra("com.music.mp3player.musicplayer.acra.EXTRA_LOGIN"),
                    intent.getStringExtra("com.music.mp3player.musicplayer.acra.EXTRA_PASSWORD"));
                } catch (IOException e) {
                    Log.e("HttpSenderService", "url", e);
                }
            }
        }
    }
}
