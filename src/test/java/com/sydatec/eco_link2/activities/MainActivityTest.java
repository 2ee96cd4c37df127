package com.sydatec.eco_link2.activities;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.sydatec.eco_link2.AppTestBase;
import com.sydatec.eco_link2.R;
import com.sydatec.eco_link2.db.DataCountDAO;
import com.sydatec.eco_link2.fragments.BluetoothDeviceListFragment;
import com.sydatec.eco_link2.fragments.DisplayFragment;
import com.sydatec.eco_link2.fragments.NotConnectedFragment;
import com.sydatec.eco_link2.fragments.PreferencesFragment;
import com.sydatec.eco_link2.fragments.tools.ToolsFragment;
import com.sydatec.eco_link2.models.DataCount;
import com.sydatec.eco_link2.models.Practice;
import com.sydatec.eco_link2.services.BluetoothService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;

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
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(HelpActivity.class.getName(), intent.getComponent().getClassName());

        HelpActivity help = Robolectric.buildActivity(HelpActivity.class, intent).setup().get();
        WebView page = (WebView) help.findViewById(R.id.helpWebview);
        assertEquals("file:///android_asset/help.html", shadowOf(page).getLastLoadedUrl());
        try (InputStream in = help.getAssets().open("help.html")) {
            assertTrue(new Scanner(in, "UTF-8").useDelimiter("\\A").next().contains("<h2>Tools</h2>"));
        }
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void chartDrawsOneLinePerChannelAndSaysWhenThereIsNoData() {
        DataCountDAO dao = new DataCountDAO(activity);
        dao.open();
        long t = 1700000000000L;
        for (int i = 0; i < 4; i++) {
            dao.addData(new DataCount("X2G20110042", 1, Practice.PracticeName.BICYCLE.ordinal(), Practice.PracticeWay.IN.ordinal(), t + i * 3600000L, 10 + i));
            dao.addData(new DataCount("X2G20110042", 2, Practice.PracticeName.PEDESTRIAN.ordinal(), Practice.PracticeWay.OUT.ordinal(), t + i * 3600000L, 5));
        }
        dao.close();

        View chart = chartContent("X2G20110042");
        assertTrue(chart instanceof ChartActivity.ChartView);
        Bitmap bitmap = Bitmap.createBitmap(chart.getWidth(), chart.getHeight(), Bitmap.Config.ARGB_8888);
        chart.draw(new Canvas(bitmap));
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        int channel1 = 0, channel2 = 0;
        for (int p : pixels) {
            if (p == 0xFF2E7D32) channel1++;
            if (p == 0xFF1565C0) channel2++;
        }
        // Each channel's line is drawn across the chart in its own colour.
        assertTrue("channel 1: " + channel1, channel1 > bitmap.getWidth() / 2);
        assertTrue("channel 2: " + channel2, channel2 > bitmap.getWidth() / 2);

        assertEquals(activity.getString(R.string.chart_no_data), texts(chartContent("Y2G13104466")).get(0));
    }

    private View chartContent(String serial) {
        Intent intent = new Intent(activity, ChartActivity.class).putExtra("serial", serial);
        ChartActivity chart = Robolectric.buildActivity(ChartActivity.class, intent).setup().visible().get();
        return ((ViewGroup) chart.findViewById(android.R.id.content)).getChildAt(0);
    }

    @Test
    public void aPushedScreenGoesBackToTheOneBelow() {
        click(R.id.preferences);
        assertTrue(screen() instanceof PreferencesFragment);
        pressBack();
        assertTrue(screen() instanceof BluetoothDeviceListFragment);
    }

    @Test
    public void aConnectedCounterGetsItsTabsUntilItDisconnects() {
        shadowOf(activity).clickMenuItem(R.id.active_demo);
        clickItem(R.id.devices_list, 0);
        waitUntil(() -> screen() instanceof DisplayFragment);
        // The display tab is a back stack entry named after its class (ParametersFragment pops to it).
        assertEquals(DisplayFragment.class.getName(), activity.getSupportFragmentManager().getBackStackEntryAt(0).getName());

        click(R.id.tab_tools);
        assertTrue(screen() instanceof ToolsFragment);

        // Back on the device list, the counter is left.
        pressBack();
        assertTrue(screen() instanceof BluetoothDeviceListFragment);
        waitUntil(() -> BluetoothService.getInstance().getCounter() == null);
        click(R.id.tab_display);
        assertTrue(screen() instanceof NotConnectedFragment);
    }
}
