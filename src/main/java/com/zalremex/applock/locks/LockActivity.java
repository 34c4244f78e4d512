/*
 * onCreate sets up the prompt for the chosen job and one OK handler that passes the trimmed text
 * to enterNewPin, saveEmail or comparePin. onResume reads LockPreferences again each time to get
 * the stored PIN, theme colour and message. When it guards another app, the screen binds to
 * AppLockService without starting it, so that a correct PIN can call unlockApp. A wrong PIN can
 * vibrate and, with the break-in setting on, take a front-camera photo that is written under
 * BREAK_IN_DIR and recorded in the database. Back during a compare goes to the home screen.
 */
package com.zalremex.applock.locks;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Color;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Vibrator;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Log;
import android.util.Patterns;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zalremex.applock.MainActivity;
import com.zalremex.applock.R;
import com.zalremex.applock.data.BreakInAlertImage;
import com.zalremex.applock.data.DatabaseHelper;
import com.zalremex.applock.utils.PrefUtils;
import com.zalremex.applock.utils.Utility;
import com.j256.ormlite.android.apptools.OpenHelperManager;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The lock screen. Its "ACTION" extra picks the job: create the PIN (Utility.ACTION_CREATE), set
 * the security email ("ACTION_SET_EMAIL"), replace the PIN (Utility.ACTION_UPDATE_PASSWORD), or
 * ask for the PIN before an app opens (ACTION_COMPARE, started by LockService.showCompare).
 */
public class LockActivity extends AppCompatActivity {

    private static final String TAG = LockActivity.class.getSimpleName();
    public static final String ACTION_COMPARE = "ACTION_COMPARE";
    public static final String ACTION_SET_EMAIL = "ACTION_SET_EMAIL";
    /** Extra of ACTION_COMPARE: the package waiting to be unlocked. */
    public static final String EXTRA_PACKAGE_NAME = "packageName";
    /**
     * Relative folder passed to Utility.createAppDir; each photo inside it is named
     * breakin_<millis>.jpg.
     */
    public static final String BREAK_IN_DIR = "/.appLockAndroid/.breakin";

    LinearLayout lockLayout;
    TextView messageText, forgotPasswordText;
    EditText pinEdit;
    Button okBtn;
    PrefUtils prefUtils;
    LockPreferences lockPreferences;
    String action, packageName;
    /** The first entry of a new PIN, waiting for its confirmation. */
    String newPin;
    private DatabaseHelper databaseHelper;
    private AppLockService appLockService;
    /**
     * True only when bindService succeeded, so onDestroy unbinds only a connection that exists.
     */
    private boolean isBound;

