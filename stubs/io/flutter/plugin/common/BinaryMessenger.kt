// Stand-in for the Flutter engine, which can't be had here: only the members the app calls.
package io.flutter.plugin.common

/**
 * Where the Dart side stands: [send] calls a channel's handler as Dart does, and [dart] receives
 * each call the app makes to Dart with invokeMethod.
 */
class BinaryMessenger {
    private val handlers = LinkedHashMap<String, MethodChannel.MethodCallHandler>()

    /** The Dart side's listener: channel, method and arguments of each invokeMethod. */
    var dart: ((String, String, Any?) -> Unit)? = null

    /** The channels that have a handler. */
    val channels: Set<String> get() = handlers.keys

    internal fun setHandler(channel: String, handler: MethodChannel.MethodCallHandler?) {
        if (handler == null) handlers.remove(channel) else handlers[channel] = handler
    }

    internal fun toDart(channel: String, method: String, arguments: Any?) {
        dart?.invoke(channel, method, arguments)
    }

    /**
     * Dart calls [method] on [channel]; the reply reaches [result], now or later. A channel with no
     * handler answers notImplemented, as a missing plugin does.
     */
    fun send(channel: String, method: String, arguments: Any?, result: MethodChannel.Result) {
        val handler = handlers[channel] ?: return result.notImplemented()
        handler.onMethodCall(MethodCall(method, arguments), result)
    }
}
