/*
 * Shows a grid of tool entries to users with the tools right, and otherwise hides the grid and
 * shows a not-authorised view. Entry labels and drawable ids are built as two lists kept in the
 * same order, and the adapter receives them as arrays. A tap reads the drawable id at the tapped
 * position to decide which fragment MainActivity pushes. The maintenance entry is appended last,
 * and only for users with installer-mode rights.
 */
package com.sydatec.eco_link2.fragments.tools;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;

import com.sydatec.eco_link2.R;
import com.sydatec.eco_link2.activities.MainActivity;
import com.sydatec.eco_link2.adapter.ToolsFragmentAdapter;
import com.sydatec.eco_link2.fragments.AppairageCounterFragment;
import com.sydatec.eco_link2.fragments.BaseFragment;
import com.sydatec.eco_link2.fragments.RetrieveFragment;
import com.sydatec.eco_link2.fragments.maintenance.MaintenanceFragment;
import com.sydatec.eco_link2.fragments.modem.TestModem;
import com.sydatec.eco_link2.fragments.sensor.SensorFragment;
import com.sydatec.eco_link2.models.User;
import com.sydatec.eco_link2.services.BluetoothService;

import java.util.ArrayList;

public class ToolsFragment extends BaseFragment {

    /**
     * Drawable ids in grid order; they also serve as the dispatch keys in the click listener.
     */
    ArrayList<Integer> imageId;
    ArrayList<String> Menu;
    private TextView NotAuthorize;

    /**
     * This fragment is the fragment tools, list of tools pop up tools menu item
     *
     * @param argsInstance an instance identified to this fragment.
     * @return a new tools fragment instance
     */
    public static ToolsFragment newInstance(int argsInstance) {
        Bundle args = new Bundle();
        args.putInt("argsInstance", argsInstance);
        ToolsFragment fragment = new ToolsFragment();
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    protected void setupViews(View view) {
        BluetoothService.getInstance().getCounter();
        GridView grid = (GridView) view.findViewById(R.id.toolsFragment_grid);

        // Returns before the lists are built, so Menu and imageId stay null for users without the
        // tools right.
        if (!User.rights(User.RIGHT_TOOLS)) {
            grid.setVisibility(View.GONE);
            view.findViewById(R.id.NotAuthorize).setVisibility(View.VISIBLE);
            return;
        }
        // Every label add is paired with an image add right after it, keeping index i of both
        // lists on the same entry.
        Menu = new ArrayList<>();
        imageId = new ArrayList<Integer>();
        Menu.add(getActivity().getResources().getString(R.string.icon_sensor));
        imageId.add(R.drawable.ic_sensor);
        Menu.add(getActivity().getResources().getString(R.string.icon_sync_clock));
        imageId.add(R.drawable.ic_sync_clock);
        Menu.add(getActivity().getResources().getString(R.string.icon_modem_tools));
        imageId.add(R.drawable.ic_modem);
        Menu.add(getActivity().getResources().getString(R.string.icon_reinitialize));
        imageId.add(R.drawable.ic_reinitialize);
        Menu.add(getActivity().getResources().getString(R.string.icon_releve_support));
        imageId.add(R.drawable.ic_support);
        // Being last, the maintenance entry never shifts the positions of the five entries above
        // it.
        if (User.rights(User.RIGHT_INSTALLER_MODE)) {
            Menu.add(getActivity().getResources().getString(R.string.maintenance_menu));
            imageId.add(R.drawable.ic_maintenance);
        }
        // Copies the boxed ids into an int array because the adapter takes int[]; each element is
        // unboxed on assignment.
        int[] iD = new int[imageId.size()];
        int i=0;
        for (Integer val : imageId){
            iD[i] = val;
            i++;
        }
        Integer[] icon = imageId.toArray(new Integer[imageId.size()]);

        ToolsFragmentAdapter adapter = new ToolsFragmentAdapter(getActivity(), Menu.toArray(new String[Menu.size()]), iD);
        grid.setAdapter(adapter);
        grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id)
            {
                // With installer rights there are six entries, so position 5 maps to
                // ic_maintenance; without them, position 4 maps to ic_support and opens
                // SupportRetrieveFragment.
                switch (imageId.get(position))
                {
                    case R.drawable.ic_sensor:
                        ((MainActivity)getActivity()).PushFragment(SensorFragment.newInstance(0));
                        break;
                    case R.drawable.ic_sync_clock:
                         ((MainActivity)getActivity()).PushFragment(SynchronizationClockFragment.newInstance(0));
                        break;
                    case R.drawable.ic_diagnostic_file:
                        break;
                    case R.drawable.ic_maintenance:
                        ((MainActivity) getActivity()).PushFragment(MaintenanceFragment.newInstance(0));
                        break;
                    case R.drawable.ic_modem:
                        // The modem test opens only when a current counter reports it available.
                        // Otherwise the tap does nothing.
                        if (BluetoothService.getInstance().getCounter() != null && BluetoothService.getInstance().getCounter().testModemAvailable()) {
                            ((MainActivity) getActivity()).PushFragment(TestModem.newInstance(0));
                        }
                        break;
                    case R.drawable.ic_call_support:
                        break;
                    // The reinitialize entry opens the pairing fragment, not a reset screen of its
                    // own.
                    case R.drawable.ic_reinitialize:
                        ((MainActivity)getActivity()).PushFragment(AppairageCounterFragment.newInstance(0));
                        break;
                    case R.drawable.ic_support:
                        ((MainActivity)getActivity()).PushFragment(SupportRetrieveFragment.newInstance(0));
                        break;
                    default:
                        ((MainActivity)getActivity()).PushFragment(RetrieveFragment.newInstance(0));
                        break;
                }
            }
        });
    }
    @Override
    protected int getLayoutResId() {
        return R.layout.fragment_04_tools;
    }
}
