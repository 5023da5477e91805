/*
 * Drives PDFActivity under Robolectric against a real HTTP course server that serves PDFs built
 * with PDFBox from a temporary folder. Each test builds a Lecture and opens the screen through
 * PDFActivityExample.open. It then checks what the page view shows, the local store's tables, or
 * the report lines the server printed. The first setUp starts the server, and its folder, port and
 * printed lines are kept in static fields for all tests. Because of that, each test uses its own
 * lecture id, and report regexes name that id. Reports are sent from background threads, so
 * awaitReport polls rather than reading once.
 */
package com.solrifen.zhitu.phone.ui.study;

import static com.solrifen.zhitu.phone.ui.study.PDFActivityExample.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.database.DatabaseUtils;
import android.net.ConnectivityManager;
import android.os.*;
import android.view.*;
import android.widget.ProgressBar;

import com.solrifen.mooc.ncist.R;

import org.apache.pdfbox.pdmodel.*;
import org.apache.pdfbox.pdmodel.font.*;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.*;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.regex.Pattern;

import courseserver.CourseServer;
import unnamed.AppConfig;

@RunWith(RobolectricTestRunner.class)
public class PDFActivityTest {
    /**
     * Receives one line per /study/ request from every test so far; awaitReport searches its text.
     */
    static final ByteArrayOutputStream reports = new ByteArrayOutputStream();
    static File served;
    static int port;
    Context app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws IOException {
        if (served == null) {
            served = Files.createTempDirectory("served").toFile();
            // Port 0 lets the system choose a port, which is then read back. Autoflush makes each
            // printed line visible in reports at once.
            port = CourseServer.start(0, served, new PrintStream(reports, true)).getAddress().getPort();
        }
        // Set before every test because both send and lecture() build addresses from serverUrl.
        AppConfig.serverUrl = "http://127.0.0.1:" + port + "/";
    }

    // A served PDF whose page n says "Page n of <id>".
    File pdf(String id, int pages) throws IOException {
        // Saving the file in the served folder means the server returns it for /<id>.pdf, and
        // tests can also hand it over directly as an already downloaded file.
        File file = new File(served, id + ".pdf");
        try (PDDocument doc = new PDDocument()) {
            for (int i = 1; i <= pages; i++) {
                PDPage page = new PDPage();
                doc.addPage(page);
                try (PDPageContentStream text = new PDPageContentStream(doc, page, PDPageContentStream.AppendMode.OVERWRITE, false)) {
                    text.beginText();
                    text.setFont(new PDType1Font(Standard14Fonts.FontName.HELVETICA), 9);
                    // The stream is uncompressed (the false above), so the 500 padding characters
                    // add over 500 bytes per page; the 12-page file used for resuming is therefore
                    // longer than the 4096 bytes written beforehand. Assertions check only the
                    // start of the text.
                    text.showText("Page " + i + " of " + id + " " + "x".repeat(500));
                    text.endText();
                }
            }
            doc.save(file);
        }
        return file;
    }

    Lecture lecture(String id) {
        Lecture lecture = new Lecture();
        lecture.courseId = "c1";
        lecture.lectureId = id;
        lecture.courseSesstionId = "s1";
        // itemType 2 is what the expected reports show as it=2.
        lecture.itemType = 2;
        // The server chooses a file by path alone and ignores the query, so this request is served
        // <id>.pdf.
        lecture.url = AppConfig.serverUrl + id + ".pdf?t={t}&p={p}";
        return lecture;
    }

    PDFActivity openDownloaded(String id, int pages, int lastPos) throws Exception {
        Lecture lecture = lecture(id);
        // Marks the lecture as already downloaded to filePath, so these tests open the file
        // without the server.
        lecture.downStatus = 3;
        lecture.filePath = pdf(id, pages).getPath();
        lecture.lastPos = lastPos;
        return open(lecture);
    }

    File cache(String id) {
        new File(AppConfig.rootPath + "files/2").mkdirs();
        return new File(AppConfig.rootPath + "files/2/" + id + ".pdf");
    }

    String query(String sql) {
        // Returns the first column of the first row, so each query here expects exactly one
        // relevant row.
        return DatabaseUtils.stringForQuery(new ProgressReporter(app).getReadableDatabase(), sql, null);
    }

