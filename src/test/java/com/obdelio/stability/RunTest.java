package com.obdelio.stability;

import static org.junit.Assert.assertEquals;

import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RunTest {
	@Test
	public void mainMenuShowsNativeArchitecture() {
		Run run = Phone.launch().get();
		assertEquals("[native library: " + Run.getArch() + "]",
				((TextView) run.findViewById(R.id.textView1sub)).getText().toString());
	}
}
