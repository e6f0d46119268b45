package unnamed;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;

import kotlin.jvm.functions.Function2;

/**
 * The video module: creates one VideoFrameTask per job and hands the host the function for a job's
 * name; the static helpers serve the tasks.
 */
public final class VideoModule {
    private static final String[] NAMES = {
            "einzelbilderSichern", "verschluesseln", "entschluesseln", "dateiHash", "videoInfo", "videoAuswerten"};

    private final Map<String, Function2> functions = new HashMap<>();

    public VideoModule() {
        for (int kind = 0; kind < NAMES.length; kind++) {
            functions.put(NAMES[kind], new VideoFrameTask(this, kind));
        }
    }

    /** The function for a job's name, called with an argument array and a ModulePromise. */
    public Function2 function(String name) {
        return functions.get(name);
    }

    /** A file:// URI becomes its file path; a plain path stays as it is. */
    static String toFilePath(VideoModule module, String path) {
        return path.startsWith("file://") ? Uri.parse(path).getPath() : path;
    }

    static String errorMessage(VideoModule module, String operation, Throwable fehler) {
        String message = fehler.getMessage();
        return operation + ": " + (message != null ? message : fehler.getClass().getName());
    }

    /** Scales down to the width keeping the aspect ratio; a bitmap no wider comes back as it is. */
    static Bitmap scaleToWidth(int width, Bitmap bitmap) {
        if (bitmap.getWidth() <= width) {
            return bitmap;
        }
        int height = Math.max(1, (int) ((long) bitmap.getHeight() * width / bitmap.getWidth()));
        return Bitmap.createScaledBitmap(bitmap, width, height, true);
    }

    static String sha256Hex(VideoModule module, File file) throws Exception {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        try (InputStream in = new FileInputStream(file)) {
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) {
                digest.update(buffer, 0, n);
            }
        }
        StringBuilder hex = new StringBuilder();
        for (byte b : digest.digest()) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }

    /**
     * Scores a frame from its pixels' luminance (0 to 1): the mean, the mean absolute Laplacian
     * (divided by 4 to stay within 0 to 1), and the shares of pixels above 0.95 and below 0.05.
     */
    static FrameQuality analyzeFrame(VideoModule module, Bitmap bitmap) {
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        int[] pixels = new int[w * h];
        bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
        double[] luma = new double[pixels.length];
        double sum = 0;
        int hell = 0;
        int dunkel = 0;
        for (int i = 0; i < pixels.length; i++) {
            int c = pixels[i];
            luma[i] = (0.299 * Color.red(c) + 0.587 * Color.green(c) + 0.114 * Color.blue(c)) / 255.0;
            sum += luma[i];
            hell += luma[i] > 0.95 ? 1 : 0;
            dunkel += luma[i] < 0.05 ? 1 : 0;
        }
        double laplace = 0;
        for (int y = 1; y < h - 1; y++) {
            for (int x = 1; x < w - 1; x++) {
                int i = y * w + x;
                laplace += Math.abs(4 * luma[i] - luma[i - 1] - luma[i + 1] - luma[i - w] - luma[i + w]) / 4;
            }
        }
        int inner = Math.max(1, (w - 2) * (h - 2));
        int n = Math.max(1, pixels.length);
        return new FrameQuality(sum / n, laplace / inner, (double) hell / n, (double) dunkel / n);
    }
}
