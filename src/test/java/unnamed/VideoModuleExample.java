/*
 * Reads its settings from system properties and collects the images whose names are times in
 * milliseconds into a TreeMap. It registers each image on the retriever shadow twice: at full size
 * for plain frame requests, and pre-scaled for requests at the given width. After adding the
 * metadata and a new, empty key store, it calls the jobs in an order where verschluesseln writes
 * the file that entschluesseln reads. Nothing is asserted; each outcome is only printed.
 */
package unnamed;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

/**
 * Plays the app's script bridge: registers the images of -Dbilder (named <ms>.png or <ms>.jpg) as
 * the frames of -Dvideo on Robolectric's decoder, then calls the module's six functions by name and
 * prints what each promise receives. Run with the command in the README.
 */
@RunWith(RobolectricTestRunner.class)
public class VideoModuleExample {
    @Test
    public void run() {
        String video = System.getProperty("video");
        String ziel = System.getProperty("ziel");
        // The step and the width in pixels fall back to 500 and 320 when the properties are not
        // set.
        int schritt = Integer.getInteger("schritt", 500);
        int breite = Integer.getInteger("breite", 320);
        TreeMap<Long, Bitmap> frames = new TreeMap<>();
        for (File datei : new File(System.getProperty("bilder")).listFiles()) {
            String name = datei.getName();
            // Only names of digits plus .png or .jpg count, so 1500.jpg becomes the frame at 1500
            // ms and any other file is skipped.
            if (name.matches("\\d+\\.(png|jpg)")) {
                frames.put(Long.parseLong(name.substring(0, name.indexOf('.'))), BitmapFactory.decodeFile(datei.getPath()));
            }
        }
        // At least one image must match; the first, with the lowest time, also gives the
        // metadata's width and height.
        Bitmap erstes = frames.firstEntry().getValue();
        // For a 1920 by 1080 first image and a width of 320, this gives 1080 * 320 / 1920 = 180;
        // the result is never below 16.
        int hoehe = Math.max(16, erstes.getHeight() * breite / Math.max(1, erstes.getWidth()));
        List<Long> zeiten = new ArrayList<>(frames.keySet());
        for (Map.Entry<Long, Bitmap> frame : frames.entrySet()) {
            // The shadow keys frames by microseconds, so 1500 ms becomes 1,500,000.
            ShadowMediaMetadataRetriever.addFrame(video, frame.getKey() * 1000, frame.getValue());
            ShadowMediaMetadataRetriever.addScaledFrame(DataSource.toDataSource(video), frame.getKey() * 1000,
                    breite, hoehe, Bitmap.createScaledBitmap(frame.getValue(), breite, hoehe, true));
        }
        ShadowMediaMetadataRetriever.addMetadata(video,
                MediaMetadataRetriever.METADATA_KEY_DURATION, System.getProperty("dauerMs"));
        ShadowMediaMetadataRetriever.addMetadata(video,
                MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, String.valueOf(erstes.getWidth()));
        ShadowMediaMetadataRetriever.addMetadata(video,
                MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, String.valueOf(erstes.getHeight()));
        ShadowMediaMetadataRetriever.addMetadata(video,
                MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION, System.getProperty("drehung", "0"));
        // verschluesseln then creates the key, and entschluesseln finds it under the same alias.
        AndroidKeyStoreStandIn.install();

        VideoModule module = new VideoModule();
        String tresor = new File(ziel, "video.tresor").getPath();
        rufe(module, "videoInfo", video);
        rufe(module, "videoAuswerten", video, schritt, breite);
        rufe(module, "einzelbilderSichern", video, zeiten, ziel, breite, 90);
        rufe(module, "dateiHash", video);
        rufe(module, "verschluesseln", video, tresor);
        rufe(module, "entschluesseln", tresor, new File(ziel, "video.zurueck").getPath());
    }

    private static void rufe(VideoModule module, String name, Object... argumente) {
        // The name must be one of the module's six, since function gives null for any other.
        module.function(name).invoke(argumente, new ModulePromise() {
            @Override
            public void resolve(Object value) {
                System.out.println(name + ": " + value);
            }

            @Override
            public void resolveList(List list) {
                System.out.println(name + ": " + list);
            }

            @Override
            public void resolveMap(Map map) {
                System.out.println(name + ": " + map);
            }

            @Override
            public void reject(String code, String message, Throwable throwable) {
                // Only the code and message are printed; the throwable is dropped.
                System.out.println(name + ": " + code + " " + message);
            }
        });
    }
}
