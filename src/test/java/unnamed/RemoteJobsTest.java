/*
 * Runs the network paths against local HTTP servers: album art fetched by artist and album, art
 * read from the media store's album-art table and shown with rounded corners, and a crash report
 * posted by HttpSenderService. Each server starts on port 0, so the system picks a free port, and
 * the real address is written into default shared preferences, where the code is pointed to it.
 * tearDown stops whichever server the test started.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.ImageView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;

import javax.imageio.ImageIO;

import localserver.LastFmServer;
import localserver.ReportServer;
import media.music.mp3player.musicplayer.acra.HttpSenderService;

/** Album art from the Last.fm stand-in and crash reports to the report stand-in, both on this machine. */
@RunWith(RobolectricTestRunner.class)
public class RemoteJobsTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private LastFmServer lastFm;
    private ReportServer reports;

    @After
    public void tearDown() {
        // Each test starts at most one server, so both fields are null-checked.
        if (lastFm != null) lastFm.stop();
        if (reports != null) reports.stop();
    }

    @Test
    public void albumArtIsFetchedFromLastFmAndAMissingAlbumGetsNone() throws Exception {
        TestMediaStore store = TestMediaStore.install();
        store.addSong("Song", "Zed", "Alpha", 1, 2001, "/sdcard/Music/song.mp3");
        store.addSong("Other", "Amy", "Unlisted", 1, 2001, "/sdcard/Music/other.mp3");
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // A plain 300 by 300 PNG is registered only for Zed's Alpha, so the Unlisted album has no
        // art on the server.
        ImageIO.write(new BufferedImage(300, 300, BufferedImage.TYPE_INT_RGB), "png", png);
        lastFm = new LastFmServer(0);
        lastFm.addAlbum("Zed", "Alpha", png.toByteArray());
        // commit() writes synchronously, so the URL is stored before the loader runs.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("lastfm_base_url", lastFm.baseUrl()).commit();

        // The album id is looked up by name first, because fetchArtwork works from the id.
        Album alpha = new AlbumQuery(app, null).getAlbum(new AlbumQuery(app, null).getAlbumId("Alpha"));
        Bitmap art = AlbumArtLoader.getInstance().fetchArtwork(app, alpha.getId(), 300, 300);
        assertNotNull(art);
        assertEquals(300, art.getWidth());
        Album unlisted = new AlbumQuery(app, null).getAlbum(new AlbumQuery(app, null).getAlbumId("Unlisted"));
        // An album the server does not know must give null rather than a placeholder image.
        assertNull(AlbumArtLoader.getInstance().fetchArtwork(app, unlisted.getId(), 300, 300));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void storedAlbumArtIsShownWithRoundedCorners() throws Exception {
        TestMediaStore.install();
        File cover = new File(app.getCacheDir(), "cover.png");
        ImageIO.write(new BufferedImage(120, 120, BufferedImage.TYPE_INT_RGB), "png", cover);
        ContentValues art = new ContentValues();
        // The album id 7 written here is the same id passed to loadAlbumArt.
        art.put("album_id", 7);
        art.put("_data", cover.getPath());
        app.getContentResolver().insert(ArtOptions.getAlbumArtUri(), art);

        ImageView view = new ImageView(app);
        AlbumArtLoader.getInstance().loadAlbumArt(7L, view, 120, 120, null);
        // The load finishes off the main thread, so this polls up to 100 times at 50 ms each,
        // about five seconds, idling the main looper each round so the result can reach the view.
        for (int i = 0; i < 100 && !(view.getDrawable() instanceof BitmapDrawable); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        Bitmap shown = ((BitmapDrawable) view.getDrawable()).getBitmap();
        assertEquals(120, shown.getWidth());
        // The corner pixel must be fully transparent and the centre fully opaque, which shows the
        // corners were rounded away.
        assertEquals(0, Color.alpha(shown.getPixel(0, 0)));
        assertEquals(255, Color.alpha(shown.getPixel(60, 60)));
    }

    @Test
    public void aCrashReportReachesTheReportServer() throws Exception {
        reports = new ReportServer(0);
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("crash_report_url", reports.url()).commit();

        // The entry text and its marker are stored under the Search key; the report is expected to
        // join them as "[1] song null at position: 3".
        CrashReporter.appendRecentEntry(app, "Search", "song null at position: 3", "[1]");
        CrashReporter.reportCrash("Search", app);
        // reportCrash is expected to start a service; Robolectric only records that start, so the
        // service is built from the intent and run by hand.
        Intent sent = shadowOf(app).getNextStartedService();
        Robolectric.buildIntentService(HttpSenderService.class, sent).create().handleIntent();

        assertEquals(1, reports.reports.size());
        // Each recorded report holds its content type on the first line and the body after it.
        String[] report = reports.reports.get(0).split("\n", 2);
        assertTrue(report[0].startsWith("application/json"));
        JSONObject json = new JSONObject(report[1]);
        assertEquals("Search", json.getString("key"));
        assertEquals("[1] song null at position: 3", json.getJSONObject("entries").getString("Search"));
    }
}
