package com.ralrora.android.cantonese;

import android.content.Context;
import android.content.Intent;
import android.text.style.ClickableSpan;
import android.view.View;

/**
 * Clicking the span opens CantonesePhone with the tapped character under the
 * _INTENT_SRCH_CHAR_ extra; the context must be able to start an activity.
 */
public class CharSpan extends ClickableSpan {
	Context context = null;
	char targetchar = ' ';
	
    public CharSpan(char targetchar, Context context) {
    	this.context = context;
    	this.targetchar = targetchar;
    }

	@Override
	public void onClick(View widget) {
        Intent intent = new Intent(context, CantonesePhone.class);
    	intent.putExtra(CantonesePhone._INTENT_SRCH_CHAR_, targetchar);
    	context.startActivity(intent);
	}
}
