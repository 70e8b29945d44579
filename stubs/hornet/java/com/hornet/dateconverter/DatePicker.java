// Stand-in for the Nepali date converter/picker library (com.hornet.dateconverter), which no registry here serves:
// a Bikram Sambat date picker dialog (year, month and day wheels with OK/Cancel) kept within the caller's min/max date.
package com.hornet.dateconverter;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.NumberPicker;

import androidx.fragment.app.DialogFragment;

import java.util.Calendar;

public class DatePicker {

    private DatePicker() {
    }

    public static class DatePickerDialog extends DialogFragment {

        private static final String[] MONTH_NAMES = {"Baisakh", "Jestha", "Asar", "Shrawan", "Bhadra", "Asoj",
                "Kartik", "Mangsir", "Poush", "Magh", "Falgun", "Chaitra"};

        private OnDateSetListener listener;
        private ScrollOrientation scrollOrientation = ScrollOrientation.HORIZONTAL;
        private Version version = Version.VERSION_2;
        private PersianDate minDate = new PersianDate(DateConverter.FIRST_YEAR, 0, 1);
        private PersianDate maxDate = new PersianDate(DateConverter.LAST_YEAR, 11,
                DateConverter.daysInMonth(DateConverter.LAST_YEAR, 11));
        private NumberPicker yearPicker;
        private NumberPicker monthPicker;
        private NumberPicker dayPicker;

        /** A picker that starts on today's BS date and hands the picked date to the listener. */
        public static DatePickerDialog newInstance(OnDateSetListener listener) {
            DatePickerDialog dialog = new DatePickerDialog();
            dialog.listener = listener;
            return dialog;
        }

        /** Kept only: the stand-in always shows three wheels side by side. */
        public void setScrollOrientation(ScrollOrientation scrollOrientation) {
            this.scrollOrientation = scrollOrientation;
        }

        /** Kept only: both versions look the same here. */
        public void setVersion(Version version) {
            this.version = version;
        }

        /** The latest BS date (0-based month) the user can pick. */
        public void setMaxDate(PersianDate maxDate) {
            this.maxDate = maxDate;
        }

        /** The earliest BS date (0-based month) the user can pick. */
        public void setMinDate(PersianDate minDate) {
            this.minDate = minDate;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // This stub builds plain NumberPicker wheels for year, month and day inside an
            // AlertDialog, whereas the library's dialog shows a calendar grid of the month's days
            // with a separate year list.
            yearPicker = new NumberPicker(requireContext());
            yearPicker.setMinValue(minDate.getYear());
            yearPicker.setMaxValue(maxDate.getYear());
            yearPicker.setWrapSelectorWheel(false);
            monthPicker = new NumberPicker(requireContext());
            monthPicker.setMinValue(0);
            monthPicker.setMaxValue(11);
            monthPicker.setDisplayedValues(MONTH_NAMES);
            dayPicker = new NumberPicker(requireContext());
            dayPicker.setMinValue(1);
            PersianDate today = new DateConverter().getNepaliDate(Calendar.getInstance());
            show(today.getYear(), today.getMonth(), today.getDay());
            NumberPicker.OnValueChangeListener onChange = (picker, oldValue, newValue) -> clamp();
            yearPicker.setOnValueChangedListener(onChange);
            monthPicker.setOnValueChangedListener(onChange);
            dayPicker.setOnValueChangedListener(onChange);

            LinearLayout layout = new LinearLayout(requireContext());
            layout.setOrientation(LinearLayout.HORIZONTAL);
            layout.addView(yearPicker);
            layout.addView(monthPicker);
            layout.addView(dayPicker);
            return new AlertDialog.Builder(requireContext())
                    .setView(layout)
                    .setPositiveButton(android.R.string.ok, (dialog, which) -> {
                        clamp();
                        if (listener != null) {
                            listener.onDateSet(this, yearPicker.getValue(), monthPicker.getValue(), dayPicker.getValue());
                        }
                    })
                    .setNegativeButton(android.R.string.cancel, null)
                    .create();
        }

        /** Puts the wheels back on a valid day within min/max. */
        private void clamp() {
            show(yearPicker.getValue(), monthPicker.getValue(), dayPicker.getValue());
        }

        private void show(int year, int month, int day) {
            day = Math.min(day, DateConverter.daysInMonth(year, month));
            int picked = key(year, month, day);
            if (picked < key(minDate.getYear(), minDate.getMonth(), minDate.getDay())) {
                year = minDate.getYear();
                month = minDate.getMonth();
                day = minDate.getDay();
            } else if (picked > key(maxDate.getYear(), maxDate.getMonth(), maxDate.getDay())) {
                year = maxDate.getYear();
                month = maxDate.getMonth();
                day = maxDate.getDay();
            }
            yearPicker.setValue(year);
            monthPicker.setValue(month);
            dayPicker.setMaxValue(DateConverter.daysInMonth(year, month));
            dayPicker.setValue(day);
        }

        private static int key(int year, int month, int day) {
            return (year * 100 + month) * 100 + day;
        }

        public interface OnDateSetListener {
            /** monthOfYear is 0-based (Baisakh = 0). */
            void onDateSet(DatePickerDialog view, int year, int monthOfYear, int dayOfMonth);
        }

        public enum ScrollOrientation {
            HORIZONTAL, VERTICAL
        }

        public enum Version {
            VERSION_1, VERSION_2
        }
    }
}
