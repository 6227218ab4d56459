// Stand-in for a CDO model repository server, which no registry here serves.
package org.eclipse.emf.cdo.server;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Serves the resources of one repository, read from a model file, on a TCP port of this machine.
 *
 * The model file names the repository in a line "repository NAME"; each line "resource PATH"
 * starts a resource, and the lines after it, up to the next such line, are its objects. Lines
 * starting with '#' are comments.
 *
 * A client sends one line per request and gets the lines of the answer, closed by a line
 * "END": "OPEN REPOSITORY USER" answers "OK", or "ERROR ..." for another repository;
 * "GET PATH" answers the object lines of that resource, none for a path the repository does
 * not hold.
 *
 * Usage: java org.eclipse.emf.cdo.server.RepositoryServer MODELFILE PORT
 */
public class RepositoryServer implements Runnable {

	private final String repositoryName;
	private final Map<String, List<String>> resources;
	private final ServerSocket serverSocket;
	private Thread thread;

	private RepositoryServer(File modelFile, int port) throws IOException {
		String name = null;
		Map<String, List<String>> map = new HashMap<String, List<String>>();
		List<String> current = null;
		for (String line : Files.readAllLines(modelFile.toPath(), StandardCharsets.UTF_8)) {
			String text = line.trim();
			if (text.isEmpty() || text.startsWith("#")) {
				continue;
			}
			if (text.startsWith("repository ")) {
				name = text.substring("repository ".length()).trim();
			} else if (text.startsWith("resource ")) {
				current = new ArrayList<String>();
				map.put(text.substring("resource ".length()).trim(), current);
			} else if (current != null) {
				current.add(line);
			}
		}
		if (name == null) {
			throw new IOException("no repository named in " + modelFile);
		}
		this.repositoryName = name;
		this.resources = map;
		this.serverSocket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
	}

	/**
	 * Starts serving the model file on the given port (0 for a free one) in a daemon thread.
	 */
	public static RepositoryServer start(File modelFile, int port) throws IOException {
		RepositoryServer server = new RepositoryServer(modelFile, port);
		server.thread = new Thread(server, "repository-server");
		server.thread.setDaemon(true);
		server.thread.start();
		return server;
	}

	public int getPort() {
		return serverSocket.getLocalPort();
	}

	/**
	 * Stops serving; the port is released once the accepting thread has left accept().
	 */
	public void close() throws IOException, InterruptedException {
		serverSocket.close();
		thread.join();
	}

	@Override
	public void run() {
		while (!serverSocket.isClosed()) {
			try {
				final Socket socket = serverSocket.accept();
				Thread thread = new Thread(() -> serve(socket), "repository-client");
				thread.setDaemon(true);
				thread.start();
			} catch (IOException e) {
				// the socket was closed
			}
		}
	}

	private void serve(Socket socket) {
		try (Socket s = socket;
				BufferedReader reader = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
				PrintWriter writer = new PrintWriter(s.getOutputStream(), true, StandardCharsets.UTF_8)) {
			boolean open = false;
			for (String line = reader.readLine(); line != null; line = reader.readLine()) {
				String[] tokens = line.trim().split("\\s+");
				if (tokens[0].equals("OPEN") && tokens.length > 1) {
					open = tokens[1].equals(repositoryName);
					writer.println(open ? "OK" : "ERROR unknown repository " + tokens[1]);
				} else if (tokens[0].equals("GET") && tokens.length > 1 && open) {
					for (String object : resources.getOrDefault(tokens[1], Collections.<String>emptyList())) {
						writer.println(object);
					}
				} else {
					writer.println("ERROR bad request " + line);
				}
				writer.println("END");
			}
		} catch (IOException e) {
			// the client went away
		}
	}

	public static void main(String[] args) throws Exception {
		if (args.length < 2) {
			System.out.println("Usage:");
			System.out.println("  java org.eclipse.emf.cdo.server.RepositoryServer <model file> <port>");
			return;
		}
		RepositoryServer server = start(new File(args[0]), Integer.parseInt(args[1]));
		System.out.println("repository '" + server.repositoryName + "' served on port " + server.getPort());
		Thread.currentThread().join();
	}
}
