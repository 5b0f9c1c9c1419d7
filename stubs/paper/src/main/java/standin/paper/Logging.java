// Part of the Paper stand-in server (not the real server): the console log. As on Paper, the server's log,
// plugin loggers (java.util.logging), the console sender and System.out/System.err all go through log4j's root
// logger, so filters that plugins attach to it take effect. Each line that passes is printed as "[console] line".
package standin.paper;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.SimpleFormatter;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.core.LogEvent;
import org.apache.logging.log4j.core.LoggerContext;
import org.apache.logging.log4j.core.appender.AbstractAppender;
import org.apache.logging.log4j.core.config.Configuration;
import org.apache.logging.log4j.core.config.Configurator;
import org.apache.logging.log4j.core.config.Property;
import org.apache.logging.log4j.core.config.builder.api.ConfigurationBuilder;
import org.apache.logging.log4j.core.config.builder.api.ConfigurationBuilderFactory;
import org.apache.logging.log4j.core.config.builder.impl.BuiltConfiguration;

public final class Logging {

    public static final String PREFIX = "[console] ";

    private Logging() {
    }

    public static void setUp() {
        System.setProperty("log4j2.contextSelector", "org.apache.logging.log4j.core.selector.BasicContextSelector");
        // As Paper does: the log stays up while the server's own shutdown hook stops the server.
        System.setProperty("log4j2.shutdownHookEnabled", "false");
        ConfigurationBuilder<BuiltConfiguration> builder = ConfigurationBuilderFactory.newConfigurationBuilder();
        builder.setStatusLevel(Level.ERROR);
        builder.setConfigurationName("paper-stand-in");
        builder.add(builder.newRootLogger(Level.INFO));
        LoggerContext context = Configurator.initialize(builder.build());
        Configuration config = context.getConfiguration();
        ConsoleAppender appender = new ConsoleAppender();
        appender.start();
        config.addAppender(appender);
        config.getRootLogger().addAppender(appender, null, null);
        context.updateLoggers();

        java.util.logging.LogManager.getLogManager().reset();
        java.util.logging.Logger root = java.util.logging.Logger.getLogger("");
        root.setLevel(java.util.logging.Level.INFO);
        root.addHandler(new JulHandler());

        System.setOut(new PrintStream(new LoggerOutputStream(LogManager.getLogger("STDOUT"), Level.INFO), true, StandardCharsets.UTF_8));
        System.setErr(new PrintStream(new LoggerOutputStream(LogManager.getLogger("STDERR"), Level.WARN), true, StandardCharsets.UTF_8));
    }

    private static final class ConsoleAppender extends AbstractAppender {

        ConsoleAppender() {
            super("StandInConsole", null, null, true, Property.EMPTY_ARRAY);
        }

        /**
         * Each line shows only the message and any stack trace after the prefix, with no time,
         * level or logger name. Paper's console shows the time and level on every line.
         */
        @Override
        public void append(LogEvent event) {
            String message = event.getMessage().getFormattedMessage();
            Throwable thrown = event.getThrown();
            if (thrown != null) {
                StringWriter trace = new StringWriter();
                thrown.printStackTrace(new PrintWriter(trace));
                message = message + "\n" + trace.toString().replaceAll("\\s+$", "");
            }
            Out.lines(PREFIX, message);
        }
    }

    private static final class JulHandler extends Handler {

        private final SimpleFormatter formatter = new SimpleFormatter();

        @Override
        public void publish(LogRecord record) {
            if (record == null || !isLoggable(record)) {
                return;
            }
            int value = record.getLevel().intValue();
            Level level = value >= java.util.logging.Level.SEVERE.intValue() ? Level.ERROR
                    : value >= java.util.logging.Level.WARNING.intValue() ? Level.WARN
                    : value >= java.util.logging.Level.INFO.intValue() ? Level.INFO : Level.DEBUG;
            String name = record.getLoggerName() == null ? "" : record.getLoggerName();
            LogManager.getLogger(name).log(level, formatter.formatMessage(record), record.getThrown());
        }

        @Override
        public void flush() {
        }

        @Override
        public void close() {
        }
    }

    /** Like Paper's: text written to System.out / System.err becomes one log event a line. */
    private static final class LoggerOutputStream extends OutputStream {

        private final Logger logger;
        private final Level level;
        private final ThreadLocal<ByteArrayOutputStream> buffer = ThreadLocal.withInitial(ByteArrayOutputStream::new);

        LoggerOutputStream(Logger logger, Level level) {
            this.logger = logger;
            this.level = level;
        }

        @Override
        public void write(int b) {
            ByteArrayOutputStream bytes = buffer.get();
            if (b == '\n') {
                String line = bytes.toString(StandardCharsets.UTF_8);
                bytes.reset();
                if (line.endsWith("\r")) {
                    line = line.substring(0, line.length() - 1);
                }
                logger.log(level, line);
            } else {
                bytes.write(b);
            }
        }
    }
}
