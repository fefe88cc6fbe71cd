/*
 * Asks the qplayer endpoint for the player of the stored internal id on fixed server 1, saves the
 * returned ids and keys through SDKUtils, then either finishes authentication with the player id
 * and login token or opens AdFragment when the reply carries an ad URL. The context passed in must
 * be a DornetorSdkActivity, because onSuccess and onFailure cast it to call myAuthFinish or
 * toFragment. The nested GameResultVO parses the JSON reply, including a uid found inside a nested
 * loginInfo JSON string.
 */
package com.dornetor.sdk.base.fragment.auth;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Pair;
import android.widget.Toast;

import com.appsflyer.AppsFlyerLib;
import com.dornetor.sdk.base.Consts;
import com.dornetor.sdk.base.GameConsts;
import com.dornetor.sdk.base.DornetorSdkActivity;
import com.dornetor.sdk.pgbase.data.BaseResultVO;
import com.dornetor.sdk.pgbase.utils.ApiException;
import com.dornetor.sdk.pgbase.utils.BaseApiAsyncTask;
import com.dornetor.sdk.pgbase.utils.ConvertUtils;
import com.dornetor.sdk.pgbase.utils.LogUtils;
import com.dornetor.sdk.pgbase.utils.SDKUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class PlayerTask extends BaseApiAsyncTask {
	
    //request fields
    private final String mInternalServerId = "1";
    private final String mGameServerId = "1";
    private final String mServerName = "1";
 
    //response fields
    private String mPlayerId;
    private String mLoginToken;
    private String mAdUrl;
    private String uid;
 
    //other fields
    private Context mctx;
    private ProgressDialog progress;
 
    /**
     * mctx is kept for the dialog, event tracking and activity calls; getContext() from the base
     * class serves SDKUtils and the toast.
     */
    public PlayerTask(Context context) {
        super(context);
        this.mctx = context;
    }
 
    @Override
    protected void onPreExecute() {
    	// The dialog is created here, so onSuccess and onFailure depend on onPreExecute having run
    	// first.
    	progress = new ProgressDialog(mctx);
    	progress.setTitle("Loading...");
    	progress.show();
    }
    
    
	@Override
	protected List<Pair<String, String>> getParameters() {
		String timestamp = String.valueOf(System.currentTimeMillis());
        // internalId is the value GooglePlusAuthTask saved; sig covers client, internal id, server
        // id and timestamp in that order plus the same key string that task uses.
        String internalId = SDKUtils.getInternalID(getContext());
        String serverId = mInternalServerId;
       
        String sig = this.toSIG(
            "pgmobile",
            internalId,
            serverId,
            timestamp,
            ConvertUtils.doReverse("494745524844484693448690394082843980303628763475") );
       
        List<Pair<String, String>> params = new ArrayList<Pair<String, String>>();   
       
        params.add(Pair.create("client", "pgmobile"));
        params.add(Pair.create("timestamp", timestamp));
        params.add(Pair.create("internalId", internalId));
        params.add(Pair.create("serverId", serverId));
        params.add(Pair.create("sig", sig));
       
        return params;
	}

	@Override
	protected String getApiURL() {
		return SDKUtils.getApiURL(getContext()) + "qplayer/" + GameConsts.GC + ".do";
	}

	@Override
	protected void onResponse(String responseString) throws Exception {
		LogUtils.d("PlayerTask onResponse", "Resp received");
		
		// A failed reply throws ApiException, which leads to onFailure; on success the player id,
		// server code and name, and session key are saved before onSuccess runs.
		GameResultVO grVO = GameResultVO.fromJson_2(responseString);
        
        if (!grVO.isSuccess()) {
            throw new ApiException(grVO.getCode(), grVO.getMessage());
        }
 
        mPlayerId = grVO.getPlayerId();  
        uid = grVO.getUserId();
        mLoginToken = grVO.getLoginToken();
        mAdUrl = grVO.getAdUrl();
        SDKUtils.savePlayerID(getContext(), mPlayerId);
        SDKUtils.saveServerCode(getContext(), mInternalServerId);
        SDKUtils.saveServerName(getContext(), mServerName);
        SDKUtils.saveAccessKey(getContext(), grVO.getSessionKey());
	}

	@Override
	protected void onSuccess() {
		progress.dismiss();
		AppsFlyerLib.sendTrackingWithEvent(mctx, "login", "");
		// With no ad URL, the result Intent carries the uid or the player id under PlayerID,
		// chosen by GameConsts.IS_PLAYERID_CHANGE_TO_UID, and the token under the exact key
		// LgoinToken, and the activity is told Success. With an ad URL, AdFragment opens instead
		// and myAuthFinish is not called here.
		if(TextUtils.isEmpty(mAdUrl)){
			Intent i = new Intent();
			if(GameConsts.IS_PLAYERID_CHANGE_TO_UID){
		    	i.putExtra("PlayerID", uid);
    		}else{
    			i.putExtra("PlayerID", mPlayerId);
    		}
	        i.putExtra("LgoinToken", mLoginToken);
	        if(mctx != null){
	        	((DornetorSdkActivity)mctx).myAuthFinish(Consts.State.Success, i);
	        }
        }else{
        	Fragment f = new AdFragment();
        	Bundle b = new Bundle();
        	b.putString("Url", mAdUrl);
        	f.setArguments(b);
        	((DornetorSdkActivity)mctx).toFragment(f, false);
    	}
	}

	@Override
	protected void onFailure(ApiException e) {
		progress.dismiss();
		// The toast shows the code in parentheses and then the text, e.g. (501) followed by the
		// message; the activity is then told Failure with a null Intent.
		Toast.makeText(getContext(), "(" + e.getErrorCode() + ") " + e.getErrorText(), Toast.LENGTH_LONG).show();
		if(mctx != null){
			((DornetorSdkActivity)mctx).myAuthFinish(Consts.State.Failure, null);
		}
	}
	 
   
    /**
     * Holds the qplayer reply fields on top of what BaseResultVO supplies for isSuccess, getCode
     * and getMessage.
     */
    private static class GameResultVO extends BaseResultVO {
        private static final long serialVersionUID = 1L;
 
        private String playerId;
        private String loginToken;
        private String sessionKey;
        private String uid;
        private String adUrl;
 
        /**
         * Delegates to fromJson_2 and returns the same object typed as the base class.
         */
        public static BaseResultVO fromJson(final String jsonStr) {
            return fromJson_2(jsonStr);
        }
 
       
        public String getSessionKey() {
            return sessionKey;
        }
 
        public void setSessionKey(String sessionKey) {
            this.sessionKey = sessionKey;
        }
 
 
        public String getPlayerId() {
            return playerId;
        }
 
        public void setPlayerId(String playerId) {
            this.playerId = playerId;
        }
 
        public String getLoginToken() {
            return loginToken;
        }
 
        public void setLoginToken(String loginToken) {
            this.loginToken = loginToken;
        }
        
        public void setUserId(String userId) {
        	this.uid = userId;
        }
        
        public String getUserId() {
        	return uid;
        }
 
        public String getAdUrl() {
            return adUrl;
        }
       
        public void setAdUrl(String adUrl) {
            this.adUrl = adUrl;
        }
 
       
       
        /**
         * A JSONException is logged and not rethrown, so a malformed reply still returns a
         * GameResultVO holding whatever fields were set before the error.
         */
        public static GameResultVO fromJson_2(String jsonstr) {
        	GameResultVO vo = new GameResultVO();
            try {
                JSONObject json = new JSONObject(jsonstr);
                vo.fromJSON(json);
 
                // optString gives an empty string for a missing key, but getString throws when
                // adUrl is absent, sending control to the outer catch and skipping the uid lookup.
                vo.playerId = json.optString("playerId");
                vo.loginToken = json.optString("token");
                vo.sessionKey = json.optString("accessKey");
                vo.adUrl = json.getString("adUrl");
                String loginInfo = "";
        		// loginInfo is itself a JSON string; the uid is read from key uid, then userID,
        		// then UID, each tried only when the one before is missing. If loginInfo is not
        		// valid JSON, the last attempt throws out to the outer catch.
        		if(GameConsts.IS_PLAYERID_CHANGE_TO_UID){
                    try {
                    	loginInfo = json.optString("loginInfo");
                    	vo.uid = new JSONObject(loginInfo).getString("uid");
                    	   
                    } catch (JSONException ex) {
                       try {
	                    	vo.uid = new JSONObject(loginInfo).getString("userID");
	                    } catch (JSONException ex2) {
	                    	vo.uid = new JSONObject(loginInfo).optString("UID");
	                    }
                    }
        		}
                vo.fromJSON(json);
            } catch (JSONException ex) {
        		LogUtils.e("GameResultVO", "There's occur "+ ex);
                ex.printStackTrace();
            }
            return vo;
        }


    }
}
