/*
 * Checks a joining name against length bounds and an allowed-character pattern configured
 * separately for Java and Bedrock clients, telling them apart through NameValidation.checkBedrock.
 * isValidName returns false at the first failed rule after sending a message with %username%,
 * %minimum%, %maximum% and %client% filled in. send routes that message to the user when enabled,
 * and to the console otherwise.
 */
package mc.chronantivpn.hu.checker;

import geyser.chronantivpn.hu.NameValidation;

import java.util.regex.PatternSyntaxException;

import mc.chronantivpn.hu.createconf.CacheConf;
import mc.chronantivpn.hu.utils.ConsoleUtils;
import mc.chronantivpn.hu.utils.PlatformUtils;

public class UsernameChecker {

    public static boolean isValidName(Object user, String username, boolean enabled) {
        if ((!((username == null) || (username.trim().isEmpty())))) {
            boolean checkBedrock = NameValidation.checkBedrock(user);
            // At most one of the two branches runs for a given client. If its check is switched
            // off, the name falls through to the final true.
            if ((!(checkBedrock) && (CacheConf.JAVA_USERNAME_CHECK))) {
                int usernameSize = username.length();
                int minimumSize = CacheConf.JAVA_USERNAME_ALLOWED_MINIMUM;
                int maximumSize = CacheConf.JAVA_USERNAME_ALLOWED_MAXIMUM;
                // Bounds are inclusive: with minimum 3 and maximum 16, "ab" (length 2) is
                // rejected, while "abc" moves on to the character test.
                if ((usernameSize < (minimumSize)) || (usernameSize > (maximumSize))) {
                    send(user, CacheConf.YOUR_USERNAME_SIZE_IS_INVALID
                            .replace("%username%", username)
                            .replace("%minimum%", String.valueOf(minimumSize))
                            .replace("%maximum%", String.valueOf(maximumSize))
                            .replace("%client%", "Java"), enabled);
                    return false;
                }
                try {
                    // String.matches requires the whole name to fit the pattern, not just a part
                    // of it.
                    if ((!((username.matches(CacheConf.JAVA_USERNAME_ALLOWED_CHARACTERS))))) {
                        send(user, CacheConf.USERNAME_CANNOT_CONTAIN_SPECIAL_CHARACTERS
                                .replace("%username%", username)
                                .replace("%client%", "Java"), enabled);
                        return false;
                    }
                } catch (PatternSyntaxException ex) {
                    send(user, CacheConf.THE_CHARACTER_FILTER_IS_SET_INCORRECTLY
                            .replace("%client%", "Java"), enabled);
                    return false;
                }
            }
            if ((checkBedrock && (CacheConf.BEDROCK_USERNAME_CHECK))) {
                int usernameSize = username.length();
                int minimumSize = CacheConf.BEDROCK_USERNAME_ALLOWED_MINIMUM;
                int maximumSize = CacheConf.BEDROCK_USERNAME_ALLOWED_MAXIMUM;
                // Same rules as the Java branch, written with the passing case first, so a valid
                // Bedrock name returns true directly here.
                if ((usernameSize >= (minimumSize) && (usernameSize <= (maximumSize)))) {
                    try {
                        if (((username.matches(CacheConf.BEDROCK_USERNAME_ALLOWED_CHARACTERS)))) {
                            return true;
                        } else {
                            send(user, CacheConf.USERNAME_CANNOT_CONTAIN_SPECIAL_CHARACTERS
                                    .replace("%username%", username)
                                    .replace("%client%", "Bedrock"), enabled);
                            return false;
                        }
                    } catch (PatternSyntaxException ex) {
                        send(user, CacheConf.THE_CHARACTER_FILTER_IS_SET_INCORRECTLY
                                .replace("%client%", "Bedrock"), enabled);
                        return false;
                    }
                } else {
                    send(user, CacheConf.YOUR_USERNAME_SIZE_IS_INVALID
                            .replace("%username%", username)
                            .replace("%minimum%", String.valueOf(minimumSize))
                            .replace("%maximum%", String.valueOf(maximumSize))
                            .replace("%client%", "Bedrock"), enabled);
                    return false;
                }
            }
            // Reached when the name passed the enabled check for its client, or when no check
            // applied.
            return true;
        } else {
            send(user, CacheConf.USERNAME_CANNOT_BE_NULL_OR_EMPTY, enabled);
            return false;
        }
    }

    /**
     * With enabled false the text still reaches the console as info, whereas IPChecker's sendError
     * stays silent.
     */
    private static void send(Object user, String text, boolean enabled) {
        if (enabled) {
            PlatformUtils.sendError(user, text);
        } else {
            ConsoleUtils.sendInfo(text);
        }
    }

}
