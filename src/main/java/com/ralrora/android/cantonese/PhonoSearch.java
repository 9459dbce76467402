/*
 * Shows a phonetic search result as a list. The page at the URL from the intent is downloaded with
 * a cookie carrying the phonetic system, decoded as Big5 and cleaned with HtmlCleaner. Each table
 * row with three cells becomes an item: the first cell is rendered as HTML with images from
 * ImgResolver, and the character links in the third cell become tappable characters joined by "、",
 * each opening CantonesePhone. Font size and phonetic system are static, shared with the row
 * binder and the request.
 */
package com.ralrora.android.cantonese;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.ralrora.lexi.CUHKLexiWeb;

import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.htmlcleaner.HtmlCleaner;
import org.htmlcleaner.TagNode;

public class PhonoSearch extends ListActivity {
    public static String _INTENT_SRCH_TYPE_ = "ralrora.cantonese.PhonoSearchType";
    public static String _INTENT_PHONO_URL_ = "ralrora.cantonese.PhonoSearchURL";
	public static String _INTENT_FONT_SIZE_ = "ralrora.cantonese.FontSize";
	public static String _INTENT_PHONO_SYS_ = "ralrora.cantonese.PhonoSys";
	
    //Integer indicates the fontsize to be used
    static int _sysfontsize = 1;
	/**
	 * Both statics are shared by every instance; whichever intent or saved state last set them
	 * wins.
	 */
	static int _sysphonosys = 1;
	
	int srchType = -1;
	String phonoUrl = null;
	SimpleAdapter simpleAdapter = null;
	ImgResolver iresolve = null;
	
