package chronantivpn;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** /checker and /protection on the Paper stand-in: one run with public addresses (no socket checks), one on loopback. */
class BukkitCommandsIT {

    static String out;
    static String loopback;

    @BeforeAll
    static void runHost() throws Exception {
        Host host = new Host("paper");
        // Settings are changed only after this empty run, and the scripted run below is the one
        // that sees them.
        host.run();
        host.set("antivpn.yml", "Blacklist-mode.Sockets", List.of());
        host.set("antivpn.yml", "Isocode-check.Mode", "WHITELIST");
        out = strip(host.run(
                "checker 1.2.3.4",
                "join Steve 89.132.1.60 localhost:25565 op", "sleep 1",
                "join Alex 1.2.3.4 localhost:25565", "sleep 1",
                "join jeb_ 1.2.3.6 localhost:25565 chronantivpn.protection.check",
                "sleep 1",
                "as Alex checker 1.2.3.4", "as Steve checker", "as Steve checker a b", "as Steve checker 1.2.3",
                "as Steve checker 192.168.1.1", "as Steve checker 203.0.113.5",
                "tab Steve checker ", "tab Alex checker ",
                "as Steve checker 45.83.64.10", "sleep 1.5",
                "as Steve checker 104.238.128.30", "sleep 1.5",
                "as Steve checker 89.132.1.60", "sleep 1.5",
                "as Steve checker 185.199.108.70", "sleep 1.5",
                "protection", "protection add", "protection add St!eve 1.2.3.4", "protection add Steve 1.2.3",
                "protection remove", "protection check", "protection list x", "protection foo",
                "protection add Notch 1.2.3.4", "sleep 2",
                "protection check Notch", "sleep 0.5",
                "protection list", "sleep 0.5",
                "as Alex protection list", "as Alex protection add Alex 1.2.3.4",
                "as Alex protection remove Notch", "as Alex protection check Notch",
                "as jeb_ protection check Notch", "sleep 0.5", "as jeb_ protection list",
                "tab Alex protection ", "tab jeb_ protection ", "tab Steve protection ",
                "tab Steve protection add ", "tab Steve protection add Alex ",
                "tab Steve protection remove ", "tab Steve protection remove Notch ",
                "as Steve protection add Alex 1.2.3.4", "sleep 2",
                "join Alex 1.2.3.5 localhost:25565", "join Notch 1.2.3.4 localhost:25565", "sleep 2",
                "as Steve protection remove Notch 1.2.3.4", "sleep 0.5",
                "as Steve protection check Notch", "sleep 0.5",
                "protection remove Alex", "sleep 0.5",
                "protection list", "sleep 0.5"));
        // The open-port verdict only on loopback: 127.0.0.1 passes the address rules, Steve skips the join check.
        host.set("antivpn.yml", "Blacklist-mode.Sockets", List.of(80, 8080, 443));
        host.set("antivpn.yml", "Address-check.Local-IP-address", List.of());
        host.set("antivpn.yml", "Userdata-exception.Usernames", List.of("Steve"));
        loopback = strip(host.run("join Steve 127.0.0.1 localhost:25565 op", "as Steve checker 127.0.0.1", "sleep 2"));
    }

    static String strip(String text) {
        // Both ANSI escapes and §-colour pairs are removed, so the expected texts in this class
        // carry no colour codes.
        return text.replaceAll("\u001B\\[[0-9;]*m", "").replaceAll("§.", "");
    }

    /** What followed the typed line, up to the next typed line other than a sleep. */
    static String after(String line) {
        int start = out.indexOf("> " + line + "\n");
        assertTrue(start >= 0, line);
        // Skips "> ", the line and its newline (length + 3), so the result starts with the line's
        // output.
        start += line.length() + 3;
        int end = start;
        // When the prompt found is a sleep, end++ moves past its newline and the search goes on;
        // the first non-sleep prompt ends the slice, and -1 means the slice runs to the end of
        // out.
        while ((end = out.indexOf("\n> ", end)) >= 0 && out.startsWith("\n> sleep", end)) {
            end++;
        }
        return out.substring(start, end < 0 ? out.length() : end);
    }

