/*
 * Drives record retrievals from simulated counters through the retrieve and tools tabs, then
 * checks the results against the SimCounter's own records. For each retrieval, checkRetrieval
 * compares the summary dialog's dates, total and per-practice counts, the stored statement files
 * with status STATUS_NONE and their text sections, and the upload badge. It must be called after a
 * retrieval has been started, because it first waits for the summary fragment tagged "dialog". Two
 * tests then open ChartActivity from the intent the app started and read the chart's data by
 * reflection.
 */
package com.sydatec.eco_link2;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.sydatec.eco_link2.activities.ChartActivity;
import com.sydatec.eco_link2.db.FilesDAO;
import com.sydatec.eco_link2.devices.RadioRange;
import com.sydatec.eco_link2.devices.SimCounter;
import com.sydatec.eco_link2.models.DataCounts;
import com.sydatec.eco_link2.models.Preferences;
import com.sydatec.eco_link2.models.RetrieveFile;
import com.sydatec.eco_link2.utilities.Utils;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import static com.sydatec.eco_link2.devices.RadioRange.COMBO1;
import static com.sydatec.eco_link2.devices.RadioRange.COMBO2;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Retrieving a counter's records into statement files. */
public class RetrieveJobsTest extends DeviceJobsBase {

    @Before
    public void manualUpload() {
        // Files stay pending: the upload tab's count is the retrievals'.
        Preferences.current_Preferences.setUpload_Mode(Preferences.MANUEL);
    }

    /**
     * Opens a new DAO on each call and closes it before returning, giving the STATUS_NONE files of
     * one serial.
     */
    private List<RetrieveFile> files(String serial) {
        FilesDAO dao = new FilesDAO(app);
        dao.open();
        List<RetrieveFile> files = dao.getFiles(RetrieveFile.STATUS_NONE, serial);
        dao.close();
        return files;
    }

    /** Waits for the retrieval's summary and checks it, its file and its row against the counter's records since a time. */
    private RetrieveFile checkRetrieval(SimCounter sim, long from, int type, int nbFiles) throws Exception {
        // The summary is a DialogFragment tagged "dialog"; its arrival ends the wait, and by then
        // the progress dialog must already be dismissed.
        waitUntil(() -> activity.getSupportFragmentManager().findFragmentByTag("dialog") != null);
        // Of all the dialogs shown so far, the last ProgressDialog wins, so an earlier retrieval's
        // dialog in the same test is passed over; if none was shown, progress stays null and the
        // isShowing call throws.
        ProgressDialog progress = null;
        for (Dialog d : ShadowDialog.getShownDialogs())
            if (d instanceof ProgressDialog) progress = (ProgressDialog) d;
        assertFalse(progress.isShowing());
        // The bar ends at one step per practice, so its final progress equals practices.size().
        assertEquals(sim.practices.size(), progress.getProgress());

        // Only practice 1's records since from set the expected time slots: the first and last
        // give the begin and end dates, and their count gives the number of data lines in the
        // file.
        List<SimCounter.Record> slots = sim.records(1, from);
        int total = 0;
        List<String> perPractice = new ArrayList<>();
        // Counts since from are summed per practice and formatted with the default locale's
        // NumberFormat, as on screen; records of 3 and 4 give "7", which that practice's summary
        // row must end with, and each practice's sum also adds to the total.
        for (SimCounter.Practice p : sim.practices) {
            int t = 0;
            for (SimCounter.Record r : sim.records(p.idx, from)) t += r.count;
            perPractice.add(NumberFormat.getInstance().format(t));
            total += t;
        }
        View summary = ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("dialog")).getView();
        assertEquals(Utils.datetimeHisto.format(new Date(slots.get(0).slot)), ((TextView) summary.findViewById(R.id.begin_date)).getText());
        assertEquals(Utils.datetimeHisto.format(new Date(slots.get(slots.size() - 1).slot)), ((TextView) summary.findViewById(R.id.end_date)).getText());
        assertEquals(NumberFormat.getInstance().format(total), ((TextView) summary.findViewById(R.id.total)).getText());
        ListView list = summary.findViewById(R.id.list);
        for (int i = 0; i < perPractice.size(); i++)
            assertTrue(((TextView) list.getAdapter().getView(i, null, list)).getText().toString().endsWith(perPractice.get(i)));

