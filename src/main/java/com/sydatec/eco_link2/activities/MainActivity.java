package com.sydatec.eco_link2.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.TextView;

import com.sydatec.eco_link2.R;
import com.sydatec.eco_link2.fragments.BluetoothDeviceListFragment;
import com.sydatec.eco_link2.fragments.DisplayFragment;
import com.sydatec.eco_link2.fragments.NotConnectedFragment;
import com.sydatec.eco_link2.fragments.RetrieveFragment;
import com.sydatec.eco_link2.fragments.UploadFragment;
import com.sydatec.eco_link2.fragments.tools.ToolsFragment;
import com.sydatec.eco_link2.models.Counter;
import com.sydatec.eco_link2.services.BluetoothService;
import com.sydatec.eco_link2.totem.fragments.TotemDisplayFragment;
import com.sydatec.eco_link2.totem.fragments.TotemToolsFragment;
import com.sydatec.eco_link2.totem.models.Totem;

/**
 * The app's start: hosts every screen in one container, under a bottom tab bar
 * (0 devices, 1 display, 2 retrieve, 3 upload, 4 tools).
 * <p/>
 * The device list is the root screen. A tab's screen replaces it, and a pushed screen is added on
 * top of the screen below (which stays in getFragments()), each in a back stack entry named with
 * its class name, so Back and popBackStack(name) return to the screen below.
 */
public class MainActivity extends AppCompatActivity {

    private static final int[] TAB_IDS = {R.id.tab_devices, R.id.tab_display, R.id.tab_retrieve, R.id.tab_upload, R.id.tab_tools};
    private static final int TAB_SELECTED_COLOR = 0xFFC8E6C9;
    private static final int TAB_COLOR = 0xFFFFFFFF;

    /** Action bar title, set by each screen. */
    public TextView mtitle_action_bar;

