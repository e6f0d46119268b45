package unnamed;

/** The scores of one frame, each from 0 to 1, as VideoModule.analyzeFrame computes them. */
final class FrameQuality {
    final double brightness;
    final double sharpness;
    final double overexposed;
    final double dark;

    FrameQuality(double brightness, double sharpness, double overexposed, double dark) {
        this.brightness = brightness;
        this.sharpness = sharpness;
        this.overexposed = overexposed;
        this.dark = dark;
    }
}
