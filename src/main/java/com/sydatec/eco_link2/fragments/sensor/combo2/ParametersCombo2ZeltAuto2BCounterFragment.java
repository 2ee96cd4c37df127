/*
 * Edits a sensor's parameter array through the base fragment's s. Slot 1 is a tempo in ms and bit
 * 0x40 of slot 2 is a saturation flag. Slots 3 and 5 are two wheelbase thresholds, stored in
 * tenths of a metre and shown in metres. When the sensor reference contains "V", both thresholds
 * are shown and kept ordered, with the car one below the minivan one. Otherwise the minivan bar
 * and label are hidden and only slot 3 is edited. refreshInfo loads the array into the widgets,
 * and refreshEmpattement redraws the three class labels from the bars. Each drag end or checkbox
 * change writes the edited slots back and calls refreshSaveButtonStatus.
 */
package com.sydatec.eco_link2.fragments.sensor.combo2;

import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.sydatec.eco_link2.R;
import com.sydatec.eco_link2.fragments.sensor.ParametersFragment;

public class ParametersCombo2ZeltAuto2BCounterFragment extends ParametersFragment {

    public static ParametersCombo2ZeltAuto2BCounterFragment newInstance(int instance, int channel) {
        Bundle args = new Bundle();
        args.putInt("argsInstance", instance);
        ParametersCombo2ZeltAuto2BCounterFragment fragment = new ParametersCombo2ZeltAuto2BCounterFragment();
        fragment.setArguments(args);
        fragment.setIndex(channel);
        return fragment;
    }

    private SeekBar mTempo, mEmpatAuto, mEmpatMinivan;
    private TextView mTempoValue, mEmpatAutoValue, mEmpatMinivanValue, mEmpatCamionValue;
    private CheckBox mSaturation;

    /**
     * This is set from the sensor reference in refreshInfo, and only ever to true, so once true it
     * stays true for this fragment.
     */
    private boolean moptionMinivan = false;

