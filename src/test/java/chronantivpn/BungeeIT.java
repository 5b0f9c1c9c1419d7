/*
 * Starts three proxy hosts once, feeds each one typed console lines across two runs, and keeps the
 * stripped console output in static strings that every test reads. Between the two runs of a host,
 * Host.set edits its YAML files, so the second run starts on the files and edits the first run
 * left behind. The tests only read that shared state: they cut the output with after, block and
 * tab and load the written files with yaml. No test starts a proxy, so test order does not matter,
 * but every test depends on runProxies having finished.
 */
package chronantivpn;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.yaml.snakeyaml.Yaml;

/**
 * The BungeeCord start on the stand-in proxy (stubs/run bungee): three proxies, two runs each (the first
 * writes the files, the second runs with edited settings). Public addresses join only with
 * Blacklist-mode.Sockets empty; the open-port check meets loopback addresses only.
 */
class BungeeIT {

    /**
     * One Host per scenario; each keeps its directory across both runs, which is why the second
     * run can be checked against files the first one wrote.
     */
    static Host start, cmds, bedrock;
    /**
     * The output of each run after strip; the suffix 1 or 2 names the run.
     */
    static String start1, start2, cmds1, cmds2, bedrock1, bedrock2;
    /**
     * Read right after the first run, before metrics.yml is edited, so metricsFile can check the
     * second run kept the same serverUuid.
     */
    static String uuid1;

