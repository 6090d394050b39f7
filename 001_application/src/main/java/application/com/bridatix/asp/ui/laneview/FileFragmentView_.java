/*
 * Holds one file fragment entry of the lane view. The constructor registers this view with its own
 * notifier. The first onFinishInflate, called by build() or by the framework, inflates
 * file_fragment_item into the view and makes the notifier call onViewChanged, which sets
 * fragment_container.
 */
package application.com.bridatix.asp.ui.laneview;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;

import com.samsung.android.slinkcloud.R;

import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

/**
 * Subclass that inflates the file_fragment_item layout into this view and binds fragment_container
 * on the first onFinishInflate.
 */
public final class FileFragmentView_ extends FileFragmentView
    implements HasViews, OnViewChangedListener {

    /**
     * Stops a second onFinishInflate call from inflating the layout again.
     */
    private boolean alreadyInflated_ = false;

    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    public FileFragmentView_(Context context) {
        super(context);
        init_();
    }

    /**
     * A view made in code gets no onFinishInflate call from an inflater, so this method makes the
     * call.
     */
    public static FileFragmentView build(Context context) {
        FileFragmentView_ instance = new FileFragmentView_(context);
        instance.onFinishInflate();
        return instance;
    }

    @Override
    public void onFinishInflate() {
        if (!alreadyInflated_) {
            alreadyInflated_ = true;
            inflate(getContext(), R.layout.file_fragment_item, this);
            onViewChangedNotifier_.notifyViewChanged(this);
        }
        super.onFinishInflate();
    }

    private void init_() {
        // The static notifier is swapped in only for the registration below and restored
        // afterwards, so that only this view's notifier gains this listener.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        // The cast fails if the id belongs to a view that isn't a LinearLayout; a missing id
        // leaves the field null.
        fragment_container = ((LinearLayout) hasViews.internalFindViewById(R.id.fragment_container));
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        // The cast is unchecked, so a wrong type shows up only where the caller uses the result.
        return ((T) this.findViewById(id));
    }
}
