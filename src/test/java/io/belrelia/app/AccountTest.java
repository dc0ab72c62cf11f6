/*
 * Tests signing up, logging in and logging out through MainActivity's login button and dialogs,
 * against a live Parse back end. Each test starts logged out, and the label of btn_login_belrelia
 * serves as the session indicator. Back-end replies are awaited with AppHarness.waitFor, while
 * checks made on the device are asserted at once.
 */
package io.belrelia.app;

import static io.belrelia.app.AppHarness.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.parse.ParseUser;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AccountTest {

    /**
     * A new name for each test instance, so repeated runs never meet an account left by an earlier
     * run.
     */
    private final String username = "user" + System.nanoTime();

    @Before
    public void loggedOut() {
        // Runs before each test, so every launch starts with the label "Login".
        ParseUser.logOut();
    }

    /**
     * Goes from the login dialog to the sign-up dialog; the email address is derived from the
     * username.
     */
    private static void signUp(MainActivity activity, String username, String password, String confirm) {
        activity.btn_login_belrelia.performClick();
        activity.btn_to_signup.performClick();
        assertTrue(activity.signUpDialog.getHolderView().isShown());
        activity.signup_usernameInput.setText(username);
        activity.signup_emailInput.setText(username + "@example.com");
        activity.signup_passwordInput.setText(password);
        activity.signup_confirmPasswordInput.setText(confirm);
        activity.signUpBtn.performClick();
    }

    private static void login(MainActivity activity, String username, String password) {
        activity.btn_login_belrelia.performClick();
        activity.usernameInput.setText(username);
        activity.passwordInput.setText(password);
        activity.loginBtn.performClick();
    }

    /**
     * The label reads "Logout" while a user is logged in and "Login" otherwise.
     */
    private static boolean says(MainActivity activity, String label) {
        return activity.btn_login_belrelia.getText().toString().equals(label);
    }

    @Test
    public void signUpLogsInAndTheSessionLastsToTheNextLaunch() throws Exception {
        final MainActivity activity = AppHarness.launch().get();
        signUp(activity, username, "secret", "secret");
        waitFor(() -> says(activity, "Logout"));
        assertEquals(username, ParseUser.getCurrentUser().getUsername());
        waitFor(() -> !activity.loginDialog.getHolderView().isShown());

        // A second activity reads the stored session during setup, so it shows "Logout" with no
        // wait.
        assertTrue(says(Robolectric.buildActivity(MainActivity.class).setup().get(), "Logout"));
    }

    @Test
    public void logoutThenLoginWithTheRightCredentials() throws Exception {
        // ParseUser.signUp also logs the new user in, so the first click on the button logs out.
        ParseUser user = new ParseUser();
        user.setUsername(username);
        user.setPassword("secret");
        user.signUp();
        final MainActivity activity = AppHarness.launch().get();

        activity.btn_login_belrelia.performClick();
        waitFor(() -> says(activity, "Login"));
        assertEquals(null, ParseUser.getCurrentUser());

        login(activity, username, "secret");
        waitFor(() -> says(activity, "Logout"));
        waitFor(() -> !activity.loginDialog.getHolderView().isShown());
        // A successful login clears both input fields.
        assertEquals("", activity.usernameInput.getText().toString());
        assertEquals("", activity.passwordInput.getText().toString());
    }

    @Test
    public void wrongCredentialsDifferingPasswordsAndATakenNameAreRefused() throws Exception {
        final MainActivity activity = AppHarness.launch().get();
        // A timestamped name that no account can already have.
        login(activity, "nobody" + System.nanoTime(), "wrong");
        waitFor(() -> "Username or Password Is Invalid".equals(ShadowToast.getTextOfLatestToast()));
        activity.loginCancel.performClick();
        waitFor(() -> !activity.loginDialog.getHolderView().isShown());

        signUp(activity, username, "secret", "other");
        // A password that differs from its confirmation is refused on the device, so the toast is
        // already there.
        assertEquals("Password does not match the confirm password.", ShadowToast.getTextOfLatestToast());
        activity.signUpCancel.performClick();
        waitFor(() -> !activity.signUpDialog.getHolderView().isShown());

        // The name is taken directly through Parse, then logged out, so the app's own sign-up runs
        // with no session.
        ParseUser taken = new ParseUser();
        taken.setUsername(username);
        taken.setPassword("secret");
        taken.signUp();
        ParseUser.logOut();
        signUp(activity, username, "secret", "secret");
        waitFor(() -> "Account already exists for this username.".equals(ShadowToast.getTextOfLatestToast()));
        // A refused sign-up leaves the user logged out.
        assertEquals("Login", activity.btn_login_belrelia.getText().toString());
    }
}
