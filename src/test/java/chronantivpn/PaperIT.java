/*
 * Tests the plugin on the paper platform end to end by typing console and player lines into a Host
 * and reading what it printed. strip and plain remove colour escapes. after cuts the output into
 * the slice that followed one typed line, so each assertion sees only that line's effect. tab and
 * assertInOrder build on after and on indexOf searches. Most tests first call host(), which runs
 * once so the YAML files exist and can be edited with Host.set before the next run. runEditing
 * instead changes a file during a run, after the plugin has loaded it, so only a reload can see
 * the change.
 */
package chronantivpn;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;
import org.yaml.snakeyaml.Yaml;

/** The Paper/Folia start on the stand-in server (joins only after the socket check is emptied). */
class PaperIT {

    static String strip(String text) {
        // Removes ANSI SGR escapes (ESC, '[', digits and semicolons, then 'm') but keeps § colour
        // codes, which consoleFilterAndColours needs to inspect.
        return text.replaceAll("\u001B\\[[0-9;]*m", "");
    }

    static String plain(String text) {
        // Also drops each § with the character after it; for example "§lbold" becomes "bold".
        return strip(text).replaceAll("§.", "");
    }

    /** A host that has written its files, with no open-port check at joins. */
    static Host host(String... options) throws Exception {
        Host host = new Host("paper", options);
        // A run with no lines makes the plugin write its files, which Host.set needs to exist. The
        // socket list is then emptied so that joins skip the open-port check.
        host.run();
        return host.set("antivpn.yml", "Blacklist-mode.Sockets", List.of());
    }

    /** What followed the typed line, up to the next typed line other than a sleep. */
    static String after(String out, String line) {
        // The host echoes each typed line as "> " plus the line and a newline. Only the first such
        // echo is used, so a line typed twice is read from its first occurrence.
        int start = out.indexOf("> " + line + "\n");
        assertTrue(start >= 0, line);
        // Skips "> " (2 characters), the line itself and the newline (1 character). For example,
        // "chronantivpn" found at index 100 gives a slice starting at 100 + 12 + 3 = 115.
        start += line.length() + 3;
        int end = start;
        // Each "\n> " found marks a later typed line. A sleep line is stepped over (end++ moves
        // the search past the match), so output printed during the sleep still counts for this
        // line. The loop stops at the first non-sleep echo or when indexOf returns -1.
        while ((end = out.indexOf("\n> ", end)) >= 0 && out.startsWith("\n> sleep", end)) {
            end++;
        }
        // end points at the newline before the next echo, so that newline is left out. -1 means
        // the slice runs to the end of the output.
        return out.substring(start, end < 0 ? out.length() : end);
    }

    static Set<String> tab(String out, String line) {
        // The space after "[tab]" is optional, so an empty suggestion list still matches and gives
        // an empty group.
        Matcher matcher = Pattern.compile("\\[tab\\] ?(.*)").matcher(after(out, line));
        assertTrue(matcher.find(), line);
        // Suggestions are separated by a comma and a space, and their order is ignored. Set.of
        // throws on duplicate elements, so a repeated suggestion fails the test.
        return matcher.group(1).isEmpty() ? Set.of() : Set.of(matcher.group(1).split(", "));
    }

    /** Each part is in the text, in the given order. */
    static void assertInOrder(String text, String... parts) {
        int index = 0;
        for (String part : parts) {
            // Each search starts where the previous part ended, so parts may not overlap. For
            // example, "ab" then "bc" in "abc" fails, because the second search starts at index 2.
            index = text.indexOf(part, index);
            assertTrue(index >= 0, "missing '" + part + "' in:\n" + text);
            index += part.length();
        }
    }

    static Map<String, Object> yaml(Host host, String name) throws Exception {
        return new Yaml().load(host.read(name));
    }

