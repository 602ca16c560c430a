/*
 * Starts the substitute server stubs/servidor.py as a python3 process on a free local port and
 * appends its output to target/servidor.log. start waits until the port accepts a connection, then
 * sets the JVM HTTP proxy properties so requests to HOST reach that process. stop kills the
 * process and waits for it to end, which is why PruebaBase calls start before each test and stop
 * after it.
 */
package bo.gob.ine.sice.eh2016;

import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * Arranca stubs/servidor.py (el servidor sustituto) en un puerto libre y dirige a el las URLs de la app
 * con http.proxyHost/http.proxyPort.
 */
public class ServidorPrueba {

    private static Process proceso;

    public static int start() throws Exception {
        int puerto;
        // Port 0 lets the system pick a free port; the socket is closed before the script binds to
        // it.
        try (ServerSocket s = new ServerSocket(0)) {
            puerto = s.getLocalPort();
        }
        File raiz = new File(System.getProperty("user.dir"));
        File log = new File(raiz, "target/servidor.log");
        log.getParentFile().mkdirs();
        proceso = new ProcessBuilder("python3", "stubs/servidor.py", String.valueOf(puerto))
                .directory(raiz).redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.appendTo(log)).start();
        // Espera a que el puerto responda
        for (int i = 0; ; i++) {
            try (Socket socket = new Socket("127.0.0.1", puerto)) {
                break;
            } catch (Exception e) {
                // Gives up if the process has already exited or after about 200 tries at 50 ms,
                // roughly ten seconds.
                if (!proceso.isAlive() || i > 200) {
                    stop();
                    throw new IllegalStateException("No arrancó stubs/servidor.py, ver " + log);
                }
                Thread.sleep(50);
            }
        }
        // The proxy is set only once the server answers, so no request goes out before it is
        // ready.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(puerto));
        return puerto;
    }

    public static void stop() throws InterruptedException {
        if (proceso != null) {
            proceso.destroy();
            proceso.waitFor();
            proceso = null;
        }
    }
}
