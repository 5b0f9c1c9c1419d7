/*
 * Runs a Paper host through scripted console lines, and then a Folia host, once in @BeforeAll,
 * keeping each run's console transcript with ANSI colour escapes removed, and the tests assert on
 * slices of those transcripts. The first run has no players and gives the console refusals, the
 * long script exercises pages, skins, clicks and unblacklisting, and the Folia run checks the
 * refusal there. section() cuts out what one typed line caused, while slot() and count() read slot
 * lines and tally matches. The per-class lifecycle lets the non-static @BeforeAll fill the
 * instance fields that every test reads.
 */
package chronantivpn;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestInstance;

/** /blacklistmenu and /blacklist menu, its pages, heads with skins and the unblacklist window. */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class BlacklistMenuIT {

    /**
     * Texture path that Steve's slot 0 line must end with, once his profile has been fetched from
     * the session service.
     */
    static final String STEVE_SKIN = "texture/1a4af718455d4aab528e7a61f86fa25e6a369d1768dcb13f7df319a713eb810b";

    /**
     * The transcripts: console comes from the player-less run, out from the main script and folia
     * from the Folia run.
     */
    Host paper;
    String console;
    String out;
    String folia;

    @BeforeAll
    void run() throws Exception {
        paper = new Host("paper", "--offline");
        // Both menu commands come from the console here, so refusals() expects exactly two console
        // errors.
        console = clean(paper.run("blacklistmenu", "blacklist menu", "sleep 0.5"));
        // These settings are changed after the first run, so that run sees the defaults and the
        // main script sees these values.
        paper.set("antivpn.yml", "Blacklist-mode.Sockets", List.of());
        // Base64 of a texture JSON whose URL ends in texture/0default; heads without a fetched
        // profile, such as Player5's, must carry this URL.
        paper.set("antivpn.yml", "Blacklist-menu.Default-skin", Base64.getEncoder().encodeToString(
                "{\"textures\":{\"SKIN\":{\"url\":\"http://textures.minecraft.net/texture/0default\"}}}"
                        .getBytes(StandardCharsets.UTF_8)));

        // Admin has help, menu and remove; Bob has only menu, so he is refused on "blacklist menu"
        // (help) and on head clicks (remove); Eve has none. Admin's blacklistmenu runs before any
        // name is added, which gives the empty-blacklist error.
        List<String> lines = new ArrayList<>(List.of(
                "join Admin 1.2.3.4 chronantivpn.blacklist.help,chronantivpn.blacklist.menu,chronantivpn.blacklist.remove",
                "join Bob 1.2.3.5 chronantivpn.blacklist.menu", "join Eve 1.2.3.6", "sleep 1",
                "as Eve blacklistmenu", "as Bob blacklist menu", "as Admin blacklistmenu", "sleep 0.5",
                "blacklist add Steve 89.132.1.60 Griefing", "sleep 0.5"));
        // 46 names: one more than a page holds
        for (int i = 1; i <= 45; i++) {
            // Entries 1 to 4 use the names Alex, Notch, jeb_ and Herobrine, the rest Player5 to
            // Player45, each on 89.132.2.i; with Steve that makes 46 names, so page 2 holds one
            // head.
            lines.add("blacklist add " + (i <= 4 ? List.of("Alex", "Notch", "jeb_", "Herobrine").get(i - 1) : "Player" + i)
                    + " 89.132.2." + i + " Spam");
            lines.add("sleep 0.5");
        }
        // Clicks in order: 53 goes to the next window, 45 goes back, 1 opens a head's unblacklist
        // window, 6 is its back button, 1 opens it again, and 2 unblacklists; Bob then clicks slot
        // 0 without the remove permission.
        lines.addAll(List.of("sleep 1", "as Admin blacklist menu", "sleep 8",
                "click Admin 53", "sleep 1", "click Admin 45", "sleep 1",
                "click Admin 1", "sleep 0.5", "click Admin 6", "sleep 1",
                "click Admin 1", "sleep 0.5", "click Admin 2", "sleep 1.5",
                "as Bob blacklistmenu", "sleep 1.5", "click Bob 0", "sleep 0.5"));
        out = clean(paper.run(lines.toArray(new String[0])));

        // A separate Folia host gets a copy of the Paper host's antivpn.yml, so it runs with the
        // same settings.
        Host host = new Host("paper", "--offline", "--folia");
        Files.createDirectories(host.file("antivpn.yml").getParent());
        Files.copy(paper.file("antivpn.yml"), host.file("antivpn.yml"));
        folia = clean(host.run("join Admin 1.2.3.4 op", "sleep 1", "as Admin blacklistmenu", "as Admin blacklist menu",
                "sleep 1.5"));
    }

    @Test
    void opensWithSkinsAndUnblacklists() throws Exception {
        String menu = section("as Admin blacklist menu");
        assertTrue(menu.contains("[inventory Admin] Blacklist Menu - Window 1"), menu);
        // Skins: Mojang profiles from the session service, everyone else the configured default skin
        assertTrue(menu.contains("[slot 0] PLAYER_HEAD \"§3§lSteve\""), menu);
        // slot() returns the whole slot 0 line, so endsWith checks that the skin URL is the last
        // thing on it.
        assertTrue(slot(menu, 0).endsWith("skin: http://textures.minecraft.net/" + STEVE_SKIN), menu);
        assertTrue(out.contains("[services] GET /session/minecraft/profile/8667ba71-b85a-4004-af54-457a9734eed7"), out);
        assertTrue(Pattern.compile("\"§3§lPlayer5\" lore: .*Address §8\\(§a89\\.132\\.2\\.5§8\\).*Spam.* skin: "
                + "http://textures\\.minecraft\\.net/texture/0default").matcher(menu).find(), menu);

        // A head opens the unblacklist window, whose button removes the name from data/user.yml
        String window = section("click Admin 1");
        Matcher name = Pattern.compile("\\[inventory Admin\\] Unbalcklist - (\\S+)").matcher(window);
        assertTrue(name.find(), window);
        String username = name.group(1);
        assertTrue(window.contains("[slot 2] LEGACY_STAINED_GLASS_PANE \"§2Unblacklist\""), window);
        String removed = section("click Admin 2");
        assertTrue(removed.contains("[to Admin] §8[§4AntiVPN§8] §e" + username + " §fremoved from the blacklist successfully!"), removed);
        assertTrue(removed.contains("[inventory Admin] Blacklist Menu - Window 1"), removed);
        String userdata = paper.read("data/user.yml");
        assertFalse(userdata.contains(username + ":"), userdata);
        assertTrue(userdata.contains("Steve:"), userdata);
        // 46 names were added and one was removed, which leaves 45 Username entries.
        assertEquals(45, count(userdata, "  Username: "), userdata);
    }

    @Test
    void turnsPages() {
        String first = section("as Admin blacklist menu");
        assertEquals(45, count(first, "PLAYER_HEAD"), first);
        // On window 1 the previous-window slot 45 is a blank pane and slot 53 is the arrow; window
        // 2 mirrors this.
        assertTrue(first.contains("[slot 45] LEGACY_STAINED_GLASS_PANE \"§r\""), first);
        assertTrue(first.contains("[slot 53] ARROW \"§aNext window §8»\""), first);

        String second = section("click Admin 53");
        assertTrue(second.contains("[click Admin] slot 53 cancelled"), second);
        assertTrue(second.contains("[inventory Admin] Blacklist Menu - Window 2"), second);
        assertEquals(1, count(second, "PLAYER_HEAD"), second);
        assertTrue(second.contains("[slot 45] ARROW \"§aPrevious window §8«\""), second);
        assertTrue(second.contains("[slot 53] LEGACY_STAINED_GLASS_PANE \"§r\""), second);

        assertTrue(section("click Admin 45").contains("[inventory Admin] Blacklist Menu - Window 1"), out);
        // The back button of the unblacklist window returns to the menu and removes nothing
        String back = section("click Admin 6");
        assertTrue(back.contains("[inventory Admin] Blacklist Menu - Window 1"), back);
        assertFalse(back.contains("removed from the blacklist"), back);
    }

    @Test
    void refusals() {
        // Both refusals come from the first run, one for blacklistmenu and one for blacklist menu.
        assertEquals(2, count(console, "[console] §cError! §cYou cannot send commands from the console!"), console);
        assertTrue(out.contains("[to Eve] §8[§4AntiVPN§8] §eYou do not have access to this command! §8(§5chronantivpn.blacklist.menu§8)"), out);
        assertTrue(out.contains("[to Bob] §8[§4AntiVPN§8] §eYou do not have access to this command! §8(§5chronantivpn.blacklist.help§8)"), out);
        // This error comes from Admin's first blacklistmenu, which runs before Steve is added.
        assertTrue(section("as Admin blacklistmenu").contains("[to Admin] §cError! §cUsers are not on the blacklist!"), out);
        assertFalse(out.contains("[inventory Eve]"), out);

        // A head clicked without chronantivpn.blacklist.remove opens nothing
        String bob = section("click Bob 0");
        assertTrue(bob.contains("[click Bob] slot 0 cancelled"), bob);
        assertTrue(bob.contains("[to Bob] §8[§4AntiVPN§8] §eYou do not have access to this command! §8(§5chronantivpn.blacklist.remove§8)"), bob);
        assertFalse(bob.contains("[inventory Bob]"), bob);

        // Admin is op on Folia, yet both menu commands are refused and no inventory opens.
        assertEquals(2, count(folia, "[to Admin] §cError! §cFolia server is not functional!"), folia);
        assertFalse(folia.contains("[inventory Admin]"), folia);
    }

    /** What a typed line caused: its output up to the next typed line that is not a sleep. */
    String section(String input) {
        // The match includes the typed line itself, and the trailing newline keeps "click Admin 1"
        // from matching "click Admin 12".
        int start = out.indexOf("> " + input + "\n");
        assertTrue(start >= 0, input);
        // The lookahead skips sleep prompts, so output that arrives during sleeps stays in the
        // section; for example "> click Admin 1 … > sleep 0.5 … > click Admin 6" ends at "> click
        // Admin 6".
        Matcher next = Pattern.compile("\n> (?!sleep)").matcher(out);
        // The search starts after "> ", so the section's own prompt cannot end it; with no later
        // prompt the section runs to the end of out.
        return out.substring(start, next.find(start + 2) ? next.start() : out.length());
    }

    static String slot(String text, int slot) {
        // Takes the slot line up to its newline, so text from other slots is not included.
        Matcher line = Pattern.compile("\\[slot " + slot + "\\] [^\n]*").matcher(text);
        assertTrue(line.find(), text);
        return line.group();
    }

    static int count(String text, String part) {
        int count = 0;
        // Matches are counted without overlap, because the search resumes after each match:
        // count("aaaa", "aa") is 2.
        for (int i = text.indexOf(part); i >= 0; i = text.indexOf(part, i + part.length())) {
            count++;
        }
        return count;
    }

    static String clean(String text) {
        // Only ANSI colour escapes are removed; the § codes stay, so the expected texts in this
        // class include them.
        return text.replaceAll("\u001B\\[[0-9;]*m", "");
    }
}
