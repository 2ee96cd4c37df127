package com.sydatec.eco_link2.activities;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.google.gson.Gson;
import com.sydatec.eco_link2.AppTestBase;
import com.sydatec.eco_link2.R;
import com.sydatec.eco_link2.models.User;

import org.junit.Before;
import org.junit.Test;

public class ZzProbeNpeTest extends AppTestBase {
    @Before
    @Override
    public void startApp() {
        User.currentUser = new Gson().fromJson("{\"id\":7,\"username\":\"tech\",\"pass\":\"secret\",\"listRights\":[1,2,3,4,5,6,7,8,9,10]}", User.class);
        super.startApp();
    }

    private void reply() {
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent("com.sydatec.ecolink.ACTION_API_CONNECTION_SUCESS"));
    }

    @Test
    public void a_pushed() {
        click(R.id.preferences);
        reply();
        idle();
    }

    @Test
    public void b_tab() {
        click(R.id.tab_upload);
        reply();
        idle();
    }

    @Test
    public void c_backFromTab() {
        click(R.id.tab_upload);
        activity.onBackPressed();
        reply();
        idle();
    }

    @Test
    public void d_uploadPushedThenTools() {
        click(R.id.upload_main);
        click(R.id.tab_tools);
        pressBack();
        reply();
        idle();
    }
}
