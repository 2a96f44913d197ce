package global.omemo.app.miniapps.mydevices;

import static co.silento.chat.ChatBackend.await;
import static global.omemo.app.miniapps.mydevices.MyDevicesJobsTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;

import co.silento.chat.R;
import co.silento.stubs.PolicyEndpoints;
import co.silento.stubs.PortalStub;

import com.sun.net.httpserver.HttpServer;

import global.omemo.app.miniapps.MiniAppTesting;
import global.omemo.app.policy.PolicyManager;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules the My devices jobs rest on: policy overrides, the create-policy result, gates and errors. */
@RunWith(RobolectricTestRunner.class)
public class MyDevicesRulesTest {

    private final Context ctx = RuntimeEnvironment.getApplication();

    @Test
    public void onlyValuesThatDifferFromTheSchemaDefaultsAreSent() throws Exception {
        MyDevicesClient.PolicyField vpn = new MyDevicesClient.PolicyField(new JSONObject("{\"key\":\"vpn\",\"default\":true}"));
        MyDevicesClient.PolicyField hide = new MyDevicesClient.PolicyField(new JSONObject("{\"key\":\"hide\",\"default\":null}"));
        MyDevicesClient.PolicyField relay = new MyDevicesClient.PolicyField(new JSONObject("{\"key\":\"relay\",\"type\":\"string\"}"));
        JSONObject values = new JSONObject().put("vpn", true).put("hide", true).put("relay", "");
        assertEquals("{\"hide\":true}", CreatePolicyActivity.overrides(Arrays.asList(vpn, hide, relay), values).toString());
    }

    @Test
    public void policyCreatedFromThePeerPickerIsAssignedToThePeer() throws Exception {
        PortalStub portal = MiniAppTesting.activatedPortal();
        PolicyEndpoints.setManagement(portal, MiniAppTesting.token(), "RESELLER", false, "c1", "c2");
        try {
            String id = MyDevicesClient.createPolicy(ctx, "Night shift", new JSONObject()).id;
            PeerDetailActivity d = Robolectric.buildActivity(PeerDetailActivity.class,
                    new Intent(ctx, PeerDetailActivity.class).putExtra("user_id", "u-cai").putExtra("user_label", "Cai")).setup().get();
            d.findViewById(R.id.peer_detail_set_policy).performClick();
            await(() -> MyDevicesJobsTest.dialog() != null && MyDevicesJobsTest.dialog().isShowing());
            MyDevicesJobsTest.pick(1);
            MyDevicesJobsTest.press(DialogInterface.BUTTON_POSITIVE);
            shadowOf(d).receiveResult(shadowOf(d).getNextStartedActivity(), Activity.RESULT_OK,
                    new Intent().putExtra("policy_id", id).putExtra("policy_name", "Night shift"));
            await(() -> text(d, R.id.peer_detail_policy).equals("Night shift"));
            assertEquals(id, MyDevicesClient.list(ctx).peers.get(2).policyId);
        } finally {
            portal.stop();
        }
    }

    @Test
    public void setPolicyIsOffInSelfScopeAndAdminOnlyIsExplained() throws Exception {
        PolicyManager.getPrefs(ctx).edit().putString("peer_management_scope", "SELF").apply();
        HttpServer server = server(403, "{\"error\":\"admin_only\"}");
        try {
            new PolicyManager(ctx).saveActivation("http://127.0.0.1:" + server.getAddress().getPort(), "dt_test", 0, new JSONObject());
            PeerDetailActivity d = Robolectric.buildActivity(PeerDetailActivity.class,
                    new Intent(ctx, PeerDetailActivity.class).putExtra("user_id", "u1").putExtra("user_label", "Me")).setup().get();
            assertFalse(d.findViewById(R.id.peer_detail_set_policy).isEnabled());
            d.findViewById(R.id.peer_detail_reissue).performClick();
            MyDevicesJobsTest.press(DialogInterface.BUTTON_POSITIVE);
            await(() -> text(d, R.id.peer_detail_status).equals("Re-issue failed: " + d.getString(R.string.my_devices_admin_only)));
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void clientErrorsCarryTheServersErrorOrTheStatusAndBody() throws Exception {
        assertError("not_activated", 0, null);
        assertError("policy_not_found", 404, "{\"error\":\"policy_not_found\"}");
        assertError("http_502:bad gateway", 502, "bad gateway");
        assertError("malformed_response", 200, "");
    }

    private static HttpServer server(int status, String body) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
        return server;
    }

    private void assertError(String expected, int status, String body) throws IOException {
        HttpServer server = server(status, body == null ? "" : body);
        try {
            String base = body == null ? null : "http://127.0.0.1:" + server.getAddress().getPort();
            new PolicyManager(ctx).saveActivation(base, "dt_test", 0, new JSONObject());
            MyDevicesClient.listPolicies(ctx);
            fail("no error");
        } catch (IOException e) {
            assertEquals(expected, e.getMessage());
        } finally {
            server.stop(0);
        }
    }
}
