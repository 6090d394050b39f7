/*
 * Stand-in for com.tekle.oss.android.animation.AnimationFactory, a third-party helper that no
 * reachable registry serves. Own code, written from its caller: flips a ViewAnimator to its next
 * child, the shown one turning away about the vertical axis and the next turning in.
 */
package com.tekle.oss.android.animation;

import android.graphics.Camera;
import android.graphics.Matrix;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Transformation;
import android.widget.ViewAnimator;

public class AnimationFactory {

    public enum FlipDirection {
        /** The shown view turns away to the left and the next one comes in from the right. */
        RIGHT_LEFT
    }

    /** Shows the next child with a flip lasting duration milliseconds; 0 switches at once. */
    public static void flipTransition(ViewAnimator viewAnimator, FlipDirection direction, long duration) {
        // The direction argument is ignored, so every flip turns as RIGHT_LEFT describes; the
        // library's factory takes its flip angles from the direction it is given.
        Animation out = new Flip(0, -90), in = new Flip(90, 0);
        out.setDuration(duration / 2);
        out.setInterpolator(new AccelerateInterpolator());
        in.setDuration(duration / 2);
        in.setStartOffset(duration / 2);
        in.setInterpolator(new DecelerateInterpolator());
        viewAnimator.setOutAnimation(out);
        viewAnimator.setInAnimation(in);
        viewAnimator.showNext();
    }

    /** Turns a view about its vertical centre line from one angle to another. */
    private static class Flip extends Animation {
        private final float mFrom, mTo;
        private final Camera mCamera = new Camera();
        private float mCenterX, mCenterY;

        Flip(float from, float to) {
            mFrom = from;
            mTo = to;
        }

        @Override
        public void initialize(int width, int height, int parentWidth, int parentHeight) {
            super.initialize(width, height, parentWidth, parentHeight);
            mCenterX = width / 2f;
            mCenterY = height / 2f;
        }

        @Override
        protected void applyTransformation(float interpolatedTime, Transformation t) {
            Matrix matrix = t.getMatrix();
            mCamera.save();
            mCamera.rotateY(mFrom + (mTo - mFrom) * interpolatedTime);
            mCamera.getMatrix(matrix);
            mCamera.restore();
            matrix.preTranslate(-mCenterX, -mCenterY);
            matrix.postTranslate(mCenterX, mCenterY);
        }
    }
}
