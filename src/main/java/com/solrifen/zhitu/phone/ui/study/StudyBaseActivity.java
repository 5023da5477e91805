package com.solrifen.zhitu.phone.ui.study;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;

import com.solrifen.mooc.ncist.R;

import java.net.HttpURLConnection;
import java.net.URL;

import unnamed.AppConfig;
import unnamed.LogUtil;
import unnamed.PrefsUtil;

// The base of the study screens: the lecture (Intent extra "lecture") and the reports of where the
// user is, sent to the course server or, offline, kept in the local store.
public class StudyBaseActivity extends Activity {

    private final String TAG = "StudyBaseActivity";
    protected Lecture lecture;
    protected SessionHelper sessionHelper;
    protected ProgressReporter progressReporter;
    protected ReportParams reportParams;
    protected View toolbar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        lecture = (Lecture) getIntent().getSerializableExtra("lecture");
        sessionHelper = new SessionHelper();
        progressReporter = new ProgressReporter(this);
        progressReporter.restoreCache(PrefsUtil.getUserId(PreferenceManager.getDefaultSharedPreferences(this)), lecture);
    }

    // Called once the content view is set; starts the reports of a new viewing session.
    protected void prepareSession() {
        toolbar = findViewById(R.id.toolbar);
        reportParams = new ReportParams();
    }

    protected void reportLastPos(String courseId, String lectureId, int pos, int maxPos, int isOver) {
        send("study/lastPos", "courseId", courseId, "lectureId", lectureId, "pos", pos, "maxPos", maxPos, "isOver", isOver);
    }

    protected void reportLastPos(String lectureId, int pos, int maxPos, int isOver) {
        progressReporter.saveLastPos(lectureId, pos, maxPos, isOver);
    }

    protected void reportProgress(String itemId, String si, String vs, String it, String sp, String ad) {
        send("study/progress", "itemId", itemId, "si", si, "vs", vs, "it", it, "sp", sp, "ad", ad);
    }

    protected void reportProgress(ReportParams params) {
        progressReporter.saveProgress(params);
    }

    // A GET to the course server with the given names and values, off the main thread.
    private void send(String path, Object... params) {
        Uri.Builder uri = Uri.parse(AppConfig.serverUrl + path).buildUpon();
        for (int i = 0; i < params.length; i += 2) {
            uri.appendQueryParameter((String) params[i], String.valueOf(params[i + 1]));
        }
        final String address = uri.build().toString();
        new Thread(new Runnable() {
            public void run() {
                try {
                    HttpURLConnection conn = (HttpURLConnection) new URL(address).openConnection();
                    conn.setConnectTimeout(5 * 1000);
                    LogUtil.d(TAG, address + " " + conn.getResponseCode());
                    conn.disconnect();
                } catch (Exception e) {
                    LogUtil.d(TAG, "report failed: " + e);
                }
            }
        }).start();
    }
}
