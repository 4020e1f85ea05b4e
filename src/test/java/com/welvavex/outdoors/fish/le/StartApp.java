package com.welvavex.outdoors.fish.le;

import android.app.Activity;

import com.welvavex.test.AppRunner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

/** The start command (README): runs the app, prints the texts of the screen it lands on and writes target/start.png. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
	@Test
	public void start() throws Exception {
		Activity screen = AppRunner.startApp();
		System.out.println("== " + screen.getClass().getName() + " ==");
		System.out.print(AppRunner.screenText(screen));
		File png = new File("target/start.png");
		AppRunner.savePng(screen, png);
		System.out.println("screen written to " + png.getAbsolutePath());
	}
}
