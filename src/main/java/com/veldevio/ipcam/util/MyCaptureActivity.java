package com.veldevio.ipcam.util;

import com.journeyapps.barcodescanner.CaptureActivity;

/**
 * 扫码页面，交给IntentIntegrator.setCaptureActivity使用
 */
public class MyCaptureActivity extends CaptureActivity {
}
