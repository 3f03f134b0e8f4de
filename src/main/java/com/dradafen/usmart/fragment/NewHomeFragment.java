/*
 * Runs the home screen: a header showing the current house name, a three-page tab pager for
 * devices, scenes and groups, and a house list dialog for switching, renaming and deleting houses.
 * Each house operation posts a form through HttpUtil, and its callback reports back only by
 * sending a message to mHandler, which dismisses the progress dialog, refreshes the list adapter
 * and updates the header. The Homes singleton is the shared data source for the list and the
 * header, and callbacks change it before they post their message. While the fragment is resumed, a
 * background thread sends a message every two seconds that shows or hides the no-network banner.
 */
package com.dradafen.usmart.fragment;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.dradafen.usmart.Application.MyApplication;
import com.dradafen.usmart.R;
import com.dradafen.usmart.activity.AddDeviceActivity;
import com.dradafen.usmart.activity.AddHouseActivity;
import com.dradafen.usmart.activity.EditGroupActivity;
import com.dradafen.usmart.activity.EditSceneActivity;
import com.dradafen.usmart.activity.NewMainActivity;
import com.dradafen.usmart.adapter.HomeFragmentPageAdapter1;
import com.dradafen.usmart.bean.EventManager;
import com.dradafen.usmart.bean.Home;
import com.dradafen.usmart.bean.Homes;
import com.dradafen.usmart.bean.MsgCode;
import com.dradafen.usmart.listener.CallbackListener;
import com.dradafen.usmart.util.HttpUtil;
import com.dradafen.usmart.util.NetUtil;
import com.dradafen.usmart.util.SPUtils;
import com.dradafen.usmart.util.SocketManager;
import com.dradafen.usmart.util.ToastShow;
import com.dradafen.usmart.util.Util;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Home fragment of NewMainActivity
 */
public class NewHomeFragment extends Fragment implements View.OnClickListener{

