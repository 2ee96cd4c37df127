/*
 * Lists the sensors of the counter held by the Bluetooth service and opens the parameter screen
 * that matches the tapped sensor. setupViews calls refresh once, which builds a new adapter over
 * the counter's sensor array and attaches the click and touch listeners; with no counter or no
 * sensors the list is left unchanged. On counters with communication type 1, every sensor goes to
 * one simple screen. On other counters, chooseSensorFragmentC2 routes by sensor type, detection
 * mode and software version. onResume shows the activity's connected counter text and registers
 * the receiver before the base class resumes.
 */
package com.sydatec.eco_link2.fragments.sensor;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.sydatec.eco_link2.R;
import com.sydatec.eco_link2.activities.MainActivity;
import com.sydatec.eco_link2.adapter.SensorsListAdapter;
import com.sydatec.eco_link2.fragments.BaseFragment;
import com.sydatec.eco_link2.fragments.sensor.combo1.ParametersCombo1SimpleFragment1;
import com.sydatec.eco_link2.fragments.sensor.combo2.ParametersCombo2Hexa;
import com.sydatec.eco_link2.fragments.sensor.combo2.ParametersCombo2Multi2GCounterFragment;
import com.sydatec.eco_link2.fragments.sensor.combo2.ParametersCombo2MultiMobileFragment;
import com.sydatec.eco_link2.fragments.sensor.combo2.ParametersCombo2PyroCounterFragment;
import com.sydatec.eco_link2.fragments.sensor.combo2.ParametersCombo2TubeCounterFragment;
import com.sydatec.eco_link2.fragments.sensor.combo2.ParametersCombo2Zelt1BCounterFragment;
import com.sydatec.eco_link2.fragments.sensor.combo2.ParametersCombo2Zelt2BCounterFragment;
import com.sydatec.eco_link2.fragments.sensor.combo2.ParametersCombo2ZeltAuto1BCounterFragment;
import com.sydatec.eco_link2.fragments.sensor.combo2.ParametersCombo2ZeltAuto2BCounterFragment;
import com.sydatec.eco_link2.fragments.sensor.combo2.ParametersCombo2ZeltSpeedCounterFragment;
import com.sydatec.eco_link2.models.Counter;
import com.sydatec.eco_link2.models.Sensor;
import com.sydatec.eco_link2.services.BluetoothService;

public class SensorFragment extends BaseFragment {

    private Sensor[] mSensors;
    private ListView mListSensor;
    private SensorsListAdapter mAdapter;
    private String TAG = "CounterFragment";
    private Counter mCounter;

    /**
     * Stores the section number under "argsInstance"; nothing in this class reads it back.
     */
    public static SensorFragment newInstance(int sectionNumber) {
        Bundle args = new Bundle();
        args.putInt("argsInstance", sectionNumber);
        SensorFragment fragment = new SensorFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.fragment_04tools_sensor;
    }

    @Override
    protected void setupViews(View view) {
        mListSensor = (ListView) view.findViewById(R.id.listSensor);
        // Builds the list with the application context rather than the activity.
        refresh(getActivity().getApplicationContext());
    }

    @Override
    public void onResume() {
        initView();
        super.onResume();
    }


    private void initView() {
        // Looked up in the activity's layout, not in this fragment's view.
        final TextView connected_counter_text = (TextView) getActivity().findViewById(R.id.connected_counter_text);
        connected_counter_text.setVisibility(android.view.View.VISIBLE);
        registerReceiver();
    }

