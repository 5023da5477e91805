package com.solrifen.zhitu.phone.ui.study;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.*;
import android.widget.TextView;

import com.solrifen.mooc.ncist.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.ShadowAlertDialog;

// The start (see README): Android's part, under Robolectric. Opens PDFActivity on the lecture that
// the -D properties give, prints what the screen shows, then presses back.
@RunWith(RobolectricTestRunner.class)
public class PDFActivityExample {

    @Test
    public void start() throws Exception {
        Lecture lecture = new Lecture();
        lecture.url = System.getProperty("url", "");
        lecture.lectureId = System.getProperty("lectureId", "1");
        lecture.itemType = Integer.getInteger("itemType", 1);
        lecture.courseId = System.getProperty("courseId", "1");
        lecture.lastPos = Integer.getInteger("lastPos", 0);
        lecture.filePath = System.getProperty("filePath", "");
        lecture.downStatus = Integer.getInteger("downStatus", 0);
        PDFActivity activity = open(lecture);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        System.out.println(dialog != null ? shadowOf(dialog).getMessage() : shown(activity));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        Thread.sleep(1000);
    }

    // Starts the screen as Android does and lets it run until a download it started has ended.
    static PDFActivity open(Lecture lecture) throws InterruptedException {
        PDFActivity activity = Robolectric.buildActivity(PDFActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), PDFActivity.class).putExtra("lecture", lecture)).setup().get();
        if (activity.downloadThread != null) {
            activity.downloadThread.join(10000);
        }
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    // The page indicator, then the shown page's text.
    static String shown(PDFActivity activity) {
        ViewGroup pages = activity.findViewById(R.id.pdf_layout);
        ViewGroup docView = (ViewGroup) pages.getChildAt(pages.getChildCount() - 2);
        return ((TextView) pages.getChildAt(pages.getChildCount() - 1)).getText() + " "
                + ((TextView) docView.getChildAt(0)).getText();
    }
}
