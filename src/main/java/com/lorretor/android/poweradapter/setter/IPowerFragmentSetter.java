package com.lorretor.android.poweradapter.setter;

import android.os.Bundle;

/**
 * Fragment of a fragment pager that takes its page object: it stores what it needs in the empty
 * bundle and sets it as its arguments.
 */
public interface IPowerFragmentSetter<OBJECT_CLASS> {
    /**
     * Arguments survive fragment re-creation, so the page stores what it needs there.
     */
    void setFragmentArguments(Bundle bundle, OBJECT_CLASS object);
}
