/*
 * Tests the plugin's join check end to end. Each scenario builds a Host for one platform and
 * starts it once with no typed lines, so the plugin writes its files. It then edits antivpn.yml
 * keys through Host.set and starts the host again with typed joins, logins and sleeps. The
 * assertions read the captured output and data/user.yml. The shared helpers strip colour codes,
 * gather one player's kick lines and check that a player joined without a kick. Each scenario
 * lives in one private routine that a short test method calls once per platform.
 */
package chronantivpn;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

/**
 * The join check (KickMethods through AntiVPN, or through the AuthMe/nLogin fixers) on Paper and on BungeeCord,
 * against the services stand-in's addresses (stubs/services/data.txt).
 */
class JoinCheckIT {

    /**
     * joinCheck sets this as Discord-webhook.Url. Each post then shows up in the host's output as
     * a line starting with "[discord] ".
     */
    private static final String DISCORD = "http://localhost:8080/api/webhooks/1/test";

    /** A host that has written its files once, with the given antivpn.yml settings. */
    private static Host host(String platform, Map<String, Object> settings, String... options) throws Exception {
        Host host = new Host(platform, options);
        // A run with no lines only starts and stops the host, and that start makes the plugin
        // write antivpn.yml. Host.set reads the existing file, so calling it before this run would
        // fail.
        host.run();
        // Map.of gives no fixed order. That does no harm here because the keys are distinct and
        // each one is written on its own.
        for (Map.Entry<String, Object> setting : settings.entrySet()) {
            host.set("antivpn.yml", setting.getKey(), setting.getValue());
        }
        return host;
    }

    /** The output without ANSI escapes and colour codes. */
    private static String run(Host host, String... lines) throws Exception {
        // The first pattern removes ANSI colour escapes such as ESC[0;32m. The second removes a
        // section sign together with the character after it, so "§cBlocked" compares as "Blocked".
        return host.run(lines).replaceAll("\u001B\\[[0-9;]*m", "").replaceAll("§.", "");
    }

    /** The kick lines of a player, without the ones the host's stop sends. */
    private static String kicks(String out, String name) {
        // The prefix ends with the closing bracket and a space, so a kick of "Alexa" is not
        // counted for "Alex". Kicks ending with the two shutdown texts are dropped because the
        // typed stop disconnects every player still online. Without this filter, assertIn would
        // fail for all of them.
        return out.lines().filter(line -> line.startsWith("[kick " + name + "] "))
                .filter(line -> !line.endsWith("Server closed") && !line.endsWith("Proxy restarting."))
                .collect(Collectors.joining("\n"));
    }

    private static void assertKicked(String out, String name, String reason) {
        // Checks with contains on the joined kick lines, so the reason may sit inside a longer
        // kick text or in any one of several kick lines.
        assertTrue(kicks(out, name).contains(reason), name + " should be kicked with " + reason);
    }

    private static void assertIn(String out, String name) {
        // The trailing space pins the whole name in the echo of the typed join. The empty kick
        // string then shows that nothing refused the player before stop.
        assertTrue(out.contains("> join " + name + " "), name + " did not join");
        assertEquals("", kicks(out, name), name + " should be let in");
    }

