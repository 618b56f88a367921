/*
 * Static helpers that build view animations: a two-stage flip around the X axis between two views,
 * a shrink, an endless rotation, and a combined shrink-and-slide that shows the view at the start
 * and hides it at the end. The flip uses ObjectAnimator, which changes the views' real rotationX
 * property. The other helpers use view Animation objects, which only transform how the view is
 * drawn, and those transforms are not kept once the animation ends.
 */
package com.xm.halo.utils;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.LinearInterpolator;
import android.view.animation.OvershootInterpolator;
import android.view.animation.RotateAnimation;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;

public class AnimateUtil {
    private final static int INVALID = -1;


    /**
     * 横向3D翻转
     */
    public static void FlipAnimatorXViewShow(final View starView, final View targetView, final long time) {
        // The first half turns the start view from 0 to 90 degrees, so it ends edge-on. The second
        // half turns the target from -90 to 0 degrees, and tension 2 makes it swing past 0 before
        // it settles.
        final ObjectAnimator animator1 = ObjectAnimator.ofFloat(starView, "rotationX", 0, 90);

        final ObjectAnimator animator2 = ObjectAnimator.ofFloat(targetView, "rotationX", -90, 0);
        animator2.setInterpolator(new OvershootInterpolator(2f));

        animator1.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
            }
            @Override
            public void onAnimationEnd(Animator animation) {
                // The swap happens exactly when the start view is edge-on and invisible to the
                // eye. The second animator is started only from here, so the two halves run one
                // after the other, about 2 × time in total. The start view keeps rotationX at 90
                // afterwards.
                starView.setVisibility(View.GONE);

                animator2.setDuration(time).start();
                targetView.setVisibility(View.VISIBLE);
            }
            @Override
            public void onAnimationCancel(Animator animation) {
            }
            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
        animator1.setDuration(time).start();

    }

    public static void Scale(long time,  View targetView){
        // Shrinks the view from full size to one tenth on both axes over time milliseconds.
        // Because fill-after is off, the view is drawn at full size again once the animation ends.
        ScaleAnimation scaleAnimation = new ScaleAnimation(1.0f, 0.1f, 1.0f, 0.1f, -1, 0.1f, -1, 0.1f);
        scaleAnimation.setDuration(time);
        AnimationSet sayAnimSet = new AnimationSet(false);
        sayAnimSet.addAnimation(scaleAnimation);
        sayAnimSet.setFillAfter(false);
        targetView.startAnimation(sayAnimSet);
    }

    public static RotateAnimation getRotateAnimation(int Time){
        // One full turn about the view's center per Time milliseconds. The linear interpolator
        // keeps the speed constant, so repeated turns join without easing.
        RotateAnimation rotateAnimation = new RotateAnimation(0, 360, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        rotateAnimation.setDuration(Time);
        rotateAnimation.setFillAfter(true);
        rotateAnimation.setRepeatMode(Animation.RESTART);
        rotateAnimation.setInterpolator(new LinearInterpolator());
        // Animation.INFINITE: the rotation repeats until it is cleared.
        rotateAnimation.setRepeatCount(Animation.INFINITE);
        return rotateAnimation;
    }


    public static void translateAndScale(float startX, float endX, float startY, float endY,long time,  View targetView) {
        // The four values are pixel offsets from the view's own position on the X and Y axes.
        TranslateAnimation translateAnimation = new TranslateAnimation(startX, endX, startY, endY);
        translateAnimation.setDuration(time);
        translateAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                // The listener makes the view VISIBLE when the slide starts and GONE when it ends,
                // so the view is hidden as the shrink finishes.
                targetView.setVisibility(View.VISIBLE);
            }
            @Override
            public void onAnimationEnd(Animation animation) {
                AppLog.log("onAnimationEnd----->");
                targetView.setVisibility(View.GONE);
            }
            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });

        ScaleAnimation scaleAnimation = new ScaleAnimation(1.0f, 0.1f, 1.0f, 0.1f, -1, 0.1f, -1, 0.1f);
        scaleAnimation.setDuration(time);


        // With false, each child animation keeps its own interpolator. The scale and the slide
        // both last time milliseconds and run together.
        AnimationSet sayAnimSet = new AnimationSet(false);
        sayAnimSet.addAnimation(scaleAnimation);
        sayAnimSet.setFillAfter(false);
        sayAnimSet.addAnimation(translateAnimation);
        targetView.startAnimation(sayAnimSet);
    }
}
