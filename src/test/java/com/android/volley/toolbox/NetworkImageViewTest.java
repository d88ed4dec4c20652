/*
 * Runs NetworkImageView against a local HTTP server inside Robolectric. A 7×5 PNG is served at one
 * path, and the test checks that the view ends up showing a bitmap of that size. It also checks
 * that a URL the server does not handle leaves an error drawable in place instead.
 */
package com.android.volley.toolbox;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;

import com.android.volley.RequestQueue;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.InetSocketAddress;
import java.time.Duration;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NetworkImageViewTest {

    /**
     * Polls for up to 500 rounds of 10 ms, about 5 seconds, and idles the main looper each round
     * so that responses posted to the main thread are delivered.
     */
    private void waitFor(NetworkImageView view) throws Exception {
        for (int i = 0; i < 500 && view.getDrawable() == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        }
    }

    @Test
    public void loadsImageFromUrlOrShowsErrorImage() throws Exception {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(7, 5, BufferedImage.TYPE_INT_RGB), "png", png);
        final byte[] body = png.toByteArray();
        // Port 0 lets the system pick a free port, which is read back further down to build the
        // URLs.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/cover.png", exchange -> {
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        RequestQueue queue = new RequestQueue(new DiskBasedCache(new File(RuntimeEnvironment.getApplication().getCacheDir(), "v")),
                new BasicNetwork(new HurlStack()));
        queue.start();
        // A cache that never returns a bitmap forces every load to go through the network queue.
        ImageLoader loader = new ImageLoader(queue, new ImageLoader.ImageCache() {
            public Bitmap getBitmap(String url) {
                return null;
            }

            public void putBitmap(String url, Bitmap bitmap) {
            }
        });
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        try {
            NetworkImageView view = new NetworkImageView(RuntimeEnvironment.getApplication(), null);
            view.setImageUrl(base + "/cover.png", loader);
            // Giving the view a size through layout is what starts the load.
            view.layout(0, 0, 40, 40);
            waitFor(view);
            Bitmap bitmap = ((BitmapDrawable) view.getDrawable()).getBitmap();
            assertEquals(7, bitmap.getWidth());
            assertEquals(5, bitmap.getHeight());

            NetworkImageView broken = new NetworkImageView(RuntimeEnvironment.getApplication(), null);
            broken.errorImageResId = android.R.drawable.ic_delete;
            // The server has no context for this path, so the request fails and the listener falls
            // back to the error resource.
            broken.setImageUrl(base + "/missing.png", loader);
            broken.layout(0, 0, 40, 40);
            waitFor(broken);
            assertNotNull(broken.getDrawable());
            // The drawable must not be the served 7-pixel-wide bitmap.
            assertFalse(broken.getDrawable() instanceof BitmapDrawable && ((BitmapDrawable) broken.getDrawable()).getBitmap().getWidth() == 7);
        } finally {
            queue.stop();
            server.stop(0);
        }
    }
}
