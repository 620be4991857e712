// Stand-in for a hidden Android class that Fresco 1.3.0 loads and android-all 35 lacks.
package com.android.internal.util;

public interface Predicate<T> {
    boolean apply(T t);
}
