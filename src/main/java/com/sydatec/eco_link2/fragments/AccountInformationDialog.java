/*
 * Shows the signed-in account from User.currentUser in a dialog, with its name, id, domain and a
 * label for the account type. A logout button hands the choice back to the fragment that opened
 * the dialog.
 */
package com.sydatec.eco_link2.fragments;

import android.app.Activity;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.sydatec.eco_link2.R;
import com.sydatec.eco_link2.models.User;

public class AccountInformationDialog extends AbstractDialogFragment {

    @Override
    protected int getLayoutResId() {
        return R.layout.account_info_dialog;
    }


    @Override
    protected void setupViews(View rootView){
        Button mLogoutEcoVisio = (Button) rootView.findViewById(R.id.logoutEcoVisio);
        TextView usernameField = (TextView) rootView.findViewById(R.id.connected_as);
        usernameField.setText(User.currentUser.getUsername());

        TextView idField = (TextView) rootView.findViewById(R.id.id_user);
        // Concatenating with an empty string turns the id into text, because setText given a bare
        // int would read it as a string resource id.
        idField.setText(User.currentUser.getId() + "");

        TextView domainField = (TextView) rootView.findViewById(R.id.domain_name);
        if (User.currentUser.getDomainName() != null) {
            domainField.setText(User.currentUser.getDomainName());
        } else {
            domainField.setText("");
        }


        TextView accountTypeField = (TextView) rootView.findViewById(R.id.account_type);
        // A switch on a null String throws, so a missing type is first replaced by "NONE", which
        // falls to the default branch and shows nothing; the replacement stays in the shared
        // User.currentUser.
        if (User.currentUser.getAccountType() == null) {
            User.currentUser.setAccountType("NONE");
        }
        switch (User.currentUser.getAccountType()) {
            case "ECOCOUNTER":
                accountTypeField.setText(R.string.rights_super_admin);
                break;
            case "MASTER":
                accountTypeField.setText(R.string.rights_master);
                break;
            case "DISTRIBUTOR":
                accountTypeField.setText(R.string.rights_distributor);
                break;
            case "VIEWER":
                accountTypeField.setText(R.string.rights_viewer);
                break;
            case "ADMIN":
                accountTypeField.setText(R.string.rights_admin);
                break;
            default:
                accountTypeField.setText("");
                break;
        }
        mLogoutEcoVisio.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Logout is reported as RESULT_OK to the target fragment under its request code,
                // so whoever shows this dialog must set a target fragment first.
                getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, getActivity().getIntent());
                dismiss();
            }
        });

    }

}
