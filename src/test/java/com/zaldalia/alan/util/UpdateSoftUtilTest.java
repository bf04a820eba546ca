package com.zaldalia.alan.util;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** UpdateSoftUtil.getUrl: PicVersionUrl "img,link;img,link;" split into images (0) and links (1). */
@RunWith(RobolectricTestRunner.class)
public class UpdateSoftUtilTest {

	/** One pair and two pairs; a pair without its link falls back to the vendor site. */
	@Test
	public void getUrlSplitsPairs() {
		UpdateSoftUtil u = new UpdateSoftUtil(Robolectric.buildActivity(Activity.class).setup().get());
		assertEquals("files/a.png", u.getUrl("files/a.png,http://l/1;", 0));
		assertEquals("http://l/1", u.getUrl("files/a.png,http://l/1;", 1));
		String two = "files/a.png,http://l/1;files/b.png,http://l/2;";
		assertEquals("files/a.png,files/b.png", u.getUrl(two, 0));
		assertEquals("http://l/1,http://l/2", u.getUrl(two, 1));
		assertEquals("http://www.vendor-site.example,http://l/2", u.getUrl("files/a.png;files/b.png,http://l/2;", 1));
	}
}
