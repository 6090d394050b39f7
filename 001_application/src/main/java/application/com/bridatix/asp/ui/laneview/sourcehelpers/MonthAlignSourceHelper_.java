/*
 * Adds the threading behind MonthAlignSourceHelper. loadDataSource runs the parent load as a
 * BackgroundExecutor task, and onLoaded posts the parent callback to a Handler on the main Looper.
 * Instances come from getInstance_, which builds a new helper on every call.
 */
package application.com.bridatix.asp.ui.laneview.sourcehelpers;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import application.com.bridatix.asp.ui.laneview.ISourceHelper;

import java.util.ArrayList;

import org.androidannotations.api.BackgroundExecutor;

public final class MonthAlignSourceHelper_ extends MonthAlignSourceHelper {
    private Context context_;
    private Handler handler_ = new Handler(Looper.getMainLooper());

    private MonthAlignSourceHelper_(Context context) {
        super(context);
        context_ = context;
        init_();
    }

    public static MonthAlignSourceHelper_ getInstance_(Context context) {
        return new MonthAlignSourceHelper_(context);
    }

    private void init_() {
    }

    /**
     * Swaps only the stored context; the parent keeps the context given to the constructor.
     */
    public void rebind(Context context) {
        context_ = context;
        init_();
    }

    public void onLoaded(final ISourceHelper.SourceLoadListener listener) {
        // The listener runs on the main thread, after the load has already released its lock.
        handler_.post(new Runnable() {
            public void run() {
                MonthAlignSourceHelper_.super.onLoaded(listener);
            }
        });
    }

    public void loadDataSource(final ArrayList<Integer> preparedDeviceList, final ISourceHelper.SourceLoadListener listener) {
        // Throwables from the load go to the default uncaught exception handler instead of staying
        // inside the executor.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0, "") {
            public void execute() {
                try {
                    MonthAlignSourceHelper_.super.loadDataSource(preparedDeviceList, listener);
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(
                            Thread.currentThread(), e
                    );
                }
            }
        });
    }
}
