/*
 * Holds shared SDK constants: an enum that turns a Success, Failure or Cancel outcome into the
 * matching DornetorSDK result code, an alert text, and integer error codes grouped in hundreds by
 * source.
 */
package com.dornetor.sdk.base;

public class Consts {
  public enum State {
      Success,
      Failure,
      Cancel;

      /**
       * Indexed by ordinal(), so the array order must follow the constant order: Cancel, the third
       * constant, maps to RESULT_CANCEL, and adding or reordering constants without updating this
       * array would mismatch codes or throw ArrayIndexOutOfBoundsException.
       */
      private final int[] values = { DornetorSDK.RESULT_OK, DornetorSDK.RESULT_FAILURE, DornetorSDK.RESULT_CANCEL };

      public int getValue() {
          return values[ordinal()];
      }
  }

  public static final String ALERT = "測試 SDK 無法測試此付費項目";

  /**
   * Google sign-in and recovery codes use the 100 range.
   */
  public static final int EC_GOOGLE_TOKEN_ERROR = 100;
  public static final int EC_GOOGLE_TOKEN_EMPTY = 101;
  public static final int EC_GOOGLE_PROFILE_401 = 102;
  public static final int EC_GOOGLE_PROFILE_UNKNOWN = 103;
  public static final int EC_GOOGLE_PROFILE_ERROR = 104;
  public static final int EC_GOOGLE_PROFILE_EMPTY = 105;
  public static final int EC_GOOGLE_LOGIN = 106;
  public static final int EC_GOOGLE_RECOVER_EMPTY = 107;
  public static final int EC_GOOGLE_RECOVER_CANCEL = 108;
  public static final int EC_GOOGLE_RECOVER_UNKNOWN = 109;                   
  
  public static final int EC_SERVER_LIST = 200;
  public static final int EC_SERVER_LIST_PLAYERID = 201;
  public static final int EC_SERVER_LIST_INTERNALID = 202;
  
  /**
   * Facebook codes use 500 and 600 and are declared before the Dornetor 300 and 400 ranges, so the
   * numeric value, not the position, separates the groups.
   */
  public static final int EC_FACEBOOK_LOGIN = 500;
  public static final int EC_FACEBOOK_ME = 501;
  
  public static final int EC_FACEBOOK_APP_ID = 600;

  public static final int EC_DORNETOR_LOGIN = 300;
  public static final int EC_DORNETOR_LOGIN_NOT_MATCH = 301;
  public static final int EC_DORNETOR_SIGNUP = 400;
  public static final int EC_DORNETOR_SIGNUP_FORMAT = 401;
  public static final int EC_DORNETOR_SIGNUP_EXIST = 402;
}
