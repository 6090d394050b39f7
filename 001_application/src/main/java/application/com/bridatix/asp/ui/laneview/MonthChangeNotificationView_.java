/*
 * Holds the month change notice shown in the lane view. The constructor registers this view with
 * its own notifier. The first onFinishInflate, from build() or from the framework, inflates
 * month_notification_view into the view and then has the notifier call onViewChanged, which sets
 * textView1 so the parent can fill it.
 */
package application.com.bridatix.asp.ui.laneview;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.samsung.android.slinkcloud.R;

import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

/**
 * Subclass that inflates the month_notification_view layout into this view and binds textView1 on
 * the first onFinishInflate.
 */
public final class MonthChangeNotificationView_ extends MonthChangeNotificationView
    implements HasViews, OnViewChangedListener {

    /**
     * Set on the first inflation so later onFinishInflate calls only reach the parent.
     */
    private boolean alreadyInflated_ = false;

    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    public MonthChangeNotificationView_(Context context) {
        super(context);
        init_();
    }

    /**
     * Views made in code get no inflater callback, so build() triggers inflation and binding
     * before returning.
     */
    public static MonthChangeNotificationView build(Context context) {
        MonthChangeNotificationView_ instance = new MonthChangeNotificationView_(context);
        instance.onFinishInflate();
        return instance;
    }

    @Override
    public void onFinishInflate() {
        if (!alreadyInflated_) {
            alreadyInflated_ = true;
            inflate(getContext(), R.layout.month_notification_view, this);
            onViewChangedNotifier_.notifyViewChanged(this);
        }
        super.onFinishInflate();
    }

    private void init_() {
        // The previous notifier is put back at once, so this view's registration does not leak
        // into the notifier used by another view being built.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        // Null if the layout has no textView1; ClassCastException if that id isn't a TextView.
        textView1 = ((TextView) hasViews.internalFindViewById(R.id.textView1));
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        // The cast is unchecked, so a wrong type fails at the caller's assignment.
        return ((T) this.findViewById(id));
    }
}
