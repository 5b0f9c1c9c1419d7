// Part of the Paper stand-in server (not the real server): every line the stand-in prints goes through here,
// one whole line at a time, flushed at once, to the process's real standard output.
package standin.paper;

import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

public final class Out {

    private static final PrintStream STDOUT = new PrintStream(new FileOutputStream(FileDescriptor.out), true, StandardCharsets.UTF_8);

    private Out() {
    }

    /** Prints each line of text (split on line breaks) after the prefix. */
    public static synchronized void lines(String prefix, String text) {
        String[] lines = (text == null ? "null" : text).split("\r?\n", -1);
        for (String line : lines) {
            STDOUT.println(prefix + line);
        }
        STDOUT.flush();
    }

    public static synchronized void line(String line) {
        STDOUT.println(line);
        STDOUT.flush();
    }
}
