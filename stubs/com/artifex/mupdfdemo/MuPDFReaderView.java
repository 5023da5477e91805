// MuPDF viewer stand-in: shows one page of its adapter at a time; a horizontal
// swipe moves a page, a single tap calls onTapMainDocArea.
package com.artifex.mupdfdemo;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.Adapter;
import android.widget.FrameLayout;

/**
 * Holds only the current page as its single child, whereas MuPDF's reader view keeps neighbouring
 * pages laid out and scrolls between them.
 */
public class MuPDFReaderView extends FrameLayout {
    private final GestureDetector gestures;
    private Adapter adapter;
    private int current;

    public MuPDFReaderView(Context context) {
        super(context);
        gestures = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            public boolean onDown(MotionEvent e) {
                return true;
            }

            public boolean onSingleTapUp(MotionEvent e) {
                onTapMainDocArea();
                return true;
            }

            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                if (Math.abs(velocityX) > Math.abs(velocityY)) {
                    if (velocityX < 0) {
                        moveToNext();
                    } else {
                        moveToPrevious();
                    }
                }
                return true;
            }
        });
    }

    public boolean onTouchEvent(MotionEvent event) {
        return gestures.onTouchEvent(event);
    }

    public void setAdapter(Adapter adapter) {
        this.adapter = adapter;
    }

    public void setDisplayedViewIndex(int i) {
        if (i >= 0 && i < adapter.getCount()) {
            current = i;
            removeAllViews();
            addView(adapter.getView(i, null, this));
            onMoveToChild(i);
        }
    }

    public void moveToNext() {
        setDisplayedViewIndex(current + 1);
    }

    public void moveToPrevious() {
        setDisplayedViewIndex(current - 1);
    }

    protected void onMoveToChild(int i) {
    }

    protected void onTapMainDocArea() {
    }

    public void destroy() {
        removeAllViews();
    }
}
