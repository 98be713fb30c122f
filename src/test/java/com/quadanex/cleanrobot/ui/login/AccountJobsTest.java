/*
 * Drives the app's account flows end to end under Robolectric, starting each test from the
 * launcher intent and walking screen by screen the way a user would. The small helpers share one
 * pattern: drain the queue of started intents, click a view, then open whatever the click started.
 * Dialogs are found by the text they show rather than by reference. AppDriver prepares accounts,
 * supplies mailed codes and closes every screen after each test, so each test starts with no open
 * screens. The fingerprint test installs an in-memory "AndroidKeyStore" provider for its own
 * duration and removes it afterwards.
 */
package com.quadanex.cleanrobot.ui.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.KeyguardManager;
import android.content.Intent;
import android.hardware.fingerprint.FingerprintManager;
import android.security.keystore.KeyGenParameterSpec;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.quadanex.cleanrobot.AppDriver;
import com.quadanex.cleanrobot.R;
import com.quadanex.cleanrobot.nativecaller.NativeCaller;
import com.quadanex.cleanrobot.ui.device.ActivityDeviceNone;
import com.quadanex.cleanrobot.ui.main.ActivityMain;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowFingerprintManager;
import org.robolectric.shadows.ShadowKeyguardManager;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyStoreSpi;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

