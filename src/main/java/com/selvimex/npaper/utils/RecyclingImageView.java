package com.selvimex.npaper.utils;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;

import com.selvimex.npaper.curl.CurlView;

/**
 * The page image shown over the curl view; it hands its touches on to that view.
 */
public class RecyclingImageView extends ImageView {

    public CurlView curlView;

    public RecyclingImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (curlView != null) {
            return curlView.onTouch(this, event);
        }
        return super.onTouchEvent(event);
    }
}
