/*
 * Unity activity that, once created, initialises the Dornetor SDK and sends a fixed message to the
 * Unity object DornetorSdk. initByUnity launches it from an existing Unity activity, and onCreate
 * then does the SDK setup and stores the instance in a static field. onActivityResult sends the
 * same message again when a result with request code 200 and RESULT_OK arrives, after reading the
 * player ID and token extras from the returned intent.
 */
package com.dornetor.unityplugin;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.dornetor.sdk.base.DornetorSDK;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

public class DornetorSdkActivity extends UnityPlayerActivity
{
    /**
     * Results reach SendMessage only when they carry this request code together with RESULT_OK.
     */
    private static final int REQUEST_CODE_LOGIN = 200;
    /**
     * Assigned to the most recently created activity at the end of onCreate.
     */
    private static DornetorSdkActivity _instance;

  /**
   * Starts a new DornetorSdkActivity from the given Unity activity; onCreate then initialises the
   * SDK and messages Unity.
   */
  public static void initByUnity(Activity _context) {
        Log.d("Unity", "pubgamesdk initByUnity");
        Intent _theIntent = new Intent();
        _theIntent.setClass(_context, DornetorSdkActivity.class);
        _context.startActivity(_theIntent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        Log.d("Unity", "pubgamesdk onCreate");

        Log.d("Unity", "pubgamesdk init");
        // Runs before SendMessage, so Unity is messaged only after SDK initialisation has
        // returned.
        DornetorSDK.init(this);

        Log.d("Unity", "pubgamesdk directLogin");
        SendMessage();
        _instance = this;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        Log.d("Unity", "pubgamesdk onActivityResult requestCode = " + requestCode);
        Log.d("Unity", "Activity.RESULT_OK = " + Activity.RESULT_OK);
        // Any other request code or result code is ignored, and data is only read inside this
        // branch.
        if( requestCode == REQUEST_CODE_LOGIN && resultCode == Activity.RESULT_OK )
        {
            String playerId = data.getStringExtra("PlayerID");
            // These extra keys are the same ones DornetorUnityPlugin reads from its login result
            // intents.
            String loginToken = data.getStringExtra("LgoinToken");
            Log.d("Unity", "playerId = " + playerId);
            // Logs only whether a non-empty token arrived, never the token value.
            Log.d("Unity", "loginToken received = " + (loginToken != null && !loginToken.isEmpty()));
            // The extracted player ID and token are not passed on; Unity gets the same fixed
            // message as from onCreate.
            SendMessage();
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    public void onPause()
    {
        super.onPause();
    }

    @Override
    public void onStop()
    {
        super.onStop();
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
    }

    private static void SendMessage() {
        // Invokes method onTest on the Unity GameObject named DornetorSdk, with the string
        // argument loginResult.
        UnityPlayer.UnitySendMessage("DornetorSdk", "onTest", "loginResult");
    }
}
