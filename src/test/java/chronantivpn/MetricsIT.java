package chronantivpn;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;
import java.util.concurrent.CompletableFuture;

import org.junit.jupiter.api.Test;
import org.yaml.snakeyaml.Yaml;

/**
 * The bStats submission with metrics.yml's server id, on both starts. The first submission comes
 * 3 to 6 minutes after the start, so both hosts run side by side (the second reuses the first's services).
 */
class MetricsIT {

    @Test
    void bothStartsSubmitWithTheirServerUuid() throws Exception {
        Host paper = new Host("paper");
        Host bungee = new Host("bungee");
        // Paper starts on another thread and gets 5 seconds' head start, so its services are up
        // before BungeeCord reuses them.
        CompletableFuture<String> paperRun = CompletableFuture.supplyAsync(() -> run(paper));
        Thread.sleep(5000);
        String out = run(bungee) + paperRun.get();
        for (Host host : new Host[] {paper, bungee}) {
            Map<String, Object> metrics = new Yaml().load(host.read("metrics.yml"));
            // bStats names the platforms "bukkit" and "bungeecord" in the tag of each submission.
            String platform = host == paper ? "bukkit" : "bungeecord";
            // [^\n]* keeps the match on the one line that carries the tag, so the UUID must belong
            // to that host's submission.
            assertTrue(out.matches("(?s).*\\[bstats] " + platform + " \\{[^\n]*\"serverUUID\":\"" + metrics.get("serverUuid") + "\".*"),
                    platform + ": " + out);
        }
    }

    private static String run(Host host) {
        try {
            // 375 seconds is 6.25 minutes, more than the latest first submission at 6 minutes.
            return host.run("sleep 375");
        } catch (Exception exception) {
            throw new IllegalStateException(exception);
        }
    }
}
