/*
 * Exercises the integrity channel: reading the APK signature and comparing it with an expected hex
 * digest, package info, debugger and root checks, and the reply for an unknown method.
 */
package com.renvevia

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class IntegrityServiceTest {
    private val host = Host()

    private fun call(method: String, arguments: Any? = null) = host.call("integrity", method, arguments).text
    private fun verify(expected: String) = call("verifyApkSignature", mapOf("expected" to expected))

    @Test
    fun signatureIsTheCertificatesSha256ComparedAsHex() {
        host.launch()
        // Before signing there is no signature to read, and an empty expected value does not
        // match.
        assertEquals("error SIGNATURE_ERROR Failed to get APK signature", call("getApkSignature"))
        assertEquals("success false", verify(""))

        host.sign(byteArrayOf(1, 2, 3))
        val sha256 = "039058C6F2C0CB492C533B0A4D14EF77CC0F78ABCCCED5287D84A1A2011CFB81"
        assertEquals("success $sha256", call("getApkSignature"))
        // A lower-case value with colons between byte pairs still matches.
        assertEquals("success true", verify(sha256.lowercase().chunked(2).joinToString(":")))
        // Once signed, a blank expected value is accepted.
        assertEquals("success true", verify(" "))
        // Changing a single hex digit makes the comparison fail.
        assertEquals("success false", verify(sha256.replaceFirst('0', '1')))
    }

    @Test
    fun packageRootAndDebuggerChecks() {
        host.launch()
        assertEquals("success com.renvevia:1.0.0:1", call("getPackageInfo"))
        assertEquals("success false", call("detectDebugger"))
        assertEquals("success false", call("detectRoot"))
        host.install("com.topjohnwu.magisk")
        // Root detection turns true once the named package is installed.
        assertEquals("success true", call("detectRoot"))
        assertEquals("notImplemented", call("unknown"))
    }
}
