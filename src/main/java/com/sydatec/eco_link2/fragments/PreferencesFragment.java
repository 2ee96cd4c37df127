/*
 * Edits the shared Preferences.current_Preferences object from a settings screen and writes it out
 * after each change. setupViews fills three spinners from array resources and sets their positions
 * and the keep-days controls from the current values. Only after that does it attach the
 * listeners, so the initial filling saves nothing. Each listener maps the chosen spinner position
 * or checkbox state to a preference constant, and a change of transfer mode also schedules or
 * removes the background CommunicationJob. A stored day count of 0 means data is removed once
 * transferred; a count from 1 to 90 is the number of days kept.
 */
package com.sydatec.eco_link2.fragments;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;

import com.sydatec.eco_link2.R;
import com.sydatec.eco_link2.job.CommunicationJob;
import com.sydatec.eco_link2.models.Preferences;
import com.sydatec.eco_link2.utilities.Utils;

public class PreferencesFragment extends BaseFragment {


    private Spinner controlData;
    private Spinner transfertMode;
    private Spinner DisplayMode;
    private CheckBox pref_remove_if_transferred;
    private EditText pref_nbday;
    /**
     * Row holding the day-count field; it is visible only when nb_save_day is non-zero.
     */
    private LinearLayout lldaySave;


    @Override
    protected int getLayoutResId() {
        return R.layout.preferences_fragment;
    }

    public static PreferencesFragment newInstance(int num) {
        Bundle args = new Bundle();
        args.putInt("argsInstance", num);
        PreferencesFragment fragment = new PreferencesFragment();
        fragment.setArguments(args);
        return fragment;
    }


    @Override
    protected void setupViews(View v) {

        lldaySave = (LinearLayout) v.findViewById(R.id.lldaySave);

        controlData = (Spinner) v.findViewById(R.id.control_data);
        transfertMode = (Spinner) v.findViewById(R.id.transfert_mode);
        DisplayMode = (Spinner) v.findViewById(R.id.display_mode);
        pref_remove_if_transferred = (CheckBox) v.findViewById(R.id.pref_remove_if_transferred);
        pref_nbday = (EditText) v.findViewById(R.id.pref_nbday);

        ArrayAdapter<CharSequence> controlData_adapter = ArrayAdapter.createFromResource(getActivity(),
                R.array.control_data, android.R.layout.simple_spinner_item);
        controlData_adapter
                .setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        controlData.setAdapter(controlData_adapter);
        ArrayAdapter<CharSequence> transfert_adapter = ArrayAdapter.createFromResource(getActivity(),
                R.array.automatic_Transfert, android.R.layout.simple_spinner_item);
        transfert_adapter
                .setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        transfertMode.setAdapter(transfert_adapter);

        ArrayAdapter<CharSequence> displayModemode_adapter = ArrayAdapter.createFromResource(getActivity(),
                R.array.display_mode, android.R.layout.simple_spinner_item);
        displayModemode_adapter
                .setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        DisplayMode.setAdapter(displayModemode_adapter);

        // Stored values are passed straight in as spinner positions, so the order of entries in
        // each array resource has to match the stored values.
        controlData.setSelection(Preferences.current_Preferences.getDatabase_save_Mode());
        transfertMode.setSelection(Preferences.current_Preferences.getUpload_Mode());
        DisplayMode.setSelection(Preferences.current_Preferences.getDefault_Display_Mode());

        // 0 stands for delete-after-transfer: the checkbox is ticked and the day row hidden.
        // Example: a stored 15 unticks the box, shows the row and puts 15 in the field. These
        // calls run before the listeners exist, so nothing is saved here.
        if (Preferences.current_Preferences.getNb_save_day() == 0) {
            lldaySave.setVisibility(View.GONE);
            pref_remove_if_transferred.setChecked(true);
        } else {
            pref_remove_if_transferred.setChecked(false);
            lldaySave.setVisibility(View.VISIBLE);
            pref_nbday.setText(Preferences.current_Preferences.getNb_save_day() + "");
        }

        //when user change parameter save data
        controlData.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent,
                                       View view, int position, long id) {
                // Any position above 1 falls through to default and just saves the unchanged value
                // again.
                switch (position) {
                    case 0:
                        Preferences.current_Preferences.setDatabase_save_Mode(Preferences.COMPLETE);
                        break;
                    case 1:
                        Preferences.current_Preferences.setDatabase_save_Mode(Preferences.OVERWRITE);
                        break;
                    default:
                        break;

                }
                savePref();

            }