    static Set<String> tab(String line) {
        Matcher matcher = Pattern.compile("\\[tab\\] ?(.*)").matcher(after(line));
        assertTrue(matcher.find(), line);
        // A "[tab]" line with nothing after it gives an empty set; otherwise the suggestions are
        // split on ", ".
        return matcher.group(1).isEmpty() ? Set.of() : Set.of(matcher.group(1).split(", "));
    }

    /** The checker's report for an address, e.g. "successful STATUS✔ BLACKLIST✔NL PROXY✔ VPN✔ SOCKET✘". */
    static String verdicts(String text, String address) {
        // DOTALL lets the lazy match span the report's lines up to its SOCKET line; group 1 is the
        // status word, e.g. successful or unsuccessful.
        Matcher report = Pattern.compile("User check (\\w+): \\(" + Pattern.quote(address) + "\\)(.*?SOCKET \\(.\\))",
                Pattern.DOTALL).matcher(text);
        assertTrue(report.find(), address);
        StringBuilder verdicts = new StringBuilder(report.group(1));
        // Each "● NAME (mark) [CODE]" item is appended as NAME+mark+CODE: "BLACKLIST (✔) [NL]"
        // becomes "BLACKLIST✔NL".
        Matcher verdict = Pattern.compile("● (\\w+) \\((.)\\)(?: \\[(\\w+)\\])?").matcher(report.group(2));
        while (verdict.find()) {
            verdicts.append(' ').append(verdict.group(1)).append(verdict.group(2))
                    .append(verdict.group(3) == null ? "" : verdict.group(3));
        }
        return verdicts.toString();
    }

    @Test
    void checkerReportsEachKindOfAddress() {
        assertTrue(after("as Steve checker 45.83.64.10").contains("[to Steve] [»] You need to wait for the Json data"));
        assertEquals("successful STATUS✔ BLACKLIST✔NL PROXY✔ VPN✔ SOCKET✘", verdicts(out, "45.83.64.10"));
        assertEquals("successful STATUS✔ BLACKLIST✔US PROXY✘ VPN✔ SOCKET✘", verdicts(out, "104.238.128.30"));
        assertEquals("successful STATUS✔ BLACKLIST✘HU PROXY✘ VPN✘ SOCKET✘", verdicts(out, "89.132.1.60"));
        // An unsuccessful look-up reports only STATUS and SOCKET.
        assertEquals("unsuccessful STATUS✘ SOCKET✘", verdicts(out, "185.199.108.70"));
        // Only the loopback session, run with the three ports configured, yields SOCKET✔.
        assertEquals("successful STATUS✔ BLACKLIST✘HU PROXY✘ VPN✘ SOCKET✔", verdicts(loopback, "127.0.0.1"));
    }

    @Test
    void checkerArgumentsAndPermission() {
        assertTrue(after("checker 1.2.3.4").contains("[console] Error! You cannot send commands from the console!"));
        assertTrue(after("as Alex checker 1.2.3.4").contains("[to Alex] [AntiVPN] You do not have access to this command! (chronantivpn.checker)"));
        assertTrue(after("as Steve checker").contains("[to Steve] /checker (address) - IP address check!"));
        assertTrue(after("as Steve checker a b").contains("[to Steve] Error! You entered the command incorrectly!"));
        assertTrue(after("as Steve checker 1.2.3").contains("IP address format is incorrect!"));
        assertTrue(after("as Steve checker 192.168.1.1").contains("The local IP address is banned!"));
        assertTrue(after("as Steve checker 203.0.113.5").contains("The test IP address is banned!"));
        // None of the rejected addresses appears in a /v2/ request path, so they are refused
        // before any look-up.
        assertFalse(out.contains("/v2/1.2.3?") || out.contains("/v2/192.168.1.1?") || out.contains("/v2/203.0.113.5?"));
        // Steve's suggestions are the addresses of the three joined players; Alex, who lacks the
        // permission, gets none.
        assertEquals(Set.of("89.132.1.60", "1.2.3.4", "1.2.3.6"), tab("tab Steve checker "));
        assertEquals(Set.of(), tab("tab Alex checker "));
    }

