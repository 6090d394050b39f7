/*
 * Subclass of MultiLaneFileView that adds AndroidAnnotations view wiring and moves two scroll
 * calls onto other threads. The build factories construct an instance and call onFinishInflate.
 * onFinishInflate notifies view-changed listeners once and then runs the parent's handling.
 * updateScroll is posted to the main looper, and startScrollTo runs on the library's
 * BackgroundExecutor, so both return before the parent method runs.
 */
package application.com.bridatix.asp.ui.laneview;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;

import org.androidannotations.api.BackgroundExecutor;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class MultiLaneFileView_ extends MultiLaneFileView
    implements HasViews
{

    /**
     * onFinishInflate can be reached both from build and from XML inflation; this flag limits the
     * listener notification to the first run.
     */
    private boolean alreadyInflated_ = false;

    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    /**
     * Bound to the main looper, so posted work runs on the UI thread whichever thread calls
     * updateScroll.
     */
    private Handler handler_ = new Handler(Looper.getMainLooper());

    public MultiLaneFileView_(Context context) {
        super(context);
        init_();
    }

    public MultiLaneFileView_(Context context, AttributeSet attrs) {
        super(context, attrs);
        init_();
    }

    public MultiLaneFileView_(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init_();
    }

    /**
     * Unlike the constructors, the factories also call onFinishInflate, so an instance created in
     * code gets its view-changed notification.
     */
    public static MultiLaneFileView build(Context context) {
        MultiLaneFileView_ instance_ = new MultiLaneFileView_(context);
        instance_.onFinishInflate();
        return instance_;
    }

    @Override
    public void onFinishInflate() {
        if (!alreadyInflated_) {
            alreadyInflated_ = true;
            onViewChangedNotifier_.notifyViewChanged(this);
        }
        super.onFinishInflate();
    }

    /**
     * Installs this view's notifier as the current one, then immediately restores the previous
     * notifier.
     */
    private void init_() {
        OnViewChangedNotifier previousNotifier_ = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        OnViewChangedNotifier.replaceNotifier(previousNotifier_);
    }

    public static MultiLaneFileView build(Context context, AttributeSet attrs) {
        MultiLaneFileView_ instance_ = new MultiLaneFileView_(context, attrs);
        instance_.onFinishInflate();
        return instance_;
    }

    public static MultiLaneFileView build(Context context, AttributeSet attrs, int defStyle) {
        MultiLaneFileView_ instance_ = new MultiLaneFileView_(context, attrs, defStyle);
        instance_.onFinishInflate();
        return instance_;
    }

    @Override
    public void updateScroll(final Direction direction) {
        handler_.post(new Runnable() {


            @Override
            public void run() {
                MultiLaneFileView_.super.updateScroll(direction);
            }

        }
                );
    }

    @Override
    public void startScrollTo(final Direction direction) {
        // Task id "scroll", zero delay, empty serial. Any Throwable from the parent goes to the
        // default uncaught-exception handler of the executor thread.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("scroll", 0, "") {

            @Override
            public void execute() {
                try {
                    MultiLaneFileView_.super.startScrollTo(direction);
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        }
                                           );
    }

    @Override
    public<T extends android.view.View> T internalFindViewById(int id) {
        return ((T) this.findViewById(id));
    }
}
