// Stand-in for Expo's exceptions, with the one that the module throws.
package expo.modules.kotlin.exception

object Exceptions {
  class ReactContextLost : IllegalStateException("The React context has been lost")
}
