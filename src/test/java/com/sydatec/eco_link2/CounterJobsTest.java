package com.sydatec.eco_link2;

import com.sydatec.eco_link2.db.CounterDAO;
import com.sydatec.eco_link2.devices.RadioRange;
import com.sydatec.eco_link2.devices.SimCounter;
import com.sydatec.eco_link2.fragments.BluetoothDeviceListFragment;
import com.sydatec.eco_link2.models.Counter;
import com.sydatec.eco_link2.services.BluetoothService;

import org.junit.Test;

import java.text.NumberFormat;
import java.util.Arrays;

import static com.sydatec.eco_link2.devices.RadioRange.COMBO1;
import static com.sydatec.eco_link2.devices.RadioRange.COMBO2;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Issue 7: finding counters, seeing and setting them. */
public class CounterJobsTest extends DeviceJobsBase {

    private static long total(SimCounter sim) {
        long t = 0;
        for (SimCounter.Practice p : sim.practices) t += p.live;
        return t;
    }

    @Test
    public void findCounters() {
        Counter known = new Counter();
        known.setSerialNumber(COMBO1);
        known.setName("Col nord");
        CounterDAO dao = new CounterDAO(app);
        dao.open();
        dao.addCounter(known);
        dao.close();

        // The headset is found too, but is no counter.
        assertEquals(Arrays.asList("- " + COMBO2, "Col nord " + COMBO1, "- " + RadioRange.TOTEM, "- " + RadioRange.EVO), search());
        assertEquals(string(R.string.connect_to_counter), text(R.id.txt_browse_device));
    }

    @Test
    public void connectToACounterAndFollowItsCounts() {
        SimCounter sim = RadioRange.counter(COMBO2);
        connect(COMBO2);
        assertEquals(COMBO2, text(R.id.counter_serial));
        assertEquals("Combo 2", text(R.id.counter_type));
        assertEquals(sim.soft, text(R.id.counter_version_soft));
        assertEquals(NumberFormat.getInstance().format(total(sim)), text(R.id.display_total));

        sim.pass(3, 4);
        waitUntil(() -> text(R.id.display_total).equals(NumberFormat.getInstance().format(total(sim))));

        // Leaving the counter closes the link and shows the device list again.
        click(R.id.tab_devices);
        assertTrue(visibleFragment() instanceof BluetoothDeviceListFragment);
        waitUntil(() -> BluetoothService.getInstance().getCounter() == null);
    }

    @Test
    public void aCounterOutOfReachFailsToConnect() {
        search();
        RadioRange.counter(COMBO1).inRange = false;
        tapDevice(COMBO1);
        waitUntil(() -> string(R.string.connection_failed).equals(toast()));
        assertNull(BluetoothService.getInstance().getCounter());
    }
}
