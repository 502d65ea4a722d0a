/*
 * Signs in with a user name and pass code, then hands the returned QRCodeModel to the fragment's
 * applyQrCodeModel, which also runs on the IO context. A process-wide DeviceId is created on first
 * use and supplies the id sent with the login. Connection and HTTP failures become a short message
 * that is logged, not rethrown. HcAppLoginCoroutine wraps the extension function as a coroutine
 * block so it can be launched in a scope; the scope it receives is not used.
 */
package app.webhost

import android.util.Log
import app.device.DeviceId
import app.network.AuthApi
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import com.ixdetix.incubator.skeleton.qrcode.QRCodeModel
import kotlin.coroutines.intrinsics.suspendCoroutineUninterceptedOrReturn

// logs in with user name and pass code and applies the returned QrCodeModel
suspend fun WebHostFragment.hcAppLogin(userName: String, passCode: String) {
    // The device id lookup and the network call run on the IO dispatcher.
    withContext(Dispatchers.IO) {

        // create the device id holder if needed
        if (DeviceId.instance == null) {
            DeviceId.instance = DeviceId()
        }
        // This is outside the try, so a failure here reaches the caller instead of being logged.
        val deviceId = DeviceId.instance!!.getDeviceId()

        try {
            // get the new data
            val response = suspendCoroutineUninterceptedOrReturn<QRCodeModel> { AuthApi.service.login(AuthApi.userAgent, userName, passCode, deviceId, it) }
            // apply the new data
            applyQrCodeModel(response)
        } catch (ex: Exception) {
            // Example: a 401 response becomes "Request failed: 401", while any other exception
            // type, such as a read timeout, gets the plain text.
            val errorMessage = when (ex) {
                is java.net.ConnectException -> "Connection Failed"
                is retrofit2.HttpException -> "Request failed: ${ex.code()}"
                else -> "Request failed"
            }
            // The page is not told about a failed login; it is only logged.
            Log.e("[hcAppLogin]", errorMessage)
        }
    }
}

// Runs hcAppLogin as a coroutine block
class HcAppLoginCoroutine(
    private val fragment: WebHostFragment,
    private val userName: String,
    private val passCode: String
) : suspend CoroutineScope.() -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        fragment.hcAppLogin(userName, passCode)
    }
}
