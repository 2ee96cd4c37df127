/*
 * Job tests that drive the real screens against simulated counters in radio range: finding
 * devices, connecting, watching counts, grouping the display, editing a counter, resetting,
 * setting its clock, parcelling, photos, demo mode, the companion app and a link lost after
 * connecting. Each test acts through the UI helpers it inherits and then compares what is shown
 * with the state of the matching SimCounter, or the SimCounter's state with what was entered. The
 * counter link answers on other threads, so checks that depend on an answer go through waitUntil
 * rather than a single idle. A test that changes static state, such as the SDK level, restores it
 * in a finally block so later tests see the real value.
 */
package com.sydatec.eco_link2;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.os.Environment;
import android.os.Parcel;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.google.gson.Gson;
import com.sydatec.eco_link2.activities.MainActivity;
import com.sydatec.eco_link2.db.CounterDAO;
import com.sydatec.eco_link2.db.PhotoDAO;
import com.sydatec.eco_link2.devices.RadioRange;
import com.sydatec.eco_link2.devices.SimCounter;
import com.sydatec.eco_link2.fragments.BluetoothDeviceListFragment;
import com.sydatec.eco_link2.fragments.DisplayFragment;
import com.sydatec.eco_link2.models.Counter;
import com.sydatec.eco_link2.models.PhotoFile;
import com.sydatec.eco_link2.models.Practice;
import com.sydatec.eco_link2.models.Sensor;
import com.sydatec.eco_link2.services.AudioService;
import com.sydatec.eco_link2.services.BluetoothService;
import com.sydatec.eco_link2.totem.fragments.TotemDisplayFragment;
import com.sydatec.eco_link2.utilities.Utils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import static com.sydatec.eco_link2.devices.RadioRange.COMBO1;
import static com.sydatec.eco_link2.devices.RadioRange.COMBO2;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Finding counters, seeing and setting them. */
public class CounterJobsTest extends DeviceJobsBase {

    /**
     * Sum of the live counts of all the simulated practices, the value display_total must show;
     * for example live counts 3 and 4 give 7, formatted with the default locale's NumberFormat as
     * the screen does.
     */
    private static long total(SimCounter sim) {
        long t = 0;
        for (SimCounter.Practice p : sim.practices) t += p.live;
        return t;
    }

    @Test
    public void findCounters() {
        // Stores COMBO1 under a name in the local database before any search, so its list row
        // reads "Col nord" plus serial while unknown devices read "- " plus serial.
        Counter known = new Counter();
        known.setSerialNumber(COMBO1);
        known.setName("Col nord");
        CounterDAO dao = new CounterDAO(app);
        dao.open();
        dao.addCounter(known);
        dao.close();

        // Nothing searched yet: no searching text.
        assertEquals("", text(R.id.txt_browse_device));
        // The headset is found too, but is no counter.
        assertEquals(Arrays.asList("- " + COMBO2, "Col nord " + COMBO1, "- " + RadioRange.TOTEM, "- " + RadioRange.EVO), search());
        assertEquals(string(R.string.connect_to_counter), text(R.id.txt_browse_device));

        // A search the adapter refuses to start leaves the refresh icon for a retry.
        RadioRange.discoveryRefused = true;
        // With discoveryRefused set, the adapter will not start this search; the refresh icon must
        // stay visible so the user can try again.
        click(R.id.ic_browse_devices);
        assertEquals(View.VISIBLE, find(R.id.ic_browse_devices).getVisibility());
    }