    @Test
    void protectionAddCheckListRemoveAndKick() {
        assertTrue(after("protection add Notch 1.2.3.4").contains("[console] [IPGuard] User Notch protected successfully! (1.2.3.4)"));
        assertTrue(after("protection check Notch").contains("Uuid (069a79f4-44e9-4726-a5be-fca90e38aaf5)"));
        assertTrue(after("protection check Notch").contains("Address (1.2.3.4)"));
        assertTrue(after("protection list").contains("[console] Protected: Notch."));
        String added = after("as Steve protection add Alex 1.2.3.4");
        // Alex is online when the protection is added, so he is kicked right away.
        assertTrue(added.contains("[kick Alex] The character is protected, reconnect!"));
        assertTrue(added.contains("[to Steve] [IPGuard] User Alex protected successfully! (1.2.3.4)"));
        // The slice spans the two joins: Alex joining from an address other than his protected one
        // is kicked, and Notch joining from his own is not.
        String joins = out.substring(out.indexOf("> join Alex 1.2.3.5"), out.indexOf("> as Steve protection remove Notch"));
        assertTrue(joins.contains("[kick Alex] The user is under protection!"));
        assertFalse(joins.contains("[kick Notch]"));
        assertTrue(after("as Steve protection remove Notch 1.2.3.4").contains("[to Steve] [IPGuard] User Notch removed from protection successfully!"));
        assertTrue(after("as Steve protection check Notch").contains("[to Steve] Error! The user Notch is not under protection!"));
        assertTrue(after("protection remove Alex").contains("[console] [IPGuard] User Alex removed from protection successfully!"));
        // lastIndexOf picks the final list, which runs after both protections have been removed.
        assertTrue(out.substring(out.lastIndexOf("> protection list")).contains("Protected: No one is on the protection!"));
    }

    @Test
    void protectionArgumentsPermissionsAndTab() {
        assertTrue(after("protection").contains("» /protection list"));
        assertTrue(after("protection add").contains("[console] /protection add (username) (address) -"));
        assertTrue(after("protection add St!eve 1.2.3.4").contains("Username St!eve cannot contain special characters!"));
        assertTrue(after("protection add Steve 1.2.3").contains("IP address format is incorrect!"));
        assertTrue(after("protection remove").contains("[console] /protection remove (username) -"));
        assertTrue(after("protection check").contains("[console] /protection check (username) -"));
        assertTrue(after("protection list x").contains("[console] /protection list -"));
        assertTrue(after("protection foo").contains("[console] Error! You entered the command incorrectly!"));
        for (String line : List.of("list", "add Alex 1.2.3.4", "remove Notch", "check Notch")) {
            assertTrue(after("as Alex protection " + line).contains("You do not have access to this command! (chronantivpn.protection."
                    + line.split(" ")[0] + ")"), line);
        }
        assertTrue(after("as jeb_ protection check Notch").contains("[to jeb_] [»] Data check successful: (Notch)"));
        assertTrue(after("as jeb_ protection list").contains("(chronantivpn.protection.list)"));
        assertEquals(Set.of(), tab("tab Alex protection "));
        // jeb_ holds only protection.check, so check is his only suggestion.
        assertEquals(Set.of("check"), tab("tab jeb_ protection "));
        assertEquals(Set.of("add", "remove", "check", "list"), tab("tab Steve protection "));
        // The suggestions are the online names; Notch is not online at this point.
        assertEquals(Set.of("Steve", "Alex", "jeb_"), tab("tab Steve protection add "));
        assertEquals(Set.of("1.2.3.4"), tab("tab Steve protection add Alex "));
        assertEquals(Set.of("Notch"), tab("tab Steve protection remove "));
        assertEquals(Set.of("1.2.3.4"), tab("tab Steve protection remove Notch "));
    }
}
