/*
 * Turns the dialer's secret-code broadcast into a host query request. The code is taken from the
 * intent's data URI and put into a bundle. That bundle is attached to a REQUEST_QUERY broadcast
 * naming QuerySecretCodeActivity, so the host re-checks the conditions built by that screen.
 */
package com.zenrotro.securetask.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.zenrotro.securetask.ui.QuerySecretCodeActivity;

import plugin.FeedbackHelper;

/**
 * Receives the dialer's secret code broadcast (*#*#code#*#*) and asks the host to query the secret
 * code condition.
 */
public class SecretCodeReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(final Context context, final Intent intent) {
        // The code is the host part of android_secret_code://CODE.
        Uri data = intent.getData();
        // A broadcast with no URI carries no code and is ignored.
        if (data == null) {
            return;
        }

        Bundle extras = new Bundle();
        extras.putString("com.zenrotro.securetask.extra.SECRET_CODE", data.getHost());

        // The ACTIVITY extra tells the host which plug-in condition to query again.
        Intent queryIntent = new Intent("com.twofortyfouram.locale.intent.action.REQUEST_QUERY")
                .putExtra("com.twofortyfouram.locale.intent.extra.ACTIVITY",
                        QuerySecretCodeActivity.class.getName());
        FeedbackHelper.AssistSource.attachBundle(queryIntent, extras);
        // An ordinary broadcast, so the host answers asynchronously and nothing is returned here.
        context.sendBroadcast(queryIntent);
    }
}
