/*
 * Subclass of MultiLaneView that wires it into AndroidAnnotations and moves two scroll operations
 * off the calling thread. The static build methods construct the view and then call
 * onFinishInflate, which fires the view-changed notification once before the parent's own
 * handling. updateScroll is posted to the main looper. startScrollTo runs on BackgroundExecutor,
 * so callers return at once in both cases.
 */
package application.com.bridatix.asp.ui.laneview;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;

import org.androidannotations.api.BackgroundExecutor;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class MultiLaneView_ extends MultiLaneView
        implements HasViews
{

    /**
     * Keeps the view-changed notification to one run even if onFinishInflate is called from both
     * build and layout inflation.
     */
    private boolean alreadyInflated_ = false;

    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    /**
     * Main-looper handler; work posted through it runs on the UI thread.
     */
    private Handler handler_ = new Handler(Looper.getMainLooper());

    public MultiLaneView_(Context context) {
        super(context);
        init_();
    }

    public MultiLaneView_(Context context, AttributeSet attrs) {
        super(context, attrs);
        init_();
    }

    public MultiLaneView_(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init_();
    }

    /**
     * Factories call onFinishInflate after construction, which the constructors alone do not.
     */
    public static MultiLaneView build(Context context) {
        MultiLaneView_ instance_ = new MultiLaneView_(context);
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
     * Makes this view's notifier current and immediately restores whatever notifier was active
     * before.
     */
    private void init_() {
        OnViewChangedNotifier previousNotifier_ = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        OnViewChangedNotifier.replaceNotifier(previousNotifier_);
    }

    public static MultiLaneView build(Context context, AttributeSet attrs) {
        MultiLaneView_ instance_ = new MultiLaneView_(context, attrs);
        instance_.onFinishInflate();
        return instance_;
    }

    public static MultiLaneView build(Context context, AttributeSet attrs, int defStyle) {
        MultiLaneView_ instance_ = new MultiLaneView_(context, attrs, defStyle);
        instance_.onFinishInflate();
        return instance_;
    }

    @Override
    public void updateScroll(final Direction direction) {
        handler_.post(new Runnable() {


            @Override
            public void run() {
                MultiLaneView_.super.updateScroll(direction);
            }

        }
                );
    }

    @Override
    public void startScrollTo(final Direction direction) {
        // Runs under task id "scroll" with no delay and an empty serial. A Throwable from the
        // parent is passed to the default uncaught-exception handler of the executor thread.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("scroll", 0, "") {

            @Override
            public void execute() {
                try {
                    MultiLaneView_.super.startScrollTo(direction);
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
