package com.sydatec.eco_link2.fragments;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.Button;

import com.sydatec.eco_link2.R;

/**
 * Fragment de réinitialisation d'appairage du compteur
 *
 * une seule action possible : appairer.
 *
 */
public class AppairageCounterFragment extends BaseFragment {

    /**
     * Opens the confirmation dialog; this fragment sends nothing to the service itself.
     */
    private Button mInstallAppaire;


    /*
    * Crée une nouvelle instance du fragment
    *
    */
    public static AppairageCounterFragment newInstance(int sectionNumber) {
        Bundle args = new Bundle();
        // The section number is stored under "argsInstance"; this class never reads it back.
        args.putInt("argsInstance", sectionNumber);
        AppairageCounterFragment fragment = new AppairageCounterFragment();
        fragment.setArguments(args);
        return fragment;
    }


    /*
     * Initialise le bouton d'appairage qui ouvre la fenêtre de confirmation
     *
     * */
    @Override
    protected void setupViews(View rootView) {
        mInstallAppaire = (Button) rootView.findViewById(R.id.install_appairer);


        // Ajout du listener sur le bouton
        mInstallAppaire.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FragmentManager fm = getActivity().getSupportFragmentManager();
                FragmentTransaction ft = fm.beginTransaction();
                // Each click builds a new confirmation dialog under the tag "dialog"; show()
                // commits the transaction.
                DialogFragment dialog = new AppaireConfirmFragment();
                dialog.show(ft, "dialog");
            }
        });
    }

    /**
     * Retourne le layout à charger pour l'affichage de ce fragment
     *
     * @return int
     */
    @Override
    protected int getLayoutResId() {
        return R.layout.counter_appairage_fragment;
    }

}
