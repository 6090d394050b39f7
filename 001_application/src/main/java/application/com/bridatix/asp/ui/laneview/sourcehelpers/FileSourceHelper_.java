/*
 * Gives FileSourceHelper its threading: loadDataSource hands the parent's load to
 * BackgroundExecutor, and onLoaded posts the parent's callback to the main looper, so the listener
 * runs on the UI thread. Instances come only from getInstance_, because the constructor is
 * private.
 */
package application.com.bridatix.asp.ui.laneview.sourcehelpers;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;

import org.androidannotations.api.BackgroundExecutor;

public final class FileSourceHelper_
    extends FileSourceHelper
{

    private Context context_;
    /**
     * Bound to the main looper at construction, whichever thread creates the helper.
     */
    private Handler handler_ = new Handler(Looper.getMainLooper());

    private FileSourceHelper_(Context context) {
        super(context);
        context_ = context;
        init_();
    }

    public static FileSourceHelper_ getInstance_(Context context) {
        return new FileSourceHelper_(context);
    }

    private void init_() {
    }

    public void rebind(Context context) {
        context_ = context;
        init_();
    }

    @Override
    public void onLoaded(final SourceLoadListener listener) {
            handler_.post(new Runnable() {


                @Override
                public void run() {
                    FileSourceHelper_.super.onLoaded(listener);
                }

            });
    }

    @Override
    public void loadDataSource(final  ArrayList<Integer> preparedDeviceList, final  SourceLoadListener listener) {
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0, "") {


            @Override
            public void execute() {
                try {
                    FileSourceHelper_.super.loadDataSource(preparedDeviceList, listener);
                } catch (Throwable e) {
                    // Any throwable from the background load goes to the process-wide default
                    // uncaught-exception handler instead of being lost on the executor thread.
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        });
    }

}
