/*
 * Drives GlideUtil end to end under Robolectric against a loopback HTTP server serving one of the
 * library's PNGs. It checks that loading does nothing before init. It then checks that a URL, a
 * drawable resource and an unreachable URL with a fallback each end up in the ImageView, judged by
 * the colour of the middle pixel. downLoadPic's file, media-scan broadcast and gallery row are
 * checked next, and clearAll must delete the file.
 */
package com.obrotor.Library.utils.glide;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.provider.MediaStore;
import android.widget.ImageView;

import com.simga.simgalibrary.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowContentResolver;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicReference;

import stubs.Phone;

/** GlideUtil loads into an ImageView once initialised, with the library's default pictures. */
@RunWith(RobolectricTestRunner.class)
public class GlideUtilTest {
    /**
     * These are opaque ARGB values compared exactly with the sampled pixel, so a 0 for no drawable
     * never matches.
     */
    private static final int ORANGE = 0xFFFB8C00;
    private static final int GREEN = 0xFF43A047;
    private static final int LIGHT_BLUE = 0xFF90CAF9;

    @Test
    public void loadsDownloadsAndClears() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Application app = activity.getApplication();
        ImageView image = new ImageView(activity);
        activity.setContentView(image);
        // The path is relative, so the test must run from the module's directory.
        byte[] png = Files.readAllBytes(new File("src/main/res/drawable/default_avatar_ab_.png").toPath());
        // Port 0 lets the system choose a free port, which is read back for the URL.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/avatar.png", exchange -> {
            // The exact length is sent so the client reads the whole PNG.
            exchange.sendResponseHeaders(200, png.length);
            exchange.getResponseBody().write(png);
            exchange.close();
        });
        server.start();
        String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/avatar.png";
        GlideUtil.loadPicture(url, image);
        Phone.runFor(200);
        // Before init, loadPicture leaves the image empty.
        assertNull(image.getDrawable());

        GlideUtil.init(app);
        GlideUtil.loadPicture(url, image);
        assertTrue(Phone.runUntil(() -> colour(image) == ORANGE, 5000));
        GlideUtil.loadPicture(R.drawable.pop_icon_done, image);
        assertTrue(Phone.runUntil(() -> colour(image) == GREEN, 5000));
        // Nothing is served at this URL, so the third argument's drawable is expected instead.
        GlideUtil.loadPicture("http://127.0.0.1:1/missing.png", image, R.drawable.default_image);
        assertTrue(Phone.runUntil(() -> colour(image) == LIGHT_BLUE, 5000));

        AtomicReference<String> saved = new AtomicReference<>();
        // downLoadPic returns the saved path only when it is done, so it runs on its own thread
        // while runUntil keeps the main looper going.
        new Thread(() -> saved.set(GlideUtil.downLoadPic(url))).start();
        assertTrue(Phone.runUntil(() -> saved.get() != null, 5000));
        assertTrue(new File(saved.get()).isFile());
        assertEquals("android.intent.action.MEDIA_SCANNER_SCAN_FILE", shadowOf(app).getBroadcastIntents().get(0).getAction());
        ShadowContentResolver gallery = shadowOf(app.getContentResolver());
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, gallery.getInsertStatements().get(0).getUri());
        // inserted pending, then published; a failed insert deletes its row again
        assertEquals(0, (int) gallery.getUpdateStatements().get(0).getContentValues().getAsInteger(MediaStore.MediaColumns.IS_PENDING));
        // No row was deleted, so the gallery insert did not fail.
        assertTrue(gallery.getDeletedUris().isEmpty());

        GlideUtil.clearAll();
        // The file may be removed after clearAll returns, so its absence is polled for.
        assertTrue(Phone.runUntil(() -> !new File(saved.get()).exists(), 5000));
        GlideUtil.clearMemory();
        server.stop(0);
    }

    /** The colour in the middle of what the ImageView shows, or 0 for nothing. */
    private static int colour(ImageView image) {
        Drawable drawable = image.getDrawable();
        if (drawable == null) {
            return 0;
        }
        // The drawable is scaled into an 8 by 8 bitmap, and pixel (4, 4) sits at its middle.
        Bitmap bitmap = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        drawable.setBounds(0, 0, 8, 8);
        drawable.draw(new Canvas(bitmap));
        return bitmap.getPixel(4, 4);
    }
}
