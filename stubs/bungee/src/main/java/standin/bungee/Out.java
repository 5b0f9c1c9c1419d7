// Stand-in for the BungeeCord proxy's console output (not the real proxy): prints every line with its recipient prefix.
package standin.bungee;

public final class Out {

    private Out() {
    }

    //  Prints a (multi-line) text, each line with the prefix, e.g. "[console] text", "[to Steve] text"
    public static synchronized void print(String prefix, String text) {
        String[] lines = String.valueOf(text).split("\r?\n", -1);
        for (String line : lines)
            System.out.println(line.isEmpty() ? prefix : prefix + " " + line);
        System.out.flush();
    }

    public static void console(String text) {
        print("[console]", text);
    }
}
