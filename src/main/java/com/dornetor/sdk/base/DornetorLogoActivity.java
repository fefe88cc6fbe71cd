/*
 * Shows the dornetor_logo layout as a splash screen, then closes itself with a fade about two
 * seconds later. The delayed message that onCreate posts to the inner handler drives the close.
 */
package com.dornetor.sdk.base;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

public class DornetorLogoActivity extends Activity {
  private static final int MSG_NEXT = 1;
  /**
   * Delay in milliseconds, passed to sendMessageDelayed.
   */
  private static final int DELAY = 2000;

  private final Handler mHandler = new MyHandler();

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    // Orientation is requested before super.onCreate and before the layout is set. The flag stays
    // false, which gives portrait, until a GameConsts instance has loaded it from resources.
    if (GameConsts.IS_SCREEN_ORIENTAION_LANDSCAPE) {
      setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
    } else {
      setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }
    super.onCreate(savedInstanceState);
    // The layout is found by name at runtime instead of through an R field. A missing name makes
    // getIdentifier return 0.
    setContentView(getResources().getIdentifier("dornetor_logo", "layout",
                                                getPackageName()));
    // Send message
    mHandler.sendMessageDelayed(mHandler.obtainMessage(MSG_NEXT), DELAY);
  }

  /**
   * A non-static inner handler, so its calls to overridePendingTransition and finish act on the
   * owning activity.
   */
  private class MyHandler extends Handler {
    @Override
    public void handleMessage(Message msg) {
      // The transition is set just before finish so that the fade applies to this close.
      if (msg.what == MSG_NEXT) {
        // Start fade in, fade out animation
        overridePendingTransition(getResources().getIdentifier("fade_in", "anim",
                                                               "android"),
                                  getResources().getIdentifier("fade_out", "anim",
                                                               "android"));
        finish();
      }
    }
  }

}
