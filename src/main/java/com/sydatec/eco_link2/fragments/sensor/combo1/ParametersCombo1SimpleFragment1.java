/*
 * Lets the user pick the sensor type for one combo1 channel from a spinner, then edit two values
 * on s, a sensitivity and a tempo, through controls that differ for each type. The spinner
 * position, 0 to 9, is stored in shared preferences under a key built from the connected counter's
 * serial number and index. refreshInfo and onResume read it back, enable the matching child layout
 * of the FrameLayout, and let initParams run that type's config method and resync the spinner.
 * Each configX method copies the current s values into its radio group and spinners and attaches
 * listeners. The matching changeX method copies the controls back into s and calls
 * refreshSaveButtonStatus.
 */
package com.sydatec.eco_link2.fragments.sensor.combo1;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;

import com.sydatec.eco_link2.R;
import com.sydatec.eco_link2.fragments.sensor.ParametersFragment;
import com.sydatec.eco_link2.models.Counter;
import com.sydatec.eco_link2.services.BluetoothService;

public class ParametersCombo1SimpleFragment1 extends ParametersFragment {

    private Spinner mSpinner;
    private RadioGroup mRadioGroupPneum;
    private RadioGroup mRadioGroupZeltV16;
    private RadioGroup mRadioGroupZeltV24;
    private RadioGroup mRadioGroupZeltDS;
    private RadioGroup mRadioGroupZeltDSV24;
    private RadioGroup mRadioGroupZeltAUTO;
    private RadioGroup mRadioGroupPyro;
    private NumberPicker nbPickerSensi;
    /**
     * Labels for the sensitivity picker. Picker index i shows valSensi[i] and stands for the value
     * i - 2, so index 0 is -2 and index 4 is 2. setSensibility and changeAdvanced both depend on
     * this fixed offset of 2.
     */
    private final String[] valSensi = {"-2", "-1", "0", "1", "2"};
    private NumberPicker nbPickerTempo;
    /**
     * Labels for the tempo picker. Picker index i stands for i - 10, giving 16 positions from -10
     * to 5. setTempo and changeAdvanced use the offset of 10, so the array must stay contiguous
     * and start at -10.
     */
    private final String[] valTempo = {"-10", "-9", "-8", "-7", "-6", "-5", "-4", "-3", "-2", "-1", "0", "1", "2", "3", "4", "5"};
    /**
     * Index of the chosen sensor type in the sensor spinner, and the value saved to preferences.
     * It is -1 until a selection is made or a saved one is read. initParams checks for -1 before
     * it pushes the value back into the spinner.
     */
    private int positionSensor = -1;
    private Spinner mTempoPneum;
    private Spinner mVitesseMaxPneum;
    private CheckBox mPassageSimultaneZeltAuto;
    private Spinner mTempoZeltV16;
    private Spinner mTempoZeltV24;
    private Spinner mTempoZeltDS;
    private Spinner mTempoZeltDSV24;
    private Spinner mTempoZeltAUTO;

    /**
     * The page number goes into the arguments under "argsInstance". index is set through setIndex
     * and is also part of the preference key that stores the sensor type.
     */
    public static ParametersCombo1SimpleFragment1 newInstance(int page, int index) {

        Bundle args = new Bundle();
        args.putInt("argsInstance", page);

        ParametersCombo1SimpleFragment1 fragment = new ParametersCombo1SimpleFragment1();
        fragment.setArguments(args);
        fragment.setIndex(index);

        return fragment;
    }

    /**
     * FrameLayout that holds one child layout per sensor type. setupViews assigns it, and
     * disableAllLayout and the spinner listener look up the per-type layouts inside it.
     */
    private FrameLayout fl = null;

