/*
 * Taps Go on the main screen and waits until the project listing has rows and stops growing. It
 * then prints the action bar subtitle and one line per row, the shown texts joined by " | " with
 * newlines turned into spaces.
 */
package com.ralnonia.listdemo3;

import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;

/**
 * The start command (mvn -q test -Dtest=StartApp): opens the app on the site stand-in, taps Go on
 * the default choices and prints each row as the screen shows it. Left out of the normal run.
 */
public class StartApp extends AppTestSupport {
	private static final int[] SHOWN = { R.id.name, R.id.timestamp, R.id.txtRaised, R.id.txtTarget, R.id.txtBacker,
			R.id.tags_view };

	@Test
	public void start() throws Exception {
		main.findViewById(R.id.btnGo).performClick();
		final ListView list = list(main, R.id.listProjects);
		waitFor(() -> settled(list));
		ListAdapter adapter = list.getAdapter();
		System.out.println(main.getSupportActionBar().getSubtitle());
		for (int i = 0; i < adapter.getCount(); i++) {
			View row = adapter.getView(i, null, list);
			StringBuilder line = new StringBuilder();
			for (int id : SHOWN)
				line.append(((TextView) row.findViewById(id)).getText().toString().replace('\n', ' ')).append(" | ");
			System.out.println(line);
		}
	}

	private int lastCount = -1;

	/** The rows arrive one by one: the listing counts as complete once it has rows and stops growing. */
	private boolean settled(ListView list) throws InterruptedException {
		int count = list.getAdapter().getCount();
		// This is true only on a call that sees the same nonzero count as the call before. Counts
		// 0, 3, 5, 5 give true on the fourth call.
		boolean settled = count > 0 && count == lastCount;
		lastCount = count;
		Thread.sleep(300);
		return settled;
	}
}
