/*
 * Routes every launch or new intent through one path. The user is first gated on EULA acceptance.
 * The stored refresh token is then read, and a target URL is taken from the launch URI and
 * checked. With a token, a coroutine runs on the IO dispatcher. Without one, the web host opens,
 * carrying deepLinkUri only if it passed the host check.
 */
package com.ixdetix.incubator.skeleton

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.util.Base64
import android.util.Log
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import app.device.DeviceId
import app.security.SecureKit
import app.splash.SplashQrCodeCoroutine
import com.ixdetix.incubator.skeleton.eula.EULAActivity
import com.ixdetix.incubator.skeleton.web.WebHostActivity
import com.htcangelfund.hconnect.R
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import prefs.PrefsUtil
import java.util.Locale

class SplashActivity : AppCompatActivity() {

    /**
     * Holds the decoded target only after it passes the host check; a rejected target sets it back
     * to null.
     */
    var deepLinkUri: Uri? = null

    companion object {
        private const val TAG = "[deeplink]"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Log.d(TAG, "onCreate SplashActivity")

        handleIntent(intent)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        Log.d(TAG, "onNewIntent SplashActivity")

        handleIntent(intent)
    }

    fun handleIntent(intent: Intent) {
        setContentView(R.layout.activity_splash)

        // Until the EULA is accepted, the stored device-id key is removed and the EULA screen
        // replaces this one. Nothing after this runs.
        if (!PrefsUtil.sharedPrefs(this).getBoolean("IsEULAAccepted", false)) {
            if (DeviceId.instance == null) {
                DeviceId.instance = DeviceId()
            }
            val deviceId = DeviceId.instance!!
            SecureKit.removeDefault(deviceId.deviceIdKey)
            startActivity(Intent(this@SplashActivity, EULAActivity::class.java))
            finish()
            return
        }

        // Stays empty when decryption throws, so this path leads to the web host.
        var refreshToken = ""
        try {
            refreshToken = SecureKit.decrypt("refreshedToken")
        } catch (err: Exception) {
            // a token that cannot be read counts as no token
        }

        val launchUri = intent.data

        val urlString = launchUri?.let {
            val uriStr = launchUri.toString()
            // The length is unchanged only when the domain prefix occurs nowhere in the URI.
            // Matching ignores case and any position, so only URIs containing it yield a
            // targetUrl.
            if (uriStr.length == uriStr.lowercase(Locale.getDefault())
                    .replace("https://app.demo-vendor.example", "", ignoreCase = true)
                    .length
            ) {
                return@let ""
            }

            Log.d(TAG, "is Match ${launchUri.host}")

            return@let launchUri.getQueryParameter("targetUrl") ?: ""
        } ?: ""

        if (urlString.isNotEmpty()) {
            Log.d(TAG, "has targetUrl param")
            // targetUrl carries a Base64 string; malformed input decodes to no URL and is rejected
            // below.
            val b64Decode = try {
                Base64.decode(urlString.toByteArray(), Base64.DEFAULT).decodeToString()
            } catch (e: IllegalArgumentException) {
                ""
            }
            deepLinkUri = Uri.parse(b64Decode)

            val host = deepLinkUri?.host ?: ""
            // For "api.demo-vendor.example", the suffix is the whole domain and is preceded by
            // '.', so it passes. For "xdemo-vendor.example", 'x' precedes it, so it fails. An
            // empty host fails too.
            val contains = host.commonSuffixWith("demo-vendor.example", ignoreCase = true)
            Log.d(TAG, "[expected host] $contains")

            // only the domain itself or one of its subdomains is accepted
            if (contains == "demo-vendor.example" &&
                (host.length == contains.length || host[host.length - contains.length - 1] == '.')
            ) {
                Log.d(TAG, "[deep url] ${deepLinkUri?.toString() ?: "no url"}")
            } else {
                deepLinkUri = null
                Toast.makeText(this, "URL incorrect.", Toast.LENGTH_SHORT).show()
            }
        }

        if (!refreshToken.isNullOrBlank()) {
            Log.d(TAG, "(splash)has token")
            lifecycleScope.launch {
                // The SplashQrCodeCoroutine instance is the block run on IO; this activity is not
                // finished on this path.
                withContext(Dispatchers.IO, SplashQrCodeCoroutine(this@SplashActivity, refreshToken))
            }
        } else {
            Log.d(TAG, "(splash)don't have token")
            val intent = Intent(this, WebHostActivity::class.java)
            // Attached only when the target passed the host check.
            deepLinkUri?.let {
                intent.data = deepLinkUri
            }
            startActivity(intent)
            finish()
        }
    }
}
