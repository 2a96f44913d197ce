package global.omemo.app.miniapps.oncall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import co.silento.chat.ActivatedPortal;
import co.silento.stubs.OnCallEndpoints;

import global.omemo.app.miniapps.MiniAppTesting;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.time.Instant;

/** The schedule rules the on-call screens rest on: roles of shares, the shift window, who is on call. */
@RunWith(RobolectricTestRunner.class)
public class OnCallRulesTest {

    @Rule public final ActivatedPortal activated = new ActivatedPortal();
    private final Context ctx = RuntimeEnvironment.getApplication();

    private static String at(long offsetMinutes) {
        return Instant.ofEpochMilli(System.currentTimeMillis() + offsetMinutes * 60_000).toString();
    }

    private static void refused(String code, ThrowingRunnable r) throws Exception {
        try {
            r.run();
            fail("expected " + code);
        } catch (IOException e) {
            assertTrue(e.getMessage(), e.getMessage().startsWith(code));
        }
    }

    interface ThrowingRunnable {
        void run() throws Exception;
    }

    /** Switches this device to a second token bound to {@code jid}; returns the owner's token. */
    private String becomeGrantee(String jid) {
        final String owner = activated.token;
        final String other = activated.portal.issueDeviceToken();
        OnCallEndpoints.bindJid(activated.portal, other, jid);
        MiniAppTesting.activate(activated.portal, other);
        return owner;
    }

    @Test
    public void sharesGiveViewersReadAccessAdminsEditingAndOnlyTheOwnerDeletes() throws Exception {
        final String id = OnCallClient.createSchedule(ctx, "ER", null).id;
        OnCallClient.shareSchedule(ctx, id, "vic@chat.local", "VIEWER");
        final String ownerToken = becomeGrantee("vic@chat.local");
        final String granteeToken = MiniAppTesting.token();
        assertEquals("VIEWER", OnCallClient.getSchedule(ctx, id).role);
        refused("http_403", () -> OnCallClient.addShift(ctx, id, "a@chat.local", "A", null, null, at(0), at(60)));

        MiniAppTesting.activate(activated.portal, ownerToken);
        final String shareId = OnCallClient.getSchedule(ctx, id).shares.get(0).id;
        OnCallClient.setShareRole(ctx, id, shareId, "ADMIN");
        MiniAppTesting.activate(activated.portal, granteeToken);
        OnCallClient.addShift(ctx, id, "a@chat.local", "A", null, null, at(0), at(60));
        refused("http_403", () -> OnCallClient.deleteSchedule(ctx, id));

        MiniAppTesting.activate(activated.portal, ownerToken);
        OnCallClient.revokeShare(ctx, id, shareId);
        OnCallClient.deleteSchedule(ctx, id);
        assertTrue(OnCallClient.listSchedules(ctx).isEmpty());
    }

    @Test
    public void aRevokedShareLosesTheScheduleAndItsShiftsFromCurrent() throws Exception {
        final String id = OnCallClient.createSchedule(ctx, "Ward 3", "W3").id;
        OnCallClient.addShift(ctx, id, "a@chat.local", "Amy", null, null, at(-5), at(55));
        OnCallClient.shareSchedule(ctx, id, "vic@chat.local", "VIEWER");
        final String ownerToken = becomeGrantee("vic@chat.local");
        assertEquals("Amy", OnCallClient.getCurrent(ctx).now.name);

        MiniAppTesting.activate(activated.portal, ownerToken);
        OnCallClient.revokeShare(ctx, id, OnCallClient.getSchedule(ctx, id).shares.get(0).id);
        becomeGrantee("vic@chat.local");
        assertNull(OnCallClient.getCurrent(ctx).now);
        assertFalse(OnCallClient.listSchedules(ctx).iterator().hasNext());
        refused("http_404", () -> OnCallClient.getSchedule(ctx, id));
    }

    @Test
    public void shiftsMustEndAfterTheyStartAndEndedShiftsAreNotCurrent() throws Exception {
        final String id = OnCallClient.createSchedule(ctx, "Lab", null).id;
        final String inAnHour = at(60);
        refused("http_400", () -> OnCallClient.addShift(ctx, id, "a@chat.local", "A", null, null, inAnHour, inAnHour));
        OnCallClient.addShift(ctx, id, "old@chat.local", "Old", null, null, at(-120), at(-60));
        final OnCallClient.CurrentSchedule current = OnCallClient.getCurrent(ctx);
        assertNull(current.now);
        assertNull(current.next);
        assertTrue(current.upcoming.isEmpty());
    }
}
