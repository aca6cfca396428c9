/*
 * Builds GameActivity with Robolectric and checks, through what the program prints to System.out,
 * that the remote configuration row reaches the engine and that the two ad helpers show, hide and
 * reload their ads. setUp swaps System.out for a buffer and resets the helpers' static state,
 * including private fields through ReflectionHelpers, because static fields outlive one Activity.
 * tearDown restores the real stream.
 */
package com.obnenor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;

import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.obnenor.admob.AdmobUtil;
import com.obnenor.bmobutil.BmobUtil;
import com.obnenor.constants.Constants;
import com.obnenor.utils.BaiduADUtil;
import com.baidu.appx.BDInterstitialAd;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

@RunWith(RobolectricTestRunner.class)
public class GameActivityTest {

	/**
	 * Receives all output through an auto-flushing PrintStream, so the contains checks see every
	 * line printed so far.
	 */
	private final ByteArrayOutputStream printed = new ByteArrayOutputStream();
	private PrintStream stdout;

	@Before
	public void setUp() {
		stdout = System.out;
		System.setOut(new PrintStream(printed, true));
		BmobUtil.isChecked = false;
		AdmobUtil.layout = null;
		BaiduADUtil.layout = null;
		ReflectionHelpers.setStaticField(AdmobUtil.class, "admobBanner", null);
		ReflectionHelpers.setStaticField(BaiduADUtil.class, "bannerAdView", null);
	}

	@After
	public void tearDown() {
		System.setOut(stdout);
	}

	private GameActivity start() {
		GameActivity activity = Robolectric.buildActivity(GameActivity.class).setup().get();
		// Idles the main looper so work that the start posted runs before the output is read.
		shadowOf(Looper.getMainLooper()).idle();
		return activity;
	}

	@Test
	public void remoteConfigReachesTheEngine() {
		start();
		String out = printed.toString();
		// The engine lines must appear exactly as printed, with the English cover file on a
		// default locale; the zh qualifier test below expects the _cn file instead.
		assertTrue(out, out.contains("engine resetGameInfo 3 5 30 50 2"));
		assertTrue(out, out.contains(
				"engine showadLayer http://127.0.0.1:18380/files/inapp_cover_en.png stickmanfight com.obnenor.stickmanfight true"));
	}

	@Test
	@Config(qualifiers = "zh")
	public void chineseDeviceGetsTheChineseCover() {
		start();
		assertTrue(printed.toString().contains("inapp_cover_cn.png"));
	}

	@Test
	public void missingRowEndsInFailure() {
		String id = Constants.BMOB_OBJECTID;
		// A row id that cannot be found. It is restored in finally, so a failed start still leaves
		// the constant as other tests expect.
		Constants.BMOB_OBJECTID = "no-such-row";
		try {
			start();
		} finally {
			Constants.BMOB_OBJECTID = id;
		}
		String out = printed.toString();
		assertFalse(out, out.contains("engine resetGameInfo"));
		// The text the program prints when the row query fails.
		assertTrue(out, out.contains("查询失败"));
	}

	@Test
	public void admobBannerAndInterstitial() {
		start();
		AdmobUtil.showAdmobBanner();
		AdView banner = ReflectionHelpers.getStaticField(AdmobUtil.class, "admobBanner");
		assertEquals(View.VISIBLE, banner.getVisibility());
		assertEquals(AdmobUtil.layout, banner.getParent());
		AdmobUtil.removeBanner();
		assertEquals(View.INVISIBLE, banner.getVisibility());

		InterstitialAd interstitial = ReflectionHelpers.getStaticField(AdmobUtil.class, "admobInterstitial");
		assertTrue(interstitial.isLoaded());
		AdmobUtil.showAdmobInterstitial();
		// Showing consumes the loaded ad. The close callback runs once the looper idles, and it
		// loads the next one.
		assertFalse(interstitial.isLoaded());
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(printed.toString().contains("dev admobInterstitial onAdClosed"));
		assertTrue("closing requests the next", interstitial.isLoaded());
	}

	@Test
	public void baiduBannerAndFullpage() {
		start();
		BaiduADUtil.showBanner();
		View banner = ReflectionHelpers.getStaticField(BaiduADUtil.class, "bannerAdView");
		assertNotNull(banner.getParent());
		assertEquals(View.VISIBLE, banner.getVisibility());
		BaiduADUtil.removeBanner();
		assertEquals(View.INVISIBLE, banner.getVisibility());

		BDInterstitialAd fullpage = ReflectionHelpers.getStaticField(BaiduADUtil.class, "appxInterstitialAdView");
		assertTrue(fullpage.isLoaded());
		BaiduADUtil.showFullpage();
		assertFalse(fullpage.isLoaded());
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue("hidden, it loads the next", fullpage.isLoaded());
		// The first show consumes the ad again; the second finds nothing loaded and starts a load
		// instead, so the ad ends up loaded.
		BaiduADUtil.showFullpage();
		BaiduADUtil.showFullpage();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue("not loaded, showFullpage loads", fullpage.isLoaded());
	}
}