            public void onNothingSelected(AdapterView<?> arg0) {

            }
        });
        //when user change transfert mode
        transfertMode.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent,
                                       View view, int position, long id) {
                // Manual mode removes the CommunicationJob; both automatic modes, Wi-Fi only and
                // any network, schedule it.
                switch (position) {
                    case 0:
                        Preferences.current_Preferences.setUpload_Mode(Preferences.MANUEL);
                        CommunicationJob.removeJob();
                        break;
                    case 1:
                        Preferences.current_Preferences.setUpload_Mode(Preferences.AUTOMATIC_WIFI_ONLY);
                        CommunicationJob.scheduleJob();
                        break;
                    case 2:
                        Preferences.current_Preferences.setUpload_Mode(Preferences.AUTOMATIC);
                        CommunicationJob.scheduleJob();
                        break;
                    default:
                        break;

                }
                savePref();

            }

            public void onNothingSelected(AdapterView<?> arg0) {

            }
        });
        //when user change display Mode
        DisplayMode.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent,
                                       View view, int position, long id) {
                // There is no default branch: a position above 4 changes nothing but still saves.
                switch (position) {
                    case 0:
                        Preferences.current_Preferences.setDefault_Display_Mode(DisplayFragment.MODE_NO_AGREG);
                        break;
                    case 1:
                        Preferences.current_Preferences.setDefault_Display_Mode(DisplayFragment.MODE_AGREG_PRACTICE_WAY);
                        break;
                    case 2:
                        Preferences.current_Preferences.setDefault_Display_Mode(DisplayFragment.MODE_AGREG_PRACTICE);
                        break;
                    case 3:
                        Preferences.current_Preferences.setDefault_Display_Mode(DisplayFragment.MODE_AGREG_WAY);
                        break;
                    case 4:
                        Preferences.current_Preferences.setDefault_Display_Mode(DisplayFragment.MODE_SENSOR);
                        break;

                }
                savePref();

            }

            public void onNothingSelected(AdapterView<?> arg0) {

            }
        });

        //when user change on delete changed
        pref_remove_if_transferred.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Ticking sets the day count to 0; unticking restores a default of 30 days.
                // Setting the field text also fires the text watcher below, which parses 30,
                // stores it and saves, before the next two lines store and save the same value.
                if (isChecked) {
                    lldaySave.setVisibility(View.GONE);
                    Preferences.current_Preferences.setNb_save_day(0);
                } else {
                    lldaySave.setVisibility(View.VISIBLE);
                    pref_nbday.setText("30");
                    Preferences.current_Preferences.setNb_save_day(30);

                }
                savePref();
            }
        });

        // Restricts typed input to the 1–90 range through the Utils filter; the watcher checks the
        // same range again before storing.
        pref_nbday.setFilters(Utils.getMinMaxFilter(1, 90));
        pref_nbday.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
                try {
                    // Empty or non-numeric text throws here and is ignored, and a number outside
                    // 1–90 is skipped, so the last valid count stays stored. Example: typing 45
                    // stores and saves 45, while clearing the field keeps the previous count.
                    Integer nb = Integer.parseInt(pref_nbday.getText().toString());
                    if (nb > 0 && nb <= 90) {
                        Preferences.current_Preferences.setNb_save_day(nb);
                        savePref();
                    }
                } catch (Exception e) {

                }
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
        });
    }

    /**
     * Writes the whole current_Preferences object; every listener above calls it after its change.
     */
    private void savePref() {
        Preferences.saveCurrent_Preferences(getActivity());
    }



}
