/*
 * Signs in through the test host, signs out from the navigation drawer's menu, and checks the
 * result. The app must land on the login screen with the email still filled in, an empty saved
 * token and userId, and no token left on the server's user record.
 */
package com.dradafen.usmart.account;

import static com.dradafen.usmart.account.Ui.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.support.design.widget.NavigationView;
import android.view.Gravity;

import com.dradafen.usmart.R;
import com.dradafen.usmart.TestHost;
import com.dradafen.usmart.activity.LoginActivity;
import com.dradafen.usmart.activity.NewMainActivity;
import com.dradafen.usmart.stub.Store;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SignOutTest {
    @Test
    public void signsOutFromTheDrawerToTheLoginScreen() {
        TestHost host = new TestHost();
        NewMainActivity main = host.signIn();
        // Read before signing out, because signedInUser looks the user up by the saved userId,
        // which is empty once the app has signed out.
        Store.User user = signedInUser();
        // The drawer is opened first, then the sign-out entry of its menu is performed directly.
        main.drawer.openDrawer(Gravity.LEFT);
        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.signout_btn, 0);

        LoginActivity login = host.waitFor(LoginActivity.class, 10000);
        assertNotNull(login);
        assertEquals(str(R.string.signed_out), toast(host, str(R.string.signed_out)));
        assertEquals(user.email, text(login, R.id.email));
        assertEquals("", saved("token"));
        assertEquals("", saved("userId"));
        assertNull(user.token);
    }
}
