package com.lorretor.android.util;

import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * List helpers.
 */
public class ListUtils {

    /**
     * Fills target with the entries of a collection that came back from a saved state (its
     * concrete type may differ from target's) and returns target. A null saved collection leaves
     * target as it is.
     */
    public static <T, L extends Collection<T>> L resolveSerializedList(L target, Collection<T> saved) {
        if (saved != null) {
            // Entries are appended to target, which is not cleared first, so existing items stay
            // and duplicates are kept.
            target.addAll(saved);
        }
        return target;
    }

    /**
     * Creates a list of the given class holding the items in order. Returns null when the class
     * cannot be instantiated.
     */
    @SafeVarargs
    public static <T, L extends List> L getList(Class<L> listClass, T... items) {
        // Needs a public no-arg constructor; an interface type such as List gives null.
        L list = (L) ClassUtil.getPackageClassInstance(listClass);
        if (list != null && items != null) {
            // A null items array adds nothing; null items inside the array are added.
            Collections.addAll((List<T>) list, items);
        }
        return list;
    }

    public static boolean listNotNullOrEmpty(List list) {
        return list != null && !list.isEmpty();
    }
}
