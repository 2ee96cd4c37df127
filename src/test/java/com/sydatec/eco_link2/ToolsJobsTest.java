/*
 * Tests a counter's tool screens against simulated counters. A typical test connects, opens a tool
 * by its position in the tools grid, edits controls and saves, then waits until the SimCounter's
 * sensor or modem state shows the change; many tests then reconnect to check that the screen reads
 * the stored values back. openTool clicks the tools tab first, so it works from any tab of a
 * connected device. drag calls the seek bar listener as a touch would, around setProgress. The
 * modem tests advance the main looper's clock by 8 seconds to get past the start phase, and one
 * test recreates the activity to see where the app lands.
 */
package com.sydatec.eco_link2;

import android.app.ProgressDialog;
import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.NumberPicker;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.sydatec.eco_link2.db.FilesDAO;
import com.sydatec.eco_link2.devices.RadioRange;
import com.sydatec.eco_link2.devices.SimCounter;
import com.sydatec.eco_link2.fragments.DisplayFragment;
import com.sydatec.eco_link2.fragments.sensor.combo1.ParametersCombo1SimpleFragment1;
import com.sydatec.eco_link2.fragments.sensor.combo2.ParametersCombo2Hexa;
import com.sydatec.eco_link2.fragments.sensor.combo2.ParametersCombo2Multi2GCounterFragment;
import com.sydatec.eco_link2.fragments.sensor.combo2.ParametersCombo2PyroCounterFragment;
import com.sydatec.eco_link2.fragments.sensor.combo2.ParametersCombo2TubeCounterFragment;
import com.sydatec.eco_link2.fragments.sensor.combo2.ParametersCombo2Zelt1BCounterFragment;
import com.sydatec.eco_link2.fragments.sensor.combo2.ParametersCombo2Zelt2BCounterFragment;
import com.sydatec.eco_link2.fragments.sensor.combo2.ParametersCombo2ZeltAuto1BCounterFragment;
import com.sydatec.eco_link2.fragments.sensor.combo2.ParametersCombo2ZeltAuto2BCounterFragment;
import com.sydatec.eco_link2.fragments.sensor.combo2.ParametersCombo2ZeltSpeedCounterFragment;
import com.sydatec.eco_link2.models.Preferences;
import com.sydatec.eco_link2.models.RetrieveFile;
import com.sydatec.eco_link2.services.BluetoothService;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;

import android.os.Looper;
import android.widget.RadioButton;

import static com.sydatec.eco_link2.devices.RadioRange.COMBO1;
import static com.sydatec.eco_link2.devices.RadioRange.COMBO2;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A counter's tools (sensor parameters, pairing reset, modem test). */
public class ToolsJobsTest extends DeviceJobsBase {

    /**
     * Positions used in these tests: 0 opens the sensor list, 2 the modem test and 3 the pairing
     * reset.
     */
    private void openTool(int position) {
        click(R.id.tab_tools);
        clickItem(R.id.toolsFragment_grid, position);
    }

    @Test
    public void combo2SensorParameters() {
        SimCounter sim = RadioRange.counter(COMBO2);
        connect(COMBO2);
        openTool(0);
        // One screen per kind of sensor, in the counter's order.
        Class<?>[] screens = {ParametersCombo2PyroCounterFragment.class, ParametersCombo2TubeCounterFragment.class,
                ParametersCombo2Zelt1BCounterFragment.class, ParametersCombo2Zelt2BCounterFragment.class,
                ParametersCombo2ZeltSpeedCounterFragment.class, ParametersCombo2ZeltAuto1BCounterFragment.class,
                ParametersCombo2ZeltAuto2BCounterFragment.class, ParametersCombo2Multi2GCounterFragment.class,
                ParametersCombo2Hexa.class};
        // Each sensor row must open exactly its own fragment class, since getClass is compared
        // rather than instanceof; pressBack returns to the list before the next row.
        for (int i = 0; i < screens.length; i++) {
            clickItem(R.id.listSensor, i);
            assertEquals(screens[i], visibleFragment().getClass());
            pressBack();
        }

        // The pyro sensor set to long range, the Zelt bicycle sensor (channel CI) to greenway.
        clickItem(R.id.listSensor, 0);
        click(R.id.radio_button_long_range);
        click(R.id.counter_parameter_save_button);
        // The save reaches the sim after the click, hence the wait on index 1 before index 2 is
        // compared.
        waitUntil(() -> sim.sensors.get(0).p[1] == 500);
        assertEquals(0x113, sim.sensors.get(0).p[2]);
        pressBack();
        clickItem(R.id.listSensor, 2);
        click(R.id.radio_button_greenway);
        click(R.id.counter_parameter_save_button);
        // Only the bits under mask 0x11F are compared, so the other bits of that value may hold
        // anything.
        waitUntil(() -> (sim.sensors.get(2).p[2] & 0x11F) == 0x108);

        // Read again from the counter.
        click(R.id.tab_devices);
        connect(COMBO2);
        openTool(0);
        clickItem(R.id.listSensor, 0);
        assertTrue(((RadioButton) find(R.id.radio_button_long_range)).isChecked());
        pressBack();
        clickItem(R.id.listSensor, 2);
        assertTrue(((RadioButton) find(R.id.radio_button_greenway)).isChecked());
    }

