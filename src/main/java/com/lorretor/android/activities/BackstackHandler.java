package com.lorretor.android.activities;

/**
 * Gets the back press before the activity does.
 */
public interface BackstackHandler {

    /**
     * @return true when the back press was handled here, so the activity must not handle it
     */
    boolean onBackPressed();
}