        List<RetrieveFile> files = files(sim.serial);
        assertEquals(nbFiles, files.size());
        // The newest first.
        RetrieveFile file = files.get(0);
        assertEquals(type, (int) file.getType());
        assertEquals(RetrieveFile.STATUS_NONE, (int) file.getStatus());
        String text = new String(Files.readAllBytes(file.getFile().toPath()), StandardCharsets.UTF_8);
        assertTrue(text.startsWith("[Info station]") && text.contains(sim.serial));
        assertTrue(text.contains("[visio]\n"));
        // The data lines are the text after the "[DATA]\n" marker, whose 7 characters are skipped;
        // trimmed and split on newlines, they must number one per time slot.
        assertEquals(slots.size(), text.substring(text.indexOf("[DATA]\n") + 7).trim().split("\n").length);
        // The badge counts pending files, which matches nbFiles only because uploads are set to
        // manual.
        assertEquals(String.valueOf(nbFiles), text(R.id.upload_badge));
        return file;
    }

    @Test
    public void automaticRetrievalAfterTheClockWarning() throws Exception {
        SimCounter sim = RadioRange.counter(COMBO1);
        // Two hours and 30 seconds ahead; the shown difference reads 2 hours and 0 minutes, so the
        // leftover seconds do not appear.
        sim.clockOffset = 2 * 3600000L + 30000;
        // The automatic retrieval is expected to start from the date of the history at index 1 of
        // the sim's histories.
        long from = sim.histories.get(1).date;
        connect(COMBO1);
        click(R.id.tab_retrieve);
        click(R.id.record_data_button);
        // The clocks differ by two hours: the warning comes first.
        waitUntil(() -> find(R.id.btn_confirm_diff) != null);
        assertEquals("2 " + string(R.string.hours) + " 0 " + string(R.string.minute), text(R.id.diff_time));
        click(R.id.btn_confirm_diff);
        checkRetrieval(sim, from, RetrieveFile.TYPE_RELEVE_AUTO, 1);
        click(R.id.close_resume);

        // Nothing new since this retrieval.
        click(R.id.record_data_button);
        // The clocks still differ, so the warning comes again before the second attempt.
        click(R.id.btn_confirm_diff);
        waitUntil(() -> string(R.string.retrieve_nodata).equals(toast()));
        // A retrieval with no data stores no second file.
        assertEquals(1, files(COMBO1).size());
    }

    @Test
    public void retrieveFromAHistoryThenFromADateAndChartIt() throws Exception {
        SimCounter sim = RadioRange.counter(COMBO2);
        connect(COMBO2);
        click(R.id.tab_retrieve);
        // Histories are listed newest first: the second is the older one.
        clickItem(R.id.list_bookmarked, 1);
        click(R.id.record_data_button);
        // Picking list position 1 retrieves from histories.get(0).date, so the sim keeps its
        // histories oldest first while the screen lists them the other way.
        checkRetrieval(sim, sim.histories.get(0).date, RetrieveFile.TYPE_RELEVE_HISTO, 1);
        click(R.id.close_resume);

        // Yesterday is set in the date picker and confirmed; the expected start, that day's
        // midnight in the default time zone, is computed after the retrieval is started.
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DATE, -1);
        click(R.id.pickdate);
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        click(R.id.record_data_button);
        // Hour through millisecond are zeroed, so from is yesterday at 00:00:00.000.
        day.set(Calendar.HOUR_OF_DAY, 0);
        day.set(Calendar.MINUTE, 0);
        day.set(Calendar.SECOND, 0);
        day.set(Calendar.MILLISECOND, 0);
        long from = day.getTimeInMillis();
        // The date retrieval's file is now the second pending one and stands first in the list.
        checkRetrieval(sim, from, RetrieveFile.TYPE_RELEVE_DATE, 2);

        // The chart of the records just retrieved.
        click(R.id.view_data);
        // Robolectric does not launch started activities by itself, so the chart's intent is taken
        // from the shadow and a ChartActivity is built and set up from it.
        Intent chart = org.robolectric.Shadows.shadowOf(activity).getNextStartedActivity();
        ChartActivity shown = Robolectric.buildActivity(ChartActivity.class, chart).setup().get();
        View view = ((android.view.ViewGroup) shown.findViewById(android.R.id.content)).getChildAt(0);
        // The first child of the chart's content view is taken to be the chart view, and its mData
        // field is read by reflection.
        DataCounts data = ReflectionHelpers.getField(view, "mData");
        assertEquals(sim.practices.size(), data.getChannel().size());
        // One row per slot since the older history's date: the date retrieval's slots fall inside
        // that range, so slots retrieved twice add no rows.
        assertEquals(sim.records(1, sim.histories.get(0).date).size(), data.getListeData().size());
        // Where the two retrievals overlap too: one row per channel and time, each channel's own counts.
        for (ArrayList<Object> row : data.getListeData()) {
            // Column 0 holds the slot's Date and column p.idx that practice's count, hence
            // practices.size() + 1 columns with practice indexes starting at 1.
            assertEquals(sim.practices.size() + 1, row.size());
            for (SimCounter.Practice p : sim.practices)
                assertEquals(sim.records(p.idx, ((Date) row.get(0)).getTime()).get(0).count, row.get(p.idx));
        }
    }

    @Test
    public void theChartOfASerialWithNoStoredRowsSaysSo() {
        // The demo files' counters have no rows in the DataCount table.
        menu(R.id.active_demo);
        click(R.id.tab_upload);
        click(R.id.chart_button);
        Intent chart = org.robolectric.Shadows.shadowOf(activity).getNextStartedActivity();
        ChartActivity shown = Robolectric.buildActivity(ChartActivity.class, chart).setup().get();
        assertEquals(Collections.singletonList(string(R.string.chart_no_data)), texts(shown.findViewById(android.R.id.content)));
    }

    @Test
    public void supportRetrievals() throws Exception {
        SimCounter sim = RadioRange.counter(COMBO1);
        connect(COMBO1);
        click(R.id.tab_tools);
        // Grid position 4 is the tool that holds the retrieve_all and retrieve_dmp buttons.
        clickItem(R.id.toolsFragment_grid, 4);
        click(R.id.retrieve_all);
        // Each retrieval shows its success, then its summary's toast.
        waitUntil(() -> ShadowToast.shownToastCount() == 2);
        click(R.id.retrieve_dmp);
        // The toast count is cumulative: 2 after the first retrieval and 4 after the second.
        waitUntil(() -> ShadowToast.shownToastCount() == 4);
        assertTrue(ShadowToast.showedToast(string(R.string.relever_success)));
        // Indexed by file type and sized to reach TYPE_RELEVE_DMP; each file stores its data-line
        // count under its type, so a later file of the same type would overwrite an earlier one.
        int[] lines = new int[RetrieveFile.TYPE_RELEVE_DMP + 1];
        for (RetrieveFile f : files(COMBO1)) {
            String text = new String(Files.readAllBytes(f.getFile().toPath()), StandardCharsets.UTF_8);
            lines[(int) f.getType()] = text.substring(text.indexOf("[DATA]\n") + 7).trim().split("\n").length;
            // Only the TYPE_RELEVE_TOUT file's name may start with "all_".
            assertEquals((int) f.getType() == RetrieveFile.TYPE_RELEVE_TOUT, f.getFilename().startsWith("all_"));
        }
        // The full retrieval holds practice 1's records since the sim's setup time, and the DMP
        // one holds every record from time 0.
        assertEquals(sim.records(1, sim.setup.getTime()).size(), lines[RetrieveFile.TYPE_RELEVE_TOUT]);
        assertEquals(sim.records(1, 0).size(), lines[RetrieveFile.TYPE_RELEVE_DMP]);
    }
}
