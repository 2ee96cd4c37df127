package com.sydatec.eco_link2.activities;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.webkit.WebView;

import com.sydatec.eco_link2.R;

/**
 * Help: the page shipped with the app (assets/help.html), shown in a WebView.
 */
public class HelpActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_help);
        setTitle(R.string.main_help);

        WebView helpView = (WebView) findViewById(R.id.helpWebview);
        helpView.loadUrl("file:///android_asset/help.html");
    }
}
