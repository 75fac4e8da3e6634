/*
 * An EditText that gives up focus when editing ends. The Done action clears focus a moment after
 * the event, and Back or Enter clears it before the input method handles the key. Gaining focus
 * selects all the text, so typing replaces the old value. All three constructors call setupUI, so
 * every way of creating the view gets the same setup.
 */
package com.jallafen.android.common.views.log;

import android.content.Context;
import android.graphics.Rect;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

public class ClearFocusEditText extends EditText
{

    private boolean mFocused;

    public ClearFocusEditText(Context context)
    {
        super(context);
        setupUI(context);
    }

    public ClearFocusEditText(Context context, AttributeSet attributeSet)
    {
        super(context, attributeSet);
        setupUI(context);
    }

    public ClearFocusEditText(Context context, AttributeSet attributeSet, int defStyle)
    {
        super(context, attributeSet, defStyle);
        setupUI(context);
    }

    protected void setupUI(Context context)
    {
        setImeOptions(EditorInfo.IME_ACTION_DONE);
        setOnEditorActionListener(new EditText.OnEditorActionListener()
        {
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
            {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    // The Handler binds to the calling thread's looper, so clearFocus runs about
                    // 10 ms later as a separate message, after this editor-action callback has
                    // returned.
                    Handler handler = new Handler();
                    handler.postDelayed(new Runnable()
                    {
                        public void run()
                        {
                            clearFocus();
                        }
                    }, 10);
                }
                // Returning false leaves the event unconsumed, so the default Done handling still
                // runs.
                return false;
            }
        });
    }

    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event)
    {
        // After focus is cleared, the key is still handed to super, so the system's own pre-IME
        // handling is not skipped.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK ||
            event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
            clearFocus();
        }
        return super.onKeyPreIme(keyCode, event);
    }

    @Override
    protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect)
    {
        super.onFocusChanged(focused, direction, previouslyFocusedRect);
        mFocused = focused;

        if (mFocused) {
            selectAll();
        }
        else
        {
            clearFocus();
        }
    }
}
