/*
 * Robolectric tests of the account screens, each started by launching MainActivity with the
 * profile extra. They cover sign-in, sign-up with number activation, a refused number, renaming,
 * the password screen, sign-out, late answers after the activity is destroyed, and a forgotten
 * password. Each flow types into the current content fragment's fields and clicks its buttons,
 * then checks focus, visibility, shown text, the pref preferences and the drawer header.
 * Asynchronous steps are awaited with waitUntil, and activation codes are read back with lastCode.
 */
package com.elravik.eatogether;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.preference.Preference;
import android.support.v4.app.Fragment;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.elravik.eatogether.fragment.ForgetPasswordFragment;
import com.elravik.eatogether.fragment.FormFragment;
import com.elravik.eatogether.fragment.PreferenceFragment;
import com.elravik.eatogether.fragment.ProfileFragment;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

public class AccountTest extends AppTestBase {

    /**
     * Kept so that a test can pause, stop and destroy the activity in the middle of a flow.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity main;

    private void openProfile() throws Exception {
        saveLocations();
        controller = Robolectric.buildActivity(MainActivity.class, new Intent().putExtra("profile", true)).setup();
        main = controller.get();
        // Lets the profile fragment opened by the extra finish attaching.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Fragment content() {
        return main.getSupportFragmentManager().findFragmentById(R.id.frame_container);
    }

    /**
     * Looks inside the current content fragment, so ids resolve against whichever account screen
     * is showing.
     */
    private View view(int id) {
        return content().getView().findViewById(id);
    }

    private void type(int id, String text) {
        ((EditText) view(id)).setText(text);
    }

    /**
     * The number is typed in three parts; the check on signup_tel below shows they are joined into
     * one.
     */
    private void typePhone(String area, String exchange, String line) {
        type(R.id.signup_tel_chunk1, area);
        type(R.id.signup_tel_chunk2, exchange);
        type(R.id.signup_tel_chunk3, line);
    }

    private PreferenceFragment preferences() {
        // Idles first, because the preference child fragment attaches in a later looper pass.
        shadowOf(Looper.getMainLooper()).idle();
        return (PreferenceFragment) content().getChildFragmentManager().findFragmentById(R.id.profile_container);
    }

    private void clickPreference(String key) {
        Preference preference = preferences().findPreference(key);
        // Calls the preference's click listener directly rather than clicking a view.
        preference.getOnPreferenceClickListener().onPreferenceClick(preference);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Opens the rename dialog and types the new name into it. */
    private MaterialDialog rename(String name) {
        clickPreference("account_name");
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.getCustomView().findViewById(R.id.name)).setText(name);
        return dialog;
    }

