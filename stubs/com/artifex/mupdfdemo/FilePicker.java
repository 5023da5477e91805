// MuPDF viewer stand-in: the file picker type its page adapter is handed.
package com.artifex.mupdfdemo;

public class FilePicker {
    public interface FilePickerSupport {
        void performPickFor(FilePicker picker);
    }
}
