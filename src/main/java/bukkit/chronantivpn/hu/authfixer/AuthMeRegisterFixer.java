/*
 * Hands each AuthMe registration event to the shared once-per-session anti-VPN check; existsEvent
 * uses a class lookup to tell whether the installed AuthMe provides this event class.
 */
package bukkit.chronantivpn.hu.authfixer;

import fr.xephi.authme.events.RegisterEvent;

import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;

public class AuthMeRegisterFixer implements Listener {

    public static boolean existsEvent() {
        try {
            Class.forName("fr.xephi.authme.events.RegisterEvent");
            return true;
        } catch (ClassNotFoundException ex) {
            return false;
        }
    }

    @EventHandler
    public void onAuthentication(RegisterEvent event) {
        AuthMeFixer.createCheckVPN(event.getPlayer());
    }
}
