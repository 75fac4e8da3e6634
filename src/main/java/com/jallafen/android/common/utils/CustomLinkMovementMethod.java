/*
 * On a finger lift over a clickable span, reports the link to a listener and then runs the span's
 * own click. Other actions, taps outside any link, and views without a layout go to the standard
 * link movement. getInstance hands out one shared instance, so a listener stays in effect for
 * every TextView using it until it is replaced.
 */
package com.jallafen.android.common.utils;

import android.text.Layout;
import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.view.MotionEvent;
import android.widget.TextView;

/**
 * Link movement method that tells a listener about a tapped link: onLinkClick with its url
 * before the link is opened, onLinkDone once the link has been handed on.
 */
public class CustomLinkMovementMethod extends LinkMovementMethod {

    public interface OnLinkClickListener {
        void onLinkClick(String url);

        void onLinkDone();
    }

    private static CustomLinkMovementMethod sInstance;

    private OnLinkClickListener mLinkListener;

    public static CustomLinkMovementMethod getInstance() {
        if (sInstance == null) {
            sInstance = new CustomLinkMovementMethod();
        }
        return sInstance;
    }

    public void setLinkListener(OnLinkClickListener listener) {
        mLinkListener = listener;
    }

    @Override
    public boolean onTouchEvent(TextView widget, Spannable buffer, MotionEvent event) {
        if (event.getAction() != MotionEvent.ACTION_UP) {
            return super.onTouchEvent(widget, buffer, event);
        }

        // Removes padding and adds scroll so the touch point is in text-layout coordinates, which
        // makes the offset found below match the text under the finger.
        int x = (int) event.getX() - widget.getTotalPaddingLeft() + widget.getScrollX();
        int y = (int) event.getY() - widget.getTotalPaddingTop() + widget.getScrollY();
        Layout layout = widget.getLayout();
        if (layout == null) {
            return super.onTouchEvent(widget, buffer, event);
        }
        int line = layout.getLineForVertical(y);
        int offset = layout.getOffsetForHorizontal(line, x);

        ClickableSpan[] links = buffer.getSpans(offset, offset, ClickableSpan.class);
        if (links.length == 0) {
            return super.onTouchEvent(widget, buffer, event);
        }

        ClickableSpan link = links[0];
        // The listener is read once so the same one gets both calls even if it is replaced during
        // the click. Spans that aren't URLs are reported with a null url, and onLinkDone runs even
        // when the click throws.
        OnLinkClickListener listener = mLinkListener;
        if (listener != null) {
            listener.onLinkClick(link instanceof URLSpan ? ((URLSpan) link).getURL() : null);
        }
        try {
            link.onClick(widget);
        } finally {
            if (listener != null) {
                listener.onLinkDone();
            }
        }
        return true;
    }
}
