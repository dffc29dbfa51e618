/*
 * Runs the launch screen: it fades in a splash image, asks for storage permission, and then runs
 * the startup checks in order. The checks are network, SDK init, a one-time extraction of the main
 * OBB archive, an APK version check against the server, and a resource-version check. That last
 * check either starts MainActivity or passes the pending versions to DownloadActivity. Each step
 * hands on to the next through Volley callbacks, the permission result or the unzip thread, and
 * the static selfInstance lets static and background code reach the activity. Every failure is
 * shown by opening DownloadActivity through showTipError.
 */
package com.lanrarex.kr;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.app.common_mg.KingNetSdk;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONException;
import org.json.JSONObject;

public class StartActivity extends Activity {

    // 进度条
    private RelativeLayout progressLayer;
    private TextView unzipCountLabel,unzipTipLabel;
    private MyProgress unzipProbar;
    // 背景图
    private ImageView background = null;
    private ImageView splash = null;
    private Context context;
    /**
     * Set first thing in onCreate; goToGame and the unzip thread go through it, so goToGame must
     * not run before an instance exists.
     */
    private static StartActivity selfInstance ;
    // zip包下载地址版本列表
    public ArrayList<String> versionList,zipDownloadList,zipSizeList;
    private String apkUrl,apkSize;
    /**
     * Sent as platform to judgeVersion, and with a "_wd2" suffix to version.php.
     */
    private final String CHANNEL_NAME="korea";
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        selfInstance = this;
        context = this;
        Tools.getInstance().hideVirtualKeyboard(selfInstance);
        Tools.getInstance().setStartActivity(this);
        setContentView(R.layout.activity_start);
        initComponent();
        initData();
        // Only starts the animation; the permission request and everything after it wait for the
        // animation to end.
        preSplash();
        TapDbUtil.init(this);
    }

    private void initComponent(){
        progressLayer = this.findViewById(R.id.progressLayer);
        unzipCountLabel = this.findViewById(R.id.unzipCountLabel);
        unzipTipLabel = this.findViewById(R.id.unzipTipLabel);
        unzipProbar = this.findViewById(R.id.unzipProbar);
        splash = this.findViewById(R.id.splash);
    }

    private void initData(){
        versionList = new ArrayList<String>();
        zipDownloadList = new ArrayList<String>();
        zipSizeList = new ArrayList<String>();
    }

    /**
     * 开屏动画
     */
    private void preSplash(){
        background= this.findViewById(R.id.background);
        if(background!=null){
            background.setVisibility(View.GONE);
        }
        AlphaAnimation alphaAnimation= new AlphaAnimation(0.0f, 1.0f);
        // Fades the splash from transparent to opaque over 3000 ms.
        alphaAnimation.setDuration(3000);
        AnimationSet animationSet = new AnimationSet(false);
        animationSet.addAnimation(alphaAnimation);
        animationSet.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }
            @Override
            public void onAnimationEnd(Animation animation) {
                // The permission result arrives in onRequestPermissionsResult, which starts
                // goToGame when nothing was denied.
                Tools.getInstance().verifyStoragePermission(selfInstance);

                if(background != null){
                    // Shows the background that preSplash hid while the splash played.
                    background.setVisibility(View.VISIBLE);
                }
            }
            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        splash.startAnimation(animationSet);
    }

    private void goGame(){
        // 开始游戏
       Intent intent = new Intent(StartActivity.this, MainActivity.class);
       intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
       startActivity(intent);
    }

    private void initsdk() {
        KingNetSdk.init(getApplication());
    }

    /**
     * Order matters: network first, then SDK init, then the OBB. If a previous run recorded a
     * finished extraction it goes straight to the APK check; otherwise the unzip thread calls
     * checkApkVersion when it finishes.
     */
    public static void goToGame(){
        if(!selfInstance.isNetworkConnected(selfInstance.context)){
            selfInstance.showTipError(Language.bad_network_tip);
            return ;
        }
        //进行初始化操作
        selfInstance.initsdk();

        File mainObbFile = Tools.getInstance().getMainObbFile(selfInstance.context);
        if(mainObbFile!=null){
            if(selfInstance.isUnObb()){
                selfInstance.checkApkVersion();
            }else{
                selfInstance.preUnObb(mainObbFile);
            }
        }else{
            selfInstance.showTipError(" obb error please connect developer \n\n address:  support@studio.example");
        }
    }
    // 预解压obb文件
    private void preUnObb(File file){
        // The task's doInBackground starts its own thread for the extraction.
        new UnZipObbTask(unzipProbar,unzipCountLabel,file).execute();
    }
    // 检测版本更新
    private void checkGame(){
        // 检测版本文件夹是否存在,不存在则创建文件夹

        Tools.getInstance().verifyVersionIsExits();

        // 请求游戏文件版本信息
        verifyVersion();

    }
    // 检测游戏资源分包是否更新
    private void checkUpdate(){
        // An empty list means the server reported nothing newer than the installed version, so the
        // game starts at once.
        int versionTotalCount = versionList.size();
        if(versionTotalCount==0){
            goGame(); //游戏直接启动
            return ;
        }
        String lastversion = versionList.get(versionTotalCount-1);
        String curVersion = Tools.getInstance().gerCurVersion();
        // Stops here without starting the game or showing a message.
        if(curVersion.equals("error")){
            return ;
        }
        // Both version strings must be decimal integers; parseInt throws NumberFormatException
        // otherwise.
        int lastVersionCode = Integer.parseInt(lastversion);
        int curVersionCode = Integer.parseInt(curVersion);
        // Example: installed 105 and list [106, 108] gives last 108 > 105, so an update is needed;
        // installed 108 starts the game.
        if(curVersion.equals(lastversion)||curVersionCode>=lastVersionCode){
            goGame(); //游戏直接启动
        }else{
            // Marks hot-fix mode in Tools and reports the start event before the download screen
            // opens.
            Tools.getInstance().setHotFix(true);
            KingNetSdk.sendHotUpdateStartEvent();
            gotoGameUpdate(); //更新游戏
        }
    }

    // 进入游戏更新
    private void gotoGameUpdate(){
        JSONObject jsonObject = new JSONObject();
        try {
            // An empty url with downloadType 0 asks for resource packages; the real URLs travel in
            // zipDownloadList, and the size sent is only that of the first pending package.
            jsonObject.put("url","");
            jsonObject.put("apkSize",zipSizeList.get(0));
            jsonObject.put("downloadType",0);
        } catch (JSONException e) {
            e.printStackTrace();
            // On a JSON failure nothing is launched and startup stops here.
            return;
        }
        Intent intent = new Intent(this, DownloadActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        intent.putExtra("apkData", jsonObject.toString());
        intent.putStringArrayListExtra("versionList", versionList);
        intent.putStringArrayListExtra("zipDownloadList", zipDownloadList);
        startActivity(intent);
    }

    // 获取游戏文件版本详情
    private void verifyVersion(){
        // Example: SERVER_ADDRESS() + "/version.php?apptype=android&platform=korea_wd2".
        String url =  Tools.getInstance().SERVER_ADDRESS()+"/version.php?apptype=android&platform="+CHANNEL_NAME+"_wd2";
        final StringFormRequest versionRequest = new StringFormRequest(Request.Method.POST,url,new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                parseVersionInfo(response);
            }
        },new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                showTipError("verifyVersion: "+error.toString());
            }
        });
        // Caching is off, so every launch asks the server for fresh version data.
        versionRequest.setShouldCache(false);
        final RequestQueue versionQueue = Tools.getInstance().getRequestQueue(this);
        versionQueue.add(versionRequest);

    }

    // 解析游戏文件版本详情
    private void parseVersionInfo(String response){
        try{
            JSONObject jsonObject = new JSONObject(response);
            // Expects an object whose keys are version numbers, each mapped to JSON with "url" and
            // "size" entries.
            Iterator<String> list = jsonObject.keys();

            String curVersion = Tools.getInstance().gerCurVersion();
            if(curVersion.equals("error")){
                showTipError("pleate change apk directory");
                return ;
            }
            // A non-numeric current version throws NumberFormatException here, which the
            // JSONException handler does not catch.
            int curVersionCode = Integer.parseInt(curVersion);
            while (list.hasNext()){
                String key = list.next();
                int version = Integer.parseInt(key);
                // Keeps only versions newer than the installed one: with 105 installed, keys 104
                // and 105 are skipped and 106 is kept.
                if(!(curVersionCode<version)){
                    continue;
                }
                String value = jsonObject.getString(key);
                //{"url":"","size":""}
                JSONObject valueJson = new JSONObject(value);
                // Entries carrying "isJump" are left out of all three lists.
                if(valueJson.has("isJump")){ continue; }
                String downloadUrl = valueJson.getString("url");
                String zipFileSize = valueJson.getString("size");
                // The three adds happen together so the lists stay the same length and
                // index-aligned.
                versionList.add(key);
                zipSizeList.add(zipFileSize);
                zipDownloadList.add(downloadUrl);
            }
            // Runs even when no entry was added, in which case checkUpdate starts the game.
            checkUpdate();
        }catch (JSONException e){
            e.printStackTrace();
            showTipError(" version php json parse error ");
        }
    }
    // 进入apk更新
    private void apkUpdate(){
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("url",apkUrl);
            jsonObject.put("apkSize",apkSize);
            // downloadType 1 asks DownloadActivity for an APK download with the URL and size from
            // judgeVersion.
            jsonObject.put("downloadType",1);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Intent intent = new Intent(this, DownloadActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        intent.putExtra("apkData", jsonObject.toString());
        startActivity(intent);
    }


    private void checkApkVersion(){
        String pinfo = "";
        try {
            PackageInfo packageInfo = this.getPackageManager().getPackageInfo(this.getPackageName(), 0);
            // The installed versionCode as text, sent to the server for comparison.
            pinfo = "" + packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            showTipError("NameNotFoundException");
            return ;
        }
        try{
            StringBuilder param = new StringBuilder();
            param.append("version=");
            param.append(pinfo);
            param.append("&");
            param.append("platform=");
            param.append(CHANNEL_NAME);
            // Parameters go in the query string although the request is POST. Example:
            // SERVER_ADDRESS() + "/index.php/Login/judgeVersion?version=37&platform=korea".
            String url =  Tools.getInstance().SERVER_ADDRESS()+"/index.php/Login/judgeVersion?"+param.toString();
            final StringFormRequest judgeVersionRequest = new StringFormRequest(Request.Method.POST,url,new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    try {
                        JSONObject judgeVersionJson = new JSONObject(response);
                        // If "ret" is missing or null, neither branch runs and startup goes no
                        // further.
                        if(!judgeVersionJson.isNull("ret")) {
                            int ret = Integer.parseInt(judgeVersionJson.getString("ret"));
                            // ret为2时需要更新apk
                            if (ret == 2) {
                                if(!judgeVersionJson.isNull("url")){
                                    apkUrl = judgeVersionJson.getString("url");
                                    apkSize = judgeVersionJson.getString("apk_size");
                                    apkUpdate();
                                }
                            } else {
                                checkGame();
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        showTipError("judgeVersion json error");
                    }
                }
            },new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    showTipError(" checkVersion Error: "+error.toString());
                }
            });
            judgeVersionRequest.setShouldCache(false);
            final RequestQueue judgeVersionQueue = Tools.getInstance().getRequestQueue(this);
            judgeVersionQueue.add(judgeVersionRequest);
        }catch (Exception e){
            showTipError(" CAV Error "+e.toString());
        }
    }

    // 通过DownloadActivity展示错误信息
    private void showTipError(final String content){
        // Posted to the UI thread because the unzip thread also calls it.
        selfInstance.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                JSONObject jsonObject = new JSONObject();
                try {
                    jsonObject.put("url",content);
                    jsonObject.put("apkSize",1);
                    // showTipError always sends downloadType 10086 and carries the message in the
                    // "url" field.
                    jsonObject.put("downloadType",10086);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                Intent intent = new Intent(StartActivity.this, DownloadActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                intent.putExtra("apkData", jsonObject.toString());
                startActivity(intent);
            }
        });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        boolean isNOk = false;
        for(int i=0;i<grantResults.length;i++){
            // Any denial shows the permission dialog and blocks the launch. An empty result array
            // counts as all granted.
            if(grantResults[i]!=PackageManager.PERMISSION_GRANTED){
                isNOk = true;
                boolean shouldShow= ActivityCompat.shouldShowRequestPermissionRationale(this,permissions[i]);
                if(shouldShow){
                    Tools.getInstance().showPermissionDialog(this);
                }else{
                    Tools.getInstance().showPermissionDialog(this);
                }
            }
        }
        // Reached only when no entry was denied, including the case of an empty result array.
        if(!isNOk){
            // 直接走游戏逻辑
            StartActivity.goToGame();
        }
    }

    /**
     * Returns true only when a context is given and the active network reports itself available; a
     * null context or no active network gives false.
     */
    private boolean isNetworkConnected(Context context) {
        boolean ret = false;
        if(context != null ){
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo ni = cm.getActiveNetworkInfo();
            if (ni != null) {
                ret = ni.isAvailable();
            }
        }
        return ret;
    }

    private void showUnzipLayer(final boolean isvisible){
        // Posted to the UI thread because the unzip thread calls it.
        selfInstance.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                int visual = isvisible?View.VISIBLE:View.GONE;
                progressLayer.setVisibility(visual);
                unzipCountLabel.setVisibility(visual);
                unzipTipLabel.setVisibility(visual);
            }
        });
    }

    /**
     * Returns true only when "unopp" holds "success", which unObbSuccess writes after a full
     * extraction; a missing key reads as "" and gives false.
     */
    private boolean isUnObb(){
        SharedPreferences preferences = this.getSharedPreferences("obbInfo",MODE_PRIVATE);
        String unSuccess = preferences.getString("unopp","");
        if (unSuccess.equals("success")) {
            return true;
        }
        return false;
    }

    @Override
    protected void onDestroy(){
        super.onDestroy();
    }

    /**
     * Consuming the back key keeps the user on this screen during startup.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode){
            case KeyEvent.KEYCODE_BACK:
                return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The SDK float ball is hidden while paused and shown again in onResume.
        KingNetSdk.hideFloatBall(context);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume until Tools reports the permission as held, requesting it again
        // each time.
        if(!Tools.getInstance().isHavePermission()) {
            Tools.getInstance().resetPermission();
            Tools.getInstance().verifyStoragePermission(this);
        }
        KingNetSdk.showFloatBall(context);
    }

    /**
     * Extracts the OBB zip under the preload path and reports the percentage to the bar and label
     * passed in.
     */
    private class UnZipObbTask extends AsyncTask<String, Integer, String> {
        MyProgress unzipBar;
        TextView unzipLabel;
        File obbFile;

        public UnZipObbTask(MyProgress unzipBar,TextView unzipLabel,File obbFile) {
            this.unzipBar = unzipBar;
            this.unzipLabel = unzipLabel;
            this.obbFile = obbFile;
        }

        @Override
        protected String doInBackground(String... params) {
            // The new thread started by unObb can still call publishProgress, and the updates
            // reach onProgressUpdate on the UI thread.
            unObb(obbFile);
            return null;
        }

        private void unObb(final File file){
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try{
                        String filePath = file.getAbsolutePath();
                        FileInputStream fis = new FileInputStream(filePath);
                        // The progress is the share of the file's bytes read so far.
                        int totalSize = fis.available();
                        // 展示进度条
                        showUnzipLayer(true);
                        ZipInputStream zis = new ZipInputStream(new BufferedInputStream(fis));
                        ZipEntry entry;
                        // Target root; each entry is written at this string followed by the entry
                        // name.
                        String fileDirStr = Tools.getInstance().getPreloadPath(selfInstance)+Tools.getInstance().getFileDir();
                        File baseDir = new File(fileDirStr);
                        while ((entry = zis.getNextEntry()) != null ) {
                            try {
                                int count;
                                byte data[] = new byte[4096];

                                // 复制文件
                                String realFile = entry.getName();
                                // 设置文件路径
                                String unZipFilePath = fileDirStr+realFile;
                                File realFileObj = new File(unZipFilePath);
                                // Entries whose canonical path falls outside baseDir, such as one
                                // named "../x", are skipped without writing anything.
                                if (!isInsideDir(baseDir, realFileObj)) {
                                    continue;
                                }

                                // savepath的目录
                                if (realFile.endsWith("/")){
                                    realFileObj.mkdirs();
                                    continue;
                                }else{
                                    // File entries may come before their directory entry, so the
                                    // parent folders are created here.
                                    File doc = new File(realFileObj.getParent());
                                    if(!doc.exists()){
                                        doc.mkdirs();
                                    }
                                }
                                // 数据写入本地设备
                                FileOutputStream fos = new FileOutputStream(realFileObj);
                                BufferedOutputStream dest = new BufferedOutputStream(fos, 4096);
                                // Reads the current entry in blocks of up to 4096 bytes; -1 marks
                                // the end of that entry, not of the archive.
                                while ((count = zis.read(data, 0, 4096))!= -1) {
                                    dest.write(data, 0, count);
                                    // 更新解压进度条显示
                                    int showProgress = (int)(100L*fis.getChannel().position()/totalSize);
                                    publishProgress(showProgress);
                                }
                                dest.flush();
                                dest.close();
                            }catch (Exception e) {
                                e.printStackTrace();
                                zis.close();
                                selfInstance.showTipError(" un fail errorCode: 1001 ");
                                return;
                            }
                        }

                        zis.close();
                        fis.close();
                    }catch (Exception e) {
                        e.printStackTrace();
                        // Failures opening the file or reading the entry list show code 2001;
                        // success is not recorded either.
                        selfInstance.showTipError(" un fail errorCode: 2001 ");
                        return;
                    }
                    // Success is recorded before the APK check, so a later launch skips extraction
                    // even if that check fails.
                    unObbSuccess();
                    showUnzipLayer(false);
                    checkApkVersion();
                }
            }).start();
        }

        /**
         * Compares canonical paths so that ".." and links are resolved first. The prefix ends with
         * a separator so that "/data/game2" is not counted as inside "/data/game"; the base
         * directory itself counts as inside.
         */
        private boolean isInsideDir(File baseDir, File target) throws IOException {
            String basePath = baseDir.getCanonicalPath();
            String targetPath = target.getCanonicalPath();
            String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
            return targetPath.equals(basePath) || targetPath.startsWith(prefix);
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
            super.onProgressUpdate(progress);
            // Values run from 0 to 100 and are shown as a percentage.
            unzipBar.setProgress(progress[0]);
            unzipLabel.setText(progress[0]+"%");
        }

        private void unObbSuccess(){
            // obb预解压成功
            SharedPreferences sharedPreferences = getSharedPreferences("obbInfo", MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putString("unopp", "success");
            // commit writes the preference before returning, which this background thread can
            // afford.
            editor.commit();
        }

    }

}
