/*
 * Scans QR codes from the back camera and, when a code carries masterToken and dids query
 * parameters, posts them with the stored token to the add-share endpoint. The camera is opened in
 * onResume and released in onPause, and preview starts only once both the camera and the surface
 * exist, whichever comes last. Each frame is requested singly, decoded off the main thread and
 * reported to mHandler, which either asks for the next frame or hands the text to acceptShare. The
 * accepting flag stops further frames and requests once a share request is under way, and the
 * server's reply closes the screen.
 */
package com.dradafen.usmart.activity;

import android.app.ProgressDialog;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import com.dradafen.usmart.R;
import com.dradafen.usmart.bean.Constant;
import com.dradafen.usmart.bean.HttpURL;
import com.dradafen.usmart.bean.MsgCode;
import com.dradafen.usmart.util.SPUtils;
import com.dradafen.usmart.util.ToastShow;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Scans a share QR code (made by QrcodeActivity) with the camera and accepts that share:
 * the shared devices are added to my account.
 */
public class CaptureActivity extends BaseToolBarActivity implements SurfaceHolder.Callback {

    private Camera camera;
    private SurfaceHolder holder;
    /**
     * Set and cleared by the surface callbacks; startPreview needs it together with an open
     * camera.
     */
    private boolean hasSurface = false;
    /**
     * True from the moment a share request starts; it blocks a second request and stops frames
     * from being asked for again.
     */
    private boolean accepting = false;
    private ProgressDialog dialog;
    private OkHttpClient mOkHttpClient = new OkHttpClient();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_capture);
        dialog = new ProgressDialog(this);
        // The dialog cannot be dismissed by the user, so it stays up until the server reply is
        // handled.
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        holder = ((SurfaceView) findViewById(R.id.preview_view)).getHolder();
        holder.addCallback(this);
    }

    @Override
    public void initToolbar() {
        super.initToolbar();
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(getString(R.string.main_scan_qrcode));
        getToolbar().setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Camera.open throws a RuntimeException when the camera is busy or access is refused, and
        // returns null when there is no back camera; both cases end the screen with a toast.
        try {
            camera = Camera.open();
        } catch (RuntimeException e) {
            camera = null;
        }
        if (camera == null) {
            ToastShow.Show(getApplicationContext(), getString(R.string.main_open_camera_failed));
            finish();
            return;
        }
        // This returns early if the surface is not created yet; surfaceCreated then starts the
        // preview.
        startPreview();
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (camera != null) {
            // The callback is cleared before release so that no frame is delivered to a released
            // camera.
            camera.setOneShotPreviewCallback(null);
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops pending messages, such as the 1500 ms re-arm, so they do not run on a destroyed
        // screen.
        mHandler.removeCallbacksAndMessages(null);
    }

    private void startPreview() {
        if (camera == null || !hasSurface) {
            return;
        }
        try {
            Camera.Parameters parameters = camera.getParameters();
            if (parameters.getSupportedFocusModes() != null && parameters.getSupportedFocusModes()
                    .contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
                parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
                camera.setParameters(parameters);
            }
            camera.setPreviewDisplay(holder);
            // This rotates only the on-screen preview for portrait; the frame bytes stay
            // unrotated, and QR decoding reads codes in any orientation.
            camera.setDisplayOrientation(90);
            camera.startPreview();
            // One-shot: only a single frame is delivered, and mHandler case 1 asks for the next
            // one.
            camera.setOneShotPreviewCallback(previewCallback);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        hasSurface = true;
        startPreview();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        hasSurface = false;
    }

    // Each preview frame is decoded on a worker thread; the next frame is asked for when it held no QR code.
    private Camera.PreviewCallback previewCallback = new Camera.PreviewCallback() {
        @Override
        public void onPreviewFrame(final byte[] data, Camera cam) {
            // Read on the callback thread, before the worker starts, while the camera is still
            // open.
            final Camera.Size size = cam.getParameters().getPreviewSize();
            new Thread(new Runnable() {
                @Override
                public void run() {
                    String text = null;
                    try {
                        // Uses the first width times height bytes, the luminance plane of the
                        // default NV21 preview format, over the whole frame without mirroring.
                        PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, size.width, size.height,
                                0, 0, size.width, size.height, false);
                        text = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(source))).getText();
                    } catch (Exception e) {
                        // no QR code in this frame
                    }
                    // Sends what 0 with the text on success, or 1 when decoding threw, for
                    // instance because the frame held no code.
                    mHandler.sendMessage(MsgCode.getMessage(text == null ? 1 : 0, text));
                }
            }).start();
        }
    };

    /**
     * Created on the main thread, so every case runs there, where the camera, the dialog and the
     * flags are touched.
     */
    Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    Log.i("wmy", "scanned " + msg.obj);
                    // No re-arm here, because acceptShare either starts the request or schedules
                    // case 1 itself.
                    acceptShare((String) msg.obj);
                    break;
                case 1:
                    // camera is null after onPause, and a running request suppresses scanning.
                    if (camera != null && !accepting) {
                        camera.setOneShotPreviewCallback(previewCallback);
                    }
                    break;
                case MsgCode.ADD_SHARE_SUCCESS:
                    if (dialog.isShowing()) dialog.dismiss();
                    ToastShow.Show(getApplicationContext(), getString(R.string.main_add_share_success));
                    if (NewMainActivity.newMainActivity != null) {
                        NewMainActivity.newMainActivity.needtoProgressDevice = true;
                    }
                    finish();
                    break;
                case MsgCode.ADD_SHARE_FAILED:
                    if (dialog.isShowing()) dialog.dismiss();
                    // Every failure path puts a text in obj: the no-network string, the server's
                    // errorMsg or the exception text.
                    ToastShow.Show(getApplicationContext(), getString(R.string.main_add_share_failed) + msg.obj.toString());
                    finish();
                    break;
            }
        }
    };

    private void acceptShare(String content) {
        if (accepting) {
            return;
        }
        Uri uri = Uri.parse(content);
        // getQueryParameter throws on opaque URIs such as tel:123, so those are treated as having
        // no parameters.
        String masterToken = uri.isHierarchical() ? uri.getQueryParameter("masterToken") : null;
        String dids = uri.isHierarchical() ? uri.getQueryParameter("dids") : null;
        // For example, ...?masterToken=abc&dids=1,2 passes. If either value is missing or empty, a
        // toast is shown and the next frame is requested after 1500 ms, so the same code is not
        // reported on every frame.
        if (masterToken == null || masterToken.length() == 0 || dids == null || dids.length() == 0) {
            ToastShow.Show(getApplicationContext(), getString(R.string.main_not_share_qrcode));
            mHandler.sendEmptyMessageDelayed(1, 1500);
            return;
        }
        accepting = true;
        dialog.setMessage(getString(R.string.main_adding_share));
        dialog.show();
        JSONObject obj = new JSONObject();
        try {
            obj.put("masterToken", masterToken);
            obj.put("dids", dids);
            // org.json's put removes the key when the value is null, so invalidTime is left out
            // when the code lacks it.
            obj.put("invalidTime", uri.getQueryParameter("invalidTime"));
            obj.put("key", "10000");
            obj.put("requestTime", "" + System.currentTimeMillis());
            obj.put("token", SPUtils.get(getApplicationContext(), "token", ""));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        RequestBody requestBody = RequestBody.create(Constant.JSON, obj.toString());
        Request request = new Request.Builder().url(HttpURL.ADD_SHARE_URL).post(requestBody).build();
        // OkHttp runs these callbacks on a background thread, so the results go through mHandler.
        mOkHttpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                mHandler.sendMessage(MsgCode.getMessage(MsgCode.ADD_SHARE_FAILED, getString(R.string.nonetwork)));
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String str = response.body().string();
                Log.i("wmy", "add share result= " + str);
                try {
                    JSONObject jo = new JSONObject(str);
                    // A missing resultCode makes getString throw, which is reported as a failure
                    // with the exception text; optString below gives an empty message when
                    // errorMsg is absent.
                    if (jo.getString("resultCode").equals("1")) {
                        mHandler.sendMessage(MsgCode.getMessage(MsgCode.ADD_SHARE_SUCCESS));
                    } else {
                        mHandler.sendMessage(MsgCode.getMessage(MsgCode.ADD_SHARE_FAILED, jo.optString("errorMsg")));
                    }
                } catch (JSONException e) {
                    mHandler.sendMessage(MsgCode.getMessage(MsgCode.ADD_SHARE_FAILED, e.toString()));
                }
            }
        });
    }
}