    /**
     * Runs before any test, so a failure here fails the whole class.
     */
    @BeforeAll
    static void runProxies() throws Exception {
        // Start and stop, then broken settings, colours, reload, Localhost mode and a wrong hostname mode
        start = new Host("bungee");
        start1 = strip(start.run("blacklist add Alex 45.83.64.10 Spam", "sleep 4"));
        uuid1 = (String) yaml(start, "metrics.yml").get("serverUuid");
        // Each broken value below is checked in brokenSettingsAreWarnedAndReplaced: an unknown
        // locale becomes en_US, "many" becomes 3, and the non-number "web" is dropped from the
        // list, leaving [80, 443].
        start.set("antivpn.yml", "Locale", "xx_XX");
        start.set("antivpn.yml", "Address-limiter.Max-count", "many");
        start.set("antivpn.yml", "Blacklist-mode.Sockets", List.of(80, "web", 443));
        // With Localhost on, the limiter and protection commands answer "Localhost server mode
        // enabled" and the ping gets the default MOTD instead of the blacklist one.
        start.set("antivpn.yml", "Localhost", true);
        start.set("antivpn.yml", "Blacklist-motd.Enabled", true);
        start.set("antivpn.yml", "Server-hostname.Mode", "BOGUS");
        // Written as the string "yes"; metricsFile expects the boolean true back after the run.
        start.set("metrics.yml", "enabled", "yes");
        start.set("color.yml", "HexColor.GradientColor", true);
        start.set("color.yml", "HexColor.RGBColor", true);
        // Mixes hex, legacy and gradient markup in one message; the colours test checks its
        // rendered § form after the plain "chronantivpn" line.
        start.set("locale/en_US.yml", "Reload-help", "&#FF0000Hex &9Blue <#00FF00>Grad</#0000FF>");
        start2 = strip(start.run("chronantivpn", "chronantivpn bogus", "tab console chronantivpn ", "chronantivpn reload",
                "sleep 2", "addresslimiter list 1.2.3.4", "protection list", "ping 45.83.64.10", "join Steve 1.2.3.4", "sleep 1"));

        // The commands on the YAML files, then the hostname whitelist, the MOTD, the limiter and /checker
        cmds = new Host("bungee");
        // Since after() skips sleep lines, the sleeps here keep late output, such as a UUID
        // lookup's result, inside the slice of the command before them.
        cmds1 = strip(cmds.run("blacklist add Steve 198.51.100.7 Griefing", "sleep 1", "blacklist add Alex 45.83.64.10 Spam",
                "sleep 1", "protection add Notch 89.132.1.60", "addresslimiter list 1.2.3.4", "sleep 5",
                "blacklist check Steve", "blacklist list", "protection check Notch", "protection list", "sleep 2",
                "tab console blacklist ", "tab console blacklist check ", "tab console protection ",
                "tab console protection remove Notch ", "blacklist remove Nobody", "blacklist add", "blacklist bogus",
                "protection add Notch", "sleep 1"));
        // Empties the socket list so the public addresses in the second run can join at all.
        cmds.set("antivpn.yml", "Blacklist-mode.Sockets", List.of());
        cmds.set("antivpn.yml", "Blacklist-motd.Enabled", true);
        cmds.set("antivpn.yml", "Address-limiter.Check", true);
        // With WHITELIST and EQUALS only the exact host "play.example.net:25565" passes, so
        // Herobrine's first join with mc.example.net is kicked and his later join with the listed
        // host is let in.
        cmds.set("antivpn.yml", "Server-hostname.Mode", "WHITELIST");
        cmds.set("antivpn.yml", "Server-hostname.Check", "EQUALS");
        cmds.set("antivpn.yml", "Server-hostname.Hostname", List.of("play.example.net:25565"));
        cmds2 = strip(cmds.run("ping 45.83.64.10", "ping 1.2.3.4",
                "join Herobrine 89.132.1.60 mc.example.net:25565",
                "join Notch 1.2.3.4 play.example.net:25565",
                "join jeb_ 89.132.1.60 play.example.net:25565 op", "sleep 1",
                "join Herobrine 89.132.1.60 play.example.net:25565", "sleep 4",
                "checker 1.2.3.4", "as jeb_ checker nonsense", "as Herobrine checker 1.2.3.4", "as Herobrine blacklist list",
                "as jeb_ checker 45.83.64.10", "as jeb_ checker 185.199.108.70", "sleep 3",
                "tab jeb_ checker ", "tab jeb_ blacklist add ", "tab jeb_ blacklist add Herobrine ", "tab jeb_ protection add ",
                "tab Herobrine blacklist ", "addresslimiter list 89.132.1.60", "tab console addresslimiter ",
                "tab console addresslimiter clear ", "addresslimiter clear 89.132.1.60", "alimiter list 89.132.1.60",
                "blacklist remove Steve", "protection remove Notch", "sleep 2"));

        // Floodgate names and nLogin's events; joins from loopback only, so the open-port check stays on
        bedrock = new Host("bungee", "--floodgate", "--nlogin");
        // The console is no Bedrock player, so this prefixed name fails the Java username rule.
        bedrock1 = strip(bedrock.run("blacklist add .Bob 1.2.3.4 Cheat", "sleep 1"));
        bedrock.set("antivpn.yml", "Address-check.Blocked", false);
        // All joins use loopback addresses; .Bob is blacklisted while online and kicked with
        // "Cheat", and Alex, blacklisted before joining, is only kicked after "login Alex".
        bedrock2 = strip(bedrock.run("join .Bob 127.0.0.3", "join Steve 127.0.0.1 op", "blacklist add Alex 127.0.0.2 Griefing",
                "sleep 3", "blacklist add Bob 127.0.0.3 Cheat", "blacklist add .Bob 127.0.0.3 Cheat", "sleep 4",
                "blacklist check .Bob", "as Steve checker 127.0.0.1", "as Steve checker 127.0.0.2", "sleep 4",
                "join Alex 127.0.0.2", "sleep 2", "login Alex", "register Steve", "sleep 4"));
    }

    /**
     * Drops carriage returns, so the "\n" searches in after() and block() work on CRLF output, and
     * ANSI SGR sequences; § codes are kept so tests can check colours exactly.
     */
    static String strip(String text) {
        return text.replace("\r", "").replaceAll("\u001B\\[[0-9;]*m", "");
    }

    /** Without colour codes. */
    static String plain(String text) {
        // A § and the one character after it go, e.g. "§8(§4AntiVPN§8)" becomes "(AntiVPN)".
        return text.replaceAll("§.", "");
    }

