/*
 * Listens for phone-state broadcasts and, when the state is ringing, shows a short toast with the
 * incoming number. Any exception, such as a missing state extra, is caught and printed.
 */
package com.sysalio.okuloskopsms.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;
import android.widget.Toast;

public class PhoneStateReceiver extends BroadcastReceiver
{

    @Override
    public void onReceive(Context context, Intent intent)
    {
        try
        {

            final String phone_state = intent.getStringExtra(TelephonyManager.EXTRA_STATE);
            // If the "incoming_number" extra is absent, getStringExtra returns null and the toast
            // shows "null".
            final String number = intent.getStringExtra("incoming_number");


            // A missing state extra makes phone_state null. The equals call then throws, the catch
            // below handles it, and no toast is shown.
            if (phone_state.equals(TelephonyManager.EXTRA_STATE_RINGING))
                {

                    Toast.makeText(context, "Ringing State Number is - " + number, Toast.LENGTH_SHORT).show();
                }


        } catch (Exception e)
        {
            e.printStackTrace();
        }
    }
}