    /**
     * Assigned in onCreateView to the latest instance, giving code outside this class a static
     * handle to it.
     */
    public static NewHomeFragment newHomeFragment;
    private Toolbar toolbar;
    private LinearLayout left, right, nonetwork_layout;
    private RelativeLayout mHomelayout;
    private TextView mHomeTv;
    private ViewPager viewPager;
    private String homeName;
    private HomeFragmentPageAdapter1 pagerAdapter;
    private TabLayout tabLayout;
    public ImageView user_head_img;
    private Dialog dialog;
    private ListView house_listview;//R.layout.dialog_house_list
    private Button add_house_btn;
    private ProgressDialog progressDialog;
    private HouseAdapter mAdapter;
    /**
     * Id and name of the house picked in the list, read just before changeStatus is called.
     */
    private String hid2, homename2;
    /**
     * Set only in onResume and cleared in onPause; the polling thread in checkNetwork loops only
     * while it is true.
     */
    private boolean checking = false;
    /**
     * Tab titles in page order, so index 0 is devices, 1 scenes and 2 groups, the same indexes
     * that onClick and onPageSelected switch on.
     */
    private int[] textResource = {R.string.device, R.string.scene, R.string.group};


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_home_new, container, false);
        newHomeFragment = NewHomeFragment.this;
        toolbar = (Toolbar) v.findViewById(R.id.toolbar);
        ((AppCompatActivity) getActivity()).setSupportActionBar(toolbar);
        // findView must run before initEvent, because initEvent sets listeners on views that
        // findView looks up.
        findView(v);
        initEvent();
        return v;
    }


    private void initEvent() {
        // Tapping the banner opens the system Wi-Fi picker; the right button opens an add or edit
        // screen chosen by the current page.
        nonetwork_layout.setOnClickListener(this);
        right.setOnClickListener(this);


    }

    private void findView(View view) {
        left = (LinearLayout) view.findViewById(R.id.left);
        user_head_img = (ImageView) view.findViewById(R.id.left_img);
        mHomelayout = (RelativeLayout) view.findViewById(R.id.home_layout);
        mHomeTv = (TextView) view.findViewById(R.id.home_tv);
        right = (LinearLayout) view.findViewById(R.id.right);
        nonetwork_layout = (LinearLayout) view.findViewById(R.id.nonetwork_layout);
        tabLayout = (TabLayout) view.findViewById(R.id.tabs);
        viewPager = (ViewPager) view.findViewById(R.id.viewpager);
        // The child fragment manager is used because the pages are nested inside this fragment and
        // follow its lifecycle.
        pagerAdapter = new HomeFragmentPageAdapter1(getChildFragmentManager());
        viewPager.setAdapter(pagerAdapter);
        // A limit of three pages on each side of the current one keeps all three tab pages alive
        // while the user swipes.
        viewPager.setOffscreenPageLimit(3);

        LayoutInflater mInflater = LayoutInflater.from(getActivity());
        viewPager.setAdapter(pagerAdapter);
        // This builds one tab per adapter page, and it must come before setTabs, which looks the
        // tabs up by index.
        tabLayout.setupWithViewPager(viewPager);
        setTabs(tabLayout, mInflater, textResource);

        left.setOnClickListener(this);

        // Tapping the house name area opens the house list dialog.
        mHomelayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showTabHouseDialog();
            }
        });
        tabLayout.setOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });
        viewPager.setCurrentItem(0);
        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Switching to the device or group page hides that page's progress bar, but only
                // if its static fragment instance exists; the scene page needs nothing.
                switch (viewPager.getCurrentItem()) {
                    case 0:
                        if (DeviceFragment1.deviceFragment1 != null)
                            DeviceFragment1.deviceFragment1.setProgressbarDismiss();
                        break;
                    case 1:
                        break;
                    case 2:
                        if (GroupFragment1.groupFragment1 != null)
                            GroupFragment1.groupFragment1.setProgressbarDismiss();
                        break;
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
        // checking is set only in onResume and cleared in onPause, so here it is false and this
        // call returns at once; the polling really starts from onResume.
        checkNetwork();


    }

    private void checkNetwork() {
        if (!checking) return; // the check runs from onResume until onPause
        //不间断检查网络
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Each pass posts message 8888 to mHandler and then sleeps two seconds, so after
                // onPause clears the flag the thread ends within one sleep. The flag is read again
                // just before each send, so no message is queued once it drops.
                while (checking) {
                    if (checking)
                        mHandler.sendEmptyMessage(8888);
                    try {
                        Thread.sleep(2000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        }).start();
    }


    /**
     * Replaces each tab's default view with item_tab1 and sets the matching title. getTabAt(i)
     * returns null when the pager has fewer pages than titles, so the adapter must supply at least
     * three pages.
     */
    private void setTabs(TabLayout tabLayout, LayoutInflater inflater, int[] tabTitles) {
        for (int i = 0; i < tabTitles.length; i++) {
            TabLayout.Tab tab = tabLayout.getTabAt(i);
            View view;
            view = inflater.inflate(R.layout.item_tab1, null);
            tab.setCustomView(view);
            TextView tvTitle = (TextView) view.findViewById(R.id.main_tab);
            tvTitle.setText(tabTitles[i]);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * Starts the network polling, shows the current house name from Homes, and posts message 8887
     * after 200 ms to widen the house name bar. The head image is loaded only when a userIcon path
     * has been saved. It then turns off this fragment's options menu and clears the toolbar title
     * and overflow icon.
     */
    @Override
    public void onResume() {
        super.onResume();
        checking = true;
        // The flag must be set before checkNetwork, which returns at once while it is false.
        checkNetwork();
        homeName = Homes.getInstance().getHomeName();
        mHomeTv.setText(homeName);
        mHandler.postDelayed(new Runnable() {

            @Override
            public void run() {
                mHandler.sendEmptyMessage(8887);
            }
        }, 200);
        if (((String) SPUtils.get(getActivity(), "userIcon", "")).length() != 0)
            updateHeadImg();
        setHasOptionsMenu(false);
        toolbar.setTitle(null);
        toolbar.setOverflowIcon(null);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Ends the polling loop; the thread notices at its next check, at most two seconds later.
        checking = false;
    }

    public void updateHeadImg() {
        // Loads the icon path saved under userIcon into the header image, using the
        // application-wide loader options.
        ImageLoader.getInstance().displayImage((String) SPUtils.get(getActivity(), "userIcon", ""), user_head_img, MyApplication.getLoaderOptions());
    }

    /**
     * Builds a new dialog and adapter each time it opens. Both are kept in fields because mHandler
     * and changeStatus later dismiss the dialog and refresh mAdapter.
     */
    private void showTabHouseDialog() {
        dialog = new Dialog(getActivity(), R.style.my_wifi_list_dialog);
        dialog.setContentView(R.layout.dialog_house_list);
        dialog.setCanceledOnTouchOutside(true);
        house_listview = (ListView) dialog.findViewById(R.id.houses);
        mAdapter = new HouseAdapter();
        house_listview.setAdapter(mAdapter);
        add_house_btn = (Button) dialog.findViewById(R.id.add_house);
        add_house_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Adding a house closes the dialog, opens AddHouseActivity and finishes the
                // hosting activity.
                dialog.dismiss();
                Intent intent = new Intent(getActivity(), AddHouseActivity.class);
                startActivity(intent);
                getActivity().finish();
            }
        });
        house_listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position,
                                    long id) {
                // Status 1 marks the current house; tapping it only shows a toast.
                if (Homes.getInstance().get(position).status == 1) {
                    ToastShow.Show(getActivity(), getActivity().getString(R.string.click_current_house));
                } else {
                    // All houses are set to 9 before the request, and on success changeStatus sets
                    // the chosen one to 1, leaving a single current house. Example: statuses [1,
                    // 9, 9] become [9, 9, 9] when index 2 is tapped, then [9, 9, 1] after success.
                    // If the request fails, no house is 1 until getHouse reloads the list.
                    for (int i = 0; i < Homes.getInstance().size(); i++) {
                        Homes.getInstance().get(i).status = 9;
                    }
                    hid2 = Homes.getInstance().get(position).hid;
                    homename2 = Homes.getInstance().get(position).homeName;
                    changeStatus(hid2, homename2, 1, position);
                }
            }
        });

        house_listview.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id) {
                // A long press on the current house only shows a toast, so edit and delete are
                // reached only for other houses.
                if (Homes.getInstance().get(position).status == 1) {
                    ToastShow.Show(getActivity(), getActivity().getString(R.string.click_current_house));
                } else {
                    showOptionDialog(Homes.getInstance().get(position), position);
                }


                // Returning true consumes the long press, so the item click listener does not also
                // fire.
                return true;
            }
        });

        dialog.show();
    }

    /**
     * Item 0 opens the rename dialog and item 1 the delete confirmation. The position is used
     * later to index Homes, so the list must not change in between.
     */
    private void showOptionDialog(Home home, final int position) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.my_wifi_dialog);
        builder.setTitle(getString(R.string.option) + ":" + home.homeName);
        builder.setItems(new String[]{getString(R.string.edit), getString(R.string.delete)}, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                switch (i) {
                    case 0:
                        showEditDialog(position);
                        break;
                    case 1:
                        showDeleteDialog(position);
                        break;
                }
            }
        });
        builder.show();
    }

    private void showEditDialog(final int position) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.my_wifi_dialog);
        builder.setTitle(getString(R.string.remind));
        final LinearLayout layout = (LinearLayout) LayoutInflater.from(getActivity()).inflate(R.layout.edit_layout, null);
        final EditText editText = (EditText) layout.findViewById(R.id.name_ed);
        // The field starts with the current name, and the cursor is placed at its end.
        editText.setText(Homes.getInstance().get(position).homeName);
        editText.setSelection(Homes.getInstance().get(position).homeName.length());
        builder.setView(layout);

        builder.setNegativeButton(getString(R.string.cancel), null);
        builder.setPositiveButton(getString(R.string.ensure), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Log.i("dev", "get new name = " + editText.getText().toString());
                // The name is trimmed before editHome validates it, so surrounding spaces count
                // toward neither the length nor the same-name check.
                editHome(editText.getText().toString().trim(), Homes.getInstance().get(position).hid, position);
            }
        });
        builder.show();
    }

    /**
     * Checks in this order: a name equal to any house's name, including this house's current one,
     * is refused first, then an empty name, then a length outside 2 to 16 characters. For example
     * "A" (length 1) is refused, while an 11-character name passes. Only with a network does it
     * send handleType 2 with status 9 and the token saved in SPUtils.
     */
    private void editHome(final String name, final String hid, final int position) {
        for (int i = 0; i < Homes.getInstance().size(); i++) {
            if (name.equals(Homes.getInstance().get(i).homeName)) {
                ToastShow.Show(getActivity(), getString(R.string.home_name_same));
                return;
            }
        }
        if (TextUtils.isEmpty(name)) {
            Toast toast = Toast.makeText(getActivity(), getResources().getString(R.string.home_not_null), Toast.LENGTH_SHORT);
            toast.show();
        } else if (name.length() < 2 || name.length() > 16) {
            ToastShow.Show(getActivity(), getString(R.string.home_name_short));
        } else {
            if (NetUtil.isNetworkAvailable(getActivity())) {
                String token = (String) SPUtils.get(getActivity(), "token", "");
                // The dialog cannot be cancelled, so it stays up until mHandler handles
                // EDIT_HOME_SUCCESS or EDIT_HOME_FAILED.
                progressDialog = new ProgressDialog(getActivity());
                progressDialog.setProgressStyle(R.style.MyProgressBar);
                progressDialog.setCancelable(false);
                progressDialog.setCanceledOnTouchOutside(false);
                progressDialog.setMessage(getString(R.string.submitting));
                progressDialog.show();
                HashMap<String, String> map = new HashMap<>();
                map.put("homeName", name);
                map.put("hid", hid);
                map.put("handleType", "2");
                map.put("token", token);
                // Sends status 9, the value the list uses for non-current houses, and only
                // non-current houses reach this method.
                map.put("status", "9");
                new HttpUtil(
                        getActivity(),
                        "http://smarthome.example:8080/user/handel/home.do",
                        map,
                        new CallbackListener() {

                            @Override
                            public void onSuccess(Object obj) {
                                String str = obj.toString();
                                try {
                                    JSONObject jsonObject = new JSONObject(str);
                                    int resultCode = jsonObject.optInt("resultCode");
                                    if (resultCode == 1) {
                                        // The local name is changed in the callback before the
                                        // success message is posted, so the refresh in mHandler
                                        // already shows the new name.
                                        Homes.getInstance().get(position).homeName = name;

                                        mHandler.sendMessage(MsgCode.getMessage(MsgCode.EDIT_HOME_SUCCESS));
                                    } else {
                                        // getString throws when errorMsg is absent, and the catch
                                        // below then reports the exception text as
                                        // EDIT_HOME_FAILED.
                                        String errorMsg = jsonObject.getString("errorMsg");
                                        mHandler.sendMessage(MsgCode.getMessage(MsgCode.EDIT_HOME_FAILED, errorMsg));
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    mHandler.sendMessage(MsgCode.getMessage(MsgCode.EDIT_HOME_FAILED, e.toString()));
                                }
                            }

                            @Override
                            public void onFailure(String message) {
                                mHandler.sendMessage(MsgCode.getMessage(MsgCode.EDIT_HOME_FAILED, message));
                            }

                            @Override
                            public void tokeninValid() {
                                mHandler.sendEmptyMessage(MsgCode.TOKEN_INVALID);
                            }
                        }).start();
            } else {
                ToastShow.Show(getActivity(), getString(R.string.nonetwork));
            }
        }
    }


    /**
     * Created with the default constructor, it runs on the looper of the thread that builds the
     * fragment. Every HttpUtil callback and the polling thread report here instead of touching
     * views. The cases that dismiss progressDialog rely on the operation that sent the message
     * having created it.
     */
    Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MsgCode.EDIT_HOME_SUCCESS:
                    if (progressDialog.isShowing())
                        progressDialog.dismiss();
                    mAdapter.notifyDataSetChanged();
                    ToastShow.Show(getActivity(), getString(R.string.edit_success));
                    break;
                case MsgCode.EDIT_HOME_FAILED:
                    if (progressDialog.isShowing())
                        progressDialog.dismiss();
                    // The server's message or the exception text is appended to the failure text.
                    ToastShow.Show(getActivity(), getString(R.string.edit_fail) + msg.obj);
                    break;
                case 8887:
                    // Message 8887, posted from onResume after 200 ms, stretches the house name
                    // bar to full width with margins of 160 pixels on each side.
                    RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) mHomelayout.getLayoutParams();
                    layoutParams.width = RelativeLayout.LayoutParams.MATCH_PARENT;
                    layoutParams.leftMargin = 160;
                    layoutParams.rightMargin = 160;
                    mHomelayout.setLayoutParams(layoutParams);
                    break;
                case MsgCode.TAB_HOME_FAILED:
                    // A failed switch leaves every house at 9 from onItemClick, so the list is
                    // reloaded from the server to restore the real statuses. The progress dialog
                    // stays up until a GET_HOUSE result dismisses it.
                    getHouse();
                    break;
                case MsgCode.TAB_HOME_SUCCESS:
                    if (progressDialog.isShowing())
                        progressDialog.dismiss();
                    ToastShow.Show(getActivity(), getString(R.string.switch_house_success));
                    // The header reads the name from Homes after changeStatus has already set the
                    // chosen house's status to 1.
                    homeName = Homes.getInstance().getHomeName();
                    mHomeTv.setText(homeName);
                    mAdapter.notifyDataSetChanged();

                    // Reloads the device data through the main activity's static instance for the
                    // newly current house.
                    NewMainActivity.newMainActivity.getAllDevice();
                    break;
                case MsgCode.DELETE_HOME_SUCCESS:
                    if (progressDialog.isShowing())
                        progressDialog.dismiss();
                    ToastShow.Show(getActivity(), getString(R.string.delete_success));
                    mAdapter.notifyDataSetChanged();
                    break;
                case MsgCode.DELETE_HOME_FAILED:
                    if (progressDialog.isShowing())
                        progressDialog.dismiss();
                    ToastShow.Show(getActivity(), getString(R.string.delete_fail) + msg.obj.toString());
                    break;
                case MsgCode.GET_HOUSE_FAILED:
                    // After a house list load, both the house dialog and the progress dialog are
                    // closed, whether or not the load worked.
                    if (dialog.isShowing())
                        dialog.dismiss();
                    if (progressDialog.isShowing())
                        progressDialog.dismiss();
                    ToastShow.Show(getActivity(), msg.obj.toString());
                    break;
                case MsgCode.GET_HOUSE_SUCCESS:
                    if (dialog.isShowing())
                        dialog.dismiss();
                    if (progressDialog.isShowing())
                        progressDialog.dismiss();
                    // Each tab fragment that currently exists shows its progress bar and reloads
                    // its data for the current house.
                    if (DeviceFragment1.deviceFragment1 != null) {
                        DeviceFragment1.deviceFragment1.setProgressbarShow();
                        DeviceFragment1.deviceFragment1.getAllDevice();
                    }
                    if (SceneFragment1.sceneFragment1 != null) {
                        SceneFragment1.sceneFragment1.setProgressbarShow();
                        SceneFragment1.sceneFragment1.initScene();
                    }
                    if (GroupFragment1.groupFragment1 != null) {
                        GroupFragment1.groupFragment1.setProgressbarShow();
                        GroupFragment1.groupFragment1.initGroup();
                    }
                    mHomeTv.setText(Homes.getInstance().getHomeName());
                    mAdapter.notifyDataSetChanged();
                    break;
                case MsgCode.TOKEN_INVALID://token rejected: the main screen signs out
                    // Forwards the invalid-token event through EventManager instead of handling it
                    // here.
                    EventManager.getInsance().sendMessage(MsgCode.TOKEN_INVALID);
                    break;
                case 8888:
                    // Message 8888 checks the network with the application context and changes the
                    // banner only when its visibility has to change.
                    if (NetUtil.isNetworkAvailable(getActivity().getApplication())) {
                        if (nonetwork_layout.getVisibility() == View.VISIBLE) {
                            nonetwork_layout.setVisibility(View.GONE);
                        }
                    } else {
                        if (nonetwork_layout.getVisibility() != View.VISIBLE) {
                            nonetwork_layout.setVisibility(View.VISIBLE);
                        }
                    }

                    break;
                default:
                    break;
            }
        }
    };

    /**
     * 得到当前账户的家庭
     */
    private void getHouse() {
        HashMap<String, String> map = new HashMap<>();
        // Uses SocketManager.token, while editHome and changeStatus read the token from SPUtils.
        map.put("token", SocketManager.token);
        new HttpUtil(getActivity(), "http://smarthome.example:8080/user/get/home/list.do", map,
                new CallbackListener() {
                    @Override
                    public void onSuccess(Object obj) {
                        String str = obj.toString();
                        String hid, homeName;
                        try {
                            JSONObject jsonObject = new JSONObject(str);
                            int resultCode = jsonObject.optInt("resultCode");
                            if (resultCode == 1) {
                                JSONArray ja = jsonObject.optJSONArray("data");
                                // Homes is cleared and rebuilt from the response, and the house
                                // with status 1 also has its hid and name saved to SPUtils.
                                Homes.getInstance().clear();
                                for (int i = 0; i < ja.length(); i++) {
                                    hid = ja.getJSONObject(i).getString("hid");
                                    String userId = ja.getJSONObject(i).getString("userId");
                                    homeName = ja.getJSONObject(i).getString("homeName");
                                    int status = ja.getJSONObject(i).getInt("status");
                                    if (status == 1) {
                                        SPUtils.put(getActivity(), "hid", hid);
                                        SPUtils.put(getActivity(), "homeName", homeName);
                                    }
                                    Home home = new Home(hid, userId, homeName, status);

                                    Homes.getInstance().add(home);
                                }

                                // When getHid returns "0" or an empty string, the first house is
                                // made current through changeStatus under the name My Family;
                                // otherwise the tabs are refreshed directly.
                                if (Homes.getInstance().getHid().equals("0") || Homes.getInstance().getHid().equals("")) {
                                    changeStatus(Homes.getInstance().get(0).hid, "My Family", 1, 0);
                                } else {
                                    mHandler.sendEmptyMessage(MsgCode.GET_HOUSE_SUCCESS);
                                }

                            } else {
                                // A resultCode other than 1 posts the server's errorMsg, and
                                // getString throws if that key is missing, which the catch turns
                                // into GET_HOUSE_FAILED too.
                                String errorMsg = jsonObject.getString("errorMsg");
                                mHandler.sendMessage(MsgCode.getMessage(MsgCode.GET_HOUSE_FAILED, errorMsg));
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            mHandler.sendMessage(MsgCode.getMessage(MsgCode.GET_HOUSE_FAILED, e.toString()));
                        }
                    }

                    @Override
                    public void onFailure(String message) {
                        mHandler.sendMessage(MsgCode.getMessage(MsgCode.GET_HOUSE_FAILED, message));
                    }

                    @Override
                    public void tokeninValid() {
                        mHandler.sendEmptyMessage(MsgCode.TOKEN_INVALID);
                    }
                }).start();
    }


    /**
     * Sends the given hid, name and status with handleType 2. On resultCode 1, the house at
     * position is set to status 1 and its hid and name are saved to SPUtils before
     * TAB_HOME_SUCCESS is posted. Any other result, a parse error or a failure posts
     * TAB_HOME_FAILED, which makes mHandler call getHouse. Without a network it only shows a
     * toast, and the statuses that onItemClick set to 9 stay as they are.
     */
    private void changeStatus(final String hid, final String name, final int status, final int position) {
        if (NetUtil.isNetworkAvailable(getActivity())) {
            // Closes the house list before the request; the progress dialog replaces it until the
            // result arrives.
            dialog.dismiss();
            progressDialog = new ProgressDialog(getActivity());
            progressDialog.setProgressStyle(R.style.MyProgressBar);
            progressDialog.setMessage(getString(R.string.switch_house));
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.setCancelable(false);
            progressDialog.show();
            HashMap<String, String> map = new HashMap<>();
            map.put("hid", hid);
            map.put("homeName", name);
            map.put("handleType", "2");
            map.put("token", (String) SPUtils.get(getActivity(), "token", ""));
            map.put("status", status + "");
            new HttpUtil(getActivity(), "http://smarthome.example:8080/user/handel/home.do", map,
                    new CallbackListener() {
                        @Override
                        public void onSuccess(Object obj) {
                            String str = obj.toString();
                            Log.e("Tag", "将" + name + "改为 " + status + " 成功=" + str);
                            try {
                                JSONObject jsonObject = new JSONObject(str);
                                int resultCode = jsonObject.optInt("resultCode");
                                if (resultCode == 1) {
                                    // Only the chosen house is set to 1, since onItemClick has
                                    // already set every other house to 9.
                                    Homes.getInstance().get(position).status = 1;
                                    SPUtils.put(getActivity(), "hid", Homes.getInstance().get(position).hid);
                                    SPUtils.put(getActivity(), "homeName", Homes.getInstance().get(position).homeName);
                                    mHandler.sendMessage(MsgCode.getMessage(MsgCode.TAB_HOME_SUCCESS, name));

                                } else {
                                    String errorMsg = jsonObject.getString("errorMsg");
                                    mHandler.sendMessage(MsgCode.getMessage(MsgCode.TAB_HOME_FAILED, errorMsg));
                                }
                            } catch (Exception e1) {
                                e1.printStackTrace();
                                mHandler.sendMessage(MsgCode.getMessage(MsgCode.TAB_HOME_FAILED, e1.toString()));
                            }
                        }

                        @Override
                        public void onFailure(String message) {
                            mHandler.sendMessage(MsgCode.getMessage(MsgCode.TAB_HOME_FAILED, message));
                        }

                        @Override
                        public void tokeninValid() {
                            mHandler.sendEmptyMessage(MsgCode.TOKEN_INVALID);
                        }
                    }).start();
        } else {
            ToastShow.Show(getActivity(), getString(R.string.nonetwork));
        }
    }

    private void showDeleteDialog(final int position) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.my_dialog_button);
        builder.setTitle(getString(R.string.remind));
        // The confirmation text ends with the house name followed by a question mark.
        builder.setMessage(getString(R.string.whether_delete_house) + Homes.getInstance().get(position).homeName + "?");
        builder.setNegativeButton(getString(R.string.cancel), null);
        builder.setPositiveButton(getString(R.string.ensure), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                deleteHouse(position);
            }
        });
        builder.show();
    }

    private void deleteHouse(final int position) {
        // Runs only with a network and a logged-in user; otherwise it does nothing and shows no
        // message.
        if (NetUtil.isNetworkAvailable(getActivity()) && Util.isLogin(getActivity())) {
            progressDialog = new ProgressDialog(getActivity());
            progressDialog.setMessage(getString(R.string.deleting_house));
            // Unlike the other progress dialogs, this one keeps the default cancel settings.
            progressDialog.show();
            HashMap<String, String> map = new HashMap<>();
            map.put("hid", Homes.getInstance().get(position).hid);
            map.put("homeName", "name");
            // Sends handleType 3 with SocketManager.token, where renaming and switching send
            // handleType 2.
            map.put("handleType", "3");
            map.put("token", SocketManager.token);
            map.put("status", "9");

            new HttpUtil(getActivity(), "http://smarthome.example:8080/user/handel/home.do", map,
                    new CallbackListener() {
                        @Override
                        public void onSuccess(Object obj) {
                            String str = obj.toString();
                            try {
                                JSONObject jsonObject = new JSONObject(str);
                                int resultCode = jsonObject.optInt("resultCode");

                                if (resultCode == 1) {
                                    // The house is removed from Homes by position inside the
                                    // callback, so every later house moves down one index before
                                    // the list refreshes.
                                    Homes.getInstance().remove(position);
                                    mHandler.sendEmptyMessage(MsgCode.DELETE_HOME_SUCCESS);

                                } else {
                                    // optString is used here, so a missing errorMsg gives empty
                                    // text instead of throwing.
                                    String errorMsg = jsonObject.optString("errorMsg");
                                    mHandler.sendMessage(MsgCode.getMessage(MsgCode.DELETE_HOME_FAILED, errorMsg));
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                                mHandler.sendMessage(MsgCode.getMessage(MsgCode.DELETE_HOME_FAILED, e.toString()));
                            }
                        }

                        @Override
                        public void onFailure(String message) {
                            mHandler.sendMessage(MsgCode.getMessage(MsgCode.DELETE_HOME_FAILED, message));
                        }

                        @Override
                        public void tokeninValid() {
                            mHandler.sendEmptyMessage(MsgCode.TOKEN_INVALID);
                        }
                    }).start();
        }
    }

    @Override
    public void onClick(View v) {
        // The left button opens the drawer through NewMainActivity's static instance, and the
        // right button acts on the current pager page.
        switch (v.getId()) {
            case R.id.left:
                NewMainActivity.newMainActivity.drawer.openDrawer(Gravity.LEFT);
                break;
            case R.id.right:
                // Page 0 opens AddDeviceActivity, page 1 EditSceneActivity, and page 2
                // EditGroupActivity with jump 0 and position 999.
                switch (viewPager.getCurrentItem()) {
                    case 0:
                        Intent intent1 = new Intent(getActivity(), AddDeviceActivity.class);
                        startActivity(intent1);
                        break;
                    case 1:
                        Intent intent3 = new Intent(getActivity(), EditSceneActivity.class);
                        startActivity(intent3);
                        break;
                    case 2:
                        Intent intent2 = new Intent(getActivity(), EditGroupActivity.class);
                        intent2.putExtra("jump", 0);
                        intent2.putExtra("position", 999);
                        getActivity().startActivity(intent2);
                        break;
                }
                break;
            case R.id.nonetwork_layout:
                Intent intent = new Intent();
                // Opens the system Wi-Fi picker by its intent action string.
                intent.setAction("android.net.wifi.PICK_WIFI_NETWORK");
                startActivity(intent);
                break;
            case R.id.fab:
                switch (viewPager.getCurrentItem()) {
                    case 0:
                        Intent intent1 = new Intent(getActivity(), AddDeviceActivity.class);
                        startActivity(intent1);
                        break;
                    case 1:
                        break;
                    case 2:
                        Intent intent2 = new Intent(getActivity(), EditGroupActivity.class);
                        intent2.putExtra("jump", 0);
                        intent2.putExtra("position", 999);
                        getActivity().startActivity(intent2);
                        break;
                }
                break;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Drops pending messages and the delayed 8887 runnable, so none of them reaches views
        // after the fragment is destroyed.
        mHandler.removeCallbacksAndMessages(null);
    }

    /**
     * Reads Homes directly for its count and rows, so every change to Homes must be followed by
     * notifyDataSetChanged for the list to show it.
     */
    class HouseAdapter extends BaseAdapter {
        HoldView holdView;

        @Override
        public int getCount() {
            return Homes.getInstance().size();
        }

        @Override
        public Object getItem(int position) {
            return Homes.getInstance().get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Inflates a row and its holder only when no recycled view is given; otherwise it
            // reuses the holder stored in the view's tag.
            if (convertView == null) {
                convertView = LayoutInflater.from(getActivity()).inflate(R.layout.item_home, null);
                holdView = new HoldView();
                holdView.home_tv = (TextView) convertView.findViewById(R.id.home_tv);
                holdView.home_img = (ImageView) convertView.findViewById(R.id.home_img);
                convertView.setTag(holdView);
            } else {
                holdView = (HoldView) convertView.getTag();
            }
            holdView.home_tv.setText(Homes.getInstance().get(position).homeName);
            // The current house gets the marker image, and every other row is reset to
            // transparent, so a recycled row does not keep a marker from an earlier house.
            if (Homes.getInstance().get(position).status == 1) {
                holdView.home_img.setBackgroundResource(R.mipmap.u18);
            } else {
                holdView.home_img.setBackgroundResource(R.color.transparent);
            }
            return convertView;
        }

        class HoldView {
            private TextView home_tv;
            private ImageView home_img;
        }
    }

}
