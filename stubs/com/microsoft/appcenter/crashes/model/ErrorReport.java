// Stand-in for AppCenter ErrorReport: the id of a crash report.
package com.microsoft.appcenter.crashes.model;

public class ErrorReport {
    private final String id;

    public ErrorReport(String id) {
        this.id = id;
    }

    /** The report id. */
    public String getId() {
        return id;
    }

    @Override
    public String toString() {
        return "ErrorReport{" + id + "}";
    }
}
