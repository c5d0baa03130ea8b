/*
 * STAND-IN for the conference server (see ConferenceServer): the certificate of its TLS port,
 * made for this machine (127.0.0.1, localhost) each time the server starts, with the JDK's
 * keytool, in a temporary key store that is deleted again. Nothing is kept or committed.
 */
package stubs.conference;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.Base64;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

final class Certificates
{
    private Certificates()
    {
    }

    /**
     * Makes a key pair and a self-signed certificate for 127.0.0.1 and returns a TLS server
     * context that uses them.
     */
    static SSLContext makeServerContext()
        throws IOException
    {
        byte[] rnd = new byte[18];
        new SecureRandom().nextBytes(rnd);
        char[] pass = Base64.getEncoder().encodeToString(rnd).toCharArray();
        File dir = java.nio.file.Files.createTempDirectory("conference-tls").toFile();
        File store = new File(dir, "server.p12");
        try
        {
            String keytool = new File(new File(System.getProperty("java.home"), "bin"), "keytool").getPath();
            Process p = new ProcessBuilder(keytool, "-genkeypair", "-alias", "server",
                "-keyalg", "RSA", "-keysize", "2048", "-validity", "2",
                "-dname", "CN=127.0.0.1", "-ext", "SAN=ip:127.0.0.1,dns:localhost",
                "-storetype", "PKCS12", "-keystore", store.getPath(),
                "-storepass", new String(pass), "-keypass", new String(pass))
                .redirectErrorStream(true).start();
            p.getInputStream().readAllBytes();
            if (p.waitFor() != 0 || !store.isFile())
            {
                throw new IOException("keytool could not make a certificate");
            }
            KeyStore ks = KeyStore.getInstance("PKCS12");
            try (InputStream in = new FileInputStream(store))
            {
                ks.load(in, pass);
            }
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(ks, pass);
            SSLContext ctx = SSLContext.getInstance("TLS");
            ctx.init(kmf.getKeyManagers(), null, null);
            return ctx;
        }
        catch (IOException ex)
        {
            throw ex;
        }
        catch (Exception ex)
        {
            throw new IOException("Cannot make the TLS certificate: " + ex, ex);
        }
        finally
        {
            store.delete();
            dir.delete();
        }
    }
}
