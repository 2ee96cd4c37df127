/*
 * Records a maintenance operation on a counter from a form. The serial is prefilled from the
 * Bluetooth service's counter, and today's date and the current time are shown on two buttons.
 * Tapping either button opens a picker dialog, which writes its result back onto that button
 * through the static button fields. On save, the button texts are parsed back with the same locale
 * formats and reformatted as "yyyy-MM-dd HH:mm". The result is stored through the DAO, an upload
 * is started and the screen is left. onActivityCreated wires listeners onto views that setupViews
 * assigns, so setupViews must have run first.
 */
package com.sydatec.eco_link2.fragments.maintenance;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TimePicker;
import android.widget.Toast;

import com.sydatec.eco_link2.R;
import com.sydatec.eco_link2.db.MaintenanceDAO;
import com.sydatec.eco_link2.fragments.BaseFragment;
import com.sydatec.eco_link2.models.Counter;
import com.sydatec.eco_link2.models.Maintenance;
import com.sydatec.eco_link2.services.BluetoothService;
import com.sydatec.eco_link2.utilities.Utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

public class MaintenanceFragment extends BaseFragment {

    private EditText serial;
    private CheckBox checkbox_new_counter, maintenance_replace_battery;
    private Button save;
    private EditText new_serial;
    private EditText comment;
    private GregorianCalendar MaintenanceDate;
    /**
     * Static so the nested static picker dialogs can reach them; they always point at the buttons
     * of the view set up most recently.
     */
    private static Button pickdate;
    private static Button pickhour;

    /**
     * The instance number is passed as a fragment argument under the key "argsInstance".
     */
    public static MaintenanceFragment newInstance(int pInstanceNumber) {
        Bundle b = new Bundle();
        b.putInt("argsInstance", pInstanceNumber);
        MaintenanceFragment fragment = new MaintenanceFragment();
        fragment.setArguments(b);
        return fragment;
    }

