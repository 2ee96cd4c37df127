/*
 * Runs the pending upload in the background under the job library and keeps its schedule. onRunJob
 * skips quietly when uploads are manual, in demo mode, or not allowed for the user. In the
 * Wi-Fi-only mode it waits while the active network is metered. Otherwise it reports the result of
 * CommunicationService.uploadPending and asks to run again on failure. scheduleJob and removeJob
 * add or cancel the periodic request under TAG.
 */
package com.sydatec.eco_link2.job;

import android.content.Context;
import android.net.ConnectivityManager;

import com.evernote.android.job.Job;
import com.evernote.android.job.JobManager;
import com.evernote.android.job.JobRequest;
import com.sydatec.eco_link2.models.Preferences;
import com.sydatec.eco_link2.models.User;
import com.sydatec.eco_link2.services.BluetoothService;
import com.sydatec.eco_link2.services.CommunicationService;

import java.util.concurrent.TimeUnit;

/**
 * Automatic upload of everything pending (statement files, photos, maintenance forms). Scheduled
 * periodically by the upload mode of the preferences and run at once by Utils.start_auto_upload().
 */
public class CommunicationJob extends Job {
    public static final String TAG = "com.sydatec.ecolink.job.COMMUNICATION";

    @Override
    protected Result onRunJob(Params params) {
        int mode = Preferences.current_Preferences.getUpload_Mode();
        // Returns SUCCESS rather than a failure result, so the library does not retry a run that
        // has nothing to do.
        if (mode == Preferences.MANUEL || BluetoothService.BOUCHON || !User.rights(User.RIGHT_UPLOAD_FILE))
            return Result.SUCCESS;
        if (mode == Preferences.AUTOMATIC_WIFI_ONLY
                && ((ConnectivityManager) getContext().getSystemService(Context.CONNECTIVITY_SERVICE)).isActiveNetworkMetered())
            return Result.RESCHEDULE;
        // A false result from uploadPending asks the library to run the job again later.
        return CommunicationService.uploadPending(getContext()) ? Result.SUCCESS : Result.RESCHEDULE;
    }

    public static void scheduleJob() {
        // Runs every 30 minutes with a 10-minute flex. The network type follows the mode read at
        // this moment, and setUpdateCurrent replaces any request already scheduled for TAG.
        new JobRequest.Builder(TAG)
                .setPeriodic(TimeUnit.MINUTES.toMillis(30), TimeUnit.MINUTES.toMillis(10))
                .setRequiredNetworkType(Preferences.current_Preferences.getUpload_Mode() == Preferences.AUTOMATIC_WIFI_ONLY
                        ? JobRequest.NetworkType.UNMETERED : JobRequest.NetworkType.CONNECTED)
                .setRequirementsEnforced(true)
                .setUpdateCurrent(true)
                .build()
                .schedule();
    }

    public static void removeJob() {
        JobManager.instance().cancelAllForTag(TAG);
    }
}
