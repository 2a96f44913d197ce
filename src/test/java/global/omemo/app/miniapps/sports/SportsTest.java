package global.omemo.app.miniapps.sports;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import co.silento.chat.R;
import co.silento.stubs.PortalStub;

import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.chip.ChipGroup;

import eu.pelnemex.conversations.ui.ShareWithActivity;

import global.omemo.app.policy.PolicyManager;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class SportsTest {

    private PortalStub portal;
    private String token;
    private Context ctx;

    @Before
    public void setUp() throws Exception {
        ctx = RuntimeEnvironment.getApplication();
        portal = PortalStub.start();
        token = portal.issueDeviceToken();
        new PolicyManager(ctx).saveActivation(portal.baseUrl(), token, 0, new JSONObject());
    }

    @After
    public void tearDown() {
        portal.stop();
    }

    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue("condition not met in time", condition.getAsBoolean());
    }

    private static List<String> column(RecyclerView list, int id) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            out.add(((TextView) list.findViewHolderForAdapterPosition(i).itemView.findViewById(id)).getText().toString());
        }
        return out;
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    @Test
    public void leaguesListShowsActiveLeaguesByGroupFiltersAndOpensOne() throws Exception {
        SportsActivity a = Robolectric.buildActivity(SportsActivity.class).setup().get();
        RecyclerView list = a.findViewById(R.id.sports_list);
        waitFor(() -> list.getAdapter().getItemCount() > 0 && list.findViewHolderForAdapterPosition(0) != null);
        assertEquals(List.of("NFL", "NBA", "NHL", "EPL"), column(list, R.id.sport_title));
        ChipGroup chips = a.findViewById(R.id.sport_filters);
        assertEquals(5, chips.getChildCount());
        assertEquals("Basketball", ((TextView) chips.getChildAt(2)).getText().toString());

        chips.getChildAt(2).performClick();
        waitFor(() -> list.getAdapter().getItemCount() == 1 && list.findViewHolderForAdapterPosition(0) != null);
        assertEquals(List.of("NBA"), column(list, R.id.sport_title));

        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(SportsEventsActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("basketball_nba", next.getStringExtra("sport_key"));
        assertEquals("NBA", next.getStringExtra("sport_title"));
    }

    @Test
    public void eventsShowEachSidesBestMoneylineAndOpenAGame() throws Exception {
        SportsEventsActivity a = Robolectric.buildActivity(SportsEventsActivity.class,
                new Intent(ctx, SportsEventsActivity.class).putExtra("sport_key", "basketball_nba")
                        .putExtra("sport_title", "NBA")).setup().get();
        RecyclerView list = a.findViewById(R.id.events_list);
        waitFor(() -> list.getAdapter().getItemCount() == 2 && list.findViewHolderForAdapterPosition(1) != null);
        assertEquals("NBA", ((MaterialToolbar) a.findViewById(R.id.toolbar)).getTitle().toString());

        SportsClient.SportEvent e = SportsClient.getOdds(ctx, "basketball_nba").get(0);
        View row = list.findViewHolderForAdapterPosition(0).itemView;
        assertEquals(e.awayTeam + "  @  " + e.homeTeam, text(row, R.id.event_matchup));
        assertEquals(best(e, e.awayTeam), text(row, R.id.event_best_away));
        assertEquals(best(e, e.homeTeam), text(row, R.id.event_best_home));

        row.performClick();
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(SportsEventDetailActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("basketball_nba", next.getStringExtra("sport_key"));
        assertEquals(e.id, next.getStringExtra("event_id"));
    }

    /** The highest-paying moneyline across the books, found by hand. */
    private static String best(SportsClient.SportEvent e, String team) {
        String shown = null;
        double top = -1;
        for (SportsClient.Bookmaker b : e.bookmakers) {
            for (SportsClient.Outcome o : b.markets.get(0).outcomes) {
                double pays = o.price > 0 ? o.price : 10000.0 / -o.price;
                if (o.name.equals(team) && pays > top) {
                    top = pays;
                    shown = (o.price > 0 ? "+" : "") + o.price + "  " + b.title;
                }
            }
        }
        return shown;
    }

    @Test
    @Config(qualifiers = "h1600dp")
    public void gameShowsEveryBooksLinesTintsTheBestAndSharesTheOdds() throws Exception {
        SportsClient.SportEvent e = SportsClient.getOdds(ctx, "americanfootball_nfl").get(0);
        SportsEventDetailActivity a = Robolectric.buildActivity(SportsEventDetailActivity.class,
                new Intent(ctx, SportsEventDetailActivity.class).putExtra("sport_key", "americanfootball_nfl")
                        .putExtra("event_id", e.id)).setup().get();
        RecyclerView books = a.findViewById(R.id.books_list);
        waitFor(() -> books.getAdapter().getItemCount() == 3 && books.findViewHolderForAdapterPosition(2) != null);
        assertEquals(e.awayTeam + "  @  " + e.homeTeam, text(a.getWindow().getDecorView(), R.id.event_header));

        int green = a.getColor(R.color.book_amount_positive);
        int tinted = 0;
        for (int i = 0; i < 3; i++) {
            LinearLayout lines = books.findViewHolderForAdapterPosition(i).itemView.findViewById(R.id.book_lines);
            assertEquals(6, lines.getChildCount());
            assertEquals("Moneyline", text(lines.getChildAt(0), R.id.line_label));
            assertEquals("Total", text(lines.getChildAt(5), R.id.line_label));
            for (int j = 0; j < 6; j++) {
                if (((TextView) lines.getChildAt(j).findViewById(R.id.line_price)).getCurrentTextColor() == green) tinted++;
            }
        }
        assertEquals(6, tinted);

        MaterialToolbar toolbar = a.findViewById(R.id.toolbar);
        toolbar.getMenu().performIdentifierAction(R.id.action_share_odds, 0);
        Intent share = shadowOf(a).getNextStartedActivity();
        assertEquals(ShareWithActivity.class.getName(), share.getComponent().getClassName());
        assertEquals(Intent.ACTION_SEND, share.getAction());
        String body = share.getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(body.startsWith(e.awayTeam + " @ " + e.homeTeam + "  ·  NFL\n\nMoneyline:\n  " + e.awayTeam + ": "));
        assertTrue(body.contains("\nSpread:\n") && body.contains("\nTotal:\n  Over +44.5: "));
        assertTrue(body.endsWith("\nShared from Silento SportsBook"));
    }

    @Test
    public void oddsRulesPickTheBestPayingBook() throws Exception {
        assertEquals(150.0, SportsClient.payoutPer100(150), 0);
        assertEquals(50.0, SportsClient.payoutPer100(-200), 0);
        assertEquals("+0", SportsClient.formatPrice(0));
        assertEquals("-110", SportsClient.formatPrice(-110));

        SportsClient.SportEvent e = new SportsClient.SportEvent(new JSONObject("{\"id\":\"g\",\"homeTeam\":\"H\",\"awayTeam\":\"A\","
                + "\"bookmakers\":[" + book("a", -120, 100) + "," + book("b", -105, -110) + "," + book("c", -105, 105) + "]}"));
        assertEquals("b", SportsClient.bestBookFor(e, "h2h", "H").bookKey);
        assertEquals("c", SportsClient.bestBookFor(e, "h2h", "A").bookKey);
        assertNull(SportsClient.bestBookFor(e, "totals", "Over"));
    }

    private static String book(String key, int home, int away) {
        return "{\"key\":\"" + key + "\",\"title\":\"" + key + "\",\"markets\":[{\"key\":\"h2h\",\"outcomes\":["
                + "{\"name\":\"H\",\"price\":" + home + "},{\"name\":\"A\",\"price\":" + away + "}]}]}";
    }

    @Test
    public void failuresShowFriendlyCopy() throws Exception {
        SportsEventsActivity unknown = Robolectric.buildActivity(SportsEventsActivity.class,
                new Intent(ctx, SportsEventsActivity.class).putExtra("sport_key", "curling_world")).setup().get();
        TextView banner = unknown.findViewById(R.id.error_banner);
        waitFor(() -> banner.getVisibility() == View.VISIBLE);
        assertEquals("This content is no longer available.", banner.getText().toString());

        SportsEventDetailActivity gone = Robolectric.buildActivity(SportsEventDetailActivity.class,
                new Intent(ctx, SportsEventDetailActivity.class).putExtra("sport_key", "soccer_epl")
                        .putExtra("event_id", "finished")).setup().get();
        TextView goneBanner = gone.findViewById(R.id.error_banner);
        waitFor(() -> goneBanner.getVisibility() == View.VISIBLE);
        assertEquals("This game is no longer available.", goneBanner.getText().toString());

        portal.revokeDeviceToken(token);
        SportsActivity leagues = Robolectric.buildActivity(SportsActivity.class).setup().get();
        TextView leaguesBanner = leagues.findViewById(R.id.error_banner);
        waitFor(() -> leaguesBanner.getVisibility() == View.VISIBLE);
        assertEquals("Your session has expired. Contact your admin.", leaguesBanner.getText().toString());

        assertEquals("This feature isn't set up on your account yet. Contact your admin.", SportsClient.friendlyError("not_activated"));
        assertEquals("You're refreshing too quickly. Wait a moment and try again.", SportsClient.friendlyError("http_429"));
        assertEquals("That sport or event isn't available right now.", SportsClient.friendlyError("http_400: bad"));
        assertEquals("The server is having trouble right now. Try again in a moment.", SportsClient.friendlyError("http_503"));
        assertEquals("Couldn't read the latest data. Try again.", SportsClient.friendlyError("malformed_odds"));
        assertEquals("Couldn't load right now. Check your connection and try again.", SportsClient.friendlyError(null));
    }
}
