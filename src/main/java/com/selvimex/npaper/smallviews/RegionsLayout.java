/*
 * Hit-tests a touch against the child layouts and forwards the index of the child it hits to
 * CurlActivity, with a value that depends on which half of the screen was touched.
 */
package com.selvimex.npaper.smallviews;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Display;
import android.view.MotionEvent;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.selvimex.npaper.curl.CurlActivity;

/**
 * Relative layout that holds a reference to its activity. When touched
 * it passes the touched region to the activity
 */
public class RegionsLayout extends RelativeLayout {

    /**
     * Must be set before performClick finds a hit, or this throws a NullPointerException.
     */
    public CurlActivity theActivity;

    public RegionsLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void performClick(MotionEvent event) {
        int i = -1;
        for (int a=0;a<this.getChildCount();a++){
            // Every child is cast to LinearLayout, so a child of another type throws a
            // ClassCastException.
            LinearLayout tmp = (LinearLayout)this.getChildAt(a);
            // Touch coordinates are relative to this layout, as child bounds are. Both edges count
            // as inside, so a point on an edge shared by two children goes to the lower index.
            if (event.getX() >= tmp.getLeft() && event.getX() <= tmp.getLeft()+tmp.getWidth() && event.getY() >= tmp.getTop() && event.getY() <= tmp.getTop()+tmp.getHeight()) {
                i = a;
                break;
            }
        }

        // Touches outside all children do nothing.
        if (i>=0){
            Display display = theActivity.getWindowManager().getDefaultDisplay();

            // getRawX is in screen coordinates. For example, with a display width of 1080, a raw x
            // of 300 is less than 540 and sends -1, while 540 or more sends 0.
            if (event.getRawX() < display.getWidth()/2){
                theActivity.processRegion(i,-1);
            }
            else {
                theActivity.processRegion(i,0);
            }
        }
    }
}
