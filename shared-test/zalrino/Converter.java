/*
 * Runs a separate Java program with a firmware argument, then polls until the link file appears;
 * stop reverses this.
 */
package zalrino;

import java.io.File;

// starts and stops the converter stand-in (../stubs/Mc2000.java) as its README command does
class Converter {
    static final File LINK = new File("/dev/ttyMC2000");

    static Process start(String firmware) throws Exception {
        String java = ProcessHandle.current().info().command().get();
        Process stub = new ProcessBuilder(java, "../stubs/Mc2000.java", firmware).inheritIO().start();
        // Waits for at most 300 polls of 100 ms, about 30 s, and returns the process whether or
        // not the link appeared.
        for (int i = 0; i < 300 && !LINK.exists(); i++) {
            Thread.sleep(100);
        }
        return stub;
    }

    static void stop(Process stub) throws Exception {
        stub.destroy();
        stub.waitFor();
        for (int i = 0; i < 50 && LINK.exists(); i++) {
            Thread.sleep(100);
        }
    }
}
