/*
 * STAND-IN for the conference server, a host that can't be had on this machine. It speaks the
 * protocol as the client's own code (com.dormelio.jinx, com.dormelio.jinx.client) writes and reads
 * it, and does the work of a switchboard: it takes the greeting and the login of each client and
 * gives it its address, tells every client of the others, defines and joins the channels, relays
 * their data, keeps the shared properties, holds the video floor (VideoProtocol) and records each
 * session with the project's VCRFile.
 *
 * Start: java -cp target/vclass.jar stubs.conference.ConferenceServer [port] [recordingsFolder] [conference...]
 * (port 7000 unless given, 0 for a free one; recordings in ./recordings; conference "Classroom".)
 * The client joins jinx://127.0.0.1:PORT/Classroom. With -Dconference.tlsPort=N (0: a free port) it
 * also listens for TLS (ssljinx://127.0.0.1:N/Classroom) with a certificate made at start. With
 * -Dconference.chairs=alice,bob the users of those login names are made chair when they join.
 */
package stubs.conference;

import com.dormelio.jinx.AuthResponse;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;

public class ConferenceServer
{
    /** The port taken when none is given. */
    public static final int DEFAULT_PORT = 7000;
    /** The conference hosted when none is named. */
    public static final String DEFAULT_CONFERENCE = "Classroom";
    /** How long (ms) a client may take over its greeting and login. */
    static final int LOGIN_TIMEOUT = 30000;

    /**
     * The protocols whose shared properties the server declares, as the modules of the client
     * define them. A protocol that is not in the build is passed over.
     */
    static final String[] PROTOCOLS = {
        "com.dormelio.groupware.ChairProtocol",
        "com.dormelio.groupware.audio.AudioProtocol",
        "com.dormelio.groupware.appshare.module.AppShareProtocol",
        "com.dormelio.groupware.video.VideoProtocol",
    };

    private final Map<String, Session> sessions = new LinkedHashMap<>();
    private final List<ServerSocket> listeners = new ArrayList<>();
    private volatile boolean running = true;

    /**
     * Makes a server for the named conferences, recording into folder.
     */
    public ConferenceServer(File folder, String... conferences)
    {
        for (String name : conferences)
        {
            sessions.put(name, new Session(name, folder, PROTOCOLS));
        }
    }

    /**
     * Starts listening on 127.0.0.1 at port (0: a free port) and returns the port.
     */
    public int listen(int port)
        throws IOException
    {
        return start(new ServerSocket(port, 50, InetAddress.getLoopbackAddress()));
    }

    /**
     * Starts listening for TLS on 127.0.0.1 at port (0: a free port), with a certificate made
     * for this machine now, and returns the port.
     */
    public int listenSecure(int port)
        throws IOException
    {
        SSLContext ctx = Certificates.makeServerContext();
        SSLServerSocket ss = (SSLServerSocket) ctx.getServerSocketFactory()
            .createServerSocket(port, 50, InetAddress.getLoopbackAddress());
        return start(ss);
    }

    private int start(ServerSocket ss)
    {
        synchronized (listeners)
        {
            listeners.add(ss);
        }
        Thread t = new Thread(() -> accept(ss), "conference-accept-" + ss.getLocalPort());
        t.setDaemon(true);
        t.start();
        return ss.getLocalPort();
    }

    /**
     * Returns the session of a conference, or null.
     */
    public Session getSession(String conference)
    {
        return sessions.get(conference);
    }

    /**
     * Stops listening and hangs up every client; the recordings are closed.
     */
    public void stop()
    {
        running = false;
        synchronized (listeners)
        {
            for (ServerSocket ss : listeners)
            {
                try
                {
                    ss.close();
                }
                catch (IOException ignored)
                {
                }
            }
        }
        for (Session s : sessions.values())
        {
            s.close();
        }
    }

    private void accept(ServerSocket ss)
    {
        while (running)
        {
            Socket s;
            try
            {
                s = ss.accept();
            }
            catch (IOException ex)
            {
                if (running)
                {
                    log("accept failed: " + ex);
                }
                return;
            }
            Thread t = new Thread(() -> login(s), "conference-login");
            t.setDaemon(true);
            t.start();
        }
    }

