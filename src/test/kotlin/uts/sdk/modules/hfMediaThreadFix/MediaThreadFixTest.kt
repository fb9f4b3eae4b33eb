/*
 * Checks that installMediaThreadFixByJs returns false in this test environment.
 */
package uts.sdk.modules.hfMediaThreadFix

import org.junit.Assert.assertFalse
import org.junit.Test

class MediaThreadFixTest {
  @Test
  fun installReportsFalse() {
    assertFalse(installMediaThreadFixByJs())
  }
}
