/*
 * Base for the sensor parameter screens: it copies one sensor of the connected counter into a
 * working copy and a baseline, lets subclasses edit the working copy, and sends it to the
 * Bluetooth service on save. setupViews must run first, since it loads the sensor by the "index"
 * argument and wires the expandable advanced panel, the mode radio group and the save button.
 * Replies come back through mMessenger: code 22 copies the saved values into the baseline and may
 * move to another screen, and code 23 only reports failure. refreshSaveButtonStatus compares the
 * two copies to colour the button and to decide whether a follow-up message 24 is sent.
 */
package com.sydatec.eco_link2.fragments.sensor;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.sydatec.eco_link2.R;
import com.sydatec.eco_link2.activities.MainActivity;
import com.sydatec.eco_link2.fragments.BaseFragment;
import com.sydatec.eco_link2.fragments.DisplayFragment;
import com.sydatec.eco_link2.fragments.sensor.combo2.ParametersCombo2Hexa;
import com.sydatec.eco_link2.fragments.sensor.combo2.ParametersCombo2MultiMobileFragment;
import com.sydatec.eco_link2.fragments.sensor.combo2.ParametersCombo2TubeCounterFragment;
import com.sydatec.eco_link2.models.Counter;
import com.sydatec.eco_link2.models.Sensor;
import com.sydatec.eco_link2.services.BluetoothService;
import com.sydatec.eco_link2.utilities.Utils;

public class ParametersFragment extends BaseFragment {
    /**
     * Baseline holding the values last read or saved; refreshSaveButtonStatus measures pending
     * edits against it, and a 22 reply brings it up to date from s.
     */
    protected Sensor s_init;

    /**
     * Working copy the screen edits and sends on save; it stays null if no sensor of the counter
     * has a matching index.
     */
    protected Sensor s;

    protected int index;

    protected void setIndex(int index) {
        this.index = index;
        // Kept in the arguments too, so a screen the system recreates shows the same sensor.
        getArguments().putInt("index", index);
    }

    /**
     * Loads the sensor only once per instance: when s is already set, only index changes, so a
     * view rebuilt for the same fragment keeps its unsaved edits. Otherwise it takes the first
     * sensor with a matching index and clones it twice. It then gives each clone its own new
     * ten-element array of the first ten parameters, so writes into the array of s never show in
     * s_init. A sensor with fewer than ten parameters throws ArrayIndexOutOfBoundsException here,
     * and one with more keeps only the first ten.
     */
    private void initSensor(int index) {
        this.index = index;
        if (s == null) {
            final Sensor[] sensors = BluetoothService.getInstance().getCounter().getSensors();
            for (Sensor sensor : sensors) {
                if (sensor.getIndex() == this.index) {
                    s = (Sensor) sensor.clone();
                    s_init = (Sensor) sensor.clone();
                    int params[] = s.getParameters();
                    s.setParameters(new int[]{
                        params[0],
                                params[1],
                                params[2],
                                params[3],
                                params[4],
                                params[5],
                                params[6],
                                params[7],
                                params[8],
                                params[9]
                    });
                    s_init.setParameters(new int[]{
                        params[0],
                                params[1],
                                params[2],
                                params[3],
                                params[4],
                                params[5],
                                params[6],
                                params[7],
                                params[8],
                                params[9]
                    });
                    // Only the first matching sensor is used.
                    break;
                }
            }
        }
    }

    protected LinearLayout mAdvanced;
    protected LinearLayout mLinearLayout;
    protected RadioGroup radio_group_param_c2;
    protected Button mSaveButton;
    protected TextView title;