    /**
     * SnakeYAML loads an empty file as null; the empty map lets protectionCommandsOnTheYamlFiles
     * compare a cleared file with Map.of().
     */
    static Map<String, Object> yaml(Host host, String name) throws Exception {
        Map<String, Object> map = new Yaml().load(host.read(name));
        return map == null ? Map.of() : map;
    }

    /** What the typed line caused, up to the next typed line other than a sleep. */
    static String after(String out, String line) {
        // Looks for the echoed line as the console prints it, "> " plus the line plus a newline;
        // the assertion names the line when it is missing.
        int start = out.indexOf("> " + line + "\n");
        assertTrue(start >= 0, line);
        start += line.length() + 3;
        int end = start;
        // Finds the next echoed line; when it is a sleep, end steps one past it and the search
        // goes on, so output printed during sleeps stays in the slice.
        while ((end = out.indexOf("\n> ", end)) >= 0 && out.startsWith("\n> sleep", end))
            end++;
        // When no later echoed line exists, indexOf has left end at -1 and the slice runs to the
        // end of the output.
        return out.substring(start, end < 0 ? out.length() : end);
    }

    /** One multi-line message: from the marker to the end of the first line after it that holds the last word. */
    static String block(String out, String marker, String last) {
        // The first occurrence wins, so the marker must be unique enough to pick the wanted
        // message.
        int start = out.indexOf(marker);
        assertTrue(start >= 0, marker);
        // The end is the newline after the first occurrence of last at or after the marker, so the
        // line holding last is included whole.
        return out.substring(start, out.indexOf("\n", out.indexOf(last, start)));
    }

    static List<String> sorted(List<String> list) {
        // Used where the completions' order is not part of what is checked.
        return list.stream().sorted().toList();
    }

    /**
     * The typed line is "tab " plus the given text, as in the runs above.
     */
    static List<String> tab(String out, String line) {
        String text = after(out, "tab " + line);
        // Skips "[tab]" (5 characters) and keeps the rest of that line: "[tab] list, clear" gives
        // "list, clear".
        String completions = text.substring(text.indexOf("[tab]") + 5).split("\n")[0].trim();
        // An empty completion line gives an empty list rather than a list holding one empty
        // string, which the Herobrine tab check relies on.
        return completions.isEmpty() ? List.of() : List.of(completions.split(", "));
    }

    @Test
    void startWritesTheFilesAndStops() throws Exception {
        // The files stay in the host directory after the proxy stops, so they can be checked from
        // disk.
        for (String name : List.of("color.yml", "antivpn.yml", "customkick.yml", "locale/en_US.yml", "data/user.yml",
                "data/uuid.yml", "data/protection.yml", "metrics.yml"))
            assertTrue(Files.isRegularFile(start.file(name)), name);
        String out = plain(start1);
        assertTrue(out.contains("ChronAntiVPN has started successfully!"), out);
        assertTrue(out.contains("Name: ChronAntiVPN") && out.contains("Version: 1.0.0") && out.contains("Author: ChronAntiVPN")
                && out.contains("Main: cord.chronantivpn.hu.Main"));
        assertTrue(out.contains("ChronAntiVPN new version found!") && out.contains("New version: v1.0.1"));
        assertTrue(out.indexOf("ChronAntiVPN has shutdown successfully!") > out.indexOf("> sleep 4"));
        assertFalse(out.contains("Exception"), out);
    }

    @Test
    void brokenSettingsAreWarnedAndReplaced() throws Exception {
        String out = plain(start2);
        assertTrue(out.contains("The section 'Address-limiter.Max-count' not instance: /antivpn.yml"), out);
        assertTrue(out.contains("The element 'web' in the section 'Blacklist-mode.Sockets' is not an instance"));
        assertTrue(out.contains("The section 'Locale' value (xx_XX) is incorrect"));
        Map<String, Object> conf = yaml(start, "antivpn.yml");
        assertEquals("en_US", conf.get("Locale"));
        // 3 is the value written in place of "many".
        assertEquals(3, ((Map<?, ?>) conf.get("Address-limiter")).get("Max-count"));
        assertEquals(List.of(80, 443), ((Map<?, ?>) conf.get("Blacklist-mode")).get("Sockets"));
        assertTrue(out.contains("ChronAntiVPN has started successfully!"));
    }

