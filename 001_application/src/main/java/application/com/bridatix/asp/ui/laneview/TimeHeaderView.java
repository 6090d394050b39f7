/*
 * Month header for a group of items: it shows the formatted month and the item count, coloured by
 * month pair. The header is visible only when its lane number equals the static
 * Current_LaneNumber. The time value is read as year*100 + month, with month zero-based as in
 * Calendar.MONTH. The month format is fixed once, from the default locale, when the view is
 * constructed.
 */
package application.com.bridatix.asp.ui.laneview;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.text.format.DateFormat;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.samsung.android.slinkcloud.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.androidannotations.annotations.EViewGroup;
import org.androidannotations.annotations.ViewById;

@EViewGroup(R.layout.header_layout)
public class TimeHeaderView extends RelativeLayout {
    @ViewById
    TextView date_string;
    @ViewById
    TextView count_string;

    /**
     * Static, so one value is shared by every header; bind hides each header whose lane differs
     * from it.
     */
    public static int Current_LaneNumber = 0;

    private SimpleDateFormat dateFormatter;


    public TimeHeaderView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setDateFormatter();
    }

    public TimeHeaderView(Context context) {
        super(context);
        setDateFormatter();
    }

    private void setDateFormatter(){
        /* get the format pattern that has been matched according to the locale and build format to defined look.*/
        Locale locale = Locale.getDefault();
        // Starts from the platform's best year-month pattern for the locale, then overrides it
        // with fixed patterns for Korean, US and UK locales.
        String monthStringFormat = DateFormat.getBestDateTimePattern(locale, "yyyy MM");

        // Matches either the country-specific Korean locale or the language-only one.
        if(locale.equals(Locale.KOREA) || locale.equals(Locale.KOREAN)){
            monthStringFormat = "yyyy\uB144 " + "MMM";

        }else if(locale.equals(Locale.US)){
            monthStringFormat = "MMM, yyyy";

        }else if(locale.equals(Locale.UK)){
            monthStringFormat = "MMM yyyy";
        }
        dateFormatter = new SimpleDateFormat(monthStringFormat ,locale);
    }

    public void bind(long time, int itemCount, int laneNumber) {
        if(Current_LaneNumber!=laneNumber){
            this.setVisibility(View.GONE);
        }else{
            this.setVisibility(View.VISIBLE);
            String dateString = getDateString(time);
            date_string.setText(dateString);
            // Concatenating with an empty string turns the count into text; passing the int to
            // setText directly would treat it as a resource id.
            count_string.setText("" + itemCount);
        }
    }

    public String getDateString (long time){
        // The cast applies before the division. For 201803, year is 2018 and month is 3, which
        // Calendar reads as April. Any value below 100000 gives a year below 1000 and returns a
        // single space without touching the colours.
        int year = (int)time / 100;
        if(year < 1000) {
            return " ";
        }else {
            int month = (int)time % 100;
            // Choosing the date string also recolours the header as a side effect.
            setMonthColorWith(month);
            Calendar calendar = Calendar.getInstance();
            // first day, so the current day of month cannot roll the date into the next month
            calendar.set(Calendar.DAY_OF_MONTH, 1);
            calendar.set(Calendar.YEAR, year);
            calendar.set(Calendar.MONTH, month);
            // Only year and month take part in the format; the other calendar fields keep the
            // current time.
            Date myDate = new Date();
            myDate.setTime(calendar.getTimeInMillis());
            return dateFormatter.format(myDate);

        }
    }

    public void setMonthColorWith(long month){
            // mutate() keeps the colour change from affecting other views that share the same
            // background drawable.
            GradientDrawable drawable = (GradientDrawable)count_string.getBackground().mutate();

            if(month == 0||month==1) {//--- January & February ---//
                drawable.setColor(getResources().getColor(R.color.header_count_color_1_2));
                date_string.setTextColor(getResources().getColor(R.color.header_count_color_1_2));

            }else if(month == 2||month==3){//--- March & April ---//
                drawable.setColor(getResources().getColor(R.color.header_count_color_3_4));
                date_string.setTextColor(getResources().getColor(R.color.header_count_color_3_4));

            }else if(month == 4||month==5){//--- May & June ---//
                drawable.setColor(getResources().getColor(R.color.header_count_color_5_6));
                date_string.setTextColor(getResources().getColor(R.color.header_count_color_5_6));

            }else if(month == 6||month==7){//--- July & August ---//
                drawable.setColor(getResources().getColor(R.color.header_count_color_7_8));
                date_string.setTextColor(getResources().getColor(R.color.header_count_color_7_8));

            }else if(month == 8||month==9) {//--- September & October ---//
                drawable.setColor(getResources().getColor(R.color.header_count_color_9_10));
                date_string.setTextColor(getResources().getColor(R.color.header_count_color_9_10));

            }else{
                    drawable.setColor(getResources().getColor(R.color.header_count_color_11_12));
                    date_string.setTextColor(getResources().getColor(R.color.header_count_color_11_12));
            }

    }
}