    /** Runs the lines and makes the edit once the plugin has read its files (it writes metrics.yml last). */
    static String runEditing(Host host, Runnable edit, String... lines) throws Exception {
        // Deleting metrics.yml makes its reappearance the signal that the plugin has read its
        // files at this start.
        Files.delete(host.file("metrics.yml"));
        // A supplier cannot throw checked exceptions, so a failure is wrapped in
        // CompletionException. run.get later reports it as an ExecutionException.
        CompletableFuture<String> run = CompletableFuture.supplyAsync(() -> {
            try {
                return host.run(lines);
            } catch (Exception e) {
                throw new CompletionException(e);
            }
        });
        // Polls up to 600 times at 50 ms, about 30 seconds. An empty file does not count, because
        // it may still be being written. If the wait runs out, the edit is made anyway.
        for (int i = 0; i < 600 && !(Files.exists(host.file("metrics.yml")) && Files.size(host.file("metrics.yml")) > 0); i++) {
            Thread.sleep(50);
        }
        // The edit lands after the start has loaded the old settings, so only a later reload in
        // the typed lines can pick it up.
        edit.run();
        return run.get();
    }

    @Test
    void startAndStopWithFilesBannersUpdateNoticeMetricsAndBrokenSettings() throws Exception {
        // A Host with no earlier run, so this run itself must create every file checked below.
        Host host = new Host("paper");
        String out = plain(host.run("sleep 5"));
        for (String name : List.of("color.yml", "antivpn.yml", "customkick.yml", "locale/en_US.yml", "data/user.yml",
                "data/uuid.yml", "data/protection.yml", "metrics.yml")) {
            assertTrue(Files.isRegularFile(host.file(name)), name);
        }
        // The start banner, the update notice, the stop banner and the host's final stop line must
        // appear in this order.
        assertInOrder(out, "has started successfully!", "Name: ChronAntiVPN", "Version: 1.0.0", "Author: ChronAntiVPN",
                "Main: bukkit.chronantivpn.hu.Main", "ChronAntiVPN new version found!",
                "New version: v1.0.1", "Current version: v1.0.0", "Stopping server", "has shutdown successfully!",
                "Name: ChronAntiVPN", "Main: bukkit.chronantivpn.hu.Main", "[server] stopped");
        // metrics.yml: bStats on, with this server's id (the first submission comes 3 to 6 minutes after the start)
        String serverUuid = (String) yaml(host, "metrics.yml").get("serverUuid");
        assertEquals(true, yaml(host, "metrics.yml").get("enabled"));
        // Throws IllegalArgumentException if the stored id is not a valid UUID, which fails the
        // test.
        UUID.fromString(serverUuid);

        // Localhost and metrics.yml's enabled get strings where booleans belong, and Locale gets
        // an unknown value. The next start must report and replace each of them.
        host.set("antivpn.yml", "Locale", "xx_XX").set("antivpn.yml", "Localhost", "yes").set("metrics.yml", "enabled", "yes");
        out = plain(host.run());
        assertInOrder(out, "The section 'Localhost' not instance: /antivpn.yml",
                "The section 'Locale' value (xx_XX) is incorrect: /antivpn.yml", "has started successfully!");
        assertEquals("en_US", yaml(host, "antivpn.yml").get("Locale"));
        assertEquals(false, yaml(host, "antivpn.yml").get("Localhost"));
        // metrics.yml is rewritten with enabled back as a boolean, and the server id from the
        // first start is kept.
        assertEquals(Map.of("enabled", true, "serverUuid", serverUuid), yaml(host, "metrics.yml"));
    }

