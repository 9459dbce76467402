package com.ralrora.android.cantonese;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import site.LexiSite;

/**
 * Starts the app as the launcher does, with the site's stand-in, and writes a picture of its screen to
 * target/screen.png; for each character of -Dchars it types it, presses Search and writes target/screen-N.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
	@Test
	public void start() throws Exception {
		LexiSite site = new LexiSite();
		CantonesePhone app = Device.launch().get();
		Device.screenshot(app, "target/screen.png");
		// Without -Dchars, only screen.png is written; each character then adds screen-1.png,
		// screen-2.png and so on, in order.
		String chars = System.getProperty("chars", "");
		for (int i = 0; i < chars.length(); i++) {
			Device.search(app, chars.substring(i, i + 1));
			Device.screenshot(app, "target/screen-" + (i + 1) + ".png");
		}
		site.stop();
	}
}
