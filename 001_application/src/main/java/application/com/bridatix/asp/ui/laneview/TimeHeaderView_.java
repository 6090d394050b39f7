/*
 * Concrete header that inflates header_layout into itself once and then fills the date_string and
 * count_string fields. It does this through an OnViewChangedNotifier on which the instance
 * registered itself in init_. Both build methods call onFinishInflate right away, so the views are
 * bound before bind is used.
 */
package application.com.bridatix.asp.ui.laneview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import com.samsung.android.slinkcloud.R;

import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class TimeHeaderView_ extends TimeHeaderView
    implements HasViews, OnViewChangedListener {

    private boolean alreadyInflated_ = false;

    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    public TimeHeaderView_(Context context) {
        super(context);
        init_();
    }

    public TimeHeaderView_(Context context, AttributeSet attrs) {
        super(context, attrs);
        init_();
    }

    public static TimeHeaderView build(Context context) {
        TimeHeaderView_ instance = new TimeHeaderView_(context);
        instance.onFinishInflate();
        return instance;
    }

    @Override
    public void onFinishInflate() {
        // The flag stops the layout from being inflated a second time when onFinishInflate is
        // called both by build and by the framework.
        if (!alreadyInflated_) {
            alreadyInflated_ = true;
            inflate(getContext(), R.layout.header_layout, this);
            onViewChangedNotifier_.notifyViewChanged(this);
        }
        super.onFinishInflate();
    }

    private void init_() {
        // Swaps in this instance's notifier so the static registration goes to it, then puts the
        // previous notifier back.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    public static TimeHeaderView build(Context context, AttributeSet attrs) {
        TimeHeaderView_ instance = new TimeHeaderView_(context, attrs);
        instance.onFinishInflate();
        return instance;
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        date_string = ((TextView) hasViews.internalFindViewById(R.id.date_string));
        // Both ids must exist in header_layout, or the fields stay null.
        count_string = ((TextView) hasViews.internalFindViewById(R.id.count_string));
    }

    @Override
    public<T extends android.view.View> T internalFindViewById(int id) {
        return ((T) this.findViewById(id));
    }
}
