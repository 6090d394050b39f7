/*
 * Draws a bitmap turned by a fixed angle in degrees about its center. For angles that are not
 * multiples of 180 it reports swapped intrinsic width and height, so layouts size the turned
 * image.
 */
package com.samsung.android.sdk.slinkcloud.imageloader;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;

public class CloudGatewayRotateBitmapDrawable extends BitmapDrawable {

    private final int mOrientation;

    public CloudGatewayRotateBitmapDrawable(Resources res, Bitmap bitmap, int orientation) {
        super(res, bitmap);
        mOrientation = orientation;
    }

    @Override
    public void draw(Canvas canvas) {
        if (mOrientation % 360 == 0) {

            super.draw(canvas);
        } else {

            Matrix myMatrix = new Matrix();
            float x, y;

            x = getBitmap().getWidth()  / 2.0f;
            y = getBitmap().getHeight() / 2.0f;
            // For a 200x100 bitmap at 90, the center (100,50) moves to the origin and the rotation
            // maps corner (200,100) to (-50,100). The shift by (50,100) then places the image in a
            // 100x200 area.
            myMatrix.setTranslate(-x, -y);
            myMatrix.postRotate(mOrientation);
            if (mOrientation % 180 == 0) {
                myMatrix.postTranslate(x, y);
            } else {

                myMatrix.postTranslate(y, x);
            }
            canvas.drawBitmap(getBitmap(), myMatrix, getPaint());
        }
    }

    @Override
    public int getIntrinsicWidth() {

        return mOrientation % 180 == 0 ? super.getIntrinsicWidth() : super.getIntrinsicHeight();
    }

    @Override
    public int getIntrinsicHeight() {

        return mOrientation % 180 == 0 ? super.getIntrinsicHeight() : super.getIntrinsicWidth();
    }
}