    @Test
    void hostnameFilterModesAndAWrongMode() throws Exception {
        // EQUALS compares the full host and port against the listed entry. That is why the join on
        // the same host with another port is refused below.
        Host host = host().set("antivpn.yml", "Server-hostname.Mode", "WHITELIST")
                .set("antivpn.yml", "Server-hostname.Check", "EQUALS")
                .set("antivpn.yml", "Server-hostname.Hostname", List.of("play.example.net:25565"));
        String out = plain(host.run("join Steve 89.132.1.60 play.example.net:25565", "sleep 1",
                "join Alex 89.132.1.61 play.example.net:25566", "join jeb_ 89.132.1.62 play.example.net\\0FML\\0:25565"));
        assertTrue(after(out, "join Steve 89.132.1.60 play.example.net:25565").contains("Steve[/89.132.1.60:"));
        // The console message, the kick reason and the kick's closing text must come in this
        // order.
        assertInOrder(after(out, "join Alex 89.132.1.61 play.example.net:25566"),
                "You cannot connect with this hostname: play.example.net:25566",
                "[kick Alex] Hostname play.example.net:25566 is blocked!", "Join our discord");
        // Data after a NUL character is cut off before the port
        assertTrue(after(out, "join jeb_ 89.132.1.62 play.example.net\\0FML\\0:25565").contains("jeb_[/89.132.1.62:"));

        // Second run: blacklist mode with a substring match, so any hostname containing "bad" is
        // blocked.
        host.set("antivpn.yml", "Server-hostname.Mode", "BLACKLIST").set("antivpn.yml", "Server-hostname.Check", "CONTAINS")
                .set("antivpn.yml", "Server-hostname.Hostname", List.of("bad"));
        out = plain(host.run("join Steve 89.132.1.60 play.bad.net:25565", "join Alex 89.132.1.61 play.good.net:25565"));
        assertTrue(after(out, "join Steve 89.132.1.60 play.bad.net:25565").contains("[kick Steve] Hostname play.bad.net:25565 is blocked!"));
        assertTrue(after(out, "join Alex 89.132.1.61 play.good.net:25565").contains("Alex[/89.132.1.61:"));

        // A mode value that the plugin does not accept.
        host.set("antivpn.yml", "Server-hostname.Mode", "BLOCK");
        out = plain(host.run("join Steve 89.132.1.60 play.good.net:25565"));
        // The invalid mode is reported on the console, and the joining player is refused with two
        // kick lines and never enters.
        assertInOrder(out, "The set check mode is invalid: BLOCK", "[kick Steve] The hostname filter is set incorrectly!",
                "[kick Steve] For more information, check the console!");
        assertFalse(out.contains("Steve[/"));
    }

