package com.sydatec.eco_link2.utilities;

import android.text.InputFilter;
import android.text.SpannableString;

import com.sydatec.eco_link2.AppTestBase;
import com.sydatec.eco_link2.R;
import com.sydatec.eco_link2.db.CounterDAO;
import com.sydatec.eco_link2.db.FilesDAO;
import com.sydatec.eco_link2.fragments.UploadFragment;
import com.sydatec.eco_link2.models.Counter;
import com.sydatec.eco_link2.models.Practice;
import com.sydatec.eco_link2.models.Practice.PracticeName;
import com.sydatec.eco_link2.models.Practice.PracticeWay;
import com.sydatec.eco_link2.models.RetrieveFile;

import android.widget.TextView;

import org.junit.Test;

import java.util.ArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class UtilsTest extends AppTestBase {

    @Test
    public void filesToUploadAreTheUnsentStatementFilesOfACounterOrOfAll() {
        CounterDAO counters = new CounterDAO(activity);
        counters.open();
        Counter counter = new Counter();
        counter.setSerialNumber("Y2G13100001");
        long a = counters.addCounter(counter);
        counter.setSerialNumber("Y2G13100002");
        long b = counters.addCounter(counter);
        counters.close();
        FilesDAO files = new FilesDAO(activity);
        files.open();
        int[][] rows = {{(int) a, RetrieveFile.STATUS_NONE}, {(int) a, RetrieveFile.STATUS_NONE},
                {(int) a, RetrieveFile.STATUS_TRANSFERRED}, {(int) b, RetrieveFile.STATUS_NONE}};
        for (int[] row : rows) {
            RetrieveFile f = new RetrieveFile();
            f.setFilename("f" + row[0] + row[1] + ".txt");
            f.setStatus(row[1]);
            files.addFile(f, (long) row[0]);
        }
        files.close();

        assertEquals(3, Utils.refreshFileToUpload(activity, null));
        assertEquals(2, Utils.refreshFileToUpload(activity, "Y2G13100001"));
        assertEquals(2, UploadFragment.nbFileNotAlreadyTransffered);
        assertEquals("2", ((TextView) activity.findViewById(R.id.upload_badge)).getText().toString());
    }

    /** Blocks separated by " | ", rows by ", ", each row "NAME WAY count". */
    private static String show(ArrayList<ArrayList<Practice>> blocks) {
        StringBuilder sb = new StringBuilder();
        for (ArrayList<Practice> block : blocks) {
            if (sb.length() > 0) sb.append(" | ");
            for (int i = 0; i < block.size(); i++) {
                Practice p = block.get(i);
                sb.append(i > 0 ? ", " : "").append(p.getName()).append(' ').append(p.getWay()).append(' ').append(p.getCount());
            }
        }
        return sb.toString();
    }

    @Test
    public void groupingsBuildTheBlocksOfTheDisplayWithSummedCounts() {
        Practice[] practices = {
                new Practice(0, 1, PracticeName.PEDESTRIAN, PracticeWay.IN, 5),
                new Practice(1, 1, PracticeName.PEDESTRIAN, PracticeWay.OUT, 3),
                new Practice(2, 2, PracticeName.BICYCLE, PracticeWay.IN, 7),
                new Practice(3, 2, PracticeName.PEDESTRIAN, PracticeWay.IN, 2)};

        assertEquals("PEDESTRIAN IN 5 | PEDESTRIAN OUT 3 | BICYCLE IN 7 | PEDESTRIAN IN 2", show(Utils.GET_NO_AGREG(practices)));
        assertEquals("PEDESTRIAN IN 7, PEDESTRIAN OUT 3 | BICYCLE IN 7", show(Utils.GET_AGREG_PRACTICE_WAY(practices)));
        assertEquals("PEDESTRIAN IN 10, BICYCLE IN 7", show(Utils.GET_AGREG_PRACTICE(practices)));
        assertEquals("PEDESTRIAN IN 14, PEDESTRIAN OUT 3", show(Utils.GET_AGREG_WAY(practices)));
        ArrayList<ArrayList<Practice>> bySensor = Utils.GET_AGREG_SENSOR(practices);
        assertEquals("PEDESTRIAN IN 5, PEDESTRIAN OUT 3 | BICYCLE IN 7, PEDESTRIAN IN 2", show(bySensor));
        assertEquals(2, bySensor.get(1).get(0).getLinkedSensor());

        // The display strikes rows out on what it is given: the counter's own practices stay as
        // they are.
        Utils.GET_AGREG_PRACTICE_WAY(practices).get(0).get(0).setActive(false);
        Utils.GET_NO_AGREG(practices).get(0).get(0).setActive(false);
        assertTrue(practices[0].isActive());
        assertEquals(5, practices[0].getCount());
    }

    /** Whether the filter lets typed be inserted at the end of text. */
    private static boolean accepts(InputFilter filter, String text, String typed) {
        return filter.filter(typed, 0, typed.length(), new SpannableString(text), text.length(), text.length()) == null;
    }

    @Test
    public void minMaxFilterRefusesValuesOutsideTheBounds() {
        InputFilter filter = Utils.getMinMaxFilter(1, 90)[0];
        assertTrue(accepts(filter, "", "1"));
        assertTrue(accepts(filter, "9", "0"));
        assertFalse(accepts(filter, "9", "1"));
        assertFalse(accepts(filter, "", "0"));
        assertFalse(accepts(filter, "", "a"));
    }

    @Test
    public void md5IsTheLowerCaseHexDigest() {
        assertEquals("900150983cd24fb0d6963f7d28e17f72", UtilsAPI.md5("abc"));
    }
}