    @Test
    void hostnameFilterAtPreLogin() {
        String refused = plain(after(cmds2, "join Herobrine 89.132.1.60 mc.example.net:25565"));
        assertTrue(refused.contains("You cannot connect with this hostname: mc.example.net:25565"), refused);
        assertTrue(refused.contains("[kick Herobrine] Hostname mc.example.net:25565 is blocked!"));
        assertFalse(refused.contains("Herobrine joined"));
        // The op join from the listed host gets through the hostname filter.
        assertTrue(cmds2.contains("jeb_ joined (UUID 853c80ef-3c37-49fd-aa49-938b674adae6, address 89.132.1.60, host play.example.net:25565)"));
        // A mode other than NONE, WHITELIST, BLACKLIST refuses everyone
        String wrong = plain(after(start2, "join Steve 1.2.3.4"));
        assertTrue(wrong.contains("The set check mode is invalid: BOGUS"), wrong);
        assertTrue(wrong.contains("[kick Steve] The hostname filter is set incorrectly!"));
        assertFalse(wrong.contains("Steve joined"));
    }

    @Test
    void blacklistMotdOnProxyPing() {
        assertTrue(after(cmds2, "ping 45.83.64.10").contains("[motd] §f§4§lChronAntiVPN §8» §cBlacklist\n[motd] §f §8▪︎ §fReason: §bSpam"), cmds2);
        assertTrue(after(cmds2, "ping 1.2.3.4").contains("[motd] §f§1Another Bungee server"));
        // Localhost mode shows no blacklist MOTD
        assertTrue(after(start2, "ping 45.83.64.10").contains("[motd] §f§1Another Bungee server"), start2);
    }

    @Test
    void chronantivpnReloadAndTab() {
        assertTrue(plain(start2).contains("Reload successfully! (v1.0.0)"), start2);
        assertTrue(plain(after(start2, "chronantivpn bogus")).contains("You entered the command incorrectly!"));
        assertEquals(List.of("reload"), tab(start2, "console chronantivpn "));
    }

    @Test
    void addressLimiterListClearAndTab() {
        assertTrue(plain(after(cmds1, "addresslimiter list 1.2.3.4")).contains("Address limiter disabled!"));
        // The second join of Herobrine, with the listed host, gives the limiter two names on
        // 89.132.1.60.
        assertTrue(plain(after(cmds2, "join Herobrine 89.132.1.60 play.example.net:25565")).contains("Herobrine joined"));
        String list = plain(after(cmds2, "addresslimiter list 89.132.1.60"));
        assertTrue(list.contains("Connected from 89.132.1.60 address: ") && list.contains("jeb_") && list.contains("Herobrine"), cmds2);
        assertEquals(List.of("list", "clear"), tab(cmds2, "console addresslimiter "));
        assertEquals(List.of("89.132.1.60"), tab(cmds2, "console addresslimiter clear "));
        assertTrue(plain(after(cmds2, "addresslimiter clear 89.132.1.60")).contains("Data related to 89.132.1.60 address cleared!"));
        // alimiter answers like addresslimiter; after the clear the address is gone.
        assertTrue(plain(after(cmds2, "alimiter list 89.132.1.60")).contains("Address 89.132.1.60 not found!"));
        assertTrue(plain(after(start2, "addresslimiter list 1.2.3.4")).contains("Localhost server mode enabled, function disabled!"));
    }

