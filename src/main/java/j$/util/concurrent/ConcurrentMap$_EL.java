/*
 * Routes computeIfPresent and forEach on a java.util.concurrent.ConcurrentMap to this package's
 * ConcurrentMap type when the map implements it, and otherwise to static defaults in
 * ConcurrentMap$_CC.
 */
package j$.util.concurrent;

import java.util.function.BiConsumer;
import java.util.function.BiFunction;

public final class ConcurrentMap$_EL {

    public static Object computeIfPresent(final java.util.concurrent.ConcurrentMap map
            , Object key, BiFunction remappingFunction) {
        // The map's own method is tried first, so only maps outside this package's type take the
        // default path.
        if (map instanceof ConcurrentMap) {
            return ((ConcurrentMap) map).computeIfPresent(key, remappingFunction);
        }

        return ConcurrentMap$_CC.$default$computeIfPresent(map, key, remappingFunction);
    }

    public static void forEach(final java.util.concurrent.ConcurrentMap map, BiConsumer action) {
        if (map instanceof ConcurrentMap) {
            ((ConcurrentMap) map).forEach(action);
            return;
        }

        ConcurrentMap$_CC.$default$forEach(map, action);
    }
}
