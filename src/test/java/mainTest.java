/*
 * Starts the server once and checks its greeting and echo over real local sockets. start binds
 * port 0 to learn a free port, then runs main on a background executor so the blocking accept loop
 * does not hold the test thread. Each test opens sockets with connect, which retries until the
 * server listens, and sends input with talk, which signals end of input and collects the whole
 * reply.
 */
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;

import java.io.IOException;
import java.net.ConnectException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.Executors;
import org.junit.BeforeClass;
import org.junit.Test;

public class mainTest
{
    @BeforeClass
    public static void start() throws IOException
    {
        try (ServerSocket free = new ServerSocket(0))
        {
            port = free.getLocalPort();
        }
        Executors.newSingleThreadExecutor().submit(() -> {
            main.main(new String[] { String.valueOf(port) });
            return null;
        });
    }

    @Test(timeout = 10000)
    public void echoesEachLineUntilTheClientEnds() throws Exception
    {
        try (Socket client = connect())
        {
            // Input lines end in either \r\n or \n, yet both echo back ended by \r\n, and the
            // non-ASCII line survives the UTF-8 round trip.
            assertEquals("Hello 127.0.0.1:" + client.getLocalPort() + "\r\n> one\r\n> héllo\r\n> ", talk(client, "one\r\nhéllo\n"));
        }
    }

    @Test(timeout = 10000)
    public void servesTwoClientsAtOnce() throws Exception
    {
        try (Socket first = connect(); Socket second = connect())
        {
            // The second client finishes while the first stays open and idle, which passes only if
            // connections are served concurrently.
            assertEquals("Hello 127.0.0.1:" + second.getLocalPort() + "\r\n> two\r\n> ", talk(second, "two\n"));
            assertEquals("Hello 127.0.0.1:" + first.getLocalPort() + "\r\n> one\r\n> ", talk(first, "one\n"));
        }
    }

    // Sends the lines, ends the client's output and reads all that comes back until the server closes.
    private static String talk(Socket client, String lines) throws IOException
    {
        client.getOutputStream().write(lines.getBytes(UTF_8));
        client.shutdownOutput();
        return new String(client.getInputStream().readAllBytes(), UTF_8);
    }

    // Waits until the server listens; the tests' timeout ends a wait that lasts.
    private static Socket connect() throws Exception
    {
        while (true)
        {
            try
            {
                return new Socket("127.0.0.1", port);
            }
            catch (ConnectException ex)
            {
                Thread.sleep(50);
            }
        }
    }

    private static int port;
}
