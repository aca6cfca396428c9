package com.obnenor;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;

import com.elmetia.open.ElmeTia;
import com.obnenor.admob.AdmobUtil;
import com.obnenor.bmobutil.BmobUtil;
import com.obnenor.utils.BaiduADUtil;

/**
 * The game's Activity. It stands in for the game engine's Activity: a plain view where the game
 * would draw, and the engine's native library (stubs/c). It starts the ad helpers and Bmob, then the community
 * SDK (app key and secret from the string resources elmetia_app_key / elmetia_app_secret) and shows its window;
 * it forwards back, resume and pause to the SDK.
 */
public class GameActivity extends Activity {

	static {
		try {
			System.loadLibrary("game");
		} catch (UnsatisfiedLinkError e) {
			Log.e("GameActivity", "engine library", e);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		FrameLayout frame = new FrameLayout(this);
		View gameView = new View(this);
		gameView.setBackgroundColor(Color.rgb(30, 34, 48));
		frame.addView(gameView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
				FrameLayout.LayoutParams.MATCH_PARENT));
		setContentView(frame);

		AdmobUtil.init(this);
		BaiduADUtil.init(this);
		BmobUtil.init(this);
		BmobUtil.checkGameData();

		ElmeTia.init(this, getString(R.string.elmetia_app_key), getString(R.string.elmetia_app_secret));
		ElmeTia.show();
	}

	@Override
	public void onBackPressed() {
		if (!ElmeTia.onBackPressed()) {
			super.onBackPressed();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		ElmeTia.onResume(this);
	}

	@Override
	protected void onPause() {
		ElmeTia.onPause(this);
		super.onPause();
	}
}
