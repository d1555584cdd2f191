package com.galnoBex.fmchealth;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;

/** The scroll views offered to layouts, each with its listener (no layout of the app uses them yet). */
public class ScrollViewsTest extends AppTestSupport {

	@Test
	public void observableScrollViewTellsOnlyWhenScrolledToTheEnd() {
		Activity host = Robolectric.buildActivity(Activity.class).setup().get();
		ObservableScrollView view = new ObservableScrollView(host);
		int[] ends = new int[1];
		view.setScrollViewListener((scrollView, x, y, oldx, oldy) -> {
			assertEquals(view, scrollView);
			ends[0]++;
		});
		// ScrollView.scrollTo clamps to the content's range, so laying out first gives 900 pixels
		// to scroll; unlaid out, nothing would move.
		layOut(view, 1000);

		// 500 of the 900 possible is not the end, so the listener must not be called.
		view.scrollTo(0, 500);
		assertEquals(0, ends[0]);
		view.scrollTo(0, 900); // 1000 high content in a 100 high view: the end
		assertEquals(1, ends[0]);
	}

	@Test
	public void customScrollViewTellsWhenAFlingStartsAndWhenItStops() {
		Activity host = Robolectric.buildActivity(Activity.class).setup().get();
		CustomScrollView view = new CustomScrollView(host);
		int[] started = new int[1];
		int[] stopped = new int[1];
		view.setOnFlingListener(new CustomScrollView.OnFlingListener() {
			public void onFlingStarted() {
				started[0]++;
			}

			public void onFlingStopped() {
				stopped[0]++;
			}
		});
		host.setContentView(view);
		layOut(view, 5000);

		view.fling(3000);
		assertEquals(1, started[0]);
		assertEquals(0, stopped[0]);
		view.scrollTo(0, 300); // still moving when first checked
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(0, stopped[0]);
		// Up to 50 ticks of 100 ms, five seconds in all, ending as soon as the stop is reported.
		for (int i = 0; i < 50 && stopped[0] == 0; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		}
		// One fling is reported once each way, however many frames it takes.
		assertEquals(1, started[0]);
		assertEquals(1, stopped[0]);
	}

	/** A 100 x 100 scroll view holding content of the given height. */
	private static void layOut(ScrollView view, int contentHeight) {
		View content = new View(view.getContext());
		content.setMinimumHeight(contentHeight); // a scroll view measures its content unbounded
		view.addView(content, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, contentHeight));
		view.measure(View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY));
		view.layout(0, 0, 100, 100);
	}
}
