package com.obnenor;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.FileOutputStream;
import java.util.List;

/**
 * The host's part of the start (README: mvn -q test -Dtest=Start): starts the SDK server stand-in, launches the
 * game's Activity as Android would, lets it settle, prints the texts on screen and writes target/start.png.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

	@Test
	public void start() throws Exception {
		Harness.startGame();
		// Waits for background image decodes, which settle does not track; the settle then runs
		// what they posted.
		Thread.sleep(1000); // images
		Harness.settle();
		for (String line : Harness.screenText().split("\n")) {
			System.out.println("screen: " + line);
		}
		List<View> roots = Harness.roots();
		View top = roots.get(roots.size() - 1);
		// createBitmap throws for a width or height of 0, which a window that was never laid out
		// has.
		Bitmap bitmap = Bitmap.createBitmap(Math.max(1, top.getWidth()), Math.max(1, top.getHeight()),
				Bitmap.Config.ARGB_8888);
		top.draw(new Canvas(bitmap));
		// The path is relative to the working directory, and the target folder must exist.
		try (FileOutputStream out = new FileOutputStream("target/start.png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("screen written to target/start.png");
	}
}
