// Stand-in for the HR platform's immutable set helper.
package kd.hr.hbp.common.util.guava;

import java.util.Set;

import com.google.common.collect.ImmutableSet;

public class ImmutableSetUtil {
    @SafeVarargs
    public static <E> Set<E> of(E... items) {
        return ImmutableSet.copyOf(items);
    }
}
