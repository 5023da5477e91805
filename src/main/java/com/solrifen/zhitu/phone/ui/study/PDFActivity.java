/*
 * Shows a lecture's PDF in a MuPDF reader view and reports the reading position and the open and
 * exit events. onCreate calls initView, which calls loadDocument. loadDocument opens the finished
 * download file or, failing that, the finished cache file; otherwise downloadFile runs a
 * background thread that appends to the cache file and posts msgLoad or msgFail to handler on the
 * UI thread. showDocument builds the reader, restores lecture.lastPos and reports action "10",
 * each page move stores and reports the new position, and leaving reports action "50". The lecture
 * object, core and mDocView are shared state, and onDestroy sets downloadAborted so the download
 * thread stops.
 */
package com.solrifen.zhitu.phone.ui.study;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.artifex.mupdfdemo.FilePicker;
import com.artifex.mupdfdemo.MuPDFCore;
import com.artifex.mupdfdemo.MuPDFPageAdapter;
import com.artifex.mupdfdemo.MuPDFReaderView;
import com.solrifen.mooc.ncist.R;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.UUID;

import unnamed.AppConfig;
import unnamed.LogUtil;
import unnamed.PrefsUtil;

@SuppressLint({"HandlerLeak", "ShowToast"})
public class PDFActivity extends StudyBaseActivity implements FilePicker.FilePickerSupport {

