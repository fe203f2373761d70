/*
 * Lets the user pick a start day and an end day from two date pickers, then reports the pair
 * through the base dialog's callback. The constructor sets both dates to the current time.
 * onCreateView limits the pickers and loads those dates into them. The OK handler rebuilds
 * startDate and endDate from the picker values, calls notifyCallback and dismisses the dialog.
 * Callers read the result through the static accessors, so the fields hold the chosen range only
 * after OK has run.
 */
package unnamed;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;

import java.util.Calendar;
import java.util.HashMap;

public final class DateRangeDialog extends BaseDialogFragment<DateRangeDialog> {

    public static final Companion Companion = new Companion((byte) 0);

    private DatePicker startDatePicker;

    /**
     * Start of the chosen range. After OK it is midnight at the beginning of the picked day.
     */
    Calendar startDate;

    private DatePicker endDatePicker;

    /**
     * End of the chosen range. After OK it is 23:59:59.000 on the picked day, so the range covers
     * that whole day.
     */
    Calendar endDate;

    /**
     * Both dates start as the current moment, which is what the pickers show when they first
     * appear.
     */
    public DateRangeDialog() {
        super();
        this.startDate = Calendar.getInstance();
        this.endDate = Calendar.getInstance();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.setTitle(this.getString(R.string.export_usage_title));
        View view = inflater.inflate(R.layout.date_range_dialog, container);
        this.startDatePicker = (DatePicker) view.findViewById(R.id.range_start_date);
        this.endDatePicker = (DatePicker) view.findViewById(R.id.range_end_date);
        // Limits and initial dates are applied only when the dialog is newly created. When saved
        // state is being restored, this block is skipped.
        if (savedInstanceState == null) {

            // Both pickers are limited to the last 30 days up to the end of today
            Calendar maxCal = Calendar.getInstance();
            maxCal.set(Calendar.HOUR_OF_DAY, 23);
            maxCal.set(Calendar.MINUTE, 59);
            maxCal.set(Calendar.SECOND, 59);
            maxCal.set(Calendar.MILLISECOND, 0);

            endDatePicker.setMaxDate(maxCal.getTimeInMillis());
            startDatePicker.setMaxDate(maxCal.getTimeInMillis());

            // maxCal keeps its day and its zeroed milliseconds, so moving it to midnight and
            // stepping back 30 days gives the minimum. For example, on 31 May at 10:20 the maximum
            // becomes 31 May 23:59:59.000 and the minimum 1 May 00:00:00.000.
            maxCal.set(Calendar.HOUR_OF_DAY, 0);
            maxCal.set(Calendar.MINUTE, 0);
            maxCal.set(Calendar.SECOND, 0);
            maxCal.add(Calendar.DAY_OF_YEAR, -30);

            startDatePicker.setMinDate(maxCal.getTimeInMillis());
            endDatePicker.setMinDate(maxCal.getTimeInMillis());

            // Months are zero-based in both Calendar and DatePicker, so the value passes through
            // unchanged. No change listener is attached because the pickers are read only when OK
            // is clicked.
            startDatePicker.init(startDate.get(Calendar.YEAR), startDate.get(Calendar.MONTH), startDate.get(Calendar.DAY_OF_MONTH), null);
            endDatePicker.init(endDate.get(Calendar.YEAR), endDate.get(Calendar.MONTH), endDate.get(Calendar.DAY_OF_MONTH), null);
        }

        this.setPositiveButton(android.R.string.ok, new View.OnClickListener() {
            @Override
            public final void onClick(View it) {
                // A new instance replaces the field rather than changing it, so a Calendar handed
                // out earlier by accessStartDate is not altered. The time is cleared first.
                // Because getInstance carries today's date, all three date fields must be written
                // to move it to the picked day.
                startDate = Calendar.getInstance();
                startDate.set(Calendar.HOUR_OF_DAY, 0);
                startDate.set(Calendar.MINUTE, 0);
                startDate.set(Calendar.SECOND, 0);
                startDate.set(Calendar.MILLISECOND, 0);
                startDate.set(Calendar.YEAR, startDatePicker.getYear());
                startDate.set(Calendar.MONTH, startDatePicker.getMonth());
                startDate.set(Calendar.DAY_OF_MONTH, startDatePicker.getDayOfMonth());
                // Built the same way as startDate but set to the last second of the picked day.
                // For example, picking 3 May gives 3 May 23:59:59.000.
                endDate = Calendar.getInstance();
                endDate.set(Calendar.HOUR_OF_DAY, 23);
                endDate.set(Calendar.MINUTE, 59);
                endDate.set(Calendar.SECOND, 59);
                endDate.set(Calendar.MILLISECOND, 0);
                endDate.set(Calendar.YEAR, endDatePicker.getYear());
                endDate.set(Calendar.MONTH, endDatePicker.getMonth());
                endDate.set(Calendar.DAY_OF_MONTH, endDatePicker.getDayOfMonth());
                // The callback runs before dismiss, while both fields already hold the new range.
                notifyCallback();
                dismiss();
            }
        });
        this.setNegativeButton(android.R.string.cancel);
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Clears the view map only if it has been created.
        if (this.viewCache != null) {
            this.viewCache.clear();
        }

    }

    private HashMap viewCache;

    /**
     * These static accessors let code outside the instance, such as listener classes, reach the
     * private pickers, the dates and the notify call.
     */
    public static final DatePicker accessStartDatePicker(DateRangeDialog dialog) {
        return dialog.startDatePicker;
    }

    public static final void accessNotifyResult(DateRangeDialog dialog) {
        dialog.notifyCallback();
    }

    public static final DatePicker accessEndDatePicker(DateRangeDialog dialog) {
        return dialog.endDatePicker;
    }

    public static final Calendar accessStartDate(DateRangeDialog dialog) {
        return dialog.startDate;
    }

    public static final Calendar accessEndDate(DateRangeDialog dialog) {
        return dialog.endDate;
    }

    public static final void accessStartDate(DateRangeDialog dialog, Calendar date) {
        dialog.startDate = date;
    }

    public static final void accessEndDate(DateRangeDialog dialog, Calendar date) {
        dialog.endDate = date;
    }

    public static final class Companion {

        private Companion() {
        }

        public Companion(byte marker) {
            this();
        }
    }
}
