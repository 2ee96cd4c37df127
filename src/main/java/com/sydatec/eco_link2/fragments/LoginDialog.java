/*
 * Shows a login form that hands the typed credentials to CommunicationService as a started-service
 * request, then waits for the outcome on local broadcasts. A click switches the dialog into a
 * waiting state: the button is hidden and the progress bar and message are shown. The receiver is
 * registered for five result actions through the base-class hooks. On success it toasts and
 * dismisses the dialog; otherwise it writes the matching error text. After any result it restores
 * the button and hides the progress bar so the user can retry.
 */
package com.sydatec.eco_link2.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.sydatec.eco_link2.R;
import com.sydatec.eco_link2.models.User;
import com.sydatec.eco_link2.services.CommunicationService;

public class LoginDialog extends AbstractDialogFragment {


    private EditText username;
    private EditText password;
    private Button connect;
    private TextView msg_login;
    private ProgressBar progressbarlogin;
    private User u;


    @Override
    protected int getLayoutResId() {
        return R.layout.login_dialog;
    }


    @Override
    protected void setupViews(View v) {
        username = (EditText) v.findViewById(R.id.txt_login_user);
        password = (EditText) v.findViewById(R.id.txt_login_password);
        connect = (Button) v.findViewById(R.id.btn_login);
        msg_login = (TextView) v.findViewById(R.id.msg_login);
        progressbarlogin = (ProgressBar) v.findViewById(R.id.progressbarlogin);
        connect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // Only the user name is trimmed; the password is sent exactly as typed, so leading
                // or trailing spaces remain part of it.
                String username_value = username.getText().toString().trim();
                String password_value = password.getText().toString();
                Intent authenthentication = new Intent(getActivity(), CommunicationService.class);
                Bundle parameters = new Bundle();
                parameters.putString("username", username_value);
                parameters.putString("password", password_value);
                authenthentication.putExtras(parameters);
                // CommunicationService selects the request by this action string; the answer does
                // not come back here but as one of the local broadcasts listed in
                // registerReceiver.
                authenthentication.setAction("MESSAGE_API_AUTHENTICATION");
                getActivity().startService(authenthentication);
                // Waiting state: hiding the button blocks a second request until the receiver
                // shows it again.
                msg_login.setText(R.string.please_wait);
                connect.setVisibility(View.GONE);
                msg_login.setVisibility(View.VISIBLE);
                progressbarlogin.setVisibility(View.VISIBLE);
            }
        });
    }


    /**
     * Kept in a field so that the same instance registered under five filters can be removed by
     * the single unregister call.
     */
    protected BroadcastReceiver mComAPIBroadcastReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // The five checks are separate ifs, but the action strings all differ, so at most one
            // matches a given intent; an action outside these leaves the message text unchanged.
            if (action.equals("com.sydatec.ecolink.ACTION_API_CONNECTION_SUCESS")) {
                // The typed name: the device list may already have logged the user out (new version).
                Toast toast = Toast.makeText(getActivity(), getResources().getString(R.string.success_connected_as) + " " + username.getText().toString().trim(), Toast.LENGTH_LONG);
                toast.show();

                LoginDialog.this.dismiss();

            }
            if (action.equals("com.sydatec.ecolink.ACTION_API_CONNECTION_NO_INTERNET")) {
                msg_login.setText(R.string.not_connected);

            }
            if (action.equals("com.sydatec.ecolink.ACTION_API_CONNECTION_UNAUTHORIZE")) {
                msg_login.setText(R.string.connect_error);

            }
            if (action.equals("com.sydatec.ecolink.ACTION_API_CONNECTION_UNAUTHORIZE_BY_API")) {
                msg_login.setText(R.string.api_not_authorize);

            }
            if (action.equals("com.sydatec.ecolink.ACTION_API_UNABLE_TO_CONTACT_SERVER")) {
                msg_login.setText(R.string.unable_to_contact_server);

            }
            // Runs after every result, success included, so after an error the button returns for
            // a retry while the error text stays visible in msg_login.
            connect.setVisibility(View.VISIBLE);
            progressbarlogin.setVisibility(View.GONE);
        }
    };

    @Override
    protected void registerReceiver() {
        LocalBroadcastManager locaBroadcast = LocalBroadcastManager.getInstance(getActivity());
        // One filter per action, all feeding the same receiver, which tells them apart through
        // intent.getAction().
        locaBroadcast.registerReceiver(mComAPIBroadcastReceiver, new IntentFilter("com.sydatec.ecolink.ACTION_API_CONNECTION_SUCESS"));
        locaBroadcast.registerReceiver(mComAPIBroadcastReceiver, new IntentFilter("com.sydatec.ecolink.ACTION_API_CONNECTION_NO_INTERNET"));
        locaBroadcast.registerReceiver(mComAPIBroadcastReceiver, new IntentFilter("com.sydatec.ecolink.ACTION_API_CONNECTION_UNAUTHORIZE"));
        locaBroadcast.registerReceiver(mComAPIBroadcastReceiver, new IntentFilter("com.sydatec.ecolink.ACTION_API_CONNECTION_UNAUTHORIZE_BY_API"));
        locaBroadcast.registerReceiver(mComAPIBroadcastReceiver, new IntentFilter("com.sydatec.ecolink.ACTION_API_UNABLE_TO_CONTACT_SERVER"));


    }


    @Override
    protected void unregisterReceiver() {

        // This one call drops every filter registered above for this receiver.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mComAPIBroadcastReceiver);

    }


}