    private String header(int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    @Test
    public void signInFormChecksThePhoneAndSignsIn() throws Exception {
        openProfile();
        assertEquals(View.VISIBLE, view(R.id.profile_sign_in).getVisibility());
        // The two-digit middle part is invalid, so focus must land on it ahead of the empty last
        // part, and no sign-in happens.
        typePhone("613", "23", "");
        view(R.id.sign_in_button).performClick();
        assertTrue(view(R.id.signup_tel_chunk2).isFocused());

        typePhone("613", "234", "5678");
        // The three parts, joined with no separators, form the full number.
        assertEquals("6132345678", ((EditText) view(R.id.signup_tel)).getText().toString());
        type(R.id.signup_password, "wrongpass");
        view(R.id.sign_in_button).performClick();
        // A wrong password must show the expected text and leave account_login unset.
        assertTrue(showsText(main, "登陆失败"));
        assertFalse(prefs("pref").getBoolean("account_login", false));

        type(R.id.signup_password, "password1");
        view(R.id.sign_in_button).performClick();
        // Sign-in is asynchronous, so the test waits for account_login before checking the stored
        // email, the hidden form, the formatted phone title and the header subtitle.
        waitUntil(() -> prefs("pref").getBoolean("account_login", false));
        assertEquals("lin@mail.example", prefs("pref").getString("account_email", ""));
        assertEquals(View.GONE, view(R.id.profile_sign_in).getVisibility());
        assertEquals("+1 (613)234-5678", preferences().findPreference("account_phone").getTitle().toString());
        assertEquals("lin@mail.example", header(R.id.account_subtitle));
    }

    @Test
    public void signUpEnablesTheNumberAndSignsIn() throws Exception {
        openProfile();
        // Sign up swaps the content for the form fragment and its title.
        view(R.id.sign_up_button).performClick();
        assertTrue(content() instanceof FormFragment);
        assertEquals("注册", main.getTitle().toString());

        // As in sign-in, the two-digit middle part fails first and takes focus.
        typePhone("613", "55", "0177");
        view(R.id.signup_button_form).performClick();
        assertTrue(view(R.id.signup_tel_chunk2).isFocused());
        typePhone("613", "555", "0177");
        view(R.id.signup_button_form).performClick();
        // With a valid number but the agreement not ticked, a dialog with the expected text
        // appears instead of the activation step.
        assertNotNull(findText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "请阅读并同意条款声明"));

        view(R.id.signup_agreement).performClick();
        MaterialDialog agreement = (MaterialDialog) ShadowDialog.getLatestDialog();
        // The agreement dialog holds a WebView that must have loaded a URL.
        assertNotNull(shadowOf((WebView) agreement.getCustomView().findViewById(R.id.webview)).getLastLoadedUrl());
        agreement.dismiss();

        view(R.id.signup_checkbox).performClick();
        view(R.id.signup_button_form).performClick();
        waitUntil(() -> view(R.id.activate_edit).getVisibility() == View.VISIBLE);
        // first holds this number's code from before the resend, so the wait below ends once a
        // different code arrives.
        String first = lastCode("613-555-0177");
        view(R.id.activate_re_button).performClick();
        waitUntil(() -> !first.equals(lastCode("613-555-0177")));
        String code = lastCode("613-555-0177");
        // The code plus one, wrapped to six digits with leading zeros, is always wrong: 999999
        // becomes 000000, and 000123 becomes 000124.
        type(R.id.activate_edit, String.format("%06d", (Integer.parseInt(code) + 1) % 1000000));
        view(R.id.activate_button).performClick();
        // A resend replaces code, so entering the old code afterwards must fail and leave the
        // activation field visible.
        view(R.id.activate_re_button).performClick();
        waitUntil(() -> !code.equals(lastCode("613-555-0177")));
        type(R.id.activate_edit, code);
        view(R.id.activate_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, view(R.id.activate_edit).getVisibility());

        // Only the newest code activates the number and reveals the email field.
        type(R.id.activate_edit, lastCode("613-555-0177"));
        view(R.id.activate_button).performClick();
        waitUntil(() -> view(R.id.signup_email).getVisibility() == View.VISIBLE);
        type(R.id.signup_email, "wei@mail.example");
        type(R.id.signup_password, "weipassword");
        type(R.id.signup_name, "Wei");
        view(R.id.profile_submit).performClick();
        // Submitting signs in and returns to the profile fragment, which then shows the new name,
        // the header email and the profile title.
        waitUntil(() -> content() instanceof ProfileFragment && prefs("pref").getBoolean("account_login", false));
        assertEquals("Wei", preferences().findPreference("account_name").getTitle().toString());
        assertEquals("wei@mail.example", header(R.id.account_subtitle));
        assertEquals("个人信息", main.getTitle().toString());
    }

    @Test
    public void signUpWithATakenNumberIsRefused() throws Exception {
        openProfile();
        view(R.id.sign_up_button).performClick();
        typePhone("613", "234", "5678");
        view(R.id.signup_checkbox).performClick();
        view(R.id.signup_button_form).performClick();
        // A number that is already taken brings a 403, reported in the shown text, and the
        // activation field stays hidden.
        assertTrue(showsText(main, "网络出现403错误，请重试"));
        assertEquals(View.GONE, view(R.id.activate_edit).getVisibility());
    }

    @Test
    public void profileRenamesOpensPasswordAndSignsOut() throws Exception {
        // signIn comes before openProfile, so the profile opens already signed in.
        signIn("613-234-5678", "password1");
        openProfile();
        assertEquals("Lin", preferences().findPreference("account_name").getTitle().toString());
        assertEquals("+1 (613)234-5678", preferences().findPreference("account_phone").getTitle().toString());

        clickPreference("account_name");
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        View confirm = dialog.getActionButton(DialogAction.POSITIVE);
        EditText name = (EditText) dialog.getCustomView().findViewById(R.id.name);
        // Confirm starts disabled and stays disabled for a name that is too long; a valid name
        // enables it.
        assertFalse(confirm.isEnabled());
        name.setText("a name that is too long");
        assertFalse(confirm.isEnabled());
        name.setText("Lin Wei");
        assertTrue(confirm.isEnabled());
        confirm.performClick();
        waitUntil(() -> "Lin Wei".equals(prefs("pref").getString("account_name", "")));
        assertEquals("Lin Wei", preferences().findPreference("account_name").getTitle().toString());
        assertEquals("Lin Wei", header(R.id.account_title));
        // The new name must also reach the backend's first customer record.
        assertEquals("Lin Wei", backend.data.getJSONArray("customers").getJSONObject(0).getString("name"));

        clickPreference("account_password");
        // The password preference opens the change-password screen as a child; Back then restores
        // the profile title.
        assertTrue(content() instanceof ForgetPasswordFragment);
        assertEquals("更改密码", main.getTitle().toString());
        main.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("个人信息", main.getTitle().toString());

        clickPreference("account_sign_out");
        // The defaults true and "?" make the checks fail if sign-out left these keys unset rather
        // than clearing them.
        assertFalse(prefs("pref").getBoolean("account_login", true));
        assertEquals("", prefs("pref").getString("account_email", "?"));
        assertEquals("未登陆", header(R.id.account_subtitle));
        assertEquals(View.VISIBLE, view(R.id.profile_sign_in).getVisibility());
    }

