package com.obnenor;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;

import com.obnenor.admob.AdmobUtil;
import com.obnenor.bmobutil.BmobUtil;
import com.obnenor.utils.BaiduADUtil;

/**
 * The game's Activity. It stands in for the game engine's Activity: a plain view where the game
 * would draw, and the engine's native library (stubs/c). It starts the ad helpers and Bmob.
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
	}
}
