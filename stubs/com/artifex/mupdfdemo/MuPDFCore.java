// MuPDF viewer stand-in: the open document, read with Apache PDFBox.
package com.artifex.mupdfdemo;

import android.content.Context;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.text.PDFTextStripper;

import java.io.File;
import java.io.IOException;

public class MuPDFCore {
    private PDDocument document;

    // Throws when the file can't be read as a PDF.
    public MuPDFCore(Context context, String path) throws IOException {
        document = Loader.loadPDF(new File(path));
    }

    public int countPages() {
        return document.getNumberOfPages();
    }

    // The text of page i (0-based).
    public String textOf(int i) throws IOException {
        PDFTextStripper stripper = new PDFTextStripper();
        stripper.setStartPage(i + 1);
        stripper.setEndPage(i + 1);
        return stripper.getText(document);
    }

    public void onDestroy() {
        try {
            document.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
