// Stand-in for Bukkit's CommandException (not the real API): an error while executing a command.
package org.bukkit.command;

public class CommandException extends RuntimeException {

    public CommandException(String message, Throwable cause) {
        super(message, cause);
    }

    public CommandException(String message) {
        super(message);
    }
}
