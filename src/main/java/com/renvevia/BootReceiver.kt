/*
 * Restarts BeaconBackgroundService after the device finishes booting or after this app is updated,
 * but only when the stored beacon monitoring flag is true. onReceive chooses the case from the
 * broadcast action, isBeaconMonitoringEnabled reads the flag from shared preferences, and
 * startBeaconService launches the service in the form the running Android version allows.
 */
package com.renvevia

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Build
import android.util.Log

class BootReceiver : BroadcastReceiver() {
  companion object {
    private const val TAG = "BootReceiver"
    /**
     * A different file or key name than the one the flag is written under reads as the default
     * false, which keeps the service off.
     */
    private const val PREFS_NAME = "renvevia_prefs"
    private const val PREF_BEACON_MONITORING = "beacon_monitoring_enabled"
  }

  override fun onReceive(context: Context, intent: Intent) {
    Log.d(TAG, "📱 Получен broadcast: ${intent.action}")

    when (intent.action) {
      Intent.ACTION_BOOT_COMPLETED -> {
        // Because the flag defaults to false, a device where it was never stored does not start
        // the service at boot.
        if (!isBeaconMonitoringEnabled(context)) {
          Log.i(TAG, "Beacon monitoring disabled, skipping service start")
          return
        }
        Log.i(TAG, "🚀 Устройство загружено, запускаем службу маячков")
        startBeaconService(context)
      }

      Intent.ACTION_MY_PACKAGE_REPLACED,
      Intent.ACTION_PACKAGE_REPLACED -> {
        // ACTION_PACKAGE_REPLACED is sent for any package, so it starts the service only when the
        // replaced package in the data URI is this app; ACTION_MY_PACKAGE_REPLACED has no data.
        if (intent.action == Intent.ACTION_MY_PACKAGE_REPLACED ||
          intent.data?.schemeSpecificPart == context.packageName
        ) {
          if (!isBeaconMonitoringEnabled(context)) {
            Log.i(TAG, "Beacon monitoring disabled, skipping service start")
            return
          }
          Log.i(TAG, "📦 Приложение обновлено, перезапускаем службу маячков")
          startBeaconService(context)
        }
      }
    }
  }

  private fun startBeaconService(context: Context) {
    try {
      val serviceIntent = Intent(context, BeaconBackgroundService::class.java)
      // From Android O on, a background receiver must use startForegroundService, and the started
      // service then has to call startForeground shortly or the system stops it.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        context.startForegroundService(serviceIntent)
        Log.d(TAG, "✅ Foreground служба маячков запущена")
      } else {
        context.startService(serviceIntent)
        Log.d(TAG, "✅ Фоновая служба маячков запущена")
      }
    } catch (e: Exception) {
      Log.e(TAG, "❌ Ошибка запуска службы маячков: ${e.message}")
    }
  }

  private fun isBeaconMonitoringEnabled(context: Context): Boolean {
    val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    return prefs.getBoolean(PREF_BEACON_MONITORING, false)
  }
}
