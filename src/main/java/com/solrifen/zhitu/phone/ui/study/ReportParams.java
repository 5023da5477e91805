package com.solrifen.zhitu.phone.ui.study;

// The fields of one progress report: session id, viewing session, item, item type, page and action.
public class ReportParams {
    String si, vs, itemId, it, sp, ad;

    public void setSi(String si) {
        this.si = si;
    }

    public void setVs(String vs) {
        this.vs = vs;
    }

    public void setItemId(String itemId) {
        this.itemId = itemId;
    }

    public void setIt(String it) {
        this.it = it;
    }

    public void setSp(String sp) {
        this.sp = sp;
    }

    public void setAd(String ad) {
        this.ad = ad;
    }
}
