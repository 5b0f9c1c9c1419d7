package chronantivpn;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.Yaml;

/**
 * Runs the built plugin jar on a stand-in host through the README's start command (stubs/run),
 * in a server folder of its own, with typed lines, and gives back what the host printed.
 */
final class Host {

    /**
     * Every path below resolves against the working directory, so the tests have to run from the
     * project root, where stubs/run and target/ChronAntiVPN.jar live.
     */
    static final Path ROOT = Path.of(System.getProperty("user.dir"));

    final String platform;
    final List<String> options;
    final Path dir;

    Host(String platform, String... options) throws IOException {
        this.platform = platform;
        this.options = Arrays.asList(options);
        // Each Host gets its own temporary server folder, which every run of that Host reuses, so
        // files written by one run are read by the next.
        this.dir = Files.createTempDirectory("chronantivpn-" + platform);
    }

    /** Starts the host, types the lines and then `stop`, and returns the output. */
    String run(String... lines) throws Exception {
        List<String> command = new ArrayList<>(List.of("bash", ROOT.resolve("stubs/run").toString(), platform,
                ROOT.resolve("target/ChronAntiVPN.jar").toString()));
        command.addAll(options);
        // Standard error is merged into standard output, so one read gathers both streams in the
        // order they were printed.
        Process process = new ProcessBuilder(command).directory(dir.toFile()).redirectErrorStream(true).start();
        // Closing the writer at the end of this block ends the host's input right after "stop", so
        // no further line can be read.
        try (Writer writer = new OutputStreamWriter(process.getOutputStream(), StandardCharsets.UTF_8)) {
            for (String line : lines) {
                writer.write(line + "\n");
            }
            writer.write("stop\n");
        }
        // readAllBytes returns only at the end of the stream, so the timed wait below starts only
        // after the host has closed its output.
        String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        // If the host has not exited within 120 seconds it is killed; the output read above is
        // still returned.
        if (!process.waitFor(120, TimeUnit.SECONDS)) {
            process.destroyForcibly();
        }
        System.out.println(output);
        return output;
    }

    /** A file under the plugin's data folder. */
    Path file(String name) {
        return dir.resolve("plugins/ChronAntiVPN/" + name);
    }

    String read(String name) throws IOException {
        return Files.readString(file(name));
    }

    /** Sets a dotted key of one of the plugin's YAML files (the host must have run once to write it). */
    @SuppressWarnings("unchecked")
    Host set(String name, String key, Object value) throws IOException {
        Yaml yaml = new Yaml();
        // The file must already exist: read throws if the host has never run to write it.
        Map<String, Object> root = yaml.load(read(name));
        Map<String, Object> section = root;
        // A key such as "Server-hostname.Mode" splits into "Server-hostname" and "Mode". Every
        // part but the last must name an existing section, and a key whose own name holds a dot
        // cannot be addressed.
        String[] parts = key.split("\\.");
        for (int i = 0; i < parts.length - 1; i++) {
            section = (Map<String, Object>) section.get(parts[i]);
        }
        section.put(parts[parts.length - 1], value);
        DumperOptions dumperOptions = new DumperOptions();
        // BLOCK keeps nested sections indented, one key per line. Comments in the file do not
        // survive this load and dump.
        dumperOptions.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        Files.writeString(file(name), new Yaml(dumperOptions).dump(root));
        return this;
    }
}
