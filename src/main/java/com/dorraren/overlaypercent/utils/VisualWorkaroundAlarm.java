/*
 * Schedules a one-shot broadcast for the next moment the shown hour changes between one and two
 * digits. On each delivery it tells a listener whether the hour is now one digit, then schedules
 * the next change, so the alarm keeps renewing itself from the constructor's first call on.
 * isOneDigit and setAlarm both reset the shared Calendar to the current time before reading it.
 * The 12-hour or 24-hour rules are chosen from the system clock setting on every call.
 */
package com.dorraren.overlaypercent.utils;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.text.format.DateFormat;
import android.util.Log;

import java.util.Calendar;

public class VisualWorkaroundAlarm extends BroadcastReceiver {
    private final static String FLAG = "VisualWorkaroundAlarm";

    private Context context;
    private Calendar myAlarmDate;
    private Intent startIntent;
    private AlarmManager alarm;
    /**
     * Every PendingIntent here uses this request code and the same intent, so each new one matches
     * the last and the cancel in setAlarm removes it.
     */
    private static final int DIGIT_ALARM_REQUEST = 1234;
    /**
     * Saved before setAlarm changes the Calendar, so the later branch tests read the original
     * hour, not the changed field.
     */
    private int timeHour;

    public interface AMPMListener {
        public void onTimeDigitChange(boolean one_digit);

    }

    private AMPMListener amPmListener;

    // Constructor
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    public VisualWorkaroundAlarm(Context c) {
        myAlarmDate = Calendar.getInstance();
        context = c;
        alarm = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        startIntent = new Intent("com.dorraren.overlaypercent.VisualWorkaroundAlarm");
        // FLAG_RECEIVER_FOREGROUND asks for foreground-priority delivery; it is added only when
        // the Utils check reports API 18 or later.
        if(Utils.isAndroidNewerThanJellyBeanMR2())
            startIntent.addFlags(Intent.FLAG_RECEIVER_FOREGROUND);
        this.setAlarm();
    }

    /**
     * Calendar.HOUR runs 0 to 11. In 24-hour mode AM hours 0 to 9 cover 00:00 to 09:59 and every
     * PM hour is two digits. In 12-hour mode HOUR 0 means 12 o'clock and is excluded, so 3:15 PM
     * gives true and 12:30 PM gives false.
     */
    public boolean isOneDigit(){
        myAlarmDate.setTimeInMillis(System.currentTimeMillis());
        boolean return_value = false;
        Log.d(FLAG, "isOneDigit - " + myAlarmDate.get(Calendar.HOUR));
        if (DateFormat.is24HourFormat(context)) {
            if (myAlarmDate.get(Calendar.AM_PM) == Calendar.AM) {
                // @24h: 0-9 AM
                if (myAlarmDate.get(Calendar.HOUR) >= 0 && myAlarmDate.get(Calendar.HOUR) < 10) {
                    Log.d(FLAG, "isOneDigit TRUE AM - 24h");
                    return_value = true;
                }
            } else {
                // @24h: 12-23 PM
                Log.d(FLAG, "isOneDigit TRUE PM - 24h");
                return_value = false;
            }
        } else {
            if (myAlarmDate.get(Calendar.HOUR) < 10 && myAlarmDate.get(Calendar.HOUR) > 0) {
                Log.d(FLAG, "isOneDigit TRUE - 12h");
                return_value = true;
            }
        }

        return return_value;
    }
    @Override
    public void onReceive(Context context, Intent intent) {
        // setAMPMListener must be called before the alarm fires, since the listener is used
        // without a null check.
        Log.d(FLAG, "calling service - time digit change!");

        // notify listener
        if(isOneDigit())
            amPmListener.onTimeDigitChange(true);
        else
            amPmListener.onTimeDigitChange(false);
        // The alarm is one-shot, so it must be rescheduled here to keep the chain going.
        this.setAlarm();

    }


