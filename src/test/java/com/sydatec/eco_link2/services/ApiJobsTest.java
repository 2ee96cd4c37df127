/*
 * Robolectric tests built on DeviceJobsBase exercise the app's web API work against ApiServer.
 * They cover the upload tab's share, delete and send actions, logging in and out with the message
 * for each failure, and the preferences that schedule or cancel the CommunicationJob. They also
 * check that this job sends photos, statement files and maintenance forms without any tap.
 * statementFile() writes a counter's statement file and its FilesDAO row as the app would,
 * fileRow() and status() read the upload tab's rows, and dbStatus() reads a file's stored status.
 * runUploadJobs() executes the scheduled upload jobs directly instead of waiting for the job
 * library to start them.
 */
package com.sydatec.eco_link2.services;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.os.Environment;
import android.provider.MediaStore;
import android.widget.Spinner;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.TextView;

import com.evernote.android.job.JobManager;
import com.evernote.android.job.JobProxy;
import com.evernote.android.job.JobRequest;
import com.evernote.android.job.util.JobCat;
import com.evernote.android.job.v21.PlatformJobService;
import com.google.gson.Gson;
import com.sydatec.eco_link2.DeviceJobsBase;
import com.sydatec.eco_link2.R;
import com.sydatec.eco_link2.db.CounterDAO;
import com.sydatec.eco_link2.db.FilesDAO;
import com.sydatec.eco_link2.db.MaintenanceDAO;
import com.sydatec.eco_link2.db.PhotoDAO;
import com.sydatec.eco_link2.fragments.BluetoothDeviceListFragment;
import com.sydatec.eco_link2.job.CommunicationJob;
import com.sydatec.eco_link2.lib.communication.Api;
import com.sydatec.eco_link2.models.Counter;
import com.sydatec.eco_link2.models.Maintenance;
import com.sydatec.eco_link2.models.PhotoFile;
import com.sydatec.eco_link2.models.Preferences;
import com.sydatec.eco_link2.models.RetrieveFile;
import com.sydatec.eco_link2.models.User;
import com.sydatec.eco_link2.utilities.UtilsAPI;
import com.sydatec.eco_link2.server.ApiServer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Set;

import static com.sydatec.eco_link2.devices.RadioRange.COMBO2;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The web API's jobs from the app's start, the stand-in server running (user "tech" saved at start). */
public class ApiJobsTest extends DeviceJobsBase {

    private MenuItem menuItem(int id) {
        // Reads the options menu as Robolectric's shadow holds it, so tests can check item
        // visibility.
        return shadowOf(activity).getOptionsMenu().findItem(id);
    }

    private void logOut() {
        menu(R.id.account_info);
        click(R.id.logoutEcoVisio);
        // Logging out asks for confirmation, and answering yes to that dialog completes it.
        answerYes();
    }

    private void logIn(String user, String password) {
        ((EditText) find(R.id.txt_login_user)).setText(user);
        ((EditText) find(R.id.txt_login_password)).setText(password);
        click(R.id.btn_login);
    }

    private void waitForLoginMessage(int message) {
        // All three failures in loginFailuresEachShowTheirMessage end with this wait, each
        // expecting a different message.
        waitUntil(() -> string(message).equals(text(R.id.msg_login)) && find(R.id.btn_login).isShown());
    }

    /** A statement file of the stand-in's combo-2 counter, as the app writes it: file and FilesDAO row. */
    private File statementFile(String prefix, int type, String stamp, String tail) throws Exception {
        CounterDAO counters = new CounterDAO(app);
        counters.open();
        Counter counter = counters.getCounter(COMBO2);
        // The counter row is added only on the first call; later calls reuse it, so every file is
        // attached to the same counter id.
        if (counter == null) {
            counter = new Counter();
            counter.setSerialNumber(COMBO2);
            counter.setName("Bridge");
            counter.setId_DAO(counters.addCounter(counter));
        }
        counters.close();
        RetrieveFile f = new RetrieveFile();
        f.setFilename(prefix + COMBO2 + "_" + stamp + ".txt");
        // Creating the parent directories lets the write below succeed on a fresh directory tree.
        f.getFile().getParentFile().mkdirs();
        Files.write(f.getFile().toPath(), ("[Info station]\n\tserial= " + COMBO2 + "\n\tnom= Bridge\n\tCounter_GPS= +48.12345-1.60000/\n"
                + tail).getBytes("UTF-8"));
        f.setStatus(RetrieveFile.STATUS_NONE);
        f.setType(type);
        f.setNbData(2);
        GregorianCalendar date = new GregorianCalendar();
        // The stamp must be in Counter.sStatementFileNameDateFormat, otherwise parse throws; the
        // one parsed date is used for the retrieval, begin and end dates.
        date.setTime(Counter.sStatementFileNameDateFormat.parse(stamp));
        f.setRetrieveDate(date);
        f.setBegin(date);
        f.setEnd(date);
        FilesDAO dao = new FilesDAO(app);
        dao.open();
        dao.addFile(f, counter.getId_DAO());
        dao.close();
        return f.getFile();
    }