    @Test
    void checkerAgainstTheServices() {
        String vpn = block(cmds2, "User check successful: §8(§b45.83.64.10", "SOCKET");
        assertTrue(vpn.contains("BLACKLIST §8(§4✘§8) §8[§aNL§8]"), cmds2);
        assertTrue(plain(vpn).contains("PROXY (✔)") && plain(vpn).contains("VPN (✔)") && plain(vpn).contains("SOCKET (✘)"), vpn);
        assertTrue(plain(block(cmds2, "User check unsuccessful: §8(§b185.199.108.70", "SOCKET")).contains("STATUS (✘)"));
        assertTrue(plain(after(cmds2, "checker 1.2.3.4")).contains("You cannot send commands from the console!"));
        assertTrue(plain(after(cmds2, "as jeb_ checker nonsense")).contains("[to jeb_] (AntiVPN) IP address format is incorrect!"));
        assertTrue(plain(after(cmds2, "as Herobrine checker 1.2.3.4")).contains("You do not have access to this command! (chronantivpn.checker)"));
        assertEquals(List.of("89.132.1.60"), tab(cmds2, "jeb_ checker "));
        // The open-port verdict on loopback: the services stand-in listens on 127.0.0.1:443 and 8080
        assertTrue(plain(block(bedrock2, "User check successful: §8(§b127.0.0.1§8)", "SOCKET")).contains("SOCKET (✔)"), bedrock2);
        assertTrue(plain(block(bedrock2, "User check successful: §8(§b127.0.0.2§8)", "SOCKET")).contains("SOCKET (✘)"));
    }

    @Test
    void blacklistCommandsOnTheYamlFiles() throws Exception {
        // Online mode: the UUID goes to data/uuid.yml, the entry to data/user.yml, and the proxy keeps running
        String out = plain(cmds1);
        assertFalse(out.contains("is not a section"), out);
        assertTrue(out.contains("Steve (Unknown) has been added to the blacklist! [198.51.100.7 Griefing]"));
        assertTrue(out.contains("Alex (45.83.64.10) has been added to the blacklist! [Spam]"));
        // The name's UUID is stored in data/uuid.yml under the name.
        assertEquals("8667ba71-b85a-4004-af54-457a9734eed7", yaml(cmds, "data/uuid.yml").get("Steve"));
        String check = plain(block(cmds1, "Data check successful: §8(§bSteve", "Reason"));
        assertTrue(check.contains("Uuid (8667ba71-b85a-4004-af54-457a9734eed7)") && check.contains("Address (Unknown)")
                && check.contains("Reason (198.51.100.7 Griefing)"), check);
        // The list order is not fixed, so both orders pass.
        assertTrue(out.contains("Blacklisted: Steve, Alex.") || out.contains("Blacklisted: Alex, Steve."));
        assertTrue(out.contains("Nobody is not on the blacklist!"));
        assertEquals(List.of("add", "remove", "check", "list"), tab(cmds1, "console blacklist "));
        assertEquals(List.of("Alex", "Steve"), sorted(tab(cmds1, "console blacklist check ")));
        assertTrue(plain(after(cmds1, "blacklist add")).contains("You entered the command incorrectly!"));
        assertTrue(plain(after(cmds1, "blacklist bogus")).contains("You entered the command incorrectly!"));
        // Second run: tab of online names and addresses, permission, remove
        assertEquals(List.of("Herobrine", "jeb_"), sorted(tab(cmds2, "jeb_ blacklist add ")));
        assertEquals(List.of("89.132.1.60"), tab(cmds2, "jeb_ blacklist add Herobrine "));
        assertEquals(List.of(), tab(cmds2, "Herobrine blacklist "));
        assertTrue(plain(after(cmds2, "as Herobrine blacklist list")).contains("You do not have access to this command! (chronantivpn.blacklist.help)"));
        assertTrue(plain(cmds2).contains("Steve has been removed from the blacklist!"));
        // After "blacklist remove Steve" only Alex is left in data/user.yml.
        assertEquals(List.of("Alex"), List.copyOf(yaml(cmds, "data/user.yml").keySet()));
    }

