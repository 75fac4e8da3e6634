package com.lorretor.android.views;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.InputType;
import android.widget.EditText;
import android.widget.FrameLayout;

import com.lorretor.android.device.DeviceInfo;

/**
 * Alert dialog builder that asks for one line of text. When the positive button is pressed the
 * input is checked with the ValidityChecker and the InputCheckListener hears whether it passed.
 */
public class EditTextDialogBuilder extends AlertDialog.Builder {

    /**
     * Given the trimmed input.
     */
    public interface ValidityChecker {
        boolean isValid(String input);
    }

    /**
     * Exactly one of these is called on each positive-button press, with the trimmed input.
     */
    public interface InputCheckListener {
        void onFailure(String input);

        void onSuccess(String input);
    }

    private final EditText mEditText;

    private ValidityChecker mValidityChecker;

    private InputCheckListener mInputCheckListener;

    /**
     * @param inputType input type of the field; a bare variation gets the text class added
     * @param text      text the field starts with, may be null
     */
    public EditTextDialogBuilder(Context context, int inputType, String text) {
        super(context);
        mEditText = new EditText(context);
        // With no class bits set, TYPE_CLASS_TEXT is added so a bare variation still applies; for
        // example TYPE_TEXT_VARIATION_PASSWORD (0x80) becomes 0x81.
        if ((inputType & InputType.TYPE_MASK_CLASS) == 0) {
            inputType |= InputType.TYPE_CLASS_TEXT;
        }
        mEditText.setInputType(inputType);
        mEditText.setSingleLine(true);
        if (text != null) {
            mEditText.setText(text);
        }

        FrameLayout frame = new FrameLayout(context);
        int pad = DeviceInfo.dip(16, context);
        frame.setPadding(pad, 0, pad, 0);
        frame.addView(mEditText);
        setView(frame);
    }

    /**
     * The checker is read when the button is pressed, so it may be set after the button.
     */
    public EditTextDialogBuilder setValidityChecker(ValidityChecker checker) {
        mValidityChecker = checker;
        return this;
    }

    public EditTextDialogBuilder setInputCheckListener(InputCheckListener listener) {
        mInputCheckListener = listener;
        return this;
    }

    /**
     * The input is checked before the given listener, which may be null, is called.
     */
    @Override
    public EditTextDialogBuilder setPositiveButton(CharSequence text, final DialogInterface.OnClickListener listener) {
        // The check always runs before the caller's listener. The dialog still closes on the
        // press, whether the input passed or not.
        super.setPositiveButton(text, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                checkInput();
                if (listener != null) {
                    listener.onClick(dialog, which);
                }
            }
        });
        return this;
    }

    /**
     * Without a checker every input passes.
     */
    private void checkInput() {
        // The checker and the listener see the trimmed text; the field itself keeps the spaces.
        String input = mEditText.getText().toString().trim();
        boolean valid = mValidityChecker == null || mValidityChecker.isValid(input);
        if (mInputCheckListener != null) {
            if (valid) {
                mInputCheckListener.onSuccess(input);
            } else {
                mInputCheckListener.onFailure(input);
            }
        }
    }
}
