/*
 * Holds the two flags the in-app browser reads: in-page link navigation and enabled input
 * elements, both off by default.
 */
package com.seltevel.inappbrowser.data;

import java.io.Serializable;

public class DisplayOptions implements Serializable
{
	public boolean input_html_tags_enabled;
	public boolean navigation_enabled;
	
	public static final DisplayOptions default_options = new DisplayOptions();
	
	static
	{
		default_options.navigation_enabled = false;
		default_options.input_html_tags_enabled = false;
	}
}
