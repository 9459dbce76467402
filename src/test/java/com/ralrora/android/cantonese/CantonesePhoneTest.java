package com.ralrora.android.cantonese;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.MenuBuilder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import site.LexiSite;

@RunWith(RobolectricTestRunner.class)
public class CantonesePhoneTest {
	LexiSite site;
	CantonesePhone app;

	@Before
	public void setUp() throws Exception {
		site = new LexiSite();
		app = Device.launch().get();
	}

	@After
	public void tearDown() {
		site.stop();
	}

	String text(int id) {
		return ((TextView) app.findViewById(id)).getText().toString();
	}

	/** The options menu as the panel shows it. */
	Menu menu() {
		Menu menu = new MenuBuilder(app);
		app.onCreateOptionsMenu(menu);
		app.onPrepareOptionsMenu(menu);
		return menu;
	}

	@Test
	public void startsOnTheSearchScreen() {
		assertEquals(View.VISIBLE, app.findViewById(R.id.txtSrch).getVisibility());
		assertEquals("Search", text(R.id.butSrch));
		assertEquals("", text(R.id.txtChar));
		assertEquals(View.GONE, app.findViewById(R.id.rgrpPages).getVisibility());
		assertEquals(View.GONE, app.findViewById(R.id.llTradConvert).getVisibility());
	}

	@Test
	public void fontSizeIsTickedAppliedSavedAndReadBack() {
		assertTrue(menu().findItem(R.id.FSizeNormal).isChecked());
		Device.menu(app, R.id.FSizeExtraLarge);
		assertTrue(menu().findItem(R.id.FSizeExtraLarge).isChecked());
		assertFalse(menu().findItem(R.id.FSizeNormal).isChecked());
		assertEquals(26f, ((TextView) app.findViewById(R.id.txtExplain)).getTextSize(), 0.01);
		assertEquals(26f, ((TextView) app.findViewById(R.id.txtInput)).getTextSize(), 0.01);
		DBHelper db = new DBHelper(app);
		assertEquals(3, db.getIntSysProp(1, -1));
		db.close();
		app = Device.launch().get();
		assertEquals(26f, ((TextView) app.findViewById(R.id.textView14)).getTextSize(), 0.01);
		assertTrue(menu().findItem(R.id.FSizeExtraLarge).isChecked());
	}

	@Test
	public void autoSearchToggleIsSavedWithItsCheckAndIcon() {
		assertFalse(menu().findItem(R.id.mnu_autosrch).isChecked());
		Device.menu(app, R.id.mnu_autosrch);
		assertTrue(new DBHelper(app).getBooleanSysProp(2));
		assertTrue(menu().findItem(R.id.mnu_autosrch).isChecked());
		assertEquals(android.R.drawable.button_onoff_indicator_on,
				shadowOf(menu().findItem(R.id.mnu_autosrch).getIcon()).getCreatedFromResId());
		Device.menu(app, R.id.mnu_autosrch);
		assertFalse(new DBHelper(app).getBooleanSysProp(2));
		app = Device.launch().get();
		assertFalse(menu().findItem(R.id.mnu_autosrch).isChecked());
	}

	@Test
	public void phoneticSystemIsSavedAndTickedAfterARestart() throws Exception {
		Device.menu(app, R.id.psys7);
		Device.await();
		assertEquals(7, new DBHelper(app).getIntSysProp(0, -1));
		app = Device.launch().get();
		assertTrue(menu().findItem(R.id.psys7).isChecked());
		assertFalse(menu().findItem(R.id.psys1).isChecked());
	}

	@Test
	public void aboutShowsTheVersionAndCloses() {
		Device.menu(app, R.id.mnu_about);
		Dialog about = ShadowDialog.getLatestDialog();
		assertTrue(about.isShowing());
		assertEquals("1.0", ((TextView) about.findViewById(R.id.txtVersion)).getText().toString());
		about.findViewById(R.id.butCloseAbt).performClick();
		assertFalse(about.isShowing());
	}
}
