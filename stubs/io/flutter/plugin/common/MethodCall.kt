// Stand-in for the Flutter engine, which can't be had here: only the members the app calls.
package io.flutter.plugin.common

/** One call from Dart: the method's name and its arguments, a map for named ones. */
class MethodCall(@JvmField val method: String, @JvmField val arguments: Any?) {
    @Suppress("UNCHECKED_CAST")
    fun <T> argument(key: String): T? = (arguments as? Map<*, *>)?.get(key) as T?
}
