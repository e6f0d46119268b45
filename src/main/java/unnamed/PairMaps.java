package unnamed;

import java.util.Map;

import kotlin.Pair;
import kotlin.collections.MapsKt;

/** Builds result maps from pairs, keeping the order in which the pairs are given. */
final class PairMaps {
    private PairMaps() {
    }

    static Map mapOf(Pair... pairs) {
        return MapsKt.mapOf(pairs);
    }
}
