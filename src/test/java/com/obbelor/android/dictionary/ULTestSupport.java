package com.obbelor.android.dictionary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.text.Layout;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * What the tests and the start share: launching the app as Android does, letting the task queue's
 * thread and the main looper run until both have nothing left to do, reading the screen and
 * tapping it.
 */
public class ULTestSupport {

	/**
	 * Launches the manifest's launcher activity, with uri (may be null) as the intent's data.
	 */
	@SuppressWarnings("unchecked")
	public static ActivityController<ULDictionaryActivity> launch(String uri) throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		if (uri != null)
			intent.setData(Uri.parse(uri));
		Class<? extends Activity> launcher = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
		ActivityController<ULDictionaryActivity> controller = (ActivityController<ULDictionaryActivity>) Robolectric.buildActivity(launcher, intent).setup();
		layout();
		return controller;
	}

	/**
	 * Also lets a few frames pass, so that the views are laid out.
	 */
	public static void layout() {
		settle();
		for (int i = 0; i < 3; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			settle();
		}
	}

	public static void settle() {
		try {
			ExecutorService executor = (ExecutorService) field(ULTaskQueue.getInstance(), "executor");
			for (int round = 0; round < 50; round++) {
				executor.submit(() -> { }).get(10, TimeUnit.SECONDS);
				if (shadowOf(Looper.getMainLooper()).isIdle() && round > 0)
					return;
				shadowOf(Looper.getMainLooper()).idle();
			}
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	public static void waitFor(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 10000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out");
			shadowOf(Looper.getMainLooper()).idle();
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
	}

	public static Object field(Object object, String name) throws Exception {
		Field field = object.getClass().getDeclaredField(name);
		field.setAccessible(true);
		return field.get(object);
	}

	/**
	 * The visible text of each row the list shows.
	 */
	public static ArrayList<String> rows(Activity activity) {
		ListView listView = (ListView) activity.findViewById(R.id.dictionary_list_view);
		ArrayList<String> rows = new ArrayList<String>();
		for (int i = 0; i < listView.getChildCount(); i++)
			rows.add(textOf(listView.getChildAt(i)).trim());
		return rows;
	}

	public static String textOf(View view) {
		if (view.getVisibility() != View.VISIBLE)
			return "";
		if (view instanceof TextView)
			return ((TextView) view).getText().toString().replace('\n', ' ') + " ";
		String text = "";
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				text += textOf(((ViewGroup) view).getChildAt(i));
		}
		return text;
	}

	/**
	 * The row view whose text starts with the given text.
	 */
	public static View row(Activity activity, String start) {
		ListView listView = (ListView) activity.findViewById(R.id.dictionary_list_view);
		for (int i = 0; i < listView.getChildCount(); i++) {
			if (textOf(listView.getChildAt(i)).startsWith(start))
				return listView.getChildAt(i);
		}
		throw new AssertionError("no row " + start + " in " + rows(activity));
	}

	public static void tap(View view, float x, float y) {
		long time = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, y, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(time, time + 10, MotionEvent.ACTION_UP, x, y, 0));
		settle();
	}

	/**
	 * Taps the middle of the first occurrence of word in the text view.
	 */
	public static void tapText(TextView view, String word) {
		Layout layout = view.getLayout();
		int start = view.getText().toString().indexOf(word);
		int line = layout.getLineForOffset(start);
		float x = (layout.getPrimaryHorizontal(start) + layout.getPrimaryHorizontal(start + word.length())) / 2 + view.getTotalPaddingLeft();
		float y = (layout.getLineTop(line) + layout.getLineBottom(line)) / 2 + view.getTotalPaddingTop();
		tap(view, x, y);
	}

	/** Builds the activity that the given one started for a result, as Android would. */
	public static <T extends Activity> T follow(Activity from, Class<T> type) {
		Intent intent = shadowOf(from).getNextStartedActivityForResult().intent;
		assertEquals(type.getName(), intent.getComponent().getClassName());
		T activity = Robolectric.buildActivity(type, intent).setup().get();
		settle();
		return activity;
	}

	/** Hands the result of a finished activity back to the one that started it. */
	public static void handBack(Activity from, Activity to) {
		assertTrue(from.isFinishing());
		shadowOf(to).receiveResult(from.getIntent(), shadowOf(from).getResultCode(), shadowOf(from).getResultIntent());
		settle();
	}
}
