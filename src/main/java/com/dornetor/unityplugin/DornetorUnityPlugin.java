/*
 * Java-side bridge that Unity calls to drive the Dornetor SDK. init stores the activity and
 * listener and initialises the SDK and its PG tools, and login, purchase and setPgToolActive then
 * act on that stored activity. Login and purchase give the SDK an anonymous DornetorListener that
 * turns the result code and intent into DornetorEventListener callbacks. init must come first:
 * before it, login and purchase only log an error, and setPgToolActive does nothing.
 */
package com.dornetor.unityplugin;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.dornetor.sdk.base.DornetorListener;
import com.dornetor.sdk.base.DornetorSDK;

public class DornetorUnityPlugin
{
    private Activity _unityActivity;
    private boolean _isInit = false;
    /**
     * Both response handlers call this unconditionally, so it must be non-null by the time a
     * response arrives.
     */
    private DornetorEventListener _listener;

    public void init(Activity context, DornetorEventListener listener)
    {

        _unityActivity = context;
        _listener = listener;
        Log.d("Unity", "pubgamesdk init");
        DornetorSDK.init(context);
        DornetorSDK.initPGTools(context);
        _isInit = true;
    }

    public void login()
    {
        if(_unityActivity == null)
        {
            Log.e("Unity", "pubgamesdk unityActivity is null.");
        }
        else
        {
            DornetorSDK.directLogin(_unityActivity, new DornetorListener() {
                @Override
                public void onResponse(int resultCode, Intent data) {
                    if (resultCode == Activity.RESULT_OK) // 登入成功
                    {
                        // On success the player ID and token are read from intent extras, so data
                        // must be non-null here.
                        String playerID = data.getStringExtra("PlayerID");
                        String token = data.getStringExtra("LgoinToken");
                        _listener.onLoginResponse(resultCode, playerID, token);
                    }
                    else // 登入失敗
                    {
                        // A failure still reports the result code, with empty strings rather than
                        // null for ID and token.
                        _listener.onLoginResponse(resultCode, "", "");
                    }
                }
            });
        }
    }

    public void purchase()
    {
        if(_unityActivity == null)
        {
            Log.e("Unity", "pubgamesdk unityActivity is null.");
        }
        else
        {
            // Always requests the fixed item identifier 001, so callers cannot choose the item.
            DornetorSDK.purchase(_unityActivity, "001", new DornetorListener() {
                @Override
                public void onResponse(int resultCode, Intent data) {
                    // Only RESULT_OK maps to true, and every other result code maps to false.
                    if ( resultCode == Activity.RESULT_OK ) // 購買成功
                    {
                        _listener.onPurchaseResponse(true);
                    }
                    else // 購買失敗
                    {
                        _listener.onPurchaseResponse(false);
                    }
                }
            });
        }
    }

    public void setPgToolActive(boolean isActive)
    {
        // Without a stored activity the call is silently ignored, whereas login and purchase log
        // an error.
        if(_unityActivity != null)
        {
            if(isActive)
            {
                DornetorSDK.showPGTools(_unityActivity);
                Log.d("Unity", "showPGTools");
            }
            else
            {
                DornetorSDK.hidePGTools(_unityActivity);
                Log.d("Unity", "hidePGTools");
            }
        }
    }
}
