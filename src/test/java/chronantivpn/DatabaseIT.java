package chronantivpn;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.StringJoiner;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The blacklist and the protection list on MariaDB (SQLDatabase) through the hosts, each result checked in the
 * tables too. Needs MariaDB on 127.0.0.1:3306 with the database and user chronantivpn / chronantivpn (.ci/run makes
 * them); skipped without it. Runs in this machine's network namespace, since the database listens there.
 */
class DatabaseIT {

    /**
     * The local server runs without TLS, so SSL is turned off in the URL.
     */
    static final String URL = "jdbc:mysql://127.0.0.1:3306/chronantivpn?useSSL=false";
    /**
     * Written into the fetcher's cache file, and later compared with the name-made UUID.
     */
    static final String STEVE = "8667ba71-b85a-4004-af54-457a9734eed7";

    /** A fresh state: the plugin creates the tables again at start. */
    @BeforeEach
    void dropTables() {
        // A failed connection turns the test into a skipped one through the assumption, not a
        // failure.
        try (Connection connection = DriverManager.getConnection(URL, "chronantivpn", "chronantivpn");
             Statement statement = connection.createStatement()) {
            // Both tables in one statement; IF EXISTS lets the very first run pass.
            statement.execute("DROP TABLE IF EXISTS chronantivpn_blacklist, chronantivpn_protection");
        } catch (SQLException ex) {
            assumeTrue(false, "No MariaDB for chronantivpn on 127.0.0.1:3306: " + ex.getMessage());
        }
    }

    /**
     * Only ever called with the two fixed table names, which are joined into the query as they
     * stand.
     */
    static List<String> rows(String table) throws SQLException {
        List<String> rows = new ArrayList<>();
        try (Connection connection = DriverManager.getConnection(URL, "chronantivpn", "chronantivpn");
             Statement statement = connection.createStatement();
             ResultSet result = statement.executeQuery("SELECT * FROM " + table + " ORDER BY id")) {
            int columns = result.getMetaData().getColumnCount();
            while (result.next()) {
                StringJoiner row = new StringJoiner(" | ");
                // Column 1 is left out; with 5 columns, values 2 to 5 are joined as "a | b | c |
                // d".
                for (int i = 2; i <= columns; i++) {
                    row.add(result.getString(i));
                }
                rows.add(row.toString());
            }
        }
        return rows;
    }

    /** A host with the default antivpn.yml in place (as the first start writes it) and the Database settings on the local MariaDB. */
    static Host host(String platform, String port, String password, String... options) throws Exception {
        Host host = new Host(platform, options);
        // Files.copy needs the parent folder, and it would fail if the file already existed.
        Files.createDirectories(host.file("antivpn.yml").getParent());
        Files.copy(Host.ROOT.resolve("src/main/resources/antivpn.yml"), host.file("antivpn.yml"));
        host.set("antivpn.yml", "Blacklist-mode.Sockets", List.of());
        host.set("antivpn.yml", "Blacklist-motd.Enabled", true);
        host.set("antivpn.yml", "Database.Hostname", "127.0.0.1");
        host.set("antivpn.yml", "Database.Port", port); // text, as CreateConf reads it
        host.set("antivpn.yml", "Database.Database", "chronantivpn");
        host.set("antivpn.yml", "Database.Username", "chronantivpn");
        host.set("antivpn.yml", "Database.Password", password);
        return host;
    }

