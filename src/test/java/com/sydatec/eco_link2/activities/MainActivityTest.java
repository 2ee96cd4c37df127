/*
 * Robolectric tests drive the main activity through the AppTestBase helpers. screen() returns the
 * fragment on show, click and clickItem act on views, and waitUntil polls until asynchronous work
 * such as connecting or disconnecting has finished. The tests cover the starting screen and title,
 * the help page and its asset, and the tab switching that follows connecting to a counter and then
 * leaving it.
 */
package com.sydatec.eco_link2.activities;

import android.content.Intent;
import android.webkit.WebView;

import com.sydatec.eco_link2.AppTestBase;
import com.sydatec.eco_link2.R;
import com.sydatec.eco_link2.fragments.BluetoothDeviceListFragment;
import com.sydatec.eco_link2.fragments.DisplayFragment;
import com.sydatec.eco_link2.fragments.NotConnectedFragment;
import com.sydatec.eco_link2.fragments.tools.ToolsFragment;
import com.sydatec.eco_link2.services.BluetoothService;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.InputStream;
import java.util.Scanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class MainActivityTest extends AppTestBase {

    @Test
    public void opensOnTheDeviceListWithNameAndVersion() {
        assertTrue(screen() instanceof BluetoothDeviceListFragment);
        assertEquals("Eco-Link 1.0", activity.mtitle_action_bar.getText().toString());
    }

    @Test
    public void helpShowsItsPage() throws Exception {
        click(R.id.help);
        // Robolectric records started activities instead of launching them, so the intent is read
        // here and the help activity is then built from it by hand.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(HelpActivity.class.getName(), intent.getComponent().getClassName());

        HelpActivity help = Robolectric.buildActivity(HelpActivity.class, intent).setup().get();
        WebView page = (WebView) help.findViewById(R.id.helpWebview);
        assertEquals("file:///android_asset/help.html", shadowOf(page).getLastLoadedUrl());
        try (InputStream in = help.getAssets().open("help.html")) {
            // The "\\A" delimiter makes the scanner return the whole asset as a single token.
            assertTrue(new Scanner(in, "UTF-8").useDelimiter("\\A").next().contains("<h2>Tools</h2>"));
        }
    }

    @Test
    public void aConnectedCounterGetsItsTabsUntilItDisconnects() {
        shadowOf(activity).clickMenuItem(R.id.active_demo);
        clickItem(R.id.devices_list, 0);
        // Connecting finishes asynchronously, so the test polls for the display fragment instead
        // of asserting at once.
        waitUntil(() -> screen() instanceof DisplayFragment);
        // The display tab is a back stack entry named after its class (ParametersFragment pops to it).
        assertEquals(DisplayFragment.class.getName(), activity.getSupportFragmentManager().getBackStackEntryAt(0).getName());

        click(R.id.tab_tools);
        assertTrue(screen() instanceof ToolsFragment);

        // Back on the device list, the counter is left.
        pressBack();
        assertTrue(screen() instanceof BluetoothDeviceListFragment);
        // The counter is dropped in the background, so the display tab is checked only after
        // getCounter() returns null, when it must show NotConnectedFragment.
        waitUntil(() -> BluetoothService.getInstance().getCounter() == null);
        click(R.id.tab_display);
        assertTrue(screen() instanceof NotConnectedFragment);
    }
}