    @Test
    public void renameWorksWithoutAStoredPhone() throws Exception {
        signIn("613-234-5678", "password1");
        // An empty stored phone must not stop the rename from completing.
        prefs("pref").edit().putString("account_phone", "").commit();
        openProfile();
        MaterialDialog dialog = rename("Lin Wei");
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
        waitUntil(() -> "Lin Wei".equals(prefs("pref").getString("account_name", "")));
    }

    @Test
    public void answersAfterTheAccountScreensAreLeftAreDropped() throws Exception {
        openProfile();
        view(R.id.sign_up_button).performClick();
        typePhone("613", "555", "0177");
        view(R.id.signup_checkbox).performClick();
        // Each flow destroys the activity inside answerAfter for the named request, covering
        // verifyTelephone, sendVerificationCode and edit; the test passes only if nothing fails
        // afterwards.
        answerAfter("customers/verifyTelephone", () -> {
            view(R.id.signup_button_form).performClick();
            return controller.pause().stop().destroy();
        });

        openProfile();
        view(R.id.forget_button).performClick();
        typePhone("613", "234", "5678");
        answerAfter("customers/sendVerificationCode", () -> {
            view(R.id.next_step_button).performClick();
            return controller.pause().stop().destroy();
        });

        signIn("613-234-5678", "password1");
        openProfile();
        MaterialDialog dialog = rename("Lin Wei");
        answerAfter("customers/edit", () -> {
            dialog.getActionButton(DialogAction.POSITIVE).performClick();
            return controller.pause().stop().destroy();
        });
    }

    @Test
    public void forgottenPasswordIsReplacedWithTheTextedCode() throws Exception {
        openProfile();
        view(R.id.forget_button).performClick();
        assertTrue(content() instanceof ForgetPasswordFragment);
        // A number with no account must make sending fail and show the expected text.
        typePhone("613", "000", "0000");
        view(R.id.next_step_button).performClick();
        assertTrue(showsText(main, "发送失败，请重试"));

        typePhone("613", "234", "5678");
        view(R.id.next_step_button).performClick();
        waitUntil(() -> view(R.id.forget_verification_code).getVisibility() == View.VISIBLE);
        String code = lastCode("613-234-5678");
        // Dropping the first digit leaves five digits, which are rejected: focus stays on the code
        // field and the password field stays hidden.
        type(R.id.forget_verification_code, code.substring(1));
        view(R.id.next_step_button).performClick();
        assertTrue(view(R.id.forget_verification_code).isFocused());
        assertEquals(View.GONE, view(R.id.forget_password).getVisibility());

        // A well-formed but wrong code reveals the password field; a short password takes focus
        // back, and a valid one reaches the backend, which rejects the code.
        type(R.id.forget_verification_code, String.format("%06d", (Integer.parseInt(code) + 1) % 1000000));
        view(R.id.next_step_button).performClick();
        type(R.id.forget_password, "short");
        view(R.id.next_step_button).performClick();
        assertTrue(view(R.id.forget_password).isFocused());
        type(R.id.forget_password, "newpassword");
        view(R.id.next_step_button).performClick();
        assertTrue(showsText(main, "修改失败，请检查验证码"));

        // The right code together with the new password succeeds and returns to the profile
        // screen, and the new password then signs in.
        type(R.id.forget_verification_code, code);
        view(R.id.next_step_button).performClick();
        waitUntil(() -> content() instanceof ProfileFragment);
        assertTrue(showsText(main, "修改密码成功"));
        typePhone("613", "234", "5678");
        type(R.id.signup_password, "newpassword");
        view(R.id.sign_in_button).performClick();
        waitUntil(() -> prefs("pref").getBoolean("account_login", false));
    }
}