    /**
     * This is false while setupViews runs and true only from onResume to onPause. That stops
     * programmatic radio checks made while building or refreshing the views from calling
     * changeMode.
     */
    protected boolean init_finish = false;
    /**
     * Opening animation from zero to the panel's measured height, built by the first pre-draw
     * pass; expand needs it, while collapse builds its own.
     */
    protected ValueAnimator mAnimator;
    protected LinearLayout info_config;
    protected LinearLayout config_sensor_info_header;
    protected TextView config_name;
    protected TextView suitable_title;
    protected TextView not_suitable_title;
    protected TextView suitable_desc;
    protected TextView not_suitable_desc;
    protected ImageView imageConfig;
    protected ImageView madvanced_img;
    /**
     * Set by refreshSaveButtonStatus while a MULTI_MOBILE sensor has unsaved changes; the save
     * button then sends message 24 right after message 21.
     */
    protected boolean need_reset = false;
    protected boolean with_tube = false;

    @Override
    protected void setupViews(View view) {
        // Loads the sensor before anything reads s; the title a few lines below already needs it.
        initSensor(getArguments().getInt("index"));
        init_finish = false;
        setHasOptionsMenu(true);
        mAdvanced = (LinearLayout) view.findViewById(R.id.advanced);
        madvanced_img = (ImageView) view.findViewById(R.id.advanced_img);
        mLinearLayout = (LinearLayout) view.findViewById(R.id.expandable);
        mSaveButton = (Button) view.findViewById(R.id.counter_parameter_save_button);
        radio_group_param_c2 = (RadioGroup) view.findViewById(R.id.radio_group_param_c2);
        info_config = (LinearLayout) view.findViewById(R.id.info_config);
        config_sensor_info_header = (LinearLayout) view.findViewById(R.id.config_sensor_info_header);
        config_name = (TextView) view.findViewById(R.id.config_name);
        suitable_title = (TextView) view.findViewById(R.id.suitable_title);
        not_suitable_title = (TextView) view.findViewById(R.id.not_suitable_title);
        suitable_desc = (TextView) view.findViewById(R.id.suitable_desc);
        not_suitable_desc = (TextView) view.findViewById(R.id.not_suitable_desc);
        imageConfig = (ImageView) view.findViewById(R.id.imageConfig);

        title = (TextView) view.findViewById(R.id.sensor_title);
        if (title != null) title.setText(Sensor.stringFromSensorType(s));

        if (mLinearLayout != null && mAdvanced != null) {
            // On the first frame the panel is hidden and measured with no size limits, so its
            // natural height is known even though it starts closed. The listener removes itself,
            // so this happens once per view.
            mLinearLayout.getViewTreeObserver().addOnPreDrawListener(
                    new ViewTreeObserver.OnPreDrawListener() {
                        @Override
                        public boolean onPreDraw() {
                            mLinearLayout.getViewTreeObserver().removeOnPreDrawListener(this);
                            mLinearLayout.setVisibility(View.GONE);

                            final int widthSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
                            final int heightSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
                            mLinearLayout.measure(widthSpec, heightSpec);

                            // For example, a panel measuring 300 px gives an animator running from
                            // 0 to 300.
                            mAnimator = slideAnimator(0, mLinearLayout.getMeasuredHeight());
                            return true;
                        }
                    });
            mAdvanced.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mLinearLayout.getVisibility() == View.GONE) {
                        expand();
                    } else {
                        collapse();
                    }
                }
            });
        }
        if (radio_group_param_c2 != null) {
            radio_group_param_c2.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(RadioGroup group, int checkedId) {
                    // Checks made before onResume are ignored, so values set while building the
                    // views are not taken as user changes.
                    if (init_finish) changeMode();
                }
            });
        }
        mSaveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Stays disabled until a 22 or 23 reply re-enables it, so repeated taps cannot
                // queue several saves.
                mSaveButton.setEnabled(false);
                setSensorParameters(s);
                // need_reset reflects the last refreshSaveButtonStatus call. Message 24 goes out
                // at once and does not wait for the reply to 21.
                if (need_reset)
                    Utils.SendMessage(mBoundedToBluetoothService, mBluetoothService, 24, null, mMessenger);

            }
        });
    }

    /**
     * Handles replies to messages sent with mMessenger: 22 follows a successful save and 23 a
     * failed one.
     */
    protected class BluetoothServiceHandler extends BaseFragment.BluetoothServiceHandler {

        @Override
        public void handleMessage(Message msg) {
            try {
                switch (msg.what) {
                    case 22:

                        // With communication type 1, only sensitivity and tempo make up the saved
                        // state. Other types copy every parameter, indexing s_init over the length
                        // of the array in s.
                        if (BluetoothService.getInstance().getCounterTypeCommunication() == 1) {
                            s_init.setmSensibilite(s.getmSensibilite());
                            s_init.setmTempo(s.getmTempo());

                        } else {
                            for (int i = 0; i < s.getParameters().length; i++) {
                                s_init.getParameters()[i] = s.getParameters()[i];
                            }
                        }
                        // The baseline now equals s, so this turns the button green and clears
                        // need_reset.
                        refreshSaveButtonStatus();
                        Counter counter = BluetoothService.getInstance().getCounter();
                        // After a MULTI_MOBILE sensor is saved, the counter is searched for PNEUM
                        // sensors. Below the pedestrian threshold, the tube screen opens for the
                        // first such sensor and the handler returns without the success toast.
                        // Otherwise the back stack is popped down to the entry named after
                        // DisplayFragment, which stays, and the loop goes on to any further PNEUM
                        // sensor.
                        if(s.getType() == Sensor.SensorType.MULTI_MOBILE &&  counter !=  null){
                            for(Sensor sensor:counter.getSensors()){
                                if((sensor.getType() == Sensor.SensorType.PNEUM )){
                                    // Only the low byte of parameter 8 is compared; for example, a
                                    // stored 0x185 reads as 0x85, which is 133.
                                    if((s.getParameters()[8] & 0xff) < Sensor.MULTIMOBILE_PARAM_08_PEDESTRIAN){
                                        ((MainActivity) getActivity()).PushFragment(ParametersCombo2TubeCounterFragment.newInstance(0, sensor.getIndex()));
                                        mSaveButton.setEnabled(true);
                                        return;
                                    }else{
                                        for (android.support.v4.app.Fragment ff : getActivity().getSupportFragmentManager().getFragments()) {
                                            if (ff.getClass().getName().equals(DisplayFragment.class.getName())) {
                                                getActivity().getSupportFragmentManager().popBackStack(ff.getClass().getName(), 0);
                                                break;
                                            }
                                        }
                                        mSaveButton.setEnabled(true);
                                    }
                                }
                            }
                        }
                        // After a PNEUM sensor is saved, the entry named after
                        // ParametersCombo2MultiMobileFragment and everything above it are popped.
                        if(s.getType() == Sensor.SensorType.PNEUM ){
                            for (android.support.v4.app.Fragment ff : getActivity().getSupportFragmentManager().getFragments()) {
                                if (ff.getClass().getName().equals(ParametersCombo2MultiMobileFragment.class.getName())) {
                                    getActivity().getSupportFragmentManager().popBackStack(ff.getClass().getName(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
                                    break;
                                }
                            }
                        }
                        Toast.makeText(getActivity(), R.string.set_sensor_parameters_success, Toast.LENGTH_SHORT).show();

                        mSaveButton.setEnabled(true);
                        break;
                    case 23:
                        Toast.makeText(getActivity(), R.string.set_sensor_parameters_failed, Toast.LENGTH_SHORT).show();
                        mSaveButton.setEnabled(true);
                        break;


                }
            } catch (NullPointerException e) {
            }

        }


    }

    /**
     * Reply target passed with every message this class sends, so the service's answers reach
     * BluetoothServiceHandler.
     */
    protected final Messenger mMessenger = new Messenger(new BluetoothServiceHandler());

    /**
     * A null sensitivity selects the parameter comparison, where the first differing index marks a
     * change; s_init's array must be at least as long as the array in s. Otherwise only
     * sensitivity and tempo are compared with equals, so parameter edits are not counted. Orange
     * means unsaved changes and green means none. need_reset is set only for changed MULTI_MOBILE
     * sensors and is cleared when nothing differs.
     */
    public void refreshSaveButtonStatus() {
        boolean need_save = false;
        if(s.getmSensibilite() == null){
            for (int i = 0; i < s.getParameters().length; i++) {
                if (s.getParameters()[i] != s_init.getParameters()[i]) {
                    need_save = true;
                    break;
                }
            }
        }else{
            if(!s.getmSensibilite().equals(s_init.getmSensibilite()) || !s.getmTempo().equals(s_init.getmTempo())){
                need_save = true;
            }
        }
        if (need_save) {

            mSaveButton.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.eco_orange));
            if(s.getType() == Sensor.SensorType.MULTI_MOBILE) need_reset = true;

        } else {
            mSaveButton.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.eco_green));
            need_reset = false;
        }

    }

    /**
     * Relies on mAnimator from the pre-draw listener. The panel is made visible before the
     * animation starts, so its height grows from 0.
     */
    private void expand() {

        mLinearLayout.setVisibility(View.VISIBLE);
        madvanced_img.setImageResource(R.drawable.ic_minus_circle_24dp);
        mAnimator.start();

    }

    /**
     * Starts from the panel's current on-screen height, so a half-open panel closes from where it
     * is. The local animator shadows the field, which leaves the opening animator in place for the
     * next expand.
     */
    private void collapse() {
        int finalHeight = mLinearLayout.getHeight();

        ValueAnimator mAnimator = slideAnimator(finalHeight, 0);

        mAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationEnd(Animator animator) {
                //Height=0, but it set visibility to GONE
                mLinearLayout.setVisibility(View.GONE);
                madvanced_img.setImageResource(R.drawable.ic_plus_circle_24dp);
            }

            @Override
            public void onAnimationStart(Animator animator) {
            }

            @Override
            public void onAnimationCancel(Animator animator) {
            }

            @Override
            public void onAnimationRepeat(Animator animator) {
            }
        });
        mAnimator.start();
    }

    /**
     * Each frame writes the animated value as the panel's layout height in pixels and sets the
     * params again, so layout runs with the new height.
     */
    private ValueAnimator slideAnimator(int start, int end) {

        ValueAnimator animator = ValueAnimator.ofInt(start, end);

        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                int value = (Integer) valueAnimator.getAnimatedValue();

                ViewGroup.LayoutParams layoutParams = mLinearLayout.getLayoutParams();
                layoutParams.height = value;
                mLinearLayout.setLayoutParams(layoutParams);
            }
        });
        return animator;
    }

    /**
     * Hook run when the user picks another radio option after onResume; it has no body here.
     */
    protected void changeMode() {
    }

    /**
     * Hook for refilling the views; it has no body here.
     */
    protected void refreshInfo() {
    }

    /**
     * Sends code 21 with the sensor parcelled under the EXTRAS_SENSOR key, and the answer arrives
     * as 22 or 23 through mMessenger. The parameter shadows the field, so the caller chooses which
     * sensor is sent.
     */
    public void setSensorParameters(Sensor s) {
        Bundle bundle = new Bundle();
        bundle.putParcelable("com.sydatec.ecolink.EXTRAS_SENSOR", s);
        Utils.SendMessage(mBoundedToBluetoothService, mBluetoothService, 21, bundle, mMessenger);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The menu is cleared first so that items from other screens do not pile up. The Hex item,
        // with id Menu.FIRST, is added only when the communication type is not 1.
        menu.clear();
        if (BluetoothService.getInstance().getCounterTypeCommunication() != 1) {
            menu.add(Menu.NONE, Menu.FIRST, Menu.NONE, "Hex").setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        }
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Opens the hex editor and passes it both the working copy and the baseline.
        if (item.getItemId() == Menu.FIRST) {
            ((MainActivity) getActivity()).PushFragment(ParametersCombo2Hexa.newInstance(0, null, s, s_init));
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();
        init_finish = true;
    }

    @Override
    public void onPause() {
        // The refreshInfo of the next onResume fills the views again without writing to s.
        init_finish = false;
        super.onPause();
    }
}
