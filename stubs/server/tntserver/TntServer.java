/*
 * Stand-in for the app's dispatch server, for tests and trials (not part of the app).
 * Serves POST http://127.0.0.1:<port>/tntrimc42/tk: one TxNode in, one TxNode out (HTTP 200),
 * in the shapes the app's tntserverproxy package builds and reads. Accounts and what it
 * dispatches come from a data file in the syntax of NodeText (default
 * stubs/server/tntserver/data.txt), re-read when it changes.
 * Run alone: java -cp <classes>:<test-classes> tntserver.TntServer [port] [dataFile]
 */
package tntserver;

import com.fenvovel.tnt.datatypes.TxNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class TntServer {

	public static final String DEFAULT_DATA = "stubs/server/tntserver/data.txt";
	public static final String EXPIRED = "Can not find this account at FenvoVelTrack server";
	static final long EPOCH = 1083000000000L;

	private final String dataFile;
	private HttpServer http;
	private long fileTime = -1, fileLength = -1, changeTs;
	private List<String> words = new ArrayList<>();
	private List<TxNode> nodes = new ArrayList<>();
	private final List<TxNode> events = new ArrayList<>();
	private final Map<Long, List<TxNode>> fixes = new HashMap<>();
	private final Map<String, Set<String>> delivered = new HashMap<>();
	private final Map<String, List<TxNode>> extra = new HashMap<>();

	private TntServer(String dataFile) {
		this.dataFile = dataFile;
	}

	/** Starts a server on 127.0.0.1:port that reads dataFile. */
	public static TntServer start(int port, String dataFile) throws IOException {
		TntServer s = new TntServer(dataFile);
		s.reload();
		s.http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		s.http.createContext("/tntrimc42/tk", s::handle);
		s.http.start();
		log("tntserver listening on http://127.0.0.1:" + port + "/tntrimc42/tk, data " + dataFile);
		return s;
	}

	public void stop() {
		http.stop(0);
	}

	public static void main(String[] args) throws IOException {
		start(args.length > 0 ? Integer.parseInt(args[0]) : 18080, args.length > 1 ? args[1] : DEFAULT_DATA);
	}

	// ---- test hooks

	/** Every event received so far, as sent ([time, type, gpsTime, id, gpsType, createTs, flag] msgs[info] {form}). */
	public synchronized List<TxNode> events() {
		return new ArrayList<>(events);
	}

	/** The events received so far of one type (value 1). */
	public synchronized List<TxNode> events(int type) {
		List<TxNode> l = new ArrayList<>();
		for (TxNode e : events)
			if (e.valueAt(1) == type)
				l.add(e);
		return l;
	}

	/** The GPS fixes received from a track so far, oldest first. */
	public synchronized List<TxNode> gpsFixes(long trackId) {
		return new ArrayList<>(fixes.getOrDefault(trackId, new ArrayList<>()));
	}

	/** Queues a message [50..], alert [61..] or job item [1|2|3..] for the account of phone, sent at its next login or update. */
	public synchronized void deliver(String phone, TxNode item) {
		extra.computeIfAbsent(phone, k -> new ArrayList<>()).add(item);
	}

	// ---- HTTP

	private void handle(HttpExchange ex) throws IOException {
		try {
			byte[] body = ex.getRequestBody().readAllBytes();
			byte[] out = TxNode.toByteArray(answer(TxNode.fromByteArray(body, 0)));
			ex.sendResponseHeaders(200, out.length);
			try (OutputStream os = ex.getResponseBody()) {
				os.write(out);
			}
		} catch (Exception e) {
			e.printStackTrace();
			ex.sendResponseHeaders(500, -1);
		} finally {
			ex.close();
		}
	}

	/** Computes the answer to one request root. */
	public synchronized TxNode answer(TxNode req) throws IOException {
		reload();
		long trackId = req.valueAt(2);
		TxNode action = null, eventsNode = null, confirm = null;
		List<TxNode> jobConfirms = new ArrayList<>();
		List<TxNode> gps = new ArrayList<>();
		for (int i = 0; i < req.childrenSize(); i++) {
			TxNode c = req.childAt(i);
			switch ((int) c.valueAt(0)) {
			case 52: eventsNode = c; break;
			case 91: confirm = c; break;
			case 92: jobConfirms.add(c); break;
			case 100: case 122:
				for (int j = 0; j < c.childrenSize(); j++)
					gps.add(c.childAt(j));
				break;
			case 17: case 60: case 73: case 103: case 106: action = c; break;
			default: break;
			}
		}
		// a childless GPS node travels flattened in root values 5..11
		if (req.getValuesCount() >= 12) {
			TxNode fix = new TxNode();
			for (int i = 5; i < 12; i++)
				fix.addValue(req.valueAt(i));
			gps.add(fix);
		}

		TxNode root = new TxNode();
		if (gps.isEmpty()) {
			root.addValue(0);
		} else {
			fixes.computeIfAbsent(trackId, k -> new ArrayList<>()).addAll(gps);
			long last = gps.get(gps.size() - 1).valueAt(0);
			root.addValue(4);
			root.addValue(0);
			root.addValue(last > 0 ? last : System.currentTimeMillis() / 10);
			root.addValue(gps.size());
			log("GPS track=" + trackId + " fixes=" + gps.size());
		}

		String phone = req.msgsSize() > 1 ? req.msgAt(0) : null;
		if (trackId <= 0 && phone != null && !phone.isEmpty()) {
			TxNode acct = null;
			for (TxNode a : all("account"))
				if (phone.equals(a.msgAt(0)) && req.msgAt(1).equals(a.msgAt(1)))
					acct = a;
			if (acct == null) {
				log("LOGIN " + phone + " refused");
				root.addChild(info("Invalid phone number or PIN"));
			} else {
				log("LOGIN " + phone + " ok track=" + acct.valueAt(0));
				TxNode ok = new TxNode();
				ok.addValue(71);
				ok.addValue(0);
				ok.addValue(acct.valueAt(0));
				ok.addValue(acct.valueAt(1));
				ok.addValue(System.currentTimeMillis());
				root.addChild(ok);
				for (int i = 0; i < acct.childrenSize(); i++) {
					TxNode c = acct.childAt(i);
					int t = (int) c.valueAt(0);
					if (!isItem(t))
						root.addChild(t == 85 || t == 101 || t == 127 ? withValue1(c, changeTs) : c);
				}
				// a client that holds no messages, alerts or jobs gets them all again
				TxNode sizes = find(req, 49);
				if (sizes != null && sizes.valueAt(1) <= 0 && sizes.valueAt(2) <= 0 && sizes.valueAt(3) <= 0)
					delivered.remove(phone);
				deliverNew(root, acct);
			}
		} else if (trackId > 0) {
			TxNode acct = null;
			for (TxNode a : all("account"))
				if (a.valueAt(0) == trackId)
					acct = a;
			if (acct == null) {
				log("EXPIRED track=" + trackId);
				root.addChild(info(EXPIRED));
			} else if (action != null) {
				act(root, acct, action);
			}
		}

		for (TxNode c : jobConfirms) {
			TxNode n = new TxNode();
			n.addValue(92);
			n.addValue(c.valueAt(1));
			root.addChild(n);
		}
		if (confirm != null)
			root.addChild(confirm);
		root.addChild(ackEvents(trackId, eventsNode));
		return root;
	}

	private void act(TxNode root, TxNode acct, TxNode action) {
		long track = acct.valueAt(0);
		switch ((int) action.valueAt(0)) {
		case 60:
			log("UPDATE track=" + track + " items=" + deliverNew(root, acct));
			break;
		case 17: {
			String prefix = text(action.msgAt(0)).toLowerCase(), exact = text(action.msgAt(1));
			TxNode r = new TxNode();
			r.addValue(17);
			for (TxNode list : all("search"))
				if (list.valueAt(0) == action.valueAt(1))
					for (int i = 0; i < list.msgsSize(); i++) {
						String m = list.msgAt(i);
						if (exact.isEmpty() ? m.toLowerCase().startsWith(prefix) : m.equalsIgnoreCase(exact)) {
							TxNode c = new TxNode();
							c.addMsg(m);
							r.addChild(c);
						}
					}
			if (r.childrenSize() == 0)
				r.addMsg("No record found");
			log("SEARCH track=" + track + " id=" + action.valueAt(1) + " prefix=\"" + prefix + "\" exact=\"" + exact
					+ "\" results=" + r.childrenSize());
			root.addChild(r);
			break;
		}
		case 103: {
			TxNode r = new TxNode();
			r.addValue(103);
			TxNode place = nearest(action.valueAt(1), action.valueAt(2));
			if (place != null) {
				r.addMsg(place.msgAt(1));
				r.addMsg(place.msgAt(2));
			}
			log("CAPTURE track=" + track + " at " + action.valueAt(1) + "," + action.valueAt(2) + " -> "
					+ (place == null ? "none" : place.msgAt(1)));
			root.addChild(r);
			break;
		}
		case 73: {
			String member = text(action.msgAt(0));
			long lat = 0, lon = 0, time = 0;
			boolean known = false;
			for (TxNode a : all("account"))
				if (member.equals(a.msgAt(0)) && !gpsFixes(a.valueAt(0)).isEmpty()) {
					List<TxNode> l = gpsFixes(a.valueAt(0));
					TxNode f = l.get(l.size() - 1);
					lat = f.valueAt(1);
					lon = f.valueAt(2);
					time = f.valueAt(0) * 10;
					known = true;
				}
			for (TxNode m : all("member"))
				if (!known && member.equals(m.msgAt(0))) {
					lat = m.valueAt(0);
					lon = m.valueAt(1);
					time = m.valueAt(2);
					known = true;
				}
			TxNode place = nearest(lat, lon);
			if (!known || place == null) {
				log("LOCATE track=" + track + " " + member + " -> unknown");
				root.addChild(info("No location known for " + member));
				break;
			}
			TxNode r = new TxNode();
			r.addValue(73);
			r.addValue(lat);
			r.addValue(lon);
			r.addMsg(place.msgAt(1));
			r.addMsg(place.msgAt(2));
			r.addMsg("Last contact " + new SimpleDateFormat("MM/dd/yyyy hh:mm a").format(new Date(time)));
			log("LOCATE track=" + track + " " + member + " -> " + place.msgAt(1));
			root.addChild(r);
			break;
		}
		default:
			break;
		}
	}

	/** Adds the account's messages, alerts and job items not yet sent; returns how many. */
	private int deliverNew(TxNode root, TxNode acct) {
		String phone = acct.msgAt(0);
		Set<String> done = delivered.computeIfAbsent(phone, k -> new HashSet<>());
		List<TxNode> items = new ArrayList<>();
		for (int i = 0; i < acct.childrenSize(); i++)
			items.add(acct.childAt(i));
		items.addAll(extra.getOrDefault(phone, new ArrayList<>()));
		TxNode jobs = null;
		int count = 0;
		for (TxNode item : items) {
			int t = (int) item.valueAt(0);
			if (!isItem(t) || !done.add(t + ":" + item.valueAt(t == 1 || t == 2 ? 8 : 1)))
				continue;
			count++;
			if (t == 50 || t == 61) {
				root.addChild(item);
			} else {
				if (jobs == null) {
					jobs = new TxNode();
					jobs.addValue(70);
					jobs.addValue(0);
					jobs.addValue(0);
					root.addChild(jobs);
				}
				jobs.addChild(item);
			}
		}
		return count;
	}

	private TxNode ackEvents(long trackId, TxNode eventsNode) {
		TxNode ack = new TxNode();
		ack.addValue(52);
		for (int i = 0; eventsNode != null && i < eventsNode.childrenSize(); i++) {
			TxNode e = eventsNode.childAt(i);
			events.add(e);
			StringBuilder b = new StringBuilder("EVENT track=" + trackId + " type=" + e.valueAt(1) + " id=" + e.valueAt(3));
			if (e.msgsSize() > 0)
				b.append(" info=\"").append(e.msgAt(0)).append('"');
			if (e.childrenSize() > 0)
				b.append(" form=").append(NodeText.format(e.childAt(0)));
			log(b.toString());
			TxNode a = new TxNode();
			a.addValue(e.valueAt(0) + EPOCH);
			ack.addChild(a);
		}
		return ack;
	}

	// ---- data file

	private void reload() throws IOException {
		File f = new File(dataFile);
		if (f.lastModified() == fileTime && f.length() == fileLength)
			return;
		fileTime = f.lastModified();
		fileLength = f.length();
		List<String> w = new ArrayList<>();
		List<TxNode> n = new ArrayList<>();
		try {
			NodeText.parseFile(new String(Files.readAllBytes(f.toPath()), "UTF-8"), w, n);
		} catch (IllegalArgumentException e) {
			log("DATA " + dataFile + ": " + e.getMessage() + " (kept the previous data)");
			return;
		}
		words = w;
		nodes = n;
		// value 1 of 85, 101 and 127 is sent as this stamp, so each change of the file reaches the client
		changeTs = Math.max(fileTime, changeTs + 1);
		log("DATA " + dataFile + ": " + n.size() + " entries");
	}

	private List<TxNode> all(String word) {
		List<TxNode> l = new ArrayList<>();
		for (int i = 0; i < words.size(); i++)
			if (words.get(i).equals(word))
				l.add(nodes.get(i));
		return l;
	}

	private TxNode nearest(long lat, long lon) {
		TxNode best = null;
		double bestD = 0, k = Math.cos(Math.toRadians(lat / 1e5));
		for (TxNode p : all("place")) {
			double dy = p.valueAt(0) - lat, dx = (p.valueAt(1) - lon) * k, d = dx * dx + dy * dy;
			if (best == null || d < bestD) {
				best = p;
				bestD = d;
			}
		}
		return best;
	}

	// ---- small helpers

	private static boolean isItem(int type) {
		return type == 50 || type == 61 || type == 1 || type == 2 || type == 3;
	}

	private static TxNode find(TxNode parent, int type) {
		for (int i = 0; i < parent.childrenSize(); i++)
			if (parent.childAt(i).valueAt(0) == type)
				return parent.childAt(i);
		return null;
	}

	private static TxNode withValue1(TxNode n, long v) {
		TxNode c = new TxNode();
		for (int i = 0; i < n.getValuesCount(); i++)
			c.addValue(i == 1 ? v : n.valueAt(i));
		for (int i = 0; i < n.msgsSize(); i++)
			c.addMsg(n.msgAt(i));
		for (int i = 0; i < n.childrenSize(); i++)
			c.addChild(n.childAt(i));
		return c;
	}

	private static TxNode info(String text) {
		TxNode n = new TxNode();
		n.addValue(80);
		n.addMsg(text);
		return n;
	}

	private static String text(String s) {
		return s == null ? "" : s.trim();
	}

	private static void log(String line) {
		System.out.println("[tntserver] " + line);
	}
}
