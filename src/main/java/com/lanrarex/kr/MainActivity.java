/*
 * Runs the startup and bridge logic for an Egret native game shell. KingNetSdk login is followed
 * by a reward check and a POST to the game server's platform_login. Only then does it build an
 * EgretNativeAndroid player, or open DownloadActivity if the player fails to start. The game talks
 * back through named external interfaces registered in addListener: initgame gets the login
 * credentials, gameStart hides the splash, payProducts starts an SDK payment, and the others
 * report data or events. After a payment, checkOrder keeps asking the server for the order status
 * every 1600 ms until it is final. State is shared through instance fields and the static
 * selfInstance, which other callbacks and switchMemberID use to reach the player.
 */
package com.lanrarex.kr;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.app.common_mg.KingNetSdk;
import com.app.common_mg.bean.KyPayInfo;
import com.app.common_mg.bean.KyUserInfo;
import com.app.common_mg.inters.KyLoginCallBack;
import com.app.common_mg.inters.KyPayCallback;
import com.app.common_mg.inters.KySdkCallBack;

import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import org.egret.egretnativeandroid.EgretNativeAndroid;
import org.egret.runtime.launcherInterface.INativePlayer;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends Activity {
    private final String TAG = "MainActivity";
    /**
     * Set in initLayout to the latest created activity; static so switchMemberID can reach the
     * player, and used as the toast context in showTips.
     */
    private static MainActivity selfInstance;
    private Context context;
    private EgretNativeAndroid nativeAndroid = null;

    private ImageView image = null;
    private Handler imageHandler = new Handler();
    private MyProgress myProgressBar;
    private TextView txt_textview;
    /**
     * Becomes true only in hideBg, after the game calls gameStart; the reward callback ignores
     * results once it is set.
     */
    private boolean isLoadFinish = false;

    /**
     * The checkReward result code as text; stays empty when the 3000 ms timer wins, and is sent as
     * the fourth field of the initgame reply.
     */
    private String haveGoogleGift = "";
    /**
     * sdkID and sdkToken come from SDK login and go to platform_login; memberID and memberKey come
     * from its reply; purchaseKey holds the payKey of the latest purchase.
     */
    private String sdkID, sdkToken,memberID,memberKey,purchaseKey;

    /**
     * Lets only one of the reward callback and the fallback timer call getMemberID;
     * checkGoogleGift resets it for each login round.
     */
    private boolean receiveGift = false;

    //登录回调
    KyLoginCallBack kyLoginCallBack = new KyLoginCallBack() {
        // On success the SDK credentials are stored before checkGoogleGift, because getMemberID
        // reads them later from the fields.
        @Override
        public void onLoginSuccess(KyUserInfo userInfo) {
            sdkID = userInfo.getUserId();
            sdkToken = userInfo.getAccess_token();
            checkGoogleGift();
        }

        // A failed login only shows a toast; nothing calls login again here.
        @Override
        public void onLoginFailure(int code, String errorMsg) {
            Toast.makeText(MainActivity.this," login fail "+errorMsg,Toast.LENGTH_SHORT).show();
        }

        // Logging out starts a new SDK login with the same callback, so a later success runs the
        // reward check and server login again.
        @Override
        public void onLogout() {
            //退出帐号回调
            sdkLogin();
        }

        @Override
        public void exitGame() {
            //运营控制游戏退出
            NHBXApplication.appExit();
        }
    };

    /**
     * Posted to imageHandler when the game reports gameStart; marks loading finished and hides the
     * splash, the progress bar and its text.
     */
    Runnable hideBg = new Runnable() {
        @Override
        public void run() {
            isLoadFinish = true;
            if (image != null) {
                image.setVisibility(View.GONE);
            }
            if (null != myProgressBar) {
                myProgressBar.setVisibility(View.GONE);
                myProgressBar.setProgress(100);
            }
            // Stopping and clearing dotTimer ends the refresh_progress ticks, and the null lets
            // onDestroy skip it.
            if (dotTimer != null) {
                dotTimer.cancel();
                dotTimer = null;
            }
            if (null != txt_textview) {
                txt_textview.setVisibility(View.GONE);
            }
        }
    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // initLayout must run first because it sets selfInstance, which checkGoogleGift
        // dereferences once login succeeds.
        this.initLayout();
        this.initSDk();
    }

    //初始化
    private void initLayout() {
        selfInstance = this;
        context = this;
        LayoutInflater inflater = LayoutInflater.from(this);
        // Inflated without a parent and set as the whole content; the game player is later added
        // on top by addContentView.
        View view = inflater.inflate(R.layout.activity_main, null);
        setContentView(view);
        image = this.findViewById(R.id.background);
    }

    private void initSDk(){
        sdkLogin();
        // The hot-update end event is sent only when Tools reports a hot fix, after login has been
        // started.
        if(Tools.getInstance().getHotFix()){
            KingNetSdk.sendHotUpdateEndEvent();
        }
    }

    //检查是否有领取没有
    private void checkGoogleGift(){
        receiveGift = false;
        // If the reward check has not called back within the 3000 ms of checkReceiveGiftCB, login
        // goes on without a gift result and a later answer is ignored.
        KingNetSdk.checkReward(selfInstance.getPackageName()+".0", new KySdkCallBack() {
            @Override
            public void onCallBack(int code, String message) {
                // A reward result that arrives after the game has loaded, or after the timer has
                // gone on without it, is ignored and does not start a second server login.
                if(isLoadFinish == false && receiveGift == false) {
                    receiveGift = true;
                    haveGoogleGift = "" + code;
                    getMemberID();
                }
            }
        });
        // The fallback timer starts after checkReward is called; if the callback already arrived,
        // receiveGift is true and the timer does nothing.
        checkReceiveGiftCB();
    }


    //sdk登陆
    private void sdkLogin(){
        KingNetSdk.login(kyLoginCallBack,this);
    }

    //获取用户ID
    private void getMemberID(){
        // Exchanges the SDK user id and token for the game's member id and key.
        String url = Tools.getInstance().SERVER_ADDRESS() + "/index.php/Login/platform_login";
        final StringFormRequest request = new StringFormRequest(Request.Method.POST, url,
                new Response.Listener<String>(){
                    @Override
                    public void onResponse(String response) {
                            try {
                                JSONObject json=new JSONObject(response);
                                int ret = json.getInt("ret");
                                // Only ret 1 counts as success; any other value shows the server's
                                // msg field.
                                if (ret== 1) {
                                    memberID = json.getString("member_id");
                                    memberKey = json.getString("key");
                                    // preStart adds views, so it is run on the UI thread whatever
                                    // thread delivered the response.
                                    MainActivity.this.runOnUiThread(()->{
                                        preStart();
                                    });
                                } else {
                                    showTips(" login fail : " + json.getString("msg"));
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                                showTips(" login fail : "+response);
                            }
                    }
                },
                new Response.ErrorListener(){
                    @Override
                    public void onErrorResponse(VolleyError error) {
                            // A network error only shows a toast, so startup stops here until the
                            // user logs in again.
                            showTips(" login failed "+error.toString());
                    }
                });
        // The body is a form with platform_id and a query field holding a JSON string of user_id,
        // access_token and type_app.
        request.setParams("platform_id","1");
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("user_id", sdkID);
            jsonObject.put("access_token", sdkToken);
            jsonObject.put("type_app","5");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        request.setParams("query", jsonObject.toString());
        // Caching is off so each login reaches the server.
        request.setShouldCache(false);
        Tools.getInstance().getRequestQueue(this).add(request);
    }

    private void preStart() {
        // 初始化项目配置
        if (initProjectConfig() == false) {
            return;
        }
        addListener();
        KingNetSdk.showFloatBall(context);
    }

    /**
     * 初始化项目配置
     */
    private Boolean initProjectConfig() {
        Boolean return_value = true;

        // A new player is built on each call, replacing any earlier reference in nativeAndroid.
        nativeAndroid = new EgretNativeAndroid(this);
        if (!nativeAndroid.checkGlEsVersion()) {
            Toast.makeText(this, "This device does not support OpenGL ES 2.0.", Toast.LENGTH_LONG).show();
            return_value = false;
        } else {

            String write_path = Tools.getInstance().getPreloadPath(context);

            // Player settings: FPS overlay off, native render disabled, cache kept, loading
            // timeout 0 and the preload folder from Tools.
            nativeAndroid.config.showFPS = false;
            nativeAndroid.config.fpsLogTime = 30;
            nativeAndroid.config.disableNativeRender = true;
            nativeAndroid.config.clearCache = false;
            nativeAndroid.config.loadingTimeout = 0;
            nativeAndroid.config.preloadPath = write_path;
            Tools.getInstance().hideVirtualKeyboard(this);

            // On success the player's root layout is laid over the whole window and the fake
            // progress bar starts.
            if (nativeAndroid.initialize("https://g3-test.example/gong3_micro/test/tw_android/index.html")) {
                FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT,FrameLayout.LayoutParams.FILL_PARENT);
                addContentView(nativeAndroid.getRootFrameLayout(), params);
                initProgressBar();
            } else {
                //下载
                JSONObject data = new JSONObject();
                try {
                    data.put("url", Language.bad_network_tip);
                    data.put("apkSize", 1);
                    data.put("downloadType", 10086);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                Intent intent = new Intent(this, DownloadActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                intent.putExtra("apkData", data.toString());
                startActivity(intent);
                return_value = false;
            }
        }
        return return_value;
    }

    /**
     * 添加监听
     */
    private void addListener() {
        // Each interface is registered by name on the current nativeAndroid, so this must run
        // after initProjectConfig has built it.
        addGameStartListener();
        addSignOutListener();
        addPayListener();
        addBugReportListener();
        addHideVirtualKeyboard();
        addInitGameListener();
        addVersionListener();

        //韩国上传数据
        addUploadDataListener();
        addUploadLvlListener();
        addUploadListener();
        addEventListener();
    }


    private void addInitGameListener(){
        nativeAndroid.setExternalInterface("initgame", new INativePlayer.INativeInterface() {
            @Override
            public void callback(String message) {
                // The reply is four fields joined by "$": memberID, memberKey, the literal invalid
                // and the gift code; e.g. 77, abc and code 1 give "77$abc$invalid$1", or
                // "77$abc$invalid$" when the timer won.
                String backMsg = memberID+"$"+memberKey+"$invalid$"+haveGoogleGift;
                nativeAndroid.callExternalInterface("ts_initgame",backMsg);
            }
        });
    }

    private void addGameStartListener() {
        nativeAndroid.setExternalInterface("gameStart", new INativePlayer.INativeInterface() {
            @Override
            public void callback(String message) {
                // Posting to imageHandler, created with the activity on the main thread, moves
                // hideBg onto that thread before it touches views.
                if (image != null) {
                    imageHandler.post(hideBg);
                }
            }
        });
    }

    private void addSignOutListener(){
        nativeAndroid.setExternalInterface("signOut", new INativePlayer.INativeInterface() {
            @Override
            public void callback(String message) {
                signOut();
            }
        });
    }

    private void addPayListener(){
        nativeAndroid.setExternalInterface("payProducts", new INativePlayer.INativeInterface() {
            @Override
            public void callback(String message) {
                // The message is the purchase JSON read by purchase.
                purchase(message);
            }
        });
    }


    /**
     *bug上报监听
     */
    private void addBugReportListener() {
        nativeAndroid.setExternalInterface("bugReport", new INativePlayer.INativeInterface() {
            @Override
            public void callback(String message) {
                bugReport(message);
            }
        });
    }


    private void addVersionListener(){
        nativeAndroid.setExternalInterface("getDownloadVersion", new INativePlayer.INativeInterface() {
            @Override
            public void callback(String message) {
                // Replies on downloadVersion with the version string from Tools.
                nativeAndroid.callExternalInterface("downloadVersion",Tools.getInstance().gerCurVersion());
            }
        });
    }


    //隐藏虚拟按键
    private void addHideVirtualKeyboard() {
        nativeAndroid.setExternalInterface("hideVirtualKeyboard", new INativePlayer.INativeInterface() {
            @Override
            public void callback(String data) {
                hideVirtualKeyboard();
            }
        });
    }

    //上传至TapDB
    private void addUploadDataListener() {
        nativeAndroid.setExternalInterface("uploadUserData", new INativePlayer.INativeInterface() {
            @Override
            public void callback(String data) {
                try {
                    // Expects "id&name&server"; with fewer than three parts the array access
                    // throws before any TapDbUtil call, so nothing is set, e.g. "12&Bob". Extra
                    // parts are ignored.
                    String[] strings = data.split("&");
                    String userID = strings[0];
                    String userName = strings[1];
                    String userSever = strings[2];
                    TapDbUtil.setUser(userID);
                    TapDbUtil.setName(userName);
                    TapDbUtil.setServer(userSever);
                } catch (Exception e) {
                }
            }
        });
    }


    //升级
    private void addUploadLvlListener() {
        nativeAndroid.setExternalInterface("uploadUserLevel", new INativePlayer.INativeInterface() {
            @Override
            public void callback(String data) {
                // The data must be a decimal integer string for parseInt to succeed.
                TapDbUtil.setLevel(Integer.parseInt(data));
            }
        });
    }

    //韩国上传数据
    private void addUploadListener(){
        nativeAndroid.setExternalInterface("koreaUploadData", new INativePlayer.INativeInterface() {
            @Override
            public void callback(String data) {
                // The data is the JSON read by sdkUploadData.
                sdkUploadData(data);
            }
        });
    }

    //韩国sdk事件上报
    private void addEventListener(){
        nativeAndroid.setExternalInterface("koreaEvent", new INativePlayer.INativeInterface() {
            @Override
            public void callback(String data) {
                sendEvent(data);
            }
        });
    }

    private void sdkUploadData(String data){
        try {
            // Needs action, roleid, rolename and serverid; a missing key throws JSONException and
            // no event is sent.
            JSONObject jsonObject = new JSONObject(data);
            HashMap<String,Object> map = new HashMap<String,Object>();
            map.put("roleid",jsonObject.getString("roleid"));
            map.put("rolename",jsonObject.getString("rolename"));
            map.put("serverid",jsonObject.getString("serverid"));
            // The action field names the game event; the map carries the role and server fields.
            KingNetSdk.sendGameEvent(jsonObject.getString("action"),map);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    //韩国sdk事件上报
    private void sendEvent(String data){
        try {
            // Needs eventName, ouid, roleid, rolename and serverid; any missing key skips the
            // event.
            JSONObject jsonObject = new JSONObject(data);
            String eventName = jsonObject.getString("eventName");
            Map<String,Object> map = new HashMap<String,Object>();
            map.put("ouid",jsonObject.getString("ouid"));
            map.put("roleid",jsonObject.getString("roleid"));
            map.put("rolename",jsonObject.getString("rolename"));
            map.put("serverid",jsonObject.getString("serverid"));
            KingNetSdk.sendObjectEvent(this,eventName,map,true);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * 隐藏虚拟按键
     */
    private void hideVirtualKeyboard() {
        Tools.getInstance().hideVirtualKeyboard(this);
    }

    /**
     * 用户注销
     */
    private void signOut() {
        Log.d("WSNBB", "signOut");
        // Logs out of the SDK with the stored activity context.
        KingNetSdk.logout(context);
    }

    /**
     * Only memberID is forwarded to the game; this needs an activity whose player is already
     * built.
     */
    public static void switchMemberID(String memberID, String key) {
        selfInstance.nativeAndroid.callExternalInterface("switch_memberID", memberID);
    }

    /**
     * Counts status polls for the current order; purchase resets it to 0 and checkOrder stops
     * polling at 40.
     */
    private int payStep = 0;
    /**
     * The latest purchase's ids; checkOrder reads them on every poll, so a new purchase replaces
     * them.
     */
    private String temp_order_id;
    private String temp_user_id;
    private void purchase(String jsonData){
        try {
            payStep = 0;
            // Reads userID, cpOrderID, payKey, roleName, serverID, goodsName, price and goodsID; a
            // missing key leaves the SDK uncalled.
            JSONObject jsonObject = new JSONObject(jsonData);
            temp_user_id = jsonObject.getString("userID");
            temp_order_id = jsonObject.getString("cpOrderID");
            purchaseKey = jsonObject.getString("payKey");
            KyPayInfo kyPayInfo = new KyPayInfo();
            kyPayInfo.purchase_type = 1;
            kyPayInfo.role_id = temp_user_id;
            kyPayInfo.role_name = jsonObject.getString("roleName");
            kyPayInfo.server_id = jsonObject.getString("serverID");
            kyPayInfo.product_name = jsonObject.getString("goodsName");
            kyPayInfo.pay_id = purchaseKey;
            kyPayInfo.pay_amount = jsonObject.getString("price");
            kyPayInfo.app_order_id = temp_order_id;
            kyPayInfo.notify_url = Tools.getInstance().SERVER_ADDRESS() + "/index.php/Pay/pay_callback";
            String goodsID = jsonObject.getString("goodsID");
            // goodsID "26" goes through sendReward instead of pay, and its order is checked
            // whatever code comes back.
            if(goodsID.equals("26")){
                KingNetSdk.sendReward(kyPayInfo, new KySdkCallBack() {
                    @Override
                    public void onCallBack(int code, String message) {
                        checkOrder();
                    }
                });
            }else {
                KingNetSdk.pay(kyPayInfo, new KyPayCallback() {
                    @Override
                    public void onPaySuccess() {
                        // Only a successful payment starts the order polling.
                        showTips("pay succes");
                        checkOrder();
                    }

                    @Override
                    public void onPayFailure(String code, String message) {
                        // A failed payment only shows a toast; the game is not called back.
                        showTips("pay error code is " + code + " msg : " + message);
                    }
                });
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void bugReport(String message){
        // Bug reports from the game only go to the error log.
        Log.e(TAG, message);
    }

    private void checkOrder(){
        // The ids are appended without URL encoding, so they must not contain characters such as &
        // or =.
        String paramsData = "order_id=" + temp_order_id + "&user_id=" + temp_user_id;
        String url = Tools.getInstance().SERVER_ADDRESS() + "/index.php/Pay/pb_log?" + paramsData;
        final StringFormRequest request = new StringFormRequest(Request.Method.POST, url,
                new Response.Listener<String>(){
                    @Override
                    public void onResponse(String response) {
                        // The response body is an integer status code; anything else is shown like an
                        // HTTP failure.
                        int result;
                        try {
                            result = Integer.parseInt(response.trim());
                        } catch (NumberFormatException e) {
                            showTips(" pay error : " + response);
                            return;
                        }
                        //3 等待中，继续轮询；4 不处理
                        if (result == 4) {

                        }else if(result ==3){
                            // Status 3 means still pending: up to 40 more polls run 1600 ms apart
                            // via queryTimer; the 41st pending reply resets payStep and sends
                            // order_timeout to the game.
                            if(payStep<40) {
                                payStep++;
                                queryTimer();
                            }else{
                                payStep =0;
                                selfInstance.nativeAndroid.callExternalInterface("payCallBack", Language.order_timeout);
                            }
                        }else if (result >= 1 && result <= 5) {
                            // Indexed by result - 1, so 1 gives order_param_error, 2 gives
                            // order_no_exist and 5 gives the fifth entry; the empty entries only
                            // keep the positions, since 3 and 4 branch earlier.
                            String[] orderTips = { Language.order_param_error, Language.order_no_exist, "", "", "mxfs" };
                            selfInstance.nativeAndroid.callExternalInterface("payCallBack", orderTips[result-1]);
                            // After a final status the game also gets purchaseKey through
                            // uploadKoreaPayResult; codes outside 1 to 5 do nothing.
                            selfInstance.nativeAndroid.callExternalInterface("uploadKoreaPayResult", purchaseKey);
                        }
                    }
                },
                new Response.ErrorListener(){
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        showTips(" pay error : "+error.toString());
                    }
                });
        request.setShouldCache(false);
        Tools.getInstance().getRequestQueue(this).add(request);
    }

    private void showTips(String popMessage){
        // Callers include Volley and Timer threads, so the toast is posted to the UI thread.
        MainActivity.this.runOnUiThread(()->{
            Toast.makeText(selfInstance,popMessage,Toast.LENGTH_LONG).show();
        });
    }

    public void queryTimer() {
        // A one-shot Timer per poll; cancelling it inside run ends its thread after checkOrder is
        // started.
        Timer timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                 timer.cancel();
                 checkOrder();
            }
        },1600);
    }

    private void checkReceiveGiftCB(){
        // The 3000 ms fallback: if the reward callback has not claimed receiveGift by then,
        // getMemberID runs on this timer thread with an empty gift code.
        Timer throwTimer = new Timer();
        throwTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                throwTimer.cancel();
                if(receiveGift == false){
                    receiveGift = true;
                    getMemberID();
                }
            }
        },3000);
    }




    /**
     * 处理权限请求返回
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Each denied entry shows the permission dialog; both branches make the same call, so the
        // rationale check changes nothing.
        for (int i = 0; i < grantResults.length; i++) {
            if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                        permissions[i])) {
                    // 点击了权限请求对话框的拒绝，但没有勾选“不再提醒”（或者没有点允许）
                    Tools.getInstance().showPermissionDialog(this);
                } else {
                    // 点击了权限请求对话框的拒绝，并且勾选“不再提醒”（或者没有点允许）
                    Tools.getInstance().showPermissionDialog(this);
                }
            }
        }

    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is always consumed, so it never closes the activity; the isLoadFinish branch is
        // empty.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if(isLoadFinish == false){

            }
            return true;
        }else{
            return super.onKeyDown(keyCode, event);
        }
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Forwards activity results to the SDK, which may have started activities for login or
        // payment.
        KingNetSdk.onActivityResult(requestCode,resultCode,data);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Regaining focus hides the system keys again and shows the float ball; losing focus hides
        // the ball.
        if (hasFocus) {
            Tools.getInstance().hideVirtualKeyboard(this);
            KingNetSdk.showFloatBall(this);
        }else {
            KingNetSdk.hideFloatBall(this);

        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Only the first touch of a gesture notifies the SDK; every event still goes through
        // normal dispatch.
        if(ev.getAction() == MotionEvent.ACTION_DOWN){
            KingNetSdk.dispatchTouchEvent();
        }
        return super.dispatchTouchEvent(ev);
    }

    /**
     * Created with the activity and scheduled once in initProgressBar; a cancelled Timer cannot be
     * reused, so after hideBg it stays null.
     */
    private Timer dotTimer = new Timer();
    /**
     * The fake progress value, 0 to 100, advanced by refresh_progress.
     */
    private int current_progres = 1;

    private void initProgressBar() {
        myProgressBar = this.findViewById(R.id.progress);
        txt_textview = this.findViewById(R.id.txt_textview);
        myProgressBar.setVisibility(View.VISIBLE);
        txt_textview.setText("loading...");
        if (null != dotTimer) {
            // Ticks at once and then every 100 ms until hideBg or onDestroy cancels the timer.
            dotTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    refresh_progress();
                }
            }, 0, 100);
        }
    }

    private void refresh_progress() {
        // Views are changed, so each tick hops to the UI thread.
        runOnUiThread(()->{
            Random rand = new Random();
            // Adds 0 to 4 per tick and wraps past 100; e.g. 98 plus 4 gives 102, which resets to
            // 0.
            current_progres += rand.nextInt(5);
            if (current_progres > 100) {
                current_progres = 0;
            }
            myProgressBar.setProgress(current_progres);
        });
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The game is told to stop its music before the player pauses; onResume reverses both in
        // the same order.
        if (null != nativeAndroid|| isLoadFinish) {
            nativeAndroid.callExternalInterface("musicCallBack", "close");
            nativeAndroid.pause();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (null != nativeAndroid|| isLoadFinish) {
            nativeAndroid.callExternalInterface("musicCallBack", "open");
            nativeAndroid.resume();
        }
    }

    @Override
    protected void onDestroy() {
        if(null!= imageHandler){
            // Removes a pending hideBg so it cannot run on a destroyed activity.
            imageHandler.removeCallbacksAndMessages(null);
            imageHandler = null;
        }
        if (dotTimer != null) {
            dotTimer.cancel();
            dotTimer = null;
        }
        super.onDestroy();
    }



}
