package com.solrifen.zhitu.phone.ui.study;

import java.io.Serializable;

// A course lecture as the study screens get it in their Intent.
public class Lecture implements Serializable {
    public String courseId;
    public String lectureId;
    public String courseSesstionId;
    public int itemType;
    public int status;
    // cache*: this screen's own download: 0 none, 1 under way, 3 complete; its file and offset.
    public int downStatus;
    public String filePath;
    public int cacheDownStatus;
    public String cacheFilePath;
    public int cacheStart;
    public String url;
    // 1-based; isOver 2 once finished.
    public int lastPos;
    public int isOver;
}
