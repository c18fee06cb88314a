package caldaza.app.activity;

import com.journeyapps.barcodescanner.CaptureActivity;

/**
 * 扫码界面：按 SCAN_MODE 扫码，结果以 SCAN_RESULT 返回
 */
public class ScanQRCodeActivity extends CaptureActivity {
}
