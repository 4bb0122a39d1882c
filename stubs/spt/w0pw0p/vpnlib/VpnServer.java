/*
 * Stand-in for the VPN provider's server, the peer of the OpenVPNService stand-in (plain Java, no Android).
 * Usage: java -cp target/classes spt.w0pw0p.vpnlib.VpnServer <port> <accounts file of user:password lines>
 * It answers an HTTP proxy CONNECT itself, then reads a username and a password line and answers AUTH_OK
 * (then a PING each second, answered by the client while it stays) or AUTH_FAILED.
 */
package spt.w0pw0p.vpnlib;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

public class VpnServer {
    public static void main(String[] args) throws Exception {
        List<String> accounts = Files.readAllLines(Paths.get(args[1]), StandardCharsets.UTF_8);
        try (ServerSocket server = new ServerSocket(Integer.parseInt(args[0]))) {
            System.out.println("VPN server stand-in listening on port " + server.getLocalPort());
            while (true) {
                Socket client = server.accept();
                new Thread(() -> serve(client, accounts)).start();
            }
        }
    }

    private static void serve(Socket client, List<String> accounts) {
        try (Socket socket = client) {
            BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
            OutputStream out = socket.getOutputStream();
            String user = in.readLine();
            if (user != null && user.startsWith("CONNECT ")) {
                while (!in.readLine().isEmpty()) ;
                out.write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.UTF_8));
                user = in.readLine();
            }
            boolean known = accounts.contains(user + ":" + in.readLine());
            System.out.println("Login of " + user + (known ? " accepted" : " refused"));
            out.write((known ? "AUTH_OK\n" : "AUTH_FAILED\n").getBytes(StandardCharsets.UTF_8));
            while (known) {
                Thread.sleep(1000);
                out.write("PING\n".getBytes(StandardCharsets.UTF_8));
                known = in.readLine() != null;
            }
        } catch (Exception e) {
            System.out.println("Client gone: " + e);
        }
    }
}
