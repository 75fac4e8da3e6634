package com.lorretor.android.poweradapter.object;

/**
 * Adapter whose objects can be changed in place.
 */
public interface IPowerObjectAdapter<OBJECT_CLASS> {
    /**
     * index is the position the object takes; later objects move one down.
     */
    void insertObject(OBJECT_CLASS object, int index);

    void removeObject(OBJECT_CLASS object);

    void clear();
}
