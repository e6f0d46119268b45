package unnamed;

import android.media.MediaMetadataRetriever;

/** Releases a retriever after a failure without hiding that failure. */
final class CloseUtils {
    private CloseUtils() {
    }

    /** A retriever is AutoCloseable only from API level 29, so it is released here. */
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
