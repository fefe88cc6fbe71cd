/*
 * Handles the Play Store install-referrer broadcast. It records an install_and_open analytics
 * event, then stores the referrer extra through SDKUtils. Any other action is only logged.
 */
package com.dornetor.sdk.base;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.dornetor.sdk.pgbase.utils.SDKUtils;

public class PGCampaignTrackingReceiver extends BroadcastReceiver {
  private static final String TAG=PGCampaignTrackingReceiver.class.getSimpleName();
  private static final String INSTALL_ACTION="com.android.vending.INSTALL_REFERRER";
  private static final String CAMPAIGN_KEY="referrer";

  @Override
  public void onReceive(Context ctx, Intent intent) {

    if (!INSTALL_ACTION.equals(intent.getAction())) {
      Log.v(TAG, "no action");
    }
    else {
      // track event for install and open
      try {
        // GameConsts must be constructed first so that recordEvent has tracker instances. Any
        // exception from setup or tracking is swallowed, so the referrer is still saved.
        new GameConsts(ctx.getApplicationContext());
        GameConsts.recordEvent("install_and_open");
      } catch (Exception e) {
      }

      String referrerString= intent.getStringExtra(CAMPAIGN_KEY);
      Log.v(TAG, "Referrer: " + referrerString);

      // A broadcast without a referrer extra stops here, after the install event has already been
      // recorded.
      if (referrerString == null) {
        Log.v(TAG, "Return: " + referrerString);
        return;
      }

      SDKUtils.saveReferer(ctx, referrerString);
    }
  }

}
