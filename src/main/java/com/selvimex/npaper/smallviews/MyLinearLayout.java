/*
 * A LinearLayout that can flash an opaque green background and fade it out, using the fade
 * animation resource with its duration fixed at one second.
 */
package com.selvimex.npaper.smallviews;

import android.content.Context;
import android.graphics.Color;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;

import com.selvimex.npaper.R;

/**
 * Linear layout with a highlight fade animation
 */
public class MyLinearLayout extends LinearLayout {

    public MyLinearLayout(Context context) {
        super(context);
    }

    @Override
    public boolean performClick() {
        // Returns true without calling the superclass, so this method reports the click as handled
        // but does not invoke a click listener.
        return true;
    }

    public void startTheMostBeautifullAnimation(){
        Animation fadeAnimation = AnimationUtils.loadAnimation(this.getContext(), R.anim.fade);
        // Overrides any duration set in the fade resource with 1000 ms.
        fadeAnimation.setDuration(1000L);
        fadeAnimation.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
                // Opaque green (alpha 255, RGB 17, 142, 48) while the animation runs.
                setBackgroundColor(Color.argb(255, 17, 142, 48));
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Alpha 0 leaves the background transparent after the animation ends.
                setBackgroundColor(Color.argb(0, 17, 142, 48));
            }
        });

        this.startAnimation(fadeAnimation);
    }
}
