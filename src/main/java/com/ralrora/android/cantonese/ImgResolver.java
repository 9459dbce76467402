/*
 * Supplies drawables to Html.fromHtml for img tags. A source under CUHKLexiWeb.sndcharPath is
 * turned into an sndc_ resource name, looked up in the parallel sndchars and sndRes arrays, and
 * loaded through the stored context. Any other source, or a name with no match, gets null.
 */
package com.ralrora.android.cantonese;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Html;

import com.ralrora.lexi.CUHKLexiWeb;

public class ImgResolver implements Html.ImageGetter {
	//Place holder Context
	public Context parent = null;
    /**
     * Entry i must be the drawable named by sndchars[i]; changing one array without the other
     * makes the lookup return the wrong image.
     */
    public static final int[] sndRes = {
        R.drawable.sndc_1y_b, R.drawable.sndc_1_b, R.drawable.sndc_1_bl,
        R.drawable.sndc_2y_b, R.drawable.sndc_2_b, R.drawable.sndc_2_bl,
        R.drawable.sndc_3_b, R.drawable.sndc_3_bl, R.drawable.sndc_4y_b,
        R.drawable.sndc_4_b, R.drawable.sndc_4_bl, R.drawable.sndc_5y_b,
        R.drawable.sndc_5_b, R.drawable.sndc_5_bl, R.drawable.sndc_6_b,
        R.drawable.sndc_6_bl, R.drawable.sndc_a1, R.drawable.sndc_a2,
        R.drawable.sndc_a4, R.drawable.sndc_a5, R.drawable.sndc_a_b,
        R.drawable.sndc_a_g, R.drawable.sndc_c_b, R.drawable.sndc_c_g,
        R.drawable.sndc_e1, R.drawable.sndc_e2, R.drawable.sndc_e2_b,
        R.drawable.sndc_e2_g, R.drawable.sndc_e3_b, R.drawable.sndc_e3_g,
        R.drawable.sndc_e4, R.drawable.sndc_e5, R.drawable.sndc_e_b,
        R.drawable.sndc_e_g, R.drawable.sndc_f_b, R.drawable.sndc_f_r,
        R.drawable.sndc_i1, R.drawable.sndc_i2, R.drawable.sndc_i4,
        R.drawable.sndc_i5, R.drawable.sndc_m1, R.drawable.sndc_m2,
        R.drawable.sndc_m4, R.drawable.sndc_m5, R.drawable.sndc_m_dot_b,
        R.drawable.sndc_m_dot_g, R.drawable.sndc_n1, R.drawable.sndc_n2,
        R.drawable.sndc_n4, R.drawable.sndc_n5, R.drawable.sndc_n_b,
        R.drawable.sndc_n_dot_b, R.drawable.sndc_n_dot_g, R.drawable.sndc_n_g,
        R.drawable.sndc_n_r, R.drawable.sndc_o1, R.drawable.sndc_o2,
        R.drawable.sndc_o4, R.drawable.sndc_o5, R.drawable.sndc_oe_b,
        R.drawable.sndc_oe_g, R.drawable.sndc_o_b, R.drawable.sndc_o_g,
        R.drawable.sndc_u1, R.drawable.sndc_u2, R.drawable.sndc_u2_b,
        R.drawable.sndc_u2_g, R.drawable.sndc_u4, R.drawable.sndc_u5,
        R.drawable.sndc_u_b, R.drawable.sndc_u_g
    };
	
	//Resource names, index-aligned with sndRes
    public static final String []sndchars = {
        "sndc_1y_b", "sndc_1_b", "sndc_1_bl", "sndc_2y_b", "sndc_2_b", "sndc_2_bl",
        "sndc_3_b", "sndc_3_bl", "sndc_4y_b", "sndc_4_b", "sndc_4_bl", "sndc_5y_b",
        "sndc_5_b", "sndc_5_bl", "sndc_6_b", "sndc_6_bl", "sndc_a1", "sndc_a2",
        "sndc_a4", "sndc_a5", "sndc_a_b", "sndc_a_g", "sndc_c_b", "sndc_c_g",
        "sndc_e1", "sndc_e2", "sndc_e2_b", "sndc_e2_g", "sndc_e3_b", "sndc_e3_g",
        "sndc_e4", "sndc_e5", "sndc_e_b", "sndc_e_g", "sndc_f_b", "sndc_f_r",
        "sndc_i1", "sndc_i2", "sndc_i4", "sndc_i5", "sndc_m1", "sndc_m2",
        "sndc_m4", "sndc_m5", "sndc_m_dot_b", "sndc_m_dot_g", "sndc_n1", "sndc_n2",
        "sndc_n4", "sndc_n5", "sndc_n_b", "sndc_n_dot_b", "sndc_n_dot_g", "sndc_n_g",
        "sndc_n_r", "sndc_o1", "sndc_o2", "sndc_o4", "sndc_o5", "sndc_oe_b",
        "sndc_oe_g", "sndc_o_b", "sndc_o_g", "sndc_u1", "sndc_u2", "sndc_u2_b",
        "sndc_u2_g", "sndc_u4", "sndc_u5", "sndc_u_b", "sndc_u_g"
	};

	public ImgResolver(Context context) {
    	parent = context;
	}

	@Override
    public Drawable getDrawable(String src) {
    	Drawable d = null;
	
    	if (src.startsWith(CUHKLexiWeb.sndcharPath)) {
    		// Drops the prefix and the last four characters, then prepends "sndc_": a tail of
    		// "e2_b" followed by any four characters becomes "sndc_e2_b". The tail must be at
    		// least four characters long, or substring throws.
    		String nameChar = "sndc_" + src.substring(CUHKLexiWeb.sndcharPath.length(), src.length() - 4);
	    	int id = getSndCharResId(nameChar);
	    	// Zero is getSndCharResId's value for no matching name, so unknown sources leave d
	    	// null.
	    	if (id > 0) {
		        d = parent.getResources().getDrawable(id);
		        // The ImageSpan that Html builds draws within the drawable's bounds, so without
		        // this the image would have no size.
		        d.setBounds(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
	    	}
    	}
    	
    	return d;
    }

	/**
	 * Scans linearly and returns the id at the first index whose name equals sndc exactly, or 0
	 * when none does; "sndc_a1" is at index 16, so it returns sndRes[16], R.drawable.sndc_a1.
	 */
	public int getSndCharResId(String sndc) {
        for(int i = 0; i < sndchars.length; i++) {
        	if (sndchars[i].compareTo(sndc) == 0) {
        		return sndRes[i];
        	}
    	}
        return 0;
	}
}
