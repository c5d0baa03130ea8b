package com.dormelio.vclass.client;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Path;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

class StatusURLArgumentTest
{
    /**
     * Started with the status-URL argument, the client makes one GET to that URL while it reads
     * its arguments. The client runs in a process of its own, without a display.
     */
    @Test
    @Timeout(60)
    void statusURLArgumentGetsTheURL(@TempDir Path home) throws Exception
    {
        BlockingQueue requests = new ArrayBlockingQueue(4);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/status", ex -> {
            requests.add(ex.getRequestMethod() + " " + ex.getRequestURI());
            ex.sendResponseHeaders(204, -1);
            ex.close();
        });
        server.start();
        Process client = null;
        try
        {
            String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/status?id=7";
            client = new ProcessBuilder(
                System.getProperty("java.home") + File.separator + "bin" + File.separator + "java",
                "-Djava.awt.headless=true", "-Duser.home=" + home,
                "-cp", System.getProperty("java.class.path"),
                Main.class.getName(), "-statusURL", url)
                .redirectErrorStream(true)
                .redirectOutput(home.resolve("client.log").toFile())
                .start();

            assertEquals("GET /status?id=7", requests.poll(45, TimeUnit.SECONDS));
            assertEquals(null, requests.poll(500, TimeUnit.MILLISECONDS));
        }
        finally
        {
            if (client != null)
                client.destroyForcibly().waitFor(10, TimeUnit.SECONDS);
            server.stop(0);
        }
    }
}
