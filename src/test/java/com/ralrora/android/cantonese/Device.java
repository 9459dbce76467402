package com.ralrora.android.cantonese;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.Window;
import android.widget.EditText;

import java.io.FileOutputStream;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** What a person does on the device: start the app from its launcher, wait for its work, look at the screen. */
public class Device {
	public static ActivityController<CantonesePhone> launch() {
		Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage("com.ralrora.android.cantonese");
		return Robolectric.buildActivity(CantonesePhone.class, intent).setup();
	}

	/** Types chars into the search box, presses Search and waits for the answer. */
	public static void search(CantonesePhone app, String chars) throws InterruptedException {
		((EditText) app.findViewById(R.id.txtSrch)).setText(chars);
		app.findViewById(R.id.butSrch).performClick();
		await();
	}

	/** Idles the main looper until the progress dialog that LoadThread dismisses is gone. */
	public static void await() throws InterruptedException {
		// The dialog is taken before waiting; if none was ever shown, the first check passes.
		Dialog progress = ShadowDialog.getLatestDialog();
		await(() -> progress == null || !progress.isShowing());
	}

	/** Idles the main looper until done holds. */
	public static void await(BooleanSupplier done) throws InterruptedException {
		// 1500 rounds of 20 ms sleep give about 30 s before the wait fails.
		for (int i = 0; i < 1500; i++) {
			// Idling runs the work that background threads post to the main thread, such as
			// closing the dialog.
			shadowOf(Looper.getMainLooper()).idle();
			if (done.getAsBoolean())
				return;
			Thread.sleep(20);
		}
		throw new AssertionError("the work did not end");
	}

	/** Chooses an item of the options menu, as a tap on it in the menu panel does. */
	public static void menu(Activity activity, int id) {
		// This goes through the window's panel, so the item reaches the activity by the same path
		// as a real tap.
		activity.getWindow().performPanelIdentifierAction(Window.FEATURE_OPTIONS_PANEL, id, 0);
	}

	public static void screenshot(Activity activity, String file) throws Exception {
		View root = activity.getWindow().getDecorView();
		// The decor view must already be laid out; a width or height of 0 makes createBitmap
		// throw.
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}
}
