/*
 * Checks Helper's MD5 formatting and its per-package tables, including the fallback values for
 * packages that have no entry.
 */
package org.valvaria.NGM;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HelperTest {
	@Test
	public void md5IsLowercaseHexWithLeadingZerosKept() {
		assertEquals("d41d8cd98f00b204e9800998ecf8427e", Helper.md5(""));
		// This digest holds the byte 0x01, which must print as 01, so dropping leading zeros would
		// shorten the string.
		assertEquals("900150983cd24fb0d6963f7d28e17f72", Helper.md5("abc"));
	}

	@Test
	public void tablesAnswerKnownGamesAndFallBackForOthers() {
		assertTrue(Helper.getKey("org.valvaria.SwampLandSuper").startsWith("MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAr/Zs"));
		// Unknown packages get a marker string, while -1 below shows that a known game has no
		// expansion version or size.
		assertEquals("NO_PUBLIC_KEY", Helper.getKey("org.valvaria.Unknown"));
		assertEquals(32, Helper.getExpVersion("org.valvaria.CrazyFruits"));
		assertEquals(-1, Helper.getExpVersion("org.valvaria.SwampLandSuper"));
		assertEquals(66185129L, Helper.getExpSize("org.valvaria.FlintAndSanches"));
		assertEquals(-1L, Helper.getExpSize("org.valvaria.SwampLandSuper"));
		assertEquals("ADMOB ERROR: invalid game", Helper.getBannerID("org.valvaria.SwampLandSuper"));
		assertEquals("UA-00000000-4", Helper.getAnalyticsID("org.valvaria.SwampLandSuper"));
	}
}