    private final ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // A binder of another kind is ignored. appLockService then stays null, and a correct
            // PIN closes the screen without giving a pass.
            if (binder instanceof AppLockService.LocalBinder) {
                appLockService = ((AppLockService.LocalBinder) binder).getInstance();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            appLockService = null;
        }
    };

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_lock);
        lockLayout = (LinearLayout) findViewById(R.id.lockLayout);
        messageText = (TextView) findViewById(R.id.lockMessage);
        pinEdit = (EditText) findViewById(R.id.pinEdit);
        okBtn = (Button) findViewById(R.id.okBtn);
        forgotPasswordText = (TextView) findViewById(R.id.forgotPasswordText);
        prefUtils = new PrefUtils(this);

        action = getIntent().getStringExtra("ACTION");
        if (action == null) {
            // With both extras missing, the screen checks the PIN for this app itself.
            action = ACTION_COMPARE;
        }
        packageName = getIntent().getStringExtra(EXTRA_PACKAGE_NAME);
        if (packageName == null) {
            packageName = getPackageName();
        }

        if (ACTION_SET_EMAIL.equals(action)) {
            messageText.setText(R.string.lock_set_email);
            pinEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        } else if (Utility.ACTION_CREATE.equals(action) || Utility.ACTION_UPDATE_PASSWORD.equals(action)) {
            messageText.setText(R.string.lock_new_pin);
        } else {
            forgotPasswordText.setVisibility(View.VISIBLE);
            forgotPasswordText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(LockActivity.this, ForgotPasswordActivity.class);
                    // NO_USER_ACTION keeps the platform from calling onUserLeaveHint on this
                    // screen when the reset screen opens.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NO_USER_ACTION);
                    startActivity(intent);
                }
            });
            // For this app itself there is no pass to hand out, so no binding is made.
            if (!packageName.equals(getPackageName())) {
                // The lock service is running when it asks for another app's PIN; flags 0 only
                // binds to it and never starts it.
                isBound = bindService(new Intent(this, AppLockService.class), connection, 0);
            }
        }

        okBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // trim drops surrounding spaces from both PIN and email. The field is cleared at
                // once, so each try starts empty, including after an error.
                String text = pinEdit.getText().toString().trim();
                pinEdit.setText("");
                if (ACTION_SET_EMAIL.equals(action)) {
                    saveEmail(text);
                } else if (ACTION_COMPARE.equals(action)) {
                    comparePin(text);
                } else {
                    enterNewPin(text);
                }
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Read again on each return, e.g. after a reset through ForgotPasswordActivity.
        lockPreferences = new LockPreferences(this);
        // The colour is applied only when both a theme and its colour are set; otherwise the
        // layout keeps its own background.
        if (lockPreferences.theme != null && lockPreferences.theme.getBackgroundColor() != null) {
            lockLayout.setBackgroundColor(Color.parseColor(lockPreferences.theme.getBackgroundColor()));
        }
        if (ACTION_COMPARE.equals(action)) {
            // Only the compare job shows the stored message; the other jobs keep the prompt set in
            // onCreate.
            messageText.setText(lockPreferences.message);
        }
    }

    private void enterNewPin(String pin) {
        // Example: 1234 then 1234 saves the PIN. 1234 then 4321 drops the first entry and asks for
        // a new PIN again.
        if (pin.isEmpty()) {
            pinEdit.setError(getString(R.string.lock_pin_empty));
        } else if (newPin == null) {
            newPin = pin;
            messageText.setText(R.string.lock_confirm_pin);
        } else if (!newPin.equals(pin)) {
            newPin = null;
            messageText.setText(R.string.lock_new_pin);
            pinEdit.setError(getString(R.string.lock_pin_mismatch));
        } else {
            // The PIN is written only after two equal entries.
            prefUtils.put(R.string.pref_key_password, pin).apply();
            if (Utility.ACTION_CREATE.equals(action)) {
                // MainActivity sends the user on to the security email.
                startActivity(new Intent(this, MainActivity.class));
            } else {
                Toast.makeText(this, R.string.lock_pin_changed, Toast.LENGTH_SHORT).show();
            }
            finish();
        }
    }

    private void saveEmail(String email) {
        // The address's form is checked before the network, so a malformed address is rejected
        // even offline.
        if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            pinEdit.setError(getString(R.string.lock_invalid_email));
        } else if (!Utility.isNetworkAvailable(this)) {
            Toast.makeText(this, R.string.internet_connection, Toast.LENGTH_SHORT).show();
        } else {
            // Stored before the request is sent, so it is kept whatever the request's result.
            prefUtils.put(R.string.pref_key_security_email, email).apply();
            // Its reply finishes this screen and opens DefaultLockActivity.
            new SaveEmailAddress(this, email).execute();
        }
    }

    private void comparePin(String pin) {
        // With no stored PIN, every entry counts as wrong.
        if (!TextUtils.isEmpty(lockPreferences.password) && lockPreferences.password.equals(pin)) {
            // Without the service the screen still closes; only the pass is skipped.
            if (!packageName.equals(getPackageName()) && appLockService != null) {
                appLockService.unlockApp(packageName);
            }
            finish();
            return;
        }
        pinEdit.setError(getString(R.string.lock_wrong_pin));
        // Boolean.TRUE.equals treats a null setting as off.
        if (Boolean.TRUE.equals(lockPreferences.vibration)) {
            Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
            if (vibrator != null) {
                vibrator.vibrate(300);
            }
        }
        if (prefUtils.getBoolean(R.string.pref_key_break_in_alert, false)) {
            takeBreakInPhoto();
        }
    }

    /** Takes a picture with the front camera, if there is one, for the break-in alerts. */
    private void takeBreakInPhoto() {
        // -1 means no front camera; the loop stops at the first front-facing one.
        int frontId = -1;
        Camera.CameraInfo info = new Camera.CameraInfo();
        for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
            Camera.getCameraInfo(i, info);
            if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                frontId = i;
                break;
            }
        }
        if (frontId == -1) {
            return;
        }
        Camera camera = null;
        try {
            camera = Camera.open(frontId);
            // A picture needs a running preview; an off-screen texture takes it.
            camera.setPreviewTexture(new SurfaceTexture(0));
            camera.startPreview();
            camera.takePicture(null, null, new Camera.PictureCallback() {
                @Override
                public void onPictureTaken(byte[] data, Camera taken) {
                    // On success the camera is released here, once the picture arrives; a failure
                    // before that releases it in the catch below.
                    taken.release();
                    saveBreakInPhoto(data);
                }
            });
        } catch (Exception e) {
            // e.g. no camera permission, or the camera is busy
            Log.e(TAG, "takeBreakInPhoto: " + e.getMessage());
            if (camera != null) {
                camera.release();
            }
        }
    }

    private void saveBreakInPhoto(byte[] jpeg) {
        if (jpeg == null) {
            return;
        }
        long time = System.currentTimeMillis();
        // The same millisecond time names the file and is stored with its database row.
        File file = new File(Utility.createAppDir(BREAK_IN_DIR), "breakin_" + time + ".jpg");
        try {
            FileOutputStream out = new FileOutputStream(file);
            try {
                out.write(jpeg);
            } finally {
                out.close();
            }
            // The row is created only after the file is closed. A failure while writing or
            // inserting deletes the file, so no file is left without a row.
            getHelper().getBreakInAlertImageDao().create(new BreakInAlertImage(file.getPath(), packageName, time));
        } catch (Exception e) {
            Log.e(TAG, "saveBreakInPhoto: " + e.getMessage());
            file.delete();
        }
    }

    @Override
    public void onBackPressed() {
        // For every job except compare, back behaves as usual.
        if (!ACTION_COMPARE.equals(action)) {
            super.onBackPressed();
            return;
        }
        if (packageName.equals(getPackageName())) {
            // MainActivity stays below: it asks for the PIN again when it comes back.
            Utility.IsOpenFirstTime = false;
        }
        // Finishing alone would uncover the guarded app beneath; starting the home screen first
        // puts the launcher there instead.
        Intent home = new Intent(Intent.ACTION_MAIN);
        home.addCategory(Intent.CATEGORY_HOME);
        home.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(home);
        finish();
    }

    private DatabaseHelper getHelper() {
        // Taken lazily, when the first photo is saved, so a screen that saves none never holds the
        // helper; onDestroy releases it only if it was taken.
        if (databaseHelper == null) {
            databaseHelper = OpenHelperManager.getHelper(this, DatabaseHelper.class);
        }
        return databaseHelper;
    }

    @Override
    protected void onDestroy() {
        // isBound matches the bind made in onCreate; unbinding a connection that was never bound
        // throws.
        if (isBound) {
            unbindService(connection);
            isBound = false;
        }
        super.onDestroy();
        if (databaseHelper != null) {
            OpenHelperManager.releaseHelper();
            databaseHelper = null;
        }
    }
}
