/*
 * Runs one of six video file operations, picked by the kind fixed at construction, and reports the
 * outcome through the ModulePromise passed as the second argument. Every branch reads its inputs
 * from the Object[] first argument, converts path strings with VideoModule.toFilePath, and either
 * resolves the promise once or rejects it with an error code and a message built by
 * VideoModule.errorMessage. The operations are: saving chosen frames as JPEG files, encrypting or
 * decrypting a file through TresorCrypto, hashing a file, reading video metadata, and sampling
 * frames at a fixed step to score them. The only state held is the final module and kind, so one
 * instance can be invoked repeatedly.
 */
package unnamed;

import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Build;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kotlin.Pair;
import kotlin.Unit;
import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;
import kotlin.io.CloseableKt;
import kotlin.jvm.functions.Function2;
import kotlin.text.StringsKt;

/**
 * Implemented as a two-argument function so it can be handed to code that calls it with an
 * argument array and a promise; it always returns Unit.INSTANCE and reports results only through
 * the promise.
 */
public final class VideoFrameTask implements Function2 {
    /**
     * Selects the branch of invoke: 0 to 4 pick specific operations, and every other value falls
     * through to the frame-sampling branch under default.
     */
    public final int kind;
    /**
     * Passed to every VideoModule helper that needs it, for path conversion, hashing, frame
     * analysis and error messages.
     */
    public final VideoModule module;

    public VideoFrameTask(VideoModule module, int kind) {
        this.kind = kind;
        this.module = module;
    }

