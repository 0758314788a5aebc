/*
 * Stand-in for the desugaring runtime's companion class of j$.util.concurrent.ConcurrentMap
 * (desugar_jdk_libs is not served here): the interface's default methods as static calls.
 */
package j$.util.concurrent;

import java.util.function.BiConsumer;
import java.util.function.BiFunction;

public final class ConcurrentMap$_CC {
    private ConcurrentMap$_CC() {}

    public static Object $default$computeIfPresent(java.util.concurrent.ConcurrentMap map, Object key,
            BiFunction remappingFunction) {
        return map.computeIfPresent(key, remappingFunction);
    }

    public static void $default$forEach(java.util.concurrent.ConcurrentMap map, BiConsumer action) {
        map.forEach(action);
    }
}
