/*
 * Lets the user edit a sensor's parameter array on a settings screen. setupViews binds a tempo
 * seek bar, three speed-threshold pickers, two flag check boxes and a km/h–mph switch, and its
 * listeners write each change back into s through getParameters and setParameters, then call
 * refreshSaveButtonStatus. refreshInfo, run from onResume, resets the switch to km/h, sets the
 * picker ranges and loads the stored values. Every listener except the tempo one ignores changes
 * while the inherited init_finish is false. Parameter 1 holds the tempo in ms, 2 a flag word, and
 * 4, 5 and 3 the three thresholds in km/h.
 */
package com.sydatec.eco_link2.fragments.sensor.combo2;

import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.NumberPicker;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import com.sydatec.eco_link2.R;
import com.sydatec.eco_link2.fragments.sensor.ParametersFragment;

public class ParametersCombo2ZeltSpeedCounterFragment extends ParametersFragment {

    /**
     * Progress p stands for a tempo of (p + 20) * 10 ms.
     */
    private SeekBar mTempo;
    private TextView mTempoValue;
    /**
     * Lowest of three ordered thresholds, kept below mthreshold2, which is kept below mthreshold3;
     * shown in km/h or mph as mkmhMph says, but always written back in km/h.
     */
    private NumberPicker mthreshold1;
    private NumberPicker mthreshold2;
    private NumberPicker mthreshold3;
    /**
     * Mirrors the 0xC0 bits of parameter 2.
     */
    private CheckBox mInhiberSat;
    /**
     * Mirrors bit 0x2000 of parameter 2; hidden when the soft version is below 8.
     */
    private CheckBox mplus40cm;
    /**
     * Checked means km/h and unchecked means mph; refreshInfo sets it back to checked.
     */
    private Switch mkmhMph;

    // Create a new instance of the parameters fragment
    public static ParametersCombo2ZeltSpeedCounterFragment newInstance(int instance, int index) {
        // Puts the instance number in the argument bundle under "argsInstance" and sets the index
        // directly on the new object.
        Bundle args = new Bundle();
        args.putInt("argsInstance", instance);

        ParametersCombo2ZeltSpeedCounterFragment f = new ParametersCombo2ZeltSpeedCounterFragment();
        f.setArguments(args);
        f.setIndex(index);
        return f;
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.combo2_sensor_zeltspeed_parameters_fragment;
    }

