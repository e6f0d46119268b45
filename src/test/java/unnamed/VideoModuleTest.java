/*
 * Checks the six jobs of VideoModule through the same name lookup the host uses, handing each an
 * argument array and an Ergebnis that keeps the resolved value or the reject code. Frames,
 * metadata and failures come from Robolectric's MediaMetadataRetriever shadow, which setUp resets.
 * setUp also installs an empty key store and writes the five-byte source file that every test
 * uses, so sizes such as 5L follow from it. Frame times on the shadow are given in microseconds,
 * while the jobs take milliseconds.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.MediaMetadataRetriever;
import android.net.Uri;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class VideoModuleTest {
    @Rule
    public TemporaryFolder ordner = new TemporaryFolder();

    /**
     * JUnit builds a new instance for each test, so each test gets its own module.
     */
    private final VideoModule module = new VideoModule();
    private String video;

    /** Records what a job hands to its promise. */
    private static final class Ergebnis implements ModulePromise {
        /**
         * Stays null unless the job resolves, and code stays null unless it rejects; the message
         * and throwable are dropped.
         */
        Object wert;
        String code;

        @Override
        public void resolve(Object value) {
            wert = value;
        }

        @Override
        public void resolveList(List list) {
            wert = list;
        }

        @Override
        public void resolveMap(Map map) {
            wert = map;
        }

        @Override
        public void reject(String code, String message, Throwable throwable) {
            this.code = code;
        }
    }

    @Before
    public void setUp() throws Exception {
        AndroidKeyStoreStandIn.install();
        // The shadow keeps frames, metadata and exceptions in static state, so anything one test
        // registers is cleared here before the next.
        ShadowMediaMetadataRetriever.reset();
        File datei = ordner.newFile("video.mp4");
        // Five bytes, which is why the jobs report 5 as the size and decryption gives back 5
        // bytes.
        Files.write(datei.toPath(), "video".getBytes(StandardCharsets.UTF_8));
        video = datei.getPath();
    }

    private Ergebnis rufe(String name, Object... argumente) {
        Ergebnis ergebnis = new Ergebnis();
        module.function(name).invoke(argumente, ergebnis);
        return ergebnis;
    }

    /**
     * One colour fills the bitmap, so every pixel has the same luminance and the scores come out
     * exact.
     */
    private static Bitmap bild(int farbe, int breite, int hoehe) {
        Bitmap bitmap = Bitmap.createBitmap(breite, hoehe, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(farbe);
        return bitmap;
    }

    private void metadaten(String dauerMs, String breite, String hoehe) {
        ShadowMediaMetadataRetriever.addMetadata(video, MediaMetadataRetriever.METADATA_KEY_DURATION, dauerMs);
        ShadowMediaMetadataRetriever.addMetadata(video, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, breite);
        ShadowMediaMetadataRetriever.addMetadata(video, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, hoehe);
    }

    @Test
    public void einzelbilderSichernWritesScaledJpegsAndSkipsMissingTimesInTheNumbering() throws Exception {
        // Frames at 0 and 1000 ms, given in microseconds; 500 ms has none.
        ShadowMediaMetadataRetriever.addFrame(video, 0L, bild(Color.RED, 640, 480));
        ShadowMediaMetadataRetriever.addFrame(video, 1_000_000L, bild(Color.BLUE, 640, 480));
        File ziel = new File(ordner.getRoot(), "bilder");

        // The target folder is passed as a file URI, and with 320 each 640 by 480 frame is scaled
        // down.
        Ergebnis ergebnis = rufe("einzelbilderSichern", video, Arrays.asList(0, 500, 1000),
                Uri.fromFile(ziel).toString(), 320, 80);

        List<Map<String, Object>> bilder = (List<Map<String, Object>>) ergebnis.wert;
        assertEquals(2, bilder.size());
        Map<String, Object> zweites = bilder.get(1);
        assertEquals(1000, zweites.get("t"));
        // The index is the time's 1-based place in the requested list, here third, so the missing
        // 500 ms leaves a gap at 02 rather than renumbering.
        File jpeg = new File(ziel, "bild_03_001000.jpg");
        assertTrue(jpeg.isFile());
        assertEquals(Uri.fromFile(jpeg).toString(), zweites.get("pfad"));
        assertEquals(VideoModule.sha256Hex(module, jpeg), zweites.get("sha256"));
        assertEquals(320, zweites.get("breite"));
        // 480 * 320 / 640 = 240.
        assertEquals(240, zweites.get("hoehe"));
        assertEquals(jpeg.length(), zweites.get("bytes"));
        assertFalse(new File(ziel, "bild_02_000500.jpg").exists());
    }

    @Test
    public void verschluesselnThenEntschluesselnGivesBackTheSameBytes() throws Exception {
        File verschluesselt = new File(ordner.getRoot(), "tresor.bin");
        File zurueck = new File(ordner.getRoot(), "zurueck.mp4");

        Ergebnis hin = rufe("verschluesseln", video, verschluesselt.getPath());
        Ergebnis her = rufe("entschluesseln", verschluesselt.getPath(), Uri.fromFile(zurueck).toString());

        // 12 IV bytes + 5 plain bytes + a 16-byte tag = 33.
        assertEquals(verschluesselt.length(), hin.wert);
        assertFalse(Arrays.equals(Files.readAllBytes(new File(video).toPath()),
                Files.readAllBytes(verschluesselt.toPath())));
        assertEquals(5L, her.wert);
        assertArrayEquals(Files.readAllBytes(new File(video).toPath()), Files.readAllBytes(zurueck.toPath()));
    }

    @Test
    public void entschluesselnRejectsAChangedFileAndVerschluesselnAMissingSource() throws Exception {
        File verschluesselt = new File(ordner.getRoot(), "tresor.bin");
        rufe("verschluesseln", video, verschluesselt.getPath());
        byte[] bytes = Files.readAllBytes(verschluesselt.toPath());
        // Bytes 0 to 11 are the IV, so byte 14 flips a bit of the ciphertext and the tag check
        // must fail.
        bytes[14] ^= 1;
        Files.write(verschluesselt.toPath(), bytes);

        assertEquals("ERR_TRESOR", rufe("entschluesseln", verschluesselt.getPath(),
                new File(ordner.getRoot(), "zurueck").getPath()).code);
        // A missing source gives the same code as a failed decryption.
        assertEquals("ERR_TRESOR", rufe("verschluesseln", new File(ordner.getRoot(), "fehlt").getPath(),
                new File(ordner.getRoot(), "ziel").getPath()).code);
    }

    @Test
    public void dateiHashHashesTheFileGivenAsFileUri() throws Exception {
        File datei = ordner.newFile("abc.txt");
        Files.write(datei.toPath(), "abc".getBytes(StandardCharsets.UTF_8));

        assertEquals("ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad",
                rufe("dateiHash", Uri.fromFile(datei).toString()).wert);
        // A missing file here gives a different code from the one the crypto jobs give.
        assertEquals("ERR_RUNDGANG", rufe("dateiHash", datei.getPath() + ".fehlt").code);
    }

    @Test
    public void videoInfoReadsTheMetadataAndGivesZeroForWhatIsMissing() {
        Map<String, Object> leer = (Map<String, Object>) rufe("videoInfo", video).wert;
        // Without metadata, duration, width, height and rotation are 0, while bytes still holds
        // the file size; the duration is a long and the others are ints.
        assertEquals(Arrays.asList(0L, 0, 0, 0, 5L), new ArrayList<>(leer.values()));

        metadaten("4000", "640", "480");
        ShadowMediaMetadataRetriever.addMetadata(video, MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION, "90");
        Map<String, Object> info = (Map<String, Object>) rufe("videoInfo", video).wert;
        // The map keeps this key order, which the value lists in this test rely on.
        assertEquals(Arrays.asList("dauerMs", "breite", "hoehe", "drehung", "bytes"), new ArrayList<>(info.keySet()));
        assertEquals(Arrays.asList(4000L, 640, 480, 90, 5L), new ArrayList<>(info.values()));
    }

    /** Counts the retrievers that the jobs release. */
    @Implements(MediaMetadataRetriever.class)
    public static class FreigabeZaehler extends ShadowMediaMetadataRetriever {
        /**
         * Static so that the count spans every retriever created in the test; the test sets it to
         * 0 first.
         */
        static int freigaben;

        @Implementation
        protected void release() {
            freigaben++;
        }
    }

    @Test
    @Config(shadows = FreigabeZaehler.class)
    public void aSourceThatFailsIsRejectedAndItsRetrieverReleased() {
        // Registering an exception for the source makes setting that data source throw, so each
        // job fails while opening the video.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(video), new IllegalArgumentException("kaputt"));
        FreigabeZaehler.freigaben = 0;

        assertEquals("ERR_RUNDGANG", rufe("videoInfo", video).code);
        assertEquals("ERR_RUNDGANG", rufe("einzelbilderSichern", video, Arrays.asList(0), ordner.getRoot().getPath(), 320, 80).code);
        assertEquals("ERR_RUNDGANG", rufe("videoAuswerten", video, 500, 320).code);
        // One release per job shows that each failed job still releases its retriever.
        assertEquals(3, FreigabeZaehler.freigaben);
    }

    @Test
    public void videoAuswertenScoresFramesAndDropsOnlyARepeatOfTheLastOne() {
        metadaten("2000", "640", "480");
        DataSource quelle = DataSource.toDataSource(video);
        // Only scaled 320 by 240 frames exist, at 0, 500, 1000 and 1500 ms, so the job must ask
        // for frames at that size.
        ShadowMediaMetadataRetriever.addScaledFrame(quelle, 0L, 320, 240, bild(Color.BLACK, 320, 240));
        ShadowMediaMetadataRetriever.addScaledFrame(quelle, 500_000L, 320, 240, bild(Color.BLACK, 320, 240));
        ShadowMediaMetadataRetriever.addScaledFrame(quelle, 1_000_000L, 320, 240, bild(Color.WHITE, 320, 240));
        ShadowMediaMetadataRetriever.addScaledFrame(quelle, 1_500_000L, 320, 240, bild(Color.BLACK, 320, 240));

        Map<String, Object> ergebnis = (Map<String, Object>) rufe("videoAuswerten", video, 500, 320).wert;

        assertEquals(2000L, ergebnis.get("dauerMs"));
        List<Map<String, Object>> bilder = (List<Map<String, Object>>) ergebnis.get("bilder");
        List<Object> zeiten = new ArrayList<>();
        for (Map<String, Object> b : bilder) {
            zeiten.add(b.get("t"));
        }
        // 500 ms repeats the black frame just before it and is dropped, while 1500 ms, also black,
        // follows the white frame and stays.
        assertEquals(Arrays.asList(0L, 1000L, 1500L), zeiten);
        Map<String, Object> weiss = bilder.get(1);
        // White gives (0.299 + 0.587 + 0.114) * 255 / 255 = 1 for every pixel. That means
        // brightness 1, all pixels above 0.95, none below 0.05, and a Laplacian of 0, since all
        // neighbours are equal.
        assertEquals(1.0, (Double) weiss.get("helligkeit"), 1e-6);
        assertEquals(1.0, (Double) weiss.get("ueberbelichtet"), 1e-6);
        assertEquals(0.0, (Double) weiss.get("dunkel"), 1e-6);
        assertEquals(0.0, (Double) weiss.get("schaerfe"), 1e-6);
        // Black gives a luminance of 0 everywhere, so every pixel counts as dark.
        assertEquals(1.0, (Double) bilder.get(0).get("dunkel"), 1e-6);
    }
}
