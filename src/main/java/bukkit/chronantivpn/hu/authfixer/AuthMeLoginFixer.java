/*
 * Hands each AuthMe login event to the shared once-per-session anti-VPN check; existsEvent uses a
 * class lookup to tell whether the installed AuthMe provides this event class.
 */
package bukkit.chronantivpn.hu.authfixer;

import fr.xephi.authme.events.LoginEvent;

import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;

public class AuthMeLoginFixer implements Listener {

    public static boolean existsEvent() {
        try {
            Class.forName("fr.xephi.authme.events.LoginEvent");
            return true;
        } catch (ClassNotFoundException ex) {
            return false;
        }
    }

    @EventHandler
    public void onAuthentication(LoginEvent event) {
        AuthMeFixer.createCheckVPN(event.getPlayer());
    }
}
