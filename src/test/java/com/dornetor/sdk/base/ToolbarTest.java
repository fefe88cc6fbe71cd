/*
 * Robolectric tests of the SDK's server logging and its floating toolbar. The logging tests call
 * DornetorSDK entry points, wait for the recorded mal/ and ncr/ calls, and read the logged text
 * through logged(). The toolbar tests first run startToolbar. It calls initPGTools, builds
 * DornetorWidgetService from the intent that call started, and takes the newest window-manager
 * view as the button. They then run openDialog, which taps that button and waits for v2/tb/ to
 * fill the pager. The service controller is kept in a field, and stopToolbar destroys it after
 * each test unless the test already did so and cleared the field.
 */
package com.dornetor.sdk.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.TextView;

import com.dornetor.sdk.base.toolbar.DornetorWidgetService;
import com.dornetor.sdk.base.widget.CircleDialog;
import com.dornetor.sdk.pgbase.utils.SDKUtils;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import standin.ApiServer;

public class ToolbarTest extends SdkTestBase {
	private ServiceController<DornetorWidgetService> service;
	private ShadowWindowManagerImpl windows;
	/**
	 * API base URL read from resources; expected page URLs append a path to it, e.g. base + "news"
	 * or base + "event?key=AK1".
	 */
	private final String base = RuntimeEnvironment.getApplication().getString(R.string.dornetor_api_url);

	private String logged() {
		// Null until a mal/ call has been recorded, so callers that dereference the result must
		// first wait for one.
		return lastCall("mal") == null ? null : lastCall("mal").params.get("message");
	}

	@Test
	public void cpaReportsLogAndCallNcr() throws Exception {
		// Saved before the report so the CPA log carries gameserver gs1.
		SDKUtils.saveGsId(game, "gs1");
		DornetorSDK.CPAComplete(game, "idfa-1");
		// Polled with waitFor rather than asserted at once, because both requests complete after
		// CPAComplete returns.
		waitFor("mal/ and ncr/", () -> called("mal") && called("ncr"));
		// The mal/ message is itself a JSON object that names the action and the game server.
		JSONObject log = new JSONObject(logged());
		assertEquals("CPAComplete", log.getString("action"));
		assertEquals("gs1", log.getString("gameserver"));
		// The idfa argument reaches ncr/ as the gameServerCode2 parameter.
		assertEquals("idfa-1", lastCall("ncr").params.get("gameServerCode2"));
		assertTrue(flurryLogged("cpa_completed"));

		DornetorSDK.CPA_LVComplete(game, "idfa-2");
		// Waits on the idfa value, because called("ncr") is already true from the first report.
		waitFor("the second ncr/", () -> "idfa-2".equals(lastCall("ncr").params.get("gameServerCode2")));
		// Matched as a substring of the raw JSON, since the message also carries other fields such
		// as gameserver.
		waitFor("the second mal/", () -> logged().contains("\"action\":\"CPA_LVComplete\""));
		assertTrue(flurryLogged("cpa_lv_completed"));
	}

	@Test
	public void serverLogSendsTheMessage() {
		DornetorSDK.updatelog(game, "m");
		// updatelog passes the message through unchanged.
		waitFor("mal/ with m", () -> "m".equals(logged()));
		DornetorSDK.exceptionlog(game, "x", "m");
		// exceptionlog joins its arguments as "Exception : <first> -> <second>", so ("x", "m")
		// gives "Exception : x -> m".
		waitFor("mal/ with the exception", () -> "Exception : x -> m".equals(logged()));
	}

	/** initPGTools, the service it starts, and the service's button in the window manager. */
	private View startToolbar() {
		DornetorSDK.initPGTools(game);
		// Takes the intent initPGTools queued and checks it names this service, then reuses it so
		// the service is created as it was started.
		Intent started = shadowOf(game).getNextStartedService();
		assertEquals(DornetorWidgetService.class.getName(), started.getComponent().getClassName());
		// Only create() runs; the button is already in the window manager by then.
		service = Robolectric.buildService(DornetorWidgetService.class, started).create();
		windows = (ShadowWindowManagerImpl) shadowOf((WindowManager) service.get().getSystemService(Context.WINDOW_SERVICE));
		// Assumes the service's button is the last view added to the window manager.
		return windows.getViews().get(windows.getViews().size() - 1);
	}

