/*
 * Shows a month-and-year label that appears fully opaque for 1.5 seconds, then fades out over 0.5
 * seconds. bind takes a date packed as year × 100 + month, formats it and starts the animation.
 * The layout and textView1 are supplied by AndroidAnnotations, so bind must run after that
 * injection.
 */
package application.com.bridatix.asp.ui.laneview;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.samsung.android.slinkcloud.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.androidannotations.annotations.EViewGroup;
import org.androidannotations.annotations.ViewById;

@EViewGroup(R.layout.month_notification_view)
public class MonthChangeNotificationView extends RelativeLayout {
	
    /**
     * Static, with the locale fixed when the class loads, and shared by all instances.
     */
    private static SimpleDateFormat dateFormatter = new SimpleDateFormat("MMM, yyyy",Locale.getDefault());
    @ViewById
    TextView textView1;

    AnimatorSet set;

    public MonthChangeNotificationView(Context context) {
        super(context);

        setAlpha(0f);

        // Runs from 1 to 1, so the view jumps to opaque and holds there for 1500 ms before the
        // fade-out.
        ObjectAnimator fadein = ObjectAnimator.ofFloat(this, "alpha", 1f, 1f);
        fadein.setRepeatCount(0);
        fadein.setDuration(1500);

        ObjectAnimator fadeout = ObjectAnimator.ofFloat(this, "alpha", 1f, 0f);
        fadeout.setRepeatCount(0);
        fadeout.setDuration(500);

        set = new AnimatorSet();
        set.play(fadeout).after(fadein);


    }

    public void bind(long date) {
        // 0 means no date, so nothing is shown.
        if (date == 0) {
            //we don't have a date. do nothing.
            return;
        }
        this.textView1.setText(getDateString(date));

        set.start();
    }

    public String getDateString(long d) {
        // For 201503, year is 2015 and month is 3; a year under 1000 yields a single space.
        long year = d / 100;
        if (year < 1000) {
            // we don't have a date yet. show only divider
            return " ";
        } else {
            long month = d % 100;
            Calendar cal = Calendar.getInstance();
            // Month goes straight into Calendar.MONTH, and only day, year and month replace the
            // current time's fields.
            cal.set(Calendar.DAY_OF_MONTH, 1);
            cal.set(Calendar.YEAR, (int) year);
            cal.set(Calendar.MONTH, (int) month);

            Date date = new Date();

            date.setTime(cal.getTimeInMillis());

            return dateFormatter.format(date);
        }
    }

}
