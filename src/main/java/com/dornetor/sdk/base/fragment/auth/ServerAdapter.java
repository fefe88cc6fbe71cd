/*
 * Backs a server list view with one ServerListResultVO. When the result has a last-login server,
 * that server is shown at position 0 as a header row and every game server moves down by one.
 * Without one, rows map one-to-one to getGameServers(). getView picks the header or server-row
 * builder by getItemViewType, and each builder reuses convertView when it is given. Any click
 * routed to this listener posts MSG_LOGIN to the supplied handler.
 */
package com.dornetor.sdk.base.fragment.auth;

import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dornetor.sdk.base.R;
import com.dornetor.sdk.pgbase.data.ServerListResultVO;
import com.dornetor.sdk.pgbase.data.ServerVO;

public class ServerAdapter extends BaseAdapter implements OnClickListener {
	private final ServerListResultVO mServerVo;
	private final Handler mHandler;
	/**
	 * Fixed at construction; row count and position mapping assume the last-login server stays as
	 * present or absent as it was then.
	 */
	private final boolean mHasLastServer;

	private final LayoutInflater mInflater;

	private static final int TYPE_HEADER = 0;
	private static final int TYPE_SERVER = 1;

	public ServerAdapter(Context context, ServerListResultVO vo, Handler handler) {
		mServerVo = vo;
		mHandler = handler;
		mHasLastServer = (mServerVo.getLastLoginServer() != null);

		mInflater = LayoutInflater.from(context);
	}

	@Override
	public int getViewTypeCount() {
		// Two view types, header and server, whether or not the header exists: server rows keep
		// TYPE_SERVER, which must stay below this count.
		return 2;
	}

	@Override
	public int getItemViewType(int position) {
		// Only position 0, and only when a last-login server exists, is a header.
		return (mHasLastServer && (position == 0)) ? TYPE_HEADER : TYPE_SERVER;
	}

	@Override
	public int getCount() {
		// For example, 3 game servers plus a last-login server give 4 rows.
		return mHasLastServer ? mServerVo.getGameServers().size() + 1 : mServerVo.getGameServers().size();
	}

	@Override
	public ServerVO getItem(int position) {
		// With a header, position 2 maps to getGameServers().get(1); without one, it maps to
		// get(2).
		return mHasLastServer ? position == 0 ? mServerVo.getLastLoginServer() : mServerVo.getGameServers().get(position - 1) : mServerVo.getGameServers().get(position);
	}

	@Override
	public long getItemId(int position) {
		return 0L;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		return getItemViewType(position) == TYPE_HEADER ? getHeaderView(position, convertView, parent) : getServerListView(position, convertView, parent);
	}

	private View getHeaderView(int position, View convertView, ViewGroup parent) {
		View mLastCharacterLayout = convertView;
		if (convertView == null) {
			// Inflated with no parent, then reused through convertView for later header rows.
			mLastCharacterLayout = mInflater.inflate(R.layout.dornetor_auth_last_server, null);
		}
		ServerVO serverVo = getItem(position);

		View mLastLayout = mLastCharacterLayout.findViewById(R.id.dornetor_auth_server_list_last_character_layout);
		TextView mLastCharacter = (TextView) mLastCharacterLayout.findViewById(R.id.dornetor_auth_server_list_last_character);

		// An empty or null character name hides the whole character layout.
		if (TextUtils.isEmpty(serverVo.getCharacter())) {
			mLastLayout.setVisibility(View.GONE);
		}
		else {
			mLastLayout.setVisibility(View.VISIBLE);
			mLastCharacter.setText(serverVo.getCharacter());
		}
		TextView mLastServer = (TextView) mLastCharacterLayout.findViewById(R.id.dornetor_auth_server_list_last_server);
		mLastServer.setText(serverVo.getName());

		return mLastCharacterLayout;
	}

	private View getServerListView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		if (convertView == null) {
			view = mInflater.inflate(R.layout.dornetor_server_list_item, null);
		}

		ServerVO serverVo = getItem(position);
		TextView serverName = ((TextView) view.findViewById(R.id.dornetor_server_list_item_text));
		serverName.setText(serverVo.getName());
		ImageView newIcon = ((ImageView) view.findViewById(R.id.dornetor_server_list_item_new));
		newIcon.setVisibility((position == 24) ? View.VISIBLE : View.GONE);
		TextView character = ((TextView) view.findViewById(R.id.dornetor_server_list_item_character));
		// The character text is set even when it is empty, so a reused row never keeps an older
		// name.
		character.setText(serverVo.getCharacter());

		return view;
	}

	@Override
	public void onClick(View v) {
		// Every click sends MSG_LOGIN, whatever view was clicked.
		mHandler.sendEmptyMessage(ServerListFragment.MSG_LOGIN);
	}
}
