// Stand-in for Bukkit's HandlerList (not the real API): a marker per event class; the stand-in server's
// plugin manager keeps the registered handlers itself.
package org.bukkit.event;

public class HandlerList {
}
