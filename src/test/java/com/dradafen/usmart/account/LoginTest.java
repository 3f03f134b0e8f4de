/*
 * Drives the login screen against the test server. A valid login stores the token and the home id.
 * It also makes the server create one active home named "My Family", which then appears on screen.
 * Invalid input or a failed home-list reply keeps the app on the login screen.
 */
package com.dradafen.usmart.account;

import static com.dradafen.usmart.account.Ui.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.dradafen.usmart.R;
import com.dradafen.usmart.TestHost;
import com.dradafen.usmart.activity.LoginActivity;
import com.dradafen.usmart.activity.NewMainActivity;
import com.dradafen.usmart.stub.Store;
import com.dradafen.usmart.stub.StubServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {
    @Test
    public void logsInSavesTheSessionAndGetsAFirstHome() {
        TestHost host = new TestHost();
        NewMainActivity main = host.signIn();
        assertNotNull(main);
        // The token the server issued must equal the one the app saved.
        Store.User user = signedInUser();
        assertEquals(user.token, saved("token"));
        List<Store.Home> homes = StubServer.start().store.homesOf(user.userId);
        assertEquals(1, homes.size());
        assertEquals("My Family", homes.get(0).homeName);
        // The server's first home is expected to be active (status 1), and its hid is the one the
        // app saved.
        assertEquals(1, homes.get(0).status);
        assertEquals(homes.get(0).hid, saved("hid"));
        assertTrue(host.waitUntil(() -> TestHost.describe(host.top()).contains("\"My Family\""), 5000));
    }

    @Test
    public void refusesAnEmptyPasswordAMalformedEmailAndAWrongPassword() {
        TestHost.startServer();
        TestHost.bindMqttService();
        Store.User user = TestHost.newUser();
        TestHost host = new TestHost();
        host.launch();
        LoginActivity login = host.waitFor(LoginActivity.class, 10000);

        // Three attempts run in order on the same screen. The password field is still empty on the
        // first one.
        type(login, R.id.email, user.email);
        tap(login, R.id.login);
        assertEquals(str(R.string.pwd_not_null), toast(host, str(R.string.pwd_not_null)));

        type(login, R.id.email, "user.mail.example");
        type(login, R.id.password_ed, user.password);
        tap(login, R.id.login);
        assertEquals(str(R.string.email_not_right), toast(host, str(R.string.email_not_right)));

        type(login, R.id.email, user.email);
        type(login, R.id.password_ed, "wrong123");
        tap(login, R.id.login);
        // The toast is the login_failed string followed directly by the server's message.
        String refused = str(R.string.login_failed) + "wrong e-mail or password";
        assertEquals(refused, toast(host, refused));
        assertTrue(host.top() instanceof LoginActivity);
        // The server record has no token, and nothing is saved, so no session was created.
        assertNull(user.token);
        assertEquals("", saved("token"));
    }

    @Test
    public void aHomeListWithoutItsHomesEndsTheLoginWithAFailure() {
        TestHost.startServer();
        Store.User user = TestHost.newUser();
        TestHost host = new TestHost();
        host.launch();
        LoginActivity login = host.waitFor(LoginActivity.class, 10000);
        type(login, R.id.email, user.email);
        type(login, R.id.password_ed, user.password);
        // The override is set just before the tap, so it hits the home list request that this
        // login makes.
        TestHost.answerNext("/user/get/home/list.do", Map.of("resultCode", 1));
        tap(login, R.id.login);
        assertTrue(unreadable(host, str(R.string.login_failed)));
        // After the failure the app stays on the login screen.
        assertTrue(host.top() instanceof LoginActivity);
    }
}
