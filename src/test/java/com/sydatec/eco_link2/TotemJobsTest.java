/*
 * Tests display totems against a SimTotem. The tests cover which totems the device search lists
 * for a user's totem list, the counts, versions and clock read after connecting, counts that
 * change afterwards, a display left and resumed before it binds the service, and settings written
 * from the display and tools tabs and then read back. user() replaces the technician set by
 * DeviceJobsBase with a user holding rights 1, 2, 3, 4 and 9 and the given totem serials.
 * setInPlace opens an inline edit, types a value and validates it.
 */
package com.sydatec.eco_link2;

import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.Spinner;

import com.google.gson.Gson;
import com.sydatec.eco_link2.devices.RadioRange;
import com.sydatec.eco_link2.devices.SimTotem;
import com.sydatec.eco_link2.models.User;
import com.sydatec.eco_link2.services.BluetoothService;
import com.sydatec.eco_link2.totem.models.Totem;

import org.junit.Test;

import static com.sydatec.eco_link2.devices.RadioRange.TOTEM;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

/** Display totems. */
public class TotemJobsTest extends DeviceJobsBase {

    /**
     * totems is pasted between the JSON brackets as it stands, so each serial must arrive already
     * quoted, with commas between serials.
     */
    private static User user(String totems) {
        return new Gson().fromJson("{\"id\":8,\"username\":\"agent\",\"pass\":\"x\",\"listRights\":[1,2,3,4,9],\"listTotem\":[" + totems + "]}", User.class);
    }

    /** Sets a count in place on the display tab; it shows once the totem is read again. */
    private void setInPlace(int editId, int fieldId, int validateId, String value) {
        click(editId);
        ((EditText) find(fieldId)).setText(value);
        click(validateId);
    }

    @Test
    public void connectToATotemAndFollowItsCounts() {
        SimTotem sim = RadioRange.totem();
        User.currentUser = user("");
        // contains compares whole rows, so this checks that no row reads exactly "- " followed by
        // the serial.
        assertFalse(search().contains("- " + TOTEM));
        // A totem of the user's list.
        User.currentUser = user("\"ETOT-2103001\"");
        // Going back to the devices tab lets connect search again, now for the new user.
        click(R.id.tab_devices);
        connect(TOTEM);
        assertEquals(TOTEM, text(R.id.counter_serial));
        assertEquals("02.30 01.2", text(R.id.totem_version_soft) + " " + text(R.id.totem_version_hard));
        // The yearly total is the sum of the DCAI and DCAO counts, shown after the yearly label
        // and a space.
        assertEquals(string(R.string.totem_count_yearly) + " " + (sim.counts.get("DCAI") + sim.counts.get("DCAO")), text(R.id.display_yearly_total));
        assertEquals(sim.counts.get("DCMO") + " " + sim.counts.get("DCJI"), text(R.id.monthlyB) + " " + text(R.id.dailyA));
        // The totem's own clock, three minutes ahead of the phone's.
        Totem totem = BluetoothService.getInstance().getTotem();
        // A 60 s tolerance lets the time of the app's read differ from the sim's clock.
        assertEquals(sim.clock().getTime(), totem.getDatetime().getTimeInMillis(), 60000);

        // Passages after the display's first read show on a later one.
        sim.pass('I', 3);
        // After sim.pass('I', 3), the wait ends once dailyA shows DCJI's current value; yearlyA
        // must then match DCAI.
        waitUntil(() -> text(R.id.dailyA).equals("" + sim.counts.get("DCJI")));
        assertEquals("" + sim.counts.get("DCAI"), text(R.id.yearlyA));
    }

    @Test
    public void leaveTheDisplayBeforeItHasBoundTheService() {
        SimTotem sim = RadioRange.totem();
        connect(TOTEM);
        click(R.id.tab_tools);
        // Back to the display and out of the app at once, then back in: the counts follow again.
        find(R.id.tab_display).performClick();
        controller.pause().stop();
        controller.start().resume();
        sim.pass('I', 3);
        waitUntil(() -> text(R.id.dailyA).equals("" + sim.counts.get("DCJI")));
    }

    @Test
    public void setATotem() {
        SimTotem sim = RadioRange.totem();
        // The totem's clock is a day ahead; the date-time menu must bring the offset within 60 s.
        sim.clockOffset = 86400000L;
        connect(TOTEM);
        setInPlace(R.id.yearlyA_mode_edit, R.id.yearlyA_edit, R.id.yearlyA_mode_edit_validate, "5000");
        waitUntil(() -> sim.counts.get("DCAI") == 5000);
        // toast() gives only the latest toast, so the success text must be the last one shown.
        assertEquals(string(R.string.update_success), toast());
        menu(R.id.shadow_mode_on);
        menu(R.id.totem_set_date_time);
        waitUntil(() -> sim.shadow && Math.abs(sim.clockOffset) < 60000);
        waitUntil(() -> "5000".equals(text(R.id.yearlyA)));

        click(R.id.tab_tools);
        ((Spinner) find(R.id.hour_of_reset)).setSelection(7);
        idle();
        ((Spinner) find(R.id.day_of_reset)).setSelection(14);
        idle();
        SeekBar brightness = find(R.id.totem_brightness_seekbar);
        brightness.setProgress(79);
        // setProgress does not call onStopTrackingTouch, so it is called by hand; progress 79 must
        // show up as 80 in the sim's brightness values.
        shadowOf(brightness).getOnSeekBarChangeListener().onStopTrackingTouch(brightness);
        waitUntil(() -> sim.brightness2 == 80);
        assertEquals("07:00 15/01 80", sim.dailyReset + " " + sim.yearlyReset + " " + sim.brightness1);

        // Read again from the totem.
        click(R.id.tab_display);
        // The wait for brightness 80 on the re-read totem object ensures the other fields compared
        // next come from the same read.
        waitUntil(() -> Integer.valueOf(80).equals(BluetoothService.getInstance().getTotem().getBrightness_1()));
        Totem totem = BluetoothService.getInstance().getTotem();
        assertEquals("07:00 15/01", totem.getHeure_reset_journalier() + " " + totem.getDate_reset_annuel());
        // The clock set from the menu now matches the phone's to within 60 s.
        assertEquals(System.currentTimeMillis(), totem.getDatetime().getTimeInMillis(), 60000);
        click(R.id.tab_tools);
        assertEquals(string(R.string.totem_brightness) + " 80%", text(R.id.totem_brightness_txt));
        assertEquals(7, ((Spinner) find(R.id.hour_of_reset)).getSelectedItemPosition());
    }
}
