/*
 * Settings screen for a totem that lets the user set brightness, a daily reset time and a yearly
 * reset date, and sends each change to the Bluetooth service as a command string in a message with
 * code 103. setupViews fills the spinners and builds the listeners. refreshInfoTools runs on
 * resume and on each totem-changed broadcast; it copies the totem's current values into the
 * widgets and then attaches the spinner listeners. Each spinner's tag holds the last position
 * known to match the totem, and a listener sends a command only when a selection differs from its
 * tag, so values loaded from the totem are not sent back to it.
 */
package com.sydatec.eco_link2.totem.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.sydatec.eco_link2.R;
import com.sydatec.eco_link2.fragments.BaseFragment;
import com.sydatec.eco_link2.services.BluetoothService;
import com.sydatec.eco_link2.totem.models.Totem;
import com.sydatec.eco_link2.utilities.Utils;

public class TotemToolsFragment extends BaseFragment {

    private BaseFragment me;
    private TextView totem_brightness_txt;
    private SeekBar totem_brightness_seekbar;
    /**
     * Reset spinners. A position maps to a value by adding one for day and month, and directly for
     * hour and minute.
     */
    private Spinner day_of_reset, month_of_reset, hour_of_reset, minute_of_reset;
    /**
     * Kept as fields so refreshInfoTools can detach and reattach them around its own setSelection
     * calls.
     */
    private AdapterView.OnItemSelectedListener daily_reset_listener, yearly_reset_listener;
    /**
     * Latest totem read from the Bluetooth service singleton; when it is null the widgets keep
     * their current values.
     */
    private Totem mTotem;

    /**
     * Factory that stores the instance number under "argsInstance" in the fragment arguments.
     */
    public static TotemToolsFragment newInstance(int instance) {
        TotemToolsFragment tf = new TotemToolsFragment();
        Bundle args = new Bundle();
        args.putInt("argsInstance", instance);
        tf.setArguments(args);
        return tf;
    }