    /**
     * Runs the greeting and the login of one client, as the client's Caller and Dialer do it:
     * "HELLO conference", answered by one reply; then a 301 reply asks for
     * "LOGIN name'display name"; a 201 reply gives the address, and the binary protocol starts.
     * Every reply is an AuthResponse line "NNN text".
     */
    private void login(Socket s)
    {
        try
        {
            s.setSoTimeout(LOGIN_TIMEOUT);
            InputStream in = s.getInputStream();
            OutputStream out = s.getOutputStream();

            String line = readLine(in);
            if (!line.startsWith("HELLO"))
            {
                refuse(s, new AuthResponse(AuthResponse.SYNTAX_ERROR, "Expected HELLO, got '" + line + "'."));
                return;
            }
            String conf = line.substring(5).trim();
            Session session = sessions.get(conf);
            if (session == null)
            {
                refuse(s, new AuthResponse(AuthResponse.CONFERENCE_NOT_FOUND,
                    "There is no conference named '" + conf + "' on this server."));
                return;
            }
            writeLine(out, new AuthResponse(AuthResponse.OK, "Conference " + conf + " is here."));
            writeLine(out, new AuthResponse(AuthResponse.LOGIN, "Log in to " + conf + "."));

            line = readLine(in);
            if (!line.startsWith("LOGIN "))
            {
                refuse(s, new AuthResponse(AuthResponse.SYNTAX_ERROR, "Expected LOGIN, got '" + line + "'."));
                return;
            }
            String[] names = splitLogin(line.substring(6));
            if (names[0].trim().length() == 0 || names[0].charAt(0) == ' ')
            {
                refuse(s, new AuthResponse(AuthResponse.ACCESS_DENIED, "A user name is needed to join " + conf + "."));
                return;
            }
            AuthResponse refusal = session.join(s, names[0], names[1]);
            if (refusal != null)
            {
                refuse(s, refusal);
            }
        }
        catch (IOException ex)
        {
            log("login from " + s.getRemoteSocketAddress() + " failed: " + ex);
            close(s);
        }
    }

    private void refuse(Socket s, AuthResponse resp)
    {
        log("refused " + s.getRemoteSocketAddress() + ": " + resp);
        try
        {
            writeLine(s.getOutputStream(), resp);
        }
        catch (IOException ignored)
        {
        }
        close(s);
    }

    private static void close(Socket s)
    {
        try
        {
            s.close();
        }
        catch (IOException ignored)
        {
        }
    }

    /**
     * Splits "name'display name", where \' stands for a ' inside a name. The display name is the
     * login name when it is missing or empty.
     */
    static String[] splitLogin(String text)
    {
        List<String> parts = new ArrayList<>();
        StringBuilder cur = new StringBuilder();
        for (int i = 0; i < text.length(); i++)
        {
            char c = text.charAt(i);
            if (c == '\\' && i + 1 < text.length())
            {
                cur.append(text.charAt(++i));
            }
            else if (c == '\'')
            {
                parts.add(cur.toString());
                cur.setLength(0);
            }
            else
            {
                cur.append(c);
            }
        }
        parts.add(cur.toString());
        String name = parts.get(0);
        String disp = parts.size() > 1 && parts.get(1).length() > 0 ? parts.get(1) : name;
        return new String[] { name, disp };
    }

    static void writeLine(OutputStream out, AuthResponse resp)
        throws IOException
    {
        out.write((resp.toString() + "\r\n").getBytes(StandardCharsets.UTF_8));
        out.flush();
    }

    /**
     * Reads one line (UTF-8, ended by LF) a byte at a time, so that nothing after it is taken.
     */
    static String readLine(InputStream in)
        throws IOException
    {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        int c;
        while ((c = in.read()) != '\n')
        {
            if (c < 0)
            {
                throw new EOFException("The client closed the connection.");
            }
            buf.write(c);
        }
        String line = buf.toString(StandardCharsets.UTF_8);
        return line.endsWith("\r") ? line.substring(0, line.length() - 1) : line;
    }

    static void log(String msg)
    {
        System.out.println("[conference] " + msg);
    }

    public static void main(String[] args)
        throws IOException
    {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
        File folder = new File(args.length > 1 ? args[1] : "recordings");
        String[] confs = args.length > 2
            ? java.util.Arrays.copyOfRange(args, 2, args.length)
            : new String[] { DEFAULT_CONFERENCE };

        ConferenceServer server = new ConferenceServer(folder, confs);
        String chairs = System.getProperty("conference.chairs");
        if (chairs != null)
        {
            for (String c : confs)
            {
                server.getSession(c).setChairs(java.util.Arrays.asList(chairs.split(",")));
            }
        }
        int p = server.listen(port);
        log("stand-in conference server on 127.0.0.1:" + p + ", recordings in " + folder.getAbsolutePath());
        for (String c : confs)
        {
            log("  jinx://127.0.0.1:" + p + "/" + c);
        }
        String tls = System.getProperty("conference.tlsPort");
        if (tls != null)
        {
            int tp = server.listenSecure(Integer.parseInt(tls));
            for (String c : confs)
            {
                log("  ssljinx://127.0.0.1:" + tp + "/" + c);
            }
        }
        Runtime.getRuntime().addShutdownHook(new Thread(server::stop));
        try
        {
            Thread.currentThread().join();
        }
        catch (InterruptedException ignored)
        {
        }
    }
}
