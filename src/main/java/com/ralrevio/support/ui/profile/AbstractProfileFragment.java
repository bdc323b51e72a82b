/*
 * Runs a profile screen where the user views and edits their avatar, names, sex, units, height,
 * weight, date of birth, cloud login state, and power and heart-rate zones. onCreateView finds
 * each widget, stores it in the Views holder and wires its listener. refreshView reads
 * StdCfgManager and CloudUser and writes their values back into those widgets, optionally saving
 * pending text edits first. Name and weight fields hold typed text in pending fields and save it
 * to StdCfgManager on focus loss or on a committing refresh, while pickers and dropdowns save
 * directly. Avatar photos come from the camera or gallery through startActivityForResult, are
 * resolved in onActivityResult, and are stored as a path. onResume refreshes and attaches a cloud
 * listener that refreshes on login changes, and onPause detaches it.
 */
package com.ralrevio.support.ui.profile;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.core.content.ContextCompat;

import app.analytics.events.StdAnalyticsManager;
import app.cloud.CloudUser;
import app.cloud.StdCloudManager;
import app.cloud.CloudJsonObject;
import app.fit.session.StdFormatter;
import app.helpers.CameraGalleryPhotoHelper;
import com.ralrevio.boltcompanion.R;
import app.bitmap.BitmapUtils;
import app.ui.dialog.SnackbarHelper;
import app.config2.FileManager;
import app.config2.StdCfgManager;
import app.config2.ProfileSettingKey;
import app.units.Distance;
import app.units.TimeInstant;
import app.units.Weight;
import app.bitmap.BitmapHelper;
import app.json.FileUtils;
import app.log.Log2;
import app.util2.TypeConverter;

import com.ralrevio.crux.data_types.CruxAppProfileType;
import com.ralrevio.support.managers.StdFragment;
import com.ralrevio.support.managers.PermissionRequest;
import com.ralrevio.support.share.LogoutTask;
import com.ralrevio.support.ui.cloud.UICloudActivity;
import com.ralrevio.support.ui.common.DropdownOption;
import com.ralrevio.support.ui.common.UIItemView;
import com.ralrevio.support.ui.common.UIItemAction;
import com.ralrevio.support.ui.common.UIItemEditLine2;
import com.ralrevio.support.ui.common.UIItemVerticalDropdown;
import com.ralrevio.support.ui.share.UIShareSiteActivity;
import com.ralrevio.support.view.Dialogs;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.File;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * Nearly all profile data lives in StdCfgManager. An instance keeps only the widget bindings, the
 * pending edits, the custom-units flag, the tap counter, the menu flag and the file awaiting a
 * camera result. Subclasses supply the log tag and the tap-limit hook.
 */
public abstract class AbstractProfileFragment extends StdFragment {

    /**
     * onPrivacyClick opens this address with ACTION_VIEW when the user taps the link span in the
     * privacy info text.
     */
    public static final String PRIVACY_POLICY_URL = "http://www.vendor.example/privacy-policy-cookie-restriction-mode";

    /**
     * Request code sent with the gallery picker. onActivityResult matches on it to send the result
     * to onAvatarSelectedFromGallery.
     */
    private static final int SELECT_PICTURE_FROM_GALLERY = 3001;

    /**
     * Request code for the image-capture intent. It must differ from the gallery code so that
     * onActivityResult can tell the two results apart.
     */
    private static final int SELECT_PICTURE_FROM_CAMERA = 3002;

    private int avatarClickCount = 0;     // Avatar taps; more than 5 triggers onAvatarTapLimitReached()

    @NonNull
    private Views views = new Views();

    /**
     * Latest first-name text typed while the fragment was visible; null means there is no unsaved
     * edit. checkCommitPendingFirstName sets it back to null after it runs.
     */
    @Nullable
    private String pendingFirstName;

    /**
     * Same buffering rule as pendingFirstName, applied to the last-name field.
     */
    @Nullable
    private String pendingLastName;

    /**
     * Raw weight text as typed. When committed it is parsed as a whole number in the weight unit
     * that is currently selected.
     */
    @Nullable
    private String pendingWeight;

    /**
     * Set just before the capture intent is launched. onAvatarTakenOnCamera ignores the returned
     * intent and reads the photo location from here.
     */
    private File pendingAvatarFile;       // Where to save the Avatar

    /**
     * Only the units dropdown sets this: true after Custom is chosen, false after Metric or
     * Imperial. While it is true, refreshView keeps Custom selected and the four per-unit rows
     * visible, even when all four settings agree.
     */
    private boolean customUnits;          // "Custom" units?

    /**
     * refreshView compares this with whether a CloudUser exists now. It invalidates the options
     * menu only when the two differ, then stores the new value.
     */
    private boolean hadCloudUserInfo = false; // Cloud profile info avail when menu created?

    @NonNull
    private final StdCloudManager.CloudIdChangedReceiver cloudListener = new StdCloudManager.CloudIdChangedReceiver() {
        @Override
        protected void onCloudIdChanged(boolean isLoggedOn) {
            refreshView(false, false);
        }
    };

    // /////////////////////////////////////////////////////////////////////////////////
    // INTERFACE Parent
    // /////////////////////////////////////////////////////////////////////////////////

    /**
     * An interface for the Parent.
     */
    public interface Parent {

        /**
         * May return null. In that case the auto-calculate listeners in refreshView skip the
         * snackbar.
         */
        @Nullable
        public View getSnackbarParentView();

    }

    /**
     * Tag passed to every log call in this class.
     */
    @NonNull
    @Override
    protected abstract String getLogTag();

    /**
     * @return the {@link Parent}
     */
    @NonNull
    private Parent getParentInterface() {
        Activity parent = getActivity();

        // A host activity that implements Parent is used directly.
        if (parent instanceof Parent) return (Parent) parent;

        Log2.error(getLogTag(), "get parent no parent");

        // Fallback for a host that does not implement Parent. Callers never receive null; they
        // just get no snackbar parent view and show nothing.
        return new Parent() {
            @Nullable
            @Override
            public View getSnackbarParentView() {
                return null;
            }
        };
    }

