/*
 * Hosts the game's GL surface and layers native Android views over it for a PDF reader, an in-app
 * web page, clipboard copy, feedback, update checks and device queries. All of these are reached
 * through static methods that forward to the single running instance held in globalActivity. A PDF
 * request arrives as one string of four fields joined by separator. The reader then either renders
 * pages natively with PdfRenderer (Lollipop and later) or loads the file into a WebView driven by
 * page functions in the loaded script. Both paths share curIndex, pageCount and the title-bar
 * views, and track each file's reading position in readRecords, which is loaded from preferences
 * before each open and saved on hide, release and pause.
 */
package org.cocos2dx.cpp;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.pdf.PdfRenderer;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.ParcelFileDescriptor;
import android.text.ClipboardManager;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AbsoluteLayout;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.HangXunSpace.combinehxchess.R;
import com.umeng.analytics.MobclickAgent;
import com.umeng.fb.FeedbackAgent;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.regex.Pattern;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxGLSurfaceView;

/**
 * UI changes requested through the static entry points are posted with runOnUiThread, so the entry
 * points can be called from any thread, while the instance methods prefixed real do the work.
 */
@SuppressLint("NewApi")
public class AppActivity extends Cocos2dxActivity{
	
	/**
	 * Set in onCreate and never cleared in this class; the static entry points that check it for
	 * null do nothing until the activity exists.
	 */
	static AppActivity globalActivity = null;
	/**
	 * Number of persisted reading-history slots; also the exact list size saveReadRecord requires
	 * before it writes anything.
	 */
	static int KPdfRecordNumber = 20;
    static String KPdfRecordBaseKey = "PdfReadRecord";
    /**
     * Number of separator-joined fields a PDF request must have: native file path, path used for
     * the file URL, header height in thousandths of the display height, and the file name used as
     * the history key.
     */
    static int KParamCount = 4;
    /**
     * Joins file name and page in stored history values and splits the four request fields;
     * String.split treats it as a regex, and it contains no metacharacters.
     */
    String separator = "gjjlfz";
    String pathPdf;
    WebView mWebView;
    WebView moreWebView = null;
    LinearLayout downConainer;
    FrameLayout titleBarContainer;
    RelativeLayout webViewContainer;
    TextView pageLabel;
    EditText pageEditText;
    /**
     * One-based page number shared by both rendering paths; PdfRenderer is given curIndex - 1.
     */
    int curIndex = 1;
    /**
     * True while showPage has a render in flight; further showPage calls return early until the UI
     * thread clears it.
     */
    boolean isShowing = false;
    /**
     * Total pages; on the WebView path it holds a provisional 20 until the page script reports the
     * real count through returnPageCount.
     */
    int pageCount = 0;
    GestureImageView pdfImageView = null;
    /**
     * Latest rendered page, written on the render thread and handed to the image view on the UI
     * thread.
     */
    Bitmap pdfBitmap = null;
    /**
     * Entry in readRecords for the open file, or null when no file name was given; updatePageNum
     * writes the current page into it.
     */
    ReadHisoryItem currentReadRecord = null;

	String copyStringValue;
    ArrayList<ReadHisoryItem> readRecords;
    FeedbackAgent fb;
    UpdateManager manager;
    //pdf阅读与网页的容器，铺满并盖在游戏画面上
    AbsoluteLayout pdfViewContainer;
    AbsoluteLayout moreViewContainer;
    //由广告sdk设置
    int advRealPixelHeight;
    int advShowRand;
    
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		globalActivity = this;
		//保持常亮
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
		WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		
		//初始化PdfRecord 记录数组
		readRecords = new ArrayList<ReadHisoryItem>();

		// moreViewContainer is added before pdfViewContainer, so the PDF reader draws above the
		// web page when both show; both cover the whole window above the game view.
		ViewGroup.LayoutParams fullParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		moreViewContainer = new AbsoluteLayout(this);
		addContentView(moreViewContainer, fullParams);
		pdfViewContainer = new AbsoluteLayout(this);
		addContentView(pdfViewContainer, fullParams);

