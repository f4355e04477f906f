// Stand-in for the label printer: listens on 127.0.0.1:9100 and records every byte it receives to a file.
package printer;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * Takes one connection at a time, as a printer does, and appends what arrives to the file.
 * Usage: PrinterListener [file] (default target/printer-received.bin).
 */
public class PrinterListener implements Runnable {
	private static final int PORT = 9100;

	private final ServerSocket server;
	private final String path;
	private final Thread thread;

	public PrinterListener(String path) throws IOException {
		this.path = path;
		server = new ServerSocket(PORT, 1, InetAddress.getByName("127.0.0.1"));
		thread = new Thread(this, "printer-listener");
		thread.start();
	}

	@Override
	public void run() {
		while (!server.isClosed()) {
			try (Socket socket = server.accept();
					InputStream in = socket.getInputStream();
					OutputStream out = new FileOutputStream(path, true)) {
				in.transferTo(out);
			} catch (IOException e) {
				// closed, or the connection broke off: take the next one
			}
		}
	}

	/** Stops listening once the connection in hand has ended. */
	public void close() throws IOException, InterruptedException {
		server.close();
		thread.join();
	}

	public static void main(String[] args) throws IOException {
		String path = args.length > 0 ? args[0] : "target/printer-received.bin";
		new PrinterListener(path);
		System.out.println("Listening on 127.0.0.1:" + PORT + ", recording to " + path);
	}
}
