/*
 * Shows one totem's state, taken from the BluetoothService singleton: serial, software and
 * hardware versions, voltage, current, power, and yearly, monthly, daily and since-install
 * counters. setupViews binds the views, and refreshInfoDisplay fills the texts from the current
 * Totem. refreshAffStatus then shows or hides each counter row and edit icon according to
 * Totem.isShow. Once the service is bound, a scheduled task sends message 101 every
 * REFRESH_COUNTS_PERIOD ms until onStop shuts it down, and each ACTION_TOTEM_CHANGED local
 * broadcast redraws the screen. Options-menu items and setTotemDisplay send messages 100 and 102
 * to 104 through Utils.SendMessage.
 */
package com.sydatec.eco_link2.totem.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sydatec.eco_link2.R;
import com.sydatec.eco_link2.activities.MainActivity;
import com.sydatec.eco_link2.fragments.BaseFragment;
import com.sydatec.eco_link2.services.BluetoothService;
import com.sydatec.eco_link2.totem.models.Afficheur;
import com.sydatec.eco_link2.totem.models.Totem;
import com.sydatec.eco_link2.utilities.Utils;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class TotemDisplayFragment extends BaseFragment {

    /**
     * Period in milliseconds, used with TimeUnit.MILLISECONDS, so 5000 means one count request
     * every five seconds after the first, which is sent at delay 0.
     */
    private static final int REFRESH_COUNTS_PERIOD = 5000;
    /**
     * Latest Totem snapshot, replaced on each refreshInfoDisplay call; refreshAffStatus reads it
     * and is only called once it is known to be non-null.
     */
    private Totem mTotem;
    private TextView mSerial;
    private LinearLayout counter_info;
    private LinearLayout counter_info_expand;
    private ImageView exp_counter_info;
    /**
     * This fragment, handed to every Utils.initEditText call; assigned at the start of setupViews,
     * before those calls.
     */
    private BaseFragment me;
    /**
     * One listener shared by the header, the serial view and the expanded panel, so clicking any
     * of them toggles the same panel.
     */
    View.OnClickListener clickListener;
    private Menu display_menu;

    /**
     * Each counter is a group of four views passed together to Utils.initEditText: a TextView
     * showing the value, an EditText, and two ImageViews, the first of which refreshAffStatus
     * shows or hides.
     */
    private TextView yearlyA;
    private EditText yearlyAEdit;
    private ImageView yearlyAEditImg;
    private ImageView yearlyAEditValidate;
    private TextView yearlyB;
    private EditText yearlyBEdit;
    private ImageView yearlyBEditImg;
    private ImageView yearlyBEditValidate;
    private TextView monthlyA;
    private EditText monthlyAEdit;
    private ImageView monthlyAEditImg;
    private ImageView monthlyAEditValidate;
    private TextView monthlyB;
    private EditText monthlyBEdit;
    private ImageView monthlyBEditImg;
    private ImageView monthlyBEditValidate;
    private TextView dailyA;
    private EditText dailyAEdit;
    private ImageView dailyAEditImg;
    private ImageView dailyAEditValidate;
    private TextView dailyB;
    private EditText dailyBEdit;
    private ImageView dailyBEditImg;
    private ImageView dailyBEditValidate;
    private TextView cumul;
    private EditText cumulEdit;
    private ImageView cumulEditImg;
    private ImageView cumulEditValidate;
    /**
     * Null until the first onBluetoothServiceBinded; onStop shuts it down.
     */
    private ScheduledExecutorService mExec;

    /**
     * Stores argsInstance under the key "argsInstance" in the fragment arguments; nothing in this
     * class reads it back.
     */
    public static TotemDisplayFragment newInstance(int argsInstance)
    {
        final Bundle args = new Bundle();
        args.putInt("argsInstance", argsInstance);
        final TotemDisplayFragment fragment = new TotemDisplayFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    protected int getLayoutResId() {
        // Layout resource returned to the base class for this fragment's root view.
        return R.layout.fragment_01_totem_display;
    }

    @Override
    protected void setupViews(View rootView) {
        me = this;

        // Without this, onCreateOptionsMenu and onOptionsItemSelected below would not be called
        // for this fragment.
        setHasOptionsMenu(true);

        mSerial = (TextView) rootView.findViewById(R.id.counter_serial);

        counter_info = (LinearLayout) rootView.findViewById(R.id.counter_info);
        counter_info_expand = (LinearLayout) rootView.findViewById(R.id.counter_info_expand);
        exp_counter_info = (ImageView) rootView.findViewById(R.id.exp_counter_info);

        yearlyA = (TextView) rootView.findViewById(R.id.yearlyA);
        yearlyAEdit = (EditText) rootView.findViewById(R.id.yearlyA_edit);
        yearlyAEditImg = (ImageView) rootView.findViewById(R.id.yearlyA_mode_edit);
        yearlyAEditValidate = (ImageView) rootView.findViewById(R.id.yearlyA_mode_edit_validate);
        yearlyB = (TextView) rootView.findViewById(R.id.yearlyB);
        yearlyBEdit = (EditText) rootView.findViewById(R.id.yearlyB_edit);
        yearlyBEditImg = (ImageView) rootView.findViewById(R.id.yearlyB_mode_edit);
        yearlyBEditValidate = (ImageView) rootView.findViewById(R.id.yearlyB_mode_edit_validate);

        monthlyA = (TextView) rootView.findViewById(R.id.monthlyA);
        monthlyAEdit = (EditText) rootView.findViewById(R.id.monthlyA_edit);
        monthlyAEditImg = (ImageView) rootView.findViewById(R.id.monthlyA_mode_edit);
        monthlyAEditValidate = (ImageView) rootView.findViewById(R.id.monthlyA_mode_edit_validate);
        monthlyB = (TextView) rootView.findViewById(R.id.monthlyB);
        monthlyBEdit = (EditText) rootView.findViewById(R.id.monthlyB_edit);
        monthlyBEditImg = (ImageView) rootView.findViewById(R.id.monthlyB_mode_edit);
        monthlyBEditValidate = (ImageView) rootView.findViewById(R.id.monthlyB_mode_edit_validate);

        dailyA = (TextView) rootView.findViewById(R.id.dailyA);
        dailyAEdit = (EditText) rootView.findViewById(R.id.dailyA_edit);
        dailyAEditImg = (ImageView) rootView.findViewById(R.id.dailyA_mode_edit);
        dailyAEditValidate = (ImageView) rootView.findViewById(R.id.dailyA_mode_edit_validate);
        dailyB = (TextView) rootView.findViewById(R.id.dailyB);
        dailyBEdit = (EditText) rootView.findViewById(R.id.dailyB_edit);
        dailyBEditImg = (ImageView) rootView.findViewById(R.id.dailyB_mode_edit);
        dailyBEditValidate = (ImageView) rootView.findViewById(R.id.dailyB_mode_edit_validate);

        cumul = (TextView) rootView.findViewById(R.id.cumul);
        cumulEdit = (EditText) rootView.findViewById(R.id.cumul_edit);
        cumulEditImg = (ImageView) rootView.findViewById(R.id.cumul_mode_edit);
        cumulEditValidate = (ImageView) rootView.findViewById(R.id.cumul_mode_edit_validate);

        ((MainActivity) getActivity()).setBottomTabVisibility(true);

        clickListener = OnClickListenerExpandCollapse();

        counter_info.setOnClickListener(clickListener);
        mSerial.setOnClickListener(clickListener);
        counter_info_expand.setOnClickListener(clickListener);
        // Starts collapsed, so the first click goes through the "not VISIBLE" branch of the toggle
        // and expands the panel.
        counter_info_expand.setVisibility(View.GONE);

        // Fills texts and row visibility from the current Totem before the edit controls are
        // wired; if the service has no totem yet, the views keep their layout defaults.
        refreshInfoDisplay(rootView);

        // Ties each counter's four views to its Afficheur type, passing the same value 15 for
        // every counter; the texts shown were set just above.
        Utils.initEditText(me, Afficheur.TYPE_YEARLYA, yearlyA, yearlyAEdit, yearlyAEditImg, 15, yearlyAEditValidate);
        Utils.initEditText(me, Afficheur.TYPE_YEARLYB, yearlyB, yearlyBEdit, yearlyBEditImg, 15, yearlyBEditValidate);
        Utils.initEditText(me, Afficheur.TYPE_MONTHLYA, monthlyA, monthlyAEdit, monthlyAEditImg, 15, monthlyAEditValidate);
        Utils.initEditText(me, Afficheur.TYPE_MONTHLYB, monthlyB, monthlyBEdit, monthlyBEditImg, 15, monthlyBEditValidate);
        Utils.initEditText(me, Afficheur.TYPE_DAILYA, dailyA, dailyAEdit, dailyAEditImg, 15, dailyAEditValidate);
        Utils.initEditText(me, Afficheur.TYPE_DAILYB, dailyB, dailyBEdit, dailyBEditImg, 15, dailyBEditValidate);
        Utils.initEditText(me, Afficheur.TYPE_SINCE_INSTALL, cumul, cumulEdit, cumulEditImg, 15, cumulEditValidate);
    }

    /**
     * Any state other than VISIBLE (GONE or INVISIBLE) counts as collapsed and expands with an up
     * chevron. Otherwise the panel is hidden, the chevron points down and the bottom tab is shown
     * again. Example: starting from GONE, clicks alternate VISIBLE, GONE, VISIBLE.
     */
    private View.OnClickListener OnClickListenerExpandCollapse() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (counter_info_expand.getVisibility() != View.VISIBLE) {
                    counter_info_expand.setVisibility(View.VISIBLE);
                    exp_counter_info.setImageResource(R.drawable.ic_chevron_up_12dp);
                } else {
                    counter_info_expand.setVisibility(View.GONE);
                    exp_counter_info.setImageResource(R.drawable.ic_chevron_down_12dp);
                    ((MainActivity) getActivity()).setBottomTabVisibility(true);
                }
            }
        };
    }

    /**
     * Copies the current totem's serial into both the action-bar title and the serial view, then
     * fills versions, readings and counters. Any exception is caught and logged under "EXCEPTION
     * TOTEM", so a failure midway leaves fields already set updated and later ones unchanged; a
     * null totem changes nothing.
     */
    private void refreshInfoDisplay(View rootView) {
        try {
            mTotem = BluetoothService.getInstance().getTotem();
            if (mTotem != null) {

                ((MainActivity) getActivity()).mtitle_action_bar.setText(mTotem.getSerial());
                mSerial.setText(mTotem.getSerial());

                ((TextView) rootView.findViewById(R.id.totem_version_soft)).setText(mTotem.getmSoftwareVersion());
                ((TextView) rootView.findViewById(R.id.totem_version_hard)).setText(mTotem.getmHardwareVersion());
                ((TextView) rootView.findViewById(R.id.totem_tension_alim)).setText(mTotem.getVoltage());
                ((TextView) rootView.findViewById(R.id.totem_conso_courant)).setText(mTotem.getCurrent());
                ((TextView) rootView.findViewById(R.id.totem_power_consumption)).setText(mTotem.getPower());

                TextView displayAnnual = (TextView) rootView.findViewById(R.id.display_yearly_total);
                // A null counter shows "N/A"; otherwise the value is concatenated with "" to get
                // its text, e.g. an annual count of 42 shows the yearly label followed by " 42".
                displayAnnual.setText(getString(R.string.totem_count_yearly) + " " + (mTotem.getCount_annual() == null ? "N/A" : mTotem.getCount_annual()+""));
                yearlyA.setText(mTotem.getCount_annual_A() == null ? "N/A" : mTotem.getCount_annual_A()+"");
                yearlyB.setText(mTotem.getCount_annual_B() == null ? "N/A" : mTotem.getCount_annual_B()+"");

                // Monthly counters are only filled when the software version exceeds 228: version
                // 228 hides the monthly row, 229 fills it. refreshAffStatus applies the same test.
                if (mTotem.getmVersionSoft() > 228) {
                    TextView displayMonthly = (TextView) rootView.findViewById(R.id.display_monthly_total);
                    displayMonthly.setText(getString(R.string.totem_count_monthly) + " " + (mTotem.getCount_month() == null ? "N/A" : mTotem.getCount_month()+""));
                    monthlyA.setText(mTotem.getCount_month_A() == null ? "N/A" : mTotem.getCount_month_A()+"");
                    monthlyB.setText(mTotem.getCount_month_B() == null ? "N/A" : mTotem.getCount_month_B()+"");
                }
                else
                {
                    rootView.findViewById(R.id.linearLayoutMonthly).setVisibility(View.GONE);
                }

                TextView displayDailiy = (TextView) rootView.findViewById(R.id.display_daily_total);
                displayDailiy.setText(getString(R.string.totem_count_daily) + " " + (mTotem.getCount_day() == null ? "N/A" : mTotem.getCount_day()+""));
                dailyA.setText(mTotem.getCount_day_A() == null ? "N/A" : mTotem.getCount_day_A()+"");
                dailyB.setText(mTotem.getCount_day_B() == null ? "N/A" : mTotem.getCount_day_B()+"");

                // The since-install counter has no total label, only its value.
                cumul.setText(mTotem.getCount_since_install() == null ? "N/A" : mTotem.getCount_since_install()+"");

               // Visibility is applied after the texts, so a hidden row still holds current
               // values.
               refreshAffStatus(rootView);

            }
        } catch (Exception e) {
            Log.d("EXCEPTION TOTEM", "Exception " + e.getMessage());
        }
    }
    /**
     * For each period, the A or B edit icon is shown when isShow is true for its type, and the row
     * is visible when any of the A, B or whole-period flags is true. The whole-period flag is
     * checked last, so it forces both icons visible even after A or B hid them; e.g. YEARLYA
     * false, YEARLYB false, YEARLY true gives both icons and the row shown.
     */
    private void refreshAffStatus(View rootView)
    {
        boolean ShowBox = false;

        if(mTotem.isShow(Afficheur.TYPE_YEARLYA)) {
            ShowBox = true;
            yearlyAEditImg.setVisibility(View.VISIBLE);
        }
        else
            yearlyAEditImg.setVisibility(View.GONE);

        if(mTotem.isShow(Afficheur.TYPE_YEARLYB)) {
            ShowBox = true;
            yearlyBEditImg.setVisibility(View.VISIBLE);
        }
        else
            yearlyBEditImg.setVisibility(View.GONE);

        if(mTotem.isShow(Afficheur.TYPE_YEARLY)) {
            ShowBox = true;
            yearlyAEditImg.setVisibility(View.VISIBLE);
            yearlyBEditImg.setVisibility(View.VISIBLE);
        }

        if(ShowBox)
            rootView.findViewById(R.id.linearLayoutYearly).setVisibility(View.VISIBLE);
        else
            rootView.findViewById(R.id.linearLayoutYearly).setVisibility(View.GONE);

        // Same version gate as refreshInfoDisplay; ShowBox is reset first so the yearly result
        // does not leak into the monthly row.
        if(mTotem.getmVersionSoft() > 228) {
            ShowBox = false;
            if (mTotem.isShow(Afficheur.TYPE_MONTHLYA)) {
                ShowBox = true;
                monthlyAEditImg.setVisibility(View.VISIBLE);
            } else
                monthlyAEditImg.setVisibility(View.GONE);

            if (mTotem.isShow(Afficheur.TYPE_MONTHLYB)) {
                ShowBox = true;
                monthlyBEditImg.setVisibility(View.VISIBLE);
            } else
                monthlyBEditImg.setVisibility(View.GONE);

            if (mTotem.isShow(Afficheur.TYPE_MONTHLY)) {
                ShowBox = true;
                monthlyAEditImg.setVisibility(View.VISIBLE);
                monthlyBEditImg.setVisibility(View.VISIBLE);
            }

            if (ShowBox)
                rootView.findViewById(R.id.linearLayoutMonthly).setVisibility(View.VISIBLE);
            else
                rootView.findViewById(R.id.linearLayoutMonthly).setVisibility(View.GONE);
        }
        else
            rootView.findViewById(R.id.linearLayoutMonthly).setVisibility(View.GONE);

        // Needed because when the version is 228 or lower the monthly branch never resets ShowBox,
        // which would still hold the yearly result.
        ShowBox = false;
        if(mTotem.isShow(Afficheur.TYPE_DAILYA)) {
            ShowBox = true;
            dailyAEditImg.setVisibility(View.VISIBLE);
        }
        else
            dailyAEditImg.setVisibility(View.GONE);

        if(mTotem.isShow(Afficheur.TYPE_DAILYB)) {
            ShowBox = true;
            dailyBEditImg.setVisibility(View.VISIBLE);
        }
        else
            dailyBEditImg.setVisibility(View.GONE);

        if(mTotem.isShow(Afficheur.TYPE_DAILY)) {
            ShowBox = true;
            dailyAEditImg.setVisibility(View.VISIBLE);
            dailyBEditImg.setVisibility(View.VISIBLE);
        }

        if(ShowBox)
            rootView.findViewById(R.id.linearLayoutDaily).setVisibility(View.VISIBLE);
        else
            rootView.findViewById(R.id.linearLayoutDaily).setVisibility(View.GONE);

        // Follows only its own flag; the visibility of cumulEditImg is not changed here.
        if(mTotem.isShow(Afficheur.TYPE_SINCE_INSTALL))
            rootView.findViewById(R.id.linearLayoutSinceBegin).setVisibility(View.VISIBLE);
        else
            rootView.findViewById(R.id.linearLayoutSinceBegin).setVisibility(View.GONE);
    }

    @Override
    protected void registerReceiver() {
        // Listens on the app-local broadcast bus; unregisterReceiver removes the same receiver
        // instance, so the two must stay paired.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mBluetoothBroadcastReceiver, (new IntentFilter("com.sydatec.ecolink.ACTION_TOTEM_CHANGED")));
    }

    @Override
    protected void unregisterReceiver() {
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mBluetoothBroadcastReceiver);
    }

    /**
     * On a matching action, re-runs refreshInfoDisplay against the fragment's current root view,
     * so every totem change redraws all values and visibilities.
     */
    protected BroadcastReceiver mBluetoothBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
             if (intent.getAction().equals("com.sydatec.ecolink.ACTION_TOTEM_CHANGED")) {
                refreshInfoDisplay(getView());
            }
        }
    };

    @Override
    protected void onBluetoothServiceBinded() {
        // A new single-thread executor on each bind, so count requests from one executor never run
        // concurrently.
        mExec =  Executors.newSingleThreadScheduledExecutor();
        // Fires immediately and then every REFRESH_COUNTS_PERIOD ms, sending message 101 with no
        // bundle and no reply messenger. The task only sends; the screen is redrawn only when the
        // broadcast receiver fires.
        mExec.scheduleAtFixedRate(new Runnable() {
                                      public void run() {
                                            Utils.SendMessage(mBoundedToBluetoothService, mBluetoothService, 101, null, null );
                                          Log.d("TOTEMDISPLAY", "GET_COUNTS_TOTEM");
                                      }
                                  }, 0, REFRESH_COUNTS_PERIOD, TimeUnit.MILLISECONDS);

    }

    /**
     * Wraps one command/value pair in a Bundle keyed by the command string and sends message 100.
     * It is the only send in this class that passes mMessenger as the reply target.
     */
    public void setTotemDisplay(String sTotemDisplayCommand, String sTotemDisplayValue) {
        Bundle bundle = new Bundle();
        bundle.putString(sTotemDisplayCommand, sTotemDisplayValue);
        Utils.SendMessage(mBoundedToBluetoothService, mBluetoothService, 100, bundle, mMessenger);
    }

    public  void onPause() {
        super.onPause();
    }

    public void onStop(){
        super.onStop();
        // Stops the periodic count requests while the fragment is not visible (none before the
        // first bind).
        if (mExec != null)
            mExec.shutdown();
    }

    public void onResume(){
        super.onResume();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Keeps the inflated menu in display_menu.
        inflater.inflate(R.menu.totem_display_menu, menu);
        display_menu = menu;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Shadow mode off and on send the same message 102; only the boolean stored under the
        // shadow-mode key differs, false or true.
        if (item.getItemId() == R.id.shadow_mode_off) {
            Bundle bundle;
            bundle = new Bundle();
            bundle.putBoolean("com.sydatec.ecolink.totem.EXTRAS_TOTEM_SHADOW_MODE", false);
            Utils.SendMessage(mBoundedToBluetoothService, mBluetoothService, 102, bundle, null);
        }
        if (item.getItemId() == R.id.shadow_mode_on) {
            Bundle bundle;
            bundle = new Bundle();
            bundle.putBoolean("com.sydatec.ecolink.totem.EXTRAS_TOTEM_SHADOW_MODE", true);
            Utils.SendMessage(mBoundedToBluetoothService, mBluetoothService, 102, bundle, null);
        }
        // Sends message 103 with command value "DD".
        if (item.getItemId() == R.id.totem_demo) {
            Bundle bundle;
            bundle = new Bundle();
            bundle.putString("com.sydatec.ecolink.totem.EXTRAS_TOTEM_COMMAND_VALUE", "DD" );
            Utils.SendMessage(mBoundedToBluetoothService, mBluetoothService, 103, bundle, null);
        }
        // Sends message 104 with no bundle and no reply messenger.
        if (item.getItemId() == R.id.totem_set_date_time) {
            Bundle bundle;
            bundle = new Bundle();
            bundle.putString("com.sydatec.ecolink.totem.EXTRAS_TOTEM_COMMAND_VALUE", "DD" );
            Utils.SendMessage(mBoundedToBluetoothService, mBluetoothService, 104, null, null);
        }
        // Always returns the base implementation's result, whether or not an item above matched.
        return super.onOptionsItemSelected(item);
    }

}