	/** Taps the button; the CircleDialog once v2/tb/ has filled its pager. */
	private CircleDialog openDialog(View button) {
		button.performClick();
		// The click shows the dialog at once, so the latest dialog is the CircleDialog.
		CircleDialog dialog = (CircleDialog) ShadowDialog.getLatestDialog();
		ViewPager pager = (ViewPager) dialog.findViewById(R.id.view_pager);
		// A non-null adapter is taken as the sign that the v2/tb/ items have arrived; the call
		// itself is then checked as well.
		waitFor("v2/tb/ items", () -> pager.getAdapter() != null);
		assertTrue(called("v2/tb"));
		return dialog;
	}

	@After
	public void stopToolbar() {
		// Null when no toolbar was started, or when a test already destroyed the service and
		// cleared the field, so destroy runs at most once.
		if (service != null) {
			service.destroy();
		}
	}

	@Test
	public void toolbarShowsHidesOpensTheDialogAndGoes() {
		View button = startToolbar();
		// Hide and show change the same view's visibility rather than removing and re-adding the
		// button.
		DornetorSDK.hidePGTools(game);
		assertEquals(View.GONE, button.getVisibility());
		DornetorSDK.showPGTools(game);
		assertEquals(View.VISIBLE, button.getVisibility());

		CircleDialog dialog = openDialog(button);
		ViewPager pager = (ViewPager) dialog.findViewById(R.id.view_pager);
		// The v2/tb/ response here fills two pages.
		assertEquals(2, pager.getAdapter().getCount());
		assertEquals("VIP", ((TextView) pager.getChildAt(0).findViewById(R.id.service)).getText().toString());
		assertEquals("公告", ((TextView) pager.getChildAt(1).findViewById(R.id.activity)).getText().toString());
		assertEquals("", ((TextView) pager.getChildAt(1).findViewById(R.id.message)).getText().toString());
		assertEquals(View.VISIBLE, dialog.findViewById(R.id.indicator).getVisibility());
		// The dialog's web view loads the news page under the API base URL.
		assertEquals(base + "news", shadowOf((WebView) dialog.findViewById(R.id.web)).getLastLoadedUrl());
		TextView first = (TextView) pager.getChildAt(0).findViewById(R.id.activity);
		// The icon arrives asynchronously as the top compound drawable (index 1); its first pixel
		// must equal the colour the server drew for item 1.
		waitFor("the first item's icon", () -> first.getCompoundDrawables()[1] instanceof BitmapDrawable
				&& ((BitmapDrawable) first.getCompoundDrawables()[1]).getBitmap().getPixel(0, 0) == ApiServer.iconColor(1));

		DornetorSDK.releasePGTools(game);
		// releasePGTools stops the service by intent, but the controller still has to be destroyed
		// by hand for onDestroy to run and the button to leave the window manager.
		assertEquals(DornetorWidgetService.class.getName(), shadowOf(game).getNextStoppedService().getComponent().getClassName());
		service.destroy();
		// Cleared so stopToolbar does not destroy the service a second time.
		service = null;
		assertFalse(windows.getViews().contains(button));
	}

	@Test
	public void toolbarItemsOpenTheirPages() {
		View page = ((ViewPager) openDialog(startToolbar()).findViewById(R.id.view_pager)).getChildAt(0);
		page.findViewById(R.id.vip).performClick();
		// With no activity resolving the Facebook page intent, tapping vip starts nothing.
		assertNull("no Facebook app, no page", shadowOf(game).getNextStartedActivity());

		// Saved before the click because the event URL carries it, giving base + "event?key=AK1".
		SDKUtils.saveAccessKey(game, "AK1");
		page.findViewById(R.id.activity).performClick();
		assertEquals(base + "event?key=AK1", shadowOf(game).getNextStartedActivity().getDataString());

		Intent facebookPage = new Intent(Intent.ACTION_VIEW, Uri.parse("fb://page/123456789"));
		ResolveInfo facebook = new ResolveInfo();
		facebook.activityInfo = new ActivityInfo();
		facebook.activityInfo.packageName = "com.facebook.katana";
		facebook.activityInfo.name = "com.facebook.katana.IntentUriHandler";
		shadowOf(game.getPackageManager()).addResolveInfoForIntent(facebookPage, facebook);
		page.findViewById(R.id.vip).performClick();
		assertEquals("fb://page/123456789", shadowOf(game).getNextStartedActivity().getDataString());
	}
}
