// Stand-in for MuPDF's Android viewer (a native renderer that can't be had here): the file picker
// type that the viewer's page adapter is handed.
package com.artifex.mupdfdemo;

public class FilePicker {
    public interface FilePickerSupport {
        void performPickFor(FilePicker picker);
    }
}