    public void refresh(final Context context) {
        mCounter = BluetoothService.getInstance().getCounter();
        // With no counter, the list keeps whatever adapter it had before.
        if (mCounter == null) return;
        Sensor[] sensors = mCounter.getSensors();
        if (sensors != null) {
            mSensors = sensors;
            mAdapter = new SensorsListAdapter(context, mSensors);
            mListSensor.setAdapter(mAdapter);
            mAdapter.notifyDataSetChanged();

            mListSensor.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                    // The selection is kept in the adapter, and its position then indexes
                    // mSensors, the same array the adapter shows.
                    mAdapter.setSelectedItem(i);
                    mAdapter.notifyDataSetChanged();
                    if (mCounter != null) {
                            // Communication type 1 opens the simple screen for every sensor; other
                            // types choose by sensor type.
                            if (mCounter.getmCounterTypeCommunication() == 1) {
                                Sensor s = mSensors[mAdapter.getSelectedItem()];
                                ((MainActivity) getActivity()).PushFragment(ParametersCombo1SimpleFragment1.newInstance(0, s.getIndex()));
                            }else{
                                Sensor s = mSensors[mAdapter.getSelectedItem()];
                                chooseSensorFragmentC2(s);
                            }
                    }
                }
            });
            // On press, the parent is asked not to intercept, so the list can scroll inside a
            // scrolling parent; on release, interception is allowed again. Every event is also
            // handed to the list itself and reported as consumed, so item clicks still come from
            // the list's own handling.
            mListSensor.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    int action = motionEvent.getAction();
                    switch (action) {
                        case MotionEvent.ACTION_DOWN:
                            // Disallow ScrollView to intercept touch events.
                            view.getParent().requestDisallowInterceptTouchEvent(true);
                            break;

                        case MotionEvent.ACTION_UP:
                            // Allow ScrollView to intercept touch events.
                            view.getParent().requestDisallowInterceptTouchEvent(false);
                            break;
                    }

                    // Handle ListView touch events.
                    view.onTouchEvent(motionEvent);
                    return true;
                }
            });

        } else if(mCounter.getmCounterTypeCommunication() == 1){
            Log.i(TAG, "onReceive: COMBO 1");
        }
        else {
            Log.i(TAG, "onReceive: ERROR");
        }

    }

    /**
     * Maps a sensor to its parameter screen, always passing 0 and the sensor's index. ZELT_VELO
     * splits three ways: double detection with speed, double detection alone, or single detection.
     * ZELT_AUTO splits only on double detection. MULTI2DS, DALLE, CAMERA and any type not matched
     * here fall back to the hex screen, with null for both sensor arguments.
     */
    private void chooseSensorFragmentC2(Sensor s){
        if( (s.getType() == Sensor.SensorType.PYRO)){
            ((MainActivity) getActivity()).PushFragment(ParametersCombo2PyroCounterFragment.newInstance(0, s.getIndex()));
        }else if( (s.getType() == Sensor.SensorType.ZELT_VELO)){
            if(s.isDoubleDetection()) {
                if(s.ismVitesse()) {
                    ((MainActivity) getActivity()).PushFragment(ParametersCombo2ZeltSpeedCounterFragment.newInstance(0, s.getIndex()));
                }else{
                    ((MainActivity) getActivity()).PushFragment(ParametersCombo2Zelt2BCounterFragment.newInstance(0, s.getIndex()));
                }
            }else{
                ((MainActivity) getActivity()).PushFragment(ParametersCombo2Zelt1BCounterFragment.newInstance(0, s.getIndex()));
            }
        }else if( (s.getType() == Sensor.SensorType.ZELT_AUTO)){
            if(s.isDoubleDetection()) {
                ((MainActivity) getActivity()).PushFragment(ParametersCombo2ZeltAuto2BCounterFragment.newInstance(0, s.getIndex()));

            }else{
                ((MainActivity) getActivity()).PushFragment(ParametersCombo2ZeltAuto1BCounterFragment.newInstance(0, s.getIndex()));
            }
        }else if((s.getType() == Sensor.SensorType.PNEUM)) {
            ((MainActivity) getActivity()).PushFragment(ParametersCombo2TubeCounterFragment.newInstance(0, s.getIndex()));
        }else if((s.getType() == Sensor.SensorType.MULTI2DS)) {
            ((MainActivity) getActivity()).PushFragment(ParametersCombo2Hexa.newInstance(0,s.getIndex(),null,null));
        }else if((s.getType() == Sensor.SensorType.MULTI_MOBILE)) {
            ((MainActivity) getActivity()).PushFragment(ParametersCombo2MultiMobileFragment.newInstance(0,s.getIndex()));
        }else if((s.getType() == Sensor.SensorType.MULTI2G)) {
            // Software version 22 and above get the dedicated MULTI2G screen; version 21, for
            // example, falls back to the hex editor.
            if(s.getmVersionSoft() >= 22) {
                ((MainActivity) getActivity()).PushFragment(ParametersCombo2Multi2GCounterFragment.newInstance(0, s.getIndex()));
            }else{
                ((MainActivity) getActivity()).PushFragment(ParametersCombo2Hexa.newInstance(0, s.getIndex(),null,null));
            }
        }else if((s.getType() == Sensor.SensorType.DALLE)) {
            ((MainActivity) getActivity()).PushFragment(ParametersCombo2Hexa.newInstance(0, s.getIndex(),null,null));
        }else if((s.getType() == Sensor.SensorType.CAMERA)) {
            ((MainActivity) getActivity()).PushFragment(ParametersCombo2Hexa.newInstance(0, s.getIndex(),null,null));
        }else{
            ((MainActivity) getActivity()).PushFragment(ParametersCombo2Hexa.newInstance(0, s.getIndex(),null,null));
        }
    }




}
