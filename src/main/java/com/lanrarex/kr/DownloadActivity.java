/*
 * Runs an update screen that either downloads a new APK and hands it to the system installer, or
 * downloads a chain of zip patches, unpacks each into the preload directory and then opens
 * MainActivity. onCreate reads a JSON string from the launching intent to pick the mode, and a
 * button press calls preStartDownload, which starts a one-second Timer for the speed text and runs
 * DownloadAPK. Background code updates the screen by sending message codes to handler (errors,
 * install, launching the game) or txtHandler (text, background, tips), both of which run on the
 * main thread. The download thread writes curDownloadTotal, fileTotal and isThrowException, and
 * the timer tick reads them. Zip patches are fetched one at a time, each on its own thread,
 * resuming from byte progress stored through Tools.
 */
package com.lanrarex.kr;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.FileProvider;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DownloadActivity extends Activity {
	private static DownloadActivity selfInstance;
	private ImageView downloadBgImageView;
	private int curDownloadIdx = 0;
	private String packName;
	/**
	 * Root directory for zip extraction, filled from Tools in onCreate before any DownloadAPK is
	 * built, since the task's constructor reads it.
	 */
	public static String preloadPath = "";
	private File file;
	/**
	 * Chunk size in bytes for every read and write in both downloads and in unzip.
	 */
	private int BUFFER = 4096;
	private Context context;
	public static final String gameUrl = "https://game-test.example/micro/test/android/index.html";
	//下载
	private ArrayList<String> zipDownloadList;
	private List<String> deleteList;
	private MyProgress updateProgressBar;
	private TextView progressCountTxt;
	private ArrayList<String> versionList;
	private String gameDownloadUrl;
	private RelativeLayout downloadLayer;
	private TextView apkSizeTxt;
	private ImageView backgroundImage;
	private LinearLayout downloadCountLayer;
	private RelativeLayout progressLayer;
	private TextView downloadSpeedTxt;
	private RelativeLayout hotFixLayer;
	private ArrayList<String> downloadBgPath;
	private int downloadType;//0：热更新；1:apk更新
	private Button updateBtn;
	private Button cancleBtn;
	private Button ensureBtn;
	private TextView noticeTxt;
	/**
	 * Fires refreshTxtLayer every second while a download runs; it is cancelled on errors and on
	 * game launch, and preStartDownload creates a new one when it is null.
	 */
	private Timer txtTimer = new Timer();
	private Handler errorTipHandler = new Handler();
	private String downloadErrorTip = "";
	/**
	 * While true, timer ticks return early and setBackground does nothing; downloadGameRes sets it
	 * back to false at the start of each zip.
	 */
	private boolean isStop = false;
	private String curErrorContent = "";
	private LinearLayout linearLayout = null;
	private ProgressBar loadingProgressBar = null;
	private int curDownloadStep = 1;
	private int totalDownloadStep = 1;
	private String apkSize = "";
	/**
	 * Byte count at the previous tick; the speed shown each second is curDownloadTotal minus this
	 * value.
	 */
	private long lastDownloadTotal = 0;
	private long curDownloadTotal = 0;
	/**
	 * Expected size of the current file in bytes; while it is 0 the tick shows only the connecting
	 * text, with no ratio.
	 */
	private long fileTotal = 0;
	/**
	 * Posted through errorTipHandler by getDownloadData, so it runs after onCreate has finished
	 * wiring the views.
	 */
	Runnable showErrorRunnable = new Runnable() {
		@Override
		public void run() {
			showTipError(downloadErrorTip);
		}
	};
	private int progress = 0;
	/**
	 * Counts consecutive ticks with no new bytes; on the fifth such tick isThrowException is
	 * raised for the download loop to see.
	 */
	private int slowSpeedCount = 0;
	private boolean isThrowException = false;
	private Boolean isCanChangeBg;//能否换背景图

	/**
	 * Main-thread handler for text, tips and background changes, fed by the timer thread, the
	 * download threads and the loading timer.
	 */
	@SuppressLint("HandlerLeak")
	private Handler txtHandler = new Handler() {
		@Override
		public void handleMessage(@NonNull Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
				case REFRESH_TXT:

					// Decimal megabyte, used for both the speed unit and the current/total counts.
					long mb = 1000000;
					long speed = curDownloadTotal - lastDownloadTotal;
					// A first tick (lastDownloadTotal 0) or any growth resets the stall count, so
					// only a stall after bytes have started arriving counts toward a retry.
					if(lastDownloadTotal <= 0 || speed > 0){
						slowSpeedCount = 0;
					}else{
						slowSpeedCount++;
						// The flag is checked only after a read returns, so a read that blocks
						// outright ends through the connection's 10-second read timeout instead.
						if(slowSpeedCount > 4){//超过5秒
							isThrowException = true;
							slowSpeedCount = 0;
						}
					}

					String speedStr;
					// Example: 3,500,000 bytes now and 2,000,000 at the last tick gives a speed of
					// 1,500,000, shown as "1.5M"; 400,000 would show as "400.0KB".
					if (speed > mb) {
						speedStr = (float) speed / mb + "M";
					} else {
						speedStr = (float) speed / 1000 + "KB";
					}
					String speedCountStr = "연결 중...";
					if(fileTotal > 0){
						// Example: 2,500,000 of 10,000,000 bytes gives 25 percent, and the integer
						// division shows the counts as "2M/10M".
						int downloadRatio = (int) (curDownloadTotal * 100 / fileTotal);
						String curCountStr = curDownloadTotal / mb + "M";
						String totalCountStr = fileTotal / mb + "M";
						speedCountStr = "연결 중..." + curCountStr + "/" + totalCountStr + "(" + speedStr + "/s) (" + downloadRatio + "%)";
					}
					downloadSpeedTxt.setText(speedCountStr);
					lastDownloadTotal = curDownloadTotal;

					break;
				case REFRESH_TXT2:
					String str = "현재" + curDownloadStep + "번째 버전, 총" + totalDownloadStep + "개 버전";
					progressCountTxt.setText(str);
					break;
				case UNZIP_ING:
					// Stops the ticks so the unpacking text is not overwritten by speed text while
					// no network data flows.
					isStop = true;
					downloadSpeedTxt.setText("압축파일 설치중...데이터가 소모되지 않습니다");
					break;
				case SHOW_TIP_STR:
					changeTxtTip(curErrorContent);
					break;
				case SHOW_TIP_STR_2:
					// Sent only by startLoadingTimer, after showWaitLayer has looked up the wait
					// layer and spinner, which this case then hides again.
					hotFixLayerVisible(View.GONE);
					changeTxtTip(curErrorContent);
					loadingProgressBar.setVisibility(View.GONE);
					linearLayout.setVisibility(View.GONE);
					break;
				case CHANGE_BACKGROUND:
					setBackground();
					break;
			}
		}
	};

	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {
		// Main-thread handler for results from the download code: most failure codes become a
		// numbered error tip, resource failures show the wait layer, and GO_TO_GAME leaves for
		// MainActivity.
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			boolean isShowErrorTip = false;
			boolean isRedownload = false;
			String errorContent = "";
			switch (msg.what) {
				case SUCCESS:
					break;
				case INSTALL_APK:
					installApk();
					return;
				case IO_EXCEPTION:
					isShowErrorTip = true;
					errorContent = "unexpected error code : 1001";
					break;
				case CONN_SERVER_FAIL:
					isShowErrorTip = true;
					errorContent = "unexpected error code : 1002";
					break;
				case DOWNLOAD_RES_CONN_FAIL:
				case DOWNLOAD_RES_FAIL:
					//显示等待层,稍后提示重新下载
					showWaitLayer();
					isRedownload = true;
					break;
				case UN_ZIP_FAIL:
					isShowErrorTip = true;
					errorContent = "unexpected error code : 1004";
					break;
				case DELETE_JSON_ERROR:
					isShowErrorTip = true;
					errorContent = "unexpected error code : 1005";
					break;
				case EXCEPTION_ERROR:
					isShowErrorTip = true;
					errorContent = "unexpected error code : 1006";
					break;
				case GO_TO_GAME:
					// Cancelling the timer and dropping txtHandler stops any further ticks or text
					// updates once the game screen is started.
					if (txtTimer != null) {
						txtTimer.cancel();
						txtTimer = null;
					}
					if (txtHandler != null) {
						txtHandler.removeCallbacksAndMessages(null);
						txtHandler = null;
					}
					Intent intent = new Intent(DownloadActivity.this, MainActivity.class);
					intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
					startActivity(intent);
					break;
				default:
					isShowErrorTip = true;
					break;
			}
			// Numbered errors stop the timer and hide the progress layers; the redownload path
			// only cancels the timer, because startLoadingTimer shows the tip later.
			if (isShowErrorTip) {
				stopTxtTimer(true, errorContent);
			}else if(isRedownload){
				stopTxtTimer(false, "redownload");
			}
		}
	};
	private StorkeTextView storkeTxtView;
	private int txtTimerCount = 0;

	private Bitmap backgroundBitmap = null;
	private int resID = 0;


	/**
	 * Converts pixels to scaled pixels by dividing by the font scale and rounding, e.g. 26 px at
	 * scaledDensity 2.0 gives 13.5, truncated to 13.
	 */
	public int px2sp(float pxValue) {
		final float fontScale = context.getResources().getDisplayMetrics().scaledDensity;
		return (int) (pxValue / fontScale + 0.5f);
	}

	private void changeTextViewSize() {
		// setTextSize reads its argument as sp, so the size converted here makes the text about 26
		// physical pixels on any screen density.
		int textSize = px2sp(26f);
		downloadSpeedTxt.setTextSize(textSize);
		progressCountTxt.setTextSize(textSize);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		selfInstance = this;
		// Uses the application context, which getDiskCacheDir, px2sp and installApk read later.
		context = getApplication();
		Tools.getInstance().hideVirtualKeyboard(this);
		setContentView(R.layout.activity_download);
		//是否停止去切换线程
		isStop = false;
		preloadPath = Tools.getInstance().getPreloadPath(context);
		initDownloadBg();
		// Views must be looked up before getDownloadData, which writes to noticeTxt and the
		// buttons.
		initComponent();
		changeTextViewSize();
		hotFixLayerVisible(View.GONE);
		// Heap limit in megabytes; e.g. a 128 MB limit allows background swaps, while a 64 MB one
		// keeps a single background.
		float size= (float) (Runtime.getRuntime().maxMemory()* 1.0 / (1024 * 1024));
		isCanChangeBg = size > 90;

		getDownloadData();
		registerBtnClick();
	}

	/**
	 * Fills the pool with the 13 names downbg_1 to downbg_13; getDownloadBg removes each name it
	 * uses and refills the pool when it is empty, so no image repeats until all have been shown.
	 */
	private void initDownloadBg(){
		downloadBgPath = new ArrayList<>();
        for(int i = 1; i < 14; i++){
            String imgName = "downbg_" + i;
            downloadBgPath.add(imgName);
        }
	}

	/*
		获取intent里面的数据
	 */
	private void getDownloadData(){
		// Expects keys url, apkSize and downloadType; a JSONException leaves the fields parsed so
		// far and still shows the download layer.
		String apkData = getIntent().getStringExtra("apkData");
		try {
			JSONObject jsonObject = new JSONObject(apkData);
			gameDownloadUrl = jsonObject.getString("url");
			apkSize = jsonObject.getString("apkSize");
			downloadType = jsonObject.getInt("downloadType");
			// Type 10086 shows the url text as an error tip with all buttons hidden, and type 1001
			// returns leaving the layout as it is; apkSizeTxt stays unset on both paths.
			if(downloadType == 10086){
				downloadErrorTip = gameDownloadUrl;
				errorTipHandler.post(showErrorRunnable);
				return;
			}else if(downloadType == 1001){
				return;
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		apkSizeTxt = findViewById(R.id.apkSizeTxt);
		String sizeStr = "（약" + apkSize + "M,WiFi환경에서 다운로드 하시기를 권장합니다.）";
		apkSizeTxt.setText(sizeStr);
		showDownloadLayer();
	}

	/**
	 * Hiding all three buttons leaves no way to start a download from this screen.
	 */
	private void showTipError(String errorStr){
		isStop = true;
		changeTxtTip(errorStr);
		updateBtn.setVisibility(View.GONE);
		cancleBtn.setVisibility(View.GONE);
		ensureBtn.setVisibility(View.GONE);
	}

	private void initComponent(){
		updateProgressBar = findViewById(R.id.updateProgress);
		updateBtn = findViewById(R.id.updateBtn);
		cancleBtn = findViewById(R.id.cancelBtn);
		ensureBtn = findViewById(R.id.ensureBtn);
		noticeTxt = findViewById(R.id.noticeTxt);
		hotFixLayer = findViewById(R.id.hotFixLayer);
		progressCountTxt = findViewById(R.id.progressCountTxt);
		downloadLayer = findViewById(R.id.downloadLayer);
		downloadCountLayer = findViewById(R.id.downloadCountLayer);
		progressLayer = findViewById(R.id.progressLayer);
		downloadSpeedTxt = findViewById(R.id.downloadSpeedTxt);
		backgroundImage = findViewById(R.id.background);
		packName = getPackageName();
		deleteList = new ArrayList<>();
	}

	private void setBackground(){
		if(isStop){
			return;
		}
		Bitmap bitmap = getDownloadBg();
		backgroundImage.setImageBitmap(bitmap);
	}

	private void showDownloadLayer(){
		//热更新或者显示APK升级
		if (downloadType == 0) {
			//显示更新中
			noticeTxt.setText("사용 가능한 버전이 있습니다.");
			// versionList and zipDownloadList run in parallel: the zip at index i installs the
			// version at the same index, which unzip relies on when it records versions.
			ArrayList<String> versionList = getIntent().getStringArrayListExtra("versionList");
			int totalLength = versionList.size();
			// An empty list keeps totalDownloadStep at its default of 1.
			if(totalLength > 0){
				totalDownloadStep = totalLength;
				setProgressCount();
			}

			this.versionList = versionList;
			this.zipDownloadList = getIntent().getStringArrayListExtra("zipDownloadList");
			curDownloadIdx = 0;
		}else{//升级apk
			// APK mode shows only the update button, which downloads gameDownloadUrl.
			updateBtn.setVisibility(View.VISIBLE);
			String sizeStr = "（약" + apkSize + "M,WiFi환경에서 다운로드 하시기를 권장합니다.）";
			apkSizeTxt.setText(sizeStr);
			cancleBtn.setVisibility(View.GONE);
			ensureBtn.setVisibility(View.GONE);
		}
	}

	private void setProgressCount(){
		Message message = Message.obtain();
		message.what = REFRESH_TXT2;
		txtHandler.sendMessage(message);
	}

	private void changeTxtTip(String tip){
		downloadLayerVisible(View.VISIBLE);
		noticeTxt.setText(tip);
	}

	private void downloadLayerVisible(int visible){
		downloadLayer.setVisibility(visible);
	}

	private void hotFixLayerVisible(int visible){
		hotFixLayer.setVisibility(visible);
		downloadCountLayer.setVisibility(visible);
		progressLayer.setVisibility(visible);
	}

	/**
	 * Has three paths: an error with isStopTimer cancels the timer, hides the progress layers and
	 * shows the tip; "redownload" only cancels the timer; an error without isStopTimer only shows
	 * the tip.
	 */
	private void stopTxtTimer(boolean isStopTimer, String errorContent){
		isStop = true;//停止设置背景
		boolean isRedownload = errorContent.equals("redownload");
		if(isStopTimer || isRedownload){
			if (txtTimer != null) {
				txtTimer.cancel();
				txtTimer = null;
			}
			if(isRedownload){//如果是重新下载则停止计时器就可以了
				return;
			}
			hotFixLayerVisible(View.GONE);
		}
		curErrorContent = errorContent;
		// The tip is shown through txtHandler so it runs on the main thread whichever thread
		// called this.
		Message message = Message.obtain();
		message.what = SHOW_TIP_STR;
		txtHandler.sendMessage(message);
	}

	/**
	 * Runs on the Timer thread, so it only sends messages and never touches views itself.
	 */
	private void refreshTxtLayer(){
		if (isStop) {
			return;
		}
		txtTimerCount += 1;
		Message message = new Message();
		message.what = REFRESH_TXT;
		txtHandler.sendMessage(message);

		// The count resets after passing 5, so the background changes on every sixth tick, about
		// every six seconds.
		if(isCanChangeBg && txtTimerCount > 5){
			txtTimerCount = 0;
			Message message1 = new Message();
			message1.what = CHANGE_BACKGROUND;
			txtHandler.sendMessage(message1);
		}
	}

	private void registerBtnClick(){
		updateBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// In zip mode doInBackground ignores the URL, so both this button and the confirm
				// button start the zip chain.
				preStartDownload(gameDownloadUrl);
			}
		});
		cancleBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				exitGame();
			}
		});
		ensureBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				preStartDownload("");
			}
		});
	}

	private void preStartDownload(String downloadUrl){
		downloadLayerVisible(View.GONE);
		hotFixLayerVisible(View.VISIBLE);
		// Zeroing the counters makes the first tick treat the download as just started, so it
		// neither counts a stall nor shows a stale speed.
		lastDownloadTotal = 0;
		curDownloadTotal = 0;
		txtTimerCount = 0;

		apkSizeTxt.setVisibility(View.GONE);
		setBackground();
		// An earlier error may have cancelled and nulled the timer; a cancelled Timer cannot
		// schedule again, so a new one is needed.
		if(txtTimer == null){
			txtTimer = new Timer();
		}
		txtTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				refreshTxtLayer();
			}
		}, 0, 1000);
		// Each press starts a new task; the progress bar is passed in so onProgressUpdate can
		// reach it on the main thread.
		new DownloadAPK(updateProgressBar).execute(downloadUrl);
	}

	/**
	 * Picks a random unused background, decodes it in two passes (bounds only, then scaled pixels
	 * in RGB_565) and takes the name out of the pool.
	 */
	private Bitmap getDownloadBg(){
		// Only one background bitmap is kept in memory at a time.
		if(backgroundBitmap != null){
			backgroundBitmap.recycle();
			backgroundBitmap = null;
		}
		int arrayLength = downloadBgPath.size();
		Random rand=new Random();
		int randomIdx = rand.nextInt(arrayLength);
		String randImgName = downloadBgPath.get(randomIdx);
		ApplicationInfo appInfo = this.getApplicationInfo();
		resID = getResources().getIdentifier(randImgName, "drawable", appInfo.packageName);
		final BitmapFactory.Options options = new BitmapFactory.Options();
		//先只读取图片尺寸
		options.inPreferredConfig = Bitmap.Config.RGB_565;
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeResource(getResources(), resID, options);
		WindowManager wm = getWindow().getWindowManager();
		Display display = wm.getDefaultDisplay();
		int reqWidth = display.getWidth();
		int reqHeight = display.getHeight();
		// Sample size is chosen from the real image size against the screen size, so full-size
		// pixels are never decoded.
		options.inSampleSize = calculateInSampleSize(reqWidth, reqHeight, options);
		options.inJustDecodeBounds = false;
		backgroundBitmap = BitmapFactory.decodeResource(getResources(), resID, options);//drawable id 转换成bitmap
		//获取完毕后，把使用过的去掉
		downloadBgPath.remove(randomIdx);
		if(downloadBgPath.size() == 0){
			initDownloadBg();
		}
		return backgroundBitmap;
	}

	/**
	 * Example: a 2160x3840 image on a 1080x1920 screen gives ratios 2 and 2, so every second pixel
	 * is kept; if neither side exceeds the screen the result stays 1.
	 */
	private int calculateInSampleSize(int requestWidth, int requestHeight, BitmapFactory.Options options){
		int inSampleSize = 1;
		int bitmapW = options.outWidth;
		int bitmapH = options.outHeight;

		if(bitmapW > requestWidth || bitmapH > requestHeight){
			// Taking the smaller ratio keeps the decoded image at least as large as the screen
			// along one side.
			inSampleSize = Math.min(Math.round(((float)bitmapW / requestWidth)), Math.round(((float)bitmapH / requestHeight)));
		}

		return inSampleSize;
	}

	private void exitGame(){
		NHBXApplication.appExit();
	}

	/**
	 * The first call looks up and styles the wait layer; later calls only show it again; both
	 * start the timer that replaces it with the retry tip.
	 */
	private void showWaitLayer(){
		if(linearLayout != null){
			linearLayout.setVisibility(View.VISIBLE);
			loadingProgressBar.setVisibility(View.VISIBLE);
			startLoadingTimer();
			return;
		}
		linearLayout = findViewById(R.id.waitLayer);
		linearLayout.setBackgroundResource(R.color.grayLayer);
		linearLayout.setGravity(Gravity.CENTER_HORIZONTAL);
		linearLayout.setAlpha(0.5f);
		loadingProgressBar = findViewById(R.id.loading);
		if(loadingProgressBar != null){
			loadingProgressBar.setVisibility(View.VISIBLE);
		}
		startLoadingTimer();
	}

	//等待一段时间后显示安装失败的提示
	private void startLoadingTimer(){
		// One-shot: after 2.6 seconds it posts the install-failure tip and cancels its own Timer
		// so the thread ends.
		Timer loadingTimer = new Timer();
		loadingTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				loadingTimer.cancel();
				curErrorContent = "설치 실패, 다시 다운로드하세요";
				Message message = Message.obtain();
				message.what = SHOW_TIP_STR_2;
				txtHandler.sendMessage(message);
			}
		}, 2600);
	}

	/**
	 * Message codes; each one is read by the switch of whichever handler it is sent to.
	 */
	private static final int INSTALL_APK = 0x110001;
	private static final int IO_EXCEPTION = 0x110002;
	private static final int CONN_SERVER_FAIL = 0x110003;
	private static final int DOWNLOAD_RES_FAIL = 0x110004;
	private static final int UN_ZIP_FAIL = 0x110005;
	private static final int UNZIP_ING = 0x110008;
	private static final int GO_TO_GAME = 0x110009;
	private static final int DELETE_JSON_ERROR = 0x110006;
	private static final int REFRESH_TXT = 0x110007;
	private static final int SUCCESS = 0x110000;
	private static final int SHOW_TIP_STR = 0x110010;
	private static final int EXCEPTION_ERROR = 0x110010;
	private static final int REFRESH_TXT2 = 0x110011;
	private static final int SHOW_TIP_STR_2 = 0x110012;
	private static final int DOWNLOAD_RES_CONN_FAIL = 0x110011;
	private static final int CHANGE_BACKGROUND = 0x110014;
	/**
	 * In APK mode doInBackground downloads the whole file and onPostExecute triggers the install;
	 * in zip mode doInBackground only starts the first zip thread and returns at once, and the
	 * chain continues on those threads.
	 */
	private class DownloadAPK extends AsyncTask<String, Integer, String> {

		String finderPath;
		MyProgress progressDialog;
		public DownloadAPK(MyProgress progressDialog){
			this.progressDialog = progressDialog;
			// Directory prefix joined to the names listed under "del" in up.json to build full
			// paths for deletion.
			this.finderPath = preloadPath + Tools.getInstance().getFileDir();
		}

		@Override
		protected String doInBackground(String... downurl) {
			//热更新去下载文件,下载APK
			if(downloadType == 0){
				//固定去下载zip
                downloadZip();
			}else{
				downloadApk(downurl[0]);
			}
			return null;
		}

		/**
		 * Plain GET with no resume and a 5-second connect timeout; progress goes to the bar
		 * through publishProgress and to the speed text through curDownloadTotal.
		 */
		private void downloadApk(String downurl){
			Message msg = Message.obtain();
			InputStream is = null;
			BufferedInputStream bis = null;
			FileOutputStream fos = null;
			boolean needHandleMsg = false;
			try {
				URL url = new URL(downurl);
				HttpURLConnection urlConnection  = (HttpURLConnection)url.openConnection();
				urlConnection.setRequestMethod("GET");
				urlConnection.setConnectTimeout(5 * 1000);
				int conCode = urlConnection.getResponseCode();
				if (conCode != HttpURLConnection.HTTP_OK) {
					msg.what = CONN_SERVER_FAIL;
					needHandleMsg = true;
					// Returning still passes through finally, which nulls file and sends
					// CONN_SERVER_FAIL.
					return;
				}

				int totalLength = urlConnection.getContentLength();
				// Lets the tick show the ratio and total size of the APK.
				fileTotal = totalLength;
				is = urlConnection.getInputStream();
				bis = new BufferedInputStream(is);
				//下载
				file = getDiskCacheDir(context, "koreanhbx");
				if (!file.exists()) {
					// 文件夹不存在，则创建它
					if (!file.getParentFile().exists()) {
						file.getParentFile().mkdirs();
					}
					file.createNewFile();
				}
				// Opening the stream truncates any APK left by an earlier attempt, so each
				// download starts from byte 0.
				fos = new FileOutputStream(file);
				long downloadTotal = 0;
				int length = 0;
				byte [] buffer = new byte[BUFFER];
				while((length = bis.read(buffer)) != -1){
					downloadTotal += length;
					curDownloadTotal = downloadTotal;
					// Example: 5,000,000 of 20,000,000 bytes publishes 25.
					publishProgress((int)(downloadTotal * 100 / totalLength));
					fos.write(buffer, 0, length);
					fos.flush();
				}
				fos.flush();
			} catch (IOException e) {
				e.printStackTrace();
				msg.what = IO_EXCEPTION;
				needHandleMsg = true;
			}finally {
				try {
					if(fos != null){
						fos.close();
					}
					if(bis != null){
						bis.close();
					}
				} catch (IOException e) {
					e.printStackTrace();
					msg.what = IO_EXCEPTION;
					needHandleMsg = true;
				}
				if(needHandleMsg){
					// onPostExecute installs only a file that downloaded whole
					file = null;
					handler.sendMessage(msg);
				}
			}
		}

		private void downloadZip(){
			// Each call handles the zip at curDownloadIdx; its file name is the last path segment
			// of the URL.
			String downlaodUrl = zipDownloadList.get(curDownloadIdx);
			String zipName = getZipName(downlaodUrl);
			setProgressCount();
			preloadGame(downlaodUrl, zipName);
		}

        /*
            预加载资源
         */
        private void preloadGame(String downlaodUrl, String zipName){
            //开始加载下个资源
            String rootPath = preloadPath + Tools.getInstance().getFileDir();
            // Creates the extraction directory, and its parents, on the first zip.
            File zippath = new File(rootPath);
            //判断文件夹是否存在
            if (!zippath.exists()) {
                //提供目录
                zippath.mkdirs();
            }
			downloadGameRes(downlaodUrl, rootPath, zipName);
        }

        /*
            断点下载
         */
        private void downloadGameRes(String zipDownlaodUrl, String rootPath, String zipName){
            // Clears the stop set by the previous zip's UNZIP_ING so ticks show speed again; the
            // timer itself keeps running between zips.
            isStop = false;
            String writePath = rootPath  + zipName;
            File localFile = new File(writePath);
			curDownloadTotal = 0;
			lastDownloadTotal = 0;
			isThrowException = false;
            // Resumes only when Tools holds unfinished progress for this zip name; otherwise
            // lastProgress stays 0 and the file is fetched whole.
            String downloadContent = curDownloadProgress(zipName);
            long lastProgress = 0;
            long totalLength = 0;
            if(!downloadContent.equals("error") && !downloadContent.equals("downloadSuccess")){
                try {
                    JSONObject jsonObject = new JSONObject(downloadContent);
                    lastProgress = jsonObject.getLong("lastProgress");
                    totalLength = jsonObject.getLong("totalLength");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
			long finalLastProgress = lastProgress;
			long finalTotalLength = totalLength;
			Runnable downloadGameRes = new Runnable() {
                @Override
                public void run() {
                    Message msg = Message.obtain();
                    boolean isError = false;
                    InputStream inputStream = null;
                    HttpURLConnection connection = null;
                    RandomAccessFile randomAccessFile = null;
					long lastProgress = finalLastProgress;
					long curDownloadSize = 0;
                    try {
                        // "rwd" mode writes the content through to storage on each write, so the
                        // saved byte count matches what is on disk after a failure.
                        randomAccessFile = new RandomAccessFile(localFile, "rwd");
                        URL base = new URL(zipDownlaodUrl);
                        connection = (HttpURLConnection) base.openConnection();
                        //设置连接超时的时间
                        connection.setConnectTimeout(10 * 1000);
                        connection.setReadTimeout(10 * 1000);
                        //已经下载了一部分
                        if (lastProgress > 0) {
                            curDownloadSize = lastProgress;
                            connection.setRequestProperty("Range", "bytes=" + lastProgress + "-" + finalTotalLength);
                            //从指定位置开始下载
                            randomAccessFile.seek(lastProgress);
                        }
                        connection.connect();
                        // For a 206 response this is only the remaining length, which is why
                        // fileTotal uses the saved total when resuming.
                        int curTotalLength = connection.getContentLength();
                        int responseCode = connection.getResponseCode();
                        if (responseCode == HttpURLConnection.HTTP_OK || responseCode == HttpURLConnection.HTTP_PARTIAL) {
                            inputStream = connection.getInputStream();
                        }else{
                            isError = true;
                            msg.what = REFRESH_TXT2;
                            Tools.getInstance().saveDownloadResProgress(zipName, curDownloadSize, fileTotal, true);
                            return;
                        }
                        // Without this reset a full 200 body would be written after the old
                        // partial bytes, making the file longer than the zip.
                        if (responseCode == HttpURLConnection.HTTP_OK && lastProgress > 0) {
                            // The server ignored the range and sends the whole file: write it from the start
                            lastProgress = 0;
                            curDownloadSize = 0;
                            randomAccessFile.setLength(0);
                        }
                        BufferedInputStream bis = new BufferedInputStream(inputStream);
                        int length = 0;
                        byte [] buffer = new byte[BUFFER];
                        fileTotal = lastProgress > 0 ? finalTotalLength: curTotalLength;
                        while((length = bis.read(buffer)) != -1){
                            curDownloadSize += length;
                            randomAccessFile.write(buffer, 0, length);
							curDownloadTotal = curDownloadSize;
                            // Example: 6,000,000 of 10,000,000 bytes publishes 60.
                            publishProgress((int) (curDownloadSize * 100 / fileTotal));
							if(isThrowException){//如果５秒钟没有下载则抛出异常重新下载
								isThrowException = false;
								// Reuses the failure path below, so the bytes received so far are
								// saved and the next attempt resumes from them.
								throw new ProtocolException();
							}
                        }
                        msg.what = SUCCESS;
                    } catch (ProtocolException e){
						// Progress is saved as unfinished, so a later attempt for the same zip
						// name resumes with a Range request.
						msg.what = DOWNLOAD_RES_FAIL;
						isError = true;
						Tools.getInstance().saveDownloadResProgress(zipName, curDownloadSize, fileTotal, false);
					}catch (Exception e) {
                        e.printStackTrace();
                        msg.what = DOWNLOAD_RES_FAIL;
                        isError = true;
                        Tools.getInstance().saveDownloadResProgress(zipName, curDownloadSize, fileTotal, false);
                    } finally {
                        try {
                            if(inputStream != null)
                                inputStream.close();
                            if(connection != null)
                                connection.disconnect();
                            if(randomAccessFile != null)
                                randomAccessFile.close();
                        } catch (Exception e) {
                            e.printStackTrace();
							msg.what = EXCEPTION_ERROR;
							handler.sendMessage(msg);
							return;
                        }
                        if(isError){
                            handler.sendMessage(msg);
                            return;
                        }
                    }
                    // Unpacking runs on this download thread; it may start the next zip's thread
                    // before the SUCCESS message below is sent.
                    Tools.getInstance().saveDownloadResProgress(zipName, curDownloadSize, fileTotal, true);
                    unzip(localFile);
                    handler.sendMessage(msg);
                }
            };
            new Thread(downloadGameRes).start();
        }

        /**
         * Tools returns "error", "downloadSuccess" or JSON with finish, fileProgress and
         * totalLength; only an unfinished record is reshaped into lastProgress and totalLength,
         * and every other case, including bad JSON, reads as "error" and means start over.
         */
        private String curDownloadProgress(String zipName){
            String downloadContent = Tools.getInstance().getDownloadContent(zipName);
            if(downloadContent.equals("error")){
                return "error";
            }else if(downloadContent.equals("downloadSuccess")){
                return "downloadSuccess";
            }
            boolean isExist = false;
            JSONObject jsonObject = new JSONObject();
            try {
                JSONObject progressJson = new JSONObject(downloadContent);
                boolean isFinish = progressJson.getBoolean("finish");
                if(!isFinish){
                    long lastProgress = progressJson.getLong("fileProgress");
                    long lastTotalLength = progressJson.getLong("totalLength");
                    jsonObject.put("lastProgress", lastProgress);
                    jsonObject.put("totalLength", lastTotalLength);
                    isExist = true;
                }
            } catch (JSONException e) {
                e.printStackTrace();
                return "error";
            }
            return isExist ? jsonObject.toString(): "error";
        }

		/**
		 * Extracts every entry beside the zip itself, tells the UI that unpacking has begun, and
		 * on success records the version, gathers files to delete and moves to the next zip or to
		 * the game.
		 */
		private void unzip(File zipFile){
			Message msg = Message.obtain();
			msg.what = UNZIP_ING;
			txtHandler.sendMessage(msg);
			String parent = zipFile.getParent() + "/";
			Message message = Message.obtain();
			try {
				FileInputStream fileInputStream = new FileInputStream(zipFile.getAbsolutePath());
				ZipInputStream zipInputStream = new ZipInputStream(
						new BufferedInputStream(fileInputStream));
				ZipEntry zipEntry = null; //循环读取压缩文件的ZipEntry
				String name = "";
				// Each entry's canonical path must be the target folder or lie inside it; e.g. an
				// entry named "../x" resolves above the folder and fails the whole unzip.
				String parentCanonicalPath = new File(parent).getCanonicalPath();
				while((zipEntry = zipInputStream.getNextEntry()) != null) {
					try {
						byte[] buffer = new byte[BUFFER];
						name = zipEntry.getName();
						File dirFile = new File(parent + name);
						String entryCanonicalPath = dirFile.getCanonicalPath();
						if (!entryCanonicalPath.equals(parentCanonicalPath)
								&& !entryCanonicalPath.startsWith(parentCanonicalPath + File.separator)) {
							throw new IOException("Zip entry is outside the target directory: " + name);
						}
						// Names ending in "/" are folder entries and have no data to write.
						if(name.endsWith("/")) {
							// 是文件夹,没有子结点
							dirFile.mkdirs(); //创建文件夹
							continue;
						}
						// Parent folders are made because a file entry can come before, or
						// without, its folder entry.
						File parentDir = new File(dirFile.getParent());
						if (!parentDir.exists()) {
							parentDir.mkdirs();
						}
						// 保存文件：读取ZipEntry数据,写入对应文件
						FileOutputStream fileOutputStream = new FileOutputStream(dirFile);
						BufferedOutputStream bufferedOutputStream = new BufferedOutputStream(
								fileOutputStream, BUFFER);
						int len = -1;
						while((len = zipInputStream.read(buffer, 0, BUFFER)) != -1) {
							bufferedOutputStream.write(buffer, 0, len);
						}
						bufferedOutputStream.flush();
						bufferedOutputStream.close();
					} catch (Exception e) {
						e.printStackTrace();
						message.what = UN_ZIP_FAIL;
						handler.sendMessage(message);
						zipInputStream.close();
						// On failure the zip is deleted, so its bytes cannot be reused by a
						// resumed download.
						zipFile.delete();
						return;
					}
				}
				zipInputStream.close();
			} catch (Exception e) {
				e.printStackTrace();
				message.what = UN_ZIP_FAIL;
				zipFile.delete();
				handler.sendMessage(message);
				return;
			}
			//删除本地压缩文件
			zipFile.delete();
			//如果解压成功，则在此处写入存储信息
			String curVersion = versionList.get(curDownloadIdx);
			Tools.getInstance().writeVersionToFile(curVersion);
			//解析json文件的版本，获取要删除的文件
			addDeleteFile();
			// Files listed across all patches are deleted only after the last zip; GO_TO_GAME is
			// posted first, so deletion runs on this thread while the main thread opens the game.
			if(curDownloadIdx == (versionList.size() - 1)){//如果全下载完毕
				//进入游戏并删除旧文件
				goToGame();
				Tools.getInstance().deleteFile(deleteList);
			}else{//下载压缩文件还继续下一个文件下载
				// The next zip starts from this thread; downloadGameRes puts its network work on a
				// new thread, so the calls do not nest deeply.
				curDownloadIdx += 1;
				curDownloadStep += 1;
				downloadZip();
			}
		}

		private void goToGame(){
			Message msg = Message.obtain();
			msg.what = GO_TO_GAME;
			handler.sendMessage(msg);
		}

		/**
		 * Example: "a/b/p3.zip" gives "p3.zip"; with no slash, lastIndexOf gives -1, so idx is 0
		 * and the whole string is returned.
		 */
		private String getZipName(String downloadUrl){
			int idx = downloadUrl.lastIndexOf('/') + 1;
			return downloadUrl.substring(idx, downloadUrl.length());
		}

		/**
		 * Reads up.json from the extracted folder and appends every name in its "del" array,
		 * prefixed with finderPath, to deleteList; nothing happens when the file is missing.
		 */
		private void addDeleteFile(){
			String writePath = preloadPath + Tools.getInstance().getFileDir() + "/up.json";
			File upJsonFile = new File(writePath);
			Message message = Message.obtain();
			StringBuilder builder = null;

			if(upJsonFile.exists()){
				try {
					BufferedReader reader = new BufferedReader(new FileReader(upJsonFile));
					String line;
					line = reader.readLine();
					builder = new StringBuilder();
					while(line != null){
						builder.append(line).append("\n");
						line = reader.readLine();
					}
					message.what = SUCCESS;
					reader.close();
				} catch (IOException e) {
					e.printStackTrace();
					message.what = IO_EXCEPTION;
				}
				// A message goes to handler only once content reached builder; SUCCESS needs no
				// action there, while a JSON failure becomes error 1005.
				if(builder != null){
					String remoteJsonContent = builder.toString();
					try {
						JSONObject jsonObject = new JSONObject(remoteJsonContent);
						if(!jsonObject.isNull("del")){
							JSONArray jsonArray = jsonObject.getJSONArray("del");
							for(int i = 0; i < jsonArray.length(); i++){
								String delFileName = (String) jsonArray.get(i);
								String deleteName = finderPath + delFileName;
								deleteList.add(deleteName);
							}
						}
					} catch (JSONException e) {
						e.printStackTrace();
						message.what = DELETE_JSON_ERROR;
					}finally {
						handler.sendMessage(message);
					}
				}
			}
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			super.onProgressUpdate(values);
			// Runs on the main thread, so the bar can be updated from either download path through
			// publishProgress.
			progressDialog.setProgress(values[0]);
		}

		@Override
		protected void onPostExecute(String s) {
			super.onPostExecute(s);
			// In zip mode doInBackground returns before any download ends, so this callback must
			// act only for APK updates.
			if(downloadType == 1){//只针对apk的更新
				openFile(file);
			}
		}

		/**
		 * file is null after a failed download, so no install starts; the install itself is posted
		 * to handler.
		 */
		private void openFile(File file){
			if (null != file) {
				Message msg = Message.obtain();
				msg.what = INSTALL_APK;
				handler.sendMessage(msg);
				return;
			}
		}
	}

	private void installApk(){
		Intent intent = new Intent(Intent.ACTION_VIEW);
		Uri uri;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			uri = FileProvider.getUriForFile(context, packName + ".fileProvider", file);
			intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			intent.setDataAndType(uri,"application/vnd.android.package-archive");
		} else {
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			uri = Uri.fromFile(file);
			intent.setDataAndType(uri,"application/vnd.android.package-archive");
		}
		startActivity(intent);
	}

	/**
	 * Uses the external cache when storage is mounted or not removable, otherwise internal cache,
	 * and appends ".apk" to the given name.
	 */
	private File getDiskCacheDir(Context context, String uniqueName) {
		String cachePath;
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) || !Environment.isExternalStorageRemovable()) {
			cachePath = context.getExternalCacheDir().getPath();
		} else {
			cachePath = context.getCacheDir().getPath();
		}
		return new File(cachePath + File.separator + uniqueName + ".apk");
	}

	@Override
	protected void onDestroy() {
		// Drops pending results so no queued message runs against the destroyed activity.
		if(handler != null){
			handler.removeCallbacksAndMessages(null);
			handler = null;
		}
		super.onDestroy();
	}

	@Override
	protected void onResume() {
		super.onResume();
		Tools.getInstance().hideVirtualKeyboard(this);
		TapDbUtil.gameResume(DownloadActivity.this);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Skipping super means the back press never starts the default back handling, so this
		// screen cannot be left with the back key.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			return false;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onStop() {
		super.onStop();
		TapDbUtil.gameStop(DownloadActivity.this);
	}
}
