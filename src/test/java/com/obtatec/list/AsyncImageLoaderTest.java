/*
 * Checks AsyncImageLoader's sizing and its three loading paths. These are the static sample-size
 * calculation against a 60 by 60 target, decoding a contact photo from a content URI, and the
 * asynchronous loader that caches by photo id. HTTP fetches are served by servers on the loopback
 * address. setUp reads the PNG from the stubs directory and registers ContactsStubProvider under
 * its authority, so contacts added through PhoneHost carry a photo that can be resolved.
 */
package com.obtatec.list;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.obtatec.PhoneHost;
import com.sun.net.httpserver.HttpServer;

import contacts.ContactsStubProvider;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AsyncImageLoaderTest {
    /** A 96 by 96 photo. */
    private byte[] mPhoto;

    @Before
    public void setUp() throws Exception {
        PhoneHost.reset();
        // The path is relative to the working directory the tests run in.
        mPhoto = Files.readAllBytes(Paths.get("stubs/contact-photo.png"));
        Robolectric.setupContentProvider(ContactsStubProvider.class, ContactsStubProvider.AUTHORITY);
    }

    /**
     * Only outWidth and outHeight are filled in, as a bounds-only decode would leave them, and the
     * target is always 60 by 60.
     */
    private static int sampleSize(int width, int height) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.outWidth = width;
        options.outHeight = height;
        return AsyncImageLoader.calculateInSampleSize(options, 60, 60);
    }

    @Test
    public void sampleSizeFollowsTheShorterSideAndKeepsSmallImagesWhole() {
        // For 400 by 240 the short side 240 needs a factor of 4 to reach 60. For 120 by 200 the
        // short side 120 needs 2. An image already at 60 by 60 stays at 1.
        assertEquals(4, sampleSize(400, 240));
        assertEquals(2, sampleSize(120, 200));
        assertEquals(1, sampleSize(60, 60));
    }

    @Test
    public void photosComeSampledFromAContentUriAndCachedByPhotoId() throws Exception {
        // addContact returns the raw contact id, which is the key WeiboContactsUtils uses to find
        // the photo id and photo URI.
        long rawContactId = PhoneHost.addContact("Li Lei", "13800000001", mPhoto);
        WeiboContactsInfo info = WeiboContactsUtils.getContactInfoRawContactId(PhoneHost.app(),
                String.valueOf(rawContactId));
        // Asking for 48 by 48 from the 96 pixel photo gives width 48, so the content-URI path
        // samples the image down.
        Bitmap fromUri = AsyncImageLoader.loadImageFromUri(PhoneHost.app(), info.getContactPhotoUri(), 48, 48);
        assertEquals(48, fromUri.getWidth());

        AsyncImageLoader loader = new AsyncImageLoader(PhoneHost.app());
        final Bitmap[] loaded = new Bitmap[1];
        // The first request finds nothing in the cache, returns null and hands the bitmap over
        // later through the callback.
        assertNull(loader.loadDrawable(info.getContactPhotoId(), new AsyncImageLoader.ImageCallback() {
            @Override
            public void imageLoaded(Bitmap bitmap) {
                loaded[0] = bitmap;
            }
        }));
        // Blocks until the callback has filled the array, because the load finishes off the test
        // thread.
        PhoneHost.waitUntil(() -> loaded[0] != null);
        // This path gives the full 96 pixel width, unlike loadImageFromUri above.
        assertEquals(96, loaded[0].getWidth());
        // A second request for the same photo id returns the same Bitmap instance straight away,
        // so a null callback is enough here.
        assertSame(loaded[0], loader.loadDrawable(info.getContactPhotoId(), null));
        loader.clearData();
        // clearData recycles the cached bitmap that was handed to the callback earlier.
        assertTrue(loaded[0].isRecycled());
    }

    @Test
    public void anHttpUrlGivesTheSampledImageAndAnErrorStatusNothing() throws Exception {
        // Port 0 lets the system pick a free port, and binding to loopback keeps the server local
        // to the test.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            // Only /avatar.png is served. Any other path gets 404, and a length of -1 sends no
            // body.
            boolean found = exchange.getRequestURI().getPath().equals("/avatar.png");
            exchange.sendResponseHeaders(found ? 200 : 404, found ? mPhoto.length : -1);
            try (OutputStream out = exchange.getResponseBody()) {
                if (found) {
                    out.write(mPhoto);
                }
            }
        });
        server.start();
        try {
            String base = "http://localhost:" + server.getAddress().getPort();
            AsyncImageLoader loader = new AsyncImageLoader(PhoneHost.app());
            // The fetched 96 pixel photo comes back 48 wide, and a 404 response yields null
            // instead of an image.
            assertEquals(48, loader.loadImageFromUrl(base + "/avatar.png").getWidth());
            assertNull(loader.loadImageFromUrl(base + "/missing.png"));
        } finally {
            // Stopping in finally frees the port even when an assertion fails.
            server.stop(0);
        }
    }

    @Test
    public void anHttpImageFetchClosesItsConnection() throws Exception {
        // A raw socket is used instead of HttpServer so the test can watch whether the client
        // closes its side after reading the image.
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            final boolean[] closedByApp = new boolean[1];
            Thread serving = new Thread(() -> {
                try (Socket socket = server.accept()) {
                    InputStream in = socket.getInputStream();
                    String request = "";
                    // Reads one byte at a time until the blank line that ends the request headers.
                    while (!request.endsWith("\r\n\r\n")) {
                        request += (char) in.read();
                    }
                    OutputStream out = socket.getOutputStream();
                    // The Content-Length header tells the client where the body ends, so the
                    // connection stays open until the client itself closes it.
                    out.write(("HTTP/1.1 200 OK\r\nContent-Length: " + mPhoto.length + "\r\n\r\n")
                            .getBytes(StandardCharsets.US_ASCII));
                    out.write(mPhoto);
                    out.flush();
                    // Waits at most five seconds for the client. End of stream or a reset both
                    // count as the loader having closed the connection.
                    socket.setSoTimeout(5000);
                    try {
                        closedByApp[0] = in.read() == -1;
                    } catch (SocketException reset) {
                        closedByApp[0] = true;
                    }
                } catch (IOException e) {
                    // A time-out leaves the connection counted as open.
                }
            });
            serving.start();
            AsyncImageLoader loader = new AsyncImageLoader(PhoneHost.app());
            assertEquals(48, loader.loadImageFromUrl("http://localhost:" + server.getLocalPort() + "/a.png").getWidth());
            // Joining before the assertion makes sure the serving thread has finished and its flag
            // write is visible.
            serving.join();
            assertTrue(closedByApp[0]);
        }
    }
}
