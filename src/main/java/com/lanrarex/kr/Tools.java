/*
 * Keeps app-wide helper state in one lazily created instance and offers storage-permission
 * prompts, small record files for the installed resource version and for download progress, the
 * expansion (obb) file lookup, full-screen system UI flags, and server and path strings. The
 * permission flow runs from showPermissionDialog to showAgainExitDialog to cancelPermissionDialog,
 * sharing the remembered activity and the two cached dialogs. The version and download records are
 * each a single file that is rewritten whole on every save and read back whole, with "error"
 * returned for any missing or unparsable value.
 */
package com.lanrarex.kr;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;
import android.util.Log;
import android.view.View;

import androidx.core.app.ActivityCompat;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class Tools {
    //安装包里版本号
    private final String DEFAULEVERSION = "1070";
    //应用记录文件
    private final String versionPath = "data/data/com.lanrarex.kr/Korea0618/";
    //下载中的记录文件
    private final String downloadResPath = "data/data/com.lanrarex.kr/hdyxKorea0618/";
    private final String obbPath = "data/data/com.lanrarex.kr/obbKorea0618/";
    private final String preloadPath = "/koreaHdyx200529/";
    /**
     * Activity the cached permission dialogs were built for; set to null once the user declines
     * twice, so the next showPermissionDialog call from any activity rebuilds both dialogs.
     */
    private Activity curActivity = null;
    private AlertDialog permission_dialog;
    private AlertDialog ensureAgainDialog;//二次提示确认的对话框
    private boolean isHaveStoragePermission = true;//是否有读写权限
    private final String _SERVER_ADDRESS = "https://server.game.example/online";//线上服务器地址
    private RequestQueue requestQueue;

    /**
     * Shared by every caller, so the activity, dialogs and flags below carry over between screens
     * for the life of the process.
     */
    private static Tools selfInstance;
    private Tools() {
    }
    public static Tools getInstance(){
        if (selfInstance == null) {
            selfInstance = new Tools();
        }
        return selfInstance;
    }

    /**
     * The app's one request queue, so that each request does not start dispatcher threads of its own.
     */
    public synchronized RequestQueue getRequestQueue(Context context) {
        if (requestQueue == null) {
            // The application context keeps this long-lived queue from holding on to whichever
            // activity asked for it first.
            requestQueue = Volley.newRequestQueue(context.getApplicationContext());
        }
        return requestQueue;
    }

    public void replaceContent(String content, Object... args) {
    }

    /**
     * Read and write are requested together, though only the write permission is checked before
     * asking.
     */
    private static String[] PERMISSIONS_STORAGE = {
            "android.permission.WRITE_EXTERNAL_STORAGE",
            "android.permission.READ_EXTERNAL_STORAGE",
    };
    /**
     * 请求读写存储权限
     */
    private static final int REQUEST_EXTERNAL_STORAGE = 1;

    /**
     * When the write permission is granted and the caller is StartActivity, the game starts at
     * once; otherwise the system prompt is shown under request code 1 and nothing more happens
     * here. Any exception is only printed.
     */
    public void verifyStoragePermission(Activity activity) {
        try {
            //检测是否有写的权限
            int permission = ActivityCompat.checkSelfPermission(activity,
                    "android.permission.WRITE_EXTERNAL_STORAGE");
            if (permission != PackageManager.PERMISSION_GRANTED) {
                // 没有写的权限，去申请写的权限，会弹出对话框
                ActivityCompat.requestPermissions(activity, PERMISSIONS_STORAGE, REQUEST_EXTERNAL_STORAGE);
            }else{
                if (activity instanceof StartActivity){
                    StartActivity.goToGame();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 显示权限不足对话框
     */
    public void showPermissionDialog(final Activity activity) {
        if (curActivity != activity) {
            // A dialog belongs to the window of the activity it was built for.
            permission_dialog = null;
            ensureAgainDialog = null;
        }
        curActivity = activity;
        // Reset on every show; it turns false only when a button sends the user to the settings
        // page, so callers can tell a settings visit from a plain prompt.
        isHaveStoragePermission = true;
        final String packageName = activity.getPackageName();
        // The dialog is built on the first call from each activity. Its buttons keep the activity
        // and package name from that call.
        if (permission_dialog == null) {
            permission_dialog = new AlertDialog.Builder(activity,  android.R.style.Theme_Material_Light_Dialog_Alert)
                    .setMessage(Language.permission_tip5)
                    .setPositiveButton(Language.set_txt, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            isHaveStoragePermission = false;
                            // Opens this app's own details page in system settings, where storage
                            // access can be granted by hand.
                            Uri packageURI = Uri.parse("package:" + packageName);
                            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, packageURI);
                            activity.startActivity(intent);
                        }
                    })
                    .setNegativeButton(Language.cancle_txt, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Declining does not end the flow at once; it leads to a second prompt
                            // that offers settings again or quitting.
                            permission_dialog.dismiss();
                            showAgainExitDialog();
                        }
                    })
                    .create();
        }
        permission_dialog.show();
    }

    private void showAgainExitDialog() {
        // The package name is captured when the dialog is built, but the click handlers read
        // curActivity when they run.
        final String packName = curActivity.getPackageName();
        if (ensureAgainDialog == null) {
            ensureAgainDialog = new AlertDialog.Builder(curActivity, android.R.style.Theme_Material_Light_Dialog_Alert)
                    .setMessage(Language.permission_tip5)
                    .setPositiveButton(Language.permission_tip7, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            isHaveStoragePermission = false;
                            Uri packageURI = Uri.parse("package:" + packName);
                            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, packageURI);
                            curActivity.startActivity(intent);
                        }
                    })
                    .setNegativeButton(Language.permission_tip8, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Reached only after declining both dialogs; the activity is closed
                            // and forgotten.
                            cancelPermissionDialog();
                        }
                    })
                    .create();
        }
        ensureAgainDialog.show();
    }

    /**
     * 取消权限提示框
     */
    private void cancelPermissionDialog() {
        curActivity.finish();
        // A null curActivity never equals the next caller, so the next prompt is built against a
        // live window.
        curActivity = null;
    }

    /**
     * 检测版本文件是否存在
     */
    public void verifyVersionIsExits() {
        File flieDownload = new File(downloadResPath);
        // The record files are created only when their directory is missing; if the directory
        // exists but the file does not, the get...File helpers create it when it is next used.
        if(!flieDownload.exists()){
            flieDownload.mkdirs();
            getDownloadResFile();
        }
        File file = new File(versionPath);
        if(!file.exists()){
            file.mkdirs();
            getVersionFile();
        }
    }

    /**
     * 把版本号写入文件
     */
    public void writeVersionToFile(String newVersionCode) {
        // getVersionFile creates the file, seeding it with the default version, if it is missing.
        // FileOutputStream then truncates it, so the file holds only the new JSON object.
        File file = getVersionFile();
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(file);
            JSONObject versionObj = new JSONObject();
            // Stored as a string inside a JSON object, for example {"version":"1070"}, which
            // gerCurVersion parses back out.
            versionObj.put("version", newVersionCode);
            String bytes = versionObj.toString();
            fos.write(bytes.getBytes());
            fos.flush();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * 读取当前版本号
     */
    @SuppressLint("SdCardPath")
    public String gerCurVersion() {
        // Lines are joined with newlines and parsed as one JSON object. A read failure leaves the
        // builder null, and a parse failure or missing "version" key leaves the result at "error".
        File file = getVersionFile();
        BufferedReader reader;
        StringBuilder sbuilder = null;
        String line;
        try {
            reader = new BufferedReader(new FileReader(file));
            line = reader.readLine();
            sbuilder = new StringBuilder();
            while (line != null) {
                sbuilder.append(line);
                sbuilder.append("\n");
                line = reader.readLine();
            }
            reader.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        String curVersion = "error";
        if (sbuilder != null) {
            String jsonString = sbuilder.toString();
            try {
                JSONObject jsonObject = new JSONObject(jsonString);
                curVersion = jsonObject.getString("version");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return curVersion;
    }

    private File getVersionFile() {
        // Path is versionPath plus a fixed file name.
        File file = new File(versionPath+"dxr_version.txt");
        if(!file.exists()){
            try {
                // The file is created before the default is written, so when writeVersionToFile
                // calls back into this method, it finds the file and returns it without writing
                // again.
                file.createNewFile();
                writeVersionToFile(DEFAULEVERSION);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return file;
    }

    /**
     * 获取资源下载记录的本地文件
     */
    private File getDownloadResFile() {
        // Holds either the literal downloadSuccess or the progress JSON of a single file; it is
        // never appended to.
        File file = new File(downloadResPath+"resDownload.txt");
        if(!file.exists()){
            try {
                file.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return file;
    }

    /**
     * 更新 应用资源下载进度
     */
    public void saveDownloadResProgress(String fileName, long curLength, long totalLength, boolean isFinish) {
        File file = getDownloadResFile();
        FileOutputStream fos = null;
        try {
            // Opening the stream truncates the file, so each save replaces the record of any
            // earlier file name.
            fos = new FileOutputStream(file);
            String s;
            if (isFinish) {
                s = "downloadSuccess";
            } else {
                JSONObject versionObj = new JSONObject();
                versionObj.put("finish", isFinish);
                versionObj.put("fileProgress", curLength);
                versionObj.put("totalLength", totalLength);
                JSONObject jsonObject = new JSONObject();
                // The progress object is stored as a string value, not a nested object. For
                // fileName "a.zip" with 500 of 1000 bytes, the file holds one key "a.zip" whose
                // value is JSON text with finish false, fileProgress 500 and totalLength 1000.
                jsonObject.put(fileName, versionObj.toString());
                s = jsonObject.toString();
            }
            fos.write(s.getBytes());
            fos.flush();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * 获取当前的下载记录
     */
    public String getDownloadContent(String downFileName) {
        File file = getDownloadResFile();
        BufferedReader reader;
        StringBuilder sbuilder = null;
        String line;
        boolean isSuccess = false;
        try {
            reader = new BufferedReader(new FileReader(file));
            line = reader.readLine();
            sbuilder = new StringBuilder();
            // An empty file or a first line shorter than two characters means no record, so
            // "error" is returned before any parsing.
            if (line == null || line.length() < 2) {
                reader.close();
                return "error";
            }
            // The completed marker is matched on the first line only; in that case the marker is
            // returned without parsing and the requested name is ignored.
            isSuccess = line.equals("downloadSuccess");
            while (line != null) {
                sbuilder.append(line);
                sbuilder.append("\n");
                line = reader.readLine();
            }
            reader.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        String curVersion = "error";
        if (sbuilder != null) {
            String jsonString = isSuccess ? "downloadSuccess" : sbuilder.toString();
            try {
                if (!isSuccess) {
                    JSONObject jsonObject = new JSONObject(jsonString);
                    // Returns the inner progress text for that name, which the caller has to parse
                    // again. If another name was saved last, getString throws and "error" is
                    // returned.
                    curVersion = jsonObject.getString(downFileName);
                } else {
                    curVersion = jsonString;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return curVersion;
    }

    /**
     * 删除旧的文件
     */
    public void deleteFile(List<String> delFileList) {
        File delFile;
        for (int i = 0; i < delFileList.size(); i++) {
            delFile = new File(delFileList.get(i));
            // Paths that do not exist are skipped, and the result of delete is not checked.
            if (delFile.exists()) {
                delFile.delete();
            }
        }
    }


    /**
     * 获取主Obb路径
     */
    public static File getMainObbFile(Context context) {
        File outFile = null;
        try {
            PackageManager mPackageManager = context.getPackageManager();
            String pkName = context.getPackageName();
            PackageInfo packageInfo = mPackageManager.getPackageInfo(pkName, 0);
            int versionCode = packageInfo.versionCode;
            Log.d("WSNBB",""+packageInfo.versionCode);
            String posString = "" + versionCode;
            // Builds the standard expansion location, external
            // storage/Android/obb/<package>/main.<versionCode>.<package>.obb; with versionCode 5
            // the file name is main.5.<package>.obb.
            final String expPath = Environment.getExternalStorageDirectory().toString() + "/Android/obb/" + context.getPackageName() + File.separator;
            outFile = new File(expPath + "main." + posString + "." + pkName + ".obb");
            // Null means either that the file is absent or that the package lookup failed, so
            // callers cannot tell the two apart.
            if (!outFile.exists()) {
                outFile = null;
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return outFile;
    }

    public void hideVirtualKeyboard(Activity activity){
        // Below KitKat (API 19) a low-profile variant without sticky immersion is used.
        int flag = View.SYSTEM_UI_FLAG_LOW_PROFILE | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_IMMERSIVE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN;
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // With IMMERSIVE_STICKY, bars swiped into view hide again by themselves.
            flag = View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_IMMERSIVE | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN;
        }
        activity.getWindow().getDecorView().setSystemUiVisibility(flag);
    }

    public String getPreloadPath(Context context){
        // The app-specific external files directory plus preloadPath, which already begins and
        // ends with a slash.
        return context.getExternalFilesDir(null).toString() + preloadPath;
    }

    public String SERVER_ADDRESS(){
        // A JVM system property named game.server overrides the built-in address; without it the
        // constant is returned.
        return System.getProperty("game.server", _SERVER_ADDRESS);
    }

    private Activity startActivity = null;
    public void setStartActivity(Activity startActivity){
        this.startActivity = startActivity;
    }
    public Activity getStartActivity(){
        return this.startActivity;
    }
    public boolean isHavePermission() {
        return isHaveStoragePermission;
    }
    public void resetPermission(){
        this.isHaveStoragePermission = true;
    }

    /**
     * Starts false and is changed only through setHotFix.
     */
    private Boolean isHotfix = false;
    public Boolean getHotFix() {
        return isHotfix;
    }

    public void setHotFix(boolean isHotFix){
        this.isHotfix = isHotFix;
    }

    public String getFileDir(){
        String host = "https://staging.game.example/client/test/android_build_01/index.html";
        // Keeps the first 58 characters, which for this host ends just after the last directory's
        // slash and drops index.html.
        String subHost = host.substring(0,58);
        // The scheme separator becomes a single slash, turning the address into a path-like
        // string; any colon left over, such as one before a port, becomes #0A, and for this host
        // none remains.
        String last = subHost.replaceFirst("://","/").replace(":","#0A");
        return last;
    }

}
