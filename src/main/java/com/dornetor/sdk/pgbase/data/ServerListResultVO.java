/*
 * Server list answer: the common code and message, the player's last login server when present,
 * and every game server in answer order. Each server is built by ServerVO.fromJSON.
 */
package com.dornetor.sdk.pgbase.data;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

public class ServerListResultVO extends BaseResultVO {
	private static final long serialVersionUID = 1L;

	private ServerVO lastLoginServer;
	private final List<ServerVO> gameServers = new ArrayList<ServerVO>();

	/**
	 * Null when the player has no last login.
	 */
	public ServerVO getLastLoginServer() {
		return lastLoginServer;
	}

	public List<ServerVO> getGameServers() {
		return gameServers;
	}

	public static ServerListResultVO fromJson_2(String jsonStr) throws JSONException {
		ServerListResultVO vo = new ServerListResultVO();
		JSONObject json = new JSONObject(jsonStr);
		vo.fromJSON(json);
		JSONObject last = json.optJSONObject("lastLoginServer");
		if (last != null) {
			vo.lastLoginServer = ServerVO.fromJSON(last);
		}
		JSONArray servers = json.optJSONArray("gameServers");
		// A missing gameServers array leaves the list empty. An element that is not an object
		// makes getJSONObject throw JSONException, which fails the whole parse.
		for (int i = 0; servers != null && i < servers.length(); i++) {
			vo.gameServers.add(ServerVO.fromJSON(servers.getJSONObject(i)));
		}
		return vo;
	}
}
