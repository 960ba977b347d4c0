/*
 * Runs a TCP echo server on the port given as the first argument, or 2323 when none is given,
 * passing each accepted connection, numbered from 1, to a started DialogThread along with the
 * shared DIALOG handler. DialogContext holds one connection's socket, writer and reader, and
 * declares the print and read operations a handler calls. DIALOG uses them to greet the peer with
 * its address and port, then echo each line after a prompt.
 */
import java.io.BufferedReader;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.net.ServerSocket;
import java.net.Socket;

class main
{
    public static void main(String[] args) throws IOException
    {
        // A non-numeric first argument makes parseInt throw NumberFormatException before any
        // socket is opened.
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 2323;
        try (ServerSocket server = new ServerSocket(port))
        {
            main.print("listening on port " + port);
            // The loop has no exit condition; main returns only if accept throws, and
            // try-with-resources then closes the server.
            for (int n = 1; ; n++)
            {
                new DialogThread("dialog-" + n, server.accept(), DIALOG).start();
            }
        }
    }

    static void print(String text)
    {
        System.out.println(text);
    }

    interface DialogHandler
    {
        void run(DialogContext context);
    }

    static abstract class DialogContext
    {
        DialogContext(Socket socket, OutputStreamWriter out, BufferedReader in)
        {
            this.socket = socket;
            this.out = out;
            this.in = in;
        }

        public abstract void println(String text);

        public abstract void print(String text);

        public abstract String readLine();

        public abstract String[] getLocalPeer();

        String[] getRemotePeer()
        {
            return new String[] { this.socket.getInetAddress().getHostAddress(), String.valueOf(this.socket.getPort()) };
        }

        final Socket socket;
        final OutputStreamWriter out;
        final BufferedReader in;
    }

    // The program's dialog: greets the peer, then echoes each line until the client ends.
    private static final DialogHandler DIALOG = context -> {
        String[] peer = context.getRemotePeer();
        context.println("Hello " + peer[0] + ":" + peer[1]);
        context.print("> ");
        // A null from readLine ends the dialog, so a client that half-closes its output gets no
        // further prompt.
        for (String line; (line = context.readLine()) != null; )
        {
            context.println(line);
            context.print("> ");
        }
    };
}
