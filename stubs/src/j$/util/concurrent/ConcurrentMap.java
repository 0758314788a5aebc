/*
 * Stand-in for the desugaring runtime's j$.util.concurrent.ConcurrentMap (desugar_jdk_libs is not
 * served here). Only what src/main/java/j$/util/concurrent/ConcurrentMap$_EL.java calls; the JVM's own ConcurrentMap does the work.
 */
package j$.util.concurrent;

public interface ConcurrentMap<K, V> extends java.util.concurrent.ConcurrentMap<K, V> {
}