    private final String TAG = "PDFActivity";
    // Message codes read by handler: msgLoad after a download completes, msgFail after a download
    // error, and msgHideToolbar, posted with a delay, to hide the toolbar.
    private final int msgLoad = 1;
    private final int msgFail = 2;
    private final int msgHideToolbar = 3;
    private RelativeLayout pageLayout;
    private TextView pageIndicator;
    private MuPDFCore core;
    private Toast pageToast;
    private Context mContext;
    private Activity activity;
    private MuPDFPageAdapter pageAdapter;
    Thread downloadThread;
    // Set to -1 only by onDestroy; the download loop checks it after each chunk, and the catch
    // block checks it before posting msgFail.
    int downloadAborted;
    private SharedPreferences prefs;
    private MuPDFReaderView mDocView;
    // Holds "10" when the document opens and "50" when the user leaves; each progress report sends
    // it.
    private String actionCode = "";
    // A new random UUID for each initView call, sent with every progress report so the open report
    // and the exit report of one viewing share the same value.
    private String sessionId = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = this;
        setContentView(R.layout.pdf);
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        initView();
        sessionHelper.register(this);
        activity = this;
    }

    private void initView() {
        actionCode = "";
        sessionId = UUID.randomUUID().toString();
        prepareSession();
        // The page buttons move through the reader view once it exists.
        findViewById(R.id.last_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mDocView != null) mDocView.moveToPrevious();
            }
        });
        findViewById(R.id.next_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mDocView != null) mDocView.moveToNext();
            }
        });
        // Both page buttons start unclickable; only loadDocument or showDocument enables them once
        // there is a document to move through.
        findViewById(R.id.last_btn).setClickable(false);
        findViewById(R.id.next_btn).setClickable(false);
        pageLayout = findViewById(R.id.pdf_layout);

        findViewById(R.id.iv_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                reportExit();
                activity.finish();
            }
        });

        // With lecture.status 3 nothing is loaded, so the layout stays empty and the buttons stay
        // unclickable.
        if (lecture.status != 3) {
            loadDocument();
        }
    }

    private void loadDocument() {
        // Source order: a finished download (downStatus 3) whose file exists, then a finished
        // cache (cacheDownStatus 3) whose file exists, then a new download. The spinner is added
        // only for the last two cases.
        if (lecture.downStatus == 3 && new File(lecture.filePath).exists()) {
            findViewById(R.id.last_btn).setClickable(true);
            findViewById(R.id.next_btn).setClickable(true);
            this.showDocument(lecture.filePath);
        } else {
            ProgressBar pb = new ProgressBar(this);
            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
                    RelativeLayout.LayoutParams.WRAP_CONTENT);
            lp.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
            pageLayout.addView(pb, lp);
            if (lecture.cacheDownStatus == 3 && new File(lecture.cacheFilePath).exists()) {
                this.showDocument(lecture.cacheFilePath);
            } else {
                downloadFile();
            }
        }

    }

    // Returns null and logs the message when the MuPDFCore constructor throws; on success it also
    // assigns the core field.
    private MuPDFCore openFile(String path) {
        try {
            core = new MuPDFCore(this, path);
        } catch (Exception e) {
            LogUtil.d(TAG, e.getMessage());
            return null;
        }
        return core;
    }

    // Created on the UI thread during construction, so messages posted from the download thread
    // are handled on the UI thread, where views may be touched.
    Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            if (msg.what == msgLoad) {
                // Clearing the layout removes the spinner before showDocument adds the reader view
                // and page indicator.
                pageLayout.removeAllViews();
                showDocument(lecture.cacheFilePath);
            } else if (msg.what == msgFail) {
                pageLayout.removeAllViews();
                showErrorDialog();
            } else if ((msg.what == msgHideToolbar)
                    && (toolbar.getVisibility() == View.VISIBLE)) {
                toolbar.setVisibility(View.INVISIBLE);
            }
        }
    };

    private void showDocument(String docPath) {
        findViewById(R.id.last_btn).setClickable(true);
        findViewById(R.id.next_btn).setClickable(true);
        // Uri.decode turns percent-escapes in the stored path back into characters before MuPDF
        // opens it.
        core = openFile(Uri.decode(docPath));

        // A zero-page document is treated as unopenable; the check below also rejects -1 from
        // countPages.
        if (core != null && core.countPages() == 0) {
            core = null;
        }
        if ((core == null) || (core.countPages() == 0) || (core.countPages() == -1)) {
            LogUtil.d(TAG, "Document Not Opening");
            this.showErrorDialog();
        } else {
            if (core != null) {
                // An anonymous subclass hooks page changes, to update the indicator and the stored
                // position, and taps, to toggle the toolbar.
                mDocView = new MuPDFReaderView(this) {
                    protected void onMoveToChild(int i) {
                        // Ignores page moves that arrive after onDestroy has cleared core.
                        if (PDFActivity.this.core != null) {
                            updatePageIndicator(i);
                            super.onMoveToChild(i);
                        }
                    }

                    protected void onTapMainDocArea() {
                        if (toolbar.getVisibility() == View.VISIBLE) {
                            toolbar.setVisibility(View.INVISIBLE);
                        } else {
                            toolbar.setVisibility(View.VISIBLE);
                            // Showing the toolbar after a tap schedules it to hide again 2 seconds
                            // later.
                            PDFActivity.this.handler.sendEmptyMessageDelayed(msgHideToolbar, 2000);
                        }
                    }
                };
                pageAdapter = new MuPDFPageAdapter(this, this, core);
                mDocView.setAdapter(pageAdapter);
                pageLayout.addView(mDocView);
            }
            pageIndicator = new TextView(this);
            // The colours are ARGB; the 0x44 alpha makes the indicator background mostly
            // transparent.
            pageIndicator.setBackgroundColor(0x446B656B);
            pageIndicator.setTextSize(18);
            pageIndicator.setTextColor(0xff999999);
            RelativeLayout.LayoutParams lp2 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
                    RelativeLayout.LayoutParams.WRAP_CONTENT);
            lp2.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
            lp2.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
            lp2.setMargins(0, 0, 5, 5);
            pageLayout.addView(pageIndicator, lp2);
            try {
                int pageCount = core.countPages();
                int pageIndex = 0;
                // lastPos is 1-based and pageIndex is 0-based. For example, lastPos 4 in a 10-page
                // file gives index 3, while lastPos 0 or 11 falls back to index 0.
                if (lecture.lastPos - 1 >= 0 && lecture.lastPos - 1 < pageCount) {
                    pageIndex = lecture.lastPos - 1;
                }
                LogUtil.d(TAG, "pdf 最大页码   ：" + pageCount + ", 当前页码  ：" + pageIndex);
                mDocView.setDisplayedViewIndex(pageIndex);
                // The toolbar hides itself 3 seconds after the document opens.
                handler.sendEmptyMessageDelayed(msgHideToolbar, 3000);
                // a single-page document counts as finished once opened
                if (pageCount <= 1 && lecture.isOver != 2) {
                    lecture.lastPos = 1;
                    lecture.isOver = 2;
                    // Online, the overload that takes courseId is used; offline, the overload
                    // without it is used. updatePageIndicator follows the same split.
                    if (sessionHelper.isOnline(getApplicationContext())) {
                        reportLastPos(lecture.courseId, lecture.lectureId, lecture.lastPos, lecture.lastPos, lecture.isOver);
                    } else {
                        reportLastPos(lecture.lectureId, lecture.lastPos, lecture.lastPos, lecture.isOver);
                    }
                }

                // The open report sends the 0-based pageIndex as sp, while reportExit sends the
                // 1-based lastPos.
                actionCode = "10";
                if (sessionHelper.isOnline(this)) {
                    reportProgress(lecture.lectureId, lecture.courseSesstionId, sessionId, lecture.itemType + "", pageIndex + "", actionCode);
                } else {
                    // Offline, the shared reportParams object is filled field by field and passed
                    // to the one-argument reportProgress.
                    reportParams.setSi(lecture.courseSesstionId);
                    reportParams.setVs(sessionId);
                    reportParams.setItemId(lecture.lectureId);
                    reportParams.setIt(lecture.itemType + "");
                    reportParams.setSp(pageIndex + "");
                    reportParams.setAd(actionCode);
                    reportProgress(reportParams);
                }
            } catch (Exception e) {
                // Any exception while positioning or reporting shows the error dialog, whose
                // button finishes the activity.
                e.printStackTrace();
                this.showErrorDialog();
            }
        }
    }

    // The dialog is cancelable; cancelling it leaves the activity open, and only the positive
    // button finishes it.
    private void showErrorDialog() {
        new AlertDialog.Builder(this).setTitle("对不起").setMessage("文档数据损坏,打开失败!")
                .setPositiveButton("知道了", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                }).setCancelable(true).show();
    }

    public void updatePageIndicator(int index) {
        // index is 0-based. For example, index 2 in a 10-page file shows "3/10" and stores
        // lastPos 3.
        String content = index + 1 + "/" + core.countPages();
        if (pageToast != null) {
            pageToast.setText(content);
        } else {
            pageToast = Toast.makeText(this, content, 300);
        }
        pageToast.setGravity(Gravity.TOP | Gravity.LEFT, 0, 0);
        pageIndicator.setText(content);
        // Stores the 1-based position and reports it on every page change, so a later showDocument
        // resumes here.
        lecture.lastPos = index + 1;
        if (sessionHelper.isOnline(getApplicationContext())) {
            reportLastPos(lecture.courseId, lecture.lectureId, lecture.lastPos, lecture.lastPos, lecture.isOver);
        } else {
            reportLastPos(lecture.lectureId, lecture.lastPos, lecture.lastPos, lecture.isOver);
        }
    }

    // Empty body, present only to satisfy FilePicker.FilePickerSupport.
    @Override
    public void performPickFor(FilePicker picker) {

    }

    private void downloadFile() {
        this.downloadThread = new Thread(new Runnable() {
            public void run() {
                final int DOWNLOAD_UNIT = 4096;
                InputStream inputStream = null;
                HttpURLConnection conn = null;
                BufferedInputStream buffer = null;
                RandomAccessFile output = null;
                // cacheDownStatus moves from 0 (nothing cached) to 1 (path built, empty file
                // created, status persisted) to 3 (complete). For any other value the thread does
                // nothing.
                if (lecture.cacheDownStatus == 0) {
                    lecture.cacheDownStatus = 1;
                    String pathName = AppConfig.rootPath + "files/";
                    // For example, itemType 2 and lectureId 57 give rootPath + "files/2/57.pdf".
                    lecture.cacheFilePath = pathName + lecture.itemType + "/" + lecture.lectureId + ".pdf";
                    File file = new File(lecture.cacheFilePath);
                    if (!file.getParentFile().exists()) {
                        file.getParentFile().mkdirs();
                    }
                    if (!file.exists()) {
                        try {
                            file.createNewFile();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                    progressReporter.updateCacheStatus(PrefsUtil.getUserId(prefs), lecture.lectureId, lecture.cacheDownStatus, lecture.cacheFilePath);
                }
                if (lecture.cacheDownStatus == 1) {
                    // Fills the {t} and {p} placeholders; lecture.url itself is changed, so
                    // running this again finds nothing to replace.
                    lecture.url = lecture.url.replace("{t}", "f").replace("{p}", "0");
                    try {
                        URL url = new URL(lecture.url);
                        conn = (HttpURLConnection) url.openConnection();
                        conn.setConnectTimeout(5 * 1000);
                        conn.setRequestMethod("GET");
                        // resume writing at the already cached offset, asking the server only for the rest
                        int startPos = lecture.cacheStart;
                        // Resumes a partial download. With cacheStart 8192 the header is
                        // "bytes=8192-" and the file pointer seeks to 8192, so new bytes follow
                        // the cached ones.
                        conn.setRequestProperty("Range", "bytes=" + startPos + "-");
                        // Mode "rwd" writes file content to storage synchronously on every write.
                        output = new RandomAccessFile(lecture.cacheFilePath, "rwd");
                        output.seek(startPos);
                        inputStream = conn.getInputStream();
                        int c = 0;
                        byte[] buff = new byte[DOWNLOAD_UNIT];
                        buffer = new BufferedInputStream(inputStream, DOWNLOAD_UNIT);
                        while (c != -1) {
                            c = buffer.read(buff, 0, DOWNLOAD_UNIT);
                            if (c == -1) {
                                break;
                            }
                            output.write(buff, 0, c);
                            // cacheStart advances and is persisted after each chunk. For example,
                            // a 4096-byte read from 8192 stores 12288, which becomes the resume
                            // offset if the download is interrupted.
                            startPos = startPos + c;
                            lecture.cacheStart = startPos;
                            progressReporter.updateCacheStart(PrefsUtil.getUserId(prefs), lecture.lectureId, startPos);
                            if (downloadAborted == -1) {
                                // Returning here still runs the finally block, which closes the
                                // streams; no message is posted, so nothing touches the destroyed
                                // activity's views.
                                return;
                            }
                        }
                        // Completion is marked and persisted before msgLoad, so the handler's
                        // showDocument opens a fully written cacheFilePath.
                        lecture.cacheDownStatus = 3;
                        progressReporter.updateCacheStatus(PrefsUtil.getUserId(prefs), lecture.lectureId, lecture.cacheDownStatus,
                                lecture.cacheFilePath);
                        handler.sendEmptyMessage(msgLoad);
                    } catch (Exception e) {
                        e.printStackTrace();
                        // After onDestroy no failure dialog is requested.
                        if (downloadAborted != -1) {
                            handler.sendEmptyMessage(msgFail);
                        }
                    } finally {
                        try {
                            if (inputStream != null) {
                                inputStream.close();
                            }
                            if (buffer != null) {
                                buffer.close();
                            }
                            if (output != null) {
                                output.close();
                            }
                            if (conn != null) {
                                conn.disconnect();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        });

        this.downloadThread.start();
    }

    public void onDestroy() {
        // The reader view is destroyed before the core it renders from, and both references are
        // nulled so late callbacks see null.
        if (mDocView != null) {
            mDocView.destroy();
        }
        mDocView = null;

        if (core != null)
            core.onDestroy();
        core = null;

        super.onDestroy();
        // The download thread notices this at its next chunk check and stops.
        downloadAborted = -1;
    }

    protected void onResume() {
        super.onResume();
    }

    protected void onPause() {
        super.onPause();
    }

    // The back key reports the exit and finishes the activity, consuming the event; every other
    // key gets the default handling.
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            LogUtil.d(TAG, "用户点击了返回键");
            reportExit();
            finish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    // Sends action "50" with the 1-based lastPos, directly when online or through reportParams
    // when offline, under the same sessionId as the open report.
    private void reportExit() {
        actionCode = "50";
        if (sessionHelper.isOnline(this)) {
            reportProgress(lecture.lectureId, lecture.courseSesstionId, sessionId, lecture.itemType + "", lecture.lastPos + "", actionCode);
        } else {
            reportParams.setSi(lecture.courseSesstionId);
            reportParams.setVs(sessionId);
            reportParams.setItemId(lecture.lectureId);
            reportParams.setIt(lecture.itemType + "");
            reportParams.setSp(lecture.lastPos + "");
            reportParams.setAd(actionCode);
            reportProgress(reportParams);
        }
    }
}