    @SuppressLint("NewApi")
    public void setAlarm() {
        myAlarmDate.setTimeInMillis(System.currentTimeMillis());
        // Next alarm is set at the moment the hour switches between one and two digits
        timeHour = myAlarmDate.get(Calendar.HOUR);
        // In 12-hour mode, 1 to 9 AM goes to 10 AM, 10 to 11 AM and the 12 PM hour go to 1 PM, 1
        // to 9 PM goes to 10 PM, 10 to 11 PM goes to 1 AM tomorrow, and the 12 AM hour goes to 1
        // AM today. For 11:30 PM, HOUR is 11 and PM, so the alarm is set for 1:00 AM the next day.
        if (!DateFormat.is24HourFormat(context)) {
            // Conditions for @ 10AM
            // If current hour is less than 10 and greater than 0 and AM is set
            if (timeHour < 10 && timeHour > 0 && myAlarmDate.get(Calendar.AM_PM) == Calendar.AM) {
                myAlarmDate.set(Calendar.HOUR, 10);
                myAlarmDate.set(Calendar.MINUTE, 0);
                myAlarmDate.set(Calendar.SECOND, 0);
                myAlarmDate.set(Calendar.AM_PM, Calendar.AM);
                Log.d(FLAG, "set alarm today @ 10am");
            } else if ((timeHour >= 10 && myAlarmDate.get(Calendar.AM_PM) == Calendar.AM)
                || (timeHour == 0 && myAlarmDate.get(Calendar.AM_PM) == Calendar.PM)) {
                // Alarm set for @ 1PM
                // NOTE  - timeHour >= 10 AMPM 0 OR timeHour == 0 AMPM 1
                myAlarmDate.set(Calendar.HOUR, 1);
                myAlarmDate.set(Calendar.MINUTE, 0);
                myAlarmDate.set(Calendar.SECOND, 0);
                myAlarmDate.set(Calendar.AM_PM, Calendar.PM);
                Log.d(FLAG, "set alarm today @ 1pm");
            } else if (timeHour < 10 && timeHour > 0 && myAlarmDate.get(Calendar.AM_PM) == Calendar.PM) {
                // Alarm set for @ 10 PM
                myAlarmDate.set(Calendar.HOUR, 10);
                myAlarmDate.set(Calendar.MINUTE, 0);
                myAlarmDate.set(Calendar.SECOND, 0);
                myAlarmDate.set(Calendar.AM_PM, Calendar.PM);
                Log.d(FLAG, "set alarm today @ 10pm");
            } else if (timeHour >= 10 && myAlarmDate.get(Calendar.AM_PM) == Calendar.PM) {
                // Alarm set for Tommorow @ 1AM
                // NOTE - timeHour >= 10 AMPM 1
            
                myAlarmDate.set(Calendar.HOUR, 1);
                myAlarmDate.set(Calendar.MINUTE, 0);
                myAlarmDate.set(Calendar.SECOND, 0);
                myAlarmDate.set(Calendar.AM_PM, Calendar.AM);
                myAlarmDate.add(Calendar.DAY_OF_MONTH,1);
                Log.d(FLAG, "set alarm tommorow @ 1am");

            } else if (timeHour == 0 && myAlarmDate.get(Calendar.AM_PM) == Calendar.AM) {
                // MIDNIGHT - Set at 1AM
                myAlarmDate.set(Calendar.HOUR, 1);
                myAlarmDate.set(Calendar.MINUTE, 0);
                myAlarmDate.set(Calendar.SECOND, 0);
                myAlarmDate.set(Calendar.AM_PM, Calendar.AM);
                Log.d(FLAG, "set alarm today @ 1am");
            }
        }else{
            // Europeans start the day forward - 00:XX
                Log.d(FLAG, "This is European24!");
                Log.d(FLAG, "isOneDigit - " + myAlarmDate.get(Calendar.HOUR));
                // Before 10:00 the alarm goes to 10:00 today; from 10:00 on, including all PM
                // hours, it goes to 00:00 tomorrow, so for 14:20 (HOUR 2, PM) the second test
                // matches.
                if (timeHour < 10 && myAlarmDate.get(Calendar.AM_PM) == Calendar.AM) {
                    myAlarmDate.set(Calendar.HOUR, 10);
                    myAlarmDate.set(Calendar.MINUTE, 0);
                    myAlarmDate.set(Calendar.SECOND, 0);
                    myAlarmDate.set(Calendar.AM_PM, Calendar.AM);
                    Log.d(FLAG, "set alarm today @ 10:00AM");
                }
                // This test is a separate if, not an else, yet it cannot match after the first
                // block, because it reads the saved timeHour and the first block leaves AM_PM at
                // AM.
                if (timeHour >= 10 || myAlarmDate.get(Calendar.AM_PM) == Calendar.PM) {
                    // Alarm set for Tommorow @ MIDNIGHT
                    myAlarmDate.set(Calendar.HOUR, 0);
                    myAlarmDate.set(Calendar.MINUTE, 0);
                    myAlarmDate.set(Calendar.SECOND, 0);
                    myAlarmDate.set(Calendar.AM_PM, Calendar.AM);
                    myAlarmDate.add(Calendar.DAY_OF_MONTH,1);
                    Log.d(FLAG, "set alarm tommorow @ Midnight 0:00");
                }
            }

        if (context != null) {
            PendingIntent startPIntent = PendingIntent.getBroadcast(context,
                    DIGIT_ALARM_REQUEST, startIntent, 0);
            // Cancelling first drops any alarm still pending under the same request code and
            // intent.
            alarm.cancel(startPIntent);
            // setExact exists only from API 19, hence the split. The older path uses RTC_WAKEUP,
            // while the exact path uses RTC, which does not wake a sleeping device and is
            // delivered when it next wakes.
            if(Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT)
                alarm.set(AlarmManager.RTC_WAKEUP, myAlarmDate.getTimeInMillis(), startPIntent);
            else
                alarm.setExact(AlarmManager.RTC, myAlarmDate.getTimeInMillis(), startPIntent);
        }



    }

    public void setAMPMListener(AMPMListener listener) {
        amPmListener = listener;
    }
}