    void awaitReport(String regex) throws InterruptedException {
        Pattern report = Pattern.compile(regex);
        // Tries up to 100 times, 50 ms apart (about 5 s in all), and the final assert names the
        // regex if it never matched.
        for (int i = 0; i < 100 && !report.matcher(reports.toString()).find(); i++) {
            Thread.sleep(50);
        }
        assertTrue(regex, report.matcher(reports.toString()).find());
    }

    // A tap when fromX == toX, else a swipe.
    void swipe(View view, float fromX, float toX) {
        long t = SystemClock.uptimeMillis();
        // DOWN, a MOVE halfway and UP are sent 20 ms apart at y 100. From 300 to 20, the finger
        // travels 280 px left in 40 ms, which the reader view's GestureDetector treats as a fling
        // with negative velocity, so it moves to the next page. When fromX equals toX there is no
        // movement, which makes it a single tap.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, 100, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, (fromX + toX) / 2, 100, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, toX, 100, 0));
    }

    ViewGroup pages(PDFActivity activity) {
        return activity.findViewById(R.id.pdf_layout);
    }

    @Test
    public void opensDownloadedFileAtLastPosAndReportsOpen() throws Exception {
        PDFActivity activity = openDownloaded("opened", 3, 2);
        // lastPos is 1-based, so 2 opens the second page, and the indicator reads 2/3.
        assertTrue(shown(activity).startsWith("2/3 Page 2 of opened"));
        assertTrue(activity.findViewById(R.id.next_btn).isClickable());
        awaitReport("progress itemId=opened&si=s1&vs=[-0-9a-f]+&it=2&sp=1&ad=10");
        awaitReport("lastPos courseId=c1&lectureId=opened&pos=2&maxPos=2&isOver=0");
    }

    @Test
    public void lastPosOutsideTheDocumentOpensFirstPage() throws Exception {
        // Both 0 and 4 (one past a 3-page document) are expected to fall back to page 1.
        assertTrue(shown(openDownloaded("P0", 3, 0)).startsWith("1/3 Page 1"));
        assertTrue(shown(openDownloaded("P4", 3, 4)).startsWith("1/3 Page 1"));
    }

    @Test
    public void savedCompleteDownloadOpensCacheUnlessItsFileIsGone() throws Exception {
        File cache = cache("cached");
        Files.copy(pdf("cached", 2).toPath(), cache.toPath());
        // Writes the row that restoreCache reads on open: status 3 with an existing file, so no
        // download thread is expected.
        new ProgressReporter(app).updateCacheStatus("", "cached", 3, cache.getPath());
        PDFActivity activity = open(lecture("cached"));
        assertNull(activity.downloadThread);
        assertTrue(shown(activity).startsWith("1/2 Page 1 of cached"));
        // With the file gone, restoreCache skips the status-3 row, so the second open downloads
        // again and recreates the file.
        cache.delete();
        assertNotNull(open(lecture("cached")).downloadThread);
        assertTrue(cache.exists());
    }

    @Test
    public void downloadsIntoCacheAndShowsIt() throws Exception {
        File source = pdf("fetched", 4);
        PDFActivity activity = open(lecture("fetched"));
        // open has already joined the download thread and idled the main looper, so the progress
        // bar is expected to be gone.
        assertFalse(pages(activity).getChildAt(0) instanceof ProgressBar);
        assertTrue(shown(activity).startsWith("1/4 Page 1 of fetched"));
        assertArrayEquals(Files.readAllBytes(source.toPath()), Files.readAllBytes(cache("fetched").toPath()));
        // start is expected to hold the bytes received, so a full download gives "3 " followed by
        // the file length.
        assertEquals("3 " + source.length(), query("SELECT status || ' ' || start FROM cache"));
    }

