package com.sydatec.eco_link2.utilities;

import android.Manifest;
import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PermissionUtilTest {
    private static final String PERMISSION = Manifest.permission.ACCESS_FINE_LOCATION;
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    /** Name of the callback checkPermission calls. */
    private String check() {
        final String[] called = {null};
        PermissionUtil.checkPermission(activity, PERMISSION, new PermissionUtil.PermissionAskListener() {
            @Override public void onPermissionAsk() { called[0] = "ask"; }
            @Override public void onPermissionPreviouslyDenied() { called[0] = "previouslyDenied"; }
            @Override public void onPermissionDisabled() { called[0] = "disabled"; }
            @Override public void onPermissionGranted() { called[0] = "granted"; }
        });
        return called[0];
    }

    @Test
    public void grantedPermissionLetsTheCallerGoOn() {
        shadowOf(activity.getApplication()).grantPermissions(PERMISSION);
        assertEquals("granted", check());
    }

    @Test
    public void askedFirstThenAgainAfterARefusalThenDisabledOnceRefusedForGood() {
        assertEquals("ask", check());
        // Refused once: Android offers a rationale.
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(PERMISSION, true);
        assertEquals("previouslyDenied", check());
        // Refused a second time with "don't ask again": no rationale any more.
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(PERMISSION, false);
        assertEquals("disabled", check());
    }
}
