/*
 * Captures a fragment's class and arguments so the fragment can be stored and later found again or
 * rebuilt. A Parcel carries both parts, but Java serialization keeps only the class because the
 * bundle field is transient. getFragmentInstance turns the saved state back into a fragment.
 */
package com.lorretor.android.activities;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

import com.lorretor.android.util.ClassUtil;

import java.io.Serializable;

/**
 * Stores a fragment info/state to be stored offline. <p> Incoming and outgoing fragments are added into the
 * stack, and information combined into this object <p> This is a parcelable object, you may
 * write-to/read-from a bundle/parcelable without loss of information
 * 
 *         {@link SaveNavigationModule}
 * 
 */
public class SaveFragmentState implements Parcelable, Serializable {
    private static final long serialVersionUID = 2188257158260231380L;

    /**
     * Transient, so it is null after Java deserialization, and getFragmentInstance then builds a
     * fresh fragment without arguments.
     */
    private transient Bundle mBundle;

    private Class mFragmentClass;

    public SaveFragmentState(Fragment fragment) {
        mBundle = fragment.getArguments();
        mFragmentClass = fragment.getClass();
    }

    public SaveFragmentState(Parcel parcel) {
        // Reads in the same order that writeToParcel writes: the bundle first, then the class.
        mBundle = parcel.readBundle();
        mFragmentClass = (Class)parcel.readSerializable();
    }

    public Bundle getBundle() {
        return mBundle;
    }

    public Class getFragmentClass() {
        return mFragmentClass;
    }

    public Fragment getFragmentInstance(FragmentManager fm) {
        Fragment frag = null;
        if (mBundle == null) {
            frag = (Fragment)ClassUtil.getPackageClassInstance(mFragmentClass);
        } else {
            // The bundle's "FragmentName" entry doubles as the fragment manager tag, so an
            // existing fragment is reused before a new one is built with the saved arguments.
            frag = fm.findFragmentByTag(mBundle.getString("FragmentName"));
            if (frag == null) {
                frag = (Fragment)ClassUtil.getPackageClassInstance(mFragmentClass);
                frag.setArguments(mBundle);
            }
        }

        return frag;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeBundle(mBundle);
        parcel.writeSerializable(mFragmentClass);
    }

    public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
        public SaveFragmentState createFromParcel(Parcel in) {
            return new SaveFragmentState(in);
        }

        public SaveFragmentState[] newArray(int size) {
            return new SaveFragmentState[size];
        }
    };
}
