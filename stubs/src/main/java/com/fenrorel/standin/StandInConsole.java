// Stand-in for a Paper server console, for building and running DratariaStaff here; not the real server.
package com.fenrorel.standin;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;

/** java -cp "stubs/target/paper-standin-1.0.0.jar:stubs/target/lib/*" com.fenrorel.standin.StandInConsole plugin.jar */
public final class StandInConsole {
    private StandInConsole() {
    }

    public static void main(String[] args) throws IOException {
        if (args.length < 1) {
            System.err.println("usage: StandInConsole <plugin-jar>   (run folder: current directory or -Drun.folder)");
            System.exit(2);
        }
        Path runFolder = Path.of(System.getProperty("run.folder", "."));
        StandInHost host = StandInHost.start(runFolder, Path.of(args[0]), line -> {
            System.out.println(line);
            System.out.flush();
        });
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = in.readLine()) != null && !line.strip().equals("stop")) host.run(line);
        host.stop();
    }
}