    // /////////////////////////////////////////////////////////////////////////////////
    // Callbacks
    // /////////////////////////////////////////////////////////////////////////////////

    private void onAvatarClick() {
        // The counter persists across taps. On the sixth tap the count is 6, which is greater than
        // 5, so the counter resets to 0 and the hook runs. The hook therefore fires once per six
        // taps.
        avatarClickCount++;
        if (avatarClickCount > 5) {
            avatarClickCount = 0;
            onAvatarTapLimitReached();
        }
    }

    /**
     * Called from onAvatarClick on every sixth avatar tap.
     */
    protected abstract void onAvatarTapLimitReached();

    @SuppressLint("MissingPermission")
    private void onAvatarSelectedFromGallery(@NonNull Intent data) {
        // Each early return in this method logs and leaves the stored avatar unchanged. The cases
        // are a detached fragment, a result with no URI, missing storage permission, and a URI
        // that FileUtils cannot resolve to a path.
        Activity activity = getActivityIfAttached();
        if (activity == null) {
            Log2.error(getLogTag(), "onAvatarSelectedFromGallery no activity");
            return;
        }

        Uri imageUri = data.getData();
        if (imageUri == null) {
            Log2.error(getLogTag(), "onAvatarSelectedFromGallery no url");
            return;
        }

        // The permission is checked here, after the pick, because the stored value is a file path
        // that is read again later when the avatar is decoded.
        boolean hasPermission = CameraGalleryPhotoHelper.picker.hasStoragePermission(activity);

        if (!hasPermission) {
            Log2.error(getLogTag(), "onAvatarSelectedFromGallery no permission");
            return;
        }

        String path = FileUtils.getPath(activity, imageUri);
        if (TextUtils.isEmpty(path)) {
            Log2.errorValue(getLogTag(), "onAvatarSelectedFromGallery no path", imageUri);
            return;
        }

        Log2.infoValue(getLogTag(), "onAvatarSelectedFromGallery", path);

        // refreshAvatar decides whether to decode again by the update time recorded for
        // AVATAR_PATH, not by comparing this path string.
        StdCfgManager.getInstance().setAvatarPath(path);
    }

    public void onAvatarTakePhotoClick() {
        Log2.info(getLogTag(), "onAvatarClick SELECT_PICTURE_FROM_CAMERA");
        // The capture intent is built only after CAMERA permission is granted. If permission is
        // denied, the user sees the camera-not-available message instead.
        requestPermission(new PermissionRequest(Manifest.permission.CAMERA) {

            @Override
            protected void onPermissionGranted() {
                Log2.info(getLogTag(), "onAvatarTakePhotoClicked onPermissionGranted");

                final Activity activity = getActivityIfAttached();
                // The grant callback can arrive after the fragment has left its activity; in that
                // case nothing is launched.
                if (activity == null) return;

                final Intent takePhotoItent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                final PackageManager packageManager = activity.getPackageManager();

                // A null result from resolveActivity means no installed app handles image capture,
                // which leads to the not-available message.
                if (packageManager != null && takePhotoItent.resolveActivity(packageManager) != null) {
                    // Create the File where the photo should go
                    String filename = "avatar-" + TimeInstant.now() + ".jpg";
                    // A null file means the files directory could not provide the location. The
                    // camera is then not launched and pendingAvatarFile keeps its old value.
                    File photoFile = FileManager.getInstance().getFileInFilesDir(filename, false);
                    if (photoFile == null) {
                        Log2.error(getLogTag(), "onAvatarTakePhotoClicked onOptionSelected FS error");
                        return;
                    }

                    // The capture app receives this URI as EXTRA_OUTPUT instead of a raw file. A
                    // null URI stops here, before pendingAvatarFile is set.
                    final Uri takePhotoUri = FileManager.getShareUri(activity, photoFile);
                    if (takePhotoUri == null) {
                        Log2.error(getLogTag(), "onAvatarTakePhotoClicked onOptionSelected getFileProviderContentUriForFile FAILED");
                        return;
                    }

                    // onAvatarTakenOnCamera depends on this assignment, so it must happen before
                    // the activity is started.
                    pendingAvatarFile = photoFile;  // record in instance variable
                    takePhotoItent.putExtra(MediaStore.EXTRA_OUTPUT, takePhotoUri);
                    startActivityForResult(takePhotoItent, SELECT_PICTURE_FROM_CAMERA);
                } else {
                    Log2.error(getLogTag(), "onAvatarTakePhotoClicked onOptionSelected no camera");
                    showMessage(R.string.Camera_feature_not_available);
                }
            }

            @Override
            protected void onPermissionDenied() {
                Log2.error(getLogTag(), "onPermissionDenied");
                showMessage(R.string.Camera_feature_not_available);
            }

        });
    }

    public void onSelectPhotoClick() {
        // Hands the gallery request code to the shared picker. The chosen image returns through
        // onActivityResult.
        CameraGalleryPhotoHelper.picker.launchPicker(this, getString(R.string.Select_Photo), SELECT_PICTURE_FROM_GALLERY);
    }

    private void onAvatarTakenOnCamera() {
        // Runs after a successful capture. It uses the file saved in pendingAvatarFile rather than
        // any data in the result intent.
        final Activity activity = getActivityIfAttached();
        if (activity == null) {
            Log2.error(getLogTag(), "onAvatarTakenOnCamera no activity");
            return;
        }

        if (pendingAvatarFile == null) {
            Log2.error(getLogTag(), "onAvatarTakenOnCamera no pending file");
            return;
        }

        final Uri file = Uri.fromFile(pendingAvatarFile);

        // Sends a media-scanner broadcast for the new photo, then stores the photo's path as the
        // avatar path.
        Intent iScan = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        iScan.setData(file);
        activity.sendBroadcast(iScan);

        String path = file.getPath();

        Log2.infoValue(getLogTag(), "onAvatarTakenOnCamera", path);

        StdCfgManager.getInstance().setAvatarPath(path);
    }

