/*
 * Looks up one Cantonese character and shows its readings. search() starts a LoadThread on the
 * first character of the search box. The thread applies the JP table, tests the character against
 * Big5 (falling back to its traditional form), stores the parser's ParsedPhonoData in _ppd and
 * posts a message to handler. On the main thread, handler calls display(-1). The radio group then
 * chooses curIdx, the pronunciation entry that the sound and related-search buttons use. Sound
 * bytes are downloaded on demand by the same thread class, cached on the entry, written to temp
 * files that onPause deletes, and played with MediaPlayer. Phonetic system, font size and
 * auto-search persist through DBHelper, and the UI language persists in shared preferences.
 */
package com.ralrora.android.cantonese;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.RadioGroup.OnCheckedChangeListener;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.ralrora.lexi.CUHKLexiWeb;
import com.ralrora.lexi.ConversionTable;
import com.ralrora.lexi.LexiParser;
import com.ralrora.lexi.ParsedPhonoData;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.nio.charset.CharsetEncoder;
import java.nio.charset.CoderResult;
import java.util.ArrayList;
import java.util.Locale;

public class CantonesePhone extends Activity implements OnClickListener, OnCheckedChangeListener,
OnEditorActionListener, TextWatcher
{
	/**
	 * Dialog ids shared by showDialog, dismissDialog, onCreateDialog and onPrepareDialog.
	 */
	static final int _DLG_ABOUT_ = 0x10; 
	static final int _DLG_PROGRESS_ = 0x20;
	
	/**
	 * Key of a char extra that onResume reads; when it is present, the character is put in the
	 * search box and searched.
	 */
	public static final String _INTENT_SRCH_CHAR_ = "ralrora.cantonese.searchchar";

	/**
	 * Text sizes in sp, indexed by _sys_fontsize; the valid indices 0..3 match the four font-size
	 * menu items, e.g. index 1 gives 18sp.
	 */
	static final int[] _fontsize = { 14, 18, 22, 26 };
		
	// Control
	EditText txtSrch = null;
	RadioGroup rgrpPages = null;	
	/**
	 * Entry of _ppd now shown; display sets it, and playback, the voice download and the
	 * related-search buttons read it.
	 */
	int curIdx = 0;
	
	// Working data
	LexiParser _parser = new CUHKLexiWeb();
	/**
	 * Written by the worker thread on a successful search and read on the main thread once handler
	 * gets the result message; kept across recreation via onSaveInstanceState.
	 */
	ParsedPhonoData _ppd = null;
	boolean prepared = false;
	SoundPool sndpool = new SoundPool(3, AudioManager.STREAM_MUSIC, 0);
	int sndID = -1;
	/**
	 * Image getter passed to Html.fromHtml for the syllable and explanation text.
	 */
	ImgResolver iresolve = null;
	
	/**
	 * Latest worker; onPrepareDialog reads its _task to pick the progress message.
	 */
	LoadThread _loadthread = null;
	/**
	 * Temp mp3 files written by playback; they are deleted and the list cleared in onPause.
	 */
	ArrayList<File> _deleteOnExit = new ArrayList<File>(); 
	
	/**
	 * Stays null if the sc2tc resource fails to load in onCreate.
	 */
	SimpToTradChineseTable s2tTable = null;
	/**
	 * When null, _parser keeps the instance built without a table, and the search task skips the
	 * JP step.
	 */
	ConversionTable jtable = null;
		
	// System Preference
	int _sys_phonesys = 1;
	/**
	 * Index into _fontsize, so it must stay within 0..3.
	 */
	int _sys_fontsize = 1;
	/**
	 * When true, afterTextChanged starts a search on each committed edit that leaves text.
	 */
	boolean _sys_auto_srch = false;	
	
	/** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        
        // Setting System Language
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);        
        Configuration config = getBaseContext().getResources().getConfiguration();
        String lang = settings.getString(getString(R.string.pref_locale), "");
        // The override applies only when a language is saved and differs from the current one. For
        // "zh-tw", substring(0, 2) gives "zh" and substring(3) gives "tw", skipping the hyphen.
        // "ja" gives new Locale("ja"). getLanguage() returns "zh", which never equals "zh-tw", so
        // that value is reapplied on every onCreate.
        if (! "".equals(lang) && !config.locale.getLanguage().equals(lang))
        {
        	// A saved "zh-tw" names a language and a country.
        	Locale locale = lang.length() > 2 ? new Locale(lang.substring(0, 2), lang.substring(3)) : new Locale(lang);
        	Locale.setDefault(locale);
        	config.locale = locale;
        	getBaseContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());        	
        }
        
        // Inflated after the configuration update so the layout picks up strings for the chosen
        // locale.
        setContentView(R.layout.main);
        
        // Volume keys then adjust the music stream that MediaPlayer plays on.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        
        // All buttons route to onClick, which dispatches on the view id.
        findViewById(R.id.butSrch).setOnClickListener(this);
        findViewById(R.id.butInitFinal).setOnClickListener(this);
        findViewById(R.id.butFinalTone).setOnClickListener(this);
        findViewById(R.id.butInitTone).setOnClickListener(this);
        findViewById(R.id.butMoreSamePhone).setOnClickListener(this);
        
        // Open JP table
        try
        {
        	// The parser is rebuilt with the table only if the table loads; otherwise the field
        	// initializer's parser remains.
        	jtable = new ConversionTable(getResources().openRawResource(R.raw.jp2b5));
        	_parser = new CUHKLexiWeb(jtable);
        }
        catch (Exception ex)
        {
        	alert("Failed to open the JP -> Big5 table");
        	Log.e("CantonesePhonic", "Failed on open the JP2BIG5 table", ex);
        }
        
        // open S->T table
        try
        {
        	s2tTable = new SimpToTradChineseTable(getResources().openRawResource(R.raw.sc2tc));        	
        }
        catch (Exception ex)
        {
        	alert("Failed to open Simplified -> Traditional Chinese table");
        	Log.e("CantonesePhonic", "Failed to open S -> T Table", ex);        	
        }
        
        txtSrch = (EditText)findViewById(R.id.txtSrch);
        txtSrch.setOnEditorActionListener(this);
        // A tap on the search field clears it (see onClick).
        txtSrch.setOnClickListener(this);
        txtSrch.addTextChangedListener(this);

        rgrpPages = (RadioGroup) findViewById(R.id.rgrpPages);
        rgrpPages.setOnCheckedChangeListener(this);
        
        findViewById(R.id.ibutSnd).setOnClickListener(this);
        
        iresolve = new ImgResolver(this);
        
        // Load system preferences
        DBHelper dbhelper = new DBHelper(this);
        // The same keys are written in onOptionsItemSelected.
        _sys_phonesys = dbhelper.getIntSysProp(DBHelper._PROP_PHONESYSTEM_, _sys_phonesys);
        // The phonetic system must reach the parser before any search so results use it.
        _parser.setPhonoSystem(_sys_phonesys);
        
        _sys_fontsize = dbhelper.getIntSysProp(DBHelper._PROP_FONTSIZE_, _sys_fontsize);
        _sys_auto_srch = dbhelper.getBooleanSysProp(DBHelper._PROP_AUTO_SRCH_);
        
        dbhelper.close();
        
        // Uses _fontsize[_sys_fontsize], so the stored value must be 0..3.
        resetFontSize();
        
        // Restore data
        if (savedInstanceState != null)
        	_ppd = savedInstanceState.getParcelable("com.ralrora.android.cantonese.ppd");
        
        // A restored result is redrawn without a new lookup; display(-1) also resets curIdx to
        // entry 0.
        if (_ppd != null)
        	display(-1);
        
        ((TextView)findViewById(R.id.txtTradConvert)).setMovementMethod(LinkMovementMethod.getInstance());
    }
    
    protected void onResume()
    {
    	super.onResume();
    	
    	Intent intent = getIntent();
    	if (intent != null)
    	{
    		// A space serves as the "no extra" value, so a space character cannot be requested
    		// this way.
    		char c = intent.getCharExtra(_INTENT_SRCH_CHAR_, ' ');
    		if (c != ' ')
    		{
    			// Removing the extra stops later resumes of the same intent from repeating the
    			// search.
    			intent.removeExtra(_INTENT_SRCH_CHAR_);
    			txtSrch.setText(String.valueOf(c));
    			search();
    		}
    	}
    }
    
    @Override
    protected void onSaveInstanceState(Bundle outState) {
    	if (_ppd != null)
    		outState.putParcelable("com.ralrora.android.cantonese.ppd", _ppd);
    	
    	super.onSaveInstanceState(outState);
    }

	@Override
	public void onClick(View v)
	{ 
		switch (v.getId())
		{
		case R.id.butCloseAbt:
			// The about dialog's close button is wired to this listener in onCreateDialog.
			this.dismissDialog(_DLG_ABOUT_);
			break;
			
		case R.id.txtSrch:	// Clear the old searching data
			txtSrch.setText("");
			break;
		
		case R.id.butSrch:
			search();
			break;
			
		case R.id.ibutSnd:
			// Playback needs a result; its errors, such as temp-file or MediaPlayer prepare
			// failures, surface as a toast.
			if (_ppd != null)
			{
				try
				{
					playback();
				}
				catch (Exception ex)
				{
					alert("Exception : " + ex.toString());
				}
			}
			break;
			
		default:
			// The remaining buttons all need a result. Each opens PhonoSearch with the current
			// entry's related-list URL, the font size, the phonetic system and a string id for the
			// heading.
			if (_ppd == null) 
				return;

			Intent intent = new Intent(this, PhonoSearch.class);
			intent.putExtra(PhonoSearch._INTENT_FONT_SIZE_, _sys_fontsize);
			intent.putExtra(PhonoSearch._INTENT_PHONO_SYS_, _sys_phonesys);
			
			switch (v.getId())
			{
			case R.id.butInitFinal:
				// display enables each of these buttons only when its URL is non-null.
				intent.putExtra(PhonoSearch._INTENT_PHONO_URL_, _ppd.getPhonoData()[curIdx].sameInitFinal);
				intent.putExtra(PhonoSearch._INTENT_SRCH_TYPE_, R.string.txt_same_init_final);
				break;

			case R.id.butFinalTone:
				intent.putExtra(PhonoSearch._INTENT_PHONO_URL_, _ppd.getPhonoData()[curIdx].sameFinalTone);
				intent.putExtra(PhonoSearch._INTENT_SRCH_TYPE_, R.string.txt_same_final_tone);
				break;

			case R.id.butInitTone:
				intent.putExtra(PhonoSearch._INTENT_PHONO_URL_, _ppd.getPhonoData()[curIdx].sameInitTone);
				intent.putExtra(PhonoSearch._INTENT_SRCH_TYPE_, R.string.txt_same_init_tone);
				break;

			case R.id.butMoreSamePhone:
				intent.putExtra(PhonoSearch._INTENT_PHONO_URL_, _ppd.getPhonoData()[curIdx].samePhono);
				intent.putExtra(PhonoSearch._INTENT_SRCH_TYPE_, R.string.txtHomoPhones);
				break;
			}
			
			// start activity to display
			startActivity(intent);
		}
	}

	/**
	 * Builds a toggle labelled with its index, e.g. idx 3 gives "3", at least 30 pixels wide.
	 */
	protected ToggleButton createToggleButton(int idx)
	{
		ToggleButton result = new ToggleButton(this);
		result.setText(Integer.toString(idx));
		result.setMinWidth(30);
		result.setGravity(Gravity.CENTER_HORIZONTAL);
		return result;	
	}
	
	/**
	 * Works in two passes. With no cached bytes, it starts a LoadThread that downloads them,
	 * stores them on the entry and calls playback again. That second call takes the else branch
	 * and plays from a temp file.
	 */
	protected void playback() throws IOException	
	{
  		// No sound URL for this entry: a toast and nothing else.
  		if (_ppd.getPhonoData()[curIdx].vocalURL == null)
  		{
  			alert(R.string.err_no_vocal_url);
  			return;
  		}
  		
		if (_ppd.getPhonoData()[curIdx].vocalStreams == null)
		{
			_loadthread = new LoadThread(this, handler);
			_loadthread._task = LoadThread._TASK_LOADVOICE;
			_loadthread._target = _ppd.getPhonoData()[curIdx].vocalURL;
			showDialog(_DLG_PROGRESS_);
			_loadthread.start();
		}
		else
		{
			// process the vocal streams.
			
			File f = File.createTempFile("tmp", "mp3");
			FileOutputStream out = new FileOutputStream(f);
			out.write(_ppd.getPhonoData()[curIdx].vocalStreams);
			out.flush();
			out.close();
			// The file is kept until onPause rather than deleted here, because MediaPlayer reads
			// it by path while playing.
			_deleteOnExit.add(f);
			
			// Final so the completion listener can stop and release this same player.
			final MediaPlayer mediaPlayer = new MediaPlayer();
			mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
			mediaPlayer.setDataSource(f.getAbsolutePath());			
			mediaPlayer.prepare();
			mediaPlayer.start();
			
			
			mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				
				public void onCompletion(MediaPlayer mp) {
					mediaPlayer.stop();
					mediaPlayer.release();
				}
			});
			
			
		}
	}

	/**
	 * One instance per task. The caller sets _task and _target before start(). Results are written
	 * straight into the parent's fields, and outcomes are reported through the handler.
	 */
	static class LoadThread extends Thread
	{
		public static final int _TASK_SEARCH = 1;
		public static final int _TASK_LOADVOICE = 2;
		
		public int _task = 0;
		public String _target = null;
		
		CantonesePhone _parent = null;
		Handler _handler = null;
		/**
		 * Used only to test whether the search character encodes in Big5.
		 */
		CharsetEncoder big5encoder = Charset.forName("Big5").newEncoder();

		public LoadThread(CantonesePhone parent, Handler handler)
		{
			_parent = parent;
			_handler = handler;
		}
		
		/**
		 * The bundle carries "err" but no "task" key, so handler reads task -1 and shows the text.
		 */
		public void alert(String strMsg)
		{
   			Message msg = _handler.obtainMessage();
   			Bundle b = new Bundle();
			b.putString("err", strMsg);
			msg.setData(b);
			
			_handler.sendMessage(msg);
		}
		
		/**
		 * The exception travels as a Serializable under "exception" and is shown by the handler's
		 * error branch.
		 */
		public void alert(Exception ex)
		{
   			Message msg = _handler.obtainMessage();
   			Bundle b = new Bundle();
			b.putSerializable("exception", ex);
			msg.setData(b);
			
			_handler.sendMessage(msg);
		}
		
		public void run()
		{
			// The thread ends after its task: it has no looper, so a MediaPlayer that it creates
			// sends its completion to the main looper.
			
			// convert the text into searching target
			if (_target != null)
			switch (_task)
			{
			case _TASK_SEARCH:
				// Step 0: Take the first character of the searching string
				if (_target == null || _target.length() < 1)
				{
					// An empty search box ends here with an error toast.
					alert(_parent.getString(R.string.err_incorrect_character));
					break;
				}					
				
				try
				{
					// Only the first UTF-16 unit is searched; "ab" searches "a".
					String targetToSearch = _target.substring(0, 1);					
					
					// Step 1: Convert JP2BIG5 here if needed
					if (_parent.jtable != null)
					{
							// A character the JP table maps is replaced by its mapping before the
							// Big5 test.
							String jconv = _parent.jtable.getConversion(targetToSearch);
							if (jconv != null)
								targetToSearch = jconv;
					}
					
					// Step 2: Handles the simplified chinese
					char[] convertTrad = _parent.s2tTable.getTradChinese(targetToSearch.charAt(0));
					
					// Step 3: Check the string with BIG5 encoder
					CharBuffer inBuf = CharBuffer.wrap(targetToSearch);
					// Two bytes hold one Big5 character. A character Big5 cannot map makes cr an
					// error, and an encode that wrote nothing leaves test[0] zero.
					ByteBuffer outbuf = ByteBuffer.allocate(2);
					CoderResult cr = big5encoder.encode(inBuf, outbuf, true);
					byte[] test = outbuf.array();
					
					// A failed Big5 test falls back to the first traditional alternative. A
					// character with neither a Big5 code nor an S→T entry is rejected.
					if (cr.isError() ||	test == null || test.length < 2 || test[0] == 0)
					{
						if (convertTrad != null && convertTrad.length > 0)
						{
							_parent._ppd = _parent._parser.getPhonoData(convertTrad[0]);
						}
						else
						{
							alert(_parent.getString(R.string.err_incorrect_character));
							break;
						}
					}
					else
						_parent._ppd = _parent._parser.getPhonoData(targetToSearch.charAt(0));					
					
					// A null parser result is an error; a valid one clears prepared and sends the
					// success message.
					if (_parent._ppd == null)
					{
						alert(_parent.getString(R.string.err_incorrect_character));
						break;
					}
					else
						_parent.prepared = false;
					
					// preparing the message
	    			Message msg = _handler.obtainMessage();
	    			Bundle b = new Bundle();
	    			// The message carries only the task id; handler reads the result from
	    			// _parent._ppd.
	    			b.putInt("task", _TASK_SEARCH);
	    			
	    			msg.setData(b);
	    			_handler.sendMessage(msg);					
					
				}
				catch (Exception ex)
				{
					// Any failure, including a null s2tTable or a parser exception, is forwarded
					// to the handler.
					alert(ex);
					break;
				}
				break;
				
			case _TASK_LOADVOICE:
				try
				{
					// If the sound URL has a query, the part after "?" names the file, e.g.
					// "…?abc" becomes baseURL + "Lexis/lexi-mf/sound/abc.Mp3". The whole string is
					// parsed first, so a malformed URL fails before the rewrite.
					int qidx = _target.indexOf("?");
					URL url = new URL(_target);
					if (qidx >= 0)
						url = new URL(CUHKLexiWeb.baseURL + "Lexis/lexi-mf/sound/" + _target.substring(qidx+1) + ".Mp3");
					
					InputStream is = url.openStream();
					ByteArrayOutputStream bout = new ByteArrayOutputStream();
					// Reads in 255-byte chunks until read returns -1; finally closes the stream
					// even when a read throws.
					byte[] buff = new byte[0xff];
					int rcnt = 0; 
					try
					{
						while ((rcnt = is.read(buff)) >= 0)
							bout.write(buff, 0, rcnt);
					}
					finally
					{
						is.close();
					}

					bout.flush();
					bout.close();

					// The bytes go to the entry at curIdx as read when the download ends, then
					// playback runs again to play the cache.
					_parent._ppd.getPhonoData()[_parent.curIdx].vocalStreams = bout.toByteArray();					
					_parent.playback();
					
				}
				catch (Exception ex)
				{
					alert(ex);
					break;
				}

				break;
			}
			
			
			// Reached on every path, because the break statements inside the catch blocks leave
			// only the switch.
			_parent.dismissDialog(_DLG_PROGRESS_);
		}
	}
	
	protected void search()
	{
		// create loading thread for downloading / parsing
		_loadthread = new LoadThread(this, handler);
		// The whole text is passed; the thread searches only its first character.
		_loadthread._target = txtSrch.getText().toString();
		_loadthread._task = LoadThread._TASK_SEARCH;
		// _task is set before showDialog because onPrepareDialog reads it to choose the message.
		showDialog(_DLG_PROGRESS_);
		_loadthread.start();
		
		// disimss the currently virtual keyboard
		InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
		// Hides the soft keyboard so the result is visible.
		imm.hideSoftInputFromWindow(findViewById(R.id.butSrch).getWindowToken(), 0);
	}
	
	// Fire when the preparation thread / search complete
	final Handler handler = new Handler() 
	{
		public void handleMessage(Message msg) 
		{
    		String strMsg;
    		Exception ex;
    		
    		// Worker errors carry no "task" key, so they read as -1 and show either the message or
    		// the exception. The search task signals that a new result is ready.
    		int task = msg.getData().getInt("task", -1);
    		// An absent key yields -1.
    		switch (task)
    		{
    		case -1:	// error
	    		strMsg = msg.getData().getString("err");
	    		if (strMsg != null)
	    			alert(strMsg);
	    		try
	    		{
		    		// A payload that is not an Exception throws on the cast and is only logged.
		    		ex = (Exception) msg.getData().getSerializable("exception");
		    		if (ex != null)
		    			alert(ex);
	    		}
	    		catch (Exception e)
	    		{
	    			Log.e("Cantonese", "Error on alert: ", e);
	    		}    			
	    		break;
	    		
	    	case LoadThread._TASK_SEARCH:	    // possible changed data
	    		// Redraws everything from the new result and selects the first page; checking
	    		// radio0 triggers onCheckedChanged, which shows entry 0 again if the selection
	    		// changed.
	    		display(-1);
	    		rgrpPages.check(R.id.radio0);
	    		break;
	    	}
		};
    		
    };
    
    // Action when the RadioButton is selected
	public void onCheckedChanged(RadioGroup rgrp, int id)
	{
		// Maps radio ids to entry indices 0..7; ids outside radio1..radio7 give 0. display ignores
		// an index past the entry count.
		if (rgrp.getId() == R.id.rgrpPages && _ppd != null)
		{
			int idx = 0;
			switch (id)
			{
			case R.id.radio1:
				idx = 1;
				break;
			case R.id.radio2:
				idx = 2;
				break;				
			case R.id.radio3:
				idx = 3;
				break;				
			case R.id.radio4:
				idx = 4;
				break;				
			case R.id.radio5:
				idx = 5;
				break;				
			case R.id.radio6:
				idx = 6;
				break;				
			case R.id.radio7:
				idx = 7;
				break;				

			default:
				idx = 0; break;
			}
			
			display(idx);
		}
	}

	
	/**
	 * A negative idx redraws the header fields, the traditional-form panel and the page selector,
	 * then shows entry 0; otherwise only the entry at idx is redrawn.
	 */
	protected void display(int idx)
	{
		if (idx < 0)
		{
			// Display generic information
			((TextView)findViewById(R.id.txtRadical)).setText(Character.toString(_ppd.getRadical()));
			((TextView)findViewById(R.id.txtChar)).setText(Character.toString(_ppd.getBig5Char()));
			((TextView)findViewById(R.id.txtStrokes)).setText(_ppd.getStrokes());
			((TextView)findViewById(R.id.txtB5Code)).setText(_ppd.getBig5Code());
			((TextView)findViewById(R.id.txtCjCode)).setText(_ppd.getCjCode());
			((TextView)findViewById(R.id.txtMandarine)).setText(_ppd.getPutongHua());
			((TextView)findViewById(R.id.txtEngDesc)).setText(_ppd.getEngDesc());
			
			// Simplified Chinese -> Traditional Chinese by Local Database
			char origchar = (txtSrch.getText().length() > 0 ? txtSrch.getText().charAt(0) : ' ');
			// Alternatives for the typed character, not the result; an empty box looks up a space.
			char[] trad = s2tTable.getTradChinese(origchar);
			int tlen = 0;
			if (trad != null)
			{
				TextView tradChoice = ((TextView)findViewById(R.id.txtTradConvert));
				tlen = trad.length;
				int tidx = 0;
				// An alternative equal to the typed or result character is not counted. E.g. trad
				// = [X, Y] with X typed gives tlen 1, so the panel shows.
				if (trad[0] == origchar || trad[0] == _ppd.getUtfChar())
				{
					tidx = 1;					
					tlen -= 1;
				}
				
				for (; tidx < trad.length; tidx++)
				{
					SpannableStringBuilder ssb = new SpannableStringBuilder();
					// The text lists every character of trad, separated by "、", each wrapped in a
					// CharSpan over just that character; the view got LinkMovementMethod in
					// onCreate.
					for (char c : trad)
					{
						if (ssb.length() > 0)
							ssb.append("、");
						ssb.append(c);
						CharSpan cs = new CharSpan(c, this);
						ssb.setSpan(cs, ssb.length() - 1, ssb.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
					}
					tradChoice.setText(ssb);
				}
			}
			// Hidden when trad is null or only the excluded first alternative exists.
			findViewById(R.id.llTradConvert).setVisibility(tlen > 0 ? View.VISIBLE : View.GONE);
			
			// Prepare the RadioButton
			rgrpPages.setVisibility(_ppd.getPhonoData().length == 1 ? View.GONE : View.VISIBLE);
			// Assumes the group has at least eight children; e.g. three entries show buttons 0..2
			// and hide the rest.
			for (int i=0; i < 8; i++)
				rgrpPages.getChildAt(i).setVisibility(_ppd.getPhonoData().length > i ? View.VISIBLE : View.GONE);

			idx = 0;
		}
		
		// An out-of-range index leaves the current content and curIdx unchanged.
		if (idx >= _ppd.getPhonoData().length)
			return;
		
		if (curIdx != idx)
			prepared = false;
		curIdx = idx;
		

		// Display the phono
		((TextView)findViewById(R.id.txtSyllable)).setText(
				Html.fromHtml(_ppd.getPhonoData()[idx].syllable, iresolve, null) );
		
		// Display possible homophones
		TextView target = (TextView)findViewById(R.id.txtHomophones);
		target.setText("");
		// The separator follows every character, last one included, since the text is never empty
		// after an append; "a" and "b" give "a, b, ".
		for (char s : _ppd.getPhonoData()[idx].homoPhones)
		{
			target.append(Character.toString(s));
			if (target.getText().length() > 0)
				target.append(", ");
		}		

		// Display Examples
		target = (TextView)findViewById(R.id.txtExamples);
		target.setText("");
		for (String s: _ppd.getPhonoData()[idx].examples)
		{
			target.append(s);
			if (target.getText().length() > 0)
				target.append(", ");
		}		
		
		// Explaination
		target = (TextView)findViewById(R.id.txtExplain);
		if (_ppd.getPhonoData()[idx].explaination != null && _ppd.getPhonoData()[idx].explaination.length() > 0)
			target.setText(Html.fromHtml(_ppd.getPhonoData()[idx].explaination, iresolve, null));
		else
			target.setText("");
		
		// Set the buttons
		findViewById(R.id.butInitFinal).setEnabled(_ppd.getPhonoData()[idx].sameInitFinal != null);
		findViewById(R.id.butFinalTone).setEnabled(_ppd.getPhonoData()[idx].sameFinalTone != null);
		findViewById(R.id.butInitTone).setEnabled(_ppd.getPhonoData()[idx].sameInitTone != null);
		findViewById(R.id.butMoreSamePhone).setEnabled(_ppd.getPhonoData()[idx].samePhono != null);
	}
	
	protected void alert(int sid)
	{
		alert(getString(sid));		
	}
	
	/**
	 * A single Toast is reused, so a new message replaces the text of the one on screen instead of
	 * queueing.
	 */
	Toast alert = null;
	protected void alert(String s)
	{
		if (alert == null)
			alert = Toast.makeText(this, s, Toast.LENGTH_SHORT);
		else
			alert.setText(s);
		
		alert.show();
	}
	
	/**
	 * Shows only the message text and logs the full stack trace.
	 */
	protected void alert(Throwable t)
	{
		alert("Err: " + t.getMessage());
		Log.e("CantonesePhone", "Err on srch", t);
	}

	public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
	{
		boolean result = false;
		
		// Key events for delete or back are ignored; a null event means the action came from the
		// IME.
		if (v == txtSrch && 
				(event == null || 
						(event.getKeyCode() != KeyEvent.KEYCODE_DEL && event.getKeyCode() != KeyEvent.KEYCODE_BACK)
				) )
		{
			// Returning true consumes the IME search action or the Enter key.
			if (actionId == EditorInfo.IME_ACTION_SEARCH || 
					(event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER))
			{
				search();
				result = true;
			}
		}
		
		return result;
	}

	public void afterTextChanged(Editable s)
	{
		// Skip while the input method is still composing
		Object[] sps = s.getSpans(0, s.length(), Object.class);
		if (sps != null)
		for (int i=sps.length-1; i >= 0; i--)
		{
			Object o = sps[i];
			if ((s.getSpanFlags(o) & Spanned.SPAN_COMPOSING) != 0)
				return;
		}
		
		// An empty box never searches, so a tap that clears the field does not start one.
		if (_sys_auto_srch && s.length() > 0)
			search();
		
	}

	public void beforeTextChanged(CharSequence s, int start, int count, int after)
	{
		
	}

	public void onTextChanged(CharSequence s, int start, int before, int count)
	{
		
	}
	
	protected void resetFontSize()
	{
    	// Reset the font
    	int[] elements = new int[]{
    			R.id.txtCjCode ,
    			R.id.txtStrokes ,
    			R.id.txtRadical ,
    			R.id.txtEngDesc ,
    			R.id.txtB5Code ,
    			R.id.txtMandarine ,
    			R.id.txtSyllable ,
    			R.id.txtHomophones ,
    			R.id.txtExamples ,
    			R.id.txtExplain ,
    			R.id.textView1, R.id.textView2, R.id.textView3, R.id.textView4,
    			R.id.textView5, R.id.textView6, R.id.textView7, 
    			R.id.textView12 ,
    			R.id.textView14,
    			R.id.txtInput    			
    	};
    	for (int i : elements)
    	{
    		View v = findViewById(i);
    		// Ids absent from the layout, or not TextViews, are skipped.
    		if (v != null && v instanceof TextView)
    			((TextView)v).setTextSize(TypedValue.COMPLEX_UNIT_SP, _fontsize[_sys_fontsize]);
    	}
	    	
	}	
	

	@Override	
	public boolean onCreateOptionsMenu(Menu menu) 
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.context_menu, menu);
		
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// Items are told apart by group first, then by item id inside the group.
		switch (item.getGroupId())
		{
		case R.id.grpPSys:
			// Identifying the specific item
			int psys = 1;
			switch (item.getItemId())
			{
			case R.id.psys2: psys = 2; break;
			case R.id.psys3: psys = 3; break;
			case R.id.psys4: psys = 4; break;
			case R.id.psys5: psys = 5; break;
			case R.id.psys6: psys = 6; break;
			case R.id.psys7: psys = 7; break;				
			default:	psys = 1;
			}

			// Only a change is persisted; the current text is then searched again so the result
			// uses the new system.
			if (_sys_phonesys != psys)
			{
				_sys_phonesys = psys;
				_parser.setPhonoSystem(_sys_phonesys);
				DBHelper dbhelper = new DBHelper(this);
				dbhelper.setSysProp(DBHelper._PROP_PHONESYSTEM_, Integer.toString(_sys_phonesys));
				dbhelper.close();
				
				// preforming searching again
				search();
			}
			break;
			
		case R.id.grpFSize:
			// An unmatched item in this group selects index 0.
			int sys_fontsize = 0;
			switch (item.getItemId())
			{
			case R.id.FSizeSmall: sys_fontsize = 0; break;
			case R.id.FSizeNormal: sys_fontsize = 1; break;
			case R.id.FSizeLarge: sys_fontsize = 2; break;
			case R.id.FSizeExtraLarge: sys_fontsize = 3; break;
			}
			
			if (_sys_fontsize != sys_fontsize)
			{
				_sys_fontsize = sys_fontsize;
				DBHelper dbhelper = new DBHelper(this);
				dbhelper.setSysProp(DBHelper._PROP_FONTSIZE_, Integer.toString(_sys_fontsize));
				dbhelper.close();
				resetFontSize();
			}
			break;
		case R.id.grpLang:
			String strlocale = null;
			switch (item.getItemId())
			{
			case R.id.LangTC: strlocale = "zh-tw"; break;
			case R.id.LangJA: strlocale = "ja" ; break;
			// Any item other than TC or JA stores "en".
			default: strlocale = "en" ; break;
			}
			
			SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
			String prev = settings.getString(getString(R.string.pref_locale), "");
			// The locale is only saved here; onCreate applies it the next time the activity is
			// created.
			if (prev.compareTo(strlocale) != 0)
			{
				SharedPreferences.Editor prefEditor = settings.edit();
				prefEditor.putString(getString(R.string.pref_locale), strlocale);
				prefEditor.commit();
				
				Toast.makeText(this, getString(R.string.pref_locale_set), Toast.LENGTH_LONG).show();
			}			
			break;			
			
		default:
			if (item.getItemId() == R.id.mnu_autosrch)
			{
				// The icon flips immediately; the value is stored as "true" or "false".
				_sys_auto_srch = !_sys_auto_srch;
				item.setIcon(_sys_auto_srch ? android.R.drawable.button_onoff_indicator_on : android.R.drawable.button_onoff_indicator_off);
				DBHelper dbhelper = new DBHelper(this);
				dbhelper.setSysProp(DBHelper._PROP_AUTO_SRCH_, Boolean.toString(_sys_auto_srch));
				dbhelper.close();
			}
			else if (item.getItemId() == R.id.mnu_about)
				showDialog(_DLG_ABOUT_);
		}
		
		return true; 
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// Relies on menu order: item 0 holds the phonetic submenu, item 1 the font-size submenu
		// and item 2 the auto-search toggle.
		super.onPrepareOptionsMenu(menu);
		
		// Tick the fontsize
		SubMenu sm = menu.getItem(1).getSubMenu();
		for (int i = 0; i < sm.size(); i++)
			sm.getItem(i).setChecked(false);
		// The font-size submenu's item positions must match _fontsize indices.
		sm.getItem(_sys_fontsize).setChecked(true);
		
		// Tick the phono setting
		sm = menu.getItem(0).getSubMenu();
		int target = 0;
		switch (_sys_phonesys)
		{
		case 2: target = R.id.psys2; break;
		case 3: target = R.id.psys3; break;
		case 4: target = R.id.psys4; break;
		case 5: target = R.id.psys5; break;
		case 6: target = R.id.psys6; break;
		case 7: target = R.id.psys7; break;
		default: target = R.id.psys1; break;
		}
		
		// Only the item whose id matches the current system stays checked; unknown systems tick
		// psys1.
		for (int i = 0; i < sm.size(); i++)
			sm.getItem(i).setChecked(sm.getItem(i).getItemId() == target);
				
		// Finally, check the auto-search option
		menu.getItem(2).setChecked(_sys_auto_srch);
		menu.getItem(2).setIcon(_sys_auto_srch ? android.R.drawable.button_onoff_indicator_on : android.R.drawable.button_onoff_indicator_off);
		
		return true;
	}

	@Override
	protected Dialog onCreateDialog(int id)
	{
		// The framework keeps each created dialog per id, and onPrepareDialog updates it before
		// each show.
		Dialog result = null;

		switch (id)
		{
		case _DLG_ABOUT_:	// About dialog.
			result = new Dialog(this);
			result.setContentView(R.layout.about);
			try
			{
				PackageInfo packinfo = getPackageManager().getPackageInfo(getPackageName(), 0);
				((TextView)result.findViewById(R.id.txtVersion)).setText(packinfo.versionName);
				result.findViewById(R.id.butCloseAbt).setOnClickListener(this);
			}			
			catch (Exception ex)
			{
				// Ignore package lookup errors
			}
			
			break;
			
		case _DLG_PROGRESS_:
			// A single progress dialog serves both tasks; its message is set in onPrepareDialog.
			result = new ProgressDialog(this);
			break;
			
		default:
			result = super.onCreateDialog(id);
		}

		return result;
	}
	
	
	@Override
	protected void onPause()
	{
		// Deletes every temp mp3 written since the last pause, so sound files do not outlive the
		// visible session.
		if (_deleteOnExit.size() > 0)
		{
			for (File f : _deleteOnExit)
				f.delete();
			_deleteOnExit.clear();
		}
		
		prepared = false;
		
		super.onPause();
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		if (dialog == null)
			return;
		
		switch (id)
		{
		case _DLG_PROGRESS_:
			// Without a worker, the dialog is shown with no message update and the superclass is
			// not called.
			if (_loadthread == null)
				return;

			ProgressDialog pd = (ProgressDialog)dialog;
			switch (_loadthread._task)
			{
			case LoadThread._TASK_SEARCH:
				pd.setMessage(getString(R.string.txt_prg_search));
				break;
				
			case LoadThread._TASK_LOADVOICE:
				pd.setMessage(getString(R.string.txt_prg_download));
				break;
			}
			
			break;
		}
		
		super.onPrepareDialog(id, dialog);
	}
	
}
