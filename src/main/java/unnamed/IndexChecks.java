package unnamed;

import kotlin.collections.CollectionsKt;

/** Throws for a list index that ran past Integer.MAX_VALUE. */
final class IndexChecks {
    private IndexChecks() {
    }

    static void indexOverflow() {
        CollectionsKt.throwIndexOverflow();
    }
}
