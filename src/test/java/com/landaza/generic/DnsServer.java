/*
 * Runs dnsmasq as a child process on a free local port and points dnsjava's default resolver at it
 * through the dns.server property. The constructor returns once the port accepts TCP connections,
 * close stops the process, and await drives the main looper while polling.
 */
package com.landaza.generic;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.xbill.DNS.ResolverConfig;

/** Test helper: dnsmasq on 127.0.0.1 publishing the given TXT records of app-config.example, with dnsjava pointed at it. */
final class DnsServer implements AutoCloseable {
    private final Process process;

    DnsServer(final String... records) throws Exception {
        int port;
        // Binding port 0 picks a free port, which is released so dnsmasq can take it.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        // With -k dnsmasq stays in the foreground, so destroy stops it; the other options make it
        // answer only with the given records.
        List<String> command = new ArrayList<>(List.of("dnsmasq", "-k", "-p", String.valueOf(port),
                "--listen-address=127.0.0.1", "--bind-interfaces", "--no-resolv", "--no-hosts", "-C", "/dev/null", "--pid-file"));
        for (String record : records) {
            command.add("--txt-record=app-config.example," + record);
        }
        process = new ProcessBuilder(command).inheritIO().start();
        System.setProperty("dns.server", "127.0.0.1:" + port);
        // dnsjava reloads its server list so the new property takes effect.
        ResolverConfig.refresh();
        // Up to 100 tries 50 ms apart, about 5 s; the constructor returns even if none connects.
        for (int i = 0; i < 100; i++) {
            try (Socket socket = new Socket("127.0.0.1", port)) {
                return;
            } catch (IOException e) {
                Thread.sleep(50);
            }
        }
    }

    /** Runs what the background refresh posts to the main looper until done holds, for 30 s at most. */
    static void await(final BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Override
    public void close() throws InterruptedException {
        process.destroy();
        // Waiting for exit frees the port before the next test.
        process.waitFor();
    }
}
