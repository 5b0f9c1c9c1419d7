/*
 * Hides selected console output by attaching itself as a Log4j filter to the root logger when
 * constructed. Only the LogEvent overload inspects text. It drops a repeated-disconnect notice and
 * lines that fit the configured kick template. When address hiding is on, it drops lines holding a
 * dotted IPv4-like address and sends a masked copy as a warning instead. Settings are read from
 * CacheConf on every event, so changes apply without registering the filter again.
 */
package bukkit.chronantivpn.hu.consolefilter;

import java.util.regex.Pattern;

import mc.chronantivpn.hu.createconf.CacheConf;
import mc.chronantivpn.hu.utils.ConsoleUtils;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Marker;
import org.apache.logging.log4j.core.Filter;
import org.apache.logging.log4j.core.LifeCycle;
import org.apache.logging.log4j.core.LogEvent;
import org.apache.logging.log4j.core.Logger;
import org.apache.logging.log4j.message.Message;

public class ConsoleFilter implements Filter {

    private static final Pattern IP_PATTERN = Pattern.compile("\\b(\\d{1,3}\\.){3}\\d{1,3}\\b");

    /**
     * Sets up the filter for the console.
     */
    public ConsoleFilter() {
        // The cast to the core Logger is needed because addFilter exists only there. Each
        // construction registers one more instance.
        final Logger logger = (Logger) LogManager.getRootLogger();
        logger.addFilter(this);
    }

    /**
     * Lifecycle state is fixed: always reported as started, and initialize, start and stop do
     * nothing.
     */
    @Override
    public boolean isStarted() {
        return true;
    }

    @Override
    public boolean isStopped() {
        return false;
    }

    @Override
    public Result filter(LogEvent event) {
        final String console = event.getMessage().getFormattedMessage();

        // Matched as a substring anywhere in the formatted message.
        if (console.contains("handleDisconnection() called twice")) {
            return Result.DENY;
        }

        final String customKick = CacheConf.CUSTOM_KICK;

        // Deny messages that match the custom kick message around its %reason% placeholder, its parts in order
        if (customKick != null && customKick.contains("%reason%")) {
            // The -1 limit keeps a trailing empty part, so "Kicked: %reason%" gives ["Kicked: ",
            // ""] and parts[1] always exists. Only the text around the first placeholder is used.
            final String[] parts = customKick.split("%reason%", -1);
            final int start = console.indexOf(parts[0]);
            // A template of just "%reason%" leaves both parts empty and is skipped; otherwise it
            // would deny every line. With "Kicked: %reason%!", the line "x Kicked: VPN!" finds the
            // prefix at 2, then finds "!" after index 10, so it is denied.
            if (!(parts[0] + parts[1]).isEmpty() && start >= 0 && console.indexOf(parts[1], start + parts[0].length()) >= 0) {
                return Result.DENY;
            }
        }

        final String unknown = CacheConf.UNKNOWN;
        // Kept boxed and null-checked before unboxing, since the cached value may be unset.
        final Boolean hideAddress = CacheConf.HIDE_ADDRESS;

        // Check if IP address should be hidden and replace it in the console message
        if (unknown != null && hideAddress != null && hideAddress) {
            final String maskedConsole = IP_PATTERN.matcher(console).replaceAll(unknown);
            // Lines without an address pass on unchanged; only altered lines are swapped for the
            // masked copy.
            if (!maskedConsole.equals(console)) {
                // The copy is always sent as a warning, whatever level the original event had.
                ConsoleUtils.sendWarn("ChronAntiVPN", maskedConsole);
                return Result.DENY;
            }
        }

        // NEUTRAL leaves the decision to other filters and the logger configuration.
        return Result.NEUTRAL;
    }

    @Override
    public State getState() {
        return State.STARTED;
    }

    @Override
    public void initialize() {
    }

    @Override
    public void start() {
    }

    @Override
    public void stop() {
    }

    @Override
    public Filter.Result getOnMatch() {
        return Filter.Result.NEUTRAL;
    }

    @Override
    public Filter.Result getOnMismatch() {
        return Filter.Result.NEUTRAL;
    }

    /**
     * None of these pre-event overloads judge anything; all decisions happen once a LogEvent
     * exists.
     */
    @Override
    public Filter.Result filter(Logger logger, Level level, Marker marker, Object msg, Throwable t) {
        return Filter.Result.NEUTRAL;
    }

    @Override
    public Filter.Result filter(Logger logger, Level level, Marker marker, String msg, Object... params) {
        return Filter.Result.NEUTRAL;
    }

    @Override
    public Filter.Result filter(Logger logger, Level level, Marker marker, Message msg, Throwable t) {
        return Filter.Result.NEUTRAL;
    }

    @Override
    public Filter.Result filter(Logger logger, Level level, Marker marker, String msg, Object p0) {
        return Filter.Result.NEUTRAL;
    }

    @Override
    public Filter.Result filter(Logger logger, Level level, Marker marker, String msg, Object p0, Object p1) {
        return Filter.Result.NEUTRAL;
    }

    @Override
    public Filter.Result filter(Logger logger, Level level, Marker marker, String msg, Object p0, Object p1, Object p2) {
        return Filter.Result.NEUTRAL;
    }

    @Override
    public Filter.Result filter(Logger logger, Level level, Marker marker, String msg, Object p0, Object p1, Object p2, Object p3) {
        return Filter.Result.NEUTRAL;
    }

    @Override
    public Filter.Result filter(Logger logger, Level level, Marker marker, String msg, Object p0, Object p1, Object p2, Object p3, Object p4) {
        return Filter.Result.NEUTRAL;
    }

    @Override
    public Filter.Result filter(Logger logger, Level level, Marker marker, String msg, Object p0, Object p1, Object p2, Object p3, Object p4, Object p5) {
        return Filter.Result.NEUTRAL;
    }

    @Override
    public Filter.Result filter(Logger logger, Level level, Marker marker, String msg, Object p0, Object p1, Object p2, Object p3, Object p4, Object p5, Object p6) {
        return Filter.Result.NEUTRAL;
    }

    @Override
    public Filter.Result filter(Logger logger, Level level, Marker marker, String msg, Object p0, Object p1, Object p2, Object p3, Object p4, Object p5, Object p6, Object p7) {
        return Filter.Result.NEUTRAL;
    }

    @Override
    public Filter.Result filter(Logger logger, Level level, Marker marker, String msg, Object p0, Object p1, Object p2, Object p3, Object p4, Object p5, Object p6, Object p7, Object p8) {
        return Filter.Result.NEUTRAL;
    }

    /**
     * The widest parameter overload, and likewise neutral.
     */
    @Override
    public Filter.Result filter(Logger logger, Level level, Marker marker, String msg, Object p0, Object p1, Object p2, Object p3, Object p4, Object p5, Object p6, Object p7, Object p8, Object p9) {
        return Filter.Result.NEUTRAL;
    }
}
