package co.silento.stubs;

import org.json.JSONArray;
import org.json.JSONObject;

import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.List;
import java.util.Map;

/**
 * STAND-IN for the portal's sportsbook odds (/api/v1/sports): a catalogue of leagues with team
 * ratings; each active league plays its teams in pairs on the coming days, and every bookmaker
 * prices the games from the ratings with its own margin and lean (American odds).
 */
final class SportsEndpoints {

    private SportsEndpoints() {}

    /** perPoint: rating points worth one point on the scoreboard (sets the spread). */
    record League(String key, String group, String title, boolean active, double total, double perPoint,
                  Map<String, Integer> ratings) {}

    record Book(String key, String title, double margin, double lean) {}

    static final List<League> LEAGUES = List.of(
            new League("americanfootball_nfl", "American Football", "NFL", true, 44.5, 25,
                    Map.of("Kansas City Chiefs", 1650, "Buffalo Bills", 1620, "Detroit Lions", 1600,
                            "Dallas Cowboys", 1540)),
            new League("basketball_nba", "Basketball", "NBA", true, 224.5, 28,
                    Map.of("Boston Celtics", 1680, "Denver Nuggets", 1630, "Los Angeles Lakers", 1560,
                            "Miami Heat", 1540)),
            new League("icehockey_nhl", "Ice Hockey", "NHL", true, 6.5, 120,
                    Map.of("Edmonton Oilers", 1580, "Florida Panthers", 1600)),
            new League("soccer_epl", "Soccer", "EPL", true, 2.5, 150,
                    Map.of("Arsenal", 1640, "Liverpool", 1650)),
            new League("baseball_mlb", "Baseball", "MLB", false, 8.5, 120, Map.of()));

    static final List<Book> BOOKS = List.of(
            new Book("draftkings", "DraftKings", 0.045, 0.012),
            new Book("fanduel", "FanDuel", 0.040, -0.010),
            new Book("betmgm", "BetMGM", 0.055, 0.004));

    static void register(PortalStub p) {
        p.route("GET", "/api/v1/sports/leagues", req -> {
            final JSONArray out = new JSONArray();
            for (League l : LEAGUES) {
                out.put(new JSONObject().put("key", l.key).put("group", l.group).put("title", l.title)
                        .put("description", l.group + " · " + l.title).put("active", l.active));
            }
            return PortalStub.Response.ok(new JSONObject().put("leagues", out));
        });
        p.route("GET", "/api/v1/sports/{sportKey}/odds", req -> {
            final League league = LEAGUES.stream().filter(l -> l.key.equals(req.params.get("sportKey")))
                    .findFirst().orElse(null);
            if (league == null) return PortalStub.Response.error(404, "unknown_sport");
            final JSONArray events = new JSONArray();
            if (league.active) {
                final List<String> teams = league.ratings.keySet().stream().sorted().toList();
                final Instant day = Instant.now().truncatedTo(ChronoUnit.HOURS);
                for (int i = 0; i + 1 < teams.size(); i += 2) {
                    events.put(event(league, teams.get(i + 1), teams.get(i), day.plus(i / 2 + 1, ChronoUnit.DAYS)));
                }
            }
            return PortalStub.Response.ok(new JSONObject().put("events", events));
        });
    }

    private static JSONObject event(League league, String home, String away, Instant kickoff) throws Exception {
        final double pHome = 1 / (1 + Math.pow(10, (league.ratings.get(away) - league.ratings.get(home) - 40) / 400.0));
        final double spread = Math.round((league.ratings.get(away) - league.ratings.get(home) - 40) / league.perPoint * 2) / 2.0;
        final JSONArray books = new JSONArray();
        for (Book b : BOOKS) {
            final double home1 = clamp(pHome + b.lean) * (1 + b.margin);
            final double away1 = clamp(1 - pHome - b.lean) * (1 + b.margin);
            final JSONArray markets = new JSONArray()
                    .put(market("h2h", outcome(home, home1, null), outcome(away, away1, null)))
                    .put(market("spreads", outcome(home, (0.5 + b.lean) * (1 + b.margin), spread),
                            outcome(away, (0.5 - b.lean) * (1 + b.margin), -spread)))
                    .put(market("totals", outcome("Over", (0.5 - b.lean) * (1 + b.margin), league.total),
                            outcome("Under", (0.5 + b.lean) * (1 + b.margin), league.total)));
            books.put(new JSONObject().put("key", b.key).put("title", b.title)
                    .put("lastUpdate", Instant.now().toString()).put("markets", markets));
        }
        return new JSONObject()
                .put("id", Integer.toHexString((league.key + home + away + kickoff).hashCode()))
                .put("sportKey", league.key).put("sportTitle", league.title)
                .put("commenceTime", kickoff.toString())
                .put("homeTeam", home).put("awayTeam", away)
                .put("bookmakers", books);
    }

    private static double clamp(double p) {
        return Math.max(0.02, Math.min(0.98, p));
    }

    private static JSONObject market(String key, JSONObject a, JSONObject b) throws Exception {
        return new JSONObject().put("key", key).put("lastUpdate", Instant.now().toString())
                .put("outcomes", new JSONArray().put(a).put(b));
    }

    /** An outcome priced from its implied probability q: favourites negative, underdogs positive. */
    private static JSONObject outcome(String name, double q, Double point) throws Exception {
        final int price = q >= 0.5 ? (int) -Math.round(100 * q / (1 - q)) : (int) Math.round(100 * (1 - q) / q);
        return new JSONObject().put("name", name).put("price", price).put("point", point == null ? JSONObject.NULL : point);
    }
}
