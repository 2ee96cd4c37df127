/*
 * Robolectric tests of the map of counting sites. Each test logs in and sends statement files
 * through the upload tab so the server holds sites for the account, then opens the map and reads
 * it back. The map view is read as a TextView whose text lists the camera, the user's location
 * when shown, and one "marker: " line per marker. markers() strips that prefix and sorts the
 * entries, so the assertions do not depend on the order in which markers were added.
 */
package com.sydatec.eco_link2.activities;

import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.sydatec.eco_link2.AppTestBase;
import com.sydatec.eco_link2.R;
import com.sydatec.eco_link2.db.CounterDAO;
import com.sydatec.eco_link2.db.FilesDAO;
import com.sydatec.eco_link2.lib.communication.Api;
import com.sydatec.eco_link2.models.Counter;
import com.sydatec.eco_link2.models.RetrieveFile;
import com.sydatec.eco_link2.models.User;
import com.sydatec.eco_link2.utilities.UtilsFile;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The map of the user's counting sites. */
public class MapActivityTest extends AppTestBase {
    /**
     * Set by openMap(), which must run before mapLines() or markers() are called.
     */
    private MapActivity map;

    private void login(String username, String password) {
        ((EditText) find(R.id.txt_login_user)).setText(username);
        ((EditText) find(R.id.txt_login_password)).setText(password);
        click(R.id.btn_login);
        // Login finishes asynchronously, and the upload tab needs both the current user and the
        // API token before it can send anything.
        waitUntil(() -> User.currentUser != null && Api.api_ecolink.getToken() != null);
    }

    /** A counter's statement file as a retrieval leaves it, sent from the upload tab. */
    private void upload(String serial, String gps, String filename) throws Exception {
        Counter counter = new Counter();
        counter.setSerialNumber(serial);
        CounterDAO counters = new CounterDAO(app);
        counters.open();
        // The counter row comes first because the file row below is attached to its id.
        long id = counters.addCounter(counter);
        counters.close();
        new File(UtilsFile.UPLOAD_PATH_DIRECTORY).mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(UtilsFile.UPLOAD_PATH_DIRECTORY, filename))) {
            // The statement gives the site's serial, name and GPS text; a GPS text such as
            // "+48.1-1.6/" is what the map later shows as (48.1, -1.6).
            out.write(("[Info station]\n\tserial= " + serial + "\n\tnom= Site " + serial + "\n\tCounter_GPS= " + gps
                    + "\n[visio]\n[DATA]\n2024-05-01T10:00:00+0100;5\n").getBytes("UTF-8"));
        }
        RetrieveFile f = new RetrieveFile();
        f.setFilename(filename);
        f.setStatus(RetrieveFile.STATUS_NONE);
        FilesDAO files = new FilesDAO(app);
        files.open();
        files.addFile(f, id);
        files.close();
        click(R.id.tab_upload);
        click(R.id.start_upload);
        // The helper waits until the server holds the file under its name, then pressBack leaves
        // the upload tab.
        waitUntil(() -> server.stored("files", filename).exists());
        pressBack();
    }

    /** The map opened from the menu. */
    private void openMap() {
        shadowOf(activity).clickMenuItem(R.id.counter_map);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(MapActivity.class.getName(), intent.getComponent().getClassName());
        // The started activity is not launched by Robolectric, so it is built from the recorded
        // intent; idle() then runs the work it posted while starting.
        map = Robolectric.buildActivity(MapActivity.class, intent).setup().get();
        idle();
    }

    /** What the map holds, one line each: the camera, my location when shown, then the markers. */
    private List<String> mapLines() {
        return Arrays.asList(((TextView) map.findViewById(R.id.mapView)).getText().toString().split("\n"));
    }

    private List<String> markers() {
        List<String> markers = new ArrayList<>();
        // "marker: " is eight characters long, hence substring(8).
        for (String line : mapLines()) if (line.startsWith("marker: ")) markers.add(line.substring(8));
        // A null comparator sorts the entries in natural string order.
        markers.sort(null);
        return markers;
    }

    @Test
    public void theMapShowsTheSitesOfTheUserWithTheCameraOnThem() throws Exception {
        login("tech", "secret");
        upload("X2G20110042", "+48.1-1.6/", "X2G20110042_20240501.txt");
        upload("X2G20110043", "+48.3-1.2/", "DEBUGGSM_X2G20110043_20240501100000.txt");
        openMap();
        waitUntil(() -> markers().size() == 2);
        // The counter whose modem sent a GSM file has an active SIM: green marker.
        assertEquals(Arrays.asList("X2G20110042 : Site X2G20110042 (48.1, -1.6) default z 0.0",
                "X2G20110043 : Site X2G20110043 (48.3, -1.2) hue 120.0 z 0.0"), markers());
        // The camera fits the bounds of both sites: the lower latitude and longitude, 48.1 and
        // -1.6, then the higher pair, 48.3 and -1.2, with a padding of 50.
        assertEquals("camera: (48.1, -1.6) - (48.3, -1.2) padding 50", mapLines().get(0));
        // The user's position is shown.
        assertTrue(mapLines().contains("my location"));
    }

    @Test
    public void theFixedMarkerAccountFindsTheSitesAroundAPressedPoint() throws Exception {
        login("carol", "carol-pass");
        upload("X2G20110044", "+48.5-3.0/", "X2G20110044_20240501.txt");
        upload("X2G20110045", "+45.0+5.0/", "X2G20110045_20240501.txt");
        openMap();
        // For this account the map first shows a single marker at a fixed point, and the camera is
        // centred on it at zoom 7 instead of fitting bounds; neither uploaded site is shown yet.
        assertEquals(1, markers().size());
        String fixed = markers().get(0);
        assertTrue(fixed.endsWith("(48.757118, -3.463867) hue 210.0 z 100000.0"));
        assertEquals("camera: (48.757118, -3.463867) zoom 7.0", mapLines().get(0));

        // A long press at the point in view: the sites around it (not the far one) join the fixed marker.
        map.findViewById(R.id.mapView).performLongClick();
        waitUntil(() -> markers().size() == 2);
        // After the press only the site at (48.5, -3.0) is added, and the one at (45.0, 5.0) stays
        // off the map; the fixed marker's text sorts ahead of the serial, so it comes first.
        assertEquals(Arrays.asList(fixed, "X2G20110044 : Site X2G20110044 (48.5, -3.0) default z 0.0"), markers());
    }
}
