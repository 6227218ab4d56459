// Stand-in for Eclipse Net4j, which no registry here serves.
package org.eclipse.net4j.tcp;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.net4j.connector.IConnector;
import org.eclipse.net4j.util.container.IPluginContainer;

/**
 * Connects over TCP to "host:port". Each answer of the server is a run of lines closed by a line
 * "END". A failed connection or request throws IllegalStateException.
 */
public final class TCPUtil {

	private static final String END = "END";

	private TCPUtil() { }

	/**
	 * Does nothing here, unlike Net4j, which registers its TCP factories in the container.
	 */
	public static void prepareContainer(IPluginContainer container) {
	}

	/**
	 * The container is ignored and a socket is opened at once, unlike Net4j, which takes the
	 * connector from the container.
	 */
	public static IConnector getConnector(IPluginContainer container, String description) {
		int index = description.lastIndexOf(':');
		String host = description.substring(0, index);
		int port = Integer.parseInt(description.substring(index + 1));
		try {
			return new TCPConnector(new Socket(host, port));
		} catch (IOException e) {
			throw new IllegalStateException("unable to connect to " + description, e);
		}
	}

	private static class TCPConnector implements IConnector {

		private final Socket socket;
		private final BufferedReader reader;
		private final PrintWriter writer;

		TCPConnector(Socket socket) throws IOException {
			this.socket = socket;
			this.reader = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
			this.writer = new PrintWriter(socket.getOutputStream(), true, StandardCharsets.UTF_8);
		}

		@Override
		public synchronized List<String> request(String line) {
			writer.println(line);
			List<String> answer = new ArrayList<String>();
			try {
				for (String l = reader.readLine(); !END.equals(l); l = reader.readLine()) {
					if (l == null) {
						throw new IOException("connection closed");
					}
					answer.add(l);
				}
			} catch (IOException e) {
				throw new IllegalStateException(e);
			}
			return answer;
		}

		@Override
		public void close() {
			try {
				socket.close();
			} catch (IOException e) {
			}
		}
	}
}
