/*
 * A lane cell whose height is forced to SquareLayout.height and whose tint follows the bound
 * Source's isSelected flag. bind, select, deselect and selectToggle each set or keep that flag and
 * then redraw through showSelection, so after any of these calls the tint matches the source.
 */
package application.com.bridatix.asp.ui.laneview;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.view.View;
import android.widget.ImageView;

import com.samsung.android.slinkcloud.R;

import org.androidannotations.annotations.EViewGroup;
import org.androidannotations.annotations.ViewById;

/**
 * Square thumbnail cell of a lane; a selected source is shown tinted.
 */
@EViewGroup(R.layout.basic_result_item_view)
public class BasicResultItemView extends ParentResultItemView {

    /**
     * A semi-transparent colour at alpha 150 of 255, drawn with SRC_ATOP so it tints only the
     * image's opaque pixels.
     */
    private static final int SELECTED_COLOR = Color.argb(150, 51, 153, 255);

    @ViewById
    ImageCrashableView result_image;

    public BasicResultItemView(Context context) {
        super(context);
    }

    @Override
    public boolean bind(Source source, int position, int laneNum, ISourceHelper sourceHelper, int laneCount) {
        boolean changed = super.bind(source, position, laneNum, sourceHelper, laneCount);
        // Reapplies the tint after binding, since a recycled cell may still carry the previous
        // source's filter.
        showSelection();
        return changed;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Height is forced to exactly SquareLayout.height whatever the parent asks; width follows
        // the given spec.
        super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(SquareLayout.height, MeasureSpec.EXACTLY));
    }

    public void select() {
        if (source != null) {
            source.isSelected = true;
        }
        showSelection();
    }

    public void deselect() {
        if (source != null) {
            source.isSelected = false;
        }
        showSelection();
    }

    public void selectToggle() {
        if (source != null) {
            source.isSelected = !source.isSelected;
        }
        showSelection();
    }

    public boolean isLocked() {
        return source != null && source.isLocked;
    }

    private void showSelection() {
        // With no source bound, the tint is cleared.
        if (source != null && source.isSelected) {
            setImageColorFilter(SELECTED_COLOR);
        } else {
            result_image.clearColorFilter();
        }
    }

    @Override
    protected ImageView getImageView() {
        return result_image;
    }

    @Override
    protected View getContainerView() {
        return this;
    }

    @Override
    protected void setImageColorFilter(int color) {
        result_image.setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
    }
}