    @Override
    protected void setupViews(View view) {

        me = this;

        totem_brightness_txt = view.findViewById(R.id.totem_brightness_txt);
        totem_brightness_seekbar = view.findViewById(R.id.totem_brightness_seekbar);

        day_of_reset = view.findViewById(R.id.day_of_reset);
        month_of_reset = view.findViewById(R.id.month_of_reset);
        hour_of_reset = view.findViewById(R.id.hour_of_reset);
        minute_of_reset = view.findViewById(R.id.minute_of_reset);

        String[] items1 = new String[31];
        String[] items2 = new String[24];
        String[] items3 = new String[60];

        // One pass fills all three lists: days are unpadded 1 to 31, and hours and minutes are
        // two-digit padded, so position 5 gives "6" for a day and "05" for an hour or minute.
        for(int i = 0; i < 60; i++) {
            if(i < 31)
                items1[i] = "" + (i + 1);
            if(i < 24)
                items2[i] = String.format("%02d",i);
            items3[i] = String.format("%02d",i);
        }

        ArrayAdapter<String> adapter1 = new ArrayAdapter<>(getActivity(), android.R.layout.simple_spinner_item, items1);
        adapter1.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        day_of_reset.setAdapter(adapter1);

        ArrayAdapter<String> adapter2 = new ArrayAdapter<>(getActivity(), android.R.layout.simple_spinner_item, items2);
        adapter2.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        hour_of_reset.setAdapter(adapter2);

        ArrayAdapter<String> adapter3 = new ArrayAdapter<>(getActivity(), android.R.layout.simple_spinner_item, items3);
        adapter3.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        minute_of_reset.setAdapter(adapter3);

        daily_reset_listener = new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Does nothing while either tag is null, that is before the totem has reported a
                // daily reset time, or when both positions equal their tags. Otherwise it updates
                // the tags first, so a repeated callback for the same selection sends nothing
                // more.
                if (hour_of_reset.getTag() != null && minute_of_reset.getTag() != null &&
                        ((((Integer) hour_of_reset.getTag()).intValue() != hour_of_reset.getSelectedItemPosition()) ||
                                (((Integer) minute_of_reset.getTag()).intValue() != minute_of_reset.getSelectedItemPosition()))) {
                    hour_of_reset.setTag(hour_of_reset.getSelectedItemPosition());
                    minute_of_reset.setTag(minute_of_reset.getSelectedItemPosition());
                    Bundle b = new Bundle();
                    // Uses the padded item text, so hour 7 and minute 5 send "DRJ=07:05".
                    b.putString("com.sydatec.ecolink.totem.EXTRAS_TOTEM_COMMAND_VALUE", "DRJ="+hour_of_reset.getSelectedItem()+":"+minute_of_reset.getSelectedItem());
                    Utils.SendMessage(mBoundedToBluetoothService, mBluetoothService, 103, b, null);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        };

        yearly_reset_listener = new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (day_of_reset.getTag() != null && month_of_reset.getTag() != null &&
                        ((((Integer) day_of_reset.getTag()).intValue() != day_of_reset.getSelectedItemPosition()) ||
                                (((Integer) month_of_reset.getTag()).intValue() != month_of_reset.getSelectedItemPosition()))) {
                    day_of_reset.setTag(day_of_reset.getSelectedItemPosition());
                    month_of_reset.setTag(month_of_reset.getSelectedItemPosition());
                    Bundle b = new Bundle();
                    // Positions are zero-based, so day position 4 and month position 1 send
                    // "DRA=05/02".
                    b.putString("com.sydatec.ecolink.totem.EXTRAS_TOTEM_COMMAND_VALUE", "DRA="+String.format("%02d", day_of_reset.getSelectedItemPosition() + 1)+"/"+
                            String.format("%02d",month_of_reset.getSelectedItemPosition() + 1));
                    Utils.SendMessage(mBoundedToBluetoothService, mBluetoothService, 103, b, null);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        };

        totem_brightness_seekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Progress starts at zero, so the shown percentage is progress plus one: progress
                // 49 shows 50%.
                totem_brightness_txt.setText(getString(R.string.totem_brightness)+" "+(progress+1)+"%");
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                Bundle b = new Bundle();
                b.putString("com.sydatec.ecolink.totem.EXTRAS_TOTEM_COMMAND_VALUE", "L0O="+(totem_brightness_seekbar.getProgress()+1));
                Utils.SendMessage(mBoundedToBluetoothService, mBluetoothService, 103, b, null);
                b = new Bundle();
                b.putString("com.sydatec.ecolink.totem.EXTRAS_TOTEM_COMMAND_VALUE", "L1O="+(totem_brightness_seekbar.getProgress()+1));
                Utils.SendMessage(mBoundedToBluetoothService, mBluetoothService, 103, b, null);
            }
        });

    }

    private void refreshInfoTools() {
        // desactivation des listener sur les spinners le temps d'ajuster leur valeurs d'apres le totem
        // lié, pour ne pas renvoyer ces valeurs au totem comme une modification
        hour_of_reset.setOnItemSelectedListener(null);
        minute_of_reset.setOnItemSelectedListener(null);

        // Reads the totem from the service singleton on every refresh, so a refresh after a
        // broadcast picks up new values.
        mTotem = BluetoothService.getInstance().getTotem();
        if(mTotem != null) {
            if (mTotem.getBrightness_1() != null) {
                totem_brightness_txt.setText(getString(R.string.totem_brightness) + " " + mTotem.getBrightness_1() + "%");
                // Inverse of the +1 in the label: brightness 50 becomes progress 49.
                totem_brightness_seekbar.setProgress(mTotem.getBrightness_1() - 1);
            }
            if(mTotem.getHeure_reset_journalier() != null) {
                // The reset time is read as "HH:MM", with characters 0-1 as the hour and 3-4 as
                // the minute, so "07:30" gives tag and selection 7 and 30. Tags are set before the
                // selection so the listener finds matching values.
                hour_of_reset.setTag(Integer.parseInt(mTotem.getHeure_reset_journalier().substring(0, 2)));
                minute_of_reset.setTag(Integer.parseInt(mTotem.getHeure_reset_journalier().substring(3, 5)));
                hour_of_reset.setSelection(Integer.parseInt(mTotem.getHeure_reset_journalier().substring(0, 2)));
                minute_of_reset.setSelection(Integer.parseInt(mTotem.getHeure_reset_journalier().substring(3, 5)));
            }
            if(mTotem.getDate_reset_annuel() != null) {
                // The date is read as "DD/MM" and shifted to zero-based positions, so "15/04"
                // gives day 14 and month 3.
                day_of_reset.setTag(Integer.parseInt(mTotem.getDate_reset_annuel().substring(0, 2)) - 1);
                month_of_reset.setTag(Integer.parseInt(mTotem.getDate_reset_annuel().substring(3, 5)) - 1);
                day_of_reset.setSelection(Integer.parseInt(mTotem.getDate_reset_annuel().substring(0, 2)) - 1);
                month_of_reset.setSelection(Integer.parseInt(mTotem.getDate_reset_annuel().substring(3, 5)) - 1);
            }
        }

        // Reattached after the selections; any selection callback delivered afterwards still finds
        // each tag equal to its position and sends nothing.
        hour_of_reset.setOnItemSelectedListener(daily_reset_listener);
        minute_of_reset.setOnItemSelectedListener(daily_reset_listener);
        day_of_reset.setOnItemSelectedListener(yearly_reset_listener);
        month_of_reset.setOnItemSelectedListener(yearly_reset_listener);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Refreshes on every resume so the widgets show the totem's values after returning to the
        // screen.
        refreshInfoTools();
    }

    @Override
    protected void registerReceiver() {
        // Listens only for the totem-changed action on the local broadcast bus, and that action
        // triggers refreshInfoTools.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mBluetoothBroadcastReceiver,
                new IntentFilter("com.sydatec.ecolink.ACTION_TOTEM_CHANGED"));
    }

    @Override
    protected void unregisterReceiver() {
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mBluetoothBroadcastReceiver);
    }

    protected BroadcastReceiver mBluetoothBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("com.sydatec.ecolink.ACTION_TOTEM_CHANGED")){
                refreshInfoTools();
            }
        }
    };

    @Override
    protected int getLayoutResId() {
        return R.layout.fragment_02_totem_tools;
    }
}