    @Test
    public void theSearchAsksForLocationAsAndroid9Would() {
        // The device list asks through PermissionUtil below Android 10 (API 29).
        int sdk = Build.VERSION.SDK_INT;
        // SDK_INT is changed by reflection to take the pre-Android-10 path; the finally block puts
        // back the real level even when an assertion fails.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 28);
        try {
            assertEquals(4, search().size());
            // Location was granted in startApp, so the first search must not request any
            // permission.
            assertNull(shadowOf(activity).getLastRequestedPermission());
            shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
            // Refused: asked the first time, again while Android shows why, no more once refused for good.
            for (int i = 0; i < 3; i++) {
                // The rationale flag is true only on the second pass: pass 0 asks because it is
                // the first time, pass 1 asks because Android shows why, pass 2 has no rationale
                // after a refusal, meaning refused for good, so no new request.
                shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION, i == 1);
                ShadowActivity.PermissionsRequest last = shadowOf(activity).getLastRequestedPermission();
                assertEquals(4, search().size());
                ShadowActivity.PermissionsRequest now = shadowOf(activity).getLastRequestedPermission();
                // Requests are compared by identity: a new request object means the app asked
                // again, the same object means it did not ask.
                assertEquals(i < 2, now != last);
                assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, now.requestedPermissions[0]);
            }
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
    }

    @Test
    public void connectToACounterAndFollowItsCounts() {
        // The simulated counter is taken before connecting so its practices give the expected
        // total.
        SimCounter sim = RadioRange.counter(COMBO2);
        connect(COMBO2);
        assertEquals(COMBO2, text(R.id.counter_serial));
        assertEquals("Combo 2", text(R.id.counter_type));
        assertEquals(sim.soft, text(R.id.counter_version_soft));
        waitUntil(() -> text(R.id.display_total).equals(NumberFormat.getInstance().format(total(sim))));

        // A passage on the simulated counter changes its live counts; the display must follow with
        // the new sum once the link delivers it.
        sim.pass(3, 4);
        waitUntil(() -> text(R.id.display_total).equals(NumberFormat.getInstance().format(total(sim))));

        // Leaving the counter closes the link and shows the device list again.
        click(R.id.tab_devices);
        assertTrue(visibleFragment() instanceof BluetoothDeviceListFragment);
        // The link closes asynchronously after leaving the counter, hence the wait for getCounter
        // to become null.
        waitUntil(() -> BluetoothService.getInstance().getCounter() == null);
    }

    @Test
    public void aCounterOutOfReachFailsToConnect() {
        search();
        // Marked out of range after the search, so the counter is still listed but the connection
        // attempt must fail.
        RadioRange.counter(COMBO1).inRange = false;
        tapDevice(COMBO1);
        waitUntil(() -> string(R.string.connection_failed).equals(toast()));
        assertNull(BluetoothService.getInstance().getCounter());
    }

    /** The blocks shown in the display tab, each as its rows' "label count". */
    private List<List<String>> blocks() {
        // Children of Display_Layout without a practice group are skipped; each row becomes its
        // visible texts joined by single spaces.
        List<List<String>> out = new ArrayList<>();
        ViewGroup groups = find(R.id.Display_Layout);
        for (int g = 0; g < groups.getChildCount(); g++) {
            ViewGroup rows = groups.getChildAt(g).findViewById(R.id.practice);
            if (rows == null) continue;
            List<String> block = new ArrayList<>();
            for (int r = 0; r < rows.getChildCount(); r++) block.add(String.join(" ", texts(rows.getChildAt(r))));
            out.add(block);
        }
        return out;
    }

    /** The blocks a display mode must show, worked out from the counter's practices. */
    private List<List<String>> blocks(SimCounter sim, int mode) {
        // LinkedHashMap keeps the order in which practices first appear, which must match the
        // order in which the screen builds its blocks.
        Map<String, Map<String, Long>> blocks = new LinkedHashMap<>();
        for (SimCounter.Practice p : sim.practices) {
            String name = Practice.getPracticeName(activity, Practice.practiceNameFromString(p.name));
            String way = Practice.getWayName(activity, Practice.practiceWayFromString(p.way));
            // Block and row of each mode: none, practice and way, practice, way, sensor.
            String[][] keys = {{"" + p.idx, way}, {name, way}, {"", name}, {"", way}, {"" + p.sensor, name + " " + way}};
            // keys[mode] gives the block key and the row label; merge sums the live counts of
            // practices that share a row, so two practices of the same way with live 1 and 2 give
            // a single row with 3 in way mode.
            blocks.computeIfAbsent(keys[mode][0], k -> new LinkedHashMap<>()).merge(keys[mode][1], p.live, Long::sum);
        }
        List<List<String>> out = new ArrayList<>();
        for (Map<String, Long> rows : blocks.values()) {
            List<String> block = new ArrayList<>();
            rows.forEach((label, n) -> block.add(label + " " + NumberFormat.getInstance().format(n)));
            out.add(block);
        }
        return out;
    }

    @Test
    public void displayModesAndSound() {
        SimCounter sim = RadioRange.counter(COMBO2);
        connect(COMBO2);
        waitUntil(() -> !blocks().isEmpty());
        Practice[] own = BluetoothService.getInstance().getCounter().getPractices();
        List<Practice> read = new ArrayList<>();
        for (SimCounter.Practice p : sim.practices) read.add(new Practice(p.idx, p.sensor, p.name, p.way, p.live));
        // Mode 3 (by way) is left for last so it is still selected when the sound check at the end
        // compares against blocks(sim, 3).
        for (int mode : new int[]{0, 1, 2, 4, 3}) {
            click(R.id.Display_Layout);
            // The dialog item at position mode is picked, so the item position and the index into
            // keys must agree.
            shadowOf((android.app.AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(mode);
            idle();
            assertEquals(blocks(sim, mode), blocks());
            // The groupings are copies: the counter's own practices stay as they are.
            assertSame(own, BluetoothService.getInstance().getCounter().getPractices());
            assertEquals(new Gson().toJson(read), new Gson().toJson(own));
        }

        // Sound on: a passage plays the way's row (named after its first practice, a pedestrian).
        menu(R.id.sound_enable);
        sim.pass(1, 2);
        waitUntil(() -> blocks().equals(blocks(sim, 3)));
        // idle records every service start in order, so the last entry is the one caused by the
        // passage.
        Intent sound = startedServices.get(startedServices.size() - 1);
        assertEquals(AudioService.class.getName(), sound.getComponent().getClassName());
        // The practice, way and count extras are joined with spaces so one assertion checks all
        // three.
        assertEquals("PIETON IN 2", sound.getStringExtra("pratique") + " " + sound.getStringExtra("sens") + " " + sound.getIntExtra("nb", 0));
    }

    @Test
    public void editNameCommentAndPosition() {
        SimCounter sim = RadioRange.counter(COMBO2);
        connect(COMBO2);
        click(R.id.counter_info);
        click(R.id.counter_name_mode_edit);
        ((EditText) find(R.id.counter_name_edit)).setText("Quai Ouest");
        click(R.id.counter_name_mode_edit_validate);
        click(R.id.counter_comment_mode_edit);
        ((EditText) find(R.id.counter_comment_edit)).setText("Sortie nord");
        click(R.id.counter_comment_mode_edit_validate);
        // The comment is validated after the name, so waiting for it means both updates have
        // reached the simulated counter.
        waitUntil(() -> "Sortie nord".equals(sim.comment));
        assertEquals("Quai Ouest", sim.name);
        assertEquals(string(R.string.update_success), toast());

        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        click(R.id.counter_GPS_mode_edit);
        // The provider comes back before the first fix: the search starts again with one listener.
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        idle();
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(45.5);
        here.setLongitude(-1.25);
        shadowOf(lm).simulateLocation(here);
        // The screen shows the position rounded as "+45.5 / -1.25", while the counter and the
        // database store five decimals.
        waitUntil(() -> "+45.5 / -1.25".equals(text(R.id.counter_GPS)));
        assertEquals(Arrays.asList(), shadowOf(lm).getLocationUpdateListeners());
        assertEquals("+45.50000-1.25000/", sim.gps);
        CounterDAO dao = new CounterDAO(app);
        dao.open();
        // The local database row must hold the same name, comment and position as the counter.
        Counter row = dao.getCounter(COMBO2);
        dao.close();
        assertEquals("Quai Ouest Sortie nord +45.50000-1.25000/", row.getName() + " " + row.getComment() + " " + row.getmGPSCoordinate());

        click(R.id.tab_devices);
        // After the rename, the device list takes the counter's name from the database.
        assertTrue(search().contains("Quai Ouest " + COMBO2));
    }

    @Test
    public void resetCounts() {
        SimCounter sim = RadioRange.counter(COMBO2);
        connect(COMBO2);
        menu(R.id.reset_count);
        answerYes();
        // A total of "0" means every live count was cleared.
        waitUntil(() -> "0".equals(text(R.id.display_total)));
        assertEquals(string(R.string.reset_counts_success), toast());
        for (SimCounter.Practice p : sim.practices) assertEquals(0, p.live);
    }

    @Test
    public void readAndSetTheClock() {
        SimCounter sim = RadioRange.counter(COMBO1);
        connect(COMBO1);
        click(R.id.tab_tools);
        clickItem(R.id.toolsFragment_grid, 1);
        // find can return null until the clock tool's view exists, hence the null check before
        // reading its text.
        waitUntil(() -> find(R.id.counter_time) != null && text(R.id.counter_time).length() > 0);
        Counter counter = BluetoothService.getInstance().getCounter();
        assertEquals(Utils.timeChartMedium.format(counter.getCurrentDate()), text(R.id.counter_time));
        // The counter's clock reads about 420 s off the phone's, within 2 s.
        assertEquals(-420, counter.getDiffDateSmartphoneSeconde(), 2);

        click(R.id.synchro_counter_time);
        waitUntil(() -> string(R.string.synchronisation_succeed).equals(toast()));
        // After synchronisation the simulated clock offset must be within 2000 of zero.
        assertEquals(0, sim.clockOffset, 2000);
        waitUntil(() -> Math.abs(BluetoothService.getInstance().getCounter().getDiffDateSmartphoneSeconde()) <= 2);

        // Left before the counter answers: the answer finds no screen, and the tool opens again.
        find(R.id.synchro_counter_time).performClick();
        pressBack();
        clickItem(R.id.toolsFragment_grid, 1);
        waitUntil(() -> text(R.id.counter_time).length() > 0);
    }

    /** A counter read from the device goes whole through a Parcel, with its clock or without one. */
    @Test
    public void aCounterTravelsInAParcel() {
        connect(COMBO2);
        Counter counter = BluetoothService.getInstance().getCounter();
        // parcelled rewinds the parcel with setDataPosition(0) before reading; without it the read
        // would start after the written data.
        Counter copy = parcelled(counter);
        assertEquals(counter.getCurrentDate(), copy.getCurrentDate());
        assertEquals(contents(counter), contents(copy));
        // A counter without a date must come back with a null date, not a default one.
        counter.setCurrentDate(null);
        assertNull(parcelled(counter).getCurrentDate());
    }

    private static Counter parcelled(Counter counter) {
        Parcel parcel = Parcel.obtain();
        counter.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        return Counter.CREATOR.createFromParcel(parcel);
    }

    private static String contents(Counter c) {
        // The serial number, history count, practices and sensors are put into one string so a
        // single equality check covers them all.
        String s = c.getSerialNumber() + " " + c.getHistories().length;
        for (Practice p : c.getPractices()) s += " " + p.getName() + p.getWay() + p.getCount();
        for (Sensor x : c.getSensors())
            s += " " + x.getType() + Arrays.toString(x.getParameters()) + x.getmTempo() + x.getmVersionSoft();
        return s;
    }

    @Test
    public void takeAndDeletePhotos() throws Exception {
        // A camera activity is registered for the capture intent so the app finds one to start.
        Intent capture = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "com.example.camera";
        camera.activityInfo.name = "Camera";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(capture, camera);
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        connect(COMBO2);
        click(R.id.counter_info);
        click(R.id.add_photo);

        // The camera's part: it writes the picture where asked, then answers OK.
        Intent asked = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, asked.getAction());
        // The target file must exist before the camera runs, and exactly one; the test writes a
        // small JPEG into it as a camera would.
        File[] pictures = activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES).listFiles();
        assertEquals(1, pictures.length);
        try (FileOutputStream out = new FileOutputStream(pictures[0])) {
            Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        shadowOf(activity).receiveResult(asked, Activity.RESULT_OK, null);
        idle();
        ViewGroup shown = find(R.id.image_container);
        assertEquals(1, shown.getChildCount());
        assertEquals(Arrays.asList(pictures[0].getName()), photos());

        shown.getChildAt(0).findViewById(R.id.drop_photo).performClick();
        // Dropping the photo removes both its view and its database row.
        assertEquals(0, shown.getChildCount());
        assertEquals(Arrays.asList(), photos());
    }

    /**
     * Names of the photo files recorded for COMBO2 in the local database.
     */
    private List<String> photos() {
        PhotoDAO dao = new PhotoDAO(app);
        dao.open();
        ArrayList<PhotoFile> photos = new ArrayList<>();
        dao.getPhotos(photos, COMBO2, null, app);
        dao.close();
        List<String> names = new ArrayList<>();
        for (PhotoFile p : photos) names.add(p.getFile().getName());
        return names;
    }

    @Test
    public void demoMode() {
        menu(R.id.active_demo);
        // Demo mode lists three devices: two counters in rows 0 and 1 and a totem in row 2.
        assertEquals(3, rows(R.id.devices_list).size());
        for (int row = 0; row < 2; row++) {
            clickItem(R.id.devices_list, row);
            waitUntil(() -> visibleFragment() instanceof DisplayFragment && text(R.id.display_total).length() > 0);
            String serial = BluetoothService.getInstance().getCounter().getSerialNumber();
            assertEquals(serial, text(R.id.counter_serial));
            // The demo counters count on their own: the reset shows as a fall of the total.
            menu(R.id.reset_count);
            answerYes();
            // Demo counters keep counting after the reset, so an exact 0 cannot be expected; a
            // total shorter than three characters marks the fall.
            waitUntil(() -> text(R.id.display_total).length() < 3);
            click(R.id.tab_devices);
        }
        // The demo totem takes a count set in place.
        clickItem(R.id.devices_list, 2);
        // The regex waits until the yearly count shows a number.
        waitUntil(() -> visibleFragment() instanceof TotemDisplayFragment && text(R.id.yearlyA).matches("[0-9]+"));
        click(R.id.yearlyA_mode_edit);
        ((EditText) find(R.id.yearlyA_edit)).setText("4321");
        click(R.id.yearlyA_mode_edit_validate);
        waitUntil(() -> "4321".equals(text(R.id.yearlyA)));
        click(R.id.tab_devices);
        menu(R.id.disable_demo);
        // Turning demo off removes every demo device from the list.
        assertEquals(0, rows(R.id.devices_list).size());
    }

    @Test
    public void companionAppDevices() {
        // The companion package gets a launcher activity so the app has one to hand the device to.
        String evo = "com.sydatec.ecolink.ble";
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(evo);
        ResolveInfo main = new ResolveInfo();
        main.activityInfo = new ActivityInfo();
        main.activityInfo.packageName = evo;
        main.activityInfo.name = evo + ".Main";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(launcher, main);
        search();
        tapDevice(RadioRange.EVO);
        answerYes();
        Intent handed = shadowOf(activity).getNextStartedActivity();
        assertEquals(evo, handed.getComponent().getPackageName());
        // The device is handed over as a parcelable extra carrying its Bluetooth name.
        assertEquals(RadioRange.EVO, ((BluetoothDevice) handed.getParcelableExtra(BluetoothDeviceListFragment.EXTRA_DEVICE_FROM_ECO_LINK_V1)).getName());
        assertNull(BluetoothService.getInstance().getCounter());

        // Handed back by the companion app: the device list connects to the device it names.
        controller.pause().stop().destroy();
        controller = Robolectric.buildActivity(MainActivity.class, new Intent(app, MainActivity.class)
                .putExtra(BluetoothDeviceListFragment.EXTRA_DEVICE_FROM_ECO_LINK_EVO, RadioRange.device(COMBO1))).setup();
        activity = controller.get();
        waitUntil(() -> visibleFragment() instanceof DisplayFragment);
        assertEquals(COMBO1, text(R.id.counter_serial));
    }

    @Test
    public void aCounterLostAfterConnectingRefusesChanges() {
        connect(COMBO2);
        // Out of range after connecting, each later change (reset, rename, data retrieval) must
        // end with its own failure toast.
        RadioRange.counter(COMBO2).inRange = false;
        menu(R.id.reset_count);
        answerYes();
        waitUntil(() -> string(R.string.reset_counts_failed).equals(toast()));
        click(R.id.counter_info);
        click(R.id.counter_name_mode_edit);
        // Validating the unchanged name still sends an update to the counter, which must fail.
        click(R.id.counter_name_mode_edit_validate);
        waitUntil(() -> string(R.string.update_failed).equals(toast()));
        click(R.id.tab_retrieve);
        click(R.id.record_data_button);
        waitUntil(() -> string(R.string.relever_failed).equals(toast()));
    }
}
