/*
 * Full-screen QR scanning screen. It inflates a layout holding a decorated barcode view, lets a
 * CaptureManager configure itself from the launching intent, and starts decoding at once.
 * Lifecycle, state-saving and permission callbacks go to the manager, and key presses to the view,
 * so the camera follows the activity. The back image only triggers back navigation.
 */
package com.ixdetix.incubator.skeleton.qrcode

import android.os.Bundle
import android.view.KeyEvent
import android.view.View
import android.widget.ImageView

import androidx.appcompat.app.AppCompatActivity

import com.htcangelfund.hconnect.R
import com.journeyapps.barcodescanner.CaptureManager
import com.journeyapps.barcodescanner.DecoratedBarcodeView

class QRCodeScanActivity: AppCompatActivity() {

    private lateinit var captureManager: CaptureManager
    private lateinit var barcodeView: DecoratedBarcodeView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_qr_code_scan)

        barcodeView = findViewById<View>(R.id.zxing_barcode_scanner) as DecoratedBarcodeView

        captureManager = CaptureManager(this, barcodeView)
        // Scan options set by the launcher, such as formats and orientation lock, are read from
        // the intent here; saved state is restored when present.
        captureManager.initializeFromIntent(intent, savedInstanceState)

        captureManager.decode()

        findViewById<ImageView>(R.id.qr_code_back)?.setOnClickListener {
            onBackPressed()
        }
    }
    override fun onResume() {
        super.onResume()
        captureManager.onResume()
    }

    override fun onPause() {
        super.onPause()
        captureManager.onPause()
    }

    override fun onDestroy() {
        super.onDestroy()
        captureManager.onDestroy()
    }

    /**
     * Saving the manager's state lets initializeFromIntent restore it after recreation.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        captureManager.onSaveInstanceState(outState)
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        // Keys the barcode view consumes stop here; all others fall back to the default handling.
        return barcodeView.onKeyDown(keyCode, event) || super.onKeyDown(keyCode, event)
    }

    /**
     * The request, the permission names and the results are forwarded to the capture manager.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        captureManager.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }
}
