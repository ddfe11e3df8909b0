/*
 * Runs the server as a separate java process, using the test JVM's own java binary and class path,
 * and checks its exit code, its console output and its log file. start launches the child with the
 * per-test temp dir as working directory and sends stdout and stderr together into out.txt there.
 * run waits for the child to end and then reads that file. The last test never lets the child end:
 * it probes the port and polls the log, then kills the child.
 */
package uulm.teamname.marvelous.server;

import static org.junit.jupiter.api.Assertions.*;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs Server.main in a child JVM per case, because it calls System.exit and tinylog can only be
 * configured once per JVM. The child's working dir is the temp dir, so ./logs lands there.
 */
class ServerTest {

    /**
     * The paths are made absolute against the test's own working directory because the child runs
     * in the temp dir, where these relative paths would not resolve.
     */
    private static final String MATCH = Path.of("configs/match.json").toAbsolutePath().toString();
    private static final String CHARS = Path.of("configs/characters.json").toAbsolutePath().toString();
    private static final String SCENARIO = Path.of("configs/scenario.json").toAbsolutePath().toString();

    @TempDir
    Path dir;

    /**
     * Redirecting to a file replaces its old contents, so out.txt holds only the latest child's
     * output, even when one test starts several children.
     */
    private Process start(String... args) throws IOException {
        List<String> cmd = new ArrayList<>(List.of(
                System.getProperty("java.home") + "/bin/java",
                "-cp", System.getProperty("java.class.path"),
                "uulm.teamname.marvelous.server.Server"));
        cmd.addAll(List.of(args));
        return new ProcessBuilder(cmd)
                .directory(dir.toFile())
                .redirectErrorStream(true)
                .redirectOutput(dir.resolve("out.txt").toFile())
                .start();
    }

    /** Runs the server to its end, checks the exit code and returns the merged console output. */
    private String run(int exitCode, String... args) throws Exception {
        Process process = start(args);
        try {
            // If the child has not exited after 20 s the test fails; the finally block still kills
            // it so a hung server does not outlive the test.
            assertTrue(process.waitFor(20, TimeUnit.SECONDS), "server did not exit");
        } finally {
            process.destroyForcibly();
        }
        // The output is read only after the exit, so it is complete, and it becomes the failure
        // message if the exit code differs.
        String out = Files.readString(dir.resolve("out.txt"));
        assertEquals(exitCode, process.exitValue(), out);
        return out;
    }

    @Test
    void helpPrintsUsageAndMissingOptionIsRejected() throws Exception {
        String help = run(0, "--help");
        assertTrue(help.contains("--conf-match"), help);

        // The scenario option is left out, so the server must refuse to start with exit code 1.
        String missing = run(1, "--conf-match", MATCH, "--conf-chars", CHARS);
        assertTrue(missing.contains("Invalid parameters"), missing);
    }

    @Test
    void checkConfigAcceptsExampleFiles() throws Exception {
        String out = run(0, "--check-config", "-m", MATCH, "-c", CHARS, "-s", SCENARIO);
        assertTrue(out.contains("Exiting as configuration file check is done"), out);
    }

    @Test
    void badConfigsExitWithTheirLogLine() throws Exception {
        // Each file below breaks a single check, and the other two files of its case are the valid
        // examples.
        Path notJson = Files.writeString(dir.resolve("broken.json"), "this is not json");
        Path badMatch = Files.writeString(dir.resolve("match.json"),
                "{\"maxRoundTime\": -1, \"maxResponseTime\": 120, \"maxGameTime\": 1800}");
        // Builds a 10 x 10 scenario in which cell y*10+x is grass only below index 18, so row 0 is
        // all grass and row 1 has grass for x 0 to 7 (for example y=1, x=7 gives 17, grass; x=8
        // gives 18, rock), 18 grass fields in all.
        StringBuilder rows = new StringBuilder("{\"scenario\": [");
        for (int y = 0; y < 10; y++) {
            rows.append(y == 0 ? "[" : ",[");
            for (int x = 0; x < 10; x++) {
                rows.append(x == 0 ? "" : ",").append(y * 10 + x < 18 ? "\"GRASS\"" : "\"ROCK\"");
            }
            rows.append("]");
        }
        Path fewGrass = Files.writeString(dir.resolve("scenario.json"), rows.append("]}"));

        // Each row holds the match, characters and scenario paths, then the text the output must
        // contain.
        String[][] cases = {
            {dir.resolve("missing.json").toString(), CHARS, SCENARIO,
                "Party Configuration file not found"},
            {MATCH, CHARS, notJson.toString(), "Scenario Configuration couldn't be parsed"},
            {badMatch.toString(), CHARS, SCENARIO, "Party Configuration vas invalid"},
            {MATCH, CHARS, fewGrass.toString(), "Only 18 grass fields found"},
        };
        for (String[] c : cases) {
            // Every broken configuration must end the server with exit code 1.
            String out = run(1, "-m", c[0], "-c", c[1], "-s", c[2]);
            assertTrue(out.contains(c[3]), c[3] + " not in:\n" + out);
        }
    }

    @Test
    void startListensAndLogsAtTraceLevel() throws Exception {
        int port;
        // Binding port 0 lets the OS pick a free port, and closing the socket right away releases
        // it for the child.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        Process process = start("--port", String.valueOf(port), "-v",
                "-m", MATCH, "-c", CHARS, "-s", SCENARIO);
        try {
            boolean connected = false;
            long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(10);
            // Tries to connect every 100 ms for up to 10 s and stops early if the child has died;
            // a single accepted connection is enough, and the socket is closed at once.
            while (!connected && System.nanoTime() < deadline && process.isAlive()) {
                try (Socket socket = new Socket("127.0.0.1", port)) {
                    connected = true;
                } catch (IOException e) {
                    Thread.sleep(100);
                }
            }
            String out = Files.readString(dir.resolve("out.txt"));
            assertTrue(connected, "no connection on port " + port + ":\n" + out);

            // onStart logs from the server thread, possibly just after the accept is possible
            Path log = dir.resolve("logs/server.log");
            String logged = "";
            // Re-reads the log for up to 50 x 100 ms = 5 s, treating a missing file as empty,
            // until the start line appears.
            for (int i = 0; i < 50 && !logged.contains("MarvelousServer started"); i++) {
                Thread.sleep(100);
                logged = Files.exists(log) ? Files.readString(log) : "";
            }
            out = Files.readString(dir.resolve("out.txt"));
            assertTrue(out.contains("MarvelousServer started"), out);
            assertTrue(Files.exists(log), "no logs/server.log");
            assertTrue(logged.contains("MarvelousServer started"), logged);
            // The child was started with -v, so the log must also contain trace-level lines.
            assertTrue(logged.contains("TRACE: "), logged);
        } finally {
            // The server does not stop on its own, so it is killed, and the wait lets it end
            // before the temp dir is removed.
            process.destroyForcibly().waitFor(10, TimeUnit.SECONDS);
        }
    }
}