    @SuppressLint("ObsoleteSdkInt")
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results are discarded when the fragment is detached or the result code is anything other
        // than RESULT_OK, for example when the user cancels the picker or the camera.
        super.onActivityResult(requestCode, resultCode, data);

        Activity activity = getActivityIfAttached();
        if (activity == null) {
            Log2.error(getLogTag(), "onActivityResult no activity");
            return;
        }

        if (resultCode != Activity.RESULT_OK) {
            Log2.errorValue(getLogTag(), "onActivityResult bad resultCode", resultCode);
            return;
        }

        // Request codes other than the two avatar codes fall through without any action.
        switch (requestCode) {
            case SELECT_PICTURE_FROM_GALLERY:
                // A gallery result needs its intent because the picked URI comes from it. Results
                // before KitKat are logged and dropped.
                if (data == null) {
                    Log2.error(getLogTag(), "onActivityResult no data");
                } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    onAvatarSelectedFromGallery(data);
                } else {
                    Log2.error(getLogTag(), "onActivityResult unexpected, pre KITKAT");
                }
                break;
            case SELECT_PICTURE_FROM_CAMERA:
                // A camera result needs no intent data, because the output file was fixed before
                // launch.
                onAvatarTakenOnCamera();
                break;
        }
    }

    private void onDateOfBirthClick() {
        // date of birth row
        final StdCfgManager myInfo = StdCfgManager.getInstance();
        // The picker opens at the stored date of birth. The callback writes the chosen date
        // straight to StdCfgManager.
        Dialogs.showDatePickerDeprecated(getNonNullActivity(), 0, false, R.string.Date_of_Birth, null, myInfo.getDob(), new Dialogs.DateCallback() {
            @Override
            public void onDateSelected(@NonNull TimeInstant date) {
                myInfo.setDob(date);
            }
        });
        // This runs as soon as the dialog is shown. It saves pending text edits and redraws from
        // the stored values.
        refreshView(true, true);
    }

    private void onSexSelected(int sexTag) {
        // Ignores selections that arrive after the fragment has left its activity.
        if (isDetached() || getActivityIfAttached() == null) return;

        final StdCfgManager myInfo = StdCfgManager.getInstance();

        // Selecting the gender that is already stored writes nothing and skips the refresh.
        if (sexTag == myInfo.getGender()) return;

        myInfo.setGender(sexTag);

        refreshView(true, true);
    }

    private void onHeightClick() {
        final StdCfgManager myInfo = StdCfgManager.getInstance();

        // Height is picked in whole centimetres when speed/distance is metric and in whole inches
        // otherwise, and is stored as a Distance. For example, a stored 1.75 m starts the metric
        // picker at 175 (range 60 to 242) or the imperial picker at 69 (range 24 to 95), because
        // 68.9 inches rounds to 69.
        if (myInfo.isMetricSpeedDistance()) {
            // The cast truncates, unlike the rounded inch value below, so any fractional
            // centimetre is dropped.
            int curHeightDoubleM = (int) myInfo.getHeight().toCentimeters();
            Dialogs.showNumberPicker(getNonNullActivity(), 0, R.string.Height, null, curHeightDoubleM, 60, 242, new Dialogs.NumberPickerCallback() {
                @NonNull
                @Override
                protected String formatValue(int height) {
                    // The picker works in centimetres but the formatter takes metres, so each
                    // value is converted here for the label only.
                    double heightDoubleM = Distance.centimetersToMeters(height);
                    return StdFormatter.getInstance().formatDistanceWithUnits(heightDoubleM, 33, "[v] [u]");
                }

                @Override
                protected void onSelect(int heightDoubleM) {
                    // The callback parameter holds centimetres despite its name.
                    myInfo.setHeight(Distance.fromCentimeters(heightDoubleM));
                }
            });
        } else {
            int curHeightInches = (int) Math.round(myInfo.getHeight().toInches());
            Dialogs.showNumberPicker(getNonNullActivity(), 0, R.string.Height, null, curHeightInches, 24, 95, new Dialogs.NumberPickerCallback() {
                @NonNull
                @Override
                protected String formatValue(int height) {
                    // Each picker value in inches is converted to metres only to build the
                    // feet-and-inches label.
                    double heightM = Distance.fromInches(height).meters();
                    return StdFormatter.getInstance().formatFeetInches(heightM);
                }

                @Override
                protected void onSelect(int heightInches) {
                    myInfo.setHeight(Distance.fromInches(heightInches));
                }
            });
        }

        // Like the date picker, this runs right after the dialog is shown and saves pending text
        // edits before redrawing.
        refreshView(true, true);
    }

    private void onLoginClick() {
        Log2.info(getLogTag(), "onLoginClick");
        UICloudActivity.start(getNonNullActivity(), true, null, 0);
    }

    private void onLogoutClick() {
        Log2.info(getLogTag(), "onLogoutClick");
        // Only the positive button of the confirmation dialog runs LogoutTask; cancelling does
        // nothing.
        Dialogs.showConfirmDialog(getNonNullActivity(), 0, R.string.Log_Out, R.string.Log_out_of_Wahoo_Fitness_Cloud_q, R.string.Log_Out, R.string.Cancel,
                new Dialogs.ButtonCallback() {
                    @Override
                    protected void onPositive() {
                        Activity activity = getNonNullActivity();
                        new LogoutTask(activity).execute();
                    }
                });
    }

    private void onPrivacyClick() {
        Log2.info(getLogTag(), "onPrivacyClick");

        // Records an analytics event, then opens PRIVACY_POLICY_URL in whatever app handles
        // ACTION_VIEW.
        StdAnalyticsManager.profileTask("Privacy Policy");
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(PRIVACY_POLICY_URL));
        startActivity(intent);
    }

    /**
     * launch UICloudActivity to create a Cloud account
     */
    private void onSignUpClick() {
        // Reached from the signup button, which refreshView shows only when no CloudUser exists.
        UICloudActivity.start(getNonNullActivity(), null, true, 0);
    }

    private void refreshAvatar(final boolean async) {
        final StdCfgManager myInfo = StdCfgManager.getInstance();

        // The image view's tag caches the update time of the decoded avatar. It is null before the
        // first decode, which forces a decode.
        final Long avatarTag = (Long) views.avatar.getTag();
        final long avatarPathTime = myInfo.getUserUpdateTime(ProfileSettingKey.AVATAR_PATH);

        // Repeated refreshes with an unchanged avatar path update time skip the file read and
        // decode entirely.
        if (avatarTag != null && avatarTag.longValue() == avatarPathTime) return;

        // Update tag
        views.avatar.setTag(avatarPathTime);

        // The file is decoded within a 300 by 300 bound. A null bitmap shows the default profile
        // picture.
        BitmapHelper.decodeFileAsync(myInfo.getAvatarPath(), 300, 300, new BitmapHelper.BitmapCallback() {
            @Override
            public void onBitmapReady(@Nullable final Bitmap avatarBmp) {
                // The path is read again when the bitmap arrives, and that value is passed to
                // cropToAvatar.
                final String avatarPath = StdCfgManager.getInstance().getAvatarPath();
                // When async is true, the view update is posted to the view's queue, which runs it
                // on the UI thread. When async is false, the view is set directly inside the
                // callback.
                if (async) {
                    views.avatar.post(new Runnable() {
                        @Override
                        public void run() {
                            if (avatarBmp != null) {
                                final Bitmap croppedBmp = BitmapUtils.cropToAvatar(avatarBmp, avatarPath);
                                views.avatar.setImageBitmap(croppedBmp);
                            } else {
                                views.avatar.setImageResource(R.drawable.ic_default_profile_picture_dark);
                            }
                        }
                    });
                } else {
                    if (avatarBmp != null) {
                        final Bitmap croppedBmp = BitmapUtils.cropToAvatar(avatarBmp, avatarPath);
                        views.avatar.setImageBitmap(croppedBmp);
                    } else {
                        views.avatar.setImageResource(R.drawable.ic_default_profile_picture_dark);
                    }
                }
            }
        });
    }

    private void checkCommitPendingFirstName() {
        // With nothing typed since the last save, this only logs.
        if (pendingFirstName == null) {
            Log2.info(getLogTag(), "checkCommitPendingFirstName pending string is null");
            return;
        }

        final StdCfgManager myInfo = StdCfgManager.getInstance();

        // Comparing first avoids calling the setter when the user retyped the stored name. The
        // buffer is cleared either way.
        if (!myInfo.getFirstName().equals(pendingFirstName)) {
            myInfo.setFirstName(pendingFirstName);
        }

        pendingFirstName = null;
    }

    private void checkCommitPendingLastName() {
        // Uses the same rule as the first name: write only on change, then set the buffer back to
        // null.
        if (pendingLastName == null) {
            Log2.info(getLogTag(), "checkCommitPendingLastName pending string is null");
            return;
        }

        final StdCfgManager myInfo = StdCfgManager.getInstance();

        if (!myInfo.getLastName().equals(pendingLastName)) {
            myInfo.setLastName(pendingLastName);
        }

        pendingLastName = null;
    }

    private void checkCommitPendingWeight() {
        // With metric weight, "70" is stored as 70 kg; otherwise it is stored as 70 lb. When
        // parseInteger gives null, the method returns before pendingWeight is cleared.
        final Integer intVal = TypeConverter.parseInteger(pendingWeight);
        if (intVal == null) {
            Log2.info(getLogTag(), "checkCommitPendingWeight pending string value is null");
            return;
        }

        final StdCfgManager myInfo = StdCfgManager.getInstance();

        final Weight weight;
        if (myInfo.isMetricWeight()) {// Metric
            weight = Weight.ofKilograms(intVal.intValue());
        } else {// Imperial
            weight = Weight.ofPounds(intVal.intValue());
        }

        // Weight equality decides whether to write, so re-entering the stored value leaves the
        // setting untouched.
        if (!myInfo.getWeight().equals(weight)) {
            myInfo.setWeight(weight);
        }

        pendingWeight = null;
    }

    // PRIVATE

    private static class Views {
        @NonNull
        private TextView description; // Description

        @NonNull
        private AppCompatImageView more; // More

        @NonNull
        private AppCompatButton logIn; // Login

        @NonNull
        private AppCompatButton signUp; // Signup

        @NonNull
        private CircleImageView avatar; // Avatar photo

        @NonNull
        private AppCompatImageView camera; // Camera

        @NonNull
        private AppCompatImageView images; // Select

        @NonNull
        private UIItemEditLine2 firstName; // First name

        @NonNull
        private UIItemEditLine2 lastName; // Last name

        @NonNull
        private UIItemVerticalDropdown sex; // Sex

        @NonNull
        private UIItemVerticalDropdown units; // Units

        @NonNull
        private UIItemVerticalDropdown distanceUnits; // Distance

        @NonNull
        private UIItemVerticalDropdown elevationUnits; // Elevation

        @NonNull
        private UIItemVerticalDropdown temperatureUnits; // Temperature

        @NonNull
        private UIItemVerticalDropdown weightUnits; // Weight

        @NonNull
        private UIItemEditLine2 height; // Height

        @NonNull
        private UIItemEditLine2 weight; // Weight

        @NonNull
        private UIItemEditLine2 dateOfBirth; // Date of birth

        @NonNull
        private TextView infoText; // Privacy mode infotext

        @NonNull
        private UIItemAction connectedApps; // Connected Apps

        /**
         * On every refreshView call, updateZones runs and a fresh auto-calculate listener is set.
         */
        @NonNull
        private UIProfileTabLayout_PowerZones powerZones;

        /**
         * On every refreshView call, refreshViews runs and a listener that shows the heart-rate
         * snackbar is set.
         */
        @NonNull
        private UIProfileTabLayout_HeartRateZones heartRateZones;
    }

    /**
     * Refresh all profile views from the user profile.
     */
    protected void refreshView(boolean async, boolean commitPending) {

        // When commitPending is true, typed names and weight are saved before the fields below are
        // reset from StdCfgManager.
        if (commitPending) {
            checkCommitPendingFirstName(); // first name
            checkCommitPendingLastName(); // last name
            checkCommitPendingWeight(); // weight
        }

        final StdCfgManager myInfo = StdCfgManager.getInstance();
        final StdFormatter h = StdFormatter.getInstance();
        final CloudUser cloudUserInfo = CloudUser.current();

        // Login state is taken from whether CloudUser.current() returns a user.
        boolean hasCloudUserInfo = cloudUserInfo != null;

        // Force menu to update if necessary
        if (!hasCloudUserInfo == hadCloudUserInfo) {
            // This runs only when login presence differs from the last check, for example logged
            // out before and a CloudUser now. The menu is rebuilt once and the flag is updated.
            getNonNullActivity().invalidateOptionsMenu();
            hadCloudUserInfo = hasCloudUserInfo;
        }

        // The avatar is decoded again only if its path update time changed since the last decode.
        refreshAvatar(async);

        views.firstName.setLine2Text(myInfo.getFirstName(), false);  // First name
        views.lastName.setLine2Text(myInfo.getLastName(), false);  // Last name

        // Description, license type, expiry
        if (cloudUserInfo != null) {
            String description = myInfo.getEmail();

            // Only profiles for which CruxAppProfileType.isAlphaPlus holds add the license key and
            // expiry. The line then reads: email, " - ", key, " - ", formatted expiry date.
            int licenseType = StdCfgManager.getInstance().getAppProfile(null);
            if (CruxAppProfileType.isAlphaPlus(licenseType)) {
                final String expiresOnStr = CloudJsonObject.formatDate(cloudUserInfo.getExpiresOn());
                final String licenseTypeStr = CruxAppProfileType.getKey(licenseType);
                description = description + " - " + licenseTypeStr + " - " + expiresOnStr;
            }

            views.description.setText(description);

            // When logged in, the more button (which opens the logout prompt) replaces the login
            // and signup buttons, and the camera and gallery icons accept taps.
            views.more.setVisibility(View.VISIBLE);    // More
            views.logIn.setVisibility(View.GONE);       // Login
            views.signUp.setVisibility(View.GONE);       // Signup

            views.camera.setClickable(true);         // Camera
            views.images.setClickable(true);         // Select
        } else {
            // When logged out, the login and signup buttons appear and the photo icons stop
            // accepting taps.
            views.description.setText(R.string.profile_Log_in_or_sign_up_for_best_experience); // Description

            views.more.setVisibility(View.GONE);       // More
            views.logIn.setVisibility(View.VISIBLE);    // Login
            views.signUp.setVisibility(View.VISIBLE);    // Signup

            views.camera.setClickable(false);        // Camera
            views.images.setClickable(false);        // Select
        }

        // Sex
        final int sexTag = myInfo.getGender();
        // Each tag matches an option tag set up in onCreateView: 0 male, 1 female, 2 other, 3
        // prefer not to say.
        views.sex.setDropdownSelectedTag(sexTag);

        // Units
        final boolean hasHeight = myInfo.isMetricSpeedDistance();
        final boolean hasDistance = myInfo.isMetricElevation();
        final boolean hasTemperature = myInfo.isMetricTemperature();
        final boolean hasWeight = myInfo.isMetricWeight();
        final boolean unitsMetric = hasHeight && hasDistance && hasTemperature && hasWeight;
        final boolean unitsImperial = !hasHeight && !hasDistance && !hasTemperature && !hasWeight;

        final int unitOptionTag;
        // For example, all four metric with customUnits false gives tag 0. Imperial temperature
        // with the other three metric gives tag 2, and so does customUnits being true.
        if (!customUnits && (unitsMetric || unitsImperial)) {
            if (unitsMetric) {
                unitOptionTag = 0; // Metric
            } else {
                unitOptionTag = 1; // Imperial
            }
        } else {
            unitOptionTag = 2; // Custom
        }

        Log2.debugState(getLogTag(), "refreshView", customUnits, unitsMetric, unitsImperial, unitOptionTag);
        views.units.setDropdownSelectedTag(unitOptionTag);

        // Metric Distance?
        views.distanceUnits.setDropdownSelectedTag(hasHeight ? (0) : (1)); // metric->Kilometers, imperial->Miles
        // Metric Elevation?
        views.elevationUnits.setDropdownSelectedTag(hasDistance ? (0) : (1)); // metric->Meters, imperial->Feet
        // Metric Temperature?
        views.temperatureUnits.setDropdownSelectedTag(hasTemperature ? (0) : (1)); // metric->Degrees Celcius, imperial->Degrees Fahrenheit
        // Metric Weight?
        views.weightUnits.setDropdownSelectedTag(hasWeight ? (0) : (1)); // metric->Kilograms, imperial->Pounds

        // This condition is the negation of the Metric/Imperial branch above, so the per-unit rows
        // appear exactly when tag 2 (Custom) was selected.
        if (customUnits || !(unitsMetric || unitsImperial)) {
            views.distanceUnits.setVisibility(View.VISIBLE);
            views.elevationUnits.setVisibility(View.VISIBLE);
            views.temperatureUnits.setVisibility(View.VISIBLE);
            views.weightUnits.setVisibility(View.VISIBLE);
        } else {
            views.distanceUnits.setVisibility(View.GONE);
            views.elevationUnits.setVisibility(View.GONE);
            views.temperatureUnits.setVisibility(View.GONE);
            views.weightUnits.setVisibility(View.GONE);
        }

        // Height is stored in metres. It is shown as a metric distance or as feet and inches,
        // following the speed/distance setting.
        final double heightDoubleM = myInfo.getHeight().meters();
        if (hasHeight) {
            views.height.setLine2Text(h.formatDistanceWithUnits(heightDoubleM, 33, "[v] [u]"), false); // Height
        } else {
            views.height.setLine2Text(h.formatFeetInches(heightDoubleM), false); // Height
        }

        // Weight is always read in kilograms. Only the title and the format code change with the
        // weight unit.
        final double weightDoubleKg = myInfo.getWeightKg();
        if (hasWeight) {
            views.weight.setTitleText(getResString(R.string.Weight_kg), false);
            views.weight.setLine2Text(h.formatWeightWithUnits(weightDoubleKg, 34, "[v]"), false); // Weight
        } else {
            views.weight.setTitleText(getResString(R.string.Weight_lbs), false);
            views.weight.setLine2Text(h.formatWeightWithUnits(weightDoubleKg, 35, "[v]"), false); // Weight
        }

        // Shows the stored date of birth in the short date style.
        views.dateOfBirth.setLine2Text(myInfo.getDob().formatDateTime(DateFormat.SHORT, null), false);   // Date of birth

        // Fill power zone data
        views.powerZones.updateZones(async);
        // The listener is replaced on each refresh. It shows the power snackbar only if the host
        // supplies a parent view.
        views.powerZones.setAutoCalculateListener(new UIProfileTabLayout_PowerZones.AutoCalculateListener() {
            @Override
            public void onAutoCalculate() {
                final View snackbarParentView = getParentInterface().getSnackbarParentView();
                if (snackbarParentView != null) {
                    SnackbarHelper.show(getNonNullActivity(), snackbarParentView, getResString(R.string.snackbar_auto_calc_power),
                            null, null);
                }
            }
        });

        // Fill heart rate zone data
        views.heartRateZones.refreshViews(async);
        // Same pattern as the power zones: the listener is replaced on each refresh and shows the
        // heart-rate snackbar only when a parent view exists.
        views.heartRateZones.setAutoCalculateListener(new UIProfileTabLayout_HeartRateZones.AutoCalculateListener() {
            @Override
            public void onAutoCalculate() {
                final View snackbarParentView = getParentInterface().getSnackbarParentView();
                if (snackbarParentView != null) {
                    SnackbarHelper.show(getNonNullActivity(), snackbarParentView, getResString(R.string.snackbar_auto_calc_hr),
                            null, null);
                }
            }
        });
    }

    private void setMetricUnits(boolean metric, boolean sendflush) {
        // Does nothing once the fragment has left its activity.
        if (isDetached() || getActivityIfAttached() == null) return;

        Log2.debugFlags(getLogTag(), "setMetricUnits", metric, sendflush);

        // For each metric setting, if the requested setting doesn't equal the current setting then make an
        // edit. At the end, refresh accordingly.

        int editCount = 0;

        final StdCfgManager myInfo = StdCfgManager.getInstance();

        // getUserValue returns an object; the cast unboxes it so it can be compared with the
        // requested value.
        if (metric != (boolean) myInfo.getUserValue(ProfileSettingKey.METRIC_ELEVATION)) {
            editCount++;
            myInfo.setMetricElevation(metric);
        }

        if (metric != (boolean) myInfo.getUserValue(ProfileSettingKey.METRIC_SPEED_DISTANCE)) {
            editCount++;
            myInfo.setMetricSpeedDistance(metric);
        }

        if (metric != (boolean) myInfo.getUserValue(ProfileSettingKey.METRIC_TEMPERATURE)) {
            editCount++;
            myInfo.setMetricTemperature(metric);
        }

        if (metric != (boolean) myInfo.getUserValue(ProfileSettingKey.METRIC_WEIGHT)) {
            editCount++;
            myInfo.setMetricWeight(metric);
        }

        if (editCount != 0 && sendflush) {
            refreshView(false, true);
        }
    }

    @Override
    public void onResume() {
        // Redraws from stored values without saving pending edits, then starts listening for cloud
        // id changes until onPause.
        super.onResume();
        refreshView(false, false);
        cloudListener.attach(getNonNullActivity());
    }

    @Override
    public void onPause() {
        super.onPause();
        // Detaches the listener attached in onResume, so login changes no longer redraw a paused
        // screen.
        cloudListener.detach();
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Refreshes only while attached to an activity and only when becoming visible, so values
        // changed elsewhere appear without saving pending edits.
        if ((getActivity() != null) && isVisibleToUser) {
            refreshView(false, false);
        }
    }

    // /////////////////////////////////////////////////////////////////////////////////
    // INIT
    // /////////////////////////////////////////////////////////////////////////////////

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment

        final View v = inflater.inflate(R.layout.ui_profile_fragment, container, false);

        // Each widget is stored in views here and its listener is attached. refreshView reuses
        // these bindings afterwards.
        views.description = findView(v, R.id.uipfu_description);

        views.more = findView(v, R.id.uipfu_more);
        // The more button opens the logout confirmation rather than a menu.
        views.more.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onLogoutClick();
            }
        });
        views.logIn = findView(v, R.id.uipfu_log_in);
        views.logIn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onLoginClick();
            }
        });
        views.signUp = findView(v, R.id.uipfu_sign_up);
        views.signUp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onSignUpClick();
            }
        });

        views.avatar = findView(v, R.id.uipfu_avatar);
        views.avatar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onAvatarClick();
            }
        });

        views.camera = findView(v, R.id.uipfu_camera);
        views.camera.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onAvatarTakePhotoClick();
            }
        });

        views.images = findView(v, R.id.uipfu_images);
        views.images.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onSelectPhotoClick();
            }
        });

        views.firstName = findView(v, R.id.uipfay_first_name);
        // Typed text is stored as pending only while getUserVisibleHint is true. Losing focus
        // saves it.
        views.firstName.setOnUIItemEditTextChangedListener(new UIItemView.UIItemEditTextListener() {
            @Override
            public void onEditFocusChanged(@NonNull UIItemView uiItem, boolean hasFocus) {
                Log2.debug(getLogTag(), "onFocusChange FirstName hasFocus=" + hasFocus);
                if (!hasFocus) {
                    checkCommitPendingFirstName();
                }
            }

            @Override
            public void onEditTextChanged(@NonNull UIItemView uiItem, @NonNull String newText) {
                if (getUserVisibleHint()) {
                    pendingFirstName = newText;
                }
            }
        });
        views.lastName = findView(v, R.id.uipfay_last_name);
        // Same focus-loss save and visibility-gated buffering as the first-name field.
        views.lastName.setOnUIItemEditTextChangedListener(new UIItemView.UIItemEditTextListener() {
            @Override
            public void onEditFocusChanged(@NonNull UIItemView uiItem, boolean hasFocus) {
                Log2.debug(getLogTag(), "onFocusChange LastName hasFocus=" + hasFocus);
                if (!hasFocus) {
                    checkCommitPendingLastName();
                }
            }

            @Override
            public void onEditTextChanged(@NonNull UIItemView uiItem, @NonNull String newText) {
                if (getUserVisibleHint()) {
                    pendingLastName = newText;
                }
            }
        });
        // The option tags 0 to 3 are the values stored as gender, and refreshView selects by the
        // same tags.
        List<DropdownOption> options = new ArrayList<>();
        options.add(new DropdownOption(0, getResString(R.string.Male)));
        options.add(new DropdownOption(1, getResString(R.string.Female)));
        options.add(new DropdownOption(2, getResString(R.string.workout_type_other)));
        options.add(new DropdownOption(3, getResString(R.string.Prefer_Not_to_Say)));
        views.sex = findView(v, R.id.uipfay_sex);
        views.sex.setDropdownOptions(options);

        final StdCfgManager myInfo = StdCfgManager.getInstance();
        final int sexTag = myInfo.getGender();
        views.sex.setDropdownSelectedTag(sexTag);
        views.sex.setOnDropdownOptionSelectedListener(new UIItemView.OnDropdownOptionSelectedListener() {
            @Override
            public void onOptionSelected(@NonNull DropdownOption option) {
                // The option value is cast to int. onSexSelected then skips writing when it equals
                // the stored gender.
                final int sexTag = (int) option.getValue();
                onSexSelected(sexTag);
            }
        });

        // Tag 0 is Metric, 1 Imperial and 2 Custom, matching the tags refreshView computes.
        options = new ArrayList<>();
        options.add(new DropdownOption(0, getResString(R.string.Metric)));
        options.add(new DropdownOption(1, getResString(R.string.ba_settings_imperial)));
        options.add(new DropdownOption(2, getResString(R.string.Custom)));

        views.units = findView(v, R.id.uipfay_units);

        views.units.setDropdownOptions(options);

        options = new ArrayList<>();
        options.add(new DropdownOption(0, getResString(R.string.Kilometers)));
        options.add(new DropdownOption(1, getResString(R.string.Miles)));
        views.distanceUnits = findView(v, R.id.uipfay_cust_distance);
        views.distanceUnits.setDropdownOptions(options);
        final boolean customDistance = !myInfo.isMetricSpeedDistance();
        // In all four per-unit dropdowns, tag 0 is metric and tag 1 is imperial, the same mapping
        // refreshView uses.
        views.distanceUnits.setDropdownSelectedTag(customDistance ? (1) : (0));
        views.distanceUnits.setOnDropdownOptionSelectedListener(new UIItemView.OnDropdownOptionSelectedListener() {
            @Override
            public void onOptionSelected(@NonNull DropdownOption option) {
                // The choice is written straight to StdCfgManager without calling refreshView. The
                // elevation, temperature and weight dropdowns below do the same.
                final boolean metric = (int) option.getValue() == 0;
                StdCfgManager.getInstance().setMetricSpeedDistance(metric);
            }
        });

        options.clear();
        options.add(new DropdownOption(0, getResString(R.string.Meters)));
        options.add(new DropdownOption(1, getResString(R.string.profile_Feet)));
        views.elevationUnits = findView(v, R.id.uipfay_cust_elevation);
        views.elevationUnits.setDropdownOptions(options);
        final boolean customElevation = !myInfo.isMetricElevation();
        views.elevationUnits.setDropdownSelectedTag(customElevation ? (1) : (0));
        views.elevationUnits.setOnDropdownOptionSelectedListener(new UIItemView.OnDropdownOptionSelectedListener() {
            @Override
            public void onOptionSelected(@NonNull DropdownOption option) {
                final boolean metric = (int) option.getValue() == 0;
                StdCfgManager.getInstance().setMetricElevation(metric);
            }
        });

        options.clear();
        options.add(new DropdownOption(0, getResString(R.string.profile_Celsius)));
        options.add(new DropdownOption(1, getResString(R.string.profile_Fahrenheit)));
        views.temperatureUnits = findView(v, R.id.uipfay_cust_temperature);
        views.temperatureUnits.setDropdownOptions(options);
        final boolean customTemp = !myInfo.isMetricTemperature();
        views.temperatureUnits.setDropdownSelectedTag(customTemp ? (1) : (0));
        views.temperatureUnits.setOnDropdownOptionSelectedListener(new UIItemView.OnDropdownOptionSelectedListener() {
            @Override
            public void onOptionSelected(@NonNull DropdownOption option) {
                final boolean metric = (int) option.getValue() == 0;
                StdCfgManager.getInstance().setMetricTemperature(metric);
            }
        });

        options.clear();
        options.add(new DropdownOption(0, getResString(R.string.Kilograms)));
        options.add(new DropdownOption(1, getResString(R.string.Pounds)));
        views.weightUnits = findView(v, R.id.uipfay_cust_weight);
        views.weightUnits.setDropdownOptions(options);
        final boolean customWeight = !myInfo.isMetricWeight();
        views.weightUnits.setDropdownSelectedTag(customWeight ? (1) : (0));
        views.weightUnits.setOnDropdownOptionSelectedListener(new UIItemView.OnDropdownOptionSelectedListener() {
            @Override
            public void onOptionSelected(@NonNull DropdownOption option) {
                final boolean metric = (int) option.getValue() == 0;
                StdCfgManager.getInstance().setMetricWeight(metric);
            }
        });

        // Uses the same unit-option rule as refreshView. It is applied here so the units dropdown
        // starts on the right tag before the first refresh.
        final boolean metricDistance = myInfo.isMetricSpeedDistance();
        final boolean metricElevation = myInfo.isMetricElevation();
        final boolean metricTemperature = myInfo.isMetricTemperature();
        final boolean metricWeight = myInfo.isMetricWeight();
        final boolean unitsMetric = metricDistance && metricElevation && metricTemperature && metricWeight;
        final boolean unitsImperial = !metricDistance && !metricElevation && !metricTemperature && !metricWeight;

        int unitsOption;
        if (!customUnits && (unitsMetric || unitsImperial)) {
            if (unitsMetric) {
                unitsOption = 0; // Metric
            } else {
                unitsOption = 1; // Imperial
            }
        } else {
            unitsOption = 2; // Custom
        }

        Log2.debugState(getLogTag(), "onCreateView units", customUnits, unitsMetric, unitsImperial, unitsOption);

        views.units.setDropdownSelectedTag(unitsOption);
        views.units.setOnDropdownOptionSelectedListener(new UIItemView.OnDropdownOptionSelectedListener() {
            @Override
            public void onOptionSelected(@NonNull DropdownOption option) {
                final int selectedTag = (int) option.getValue();
                Log2.debugInt(getLogTag(), "onOptionSelected", selectedTag);
                // Choosing Custom only sets the flag and redraws so the per-unit rows appear; the
                // stored units stay as they are. Metric or Imperial clears the flag and rewrites
                // all four units through setMetricUnits, which refreshes only if at least one
                // setting changed.
                if (selectedTag == 2) {
                    customUnits = true;
                    refreshView(false, false);

                } else {
                    customUnits = false;
                    setMetricUnits(selectedTag == 0, true);
                }
            }
        });

        views.height = findView(v, R.id.uipfay_height);
        // The field cannot be edited as text; tapping it opens the height picker instead.
        views.height.setEditable(false);
        views.height.setOnClickListener(new UIItemView.OnUIItemClickListener() {
            @Override
            public void onUIItemClick(@NonNull UIItemView item) {
                onHeightClick();
            }
        });

        views.weight = findView(v, R.id.uipfay_weight);
        // Weight text is buffered only while visible and is saved on focus loss, in the unit
        // checkCommitPendingWeight reads at that moment.
        views.weight.setOnUIItemEditTextChangedListener(new UIItemView.UIItemEditTextListener() {
            @Override
            public void onEditFocusChanged(@NonNull UIItemView uiItem, boolean hasFocus) {
                Log2.debug(getLogTag(), "onFocusChange Weight hasFocus=" + hasFocus);
                if (!hasFocus) {
                    checkCommitPendingWeight(); // weight
                }
            }

            @Override
            public void onEditTextChanged(@NonNull UIItemView uiItem, @NonNull String newText) {
                if (getUserVisibleHint()) {
                    pendingWeight = newText;
                }
            }
        });

        views.dateOfBirth = findView(v, R.id.uipfay_date_of_birth);
        // The field cannot be edited as text; tapping it opens the date picker.
        views.dateOfBirth.setEditable(false);
        views.dateOfBirth.setOnClickListener(new UIItemView.OnUIItemClickListener() {
            @Override
            public void onUIItemClick(@NonNull UIItemView item) {
                onDateOfBirthClick();
            }
        });

        // Privacy mode infotext
        views.infoText = findView(v, R.id.uipfay_infotext2);

        final SpannableString s = new SpannableString(getResString(R.string.ui_profile_text));

        ClickableSpan privacyLink = new ClickableSpan() {
            @Override
            public void onClick(@NonNull View view) {
                onPrivacyClick();
            }
        };

        // Link spans the last sentence of the text
        int textLength = s.length();
        // The link covers the text after the second-to-last period and leaves out the final
        // character. For example, "Abc. Read policy." has length 17; lastIndexOf finds index 3, so
        // the link runs from 5 to 16 and covers "Read policy". With no earlier period, lastIndexOf
        // returns -1 and the start is 1.
        int spanStart = s.toString().lastIndexOf(".", textLength - 2) + 2;
        int spanEnd = textLength - 1;

        s.setSpan(privacyLink, spanStart, spanEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        views.infoText.setText(s);
        // LinkMovementMethod is needed for the ClickableSpan to receive taps; without it the text
        // would not respond to taps.
        views.infoText.setMovementMethod(LinkMovementMethod.getInstance());
        views.infoText.setHighlightColor(ContextCompat.getColor(getNonNullActivity(), R.color.wahoo_blue));

        views.connectedApps = findView(v, R.id.uipf_connected_apps);
        views.connectedApps.setOnClickListener(new UIItemView.OnUIItemClickListener() {
            @Override
            public void onUIItemClick(@NonNull UIItemView item) {
                // Opens the linked-accounts screen with its title resource.
                final int titleRid = R.string.LINKED_ACCOUNTS;
                UIShareSiteActivity.start(getNonNullActivity(), 0, titleRid, null);
            }
        });

        // Power Zones
        views.powerZones = findView(v, R.id.uipf_pwr_zones);

        // Heart Rate Zones
        views.heartRateZones = findView(v, R.id.uipf_hr_zones);

        // Every field in views is now assigned, so refreshView can run from onResume onward.
        return v;
    }

}
