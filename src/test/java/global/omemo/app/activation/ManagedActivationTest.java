package global.omemo.app.activation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.RestrictionsManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import co.silento.chat.ChatBackend;
import co.silento.chat.R;
import co.silento.chat.Screens;
import co.silento.stubs.ActivationEndpoints;
import co.silento.stubs.PortalStub;

import eu.pelnemex.conversations.services.XmppConnectionService;
import eu.pelnemex.conversations.ui.ActivationActivity;

import global.omemo.app.policy.PolicyManager;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

/** Job: an EMM-published activation secret activates the device from the first start. */
@RunWith(RobolectricTestRunner.class)
public class ManagedActivationTest {

    private PortalStub portal;
    private XmppConnectionService service;
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        portal = PortalStub.start();
        System.setProperty("silento.activation.origin", portal.baseUrl());
        service = ChatBackend.install();
    }

    @After
    public void tearDown() throws Exception {
        ChatBackend.shutdown();
        System.clearProperty("silento.activation.origin");
        portal.stop();
    }

    private void publish(Bundle restrictions) {
        shadowOf((RestrictionsManager) context.getSystemService(Context.RESTRICTIONS_SERVICE))
                .setApplicationRestrictions(restrictions);
    }

    private static Bundle bundle(String... keyValues) {
        final Bundle b = new Bundle();
        for (int i = 0; i < keyValues.length; i += 2) b.putString(keyValues[i], keyValues[i + 1]);
        return b;
    }

    @Test
    public void firstStartRedeemsEveryManagedSecret() throws Exception {
        publish(bundle(ManagedActivation.KEY_PORTAL_BASE, portal.baseUrl(), ManagedActivation.KEY_ACTIVATION_SECRETS,
                new JSONArray().put(ActivationEndpoints.createSecret(portal)).put(ActivationEndpoints.createSecret(portal)).toString()));
        final Activity hub = Screens.launch();
        ChatBackend.await(hub::isFinishing);
        final Intent next = shadowOf(hub).getNextStartedActivity();
        assertEquals(ActivationActivity.class.getName(), next.getComponent().getClassName());
        final ActivationActivity activation = Robolectric.buildActivity(ActivationActivity.class, next).setup().get();
        ChatBackend.await(activation::isFinishing);
        assertEquals(2, service.accounts.size());
        assertNotNull(new PolicyManager(context).getDeviceToken());
    }

    @Test
    public void secretsArrayWinsBlanksAndRedeemedAreSkippedAndFiveAtMost() throws Exception {
        new PolicyManager(context).recordActivatedAccount("a@chat.local", portal.baseUrl(), "tok", 0,
                new JSONObject(), "used", true);
        publish(bundle(ManagedActivation.KEY_ACTIVATION_SECRETS, "[\"used\", \" \", \"s1\", 2, \"s3\", \"s4\", \"s5\", \"s6\"]",
                ManagedActivation.KEY_ACTIVATION_SECRET, "single"));
        final List<Uri> uris = ManagedActivation.activationUris(context);
        assertEquals(5, uris.size());
        assertEquals("s1", uris.get(0).getQueryParameter("secret"));
        assertEquals("2", uris.get(1).getQueryParameter("secret"));
        assertEquals("https://portal.example", uris.get(0).getQueryParameter("base"));

        publish(bundle(ManagedActivation.KEY_ACTIVATION_SECRETS, "not json", ManagedActivation.KEY_ACTIVATION_SECRET, " single "));
        assertEquals("single", ManagedActivation.activationUri(context).getQueryParameter("secret"));
        publish(bundle(ManagedActivation.KEY_ACTIVATION_SECRETS, "[\"\"]", ManagedActivation.KEY_ACTIVATION_SECRET, "single"));
        assertTrue(ManagedActivation.activationUris(context).isEmpty());
        publish(bundle(ManagedActivation.KEY_PORTAL_BASE, "", ManagedActivation.KEY_ACTIVATION_SECRET, "single"));
        assertTrue(ManagedActivation.activationUris(context).isEmpty());
    }

    @Test
    public void theDefaultPortalBaseIsNotTheTrustedOrigin() throws Exception {
        publish(bundle(ManagedActivation.KEY_ACTIVATION_SECRET, ActivationEndpoints.createSecret(portal)));
        final ActivationActivity activation = Robolectric.buildActivity(ActivationActivity.class,
                new Intent(context, ActivationActivity.class)).setup().get();
        ChatBackend.await(() -> activation.errorView.getVisibility() == View.VISIBLE);
        assertTrue(activation.errorView.getText().toString().contains(context.getString(R.string.activation_link_untrusted)));
        assertEquals(0, service.accounts.size());
    }
}
