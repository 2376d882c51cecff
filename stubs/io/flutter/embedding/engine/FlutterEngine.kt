// Stand-in for the Flutter engine, which can't be had here: only the members the app calls.
package io.flutter.embedding.engine

import io.flutter.plugin.common.BinaryMessenger

/** The engine: its Dart executor holds the messenger on which the channels talk to Dart. */
class FlutterEngine {
    val dartExecutor = DartExecutor()

    class DartExecutor {
        val binaryMessenger = BinaryMessenger()
    }
}
