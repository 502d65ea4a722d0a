package app.splash

import android.content.Intent
import android.util.Log
import android.widget.Toast
import app.device.DeviceId
import app.security.SecureKit
import app.webhost.WebHostFragment
import app.qrcode.QrCodeApi
import com.ixdetix.incubator.skeleton.SplashActivity
import com.ixdetix.incubator.skeleton.web.WebHostActivity
import kotlinx.coroutines.CoroutineScope
import com.ixdetix.incubator.skeleton.qrcode.QRCodeModel
import kotlin.coroutines.intrinsics.suspendCoroutineUninterceptedOrReturn
import kotlin.coroutines.cancellation.CancellationException

// Decodes the scanned QR code at startup, stores the login data and opens the WebHostActivity
@Suppress("IMPLICIT_CAST_TO_ANY")
suspend fun SplashActivity.splashQrCode(qrCode: String) {
    // Any exception from the device id lookup, the decode call or the stores below, but a
    // cancellation, is caught and shown as a toast, and the splash stays open.
    try {
        // create the device id holder if needed
        if (DeviceId.instance == null) {
            DeviceId.instance = DeviceId()
        }
        val deviceId = DeviceId.instance!!.getDeviceId()

        // process the QR code and get data
        val response = suspendCoroutineUninterceptedOrReturn<QRCodeModel> { QrCodeApi.service.decodeJson(QrCodeApi.userAgent, qrCode, deviceId, it) }

        // save userId, and refreshedToken if present, only when userId is valid
        if (!response.userId.isNullOrBlank()) {
            // A null or blank userId leaves the previous userId and stored refreshedToken
            // untouched.
            WebHostFragment.userId = response.userId
            response.refreshedToken?.run {
                SecureKit.encryptAndStore("refreshedToken", this)
            }
        }

        // always overwrite expired and jwt
        WebHostFragment.expiredAt = response.expired ?: ""
        // These are written even when userId was blank, so a missing value replaces the old one
        // with an empty string.
        WebHostFragment.jwt = response.jwt ?: ""

        WebHostFragment.isQrLogin = false

        // process data with main thread
        runOnUiThread {
            val intent = Intent(this, WebHostActivity::class.java)
            if (deepLinkUri != null) {
                Log.d("[deeplink]", "set deeplink uri for WebHostActivity ${deepLinkUri?.toString()}")
                // take over deeplink uri with intent.data
                intent.data = deepLinkUri
            }
            startActivity(intent)
            // Finishing removes the splash from the back stack, so back does not return to it.
            finish()
        }

    } catch (ex: CancellationException) {
        // a cancelled call, e.g. the screen closed, is no failed login
        throw ex
    } catch (ex: Exception) {
        // Only connection and HTTP failures get their own text; an HTTP 401 reads "Request failed:
        // 401".
        val errorMessage = when (ex) {
            is java.net.ConnectException -> "Connection Failed"
            is retrofit2.HttpException -> "Request failed: ${ex.code()}"
            else -> "Request failed"
        }
        // Toast needs the main thread, and this suspend function may resume elsewhere.
        runOnUiThread {
            Toast.makeText(this, errorMessage, Toast.LENGTH_SHORT).show()
        }
    }
}

// Runs splashQrCode as a coroutine block
class SplashQrCodeCoroutine(
    private val activity: SplashActivity,
    private val qrCode: String
) : suspend CoroutineScope.() -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        activity.splashQrCode(qrCode)
    }
}
