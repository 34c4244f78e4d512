/*
 * Drives the app's lock screen end to end under Robolectric, with a local web service standing in
 * for the app's server. setUp points Utility.URL at that service, makes AsyncTask background work
 * run inline and fixes the device id, and tearDown restores the URL. Most tests write preferences
 * first, through setUpDone or prefs.put, then open a screen. They pass each started Intent to the
 * next screen with next() and open(), and type into the lock screen with enter(). Results are
 * checked in preferences, in the pin field's error, in dialogs, in the break-in database and in
 * the started intents.
 */
package com.zalremex.applock.locks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.hardware.Camera;
import android.os.Looper;
import android.os.Vibrator;
import android.provider.Settings;
import android.widget.EditText;
import android.widget.TextView;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.zalremex.applock.MainActivity;
import com.zalremex.applock.R;
import com.zalremex.applock.data.BreakInAlertImage;
import com.zalremex.applock.data.DatabaseHelper;
import com.zalremex.applock.utils.PrefUtils;
import com.zalremex.applock.utils.Utility;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

/** First-run setup, the lock screen, PIN change and reset, the break-in photo and the lock-screen theme. */
@RunWith(RobolectricTestRunner.class)
public class LockActivityTest {

    static final String EMAIL = "me@example.com";
    /**
     * Local server the app talks to in place of its real one; started fresh in each setUp and
     * stopped in tearDown.
     */
    webservice.WebService service;
    Application app;
    PrefUtils prefs;
    /**
     * Captured when the test object is built, before setUp replaces Utility.URL, so tearDown can
     * put the original static value back.
     */
    String defaultUrl = Utility.URL;

    @Before
    public void setUp() throws Exception {
        // forgotPassword reads the reset mail back from this file, so every test gets a new empty
        // outbox.
        System.setProperty("webservice.outbox", File.createTempFile("outbox", ".txt").getPath());
        service = webservice.WebService.start(0);
        // The port comes from the running service because start(0) does not fix one in advance.
        Utility.URL = "http://localhost:" + service.getPort() + "/";
        // Static flags are set here so that each test starts from the same state, whatever earlier
        // tests left in them.
        Utility.IsOpenFirstTime = false;
        Utility.IsOpenAd = false;
        Utility.ISFROMAPP = false;
        // The background half of each AsyncTask runs at once on the calling thread, so one idle()
        // is enough to deliver its posted result.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        app = RuntimeEnvironment.getApplication();
        // Matches the pref_device_id that setUpDone stores.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "device-1");
        prefs = new PrefUtils(app);
    }

    @After
    public void tearDown() {
        service.stop();
        Utility.URL = defaultUrl;
    }

    /** Setup done as the app leaves it: PIN, email, default apps, registered. */
    void setUpDone() {
        // The puts are chained and written by a single apply().
        prefs.put(R.string.pref_key_password, "1234").put(R.string.pref_key_security_email, EMAIL)
                .put(R.string.pref_default_apps, true).put(R.string.pref_is_registered, true)
                .put(R.string.pref_device_id, "device-1").apply();
    }

    /**
     * Runs everything queued on the main looper, such as click handlers and posted AsyncTask
     * results; without it, assertions would see state from before those tasks ran.
     */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Each call removes the intent it returns, so a second call gives the next one started, or
     * null when none is left.
     */
    static Intent next(Activity activity) {
        return shadowOf(activity).getNextStartedActivity();
    }

    /**
     * setup() takes the activity through create, start and resume, so its views and listeners are
     * ready.
     */
    static LockActivity open(Intent intent) {
        return Robolectric.buildActivity(LockActivity.class, intent).setup().get();
    }

    static void enter(Activity lock, String text) {
        ((EditText) lock.findViewById(R.id.pinEdit)).setText(text);
        lock.findViewById(R.id.okBtn).performClick();
        idle();
    }

    /**
     * null means no error is shown on the field.
     */
    static String error(Activity lock) {
        CharSequence error = ((EditText) lock.findViewById(R.id.pinEdit)).getError();
        return error == null ? null : error.toString();
    }

