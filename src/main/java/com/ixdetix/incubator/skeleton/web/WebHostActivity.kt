/*
 * Hosts a web-page fragment and does native work for it: QR scanning, permission checks, a loading
 * indicator, and adding calendar events with reminders. onCreate creates or recovers the fragment
 * and hands it any deep-link URI from the launching intent. Callers set pendingAction before
 * launchScanner, and onActivityResult reads it to choose between handling the scanned code
 * natively and passing it to the page's getAddQRCodeData function. Calendar work is staged in
 * pendingCalendarEvent, which manageCalendarEvent consumes once permission is confirmed and then
 * clears.
 */
package com.ixdetix.incubator.skeleton.web

import android.Manifest
import android.content.ContentUris
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.provider.CalendarContract
import android.text.format.DateUtils
import android.util.Log
import android.view.View
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.widget.ContentLoadingProgressBar
import androidx.fragment.app.commitNow
import androidx.lifecycle.lifecycleScope

import app.dialog.CalendarHelper
import app.dialog.PromptData
import app.webhost.HideLoadingTask
import app.webhost.ShowLoadingTask
import app.webhost.WebHostFragment
import app.webhost.webHostQrCode

import com.ixdetix.incubator.skeleton.qrcode.QRCodeScanActivity
import com.google.zxing.integration.android.IntentIntegrator
import com.htcangelfund.hconnect.R

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import java.util.Calendar
import java.util.TimeZone

import org.json.JSONObject

class WebHostActivity : AppCompatActivity() {

    /**
     * Read in onActivityResult: 0 sends a scan to handleScannedCode, 1 sends it to the page
     * script, and any other value drops it. Nothing here resets it after a scan.
     */
    var pendingAction: Int = 0
    /**
     * Event waiting for calendar access. It is written and cleared by manageCalendarEvent, or
     * cancelled and cleared when permission is denied.
     */
    var pendingCalendarEvent : PromptData? = null

    companion object {
        /**
         * Every permission request here uses this one code, so onRequestPermissionsResult tells
         * requests apart by the permission names instead.
         */
        private const val PERMISSION_REQUEST_CODE = 0x006F
    }

    /**
     * Exposed as a plain public field; onCreate replaces it with the restored fragment on
     * recreation.
     */
    @JvmField
    var webFragment = WebHostFragment()

    private var deepLinkUri: Uri? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Asks for dark status-bar icons; the assignment also clears any other system UI flags.
        window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
        setContentView(R.layout.activity_web_host)

