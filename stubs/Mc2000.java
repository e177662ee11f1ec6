/*
 * Stand-in for the Mc2000 flow-meter converter (a device, not rebuilt here).
 * It keeps the converter's settings and answers the commands that MMPane sends,
 * on a pseudo-terminal that socat links at /dev/ttyMC2000.
 *
 * Start (as root, socat installed):  java stubs/Mc2000.java [firmware version, default 1.90]
 */

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Mc2000 {
    static final String LINK = "/dev/ttyMC2000";
    // the converter's code lists, in the order of MMPane's ratecodes, uomcodes and tmcodes
    static final List<String> RATES = List.of("GPM", "MGD", "CFS", "MLD", "LPS", "CMH", "LPM", "GPH", "IGM", "MI9", "MI1",
            "APD", "KLH", "LPH", "CMM", "CFM", "B5M", "B5H", "B5D", "B4M", "B4H", "B4D");
    static final List<String> UOMS = List.of("GAL", "CUF", "AFT", "CUM", "LIT", "MML", "MTT", "B31", "B42", "B46", "B55",
            "IMG", "AIN", "TON", "MM1", "MM9", "MH1", "MD1", "MH9", "MD9");
    static final List<String> MULTS = List.of("X1", "X10", "X100", "X1000", "XMEGA", "X0.1", "X0.01", "X0.001", "X0.0001");

    final String firmware;
    final Map<String, String> state = new LinkedHashMap<>();
    String pulseValue = "100";
    String pulseUnit = "GAL";
    boolean metering = true;

    Mc2000(String firmware) {
        this.firmware = firmware;
        state.put("DMTR", "12.000");
        state.put("TOT", "0");
        state.put("KHGH", "10.0");
        state.put("EPPP", "0");
        state.put("RU", "GPM");
        state.put("TU", "GAL");
        state.put("TM", "X1");
        state.put("PE", "1");
        state.put("UAL", "0");
    }

    // one command, without its CR; returns the whole answer
    String answer(String command) {
        String reply = "";
        if (command.equals("FIRM?")) {
            reply = "FW=Mc2000 " + firmware + " \r\n";
        } else if (command.equals("PVAL?")) {
            reply = "PVAL=" + pulseValue + " " + pulseUnit + " \r\n";
        } else if (command.endsWith("?")) {
            String name = command.substring(0, command.length() - 1);
            if (state.containsKey(name)) {
                reply = name + "=" + state.get(name) + " \r\n";
            }
        } else if (command.startsWith("POUT=")) {
            String[] pulse = command.substring(5).split(" ");
            pulseValue = pulse[0];
            pulseUnit = pulse[1];
        } else if (command.startsWith("UAL=")) {
            state.put("UAL", command.substring(4, command.indexOf(':')));
        } else if (command.contains("=")) {
            state.put(command.substring(0, command.indexOf('=')), command.substring(command.indexOf('=') + 1));
        } else if (command.matches("(RU|TU|TM|PU|PE)\\d\\d")) {
            int n = Integer.parseInt(command.substring(2));
            switch (command.substring(0, 2)) {
                case "RU": state.put("RU", RATES.get(n)); break;
                case "TU": state.put("TU", UOMS.get(n)); break;
                case "TM": state.put("TM", MULTS.get(n)); break;
                case "PU": pulseUnit = UOMS.get(n); break;
                default: state.put("PE", String.valueOf(n));
            }
        } else if (command.equals("STOP") || command.equals("GO")) {
            metering = command.equals("GO");
        } else if (command.equals("CPRT")) {
            reply = "\r\nFW=Mc2000 " + firmware + "\r\n";
            for (Map.Entry<String, String> setting : state.entrySet()) {
                reply += setting.getKey() + "=" + setting.getValue() + "\r\n";
            }
            reply += "PVAL=" + pulseValue + " " + pulseUnit + "\r\n";
        }
        return reply + "OK\r\n";
    }

    public static void main(String[] args) throws IOException, InterruptedException {
        Mc2000 converter = new Mc2000(args.length > 0 ? args[0] : "1.90");
        Process socat = new ProcessBuilder("socat", "PTY,link=" + LINK + ",raw,echo=0", "STDIO")
                .redirectError(ProcessBuilder.Redirect.INHERIT).start();
        Runtime.getRuntime().addShutdownHook(new Thread(socat::destroy));
        InputStream in = socat.getInputStream();
        OutputStream out = socat.getOutputStream();
        System.out.println("Mc2000 " + converter.firmware + " stand-in on " + LINK);
        StringBuilder command = new StringBuilder();
        for (int c = in.read(); c >= 0; c = in.read()) {
            if (c == '\r') {
                out.write(converter.answer(command.toString()).getBytes(StandardCharsets.US_ASCII));
                out.flush();
                command.setLength(0);
            } else if (c != '\n') {
                command.append((char) c);
            }
        }
    }
}