    static String offline(String name) {
        // Version 3 UUID from "OfflinePlayer:" plus the name in UTF-8, the form the offline-mode
        // tests expect.
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)).toString();
    }

    static String strip(String text) {
        // Unlike BungeeIT, drops the ANSI and § codes together, so the tests compare plain text
        // only.
        return text.replaceAll("\u001B\\[[0-9;]*m", "").replaceAll("§.", "");
    }

    /** What followed the typed line, up to the next typed line other than a sleep. */
    static String after(String out, String line) {
        int start = out.indexOf("> " + line + "\n");
        assertTrue(start >= 0, line);
        start += line.length() + 3;
        int end = start;
        // Sleep lines are stepped over, so output printed during a sleep belongs to the command
        // before it.
        while ((end = out.indexOf("\n> ", end)) >= 0 && out.startsWith("\n> sleep", end)) {
            end++;
        }
        return out.substring(start, end < 0 ? out.length() : end);
    }

    /** The completions printed for a typed tab line (BungeeCord gives them in no fixed order). */
    static Set<String> tab(String out, String line) {
        // The first "[tab] " line after the typed line.
        Matcher matcher = Pattern.compile("\\[tab\\] (.*)").matcher(after(out, line));
        assertTrue(matcher.find(), out);
        // A set, since the order varies; Set.of throws if a completion appears twice.
        return Set.of(matcher.group(1).split(", "));
    }

    @Test
    void blacklistOnBungee() throws Exception {
        // Offline mode: the UUIDs are made from the names, no fetch to wait for
        Host host = host("bungee", "3306", "chronantivpn", "--offline");
        String out = strip(host.run(
                "blacklist add Steve 1.2.3.4 Griefing", "sleep 0.5", "blacklist add Alex Cheating", "sleep 0.5",
                "blacklist check Steve", "blacklist list", "sleep 0.5",
                "tab console blacklist remove ",
                "ping 1.2.3.4", "ping 1.2.3.8",
                "join Notch 1.2.3.4", "sleep 0.5",
                "blacklist remove Alex", "sleep 0.5",
                "blacklist remove Alex", "sleep 0.5"));

        assertTrue(out.contains("Steve (1.2.3.4) has been added to the blacklist! [Griefing]"), out);
        // An add without an address shows Unknown and stores no address.
        assertTrue(out.contains("Alex (Unknown) has been added to the blacklist! [Cheating]"), out);
        assertTrue(out.contains("Data check successful: (Steve)") && out.contains("Uuid (" + offline("Steve") + ")")
                && out.contains("Address (1.2.3.4)") && out.contains("Reason (Griefing)"), out);
        assertTrue(out.contains("Blacklisted: Steve, Alex."), out);
        assertEquals(Set.of("Steve", "Alex"), tab(out, "tab console blacklist remove "));
        assertTrue(after(out, "ping 1.2.3.4").contains("Reason: Griefing"), out);
        // An address that is not blacklisted gets the normal MOTD, without a reason.
        assertFalse(after(out, "ping 1.2.3.8").contains("Reason"), out);
        // The join check: the address of a blacklisted name kicks with the stored reason
        assertTrue(out.contains("[kick Notch] Griefing"), out);
        // The second remove of the same name answers that it is not on the list.
        assertTrue(out.contains("Alex has been removed from the blacklist!") && out.contains("Alex is not on the blacklist!"), out);

        // The removed entry is gone from the table; the kept one carries the UUID made from its
        // name.
        assertEquals(List.of("Steve | " + offline("Steve") + " | 1.2.3.4 | Griefing"), rows("chronantivpn_blacklist"));
    }

    @Test
    void protectionOnBungee() throws Exception {
        Host host = host("bungee", "3306", "chronantivpn", "--offline");
        String out = strip(host.run(
                "protection add Notch 1.2.3.6", "sleep 0.5",
                "protection add Notch 1.2.3.7", "protection add Alex 1.2.3.9", "sleep 0.5",
                "protection check Notch", "protection list", "sleep 0.5",
                "tab console protection remove ", "tab console protection remove Notch ",
                "join Notch 1.2.3.10", "sleep 0.5", "join Notch 1.2.3.7", "sleep 0.5", "quit Notch",
                "protection remove Notch 1.2.3.6", "protection remove Alex", "sleep 0.5",
                "protection remove Alex", "sleep 0.5"));

        assertTrue(out.contains("User Notch protected successfully! (1.2.3.7)"), out);
        // A second add for the same name appends the address instead of replacing it.
        assertTrue(out.contains("Address (1.2.3.6, 1.2.3.7)"), out);
        assertTrue(out.contains("Protected: Notch, Alex."), out);
        assertEquals(Set.of("Notch", "Alex"), tab(out, "tab console protection remove "));
        assertEquals(Set.of("1.2.3.6", "1.2.3.7"), tab(out, "tab console protection remove Notch "));
        // The join check: the protected name from another address is kicked, from its own it is let in
        assertEquals(1, out.split("\\[kick Notch\\] The user is under protection!", -1).length - 1, out);
        assertTrue(out.contains("User Notch removed from protection successfully!"), out);
        assertTrue(out.contains("User Alex removed from protection successfully!"), out);
        assertTrue(out.contains("The user Alex is not under protection!"), out);

        // Removing one address keeps the entry with the other; the name removed without an address
        // is gone entirely.
        assertEquals(List.of("Notch | " + offline("Notch") + " | 1.2.3.7"), rows("chronantivpn_protection"));
    }

    /**
     * setBlacklist keeps the earlier UUIDs and addresses, the address only when it is checked (a valid one given);
     * the blacklist menu (Paper) shows the rows and its unblacklist window removes one.
     */
    @Test
    void blacklistMergeAndMenuOnPaper() throws Exception {
        Host host = host("paper", "3306", "chronantivpn", "--offline");
        // The first UUID from the fetcher's cache (no fetch to wait for), the second one made from the name
        Files.createDirectories(host.file("data"));
        Files.writeString(host.file("data/uuid.yml"), "Steve: " + STEVE + "\n");
        // PREMIUM takes the cached UUID; the switch to CRACKED before the next adds gives the
        // name-made one, and both are kept.
        host.set("antivpn.yml", "UUID-fetcher.Mode", "PREMIUM");
        host.run("blacklist add Steve 1.2.3.4 Griefing", "sleep 0.5");
        host.set("antivpn.yml", "UUID-fetcher.Mode", "CRACKED");
        String out = strip(host.run(
                "blacklist add Steve 1.2.3.5 Again", "sleep 0.5",
                "blacklist add Steve Third", "sleep 0.5", "blacklist add Alex 1.2.3.9 Cheating", "sleep 0.5",
                "blacklist check Steve", "sleep 0.5",
                "ping 1.2.3.4",
                "join jeb_ 1.2.3.8 localhost:25565 op", "sleep 0.5",
                // The menu fetches the skins
                "as jeb_ blacklistmenu", "sleep 4",
                "click jeb_ 1", "sleep 0.5",
                "click jeb_ 2", "sleep 1"));

        // The add without an address keeps the stored addresses and only replaces the reason.
        assertTrue(out.contains("Steve (Unknown) has been added to the blacklist! [Third]"), out);
        assertTrue(out.contains("Uuid (" + STEVE + ", " + offline("Steve") + ")") && out.contains("Address (1.2.3.4, 1.2.3.5)")
                && out.contains("Reason (Third)"), out);
        assertTrue(after(out, "ping 1.2.3.4").contains("Reason: Third"), out);
        assertTrue(out.contains("[slot 0] PLAYER_HEAD \"Steve\"") && out.contains("[slot 1] PLAYER_HEAD \"Alex\""), out);
        assertTrue(out.contains("Alex removed from the blacklist successfully!"), out);

        // The table stores the lists comma-joined without spaces, while the check output joins
        // them with ", ".
        assertEquals(List.of("Steve | " + STEVE + "," + offline("Steve") + " | 1.2.3.4,1.2.3.5 | Third"), rows("chronantivpn_blacklist"));
    }

    /**
     * A wrong password (Paper) or no database on the port (BungeeCord): the console says why, the plugin starts and stops,
     * saving fails with its message, a lookup answers "not on the list", the join check kicks with the database error.
     */
    @Test
    void unreachableDatabase() throws Exception {
        // Two causes: a wrong password on Paper, nothing listening on port 1 on BungeeCord.
        for (Host host : List.of(host("paper", "3306", "wrong", "--offline"), host("bungee", "1", "chronantivpn", "--offline"))) {
            String out = strip(host.run(
                    "blacklist add Steve 1.2.3.4 Griefing", "sleep 0.5",
                    "blacklist check Steve", "protection add Notch 1.2.3.6", "join jeb_ 1.2.3.8", "sleep 1"));

            assertTrue(out.contains(host.platform.equals("paper") ? "Could not connect to the database: Access denied"
                    : "Could not connect to the database: Communications link failure"), out);
            assertTrue(out.contains("ChronAntiVPN has started successfully!"), out);
            assertTrue(out.contains("The blacklist data cannot be saved: Steve"), out);
            assertTrue(out.contains("Failed to blacklist, as the data could not be saved!"), out);
            assertTrue(out.contains("Steve is not on the blacklist!"), out);
            assertTrue(out.contains("User Notch protection failed!"), out);
            assertTrue(out.contains("[kick jeb_] A database error occurred!"), out);
            assertTrue(out.contains("ChronAntiVPN has shutdown successfully!"), out);
            // A failed database save writes nothing to the YAML file.
            assertFalse(host.read("data/user.yml").contains("Steve"), host.read("data/user.yml"));
        }
    }
}
