package app.webhost

import android.widget.Toast
import app.device.DeviceId
import app.qrcode.QrCodeApi
import com.ixdetix.incubator.skeleton.web.WebHostActivity
import com.ixdetix.incubator.skeleton.qrcode.QRCodeModel
import kotlin.coroutines.intrinsics.suspendCoroutineUninterceptedOrReturn
import kotlin.coroutines.cancellation.CancellationException

@Suppress("IMPLICIT_CAST_TO_ANY")
suspend fun WebHostActivity.webHostQrCode(qrCode: String) {
    try {
        // create the device id holder if needed
        if (DeviceId.instance == null) {
            DeviceId.instance = DeviceId()
        }
        val deviceId = DeviceId.instance!!.getDeviceId()

        // process the QR code and get data
        val response = suspendCoroutineUninterceptedOrReturn<QRCodeModel> { QrCodeApi.service.decodeJson(QrCodeApi.userAgent, qrCode, deviceId, it) }

        // Only reached after a successful decode, so a failure skips the indicator update.
        this.hideLoading()

        // pass the received data to the web fragment
        this.webFragment?.run {
            // With no web fragment the decoded response is dropped.
            this.applyQrCodeModel(response)
        }

    } catch (ex: CancellationException) {
        // a cancelled call, e.g. the screen closed, is no failed login
        throw ex
    } catch (ex: Exception) {
        val errorMessage = when (ex) {
            is java.net.ConnectException -> "Connection Failed"
            is retrofit2.HttpException -> "Request failed: ${ex.code()}"
            else -> "Request failed"
        }
        // The try/catch keeps a missing loginCallbackHandler from throwing in the page; the
        // message goes inside a double-quoted JS string.
        val js = "try{ loginCallbackHandler(\"Login failed [" + errorMessage + "]\"); } catch(e) { console.log(e); }"
        this.runOnUiThread {
            // use returned callback to tell website the login failed
            this.webFragment!!.webView?.evaluateJavascript(js, null)
            Toast.makeText(this, errorMessage, Toast.LENGTH_SHORT).show()
        }
    }
}
