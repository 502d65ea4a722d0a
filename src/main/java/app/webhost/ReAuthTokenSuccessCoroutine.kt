package app.webhost

import app.device.DeviceId
import app.network.AuthApi
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import com.ixdetix.incubator.skeleton.qrcode.QRCodeModel
import kotlin.coroutines.intrinsics.suspendCoroutineUninterceptedOrReturn
import kotlin.coroutines.cancellation.CancellationException

// refreshes the token, applies the returned QrCodeModel and reports failures to the web client
suspend fun WebHostFragment.reAuthTokenSuccess() {
    withContext(Dispatchers.IO) {

        // Unlike hcAppLogin, device id failures are also reported to the page.
        try {
            // create the device id holder if needed
            if (DeviceId.instance == null) {
                DeviceId.instance = DeviceId()
            }
            val deviceId = DeviceId.instance!!.getDeviceId()

            // get the new data
            val response = suspendCoroutineUninterceptedOrReturn<QRCodeModel> { AuthApi.service.refreshToken(AuthApi.userAgent, deviceId, it) }
            // apply the new data
            applyQrCodeModel(response)
        } catch (ex: CancellationException) {
            // a cancelled call, e.g. the screen closed, is no failed refresh
            throw ex
        } catch (ex: Exception) {
            val errorMessage = when (ex) {
                is java.net.ConnectException -> "Connection Failed"
                is retrofit2.HttpException -> "Request failed: ${ex.code()}"
                else -> "Request failed"
            }
            // This passes a JSON string, e.g. {"success":false, "message":"Request failed: 401"},
            // as a single-quoted JS argument.
            val js = "reAuthTokenResultHandler('{\"success\":false, \"message\":\"" + errorMessage + "\"}')"
            // A detached fragment has no activity, so the failure is not reported.
            activity?.runOnUiThread {
                // use returned callback to tell website the token refresh failed
                webView?.evaluateJavascript(js, null)
            }
        }
    }
}