    @Override
    public final Object invoke(Object p, Object q) {
        String str0;
        List zeiten;
        String ziel;
        String std;
        Integer argi;
        Long argl;
        String sg;
        ModulePromise promise;
        ArrayList arrayList_0;
        // Each case casts its arguments itself, so the array layout differs per kind and must
        // match what the caller sends.
        switch (this.kind) {
            case 0:
                Object[] array = (Object[]) p;
                promise = (ModulePromise) q;
                // getClass() on both arguments throws a NullPointerException for a null array or
                // promise before any work starts, and that throw happens outside the try, so the
                // promise is not rejected.
                array.getClass();
                promise.getClass();
                // Layout for kind 0: [0] video path, [1] list of times in milliseconds, [2] output
                // directory, [3] target width, [4] JPEG quality handed to Bitmap.compress.
                int qual = ((Number) array[4]).intValue();

                int width = ((Number) array[3]).intValue();
                String zielDir = (String) array[2];
                zeiten = (List) array[1];
                String videoDatei = (String) array[0];
                MediaMetadataRetriever retriever = null;
                try {
                    String uri0 = VideoModule.toFilePath(this.module, zielDir);
                    File dir = new File(uri0);
                    // mkdirs result is ignored; if the directory cannot be made, the later
                    // FileOutputStream throws and the promise is rejected with ERR_RUNDGANG.
                    dir.mkdirs();
                    retriever = new MediaMetadataRetriever();
                    String uri1 = VideoModule.toFilePath(this.module, videoDatei);
                    retriever.setDataSource(uri1);
                    ArrayList arrayList2 = new ArrayList();
                    // index counts every list entry, including entries whose frame comes back
                    // null, so file numbers can skip values; nextIndex makes the numbering start
                    // at 1.
                    final Iterator iterator = zeiten.iterator();
                    int index = 0;
                    while (iterator.hasNext()) {
                        Object element = iterator.next();
                        int nextIndex = index + 1;
                        // Guards the counter against wrapping negative after Integer.MAX_VALUE
                        // entries.
                        if (index < 0) {
                            CollectionsKt.throwIndexOverflow();
                        }
                        int number = ((Number) element).intValue();
                        int index2 = 0;
                        int i = number;
                        // getFrameAtTime expects microseconds, so the millisecond value is
                        // multiplied by 1000; multiplying by a long literal keeps large times from
                        // overflowing int.
                        long timeUs = i * 1000L;
                        int option = MediaMetadataRetriever.OPTION_CLOSEST_SYNC;
                        Bitmap frame = retriever.getFrameAtTime(timeUs, option);
                        // A time with no decodable frame is skipped silently and adds no entry to
                        // the result list.
                        if (frame != null) {
                            Bitmap scaled = VideoModule.scaleToWidth(width, frame);
                            int number2 = nextIndex;
                            Object[] objectArray = new Object[2];
                            objectArray[index2] = Integer.valueOf(number2);
                            objectArray[1] = Integer.valueOf(i);
                            // Example: the third list entry at 1500 ms gives "bild_03_001500.jpg";
                            // two entries with the same time write to the same file, and the
                            // second replaces the first.
                            String std2 = String.format("bild_%02d_%06d.jpg", Arrays.copyOf(objectArray, 2));
                            File ziel2 = new File(dir, std2);
                            FileOutputStream strom2 = new FileOutputStream(ziel2);
                            {
                                try {
                                    Bitmap.CompressFormat compressFormat = Bitmap.CompressFormat.JPEG;
                                    // The stream is closed on success just below, and on failure
                                    // through closeFinally in the catch.
                                    scaled.compress(compressFormat, qual, strom2);
                                } catch (Throwable exception) {
                                    // close the stream without hiding the original failure
                                    CloseableKt.closeFinally(strom2, exception);
                                    throw exception;
                                }
                                strom2.close();
                                Integer argi2 = Integer.valueOf(i);
                                Pair pair0 = new Pair("t", argi2);
                                // The entry map records the requested time, a file URI for the
                                // written JPEG, its SHA-256 hex from VideoModule.sha256Hex, the
                                // scaled size and the file length.
                                uri0 = Uri.fromFile(ziel2).toString();
                                Pair pair1 = new Pair("pfad", uri0);
                                uri1 = VideoModule.sha256Hex(this.module, ziel2);
                                Pair pair2 = new Pair("sha256", uri1);
                                argi = Integer.valueOf(scaled.getWidth());
                                Pair pair3 = new Pair("breite", argi);
                                argi = Integer.valueOf(scaled.getHeight());
                                Pair pair4 = new Pair("hoehe", argi);
                                argl = Long.valueOf(ziel2.length());
                                Pair pair5 = new Pair("bytes", argl);
                                Map map =
                                        MapsKt.mapOf(pair0, pair1, pair2, pair3, pair4, pair5);
                                arrayList2.add(map);

                                // scaleToWidth may hand back the same bitmap it was given, so
                                // recycling both without this check would recycle that bitmap
                                // twice.
                                if (!(scaled == frame)) {
                                    scaled.recycle();
                                }
                                frame.recycle();
                            }
                        }
                        index = nextIndex;
                    }
                    retriever.release();
                    // Resolves with one map per frame that was written, in list order; an empty
                    // time list resolves with an empty list.
                    promise.resolveList(arrayList2);
                } catch (Throwable fehler) {
                    CloseUtils.releaseFinally(retriever, fehler);
                    // Any failure, whether opening the source, decoding, writing or hashing, ends
                    // the whole batch with a rejection, and files already written stay on disk.
                    sg = VideoModule.errorMessage(module, "einzelbilderSichern", fehler);
                    promise.reject("ERR_RUNDGANG", sg, fehler);
                }
                return Unit.INSTANCE;

            case 1:
                array = (Object[]) p;
                promise = (ModulePromise) q;
                array.getClass();
                promise.getClass();
                ziel = (String) array[1];
                videoDatei = (String) array[0];
                try {
                    // Layout for kind 1 and kind 2: [0] source path, [1] target path; whatever
                    // TresorCrypto.encrypt returns is passed straight to resolve.
                    promise.resolve(TresorCrypto.encrypt(new File(VideoModule.toFilePath(this.module, videoDatei)),
                            new File(VideoModule.toFilePath(this.module, ziel))
                    ));
                } catch (Throwable e) {
                    sg = VideoModule.errorMessage(this.module, "verschluesseln", e);
                    promise.reject("ERR_TRESOR", sg, e);
                }
                return Unit.INSTANCE;
            case 2:
                array = (Object[]) p;
                promise = (ModulePromise) q;
                array.getClass();
                promise.getClass();
                ziel = (String) array[1];
                videoDatei = (String) array[0];
                try {
                    // The long returned by decrypt is boxed by resolve; failures use the
                    // ERR_TRESOR code, as encryption does.
                    long result =
                            TresorCrypto
                                    .decrypt(new File(VideoModule.toFilePath(this.module, videoDatei)),
                                            new File(VideoModule.toFilePath(this.module, ziel)));
                    promise.resolve(result);
                } catch (Throwable e1) {
                    sg = VideoModule.errorMessage(this.module, "entschluesseln", e1);
                    promise.reject("ERR_TRESOR", sg, e1);
                }
                return Unit.INSTANCE;
            case 3:
                array = (Object[]) p;
                promise = (ModulePromise) q;
                array.getClass();
                promise.getClass();
                videoDatei = (String) array[0];
                try {
                    // Layout for kind 3: [0] file path; resolves with the hex string from
                    // VideoModule.sha256Hex.
                    String videoDatei2 = VideoModule.toFilePath(this.module, videoDatei);
                    String res = VideoModule.sha256Hex(this.module, new File(videoDatei2));
                    promise.resolve(res);
                } catch (Throwable e2) {
                    sg = VideoModule.errorMessage(this.module, "dateiHash", e2);
                    promise.reject("ERR_RUNDGANG", sg, e2);
                }
                return Unit.INSTANCE;
            case 4:
                array = (Object[]) p;
                promise = (ModulePromise) q;
                array.getClass();
                promise.getClass();
                videoDatei = (String) array[0];
                MediaMetadataRetriever retriever2 = null;
                try {
                    retriever2 = new MediaMetadataRetriever();
                    String pfad0 = VideoModule.toFilePath(this.module, videoDatei);
                    retriever2.setDataSource(pfad0);
                    // Each metadata value is read as a string and parsed; a missing or unparseable
                    // value leaves 0, so "dauerMs", "breite", "hoehe" and "drehung" are 0 rather
                    // than absent.
                    String tmpStd2 = retriever2.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                    long dauer = 0L;
                    if (tmpStd2 != null) {
                        Long l = StringsKt.toLongOrNull(tmpStd2);
                        if (l != null) {
                            dauer = l;
                        }
                    }
                    Long argl2 = dauer;
                    Pair pair0 = new Pair("dauerMs", argl2);
                    String std3 = retriever2.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
                    int breite = 0;
                    if (std3 != null) {
                        std = std3;
                        Integer integer = StringsKt.toIntOrNull(std);
                        if (integer != null) {
                            breite = (int) (integer);
                        }
                    }
                    Integer argi2 = breite;
                    Pair pair1 = new Pair("breite", argi2);
                    std = retriever2.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
                    int hoehe = 0;
                    if (std != null) {
                        Integer integer2 = StringsKt.toIntOrNull(std);
                        if (integer2 != null) {
                            hoehe = integer2;
                        }
                    }
                    Integer argiHoehe = hoehe;
                    Pair pairHoehe = new Pair("hoehe", argiHoehe);
                    String std4 = retriever2.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION);
                    int drehung = 0;
                    if (std4 != null) {
                        std = std4;
                        Integer integer3 = StringsKt.toIntOrNull(std);
                        if (integer3 != null) {
                            drehung = (int) (integer3);
                        }
                    }
                    Integer argi3 = drehung;
                    Pair pair2 = new Pair("drehung", argi3);
                    String pfad1 = VideoModule.toFilePath(this.module, videoDatei);
                    // File.length returns 0 for a file that does not exist, but setDataSource on
                    // the same path would normally have thrown earlier.
                    Long argl3 = new File(pfad1).length();
                    Pair pairBytes = new Pair("bytes", argl3);
                    Map info =
                            MapsKt.mapOf(pair0, pair1, pairHoehe, pair2, pairBytes);
                    retriever2.release();
                    // The map holds five entries: "dauerMs", "breite", "hoehe", "drehung" and
                    // "bytes".
                    promise.resolveMap(info);
                } catch (Throwable e3) {
                    CloseUtils.releaseFinally(retriever2, e3);
                    sg = VideoModule.errorMessage(this.module, "videoInfo", e3);
                    promise.reject("ERR_RUNDGANG", sg, e3);
                }
                return Unit.INSTANCE;

            // Layout for the default branch: [0] video path, [1] step between samples in
            // milliseconds, [2] target width in pixels (stored as breiteZiel).
            default:
                array = (Object[]) p;
                promise = (ModulePromise) q;
                array.getClass();
                promise.getClass();
                int breiteZiel = ((Number) array[2]).intValue();
                int schritt = ((Number) array[1]).intValue();
                videoDatei = (String) array[0];
                MediaMetadataRetriever retriever3 = null;
                try {
                    retriever3 = new MediaMetadataRetriever();
                    String pfad2 = VideoModule.toFilePath(this.module, videoDatei);
                    retriever3.setDataSource(pfad2);
                    String str3 = retriever3.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                    long dauer2 = 0;
                    if (str3 != null) {
                        str0 = str3;
                        Long integer4 = StringsKt.toLongOrNull(str0);
                        if (integer4 != null) {
                            dauer2 = integer4;
                        }
                    }
                    String str4 = retriever3.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
                    // If width or height metadata is missing, 1920 by 1080 is assumed, so the
                    // target height still has a usable ratio.
                    long breitePx = 1920L;
                    if (str4 != null) {
                        str0 = str4;
                        Integer integer5 = StringsKt.toIntOrNull(str0);
                        if (integer5 != null) {
                            breitePx = integer5;
                        }
                    }
                    int breite3 = (int) (breitePx);
                    String str5 = retriever3.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
                    long hoehePx = 1080L;
                    if (str5 != null) {
                        str0 = str5;
                        Integer integer6 = StringsKt.toIntOrNull(str0);
                        if (integer6 != null) {
                            hoehePx = integer6;
                        }
                    }
                    // Example: a 1920 by 1080 video with breiteZiel = 320 gives 1080 * 320 / 1920 = 180;
                    // Math.max(1, …) avoids dividing by zero when the width reads as 0, and the
                    // result is never below 16.
                    int hoehe2 = (int) hoehePx;
                    // target height keeping the video's aspect ratio
                    int hoeheZiel =
                            Math.max(16, (int) ((long) hoehe2 * breiteZiel / Math.max(1, breite3)));
                    arrayList_0 = new ArrayList();
                    // Starts at -1 so that the first frame almost certainly differs from it and is
                    // recorded.
                    long letzterHash = -1L;
                    long pos = 0L;
                    // Samples run from 0 up to but not including dauer2; a duration of 0 yields no
                    // frames. schritt must be positive, or pos never advances and the loop does
                    // not end.
                    while (pos < dauer2) {
                        Bitmap scaled0;
                        // Converts the millisecond position to the microseconds that the retriever
                        // calls take.
                        long timeUs = (pos * 1000L);
                        // From API level 27 the frame is requested already scaled to breiteZiel by
                        // hoeheZiel; older levels fetch the full frame and scale it to width breiteZiel
                        // through scaleToWidth.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
                            scaled0 =
                                    retriever3.getScaledFrameAtTime(timeUs,
                                            MediaMetadataRetriever.OPTION_CLOSEST_SYNC, breiteZiel, hoeheZiel);
                        } else {
                            Bitmap frame0 =
                                    retriever3.getFrameAtTime(timeUs, MediaMetadataRetriever.OPTION_CLOSEST_SYNC);
                            if (frame0 != null) {
                                scaled0 = VideoModule.scaleToWidth(breiteZiel, frame0);
                            } else {
                                scaled0 = null;
                            }
                        }
                        if (scaled0 != null) {
                            FrameQuality gesamt =
                                    VideoModule.analyzeFrame(this.module, scaled0);
                            double helligkeit = gesamt.brightness;
                            double schaerfe = gesamt.sharpness;
                            // frames with the same sharpness and brightness as the previous one are skipped
                            long hash = ((long) (helligkeit * 100.0))
                                    + ((long) (schaerfe * 1000.0) * 7919L);
                            // Example: brightness 0.5 and sharpness 0.2 give 50 + 200 * 7919 =
                            // 1583850; only a match with the last recorded frame is dropped, so a
                            // frame that returns after different ones is recorded again.
                            if (!(hash == letzterHash)) {
                                Pair pair3 = new Pair("t", Long.valueOf(pos));
                                Pair pair4 = new Pair("schaerfe", Double.valueOf(schaerfe));
                                Pair pair5 =
                                        new Pair("helligkeit", Double.valueOf(helligkeit));
                                Double argd4 = Double.valueOf(gesamt.overexposed);
                                Pair pair6 = new Pair("ueberbelichtet", argd4);
                                argd4 = Double.valueOf(gesamt.dark);
                                Pair pair =
                                        new Pair("dunkel", argd4);
                                Map<?, ?> map =
                                        MapsKt.mapOf(pair3, pair4, pair5, pair6, pair);
                                arrayList_0.add(map);
                                // Updated only when a frame is recorded; a skipped frame already
                                // had an equal hash, so the comparison still runs against the
                                // latest distinct frame.
                                letzterHash = hash;
                            }
                            // Each sampled bitmap is recycled whether it was recorded or skipped.
                            // On the older path, if scaleToWidth returned a new bitmap, only that
                            // scaled copy is recycled here.
                            scaled0.recycle();
                        }
                        pos += schritt;
                    }
                    retriever3.release();
                    // Resolves with the duration and the list of recorded samples, each holding
                    // "t" in milliseconds together with the values returned by analyzeFrame.
                    Pair pair0_1 = new Pair("dauerMs", Long.valueOf(dauer2));
                    Pair pair1_1 = new Pair("bilder", arrayList_0);
                    Map<?, ?> map_1 = MapsKt.mapOf(pair0_1, pair1_1);
                    promise.resolveMap(map_1);
                } catch (Throwable e4) {
                    CloseUtils.releaseFinally(retriever3, e4);
                    sg = VideoModule.errorMessage(this.module, "videoAuswerten", e4);
                    promise.reject("ERR_RUNDGANG", sg, e4);
                }
                return Unit.INSTANCE;
        }
    }
}
