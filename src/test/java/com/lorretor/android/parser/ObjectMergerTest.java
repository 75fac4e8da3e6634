/*
 * Checks that ObjectMerger copies each non-null field of one object onto another, including fields
 * declared in the superclass as well as in the class itself.
 */
package com.lorretor.android.parser;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ObjectMergerTest {

    public static class Base {
        String a;
        Integer b;
    }

    public static class Child extends Base {
        String c;
    }

    @Test
    public void copiesNonNullFieldsIncludingInheritedOnes() {
        Child to = new Child();
        to.a = "keep";
        to.b = 1;
        Child from = new Child();
        from.b = 2;
        from.c = "new";

        // from.a is null, so to keeps "keep"; from.b = 2 replaces 1, and from.c fills the empty c.
        new ObjectMerger<Child>().mergeObjects(to, from);

        assertEquals("keep", to.a);
        assertEquals(Integer.valueOf(2), to.b);
        assertEquals("new", to.c);
    }
}
