package application.com.bridatix.asp.ui.laneview;

import android.content.Context;

/**
 * Singleton subclass of BitmapIssuer that binds the application context as its root context.
 */
public final class BitmapIssuer_
    extends BitmapIssuer
{
    private Context context_;
    private static BitmapIssuer_ instance_;

    private BitmapIssuer_(Context context) {
        context_ = context;
    }

    public static BitmapIssuer_ getInstance_(Context context) {
        if (instance_ == null) {
            // The application context is kept so the singleton holds no activity.
            instance_ = new BitmapIssuer_(context.getApplicationContext());
            instance_.init_();
        }
        return instance_;
    }

    private void init_() {
        this.context = context_;
    }
}