    @Override
    protected void setupViews(View view) {
        super.setupViews(view);


        mTempo = (SeekBar) view.findViewById(R.id.combo2_parameter_tempo);
        mTempoValue = (TextView) view.findViewById(R.id.combo2_parameter_tempo_value);
        mEmpatAuto = (SeekBar) view.findViewById(R.id.combo2_parameter_empattement_voiture);
        mEmpatAutoValue = (TextView) view.findViewById(R.id.combo2_parameter_empattement_voiture_value);
        mEmpatMinivan = (SeekBar) view.findViewById(R.id.combo2_parameter_empattement_minivan);
        mEmpatMinivanValue = (TextView) view.findViewById(R.id.combo2_parameter_empattement_minivan_value);
        mEmpatCamionValue = (TextView) view.findViewById(R.id.combo2_parameter_empattement_camion_value);
        mSaturation = (CheckBox) view.findViewById(R.id.combo2_parameter_sat_obligatoire);

        mTempo.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean b) {
                // This uses the same mapping as the stored slot 1 value: progress p shows (p + 20)
                // * 10 ms, so progress 3 shows 230 ms.
                mTempoValue.setText(getResources().getString(R.string.Tempo)+" "+String.valueOf((progress+20)*10)+" ms");
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) { }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                int[] p = s.getParameters();
                p[1] = (seekBar.getProgress() + 20)*10;
                s.setParameters(p);
                refreshSaveButtonStatus();
            }
        });

        mEmpatAuto.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean b) {
                // Keeps the minivan threshold strictly above the car one. If the car bar is
                // dragged to 20 while the minivan bar is at 18, the minivan bar is set to 21. The
                // minivan listener then sees that 21 > 20 and leaves the car bar alone, so the two
                // listeners do not loop.
                if( moptionMinivan && (progress >= mEmpatMinivan.getProgress()) ){
                    // Setting progress in code does not end a touch: p[5] is written with p[3]
                    // when this drag ends.
                    mEmpatMinivan.setProgress(progress+1);
                }
                refreshEmpattement();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) { }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                int[] p = s.getParameters();
                // The stored value is the bar progress plus 10: progress 15 stores 25, which is
                // shown as 2.5 m.
                p[3] = seekBar.getProgress() + 10;
                if (moptionMinivan) p[5] = mEmpatMinivan.getProgress() + 10;
                s.setParameters(p);
                refreshSaveButtonStatus();
            }
        });

        mEmpatMinivan.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean b) {
                // Mirror of the car rule: the car threshold is pulled to one below the minivan
                // one, and p[3] is written with p[5] when this drag ends.
                if( moptionMinivan && (progress <= mEmpatAuto.getProgress()) ){
                    mEmpatAuto.setProgress(progress-1);
                }
                refreshEmpattement();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) { }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                int[] p = s.getParameters();
                p[5] = seekBar.getProgress() + 10;
                p[3] = mEmpatAuto.getProgress() + 10;
                s.setParameters(p);
                refreshSaveButtonStatus();
            }
        });

        mSaturation.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                // Changes made before init_finish is set, such as setChecked from refreshInfo, are
                // skipped, so loading values does not rewrite slot 2.
                if(init_finish) {
                    // Bit 0x40 of parameter 2 is the saturation option
                    if (b) {
                        int[] p = s.getParameters();
                        p[2] |= 0x40;
                        s.setParameters(p);
                    } else {
                        int[] p = s.getParameters();
                        p[2] &= 0xffbf;
                        s.setParameters(p);
                        refreshSaveButtonStatus();
                    }
                    refreshSaveButtonStatus();
                }
            }
        });


    }

    @Override
    public void onResume() {
        refreshInfo();
        super.onResume();
    }

    @Override
    protected void refreshInfo() {
        super.refreshInfo();

        // Any "V" in the reference, in either case, turns the minivan option on.
        if( s.getReference().toUpperCase().contains("V") ){
            moptionMinivan = true;
        }

        // Without the option the minivan bar and its label are hidden, and the truck label then
        // starts at the car threshold.
        if(!moptionMinivan){
            mEmpatMinivan.setVisibility(View.GONE);
            mEmpatMinivanValue.setVisibility(View.GONE);
        }

        if((s.getParameters()[2] & 0x40) > 0){
            mSaturation.setChecked(true);
        }
        else{
            mSaturation.setChecked(false);
        }
        mTempoValue.setText(getResources().getString(R.string.Tempo) + " " + s.getParameters()[1]+" ms");
        mTempo.setProgress((s.getParameters()[1]/10)-20);
        // Stored thresholds map back to bar positions by subtracting 10, so 25 gives progress 15.
        // Setting the car bar first can push the minivan bar up through the ordering rule. The
        // next line then applies the stored minivan value, and its listener pulls the car bar down
        // if that value is not above it.
        mEmpatAuto.setProgress(s.getParameters()[3]-10);
        mEmpatMinivan.setProgress(s.getParameters()[5]-10);
        refreshEmpattement();
    }

    private void refreshEmpattement(){
        // Converts bar progress back to metres: progress 15 is (15 + 10) / 10 = 2.5 m, and
        // progress 0 is 1.0 m.
        double auto = (double)(mEmpatAuto.getProgress() + 10)/10;
        double minivan = (double)(mEmpatMinivan.getProgress() + 10)/10;

        mEmpatAutoValue.setText(getResources().getString(R.string.empat_auto) + " 0 ->"+ " "+String.valueOf(auto)+" m");
        mEmpatMinivanValue.setText(getResources().getString(R.string.empat_minivan) + " "+String.valueOf(auto)+ "m ->" + " "+ String.valueOf(minivan)+" m");
        // The truck class starts above the highest threshold in use: the minivan one when the
        // option is on, otherwise the car one.
        if(moptionMinivan) {
            mEmpatCamionValue.setText(getResources().getString(R.string.empat_camion) + " >"+String.valueOf(minivan)+" m" );
        }
        else{
            mEmpatCamionValue.setText(getResources().getString(R.string.empat_camion) + " >"+String.valueOf(auto)+" m" );
        }
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.combo2_sensor_zeltauto2b_parameters_fragment;
    }
}
