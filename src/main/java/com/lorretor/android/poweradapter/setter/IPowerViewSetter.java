package com.lorretor.android.poweradapter.setter;

/**
 * View that shows the object an adapter hands it.
 */
public interface IPowerViewSetter<OBJECT_CLASS> {
    /**
     * Called on every bind, reused views included, so replace all earlier content.
     */
    void setObject(OBJECT_CLASS object);
}
