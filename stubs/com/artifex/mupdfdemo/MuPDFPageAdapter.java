// MuPDF viewer stand-in: a document's pages, each shown as its text.
package com.artifex.mupdfdemo;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.io.IOException;

public class MuPDFPageAdapter extends BaseAdapter {
    private final Context context;
    private final MuPDFCore core;

    public MuPDFPageAdapter(Context context, FilePicker.FilePickerSupport filePickerSupport, MuPDFCore core) {
        this.context = context;
        this.core = core;
    }

    public int getCount() {
        return core.countPages();
    }

    public Object getItem(int position) {
        return null;
    }

    public long getItemId(int position) {
        return position;
    }

    /**
     * Each page is a new TextView holding the page's extracted text, whereas MuPDF renders the
     * page as an image.
     */
    public View getView(int position, View convertView, ViewGroup parent) {
        TextView page = new TextView(context);
        try {
            page.setText(core.textOf(position));
        } catch (IOException e) {
            page.setText(e.toString());
        }
        return page;
    }
}