    protected void setupViews(View v) {

        setHasOptionsMenu(true);
        // Finds every form view and shows the current date and time on the two picker buttons.
        serial = (EditText) v.findViewById(R.id.maintenance_serial);
        checkbox_new_counter = (CheckBox) v.findViewById(R.id.maintenance_checkbox_new_counter);
        save = (Button) v.findViewById(R.id.maintenance_save);
        new_serial = (EditText) v.findViewById(R.id.maintenance_new_serial);
        comment = (EditText) v.findViewById(R.id.maintenance_comment);
        maintenance_replace_battery = (CheckBox) v.findViewById(R.id.maintenance_replace_battery);

        pickdate = (Button) v.findViewById(R.id.pickdate);
        // Clearing the transformation method shows the date text exactly as formatted, with no
        // button-style transformation such as upper-casing; the save handler must be able to parse
        // this text back.
        pickdate.setTransformationMethod(null);

        pickhour = (Button) v.findViewById(R.id.pickhour);
        pickhour.setTransformationMethod(null);

        // With no counter in the service, the serial field stays empty for manual entry.
        Counter mCounter = BluetoothService.getInstance().getCounter();

        if (mCounter != null) {
            serial.setText(mCounter.getSerialNumber());
        }

        pickdate.setOnClickListener(pickdateRetrieve);

        java.text.DateFormat df = android.text.format.DateFormat.getDateFormat(getContext());
        // Uses the user's locale date format, which is the same format the save handler and
        // DatePickerFragment parse, so all three must stay in step.
        pickdate.setText(df.format(new GregorianCalendar().getTimeInMillis()));

        java.text.DateFormat df_2 = android.text.format.DateFormat.getTimeFormat(getContext());
        pickhour.setText(df_2.format(new GregorianCalendar().getTimeInMillis()));

        pickhour.setOnClickListener(pickhourlistener);
    }

    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        checkbox_new_counter.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The new-serial field only matters while the box is checked; on save its text is
                // replaced by null when the box is unchecked.
                if (isChecked)
                    new_serial.setVisibility(View.VISIBLE);
                else
                    new_serial.setVisibility(View.GONE);
            }
        });

        save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SimpleDateFormat SQLdfDate = new SimpleDateFormat("yyyy-MM-dd");
                SimpleDateFormat SQLdfTime = new SimpleDateFormat("HH:mm");
                java.text.DateFormat df = android.text.format.DateFormat.getDateFormat(getContext());
                java.text.DateFormat df_2 = android.text.format.DateFormat.getTimeFormat(getContext());

                // Serials shorter than 7 characters are rejected; no upper bound or character
                // check is applied.
                if (serial.getText().toString().length() < 7)
                    Toast.makeText(getContext(), R.string.maintenance_serial_invalid, Toast.LENGTH_LONG).show();
                else {

                    try {
                        // Date and time are parsed separately and joined with a space. For
                        // example, a time button showing "2:05 PM" becomes "14:05". Text that does
                        // not match the locale format throws ParseException, which the catch below
                        // reports.
                        String finalDate = SQLdfDate.format(df.parse(pickdate.getText() + "")) + " " + SQLdfTime.format(df_2.parse(pickhour.getText() + ""));

                        // Arguments in order: combined date-time string, serial, replacement
                        // serial or null, battery-replaced flag and comment.
                        Maintenance maintenance = new Maintenance(finalDate,
                                serial.getText().toString(),
                                checkbox_new_counter.isChecked() ? new_serial.getText().toString() : null,
                                maintenance_replace_battery.isChecked(),
                                comment.getText().toString());

                        MaintenanceDAO maintenanceDAO = new MaintenanceDAO(getContext());
                        // The DAO is opened before the insert and closed right after, so no
                        // connection outlives this click.
                        maintenanceDAO.open();
                        maintenanceDAO.addMaintenance(maintenance);
                        maintenanceDAO.close();

                        // The upload starts only after the record has been written.
                        Utils.start_auto_upload();

                        Toast.makeText(getContext(), R.string.maintenance_sucess, Toast.LENGTH_LONG).show();
                        // Leaves the form through the normal back navigation once saving succeeds.
                        getActivity().onBackPressed();

                    } catch (ParseException ex) {
                        Toast.makeText(getContext(), R.string.maintenance_failed, Toast.LENGTH_LONG).show();
                    }

                }
            }
        });
    }

    public void onStop() {
        super.onStop();
    }

    ////////////////////////
    //Choix du jour
    ///////////////////////

    public static class DatePickerFragment extends DialogFragment implements DatePickerDialog.OnDateSetListener {
        /**
         * Seeds the picker with the date on the button. If that text cannot be parsed, the
         * exception is ignored and the calendar keeps the current date.
         */
        public Dialog onCreateDialog(Bundle savedInstanceState) {

            int year, month, day;

            // Use the date shown on the button as the default date in the picker, or the current date
            final Calendar c = Calendar.getInstance();
            java.text.DateFormat df = android.text.format.DateFormat.getDateFormat(getActivity().getApplicationContext());
            try {
                c.setTimeInMillis(df.parse(pickdate.getText().toString()).getTime());
            } catch (Exception ignored) { }
            year = c.get(Calendar.YEAR);
            month = c.get(Calendar.MONTH);
            day = c.get(Calendar.DAY_OF_MONTH);

            // Create a new instance of DatePickerDialog and return it
            DatePickerDialog dpd = new DatePickerDialog(getActivity(), this, year, month, day);
            // Caps the picker at the present moment so a future date cannot be chosen.
            dpd.getDatePicker().setMaxDate(new Date().getTime());
            return dpd;

        }

        public void onDateSet(DatePicker view, int year, int month, int day) {
            showDate(year, month, day);
        }

        /**
         * Starts from the current calendar and overwrites day, month and year. The month is
         * zero-based in both DatePicker and Calendar, so it passes through unchanged.
         */
        private void showDate(int year, int month, int day) {
            final Calendar c = Calendar.getInstance();
            c.set(Calendar.DAY_OF_MONTH, day);
            c.set(Calendar.MONTH, month);
            c.set(Calendar.YEAR, year);

            java.text.DateFormat df = android.text.format.DateFormat.getDateFormat(getActivity().getApplicationContext());
            pickdate.setText(df.format(c.getTimeInMillis()));

        }
    }

    /**
     * The local variable shadows the static date button and names only the dialog; the dialog
     * updates the button itself in onDateSet.
     */
    private View.OnClickListener pickdateRetrieve = new View.OnClickListener() {
        public void onClick(View v) {
            FragmentManager fm = getActivity().getSupportFragmentManager();
            DatePickerFragment pickdate = new DatePickerFragment();
            pickdate.show(fm, "datePicker");
        }
    };

    ////////////////////////
    //Choix de l'heure
    ///////////////////////

    public static class TimePickerFragment extends DialogFragment implements TimePickerDialog.OnTimeSetListener {

        /**
         * Unlike the date dialog, this one always starts at the current time rather than the time
         * shown on the button. The 12- or 24-hour style follows the system setting.
         */
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // Use the current time as the default values for the picker
            final Calendar c = Calendar.getInstance();
            int hour = c.get(Calendar.HOUR_OF_DAY);
            int minute = c.get(Calendar.MINUTE);

            // Create a new instance of TimePickerDialog and return it
            return new TimePickerDialog(getActivity(), this, hour, minute,
                    android.text.format.DateFormat.is24HourFormat(getActivity()));
        }

        @Override
        public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
            final Calendar c = Calendar.getInstance();
            // Seconds are zeroed because only hour and minute are shown; the date part is today's,
            // but the save handler ignores it.
            c.set(Calendar.HOUR_OF_DAY, hourOfDay);
            c.set(Calendar.MINUTE, minute);
            c.set(Calendar.SECOND, 0);

            java.text.DateFormat df = android.text.format.DateFormat.getTimeFormat(getContext());
            pickhour.setText(df.format(c.getTimeInMillis()));
        }
    }

    /**
     * Opens the time dialog under the tag "timePicker"; the dialog writes the chosen time straight
     * onto the static time button.
     */
    private View.OnClickListener pickhourlistener = new View.OnClickListener() {
        public void onClick(View v) {
            FragmentManager fm = getActivity().getSupportFragmentManager();
            TimePickerFragment pickhour = new TimePickerFragment();
            pickhour.show(fm, "timePicker");
        }
    };

    @Override
    protected int getLayoutResId() {
        return R.layout.maintenance_fragment;
    }


}