        // The fragment is added only on first creation, because on recreation the fragment manager
        // restores the earlier fragment, and the field then refers to that shown one.
        if (savedInstanceState == null) {
            supportFragmentManager.commitNow {
                add(R.id.container, webFragment)
            }
        } else {
            webFragment = supportFragmentManager.findFragmentById(R.id.container) as WebHostFragment
        }
        Log.d("[deepLink]", "[WebHostActivity][onCreate]")
        // Without data in the launching intent, the fragment gets no deep link.
        deepLinkUri = intent?.data
        deepLinkUri?.let { uri ->
            Log.d("[deepLink]", "(WebHostActivity)set deeplink $uri")
            val deepLinkUrl : String = uri.toString()
            webFragment.deepLinkUrl = deepLinkUrl
            Log.d("[deeplink]", "(WebHostFragment)set deepLinkUrlString " + deepLinkUrl)
        }
    }

    /**
     * Runs afterPermit at once only when every listed permission is already granted; an empty
     * array also counts as granted. Otherwise all of them are requested and afterPermit is not
     * kept: onRequestPermissionsResult continues the work based on the permission names.
     */
    fun ensurePermissions(permissions: Array<String>, afterPermit: () -> Unit) {

        val isGranted = permissions.map {
            ContextCompat.checkSelfPermission(
                this,
                it
            )
        }
        if (isGranted.all { it == PackageManager.PERMISSION_GRANTED }) afterPermit()
        else ActivityCompat.requestPermissions(this, permissions, PERMISSION_REQUEST_CODE)
    }

    /**
     * Starts a QR-only scan with no prompt text, locked orientation, no beep and no saved image,
     * shown in QRCodeScanActivity. The result comes back through onActivityResult.
     */
    fun launchScanner() {
        IntentIntegrator(this).apply {
            setDesiredBarcodeFormats(IntentIntegrator.QR_CODE)
            setPrompt("")
            setOrientationLocked(true)
            setBeepEnabled(false)
            setBarcodeImageEnabled(false)
            captureActivity = QRCodeScanActivity::class.java
        }.initiateScan()

    }

    /**
     * Posting puts the indicator task on the UI thread's queue, and the finishing check keeps it
     * off a closing screen. Nothing happens if the layout lacks the indicator.
     */
    private fun showLoading() {
        if (!isFinishing && !isDestroyed) {
            val indicator = findViewById<ContentLoadingProgressBar>(R.id.logon_loading_indicator)
            indicator?.post(ShowLoadingTask(this))
        }
    }

    fun hideLoading() {
        if (!isFinishing && !isDestroyed) {
            val indicator = findViewById<ContentLoadingProgressBar>(R.id.logon_loading_indicator)
            // Posting is what lets handleScannedCode call this from an IO thread.
            indicator?.post(HideLoadingTask(this))
        }
    }

    private suspend fun handleScannedCode(contents: String?) {
        // Null or blank contents return before the indicator is shown.
        if (contents.isNullOrBlank()) return
        showLoading()
        // The scanned contents are handled off the main thread
        withContext(Dispatchers.IO) {
            webHostQrCode(contents)
            hideLoading()
        }
    }

    /**
     * Writes the staged event only when it is cancelable, and answers the page dialog with "true"
     * or "false". A null base context counts as failure. The staged event is cleared in every
     * case, including when it is not cancelable; in that case the dialog is not answered.
     */
    fun manageCalendarEvent () {
        pendingCalendarEvent?.apply {
            if (cancelable) {
                val isSuccess = this@WebHostActivity.baseContext?.let { context ->
                    this@WebHostActivity.addEventInCalendar(
                        context, title, description, timestamp, requestCode
                    )
                } ?: false
                jsResult?.confirm(isSuccess.toString())
            }
        }
        pendingCalendarEvent = null
    }

    /**
     * Finds the app calendar, creating it when the lookup is negative. It then inserts a
     * ten-minute event and a reminder for it, and returns false if either insert yields no URI.
     */
    private fun addEventInCalendar(
        context: Context,
        eventTitle: String,
        description: String,
        startMillis: Long,
        minutesBefore: Int

    ): Boolean {

        var calendarId = CalendarHelper.findCalendarId(context)
        if (calendarId < 0) {
            calendarId = addAccountCalendar(context)
        }
        // Zero is also treated as failure, so creation results of 0 or -1 both stop here.
        if (calendarId <= 0) return false
        // The Calendar round-trip leaves startMillis unchanged. The end is 600,000 ms later, so a
        // start of 1,000,000 gives an end of 1,600,000.
        val mStart = Calendar.getInstance().apply{
            timeInMillis=startMillis
        }.time.time
        val mEnd = Calendar.getInstance().apply{
            timeInMillis=startMillis + DateUtils.MINUTE_IN_MILLIS * 10
        }.time.time

        val uri =
            context.contentResolver.insert(
                Uri.parse("content://com.android.calendar/events"),
                ContentValues().apply {
                    put(CalendarContract.Events.TITLE, eventTitle) //事件標題
                    put(
                        CalendarContract.Events.DESCRIPTION,
                        description
                    ) //事件內容
                    put(
                        CalendarContract.Events.CALENDAR_ID,
                        calendarId
                    )
                    put(
                        CalendarContract.Events.DTSTART,
                        mStart
                    ) //事件起始時間
                    put(
                        CalendarContract.Events.DTEND,
                        mEnd
                    ) //事件結束時間
                    put(
                        CalendarContract.Events.HAS_ALARM,
                        true
                    )
                    put(CalendarContract.Events.HAS_ALARM, 1) //設置有鬧鐘提醒
                    put(
                        CalendarContract.Events.EVENT_TIMEZONE,
                        TimeZone.getDefault().id
                    ) //這個是時區

                })
        (uri ?: return false).let {
            context.contentResolver.insert(
                Uri.parse("content://com.android.calendar/reminders"),
                ContentValues().apply {
                    // The reminder is tied to the new event through the id at the end of the event
                    // URI returned by the insert.
                    put(
                        CalendarContract.Reminders.EVENT_ID,
                        ContentUris.parseId(it)
                    )
                    //提前xx分钟有提醒
                    put(CalendarContract.Reminders.MINUTES, minutesBefore)
                    put(
                        CalendarContract.Reminders.METHOD,
                        CalendarContract.Reminders.METHOD_ALARM
                    )
                }
            ) ?: return false
        }
        return true
    }

    /**
     * Creates a local calendar for a fixed account and name. It returns -1 if the insert yields no
     * URI or a negative id. Otherwise it returns whatever CalendarHelper.findCalendarId reports
     * afterwards, not the inserted id.
     */
    private fun addAccountCalendar(
        context: Context
    ): Int {
        val accountName = "calendar@calendar.example"
        val name = "incubator"
        val displayName = "EventCalendar"
        val calendarColor = Color.BLUE
        val timeZone = TimeZone.getDefault()
        val value = ContentValues().apply {
            put(CalendarContract.Calendars.NAME, name)
            put(
                CalendarContract.Calendars.ACCOUNT_NAME,
                accountName
            )
            put(
                CalendarContract.Calendars.ACCOUNT_TYPE,
                "com.ixdetix.incubator"
            )
            put(
                CalendarContract.Calendars.CALENDAR_DISPLAY_NAME,
                displayName
            )
            put(CalendarContract.Calendars.VISIBLE, 1)
            put(
                CalendarContract.Calendars.CALENDAR_COLOR,
                calendarColor
            )
            put(
                CalendarContract.Calendars.CALENDAR_ACCESS_LEVEL,
                CalendarContract.Calendars.CAL_ACCESS_OWNER
            )
            put(CalendarContract.Calendars.SYNC_EVENTS, 1)
            put(
                CalendarContract.Calendars.CALENDAR_TIME_ZONE,
                timeZone.id
            )
            put(
                CalendarContract.Calendars.OWNER_ACCOUNT,
                accountName
            )
            put(CalendarContract.Calendars.CAN_ORGANIZER_RESPOND, 0)
        }
        // The provider accepts calendar inserts only from a sync adapter, so the URI marks the
        // caller as one and names the account it writes for.
        val calendarUri: Uri? = context.contentResolver.insert(
            Uri.parse("content://com.android.calendar/calendars")
                .buildUpon()
                .appendQueryParameter(
                    CalendarContract.CALLER_IS_SYNCADAPTER,
                    "true"
                )
                .appendQueryParameter(
                    CalendarContract.Calendars.ACCOUNT_NAME,
                    accountName
                )
                .appendQueryParameter(
                    CalendarContract.Calendars.ACCOUNT_TYPE,
                    "com.ixdetix.incubator"
                )
                .build(), value
        )
        var result = -1
        calendarUri?.let {
            val id = ContentUris.parseId(calendarUri)
            if (id >= 0){
                val calendarId = CalendarHelper.findCalendarId(context)
                result =  calendarId

            }
        }
        return result
    }

    /**
     * parseActivityResult returns null for results that are not scans, and those go to the default
     * handling. A null contents value, as from a cancelled scan, is ignored.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        val res = IntentIntegrator.parseActivityResult(requestCode, resultCode, data)

        if (res != null) {
            val barcode = res.contents
            if (barcode != null) {
                if (pendingAction == 0) {
                    // Launched in the lifecycle scope, so the handling is cancelled if the
                    // activity is destroyed.
                    lifecycleScope.launch {
                        handleScannedCode(barcode)
                    }
                }
                if (pendingAction == 1) {
                    val obj = JSONObject()
                    obj.put("scanData", barcode)
                    val strJson = obj.toString()
                    // The JSON text is quoted again as a string literal, so the page receives a
                    // string and not an object. For the code abc the script is
                    // getAddQRCodeData("{\"scanData\":\"abc\"}").
                    val script = "getAddQRCodeData(${JSONObject.quote(strJson)})"
                    webFragment.webView?.evaluateJavascript(script, null)
                }

            }
        } else {
            super.onActivityResult(requestCode, resultCode, data)
        }

    }

    /**
     * Only this activity's request code is handled here. After a full grant, CAMERA as the first
     * name restarts the scan, and a list containing READ_CALENDAR resumes the staged event.
     */
    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        if (requestCode == PERMISSION_REQUEST_CODE) {
            // An interrupted request delivers empty arrays and counts as not granted.
            val isAllGranted = grantResults.isNotEmpty() && grantResults.all { it == PackageManager.PERMISSION_GRANTED }
            if (isAllGranted) when {
                permissions[0] == Manifest.permission.CAMERA -> launchScanner()
                permissions.contains(
                    Manifest.permission.READ_CALENDAR
                ) -> manageCalendarEvent()
            }else {
                Toast.makeText(this, "Please grant permission!", Toast.LENGTH_LONG).show()
                // For calendar requests, the page dialog is cancelled and the staged event
                // dropped, so the page is not left waiting. A camera denial only shows the toast.
                if (permissions.contains(
                        Manifest.permission.READ_CALENDAR
                    )) {
                    pendingCalendarEvent?.jsResult?.cancel()
                    pendingCalendarEvent = null
                }
            }
        } else
            super.onRequestPermissionsResult(requestCode, permissions, grantResults)

    }

    /**
     * The page script decides what back does; the activity is never finished from here.
     */
    override fun onBackPressed() {
        webFragment.webView?.evaluateJavascript("returnBtnHandlerForAndroid()", null)
    }
}
