package unnamed;

import kotlin.text.StringsKt;

/** Parses metadata text into numbers, giving null when the text is not a number. */
final class NumberParser {
    private NumberParser() {
    }

    static Long parseLong(String text) {
        return StringsKt.toLongOrNull(text);
    }

    static Integer parseInt(String text) {
        return StringsKt.toIntOrNull(text);
    }
}
