/*
 * Remote-control screen for one LED strip. It reads a device id from the launching intent, looks
 * up the matching Device model and MySocket, and turns taps and drags into command strings built
 * by ConvertUtil and sent with sendMqttData. Power, brightness (two buttons and a draggable bar),
 * six scene modes, a speed dial and a palette dialog with a colour wheel and eight preset swatches
 * each send a command, show the shared progress dialog and arm a timeout check. Replies come in
 * through updateStatus, which parses the JSON, writes status fields into the shared Devices model
 * and posts Handler messages. The Handler then redraws the power button, slider, scene icons,
 * speed needle and swatches, using the receiving flag and the needToChange flags to know which
 * reply it is handling.
 */
package com.dradafen.usmart.activity;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dradafen.usmart.R;
import com.dradafen.usmart.bean.Device;
import com.dradafen.usmart.bean.Devices;
import com.dradafen.usmart.bean.MsgCode;
import com.dradafen.usmart.bean.MySocket;
import com.dradafen.usmart.util.ConvertUtil;
import com.dradafen.usmart.util.DeviceManager;
import com.dradafen.usmart.util.SocketManager;
import com.dradafen.usmart.util.ToastShow;
import com.dradafen.usmart.util.Util;

import java.math.BigDecimal;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One onClick method serves every button on the screen and the eight preset swatches inside the
 * palette dialog, dispatching on the view id.
 */
public class LedStripLightRemoteActivity extends BaseToolBarActivity implements View.OnClickListener {
	/**
	 * Set only from the device's reported S field (S == 1 means on) and cleared when the socket
	 * goes offline; onClick reads it to pick whether the power command asks for 0 or 1.
	 */
	private boolean power = false;
	private MySocket socket;
	/**
	 * Index 0 always holds 128 and is used only for logging; getColor stores red in index 1, blue
	 * in index 2 and green in index 3, so callers must reorder before building hex or HSB.
	 */
	private int[] rgb = new int[4];
	/**
	 * Holds hue, saturation and brightness in that order; the brightness buttons and bar resend
	 * hsb[0] and hsb[1] with the new brightness, so this must stay in step with the last known
	 * colour.
	 */
	private float[] hsb = new float[3];
	private Device device;
	/**
	 * Palette dialog, built once in onCreate and only when a socket exists; shown from either
	 * colour control.
	 */
	private Dialog tiaosepanDialog;
	private int o_x, o_y;//调色盘中心坐标
	/**
	 * Last ARGB pixel sampled from the palette bitmap in getColor.
	 */
	private int pixel;
	/**
	 * Distance in pixels from the wheel centre to the last touch, written by adjustArea as a side
	 * effect.
	 */
	private int inner;
	/**
	 * Every command path checks this first and shows the offline toast instead of sending when it
	 * is false.
	 */
	private boolean isConnect;
	private Button power_btn;
	/**
	 * Single progress dialog shared by status queries and all commands; every success, failure and
	 * timeout path dismisses it.
	 */
	private ProgressDialog dialog;
	/**
	 * Last command string built; getBri relies on one of its three branches assigning it before
	 * sendCmd.
	 */
	private String cmd;

	/**
	 * Rendered copy of the wheel background, the same size as rl_father, so touch coordinates can
	 * be used directly as pixel coordinates; null until Handler message 1 runs.
	 */
	private Bitmap bm;
	private RelativeLayout rl_father;
	private RelativeLayout rl_mezi;
	/**
	 * Last known brightness in the 0 to 1 range, resent unchanged with every scene command
	 * together with hue and sat.
	 */
	private double bri;
	private String id;
	private TextView down_tv, up_tv;
	private ImageView rl_father1;
	private ImageView scene_img1, scene_img2, scene_img3, scene_img4, scene_img5, scene_img6;
	private LinearLayout scene_layout1, scene_layout2, scene_layout3, scene_layout4, scene_layout5, scene_layout6, jia_layout, jian_layout;
	private LinearLayout layout1, layout2, layout3, layout4, layout5, layout6, layout7, layout8;
	private LinearLayout color_layout1, color_layout2, color_layout3, color_layout4, color_layout5, color_layout6, color_layout7, color_layout8;
	private LinearLayout tiaosepan_layout;
	private RelativeLayout ness_bar;
	/**
	 * Static handle to the live instance, assigned in onCreate and set back to null in onDestroy,
	 * so a null value means no screen is open.
	 */
	public static LedStripLightRemoteActivity ledStripLightRemoteActivity;
	/**
	 * Screen density in dpi; every pixel offset here is written as dpi*n/320 with integer
	 * division, so dpi 480 turns 24 into 36 pixels and 48 into 72.
	 */
	private static int dpi;
	private RelativeLayout rl_mezi1;
	private LinearLayout selector_color_layout;
	private String currentColor;//当前选中颜色的16进制标示