    @Test
    public void refusedDownloadLeavesStatusOneAndShowsError() throws Exception {
        // missing.pdf doesn't exist, so the server answers 404. The test then expects no pages, an
        // error dialog and a stored row of status 1 with offset 0.
        assertEquals(0, pages(open(lecture("missing"))).getChildCount());
        assertNotNull(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals("1 0", query("SELECT status || ' ' || start FROM cache"));
    }

    @Test
    public void resumesStoppedDownloadFromSavedOffset() throws Exception {
        byte[] whole = Files.readAllBytes(pdf("resumed", 12).toPath());
        File cache = cache("resumed");
        // Sets up a stopped download: the first 4096 bytes are on disk, with status 1 and offset
        // 4096 saved. The server answers "bytes=4096-" with the rest, after which the file must
        // equal the whole PDF.
        Files.write(cache.toPath(), Arrays.copyOf(whole, 4096));
        new ProgressReporter(app).updateCacheStatus("", "resumed", 1, cache.getPath());
        new ProgressReporter(app).updateCacheStart("", "resumed", 4096);
        PDFActivity activity = open(lecture("resumed"));
        assertArrayEquals(whole, Files.readAllBytes(cache.toPath()));
        assertTrue(shown(activity).startsWith("1/12 Page 1 of resumed"));
    }

    @Test
    public void pageButtonsAndSwipesMoveAndReportThePage() throws Exception {
        PDFActivity activity = openDownloaded("paged", 3, 1);
        activity.findViewById(R.id.next_btn).performClick();
        assertTrue(shown(activity).startsWith("2/3 Page 2"));
        // From page 2, a leftward swipe on the shown page is expected to move to page 3.
        swipe(pages(activity).getChildAt(0), 300, 20);
        assertTrue(shown(activity).startsWith("3/3 Page 3"));
        activity.findViewById(R.id.last_btn).performClick();
        // Going back from page 3 to page 2 is expected to update lastPos to 2, 1-based.
        assertEquals(2, activity.lecture.lastPos);
    }

    @Test
    public void onePageDocumentIsFinishedOnOpen() throws Exception {
        // A one-page document is already at its last page, so isOver=2 is expected without any
        // paging.
        openDownloaded("single", 1, 0);
        awaitReport("lastPos courseId=c1&lectureId=single&pos=1&maxPos=1&isOver=2");
    }

    @Test
    public void tapTogglesToolbarWhichHidesItself() throws Exception {
        PDFActivity activity = openDownloaded("tapped", 2, 1);
        View toolbar = activity.findViewById(R.id.toolbar);
        // The toolbar is expected to hide itself within 3 s of opening. A tap shows it again, and
        // 2 s later it is hidden once more.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(View.INVISIBLE, toolbar.getVisibility());
        swipe(pages(activity).getChildAt(0), 100, 100);
        assertEquals(View.VISIBLE, toolbar.getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(View.INVISIBLE, toolbar.getVisibility());
    }

    @Test
    public void backKeyReportsExitAndCloses() throws Exception {
        // Opened at its last page, so the exit report is expected to carry sp=3 and ad=50.
        PDFActivity activity = openDownloaded("left", 3, 3);
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(activity.isFinishing());
        awaitReport("progress itemId=left&si=s1&vs=[-0-9a-f]+&it=2&sp=3&ad=50");
    }

    @Test
    public void brokenFileShowsErrorDialogThatCloses() throws Exception {
        Lecture lecture = lecture("broken");
        lecture.downStatus = 3;
        // A one-byte file that PDFBox cannot load, so opening the document fails.
        lecture.filePath = Files.write(new File(served, "broken.pdf").toPath(), new byte[]{'%'}).toString();
        PDFActivity activity = open(lecture);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("文档数据损坏,打开失败!", shadowOf(dialog).getMessage());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void statusThreeLoadsNothing() throws Exception {
        Lecture lecture = lecture("status3");
        // A lecture status of 3 is expected to keep the screen from adding any page view.
        lecture.status = 3;
        assertEquals(0, pages(open(lecture)).getChildCount());
    }

    @Test
    public void offlineReportsAreKeptInLocalStore() throws Exception {
        // With no active network, SessionHelper.isOnline returns false, so reports are expected in
        // the local store rather than at the server.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        PDFActivity activity = openDownloaded("OFF", 2, 1);
        activity.findViewById(R.id.next_btn).performClick();
        activity.findViewById(R.id.iv_back).performClick();
        assertTrue(activity.isFinishing());
        assertEquals("OFF 2 2 0", query("SELECT lectureId || ' ' || pos || ' ' || maxPos || ' ' || isOver FROM last_pos"));
        // Two progress rows in insertion order: the open (ad 10) and the exit (ad 50), both at
        // page 2 after next. The server must have printed no line mentioning OFF.
        assertEquals("s1 OFF 2 0 10,s1 OFF 2 2 50",
                query("SELECT group_concat(si || ' ' || itemId || ' ' || it || ' ' || sp || ' ' || ad) FROM progress"));
        assertFalse(reports.toString().contains("OFF"));
    }
}
