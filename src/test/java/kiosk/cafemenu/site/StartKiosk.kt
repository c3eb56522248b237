package kiosk.cafemenu.site

import expo.modules.ReactActivityDelegateWrapper
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** The start: launches MainActivity as the launcher does, then asks CafeMenuKioskMode for its status as the JS bundle would. */
@RunWith(RobolectricTestRunner::class)
class StartKiosk {
  @Test
  fun start() {
    val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    val host = (activity.reactActivityDelegate as ReactActivityDelegateWrapper).appContext!!
    println(host.callAsyncFunction("CafeMenuKioskMode", "getKioskStatus"))
  }
}