	/**
	 * Scene mode last requested (1 to 6, 0 for none); the status-success message highlights it
	 * with setBg when neither brightness nor colour is pending.
	 */
	private int currentMode = 0;
	/**
	 * True from sendCmd until a successful reply arrives; delayDismiss only posts its success
	 * message once this is false, which keeps success from showing earlier than one second after
	 * sending.
	 */
	private boolean receiving = false;
	/**
	 * Time of the last sendCmd, compared with the reply time in parseData to decide who posts the
	 * success message.
	 */
	private long sendTime;
	/**
	 * Speed level confirmed by the device (1 to 12); the plus and minus guards read this, not
	 * currentSpeedLevel.
	 */
	private int lastSpeedLevel = 1;
	/**
	 * Speed level being requested; copied into lastSpeedLevel only on SET_DEVICE_SPEED_SUCCESS or
	 * a status reply.
	 */
	private int currentSpeedLevel = 1;
	/**
	 * Brightness in tenths, 0 to 10; the down and up buttons stop at these ends.
	 */
	private int currentBriLevel;
	/**
	 * Brightness being requested, always currentBriLevel / 10 or the rounded bar value, e.g. level
	 * 7 gives 0.7.
	 */
	private float currentBri = 0;
	/**
	 * Preset swatch number (1 to 8) chosen last, highlighted once the status-success message
	 * arrives.
	 */
	private int currcolor;
	/**
	 * Tells the status-success message to move the bar thumb to currentBri; checked before
	 * needToChangeColor, so a brightness change wins if both are set.
	 */
	private boolean needToChangeBri = false;
	private boolean needToChangeColor = false;
	/**
	 * Maps each speed level to a needle rotation in degrees, about 24 degrees per step from 32 at
	 * level 1 to 296 at level 12.
	 */
	private HashMap<Integer, Integer> speed_degree_map = new HashMap<>();
	private ImageView zhen_img;
	private TextView speed_tv;
	/**
	 * True while a preset swatch command is in flight; it stops setColorSector from
	 * re-highlighting a swatch from stale model values and makes the success message highlight
	 * currcolor.
	 */
	private boolean sendingStandardColor = false;
	private int hue;
	private double sat;
	/**
	 * Wheel background captured once in onCreate and rendered into bm each time the palette opens.
	 */
	private Drawable rlFatherBackground;
	/**
	 * Width of the brightness bar, stored by Handler message 10 after layout; while it is 0 the
	 * bar offset (ness_bar width - bar_width) / 2 is half the bar and the inner range is nearly
	 * empty.
	 */
	private int bar_width;
	/**
	 * Deadline ten seconds after the last send or status query; a CHECK_TIMEOUT message only
	 * dismisses the dialog once this has passed and needToCheckTimeout is still set.
	 */
	private long timeoutTime;
	private boolean needToCheckTimeout = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_led_strip_light_remote);
		// Stored before any early finish so the static handle is valid for the whole life of this
		// instance.
		ledStripLightRemoteActivity = this;

		power_btn = (Button) findViewById(R.id.power_btn);
		dialog = new ProgressDialog(this);
		rl_father1 = (ImageView) findViewById(R.id.rl_father1);
		ness_bar = (RelativeLayout) findViewById(R.id.ness_bar);
		Log.i("wmy", rl_father1.getWidth() + " " + rl_father1.getHeight());
		rl_mezi1 = (RelativeLayout) findViewById(R.id.rl_mezi1);
		scene_img1 = (ImageView) findViewById(R.id.scene_img1);
		scene_img2 = (ImageView) findViewById(R.id.scene_img2);
		scene_img3 = (ImageView) findViewById(R.id.scene_img3);
		scene_img4 = (ImageView) findViewById(R.id.scene_img4);
		scene_img5 = (ImageView) findViewById(R.id.scene_img5);
		scene_img6 = (ImageView) findViewById(R.id.scene_img6);
		scene_layout1 = (LinearLayout) findViewById(R.id.scene_layout1);
		scene_layout2 = (LinearLayout) findViewById(R.id.scene_layout2);
		scene_layout3 = (LinearLayout) findViewById(R.id.scene_layout3);
		scene_layout4 = (LinearLayout) findViewById(R.id.scene_layout4);
		scene_layout5 = (LinearLayout) findViewById(R.id.scene_layout5);
		scene_layout6 = (LinearLayout) findViewById(R.id.scene_layout6);
		tiaosepan_layout = (LinearLayout) findViewById(R.id.tiaosepan_layout);
		selector_color_layout = (LinearLayout) findViewById(R.id.selector_color_layout);


		zhen_img = (ImageView) findViewById(R.id.zhen_img);
		down_tv = (TextView) findViewById(R.id.down_tv);
		up_tv = (TextView) findViewById(R.id.up_tv);
		jia_layout = (LinearLayout) findViewById(R.id.jia_layout);
		jian_layout = (LinearLayout) findViewById(R.id.jian_layout);
		speed_tv = (TextView) findViewById(R.id.speed_tv);


		power_btn.setOnClickListener(this);
		scene_layout1.setOnClickListener(this);
		scene_layout2.setOnClickListener(this);
		scene_layout3.setOnClickListener(this);
		scene_layout4.setOnClickListener(this);
		scene_layout5.setOnClickListener(this);
		scene_layout6.setOnClickListener(this);
		tiaosepan_layout.setOnClickListener(this);
		down_tv.setOnClickListener(this);
		up_tv.setOnClickListener(this);
		jia_layout.setOnClickListener(this);
		jian_layout.setOnClickListener(this);
		selector_color_layout.setOnClickListener(this);

		// Device id from the intent; every reply is matched against it, so a different id makes
		// all replies be ignored.
		id = getIntent().getStringExtra("id");
		device = Devices.getInstance().getById(id);
		if (device != null) {
			getSupportActionBar().setTitle(device.deviceName);
		}
		// Looked up by id; when absent the screen closes below without building the palette dialog
		// or touch listeners.
		socket = SocketManager.getInstance().sMap.get(id);
		dpi=DeviceManager.getInstance().getDEVICE_DENSITY_DPI();
		// Starting values only; getColor overwrites indexes 1 to 3 on every palette touch.
		rgb[0] = 128;
		rgb[1] = 255;
		rgb[2] = 0;
		rgb[3] = 0;

		// Needle angles for levels 1 to 12; levels outside this range return null and the code
		// that reads the map then leaves the needle alone.
		speed_degree_map.put(1, 32);
		speed_degree_map.put(2, 56);
		speed_degree_map.put(3, 78);
		speed_degree_map.put(4, 104);
		speed_degree_map.put(5, 128);
		speed_degree_map.put(6, 152);
		speed_degree_map.put(7, 176);
		speed_degree_map.put(8, 200);
		speed_degree_map.put(9, 226);
		speed_degree_map.put(10, 250);
		speed_degree_map.put(11, 274);
		speed_degree_map.put(12, 296);

		// Needle starts at level 1 until a status reply gives the real speed.
		zhen_img.setRotation(speed_degree_map.get(1));

		// Without a socket nothing can be sent, so the screen shows a toast and finishes at once.
		if (socket == null) {
			ToastShow.Show(getApplicationContext(), getString(R.string.no_device));
			finish();
		} else {
			// Set here, and by the 1040 and 1041 notices.
			isConnect = SocketManager.getInstance().checkConnect(id);
			// Brightness bar: while dragging, the thumb follows the finger only inside the inner
			// range; on release it is placed and a brightness command is sent for the release
			// position.
			ness_bar.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent e) {
					switch (e.getAction()) {
						case MotionEvent.ACTION_MOVE:
							if (isInner(e.getX())) {
								// Shifts the thumb left by dpi*24/320 pixels (36 at dpi 480) so
								// its position lines up with the finger.
								rl_mezi1.setX(e.getX() - dpi*24/320);
								rl_mezi1.postInvalidate();
							}
							break;
						case MotionEvent.ACTION_UP:
							if (isInner(e.getX())) {
								rl_mezi1.setX(e.getX() - dpi*24/320);
							} else if (e.getX() >=  (ness_bar.getWidth() - bar_width) / 2 + bar_width - dpi*48/320) {
								rl_mezi1.setX((ness_bar.getWidth() - bar_width) / 2 + bar_width - dpi*48/320);
							} else if (e.getX() <=  (ness_bar.getWidth() - bar_width) / 2) {
								rl_mezi1.setX((ness_bar.getWidth() - bar_width) / 2);
							}
							// Keeps the thumb on the bar's top edge whatever the vertical finger
							// position.
							rl_mezi1.setY(0);
							rl_mezi1.postInvalidate();
							// The thumb moves even when offline, but no command is sent then.
							if (isConnect) {
								getBri(e.getX());
							} else {
								ToastShow.Show(getApplicationContext(), getString(R.string.device_offline1));
							}
							break;
					}
						return true;
					}
				});

			// Palette dialog that closes on back or on a tap outside.
			tiaosepanDialog = new Dialog(this, R.style.my_wifi_list_dialog);
			tiaosepanDialog.setContentView(R.layout.dialog_tiaosepan);
			tiaosepanDialog.setCanceledOnTouchOutside(true);
			tiaosepanDialog.setCancelable(true);
			rl_father = (RelativeLayout) tiaosepanDialog.findViewById(R.id.rl_father);
			rl_mezi = (RelativeLayout) tiaosepanDialog.findViewById(R.id.rl_mezi);
			layout1 = (LinearLayout) tiaosepanDialog.findViewById(R.id.layout1);
			layout2 = (LinearLayout) tiaosepanDialog.findViewById(R.id.layout2);
			layout3 = (LinearLayout) tiaosepanDialog.findViewById(R.id.layout3);
			layout4 = (LinearLayout) tiaosepanDialog.findViewById(R.id.layout4);
			layout5 = (LinearLayout) tiaosepanDialog.findViewById(R.id.layout5);
			layout6 = (LinearLayout) tiaosepanDialog.findViewById(R.id.layout6);
			layout7 = (LinearLayout) tiaosepanDialog.findViewById(R.id.layout7);
			layout8 = (LinearLayout) tiaosepanDialog.findViewById(R.id.layout8);

			color_layout1 = (LinearLayout) tiaosepanDialog.findViewById(R.id.color_layout1);
			color_layout2 = (LinearLayout) tiaosepanDialog.findViewById(R.id.color_layout2);
			color_layout3 = (LinearLayout) tiaosepanDialog.findViewById(R.id.color_layout3);
			color_layout4 = (LinearLayout) tiaosepanDialog.findViewById(R.id.color_layout4);
			color_layout5 = (LinearLayout) tiaosepanDialog.findViewById(R.id.color_layout5);
			color_layout6 = (LinearLayout) tiaosepanDialog.findViewById(R.id.color_layout6);
			color_layout7 = (LinearLayout) tiaosepanDialog.findViewById(R.id.color_layout7);
			color_layout8 = (LinearLayout) tiaosepanDialog.findViewById(R.id.color_layout8);

			layout1.setOnClickListener(this);
			layout2.setOnClickListener(this);
			layout3.setOnClickListener(this);
			layout4.setOnClickListener(this);
			layout5.setOnClickListener(this);
			layout6.setOnClickListener(this);
			layout7.setOnClickListener(this);
			layout8.setOnClickListener(this);


			// Read once here so the same drawable is rendered each time the dialog opens.
			rlFatherBackground = rl_father.getBackground();

			// Wheel touch: down shows the marker, move drags it inside the wheel, and up inside
			// the wheel samples the colour and sends it.
			rl_father.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent e) {
					switch (e.getAction()) {
						case MotionEvent.ACTION_DOWN:
							rl_mezi.setVisibility(View.VISIBLE);
							break;
						case MotionEvent.ACTION_UP:
							Log.i("wmy", "上提" + e.getX() + " " + e.getY());
							// adjustArea measures from o_x and o_y, which are 0 until Handler
							// message 1 has run after the dialog opened.
							if (adjustArea(o_x, o_y, e.getX(), e.getY())) {
								rl_mezi.setX(e.getX() - dpi * 16 / 320);
								rl_mezi.setY(e.getY() - dpi * 16 / 320);
								rl_mezi.postInvalidate();
								if (isConnect) {
									getColor((int) e.getX(), (int) e.getY());
								} else {
									ToastShow.Show(getApplicationContext(), getString(R.string.device_offline1));
								}
							} else {
								// Returning false for a release outside the wheel leaves the event
								// unconsumed and sends nothing.
								return false;
							}
							break;
						case MotionEvent.ACTION_MOVE:
							if (adjustArea(o_x, o_y, e.getX(), e.getY())) {
								rl_mezi.setX(e.getX() - dpi * 16 / 320);
								rl_mezi.setY(e.getY() - dpi * 16 / 320);
								rl_mezi.postInvalidate();
							} else {
								return false;
							}
							break;
					}
					return true;
				}
			});
			// First status query, sent as soon as the screen is ready; its reply fills the whole
			// screen.
			checkStatus();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The 100 ms delay lets the layout pass finish so message 10 can read a real bar width.
		mHandler.sendEmptyMessageDelayed(10, 100);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Clears the static handle so a closed screen is not reached through it.
		ledStripLightRemoteActivity=null;
	}

	/**
	 * Closes the progress dialog only when the reply is for this screen's device id.
	 */
	public void dismissDialog(String deviceid) {
		if (dialog != null && deviceid.equals(id)) {
			if (dialog.isShowing()) {
				dialog.dismiss();
			}
		}
	}


	/**
	 * Entry point for device replies: for this device it closes the dialog, updates the model
	 * through parseData and then posts CHECK_STATUS, which redraws the screen from the model.
	 */
	public void updateStatus(String data, String deviceid) {
		if (deviceid.equals(id)) {
			Log.i("wmy", "363 CHECK_STATUS");
			if (dialog.isShowing()) {
				dialog.dismiss();
			}
			// Must run before CHECK_STATUS is posted, because the Handler reads the fields that
			// parseData writes into the Devices model.
			parseData(data);
			mHandler.sendEmptyMessage(MsgCode.CHECK_STATUS);

		}

	}

	@Override
	public void initToolbar() {
		super.initToolbar();
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		if (device != null) {
			getSupportActionBar().setTitle(device.deviceName);
		}

		getToolbar().setNavigationOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();

			}
		});

	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
			case R.id.power_btn:
				if (isConnect) {
					// Sends the opposite of the last reported state: 0 when on, 1 when off; power
					// itself only changes when a later status reply arrives.
					if (power) {
						cmd = ConvertUtil.getInstance().convertLedPowerCmd(id, 0);
					} else {
						cmd = ConvertUtil.getInstance().convertLedPowerCmd(id, 1);
					}
					sendCmd(cmd);
					delayDismiss(MsgCode.SEND_SUCCESS);
				} else {
					ToastShow.Show(getApplicationContext(), getString(R.string.device_offline1));
				}
				break;
			case R.id.tiaosepan_layout:
				if (isConnect) {
					// The dialog is shown first; its views need a layout pass before their size
					// can be read.
					tiaosepanDialog.show();
					// After 200 ms message 1 reads the wheel size and renders bm, so a release
					// sooner than that has no bitmap to sample.
					mHandler.postDelayed(new Runnable() {
						@Override
						public void run() {
							mHandler.sendEmptyMessage(1);
						}
					}, 200);
				} else {
					ToastShow.Show(getApplicationContext(), getString(R.string.device_offline1));
				}
				break;
			case R.id.selector_color_layout:
				if (isConnect) {
					tiaosepanDialog.show();
					mHandler.postDelayed(new Runnable() {
						@Override
						public void run() {
							mHandler.sendEmptyMessage(1);
						}
					}, 200);
				} else {
					ToastShow.Show(getApplicationContext(), getString(R.string.device_offline1));
				}
				break;
			case R.id.down_tv:
				if (isConnect) {
					// At level 0 the tap is only logged and nothing is sent.
					if (currentBriLevel != 0) {
						currentBriLevel -= 1;
						// Level 3 becomes 2 and currentBri 0.2; the same colour is resent with
						// mode 0.
						currentBri = (float) (currentBriLevel * 1.0 / 10);
						Log.i("wmy", "下调 = " + currentBriLevel + " currentBri = " + currentBri);
						cmd = ConvertUtil.getInstance().convertLedCmd(id, 1, (int) hsb[0], hsb[1], currentBri, 0);
						sendCmd(cmd);
						// Set after sending so the success message moves the thumb to the new
						// level.
						needToChangeBri = true;
						delayDismiss(MsgCode.SET_DEVICE_STATUS_SUCCESS);
					} else {
						Log.i("wmy", "下调 没有响应 currentBriLevel =  " + currentBriLevel);
					}
				} else {
					ToastShow.Show(getApplicationContext(), getString(R.string.device_offline1));
				}
				break;
			case R.id.up_tv:
				if (isConnect) {
					// At level 10 the tap is only logged and nothing is sent.
					if (currentBriLevel != 10) {
						currentBriLevel += 1;
						currentBri = (float) (currentBriLevel * 1.0 / 10);
						Log.i("wmy", "上调 = " + currentBriLevel + " currentBri = " + currentBri);
						cmd = ConvertUtil.getInstance().convertLedCmd(id, 1, (int) hsb[0], hsb[1], currentBri, 0);
						sendCmd(cmd);
						needToChangeBri = true;
						delayDismiss(MsgCode.SET_DEVICE_STATUS_SUCCESS);
					} else {
						Log.i("wmy", "上调 没有响应 currentBriLevel =  " + currentBriLevel);
					}
				} else {
					ToastShow.Show(getApplicationContext(), getString(R.string.device_offline1));
				}
				break;
			// Each scene tap sends the stored hue, sat and bri with the scene number 1 to 6 as the
			// last argument.
			case R.id.scene_layout1:
				if (isConnect) {
					dialog.setMessage(getString(R.string.sending));
					dialog.setCancelable(false);
					dialog.setCanceledOnTouchOutside(false);
					dialog.show();
					cmd = ConvertUtil.getInstance().convertLedCmd(id, 1, hue, sat, bri, 1);
					sendCmd(cmd);
					delayDismiss(MsgCode.SET_DEVICE_STATUS_SUCCESS);
					// Recorded right after sending; the delayed success message runs later on the
					// same thread and reads it in setBg.
					currentMode = 1;
				} else {
					ToastShow.Show(getApplicationContext(), getString(R.string.device_offline1));
				}
				break;
			case R.id.scene_layout2:
				if (isConnect) {
					dialog.setMessage(getString(R.string.sending));
					dialog.setCancelable(false);
					dialog.setCanceledOnTouchOutside(false);
					dialog.show();
					cmd = ConvertUtil.getInstance().convertLedCmd(id, 1, hue, sat, bri, 2);
					sendCmd(cmd);
					delayDismiss(MsgCode.SET_DEVICE_STATUS_SUCCESS);
					currentMode = 2;
				} else {
					ToastShow.Show(getApplicationContext(), getString(R.string.device_offline1));
				}
				break;
			case R.id.scene_layout3:
				if (isConnect) {
					dialog.setMessage(getString(R.string.sending));
					dialog.setCancelable(false);
					dialog.setCanceledOnTouchOutside(false);
					dialog.show();
					cmd = ConvertUtil.getInstance().convertLedCmd(id, 1, hue, sat, bri, 3);
					sendCmd(cmd);
					delayDismiss(MsgCode.SET_DEVICE_STATUS_SUCCESS);
					currentMode = 3;
				} else {
					ToastShow.Show(getApplicationContext(), getString(R.string.device_offline1));
				}
				break;
			case R.id.jian_layout:
				if (isConnect) {
					// Guarded by the confirmed level, so one tap works even if a previous request
					// failed to update lastSpeedLevel.
					if (lastSpeedLevel != 1) {
						currentSpeedLevel -= 1;
						// The device uses the reversed scale, so level 4 is sent as 9 and level 12
						// as 1.
						cmd = ConvertUtil.getInstance().convertLedSpeedCmd(id, 13 - currentSpeedLevel);
						sendCmd(cmd);
						delayDismiss(MsgCode.SET_DEVICE_SPEED_SUCCESS);
					}
				} else {
					ToastShow.Show(getApplicationContext(), getString(R.string.device_offline1));
				}
				break;
			case R.id.jia_layout:
				if (isConnect) {
					// Upper guard; level 12 is the fastest value the needle map covers.
					if (lastSpeedLevel != 12) {
						currentSpeedLevel += 1;
						cmd = ConvertUtil.getInstance().convertLedSpeedCmd(id, 13 - currentSpeedLevel);
						sendCmd(cmd);
						delayDismiss(MsgCode.SET_DEVICE_SPEED_SUCCESS);
					}
				} else {
					ToastShow.Show(getApplicationContext(), getString(R.string.device_offline1));
				}
				break;
			case R.id.scene_layout4:
				if (isConnect) {
					dialog.setMessage(getString(R.string.sending));
					dialog.setCancelable(false);
					dialog.setCanceledOnTouchOutside(false);
					dialog.show();
					cmd = ConvertUtil.getInstance().convertLedCmd(id, 1, hue, sat, bri, 4);
					sendCmd(cmd);
					delayDismiss(MsgCode.SET_DEVICE_STATUS_SUCCESS);
					currentMode = 4;
				} else {
					ToastShow.Show(getApplicationContext(), getString(R.string.device_offline1));
				}
				break;
			case R.id.scene_layout5:
				if (isConnect) {
					dialog.setMessage(getString(R.string.sending));
					dialog.setCancelable(false);
					dialog.setCanceledOnTouchOutside(false);
					dialog.show();
					cmd = ConvertUtil.getInstance().convertLedCmd(id, 1, hue, sat, bri, 5);
					sendCmd(cmd);
					delayDismiss(MsgCode.SET_DEVICE_STATUS_SUCCESS);
					currentMode = 5;
				} else {
					ToastShow.Show(getApplicationContext(), getString(R.string.device_offline1));
				}
				break;
			case R.id.scene_layout6:
				if (isConnect) {
					dialog.setMessage(getString(R.string.sending));
					dialog.setCancelable(false);
					dialog.setCanceledOnTouchOutside(false);
					dialog.show();
					cmd = ConvertUtil.getInstance().convertLedCmd(id, 1, hue, sat, bri, 6);
					sendCmd(cmd);
					delayDismiss(MsgCode.SET_DEVICE_STATUS_SUCCESS);
					currentMode = 6;
				} else {
					ToastShow.Show(getApplicationContext(), getString(R.string.device_offline1));
				}
				break;
			case R.id.layout1:
				if (isConnect) {
					// Remembered so the success message can highlight this swatch once the device
					// accepts it.
					currcolor = 1;
					getStandardColor(1);
				} else {
					ToastShow.Show(getApplicationContext(), getString(R.string.device_offline1));
				}
				break;
			case R.id.layout2:
				if (isConnect) {
					currcolor = 2;
					getStandardColor(2);
				} else {
					ToastShow.Show(getApplicationContext(), getString(R.string.device_offline1));
				}
				break;
			case R.id.layout3:
				if (isConnect) {
					currcolor = 3;
					getStandardColor(3);
				} else {
					ToastShow.Show(getApplicationContext(), getString(R.string.device_offline1));
				}
				break;
			case R.id.layout4:
				if (isConnect) {
					currcolor = 4;
					getStandardColor(4);
				} else {
					ToastShow.Show(getApplicationContext(), getString(R.string.device_offline1));
				}
				break;
			case R.id.layout5:
				if (isConnect) {
					currcolor = 5;
					getStandardColor(5);
				} else {
					ToastShow.Show(getApplicationContext(), getString(R.string.device_offline1));
				}
				break;
			case R.id.layout6:
				if (isConnect) {
					currcolor = 6;
					getStandardColor(6);
				} else {
					ToastShow.Show(getApplicationContext(), getString(R.string.device_offline1));
				}
				break;
			case R.id.layout7:
				if (isConnect) {
					currcolor = 7;
					getStandardColor(7);
				} else {
					ToastShow.Show(getApplicationContext(), getString(R.string.device_offline1));
				}
				break;
			case R.id.layout8:
				if (isConnect) {
					currcolor = 8;
					getStandardColor(8);
				} else {
					ToastShow.Show(getApplicationContext(), getString(R.string.device_offline1));
				}
				break;
		}
	}


	/**
	 * Shows the dialog and asks the device for its full status; parseData later handles the reply
	 * as command 23 or 101.
	 */
	private void checkStatus() {
		dialog.setMessage(getString(R.string.getting_status));
		dialog.setCancelable(false);
		dialog.setCanceledOnTouchOutside(false);
		dialog.show();

		
		String cmd = ConvertUtil.getInstance().converLedStatusCmd(id);
		// Sent directly rather than through sendCmd, so receiving and sendTime keep their values
		// and no delayed success message is scheduled.
		socket.sendMqttData(cmd);
		checkTimeout();
	}

	/**
	 * Every UI update runs here on the main thread; commands and reply parsing only post message
	 * codes.
	 */
	Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				// Coming back online triggers a fresh status query so the screen shows the current
				// state.
				case MsgCode.SOCKET_ONLINE:
					ToastShow.Show(getApplicationContext(), getString(R.string.device_online1));
					isConnect = true;
					checkStatus();
					break;
				case MsgCode.SOCKET_OFFLINE:
					ToastShow.Show(getApplicationContext(), getString(R.string.device_offline1));
					// Offline also resets power and the button image, so the next power tap after
					// reconnecting starts from off until a status reply arrives.
					isConnect = false;
					power = false;
					power_btn.setBackgroundResource(R.mipmap.u14_03);
					break;
				// Message 1: the wheel centre is half the rl_father size, and bm is rebuilt at the
				// current size each time the palette opens.
				case 1:
					o_x = rl_father.getWidth() / 2;
					o_y = rl_father.getHeight() / 2;
					bm = drawableToBitmap(rlFatherBackground);
					break;
				// Message 4 only closes the progress dialog.
				case 4:
					if (dialog.isShowing()) {
						dialog.dismiss();
					}
					break;
				case MsgCode.SEND_SUCCESS:
					if (dialog.isShowing()) {
						dialog.dismiss();
					}
					break;
				case MsgCode.SEND_FAILED:
					if (dialog.isShowing()) {
						dialog.dismiss();
					}
					ToastShow.Show(getApplicationContext(), getString(R.string.send_failed));
					break;
				// Reached from delayDismiss or late from parseData; the flags set by the sender
				// choose between moving the bar thumb, recolouring the selector swatch, or
				// highlighting the scene in currentMode.
				case MsgCode.SET_DEVICE_STATUS_SUCCESS:
					if (dialog.isShowing()) {
						dialog.dismiss();
					}
					if (needToChangeBri) {
						needToChangeBri = false;
						// Same placement as CHECK_STATUS: bri 0.5 on a 1000-pixel bar at dpi 480
						// gives 0.5 * 928 = 464 plus half of the width difference between
						// rl_father1 and the bar.
						float briX = currentBri * (ness_bar.getWidth() - dpi*48/320) + (rl_father1.getWidth() - ness_bar.getWidth()) / 2;
						Log.i("wmy", "SET_DEVICE_STATUS_SUCCESS 灯带状态 briX = " + briX + " currentBri = " + currentBri + " currentBriLevel = " + currentBriLevel);
						// Clamped between 0 and the right limit used by the drag code, so the
						// thumb never leaves the bar.
						if (briX >=  (ness_bar.getWidth() - bar_width) / 2 + bar_width - dpi*48/320) {
							briX =  (ness_bar.getWidth() - bar_width) / 2 + bar_width - dpi*48/320;
							Log.i("wmy", "302 briX = " + briX);
						} else if (briX < 0) {
							Log.i("wmy", "304 briX = " + briX);
							briX = 0;
						}
						Log.i("wmy", "更改亮度滑动条" + briX);
						rl_mezi1.setX(briX);
						rl_mezi1.setY(0);
						rl_mezi1.postInvalidate();
						// A brightness or colour change leaves scene mode, so all scene icons
						// return to their plain images.
						resetSceneBg();
					} else if (needToChangeColor) {
						needToChangeColor = false;
						// Colours the selector swatch's background drawable with the hex stored in
						// currentColor, e.g. ff0000 becomes #ff0000.
						GradientDrawable myGradientDrawable = (GradientDrawable) selector_color_layout.getBackground();
						myGradientDrawable.setColor(Color.parseColor("#" + currentColor));
						resetSceneBg();
					}else{
						setBg(currentMode);
					}
					// For a preset, the chosen swatch is highlighted and the wheel marker hidden,
					// since the colour no longer comes from a wheel position.
					if (sendingStandardColor) {
						sendingStandardColor = false;
						resetSceneBg();
						setColorBg(currcolor);
						rl_mezi.setVisibility(View.GONE);
					}
					break;
				case MsgCode.SET_DEVICE_SPEED_SUCCESS:
					if (dialog.isShowing()) {
						dialog.dismiss();
					}
					// Only now does the requested level become the confirmed one that the plus and
					// minus guards use.
					lastSpeedLevel = currentSpeedLevel;
					speed_tv.setText(lastSpeedLevel+"");
					// A level outside 1 to 12 has no needle angle, so the needle is left
					// unchanged.
					if (speed_degree_map.get(lastSpeedLevel) != null) {
						zhen_img.setRotation(speed_degree_map.get(lastSpeedLevel));
					}
					break;
				case MsgCode.SET_DEVICE_SPEED_FAILED:
					if (dialog.isShowing()) {
						dialog.dismiss();
					}
					ToastShow.Show(getApplicationContext(), getString(R.string.send_failed));
					break;
				case MsgCode.SET_DEVICE_STATUS_FAILED:
					if (dialog.isShowing()) {
						dialog.dismiss();
					}
					ToastShow.Show(getApplicationContext(), getString(R.string.send_failed));
					break;
				// Redraws every control from the Devices model, which parseData must have filled
				// first.
				case MsgCode.CHECK_STATUS:
					// sendEmptyMessage leaves arg1 at 0, so the CHECK_STATUS posted by
					// updateStatus always passes this test and closes the dialog.
					if (msg.arg1 != 9999) {
						if (dialog.isShowing()) {
							dialog.dismiss();
						}
					}
					// S equal to 1 means on; any other value shows the off image.
					if (Devices.getInstance().getById(id).s == 1) {
						power = true;
						power_btn.setBackgroundResource(R.mipmap.u14_3);
					} else {
						power = false;
						power_btn.setBackgroundResource(R.mipmap.u14_03);
					}
					if (sendingStandardColor) {
						sendingStandardColor = false;
					}
					// The model stores these as strings, so parseDouble throws if a field was
					// never filled.
					bri = Double.parseDouble(Devices.getInstance().getById(id).Bri);
					hue = (int) Double.parseDouble(Devices.getInstance().getById(id).Hue);// brightness and scenes resend the strip's own colour
					sat = Double.parseDouble(Devices.getInstance().getById(id).Sat);
					// Rebuilt from the reply so the brightness controls resend the device's own
					// hue and saturation.
					hsb = new float[]{hue, (float) sat, (float) bri};
					// bri 1.0 on a 1000-pixel bar at dpi 480 gives 928 plus the width offset, then
					// the clamp below pins it to the right limit.
					float x = (float) bri * (ness_bar.getWidth() - dpi*48/320) + (rl_father1.getWidth() - ness_bar.getWidth()) / 2;
					Log.i("wmy", "灯带状态 x = " + x + "bri = " + bri + " currentBriLevel = " + currentBriLevel + " power = " + power);
					if (x >=  (ness_bar.getWidth() - bar_width) / 2 + bar_width - dpi*48/320) {
						x =  (ness_bar.getWidth() - bar_width) / 2 + bar_width - dpi*48/320;
					} else if (x < 0) {
						x = 0;
					}
					// The hex string is built red, green, blue, two digits each, and is the value
					// later used by setColorBg's null check.
					int[] color = Util.hsb2rgb((float) Double.parseDouble(Devices.getInstance().getById(id).Hue), (float) Double.parseDouble(Devices.getInstance().getById(id).Sat), (float) Double.parseDouble(Devices.getInstance().getById(id).Bri));
					currentColor = Util.IntToHex(color[0]) + Util.IntToHex(color[1]) + Util.IntToHex(color[2]);
					GradientDrawable myGradientDrawable = (GradientDrawable) selector_color_layout.getBackground();
					myGradientDrawable.setColor(Color.parseColor("#" + currentColor));
					// Skipped while a preset is being sent; otherwise it highlights a swatch only
					// if the reported colour matches a preset.
					setColorSector();//设置一下选中的块
					rl_mezi1.setX(x);
					rl_mezi1.setY(0);
					rl_mezi1.postInvalidate();
					// Mode 0 clears the scene icons; 1 to 6 highlight the matching one.
					setBg(Devices.getInstance().getById(id).M);
					// Speed is stored already reversed, so it reads directly as a dial level.
					if (speed_degree_map.get(Devices.getInstance().getById(id).Speed) != null) {
						zhen_img.setRotation(speed_degree_map.get(Devices.getInstance().getById(id).Speed));
						speed_tv.setText(Devices.getInstance().getById(id).Speed+"");
					}
					break;
				case MsgCode.GET_DEVICE_STATUS_FAILED:
					if (dialog.isShowing()) {
						dialog.dismiss();
					}
					ToastShow.Show(getApplicationContext(), getString(R.string.get_device_status_failed));
					break;
				// Posted from onResume 100 ms after resuming; until it runs the bar geometry uses
				// a width of 0.
				case 10:
					bar_width = ness_bar.getWidth();
					Log.i("wmy", "ness_bar.getWidth() = " + ness_bar.getWidth() + " ness_bar.getHeight() = " + ness_bar.getHeight() + " rl_mezi1.getWidth() = " + rl_mezi1.getWidth() + " rl_mezi1.getHeight() = " + rl_mezi1.getHeight());
					break;
				case MsgCode.CHECK_TIMEOUT:
					// Each checkTimeout queues its own message and overwrites the deadline: sends
					// at 0 and 8000 ms set the deadline to 18000, so the message at 15050 does
					// nothing and the one at 23050 closes the dialog if no reply cleared the flag.
					if(System.currentTimeMillis()>timeoutTime && needToCheckTimeout){
						Log.i("wmy", "判断超时 "+needToCheckTimeout);
						if (dialog.isShowing()) {
							dialog.dismiss();
						}
						needToCheckTimeout =false;
					}
					break;
				default:
					break;
			}
		}
	};

	/**
	 * Matches the reported colour against the eight presets: hue must be equal exactly, saturation
	 * after rounding to one decimal and brightness after rounding to two, so a saturation of 0.96
	 * becomes 1.0 and counts as full.
	 */
	private void setColorSector() {
		Log.i("wmy", "设置色块" + Devices.getInstance().getById(id).Hue + " " + Devices.getInstance().getById(id).Sat + " " + Devices.getInstance().getById(id).Bri);
		if (!sendingStandardColor) {
			Log.i("wmy", "设置色块" + Devices.getInstance().getById(id).Hue + " " + Devices.getInstance().getById(id).Sat + " " + Devices.getInstance().getById(id).Bri);
			// Preset 1 matches hue 0, saturation 1 and brightness 1; the branches below differ
			// only in hue (22, 60, 120, 180, 240).
			if ((Double.parseDouble(Devices.getInstance().getById(id).Hue) == 0 && Double.parseDouble(String.format("%.1f", Double.parseDouble(Devices.getInstance().getById(id).Sat))) == 1 && Double.parseDouble(String.format("%.2f", Double.parseDouble(Devices.getInstance().getById(id).Bri))) == 1)) {
				setColorBg(1);
			} else if ((Double.parseDouble(Devices.getInstance().getById(id).Hue) == 22 && Double.parseDouble(String.format("%.1f", Double.parseDouble(Devices.getInstance().getById(id).Sat))) == 1 && Double.parseDouble(String.format("%.2f", Double.parseDouble(Devices.getInstance().getById(id).Bri))) == 1)) {
				setColorBg(2);
			} else if ((Double.parseDouble(Devices.getInstance().getById(id).Hue) == 60 && Double.parseDouble(String.format("%.1f", Double.parseDouble(Devices.getInstance().getById(id).Sat))) == 1 && Double.parseDouble(String.format("%.2f", Double.parseDouble(Devices.getInstance().getById(id).Bri))) == 1)) {
				setColorBg(3);
			} else if ((Double.parseDouble(Devices.getInstance().getById(id).Hue) == 120 && Double.parseDouble(String.format("%.1f", Double.parseDouble(Devices.getInstance().getById(id).Sat))) == 1 && Double.parseDouble(String.format("%.2f", Double.parseDouble(Devices.getInstance().getById(id).Bri))) == 1)) {
				setColorBg(4);
			} else if ((Double.parseDouble(Devices.getInstance().getById(id).Hue) == 180 && Double.parseDouble(String.format("%.1f", Double.parseDouble(Devices.getInstance().getById(id).Sat))) == 1 && Double.parseDouble(String.format("%.2f", Double.parseDouble(Devices.getInstance().getById(id).Bri))) == 1)) {
				setColorBg(5);
			} else if ((Double.parseDouble(Devices.getInstance().getById(id).Hue) == 240 && Double.parseDouble(String.format("%.1f", Double.parseDouble(Devices.getInstance().getById(id).Sat))) == 1 && Double.parseDouble(String.format("%.2f", Double.parseDouble(Devices.getInstance().getById(id).Bri))) == 1)) {
				setColorBg(6);
			} else if ((Double.parseDouble(Devices.getInstance().getById(id).Hue) == 276 && Double.parseDouble(String.format("%.2f", Double.parseDouble(Devices.getInstance().getById(id).Sat))) == 0.87 && Double.parseDouble(String.format("%.2f", Double.parseDouble(Devices.getInstance().getById(id).Bri))) == 0.94)) {
				setColorBg(7);
			} else if ((Double.parseDouble(Devices.getInstance().getById(id).Hue) == 0 && Double.parseDouble(String.format("%.1f", Double.parseDouble(Devices.getInstance().getById(id).Sat))) == 0 && Double.parseDouble(String.format("%.2f", Double.parseDouble(Devices.getInstance().getById(id).Bri))) == 1)) {
				setColorBg(8);
			}
		} else {
			Log.i("wmy", "没有设置 " + sendingStandardColor);
		}
	}

	/**
	 * True when x lies between offset + dpi*24/320 and offset + bar_width - dpi*48/320; with a
	 * 1000-pixel bar at dpi 480 and zero offset that is 36 to 928.
	 */
	private boolean isInner(float x) {
		return x >= dpi*24/320+(ness_bar.getWidth() - bar_width) / 2 && x <=  (ness_bar.getWidth() - bar_width) / 2 + bar_width - dpi*48/320;
	}

	/**
	 * Accepts a point when its distance from the centre is under dpi*304/320 pixels, 456 at dpi
	 * 480; e.g. a touch 300 right and 400 below the centre is 500 away and is rejected.
	 */
	private boolean adjustArea(float src_x, float src_y, float target_x, float target_y) {
		inner = (int) Math.sqrt(Math.pow(Math.abs(target_x - src_x), 2) + Math.pow(Math.abs(target_y - src_y), 2));
		return inner < dpi*304/320;
	}

	/**
	 * Turns a bar position into brightness with one decimal and a matching level, then sends it
	 * with the stored hue and saturation and mode 0.
	 */
	private void getBri(float x) {
		if (x >= dpi*24/320+(ness_bar.getWidth() - bar_width) / 2 && x <=  (ness_bar.getWidth() - bar_width) / 2 + bar_width - dpi*48/320) {
			Log.i("wmy", "bar_width = " + bar_width + " (x-(rl_father1.getWidth()-bar_width)/2) = " + (x - (rl_father1.getWidth() - bar_width) / 2));
			// With the offset term at 0 and a 1000-pixel bar at dpi 480, x = 500 gives (500 - 36)
			// / 928 = 0.5; the offset here is taken from rl_father1's width, not ness_bar's.
			currentBri = (float) (x - (rl_father1.getWidth() - bar_width) / 2-dpi*24/320) / (bar_width-dpi*48/320);
			// Rounds half up to one decimal so the bar only yields the same ten steps as the
			// buttons.
			currentBri = new BigDecimal(currentBri).setScale(1, BigDecimal.ROUND_HALF_UP).floatValue();
			// Math.round on the float gives an int, so 0.5 becomes 50 and then level 5.
			currentBriLevel = Math.round(currentBri * 100) / 10;
			cmd = ConvertUtil.getInstance().convertLedCmd(id, 1, (int) hsb[0], hsb[1], currentBri, 0);
		} else if (x < dpi*24/320+(ness_bar.getWidth() - bar_width) / 2) {
			currentBriLevel = 0;
			currentBri = 0;
			cmd = ConvertUtil.getInstance().convertLedCmd(id, 1, (int) hsb[0], hsb[1], 0.0, 0);
		} else if (x > (ness_bar.getWidth() - bar_width) / 2 + bar_width- dpi*48/320) {
			currentBriLevel = 10;
			currentBri = 1;
			cmd = ConvertUtil.getInstance().convertLedCmd(id, 1, (int) hsb[0], hsb[1], 1.0, 0);
		}
		// Set in every case so the success message snaps the thumb to the rounded position.
		needToChangeBri = true;
		sendCmd(cmd);
		delayDismiss(MsgCode.SET_DEVICE_STATUS_SUCCESS);
	}

	/**
	 * Mode 0 resets every scene icon; for 1 to 6 only the icon with that number uses its
	 * highlighted image. Any other value leaves the icons as they are.
	 */
	private void setBg(int p) {
		switch (p){
			case 0:
				resetSceneBg();
				break;
			case 1:
				scene_img1.setImageResource(R.mipmap.music1);
				scene_img2.setImageResource(R.mipmap.jump);
				scene_img3.setImageResource(R.mipmap.jianbian);
				scene_img4.setImageResource(R.mipmap.xintiao);
				scene_img5.setImageResource(R.mipmap.flashing);
				scene_img6.setImageResource(R.mipmap.huxi);
				break;
			case 2:
				scene_img1.setImageResource(R.mipmap.music);
				scene_img2.setImageResource(R.mipmap.jump1);
				scene_img3.setImageResource(R.mipmap.jianbian);
				scene_img4.setImageResource(R.mipmap.xintiao);
				scene_img5.setImageResource(R.mipmap.flashing);
				scene_img6.setImageResource(R.mipmap.huxi);
				break;
			case 3:
				scene_img1.setImageResource(R.mipmap.music);
				scene_img2.setImageResource(R.mipmap.jump);
				scene_img3.setImageResource(R.mipmap.jianbian1);
				scene_img4.setImageResource(R.mipmap.xintiao);
				scene_img5.setImageResource(R.mipmap.flashing);
				scene_img6.setImageResource(R.mipmap.huxi);
				break;
			case 4:
				scene_img1.setImageResource(R.mipmap.music);
				scene_img2.setImageResource(R.mipmap.jump);
				scene_img3.setImageResource(R.mipmap.jianbian);
				scene_img4.setImageResource(R.mipmap.xintiao1);
				scene_img5.setImageResource(R.mipmap.flashing);
				scene_img6.setImageResource(R.mipmap.huxi);
				break;
			case 5:
				scene_img1.setImageResource(R.mipmap.music);
				scene_img2.setImageResource(R.mipmap.jump);
				scene_img3.setImageResource(R.mipmap.jianbian);
				scene_img4.setImageResource(R.mipmap.xintiao);
				scene_img5.setImageResource(R.mipmap.flashing1);
				scene_img6.setImageResource(R.mipmap.huxi);
				break;
			case 6:
				scene_img1.setImageResource(R.mipmap.music);
				scene_img2.setImageResource(R.mipmap.jump);
				scene_img3.setImageResource(R.mipmap.jianbian);
				scene_img4.setImageResource(R.mipmap.xintiao);
				scene_img5.setImageResource(R.mipmap.flashing);
				scene_img6.setImageResource(R.mipmap.huxi1);
				break;
		}
	}

	/**
	 * Samples the palette bitmap at the release point, sends that colour with mode 0 and stores it
	 * as the last known hue, saturation and brightness.
	 */
	private void getColor(int x, int y) {
		// The coordinates are view-relative and bm is the size of rl_father; a point outside the
		// bitmap makes getPixel throw, and adjustArea is the only check before this call.
		pixel = bm.getPixel(x, y);
		rgb[0] = 128;
		rgb[1] = Color.red(pixel);
		rgb[2] = Color.blue(pixel);
		rgb[3] = Color.green(pixel);

		// Indexes 1, 3, 2 restore red, green, blue order, so a pure green pixel gives 00ff00.
		currentColor = Util.IntToHex(rgb[1]) + Util.IntToHex(rgb[3]) + Util.IntToHex(rgb[2]);

		Log.i("wmy", "获取颜色值 = " + rgb[0] + " r = " + rgb[1] + " b = " + rgb[2] + " g = " + rgb[3]);
		// Passed in red, green, blue order as well; the result replaces hsb entirely.
		hsb = Util.rgb2hsb(rgb[1], rgb[3], rgb[2]);
		hue = (int) hsb[0];
		sat = hsb[1];
		bri = hsb[2];
		cmd = ConvertUtil.getInstance().convertLedCmd(id, 1, (int) hsb[0], hsb[1], hsb[2], 0);
		Log.i("wmy", "cmd = " + cmd);
		sendCmd(cmd);
		// Flags the success message to recolour the selector swatch; sendingStandardColor stays
		// false, so no preset is highlighted.
		needToChangeColor = true;
		delayDismiss(MsgCode.SET_DEVICE_STATUS_SUCCESS);
	}

	//标准颜色独特处理
	private void getStandardColor(int standardColor) {
		// Each preset has fixed RGB values; the hex string and HSB are derived from the same
		// numbers so the swatch and the command agree.
		switch (standardColor) {
			case 1:
				currentColor = Util.IntToHex(255) + Util.IntToHex(0) + Util.IntToHex(0);
				hsb = Util.rgb2hsb(255, 0, 0);
				break;
			case 2:
				currentColor = Util.IntToHex(255) + Util.IntToHex(97) + Util.IntToHex(0);
				hsb = Util.rgb2hsb(255, 97, 0);
				break;
			case 3:
				currentColor = Util.IntToHex(255) + Util.IntToHex(255) + Util.IntToHex(0);
				hsb = Util.rgb2hsb(255, 255, 0);
				break;
			case 4:
				currentColor = Util.IntToHex(0) + Util.IntToHex(255) + Util.IntToHex(0);
				hsb = Util.rgb2hsb(0, 255, 0);
				break;
			case 5:
				currentColor = Util.IntToHex(0) + Util.IntToHex(255) + Util.IntToHex(255);
				hsb = Util.rgb2hsb(0, 255, 255);
				break;
			case 6:
				currentColor = Util.IntToHex(0) + Util.IntToHex(0) + Util.IntToHex(255);
				hsb = Util.rgb2hsb(0, 0, 255);
				break;
			case 7:
				currentColor = Util.IntToHex(160) + Util.IntToHex(32) + Util.IntToHex(240);
				hsb = Util.rgb2hsb(160, 32, 240);
				break;
			case 8:
				currentColor = Util.IntToHex(255) + Util.IntToHex(255) + Util.IntToHex(255);
				hsb = Util.rgb2hsb(255, 255, 255);
				break;
		}
		// Stored so later scene commands resend this colour.
		hue = (int) hsb[0];
		sat = hsb[1];
		bri = hsb[2];
		cmd = ConvertUtil.getInstance().convertLedCmd(id, 1, (int) hsb[0], hsb[1], hsb[2], 0);
		Log.i("wmy", "cmd = " + cmd);
		sendCmd(cmd);
		needToChangeColor = true;
		// Set after sending; both flags are read by the status-success message, which clears them.
		sendingStandardColor = true;
		delayDismiss(MsgCode.SET_DEVICE_STATUS_SUCCESS);
	}

	 /**
	  * Angle in degrees of the vector from source to target, measured with y growing downward; for
	  * a nonzero x difference the result lies from 0 up to but not including 360.
	  */
	 float detaDegree(float src_x, float src_y, float target_x, float target_y) {
		float detaX = target_x - src_x;
		float detaY = target_y - src_y;
		double degree;
		// Splits by quadrant so atan of the absolute slope maps to the full circle: dx = -1, dy =
		// 1 gives 180 - 45 = 135.
		if (detaX != 0) {
			float tan = Math.abs(detaY / detaX);
			if (detaX > 0) {
				if (detaY >= 0) {
					degree = Math.atan(tan);
				} else {
					degree = 2 * Math.PI - Math.atan(tan);
				}
			} else {
				if (detaY >= 0) {
					degree = Math.PI - Math.atan(tan);
				} else {
					degree = Math.PI + Math.atan(tan);
				}
			}
		} else {
			// With no x difference the result is 90 when the target is below and -90 otherwise,
			// including when both points coincide.
			if (detaY > 0) {
				degree = Math.PI / 2;
			} else {
				degree = -Math.PI / 2;
			}
		}
		return (float) (degree * 180 / Math.PI);
	}

	/**
	 * Renders the drawable at rl_father's current size, so a view not yet laid out gives zero size
	 * and createBitmap throws.
	 */
	public Bitmap drawableToBitmap(Drawable drawable) {

		// A drawable that is not opaque gets ARGB_8888 so its alpha survives; an opaque one uses
		// ARGB_4444.
		Bitmap bitmap = Bitmap.createBitmap(rl_father.getWidth(), rl_father.getHeight(),
				drawable.getOpacity() != PixelFormat.OPAQUE ? Bitmap.Config.ARGB_8888
						: Bitmap.Config.ARGB_4444);
		Canvas canvas = new Canvas(bitmap);
		Log.i("wmy", this.getLocalClassName() + " rl_father.getWidth() = " + bitmap.getWidth() + " rl_father.getHeight() = " + bitmap.getHeight());
		// Stretches the drawable over the whole bitmap so pixel (x, y) matches the wheel at the
		// same touch point.
		drawable.setBounds(0, 0, rl_father.getWidth(), rl_father.getHeight());
		drawable.draw(canvas);
		Log.i("wmy", this.getLocalClassName() + " bitmap.getWidth() = " + bitmap.getWidth() + " bitmap.getHeight()" + bitmap.getHeight() + " rl_father.getHeight() = " + rl_father.getHeight());

		return bitmap;
	}

	/**
	 * Shared send path for every command: it shows the dialog, marks a reply as pending, records
	 * the send time and arms the timeout.
	 */
	private void sendCmd(String cmd) {
		dialog.setMessage(getString(R.string.sending));
		dialog.setCancelable(false);
		dialog.setCanceledOnTouchOutside(false);
		dialog.show();
		// Must be set before sending so a reply that arrives quickly cannot be overwritten after
		// it clears the flag.
		receiving = true;
		sendTime = System.currentTimeMillis();
		socket.sendMqttData(cmd);

		checkTimeout();
	}

	/**
	 * After one second it posts msgcode only if the reply has already cleared receiving; otherwise
	 * parseData posts the success itself when the late reply arrives.
	 */
	private void delayDismiss(final int msgcode) {
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				// A failed reply leaves receiving true, so only the failure message from parseData
				// reaches the Handler.
				if (!receiving) {
					Message msg = Message.obtain();
					msg.what = msgcode;
					mHandler.sendMessage(msg);
				}
			}
		}, 1000);
	}

	/**
	 * The ten-second deadline and the 15050 ms message delay are separate: the message always
	 * comes after the deadline, and the flag decides whether a reply arrived in between.
	 */
	private void checkTimeout() {
		timeoutTime = System.currentTimeMillis() + 10000;
		needToCheckTimeout = true;
		mHandler.sendMessageDelayed(MsgCode.getMessage(MsgCode.CHECK_TIMEOUT), 15050);
	}

	/**
	 * Replies are JSON whose c field, with 20, removed, must equal this id, and whose g field is
	 * itself a JSON string; status replies update the model, set replies pick the success or
	 * failure message. Malformed JSON is only printed.
	 */
	private void parseData(String data) {
		try {
			JSONObject jsonObject = new JSONObject(data);
			// Removes every occurrence of 20, in c, not only a leading one.
			String c = jsonObject.getString("c");
			String deviceid = c.replace("20,", "");
			if (deviceid.equals(id)) {
				Log.i("wmy", "是这个设备返回的数据 " + deviceid + " " + id + " " + data);
				// Parsed a second time because g holds JSON encoded as a string.
				String g = jsonObject.getString("g");
				JSONObject jsonObject1 = new JSONObject(g);


				int cmd = jsonObject1.getInt("cmd");
				// optInt returns 0 when code is absent, and 0 counts as success in the cases
				// below.
				int code = jsonObject1.optInt("code");
				// 设备上报的速度值与界面档位相反，用13减去换算
				switch (cmd) {
					// Status report: fills every model field without a code check, and keeps the
					// speed levels in step with the device.
					case 23:
						Devices.getInstance().getById(id).s = jsonObject1.getInt("S");
						Devices.getInstance().getById(id).Hue = jsonObject1.getDouble("Hue") + "";
						Devices.getInstance().getById(id).Sat = jsonObject1.getDouble("Sat") + "";
						Devices.getInstance().getById(id).Bri = jsonObject1.getDouble("Bri") + "";
						// The device reports 1 for the fastest dial level, so speed 1 becomes
						// level 12.
						Devices.getInstance().getById(id).Speed = 13 - jsonObject1.getInt("speed");
						// Brightness 0.63 becomes 63, then level 6; the division truncates.
						currentBriLevel=(int) Math.round(jsonObject1.getDouble("Bri") * 100) / 10;
						Log.i("wmy","currentBriLevel = "+currentBriLevel+" speed = "+Devices.getInstance().getById(id).Speed);
						Devices.getInstance().getById(id).M = jsonObject1.getInt("M");
						lastSpeedLevel = 13 - jsonObject1.getInt("speed");
						currentSpeedLevel = 13 - jsonObject1.getInt("speed");
						mHandler.sendMessage(MsgCode.getMessage(MsgCode.GET_DEVICE_STATUS_SUCCESS, "", 9999, 9999));
						break;
					// The reply to a power command, which was sent with delayDismiss(MsgCode.SEND_SUCCESS).
					case 100:
						 // Any reply cancels the pending timeout, even a failure.
						 needToCheckTimeout=false;
						if (code == 0) {
							// Within one second the pending delayDismiss runnable will post the
							// success; later than that it has already run and done nothing, so the
							// success is posted here.
							if (System.currentTimeMillis() - sendTime < 1000) {
								Log.i("wmy", "一秒内返回 ");
								receiving = false;
							} else {
								receiving = false;
								Log.i("wmy", "超过一秒返回 ");
								mHandler.sendEmptyMessage(MsgCode.SEND_SUCCESS);
							}
						} else {
							// Failure leaves receiving true, so the delayed runnable posts
							// nothing.
							mHandler.sendEmptyMessage(MsgCode.SEND_FAILED);
						}
						break;
					// Reply to the status query sent by checkStatus: same fields as command 23 but
					// only applied when code is 0.
					case 101:
						 needToCheckTimeout=false;
						if (code == 0) {
							int S = jsonObject1.getInt("S");
							double Hue = jsonObject1.getDouble("Hue");
							double Sat = jsonObject1.getDouble("Sat");
							double Bri = jsonObject1.getDouble("Bri");
							int M = jsonObject1.getInt("M");
							int speed = 13 - jsonObject1.getInt("speed");
							lastSpeedLevel = speed;
							currentSpeedLevel = speed;
							Devices.getInstance().getById(id).s = S;
							Devices.getInstance().getById(id).Hue = Hue + "";
							Devices.getInstance().getById(id).Sat = Sat + "";
							Devices.getInstance().getById(id).Bri = Bri + "";
							Devices.getInstance().getById(id).Speed = speed;
							// Truncated toward zero after rounding to hundredths; Bri 0.5 gives level 5, 0.7 level 7.
							currentBriLevel=(int) Math.round(Bri * 100) / 10;
							Log.i("wmy","currentBriLevel = "+currentBriLevel+" speed = "+Devices.getInstance().getById(id).Speed);
							Devices.getInstance().getById(id).M = M;
							mHandler.sendEmptyMessage(MsgCode.GET_DEVICE_STATUS_SUCCESS);
						} else {
							mHandler.sendEmptyMessage(MsgCode.GET_DEVICE_STATUS_FAILED);
						}
						break;
					// Reply to colour, brightness and scene commands, using the same one-second
					// rule as the power reply.
					case 102:
						 needToCheckTimeout=false;
						if (code == 0) {
							if (System.currentTimeMillis() - sendTime < 1000) {
								receiving = false;
							} else {
								receiving = false;
								mHandler.sendEmptyMessage(MsgCode.SET_DEVICE_STATUS_SUCCESS);
							}
						} else {
							mHandler.sendEmptyMessage(MsgCode.SET_DEVICE_STATUS_FAILED);
						}
						break;
					// Reply to speed commands; its success message is what confirms the new dial
					// level.
					case 103:
						 needToCheckTimeout=false;
						if (code == 0) {
							if (System.currentTimeMillis() - sendTime < 1000) {
								receiving = false;
							} else {
								receiving = false;
								mHandler.sendEmptyMessage(MsgCode.SET_DEVICE_SPEED_SUCCESS);
							}
						} else {
							mHandler.sendEmptyMessage(MsgCode.SET_DEVICE_SPEED_FAILED);
						}
						break;
					default:
						break;
				}

			} else {
				Log.i("wmy", "不是这个设备返回的数据 " + deviceid + " " + id);
			}

		} catch (JSONException e) {
			// The exception is printed and the reply dropped, so the dialog then stays until the
			// timeout closes it.
			e.printStackTrace();
		}
	}

	/**
	 * Plain images for all six scenes, used when a colour or brightness change leaves scene mode.
	 */
	private void resetSceneBg(){
		scene_img1.setImageResource(R.mipmap.music);
		scene_img2.setImageResource(R.mipmap.jump);
		scene_img3.setImageResource(R.mipmap.jianbian);
		scene_img4.setImageResource(R.mipmap.xintiao);
		scene_img5.setImageResource(R.mipmap.flashing);
		scene_img6.setImageResource(R.mipmap.huxi);
	}

	/**
	 * Marks one preset swatch as selected and paints the selector swatch with that preset's fixed
	 * colour; the other seven get a transparent background.
	 */
	private void setColorBg(int pos) {
		Log.i("wmy", "1157 setColorBg ");
		// The swatch views exist only after the palette dialog has been built in onCreate.
		if (color_layout1 == null) {
			Log.i("wmy", "color_layout1 return ");
			return;
		}
		// Nothing is highlighted until a colour has been read from a reply or chosen on screen.
		if (currentColor == null) {
			Log.i("wmy", "currentColor return ");
			return;
		}
		Log.i("wmy", "切换选中色块 = " + pos + " " + currentColor);
		// Values outside 1 to 8 leave every swatch as it was.
		switch (pos) {
			case 1:
				GradientDrawable myGradientDrawable = (GradientDrawable) selector_color_layout.getBackground();
				// The fixed hex matches the RGB values that getStandardColor sends for preset 1.
				myGradientDrawable.setColor(Color.parseColor("#" + "ff0000"));
				color_layout1.setBackgroundResource(R.drawable.selector_color);
				color_layout2.setBackgroundColor(Color.parseColor("#00000000"));
				color_layout3.setBackgroundColor(Color.parseColor("#00000000"));
				color_layout4.setBackgroundColor(Color.parseColor("#00000000"));
				color_layout5.setBackgroundColor(Color.parseColor("#00000000"));
				color_layout6.setBackgroundColor(Color.parseColor("#00000000"));
				color_layout7.setBackgroundColor(Color.parseColor("#00000000"));
				color_layout8.setBackgroundColor(Color.parseColor("#00000000"));
				break;
			case 2:
				GradientDrawable myGradientDrawable2 = (GradientDrawable) selector_color_layout.getBackground();
				myGradientDrawable2.setColor(Color.parseColor("#" + "ff6100"));
				color_layout2.setBackgroundResource(R.drawable.selector_color);
				color_layout1.setBackgroundColor(Color.parseColor("#00000000"));
				color_layout3.setBackgroundColor(Color.parseColor("#00000000"));
				color_layout4.setBackgroundColor(Color.parseColor("#00000000"));
				color_layout5.setBackgroundColor(Color.parseColor("#00000000"));
				color_layout6.setBackgroundColor(Color.parseColor("#00000000"));
				color_layout7.setBackgroundColor(Color.parseColor("#00000000"));
				color_layout8.setBackgroundColor(Color.parseColor("#00000000"));
				break;
			case 3:
				GradientDrawable myGradientDrawable3 = (GradientDrawable) selector_color_layout.getBackground();
				myGradientDrawable3.setColor(Color.parseColor("#" + "ffff00"));
				color_layout3.setBackgroundResource(R.drawable.selector_color);
				color_layout2.setBackgroundColor(Color.parseColor("#00000000"));
				color_layout1.setBackgroundColor(Color.parseColor("#00000000"));
				color_layout4.setBackgroundColor(Color.parseColor("#00000000"));
				color_layout5.setBackgroundColor(Color.parseColor("#00000000"));
				color_layout6.setBackgroundColor(Color.parseColor("#00000000"));
				color_layout7.setBackgroundColor(Color.parseColor("#00000000"));
				color_layout8.setBackgroundColor(Color.parseColor("#00000000"));
				break;
			case 4:
				GradientDrawable myGradientDrawable4 = (GradientDrawable) selector_color_layout.getBackground();
				myGradientDrawable4.setColor(Color.parseColor("#" + "00ff00"));
				color_layout4.setBackgroundResource(R.drawable.selector_color);
				color_layout2.setBackgroundColor(Color.parseColor("#00000000"));
				color_layout3.setBackgroundColor(Color.parseColor("#00000000"));
				color_layout1.setBackgroundColor(Color.parseColor("#00000000"));
				color_layout5.setBackgroundColor(Color.parseColor("#00000000"));
				color_layout6.setBackgroundColor(Color.parseColor("#00000000"));
				color_layout7.setBackgroundColor(Color.parseColor("#00000000"));
				color_layout8.setBackgroundColor(Color.parseColor("#00000000"));
				break;
			case 5:
				GradientDrawable myGradientDrawable5 = (GradientDrawable) selector_color_layout.getBackground();
				myGradientDrawable5.setColor(Color.parseColor("#" + "00ffff"));
				color_layout5.setBackgroundResource(R.drawable.selector_color);
				color_layout2.setBackgroundColor(Color.parseColor("#00000000"));
				color_layout3.setBackgroundColor(Color.parseColor("#00000000"));
				color_layout4.setBackgroundColor(Color.parseColor("#00000000"));
				color_layout1.setBackgroundColor(Color.parseColor("#00000000"));
				color_layout6.setBackgroundColor(Color.parseColor("#00000000"));
				color_layout7.setBackgroundColor(Color.parseColor("#00000000"));
				color_layout8.setBackgroundColor(Color.parseColor("#00000000"));
				break;
			case 6:
				GradientDrawable myGradientDrawable6 = (GradientDrawable) selector_color_layout.getBackground();
				myGradientDrawable6.setColor(Color.parseColor("#" + "0000ff"));
				color_layout6.setBackgroundResource(R.drawable.selector_color);
				color_layout2.setBackgroundColor(Color.parseColor("#00000000"));
				color_layout3.setBackgroundColor(Color.parseColor("#00000000"));
				color_layout4.setBackgroundColor(Color.parseColor("#00000000"));
				color_layout5.setBackgroundColor(Color.parseColor("#00000000"));
				color_layout1.setBackgroundColor(Color.parseColor("#00000000"));
				color_layout7.setBackgroundColor(Color.parseColor("#00000000"));
				color_layout8.setBackgroundColor(Color.parseColor("#00000000"));
				break;
			case 7:
				GradientDrawable myGradientDrawable7 = (GradientDrawable) selector_color_layout.getBackground();
				myGradientDrawable7.setColor(Color.parseColor("#" + "a020f0"));
				color_layout7.setBackgroundResource(R.drawable.selector_color);
				color_layout2.setBackgroundColor(Color.parseColor("#00000000"));
				color_layout3.setBackgroundColor(Color.parseColor("#00000000"));
				color_layout4.setBackgroundColor(Color.parseColor("#00000000"));
				color_layout5.setBackgroundColor(Color.parseColor("#00000000"));
				color_layout6.setBackgroundColor(Color.parseColor("#00000000"));
				color_layout1.setBackgroundColor(Color.parseColor("#00000000"));
				color_layout8.setBackgroundColor(Color.parseColor("#00000000"));
				break;
			case 8:
				GradientDrawable myGradientDrawable8 = (GradientDrawable) selector_color_layout.getBackground();
				myGradientDrawable8.setColor(Color.parseColor("#" + "ffffff"));
				color_layout8.setBackgroundResource(R.drawable.selector_color);
				color_layout2.setBackgroundColor(Color.parseColor("#00000000"));
				color_layout3.setBackgroundColor(Color.parseColor("#00000000"));
				color_layout4.setBackgroundColor(Color.parseColor("#00000000"));
				color_layout5.setBackgroundColor(Color.parseColor("#00000000"));
				color_layout6.setBackgroundColor(Color.parseColor("#00000000"));
				color_layout7.setBackgroundColor(Color.parseColor("#00000000"));
				color_layout1.setBackgroundColor(Color.parseColor("#00000000"));
				break;
		}
	}
}