        // Refreshes the analytics agent's online parameters; onResume and onPause report sessions
        // to the same agent.
        MobclickAgent.updateOnlineConfig(this);
        //检查app更新
        new Handler().postDelayed(new Runnable() {
        public void run() {
        	manager = new UpdateManager(AppActivity.this);
        	manager.checkUpdate(false);
        }
		}, 2*1000);
	}	

	//通过路径获取文件名
	public String getFileName(String pathandname){
		// Returns the text after the last slash, so "/sdcard/a/book.pdf" gives "book.pdf"; with no
		// slash it returns a single space, the placeholder checkNewRead treats as no name, and a
		// trailing slash gives the empty string.
		int start=pathandname.lastIndexOf("/");
		if (start!=-1){
			return pathandname.substring(start+1, pathandname.length());
		}else{
			return " ";
		}
	}

    //主动检查当前阅读是否已经有过记录
    private void checkNewRead(String filename){
        // Searches from the end of readRecords, where new entries are appended, so the most recent
        // match wins; a hit resumes at its stored page and a miss appends a fresh entry starting
        // at page 1, while an empty name or the single-space placeholder opens without history.
        int findindex = -1;
        if (filename.length() > 0 && filename.compareTo(" ") != 0) {
            for (int i = readRecords.size() - 1; i >= 0; i --) {
                ReadHisoryItem tempitem = readRecords.get(i);
                if (tempitem.fileName.compareTo(filename) == 0) {
                    findindex = i;
                    break;
                }
            }
            if (findindex >= 0) {
                currentReadRecord = readRecords.get(findindex);
                // The stored page text must parse as an integer, or parseInt throws
                // NumberFormatException.
                curIndex = Integer.parseInt(currentReadRecord.indexstr);
            }
            else {
                ReadHisoryItem item = new ReadHisoryItem();
                item.fileName = filename;
                // Stays "0" until updatePageNum overwrites it with the page actually shown.
                item.indexstr = "0";
                readRecords.add(item);
                currentReadRecord = item;
                curIndex = 1;
            }
        }
        else {
            currentReadRecord = null;
            curIndex = 1;
        }

        // Drops the oldest entries from the front so the list never exceeds KPdfRecordNumber;
        // after loadReadRecord filled 20 slots, adding a 21st removes index 0 and leaves exactly
        // 20 for saveReadRecord.
        if (readRecords.size() > KPdfRecordNumber) {
            int tt = readRecords.size()-KPdfRecordNumber;
            for (int i = 0; i < tt; i ++) {
                readRecords.remove(0);
            }
        }

    }

    private void loadReadRecord(){
        SharedPreferences sharedPref = getPreferences(Context.MODE_PRIVATE);

        // Always rebuilds exactly KPdfRecordNumber entries, one per key PdfReadRecord0 to
        // PdfReadRecord19, using a blank item where a key is missing or malformed; this fixed size
        // is what lets saveReadRecord write.
        readRecords.clear();
        for (int i = 0; i < KPdfRecordNumber; i ++) {
            String tkey = KPdfRecordBaseKey + String.format("%d", i);
            String tval = sharedPref.getString(tkey, " ");
            ReadHisoryItem tritem = new ReadHisoryItem();
            if (tval.compareTo(" ") == 0) {
                readRecords.add(tritem);
            }
            else {
                // A well-formed value is name, separator, page, so exactly two parts are required;
                // a file name that itself contains the separator splits into more parts and loads
                // as a blank slot.
                String[] paths = tval.split(separator);
                boolean suc = false;
                if (paths != null && paths.length==2) {
                    tritem.fileName = paths[0];
                    tritem.indexstr = paths[1];
                    readRecords.add(tritem);
                    suc = true;
                }
                if (!suc) {
                    readRecords.add(tritem);
                }
            }
        }

    }

    private void saveReadRecord(){
        // Writes only when the list holds exactly KPdfRecordNumber entries, which is true once
        // loadReadRecord has run; before any PDF is opened the list is empty and stored history is
        // left untouched.
        if (readRecords.size() == KPdfRecordNumber) {
            SharedPreferences sharedPref = getPreferences(Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPref.edit();
            for (int i = 0; i < KPdfRecordNumber; i ++) {
                String tkey = KPdfRecordBaseKey + String.format("%d", i);
                ReadHisoryItem tritem = readRecords.get(i);
                // Blank slots are stored as two single spaces joined by separator, which load back
                // as placeholder items.
                String tval = tritem.fileName + separator + tritem.indexstr;
                editor.putString(tkey, tval);
            }
            // commit writes synchronously on the calling thread, which is the UI thread for every
            // caller here.
            editor.commit();
        }
    }

    //app检查更新
    public static void startCheckUpdate(){
    	if (globalActivity != null) {
    		globalActivity.startRealCheckUpdate();
    	}
    }
    public void startRealCheckUpdate(){
    	// UpdateManager is created on the UI thread because the call may come from any thread.
    	runOnUiThread(new Runnable() {
	        @Override
	        public void run() {
	        	manager = new UpdateManager(AppActivity.this);
	        	manager.checkUpdate(true);
	        }
	    });
    }

    @Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}
    
    @Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
        // Saving on pause keeps the current page if the process is ended while in the background.
        saveReadRecord();
	}
    
    //将应用切到后台
    public static void moveAppToBackground(){
    	if (globalActivity != null) {
    		// moveTaskToBack(true) sends the whole task to the background without finishing the
    		// activity.
    		globalActivity.moveTaskToBack(true);
    	}
    }

    //音量按键
    private AudioManager audio;
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
     // Volume keys change the music stream and show the system volume panel; every other key
     // returns false without reaching the superclass handler.
     boolean consumed = false;
     switch (keyCode) {
      case KeyEvent.KEYCODE_VOLUME_UP:
       audio.adjustStreamVolume(AudioManager.STREAM_MUSIC,
         AudioManager.ADJUST_RAISE, AudioManager.FLAG_SHOW_UI);
       consumed = true;
       break;
      case KeyEvent.KEYCODE_VOLUME_DOWN:
       audio.adjustStreamVolume(AudioManager.STREAM_MUSIC,
         AudioManager.ADJUST_LOWER, AudioManager.FLAG_SHOW_UI);
       consumed = true;
       break;
      default:
       break;
     }
     return consumed;
    }
    
    @Override
    public Cocos2dxGLSurfaceView onCreateView() {
    	Cocos2dxGLSurfaceView glSurfaceView = new Cocos2dxGLSurfaceView(this);
    	// Requests 5-6-5 RGB with no alpha, a 16-bit depth buffer and an 8-bit stencil buffer.
    	glSurfaceView.setEGLConfigChooser(5, 6, 5, 0, 16, 8);

    	// onKeyDown uses this AudioManager, which is fetched here during view creation rather than
    	// in onCreate.
    	audio = (AudioManager) getSystemService(Context.AUDIO_SERVICE); 

    	return glSurfaceView;
    }
    
    //返回内容
    public static Object getMainContext(){
    	return globalActivity;
    }

    //返回CPU核数
    public static int getCpuFreq(){
    	// Clamps the core count to the range 1 to 8; the fallback of 4 from getNumCores passes
    	// through unchanged.
    	int retnum = getNumCores();
    	if (retnum <= 0) retnum = 1;
    	if (retnum >= 8) retnum = 8;
    	return retnum;
    }
    
    public static int getAdvPixelHeight(){
    	
    	// Returns the value last stored on the instance by the ad code, zero until it is set.
    	return globalActivity.advRealPixelHeight;
    }
    
    public static int getAdvFullShowRand(){
    	
    	return globalActivity.advShowRand;
    }
    
    public void internalFeedback(){
		runOnUiThread(new Runnable() {
		        @Override
		        public void run() {
		        	// A fresh FeedbackAgent is created on each request on the UI thread; the fb
		        	// field is not involved.
		        	FeedbackAgent agent = new FeedbackAgent(globalActivity);
		        	agent.startFeedbackActivity();
		        }
		    }); 
    }
    
    public static void startFeedback(){
    	globalActivity.internalFeedback();
    }
    
    public static String getAppVersionCode(){
    	String versionCode = "";
		try {
			  PackageManager pm = getContext().getPackageManager(); // 获得PackageManager对象
			  PackageInfo pi = pm.getPackageInfo(getContext().getPackageName(), 0);
			  // Appending the int versionCode to an empty string yields its decimal text, so 37
			  // becomes "37"; any lookup failure returns the empty string.
			  versionCode += pi.versionCode;
			  if (versionCode != null && versionCode.length() > 0) return versionCode;
			  else return "";
			  
		} catch (Exception e) {
		}
		return "";
	}
	
	public static String getAppVersionName(){
		
		String versionName = "";
		try {
			  PackageManager pm = getContext().getPackageManager(); // 获得PackageManager对象
			  PackageInfo pi = pm.getPackageInfo(getContext().getPackageName(), 0);
			  // versionName may be null in the package info; null and empty both return the empty
			  // string.
			  versionName = pi.versionName;
			  if (versionName != null && versionName.length() > 0) return versionName;
			  else return "";
			  
		} catch (Exception e) {
		}
		return "";
	
	}
	
	//read max cpu freq
	public static String getMaxCpuFreq() { 
	    String result = ""; 
	    ProcessBuilder cmd; 
	    try { 
	        // Reads the sysfs value through a cat process, collecting output in 24-byte chunks and
	        // trimming the result; an IOException yields the empty string.
	        String[] args = { "/system/bin/cat", "/sys/devices/system/cpu/cpu0/cpufreq/cpuinfo_max_freq" };         
	        cmd = new ProcessBuilder(args);
	
	        Process process = cmd.start(); 
	        InputStream in = process.getInputStream(); 
	        byte[] re = new byte[24]; 
	        while (in.read(re) != -1) { 
	          result = result + new String(re);
	        } 
	        in.close(); 
	    } catch (IOException ex) { 
	        ex.printStackTrace(); 
	        result = ""; 
	    } 
	    return result.trim(); 
	}
	//read min cpu freq
	public static String getMinCpuFreq() { 
	    String result = ""; 
	    ProcessBuilder cmd; 
	    try { 
	        // Same procedure as getMaxCpuFreq, applied to the minimum-frequency file.
	        String[] args = { "/system/bin/cat", "/sys/devices/system/cpu/cpu0/cpufreq/cpuinfo_min_freq" };         
	        cmd = new ProcessBuilder(args);

	        Process process = cmd.start(); 
	        InputStream in = process.getInputStream(); 
	        byte[] re = new byte[24]; 
	        while (in.read(re) != -1) { 
	          result = result + new String(re);
	        } 
	        in.close(); 
	    } catch (IOException ex) { 
	        ex.printStackTrace();
	        result = "";
	    } 
	    return result.trim(); 
	}
	//read cpu cores
	public static int getNumCores() {
		// Default returned when listing fails; listFiles returns null for an unreadable directory,
		// and the exception from files.length is caught, leaving 4.
		int numcores = 4;
	    try {
	        //Get directory containing CPU info
	        File dir = new File("/sys/devices/system/cpu/");
	        //Filter to only list the devices we care about
	        File[] files = dir.listFiles(new FileFilter() {
			@Override
	        public boolean accept(File pathname) {
	        //Check if filename is "cpu", followed by a single digit number
	             if(Pattern.matches("cpu[0-9]", pathname.getName())) {
	                 return true;
	             }
	             return false;
	             }
	     
	        });
	        //Return the number of cores (virtual CPU devices)
	        numcores = files.length;
	    } catch(Exception ex) {
	    	
	    }
	    return numcores;
	}
	
	public static void copyString(String valuestr){
		if (globalActivity != null) {
			globalActivity.realCopyString(valuestr);
		}
	}
	
    public void realCopyString(String valuestr){
    	// Kept in a field for the posted runnable, which copies whatever value the field holds
    	// when it runs.
    	copyStringValue = valuestr;
		runOnUiThread(new Runnable() {
        @Override
        public void run() {
        	 // Uses the android.text ClipboardManager, whose setText places plain text on the
        	 // clipboard.
        	 ClipboardManager clipboard;
        	 clipboard = (ClipboardManager)getSystemService(Context.CLIPBOARD_SERVICE);

        	 clipboard.setText(copyStringValue);
        }
   });
    }
    
    public static void showMoreWebView(String scale){
		if (globalActivity != null) {
			globalActivity.realShowMoreWebView(scale);
		}
	}
    
    public static void hideMoreWebView(){
		if (globalActivity != null) {
			globalActivity.realHideMoreWebView();
		}
	}
    
    @SuppressWarnings("deprecation")
	public void realShowMoreWebView(String scale){
    	runOnUiThread(new Runnable() {
	        @Override
	        public void run() {
	        	// scale is the header height in thousandths of the display height: "100" on a
	        	// 1920-pixel-high display gives a 192-pixel header, so the web view is placed at
	        	// y=192 and is 1728 pixels high.
	        	Display display = getWindowManager().getDefaultDisplay();
	    		int width = display.getWidth();
	    		int height = display.getHeight();
	    		float realscale = (float)(Integer.parseInt(scale)*1.0/1000.0);
	    		int headHeight = (int)(height*realscale);
	    		//内部显示标题栏与pdf的容器
	    		AbsoluteLayout.LayoutParams Params = new AbsoluteLayout.LayoutParams(width, height-headHeight, 0, headHeight);
	    		// The WebView is built once and reused, with JavaScript on, file access off and
	    		// the cache bypassed so each show fetches the page again.
	    		if (moreWebView == null) {
	    			moreWebView = new WebView(AppActivity.this);
	    			WebSettings settings = moreWebView.getSettings();
	    			settings.setJavaScriptEnabled(true);
	    			settings.setAllowFileAccess(false);
	    			if(android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN){
	    				settings.setAllowFileAccessFromFileURLs(false);
	    				settings.setAllowUniversalAccessFromFileURLs(false);
	    			}
	    			moreWebView.getSettings().setJavaScriptEnabled(true);//可用JS
	    			moreWebView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
	    			moreWebView.setWebChromeClient(new WebChromeClient());
	    			moreWebView.getSettings().setSupportZoom(true);
	    			 //自适应屏幕
	    			 moreWebView.getSettings().setLoadWithOverviewMode(true);  
	    			 moreWebView.getSettings().setUseWideViewPort(true);
	    			 //设置背景颜色
	    			moreWebView.setBackgroundColor(Color.WHITE);
	    			// Hardware layer from KitKat on, software layer on older releases.
	    			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {            
	    				moreWebView.setLayerType(View.LAYER_TYPE_HARDWARE, null);          
	    			} else {            
	    				moreWebView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
	    			}
	    		}
	    		moreWebView.setLayoutParams(Params);
	    		// The view is added on every show and realHideMoreWebView removes it again; a view
	    		// that still has a parent cannot be added a second time, so show and hide must
	    		// alternate.
	    		moreViewContainer.addView(moreWebView);
	    		moreWebView.loadUrl("http://www.boardgames.example/myweb/index.action");
	        }
    	});
    }
    
    public void realHideMoreWebView(){
    	runOnUiThread(new Runnable() {
	        @Override
	        public void run() {
	        	if (moreViewContainer != null) {
	        		// Removing the view detaches it without destroying it, so the next show reuses
	        		// the same WebView and its settings.
	        		moreViewContainer.removeAllViews();
	        	}
	        }
    	});
    }
    
    //展示pdfweb
    public static void initAndShowWebView(String valuestr) {
    	if (globalActivity != null) {
    		globalActivity.realInitAndShowWeb(valuestr);
    	}
    }
    public static void showWebView() {
        //显示原生view
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (globalActivity != null) {
                globalActivity.realShowWebViewForAPI21();
            }
        }else {
            if (globalActivity != null) {
                globalActivity.realShowWebView();
            }
        }
    }
    public static void hideWebView() {
        //隐藏原生view
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (globalActivity != null) {
                globalActivity.realHideWebViewForAPI21();
            }
        }else {
            if (globalActivity != null) {
                globalActivity.realHideWebView();
            }
        }
    }
    public static void releaseWebView() {
        // Before Lollipop, release empties pdfViewContainer; from Lollipop on it only hides the
        // container. Both paths save reading history first.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (globalActivity != null) {
                globalActivity.realReleaseWebViewForAPI21();
            }
        }else {
            if (globalActivity != null) {
                globalActivity.realReleaseWebView();
            }
        }
    }
    public void realInitAndShowWeb(String pathPdf) {
        // Kept for initJsShowWebView and initNativeShowWebView, which split it into the four
        // request fields.
        this.pathPdf = pathPdf;
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // History is reloaded before each open so checkNewRead sees saved positions
                    // and the list has the full slot count that saveReadRecord needs.
                    loadReadRecord();
                    showPdfWith_API21();
                }
            });
        }else {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    loadReadRecord();
                    String urlStr = initJsShowWebView();
                    // The page label stays hidden, and pageCount holds a provisional 20, until the
                    // script reports the real count through returnPageCount.
                    if (pageLabel != null) pageLabel.setVisibility(View.INVISIBLE);pageCount  = 20;
                    // An empty URL means the request did not have four fields; the old views were
                    // still cleared and the container shown.
                    if (urlStr.length() > 0) mWebView.loadUrl(urlStr);
                }
            });
        }
    }
    public void realShowWebView() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
            pdfViewContainer.setVisibility(View.VISIBLE);
            }
    	});
    }

    public void realHideWebView() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Saving before hiding makes the last page shown the one the next open resumes
                // from.
                saveReadRecord();
                pdfViewContainer.setVisibility(View.INVISIBLE);
            }
        });
    }
    public void realReleaseWebView() {
        runOnUiThread(new Runnable() {
    		@Override
            public void run() {
                saveReadRecord();
            pdfViewContainer.removeAllViews();
            }
    	});
    }

    public void realShowWebViewForAPI21() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                pdfViewContainer.setVisibility(View.VISIBLE);
            }
        });
    }

    public void realHideWebViewForAPI21() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                saveReadRecord();
                pdfViewContainer.setVisibility(View.INVISIBLE);
            }
        });
    }

    public void realReleaseWebViewForAPI21() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Unlike realReleaseWebView, this keeps the reader views in place and only hides
                // the container.
                saveReadRecord();
                pdfViewContainer.setVisibility(View.INVISIBLE);
            }
        });
    }


    /**
     * Descriptor, renderer and current page stay open between page turns; showPage closes the
     * previous page before opening the next, as PdfRenderer allows only one open page at a time.
     */
    private ParcelFileDescriptor mFileDescriptor;
    private PdfRenderer mPdfRenderer;
    private PdfRenderer.Page mCurrentPage;
    public void showPdfWith_API21() {
        // Returns the native file path (the first request field), or the empty string for a
        // malformed request, in which case nothing is opened.
        String urlStr = initNativeShowWebView();
        if (urlStr != null && urlStr.length() > 0) {
            try {
                mFileDescriptor = ParcelFileDescriptor.open(new File(urlStr),ParcelFileDescriptor.MODE_READ_ONLY);
                mPdfRenderer = new PdfRenderer(mFileDescriptor);
                // Here pageCount comes straight from the document, unlike the WebView path where
                // the script reports it.
                pageCount  = mPdfRenderer.getPageCount();
            } catch (Exception e) {
                mPdfRenderer = null;
                Toast toast = Toast.makeText(getApplicationContext(), "无法打开文件", Toast.LENGTH_SHORT);
                toast.show();
                return;
            }
            // The first render shows the title bar; realUpdatePdfViewSize may later render without
            // it.
            showPage(true);
        }
    }
    private void showPage(final boolean showTitle) {
        // When a render is already running or no renderer exists, the request is dropped and the
        // navigation flag is cleared so the buttons respond again.
        if(isShowing || mPdfRenderer == null) {
            is21PrevOrNexting = false;
            return;
        } else {
            isShowing = true;
        }
        // Opening and rendering run on a worker thread, and only the view swap is posted to the UI
        // thread.
        new Thread() {
            public void run() {
                if (null != mCurrentPage) {
                    mCurrentPage.close();
                }
                // Use `openPage` to open a specific page in PDF.
                if(curIndex <= 0)
                    curIndex = 1;
                // Pages are zero-based in PdfRenderer, so page 3 on screen opens index 2.
                mCurrentPage = mPdfRenderer.openPage(curIndex - 1);
                // Important: the destination bitmap must be ARGB (not RGB).
                pdfBitmap = Bitmap.createBitmap(mCurrentPage.getWidth(), mCurrentPage.getHeight(), Bitmap.Config.ARGB_8888);
                // Here, we render the page onto the Bitmap.
                // To render a portion of the page, use the second and third parameter. Pass nulls to get the default result.
                // Pass either RENDER_MODE_FOR_DISPLAY or RENDER_MODE_FOR_PRINT for the last parameter.
                mCurrentPage.render(pdfBitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
                // The bitmap has one pixel per PDF point, so a 595x842 page gives a 595x842
                // bitmap; on the UI thread a new GestureImageView holding it replaces the previous
                // one.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The container is cleared only once an image view exists, that is, from
                        // the second render on.
                        if(pdfImageView != null)
                            webViewContainer.removeAllViews();
                        pdfImageView = new GestureImageView(AppActivity.this);
                        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                        webViewContainer.addView(pdfImageView, params);
                        if (showTitle) {
                            titleBarContainer.setVisibility(View.VISIBLE);
                        } else {
                            titleBarContainer.setVisibility(View.GONE);
                        }
                        pdfImageView.setImageBitmap(pdfBitmap);
                        updatePageNum();
                        // Clearing both flags here, after the image is set, is what re-enables
                        // page turns and further renders.
                        isShowing = false;
                        is21PrevOrNexting = false;
                    }
                });
            }
        }.start();

    }

    //方式一:使用jsapi展示web
    private String initJsShowWebView() {
    	// Every open discards the previous reader views and builds a new view tree.
    	pdfViewContainer.removeAllViews();
    	pdfViewContainer.setVisibility(View.VISIBLE);
    	//动态生成pdfView，传入文件名
    	 //通知传递过来的PDF路径
    	String[] temppaths = pathPdf.split(separator);
    	//返回的地址
    	String tempurl = new String();
    	// A request without exactly four fields returns the empty string before any reader views
    	// are built.
    	if (temppaths.length != KParamCount) {
			return tempurl;
		}
    	// The fourth field is the history key; the first field is not used on this path.
    	String fileName = temppaths[3];
    	checkNewRead(fileName);
    	
    	Display display = getWindowManager().getDefaultDisplay();
		int width = display.getWidth();
		int height = display.getHeight();
		String scalestr = temppaths[2];
		float scale = (float)(Integer.parseInt(scalestr)*1.0/1000.0);
		// Same header arithmetic as the web page: the reader fills the display below headHeight.
		int headHeight = (int)(height*scale);
		//内部显示标题栏与pdf的容器
		AbsoluteLayout.LayoutParams DownConainerParams = new AbsoluteLayout.LayoutParams(width, height-headHeight, 0, headHeight);
		downConainer = new LinearLayout(this);
		downConainer.setLayoutParams(DownConainerParams);
		downConainer.setOrientation(LinearLayout.VERTICAL);
		pdfViewContainer.addView(downConainer);
		//主标题
		titleBarContainer = (FrameLayout)View.inflate(this, R.layout.subtitlebarview, null);
		downConainer.addView(titleBarContainer);
		// The title bar stays invisible until onPageFinished moves the loaded page into view.
		titleBarContainer.setVisibility(View.INVISIBLE);
		Button prevbtn = (Button)titleBarContainer.findViewById(R.id.prevbtn);
		prevbtn.setOnClickListener(prevPageListener);
		Button nextbtn = (Button)titleBarContainer.findViewById(R.id.nextbtn);
		nextbtn.setOnClickListener(nextPageListener);
		Button gotobutton = (Button)titleBarContainer.findViewById(R.id.gotobutton);
		gotobutton.setOnClickListener(gotoPageListener);
		pageEditText = (EditText)titleBarContainer.findViewById(R.id.pagenumedit);
		pageLabel = (TextView)titleBarContainer.findViewById(R.id.pagenumlabel);
		
		//内部显示pdf的大容器及PdfView
		RelativeLayout.LayoutParams WebViewConainerParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
 		webViewContainer = new RelativeLayout(this);
 		webViewContainer.setLayoutParams(WebViewConainerParams);
 		downConainer.addView(webViewContainer);
 		//内嵌webview
 		mWebView = new WebView(AppActivity.this);
 		WebSettings settings = mWebView.getSettings();
 		settings.setJavaScriptEnabled(true);
	    //注册js回调
	    mWebView.addJavascriptInterface(new Object() {
	        @JavascriptInterface
	        public void returnPageCount(int pageCount) {
	            AppActivity.this.returnPageCount(pageCount);
	        }
	    }, "control");
		if(android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN){
			// Pages loaded from file URLs may read other file URLs but not content from other
			// origins.
			settings.setAllowFileAccessFromFileURLs(true);
			settings.setAllowUniversalAccessFromFileURLs(false);
		}
 		mWebView.getSettings().setJavaScriptEnabled(true);//可用JS
 		mWebView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
 		settings.setBuiltInZoomControls(true);
 		mWebView.setWebChromeClient(new WebChromeClient());
 		mWebView.getSettings().setSupportZoom(true);
 		mWebView.getSettings().setUseWideViewPort(true);
 		 //设置背景颜色
 		mWebView.setBackgroundColor(Color.WHITE);
 		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {            
 			mWebView.setLayerType(View.LAYER_TYPE_HARDWARE, null);          
 		} else {            
 			mWebView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
 		}
 		mWebView.setWebViewClient(new WebViewClient() {
 		@Override  
        public void onPageFinished(WebView view, String url) {  
 			//获取pdf总页数
 			Handler postHandler2 = new Handler();
 			// Three seconds after the load finishes, this asks the page script for its page count;
 			// the answer comes back through returnPageCount.
 			postHandler2.postDelayed(new Runnable(){
 			public void run(){
 				mWebView.loadUrl("javascript:getPageNum()");
 			}
 			}, 3*1000);
 			//跳转页
 			Handler postHandler1 = new Handler();
 			// Also after three seconds, the WebView is put into the container, the title bar is
 			// shown and the page jumps to curIndex, the resumed position; until then the WebView
 			// loads without being attached to any container.
 			postHandler1.postDelayed(new Runnable(){
 			public void run(){
 				webViewContainer.removeAllViews();
 				titleBarContainer.setVisibility(View.VISIBLE);
 				webViewContainer.addView(mWebView);
 				mWebView.loadUrl("javascript:gotoPage('" + curIndex  + "')");
 				updatePageNum();
 			}
 			}, 3*1000);
        }  
 		@Override  
	 	public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {  
	 		// A load error leaves the reader area empty.
	 		webViewContainer.removeAllViews();
	 	}
 		});
        tempurl = "file://" + temppaths[1];
        return tempurl;
    }
    
    //方式二：使用原生控件绘制pdf
    private String initNativeShowWebView() {
    	pdfViewContainer.removeAllViews();
    	pdfViewContainer.setVisibility(View.VISIBLE);
    	//动态生成pdfView，传入文件名
    	 //通知传递过来的PDF路径
    	String[] temppaths = pathPdf.split(separator);
    	//返回的文件路径
    	String tempurl = new String();
    	if (temppaths.length != KParamCount) {
			return tempurl;
		}
    	String fileName = temppaths[3];
    	checkNewRead(fileName);
    	
    	Display display = getWindowManager().getDefaultDisplay();
		int width = display.getWidth();
		int height = display.getHeight();
		String scalestr = temppaths[2];
		float scale = (float)(Integer.parseInt(scalestr)*1.0/1000.0);
		int headHeight = (int)(height*scale);
		//内部显示标题栏与pdf的容器
		AbsoluteLayout.LayoutParams DownConainerParams = new AbsoluteLayout.LayoutParams(width, height-headHeight, 0, headHeight);
		downConainer = new LinearLayout(this);
		downConainer.setLayoutParams(DownConainerParams);
		downConainer.setOrientation(LinearLayout.VERTICAL);
		pdfViewContainer.addView(downConainer);
		//主标题
		titleBarContainer = (FrameLayout)View.inflate(this, R.layout.subtitlebarview, null);
		downConainer.addView(titleBarContainer);
		titleBarContainer.setVisibility(View.INVISIBLE);
		Button prevbtn = (Button)titleBarContainer.findViewById(R.id.prevbtn);
		prevbtn.setOnClickListener(prevPageListener);
		Button nextbtn = (Button)titleBarContainer.findViewById(R.id.nextbtn);
		nextbtn.setOnClickListener(nextPageListener);
		Button gotobutton = (Button)titleBarContainer.findViewById(R.id.gotobutton);
		gotobutton.setOnClickListener(gotoPageListener);
		pageEditText = (EditText)titleBarContainer.findViewById(R.id.pagenumedit);
		pageLabel = (TextView)titleBarContainer.findViewById(R.id.pagenumlabel);
		
		//内部显示pdf的大容器及PdfView
		RelativeLayout.LayoutParams WebViewConainerParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
 		webViewContainer = new RelativeLayout(this);
 		webViewContainer.setLayoutParams(WebViewConainerParams);
 		downConainer.addView(webViewContainer);

        // The native path returns the first field as a plain file path for ParcelFileDescriptor.
        tempurl = temppaths[0];
        return tempurl;
    }
    
    @JavascriptInterface
    public void returnPageCount(int pageCount){
    	// JavaScript interface calls arrive on a WebView thread, not the UI thread, so the label
    	// update is posted while pageCount is written directly.
    	this.pageCount = pageCount;
    	this.runOnUiThread(new Runnable(){ 
			public void run(){
				pageLabel.setVisibility(View.VISIBLE);
				updatePageNum();
			}
		});
    	
    }
    
    View.OnClickListener nextPageListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // From Lollipop on, a tap is ignored while a render started by an earlier tap is
            // running; showPage clears the flag when it finishes or declines.
            if(android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                if(is21PrevOrNexting)
                    return;
                is21PrevOrNexting = true;
                curIndex++;
                // Clamps at the last page, so a tap there re-renders the same page.
                if (curIndex > pageCount) curIndex = pageCount;
                showPage(true);
            }else {
                long curtime = System.currentTimeMillis();
                // Before Lollipop, taps are limited to one per intevaltime milliseconds: of taps
                // at 0 ms and 600 ms only the first moves, and a third tap at 1000 ms moves again.
                if ((curtime - prevOrNextingTime) >= intevaltime) {
                    prevOrNextingTime = curtime;
                    curIndex++;
                    if (curIndex > pageCount) curIndex = pageCount;
                    if (mWebView != null) {
                        mWebView.loadUrl("javascript:gotoPage('" + curIndex + "')");
                        updatePageNum();
                    }
                }
            }
        }
    };

    View.OnClickListener prevPageListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if(android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                if(is21PrevOrNexting)
                    return;
                // Clamped at page 1, where a tap re-renders page 1.
                curIndex--;
                if (curIndex <= 0) {
                    curIndex = 1;
                }
                showPage(true);
            }else {
                long curtime = System.currentTimeMillis();
                if ((curtime - prevOrNextingTime) >= intevaltime) {
                    prevOrNextingTime = curtime;
                    curIndex--;
                    if (curIndex <= 0) {
                        curIndex = 1;
                    }
                    if (mWebView != null) {
                        mWebView.loadUrl("javascript:gotoPage('" + curIndex + "')");
                        updatePageNum();
                    }
                }
            }
        }
    };

    /**
     * Navigation guards: the flag serves the PdfRenderer path, and the timestamp with its 1000 ms
     * window serves the WebView path.
     */
    boolean is21PrevOrNexting = false;
    long prevOrNextingTime = 0;
    int intevaltime = 1000;
    View.OnClickListener gotoPageListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if(android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                if (pageEditText != null) {
                    String tempstr = pageEditText.getText().toString();
                    if (tempstr != null && tempstr.length() > 0) {
                        int pagenum = 0;
                        try {
                            // Text that is not a number leaves pagenum at 0, which is clamped to
                            // page 1; "999" in a 120-page file goes to page 120.
                            pagenum = Integer.parseInt(tempstr);
                        } catch (Exception ex) {
                        }
                        if (pagenum <= 0)
                            pagenum = 1;
                        if (pagenum > pageCount)
                            pagenum = pageCount;
                        curIndex = pagenum;
                        showPage(true);
                    } else {
                        // Empty input shows a toast instead of navigating.
                        Toast toast = Toast.makeText(getApplicationContext(), "\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\u04aa\ufffd\ufffd\u05ea\ufffd\ufffd\ufffd\ufffd\u04b3\ufffd\ufffd", Toast.LENGTH_SHORT);
                        toast.show();
                    }
                }
            }else {
                if (pageEditText != null) {
                    String tempstr = pageEditText.getText().toString();
                    if (tempstr != null && tempstr.length() > 0) {
                        int pagenum = 0;
                        try {
                            pagenum = Integer.parseInt(tempstr);
                        } catch (Exception ex) {
                        }
                        if (pagenum <= 0)
                            pagenum = 1;
                        if (pagenum > pageCount)
                            pagenum = pageCount;
                        curIndex = pagenum;
                        // The WebView path navigates through the page script's gotoPage, passing
                        // the page number as a quoted string.
                        mWebView.loadUrl("javascript:gotoPage('" + pagenum + "')");
                        updatePageNum();
                    } else {
                        Toast toast = Toast.makeText(getApplicationContext(), "\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\u04aa\ufffd\ufffd\u05ea\ufffd\ufffd\ufffd\ufffd\u04b3\ufffd\ufffd", Toast.LENGTH_SHORT);
                        toast.show();
                    }
                }
            }
        }
    };
    
    private void updatePageNum(){
    	// The label reads current/total, such as "5/120", and the record keeps the page as text so
    	// saveReadRecord can persist it.
    	String newPageLabelStr = String.format("%d/%d", curIndex, pageCount);
    	if (currentReadRecord != null) {
    		currentReadRecord.indexstr = String.format("%d", curIndex);
    	}
		if (pageLabel != null) {
			pageLabel.setText(newPageLabelStr);
		}
    }

    public static void updatePdfViewSize(String sizestr){
    	if (globalActivity != null) {
    		globalActivity.realUpdatePdfViewSize(sizestr);
    	}
    }
    
    public void realUpdatePdfViewSize(String sizestr){
        // Re-lays out the reader with a new header height in thousandths of the display height; on
        // both paths the title bar depends on how much of the screen remains.
        int currentapiVersion = android.os.Build.VERSION.SDK_INT;
        if (currentapiVersion >= android.os.Build.VERSION_CODES.LOLLIPOP){
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (sizestr.length() > 0) {
                        Display display = getWindowManager().getDefaultDisplay();
                        int width = display.getWidth();
                        int height = display.getHeight();
                        float scale = (float)(Integer.parseInt(sizestr)*1.0/1000.0);
                        int headHeight = (int)(height*scale);
                        if (downConainer != null) {
                            downConainer.removeView(webViewContainer);
                            webViewContainer.removeView(pdfImageView);
                            
                            AbsoluteLayout.LayoutParams DownConainerParams = new AbsoluteLayout.LayoutParams(width, height-headHeight, 0, headHeight);
                            downConainer.setLayoutParams(DownConainerParams);
                            //重新加入webviewcontainer
                            RelativeLayout.LayoutParams WebViewConainerParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
                            downConainer.addView(webViewContainer, WebViewConainerParams);
                            // The container is emptied before showPage, which then adds a fresh
                            // image view.
                            webViewContainer.removeAllViews();

                            // The title bar shows only when the reader gets more than half the
                            // display: on 1920 pixels, a size of 600 gives a 1152-pixel header and
                            // a 768-pixel reader, under 960, so the page renders without it.
                            if ((height-headHeight) > (height/2)) {
                                showPage(true);
                            } else {
                                showPage(false);
                            }
                        }
                    }
                }
            });
        }
        if (currentapiVersion < android.os.Build.VERSION_CODES.LOLLIPOP) {
		runOnUiThread(new Runnable() {
			@SuppressWarnings("deprecation")
			@Override
			public void run() {
				if (sizestr.length() > 0) {
					Display display = getWindowManager().getDefaultDisplay();
					int width = display.getWidth();
					int height = display.getHeight();
					float scale = (float) (Integer.parseInt(sizestr) * 1.0 / 1000.0);
					int headHeight = (int) (height * scale);
					if (downConainer != null) {
						// Here the same WebView is detached and re-attached instead of being
						// re-rendered, so its loaded page and position are kept.
						downConainer.removeView(webViewContainer);
						webViewContainer.removeView(mWebView);

                        if ((height - headHeight) > (height / 2)) {
                            titleBarContainer.setVisibility(View.VISIBLE);
                        } else {
                            titleBarContainer.setVisibility(View.GONE);
                        }
						AbsoluteLayout.LayoutParams DownConainerParams = new AbsoluteLayout.LayoutParams(width,height - headHeight, 0, headHeight);
						downConainer.setLayoutParams(DownConainerParams);
						// 重新加入webviewcontainer
						RelativeLayout.LayoutParams WebViewConainerParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,RelativeLayout.LayoutParams.MATCH_PARENT);
						downConainer.addView(
								webViewContainer, WebViewConainerParams);
						// 重新加入webview
						webViewContainer.addView(mWebView);
					}
				}
			}
		});
        }
    }
    
/**
 * One history entry; the single-space defaults mark an empty slot, which checkNewRead never
 * matches and saveReadRecord still writes.
 */
class ReadHisoryItem {
        
        public ReadHisoryItem() {
        }
        
        public String fileName = " ";
        /**
         * The page number as text, parsed by checkNewRead; it stays "0" for a new entry until
         * updatePageNum writes it.
         */
        public String indexstr = " ";
    }
}
