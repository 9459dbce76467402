package com.ralrora.android.cantonese;

import static org.junit.Assert.assertEquals;

import android.content.res.Resources;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ResourcesTest {
	/** The committed R is the one compiled: every id in it must name that resource in what aapt made. */
	@Test
	public void everyIdOfRNamesItsResource() throws Exception {
		Resources res = RuntimeEnvironment.getApplication().getResources();
		// The nested classes of R are its types, such as id, string and drawable; each field name
		// must match the entry it resolves to.
		for (Class<?> type : R.class.getClasses())
			for (Field f : type.getFields()) {
				int id = f.getInt(null);
				assertEquals(type.getSimpleName() + "/" + f.getName(),
						res.getResourceTypeName(id) + "/" + res.getResourceEntryName(id));
			}
	}
}
