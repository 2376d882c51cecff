// Stand-in for the Flutter engine, which can't be had here: only the members the app calls.
package io.flutter.plugin.common

/** A named channel on the [BinaryMessenger] between the app and Dart. */
class MethodChannel(private val messenger: BinaryMessenger, private val name: String) {
    fun interface MethodCallHandler {
        fun onMethodCall(call: MethodCall, result: Result)
    }

    /** The reply to one call from Dart. */
    interface Result {
        fun success(result: Any?)
        fun error(errorCode: String, errorMessage: String?, errorDetails: Any?)
        fun notImplemented()
    }

    fun setMethodCallHandler(handler: MethodCallHandler?) = messenger.setHandler(name, handler)

    fun invokeMethod(method: String, arguments: Any?) = messenger.toDart(name, method, arguments)
}
