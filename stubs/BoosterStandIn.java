/*
 * Stand-in for the elevator's Wi-Fi booster, an ESP8266 module: a device, not rebuilt here. A plain
 * TCP server for the protocol the app speaks (esp8266Protocol/, WiFi/SocketConnection.java): the app
 * sends lines, the booster answers with single bytes. It serves one connection at a time, answers
 * each "k" (keep-alive) with 'k' and prints every other line it receives.
 *
 *   java stubs/BoosterStandIn.java <port> [setup|activated]
 *
 * setup:     default password set; sends 'q' after the connect and prints the password that
 *            "$13p<password padded with ! to 12>%" sets.
 * activated: already activated by another phone; answers "$01a%" (activate) with 'f'.
 */

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;

public class BoosterStandIn {

    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(args[0]);
        String mode = args.length > 1 ? args[1] : "";
        try (ServerSocket server = new ServerSocket(port)) {
            System.out.println("Booster stand-in listening on port " + port + " " + mode);
            while (true) {
                try (Socket phone = server.accept()) {
                    System.out.println("Connected: " + phone.getRemoteSocketAddress());
                    serve(phone, mode);
                } catch (IOException e) {
                    System.out.println("Connection ended: " + e.getMessage());
                }
                System.out.println("Disconnected");
            }
        }
    }

    private static void serve(Socket phone, String mode) throws IOException {
        OutputStream out = phone.getOutputStream();
        BufferedReader in = new BufferedReader(new InputStreamReader(phone.getInputStream()));
        if (mode.equals("setup")) out.write('q');
        for (String line; (line = in.readLine()) != null; ) {
            if (line.equals("k")) {
                out.write('k');
                continue;
            }
            System.out.println(line);
            if (mode.equals("setup") && line.startsWith("$13p") && line.endsWith("%"))
                System.out.println("Password set: " + line.substring(4, line.length() - 1).replaceAll("!+$", ""));
            if (mode.equals("activated") && line.equals("$01a%")) out.write('f');
        }
    }
}