    /**
     * showCompare starts the lock screen from the application context, so its intent is read from
     * the application's shadow and not from an activity's.
     */
    LockActivity compare(String packageName) {
        LockService.showCompare(app, packageName);
        return open(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void createPin() {
        // With no password stored, MainActivity opens the lock screen to create one.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Intent create = next(main);
        assertEquals(Utility.ACTION_CREATE, create.getStringExtra("ACTION"));
        LockActivity lock = open(create);

        enter(lock, "");
        assertEquals(app.getString(R.string.lock_pin_empty), error(lock));
        // Two entries form a pair: a first PIN, then its confirmation; 1234 followed by 4321 is
        // rejected and nothing is stored.
        enter(lock, "1234");
        enter(lock, "4321");
        assertEquals(app.getString(R.string.lock_pin_mismatch), error(lock));
        assertNull(prefs.getString(R.string.pref_key_password));

        enter(lock, "1234");
        enter(lock, "1234");
        assertEquals("1234", prefs.getString(R.string.pref_key_password));
        assertTrue(lock.isFinishing());
        // The lock screen's next intent reopens MainActivity, which now has a PIN but no email, so
        // it asks for the email.
        MainActivity again = Robolectric.buildActivity(MainActivity.class, next(lock)).setup().get();
        assertEquals("ACTION_SET_EMAIL", next(again).getStringExtra("ACTION"));
    }

    @Test
    public void setSecurityEmail() {
        // A PIN but no email puts MainActivity's lock screen in email mode; enter() still types
        // into pinEdit.
        prefs.put(R.string.pref_key_password, "1234").apply();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        LockActivity lock = open(next(main));

        enter(lock, "not an email");
        assertEquals(app.getString(R.string.lock_invalid_email), error(lock));
        assertNull(prefs.getString(R.string.pref_key_security_email));

        enter(lock, EMAIL);
        assertEquals(EMAIL, prefs.getString(R.string.pref_key_security_email));
        // Saving the email also marks the app registered and moves on to DefaultLockActivity.
        assertTrue(prefs.getBoolean(R.string.pref_is_registered, false));
        assertTrue(lock.isFinishing());
        assertEquals(DefaultLockActivity.class.getName(), next(lock).getComponent().getClassName());
    }

    @Test
    public void unlockApp() {
        setUpDone();
        // Turning vibrate on is what makes the wrong PIN below buzz.
        prefs.put(R.string.pref_key_vibrate, true).apply();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        LockActivity lock = open(next(main));
        assertEquals("Enter password to unlock", ((TextView) lock.findViewById(R.id.lockMessage)).getText().toString());
        // No theme preference means no background is set, unlike lockScreenWearsTheTheme.
        assertNull(lock.findViewById(R.id.lockLayout).getBackground());

        // A wrong PIN leaves the screen open with an error.
        enter(lock, "0000");
        assertEquals(app.getString(R.string.lock_wrong_pin), error(lock));
        assertFalse(lock.isFinishing());
        assertTrue(shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).isVibrating());

        enter(lock, "1234");
        assertTrue(lock.isFinishing());
    }

    @Test
    public void backLeavesToHome() {
        setUpDone();
        LockActivity lock = compare(app.getPackageName());
        // Back sends the user to the home screen instead of returning to the locked app.
        lock.onBackPressed();
        Intent home = next(lock);
        assertEquals(Intent.ACTION_MAIN, home.getAction());
        assertTrue(home.hasCategory(Intent.CATEGORY_HOME));
        assertTrue(lock.isFinishing());
    }

    @Test
    public void unlockOtherApp() {
        setUpDone();
        final String[] unlocked = {null};
        // A fake service records which package it was asked to unlock.
        AppLockService lockService = new AppLockService() {
            @Override
            public void unlockApp(String packageName) {
                unlocked[0] = packageName;
            }
        };
        // The fake's binder is registered, so the lock screen's bindService connects to this
        // instance.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, AppLockService.class), lockService.onBind(null));
        LockActivity lock = compare("com.other.app");
        // Delivers the service connection before the PIN is entered.
        idle();

        enter(lock, "1234");
        assertEquals("com.other.app", unlocked[0]);
        assertTrue(lock.isFinishing());
    }

    @Test
    public void changePinFromSettings() {
        setUpDone();
        // The settings button opens the lock screen to change the PIN; two equal entries replace
        // it.
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        settings.findViewById(R.id.changePwd).performClick();
        LockActivity lock = open(next(settings));
        enter(lock, "5678");
        enter(lock, "5678");
        assertEquals("5678", prefs.getString(R.string.pref_key_password));
        assertTrue(lock.isFinishing());
    }

    @Test
    public void forgotPassword() throws Exception {
        setUpDone();
        // The forgot-password and change-email flows below work with this address on the service,
        // so it is saved there first.
        new SaveEmailAddress(app, EMAIL).execute();
        idle();
        LockService.showCompare(app, app.getPackageName());
        ActivityController<LockActivity> lockController =
                Robolectric.buildActivity(LockActivity.class, shadowOf(app).getNextStartedActivity()).setup();
        LockActivity lock = lockController.get();
        lock.findViewById(R.id.forgotPasswordText).performClick();
        ForgotPasswordActivity forgot = Robolectric.buildActivity(ForgotPasswordActivity.class, next(lock)).setup().get();

        forgot.findViewById(R.id.sendBtn).performClick();
        idle();
        assertEquals("A reset code has been sent to " + EMAIL, lastDialogMessage());
        String mail = new String(Files.readAllBytes(Paths.get(System.getProperty("webservice.outbox"))), "UTF-8");
        assertTrue(mail.startsWith("To: " + EMAIL));
        // 6 is the length of "Code: ", so the code is the text after the last such label, trimmed.
        String code = mail.substring(mail.lastIndexOf("Code: ") + 6).trim();

        EditText codeEdit = (EditText) forgot.findViewById(R.id.resetCodeEdit);
        // A wrong code shows a dialog and keeps the screen open.
        codeEdit.setText("WRONG1");
        forgot.findViewById(R.id.resetBtn).performClick();
        idle();
        assertEquals("The reset code is not valid", lastDialogMessage());
        assertFalse(forgot.isFinishing());

        codeEdit.setText(code);
        forgot.findViewById(R.id.resetBtn).performClick();
        idle();
        // A valid code opens the lock screen in update mode to set the new PIN.
        Intent update = next(forgot);
        assertEquals(Utility.ACTION_UPDATE_PASSWORD, update.getStringExtra("ACTION"));
        LockActivity newPin = open(update);
        enter(newPin, "5678");
        enter(newPin, "5678");

        // Sending the old lock screen through pause and resume, as happens when the user returns
        // to it, is needed before it accepts the new PIN 5678.
        lockController.pause().resume();
        enter(lock, "5678");
        assertTrue(lock.isFinishing());
    }

    /**
     * Throws a NullPointerException if no alert dialog has been shown.
     */
    static String lastDialogMessage() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    @Test
    public void changeSecurityEmail() {
        setUpDone();
        new SaveEmailAddress(app, EMAIL).execute();
        idle();
        ChangeSecurityEmailActivity change = Robolectric.buildActivity(ChangeSecurityEmailActivity.class).setup().get();
        ((EditText) change.findViewById(R.id.securityEmailEdit)).setText("new@example.com");
        change.findViewById(R.id.saveBtn).performClick();
        idle();
        assertEquals("new@example.com", prefs.getString(R.string.pref_key_security_email));
        assertTrue(change.isFinishing());
    }

    @Test
    public void breakInPhotoOnWrongPin() throws Exception {
        setUpDone();
        prefs.put(R.string.pref_key_break_in_alert, true).apply();
        // Back camera as id 0 and front camera as id 1, so the assertion on id 1 shows that the
        // front camera was chosen.
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        ShadowCamera.addCameraInfo(0, back);
        ShadowCamera.addCameraInfo(1, front);
        LockActivity lock = compare("com.other.app");

        enter(lock, "0000");
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        // One wrong PIN with break-in alerts on gives exactly one row, which holds the compared
        // package and a photo file that exists.
        List<BreakInAlertImage> photos = OpenHelperManager.getHelper(app, DatabaseHelper.class)
                .getBreakInAlertImageDao().queryForAll();
        assertEquals(1, photos.size());
        assertEquals("com.other.app", photos.get(0).packageName);
        assertTrue(new File(photos.get(0).path).isFile());

        // With the alert turned off, a second wrong PIN adds no row, so the count stays 1.
        prefs.put(R.string.pref_key_break_in_alert, false).apply();
        enter(lock, "0000");
        assertEquals(1, OpenHelperManager.getHelper(app, DatabaseHelper.class).getBreakInAlertImageDao().countOf());
        // ORMLite counts each getHelper use; the two releases balance the two getHelper calls
        // above.
        OpenHelperManager.releaseHelper();
        OpenHelperManager.releaseHelper();
    }

    @Test
    public void lockScreenWearsTheTheme() {
        setUpDone();
        // The theme is stored as JSON, and its backgroundColor becomes the lock layout's
        // ColorDrawable.
        prefs.put(R.string.pref_theme, "{\"name\":\"Ocean\",\"backgroundColor\":\"#0277BD\"}").apply();
        LockActivity lock = compare(app.getPackageName());
        assertEquals(Color.parseColor("#0277BD"),
                ((ColorDrawable) lock.findViewById(R.id.lockLayout).getBackground()).getColor());
    }
}
