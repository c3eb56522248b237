// Stand-in for React Native's ReactActivityDelegate: no React instance runs here, so it loads no
// JS app and its lifecycle calls do nothing; ReactActivityDelegateWrapper hooks them.
package com.facebook.react

import android.app.Activity

open class ReactActivityDelegate(activity: Activity?, val mainComponentName: String?) {
  open fun onResume() {}

  open fun onUserLeaveHint() {}

  open fun onDestroy() {}
}