    @Test
    void blacklistCommandsOnTheYamlFilesWithTabAndMotd() throws Exception {
        // No host() call here, so the socket list keeps its default; this first run has no joins,
        // only commands and pings.
        Host host = new Host("paper");
        // The sleeps let each add finish before the next command. Herobrine is added without an
        // address, and Alex's address is refused as a local one.
        String out = plain(host.run("blacklist add Notch 89.132.1.70 Griefing a lot", "sleep 1", "blacklist add Herobrine",
                "sleep 1", "blacklist add Alex 192.168.1.5 local", "sleep 4", "ping 89.132.1.70",
                "blacklist check Notch", "sleep 1", "blacklist list", "sleep 1",
                "tab console blacklist ", "tab console blacklist check ",
                "blacklist remove Herobrine", "sleep 1", "blacklist check Herobrine", "sleep 1", "blacklist remove Nobody", "sleep 1",
                "blacklist", "blacklist add", "blacklist check", "blacklist foo", "blacklist menu", "blacklist add Bad!name 1.2.3.4"));
        assertTrue(out.contains("Notch (89.132.1.70) has been added to the blacklist! [Griefing a lot]"), out);
        assertTrue(out.contains("Herobrine (Unknown) has been added to the blacklist! [No reason!]"), out);
        // A refused address is not stored: it is taken as the start of the reason
        assertTrue(out.contains("Alex (Unknown) has been added to the blacklist! [192.168.1.5 local]"), out);
        // Before Blacklist-motd is enabled, a ping from a blacklisted address still gets the
        // default motd.
        assertTrue(after(out, "ping 89.132.1.70").contains("[motd] A Minecraft Server"));
        assertInOrder(after(out, "blacklist check Notch"), "Data check successful: (Notch)",
                "Uuid (069a79f4-44e9-4726-a5be-fca90e38aaf5)", "Address (89.132.1.70)", "Reason (Griefing a lot)");
        // The list order is not fixed, so each of the three positions accepts any of the three
        // names.
        assertTrue(after(out, "blacklist list").matches("(?s).*Blacklisted: (Notch|Herobrine|Alex), (Notch|Herobrine|Alex), (Notch|Herobrine|Alex)\\..*"));
        assertEquals(Set.of("add", "remove", "check", "list", "menu"), tab(out, "tab console blacklist "));
        assertEquals(Set.of("Notch", "Herobrine", "Alex"), tab(out, "tab console blacklist check "));
        assertTrue(after(out, "blacklist remove Herobrine").contains("Herobrine has been removed from the blacklist!"));
        assertTrue(after(out, "blacklist check Herobrine").contains("Herobrine is not on the blacklist!"));
        assertTrue(after(out, "blacklist remove Nobody").contains("Nobody is not on the blacklist!"));
        assertTrue(after(out, "blacklist").contains("/blacklist add (user) (address) (reason)"));
        for (String line : List.of("blacklist add", "blacklist check", "blacklist foo")) {
            assertTrue(after(out, line).contains("You entered the command incorrectly!"), line);
        }
        assertTrue(after(out, "blacklist menu").contains("You cannot send commands from the console!"));
        assertTrue(after(out, "blacklist add Bad!name 1.2.3.4").contains("Username Bad!name cannot contain special characters! (Java user)"));
        Map<String, Object> users = yaml(host, "data/user.yml");
        // Herobrine was removed, so two entries remain. Each entry stores Uuid and Address as
        // lists.
        assertEquals(Set.of("Notch", "Alex"), users.keySet());
        assertEquals(Map.of("Username", "Notch", "Uuid", List.of("069a79f4-44e9-4726-a5be-fca90e38aaf5"),
                "Address", List.of("89.132.1.70"), "Reason", "Griefing a lot"), users.get("Notch"));
        assertEquals(List.of(), ((Map<?, ?>) users.get("Alex")).get("Address"));

        // Second run: the blacklist motd is turned on, and the socket list is emptied so the joins
        // below are not probed.
        host.set("antivpn.yml", "Blacklist-motd.Enabled", true).set("antivpn.yml", "Blacklist-mode.Sockets", List.of());
        out = plain(host.run("ping 89.132.1.70", "ping 89.132.1.71", "join Steve 89.132.1.60 op", "sleep 1", "join jeb_ 89.132.1.61", "sleep 2",
                "tab console blacklist add ", "tab console blacklist add Steve ", "as jeb_ blacklist list", "tab jeb_ blacklist ",
                "blacklist add jeb_ 89.132.1.61 Bye", "sleep 3"));
        assertInOrder(after(out, "ping 89.132.1.70"), "[motd] ChronAntiVPN » Blacklist", "▪︎ Reason: Griefing a lot");
        assertTrue(after(out, "ping 89.132.1.71").contains("[motd] A Minecraft Server"));
        assertEquals(Set.of("Steve", "jeb_"), tab(out, "tab console blacklist add "));
        assertEquals(Set.of("89.132.1.60"), tab(out, "tab console blacklist add Steve "));
        // jeb_ is not op, so the reply names the missing permission and his tab completion is
        // empty.
        assertTrue(after(out, "as jeb_ blacklist list").contains("[to jeb_] [AntiVPN] You do not have access to this command! (chronantivpn.blacklist.help)"));
        assertEquals(Set.of(), tab(out, "tab jeb_ blacklist "));
        // Blacklisting an online player kicks him with the given reason and notifies the op player
        // Steve.
        assertInOrder(after(out, "blacklist add jeb_ 89.132.1.61 Bye"), "[kick jeb_] Bye",
                "[to Steve] [AntiVPN] jeb_ has been blacklisted due to Console!");
    }

