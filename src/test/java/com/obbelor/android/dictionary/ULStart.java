package com.obbelor.android.dictionary;

import android.app.Activity;
import android.support.v7.widget.SearchView;
import android.widget.Button;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import web.WebStandIn;

/**
 * The app's start in its host: launches the manifest's launcher activity as Android does,
 * optionally with a ulandroid:// URI (system property "uri") as the intent's data, lets the task
 * queue and the looper settle, and prints what the screen shows. Not part of the test run (see
 * README).
 */
@RunWith(RobolectricTestRunner.class)
public class ULStart {

	@Test
	public void start() throws Exception {
		WebStandIn.start();
		String uri = System.getProperty("uri", "");
		Activity activity = ULTestSupport.launch(uri.length() > 0 ? uri : null).get();
		System.out.println("Dictionary: " + ((Button) activity.findViewById(R.id.dictionary_button)).getText());
		System.out.println("Search: " + ((SearchView) activity.findViewById(R.id.dictionary_search_view)).getQuery());
		for (String row : ULTestSupport.rows(activity))
			System.out.println("  " + row);
	}
}
