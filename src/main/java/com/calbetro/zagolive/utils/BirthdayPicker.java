package com.calbetro.zagolive.utils;

import android.app.DatePickerDialog;
import android.content.Context;

import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * One birthday picker for every screen that collects or edits a birthday.
 * Enforces a 13+ minimum age.
 */
public final class BirthdayPicker {

    /** Minimum age (13+). */
    public static final int MIN_AGE = 13;

    /**
     * Earliest year the picker allows. The lower bound is 1 January of this year.
     */
    private static final int OLDEST_YEAR = 1940;

    private BirthdayPicker() {}

    public interface OnPicked {
        /** Called with "yyyy-MM-dd" once the user picks a date. */
        void onPicked(String ymd);
    }

    /** Shows a date picker, pre-disabling any date that would make the user younger than {@link #MIN_AGE}. */
    public static void show(Context context, String currentDob, OnPicked callback) {
        Calendar cal = Calendar.getInstance();
        Date parsed = currentDob == null ? null
                : TimeAgo.parse(currentDob.length() == 10 ? currentDob + "T00:00:00" : currentDob);
        if (parsed != null) {
            cal.setTime(parsed);
        } else {
            cal.set(2000, Calendar.JANUARY, 1);
        }
        DatePickerDialog dlg = new DatePickerDialog(context, (view, y, m, d) ->
                callback.onPicked(String.format(Locale.US, "%04d-%02d-%02d", y, m + 1, d)),
                cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));
        Calendar maxDate = Calendar.getInstance();
        // The latest selectable birthday is today's date 13 years back, so a user who turns 13
        // today is allowed.
        maxDate.add(Calendar.YEAR, -MIN_AGE);
        Calendar minDate = Calendar.getInstance();
        minDate.set(OLDEST_YEAR, Calendar.JANUARY, 1);
        dlg.getDatePicker().setMaxDate(maxDate.getTimeInMillis());
        dlg.getDatePicker().setMinDate(minDate.getTimeInMillis());
        dlg.show();
    }
}
