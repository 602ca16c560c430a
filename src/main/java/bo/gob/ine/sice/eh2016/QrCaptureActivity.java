/*
 * Reads a QR code with the camera and shows the preview on a full-screen SurfaceView. The camera
 * source starts when the surface is created and stops when the surface is destroyed; the camera
 * and detector are released in onDestroy. The detector passes each batch of detections to
 * receiveDetections, which returns the first code as the "Barcode" extra and finishes.
 */
package bo.gob.ine.sice.eh2016;

import android.content.Intent;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.vision.CameraSource;
import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.barcode.Barcode;
import com.google.android.gms.vision.barcode.BarcodeDetector;

import bo.gob.ine.sice.eh2016.herramientas.ActionBarActivityProcess;

/**
 * Lee un codigo QR con la camara y lo devuelve en el extra "Barcode" con CommonStatusCodes.SUCCESS.
 * Sin lectura (Back) el resultado es SUCCESS (0) sin datos.
 */
public class QrCaptureActivity extends ActionBarActivityProcess implements SurfaceHolder.Callback, Detector.Processor<Barcode> {
    private BarcodeDetector detector;
    private CameraSource camara;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SurfaceView vista = new SurfaceView(this);
        setContentView(vista);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setLogo(R.mipmap.ic_activity);
        getSupportActionBar().setDisplayUseLogoEnabled(true);

        // Only the QR_CODE format is detected, so other barcodes never reach receiveDetections.
        detector = new BarcodeDetector.Builder(this).setBarcodeFormats(Barcode.QR_CODE).build();
        // This activity is the processor, so detections arrive in receiveDetections.
        detector.setProcessor(this);
        camara = new CameraSource.Builder(this, detector).setAutoFocusEnabled(true).build();
        // The camera starts only in surfaceCreated, once the holder it draws into exists.
        vista.getHolder().addCallback(this);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        try {
            camara.start(holder);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        camara.stop();
    }

    @Override
    protected void onDestroy() {
        // The camera is released before the detector that it feeds.
        camara.release();
        detector.release();
        super.onDestroy();
    }

    @Override
    public void receiveDetections(Detector.Detections<Barcode> detections) {
        SparseArray<Barcode> codigos = detections.getDetectedItems();
        // Empty batches are ignored, so scanning continues until at least one code is seen.
        if (codigos.size() > 0) {
            // valueAt(0) takes the first entry of the SparseArray; when several codes are in view,
            // the others are dropped.
            setResult(CommonStatusCodes.SUCCESS, new Intent().putExtra("Barcode", codigos.valueAt(0)));
            finish();
        }
    }

    @Override
    public void release() {
    }
}
