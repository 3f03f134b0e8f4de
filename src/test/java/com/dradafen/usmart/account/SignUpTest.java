/*
 * Drives the two-step sign-up from the login screen against the stub server. Step one sends the
 * email and waits for either step two or a refusal toast. Step two fills in the code, name, number
 * and both passwords. One test follows a new address through to the main screen and checks the
 * server's user record, the saved session and the first home. The other test walks through a taken
 * address, each password rule and a wrong code.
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
import com.dradafen.usmart.activity.SignUpActivity1;
import com.dradafen.usmart.activity.SignUpActivity2;
import com.dradafen.usmart.stub.Store;
import com.dradafen.usmart.stub.StubServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SignUpTest {
    private final TestHost host = new TestHost();

    /** From the login screen to step 2 of sign-up for the address; step 1 stays when the server refuses it. */
    private SignUpActivity2 stepOne(String email) {
        TestHost.startServer();
        TestHost.bindMqttService();
        host.launch();
        tap(host.waitFor(LoginActivity.class, 10000), R.id.signup);
        SignUpActivity1 step1 = host.waitFor(SignUpActivity1.class, 5000);
        type(step1, R.id.email, email);
        tap(step1, R.id.next_btn);
        // Waits for either outcome of Next: the step-two screen, or a toast that begins with the
        // get-code failure text. The reason follows that text, as the taken-address test shows.
        host.waitUntil(() -> host.top() instanceof SignUpActivity2
                || (ShadowToast.getTextOfLatestToast() != null && ShadowToast.getTextOfLatestToast().startsWith(str(R.string.sign_up_get_code_failed))), 10000);
        return host.top() instanceof SignUpActivity2 ? (SignUpActivity2) host.top() : null;
    }

    private void fill(SignUpActivity2 step2, String code, String password, String again) {
        type(step2, R.id.vertify_ed, code);
        type(step2, R.id.name, "Ann");
        type(step2, R.id.number, "5551234");
        type(step2, R.id.password, password);
        type(step2, R.id.password1, again);
        tap(step2, R.id.signup);
    }

    @Test
    public void signsUpWithTheMailedCodeAndLandsOnTheMainScreen() {
        // nanoTime makes the address new to the server on every run, so step one does not refuse
        // it as taken.
        String email = "new" + System.nanoTime() + "@mail.example";
        SignUpActivity2 step2 = stepOne(email);
        assertNotNull(step2);
        // lastCode reads the code the server recorded for this address, and both password entries
        // are the same valid text so every rule check passes.
        fill(step2, StubServer.start().lastCode(email, 1), "abc12345", "abc12345");
        assertNotNull(host.waitFor(NewMainActivity.class, 15000));
        Store.User user = StubServer.start().store.byEmail(email);
        assertEquals("Ann", user.name);
        assertEquals("5551234", user.mobile);
        assertEquals("abc12345", user.password);
        assertEquals(user.token, saved("token"));
        assertEquals(user.userId, saved("userId"));
        // Sign-up must leave the user exactly one visible first home, named My Family, with status
        // 1.
        assertEquals("My Family", StubServer.start().store.homesOf(user.userId).get(0).homeName);
        assertEquals(1, StubServer.start().store.homesOf(user.userId).get(0).status);
    }

    @Test
    public void refusesATakenEmailAWrongCodeAndPasswordsAgainstTheRules() {
        // This user is registered by the host beforehand, so step one must refuse the address and
        // stay on screen.
        String taken = TestHost.newUser().email;
        assertNull(stepOne(taken));
        assertTrue(host.top() instanceof SignUpActivity1);
        assertEquals(str(R.string.sign_up_get_code_failed) + str(R.string.email_exists), ShadowToast.getTextOfLatestToast());

        String email = "new" + System.nanoTime() + "@mail.example";
        // The refused step-one screen is still on top, so the fresh address is typed into the same
        // screen.
        type(host.top(), R.id.email, email);
        tap(host.top(), R.id.next_btn);
        SignUpActivity2 step2 = host.waitFor(SignUpActivity2.class, 10000);
        String code = StubServer.start().lastCode(email, 1);
        // Each row holds the password, its repeat and the toast expected: all digits, all letters,
        // too short, a character outside the rules, and two entries that differ. The messages must
        // all differ, because toast() passes as soon as the latest toast matches, so a row
        // repeating the previous text would pass on the old toast.
        String[][] refusals = {
                {"12345678", "12345678", str(R.string.pwd_not_all_num)},
                {"abcdefgh", "abcdefgh", str(R.string.pwd_not_all_letter)},
                {"ab1", "ab1", str(R.string.pwd_length_not_right)},
                {"abc#1234", "abc#1234", str(R.string.pwd_not_all_character)},
                {"abc12345", "abc12346", str(R.string.password_not_equal)},
        };
        for (String[] r : refusals) {
            fill(step2, code, r[0], r[1]);
            assertEquals(r[2], toast(host, r[2]));
        }
        // The valid password with a wrong code (the real one plus a digit) must be refused with
        // the server's message as sent, leaving step two open and no user stored.
        fill(step2, code + "9", "abc12345", "abc12345");
        assertEquals("verification code is wrong", toast(host, "verification code is wrong"));
        assertTrue(host.top() instanceof SignUpActivity2);
        assertNull(StubServer.start().store.byEmail(email));
    }
}
