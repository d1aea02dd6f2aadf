// Stand-in for the server API, for building and running the plug-in without a real server.
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

/**
 * Starts the stand-in server in the folder given as the first argument (default "run") and runs
 * the console lines read from standard input until "stop" or the end of input.
 */
public final class Main {

    private Main() {}

    public static void main(String[] args) throws Exception {
        StandinServer server = StandinServer.start(new File(args.length > 0 ? args[0] : "run"));
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = in.readLine()) != null) {
            if (line.isBlank() || line.trim().startsWith("#")) continue;
            System.out.println("> " + line.trim());
            if (line.trim().equalsIgnoreCase("stop")) break;
            server.run(line);
        }
        server.stop();
        System.exit(0);
    }
}