    @Test
    public void combo1SensitivityAndTempo() {
        SimCounter sim = RadioRange.counter(COMBO1);
        connect(COMBO1);
        openTool(0);
        clickItem(R.id.listSensor, 0);
        assertEquals(ParametersCombo1SimpleFragment1.class, visibleFragment().getClass());
        ((Spinner) find(R.id.spinnerParamSimpleCombo1)).setSelection(2);
        idle();
        click(R.id.rb_param_pyro_foule);
        click(R.id.counter_parameter_save_button);
        // Sensitivity reaching 2 marks the save's arrival in the sim, and tempo must be 0 by then.
        waitUntil(() -> sim.sensors.get(0).sensitivity == 2);
        assertEquals(0, sim.sensors.get(0).tempo);
    }

    @Test
    public void combo1TypeChangeLeavesOnlyTheNewTypeEnabled() {
        connect(COMBO1);
        openTool(0);
        clickItem(R.id.listSensor, 0);
        // Each setSelection is followed by idle(), because a spinner reports a new selection after
        // the call returns rather than during it.
        Spinner type = find(R.id.spinnerParamSimpleCombo1);
        type.setSelection(2);
        idle();
        assertTrue(find(R.id.rb_param_pyro_foule).isEnabled());
        // Zelt V16 chosen instead: the pyro buttons behind it take no touch.
        type.setSelection(3);
        idle();
        assertTrue(find(R.id.spinnerTempoZelt16).isEnabled());
        assertFalse(find(R.id.rb_param_pyro_foule).isEnabled());
    }

    @Test
    public void sensorScreensSurviveARecreation() {
        connect(COMBO2);
        openTool(0);
        clickItem(R.id.listSensor, 1);
        // Menu item id 1 on the tube screen opens the hex editor, ParametersCombo2Hexa.
        menu(1);
        assertEquals(ParametersCombo2Hexa.class, visibleFragment().getClass());
        // A configuration change (the system's language, say) recreates the activity and its
        // screens, the tube's and its hex editor's; the app then shows the counter's display tab.
        activity = controller.recreate().get();
        idle();
        assertTrue(visibleFragment() instanceof DisplayFragment);
        assertEquals(COMBO2, text(R.id.counter_serial));
    }

    @Test
    public void tubeConfigurationsWithMaxCycleSpeed() {
        SimCounter sim = RadioRange.counter(COMBO2);
        // Each configuration with the code it is stored as.
        for (int[] config : new int[][]{{R.id.tube_config_bikeway, 0x121}, {R.id.tube_config_roadway_high_vehicle, 0x123}}) {
            connect(COMBO2);
            openTool(0);
            clickItem(R.id.listSensor, 1);
            click(config[0]);
            click(R.id.combo2_parameter_max_speed_activate);
            click(R.id.counter_parameter_save_button);
            // config, an enhanced-for variable, is effectively final in each pass, so the lambda
            // can read it.
            waitUntil(() -> (sim.sensors.get(1).p[2] & 0x1FF) == config[1]);
            // Read again from the counter.
            click(R.id.tab_devices);
            connect(COMBO2);
            openTool(0);
            clickItem(R.id.listSensor, 1);
            assertTrue(((RadioButton) find(config[0])).isChecked());
            assertTrue(((CheckBox) find(R.id.combo2_parameter_max_speed_activate)).isChecked());
            // Ending each pass on the devices tab lets the next connect start from the device
            // list.
            click(R.id.tab_devices);
        }

        // Roadway with the max cycle speed is stored as the multi-use path: shown so when the screen
        // comes back, with the edits kept.
        connect(COMBO2);
        openTool(0);
        clickItem(R.id.listSensor, 1);
        click(R.id.tube_config_roadway);
        // The slider and checkbox edits are made before pause().resume(), so the values saved
        // afterwards show that they outlived it.
        drag(R.id.combo2_parameter_tempo, 15);
        click(R.id.combo2_parameter_max_speed_activate);
        controller.pause().resume();
        idle();
        assertTrue(((RadioButton) find(R.id.tube_config_multi_use_path)).isChecked());
        click(R.id.counter_parameter_save_button);
        // The high-vehicle roadway saved above is 0x123 too: wait for its parameter 6 to go.
        waitUntil(() -> sim.sensors.get(1).p[6] == 0);
        assertEquals(0x123, sim.sensors.get(1).p[2] & 0x1FF);
        // Index 1 is expected at 350 after the tempo drag to 15.
        assertEquals(350, sim.sensors.get(1).p[1]);
    }

