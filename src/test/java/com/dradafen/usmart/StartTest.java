/*
 * Checks a cold start. The launcher activity is WelcomeActivity, which is then replaced by
 * LoginActivity within 10 s, and the login screen carries its email field and login button. The
 * MQTT service is bound before launch, and no test server is started.
 */
package com.dradafen.usmart;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.dradafen.usmart.activity.LoginActivity;
import com.dradafen.usmart.activity.WelcomeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void startsOnTheSplashThenTheLoginScreenWithoutASavedToken() {
        TestHost.bindMqttService();
        TestHost host = new TestHost();
        assertTrue(host.launch() instanceof WelcomeActivity);
        LoginActivity login = host.waitFor(LoginActivity.class, 10000);
        assertNotNull(login);
        assertNotNull(login.findViewById(R.id.email));
        assertNotNull(login.findViewById(R.id.login));
    }
}
