package unnamed;

import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;

/** Fetches frames that the decoder has already scaled (API level 27 and later). */
final class BitmapFrames {
    private BitmapFrames() {
    }

    static Bitmap scaledFrameAtTime(MediaMetadataRetriever retriever, long timeUs, int width, int height) {
        return retriever.getScaledFrameAtTime(timeUs, MediaMetadataRetriever.OPTION_CLOSEST_SYNC, width, height);
    }
}
