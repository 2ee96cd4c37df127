/*
 * Sets up process-wide state when the app starts. It first saves the existing default crash
 * handler and then installs a handler that logs each uncaught exception's message and passes it on
 * to the saved one. Next it points the upload directory at a "files" subfolder of app storage,
 * loads the current user and preferences, and registers the communication job creator with the job
 * manager.
 */
package com.sydatec.eco_link2.application;

import android.app.Application;
import android.util.Log;

import com.sydatec.eco_link2.job.CommunicationJobCreator;
import com.sydatec.eco_link2.models.Preferences;
import com.sydatec.eco_link2.models.User;
import com.sydatec.eco_link2.utilities.UtilsFile;
import com.evernote.android.job.JobManager;

import java.io.File;

public class EcolinkApplication extends Application {

    public static final String PREFS_USER ="com.sydatec.ecolink.currentuser";
    public static final String PREFS_USER_PREFERENCES ="com.sydatec.ecolink.user.preferences";


    private Thread.UncaughtExceptionHandler mPreviousUncaughtExceptionHandler;

    private Thread.UncaughtExceptionHandler mUncaughtExceptionHandler = new Thread.UncaughtExceptionHandler() {
        @Override
        public void uncaughtException(Thread t, Throwable e) {
            Log.e("UNCAUGHTEXCEPTION",String.valueOf(e.getMessage()));

            // Passing the exception on keeps the earlier default crash behaviour. This needs
            // onCreate to have stored the previous handler before installing this one.
            mPreviousUncaughtExceptionHandler.uncaughtException(t, e);
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        mPreviousUncaughtExceptionHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(mUncaughtExceptionHandler);

        LoadPref();

        JobManager.create(this).addJobCreator(new CommunicationJobCreator());
    }


    //***********************Personal method***********************
    /**
     * Initialize the preferences (Mobile Platform and User)
     */
    private void LoadPref(){
        //Mobile folder
        File dirPrivate = this.getExternalFilesDir(null);
        // getExternalFilesDir(null) returns null when external storage is unavailable; the
        // internal files folder stands in then.
        if (dirPrivate == null) dirPrivate = this.getFilesDir();
        File f=new File(dirPrivate, "files");
        // A static path shared with the file utilities, set here before the user and preferences
        // are loaded.
        UtilsFile.UPLOAD_PATH_DIRECTORY = f.getAbsolutePath();

        //User
        User.initializeCurrent_User(this);
        Preferences.initializeCurrent_Preferences(this);
    }

}
