/*
 * Drives the whole app through Robolectric against the local LexiSite server: each test launches
 * CantonesePhone, then acts through views, menu ids and keys the way a user would. Checks read
 * back view text, toasts, dialogs, menu check marks and the DBHelper properties. Long work is
 * waited for with Device.await, which idles the main looper until the latest dialog is gone or a
 * given condition holds. Activities the app starts are taken from the shadow's queue of started
 * intents and then built and set up here. setUp and tearDown start and stop the site and restore
 * the default locale around every test.
 */
package com.ralrora.android.cantonese;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcel;
import android.preference.PreferenceManager;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.android.internal.view.menu.MenuBuilder;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import site.LexiSite;

@RunWith(RobolectricTestRunner.class)
public class CantonesePhoneTest {
	/**
	 * Started before the activity so that its proxy properties are already set when the app
	 * fetches a page; tearDown stops it and clears them.
	 */
	LexiSite site;
	ActivityController<CantonesePhone> controller;
	CantonesePhone app;
	/**
	 * Captured when the test instance is made, so tearDown can put back the locale as it was
	 * before a language was chosen.
	 */
	Locale locale = Locale.getDefault();

	@Before
	public void setUp() throws Exception {
		site = new LexiSite();
		// Device.launch builds the activity from the package's launcher intent and runs setup, so
		// the activity is created, started and resumed before any test step.
		controller = Device.launch();
		app = controller.get();
	}

	@After
	public void tearDown() {
		site.stop();
		Locale.setDefault(locale);
	}

	String text(int id) {
		return ((TextView) app.findViewById(id)).getText().toString();
	}

	EditText box() {
		return (EditText) app.findViewById(R.id.txtSrch);
	}

	void search(String chars) throws Exception {
		Device.search(app, chars);
	}

