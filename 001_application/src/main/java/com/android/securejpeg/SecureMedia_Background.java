/*
 * Builds a 208x208 ARGB bitmap filled with BG_COLOR1 and writes it to the caller's stream as a
 * JPEG at quality 50. One overload uses only the stream and ignores its other arguments. The other
 * decodes two image files, a lock icon and an app-name image, and draws them onto the fill before
 * compressing. Each call creates and recycles its own bitmaps. The output stream is written but
 * never closed here, so the caller keeps ownership of it.
 */
package com.android.securejpeg;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.util.Log;

import java.io.OutputStream;

public class SecureMedia_Background {

    static final int BACKGROUND_HEIGHT = 208;
    static final int BACKGROUND_WIDTH = 208;
    static final int BG_COLOR1 = -6710887;
    static final int BG_COLOR2 = -12871462;
    static final int LOCKED_BAR_HEIGHT = 80;
    static final int LOCKED_BAR_WIDTH = 640;
	static final String LOGTAG = "SecureMedia.Background";

    /**
     * 做前景用素色背景圖檔
     *
     * @param resources       : 未使用
     * @param resourceID      : 未使用
     * @param lockIconPath    : 未使用
     * @param lockAppNamePath : 未使用
     * @param outs            : JPEG 輸出
     */
    public static void mk_background_image(Resources resources
                                            , int resourceID
                                            , String lockIconPath
                                            , String lockAppNamePath
                                            , OutputStream outs)
    {
    	Log.d(LOGTAG, "mk_background_image");

        // 1. Base素色背景圖
        Bitmap bmp_bg = Bitmap.createBitmap( BACKGROUND_WIDTH
                                           , BACKGROUND_HEIGHT
                                           , Bitmap.Config.ARGB_8888 );


        bmp_bg.eraseColor(BG_COLOR1);   

        // The bitmap is recycled only after compress has finished reading its pixels; recycling
        // first would leave nothing to encode.
        bmp_bg.compress(Bitmap.CompressFormat.JPEG, 50, outs);

        bmp_bg.recycle();
    }

    /**
     * 做前景用背景圖檔
     *
     * @param lockIconPath    : 前景鎖定icon真實路徑
     * @param lockAppNamePath : 前景app名稱文字真實路徑
     * @param outs            : JPEG 輸出
     */
	public static void mk_background_image(String lockIconPath
                                            , String lockAppNamePath
                                            , OutputStream outs)
	{
    	Log.d(LOGTAG, "mk_background_image");
        
        // 1. Base素色背景圖
		Bitmap bmp_bg = Bitmap.createBitmap( BACKGROUND_WIDTH
                                           , BACKGROUND_HEIGHT
                                           , Bitmap.Config.ARGB_8888 );

        Canvas canvas = new Canvas(bmp_bg);
        
        // 2. Locked icon, style2 貼圖       
        Bitmap bmp_locked_icon = BitmapFactory.decodeFile(lockIconPath);

        // 3. Locked text, style3 貼圖
        Bitmap bmp_locked_app_text = BitmapFactory.decodeFile(lockAppNamePath);
   
        // The fill has to come before the drawing; erasing after drawBitmap would wipe out the
        // icon and the text.
        bmp_bg.eraseColor(BG_COLOR1);    


        // Positions are top-left corners in canvas pixels: the icon goes at (96, 0) and the text
        // image at (48, 176). That leaves 32 rows for the text on the 208-pixel canvas, and
        // anything past an edge is clipped.
        canvas.drawBitmap(bmp_locked_icon, 96, 0, null);
        canvas.drawBitmap(  bmp_locked_app_text
                , 48
                , 176
                , null); 
        
        
        // These can be recycled right away because drawing has already copied their pixels into
        // bmp_bg.
        bmp_locked_app_text.recycle();
        bmp_locked_icon.recycle();
        
        bmp_bg.compress(Bitmap.CompressFormat.JPEG, 50, outs);

        bmp_bg.recycle();
    }

}
