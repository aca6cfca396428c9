/*
 * Sends requests through NetRequestFactory and the API wrappers built on it to the local SdkServer
 * after Harness.startGame. A Heard listener records each result: the success model or KTError, the
 * request, and whether the callback ran on the main looper. The tests cover a success, server
 * error text, the local refusal of a login-only call, cache hits with forceRefresh and
 * invalidation, cancelling by tag, and a multipart upload read back from the server. Changes to
 * the server's Store are made while holding its lock.
 */
package com.elmetia.error;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;

import com.elmetia.core.ApiUrls;
import com.elmetia.core.api.GameApi;
import com.elmetia.login.LoginManager;
import com.elmetia.model.AppConfig;
import com.elmetia.model.RewardModel;
import com.elmetia.model.UserModel;
import com.elmetia.open.KTError;
import com.elmetia.open.KTRewardItem;
import com.elmetia.t.redeem.RedemptionApi;
import com.lanvotec.net.CacheableNetRequest;
import com.lanvotec.net.KTNetRequest;
import com.lanvotec.net.KTNetRequestAdapter;
import com.lanvotec.net.ResponseCache;
import com.obnenor.Harness;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;

import standin.server.SdkServer;
import standin.server.Store;

/** The net layer and the SDK's request factory on the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class NetRequestFactoryTest {

	/** What a listener heard. */
	static class Heard extends KTNetRequestAdapter {
		/**
		 * Counts callbacks, so a test can tell a dropped callback (0) from one delivered once.
		 */
		int calls;
		boolean success;
		boolean onMain;
		Object model;
		KTError error;
		KTNetRequest request;

		@Override
		public void onNetRequestComplete(KTNetRequest req, boolean ok, Object successModel, Object failureModel) {
			calls++;
			request = req;
			success = ok;
			// True when the callback runs on the main looper's thread.
			onMain = Looper.myLooper() == Looper.getMainLooper();
			model = successModel;
			// Failure models are cast to KTError; any other failure type would throw
			// ClassCastException inside the callback.
			error = (KTError) failureModel;
		}
	}

	private static Heard send(KTNetRequest request, Heard heard) {
		// Sends, then settles, so the callback has been delivered by the time the caller reads
		// heard.
		NetRequestFactory.sendRequest(request);
		Harness.settle();
		return heard;
	}

	private static Heard get(String url, boolean needsLogin) {
		Heard heard = new Heard();
		return send(NetRequestFactory.createRequest(url, needsLogin, heard), heard);
	}

	@Test
	public void requestReachesTheStandInAndItsListenerGetsTheModelOnTheMainThread() {
		Harness.startGame();
		// appName holds the baseinfo value by the time startGame returns.
		assertEquals("baseinfo read at the start", "ReStickman Community", AppConfig.appName);
		Heard heard = new Heard();
		GameApi.shareContent(0, "1", null, heard);
		Harness.settle();
		assertTrue(heard.success);
		assertTrue(heard.onMain);
		RewardModel reward = (RewardModel) heard.model;
		assertTrue(reward.hasReward);
		// The first reward's value is the 20 this share earns on the server.
		assertEquals(20, ((KTRewardItem) reward.rewards.get(0)).getValue());
	}

	@Test
	public void failureReachesTheListenerAsKTErrorWithItsText() {
		Harness.startGame();
		Heard heard = new Heard();
		RedemptionApi.checkRedeemCode("NO-SUCH-CODE", heard);
		Harness.settle();
		assertFalse(heard.success);
		assertTrue(heard.onMain);
		assertEquals(150301, heard.error.code);
		assertEquals("kt_error_150301, not the server's msg", "This code is not valid.", heard.error.description);
	}

	@Test
	public void needsLoginWithoutALoginFailsWith11101AndSendsNothing() {
		Harness.startGame();
		assertNull(LoginManager.getLoginUser());
		Heard heard = new Heard();
		GameApi.requestReward("r1", heard);
		// The refusal is posted rather than called back at once, so nothing arrives before
		// settling.
		assertEquals("not at once", 0, heard.calls);
		Harness.settle();
		assertTrue(heard.onMain);
		// the stand-in answers a call without a valid token with 150101: 11101 is the local refusal
		assertEquals(11101, heard.error.code);
		assertEquals("Please log in first.", heard.error.description);
		// A refused request never gets a user_token parameter.
		assertNull(heard.request.getParameter("user_token"));
	}

	private static Heard cached(String url, String probe, boolean forceRefresh) {
		NetRequestFactory.RequestOptions options = NetRequestFactory.RequestOptions.obtain();
		// forceRefresh true must skip any cached answer and go to the server.
		options.forceRefresh = forceRefresh;
		Heard heard = new Heard();
		KTNetRequest request = NetRequestFactory.createRequestWithCache(url, false, options, heard);
		// Every call in one test sends the same probe, unique per run through nanoTime.
		request.addParameter("probe", probe);
		return send(request, heard);
	}

	private static void setAppName(String name) throws Exception {
		Store store = SdkServer.store();
		synchronized (store) {
			// Changes the name the server reports from now on; the lock keeps the seed from being
			// edited while a request reads it.
			store.seed().getJSONObject("baseinfo").put("app_name", name);
		}
	}

	@Test
	public void cachedRequestAnswersFromCacheUnlessForcedAndSaysSo() throws Exception {
		Harness.startGame();
		String url = ApiUrls.buildUrl("game/general/baseinfo");
		String probe = "p" + System.nanoTime();
		String name = AppConfig.appName;
		Heard first = cached(url, probe, false);
		// The first call must reach the server, as isFromCache shows.
		assertFalse(((CacheableNetRequest) first.request).isFromCache());
		try {
			setAppName("Renamed by the operator");
			Heard again = cached(url, probe, false);
			assertTrue(((CacheableNetRequest) again.request).isFromCache());
			// The name in the cached answer is the one from before the rename.
			assertEquals(name, ((JSONObject) again.model).getString("app_name"));

			Heard forced = cached(url, probe, true);
			assertFalse(((CacheableNetRequest) forced.request).isFromCache());
			assertEquals("Renamed by the operator", ((JSONObject) forced.model).getString("app_name"));

			setAppName("Renamed twice");
			// After invalidate, a plain call misses the cache and sees the newest name.
			ResponseCache.invalidate(url);
			assertEquals("invalidated", "Renamed twice", ((JSONObject) cached(url, probe, false).model).getString("app_name"));
		} finally {
			// Restores the seed's name, so later tests see the original baseinfo.
			setAppName(name);
		}
	}

	@Test
	public void cancellingByTagDropsTheCallback() {
		Harness.startGame();
		Heard cancelled = new Heard();
		Heard kept = new Heard();
		int tag = GameApi.getBaseInfo(cancelled);
		GameApi.getBaseInfo(kept);
		// Cancels by the tag getBaseInfo returned, before anything is settled; only the second
		// request's listener hears back.
		NetRequestFactory.cancelRequest(tag);
		Harness.settle();
		assertEquals(0, cancelled.calls);
		assertEquals(1, kept.calls);
	}

	@Test
	public void multipartUploadOfImageBytesIsServedBackAtTheReturnedUrl() throws Exception {
		Harness.startGame();
		Store store = SdkServer.store();
		JSONObject me, friend;
		String token;
		synchronized (store) {
			me = store.addUser(new JSONObject().put("nickname", "uploader" + System.nanoTime()));
			friend = store.addUser(new JSONObject().put("nickname", "friend" + System.nanoTime()));
			// A token issued for "me" lets the login-only chat/send call through.
			token = store.issueToken(me.getLong("user_id"));
		}
		// Logs in as "me" with the token added to the user JSON.
		LoginManager.setLoginUser(UserModel.parse(new JSONObject(me.toString()).put("user_token", token)), false);
		// A 16x16 bitmap of one colour, compressed to PNG; these bytes must come back unchanged.
		Bitmap bitmap = Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(Color.GREEN);
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
		byte[] bytes = png.toByteArray();

		// as KTChat sends an image message
		Heard heard = new Heard();
		KTNetRequest request = NetRequestFactory.createRequest(ApiUrls.buildUrl("chat/send"), true, heard);
		request.setHttpMethod(1);
		request.setContentType("multipart/form-data");
		request.addParameter("to_type", 1);
		request.addParameter("to_id", friend.getString("user_id"));
		request.addParameter("type", 2);
		// The bytes go as the multipart file field "media".
		request.addFile("media", bytes);
		send(request, heard);
		assertTrue(String.valueOf(heard.error), heard.success);

		String url = ((JSONObject) heard.model).getJSONObject("message").getString("media_url");
		// The returned media_url must lie under the server's files/ path.
		assertTrue(url, url.startsWith(store.baseUrl() + "files/"));
		InputStream in = new URL(url).openStream();
		ByteArrayOutputStream served = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		// Reads until read returns -1 at end of stream; with a 4096-byte buffer a read never
		// returns 0.
		for (int n; (n = in.read(buffer)) > 0;)
			served.write(buffer, 0, n);
		in.close();
		assertArrayEquals(bytes, served.toByteArray());
	}
}