    /**
     * Runs the base setup first, then looks up every widget and installs the listeners;
     * refreshInfo uses these fields, so it can only work after this has run.
     */
    @Override
    protected void setupViews(View restoredView) {
        // Full initialization
        super.setupViews(restoredView);
        // Setup the view according to master class
        mTempo = restoredView.findViewById(R.id.combo2_parameter_tempo);
        mTempoValue = restoredView.findViewById(R.id.combo2_parameter_tempo_value);
        mInhiberSat = restoredView.findViewById(R.id.combo2_parameter_inhib_sat);
        mplus40cm = restoredView.findViewById(R.id.combo2_parameter_40cm);
        mthreshold1 = restoredView.findViewById(R.id.threshold1);
        mthreshold2 = restoredView.findViewById(R.id.threshold2);
        mthreshold3 = restoredView.findViewById(R.id.threshold3);
        mkmhMph = restoredView.findViewById(R.id.kmhMph);

        mkmhMph.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (init_finish) {
                    int[] newPa = s.getParameters();
                    // The ranges of refreshInfo follow the unit as the values do, so low mph values
                    // are not clamped to the km/h minimums, nor mph picked above the km/h maximums.
                    double unit = isChecked ? 1 : 1.609;
                    // unit is 1 for km/h and 1.609 for mph, so in mph the truncated ranges become
                    // 3–18, 3–24 and 4–31 (30 / 1.609 = 18.6 gives 18).
                    mthreshold1.setMinValue((int) (5 / unit));
                    mthreshold1.setMaxValue((int) (30 / unit));
                    mthreshold2.setMinValue((int) (6 / unit));
                    mthreshold2.setMaxValue((int) (40 / unit));
                    mthreshold3.setMinValue((int) (7 / unit));
                    mthreshold3.setMaxValue((int) (50 / unit));
                    // Values are re-read from the stored km/h parameters, not converted from the
                    // current picker values, so toggling back and forth does not pile up rounding;
                    // in mph 25 km/h shows as 15 (25 / 1.609 = 15.5, truncated).
                    if (isChecked) {//kmh
                        mthreshold3.setValue(newPa[3]);
                        mthreshold2.setValue(newPa[5]);
                        mthreshold1.setValue(newPa[4]);
                    }else{//mph
                        mthreshold1.setValue((int)(newPa[4]/1.609));
                        mthreshold2.setValue((int)(newPa[5]/1.609));
                        mthreshold3.setValue((int)(newPa[3]/1.609));
                    }
                    refreshSaveButtonStatus();
                }
            }
        });

        /** Triggered when the threshold1 value changes. */
        mthreshold1.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker numberPicker, int oldVal, int newVal) {
                if (init_finish) {
                    // Pushes the higher thresholds up to keep t1 < t2 < t3; the second check sees
                    // the updated t2, so raising t1 to 10 with t2 = 10 and t3 = 11 gives t2 = 11,
                    // then t3 = 12.
                    if(mthreshold1.getValue() >= mthreshold2.getValue()){
                        mthreshold2.setValue(mthreshold1.getValue()+1);
                    }
                    if(mthreshold2.getValue() >= mthreshold3.getValue()){
                        mthreshold3.setValue(mthreshold2.getValue()+1);
                    }
                    // All three thresholds are written each time because the push above may have
                    // moved the other pickers; in mph each is multiplied by 1.609 and truncated,
                    // so 16 mph is stored as 25 (25.744).
                    int[] newPa = s.getParameters();
                    if (mkmhMph.isChecked()) {
                        newPa[4] = mthreshold1.getValue();
                        newPa[5] = mthreshold2.getValue();
                        newPa[3] = mthreshold3.getValue();
                    }else{
                        newPa[4] = (int)(mthreshold1.getValue()*1.609);
                        newPa[5] = (int)(mthreshold2.getValue()*1.609);
                        newPa[3] = (int)(mthreshold3.getValue()*1.609);
                    }
                    s.setParameters(newPa);
                    refreshSaveButtonStatus();
                }
            }
        });

        /** Triggered when the threshold2 value changes. */
        mthreshold2.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker numberPicker, int oldVal, int newVal) {
                if (init_finish) {
                    // Moving the middle threshold pushes t1 down and t3 up as needed: setting t2
                    // to 20 with t1 = 20 and t3 = 18 gives t1 = 19 and t3 = 21.
                    if(mthreshold1.getValue() >= mthreshold2.getValue()){
                        mthreshold1.setValue(mthreshold2.getValue()-1);
                    }
                    if(mthreshold2.getValue() >= mthreshold3.getValue()){
                        mthreshold3.setValue(mthreshold2.getValue()+1);
                    }
                    int[] newPa = s.getParameters();
                    if (mkmhMph.isChecked()) {
                        newPa[4] = mthreshold1.getValue();
                        newPa[5] = mthreshold2.getValue();
                        newPa[3] = mthreshold3.getValue();
                    }else{
                        newPa[4] = (int)(mthreshold1.getValue()*1.609);
                        newPa[5] = (int)(mthreshold2.getValue()*1.609);
                        newPa[3] = (int)(mthreshold3.getValue()*1.609);
                    }
                    s.setParameters(newPa);
                    refreshSaveButtonStatus();
                }
            }
        });

        /** Triggered when the threshold3 value changes. */
        mthreshold3.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker numberPicker, int oldVal, int newVal) {
                if (init_finish) {
                    // Lowering t3 pushes t2 down, then t1 against the already lowered t2: t3 set
                    // to 10 with t2 = 12 and t1 = 9 gives t2 = 9, then t1 = 8.
                    if(mthreshold3.getValue() <= mthreshold2.getValue()){
                        mthreshold2.setValue(mthreshold3.getValue()-1);
                    }
                    if(mthreshold1.getValue() >= mthreshold2.getValue()){
                        mthreshold1.setValue(mthreshold2.getValue()-1);
                    }
                    int[] newPa = s.getParameters();
                    if (mkmhMph.isChecked()) {
                        newPa[4] = mthreshold1.getValue();
                        newPa[5] = mthreshold2.getValue();
                        newPa[3] = mthreshold3.getValue();
                    }else{
                        newPa[4] = (int)(mthreshold1.getValue()*1.609);
                        newPa[5] = (int)(mthreshold2.getValue()*1.609);
                        newPa[3] = (int)(mthreshold3.getValue()*1.609);
                    }
                    s.setParameters(newPa);
                    refreshSaveButtonStatus();
                }
            }
        });

        /** To enable or disable the +40cm option. */
        mplus40cm.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (init_finish) {
                    if (isChecked) {
                        int[] newPa = s.getParameters();
                        // Sets only bit 0x2000 of the flag word; 0x00C0 becomes 0x20C0.
                        newPa[2] = newPa[2] | 0x2000;
                        s.setParameters(newPa);
                    } else {
                        int[] newPa = s.getParameters();
                        // 0xDFFF clears bit 0x2000, and because the mask is 16 bits wide it also
                        // zeroes any bits above bit 15.
                        newPa[2] = newPa[2] & 0xDFFF;
                        s.setParameters(newPa);
                    }
                    refreshSaveButtonStatus();
                }
            }
        });

        /** To disable or enable the impulse saturation killer. */
        mInhiberSat.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (init_finish) {
                    if (isChecked) {
                        int[] newPa = s.getParameters();
                        // Both 0xC0 bits are set together and cleared together by 0xFF3F;
                        // refreshField checks the box if either one is set.
                        newPa[2] = newPa[2] | 0xC0;
                        s.setParameters(newPa);
                    } else {
                        int[] newPa = s.getParameters();
                        newPa[2] = newPa[2] & 0xFF3F; //~0x00C0
                        s.setParameters(newPa);
                    }
                    refreshSaveButtonStatus();
                }
            }
        });

        /** To set the tempo value. */
        mTempo.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only the label changes while dragging (progress 5 shows 250 ms); the parameter
                // is written once, when the touch ends.
                mTempoValue.setText(getResources().getString(R.string.Tempo)
                        + " " + String.valueOf(((progress + 20) * 10)) + " ms");
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // Empty
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Writes without checking init_finish, using the same (progress + 20) * 10 mapping
                // as the label.
                int[] newPa = s.getParameters();
                newPa[1] = (seekBar.getProgress() + 20) * 10;
                s.setParameters(newPa);
                refreshSaveButtonStatus();
            }
        });
    }

    /**
     * Fills the widgets from the sensor before the base onResume runs.
     */
    @Override
    public void onResume() {
        //Update the view
        refreshInfo();
        // Finish the classic resume
        super.onResume();
    }

    /**
     * Each call starts over in km/h: the switch is checked and the km/h picker bounds are set
     * before refreshField loads the stored km/h values, so an earlier mph choice is dropped.
     */
    @Override
    protected void refreshInfo() {
        // Fill the view with chip information
        super.refreshInfo();
        // Below soft version 8 the +40cm box is hidden, but refreshField still sets it from its
        // bit.
        if (s.getmVersionSoft() < 8) {
            mplus40cm.setVisibility(View.GONE);
        } else {
            mplus40cm.setVisibility(View.VISIBLE);
        }
        mkmhMph.setChecked(true);
        mthreshold1.setMinValue(5);
        mthreshold1.setMaxValue(30);
        // With wrapping off, scrolling stops at 5 or 30 instead of rolling over to the other end.
        mthreshold1.setWrapSelectorWheel(false);
        mthreshold2.setMinValue(6);
        mthreshold2.setMaxValue(40);
        mthreshold2.setWrapSelectorWheel(false);
        mthreshold3.setMinValue(7);
        mthreshold3.setMaxValue(50);
        mthreshold3.setWrapSelectorWheel(false);

        refreshField();
        mTempoValue.setText(getResources().getString(R.string.Tempo)
                + " " + s.getParameters()[1] + " ms");
        // Inverse of the seek-bar mapping: a stored 300 ms gives progress 300 / 10 - 20 = 10;
        // integer division drops any units digit.
        mTempo.setProgress(s.getParameters()[1] / 10 - 20);
    }

    private void refreshField() {
        // Parameter 2 is a bit field: either 0xC0 bit checks the saturation box, and bit 0x2000
        // checks the +40cm box.
        int state = s.getParameters()[2];
        if ((state & (0xC0)) > 0) {
            mInhiberSat.setChecked(true);
        } else {
            mInhiberSat.setChecked(false);
        }
        if ((state & (0x2000)) > 0) {
            mplus40cm.setChecked(true);
        } else {
            mplus40cm.setChecked(false);
        }
        // Values are loaded as stored, in km/h, which matches the checked switch and the ranges
        // refreshInfo has just set.
        mthreshold1.setValue(s.getParameters()[4]);
        mthreshold2.setValue(s.getParameters()[5]);
        mthreshold3.setValue(s.getParameters()[3]);
    }
}
