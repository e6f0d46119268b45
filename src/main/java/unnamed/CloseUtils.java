package unnamed;

import android.media.MediaMetadataRetriever;

import java.io.Closeable;

import kotlin.io.CloseableKt;

/** Closes a stream after a failure without hiding that failure. */
final class CloseUtils {
    private CloseUtils() {
    }

    static void closeFinally(Closeable closeable, Throwable cause) {
        CloseableKt.closeFinally(closeable, cause);
    }

    /** The same for a retriever, which is AutoCloseable only from API level 29. */
    static void releaseFinally(MediaMetadataRetriever retriever, Throwable cause) {
        if (retriever != null) {
            try {
                retriever.release();
            } catch (Throwable releaseException) {
                cause.addSuppressed(releaseException);
            }
        }
    }
}
