package com.solrifen.zhitu.phone.ui.study;

import java.io.Serializable;

// A course lecture as the study screens get it in their Intent.
public class Lecture implements Serializable {
    public String courseId;
    public String lectureId;
    public String courseSesstionId;
    public int itemType;
    // 3: nothing is to be loaded or downloaded.
    public int status;
    // downStatus / filePath: a file the app already holds; cacheDownStatus / cacheFilePath /
    // cacheStart: this screen's own download (0 none, 1 under way, 3 complete) and its offset.
    public int downStatus;
    public String filePath;
    public int cacheDownStatus;
    public String cacheFilePath;
    public int cacheStart;
    public String url;
    // 1-based page the reader is on; isOver 2 when the lecture is finished.
    public int lastPos;
    public int isOver;
}