    /** The file rows of the upload tab, in their order. */
    private List<View> fileRows(View view, List<View> rows) {
        // This is a depth-first walk: each ll_border_color view counts as one file row and is
        // collected in layout order, while any other view group is searched through.
        if (view.getId() == R.id.ll_border_color) rows.add(view);
        else if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) fileRows(((ViewGroup) view).getChildAt(i), rows);
        return rows;
    }

    private View fileRow(int index) {
        // The rows are collected afresh on each call, so an index follows the list as it is
        // currently shown.
        return fileRows(find(R.id.list_counter_files_frame), new ArrayList<View>()).get(index);
    }

    private void check(int index) {
        ((CheckBox) fileRow(index).findViewById(R.id.file_checkBox)).setChecked(true);
    }

    private String status(int index) {
        return ((TextView) fileRow(index).findViewById(R.id.file_status_txt)).getText().toString();
    }

    private int dbStatus(File file) {
        FilesDAO dao = new FilesDAO(app);
        dao.open();
        for (RetrieveFile f : dao.getFiles(null, null))
            if (f.getFilename().equals(file.getName())) {
                dao.close();
                return f.getStatus();
            }
        dao.close();
        // -1 means no row carries that file name, which is how the deletion test checks that a row
        // is gone.
        return -1;
    }

    @Test
    public void uploadTabSendsSharesAndDeletesStatementFiles() throws Exception {
        File gsm = statementFile("DEBUGGSM_", RetrieveFile.TYPE_RELEVE_GSM, "20240131100000",
                "\n[DEBUG_GSM]\nAT+CSQ\r\n+CSQ: 18,0\r\nAT+COPS?\r\n+COPS: 0,0,\"Orange F\"\r\n\n[visio]\n[DATA]\n");
        File all = statementFile("all_", RetrieveFile.TYPE_RELEVE_TOUT, "20240130100000", "\n[visio]\n[DATA]\n2024-01-30T09:45:00+0100;5;6\n");
        File auto = statementFile("", RetrieveFile.TYPE_RELEVE_AUTO, "20240129100000",
                "\n[visio]\n[DATA]\n2024-01-29T09:45:00+0100;3;4\n2024-01-29T10:00:00+0100;1;2\n");
        // The activity goes through pause and resume after the three rows are written and before
        // the upload tab is opened; the tab's badge must then count all three.
        controller.pause().resume();
        click(R.id.tab_upload);
        assertEquals("3", text(R.id.upload_badge));
        List<String> shown = texts(find(R.id.list_counter_files_frame));
        assertTrue(shown.toString(), shown.containsAll(Arrays.asList(COMBO2, "3")));
        // Index 2 is the auto statement, which is the one checked and shared next.
        assertEquals(string(R.string.file_not_sent), status(2));

        // Share the auto statement with an e-mail app
        check(2);
        menu(R.id.share_file);
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND_MULTIPLE, share.getAction());
        assertEquals("message/rfc822", share.getType());
        Uri uri = (Uri) share.getParcelableArrayListExtra(Intent.EXTRA_STREAM).get(0);
        // The stream is shared through the app's file provider authority rather than as a raw file
        // path.
        assertEquals("com.sydatec.ecolink.fileprovider", uri.getAuthority());
        assertTrue(uri.getPath().endsWith(auto.getName()));

        // Delete the "all" statement
        check(1);
        menu(R.id.delete_file);
        answerYes();
        assertFalse(all.exists());
        // Deleting removes both the file on disk and its database row.
        assertEquals(-1, dbStatus(all));

        // Send the selected auto statement: with the account's credentials, stored on the server
        check(2);
        click(R.id.start_upload);
        waitUntil(() -> string(R.string.file_sent).equals(status(2)));
        assertEquals(RetrieveFile.STATUS_TRANSFERRED, dbStatus(auto));
        // Only the checked file is sent; the GSM statement is still unsent.
        assertEquals(RetrieveFile.STATUS_NONE, dbStatus(gsm));
        String stored = new String(Files.readAllBytes(server.stored("files", auto.getName()).toPath()), "UTF-8");
        // The server's copy holds the account id 7, the user name and the MD5 hash of the password
        // alongside the statement.
        assertTrue(stored, stored.contains("accountId=7\n") && stored.contains("user= tech\n") && stored.contains("Hash=" + UtilsAPI.md5("secret")));

        // Send all the others (the GSM test): the display tab then shows the counter's last GSM transmission
        click(R.id.start_upload);
        waitUntil(() -> string(R.string.file_sent).equals(status(0)));
        click(R.id.tab_devices);
        connect(COMBO2);
        // Sending the GSM statement is what lets the display tab report the signal strength that
        // file recorded.
        waitUntil(() -> text(R.id.last_gsm_transmission).contains(string(R.string.gsm_signal_strength) + " 58%"));
    }

    @Test
    public void logInFromTheDeviceList() {
        // The saved user is logged in again at start and its account read from the server.
        menu(R.id.account_info);
        assertEquals("tech", text(R.id.connected_as));
        assertEquals("7", text(R.id.id_user));
        assertEquals("Field team", text(R.id.domain_name));
        assertEquals(string(R.string.rights_distributor), text(R.id.account_type));
        click(R.id.logoutEcoVisio);
        answerYes();
        // Logging out clears both the current user and the API token; the menu then offers the
        // login form and hides the items that need an account.
        assertNull(User.currentUser);
        assertNull(Api.api_ecolink.getToken());
        assertTrue(menuItem(R.id.account_form).isVisible());
        assertFalse(menuItem(R.id.new_maintenance).isVisible());
        assertFalse(menuItem(R.id.counter_map).isVisible());

        // The server now offers a newer version than this app's.
        server.setLatestVersion("1.1");
        menu(R.id.account_form);
        logIn("alice", "alice-pass");
        // Login still succeeds when a newer version is offered: the success toast appears and a
        // notice dialog follows.
        waitUntil(() -> (string(R.string.success_connected_as) + " alice").equals(toast()));
        assertEquals("alice", User.currentUser.getUsername());
        assertEquals("alice-pass", User.currentUser.getPass());
        assertTrue(menuItem(R.id.new_maintenance).isVisible());
        assertTrue(menuItem(R.id.counter_map).isVisible());
        assertFalse(menuItem(R.id.active_demo).isVisible());
        assertFalse(menuItem(R.id.account_form).isVisible());
        Dialog notice = ShadowDialog.getLatestDialog();
        assertEquals(string(R.string.new_version_available), ((TextView) notice.findViewById(android.R.id.message)).getText().toString());
        // Saved for the next start
        User.initializeCurrent_User(app);
        // Reloading the saved user gives back alice's rights, including the sites map.
        assertTrue(User.rights(User.RIGHT_SITES_MAPS));
        // Without the demo right, a search does not offer the demo mode either.
        search();
        assertFalse(menuItem(R.id.active_demo).isVisible());
    }

    @Test
    public void logInWhileTheServerRequiresANewerVersion() {
        logOut();
        server.setMinimumVersion("2.0");
        menu(R.id.account_form);
        logIn("alice", "alice-pass");
        // When the server requires a newer version, login ends at this dialog: no user or token is
        // kept, nothing is saved for the next start, and the activity stays open.
        waitUntil(() -> ShadowDialog.getLatestDialog() instanceof android.support.v7.app.AlertDialog);
        assertEquals(string(R.string.new_version_necessary), ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
        assertNull(User.currentUser);
        assertNull(Api.api_ecolink.getToken());
        User.initializeCurrent_User(app);
        assertNull(User.currentUser);
        assertFalse(activity.isFinishing());
    }

    @Test
    public void loginFailuresEachShowTheirMessage() {
        logOut();
        menu(R.id.account_form);

        // Three failures are tried in turn: the server stopped, then no active network, then a
        // wrong password.
        server.stop();
        logIn("alice", "alice-pass");
        waitForLoginMessage(R.string.unable_to_contact_server);

        // A new server is started for the remaining cases, yet the missing network still gives
        // not_connected.
        server = new ApiServer();
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo online = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(null);
        logIn("alice", "alice-pass");
        waitForLoginMessage(R.string.not_connected);

        // With the network restored, the password is the only thing that is wrong.
        shadowOf(cm).setActiveNetworkInfo(online);
        logIn("alice", "wrong");
        waitForLoginMessage(R.string.connect_error);
        assertNull(User.currentUser);
        assertNull(Api.api_ecolink.getToken());
    }

    /** Runs the upload jobs that are due, as the job library's service does. */
    private void runUploadJobs() {
        // Each upload job request is run through the job library's common execution path, bound to
        // a service that Robolectric sets up; a request that has no pending form is skipped.
        for (JobRequest request : JobManager.instance().getAllJobRequestsForTag(CommunicationJob.TAG)) {
            JobProxy.Common common = new JobProxy.Common(Robolectric.setupService(PlatformJobService.class), new JobCat(getClass()), request.getJobId());
            JobRequest pending = common.getPendingRequest(true, true);
            if (pending != null) common.executeJobRequest(pending, null);
        }
        // idle() lets the main-looper work queued by the jobs run.
        idle();
    }

    private void runUploadJobNow() {
        // A one-off request set to start now, so the job runs even when the preferences have
        // scheduled none.
        new JobRequest.Builder(CommunicationJob.TAG).startNow().build().schedule();
        runUploadJobs();
    }

    private void select(int spinner, int position) {
        ((Spinner) find(spinner)).setSelection(position);
        idle();
    }

    @Test
    public void preferencesAreKeptAndScheduleTheUploadJob() {
        click(R.id.preferences);
        // Spinner positions equal the preference constants, so the constants are passed in as
        // positions.
        select(R.id.control_data, Preferences.OVERWRITE);
        select(R.id.display_mode, 3);
        select(R.id.transfert_mode, Preferences.MANUEL);
        // Manual upload mode schedules no job.
        assertTrue(JobManager.instance().getAllJobRequestsForTag(CommunicationJob.TAG).isEmpty());
        ((EditText) find(R.id.pref_nbday)).setText("12");
        // The day count is typed before the mode changes, and the reload below expects 12 to have
        // been saved by then.
        select(R.id.transfert_mode, Preferences.AUTOMATIC_WIFI_ONLY);
        Set<JobRequest> jobs = JobManager.instance().getAllJobRequestsForTag(CommunicationJob.TAG);
        assertEquals(1, jobs.size());
        assertTrue(jobs.iterator().next().isPeriodic());
        // The Wi-Fi-only mode becomes a single periodic job that needs an unmetered network.
        assertEquals(JobRequest.NetworkType.UNMETERED, jobs.iterator().next().requiredNetworkType());

        // Read back at the next start
        Preferences.initializeCurrent_Preferences(app);
        assertEquals(Integer.valueOf(Preferences.OVERWRITE), Preferences.current_Preferences.getDatabase_save_Mode());
        assertEquals(Integer.valueOf(12), Preferences.current_Preferences.getNb_save_day());
        assertEquals(Integer.valueOf(Preferences.AUTOMATIC_WIFI_ONLY), Preferences.current_Preferences.getUpload_Mode());
        assertEquals(Integer.valueOf(3), Preferences.current_Preferences.getDefault_Display_Mode());
        pressBack();
        assertTrue(screen() instanceof BluetoothDeviceListFragment);
        click(R.id.preferences);
        assertEquals(Preferences.AUTOMATIC_WIFI_ONLY, ((Spinner) find(R.id.transfert_mode)).getSelectedItemPosition());
        assertEquals("12", ((EditText) find(R.id.pref_nbday)).getText().toString());

        select(R.id.transfert_mode, Preferences.MANUEL);
        // Switching back to manual mode removes the scheduled job.
        assertTrue(JobManager.instance().getAllJobRequestsForTag(CommunicationJob.TAG).isEmpty());
    }

    @Test
    public void theJobSendsANewPhotoAndPendingFilesWithoutATap() throws Exception {
        File auto = statementFile("", RetrieveFile.TYPE_RELEVE_AUTO, "20240129100000", "\n[visio]\n[DATA]\n2024-01-29T09:45:00+0100;3;4\n");
        connect(COMBO2);
        // Take a photo of the counter with a camera app
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "com.example.camera";
        camera.activityInfo.name = "Camera";
        // Registers an activity for ACTION_IMAGE_CAPTURE so that the capture intent sent by
        // add_photo resolves.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
        click(R.id.add_photo);
        Intent capture = shadowOf(activity).getNextStartedActivityForResult().intent;
        // The app has created the photo file before starting the camera; the test fills it with a
        // small JPEG, as a camera would, and then returns RESULT_OK.
        File photo = app.getExternalFilesDir(Environment.DIRECTORY_PICTURES).listFiles()[0];
        try (FileOutputStream out = new FileOutputStream(photo)) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        shadowOf(activity).receiveResult(capture, Activity.RESULT_OK, new Intent());
        idle();

        runUploadJobs();
        // No upload was tapped, so the job alone sends both the photo and the pending statement.
        waitUntil(() -> server.stored("photos", photo.getName()).exists() && dbStatus(auto) == RetrieveFile.STATUS_TRANSFERRED);
        ArrayList<PhotoFile> sent = new ArrayList<>();
        PhotoDAO photos = new PhotoDAO(app);
        photos.open();
        photos.getPhotos(sent, COMBO2, true, app);
        photos.close();
        assertEquals(photo.getName(), sent.get(0).getFile().getName());
        assertTrue(server.stored("files", auto.getName()).exists());
    }

    @Test
    public void aMaintenanceFormIsStoredForTheCounterAndSent() throws Exception {
        connect(COMBO2);
        click(R.id.tab_tools);
        // Grid item 5 opens the maintenance form, prefilled with the connected counter's serial.
        clickItem(R.id.toolsFragment_grid, 5);
        assertEquals(COMBO2, ((EditText) find(R.id.maintenance_serial)).getText().toString());
        ((EditText) find(R.id.maintenance_comment)).setText("New battery pack");
        ((CheckBox) find(R.id.maintenance_replace_battery)).setChecked(true);
        ((EditText) find(R.id.maintenance_serial)).setText("X2G201");
        click(R.id.maintenance_save);
        // An invalid serial is refused with a toast, and nothing is stored.
        assertEquals(string(R.string.maintenance_serial_invalid), toast());
        MaintenanceDAO forms = new MaintenanceDAO(app);
        forms.open();
        assertTrue(forms.getMaintenances().isEmpty());

        ((EditText) find(R.id.maintenance_serial)).setText(COMBO2);
        click(R.id.maintenance_save);
        assertEquals(string(R.string.maintenance_sucess), toast());
        assertEquals(COMBO2, forms.getMaintenances().get(0).getSerial());

        runUploadJobs();
        // The job sends the stored forms and removes them once they are sent; the server keeps
        // each form as JSON under "maintenance".
        waitUntil(() -> forms.getMaintenances().isEmpty());
        forms.close();
        File[] stored = server.stored("maintenance", "").listFiles();
        String form = new String(Files.readAllBytes(stored[0].toPath()), "UTF-8");
        assertTrue(form, form.contains("\"serial\":\"" + COMBO2 + "\"") && form.contains("\"battery\":true") && form.contains("New battery pack"));
    }

    @Test
    public void theUploadJobSendsNothingInDemoModeWithoutUserOrUploadRight() {
        MaintenanceDAO forms = new MaintenanceDAO(app);
        forms.open();
        forms.addMaintenance(new Maintenance("2024-01-31 10:00", COMBO2, null, false, "Checked"));
        User tech = User.currentUser;
        // BOUCHON is reset right after its run so that the later runs and other tests are not
        // affected.
        BluetoothService.BOUCHON = true;
        runUploadJobNow();
        BluetoothService.BOUCHON = false;
        // bob's listRights of [1,2] is expected not to carry the right the upload needs, so
        // nothing is sent.
        User.currentUser = new Gson().fromJson("{\"id\":43,\"username\":\"bob\",\"pass\":\"bob-pass\",\"listRights\":[1,2]}", User.class);
        runUploadJobNow();
        User.currentUser = null;
        runUploadJobNow();
        // After the three blocked runs the form is still stored; it is sent only once the saved
        // user tech is restored.
        assertEquals(1, forms.getMaintenances().size());
        User.currentUser = tech;
        runUploadJobNow();
        waitUntil(() -> forms.getMaintenances().isEmpty());
        forms.close();
    }
}
