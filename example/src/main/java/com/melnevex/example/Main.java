package com.melnevex.example;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import net.neoforged.api.distmarker.Dist;

/**
 * Starts the mods on a dedicated server with one player ({@code client} as argument: on a client),
 * ticks it 20 times a second and runs each line typed at the console as a command from that player.
 */
public final class Main {
    private static final String END = "\u0000end";

    private Main() {
    }

    public static void main(String[] args) throws Exception {
        // Runs Main again through the loader that applies the mods' mixins, as NeoForge's loader does.
        if (com.melnevex.example.launch.MixinLaunch.relaunch(Main.class, args)) return;
        Dist dist = args.length > 0 && args[0].equals("client") ? Dist.CLIENT : Dist.DEDICATED_SERVER;
        Host host = Host.start(dist, System.out::println);
        System.out.println("Server started; type a command (e.g. melnevex info), end with Ctrl-D.");
        LinkedBlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                for (String line; (line = in.readLine()) != null; ) lines.add(line);
            } catch (Exception e) {
                System.out.println("Console closed: " + e);
            }
            lines.add(END);
        }, "console");
        reader.setDaemon(true);
        reader.start();
        long next = System.nanoTime();
        while (true) {
            host.tick();
            String line;
            while ((line = lines.poll()) != null) {
                if (line.equals(END)) {
                    host.stop();
                    System.out.println("Server stopped.");
                    return;
                }
                if (!line.isBlank()) host.run(line.trim()).forEach(System.out::println);
            }
            next += TimeUnit.MILLISECONDS.toNanos(50);
            long wait = next - System.nanoTime();
            if (wait > 0) TimeUnit.NANOSECONDS.sleep(wait);
        }
    }
}
