/*
 * Builds a lane result cell in code and shows its thumbnail. The constructor registers the view
 * with its own notifier and injects the shared BitmapIssuer. Then build(), or the framework, calls
 * onFinishInflate, which inflates the layout; the notifier then calls onViewChanged, which binds
 * result_image. BitmapIssuer calls setBitmapWith from its worker thread, so the bitmap is passed
 * to the main thread before the parent shows it.
 */
package application.com.bridatix.asp.ui.laneview;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.samsung.android.slinkcloud.R;

import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

/**
 * Subclass that inflates the basic_result_item_view layout, binds its image, injects the shared
 * BitmapIssuer and hands loaded bitmaps to the view on the main thread.
 */
public final class BasicResultItemView_ extends BasicResultItemView
    implements HasViews, OnViewChangedListener {

    /**
     * Makes the layout inflate and the views bind once, even when both build() and the framework
     * call onFinishInflate.
     */
    private boolean alreadyInflated_ = false;
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
    /**
     * Bound to the main looper, so posted work runs on the UI thread.
     */
    private Handler handler_ = new Handler(Looper.getMainLooper());

    public BasicResultItemView_(Context context) {
        super(context);
        init_();
    }

    /**
     * A view made in code gets no onFinishInflate call from an inflater, so build() makes that
     * call itself.
     */
    public static BasicResultItemView build(Context context) {
        BasicResultItemView_ instance = new BasicResultItemView_(context);
        instance.onFinishInflate();
        return instance;
    }

    @Override
    public void onFinishInflate() {
        if (!alreadyInflated_) {
            alreadyInflated_ = true;
            inflate(getContext(), R.layout.basic_result_item_view, this);
            onViewChangedNotifier_.notifyViewChanged(this);
        }
        super.onFinishInflate();
    }

    private void init_() {
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        bitmapIssuer = BitmapIssuer_.getInstance_(getContext());
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        // The lookup gives null if the inflated layout has no result_image.
        result_image = hasViews.internalFindViewById(R.id.result_image);
    }

    @Override
    protected void setBitmapWith(final Bitmap bitmap, final Source meta, final boolean smallIcon) {
        // Runs at once on the main thread, else is posted to it.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            // The qualified super call runs the parent's method, not this override again.
            BasicResultItemView_.super.setBitmapWith(bitmap, meta, smallIcon);
            return;
        }
        handler_.post(new Runnable() {

            @Override
            public void run() {
                BasicResultItemView_.super.setBitmapWith(bitmap, meta, smallIcon);
            }

        });
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        // The cast is unchecked; a wrong T fails with ClassCastException where the caller assigns
        // the result.
        return (T) findViewById(id);
    }
}
