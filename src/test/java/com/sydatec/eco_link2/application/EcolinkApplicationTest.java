/*
 * A single Robolectric test checks that the application started from the manifest has set up its
 * job manager. It then starts a second EcolinkApplication over the same storage to show that
 * onCreate reads back a saved user and saved preferences. The saved user JSON carries a role but
 * no account type, and the assertions expect it to load as an admin account that has the upload
 * right but not the demo right. onCreate is also expected to set UtilsFile.UPLOAD_PATH_DIRECTORY
 * under the app's external files directory.
 */
package com.sydatec.eco_link2.application;

import android.content.Context;
import android.content.ContextWrapper;

import com.evernote.android.job.JobManager;
import com.sydatec.eco_link2.models.Preferences;
import com.sydatec.eco_link2.models.User;
import com.sydatec.eco_link2.utilities.UtilsFile;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class EcolinkApplicationTest {

    @Test
    public void startLoadsTheSavedUserAndPreferences() {
        // The manifest's application has started (its job manager needs the job services declared).
        Context base = ((ContextWrapper) RuntimeEnvironment.getApplication()).getBaseContext();
        assertTrue(RuntimeEnvironment.getApplication() instanceof EcolinkApplication);
        assertNotNull(JobManager.instance());

        // A user saved by an older version (role 5, no account type) and saved preferences.
        base.getSharedPreferences(Preferences.PREFS_FILE_NAME, Context.MODE_PRIVATE).edit()
                .putString(EcolinkApplication.PREFS_USER,
                        "{\"id\":42,\"username\":\"tech\",\"domain_name\":\"Lyon\",\"Role\":5}")
                .putString(EcolinkApplication.PREFS_USER_PREFERENCES,
                        "{\"database_save_Mode\":1,\"Nb_save_day\":0,\"Upload_Mode\":0,\"Default_Display_Mode\":3}")
                .commit();

        // Start the application again over the same storage.
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        EcolinkApplication app = new EcolinkApplication();
        // attachBaseContext is protected on ContextWrapper, so it is called by reflection; this
        // binds the bare instance to the shared storage before onCreate runs.
        ReflectionHelpers.callInstanceMethod(ContextWrapper.class, app, "attachBaseContext",
                ReflectionHelpers.ClassParameter.from(Context.class, base));
        try {
            app.onCreate();
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(handler);
        }

        assertEquals(Integer.valueOf(42), User.currentUser.getId());
        assertEquals("tech", User.currentUser.getUsername());
        assertEquals(User.ACCOUNT_TYPE_ADMIN, User.currentUser.getAccountType());
        assertTrue(User.rights(User.RIGHT_UPLOAD_FILE));
        assertFalse(User.rights(User.RIGHT_DEMO_MODE));
        Preferences p = Preferences.current_Preferences;
        // The stored database_save_Mode 1 reads back as OVERWRITE, and Upload_Mode 0 reads back as
        // MANUEL.
        assertEquals(Integer.valueOf(Preferences.OVERWRITE), p.getDatabase_save_Mode());
        assertEquals(Integer.valueOf(0), p.getNb_save_day());
        assertEquals(Integer.valueOf(Preferences.MANUEL), p.getUpload_Mode());
        assertEquals(Integer.valueOf(3), p.getDefault_Display_Mode());
        assertEquals(new File(app.getExternalFilesDir(null), "files").getAbsolutePath(), UtilsFile.UPLOAD_PATH_DIRECTORY);
    }
}
