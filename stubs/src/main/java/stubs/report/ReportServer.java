/*
 * STAND-IN for the problem-report (ExTRA) server, a host that can't be had on this machine.
 * It takes each report that ExTRA PUTs to it, keeps it as a file in its folder, and answers with
 * the report's number, counted by this server, as the first line of its reply.
 *
 * Start: java -cp target/vclass.jar stubs.report.ReportServer [port [folder]]
 * (port 0 or none: a free port; it prints the URL to give the client as its report URL.)
 */
package stubs.report;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public class ReportServer
{
    private final HttpServer server;
    private final File folder;
    private int count = 0;

    public ReportServer(int port, File folder)
        throws IOException
    {
        this.folder = folder;
        folder.mkdirs();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
    }

    public void start()
    {
        server.start();
    }

    public void stop()
    {
        server.stop(0);
    }

    public String getURL()
    {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/ExTRA/store";
    }

    /**
     * Gets the file that holds the report of the given number.
     */
    public File getReport(int number)
    {
        return new File(folder, "report-" + number + ".xml");
    }

    private void handle(HttpExchange exchange)
        throws IOException
    {
        if (!"PUT".equals(exchange.getRequestMethod()) && !"POST".equals(exchange.getRequestMethod()))
        {
            exchange.sendResponseHeaders(405, -1);
            exchange.close();
            return;
        }

        int number;
        synchronized (this)
        {
            number = ++count;
        }

        try (InputStream in = exchange.getRequestBody(); OutputStream out = new FileOutputStream(getReport(number)))
        {
            in.transferTo(out);
        }

        byte[] reply = (number + "\n").getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(200, reply.length);
        try (OutputStream out = exchange.getResponseBody())
        {
            out.write(reply);
        }
        System.out.println("report " + number + " kept in " + getReport(number));
    }

    public static void main(String[] args)
        throws IOException
    {
        int port = (args.length > 0) ? Integer.parseInt(args[0]) : 0;
        File folder = new File((args.length > 1) ? args[1] : "reports");
        ReportServer server = new ReportServer(port, folder);

        server.start();
        System.out.println("ExTRA report server: " + server.getURL() + " (reports in " + folder.getAbsolutePath() + ")");
    }
}
