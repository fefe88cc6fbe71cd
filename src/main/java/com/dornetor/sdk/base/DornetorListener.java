package com.dornetor.sdk.base;

import android.content.Intent;

public interface DornetorListener {

  /**
   * The exact meaning of before and params is set by each caller.
   */
  public abstract void onResponse(int before, Intent params);

}