	String adpFrom[] = {"phono", "chars"};
	int adpTo[] = {R.id.txtPhono, R.id.txtChars};
	final SimpleAdapter.ViewBinder similarityBinder = new SimpleAdapter.ViewBinder() {
        @Override
        public boolean setViewValue(View view, Object data, 
        		String textRepresentation) { 
        	// Only the character column gets LinkMovementMethod, which is what lets its CharSpans
        	// receive taps.
        	if (view.getId() == R.id.txtChars) {
        		((TextView)view).setMovementMethod(LinkMovementMethod.getInstance());
        	}
			TextView target = (TextView)view;
			target.setText((Spanned) data);
			// _sysfontsize indexes CantonesePhone._fontsize, so it must lie within that array.
			// Returning true tells SimpleAdapter the view is already bound.
			target.setTextSize(TypedValue.COMPLEX_UNIT_SP, CantonesePhone._fontsize[_sysfontsize]);
         
            return true;
        } 
    };
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		iresolve = new ImgResolver(this);
        // onStart reads the same keys from the intent afterwards, so these restored values survive
        // only when there is no intent.
        if (savedInstanceState != null) {
            srchType = savedInstanceState.getInt(_INTENT_SRCH_TYPE_, -1);
            phonoUrl = savedInstanceState.getString(_INTENT_PHONO_URL_);
            _sysfontsize = savedInstanceState.getInt(_INTENT_FONT_SIZE_, 1);
            _sysphonosys = savedInstanceState.getInt(_INTENT_PHONO_SYS_, 1);		
        }
	    // The list takes focus only when none of its child views wants it.
	    getListView().setDescendantFocusability(ListView.FOCUS_AFTER_DESCENDANTS);
	}
	
  	@Override  
  	protected void onStart() {
  		//Retrieve parameters from intent bundle
  		Intent intent = getIntent();
  		if (intent != null) {  
            srchType = intent.getIntExtra(_INTENT_SRCH_TYPE_, -1);
            phonoUrl = intent.getStringExtra(_INTENT_PHONO_URL_);
            _sysfontsize = intent.getIntExtra(_INTENT_FONT_SIZE_, 1);
            _sysphonosys = intent.getIntExtra(_INTENT_PHONO_SYS_, 1);		
            // getListAdapter is overridden to download and parse the page, so each time onStart
            // runs it is called on a worker thread, and its adapter is set on the UI thread.
            new Thread() {
                public void run() {
                    final ListAdapter adapter = getListAdapter();
                    runOnUiThread(new Runnable() {
                        public void run() {
                            setListAdapter(adapter);
                        }
                    });
                }
            }.start();
  		}
		super.onStart();
	}
	
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putInt(_INTENT_SRCH_TYPE_, srchType);
        outState.putString(_INTENT_PHONO_URL_, phonoUrl);
        outState.putInt(_INTENT_FONT_SIZE_, _sysfontsize);
        outState.putInt(_INTENT_PHONO_SYS_, _sysphonosys);
        super.onSaveInstanceState(outState);
    }    
    
	@Override
	public ListAdapter getListAdapter() {
		ListAdapter adapter = null;
		try {
			// Without a search type of zero or more and a URL, nothing is fetched and the
			// superclass adapter is returned.
			if (srchType >= 0 && phonoUrl != null) {
				HtmlCleaner htmlCleaner = new HtmlCleaner();
				InputStreamReader is = getURLStream(phonoUrl);
				TagNode rootNode;
				try {
					rootNode = htmlCleaner.clean(is);
				} finally {
					is.close();
				}
				TagNode []trs = rootNode.getElementsByName("tr", true);
				
				//Prepare data for adapter
				List<Map<String, Spanned>> data = new ArrayList<Map<String, Spanned>>();
				StringBuilder sb = new StringBuilder();
				// Starting at 1 skips the first tr. The td search is recursive, and rows whose td
				// count is not exactly three are dropped.
				for (int i = 1; i < trs.length; i++) {
					TagNode []tds = trs[i].getElementsByName("td", true);
					if (tds.length == 3) {
						HashMap<String, Spanned> item = new HashMap<String, Spanned>();
						sb.setLength(0);
						CUHKLexiWeb.flattenNode(tds[0].getChildren(), sb);
						item.put(adpFrom[0], Html.fromHtml(sb.toString(), iresolve, null));
						// false limits the search to direct a children of the third cell.
						TagNode []ahref = tds[2].getElementsByName("a", false);
						sb.setLength(0);
						SpannableStringBuilder ssb = new SpannableStringBuilder();
						for (TagNode chars : ahref) {
				        	String link = chars.getAttributeByName("href");
				        	//Ignore links which are not character definition
				        	if (link.startsWith("search.php?")) {
				        		//Merge link with comma
				        		if (ssb.length() > 0) {
				        			ssb.append("、");
				        		}
				        		ssb.append(chars.getText());
								// The span covers only the last appended character, while its
								// target is the first character of the link text; for a
								// one-character link both are the same. Empty link text throws
								// here and ends the whole list.
								CharSpan cs = new CharSpan(chars.getText().charAt(0), this);
								 ssb.setSpan(cs, ssb.length() - 1, ssb.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
				        	}
						}
						item.put(adpFrom[1], ssb);
						data.add(item);
					}
				}
				adapter = new SimpleAdapter(this, data, R.layout.phonosrch_item, 
						adpFrom, adpTo);
				((SimpleAdapter)adapter).setViewBinder(similarityBinder);
			}
		} catch (Exception ex) {
    		// Any failure, such as a link without href, discards every row built so far, and the
    		// superclass adapter is returned.
    		Log.e("PHONO-SEARCH", "Exception", ex);    	
		}
		
		if (adapter == null) {
			adapter = super.getListAdapter();
		}
		return adapter;
	}
	
    private InputStreamReader getURLStream(String url) throws IOException{
    	URL lexiURL = new URL(url);
		URLConnection conn = lexiURL.openConnection();
		// Sends the phonetic system as the cookie value, e.g. name=1 plus the path, and reads the
		// response as Big5; the caller closes the returned reader.
		conn.setRequestProperty ("Cookie", CUHKLexiWeb.cookieName + "=" + _sysphonosys + "; path=" + CUHKLexiWeb.cookiePath);
		return (new InputStreamReader(conn.getInputStream(), "big5"));
    }
}
