/*
 * Answers Flutter method channel calls about the app's own signing certificate, package identity,
 * root indicators and attached debugger. onMethodCall dispatches by method name and turns each
 * helper's exception into its own error code; unknown names get notImplemented. getApkSignature
 * hashes the first signing certificate with SHA-256, and bytesToHex renders it as 64 uppercase hex
 * characters. verifyApkSignature compares that string with the caller's value after normalizeHex
 * strips separators and case. detectRoot checks known su file paths, test-keys build tags and
 * installed superuser packages, returning true at the first hit.
 */
package com.renvevia

import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.os.Debug
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.io.File
import java.security.MessageDigest
import java.util.Locale

class IntegrityService(private val context: Context) : MethodChannel.MethodCallHandler {
    companion object {
        private const val CHANNEL = "com.renvevia/integrity"
    }

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            "verifyApkSignature" -> {
                try {
                    @Suppress("UNCHECKED_CAST")
                    val args = call.arguments as? Map<String, Any?>
                    val expected = args?.get("expected") as? String
                    result.success(verifyApkSignature(expected))
                } catch (e: Exception) {
                    result.error("VERIFY_ERROR", "Failed to verify APK signature", e.message)
                }
            }
            "getApkSignature" -> {
                try {
                    result.success(getApkSignature())
                } catch (e: Exception) {
                    result.error("SIGNATURE_ERROR", "Failed to get APK signature", e.message)
                }
            }
            "detectRoot" -> {
                try {
                    result.success(detectRoot())
                } catch (e: Exception) {
                    result.error("ROOT_DETECT_ERROR", "Failed to detect root", e.message)
                }
            }
            "detectDebugger" -> {
                try {
                    // True when a debugger is attached or the process is paused waiting for one to
                    // attach.
                    result.success(Debug.isDebuggerConnected() || Debug.waitingForDebugger())
                } catch (e: Exception) {
                    result.error("DEBUGGER_DETECT_ERROR", "Failed to detect debugger", e.message)
                }
            }
            "getPackageInfo" -> {
                try {
                    result.success(getPackageInfo())
                } catch (e: Exception) {
                    result.error("PACKAGE_INFO_ERROR", "Failed to get package info", e.message)
                }
            }
            else -> result.notImplemented()
        }
    }

    private fun getApkSignature(): String {
        val pm = context.packageManager
        val packageName = context.packageName
        val signatures = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            val packageInfo = pm.getPackageInfo(packageName, PackageManager.GET_SIGNING_CERTIFICATES)
            val signingInfo = packageInfo.signingInfo
            // With several signers the current signer set is used. Otherwise the signing
            // certificate history is used, which can include rotated certificates.
            if (signingInfo?.hasMultipleSigners() == true) {
                signingInfo.apkContentsSigners
            } else {
                signingInfo?.signingCertificateHistory
            }
        } else {
            @Suppress("DEPRECATION")
            val packageInfo = pm.getPackageInfo(packageName, PackageManager.GET_SIGNATURES)
            packageInfo.signatures
        }

        // The exception becomes SIGNATURE_ERROR when called through getApkSignature, and false
        // when called through verifyApkSignature.
        if (signatures == null || signatures.isEmpty()) {
            throw Exception("No signatures found")
        }
        val signature = signatures[0]
        // The digest covers the encoded certificate bytes, not the APK file, so it stays the same
        // across builds signed with the same key.
        val digest = MessageDigest.getInstance("SHA-256").digest(signature.toByteArray())
        return bytesToHex(digest)
    }

    private fun getPackageInfo(): String {
        val pm = context.packageManager
        val packageInfo = pm.getPackageInfo(context.packageName, 0)
        // The result has the form "package:versionName:versionCode", for example
        // "com.renvevia:1.2.0:12". The deprecated int versionCode is used on every Android
        // version.
        @Suppress("DEPRECATION")
        return "${packageInfo.packageName}:${packageInfo.versionName}:${packageInfo.versionCode}"
    }

    private fun verifyApkSignature(expected: String?): Boolean {
        return try {
            val actual = getApkSignature()
            if (actual.isEmpty()) return false
            if (expected.isNullOrBlank()) return true
            // Both sides are normalized, so "ab:cd:ef" and "ABCDEF" compare equal.
            normalizeHex(actual) == normalizeHex(expected)
        } catch (_: Exception) {
            false
        }
    }

    private fun normalizeHex(value: String?): String {
        if (value == null) return ""
        // Every character outside 0-9 and a-f or A-F is removed before uppercasing. For example,
        // "aa bb" becomes "AABB".
        return value.replace(Regex("[^0-9a-fA-F]"), "").uppercase(Locale.US)
    }

    private fun detectRoot(): Boolean {
        val suPaths = arrayOf(
            "/system/app/Superuser.apk",
            "/sbin/su",
            "/system/bin/su",
            "/system/xbin/su",
            "/data/local/xbin/su",
            "/data/local/bin/su",
            "/system/sd/xbin/su",
            "/system/bin/failsafe/su",
            "/data/local/su",
            "/su/bin/su"
        )
        // A single existing path among those listed is enough to report root.
        if (suPaths.any { File(it).exists() }) return true

        // test-keys in build tags can be an indicator on rooted/custom builds.
        val tags = Build.TAGS
        if (tags != null && tags.contains("test-keys")) return true

        val suPackages = arrayOf(
            "com.noshufou.android.su",
            "com.noshufou.android.su.elite",
            "eu.chainfire.supersu",
            "com.koushikdutta.superuser",
            "com.thirdparty.superuser",
            "com.yellowes.su",
            "com.topjohnwu.magisk"
        )
        val pm = context.packageManager
        // getPackageInfo throws NameNotFoundException for a package that is not installed, and the
        // loop then moves on. Any other exception escapes to onMethodCall as ROOT_DETECT_ERROR.
        for (pkg in suPackages) {
            try {
                @Suppress("DEPRECATION")
                pm.getPackageInfo(pkg, 0)
                return true
            } catch (_: PackageManager.NameNotFoundException) {
            }
        }

        return false
    }

    private fun bytesToHex(bytes: ByteArray): String {
        val hexChars = "0123456789ABCDEF"
        // Each byte produces exactly two characters, so the capacity is exact.
        val result = StringBuilder(bytes.size * 2)
        for (b in bytes) {
            val value = b.toInt()
            // For the byte -1 (0xFF), the high nibble is (value and 0xF0) ushr 4 = 15 and the low
            // nibble is value and 0x0F = 15, giving "FF". The masks keep the sign extension of
            // negative bytes out of the index.
            result.append(hexChars[(value and 0xF0) ushr 4])
            result.append(hexChars[value and 0x0F])
        }
        return result.toString()
    }
}
