package com.dornetor.sdk.base;

import android.content.Intent;

public interface DornetorListener {

  /**
   * resultCode is DornetorSDK.RESULT_OK, RESULT_FAILURE or RESULT_CANCEL; data holds the result's
   * extras, or is null.
   */
  public abstract void onResponse(int resultCode, Intent data);

}
