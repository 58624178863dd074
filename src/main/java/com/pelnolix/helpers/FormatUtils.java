/*
 * Formats money amounts given in hundredths and remaining time given in seconds, and builds date
 * formatters fixed to one zone ID.
 */
package com.pelnolix.helpers;

import android.content.Context;

import com.pelnolix.R;

import java.text.SimpleDateFormat;
import java.util.TimeZone;

public class FormatUtils {
    public static String formatPrice(int amount){
        // Dividing by 100 gives two decimals, so 1234 becomes "¥12.34".
        String price = String.format("¥%.2f", ((double)amount / 100));
        return price;
    }

    public static String formatRemaining(Context context, long remainingTime)
    {
        // Splits the seconds into units. For example, 90061 gives 1 day, 1 hour, 1 minute and 1
        // second.
        long days = remainingTime / 60 / 60 / 24;
        long hours = remainingTime % (60 * 60 * 24) / 60 / 60;
        long mins = remainingTime % (60 * 60) / 60;
        long secs = remainingTime % 60;

        String result = "";
        // Only the largest nonzero unit and the unit below it are shown, so 90061 shows days and
        // hours. The lower unit may be 0: 3600 shows 1 hour and 0 minutes.
        if(days != 0) {
            result = context.getString(R.string.util_last) +
                    days + context.getString(R.string.util_day) + hours + context.getString(R.string.util_hour);
        }else if(hours != 0){
            result =  context.getString(R.string.util_last) +
                    hours + context.getString(R.string.util_hour) + mins + context.getString(R.string.util_minute);
        }else if(mins != 0){
            result =  context.getString(R.string.util_last) +
                    mins + context.getString(R.string.util_minute) + secs + context.getString(R.string.util_second);
        }else{
            result =  context.getString(R.string.util_last) +
                    secs + context.getString(R.string.util_second);
        }


        return result;
    }


    public static SimpleDateFormat createDateTimeFormat(){
        SimpleDateFormat timeFormatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        // Both formatters use the zone ID "GMT+16", not the device zone, for parsing and printing.
        timeFormatter.setTimeZone(TimeZone.getTimeZone("GMT+16"));
        return timeFormatter;
    }

    public static SimpleDateFormat createMinuteFormat(){
        SimpleDateFormat minuteFormatter = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        minuteFormatter.setTimeZone(TimeZone.getTimeZone("GMT+16"));
        return minuteFormatter;
    }

    public static String formatAmount(int amount){
        // Works like formatPrice but without the currency sign, so 5 gives "0.05".
        String price = String.format("%.2f", (((double)amount) / 100));
        return price;
    }
}
