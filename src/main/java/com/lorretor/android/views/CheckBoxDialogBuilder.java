/*
 * Builds an alert dialog whose custom view is a padded frame around one check box. Each change of
 * the box is forwarded to the listener held at that moment, so the listener can be set or replaced
 * at any time. Both setters return the builder for chaining.
 */
package com.lorretor.android.views;

import android.app.AlertDialog;
import android.content.Context;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;

import com.lorretor.android.device.DeviceInfo;

/**
 * Alert dialog builder whose dialog shows a check box below its message, e.g. "don't ask again".
 */
public class CheckBoxDialogBuilder extends AlertDialog.Builder {

    /**
     * Told each time the check box changes.
     */
    public interface OnCheckedChangeListener {
        void onCheckedChanged(boolean isChecked);
    }

    private final CheckBox mCheckBox;

    private OnCheckedChangeListener mListener;

    public CheckBoxDialogBuilder(Context context) {
        super(context);
        mCheckBox = new CheckBox(context);
        // mListener is read when the box changes, not when this listener is attached; while it is
        // null, changes are ignored.
        mCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (mListener != null) {
                    mListener.onCheckedChanged(isChecked);
                }
            }
        });

        FrameLayout frame = new FrameLayout(context);
        int pad = DeviceInfo.dip(16, context);
        // Padding is horizontal only, so the box lines up with the message and has no extra
        // vertical space.
        frame.setPadding(pad, 0, pad, 0);
        frame.addView(mCheckBox);
        // A later setView call on this builder replaces the frame, and the check box with it.
        setView(frame);
    }

    public CheckBoxDialogBuilder setCheckBoxText(String text) {
        mCheckBox.setText(text);
        return this;
    }

    /**
     * Passing null stops the forwarding.
     */
    public CheckBoxDialogBuilder setOnCheckedChangeListener(OnCheckedChangeListener listener) {
        mListener = listener;
        return this;
    }
}