    @Override
    protected void setupViews(View view) {
        super.setupViews(view);

        fl = view.findViewById(R.id.param_combo1_simple_framelayout);
        mSpinner = view.findViewById(R.id.spinnerParamSimpleCombo1);

        mRadioGroupPyro = view.findViewById(R.id.radio_group_param_simple_pyro);

        mRadioGroupZeltV16 = view.findViewById(R.id.radio_group_param_zeltV16);
        mRadioGroupZeltV24 = view.findViewById(R.id.radio_group_param_zeltV24);
        mRadioGroupZeltDS = view.findViewById(R.id.radio_group_param_zeltDS);
        mRadioGroupZeltDSV24 = view.findViewById(R.id.radio_group_param_zeltDSV24);
        mRadioGroupZeltAUTO = view.findViewById(R.id.radio_group_param_zeltAuto);

        mRadioGroupPneum = view.findViewById(R.id.radio_group_param_PNEUM);
        mPassageSimultaneZeltAuto = view.findViewById(R.id.checkBox_passage_Simultanes_toleres);
        mTempoZeltAUTO = view.findViewById(R.id.spinnerTempoZeltAUTO);

        nbPickerSensi = view.findViewById(R.id.NbPickerSensi);
        nbPickerTempo = view.findViewById(R.id.NbPickerTempo);

        mTempoPneum = view.findViewById(R.id.spinnerTempoZeltPNEUM);
        mVitesseMaxPneum = view.findViewById(R.id.spinnerVitesseMaxPNEUM);

        mTempoZeltV16 = view.findViewById(R.id.spinnerTempoZelt16);
        mTempoZeltV24 = view.findViewById(R.id.spinnerTempoZelt24);
        mTempoZeltDS = view.findViewById(R.id.spinnerTempoZeltDS);
        mTempoZeltDSV24 = view.findViewById(R.id.spinnerTempoZeltDSV24);

        // The order of this string array must match the case numbers 0 to 9 used in the spinner
        // listener, refreshInfo and initParams. The position is stored as is, and each number
        // picks both a layout and a config method.
        String[] sensorArray = getResources().getStringArray(R.array.sensors_C1_strings);

        ArrayAdapter<String> adapter = new ArrayAdapter<>(getActivity(),
                android.R.layout.simple_spinner_item, sensorArray);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mSpinner.setAdapter(adapter);
        // When the user picks a sensor type, the listener saves it, chooses that type's child
        // layout and config method, then enables and raises that layout.
        mSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // Selections that arrive before init_finish is true are ignored. This includes a
                // callback caused by the spinner getting its adapter or by setSelection during
                // setup, so neither the saved preference nor the layouts change in that case.
                if (init_finish) {
                    info_config.setVisibility(View.GONE);
                    positionSensor = i;
                    // The new position is persisted before the layout switch. A later refreshInfo,
                    // for example on resume, therefore shows the same type. If no counter is
                    // connected, the save does nothing.
                    savePreferenceCombo1();
                    View newLayout = null;
                    // Position 0 and position 1 only show a layout, with no config method.
                    // Positions 2 to 9 also copy the current s values into that type's controls. A
                    // position with no case leaves newLayout null, so nothing is changed.
                    switch (positionSensor) {
                        case 0:
                            newLayout = fl.findViewById(R.id.layoutParamSimpleIndefini);
                            break;
                        case 1:
                            newLayout = fl.findViewById(R.id.layoutParamSimpleDalle);
                            break;
                        case 2:
                            newLayout = fl.findViewById(R.id.layoutParamSimplePyro);
                            configpyro(getView());
                            break;
                        case 3:
                            newLayout = fl.findViewById(R.id.layoutParamSimpleZeltSSV16);
                            configZeltV16(getView());
                            break;
                        case 4:
                            newLayout = fl.findViewById(R.id.layoutParamSimpleZeltSSV24);
                            configZeltV24(getView());
                            break;
                        case 5:
                            newLayout = fl.findViewById(R.id.layoutParamSimpleZeltDS);
                            configZeltDS(getView());
                            break;
                        case 6:
                            newLayout = fl.findViewById(R.id.layoutParamSimpleZeltDSV24);
                            configZeltDSV24(getView());
                            break;
                        case 7:
                            newLayout = fl.findViewById(R.id.layoutParamSimpleZeltVL);
                            configZeltAuto(getView());
                            break;
                        case 8:
                            newLayout = fl.findViewById(R.id.layoutParamSimplePneu);
                            configTubePneum(getView());
                            break;
                        case 9:
                            newLayout = fl.findViewById(R.id.LayoutParamAdvanced);
                            configAdvanced(getView());
                            break;
                    }
                    if (newLayout != null) {
                        // As in refreshInfo, every layout is disabled and only the new one enabled.
                        // Bringing it to the front makes it the visible child of the FrameLayout,
                        // and requestLayout and invalidate make the new child order take effect.
                        disableAllLayout(fl);
                        ActiveLayout((LinearLayout) newLayout);
                        fl.bringChildToFront(newLayout);
                        fl.requestLayout();
                        fl.invalidate();
                    }
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });
    }

    /**
     * Writes positionSensor as a decimal string. It returns early without saving when
     * BluetoothService has no counter, because the key needs the counter's serial number.
     */
    public void savePreferenceCombo1() {
        // get counter info
        Counter counter = BluetoothService.getInstance().getCounter();
        if (counter == null) {
            return;
        }
        SharedPreferences sharedPref =this.getActivity().getSharedPreferences("com.sydatec.eco_link2", Context.MODE_PRIVATE);
        // The key is "SENSOR_C1_" + serial + "_" + index, so each counter and each index keeps its
        // own choice. For example, serial 123 with index 1 gives SENSOR_C1_123_1. apply writes
        // asynchronously.
        sharedPref.edit().putString("SENSOR_C1_" + counter.getSerialNumber() + "_" + index, "" + positionSensor)
                .apply();
    }

    /**
     * Returns the stored sensor position, or null in two cases: when no counter is connected, or
     * when nothing has been saved yet for this counter and index. refreshInfo treats null as the
     * undefined layout.
     */
    public Integer getPreferenceCombo1() {
        Integer result = null;

        // get counter info
        Counter counter = BluetoothService.getInstance().getCounter();
        if (counter == null) {
            return result;
        }

        SharedPreferences sharedPref =this.getActivity().getSharedPreferences("com.sydatec.eco_link2", Context.MODE_PRIVATE);
        String choice = sharedPref.getString("SENSOR_C1_" + counter.getSerialNumber() + "_" + index, null);
        if (choice != null) {
            // The stored text is always written by savePreferenceCombo1 as "" + int, so parseInt
            // reads back the same number, for example "8" gives 8.
            result = Integer.parseInt(choice);
        }
        return result;
    }

    @Override
    public void onResume() {
        // refreshInfo runs before super.onResume, so the layouts and controls are rebuilt from the
        // saved choice each time the fragment resumes.
        refreshInfo();
        super.onResume();
    }

    @Override
    protected void refreshInfo() {
        super.refreshInfo();

        // The tube info panel starts hidden. configTubePneum can show it again when position 8 is
        // restored.
        info_config.setVisibility(View.GONE);

        // All type layouts are disabled first, so only the layout enabled below takes input.
        // Unlike the spinner listener, this path does not bring a child to the front.
        disableAllLayout(fl);
        Integer prefPosition = getPreferenceCombo1();
        if (prefPosition != null) {
            positionSensor = prefPosition;
            View newLayout = null;
            switch (positionSensor) {
                case 0:
                    newLayout = getView().findViewById(R.id.layoutParamSimpleIndefini);
                    break;
                case 1:
                    newLayout = getView().findViewById(R.id.layoutParamSimpleDalle);
                    break;
                case 2:
                    newLayout = getView().findViewById(R.id.layoutParamSimplePyro);
                    configpyro(getView());
                    break;
                case 3:
                    newLayout = getView().findViewById(R.id.layoutParamSimpleZeltSSV16);
                    configZeltV16(getView());
                    break;
                case 4:
                    newLayout = getView().findViewById(R.id.layoutParamSimpleZeltSSV24);
                    configZeltV24(getView());
                    break;
                case 5:
                    newLayout = getView().findViewById(R.id.layoutParamSimpleZeltDS);
                    configZeltDS(getView());
                    break;
                case 6:
                    newLayout = getView().findViewById(R.id.layoutParamSimpleZeltDSV24);
                    configZeltDSV24(getView());
                    break;
                case 7:
                    newLayout = getView().findViewById(R.id.layoutParamSimpleZeltVL);
                    configZeltAuto(getView());
                    break;
                case 8:
                    newLayout = getView().findViewById(R.id.layoutParamSimplePneu);
                    configTubePneum(getView());
                    break;
                case 9:
                    newLayout = getView().findViewById(R.id.LayoutParamAdvanced);
                    configAdvanced(getView());
                    break;
                // A stored position outside 0 to 9 falls back to the undefined layout.
                // positionSensor still keeps the out-of-range value, and initParams later passes
                // it to the spinner.
                default:
                    newLayout = getView().findViewById(R.id.layoutParamSimpleIndefini);
                    break;
            }
            ActiveLayout((LinearLayout) newLayout);
        } else {
            // No saved choice, meaning no counter or no stored key, enables only the undefined
            // layout. positionSensor keeps its previous value.
            ActiveLayout((LinearLayout) getView().findViewById(R.id.layoutParamSimpleIndefini));
        }

        // initParams runs the type's config method again and selects the spinner item. If
        // init_finish is already true, that selection can reach the spinner listener.
        initParams();
    }

    /**
     * Copies the s values into the controls for the current positionSensor, then moves the sensor
     * spinner to the same position. Positions 0 and 1 have no controls to fill.
     */
    private void initParams() {
        switch (positionSensor) {
            case 0:
                break;
            case 1:
                break;
            case 2:
                configpyro(getView());
                break;
            case 3:
                configZeltV16(getView());
                break;
            case 4:
                configZeltV24(getView());
                break;
            case 5:
                configZeltDS(getView());
                break;
            case 6:
                configZeltDSV24(getView());
                break;
            case 7:
                configZeltAuto(getView());
                break;
            case 8:
                configTubePneum(getView());
                break;
            case 9:
                configAdvanced(getView());
                break;
        }
        // With -1 no type has been chosen or restored, so the spinner keeps whatever it currently
        // shows.
        if (positionSensor != -1) {
            mSpinner.setSelection(positionSensor);
        }
    }

    /**
     * Disables the controls of all ten per-type layouts inside fl. Every id used in the switch
     * statements appears here, so a layout enabled earlier cannot stay active after a switch.
     */
    private void disableAllLayout(FrameLayout fl) {
        disableEnableControls(false, fl.findViewById(R.id.layoutParamSimpleIndefini));
        disableEnableControls(false, fl.findViewById(R.id.layoutParamSimpleDalle));
        disableEnableControls(false, fl.findViewById(R.id.layoutParamSimplePyro));
        disableEnableControls(false, fl.findViewById(R.id.layoutParamSimpleZeltSSV16));
        disableEnableControls(false, fl.findViewById(R.id.layoutParamSimpleZeltSSV24));
        disableEnableControls(false, fl.findViewById(R.id.layoutParamSimpleZeltDS));
        disableEnableControls(false, fl.findViewById(R.id.layoutParamSimpleZeltDSV24));
        disableEnableControls(false, fl.findViewById(R.id.layoutParamSimpleZeltVL));
        disableEnableControls(false, fl.findViewById(R.id.layoutParamSimplePneu));
        disableEnableControls(false, fl.findViewById(R.id.LayoutParamAdvanced));
    }

    /**
     * Enables every descendant of the given layout through disableEnableControls. Only the
     * children change, not the layout itself.
     */
    private void ActiveLayout(LinearLayout layout) {
        disableEnableControls(true, layout);
    }

    /**
     * Walks the whole subtree of vg depth first and sets enabled and clickable on every
     * descendant. Nested groups are handled by the recursive call before the group itself is set.
     * vg itself is never changed.
     */
    private void disableEnableControls(boolean enable, ViewGroup vg) {
        for (int i = 0; i < vg.getChildCount(); i++) {
            View child = vg.getChildAt(i);
            if (child instanceof ViewGroup) {
                disableEnableControls(enable, (ViewGroup) child);
                child.setEnabled(enable);
                child.setClickable(enable);
            } else {
                child.setEnabled(enable);
                child.setClickable(enable);
            }
        }
    }

    /*
     * Type : Avancé
     */

    private void configAdvanced(View view) {

        // init sensi
        nbPickerSensi.setMinValue(0);
        // Picker values run from 0 to length - 1, which are indices into valSensi. Wrapping is
        // off, so the ends do not loop. Blocking descendant focus stops the text field inside the
        // picker from taking keyboard input, so only the listed values can be chosen.
        nbPickerSensi.setMaxValue(valSensi.length - 1);
        nbPickerSensi.setWrapSelectorWheel(false);
        nbPickerSensi.setDisplayedValues(valSensi);
        nbPickerSensi.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
        // Sets the picker from the current sensitivity. For example, -1 gives index 1, shown as
        // "-1".
        setSensibility(s.getmSensibilite());

        // init tempo
        nbPickerTempo.setMinValue(0);
        nbPickerTempo.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
        nbPickerTempo.setMaxValue(valTempo.length - 1);
        nbPickerTempo.setWrapSelectorWheel(false);
        nbPickerTempo.setDisplayedValues(valTempo);
        // Sets the tempo picker from s. For example, a tempo of -3 gives index 7, which valTempo
        // shows as "-3".
        setTempo(s.getmTempo());

        // Either picker changing writes both values back, because changeAdvanced always reads both
        // pickers.
        nbPickerSensi.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker numberPicker, int i, int i1) {
                changeAdvanced();
            }
        });

        nbPickerTempo.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker numberPicker, int i, int i1) {
                changeAdvanced();
            }
        });
    }

    /**
     * Turns picker indices back into signed values. For example, tempo index 12 becomes 2 and
     * sensitivity index 3 becomes 1. The result is written into s and the save button state is
     * refreshed.
     */
    private void changeAdvanced() {
        s.setmTempo(nbPickerTempo.getValue() - 10);
        s.setmSensibilite(nbPickerSensi.getValue() - 2);
        refreshSaveButtonStatus();
    }

    /*
     * Type : Automatique
     */

    private void configZeltAuto(View view) {
        // Four delays whose spinner position p goes with tempo p - 2 when the checkbox is cleared,
        // or p + 2 when it is checked. The tempo therefore encodes both the delay and the
        // checkbox.
        String[] spinnerArray = {
                "2000 ms",
                "1400 ms",
                "800 ms",
                "500 ms"
        };

        ArrayAdapter<String> adapter = new ArrayAdapter<>(getActivity(),
                android.R.layout.simple_spinner_item, spinnerArray);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mTempoZeltAUTO.setAdapter(adapter);

        // Only sensitivity -2 and sensitivity 0 have their own radio buttons. Every other value
        // shows the "autre" button.
        switch (s.getmSensibilite()) {
            case -2:
                ((RadioButton) view.findViewById(R.id.rb_param_zeltAuto_Sensibilite_voiture)).setChecked(true);
                break;
            case 0:
                ((RadioButton) view.findViewById(R.id.rb_param_zeltAuto_Sensibilite_forte)).setChecked(true);
                break;
            default:
                ((RadioButton) view.findViewById(R.id.rb_param_zeltAuto_autre)).setChecked(true);
                break;
        }
        // Reverses the encoding in changeZeltAuto. Tempo -2 to 1 selects positions 0 to 3 with the
        // box cleared, and tempo 2 to 5 selects positions 0 to 3 with the box checked. For
        // example, a tempo of 3 selects "1400 ms" and checks the box.
        switch (s.getmTempo()) {
            case -2:
                mTempoZeltAUTO.setSelection(0);
                mPassageSimultaneZeltAuto.setChecked(false);
                break;
            case -1:
                mTempoZeltAUTO.setSelection(1);
                mPassageSimultaneZeltAuto.setChecked(false);
                break;
            case 0:
                mTempoZeltAUTO.setSelection(2);
                mPassageSimultaneZeltAuto.setChecked(false);
                break;
            case 1:
                mTempoZeltAUTO.setSelection(3);
                mPassageSimultaneZeltAuto.setChecked(false);
                break;
            case 2:
                mTempoZeltAUTO.setSelection(0);
                mPassageSimultaneZeltAuto.setChecked(true);
                break;
            case 3:
                mTempoZeltAUTO.setSelection(1);
                mPassageSimultaneZeltAuto.setChecked(true);
                break;
            case 4:
                mTempoZeltAUTO.setSelection(2);
                mPassageSimultaneZeltAuto.setChecked(true);
                break;
            case 5:
                mTempoZeltAUTO.setSelection(3);
                mPassageSimultaneZeltAuto.setChecked(true);
                break;
            // A tempo outside -2 to 5 has no spinner and checkbox pair. The "autre" radio button
            // is checked instead, and the spinner keeps its default position.
            default:
                ((RadioButton) view.findViewById(R.id.rb_param_zeltAuto_autre)).setChecked(true);
                break;
        }
        // The radio listener is attached after the initial setChecked calls, so on the first call
        // those programmatic checks do not reach changeZeltAuto.
        mRadioGroupZeltAUTO.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int i) {
                changeZeltAuto();
            }
        });
        mTempoZeltAUTO.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            // A Spinner reports a selection once after its adapter and selection are set. The
            // first callback is skipped so that filling the controls does not count as a user
            // change. Because a fresh listener is created on each config call, the flag starts
            // over each time.
            boolean first = true;

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (!first) {
                    changeZeltAuto();
                }
                first = false;
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        mPassageSimultaneZeltAuto.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                changeZeltAuto();
            }
        });
    }

    /**
     * Encodes the delay and the simultaneous-passage checkbox into one tempo. For example,
     * position 1 with the box checked gives 3, and with the box cleared gives -1.
     */
    private void changeZeltAuto() {
        if (mPassageSimultaneZeltAuto.isChecked()) {
            s.setmTempo(mTempoZeltAUTO.getSelectedItemPosition() + 2);
        } else {
            s.setmTempo(mTempoZeltAUTO.getSelectedItemPosition() - 2);
        }
        // With the "autre" button, or no button checked, the sensitivity in s is left as it was.
        // Only the tempo changes.
        switch (mRadioGroupZeltAUTO.getCheckedRadioButtonId()) {
            case R.id.rb_param_zeltAuto_Sensibilite_voiture:
                s.setmSensibilite(-2);
                break;
            case R.id.rb_param_zeltAuto_Sensibilite_forte:
                s.setmSensibilite(0);
                break;
            default:
                break;
        }
        refreshSaveButtonStatus();
    }


    /*
     * Type : PNeumatique
     */

    private void configTubePneum(View view) {

        // info text visible by default
        info_config.setVisibility(View.VISIBLE);

        // config tempo
        String[] spinnerArray1 = {
                "700 ms",
                "400 ms"
        };

        // The tempo spinner has two positions, 0 and 1. They form the low bit of the tempo
        // encoding used by changeTube.
        ArrayAdapter<String> adapter1 = new ArrayAdapter<>(getActivity(),
                android.R.layout.simple_spinner_item, spinnerArray1);
        adapter1.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mTempoPneum.setAdapter(adapter1);

        // config vitesse max
        String[] spinnerArray2 = {
                "43 Km/h",
                "36 Km/h",
                "31 Km/h",
                "27 Km/h",
                "24 Km/h",
                "22 Km/h",
                "20 Km/h",
                "18 Km/h"
        };

        // The eight speed positions 0 to 7 form the upper part of the encoding. Tempo equals 2 *
        // speed + tempo position - 10, which covers -10 to 5.
        ArrayAdapter<String> adapter2 = new ArrayAdapter<>(getActivity(),
                android.R.layout.simple_spinner_item, spinnerArray2);
        adapter2.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mVitesseMaxPneum.setAdapter(adapter2);

        // init tempo et vitesse max selon pref
        switch (s.getmTempo()) {
            // Each tempo value splits back into the two spinner positions. For example, -3 is 2*3
            // + 1 - 10, so it selects tempo 1 and speed 3. A tempo outside -10 to 5 leaves both
            // spinners at their default positions.
            case -10:
                mTempoPneum.setSelection(0);
                mVitesseMaxPneum.setSelection(0);
                break;
            case -9:
                mTempoPneum.setSelection(1);
                mVitesseMaxPneum.setSelection(0);
                break;
            case -8:
                mTempoPneum.setSelection(0);
                mVitesseMaxPneum.setSelection(1);
                break;
            case -7:
                mTempoPneum.setSelection(1);
                mVitesseMaxPneum.setSelection(1);
                break;
            case -6:
                mTempoPneum.setSelection(0);
                mVitesseMaxPneum.setSelection(2);
                break;
            case -5:
                mTempoPneum.setSelection(1);
                mVitesseMaxPneum.setSelection(2);
                break;
            case -4:
                mTempoPneum.setSelection(0);
                mVitesseMaxPneum.setSelection(3);
                break;
            case -3:
                mTempoPneum.setSelection(1);
                mVitesseMaxPneum.setSelection(3);
                break;
            case -2:
                mTempoPneum.setSelection(0);
                mVitesseMaxPneum.setSelection(4);
                break;
            case -1:
                mTempoPneum.setSelection(1);
                mVitesseMaxPneum.setSelection(4);
                break;
            case 0:
                mTempoPneum.setSelection(0);
                mVitesseMaxPneum.setSelection(5);
                break;
            case 1:
                mTempoPneum.setSelection(1);
                mVitesseMaxPneum.setSelection(5);
                break;
            case 2:
                mTempoPneum.setSelection(0);
                mVitesseMaxPneum.setSelection(6);
                break;
            case 3:
                mTempoPneum.setSelection(1);
                mVitesseMaxPneum.setSelection(6);
                break;
            case 4:
                mTempoPneum.setSelection(0);
                mVitesseMaxPneum.setSelection(7);
                break;
            case 5:
                mTempoPneum.setSelection(1);
                mVitesseMaxPneum.setSelection(7);
                break;
        }

        // Each sensitivity from -2 to 2 has its own radio button. Any other value checks none of
        // them, so info_tube at the end hides the info panel.
        switch (s.getmSensibilite()) {
            case -2:
                ((RadioButton) view.findViewById(R.id.rb_param_PNEUM_roadway_high_vehicle)).setChecked(true);
                break;
            case -1:
                ((RadioButton) view.findViewById(R.id.rb_param_PNEUM_roadway)).setChecked(true);
                break;
            case 0:
                ((RadioButton) view.findViewById(R.id.rb_param_PNEUM_multi_use_path)).setChecked(true);
                break;
            case 1:
                ((RadioButton) view.findViewById(R.id.rb_param_PNEUM_bikeway)).setChecked(true);
                break;
            case 2:
                ((RadioButton) view.findViewById(R.id.rb_param_PNEUM_bikeway_high_traffic)).setChecked(true);
                break;

        }

        // The speed spinner and the tempo spinner each skip their first callback, which comes from
        // setting up the adapter or selection. Only user changes re-encode the tempo.
        mVitesseMaxPneum.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            boolean first = true;

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (!first) {
                    changeTube();
                }
                first = false;
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        mTempoPneum.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            boolean first = true;

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (!first) {
                    changeTube();
                }
                first = false;
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        // Any radio change re-encodes both values and updates the info panel through changeTube.
        mRadioGroupPneum.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int i) {
                changeTube();
            }
        });
        // Fills the info panel from the radio button checked above. If no button is checked, the
        // id is -1 and the panel is hidden again.
        info_tube(mRadioGroupPneum.getCheckedRadioButtonId());
    }

    /**
     * Reads both spinners and the radio group back into s, updates the info panel for the chosen
     * profile, then refreshes the save button.
     */
    private void changeTube() {
        // For example, speed position 4 ("24 Km/h") and tempo position 0 ("700 ms") give 2*4 + 0 -
        // 10 = -2.
        s.setmTempo(2 * mVitesseMaxPneum.getSelectedItemPosition() + mTempoPneum.getSelectedItemPosition() - 10);
        switch (mRadioGroupPneum.getCheckedRadioButtonId()) {
            case R.id.rb_param_PNEUM_roadway_high_vehicle:
                s.setmSensibilite(-2);
                break;
            case R.id.rb_param_PNEUM_roadway:
                s.setmSensibilite(-1);
                break;
            case R.id.rb_param_PNEUM_multi_use_path:
                s.setmSensibilite(0);
                break;
            case R.id.rb_param_PNEUM_bikeway:
                s.setmSensibilite(1);
                break;
            case R.id.rb_param_PNEUM_bikeway_high_traffic:
                s.setmSensibilite(2);
                break;
        }
        info_tube(mRadioGroupPneum.getCheckedRadioButtonId());
        refreshSaveButtonStatus();
    }

    /**
     * Shows the name, suitable and unsuitable descriptions and the image for the given tube radio
     * button id, then makes the panel visible. These views are used here but not declared in this
     * class.
     */
    private void info_tube(int id) {
        switch (id) {
            case R.id.rb_param_PNEUM_roadway_high_vehicle:
                config_name.setText(R.string.tube_config_roadway_high_vehicle);
                suitable_desc.setText(R.string.tube_config_suitable_roadway_high_vehicle);
                not_suitable_desc.setText(R.string.tube_config_notsuitable_roadway_high_vehicle);
                imageConfig.setImageResource(R.drawable.sensor_tubes_0103bis);
                info_config.setVisibility(View.VISIBLE);
                break;
            case R.id.rb_param_PNEUM_roadway:
                config_name.setText(R.string.tube_config_roadway);
                suitable_desc.setText(R.string.tube_config_suitable_roadway);
                not_suitable_desc.setText(R.string.tube_config_notsuitable_roadway);
                imageConfig.setImageResource(R.drawable.sensor_tubes_0103);
                info_config.setVisibility(View.VISIBLE);
                break;
            case R.id.rb_param_PNEUM_multi_use_path:
                config_name.setText(R.string.tube_config_multi_use_path);
                suitable_desc.setText(R.string.tube_config_suitable_multi_use_path);
                not_suitable_desc.setText(R.string.tube_config_notsuitable_multi_use_path);
                imageConfig.setImageResource(R.drawable.sensor_tubes_0123);
                info_config.setVisibility(View.VISIBLE);
                break;
            case R.id.rb_param_PNEUM_bikeway:
                config_name.setText(R.string.tube_config_bikeway);
                suitable_desc.setText(R.string.tube_config_suitable_bikeway);
                not_suitable_desc.setText(R.string.tube_config_notsuitable_bikeway);
                imageConfig.setImageResource(R.drawable.sensor_tubes_0101);
                info_config.setVisibility(View.VISIBLE);
                break;
            case R.id.rb_param_PNEUM_bikeway_high_traffic:
                config_name.setText(R.string.tube_config_bikeway_high_traffic);
                suitable_desc.setText(R.string.tube_config_suitable_bikeway_high_traffic);
                not_suitable_desc.setText(R.string.tube_config_notsuitable_bikeway_high_traffic);
                imageConfig.setImageResource(R.drawable.sensor_tubes_0111);
                info_config.setVisibility(View.VISIBLE);
                break;
            // Any id that is not one of the five tube buttons, including -1 for no selection,
            // hides the panel.
            default:
                info_config.setVisibility(View.GONE);
                break;

        }
    }


    /*
     * Type : Pyro
     */

    private void configpyro(View view) {
        // A preset is recognised only by its exact (sensitivity, tempo) pair: (-2,0), (-1,0),
        // (0,-8) or (2,0). Any other pair, for example (0,0), shows the "autre" button.
        switch (s.getmSensibilite()) {
            case -2:
                if (s.getmTempo() == 0) {
                    ((RadioButton) view.findViewById(R.id.rb_param_pyro_tres_court)).setChecked(true);
                } else {
                    ((RadioButton) view.findViewById(R.id.rb_param_pyro_autre)).setChecked(true);
                }
                break;
            case -1:
                if (s.getmTempo() == 0) {
                    ((RadioButton) view.findViewById(R.id.rb_param_pyro_court)).setChecked(true);
                } else {
                    ((RadioButton) view.findViewById(R.id.rb_param_pyro_autre)).setChecked(true);
                }
                break;
            case 0:
                if (s.getmTempo() == -8) {
                    ((RadioButton) view.findViewById(R.id.rb_param_pyro_moyen)).setChecked(true);
                } else {
                    ((RadioButton) view.findViewById(R.id.rb_param_pyro_autre)).setChecked(true);
                }
                break;
            case 2:
                if (s.getmTempo() == 0) {
                    ((RadioButton) view.findViewById(R.id.rb_param_pyro_foule)).setChecked(true);
                } else {
                    ((RadioButton) view.findViewById(R.id.rb_param_pyro_autre)).setChecked(true);
                }
                break;
            // This case covers sensitivity 1 and any value outside -2 to 2, whatever the tempo.
            default:
                ((RadioButton) view.findViewById(R.id.rb_param_pyro_autre)).setChecked(true);
                break;
        }

        // As in the other types, the listener is attached after the initial check. On the first
        // call, filling the group therefore does not write back into s.
        mRadioGroupPyro.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int i) {
                changePyro();
            }
        });

    }

    /**
     * Each button writes a fixed pair of values. "autre" writes sensitivity 1 with tempo 0, which
     * configpyro later reads back as "autre" because (1,0) matches no preset.
     */
    private void changePyro() {
        switch (mRadioGroupPyro.getCheckedRadioButtonId()) {
            case R.id.rb_param_pyro_autre:
                s.setmSensibilite(1);
                s.setmTempo(0);
                break;
            case R.id.rb_param_pyro_foule:
                s.setmSensibilite(2);
                s.setmTempo(0);
                break;
            case R.id.rb_param_pyro_moyen:
                s.setmSensibilite(0);
                s.setmTempo(-8);
                break;
            case R.id.rb_param_pyro_court:
                s.setmSensibilite(-1);
                s.setmTempo(0);
                break;
            case R.id.rb_param_pyro_tres_court:
                s.setmSensibilite(-2);
                s.setmTempo(0);
                break;
        }
        refreshSaveButtonStatus();
    }

    /*
     * Type : ZELT Simple Simple V16
     */

    private void configZeltV16(View view) {
        Log.d("DEBUG ZELT V16", "CONFIG");
        // The four delays map to tempo -2 to 1 through position - 2. The same table and offset are
        // used in the V24, DS and DSV24 types.
        String[] spinnerArray1 = {
                "1600 ms",
                "800 ms",
                "500 ms",
                "200 ms"
        };

        ArrayAdapter<String> adapter1 = new ArrayAdapter<>(getActivity(),
                android.R.layout.simple_spinner_item, spinnerArray1);
        adapter1.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mTempoZeltV16.setAdapter(adapter1);

        // A tempo outside -2 to 1 matches no case, and the spinner keeps its default first
        // position.
        switch (s.getmTempo()) {
            case -2:
                mTempoZeltV16.setSelection(0);
                break;
            case -1:
                mTempoZeltV16.setSelection(1);
                break;
            case 0:
                mTempoZeltV16.setSelection(2);
                break;
            case 1:
                mTempoZeltV16.setSelection(3);
                break;
        }

        // Sensitivity -1, 2 or any other unlisted value shows the "autre" button.
        switch (s.getmSensibilite()) {
            case -2:
                ((RadioButton) view.findViewById(R.id.rb_param_zelt16_selectivite_totale)).setChecked(true);
                break;
            case 0:
                ((RadioButton) view.findViewById(R.id.rb_param_zelt16_voie_cyclable)).setChecked(true);
                break;
            case 1:
                ((RadioButton) view.findViewById(R.id.rb_param_zelt16_selectivite_laterale)).setChecked(true);
                break;
            default:
                ((RadioButton) view.findViewById(R.id.rb_param_zelt16_autre)).setChecked(true);
                break;
        }
        mRadioGroupZeltV16.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int i) {
                changeZeltV16();
            }
        });
        mTempoZeltV16.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            boolean first = true;

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (!first) {
                    changeZeltV16();
                }
                first = false;
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
    }

    private void changeZeltV16() {
        // For example, spinner position 3 ("200 ms") gives tempo 1.
        s.setmTempo(mTempoZeltV16.getSelectedItemPosition() - 2);

        // The "autre" button and the lateral selectivity button both write sensitivity 1. With no
        // button checked, the sensitivity is left unchanged.
        switch (mRadioGroupZeltV16.getCheckedRadioButtonId()) {
            case R.id.rb_param_zelt16_selectivite_totale:
                s.setmSensibilite(-2);
                break;
            case R.id.rb_param_zelt16_selectivite_laterale:
                s.setmSensibilite(1);
                break;
            case R.id.rb_param_zelt16_voie_cyclable:
                s.setmSensibilite(0);
                break;
            case R.id.rb_param_zelt16_autre:
                s.setmSensibilite(1);
                break;
        }
        refreshSaveButtonStatus();
    }

    /*
     * Type : ZELT Simple Simple V24
     */

    private void configZeltV24(View view) {

        // Same delay table as the V16 type. Tempo is position - 2, from -2 to 1.
        String[] spinnerArray1 = {
                "1600 ms",
                "800 ms",
                "500 ms",
                "200 ms"
        };

        ArrayAdapter<String> adapter1 = new ArrayAdapter<>(getActivity(),
                android.R.layout.simple_spinner_item, spinnerArray1);
        adapter1.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mTempoZeltV24.setAdapter(adapter1);

        // Tempo -2, -1, 0 and 1 select positions 0 to 3. Any other tempo leaves the spinner
        // unchanged.
        switch (s.getmTempo()) {
            case -2:
                mTempoZeltV24.setSelection(0);
                break;
            case -1:
                mTempoZeltV24.setSelection(1);
                break;
            case 0:
                mTempoZeltV24.setSelection(2);
                break;
            case 1:
                mTempoZeltV24.setSelection(3);
                break;
        }

        // Sensitivity -2 to 1 each have a button. 2 and any other value show "autre".
        switch (s.getmSensibilite()) {
            case -2:
                ((RadioButton) view.findViewById(R.id.rb_param_zelt24_selectivite_totale)).setChecked(true);
                break;
            case -1:
                ((RadioButton) view.findViewById(R.id.rb_param_zelt24_selectivite_laterale)).setChecked(true);
                break;
            case 0:
                ((RadioButton) view.findViewById(R.id.rb_param_zelt24_voie_cyclable)).setChecked(true);
                break;
            case 1:
                ((RadioButton) view.findViewById(R.id.rb_param_zelt24_voie_cyclable_a_fort_trafic)).setChecked(true);
                break;
            default:
                ((RadioButton) view.findViewById(R.id.rb_param_zelt24_autre)).setChecked(true);
                break;
        }
        mRadioGroupZeltV24.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int i) {
                changeZeltV24();
            }
        });
        mTempoZeltV24.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            boolean first = true;

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (!first) {
                    changeZeltV24();
                }
                first = false;
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
    }

    /**
     * Tempo comes from position - 2. Each button writes a distinct sensitivity from -2 to 2, with
     * "autre" writing 2.
     */
    private void changeZeltV24() {
        s.setmTempo(mTempoZeltV24.getSelectedItemPosition() - 2);
        switch (mRadioGroupZeltV24.getCheckedRadioButtonId()) {
            case R.id.rb_param_zelt24_selectivite_totale:
                s.setmSensibilite(-2);
                break;
            case R.id.rb_param_zelt24_selectivite_laterale:
                s.setmSensibilite(-1);
                break;
            case R.id.rb_param_zelt24_voie_cyclable:
                s.setmSensibilite(0);
                break;
            case R.id.rb_param_zelt24_voie_cyclable_a_fort_trafic:
                s.setmSensibilite(1);
                break;
            case R.id.rb_param_zelt24_autre:
                s.setmSensibilite(2);
                break;
        }
        refreshSaveButtonStatus();
    }

    /*
     * Type : Zelt DS
     */

    private void configZeltDS(View view) {

        // Same delay table and offset as the V16 type: "1600 ms" is tempo -2 and "200 ms" is tempo
        // 1.
        String[] spinnerArray1 = {
                "1600 ms",
                "800 ms",
                "500 ms",
                "200 ms"
        };

        ArrayAdapter<String> adapter1 = new ArrayAdapter<>(getActivity(),
                android.R.layout.simple_spinner_item, spinnerArray1);
        adapter1.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mTempoZeltDS.setAdapter(adapter1);

        // Tempo values outside -2 to 1 leave the spinner at its default position.
        switch (s.getmTempo()) {
            case -2:
                mTempoZeltDS.setSelection(0);
                break;
            case -1:
                mTempoZeltDS.setSelection(1);
                break;
            case 0:
                mTempoZeltDS.setSelection(2);
                break;
            case 1:
                mTempoZeltDS.setSelection(3);
                break;
        }

        // Sensitivity -2, 0, 1 and 2 each select a button. -1 and other values show "autre".
        switch (s.getmSensibilite()) {
            case -2:
                ((RadioButton) view.findViewById(R.id.rb_param_zeltDS_selectivite_totale)).setChecked(true);
                break;
            case 0:
                ((RadioButton) view.findViewById(R.id.rb_param_zeltDS_voie_cyclable)).setChecked(true);
                break;
            case 1:
                ((RadioButton) view.findViewById(R.id.rb_param_zeltDS_voie_cyclable_a_fort_trafic)).setChecked(true);
                break;
            case 2:
                ((RadioButton) view.findViewById(R.id.rb_param_zeltDS_environement_parasite)).setChecked(true);
                break;
            default:
                ((RadioButton) view.findViewById(R.id.rb_param_zeltDS_autre)).setChecked(true);
                break;
        }
        mRadioGroupZeltDS.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int i) {
                changeZeltDS();
            }
        });
        mTempoZeltDS.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            boolean first = true;

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (!first) {
                    changeZeltDS();
                }
                first = false;
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
    }

    /**
     * Tempo is position - 2. The "autre" button writes sensitivity 1, the same value as the
     * high-traffic bikeway button.
     */
    private void changeZeltDS() {
        s.setmTempo(mTempoZeltDS.getSelectedItemPosition() - 2);
        switch (mRadioGroupZeltDS.getCheckedRadioButtonId()) {
            case R.id.rb_param_zeltDS_selectivite_totale:
                s.setmSensibilite(-2);
                break;
            case R.id.rb_param_zeltDS_voie_cyclable:
                s.setmSensibilite(0);
                break;
            case R.id.rb_param_zeltDS_voie_cyclable_a_fort_trafic:
                s.setmSensibilite(1);
                break;
            case R.id.rb_param_zeltDS_environement_parasite:
                s.setmSensibilite(2);
                break;
            case R.id.rb_param_zeltDS_autre:
                s.setmSensibilite(1);
                break;
        }
        refreshSaveButtonStatus();
    }

    /*
     * Type : ZELT Simple DS v24
     */

    private void configZeltDSV24(View view) {

        // Same delay table and position - 2 tempo encoding as the other ZELT types.
        String[] spinnerArray1 = {
                "1600 ms",
                "800 ms",
                "500 ms",
                "200 ms"
        };

        ArrayAdapter<String> adapter1 = new ArrayAdapter<>(getActivity(),
                android.R.layout.simple_spinner_item, spinnerArray1);
        adapter1.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mTempoZeltDSV24.setAdapter(adapter1);

        // Tempo values outside -2 to 1 leave the spinner at its default position.
        switch (s.getmTempo()) {
            case -2:
                mTempoZeltDSV24.setSelection(0);
                break;
            case -1:
                mTempoZeltDSV24.setSelection(1);
                break;
            case 0:
                mTempoZeltDSV24.setSelection(2);
                break;
            case 1:
                mTempoZeltDSV24.setSelection(3);
                break;
        }

        // Only -2, 0 and 2 have their own buttons. Sensitivity 1, -1 and any other value show
        // "autre".
        switch (s.getmSensibilite()) {
            case -2:
                ((RadioButton) view.findViewById(R.id.rb_param_zeltDSV24_selectivite_totale)).setChecked(true);
                break;
            case 0:
                ((RadioButton) view.findViewById(R.id.rb_param_zeltDSV24_voie_cyclable)).setChecked(true);
                break;
            case 2:
                ((RadioButton) view.findViewById(R.id.rb_param_zeltDSV24_environement_parasite)).setChecked(true);
                break;
            default:
                ((RadioButton) view.findViewById(R.id.rb_param_zeltDSV24_autre)).setChecked(true);
                break;
        }
        mRadioGroupZeltDSV24.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int i) {
                changeZeltDSV24();
            }
        });
        mTempoZeltDSV24.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            boolean first = true;

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (!first) {
                    changeZeltDSV24();
                }
                first = false;
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
    }

    /**
     * Tempo is position - 2. "autre" writes sensitivity 1, which configZeltDSV24 shows again as
     * "autre".
     */
    private void changeZeltDSV24() {
        s.setmTempo(mTempoZeltDSV24.getSelectedItemPosition() - 2);
        switch (mRadioGroupZeltDSV24.getCheckedRadioButtonId()) {
            case R.id.rb_param_zeltDSV24_selectivite_totale:
                s.setmSensibilite(-2);
                break;
            case R.id.rb_param_zeltDSV24_voie_cyclable:
                s.setmSensibilite(0);
                break;
            case R.id.rb_param_zeltDSV24_environement_parasite:
                s.setmSensibilite(2);
                break;
            case R.id.rb_param_zeltDSV24_autre:
                s.setmSensibilite(1);
                break;
        }
        refreshSaveButtonStatus();
    }

    /**
     * Converts a sensitivity from -2 to 2 into picker index 0 to 4. Values outside that range fall
     * outside the picker's 0 to 4 range.
     */
    private void setSensibility(int value) { //index in the numberpicker
        nbPickerSensi.setValue(value + 2);
    }

    /**
     * Converts a tempo from -10 to 5 into picker index 0 to 15. For example, 0 gives 10, shown as
     * "0".
     */
    private void setTempo(int value) {
        nbPickerTempo.setValue(value + 10);
    }

    /**
     * Layout inflated for this fragment. It must contain every view id looked up in setupViews and
     * in the config methods.
     */
    @Override
    protected int getLayoutResId() {
        return R.layout.parameter_combo1_simple_fragment;
    }
}
