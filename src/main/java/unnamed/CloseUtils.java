package unnamed;

import java.io.Closeable;

import kotlin.io.CloseableKt;

/** Closes a stream after a failure without hiding that failure. */
final class CloseUtils {
    private CloseUtils() {
    }

    static void closeFinally(Closeable closeable, Throwable cause) {
        CloseableKt.closeFinally(closeable, cause);
    }
}