    @Test
    void reloadAppliesTheChangedFilesWithTabAndPermission() throws Exception {
        // A fresh Host; its first run tests the command's help, argument errors and tab completion
        // before any setting is changed.
        Host host = new Host("paper");
        String out = plain(host.run("chronantivpn", "chronantivpn foo", "chronantivpn reload x", "tab console chronantivpn ",
                "chronantivpn reload", "sleep 2"));
        assertTrue(after(out, "chronantivpn").contains("/chronantivpn reload - Reloads all files!"));
        assertTrue(after(out, "chronantivpn foo").contains("You entered the command incorrectly!"));
        assertTrue(after(out, "chronantivpn reload x").contains("You entered the command incorrectly!"));
        assertEquals(Set.of("reload"), tab(out, "tab console chronantivpn "));
        assertTrue(after(out, "chronantivpn reload").contains("Reload successfully! (v1.0.0)"));

        // Before this run the file blocks hostnames containing "bad.".
        host.set("antivpn.yml", "Blacklist-mode.Sockets", List.of()).set("antivpn.yml", "Server-hostname.Mode", "BLACKLIST")
                .set("antivpn.yml", "Server-hostname.Hostname", List.of("bad."));
        // While the host runs, the edit swaps the hostname list to "new." and turns Localhost on.
        // The loaded settings keep blocking "bad." until the typed reload.
        out = plain(runEditing(host, () -> {
            try {
                host.set("antivpn.yml", "Server-hostname.Hostname", List.of("new.")).set("antivpn.yml", "Localhost", true);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }, "join jeb_ 89.132.1.62", "join Alex 89.132.1.61 bad.example.net:25565", "addresslimiter list 89.132.1.61",
                "as jeb_ chronantivpn reload", "tab jeb_ chronantivpn ", "sleep 6", "chronantivpn reload", "sleep 2",
                "join Steve 89.132.1.60 bad.example.net:25565", "join Notch 89.132.1.63 new.example.net:25565",
                "addresslimiter clear 89.132.1.61"));
        assertTrue(after(out, "join Alex 89.132.1.61 bad.example.net:25565").contains("Hostname bad.example.net:25565 is blocked!"));
        // Before the reload, the limiter command reports the limiter as disabled.
        assertTrue(after(out, "addresslimiter list 89.132.1.61").contains("Address limiter disabled!"));
        assertTrue(after(out, "as jeb_ chronantivpn reload").contains("You do not have access to this command! (chronantivpn.help)"));
        assertEquals(Set.of(), tab(out, "tab jeb_ chronantivpn "));
        // The echo of "as jeb_ chronantivpn reload" starts with "> as", so after finds the console
        // reload here and not jeb_'s attempt.
        assertTrue(after(out, "chronantivpn reload").contains("Reload successfully!"));
        // The hostname list is replaced, not added to, and Localhost mode refuses the address limiter
        assertTrue(after(out, "join Steve 89.132.1.60 bad.example.net:25565").contains("Steve[/89.132.1.60:"));
        assertTrue(after(out, "join Notch 89.132.1.63 new.example.net:25565").contains("Hostname new.example.net:25565 is blocked!"));
        assertTrue(after(out, "addresslimiter clear 89.132.1.61").contains("Localhost server mode enabled, function disabled!"));
    }

    @Test
    void addressLimiterListClearAndTab() throws Exception {
        // host() writes the files first, then the address limiter is switched on.
        Host host = host().set("antivpn.yml", "Address-limiter.Check", true);
        // Steve and Alex join from one address so the limiter records two names for it. Steve
        // joins as op so he can use the command at the end.
        String out = plain(host.run("join Steve 89.132.1.60 any.example.net:25565 op", "sleep 1", "join Alex 89.132.1.60", "sleep 2",
                "addresslimiter list 89.132.1.60", "addresslimiter list 89.132.1.99", "addresslimiter list bad",
                "addresslimiter", "addresslimiter foo", "addresslimiter list",
                "tab console addresslimiter ", "tab console addresslimiter clear ", "tab Alex addresslimiter ",
                "as Alex addresslimiter list 89.132.1.60", "addresslimiter clear 89.132.1.60", "as Steve addresslimiter list 89.132.1.60"));
        // Mode NONE of the hostname filter lets any hostname in
        assertTrue(after(out, "join Steve 89.132.1.60 any.example.net:25565 op").contains("Steve[/89.132.1.60:"));
        // The two names may be listed in either order.
        assertTrue(after(out, "addresslimiter list 89.132.1.60").matches("(?s).*Connected from 89.132.1.60 address: (Steve, Alex|Alex, Steve)\\..*"));
        assertTrue(after(out, "addresslimiter list 89.132.1.99").contains("Address 89.132.1.99 not found!"));
        assertTrue(after(out, "addresslimiter list bad").contains("IP address format is incorrect!"));
        assertTrue(after(out, "addresslimiter").contains("/addresslimiter clear (address)"));
        assertTrue(after(out, "addresslimiter foo").contains("You entered the command incorrectly!"));
        assertTrue(after(out, "addresslimiter list").contains("You entered the command incorrectly!"));
        assertEquals(Set.of("list", "clear"), tab(out, "tab console addresslimiter "));
        assertEquals(Set.of("89.132.1.60"), tab(out, "tab console addresslimiter clear "));
        // Alex has no permission, so he gets no subcommand suggestions.
        assertEquals(Set.of(), tab(out, "tab Alex addresslimiter "));
        assertTrue(after(out, "as Alex addresslimiter list 89.132.1.60").contains("(chronantivpn.addresslimiter.help)"));
        assertTrue(after(out, "addresslimiter clear 89.132.1.60").contains("Data related to 89.132.1.60 address cleared!"));
        // After the clear, even the op player gets the not-found reply as a chat message.
        assertTrue(after(out, "as Steve addresslimiter list 89.132.1.60").contains("[to Steve] Error! Address 89.132.1.60 not found!"));
    }

    @Test
    void plugManGuardAntiTabAndServerShutdown() throws Exception {
        // "--plugman" adds that plugin to the host. Server-shutdown makes disabling ChronAntiVPN
        // stop the whole server.
        Host host = host("--plugman").set("antivpn.yml", "Server-shutdown.Enabled", true);
        String out = plain(host.run("join Alex 89.132.1.61 chronantivpn.notification", "sleep 1", "join Steve 89.132.1.60 op", "sleep 2",
                "commands Steve", "as Steve /chronantivpn:blacklist list", "as Steve /plugman disable ChronAntiVPN", "sleep 3",
                "blacklist check Steve", "sleep 1", "plugman disable ChronAntiVPN", "blacklist list"));
        // Takes the text after "[commands Steve] " on that line and splits it into the command
        // names sent to the player.
        Set<String> sent = Set.of(after(out, "commands Steve").replaceAll("(?s).*\\[commands Steve\\] ([^\n]*).*", "$1").split(", "));
        assertTrue(sent.containsAll(Set.of("blacklist", "chronantivpn", "plugman:plugman")), sent.toString());
        // The plain commands are sent, but none in the "chronantivpn:" namespaced form.
        assertTrue(sent.stream().noneMatch(command -> command.startsWith("chronantivpn:")), sent.toString());
        assertInOrder(after(out, "as Steve /chronantivpn:blacklist list"), "[to Steve] Unknown command. Type \"/help\" for help.",
                "[to Alex] [Notification] Steve used a disabled command: /chronantivpn:blacklist list");
        // The namespaced form is answered as an unknown command, and the real command's output
        // never appears.
        assertFalse(after(out, "as Steve /chronantivpn:blacklist list").contains("Blacklisted"));
        assertInOrder(after(out, "as Steve /plugman disable ChronAntiVPN"), "[to Steve] [AntiVPN] Command disabled!",
                "[to Alex] [Notification] Steve used a disabled command: /plugman disable chronantivpn", "[kick Steve] Command disabled!");
        // Steve's use of the guarded command got him blacklisted under his address with the kick
        // reason.
        assertInOrder(after(out, "blacklist check Steve"), "Address (89.132.1.60)", "Reason (Command disabled!)");
        // From the console PlugMan disables the plugin, and Server-shutdown stops the server
        assertInOrder(after(out, "plugman disable ChronAntiVPN"), "has shutdown successfully!", "Stopping server", "[server] stopped");
        // The server stopped before the last typed line was read, so that line is never echoed.
        assertFalse(out.contains("> blacklist list"));
    }

    @Test
    void consoleFilterAndColours() throws Exception {
        // Hide-address is turned on, a hostname blacklist gives a custom kick, and the locale's
        // reload help gets a text with hex, legacy and gradient colour syntax.
        Host host = host().set("antivpn.yml", "Console-filter.Hide-address", true)
                .set("antivpn.yml", "Server-hostname.Mode", "BLACKLIST").set("antivpn.yml", "Server-hostname.Check", "CONTAINS")
                .set("antivpn.yml", "Server-hostname.Hostname", List.of("bad"))
                .set("locale/en_US.yml", "Reload-help", "&#FF0000Hex &lbold <#000000>abc</#0000FF>");
        // strip alone is used so that § codes stay visible for the colour checks.
        String out = strip(host.run("join Steve 89.132.1.60", "join Alex 89.132.1.61 play.bad.example:25565", "sleep 1", "chronantivpn"));
        for (String line : out.split("\n")) {
            // The searched text is the prefix that both joined addresses share, so one check
            // covers both.
            assertFalse(line.startsWith("[console]") && line.contains("89.132.1.6"), line);
        }
        assertTrue(out.contains("[console] [ChronAntiVPN] Steve[/Unknown:"), out);
        // The custom-kick echo ("Alex (/…) lost connection: …") is dropped
        assertTrue(plain(out).contains("[kick Alex] Hostname play.bad.example:25565 is blocked!"));
        assertFalse(out.contains("Alex (/"), out);
        // Before color.yml is changed, only "&l" is turned into "§l"; the hex code and the
        // gradient tags stay as written.
        assertTrue(after(out, "chronantivpn").contains("[console] &#FF0000Hex §lbold <#000000>abc</#0000FF>"));

        // With RGB and gradient on, the hex code becomes the §x form and the gradient is spread
        // over the characters a, b and c.
        host.set("color.yml", "HexColor.RGBColor", true).set("color.yml", "HexColor.GradientColor", true);
        out = strip(host.run("chronantivpn"));
        assertTrue(after(out, "chronantivpn").contains(
                "[console] §x§f§f§0§0§0§0Hex §lbold §x§0§0§0§0§0§0a§x§0§0§0§0§8§0b§x§0§0§0§0§f§fc"), out);
    }

    @Test
    void floodgatePrefixNames() throws Exception {
        // "--floodgate" adds the Bedrock bridge. Bedrock names start with a dot, may be up to 8
        // characters long and must match the allowed-characters pattern.
        Host host = host("--floodgate").set("antivpn.yml", "Username-check.Bedrock.Enabled", true)
                .set("antivpn.yml", "Username-check.Bedrock.Maximum-size", 8)
                .set("antivpn.yml", "Username-check.Bedrock.Allowed-characters", "\\.[a-zA-Z0-9_]+");
        String out = plain(host.run("blacklist add .Bob 81.0.0.5 test", "join .Carl 89.132.1.60", "join .Dorothea1 89.132.1.61",
                "sleep 2", "blacklist add Carl", "blacklist add .Carl 89.132.1.60 Bedrock grief", "sleep 3",
                "blacklist check .Carl", "sleep 1", "blacklist remove .Carl", "sleep 1", "blacklist list", "sleep 1"));
        // The console is no Bedrock player: an offline prefixed name meets the Java rule
        assertTrue(after(out, "blacklist add .Bob 81.0.0.5 test").contains("Username .Bob cannot contain special characters! (Java user)"));
        // The console refusal is an ordinary message, not a failure.
        assertFalse(after(out, "blacklist add .Bob 81.0.0.5 test").contains("internal error"));
        assertTrue(after(out, "join .Carl 89.132.1.60").contains(".Carl[/89.132.1.60:"));
        // ".Dorothea1" has 10 characters, which is above the maximum of 8.
        assertInOrder(after(out, "join .Dorothea1 89.132.1.61"),
                "Username .Dorothea1 must be between 3 and 8 characters! (Bedrock user)", "[kick .Dorothea1] Incorrect username!");
        // Giving the name of an online Bedrock player without its prefix is refused, with the
        // prefixed form suggested.
        assertTrue(after(out, "blacklist add Carl").contains("Use this Bedrock username: .Carl"));
        // Bedrock players get the plain reason, without the custom-kick frame; the name is stored without the prefix
        assertInOrder(after(out, "blacklist add .Carl 89.132.1.60 Bedrock grief"), "[kick .Carl] Bedrock grief\n",
                "Carl (89.132.1.60) has been added to the blacklist! [Bedrock grief]");
        // check and remove accept the prefixed name and find the entry stored without the prefix.
        assertTrue(after(out, "blacklist check .Carl").contains("Data check successful: (Carl)"));
        assertTrue(after(out, "blacklist remove .Carl").contains("Carl has been removed from the blacklist!"));
        assertTrue(after(out, "blacklist list").contains("No one is on the blacklist!"));
    }

    @Test
    void foliaModeOnTheRegionSchedulers() throws Exception {
        // "--folia" starts the Folia variant; the blacklist motd and a hostname blacklist are
        // turned on so their code paths run there.
        Host host = host("--folia").set("antivpn.yml", "Blacklist-motd.Enabled", true)
                .set("antivpn.yml", "Server-hostname.Mode", "BLACKLIST").set("antivpn.yml", "Server-hostname.Hostname", List.of("bad."));
        String out = plain(host.run("blacklist add Notch 89.132.1.70 grief", "sleep 1", "join Alex 89.132.1.61 bad.example.net:25565",
                "join Steve 89.132.1.60 op", "sleep 4", "ping 89.132.1.70", "as Steve /blacklistmenu", "as Steve /blacklist menu",
                "blacklist add Steve 89.132.1.60 Folia kick", "sleep 3", "chronantivpn reload", "sleep 2"));
        // The start line shows the Folia build, followed by the plugin's banner and its update
        // notice.
        assertInOrder(out, "starting git-Folia-1", "has started successfully!", "ChronAntiVPN new version found!");
        // Hostname check STARTS_WITH (the default); the kicks go through adventure components
        assertTrue(after(out, "join Alex 89.132.1.61 bad.example.net:25565").contains("[kick Alex] Hostname bad.example.net:25565 is blocked!"));
        assertInOrder(after(out, "ping 89.132.1.70"), "[motd] ChronAntiVPN » Blacklist", "Reason: grief");
        // On Folia the menu is refused both through its own command and through the blacklist
        // subcommand.
        assertTrue(after(out, "as Steve /blacklistmenu").contains("[to Steve] Error! Folia server is not functional!"));
        assertTrue(after(out, "as Steve /blacklist menu").contains("[to Steve] Error! Folia server is not functional!"));
        assertInOrder(after(out, "blacklist add Steve 89.132.1.60 Folia kick"), "[kick Steve] Folia kick",
                "Steve (89.132.1.60) has been added to the blacklist! [Folia kick]");
        assertTrue(after(out, "chronantivpn reload").contains("Reload successfully!"));
        // No scheduler or API call may have failed with an UnsupportedOperationException anywhere
        // in the run.
        assertFalse(out.contains("UnsupportedOperationException"), out);
    }
}
