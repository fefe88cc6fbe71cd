package com.dornetor.sdk.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.dornetor.sdk.pgbase.utils.SDKUtils;

import org.junit.Test;

public class InitTest extends SdkTestBase {

	@Test
	public void initFillsGameConstsOnce() {
		assertEquals("hero101", GameConsts.GC);
		assertEquals("hero101-key", GameConsts.KEY);
		assertEquals("hero101-cb-id", GameConsts.CB_APP_ID);
		assertFalse(GameConsts.IS_PLAYERID_CHANGE_TO_UID);
		assertNotNull(GameConsts.easyTracker);
		assertEquals("hero101", SDKUtils.getGameCode(game));

		// A second init must not overwrite a value that was changed; the original is restored
		// afterwards so other tests see it.
		GameConsts.GC = "changed";
		DornetorSDK.init(game);
		assertEquals("changed", GameConsts.GC);
		GameConsts.GC = "hero101";
	}

	@Test
	public void checkVersionAsksTheServer() {
		server.setNewVersion(false);
		assertNull(DornetorSDK.checkVersion(game));
		assertTrue(called("vc.do"));

		server.setNewVersion(true);
		Intent intent = DornetorSDK.checkVersion(game);
		assertEquals("https://play.google.com/store/apps/details?id=com.dornetor.hero101"
				+ "&referrer=utm_source%3DUpdate%26utm_medium%3D1.0", intent.getDataString());
		// Reset so that later tests see no new version.
		server.setNewVersion(false);
	}
}
