// Stand-in for AppCenter CrashesListener: the crash report callbacks, which the stand-in never calls as it sends nothing.
package com.microsoft.appcenter.crashes;

import com.microsoft.appcenter.crashes.ingestion.models.ErrorAttachmentLog;
import com.microsoft.appcenter.crashes.model.ErrorReport;

public interface CrashesListener {
    /** Whether to wait for the user to confirm sending. */
    boolean shouldAwaitUserConfirmation();

    /** Whether to process the report. */
    boolean shouldProcess(ErrorReport report);

    /** The report is about to be sent. */
    void onBeforeSending(ErrorReport report);

    /** The report was sent. */
    void onSendingSucceeded(ErrorReport report);

    /** The attachments to send with the report. */
    Iterable<ErrorAttachmentLog> getErrorAttachments(ErrorReport report);

    /** Sending the report failed. */
    void onSendingFailed(ErrorReport report, Exception e);
}