    // One join check a start (online mode): a residential player gets in; a VPN is kicked, the notification
    // holder, the Discord webhook and (automatically) data/user.yml hear of it; an unresolved UUID is kicked.
    private static void joinCheck(String platform) throws Exception {
        // Emptying Blacklist-mode.Sockets turns off the open-port probe, so the address lookup
        // alone decides. Automatic makes a refused player land in data/user.yml.
        // Placeholder.Server supplies the "Server » Lobby" part of the webhook text.
        Host host = host(platform, Map.of("Blacklist-mode.Sockets", List.of(), "Blacklist-mode.Automatic", true,
                "Discord-webhook.Url", DISCORD, "Placeholder.Server", "Lobby"));
        // Alex joins first and holds the notification permission, so he is online to receive the
        // notice about Notch. The sleeps let each player's check finish before the next join
        // starts.
        String out = run(host, "join Alex 89.132.1.61 localhost:25565 chronantivpn.notification", "sleep 1",
                "join Steve 89.132.1.60", "sleep 1", "join Notch 104.238.128.30", "join Dan 89.132.1.62", "sleep 5");
        assertIn(out, "Alex");
        assertIn(out, "Steve");
        assertKicked(out, "Notch", "Blocked on the server vpn!");
        assertTrue(out.contains("[to Alex] [Notification] Notch error (Blocked on the server vpn!) connect here! [US]"), out);
        assertTrue(out.contains("[discord] {\"content\":\"⚠ We have detected suspicious activity!\\nReason » Blocked on the"
                + " server vpn!\\nUser » Notch\\nAddress » 104.238.128.30\\nIso » US\\nServer » Lobby\\n(Unsuccessful server"
                + " connection!)\"}"), out);
        String users = host.read("data/user.yml");
        assertTrue(users.contains("Notch:") && users.contains("104.238.128.30") && users.contains("Reason: Blocked on the server vpn!"), users);
        // The player who got in must leave no record; automatic blacklisting writes only refused
        // players.
        assertFalse(users.contains("Steve"), users);
        assertKicked(out, "Dan", "Failed to retrieve uuid!");
        // split with limit -1 keeps trailing empty pieces, so n occurrences give n + 1 pieces. One
        // post gives 2 pieces and a count of 1, so Dan's refusal must not cause a second post.
        assertEquals(1, out.split("\\[discord] ", -1).length - 1, "one Discord post");
    }

    @Test
    void paperJoinCheck() throws Exception {
        joinCheck("paper");
    }

    @Test
    void bungeeJoinCheck() throws Exception {
        joinCheck("bungee");
    }

    // Every refusal before the open ports, the exceptions and a failed lookup, in one run of each start.
    private static void refusals(String platform) throws Exception {
        // In offline mode ("--offline") names need no UUID lookup. These settings turn on the
        // country blacklist, a limit of one name per address, the permission exception and the
        // user-data exception lists. Each of these is met by one of the joins below.
        Host host = host(platform, Map.of("Blacklist-mode.Sockets", List.of(),
                "Isocode-check.Mode", "BLACKLIST", "Isocode-check.Isocode", List.of("CN"),
                "Address-limiter.Check", true, "Address-limiter.Max-count", 1,
                "Permission-exception.Enabled", true,
                "Userdata-exception.Usernames", List.of("Frank"), "Userdata-exception.Addresses", List.of("45.83.64.11")),
                "--offline");
        // customkick.yml exists only after the first run inside host(). The Json-Path with
        // %address% reads the isocode field of the looked-up address. Json-List names the value
        // that triggers this custom kick, which Ivan's join meets.
        host.set("customkick.yml", "Enabled", true)
                .set("customkick.yml", "CustomKick.proxycheck.checks.1.Json-Path", List.of("%address%", "isocode"))
                .set("customkick.yml", "CustomKick.proxycheck.checks.1.Json-List", List.of("RS"));
        // Admin joins as op and so receives the notifications. The blacklist and protection
        // commands come before the first sleep, so their entries are stored before Bob and Carl
        // join.
        String out = run(host,
                "join Admin 89.132.1.9 op",
                "join Steve 89.132.1.60",
                "blacklist add Bob 1.2.3.4 Griefing",
                "protection add Carl 1.2.3.5",
                "sleep 1",
                "join Alex 45.83.64.10",
                "join jeb_ 36.110.1.40",
                "join Herobrine 192.0.2.5",
                "join Bob 1.2.3.4",
                "join Carl 1.2.3.6",
                "join ab 89.132.1.70",
                "join Eve 45.83.64.12 localhost:25565 chronantivpn.exception",
                "join Frank 45.83.64.13",
                "join Gina 45.83.64.11",
                "join Hank 185.199.108.70",
                "join Ivan 79.101.1.1",
                "join Jack 2.3.4.5", "sleep 0.5",
                "join Kate 2.3.4.5", "sleep 0.5",
                "join Liam 2.3.4.5",
                "sleep 3",
                "quit Steve",
                "join Steve 95.24.1.50",
                "sleep 3");
        assertKicked(out, "Alex", "Blocked on the server proxy!");
        assertTrue(out.contains("[to Admin] [Notification] Alex error (Blocked on the server proxy!) connect here! [NL]"), out);
        assertKicked(out, "jeb_", "Blocked on the server isocode!");
        assertKicked(out, "Herobrine", "IP address is blacklisted!");
        assertKicked(out, "Bob", "Griefing");
        assertTrue(out.contains("[to Admin] [Notification] Bob is on the blacklist, hence his connection is unsuccessful!"), out);
        assertKicked(out, "Carl", "The user is under protection!");
        assertKicked(out, "ab", "Incorrect username!");
        // Admin is op, Eve holds the exception permission, Frank and Gina are on the user-data
        // exception lists, and Jack is the first name on his address. Every one of them must join
        // without a kick.
        for (String name : List.of("Admin", "Eve", "Frank", "Gina", "Hank", "Jack")) {
            assertIn(out, name);
        }
        assertTrue(out.contains("The API status is not correct!"), out);
        assertKicked(out, "Ivan", "TOR connections are not allowed! (RS)");
        assertFalse(kicks(out, "Ivan").contains("&"), "the example kick text holds no colour codes");
        // Max-count 1: the second name from one address is already one too many
        assertKicked(out, "Kate", "Excessive connections detected from this address!");
        assertKicked(out, "Liam", "Excessive connections detected from this address!");
        // Steve joined earlier in this run. He quits and returns from a different address, and the
        // kick reason names the isocode.
        assertKicked(out, "Steve", "Failed to deceive the isocode!");
        assertFalse(out.contains("[discord]"), "no webhook while the Url is none");
        assertFalse(host.read("data/user.yml").contains("Alex"), "no automatic blacklisting while it is off");
    }

