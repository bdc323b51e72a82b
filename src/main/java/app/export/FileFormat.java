/*
 * Enumerates the export file formats and maps each to its file extension, with a leading dot only
 * when addDot is true, so TCX_STRAVA gives "tcx" or ".tcx"; each declared constant has its own
 * case.
 */
package app.export;

import androidx.annotation.NonNull;

import app.log.PrefixLogger;

public enum FileFormat {
    
    TCX_STRAVA,
    
    CSV,
    
    GPX,
    
    PWX;
    
    @NonNull
    public String fileExtension(boolean addDot) {
        String dot = addDot ? "." : "";
        
        switch (this) {
            case CSV:
                return dot + "csv";
            
            case GPX:
                return dot + "gpx";
            
            case PWX:
                return dot + "pwx";
            
            case TCX_STRAVA:
                return dot + "tcx";
            
            default:
                PrefixLogger.w(this);
                return ".junk";
        }
    }
    
}
