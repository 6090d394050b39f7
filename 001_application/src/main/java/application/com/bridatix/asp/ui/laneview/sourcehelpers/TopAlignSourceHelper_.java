/*
 * Runs TopAlignSourceHelper's work on the right threads: loadDataSource executes the inherited
 * load on BackgroundExecutor, and onLoaded posts the listener callback to the main thread through
 * a Handler on the main Looper. getInstance_ builds a new instance on each call.
 */
package application.com.bridatix.asp.ui.laneview.sourcehelpers;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import application.com.bridatix.asp.ui.laneview.ISourceHelper;

import java.util.ArrayList;

import org.androidannotations.api.BackgroundExecutor;

public final class TopAlignSourceHelper_
    extends TopAlignSourceHelper
{

    private Context context_;
    private Handler handler_;

    private TopAlignSourceHelper_(Context context) {
        super(context);
        handler_ = new Handler(Looper.getMainLooper());
        context_ = context;
        init_();
    }

    public static TopAlignSourceHelper_ getInstance_(Context context) {
        return new TopAlignSourceHelper_(context);
    }

    private void init_() {
    }

    /**
     * Only context_ changes here; the inherited mContext used for loading and resources stays the
     * one given at construction.
     */
    public void rebind(Context context) {
        context_ = context;
        init_();
    }

    @Override
    public void onLoaded(final ISourceHelper.SourceLoadListener listener) {
        handler_.post(new Runnable() {


            @Override
            public void run() {
                TopAlignSourceHelper_.super.onLoaded(listener);
            }

        });
    }

    @Override
    public void loadDataSource(final ArrayList<Integer> preparedDeviceList, final ISourceHelper.SourceLoadListener listener) {
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0, "") {


            @Override
            public void execute() {
                try {
                    TopAlignSourceHelper_.super.loadDataSource(preparedDeviceList, listener);
                } catch (Throwable e) {
                    // Any Throwable from the load is passed to the default uncaught exception
                    // handler with the executor's thread.
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        });
    }

}
