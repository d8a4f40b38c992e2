/*
 * Stand-in for the MViewer GPS simulation tool, a device simulator that feeds positions to the
 * app's gpsreader.SimMViewerGPSReader, for tests and trials (not part of the app). Replays a track
 * file (default stubs/server/mviewer/track.txt): it answers each TCP connection with the current
 * fix, one line "time,lat,lon,speed,heading,altitude,errSize", and closes it; next() moves on to
 * the track's next fix. Run alone, it moves on in the track's own time:
 * java -cp <classes>:<test-classes> mviewer.MViewerSim [port] [trackFile]
 */
package mviewer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

public class MViewerSim {

	public static final String DEFAULT_TRACK = "stubs/server/mviewer/track.txt";

	private final ServerSocket socket;
	private final List<String> track = new ArrayList<>();
	private volatile int at;

	private MViewerSim(ServerSocket socket, String trackFile) throws IOException {
		this.socket = socket;
		for (String line : Files.readAllLines(Paths.get(trackFile), java.nio.charset.StandardCharsets.UTF_8))
			if (!line.trim().isEmpty() && !line.startsWith("#"))
				track.add(line.trim());
	}

	/** Starts serving the track's first fix on 127.0.0.1:port (0: any free port). */
	public static MViewerSim start(int port, String trackFile) throws IOException {
		MViewerSim sim = new MViewerSim(new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1")), trackFile);
		Thread t = new Thread(sim::serve, "MViewerSim");
		t.setDaemon(true);
		t.start();
		System.out.println("[mviewer] serving " + trackFile + " on 127.0.0.1:" + sim.port());
		return sim;
	}

	public int port() {
		return socket.getLocalPort();
	}

	/** The track's fixes, as served. */
	public List<String> track() {
		return new ArrayList<>(track);
	}

	/** Moves on to the next fix (the last one stays); returns it. */
	public synchronized String next() {
		if (at < track.size() - 1)
			at++;
		return track.get(at);
	}

	private void serve() {
		while (!socket.isClosed()) {
			try (Socket s = socket.accept(); OutputStream out = s.getOutputStream()) {
				out.write(track.get(at).getBytes("US-ASCII"));
			} catch (IOException e) {
				// closed, or the reader went away
			}
		}
	}

	public static void main(String[] args) throws Exception {
		MViewerSim sim = start(args.length > 0 ? Integer.parseInt(args[0]) : 18090, args.length > 1 ? args[1] : DEFAULT_TRACK);
		for (int i = 1; i < sim.track.size(); i++) {
			Thread.sleep(time(sim.track.get(i)) - time(sim.track.get(i - 1)));
			System.out.println("[mviewer] " + sim.next());
		}
		Thread.currentThread().join();
	}

	private static long time(String fix) {
		return Long.parseLong(fix.substring(0, fix.indexOf(',')));
	}
}
