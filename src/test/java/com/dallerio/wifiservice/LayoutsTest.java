/*
 * Inflates every layout that R.layout lists, found by reflection, and skips the names in UNUSED. A
 * null result fails with the layout's name as the message.
 */
package com.dallerio.wifiservice;

import static org.junit.Assert.assertNotNull;

import android.view.LayoutInflater;
import android.view.View;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class LayoutsTest extends AppTestBase {
	/** Layouts R.java names that no code inflates, so none ships. */
	private static final List<String> UNUSED = Arrays.asList("activity_connection_finish", "activity_input_pw", "pay_result");

	@Test
	public void everyLayoutTheCodeInflatesOpens() throws Exception {
		LayoutInflater inflater = LayoutInflater.from(context());
		for (Field f : R.layout.class.getFields()) {
			if (UNUSED.contains(f.getName())) continue;
			// R.layout fields are static int resource ids, so getInt(null) reads them without an
			// instance. The null root inflates the view on its own.
			View v = inflater.inflate(f.getInt(null), null);
			assertNotNull(f.getName(), v);
		}
	}
}