    /** A finger's drag of a slider to a position. */
    private void drag(int id, int progress) {
        // setProgress alone reports the change with fromUser false and never calls
        // onStartTrackingTouch or onStopTrackingTouch, so the start and stop calls around it act
        // out a touch.
        SeekBar bar = find(id);
        SeekBar.OnSeekBarChangeListener finger = shadowOf(bar).getOnSeekBarChangeListener();
        finger.onStartTrackingTouch(bar);
        bar.setProgress(progress);
        finger.onStopTrackingTouch(bar);
        idle();
    }

    @Test
    public void carAndMinivanWheelbasesPushEachOther() {
        // The sim's sensor 6 is seeded before connecting so the screen loads these values; ref
        // gains a trailing "V" and indexes 3 and 5 start at 20 and 30.
        SimCounter.Sensor sensor = RadioRange.counter(COMBO2).sensors.get(6);
        sensor.ref += "V";
        sensor.p[3] = 20;
        sensor.p[5] = 30;
        connect(COMBO2);
        openTool(0);
        clickItem(R.id.listSensor, 6);
        // The car's 3.5 m pushes the minivan's to 3.6 m.
        drag(R.id.combo2_parameter_empattement_voiture, 25);
        click(R.id.counter_parameter_save_button);
        waitUntil(() -> sensor.p[3] == 35);
        // Index 5 held 30, below the car's new 35, so it is raised to 36, one step above.
        assertEquals(36, sensor.p[5]);
        // The minivan's 1.5 m pulls the car's to 1.4 m.
        drag(R.id.combo2_parameter_empattement_minivan, 5);
        click(R.id.counter_parameter_save_button);
        waitUntil(() -> sensor.p[5] == 15);
        // The car's 35 is now above the minivan's 15, so it drops to 14, one step below.
        assertEquals(14, sensor.p[3]);
    }

    @Test
    public void speedThresholdsInMph() {
        SimCounter.Sensor sensor = RadioRange.counter(COMBO2).sensors.get(4);
        // Indexes 4, 5 and 3 are seeded before connecting; after the unit switch the three pickers
        // must read 3, 4 and 6.
        sensor.p[4] = 5;
        sensor.p[5] = 8;
        sensor.p[3] = 10;
        connect(COMBO2);
        openTool(0);
        clickItem(R.id.listSensor, 4);
        click(R.id.kmhMph);
        NumberPicker[] thresholds = {find(R.id.threshold1), find(R.id.threshold2), find(R.id.threshold3)};
        assertEquals("3 4 6", thresholds[0].getValue() + " " + thresholds[1].getValue() + " " + thresholds[2].getValue());
        // The third threshold raised by one, to 7 mph.
        int shown = thresholds[2].getValue();
        thresholds[2].setValue(shown + 1);
        // NumberPicker.setValue does not notify the value-change listener, so the listener is
        // called by hand with the old and new values, as a user's turn of the picker would do.
        shadowOf(thresholds[2]).getOnValueChangeListener().onValueChange(thresholds[2], shown, shown + 1);
        click(R.id.counter_parameter_save_button);
        waitUntil(() -> sensor.p[3] != 10);
        // Raising the third picker from 6 to 7 stores 11 at index 3 in place of 10.
        assertEquals(11, sensor.p[3]);
    }