    private View mBottomTabs;
    private TextView[] mTabs = new TextView[TAB_IDS.length];
    private TextView mUploadBadge;
    private TextView mConnectedCounterText;
    private int mCurrentTab = 0;
    /** The counter or totem whose screens are shown, null when none is connected. */
    private Object mConnected;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        mtitle_action_bar = new TextView(this);
        mtitle_action_bar.setTextAppearance(this, R.style.TextAppearance_AppCompat_Widget_ActionBar_Title_Inverse);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowTitleEnabled(false);
            actionBar.setDisplayShowCustomEnabled(true);
            actionBar.setCustomView(mtitle_action_bar);
        }

        mBottomTabs = findViewById(R.id.bottom_tabs);
        mUploadBadge = (TextView) findViewById(R.id.upload_badge);
        mConnectedCounterText = (TextView) findViewById(R.id.connected_counter_text);
        for (int i = 0; i < TAB_IDS.length; i++) {
            final int tab = i;
            mTabs[i] = (TextView) findViewById(TAB_IDS[i]);
            mTabs[i].setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showTab(tab);
                }
            });
        }

        getSupportFragmentManager().addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
            @Override
            public void onBackStackChanged() {
                if (getSupportFragmentManager().getBackStackEntryCount() == 0) mCurrentTab = 0;
                refreshTabs();
            }
        });

        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.fragment_container, BluetoothDeviceListFragment.newInstance(0)).commit();
        }
        refreshTabs();
    }

    @Override
    protected void onResume() {
        super.onResume();
        IntentFilter filter = new IntentFilter("com.sydatec.ecolink.ACTION_COUNTER_CHANGED");
        filter.addAction("com.sydatec.ecolink.ACTION_TOTEM_CHANGED");
        filter.addAction("com.sydatec.ecolink.ACTION_DISCONNECT");
        LocalBroadcastManager.getInstance(this).registerReceiver(mConnectionReceiver, filter);
        // Catches up with a connection made or lost while another activity was in front.
        refreshConnection();
    }

    @Override
    protected void onPause() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mConnectionReceiver);
        super.onPause();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        if (getSupportFragmentManager().getBackStackEntryCount() == 0) leaveDevice();
    }

    @Override
    protected void onDestroy() {
        // Leaving the app ends the connection the started service keeps.
        if (isFinishing()) {
            LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("com.sydatec.ecolink.ACTION_DISCONNECT"));
            stopService(new Intent(this, BluetoothService.class));
        }
        super.onDestroy();
    }

    /**
     * Back on the device list, the connected counter or totem is left: the service closes the link.
     */
    private void leaveDevice() {
        if (mConnected == null) return;
        mConnected = null;
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("com.sydatec.ecolink.ACTION_DISCONNECT"));
    }

    private final BroadcastReceiver mConnectionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("com.sydatec.ecolink.ACTION_DISCONNECT".equals(intent.getAction())) {
                if (mConnected != null) {
                    mConnected = null;
                    showTab(0);
                }
            } else {
                refreshConnection();
            }
        }
    };

    /**
     * Shows the display tab of a newly connected counter or totem, or the device list once the
     * connected one is gone.
     */
    private void refreshConnection() {
        BluetoothService service = BluetoothService.getInstance();
        Object device = service == null ? null : service.getCounter();
        if (device == null && service != null) device = service.getTotem();
        if (device == mConnected) return;
        mConnected = device;
        if (device == null) {
            showTab(0);
        } else {
            if (device instanceof Counter) {
                mConnectedCounterText.setText(getString(R.string.main_connected_counter, ((Counter) device).getSerialNumber()));
            }
            showTab(1);
        }
    }

    /**
     * Shows a tab: the back stack is emptied down to the device list, then the tab's screen
     * replaces it (nothing more for tab 0).
     */
    private void showTab(int tab) {
        if (tab == 0) leaveDevice();
        FragmentManager fm = getSupportFragmentManager();
        fm.popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        mConnectedCounterText.setVisibility(View.GONE);
        setBottomTabVisibility(true);
        mCurrentTab = tab;
        if (tab != 0) {
            Fragment fragment = tabFragment(tab);
            fm.beginTransaction().replace(R.id.fragment_container, fragment).addToBackStack(fragment.getClass().getName()).commit();
            fm.executePendingTransactions();
        }
        refreshTabs();
    }

    private Fragment tabFragment(int tab) {
        BluetoothService service = BluetoothService.getInstance();
        Counter counter = service == null ? null : service.getCounter();
        Totem totem = service == null ? null : service.getTotem();
        switch (tab) {
            case 1:
                if (counter != null) return DisplayFragment.newInstance(tab);
                if (totem != null) return TotemDisplayFragment.newInstance(tab);
                break;
            case 2:
                if (counter != null) return RetrieveFragment.newInstance(tab);
                break;
            case 3:
                // Without a counter the upload screen lists the files of every counter.
                return UploadFragment.newInstance(tab);
            default:
                if (counter != null) return ToolsFragment.newInstance(tab);
                if (totem != null) return TotemToolsFragment.newInstance(tab);
                break;
        }
        return NotConnectedFragment.newInstance(tab);
    }

    private void refreshTabs() {
        boolean totem = mConnected instanceof Totem;
        for (int i = 0; i < mTabs.length; i++) {
            mTabs[i].setBackgroundColor(i == mCurrentTab ? TAB_SELECTED_COLOR : TAB_COLOR);
        }
        // A totem has a display and tools only.
        mTabs[2].setVisibility(totem ? View.GONE : View.VISIBLE);
        findViewById(R.id.tab_upload_frame).setVisibility(totem ? View.GONE : View.VISIBLE);
    }

    /**
     * Shows a screen on top of the current one; Back returns to the current one.
     */
    public void PushFragment(Fragment fragment) {
        FragmentManager fm = getSupportFragmentManager();
        fm.beginTransaction().add(R.id.fragment_container, fragment).addToBackStack(fragment.getClass().getName()).commit();
        fm.executePendingTransactions();
        // The screen below stays (with its menu items): the new one covers it and takes its taps.
        View view = fragment.getView();
        if (view != null) {
            if (view.getBackground() == null) view.setBackgroundColor(Color.WHITE);
            view.setClickable(true);
        }
    }

    public void setBottomTabVisibility(boolean visible) {
        mBottomTabs.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * Starts BluetoothService, so that the connection outlives the screens' bindings.
     */
    public void startBluetoothService() {
        startService(new Intent(this, BluetoothService.class));
    }

    /**
     * Pairing is over: the pairing screen gives way to the counter's display.
     */
    public void AppairageFinish() {
        // The connection receiver may already have shown the display of the refreshed counter.
        if (mCurrentTab != 1 || getSupportFragmentManager().getBackStackEntryCount() != 1) {
            showTab(1);
        }
    }

    /**
     * Shows the number of files still to upload on the upload tab (nothing when 0).
     */
    public void setUploadBadge(int count) {
        mUploadBadge.setText(String.valueOf(count));
        mUploadBadge.setVisibility(count > 0 ? View.VISIBLE : View.GONE);
    }
}
