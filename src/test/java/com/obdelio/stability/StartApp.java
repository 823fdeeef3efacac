/*
 * Launches the app through Phone and prints the main menu's view tree for reading, then the title
 * of the latest notice dialog.
 */
package com.obdelio.stability;

import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** Starts the app as the launcher does and prints the main menu; run alone: mvn test -Dtest=StartApp */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
	@Test
	public void start() {
		print(Phone.launch().get().findViewById(android.R.id.content));
		System.out.println("notice: " + shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
	}

	private static void print(View view) {
		// Walks the tree depth first and prints each leaf that is a TextView or clickable. It
		// prints the leaf's text, or its resource entry name when it is not a TextView, plus
		// enabled or disabled for clickable leaves.
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				print(((ViewGroup) view).getChildAt(i));
		} else if (view.isClickable() || view instanceof TextView) {
			String text = view instanceof TextView ? ((TextView) view).getText().toString()
					: view.getResources().getResourceEntryName(view.getId());
			System.out.println(text + (view.isClickable() ? (view.isEnabled() ? "  [enabled]" : "  [disabled]") : ""));
		}
	}
}