    @Test
    public void pairingReset() {
        SimCounter sim = RadioRange.counter(COMBO2);
        connect(COMBO2);
        openTool(3);
        // Yes tapped before the dialog has reached the service does nothing; tapped again, it pairs.
        find(R.id.install_appairer).performClick();
        // Running the pending transactions shows the dialog fragment at once, so its yes button
        // can be found through the "dialog" tag.
        activity.getSupportFragmentManager().executePendingTransactions();
        View yes = ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("dialog")).getView().findViewById(R.id.oui_button);
        yes.performClick();
        idle();
        yes.performClick();
        // Once started, its bar fills in about nine seconds (a thread ends the pairing when it sees
        // the bar full, if the screen kept up): filled at once here.
        waitUntil(() -> ShadowDialog.getLatestDialog() instanceof ProgressDialog && !((ProgressDialog) ShadowDialog.getLatestDialog()).isIndeterminate());
        ((ProgressDialog) ShadowDialog.getLatestDialog()).setProgress(100);
        // Once the bar is full, the app must come back to the counter's display tab, and the sim
        // must count exactly one reset, so the first, ignored tap added none.
        waitUntil(() -> visibleFragment() instanceof DisplayFragment);
        assertEquals(COMBO2, text(R.id.counter_serial));
        assertEquals(1, sim.pairingResets);
    }

    @Test
    public void modemTest() throws Exception {
        // Manual upload keeps the saved modem log pending, which is why the upload badge later
        // reads 1.
        Preferences.current_Preferences.setUpload_Mode(Preferences.MANUEL);
        SimCounter sim = RadioRange.counter(COMBO2);
        connect(COMBO2);
        openTool(2);
        // Statuses are compared with entries of the gsm_status array rather than literal text:
        // index 9 once the console shows "+CGREG: 0,1", 6 right after a stop, 5 when the modem
        // does not work and 4 when the test times out.
        String[] status = activity.getResources().getStringArray(R.array.gsm_status);
        click(R.id.start_stop_modem);
        waitUntil(() -> text(R.id.console).contains("+CGREG: 0,1"));
        assertEquals(status[9], text(R.id.status_gsm));
        // Signal, ICCID and operator texts are joined with single spaces and trimmed, so an empty
        // field in the middle would leave a double space and not match.
        assertEquals("64% 8933150319070012345 Orange F", (text(R.id.signal_strength) + " " + text(R.id.iccid) + " " + text(R.id.modem_operator)).trim());

        // Stop, once the button is back (8 s after the start).
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(8));
        click(R.id.start_stop_modem);
        assertEquals(status[6], text(R.id.status_gsm));
        // status[6] shows right after the click, while the sim learns of the stop later, hence the
        // wait on modemStopped.
        waitUntil(() -> sim.modemStopped);

        // Saving stores the console log as a TYPE_RELEVE_GSM file whose name starts with DEBUGGSM_
        // and the serial; the badge reaching 1 marks it as stored.
        click(R.id.save_test_modem);
        waitUntil(() -> "1".equals(text(R.id.upload_badge)));
        FilesDAO dao = new FilesDAO(app);
        dao.open();
        List<RetrieveFile> files = dao.getFiles(RetrieveFile.STATUS_NONE, COMBO2);
        dao.close();
        assertEquals(RetrieveFile.TYPE_RELEVE_GSM, (int) files.get(0).getType());
        assertTrue(files.get(0).getFilename().startsWith("DEBUGGSM_" + COMBO2));
        assertTrue(new String(Files.readAllBytes(files.get(0).getFile().toPath()), StandardCharsets.UTF_8).contains("+CGREG: 0,1"));
    }

    @Test
    public void modemFailures() {
        SimCounter sim = RadioRange.counter(COMBO2);
        sim.modemWorks = false;
        connect(COMBO2);
        openTool(2);
        String[] status = activity.getResources().getStringArray(R.array.gsm_status);
        click(R.id.start_stop_modem);
        waitUntil(() -> status[5].equals(text(R.id.status_gsm)));

        // Powered, but no network: the test times out.
        sim.modemWorks = true;
        sim.network = false;
        // As in modemTest, 8 seconds pass on the main looper's clock before the start/stop button
        // is used again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(8));
        click(R.id.start_stop_modem);
        waitUntil(() -> status[4].equals(text(R.id.status_gsm)));
        // The log may end with the line's CRLF or with other trailing whitespace, so either ending
        // is accepted.
        assertTrue(text(R.id.console).endsWith("+CGREG: 0,2\r\n") || text(R.id.console).trim().endsWith("+CGREG: 0,2"));

        // A late broadcast of the same log leaves the stopped test's status.
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent(BluetoothService.ACTION_DEBUG_GSM_CHANGED));
        idle();
        assertEquals(status[4], text(R.id.status_gsm));
    }

    @Test
    public void aRecycledToolCellShowsItsOwnTool() {
        connect(COMBO1);
        click(R.id.tab_tools);
        GridView grid = find(R.id.toolsFragment_grid);
        // The grid hands one tool's cell back for another, as when it scrolls.
        View cell = grid.getAdapter().getView(2, null, grid);
        cell = grid.getAdapter().getView(0, cell, grid);
        assertEquals(string(R.string.icon_sensor), ((TextView) cell.findViewById(R.id.grid_text)).getText().toString());
    }
}