    @Test
    void paperRefusals() throws Exception {
        refusals("paper");
    }

    @Test
    void bungeeRefusals() throws Exception {
        refusals("bungee");
    }

    // Loopback addresses only (the open-port check meets them): with a login plugin the check waits for the
    // login; then an open port and an address switch are refused, a closed port passes.
    private static void loopback(String platform, String login) throws Exception {
        // Port 443 is the one probed. The local-address list holds only the two listed prefixes,
        // so the loopback joins are not exempted as local. Switch-check.Address compares the
        // address of a returning player.
        Host host = host(platform, Map.of("Blacklist-mode.Sockets", List.of(443),
                "Address-check.Local-IP-address", List.of("192.168.", "10."), "Switch-check.Address", true),
                "--offline", login);
        String out = run(host, "join Oscar 127.0.0.1", "join Pat 127.0.0.5", "join Quinn 127.0.0.2", "sleep 2",
                "login Oscar", "register Pat", "login Quinn", "sleep 3",
                "quit Quinn", "join Quinn 127.0.0.3", "login Quinn", "sleep 2");
        // Takes everything printed before the first login echo. If that echo is missing, indexOf
        // returns -1 and substring throws, which fails the test.
        String beforeLogin = out.substring(0, out.indexOf("> login Oscar"));
        // Before any login there must be no kick and no lookup request, which shows the check
        // waits for the login plugin.
        assertFalse(beforeLogin.contains("[kick ") || beforeLogin.contains("GET /v2/"), beforeLogin);
        assertKicked(out, "Oscar", "IP address socket is blocked!");
        assertIn(out, "Pat");
        // Quinn quits and comes back from another loopback address before logging in again, and
        // the refusal names the address.
        assertKicked(out, "Quinn", "Failed to deceive the address!");
    }

    @Test
    void paperAuthMeLoopback() throws Exception {
        loopback("paper", "--authme");
    }

    @Test
    void bungeeNLoginLoopback() throws Exception {
        loopback("bungee", "--nlogin");
    }

    // Localhost mode: local addresses get in without a lookup, others are refused; blacklisting keeps no address.
    @Test
    void paperNLoginLocalhost() throws Exception {
        Host host = host("paper", Map.of("Blacklist-mode.Sockets", List.of(), "Localhost", true,
                "Blacklist-mode.Automatic", true), "--offline", "--nlogin");
        String out = run(host, "join Steve 127.0.0.2", "join Alex 45.83.64.10", "sleep 1",
                "register Steve", "login Alex", "sleep 2");
        assertIn(out, "Steve");
        assertKicked(out, "Alex", "IP address is blacklisted!");
        assertFalse(out.contains("GET /v2/"), out);
        // (?s) lets .* cross line breaks. The pattern requires an Alex entry whose Address list is
        // empty, followed by the blacklist reason.
        assertTrue(host.read("data/user.yml").matches("(?s).*Alex:.*Address: \\[].*Reason: IP address is blacklisted!.*"),
                host.read("data/user.yml"));
    }
}
