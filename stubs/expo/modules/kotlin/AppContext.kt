// Stand-in for Expo's module host: creates the modules that the app's ExpoModulesPackageList lists,
// runs their lifecycle blocks, and takes the JS side's calls by module and function name.
package expo.modules.kotlin

import android.app.Activity
import android.content.Context
import expo.modules.ExpoModulesPackageList
import expo.modules.kotlin.modules.ModuleDefinition

class AppContext(val reactContext: Context?, val currentActivity: Activity?) {
  private val modules: Map<String, ModuleDefinition> =
    ExpoModulesPackageList.getModulesList().associate { type ->
      val module = type.getDeclaredConstructor().newInstance()
      module.appContext = this
      val definition = module.definition()
      definition.name to definition
    }

  init {
    dispatch("OnCreate")
  }

  fun onActivityEntersForeground() = dispatch("OnActivityEntersForeground")

  fun onUserLeavesActivity() = dispatch("OnUserLeavesActivity")

  fun onDestroy() = dispatch("OnDestroy")

  /** What `requireNativeModule(moduleName)[functionName](...args)` resolves to on the JS side. */
  fun callAsyncFunction(moduleName: String, functionName: String, vararg args: Any?): Any? =
    modules.getValue(moduleName).asyncFunctions.getValue(functionName)(args)

  private fun dispatch(event: String) = modules.values.forEach { it.events[event]?.invoke() }
}