    @Test
    void protectionCommandsOnTheYamlFiles() throws Exception {
        String out = plain(cmds1);
        assertTrue(out.contains("User Notch protected successfully! (89.132.1.60)"), out);
        String check = plain(block(cmds1, "Data check successful: §8(§bNotch", "Address"));
        assertTrue(check.contains("Uuid (069a79f4-44e9-4726-a5be-fca90e38aaf5)") && check.contains("Address (89.132.1.60)"), check);
        assertTrue(out.contains("Protected: Notch."));
        assertEquals(List.of("add", "check", "list", "remove"), sorted(tab(cmds1, "console protection ")));
        assertEquals(List.of("89.132.1.60"), tab(cmds1, "console protection remove Notch "));
        assertTrue(plain(after(cmds1, "protection add Notch")).contains("/protection add (username) (address)"));
        // A protected name from another address is kicked; online names not protected are offered
        assertTrue(plain(cmds2).contains("[kick Notch] The user is under protection!"), cmds2);
        assertEquals(List.of("Herobrine", "jeb_"), sorted(tab(cmds2, "jeb_ protection add ")));
        assertTrue(plain(cmds2).contains("User Notch removed from protection successfully!"));
        // The protection file is read back empty after the remove.
        assertEquals(Map.of(), yaml(cmds, "data/protection.yml"));
        assertTrue(plain(after(start2, "protection list")).contains("Localhost server mode enabled, function disabled!"));
    }

    @Test
    void floodgateNamesInTheBlacklistCommands() throws Exception {
        // The console is no Bedrock player: an offline prefixed name meets the Java username rule
        String offline = plain(after(bedrock1, "blacklist add .Bob 1.2.3.4 Cheat"));
        assertTrue(offline.contains("Username .Bob cannot contain special characters! (Java user)"), bedrock1);
        assertFalse(bedrock1.contains("Exception"));
        assertTrue(plain(after(bedrock2, "blacklist add Bob 127.0.0.3 Cheat")).contains("Use this Bedrock username: .Bob"), bedrock2);
        // The trailing newline makes the kick reason exactly "§fCheat" and nothing more.
        assertTrue(bedrock2.contains("[kick .Bob] §fCheat\n"));
        assertTrue(plain(bedrock2).contains("Bob (127.0.0.3) has been added to the blacklist! [Cheat]"));
        assertTrue(plain(block(bedrock2, "Data check successful: §8(§bBob", "Address")).contains("Address (127.0.0.3)"));
        assertTrue(yaml(bedrock, "data/user.yml").containsKey("Bob"));
    }

    @Test
    void colours() {
        // The gradient spreads #00FF00 to #0000FF over the four letters of "Grad" in steps of
        // 0x55: 00ff00, 00aa55, 0055aa, 0000ff.
        assertTrue(after(start2, "chronantivpn").contains(
                "[console] §x§f§f§0§0§0§0Hex §9Blue §x§0§0§f§f§0§0G§x§0§0§a§a§5§5r§x§0§0§5§5§a§aa§x§0§0§0§0§f§fd"), start2);
        assertTrue(after(cmds2, "as jeb_ checker nonsense").contains("[to jeb_] §8(§4AntiVPN§8) §eIP address format is incorrect!"));
    }

    @Test
    void metricsFile() throws Exception {
        // The first submission waits 3 to 6 minutes: a short run shows the file, kept and mended
        assertTrue(uuid1.matches("[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}"), uuid1);
        Map<String, Object> metrics = yaml(start, "metrics.yml");
        // The string "yes" written before the second run is read back as true.
        assertEquals(true, metrics.get("enabled"));
        assertEquals(uuid1, metrics.get("serverUuid"));
    }

    @Test
    void nLoginLoginAndRegisterRunTheJoinCheck() {
        // nLogin present: no check at the join, the login and register events start it
        assertTrue(bedrock2.contains("Alex joined"), bedrock2);
        // The kick appears only after the login line, not at the join.
        assertTrue(bedrock2.indexOf("[kick Alex]") > bedrock2.indexOf("> login Alex"));
        String out = plain(bedrock2);
        assertTrue(out.contains("[kick Alex] Griefing"));
        // Steve's kick comes after the register line, from the join check that register starts.
        assertTrue(out.indexOf("[kick Steve] IP address socket is blocked!") > out.indexOf("> register Steve"), out);
    }
}
