// Stand-in for AppCenter ErrorAttachmentLog: a text attached to a crash report.
package com.microsoft.appcenter.crashes.ingestion.models;

public class ErrorAttachmentLog {
    private final String text;
    private final String fileName;

    private ErrorAttachmentLog(String text, String fileName) {
        this.text = text;
        this.fileName = fileName;
    }

    /** An attachment holding the text. */
    public static ErrorAttachmentLog attachmentWithText(String text, String fileName) {
        return new ErrorAttachmentLog(text, fileName);
    }
}
