/*
 * Draws a "no images" caption over registered item views of a RecyclerView, centred horizontally
 * in each view's parent and vertically within the view. The caption is rendered once into a static
 * bitmap from a measured TextView and shared by all instances until reloadBitmap redraws it.
 * addView, removeView and clear maintain the view list, and onDrawOver paints the bitmap for each
 * listed view that still has a parent.
 */
package application.com.bridatix.asp.ui.laneview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

import com.samsung.android.slinkcloud.R;

import java.util.ArrayList;

public class NoImageDecoration extends RecyclerView.ItemDecoration {
    private ArrayList<View> views = new ArrayList<View>();
    /**
     * Static, so the first constructor's rendering is shared by every decoration, and reloadBitmap
     * replaces it for all of them.
     */
    private static Bitmap noImageBitmap;

    /**
     * Renders only when no bitmap exists yet; later instances reuse it even when built with
     * another context.
     */
    public NoImageDecoration(Context context) {
        if (noImageBitmap == null) {
            TextView view = new TextView(context);
            view.setTextColor(context.getResources().getColor(R.color.noimage_color));
            view.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
            view.setText(R.string.no_images);
            // UNSPECIFIED specs let the TextView take its natural text size, and the layout at the
            // origin makes draw paint it into a bitmap of exactly that size.
            view.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                    View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());

            noImageBitmap = Bitmap.createBitmap(view.getMeasuredWidth(), view.getMeasuredHeight(), Bitmap.Config.ARGB_8888);
            Canvas ca = new Canvas(noImageBitmap);

            view.draw(ca);

        }
    }

    public void removeView(View view) {
        views.remove(view);

    }

    /**
     * Re-renders unconditionally with the given context; every instance draws the new bitmap on
     * its next pass.
     */
    public void reloadBitmap(Context context) {
	    TextView view = new TextView(context);
	    view.setTextColor(context.getResources().getColor(R.color.noimage_color));
	    view.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
	    view.setText(R.string.no_images);
	    view.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
	            View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
	    view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());

	    noImageBitmap = Bitmap.createBitmap(view.getMeasuredWidth(), view.getMeasuredHeight(), Bitmap.Config.ARGB_8888);
	    Canvas ca = new Canvas(noImageBitmap);

	    view.draw(ca);    
    	
    }

    /**
     * Duplicates are ignored, so each view is drawn at most once per pass.
     */
    public void addView(View view) {
        if (!views.contains(view)) {
            views.add(view);
        }
    }

    public void clear() {
        views.clear();
    }

    @Override
    public void onDrawOver(Canvas c, RecyclerView parent, RecyclerView.State state) {
        for (int i = 0; i < views.size(); i++) {
            View view = views.get(i);
            // Views without a parent are skipped but stay in the list until removed or cleared.
            if (view.getParent() != null) {
                int parent_width = ((View) view.getParent()).getWidth();
                // Example: a parent width of 300, a 80x20 bitmap and a view spanning 100 to 200
                // give left 150-40 = 110 and top 100+50-10 = 140.
                int left = parent_width / 2 - noImageBitmap.getWidth() / 2;
                int top = view.getTop() + (view.getBottom() - view.getTop()) / 2 - noImageBitmap.getHeight() / 2;
                c.drawBitmap(noImageBitmap, left, top, null);
            }
        }
    }

}