/**
 * The account jobs, each from the launcher with the cloud stand-in answering: create an account,
 * log in (password, fingerprint), recover a password, read the agreement, the account's own
 * screens on Profile (see, change password and email, delete, log out), being signed out by the
 * service, and the promo pop-up.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {

    /**
     * Seven characters, so it passes the length check that rejects "12345" in the register, login
     * and change-password tests.
     */
    private static final String PASSWORD = "secret1";

    // ------------------------------------------------------------------ small helpers

    private static String string(int id) {
        // Reads strings through the application, so expected texts follow the same locale and
        // resources the screens use.
        return RuntimeEnvironment.getApplication().getString(id);
    }

    /**
     * Casts to EditText, so an id that names another kind of view throws ClassCastException
     * instead of typing.
     */
    private static void type(Activity screen, int id, String text) {
        ((EditText) screen.findViewById(id)).setText(text);
    }

    private static String text(Activity screen, int id) {
        // Returns the shown text as a plain String, which lets it be compared with resource
        // strings through equals.
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /**
     * Unlike tapTo, this also calls AppDriver.pass(0) after the click and opens nothing, so it
     * suits buttons that only change the current screen or show a dialog.
     */
    private static void tap(Activity screen, int id) {
        screen.findViewById(id).performClick();
        AppDriver.pass(0);
    }

    /**
     * Forgets the screens started so far. Robolectric keeps a finished activity alive, so one the
     * user has left may still react to late replies.
     */
    private static void forgetStarts() {
        // Robolectric's getNextStartedActivity removes the intent it returns, so calling it until
        // it gives null empties the queue; the next intent read is then one started after this
        // point.
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) {
            // drained
        }
    }

    /** Opens the screen that this one starts next. */
    private static Activity next(Activity screen) {
        // Waits up to 3000 ms for a started intent and fails the test with "nothing started" if
        // none arrives.
        Intent next = AppDriver.nextStarted(screen, 3000);
        assertNotNull("nothing started", next);
        return AppDriver.open(next);
    }

    /** Taps the view and opens the screen it starts. */
    private static Activity tapTo(Activity screen, int id) {
        // Draining first matters: without it, an intent left over from an earlier step could be
        // opened in place of the one this click starts.
        forgetStarts();
        screen.findViewById(id).performClick();
        return next(screen);
    }

    /** The showing dialog that holds a text view with this text, or null. */
    private static Dialog dialog(String text) {
        // getShownDialogs also keeps dialogs that were dismissed, so isShowing filters them out;
        // the first showing match wins.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing() && holds(dialog.getWindow().getDecorView(), text)) {
                return dialog;
            }
        }
        return null;
    }

    private static boolean holds(View view, String text) {
        // Only an exact match of the whole text counts, so a label that merely contains the text
        // is not found.
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return true;
        }
        // Walks the whole view tree depth-first. For example, a message TextView nested two
        // layouts below the decor view is still reached.
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                if (holds(group.getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Presses OK on the showing dialog that says this (a screen it starts opens at once: see next). */
    private static void confirm(String text) {
        // Fails at once if no showing dialog holds the text, rather than clicking a button on the
        // wrong dialog.
        Dialog dialog = dialog(text);
        assertNotNull("no dialog: " + text, dialog);
        // The queue is drained before OK is pressed, so a following next() opens only what OK
        // starts.
        forgetStarts();
        dialog.findViewById(R.id.dialog_positive_button).performClick();
    }

    /** Starts the app from the launcher; returns the screen the splash opens. */
    private static Activity start() {
        // Drains first, then opens the package's launch intent, which is the splash screen. next()
        // then opens the first screen the splash starts, which is login or a logged-in screen
        // depending on the stored session.
        forgetStarts();
        return next(AppDriver.open(RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName())));
    }

    /** Fills in the login screen and taps login; returns the screen the login opens. */
    private static Activity logInOn(Activity login, String email, String password, boolean remember) {
        // Fills only the two fields and the two boxes. The button state and any error tip are left
        // to the screen's own checks.
        type(login, R.id.login_account_edit, email);
        type(login, R.id.login_password_edit, password);
        ((CheckBox) login.findViewById(R.id.login_user_agreement_check_box)).setChecked(remember);
        ((CheckBox) login.findViewById(R.id.cb_login_read_agreement)).setChecked(true);
        // The remember flag goes to login_user_agreement_check_box and the agreement tick to
        // cb_login_read_agreement; tests that later return to login rely on the first to keep or
        // clear the email.
        return tapTo(login, R.id.login_login_btn);
    }

    private static Activity logIn(String email, String password) {
        // Each call goes through start(), so it only works while the stored session still leads to
        // the login screen.
        return logInOn(start(), email, password, false);
    }

    /** Logs in on the login screen and waits for the error tip. */
    private static String loginError(Activity login, String email, String password) {
        // Leaves the remember box as it was and ticks only the agreement box, so the click reaches
        // the service instead of the must-accept dialog.
        type(login, R.id.login_account_edit, email);
        type(login, R.id.login_password_edit, password);
        ((CheckBox) login.findViewById(R.id.cb_login_read_agreement)).setChecked(true);
        login.findViewById(R.id.login_login_btn).performClick();
        // The result of waitFor is not checked. If the tip never shows within 3000 ms, the text is
        // read anyway and the following assertEquals reports the difference.
        AppDriver.waitFor(() -> login.findViewById(R.id.login_error_tip).getVisibility() == View.VISIBLE, 3000);
        return text(login, R.id.login_error_tip);
    }

    private static boolean marked(ImageView field, int redIcon) {
        // Compares the drawable's source resource id, so only an image set from that exact
        // resource, such as R.drawable.ic_pass_red, counts as marked.
        return shadowOf(field.getDrawable()).getCreatedFromResId() == redIcon;
    }

    /** Opens a row of the Profile screen on the screen that shows it. */
    private static void openRow(Activity host, int id) {
        // Rows are looked up on the host afterwards, so the opened section is expected inside the
        // same activity rather than a new one; the 500 ms pass lets it appear.
        tap(host, id);
        AppDriver.pass(500);
    }

    // ------------------------------------------------------------------ create an account

    @After
    public void closeApp() {
        // Runs after every test, so screens from one test cannot answer replies meant for the
        // next.
        AppDriver.closeAll();
    }

    @Test
    public void createAnAccount() {
        String email = "create@acct.test";
        Activity login = start();
        Activity register = tapTo(login, R.id.login_tv_register);
        type(register, R.id.register_account_edit, email);
        type(register, R.id.register_password_edit, PASSWORD);
        type(register, R.id.register_password_confirmation_edit, PASSWORD);
        // Registering finishes the register screen and hands the email to the verification screen,
        // as the next assertions show.
        Activity verification = tapTo(register, R.id.register_psw_btn);
        assertTrue(verification instanceof ActivityVerification);
        assertTrue(register.isFinishing());
        assertEquals(email, text(verification, R.id.verification_account));

        // No button is pressed: typing the mailed code alone is expected to finish verification
        // within 3000 ms.
        type(verification, R.id.verification_code_edit, AppDriver.mailedCode(email));
        assertTrue(AppDriver.waitFor(verification::isFinishing, 3000));
        assertEquals(string(R.string.login_register_success), ShadowToast.getTextOfLatestToast());
        // The login screen stays open under the finished steps; the new account, having no robots,
        // then lands on ActivityDeviceNone.
        assertFalse(login.isFinishing());
        assertTrue(logIn(email, PASSWORD) instanceof ActivityDeviceNone);
    }

    @Test
    public void registerChecksPasswordsTakenEmailAndCode() {
        AppDriver.account("taken@acct.test", PASSWORD);
        Activity register = tapTo(start(), R.id.login_tv_register);
        type(register, R.id.register_account_edit, "checks@acct.test");
        type(register, R.id.register_password_edit, "12345");
        // A five-character password keeps the button disabled.
        assertFalse(register.findViewById(R.id.register_psw_btn).isEnabled());
        register.findViewById(R.id.register_password_edit).requestFocus();
        // Moving focus from the password field to the confirmation field is what brings up the
        // length tip.
        register.findViewById(R.id.register_password_confirmation_edit).requestFocus();
        assertEquals(string(R.string.login_psw_length), text(register, R.id.register_error_tip));

        type(register, R.id.register_password_edit, PASSWORD);
        type(register, R.id.register_password_confirmation_edit, "secret2");
        tap(register, R.id.register_psw_btn);
        assertEquals(string(R.string.login_password_inconsistency), text(register, R.id.register_error_tip));
        // A mismatch must not start a screen; this checks the register activity's own queue.
        assertNull(shadowOf(register).getNextStartedActivity());

        type(register, R.id.register_account_edit, "taken@acct.test");
        type(register, R.id.register_password_confirmation_edit, PASSWORD);
        tap(register, R.id.register_psw_btn);
        // The taken-email answer arrives later than the click, hence the wait for the tip to show.
        AppDriver.waitFor(() -> register.findViewById(R.id.register_error_tip).getVisibility() == View.VISIBLE, 3000);
        assertEquals(string(R.string.login_user_already_exists), text(register, R.id.register_error_tip));

        type(register, R.id.register_account_edit, "checks@acct.test");
        Activity verification = tapTo(register, R.id.register_psw_btn);
        tap(verification, R.id.verification_get_code);
        AppDriver.waitFor(() -> verification.findViewById(R.id.verification_error_tip).getVisibility() == View.VISIBLE, 3000);
        // After Get code on the verification screen, the expected tip is the one-minute message.
        assertEquals(string(R.string.login_send_code_one_minute), text(verification, R.id.verification_error_tip));
        String code = AppDriver.mailedCode("checks@acct.test");
        // Builds a code guaranteed to differ while keeping six digits: "123456" gives "123457",
        // and "999999" wraps to 1000000 % 1000000 = 0, written as "000000". Assumes the mailed
        // code is numeric, since parseInt throws otherwise.
        String wrong = String.format(Locale.ROOT, "%06d", (Integer.parseInt(code) + 1) % 1000000);
        type(verification, R.id.verification_code_edit, wrong);
        AppDriver.waitFor(() -> text(verification, R.id.verification_error_tip).equals(string(R.string.login_error_code_input_again)), 3000);
        assertEquals(string(R.string.login_error_code_input_again), text(verification, R.id.verification_error_tip));
        // A wrong code keeps the verification screen open for another try.
        assertFalse(verification.isFinishing());
    }

    // ------------------------------------------------------------------ log in

    @Test
    public void logInWithEmailAndPassword() {
        // The account made with the extra argument is the one that later lands on ActivityMain;
        // the one without it lands on ActivityDeviceNone.
        AppDriver.account("robots@acct.test", PASSWORD, "AcctLogin");
        AppDriver.account("norobot@acct.test", PASSWORD);

        Activity none = logInOn(start(), "norobot@acct.test", PASSWORD, false);
        assertTrue(none instanceof ActivityDeviceNone);
        // A fresh launch skips login even though remember was left unticked, so the session itself
        // survives a restart.
        assertTrue(start() instanceof ActivityDeviceNone);

        tap(none, R.id.device_none_logout_text);
        confirm(string(R.string.login_sure_login_quit));
        Activity login = next(none);
        assertTrue(login instanceof ActivityLogin);
        // With remember unticked, logging out leaves the email field empty; compare the
        // fingerprint test, where it is kept.
        assertEquals("", text(login, R.id.login_account_edit));

        Activity main = logInOn(login, "robots@acct.test", PASSWORD, true);
        assertTrue(main instanceof ActivityMain);
        // After ticking remember, a fresh launch goes straight to ActivityMain.
        assertTrue(start() instanceof ActivityMain);
    }

    @Test
    public void loginChecksEmailPasswordAgreementAndAccount() {
        AppDriver.account("known@acct.test", PASSWORD);
        Activity login = start();
        View button = login.findViewById(R.id.login_login_btn);
        assertFalse(button.isEnabled());

        // Without a dot part after the "@" the address is rejected and the button stays disabled.
        type(login, R.id.login_account_edit, "known@acct");
        type(login, R.id.login_password_edit, PASSWORD);
        assertFalse(button.isEnabled());
        login.findViewById(R.id.login_account_edit).requestFocus();
        // Leaving the email field for the password field runs the email check and shows the tip.
        login.findViewById(R.id.login_password_edit).requestFocus();
        assertEquals(string(R.string.login_invalid_email), text(login, R.id.login_error_tip));

        type(login, R.id.login_account_edit, "known@acct.test");
        type(login, R.id.login_password_edit, "12345");
        assertFalse(button.isEnabled());
        // Here focus moves away from the password field, which runs the length check on "12345".
        login.findViewById(R.id.login_account_edit).requestFocus();
        assertEquals(string(R.string.login_psw_length), text(login, R.id.login_error_tip));

        type(login, R.id.login_password_edit, PASSWORD);
        assertTrue(button.isEnabled());
        // The agreement box was never ticked in this test, so a login attempt only shows the
        // must-accept dialog.
        tap(login, R.id.login_login_btn);
        assertNotNull(dialog(string(R.string.login_you_must_read_and_accept)));
        confirm(string(R.string.login_you_must_read_and_accept));

        assertEquals(string(R.string.login_error_psw), loginError(login, "known@acct.test", "wrong12"));
        // A wrong password marks the password icon red; an unknown email marks the mail icon red
        // instead.
        assertTrue(marked((ImageView) login.findViewById(R.id.login_password_image), R.drawable.ic_pass_red));
        assertEquals(string(R.string.login_user_not_exists), loginError(login, "unknown@acct.test", PASSWORD));
        assertTrue(marked((ImageView) login.findViewById(R.id.login_account_image), R.drawable.ic_mail_red));
        // None of the failed attempts started a screen.
        assertNull(shadowOf(login).getNextStartedActivity());
    }

    // ------------------------------------------------------------------ fingerprint

    @Test
    public void logInWithFingerprint() {
        AppDriver.account("finger@acct.test", PASSWORD);
        // Grants the permission, reports fingerprint hardware with one enrolled print and makes
        // the keyguard secure.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.USE_FINGERPRINT);
        FingerprintManager fingers = RuntimeEnvironment.getApplication().getSystemService(FingerprintManager.class);
        ShadowFingerprintManager finger = Shadow.extract(fingers);
        finger.setIsHardwareDetected(true);
        finger.setDefaultFingerprints(1);
        ShadowKeyguardManager keyguard = Shadow.extract(
                RuntimeEnvironment.getApplication().getSystemService(KeyguardManager.class));
        keyguard.setIsKeyguardSecure(true);

        // Provider.addProvider appends to the end of the list and does nothing if a provider with
        // the same name is already installed.
        Security.addProvider(new PhoneKeyStore());
        try {
            logInWithFinger(finger);
        } finally {
            // Removal by name in finally keeps the provider out of later tests even when an
            // assertion fails.
            Security.removeProvider("AndroidKeyStore");
        }
    }

    private static void logInWithFinger(ShadowFingerprintManager finger) {
        // Remember is ticked here, so after logout the login screen keeps the email, which the
        // assertion below checks.
        Activity none = logInOn(start(), "finger@acct.test", PASSWORD, true);
        tap(none, R.id.device_none_logout_text);
        confirm(string(R.string.login_sure_login_quit));
        Activity login = next(none);
        assertEquals("finger@acct.test", text(login, R.id.login_account_edit));
        // The prompt is found by the app name it shows and is already up when the login screen
        // opens.
        Dialog prompt = dialog(string(R.string.app_name));
        assertNotNull(prompt);
        // Cancel hides the prompt; the fingerprint button below shows the same Dialog instance
        // again.
        prompt.findViewById(R.id.cancel).performClick();
        assertFalse(prompt.isShowing());

        ((CheckBox) login.findViewById(R.id.cb_login_read_agreement)).setChecked(true);
        tap(login, R.id.login_fingerprint_btn);
        assertTrue(prompt.isShowing());
        // A failed print keeps the prompt open and changes its title to the retry text.
        finger.authenticationFails();
        AppDriver.pass(0);
        assertEquals(string(R.string.login_fingerprint_retry),
                ((TextView) prompt.findViewById(R.id.dialog_finger_tv_title)).getText().toString());
        assertTrue(prompt.isShowing());

        // Drained right before success so next(login) opens the screen the successful print
        // starts.
        forgetStarts();
        finger.authenticationSucceeds();
        assertTrue(next(login) instanceof ActivityDeviceNone);
        assertFalse(prompt.isShowing());
    }

    /** The phone's Android Keystore, which Robolectric lacks: keys by alias, in memory. */
    private static final class PhoneKeyStore extends Provider {
        /**
         * Shared by every Generator and Store instance: a key generated under an alias is what
         * Store later returns for that alias. Entries stay in the map after the provider is
         * removed.
         */
        static final Map<String, Key> KEYS = new ConcurrentHashMap<>();

        PhoneKeyStore() {
            // Registered under the same name the platform keystore uses, so code asking for
            // KeyStore or KeyGenerator from "AndroidKeyStore" gets these classes.
            super("AndroidKeyStore", "1.0", "the phone's keystore");
            // JCA creates the classes named here by reflection, which is why Store and Generator
            // are public static classes with implicit public no-argument constructors.
            put("KeyStore.AndroidKeyStore", Store.class.getName());
            put("KeyGenerator.AES", Generator.class.getName());
        }
    }

    public static final class Generator extends KeyGeneratorSpi {
        private String mAlias;

        @Override
        protected void engineInit(AlgorithmParameterSpec spec, SecureRandom random) {
            // Only a KeyGenParameterSpec is accepted, and any other spec throws
            // ClassCastException. The alias is kept for engineGenerateKey, so init must come first
            // or put is called with a null key and ConcurrentHashMap throws.
            mAlias = ((KeyGenParameterSpec) spec).getKeystoreAlias();
        }

        @Override
        protected void engineInit(SecureRandom random) {
            // Only the spec-based init is supported; both size- and random-only forms throw.
            throw new UnsupportedOperationException();
        }

        @Override
        protected void engineInit(int keySize, SecureRandom random) {
            throw new UnsupportedOperationException();
        }

        @Override
        protected SecretKey engineGenerateKey() {
            // Sixteen random bytes make a 128-bit AES key.
            byte[] bytes = new byte[16];
            new SecureRandom().nextBytes(bytes);
            SecretKey key = new SecretKeySpec(bytes, "AES");
            // Stored under the alias from init, replacing any earlier key with that alias.
            PhoneKeyStore.KEYS.put(mAlias, key);
            return key;
        }
    }

    public static final class Store extends KeyStoreSpi {
        @Override
        public Key engineGetKey(String alias, char[] password) {
            // Returns null for an unknown alias; the password is ignored.
            return PhoneKeyStore.KEYS.get(alias);
        }

        @Override
        public boolean engineContainsAlias(String alias) {
            return PhoneKeyStore.KEYS.containsKey(alias);
        }

        @Override
        public boolean engineIsKeyEntry(String alias) {
            // Every entry here is a key entry, since certificate entries are never stored.
            return engineContainsAlias(alias);
        }

        @Override
        public Enumeration<String> engineAliases() {
            // Enumerates a live key-set view of the concurrent map, so keys added during iteration
            // may or may not appear.
            return Collections.enumeration(PhoneKeyStore.KEYS.keySet());
        }

        @Override
        public int engineSize() {
            // Counts keys across all Store instances, because the map is static.
            return PhoneKeyStore.KEYS.size();
        }

        @Override
        public void engineDeleteEntry(String alias) {
            PhoneKeyStore.KEYS.remove(alias);
        }

        @Override
        public void engineLoad(InputStream stream, char[] password) {
        }

        @Override
        public Certificate[] engineGetCertificateChain(String alias) {
            // No certificates are kept, so chain, certificate and creation date lookups all return
            // null.
            return null;
        }

        @Override
        public Certificate engineGetCertificate(String alias) {
            return null;
        }

        @Override
        public Date engineGetCreationDate(String alias) {
            return null;
        }

        @Override
        public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) {
            // The password and certificate chain are ignored; only the key is kept under its
            // alias.
            PhoneKeyStore.KEYS.put(alias, key);
        }

        @Override
        public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) {
            // Encoded-byte keys, certificate entries and saving to a stream are unsupported and
            // throw.
            throw new UnsupportedOperationException();
        }

        @Override
        public void engineSetCertificateEntry(String alias, Certificate cert) {
            throw new UnsupportedOperationException();
        }

        @Override
        public boolean engineIsCertificateEntry(String alias) {
            // Always false, matching the rule that only key entries exist.
            return false;
        }

        @Override
        public String engineGetCertificateAlias(Certificate cert) {
            // No certificates exist, so there is no alias to find.
            return null;
        }

        @Override
        public void engineStore(OutputStream stream, char[] password) {
            // Keys live only in memory; there is nothing to write out.
            throw new UnsupportedOperationException();
        }
    }

    // ------------------------------------------------------------------ forgotten password

    @Test
    public void recoverAForgottenPassword() {
        String email = "forgot@acct.test";
        AppDriver.account(email, PASSWORD);
        Activity login = start();
        // The email typed on login is carried over to the forgot-password screen.
        type(login, R.id.login_account_edit, email);
        Activity forget = tapTo(login, R.id.login_forget_psw);
        assertEquals(email, text(forget, R.id.forget_password_account_edit));
        Activity verification = tapTo(forget, R.id.forget_psw_button);
        // Drained after the verification screen opens so next(verification) gets the reset screen
        // the code starts.
        forgetStarts();
        type(verification, R.id.verification_code_edit, AppDriver.mailedCode(email));
        Activity reset = next(verification);
        type(reset, R.id.reset_password_edit, "renewed1");
        type(reset, R.id.reset_password_confirmation_edit, "renewed1");
        login = tapTo(reset, R.id.reset_password_completed_button);
        assertTrue(login instanceof ActivityLogin);
        assertEquals(string(R.string.login_reset_psw_success), ShadowToast.getTextOfLatestToast());

        // The old password now fails, and the new one leads to ActivityDeviceNone.
        assertEquals(string(R.string.login_error_psw), loginError(login, email, PASSWORD));
        assertTrue(logInOn(login, email, "renewed1", false) instanceof ActivityDeviceNone);
    }

    @Test
    public void recoverChecksEmailAndPasswords() {
        Activity forget = tapTo(start(), R.id.login_forget_psw);
        View next = forget.findViewById(R.id.forget_psw_button);
        assertFalse(next.isEnabled());
        // An empty address gives the not-null tip and a malformed one the correct-email tip; the
        // Next button stays disabled for both.
        tap(forget, R.id.forget_password_get_code);
        assertEquals(string(R.string.login_account_not_null), text(forget, R.id.forget_psw_error_tip));
        type(forget, R.id.forget_password_account_edit, "someone@acct");
        assertFalse(next.isEnabled());
        tap(forget, R.id.forget_password_get_code);
        assertEquals(string(R.string.login_input_correct_email), text(forget, R.id.forget_psw_error_tip));

        AppDriver.account("recover@acct.test", PASSWORD);
        type(forget, R.id.forget_password_account_edit, "recover@acct.test");
        Activity verification = tapTo(forget, R.id.forget_psw_button);
        forgetStarts();
        type(verification, R.id.verification_code_edit, AppDriver.mailedCode("recover@acct.test"));
        Activity screen = next(verification);
        type(screen, R.id.reset_password_edit, "renewed1");
        type(screen, R.id.reset_password_confirmation_edit, "renewed2");
        tap(screen, R.id.reset_password_completed_button);
        assertEquals(string(R.string.login_password_inconsistency), text(screen, R.id.reset_psw_error));
        // Waiting a second shows that a mismatch does not start a screen even later.
        AppDriver.pass(1000);
        assertNull(shadowOf(screen).getNextStartedActivity());
    }

    // ------------------------------------------------------------------ user agreement

    @Test
    public void readTheUserAgreement() throws Exception {
        Activity login = start();
        Activity protocol = tapTo(login, R.id.login_read_protocol);
        WebView page = protocol.findViewById(R.id.protocol_web_view);
        // Under the default locale the English asset loads; opening and closing the asset proves
        // the file exists, since a missing asset throws IOException.
        assertEquals("file:///android_asset/protocol/en.html", shadowOf(page).getLastLoadedUrl());
        protocol.getAssets().open("protocol/en.html").close();

        Locale locale = Locale.getDefault();
        // The page choice follows Locale.getDefault(); the saved locale is restored in finally so
        // other tests keep their language.
        Locale.setDefault(Locale.GERMAN);
        try {
            // Register is started from the same login screen, which is still open after the
            // protocol screen.
            Activity register = tapTo(login, R.id.login_tv_register);
            protocol = tapTo(register, R.id.register_read_protocol);
            page = protocol.findViewById(R.id.protocol_web_view);
            assertEquals("file:///android_asset/protocol/de.html", shadowOf(page).getLastLoadedUrl());
            protocol.getAssets().open("protocol/de.html").close();
        } finally {
            Locale.setDefault(locale);
        }

        AppDriver.account("agreement@acct.test", PASSWORD);
        Activity none = logIn("agreement@acct.test", PASSWORD);
        openRow(none, R.id.profile_app_setting_layout);
        // The settings row is on the same activity as Profile, so the protocol screen is started
        // from it.
        protocol = tapTo(none, R.id.software_rl_protocol);
        page = protocol.findViewById(R.id.protocol_web_view);
        assertEquals("file:///android_asset/protocol/en.html", shadowOf(page).getLastLoadedUrl());
    }

    // ------------------------------------------------------------------ see my account

    @Test
    public void seeMyAccount() {
        AppDriver.account("see@acct.test", PASSWORD);
        Activity none = logIn("see@acct.test", PASSWORD);
        openRow(none, R.id.profile_ll_account_edit_layout);
        // The account section shows the email used to log in.
        assertEquals("see@acct.test", text(none, R.id.user_info_account_text));
    }

    // ------------------------------------------------------------------ change my password

    /** Logs in to an account without robots and opens Profile → account. */
    private static Activity accountScreen(String email) {
        // Each caller passes its own email, so accounts do not collide between tests.
        AppDriver.account(email, PASSWORD);
        Activity none = logIn(email, PASSWORD);
        openRow(none, R.id.profile_ll_account_edit_layout);
        return none;
    }

    @Test
    public void changeMyPassword() {
        Activity host = accountScreen("password@acct.test");
        openRow(host, R.id.user_info_rl_change_password);
        type(host, R.id.modify_password_edit_current, PASSWORD);
        type(host, R.id.modify_password_edit_new, "changed1");
        type(host, R.id.modify_password_edit_new_confirm, "changed1");
        // Saving a new password starts login with a success toast, and the new password then logs
        // in.
        Activity login = tapTo(host, R.id.modify_password_save_image);
        assertTrue(login instanceof ActivityLogin);
        assertEquals(string(R.string.login_update_psw_success), ShadowToast.getTextOfLatestToast());
        assertTrue(logInOn(login, "password@acct.test", "changed1", false) instanceof ActivityDeviceNone);
    }

    @Test
    public void changePasswordChecksCurrentAndNewPasswords() {
        Activity host = accountScreen("pwchecks@acct.test");
        openRow(host, R.id.user_info_rl_change_password);
        type(host, R.id.modify_password_edit_current, PASSWORD);
        type(host, R.id.modify_password_edit_new, "12345");
        type(host, R.id.modify_password_edit_new_confirm, "12345");
        tap(host, R.id.modify_password_save_image);
        assertEquals(string(R.string.login_psw_length), text(host, R.id.modify_password_error_tip));
        // The too-short new password marks the new-password icon red.
        assertTrue(marked((ImageView) host.findViewById(R.id.modify_password_image_new), R.drawable.ic_pass_red));

        type(host, R.id.modify_password_edit_new, "changed1");
        type(host, R.id.modify_password_edit_new_confirm, "changed2");
        tap(host, R.id.modify_password_save_image);
        // Matching length but different new and confirm values give the new-password tip.
        assertEquals(string(R.string.login_new_psw_error), text(host, R.id.modify_password_error_tip));

        // The new field still holds "changed1" from above, so both new fields match and only the
        // wrong current password is left to fail.
        type(host, R.id.modify_password_edit_current, "wrong12");
        type(host, R.id.modify_password_edit_new_confirm, "changed1");
        tap(host, R.id.modify_password_save_image);
        // The current-password check waits on the service's answer, hence the wait for the tip.
        AppDriver.waitFor(() -> host.findViewById(R.id.modify_password_error_tip).getVisibility() == View.VISIBLE, 3000);
        assertEquals(string(R.string.login_original_psw_error), text(host, R.id.modify_password_error_tip));
        assertTrue(marked((ImageView) host.findViewById(R.id.modify_password_image_current), R.drawable.ic_pass_red));
        // No screen was started by any of the rejected saves.
        assertNull(shadowOf(host).getNextStartedActivity());
    }

    // ------------------------------------------------------------------ change my email

    @Test
    public void changeMyEmail() {
        Activity host = accountScreen("old-mail@acct.test");
        openRow(host, R.id.user_info_rl_change_email);
        // The current address is filled in from the logged-in account.
        assertEquals("old-mail@acct.test", text(host, R.id.modify_email_current_edit));
        tap(host, R.id.modify_email_get_code);
        // Gives the code request time before the mailed code is read.
        AppDriver.pass(500);
        type(host, R.id.modify_email_current_code_edit, AppDriver.mailedCode("old-mail@acct.test"));
        type(host, R.id.modify_email_edit_new, "new-mail@acct.test");
        type(host, R.id.modify_email_edit_new_confirm, "new-mail@acct.test");
        // Saving the new address starts login with the set-success toast; the old password then
        // works with the new address.
        Activity login = tapTo(host, R.id.modify_email_save_text);
        assertTrue(login instanceof ActivityLogin);
        assertEquals(string(R.string.set_success), ShadowToast.getTextOfLatestToast());
        assertTrue(logInOn(login, "new-mail@acct.test", PASSWORD, false) instanceof ActivityDeviceNone);
    }

    @Test
    public void changeEmailChecksNewAddresses() {
        Activity host = accountScreen("mailchecks@acct.test");
        openRow(host, R.id.user_info_rl_change_email);
        type(host, R.id.modify_email_edit_new, "other@acct");
        type(host, R.id.modify_email_edit_new_confirm, "other@acct");
        tap(host, R.id.modify_email_save_text);
        // An address without a dot part after the "@" is rejected before the match check.
        assertEquals(string(R.string.login_invalid_email), text(host, R.id.modify_email_error_tip));

        type(host, R.id.modify_email_edit_new, "other@acct.test");
        type(host, R.id.modify_email_edit_new_confirm, "another@acct.test");
        tap(host, R.id.modify_email_save_text);
        assertEquals(string(R.string.setting_sail_mail_new_repeat_inconsistent), text(host, R.id.modify_email_error_tip));
        // After a second, a rejected save has still started nothing.
        AppDriver.pass(1000);
        assertNull(shadowOf(host).getNextStartedActivity());

        // A code for an address with no account: the service's refusal is shown.
        type(host, R.id.modify_email_current_edit, "nobody@acct.test");
        tap(host, R.id.modify_email_get_code);
        AppDriver.pass(500);
        assertEquals(string(R.string.login_user_not_exists), text(host, R.id.modify_email_error_tip));
    }

    // ------------------------------------------------------------------ delete my account

    @Test
    public void deleteMyAccount() {
        Activity host = accountScreen("delete@acct.test");
        // The delete row is on the account section itself, so it is tapped without another
        // openRow.
        tap(host, R.id.user_info_delete_account_layout);
        confirm(string(R.string.login_delete_account_title_new));
        Activity login = next(host);
        assertTrue(login instanceof ActivityLogin);
        // The success dialog is shown on the login screen, and the deleted email is then unknown
        // to the service.
        assertNotNull(dialog(string(R.string.login_delete_account_success)));
        assertEquals(string(R.string.login_user_not_exists), loginError(login, "delete@acct.test", PASSWORD));
    }

    // ------------------------------------------------------------------ log out

    @Test
    public void logOutFromProfileAndFromTheNoRobotScreen() {
        AppDriver.account("logout@acct.test", PASSWORD, "AcctLogout");
        Activity main = logIn("logout@acct.test", PASSWORD);
        assertTrue(main instanceof ActivityMain);
        // Profile opens inside ActivityMain, so its logout row is tapped on the same activity.
        openRow(main, R.id.main_profile_layout);
        tap(main, R.id.profile_ll_account_logout_layout);
        confirm(string(R.string.login_sure_login_quit));
        assertTrue(next(main) instanceof ActivityLogin);
        // A fresh launch after logout comes back to login, so the logout was stored and did not
        // just close the screen.
        assertTrue(start() instanceof ActivityLogin);

        AppDriver.account("logout-none@acct.test", PASSWORD);
        Activity none = logIn("logout-none@acct.test", PASSWORD);
        tap(none, R.id.device_none_logout_text);
        confirm(string(R.string.login_sure_login_quit));
        assertTrue(next(none) instanceof ActivityLogin);
        // The same holds for logout from the no-robot screen.
        assertTrue(start() instanceof ActivityLogin);
    }

    // ------------------------------------------------------------------ signed out by the service

    @Test
    public void signedOutWhenTheAccountLogsInElsewhere() {
        AppDriver.account("elsewhere@acct.test", PASSWORD, "AcctElsewhere");
        Activity main = logIn("elsewhere@acct.test", PASSWORD);
        assertTrue(main instanceof ActivityMain);

        // Another phone logs in to the same account.
        NativeCaller.UserLogin("elsewhere@acct.test", PASSWORD, true, 1003);
        // The sign-out dialog comes from the service's answer, so the test waits up to 3000 ms for
        // it to show.
        assertTrue(AppDriver.waitFor(() -> dialog(string(R.string.login_toast_login)) != null, 3000));
        confirm(string(R.string.login_toast_login));
        assertTrue(next(main) instanceof ActivityLogin);
        // After OK the session is gone for a fresh launch too.
        assertTrue(start() instanceof ActivityLogin);
    }

    // ------------------------------------------------------------------ promo pop-up

    @Test
    public void promoPopUpShowsUntilDontRemindIsTicked() {
        start();
        // The promo is the most recent dialog right after a fresh launch.
        Dialog promo = ShadowDialog.getLatestDialog();
        assertTrue(promo.isShowing());
        promo.findViewById(R.id.dialog_positive_button).performClick();
        // OK without the tick closes it only for this launch; the next launch shows a promo again.
        assertFalse(promo.isShowing());

        start();
        promo = ShadowDialog.getLatestDialog();
        assertTrue(promo.isShowing());
        ((CheckBox) promo.findViewById(R.id.dialog_cluttered_room_remind_checkbox)).setChecked(true);
        promo.findViewById(R.id.dialog_positive_button).performClick();

        start();
        // No new dialog was created on the third launch, so the latest is still the closed one.
        assertSame(promo, ShadowDialog.getLatestDialog());
        assertFalse(promo.isShowing());
    }
}
