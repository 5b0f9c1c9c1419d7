// Part of the Paper stand-in server (not the real server): the console command sender. What is sent to it is
// logged through log4j (and so printed as "[console] text" unless a filter drops it).
package standin.paper;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.bukkit.Server;
import org.bukkit.command.ConsoleCommandSender;

public final class StandInConsole implements ConsoleCommandSender {

    private static final Logger LOGGER = LogManager.getLogger("Console");

    private final PaperServer server;

    StandInConsole(PaperServer server) {
        this.server = server;
    }

    @Override
    public void sendMessage(String message) {
        LOGGER.info(message);
    }

    @Override
    public void sendMessage(String... messages) {
        for (String message : messages) {
            sendMessage(message);
        }
    }

    @Override
    public String getName() {
        return "CONSOLE";
    }

    @Override
    public Server getServer() {
        return server;
    }

    @Override
    public boolean hasPermission(String name) {
        // Unlike Bukkit's console, this grants even permissions that default to false.
        return true;
    }

    @Override
    public boolean isOp() {
        return true;
    }
}