	/** Opens the activity that the app started, as the system does. */
	<T extends Activity> T started(Class<T> type, Activity from) {
		// getNextStartedActivity removes the intent from the queue, so each call takes the next
		// activity the app started; a test that only peeks leaves the intent here to be taken.
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertEquals(type.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	/** Opens the list that the app started and waits until its page is read. */
	PhonoSearch list(Activity from) throws InterruptedException {
		PhonoSearch phono = started(PhonoSearch.class, from);
		// Device.await idles the looper and sleeps 20 ms up to 1500 times, about 30 s, before it
		// throws an AssertionError, so a page that never arrives fails the test instead of hanging
		// it.
		Device.await(() -> phono.getListView().getAdapter() != null);
		return phono;
	}

	/** Taps the character ch in a text of CharSpans. */
	static void tap(TextView view, char ch) {
		Spanned text = (Spanned) view.getText();
		int at = text.toString().indexOf(ch);
		// The first CharSpan over that one character is clicked with the view, as a touch on it
		// would be; a character without a CharSpan gives an empty array, and the test fails at the
		// [0] access.
		text.getSpans(at, at + 1, CharSpan.class)[0].onClick(view);
	}

	/** The options menu as the panel shows it. */
	Menu menu() {
		// A new menu is built on every call and passed through both create and prepare, so check
		// marks and icons always reflect the app's current state rather than an earlier menu.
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
		// Extra large is expected to give 26 in the text sizes that getTextSize reports, on both
		// the explanation and the input label.
		assertEquals(26f, ((TextView) app.findViewById(R.id.txtExplain)).getTextSize(), 0.01);
		assertEquals(26f, ((TextView) app.findViewById(R.id.txtInput)).getTextSize(), 0.01);
		DBHelper db = new DBHelper(app);
		// System property 1 holds the font size as an index; extra large is stored as 3, and large
		// is later passed on to the list as 2.
		assertEquals(3, db.getIntSysProp(1, -1));
		db.close();
		// A second launch reads the size back from the database, so textView14 and the check mark
		// must come out as they were saved.
		app = Device.launch().get();
		assertEquals(26f, ((TextView) app.findViewById(R.id.textView14)).getTextSize(), 0.01);
		assertTrue(menu().findItem(R.id.FSizeExtraLarge).isChecked());
	}

	@Test
	public void autoSearchToggleIsSavedWithItsCheckAndIcon() {
		assertFalse(menu().findItem(R.id.mnu_autosrch).isChecked());
		Device.menu(app, R.id.mnu_autosrch);
		// Property 2 holds the auto-search flag; reading it through a new DBHelper proves the
		// value was written, not only shown.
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
		// await always idles the main looper at least once, so posted work has run before property
		// 0 is read.
		Device.await();
		// Property 0 holds the phonetic system number, 7 for the last menu entry.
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

	@Test
	public void searchButtonShowsTheEntry() throws Exception {
		search("中");
		assertEquals("中", text(R.id.txtChar));
		assertEquals("丨", text(R.id.txtRadical));
		assertEquals("4", text(R.id.txtStrokes));
		assertEquals("A4A4", text(R.id.txtB5Code));
		assertEquals("L", text(R.id.txtCjCode));
		assertEquals("zhong1", text(R.id.txtMandarine));
		assertEquals("middle; centre", text(R.id.txtEngDesc));
		assertEquals("zung1", text(R.id.txtSyllable));
		// Each homophone and each example is followed by ", ", so both texts end in a comma and a
		// space.
		assertEquals("忠, 鐘, ", text(R.id.txtHomophones));
		assertEquals("中心, 中國, ", text(R.id.txtExamples));
		assertEquals("當中；中間", text(R.id.txtExplain));
		// 中 has two readings, zung1 and zung3, and its page group is shown.
		assertEquals(View.VISIBLE, app.findViewById(R.id.rgrpPages).getVisibility());
		for (int id : new int[] {R.id.butInitFinal, R.id.butFinalTone, R.id.butInitTone, R.id.butMoreSamePhone})
			assertTrue(app.findViewById(id).isEnabled());
		// Once the result is on screen the load thread is expected to have finished; join waits at
		// most 5 s so a stuck thread fails the assertion.
		app._loadthread.join(5000);
		assertFalse(app._loadthread.isAlive());
	}

	@Test
	public void imeSearchActionAndEnterLookUp() throws Exception {
		box().setText("後");
		box().onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		Device.await();
		assertEquals("後", text(R.id.txtChar));
		// The page group stays hidden for 後, unlike 中 and 行, whose pages are shown.
		assertEquals(View.GONE, app.findViewById(R.id.rgrpPages).getVisibility());
		box().setText("鶴");
		// Enter is dispatched as a key down on the box itself, the second way to start a lookup
		// without the button.
		box().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
		Device.await();
		assertEquals("鶴", text(R.id.txtChar));
	}

	@Test
	public void emptyBoxAndUnknownCharacterEndInAToast() throws Exception {
		// An empty box and a character the site has no page for both end in the same toast.
		search("");
		assertEquals(app.getString(R.string.err_incorrect_character), ShadowToast.getTextOfLatestToast());
		// Clearing the toast shadow makes sure the next assertion sees a new toast rather than the
		// one left by the empty search.
		ShadowToast.reset();
		search("貓");
		assertEquals(app.getString(R.string.err_incorrect_character), ShadowToast.getTextOfLatestToast());
		assertEquals("", text(R.id.txtChar));
	}

	@Test
	public void simplifiedInputIsLookedUpAndItsCandidatesTapped() throws Exception {
		search("东");
		// 东 has one traditional form, 東, so it is looked up directly and the conversion row stays
		// hidden.
		assertEquals("東", text(R.id.txtChar));
		assertEquals(View.GONE, app.findViewById(R.id.llTradConvert).getVisibility());
		search("后");
		// 后 has two traditional forms, so the row lists both, joined by 、, for the user to choose
		// from.
		assertEquals(View.VISIBLE, app.findViewById(R.id.llTradConvert).getVisibility());
		assertEquals("後、后", text(R.id.txtTradConvert));
		tap((TextView) app.findViewById(R.id.txtTradConvert), '後');
		// A tap on a candidate starts a new CantonesePhone rather than searching in place; started
		// builds it from that intent, and await lets its lookup finish.
		app = started(CantonesePhone.class, app);
		Device.await();
		assertEquals("後", text(R.id.txtChar));
		assertEquals("behind; after", text(R.id.txtEngDesc));
	}

	@Test
	public void japaneseInputIsLookedUpInItsTraditionalForm() throws Exception {
		// The Japanese form 学 is turned into 學 before the lookup, so the page and syllable are
		// those of 學.
		search("学");
		assertEquals("學", text(R.id.txtChar));
		assertEquals("hok6", text(R.id.txtSyllable));
	}

	@Test
	public void eachReadingHasItsPage() throws Exception {
		search("行");
		// The group has eight page buttons; 行 has four readings, so only the first four are
		// visible.
		for (int i = 0; i < 8; i++)
			assertEquals(i < 4 ? View.VISIBLE : View.GONE, ((ViewGroup) app.findViewById(R.id.rgrpPages)).getChildAt(i).getVisibility());
		// radio2's reading is hong4, and every field below follows the selected reading.
		app.findViewById(R.id.radio2).performClick();
		assertEquals("hong4", text(R.id.txtSyllable));
		assertEquals("航, ", text(R.id.txtHomophones));
		assertEquals("銀行, 行業, ", text(R.id.txtExamples));
		assertEquals("行列", text(R.id.txtExplain));
	}

	/**
	 * Reads the data size at byte 40 and the byte rate at byte 28 of a 44-byte WAV header; for
	 * example 4000 bytes at 8000 bytes per second gives 4000 × 1000 / 8000 = 500 ms. The product
	 * is taken as long so it cannot overflow int.
	 */
	static int wavMillis(byte[] wav) {
		ByteBuffer b = ByteBuffer.wrap(wav).order(ByteOrder.LITTLE_ENDIAN);
		return (int) (b.getInt(40) * 1000L / b.getInt(28));
	}

	@Test
	public void soundIsDownloadedOnceAndPlayed() throws Exception {
		List<ShadowMediaPlayer> players = new ArrayList<>();
		// Every MediaPlayer the app creates is recorded, so the test can count how many were made
		// and check the state of each.
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(
				wavMillis(app._ppd.getPhonoData()[app.curIdx].vocalStreams), 0));
		search("行");
		app.findViewById(R.id.ibutSnd).performClick();
		ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
		assertTrue(progress.isShowing());
		Device.await();
		assertFalse(progress.isShowing());
		assertEquals(1, players.size());
		assertEquals(ShadowMediaPlayer.State.STARTED, players.get(0).getState());
		assertEquals(500, players.get(0).getMediaInfo().duration);
		// The first file registered for deletion is the one the sound was written to, and the
		// player must play exactly that path.
		File played = app._deleteOnExit.get(0);
		assertEquals(DataSource.toDataSource(played.getAbsolutePath()), players.get(0).getDataSource());
		app.findViewById(R.id.ibutSnd).performClick();
		// On the second tap the earlier progress dialog stays hidden while a second player starts.
		assertFalse(progress.isShowing());
		assertEquals(2, players.size());
		assertEquals(ShadowMediaPlayer.State.STARTED, players.get(1).getState());
		controller.pause();
		// Pausing the activity deletes the sound file.
		assertFalse(played.exists());
		controller.resume();
		app.findViewById(R.id.radio3).performClick();
		app.findViewById(R.id.ibutSnd).performClick();
		// The reading under radio3 has no sound link, so the button gives the err_no_vocal_url
		// toast instead of downloading anything.
		assertEquals(app.getString(R.string.err_no_vocal_url), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void relatedSoundsOpenTheirListsAndTheirCharacters() throws Exception {
		// Large is chosen first so each list must receive font size 2 and draw its characters at
		// 22.
		Device.menu(app, R.id.FSizeLarge);
		search("中");
		int[] buttons = {R.id.butInitFinal, R.id.butFinalTone, R.id.butInitTone, R.id.butMoreSamePhone};
		// The query parts for zung1 are initial z, final ung and tone 1; the buttons ask for
		// initial and final, final and tone, initial and tone, and all three.
		String[] urls = {"s1=z&s2=ung", "s2=ung&s3=1", "s1=z&s3=1", "s1=z&s2=ung&s3=1"};
		// Each row appears as its syllable, a space, its characters and a space; for example,
		// final ung with tone 1 also matches dung1, which adds the row for 東.
		String[] lists = {"zung1 中、忠、鐘 zung3 中、眾 ", "zung1 中、忠、鐘 dung1 東 ", "zung1 中、忠、鐘 ", "zung1 中、忠、鐘 "};
		PhonoSearch phono = null;
		for (int b = 0; b < 4; b++) {
			app.findViewById(buttons[b]).performClick();
			// Peeking leaves the intent in the queue, so list can still take it with
			// getNextStartedActivity.
			Intent intent = shadowOf(app).peekNextStartedActivity();
			assertTrue(intent.getStringExtra(PhonoSearch._INTENT_PHONO_URL_).endsWith("/Lexis/lexi-can/pho-rel.php?" + urls[b]));
			assertEquals(2, intent.getIntExtra(PhonoSearch._INTENT_FONT_SIZE_, -1));
			assertEquals(1, intent.getIntExtra(PhonoSearch._INTENT_PHONO_SYS_, -1));
			phono = list(app);
			ListView list = phono.getListView();
			StringBuilder shown = new StringBuilder();
			for (int i = 0; i < list.getAdapter().getCount(); i++) {
				// Each row is built fresh, without a view to reuse, so its text and size come from
				// the adapter alone.
				View row = list.getAdapter().getView(i, null, list);
				TextView chars = (TextView) row.findViewById(R.id.txtChars);
				shown.append(((TextView) row.findViewById(R.id.txtPhono)).getText()).append(' ').append(chars.getText()).append(' ');
				assertEquals(22f, chars.getTextSize(), 0.01);
			}
			assertEquals(lists[b], shown.toString());
		}
		// 鐘 is tapped in the first row of the last list opened, and it opens a new CantonesePhone
		// from the list activity.
		tap((TextView) phono.getListView().getAdapter().getView(0, null, phono.getListView()).findViewById(R.id.txtChars), '鐘');
		app = started(CantonesePhone.class, phono);
		Device.await();
		assertEquals("鐘", text(R.id.txtChar));
	}

	@Test
	public void phoneticSystemRepeatsTheSearchInItsNotation() throws Exception {
		search("中");
		// Changing the system repeats the current search, so the syllable comes back in the new
		// notation: zung1 becomes jung1 in system 2.
		Device.menu(app, R.id.psys2);
		Device.await();
		assertEquals("jung1", text(R.id.txtSyllable));
		Device.menu(app, R.id.psys3);
		Device.await();
		// In system 3 the page marks the ng and the tone with images, which reach the view as
		// ImageSpans; the first ten characters cover both.
		ImageSpan[] images = ((Spanned) ((TextView) app.findViewById(R.id.txtSyllable)).getText()).getSpans(0, 10, ImageSpan.class);
		assertEquals(R.drawable.sndc_n_g, shadowOf(images[0].getDrawable()).getCreatedFromResId());
		assertEquals(R.drawable.sndc_1_b, shadowOf(images[1].getDrawable()).getCreatedFromResId());
		app.findViewById(R.id.butInitTone).performClick();
		PhonoSearch phono = list(app);
		View row = phono.getListView().getAdapter().getView(0, null, phono.getListView());
		// The related list is written in the same notation, so its first row also carries two
		// images.
		assertEquals(2, ((Spanned) ((TextView) row.findViewById(R.id.txtPhono)).getText()).getSpans(0, 10, ImageSpan.class).length);
	}

	@Test
	public void autoSearchLooksUpWhatIsTyped() throws Exception {
		// Once auto search is on, setting the text alone leads to a lookup, without pressing the
		// button.
		Device.menu(app, R.id.mnu_autosrch);
		box().setText("忠");
		Device.await();
		assertEquals("忠", text(R.id.txtChar));
	}

	@Test
	public void aRecreateKeepsTheResultThroughTheParcel() throws Exception {
		search("行");
		Bundle state = new Bundle();
		controller.saveInstanceState(state);
		Parcel parcel = Parcel.obtain();
		// The state is written to a Parcel and read back, so the result must survive real
		// Parcelable marshalling, not just an in-memory Bundle.
		state.writeToParcel(parcel, 0);
		parcel.setDataPosition(0);
		Bundle restored = Bundle.CREATOR.createFromParcel(parcel);
		// Without the test's class loader the app's own Parcelable classes could not be
		// unmarshalled from the bundle.
		restored.setClassLoader(getClass().getClassLoader());
		app = Robolectric.buildActivity(CantonesePhone.class, app.getIntent()).setup(restored).get();
		assertEquals("行", text(R.id.txtChar));
		assertEquals("haang4", text(R.id.txtSyllable));
		// 行's first reading, haang4, has no homophones, so the restored text is empty.
		assertEquals("", text(R.id.txtHomophones));
		assertEquals("步行, 行走, ", text(R.id.txtExamples));
		assertTrue(app.findViewById(R.id.butInitFinal).isEnabled());
	}

	@Test
	public void languageIsSavedAndShownAtTheNextStart() throws Exception {
		// Each row gives the menu item's field name, the locale tag saved under pref_locale, the
		// expected input label and the About title.
		String[][] langs = {{"LangTC", "zh-tw", "字：", "關於"}, {"LangJA", "ja", "漢字：", "このアプリについて"}, {"LangENG", "en", "Character:", "About"}};
		for (String[] lang : langs) {
			// The menu id is looked up in R.id by its field name.
			Device.menu(app, R.id.class.getField(lang[0]).getInt(null));
			assertEquals(lang[1], PreferenceManager.getDefaultSharedPreferences(app).getString("pref_locale", ""));
			assertEquals(app.getString(R.string.pref_locale_set), ShadowToast.getTextOfLatestToast());
			// A recreate builds a new instance, which must show the saved language in its label
			// and its menu.
			app = controller.recreate().get();
			assertEquals(lang[2], text(R.id.txtInput));
			assertEquals(lang[3], menu().findItem(R.id.mnu_about).getTitle().toString());
		}
	}
}
