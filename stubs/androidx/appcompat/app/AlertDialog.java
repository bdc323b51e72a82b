// Stand-in for androidx.appcompat.app.AlertDialog (not served here): the framework android.app.AlertDialog.
package androidx.appcompat.app;

import android.content.Context;

public class AlertDialog extends android.app.AlertDialog {

    protected AlertDialog(Context context) {
        super(context);
    }
}
