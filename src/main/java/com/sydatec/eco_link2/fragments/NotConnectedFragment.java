/*
 * Fragment that only shows the static not-connected layout; setupViews binds nothing, so the
 * screen has no behaviour of its own.
 */
package com.sydatec.eco_link2.fragments;

import android.os.Bundle;
import android.view.View;

import com.sydatec.eco_link2.R;

public class NotConnectedFragment extends BaseFragment {


    @Override
    protected int getLayoutResId()
    {
        return R.layout.not_connected;
    }

    @Override
    protected void setupViews(View v) {

    }

    /**
     * Factory that stores num under argsInstance in the arguments; nothing in this class reads it
     * back.
     */
    public static NotConnectedFragment newInstance(int num)
    {
        Bundle args=new Bundle();
        args.putInt("argsInstance",num);
        NotConnectedFragment notConnectedFragment=new NotConnectedFragment();
        notConnectedFragment.setArguments(args);
        return notConnectedFragment;
    }
}
