/*
 * Walks through the two reset screens against the test server. Step one checks the email and sends
 * a code. Step two takes the code and the new password twice. Success leads back to the login
 * screen. After that, only the new password logs in. The second test swaps single replies for
 * PORTAL, and each affected request must end with change_fail while the server's password stays
 * unchanged.
 */
package com.dradafen.usmart.account;

import static com.dradafen.usmart.account.Ui.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.dradafen.usmart.R;
import com.dradafen.usmart.TestHost;
import com.dradafen.usmart.activity.LoginActivity;
import com.dradafen.usmart.activity.NewMainActivity;
import com.dradafen.usmart.activity.ResetPasswordActivity;
import com.dradafen.usmart.activity.ResetPasswordActivity1;
import com.dradafen.usmart.stub.Store;
import com.dradafen.usmart.stub.StubServer;
import com.dradafen.usmart.util.SPUtilsNew;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ResetPasswordTest {
    @Test
    public void resetsWithTheMailedCodeThenOnlyTheNewPasswordLogsIn() {
        TestHost.startServer();
        TestHost.bindMqttService();
        Store.User user = TestHost.newUser();
        // another account logged in on this phone before
        SPUtilsNew.put(RuntimeEnvironment.getApplication(), "userEmail", "someone.else@mail.example");
        TestHost host = new TestHost();
        host.launch();
        tap(host.waitFor(LoginActivity.class, 10000), R.id.forgotpassword);
        ResetPasswordActivity step1 = host.waitFor(ResetPasswordActivity.class, 5000);

        // The nano-time suffix gives an address that no stored user has, so the server reports it
        // as not signed up.
        type(step1, R.id.email, "nobody" + System.nanoTime() + "@mail.example");
        tap(step1, R.id.next_btn);
        String unknown = str(R.string.change_fail) + str(R.string.email_not_signup);
        assertEquals(unknown, toast(host, unknown));

        type(step1, R.id.email, user.email);
        tap(step1, R.id.next_btn);
        ResetPasswordActivity1 step2 = host.waitFor(ResetPasswordActivity1.class, 10000);
        // The test reads the code the server issued for this email and types it in, in place of
        // the mail.
        type(step2, R.id.code, StubServer.start().lastCode(user.email, 2));
        type(step2, R.id.password, "newpass12");
        type(step2, R.id.password1, "newpass12");
        tap(step2, R.id.next_btn);

        LoginActivity login = host.waitFor(LoginActivity.class, 10000);
        // The login screen shows the reset account's email, not the one saved earlier for another
        // account.
        assertEquals(user.email, text(login, R.id.email));
        // The server's record already holds the new password.
        assertEquals("newpass12", user.password);
        // The old password is refused with the same message as any wrong password.
        type(login, R.id.password_ed, "secret12");
        tap(login, R.id.login);
        String refused = str(R.string.login_failed) + "wrong e-mail or password";
        assertEquals(refused, toast(host, refused));
        type(login, R.id.password_ed, "newpass12");
        tap(login, R.id.login);
        assertNotNull(host.waitFor(NewMainActivity.class, 15000));
    }

    @Test
    public void aPageThatIsNoReplyEndsEachWaitWithAFailure() {
        TestHost.startServer();
        Store.User user = TestHost.newUser();
        TestHost host = new TestHost();
        host.launch();
        tap(host.waitFor(LoginActivity.class, 10000), R.id.forgotpassword);
        ResetPasswordActivity step1 = host.waitFor(ResetPasswordActivity.class, 5000);
        type(step1, R.id.email, user.email);
        // Each path gets PORTAL for one request only. One tap must then end with change_fail
        // before the next path is overridden.
        for (String path : new String[] {"/check/rgister/email.do", "/user/get/checkCode.do"}) {
            TestHost.answerNext(path, PORTAL);
            tap(step1, R.id.next_btn);
            assertTrue(path, unreadable(host, str(R.string.change_fail)));
        }
        // Both overrides are used up, so this tap goes through the normal routes and reaches step
        // two.
        tap(step1, R.id.next_btn);
        ResetPasswordActivity1 step2 = host.waitFor(ResetPasswordActivity1.class, 10000);
        type(step2, R.id.code, StubServer.start().lastCode(user.email, 2));
        type(step2, R.id.password, "newpass12");
        type(step2, R.id.password1, "newpass12");
        TestHost.answerNext("/user/update/password.do", PORTAL);
        tap(step2, R.id.next_btn);
        assertTrue(unreadable(host, str(R.string.change_fail)));
        // A failed update leaves the server's password as it was.
        assertEquals("secret12", user.password);
    }
}
