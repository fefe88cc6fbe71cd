/*
 * Callbacks the Unity plugin invokes to report login and purchase outcomes.
 */
package com.dornetor.unityplugin;

public interface DornetorEventListener
{
    @Override
    String toString ();
    void onLoginResponse(int resultCode, String playerID, String loginToken);
    void onPurchaseResponse(Boolean result);
}
