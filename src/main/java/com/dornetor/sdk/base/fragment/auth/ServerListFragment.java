/*
 * Fetches the list of game servers for the stored internal ID and shows one of three states: a
 * progress bar, the server list, or an alert. The player picks a server by tapping a row, or
 * MyHandler picks the last-login server when it receives MSG_LOGIN. Either way a PlayerTask is
 * built with the activity context, looks up the player on that server, and saves the player and
 * server data. It then finishes the host DornetorSdkActivity with an Intent of connection extras.
 * mServerVo is filled by ServerListTask and read later by MyHandler and by the list adapter.
 */
package com.dornetor.sdk.base.fragment.auth;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.dornetor.sdk.base.Consts;
import com.dornetor.sdk.base.GameConsts;
import com.dornetor.sdk.base.DornetorSdkActivity;
import com.dornetor.sdk.base.R;
import com.dornetor.sdk.pgbase.data.BaseResultVO;
import com.dornetor.sdk.pgbase.data.ServerListResultVO;
import com.dornetor.sdk.pgbase.data.ServerVO;
import com.dornetor.sdk.pgbase.utils.ApiException;
import com.dornetor.sdk.pgbase.utils.BaseApiAsyncTask;
import com.dornetor.sdk.pgbase.utils.ConvertUtils;
import com.dornetor.sdk.pgbase.utils.LogUtils;
import com.dornetor.sdk.pgbase.utils.SDKUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ServerListFragment extends Fragment implements AdapterView.OnItemClickListener {
    private static final String TAG = ServerListFragment.class.getSimpleName();
    /**
     * MyHandler reacts to this message code by logging into the last-login server; mHandler is
     * handed to ServerAdapter in ServerListTask.onSuccess.
     */
    public static final int MSG_LOGIN = 1;
    private ListView mList;
    /**
     * Null until ServerListTask.onResponse parses a reply, so MSG_LOGIN must not be handled before
     * the server list has loaded.
     */
    private ServerListResultVO mServerVo;

    private View mProgress;
    private TextView mAlert;
    private View mAlertLayout;
    /**
     * Both patterns are filled with String.format in PlayerTask.onSuccess: the domain takes the
     * full internal server code, and the IP takes that code modulo 3.
     */
    private static final String SERVER_DOMAIN_PATTERN = "gamesv%s.host.example";
    private static final String SERVER_IP_PATTERN = "203.0.113.%s";

    /**
     * The no-argument Handler constructor binds to the looper of the thread that creates the
     * fragment, so handleMessage runs on that thread.
     */
    private final Handler mHandler = new MyHandler();

    private class MyHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_LOGIN:
                    // The result goes straight into the PlayerTask constructor, which calls
                    // getCode on it at once, so it must be non-null.
                    ServerVO sVo = mServerVo.getLastLoginServer();

                    // PlayerTask shows a dialog and finishes the activity, so it needs the activity context
                    new PlayerTask(getActivity(), sVo).execute();
                    break;
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.dornetor_auth_server_list, container, false);

        mList = (ListView) view.findViewById(R.id.dornetor_auth_server_list);
        mList.setOnItemClickListener(this);
        // All three panels start hidden, and either showAlert or ServerListTask.onPreExecute makes
        // exactly one of them visible.
        mList.setVisibility(View.GONE);

        mProgress = view.findViewById(R.id.dornetor_auth_server_list_progressbar);
        mProgress.setVisibility(View.GONE);

        mAlertLayout = view.findViewById(R.id.dornetor_auth_server_list_alert_layout);
        mAlert = (TextView) view.findViewById(R.id.dornetor_auth_server_list_alert);
        mAlertLayout.setVisibility(View.GONE);

        String internalId = SDKUtils.getInternalID(getActivity());
        // A null or empty internal ID means no request can be signed, so only the alert is shown
        // and no task starts.
        if (TextUtils.isEmpty(internalId)) {
            LogUtils.e(TAG, "Internal ID not found");
            showAlert("(202) 無法取得玩家資訊, 請重開遊戲重新登入");
        } else {
            // In the shown code, the task uses its context only for settings, the API URL and the
            // adapter, so the application context is enough here, unlike PlayerTask.
            new ServerListTask(getActivity().getApplicationContext()).execute();
        }

        return view;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The adapter set in ServerListTask.onSuccess maps the tapped row position to its
        // ServerVO.
        ServerVO sVo = ((ServerAdapter) mList.getAdapter()).getItem(position);

        // The PlayerTask constructor saves this server's code, code2 and name before any request
        // is sent.
        new PlayerTask(getActivity(), sVo).execute();
    }

    /**
     * showAlert, showProgress and showList each leave exactly one of the alert, progress bar and
     * list visible.
     */
    private void showAlert(String alert) {
        mAlert.setText(alert);
        mAlertLayout.setVisibility(View.VISIBLE);
        mProgress.setVisibility(View.GONE);
        mList.setVisibility(View.GONE);
    }

    private void showProgress() {
        mAlertLayout.setVisibility(View.GONE);
        mProgress.setVisibility(View.VISIBLE);
        mList.setVisibility(View.GONE);
    }

    private void showList() {
        mAlertLayout.setVisibility(View.GONE);
        mProgress.setVisibility(View.GONE);
        mList.setVisibility(View.VISIBLE);
    }

    private class ServerListTask extends BaseApiAsyncTask {
        public ServerListTask(Context context) {
            super(context);
        }

        @Override
        protected void onPreExecute() {
            showProgress();
        }

        @Override
        protected List<Pair<String, String>> getParameters() {
            String internalId = SDKUtils.getInternalID(getContext());
            String timestamp = String.valueOf(System.currentTimeMillis());
            // The signature covers the client name and the timestamp, keyed with the reversed key
            // string; toSIG comes from BaseApiAsyncTask.
            String sig = toSIG("pgmobile", timestamp, ConvertUtils.doReverse("YOUR_SIG_KEY"));

            List<Pair<String, String>> result = new ArrayList<Pair<String, String>>();
            result.add(Pair.create("internalId", internalId));
            result.add(Pair.create("client", "pgmobile"));
            result.add(Pair.create("sig", sig));
            result.add(Pair.create("timestamp", timestamp));
            return result;
        }

        @Override
        protected String getApiURL() {
            // The URL is the configured API base followed by "gsls/", the game code GC, and ".do".
            return SDKUtils.getApiURL(getContext()) + "gsls/" + GameConsts.GC + ".do";
        }

        @Override
        protected void onResponse(String responseString) throws Exception {
            LogUtils.e(TAG, "Response: %s", responseString);
            mServerVo = ServerListResultVO.fromJson_2(responseString);
            // A reply that is not a success becomes an ApiException carrying the reply's code and
            // message.
            if (mServerVo.isSuccess()) {
                // Succeed
            } else
                throw (new ApiException(mServerVo.getCode(), mServerVo.getMessage()));
        }

        @Override
        protected void onSuccess() {
            // The adapter receives mHandler so it can post MSG_LOGIN back to this fragment.
            mList.setAdapter(new ServerAdapter(getContext(), mServerVo, mHandler));
            showList();
        }

        @Override
        protected void onFailure(ApiException e) {
            // For example, code 500 with text "busy" is shown as "(500) busy".
            showAlert("(" + e.getErrorCode() + ") " + e.getErrorText());
        }
    }

    /**
     * Parses the player lookup reply: the base result fields, playerId, the token, and, when
     * GameConsts.IS_PLAYERID_CHANGE_TO_UID is set, four fields from the nested loginInfo.
     */
    private static class EfunfunGameResultVO extends BaseResultVO {
        private static final long serialVersionUID = 1L;
        private String loginToken;
        private String playerId;
        private String userId;
        private String userID;
        private String siteCode;
        private String gameCode;
        private String ck;

        public static BaseResultVO fromJson(String json) {
            return EfunfunGameResultVO.fromJsonString(json);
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
            this.userId = userId;
        }

        public String getUserId() {
            return userId;
        }

        public static EfunfunGameResultVO fromJsonString(String jsonstr) {
            JSONObject json;
            EfunfunGameResultVO vo = new EfunfunGameResultVO();
            try {
                json = new JSONObject(jsonstr);
                vo.fromJSON(json);
                vo.playerId = json.optString("playerId");
                vo.loginToken = json.optString("token");
                if (GameConsts.IS_PLAYERID_CHANGE_TO_UID) {
                    // loginInfo is read as a string holding its own JSON object. If it is absent,
                    // optString returns "", new JSONObject throws, and the catch returns the
                    // object with only the fields set so far.
                    vo.userId = new JSONObject(json.optString("loginInfo")).optString("uid");
                    vo.siteCode = new JSONObject(json.optString("loginInfo")).optString("siteCode");
                    vo.gameCode = new JSONObject(json.optString("loginInfo")).optString("gameCode");
                    vo.ck = new JSONObject(json.optString("loginInfo")).optString("ck");
                }
                vo.fromJSON(json);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return vo;
        }
    }

    /**
     * Looks up or creates the player for one server, then finishes the host activity with the
     * result. ctx must be a DornetorSdkActivity, because it is used for the dialog, the toast and
     * the final cast.
     */
    public class PlayerTask extends BaseApiAsyncTask {
        private String mPlayerId;
        private final String mInternalServerId;
        private final String mGameServerId;
        private final String mServerName;
        private Context ctx;
        private ProgressDialog progress;
        private String userID;
        private String siteCode;
        private String gameCode;
        private String ck;

        public PlayerTask(Context context, ServerVO sVo) {
            super(context);
            this.ctx = context;
            LogUtils.d(TAG, "svo:" + sVo);
            this.mInternalServerId = sVo.getCode();
            this.mGameServerId = sVo.getCode2();
            this.mServerName = sVo.getName();
            SDKUtils.saveServerCode(getContext(), mInternalServerId);
            SDKUtils.saveServerCode2(getContext(), mGameServerId);
            SDKUtils.saveServerName(getContext(), mServerName);
        }

        /**
         * Restores the server code, code2 and name saved by the other constructor, so it only
         * makes sense after a server has been chosen once.
         */
        public PlayerTask(Context context, String serverCode) {
            super(context);
            this.ctx = context;
            this.mInternalServerId = SDKUtils.getServerCode(context);
            this.mGameServerId = SDKUtils.getServerCode2(context);
            this.mServerName = SDKUtils.getServerName(context);
        }

        @Override
        protected void onPreExecute() {
            // A ProgressDialog needs an activity context; both onSuccess and onFailure dismiss it.
            progress = new ProgressDialog(ctx);
            progress.setTitle("Loading...");
            progress.show();
        }

        @Override
        protected List<Pair<String, String>> getParameters() {
            String timestamp = String.valueOf(System.currentTimeMillis());
            String internalId = SDKUtils.getInternalID(getContext());
            String serverId = mInternalServerId;

            // The signature covers the client, internal ID, server ID and timestamp in that order,
            // with the same reversed key as the list request.
            String sig = toSIG("pgmobile",
                    internalId,
                    serverId,
                    timestamp,
                    ConvertUtils.doReverse("YOUR_SIG_KEY"));

            List<Pair<String, String>> result = new ArrayList<Pair<String, String>>();
            result.add(Pair.create("client", "pgmobile"));
            result.add(Pair.create("timestamp", timestamp));
            result.add(Pair.create("internalId", internalId));
            result.add(Pair.create("serverId", serverId));
            result.add(Pair.create("sig", sig));
            return result;
        }

        @Override
        protected String getApiURL() {
            return SDKUtils.getApiURL(getContext()) + "qplayer/" + GameConsts.GC + ".do";
        }

        @Override
        protected void onResponse(String responseString) throws Exception {
            // The response carries the login token, so its body is not logged
            LogUtils.d(TAG, "Resp received");
            EfunfunGameResultVO grVO = EfunfunGameResultVO.fromJsonString(responseString);
            // On success the player ID, server code and name are saved. Code2 is saved only by the
            // first constructor.
            if (grVO.isSuccess()) {
                LogUtils.e(TAG, "grVO.isSuccess()");
                mPlayerId = grVO.getPlayerId();
                userID = grVO.getUserId();
                siteCode = grVO.siteCode;
                gameCode = grVO.gameCode;
                ck = grVO.ck;
                SDKUtils.savePlayerID(getContext(), mPlayerId);
                SDKUtils.saveServerCode(getContext(), mInternalServerId);
                SDKUtils.saveServerName(getContext(), mServerName);
            } else
                throw (new ApiException(grVO.getCode(), grVO.getMessage()));
        }

        @Override
        protected void onSuccess() {
            progress.dismiss();
            LogUtils.e(TAG, "onSuccess");

            // Integer.valueOf throws if the server code is not numeric. Code "7" gives 7 % 3 = 1,
            // which becomes the last IP octet; non-negative codes give 0 to 2.
            final int lastIPNumber = (Integer.valueOf(mInternalServerId) % 3);
            String ip = String.format(SERVER_IP_PATTERN, lastIPNumber);

            // The full code fills the domain's placeholder, so code "7" yields a host name
            // containing "gamesv7".
            String domain = String.format(SERVER_DOMAIN_PATTERN, mInternalServerId);

            Intent i = new Intent();

            // The activity receives code2 as ServerID, while the domain and IP are built from the
            // internal code.
            i.putExtra("ServerID", mGameServerId);
            i.putExtra("ServerDomain", domain);
            i.putExtra("ServerName", mServerName);
            i.putExtra("ServerIp", ip);
            i.putExtra("UserID", userID);
            i.putExtra("siteCode", siteCode);
            i.putExtra("gameCode", gameCode);
            i.putExtra("ck", ck);

            // ctx is cast to DornetorSdkActivity, so this task must be built with that activity and
            // not an application context.
            if (ctx != null) {
                ((DornetorSdkActivity) ctx).myAuthFinish(Consts.State.Success, i);
            }
        }

        @Override
        protected void onFailure(ApiException e) {
            progress.dismiss();
            // The error uses the same "(code) text" format as the list alert, shown as a long
            // toast before the activity finishes with Failure and no Intent.
            Toast.makeText(ctx, "(" + e.getErrorCode() + ") " + e.getErrorText(), Toast.LENGTH_LONG).show();
            if (ctx != null) {
                ((DornetorSdkActivity) ctx).myAuthFinish(Consts.State.Failure, null);
            }
        }
    }

}
