/*
 * A deprecated broadcast receiver. Its handler stores the delivering context in a field and reads
 * the intent's action.
 */
package com.sydatec.eco_link2.broadcastreceiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

@Deprecated
public class InternetReceiver extends BroadcastReceiver
{
    private Context context;

    public InternetReceiver(){
    }


    @Override
    public void onReceive(Context context, Intent intent)
    {
        this.context = context;

        intent.getAction();
    }

}
