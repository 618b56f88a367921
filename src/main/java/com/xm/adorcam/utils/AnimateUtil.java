/*
 * Static helpers that build and start view animations: a two-stage flip around the X axis, a
 * shrink, an endlessly repeating spin, and a combined move-and-shrink that hides the view at the
 * end. The flip uses ObjectAnimator, which changes the view's rotation property itself. The others
 * use view Animations, which only transform how the view is drawn. No method keeps state between
 * calls.
 */
package com.xm.adorcam.utils;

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
    private static final int INVALID = -1;

    public static void FlipAnimatorXViewShow(final View oldView, final View newView, final long time) {
        final ObjectAnimator oa1 = ObjectAnimator.ofFloat(oldView, "rotationX", 0.0f, 90.0f);
        // The new view starts edge-on at -90° and swings to 0°; the overshoot tension of 2 carries
        // it past flat before it settles.
        final ObjectAnimator oa2 = ObjectAnimator.ofFloat(newView, "rotationX", -90.0f, 0.0f);
        oa2.setInterpolator(new OvershootInterpolator(2f));
        oa1.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // The second stage is chained from the first animator's end: the old view is
                // hidden once it is edge-on, then the new view is revealed as it swings in, so a
                // flip with time 300 lasts 600 ms in total.
                oldView.setVisibility(View.GONE);
                oa2.setDuration(time).start();
                newView.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationCancel(Animator animation) {
            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });

        oa1.setDuration(time).start();
    }

    public static void Scale(long time, View targetView) {
        // Shrinks the view to a tenth of its size on both axes over time ms; with fillAfter false
        // the view snaps back to full size when the animation ends.
        ScaleAnimation scaleAnimation = new ScaleAnimation(1.0F, 0.1F, 1.0F, 0.1F, INVALID, 0.1F, INVALID, 0.1F);
        scaleAnimation.setDuration(time);
        AnimationSet animationSet = new AnimationSet(false);
        animationSet.addAnimation(scaleAnimation);
        animationSet.setFillAfter(false);
        targetView.startAnimation(animationSet);
    }

    //无限循环的旋转动画
    public static RotateAnimation getRotateAnimation(int timed) {
        // One full turn per timed ms around the view's centre, since both pivots are 0.5 of its
        // own size; the linear interpolator keeps the speed constant across each restart.
        RotateAnimation rotateAnimation = new RotateAnimation(0, 360, Animation.RELATIVE_TO_SELF,
                0.5F, Animation.RELATIVE_TO_SELF, 0.5F);
        rotateAnimation.setDuration(timed);
        rotateAnimation.setFillAfter(true);
        rotateAnimation.setRepeatMode(Animation.RESTART);
        LinearInterpolator lin = new LinearInterpolator();
        rotateAnimation.setInterpolator(lin);
        // Animation.INFINITE: this rotation never stops by itself.
        rotateAnimation.setRepeatCount(Animation.INFINITE);
        return rotateAnimation;
    }

    public static void translateAndScale(final float x1, float x2, float y1, float y2,
                                         long timed, final View targetView) {
        // The four floats are absolute pixel offsets from the view's laid-out position, moving it
        // from (x1, y1) to (x2, y2).
        TranslateAnimation translateAnimation = new TranslateAnimation(x1,
                x2, y1, y2);
        translateAnimation.setDuration(timed);
        translateAnimation
                .setAnimationListener(new Animation.AnimationListener() {
                    public void onAnimationEnd(Animation animation) {
                        AppLog.log("onAnimationEnd----->");
                        targetView.setVisibility(View.GONE);
                    }

                    public void onAnimationRepeat(
                            Animation animation) {
                    }

                    public void onAnimationStart(
                            Animation animation) {
                        targetView.setVisibility(View.VISIBLE);
                    }
                });
        ScaleAnimation scaleAnimation = new ScaleAnimation(1.0F, 0.1F,
                1.0F, 0.1F, INVALID, 0.1F, INVALID, 0.1F);
        scaleAnimation.setDuration(timed);
        // shareInterpolator false lets each child keep its own interpolator. Both children have
        // the same duration, so the move and the shrink end together, and the listener then sets
        // the view to GONE.
        AnimationSet animationSet = new AnimationSet(false);

        animationSet.addAnimation(scaleAnimation);
        animationSet.setFillAfter(false);
        animationSet.addAnimation(translateAnimation);
        targetView.startAnimation(animationSet);
    }
}
