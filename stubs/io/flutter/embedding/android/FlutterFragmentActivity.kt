// Stand-in for the Flutter engine, which can't be had here: only the members the app calls.
package io.flutter.embedding.android

import android.app.Activity
import android.os.Bundle
import io.flutter.embedding.engine.FlutterEngine

/**
 * An Activity that creates a [FlutterEngine] and configures it once, after onCreate has returned,
 * as the real engine attaches after the activity is created.
 */
open class FlutterFragmentActivity : Activity() {
    /** The engine, set once it is being configured; the Dart side reaches its messenger here. */
    var flutterEngine: FlutterEngine? = null
        private set

    override fun onPostCreate(savedInstanceState: Bundle?) {
        super.onPostCreate(savedInstanceState)
        val engine = FlutterEngine()
        flutterEngine = engine
        configureFlutterEngine(engine)
    }

    open fun configureFlutterEngine(flutterEngine: FlutterEngine) {}
}
