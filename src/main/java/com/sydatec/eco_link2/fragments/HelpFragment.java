package com.sydatec.eco_link2.fragments;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;

import com.sydatec.eco_link2.R;

public class HelpFragment extends BaseFragment {
    private WebView helpView;

    /**
     * The section number is stored under "argsInstance"; nothing in this class reads it.
     */
    public static HelpFragment newInstance(int sectionNumber) {
        Bundle args = new Bundle();
        args.putInt("argsInstance", sectionNumber);
        HelpFragment fragment = new HelpFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Initialise les différentes vues de l'activité
     * @param rootView la vue XML du layout
     */
    @Override
    protected void setupViews(View rootView) {
        helpView = (WebView) rootView.findViewById(R.id.helpWebview);
    }

    /**
     * Retourne le layout à charger pour l'affichage de ce fragment
     * @return R.layout.activity_help
     */
    @Override
    protected int getLayoutResId() {
        return R.layout.activity_help;
    }

    /**
     * Aucune action propre à la reprise du fragment
     */
    @Override
    public void onResume() {
        super.onResume();
    }

}
