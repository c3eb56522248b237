// Stand-in for Expo's module definition builder: keeps the blocks that the host runs.
package expo.modules.kotlin.modules

class ModuleDefinition(block: ModuleDefinition.() -> Unit) {
  internal var name = ""
  internal val events = mutableMapOf<String, () -> Unit>()

  @PublishedApi
  internal val asyncFunctions = mutableMapOf<String, (Array<out Any?>) -> Any?>()

  init {
    block()
  }

  fun Name(name: String) {
    this.name = name
  }

  fun OnCreate(body: () -> Unit) = events.put("OnCreate", body)

  fun OnDestroy(body: () -> Unit) = events.put("OnDestroy", body)

  fun OnActivityEntersForeground(body: () -> Unit) = events.put("OnActivityEntersForeground", body)

  fun OnUserLeavesActivity(body: () -> Unit) = events.put("OnUserLeavesActivity", body)

  /**
   * Returns the body's value directly, where Expo's AsyncFunction resolves a JS promise.
   */
  fun AsyncFunction(name: String, body: () -> Any?) {
    asyncFunctions[name] = { body() }
  }

  inline fun <reified P0> AsyncFunction(name: String, crossinline body: (P0) -> Any?) {
    asyncFunctions[name] = { args -> body(args[0] as P0) }
  }
}
