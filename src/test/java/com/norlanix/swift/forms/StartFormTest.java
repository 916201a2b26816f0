/*
 * Launches with no stored servers and checks that only the fixed rows and the "no servers" title
 * show.
 */
package com.norlanix.swift.forms;

import static org.junit.Assert.assertEquals;

import com.norlanix.s3.R;

import org.junit.Test;

public class StartFormTest extends FormsTestBase {

	@Test
	public void launcherShowsTheServerList() {
		StartForm start = launch();
		assertEquals("Add server|Settings|About|Other apps", rows(start));
		assertEquals("no servers", text(start, R.id.page_title));
	}
}
