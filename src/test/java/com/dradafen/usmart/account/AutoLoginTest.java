/*
 * Checks the start with a session saved by an earlier sign-in. If the server still knows the
 * token, the splash leads to the main screen. If it no longer does, or the home list reply lacks
 * its homes, the splash leads to the login screen.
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
import com.dradafen.usmart.activity.WelcomeActivity;
import com.dradafen.usmart.stub.Store;
import com.dradafen.usmart.stub.StubServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class AutoLoginTest {
    @Test
    public void aSavedSessionOpensTheMainScreenAndAnExpiredOneTheLoginScreen() {
        TestHost host = new TestHost();
        // Finishing main and stepping destroys it but keeps the saved session for the next launch.
        host.signIn().finish();
        host.step();
        Store.User user = signedInUser();

        assertTrue(host.launch() instanceof WelcomeActivity);
        NewMainActivity main = host.waitFor(NewMainActivity.class, 15000);
        assertNotNull(main);
        assertEquals(user.userId, saved("userId"));
        main.finish();
        host.step();

        // The store is shared with the server's request handling, so it is changed under its lock,
        // as newUser also does.
        synchronized (StubServer.start().store) {
            user.token = null; // the server no longer knows the saved token
        }
        host.launch();
        LoginActivity login = host.waitFor(LoginActivity.class, 15000);
        assertNotNull(login);
        assertEquals(str(R.string.login_timeout), toast(host, str(R.string.login_timeout)));
        // The expired token is cleared from storage, while the email stays in the login field.
        assertEquals("", saved("token"));
        assertEquals(user.email, text(login, R.id.email));
    }

    @Test
    public void aHomeListWithoutItsHomesLeadsToTheLoginScreen() {
        TestHost host = new TestHost();
        host.signIn().finish();
        host.step();
        // Only the next home-list request gets resultCode 1. Later requests are served by the
        // normal route again.
        TestHost.answerNext("/user/get/home/list.do", Map.of("resultCode", 1));
        assertTrue(host.launch() instanceof WelcomeActivity);
        assertTrue(unreadable(host, ""));
        assertNotNull(host.waitFor(LoginActivity.class, 5000));
    }
}
