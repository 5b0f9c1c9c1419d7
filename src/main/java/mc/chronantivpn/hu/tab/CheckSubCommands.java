package mc.chronantivpn.hu.tab;

import java.util.List;

public class CheckSubCommands {

    // Whether the typed sub-command is one of the given sub-commands (case-insensitive)
    public static boolean checkSubCommands(final String subCommand, final List<String> subCommands) {
        if (subCommand == null || subCommands == null) {
            return false;
        }
        for (String command : subCommands) {
            if (command.equalsIgnoreCase(subCommand)) {
                return true;
            }
        }
        return false;
    }
}
