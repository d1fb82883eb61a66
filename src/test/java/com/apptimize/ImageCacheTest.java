package com.apptimize;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.util.Base64;
import com.apptimize.stubs.BackendStub;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.URI;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The SDK's image cache loads what configs show, keeps it on disk and sweeps unused files. */
@RunWith(RobolectricTestRunner.class)
public class ImageCacheTest {

    @Test
    public void imagesLoadOverHttpAndFromThePeerStayOnDiskAndUnusedFilesAreSwept() throws Exception {
        List<Throwable> crashes = Collections.synchronizedList(new ArrayList<>());
        Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, error) -> crashes.add(error));
        try (BackendStub backend = BackendStub.start()) {
            SdkCore core = TestSdk.start(backend.configUrl());
            ImageCache cache = ((SessionListener) core.getExperimentManager().messageHandler).outer.imageCache;
            Bitmap red = Bitmap.createBitmap(4, 3, Bitmap.Config.ARGB_8888);
            red.eraseColor(0xffff0000);
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            red.compress(Bitmap.CompressFormat.PNG, 100, png);
            URI uri = URI.create(backend.putImage("/images/a.png", png.toByteArray()));
            // A config group whose one property (key "", the one key of the blank StringSet) shows the image.
            List<ConfigGroup> groups = Collections.singletonList(new ConfigGroup(Collections.<JsonItem>singletonList(
                    new PropertySpec(new JSONObject("{\"\":\"" + uri + "\"}"))), Collections.<Segment>emptyList()));
            AtomicInteger done = new AtomicInteger();
            BaseTask callback = new BaseTask() {
                @Override
                public void run() {
                    done.incrementAndGet();
                }
            };

            // loadAll: "http" matches none of the blank scheme entries (ImageCache.java:207, 217, 221): the URI is
            // warned about and dropped, and the batch completes without a request.
            cache.loadAll(groups, callback);
            TestSdk.await("first batch", () -> done.get() == 1);
            assertFalse(cache.isCached(groups));

            // loadSync downloads it over HTTP, keeps its bytes on disk and caches it.
            cache.loadSync(new ExperimentSpec() {
                @Override
                protected JSONObject toJson() {
                    return new JSONObject();
                }

                @Override
                public List<ConfigGroup> getTargets() {
                    return groups;
                }

                @Override
                public int getPriority() {
                    return 0;
                }

                @Override
                public List<String> getTags() {
                    return Collections.emptyList();
                }
            }, callback);
            assertEquals(2, done.get());
            assertTrue(cache.isCached(groups));
            File dir = ContextInfo.cacheDirectory(core.getContext());
            File kept = new File(dir, cache.downloader.fileNameFor(uri));
            assertArrayEquals(png.toByteArray(), Files.readAllBytes(kept.toPath()));
            assertEquals(1, backend.requests().stream().filter(r -> r.path().equals("/images/a.png")).count());

            // An image from the peer: data and URI are both read under "" (ImageCache.java:266, 268), so the
            // base64 text is its own URI; no prefix is stripped (entry [4] is blank) and the bytes go to disk.
            String base64 = Base64.encodeToString(png.toByteArray(), Base64.NO_WRAP);
            cache.onDownloaded(new JSONObject().put("", base64));
            File fromPeer = new File(dir, cache.downloader.fileNameFor(new URI(base64)));
            assertArrayEquals(png.toByteArray(), Files.readAllBytes(fromPeer.toPath()));

            // The next batch (the image is cached: nothing to fetch) completes and sweeps the files no cached
            // image names.
            cache.loadAll(groups, callback);
            TestSdk.await("sweep", () -> done.get() == 3 && !fromPeer.exists());
            assertTrue(kept.exists());
            assertEquals(Collections.emptyList(), crashes); // the first sweep found no cache directory yet
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(previous);
        }
    }
}
