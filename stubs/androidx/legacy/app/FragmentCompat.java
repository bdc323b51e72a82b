// Stand-in for androidx.legacy.app.FragmentCompat (not served here): the permission result callback it names.
package androidx.legacy.app;

public class FragmentCompat {

    public interface OnRequestPermissionsResultCallback {
        void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults);
    }
}
