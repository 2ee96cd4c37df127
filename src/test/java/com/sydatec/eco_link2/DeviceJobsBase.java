/*
 * Gives the device tests a shared setup and a set of screen helpers. Before each test, startApp
 * switches BluetoothService.BOUCHON and sound off and parses a user holding rights 1 to 10 from
 * JSON, all before super.startApp() runs, so they are already in place when it does. connect
 * chains three steps: search clicks the browse button and reads the list rows, tapDevice clicks
 * the row whose device name matches, and then connect waits for either display fragment. The other
 * helpers read texts, toasts and strings, click menu items and answer the latest dialog.
 */
package com.sydatec.eco_link2;

import android.app.Dialog;
import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.sydatec.eco_link2.fragments.DisplayFragment;
import com.sydatec.eco_link2.models.User;
import com.sydatec.eco_link2.services.AudioService;
import com.sydatec.eco_link2.services.BluetoothService;
import com.sydatec.eco_link2.totem.fragments.TotemDisplayFragment;

import org.junit.Before;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/** Jobs on the counters and totem of the stand-in: a technician with every right, and the taps they share. */
public abstract class DeviceJobsBase extends AppTestBase {

    @Before
    @Override
    public void startApp() {
        BluetoothService.BOUCHON = false;
        AudioService.sound_enable = false;
        User.currentUser = new Gson().fromJson("{\"id\":7,\"username\":\"tech\",\"pass\":\"secret\",\"listRights\":[1,2,3,4,5,6,7,8,9,10]}", User.class);
        super.startApp();
    }

    /** Searches with the device list's button and gives its rows ("name serial"). */
    protected List<String> search() {
        click(R.id.ic_browse_devices);
        // The search counts as done only once BOUCHON is false and the progress bar is not
        // VISIBLE; both GONE and INVISIBLE end the wait.
        waitUntil(() -> !BluetoothService.BOUCHON && find(R.id.browseDevicesProgressBar).getVisibility() != View.VISIBLE);
        return rows(R.id.devices_list);
    }

    /** The texts of each row of a list, joined by spaces. */
    protected List<String> rows(int listId) {
        ListView list = find(listId);
        List<String> rows = new ArrayList<>();
        // Each row's view is built fresh through the adapter with no recycled view, so the texts
        // read are what the adapter binds for that position, whatever the screen shows.
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            rows.add(allTexts(list.getAdapter().getView(i, null, list)).trim());
        return rows;
    }

    /**
     * Walks the view tree depth first: a TextView gives its text plus one space, a ViewGroup the
     * concatenation of its children in order, and any other view an empty string; a row with
     * TextViews "A" and "B" gives "A B ", which rows trims to "A B".
     */
    private static String allTexts(View v) {
        if (v instanceof TextView) return ((TextView) v).getText() + " ";
        String s = "";
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) s += allTexts(((ViewGroup) v).getChildAt(i));
        return s;
    }

    /** Taps a found device and waits for its display tab. */
    protected void connect(String serial) {
        search();
        tapDevice(serial);
        // Either fragment ends the wait, since the same helper serves counters and totems, whose
        // display tabs are different fragment classes.
        waitUntil(() -> visibleFragment() instanceof DisplayFragment || visibleFragment() instanceof TotemDisplayFragment);
    }

    /**
     * Clicks every row whose device name equals the serial and keeps looping after a match, so a
     * serial listed twice is clicked twice, and a serial that is missing clicks nothing.
     */
    protected void tapDevice(String serial) {
        AdapterView<?> list = find(R.id.devices_list);
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            if (((BluetoothDevice) list.getAdapter().getItem(i)).getName().equals(serial)) clickItem(R.id.devices_list, i);
    }

    protected String text(int id) {
        return ((TextView) find(id)).getText().toString();
    }

    protected void menu(int itemId) {
        shadowOf(activity).clickMenuItem(itemId);
        idle();
    }

    /** Taps a button of the dialog on top. */
    protected void answer(int which) {
        // Only the latest dialog shown is used; it must be a framework or support-library
        // AlertDialog, since any other type fails the cast, and which must be one of the
        // DialogInterface.BUTTON_ constants.
        Dialog d = ShadowDialog.getLatestDialog();
        Button b = d instanceof android.app.AlertDialog ? ((android.app.AlertDialog) d).getButton(which)
                : ((android.support.v7.app.AlertDialog) d).getButton(which);
        b.performClick();
        idle();
    }

    protected void answerYes() {
        answer(DialogInterface.BUTTON_POSITIVE);
    }

    protected String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    protected String string(int id, Object... args) {
        return activity.getString(id, args);
    }
}
