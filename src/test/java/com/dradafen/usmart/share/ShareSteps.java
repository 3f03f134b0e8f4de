package com.dradafen.usmart.share;

import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.support.design.widget.NavigationView;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.dradafen.usmart.R;
import com.dradafen.usmart.TestHost;
import com.dradafen.usmart.activity.CaptureActivity;
import com.dradafen.usmart.activity.EditShareActivity;
import com.dradafen.usmart.activity.NewMainActivity;
import com.dradafen.usmart.activity.QrcodeActivity;
import com.dradafen.usmart.activity.ShareManageActivity;
import com.dradafen.usmart.fragment.MyShareFragment;
import com.dradafen.usmart.fragment.ShareToMeFragment;
import com.dradafen.usmart.qrcode.EncodingUtils;
import com.dradafen.usmart.stub.Json;
import com.dradafen.usmart.stub.StandInDevice;
import com.dradafen.usmart.stub.StubServer;
import com.dradafen.usmart.util.SPUtils;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Map;

/** Steps of the share screens, the camera's side of a scan, and other phones talking to the server. */
final class ShareSteps {
    private ShareSteps() {
    }

    /** Signs in, then waits until the app's MQTT session is up: its status query has reached the user's stand-in plug. */
    static NewMainActivity signInOnline(TestHost host) {
        NewMainActivity main = host.signIn();
        StandInDevice plug = StubServer.start().plug;
        host.waitUntil(() -> !plug.received.isEmpty(), 15000);
        return main;
    }

    static String my(String key) {
        return (String) SPUtils.get(RuntimeEnvironment.getApplication(), key, "");
    }

    /** A request to the server as another phone would send it; the reply. */
    @SuppressWarnings("unchecked")
    static Map<String, Object> post(String path, Map<String, Object> body) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:8080" + path).openConnection();
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/json; charset=utf-8");
        try (OutputStream o = c.getOutputStream()) {
            o.write(Json.write(body).getBytes(StandardCharsets.UTF_8));
        }
        return (Map<String, Object>) Json.parse(new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
    }

    static String login(String email) throws Exception {
        Map<?, ?> data = (Map<?, ?>) post("/user/login.do", Map.of("email", email, "password", "secret12")).get("data");
        return (String) ((Map<?, ?>) data.get("userLogin")).get("token");
    }

    /** The user of token pairs a new plug (a running stand-in) named name; its id. */
    static String pairPlug(String token, String hid, String name) throws Exception {
        String id = String.valueOf(post("/user/add/device.do", Map.of("token", token, "hid", hid, "deviceName", name,
                "productId", 2, "deviceWifiSSID", "StandInDeviceNet")).get("data"));
        new StandInDevice(StubServer.start(), id, 2).connect();
        return id;
    }

    static ShareManageActivity openShares(TestHost host, NewMainActivity main, int tab) {
        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.fenxiangguanli, 0);
        ShareManageActivity shares = host.waitFor(ShareManageActivity.class, 5000);
        ((TabLayout) shares.findViewById(R.id.tabs)).getTabAt(tab).select();
        host.step();
        return shares;
    }

    /** My shares → add → tick the devices named → make the code: the QR code the screen shows. */
    static Bitmap makeCode(TestHost host, NewMainActivity main, String... names) {
        openShares(host, main, 0).findViewById(R.id.right).performClick();
        EditShareActivity edit = host.waitFor(EditShareActivity.class, 5000);
        ListView list = edit.findViewById(R.id.device_listview);
        for (String name : names) shadowOf(list).performItemClick(shadowOf(list).findIndexOfItemContainingText(name));
        edit.findViewById(R.id.ok_btn).performClick();
        QrcodeActivity qr = host.waitFor(QrcodeActivity.class, 5000);
        return ((BitmapDrawable) ((ImageView) qr.findViewById(R.id.qrcode_img)).getDrawable()).getBitmap();
    }

    /** The row showing child (a device) under the group showing group (a user) in a share tab; child null: the group row. */
    static View row(int tab, String group, String child) {
        Fragment f = tab == 0 ? MyShareFragment.myShareFragment : ShareToMeFragment.shareToMeFragment;
        ExpandableListView list = f.getView().findViewById(R.id.share_listview);
        boolean inGroup = false;
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            String name = ((TextView) row.findViewById(R.id.name_tv)).getText().toString();
            boolean isGroup = (int) row.getTag(R.layout.item_share_device) == -1;
            if (isGroup) inGroup = name.equals(group);
            if (inGroup && (child == null ? isGroup : !isGroup && name.equals(child))) return row;
        }
        return null;
    }

    /** A long press on a share's row (the list hands it to its long-press listener), then OK in the dialog. */
    static void longPressAndConfirm(TestHost host, View row) {
        ExpandableListView list = (ExpandableListView) row.getParent();
        int pos = list.getPositionForView(row);
        list.getOnItemLongClickListener().onItemLongClick(list, row, pos, list.getItemIdAtPosition(pos));
        confirm(host);
    }

    static void confirm(TestHost host) {
        host.step();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.step();
    }

    static Bitmap qr(String text) {
        return EncodingUtils.createQRCode(text, 300, 300, null);
    }

    /** A 640x480 NV21 preview frame of the picture held in front of the camera (440 px square, grey around). */
    static byte[] frame(Bitmap picture) {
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

    /** The preview surface appears (as the window system does), then the camera delivers a frame of the picture. */
    static void show(TestHost host, CaptureActivity scan, Bitmap picture) {
        SurfaceView view = scan.findViewById(R.id.preview_view);
        for (SurfaceHolder.Callback cb : shadowOf(view).getFakeSurfaceHolder().getCallbacks()) {
            cb.surfaceCreated(view.getHolder());
        }
        Camera camera = ReflectionHelpers.getField(scan, "camera");
        shadowOf(camera).invokePreviewCallback(frame(picture));
        host.step();
    }

    /** How many times the screen on top shows the text. */
    static int shown(TestHost host, String text) {
        return TestHost.describe(host.top()).split("\"" + text + "\"", -1).length - 1;
    }
}
