package com.dradafen.usmart.share;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.dradafen.usmart.R;
import com.dradafen.usmart.TestHost;
import com.dradafen.usmart.activity.CaptureActivity;
import com.dradafen.usmart.qrcode.EncodingUtils;

import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;

/** The camera's side of a scan: a 640x480 NV21 preview frame of a picture held in front of it. */
final class Frames {
    private Frames() {
    }

    /** A frame of the picture, scaled to 440 px square in the middle of a grey background. */
    static byte[] of(Bitmap picture) {
        int w = 640, h = 480, side = 440, ox = (w - side) / 2, oy = (h - side) / 2;
        byte[] frame = new byte[w * h * 3 / 2];
        Arrays.fill(frame, (byte) 128);
        for (int y = 0; y < side; y++) {
            for (int x = 0; x < side; x++) {
                int c = picture.getPixel(x * picture.getWidth() / side, y * picture.getHeight() / side);
                frame[(oy + y) * w + ox + x] = (byte) ((Color.red(c) * 30 + Color.green(c) * 59 + Color.blue(c) * 11) / 100);
            }
        }
        return frame;
    }

    static Bitmap qr(String text) {
        return EncodingUtils.createQRCode(text, 300, 300, null);
    }

    /** The preview surface appears (as the window system does), then the camera delivers a frame of the picture. */
    static void show(TestHost host, CaptureActivity scan, Bitmap picture) {
        SurfaceView view = scan.findViewById(R.id.preview_view);
        for (SurfaceHolder.Callback cb : shadowOf(view).getFakeSurfaceHolder().getCallbacks()) {
            cb.surfaceCreated(view.getHolder());
        }
        Camera camera = ReflectionHelpers.getField(scan, "camera");
        shadowOf(camera).invokePreviewCallback(of(picture));
        host.step();
    }
}
