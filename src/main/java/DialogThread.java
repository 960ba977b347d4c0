/*
 * Serves one socket connection on its own thread: it wraps the socket's streams as UTF-8 text,
 * passes a context to the handler that drives the dialog, and closes the socket once the handler
 * returns or throws. The context's print methods lock on the context, and its I/O errors are
 * logged through main.print rather than thrown.
 */
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.Socket;

class DialogThread extends Thread 
{
    DialogThread(String name, Socket socket, main.DialogHandler handler)
    {
        super(name);
        this.socket = socket;
        this.handler = handler;
    }
    
    @Override
    public void run()
    {
        try
        {
            // Both directions name UTF-8 explicitly, so the encoding does not depend on the host's
            // default charset.
            OutputStreamWriter out = new OutputStreamWriter(this.socket.getOutputStream(), "UTF-8");
            BufferedReader in = new BufferedReader(new InputStreamReader(this.socket.getInputStream(), "UTF-8"));

            main.DialogContext context = new main.DialogContext(this.socket, out, in) {

                @Override
                public void println(String text) {
                    try {
                        // Locking on the context keeps the text and its CRLF together, so a
                        // concurrent print on the same context cannot land between them.
                        synchronized (this) {
                            out.write(text);
                            out.write("\r\n");
                            // Flushing after each write sends the text to the peer at once;
                            // otherwise it could sit in the buffer while the handler waits for a
                            // reply.
                            out.flush();
                        }
                    }
                    catch(IOException ex) {
                        main.print("[internal] " + ex.toString());
                    }
                }

                @Override
                public void print(String text) {
                    try {
                        synchronized (this) {
                            out.write(text);
                            out.flush();
                        }
                    }
                    catch(IOException ex) {
                        main.print("[internal] " + ex.toString());
                    }
                }

                @Override
                public String readLine() {
                    try {
                        // Null here means either end of stream or, through the catch, a read
                        // error, and callers cannot tell which.
                        return this.in.readLine();
                    } catch(IOException ex) {
                        main.print("[internal] " + ex.toString());
                        return null;
                    }                    
                }

                @Override
                public String[] getLocalPeer() {
                    return new String[] { this.socket.getLocalAddress().getHostAddress(), String.valueOf(this.socket.getLocalPort()) };
                }

            };
            try {
                this.handler.run(context);
            }
            finally {
                // the connection ends when the handler is done with it
                this.socket.close();
            }
        }
        catch (IOException ex)
        {
            // Failures opening the streams or closing the socket end up here; they are only logged
            // and the thread exits.
            main.print("[internal] " + ex.toString());
        }
    }
    
    private final Socket socket;
    private final main.DialogHandler handler;
}
