/*
 * DvrStandIn: a stand-in for the DVR device (NOT the real device), for local runs and tests of the
 * DVR viewer app. It speaks the project's own HTTP protocol (the one the app's Java client and the
 * C stream library follow) and keeps all state in memory.
 *
 * Serves, on the DVR port (HTTP Basic auth on every request):
 *   GET  /cgi-bin/info[?serial=S]                      device info, privileges of the user
 *   GET  /cgi-bin/status                               record / schedule / alarm out state
 *   GET  /cgi-bin/control?record|schedule|alarm=on|off change a state (304 if already set)
 *   GET  /cgi-bin/ptz?channel=C&command=CMD&speed=S    PTZ command (logged)
 *   GET  /cgi-bin/talk, POST /cgi-bin/talk             talk support / raw 8 kHz s16le PCM upload
 *   GET  /cgi-bin/search?mode=month|day&date=EPOCH     recordings from the recordings file
 *   GET  /cgi-bin/push, POST /cgi-bin/push             push notification list
 *   GET  /cgi-bin/stream?mode=live|playback|i1klive&channels=MASK&begin=EPOCH&speed=N&audio=0|1
 *        packets of painted 160x120 RGB frames (channel number and media time) plus a sine tone
 * and, on the easy-connection port (HTTPS with the certificate in stubs/dvr/easy.p12, no auth):
 *   GET  /GetUpnpInfo.jsp?dev_id=ID&oem=OEM            where to reach the DVR (404 for other IDs)
 *
 * Users (fixed): admin/admin all rights; user/user PB only; guest/guest no remote use (always 403).
 *
 * Options (default):
 *   --port N (7060)            --channels N (4)           --model S (DVR-HTTP)
 *   --serial S (D0000001)      --frontend                 --alarm-out N (1)
 *   --clients N (4; max open streams, at the limit every request answers 503)
 *   --no-talk                  --no-push                  --device-id S (DVR0001)
 *   --easy-port N (8080; 0 = off)                         --external-host H (127.0.0.1)
 *   --external-port S (the DVR port; the text that the easy-connection answer gives)
 *   --recordings FILE (stubs/dvr/recordings.txt, relative to the working directory)
 *   --title S (Camera; channel 0 is "Camera 1")
 *
 * Run alone, from the repo root:
 *   java stubs/dvr/DvrStandIn.java --port 7060 --easy-port 8080
 * In tests (compiled as a test source, run from the repo root):
 *   DvrStandIn dvr = DvrStandIn.start("--port", "17060", "--easy-port", "0");  ...  dvr.stop();
 * Prints one line per request (method, path+query, user, status) and what it does.
 */
package dvr;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.*;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.time.*;
import java.util.*;
import java.util.concurrent.*;
import java.util.concurrent.atomic.*;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.xml.parsers.*;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.helpers.DefaultHandler;

public class DvrStandIn {
	static final String[] RIGHTS = {"Menu", "PB", "Backup", "PTZ", "RecordStop", "AlarmStop",
			"ScheduleStop", "System", "PushNoti"};
	static final Map<String, String> PASSWORDS = Map.of("admin", "admin", "user", "user", "guest", "guest");
	static final List<String> PTZ_COMMANDS = new ArrayList<>();
	static {
		for (String c : new String[] {"Left", "Right", "Up", "Down", "LeftUp", "LeftDown", "RightUp",
				"RightDown", "ZoomIn", "ZoomOut"}) {
			PTZ_COMMANDS.add(c);
			PTZ_COMMANDS.add(c + "Stop");
		}
	}
	static final String[] PUSH_ATTRS = {"to", "motion", "vloss", "alarmin", "system", "time"};
	static final int W = 160, H = 120, SAMPLES = 4000;

	// options
	int portOpt = 7060, channels = 4, alarmOut = 1, clients = 4, easyPortOpt = 8080;
	String model = "DVR-HTTP", serial = "D0000001", deviceId = "DVR0001", externalHost = "127.0.0.1", externalPort;
	String recordingsFile = "stubs/dvr/recordings.txt", title = "Camera";
	boolean frontend, noTalk, noPush;

	// state, public for tests
	public volatile boolean record = true, schedule = false, alarmActive = false;
	/** One entry per accepted PTZ request: "channel command speed". */
	public final List<String> ptzLog = Collections.synchronizedList(new ArrayList<>());
	/** Total talk bytes received. */
	public final AtomicLong talkBytes = new AtomicLong();
	/** Stored push items, attributes in protocol order; replaced as a whole by POST /cgi-bin/push. */
	public final List<Map<String, String>> pushItems = Collections.synchronizedList(new ArrayList<>());
	/** Video streams currently open. */
	public final AtomicInteger openStreams = new AtomicInteger();

	record Recording(int day, int beginMin, int endMin, String type) {}
	record Event(int day, long begin, long end, String type) {}

	final List<Recording> recordings = new ArrayList<>();
	private HttpServer server, easy;
	private ExecutorService executor;
	private volatile boolean stopped;

	public static void main(String[] args) throws IOException {
		start(args); // the listener threads keep the JVM running
	}

	/** Parses the options, reads the recordings file and returns once both listeners are up. */
	public static DvrStandIn start(String... args) throws IOException {
		DvrStandIn d = new DvrStandIn();
		d.parseArgs(args);
		d.loadRecordings();
		d.executor = Executors.newCachedThreadPool();
		d.server = HttpServer.create(new InetSocketAddress(d.portOpt), 0);
		d.server.createContext("/", d::handle);
		d.server.setExecutor(d.executor);
		d.server.start();
		if (d.easyPortOpt != 0) {
			try {
				HttpsServer easy = HttpsServer.create(new InetSocketAddress(d.easyPortOpt), 0);
				easy.setHttpsConfigurator(new HttpsConfigurator(tls()));
				d.easy = easy;
			} catch (IOException e) { // do not leave the DVR port open when the second one fails
				d.stop();
				throw e;
			}
			d.easy.createContext("/", d::handleEasy);
			d.easy.setExecutor(d.executor);
			d.easy.start();
		}
		log("DVR stand-in on port " + d.port() + (d.easy != null ? ", easy connection on port " + d.easyPort() : "")
				+ ": model " + d.model + ", serial " + d.serial + ", " + d.channels + " channels"
				+ (d.frontend ? ", frontend" : "") + ", " + d.recordings.size() + " recording lines");
		return d;
	}

	/** Closes both listeners and ends open streams; returns when the request threads are done. */
	public void stop() {
		stopped = true;
		server.stop(0);
		if (easy != null) easy.stop(0);
		executor.shutdownNow();
		try {
			executor.awaitTermination(5, TimeUnit.SECONDS);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		log("stopped");
	}

	/** The DVR port actually bound. */
	public int port() {
		return server.getAddress().getPort();
	}

	/** The easy-connection port actually bound (0 when off). */
	public int easyPort() {
		return easy == null ? 0 : easy.getAddress().getPort();
	}

	/** The stored push list as the XML that GET /cgi-bin/push answers. */
	public String pushXml() {
		StringBuilder x = new StringBuilder("<PushList>");
		synchronized (pushItems) {
			for (Map<String, String> item : pushItems) {
				x.append("<Item");
				item.forEach((k, v) -> x.append(' ').append(k).append("=\"").append(esc(v)).append('"'));
				x.append("/>");
			}
		}
		return x.append("</PushList>").toString();
	}

	private void parseArgs(String[] a) {
		for (int i = 0; i < a.length; i++) {
			String o = a[i];
			switch (o) {
				case "--frontend" -> frontend = true;
				case "--no-talk" -> noTalk = true;
				case "--no-push" -> noPush = true;
				default -> {
					if (i + 1 >= a.length) throw new IllegalArgumentException("unknown option or missing value: " + o);
					String v = a[++i];
					switch (o) {
						case "--port" -> portOpt = Integer.parseInt(v);
						case "--channels" -> channels = Integer.parseInt(v);
						case "--model" -> model = v;
						case "--serial" -> serial = v;
						case "--alarm-out" -> alarmOut = Integer.parseInt(v);
						case "--clients" -> clients = Integer.parseInt(v);
						case "--device-id" -> deviceId = v;
						case "--easy-port" -> easyPortOpt = Integer.parseInt(v);
						case "--external-host" -> externalHost = v;
						case "--external-port" -> externalPort = v;
						case "--recordings" -> recordingsFile = v;
						case "--title" -> title = v;
						default -> throw new IllegalArgumentException("unknown option: " + o);
					}
				}
			}
		}
	}

	/** The easy-connection server's key and certificate (for upnp.cms-vendor.example; the tests trust it). */
	private static SSLContext tls() throws IOException {
		char[] password = "dvrstandin".toCharArray();
		try (InputStream in = Files.newInputStream(Path.of("stubs/dvr/easy.p12"))) {
			KeyStore keys = KeyStore.getInstance("PKCS12");
			keys.load(in, password);
			KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			kmf.init(keys, password);
			SSLContext tls = SSLContext.getInstance("TLS");
			tls.init(kmf.getKeyManagers(), null, null);
			return tls;
		} catch (GeneralSecurityException e) {
			throw new IOException(e);
		}
	}

	/** Lines: "<day of month> <HH:MM>-<HH:MM> <normal|motion|alarm>", '#' starts a comment. */
	private void loadRecordings() throws IOException {
		for (String line : Files.readAllLines(Path.of(recordingsFile))) {
			int hash = line.indexOf('#');
			line = (hash >= 0 ? line.substring(0, hash) : line).trim();
			if (line.isEmpty()) continue;
			String[] f = line.split("\\s+");
			String[] span = f.length == 3 ? f[1].split("-") : new String[0];
			if (span.length != 2 || !Set.of("normal", "motion", "alarm").contains(f[2]))
				throw new IOException("bad line in " + recordingsFile + ": " + line);
			recordings.add(new Recording(Integer.parseInt(f[0]), minutes(span[0]), minutes(span[1]), f[2]));
		}
	}

	static int minutes(String hhmm) {
		String[] p = hhmm.split(":");
		return Integer.parseInt(p[0]) * 60 + Integer.parseInt(p[1]);
	}

	/** Recordings of one calendar day (local time zone) as epoch spans, sorted by begin. */
	List<Event> events(LocalDate d) {
		long day0 = d.atStartOfDay(ZoneId.systemDefault()).toEpochSecond();
		List<Event> l = new ArrayList<>();
		for (Recording r : recordings)
			if (r.day() == d.getDayOfMonth())
				l.add(new Event(r.day(), day0 + r.beginMin() * 60L, day0 + r.endMin() * 60L, r.type()));
		l.sort(Comparator.comparingLong(Event::begin));
		return l;
	}

	/** Alarm (bit1) and motion (bit2) flags for a media time inside recordings of that type. */
	int recordingFlags(long t) {
		int flags = 0;
		for (Event e : events(Instant.ofEpochSecond(t).atZone(ZoneId.systemDefault()).toLocalDate())) {
			if (t < e.begin() || t >= e.end()) continue;
			if (e.type().equals("alarm")) flags |= 2;
			if (e.type().equals("motion")) flags |= 4;
		}
		return flags;
	}

	// ---------------------------------------------------------------- DVR port

	private void handle(HttpExchange ex) throws IOException {
		Req r = new Req(ex);
		try {
			String[] cred = credentials(ex);
			if (cred != null) r.user = cred[0];
			if (cred == null || !cred[1].equals(PASSWORDS.get(cred[0]))) {
				ex.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"DVR\"");
				r.answer(401);
			} else if (r.user.equals("guest")) {
				r.answer(403);
			} else if (openStreams.get() >= clients) {
				r.answer(503);
			} else if (r.badQuery) {
				r.answer(400);
			} else {
				r.rights = r.user.equals("admin") ? Set.of(RIGHTS) : Set.of("PB");
				switch (r.method + " " + ex.getRequestURI().getPath()) {
					case "GET /cgi-bin/info" -> info(r);
					case "GET /cgi-bin/status" -> status(r);
					case "GET /cgi-bin/control" -> control(r);
					case "GET /cgi-bin/ptz" -> ptz(r);
					case "GET /cgi-bin/talk" ->
						r.answer(r.only() ? 200 : 400, "<Talk><Support>" + (noTalk ? 0 : 1) + "</Support></Talk>");
					case "POST /cgi-bin/talk" -> talk(r);
					case "GET /cgi-bin/search" -> search(r);
					case "GET /cgi-bin/push", "POST /cgi-bin/push" -> push(r);
					case "GET /cgi-bin/stream" -> stream(r);
					default -> r.answer(400);
				}
			}
		} catch (IOException | RuntimeException e) {
			if (!stopped) log("error on " + r.method + " " + ex.getRequestURI() + ": " + e);
		} finally {
			ex.close();
		}
	}

	static String[] credentials(HttpExchange ex) {
		String h = ex.getRequestHeaders().getFirst("Authorization");
		if (h == null || !h.regionMatches(true, 0, "Basic ", 0, 6)) return null;
		String s;
		try {
			s = new String(Base64.getDecoder().decode(h.substring(6).trim()), StandardCharsets.UTF_8);
		} catch (IllegalArgumentException e) {
			return null;
		}
		int i = s.indexOf(':');
		return i < 0 ? null : new String[] {s.substring(0, i), s.substring(i + 1)};
	}

	private void info(Req r) throws IOException {
		if (!r.only("serial")) { r.answer(400); return; }
		String s = r.get("serial");
		StringBuilder x = new StringBuilder("<DeviceInfo>");
		if (frontend && ("F-CAR1".equals(s) || "F-CAR2".equals(s))) {
			deviceXml(x, r, "CAR-DVR", s, 4);
		} else if (frontend) {
			deviceXml(x, r, "FRONTEND-HTTP", serial, 0);
			x.append("<Device Serial=\"F-CAR1\" Name=\"Front\"/><Device Serial=\"F-CAR2\" Name=\"Rear\"/>");
		} else {
			deviceXml(x, r, model, serial, channels);
		}
		r.answer(200, x.append("</DeviceInfo>").toString());
	}

	private void deviceXml(StringBuilder x, Req r, String mdl, String ser, int count) {
		x.append("<Model>").append(esc(mdl)).append("</Model><Serial>").append(esc(ser))
				.append("</Serial><Video>NTSC</Video><ChannelCount>").append(count)
				.append("</ChannelCount><AlarmIn>").append(count).append("</AlarmIn><AlarmOut>")
				.append(alarmOut).append("</AlarmOut><Privilege");
		for (String right : RIGHTS) x.append(' ').append(right).append("=\"").append(r.has(right) ? 1 : 0).append('"');
		int p = noPush ? 0 : 1;
		x.append("/><Support PushNoti=\"").append(p).append("\" PeerSDK=\"1\" PushEventMotion=\"").append(p)
				.append("\" PushEventVLoss=\"").append(p).append("\" PushEventAlarmIn=\"").append(p)
				.append("\" PushEventSystem=\"").append(p).append("\"/>");
	}

	private void status(Req r) throws IOException {
		if (!r.only()) { r.answer(400); return; }
		r.answer(200, "<Status><Record>" + (record ? 1 : 0) + "</Record><Schedule>" + (schedule ? 1 : 0)
				+ "</Schedule><AlarmOut count=\"" + alarmOut + "\" active=\"" + (alarmActive ? 1 : 0)
				+ "\"/></Status>");
	}

	private void control(Req r) throws IOException {
		String key = r.paramCount == 1 ? r.q.keySet().iterator().next() : "";
		String v = r.get(key);
		String right = switch (key) {
			case "record" -> "RecordStop";
			case "schedule" -> "ScheduleStop";
			case "alarm" -> "AlarmStop";
			default -> null;
		};
		if (right == null || !("on".equals(v) || "off".equals(v)) || (key.equals("alarm") && alarmOut == 0)) {
			r.answer(400);
			return;
		}
		if (!r.has(right)) { r.answer(403); return; }
		boolean on = v.equals("on"), changed;
		synchronized (this) {
			boolean old = key.equals("record") ? record : key.equals("schedule") ? schedule : alarmActive;
			changed = old != on;
			if (key.equals("record")) record = on;
			else if (key.equals("schedule")) schedule = on;
			else alarmActive = on;
		}
		if (changed) log("control: " + key + " set " + v);
		r.answer(changed ? 200 : 304);
	}

	private void ptz(Req r) throws IOException {
		Long ch = r.num("channel"), speed = r.num("speed");
		String cmd = r.get("command");
		if (!r.only("channel", "command", "speed") || ch == null || ch < 0 || ch >= channels
				|| !PTZ_COMMANDS.contains(cmd) || speed == null) { r.answer(400); return; }
		if (!r.has("PTZ")) { r.answer(403); return; }
		String line = ch + " " + cmd + " " + speed;
		ptzLog.add(line);
		log("PTZ: " + line);
		r.answer(200);
	}

	private void talk(Req r) throws IOException {
		if (!r.only() || noTalk) { r.answer(400); return; }
		long n = 0;
		byte[] buf = new byte[8192];
		try (InputStream in = r.ex.getRequestBody()) {
			for (int k; (k = in.read(buf)) > 0; n += k) talkBytes.addAndGet(k);
		}
		log("talk: received " + n + " bytes (total " + talkBytes.get() + ")");
		r.answer(200);
	}

	private void search(Req r) throws IOException {
		String mode = r.get("mode");
		Long date = r.num("date");
		if (!r.only("mode", "date") || date == null || !("month".equals(mode) || "day".equals(mode))) {
			r.answer(400);
			return;
		}
		if (!r.has("PB")) { r.answer(403); return; }
		LocalDate d = Instant.ofEpochSecond(date).atZone(ZoneId.systemDefault()).toLocalDate();
		StringBuilder x = new StringBuilder("<Search>");
		for (int day = 1; day <= d.lengthOfMonth(); day++) {
			if (mode.equals("day") && day != d.getDayOfMonth()) continue;
			for (Event e : events(d.withDayOfMonth(day)))
				x.append("<Event day=\"").append(e.day()).append("\" begin=\"").append(e.begin()).append("\" end=\"")
						.append(e.end()).append("\" type=\"").append(e.type()).append("\"/>");
		}
		r.answer(200, x.append("</Search>").toString());
	}

	private void push(Req r) throws IOException {
		if (!r.only() || noPush) { r.answer(400); return; }
		List<Map<String, String>> items = null;
		if (r.method.equals("POST")) {
			items = parsePushList(r.ex.getRequestBody().readAllBytes());
			if (items == null) { r.answer(400); return; }
		}
		if (!r.has("PushNoti")) { r.answer(403); return; }
		if (items == null) {
			r.answer(200, pushXml());
			return;
		}
		synchronized (pushItems) {
			pushItems.clear();
			pushItems.addAll(items);
		}
		log("push: stored " + items.size() + " item(s): " + pushXml());
		r.answer(200);
	}

	/** The Item elements of a PushList document, or null when it is not one. */
	static List<Map<String, String>> parsePushList(byte[] body) {
		try {
			DocumentBuilder b = DocumentBuilderFactory.newInstance().newDocumentBuilder();
			b.setErrorHandler(new DefaultHandler()); // no "[Fatal Error]" lines on stderr; errors still throw
			Element root = b.parse(new ByteArrayInputStream(body)).getDocumentElement();
			if (!root.getTagName().equals("PushList")) return null;
			List<Map<String, String>> items = new ArrayList<>();
			NodeList nodes = root.getElementsByTagName("Item");
			for (int i = 0; i < nodes.getLength(); i++) {
				Element e = (Element) nodes.item(i);
				Map<String, String> item = new LinkedHashMap<>();
				for (String a : PUSH_ATTRS) if (e.hasAttribute(a)) item.put(a, e.getAttribute(a));
				items.add(item);
			}
			return items;
		} catch (Exception e) {
			return null;
		}
	}

	private void stream(Req r) throws IOException {
		String mode = r.get("mode");
		Long mask = r.num("channels"), begin = r.num("begin"), speedArg = r.num("speed"), audio = r.num("audio");
		boolean playback = "playback".equals(mode);
		if (!r.only("mode", "channels", "begin", "speed", "audio")
				|| !(playback || "live".equals(mode) || "i1klive".equals(mode))
				|| mask == null || mask <= 0 || mask > 0xFFFF || (playback && begin == null)
				|| (r.get("begin") != null && begin == null) || (r.get("speed") != null && speedArg == null)
				|| (r.get("audio") != null && (audio == null || audio < 0 || audio > 1))) { r.answer(400); return; }
		if (playback && !r.has("PB")) { r.answer(403); return; }
		long speed = speedArg == null || speedArg == 0 ? 1 : speedArg;
		boolean withAudio = audio != null && audio == 1;
		List<Integer> chs = new ArrayList<>();
		for (int c = 0; c < 16; c++) if ((mask & (1L << c)) != 0 && c < channels) chs.add(c);
		int audioCh = Long.numberOfTrailingZeros(mask);
		byte[][] titles = new byte[16][];
		for (int c : chs) titles[c] = (title + " " + (c + 1)).getBytes(StandardCharsets.UTF_8);

		openStreams.incrementAndGet();
		long ticks = 0;
		try {
			r.ex.getResponseHeaders().set("Content-Type", "application/octet-stream");
			r.ex.sendResponseHeaders(200, 0);
			r.log(200);
			log("stream: " + mode + " channels " + chs + (playback ? " from " + begin + " speed " + speed : "")
					+ (withAudio ? " audio on channel " + audioCh : "") + " (open streams: " + openStreams.get() + ")");
			OutputStream out = r.ex.getResponseBody();
			long t0 = System.nanoTime();
			for (; !stopped; ticks++) {
				long wait = (t0 + ticks * 500_000_000L - System.nanoTime()) / 1_000_000;
				if (wait > 0) Thread.sleep(wait);
				long elapsed = System.nanoTime() - t0;
				long media = playback ? begin + Math.floorDiv(ticks * 500 * speed, 1000) // elapsed = tick time
						: System.currentTimeMillis() / 1000;
				int flags = (record ? 16 : 0) | (playback ? 32 | recordingFlags(media) : 0);
				for (int c : chs) writePacket(out, 1, c, flags, media, elapsed / 100, W, H, titles[c], paint(c, media));
				if (withAudio) // audio packets carry the audio flag (bit0)
					writePacket(out, 2, audioCh, flags | 1, media, elapsed / 100, 0, 0, new byte[0],
							tone(ticks * SAMPLES));
				out.flush();
			}
		} catch (IOException e) {
			// client went away or the server closed the connection
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		} finally {
			int left = openStreams.decrementAndGet();
			log("stream ended after " + ticks + " ticks (open streams: " + left + ")");
		}
	}

	static void writePacket(OutputStream out, int type, int ch, int flags, long time, long pts, int w, int h,
			byte[] title, byte[] data) throws IOException {
		ByteBuffer b = ByteBuffer.allocate(30 + title.length + data.length); // big-endian
		b.putInt(0x54434631).put((byte) type).put((byte) ch).put((byte) 0).put((byte) flags).putInt((int) time)
				.putLong(pts).putShort((short) w).putShort((short) h).putShort((short) title.length)
				.putInt(data.length).put(title).put(data);
		out.write(b.array());
	}

	/** 4000 samples of a 440 Hz sine, 8 kHz s16le, starting at sample index first. */
	static byte[] tone(long first) {
		byte[] b = new byte[SAMPLES * 2];
		for (int i = 0; i < SAMPLES; i++) {
			int s = (int) Math.round(8000 * Math.sin(2 * Math.PI * 440 * (first + i) / 8000.0));
			b[2 * i] = (byte) s;
			b[2 * i + 1] = (byte) (s >> 8);
		}
		return b;
	}

	// ---------------------------------------------------------------- picture

	static final int[] BACKGROUNDS = {0xB03030, 0x30A040, 0x3050C0, 0xB0A030, 0x9040B0, 0x30A0A0, 0xD07020,
			0x707070, 0x602020, 0x206030, 0x203070, 0x706020, 0x502060, 0x206060, 0x804010, 0x404040};
	/** 3x5 glyphs, rows top to bottom, '1' = lit. */
	static final String[] GLYPHS = {"111101101101111", "010110010010111", "111001111100111", "111001111001111",
			"101101111001001", "111100111001111", "111100111101111", "111001001001001", "111101111101111",
			"111101111001111", "000010000010000"};

	/** Background per channel, a white bar that crosses the picture once a minute, channel number, HH:MM:SS. */
	static byte[] paint(int ch, long media) {
		byte[] p = new byte[W * H * 3];
		fill(p, 0, 0, W, H, BACKGROUNDS[ch % BACKGROUNDS.length]);
		LocalTime t = LocalTime.ofInstant(Instant.ofEpochSecond(media), ZoneId.systemDefault());
		fill(p, t.getSecond() * (W - 4) / 59, 0, 4, H, 0xFFFFFF);
		text(p, String.valueOf(ch + 1), 6, 6, 5);
		text(p, String.format("%02d:%02d:%02d", t.getHour(), t.getMinute(), t.getSecond()), 33, 98, 3);
		return p;
	}

	/** Draws digits and ':' in white on a black box, each glyph pixel scale x scale. */
	static void text(byte[] p, String s, int x, int y, int scale) {
		fill(p, x - scale, y - scale, s.length() * 4 * scale + scale, 7 * scale, 0);
		for (int i = 0; i < s.length(); i++) {
			String g = GLYPHS[s.charAt(i) == ':' ? 10 : s.charAt(i) - '0'];
			for (int k = 0; k < 15; k++)
				if (g.charAt(k) == '1') fill(p, x + (i * 4 + k % 3) * scale, y + k / 3 * scale, scale, scale, 0xFFFFFF);
		}
	}

	static void fill(byte[] p, int x, int y, int w, int h, int rgb) {
		for (int yy = Math.max(0, y); yy < Math.min(H, y + h); yy++)
			for (int xx = Math.max(0, x); xx < Math.min(W, x + w); xx++) {
				int o = (yy * W + xx) * 3;
				p[o] = (byte) (rgb >> 16);
				p[o + 1] = (byte) (rgb >> 8);
				p[o + 2] = (byte) rgb;
			}
	}

	// ---------------------------------------------------------------- easy connection port

	private void handleEasy(HttpExchange ex) throws IOException {
		Req r = new Req(ex);
		try {
			if (r.method.equals("GET") && ex.getRequestURI().getPath().equals("/GetUpnpInfo.jsp")
					&& deviceId.equals(r.get("dev_id"))) {
				String h = esc(externalHost);
				String p = externalPort != null ? esc(externalPort) : String.valueOf(port());
				r.answer(200, "<Values><DEV_ID>" + esc(deviceId) + "</DEV_ID><EXTERNAL_IP>" + h
						+ "</EXTERNAL_IP><EXTERNAL_PORT>" + p + "</EXTERNAL_PORT><INTERNAL_IP>" + h
						+ "</INTERNAL_IP><INTERNAL_PORT>" + p + "</INTERNAL_PORT></Values>");
			} else {
				r.answer(404, "<Values/>");
			}
		} finally {
			ex.close();
		}
	}

	// ---------------------------------------------------------------- helpers

	static void log(String s) {
		System.out.println("[dvr] " + s);
	}

	static String esc(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	/** One request: method, decoded query parameters, user and rights; answers and logs. */
	static final class Req {
		final HttpExchange ex;
		final String method;
		final Map<String, String> q = new LinkedHashMap<>();
		int paramCount;
		boolean badQuery;
		String user = "-";
		Set<String> rights = Set.of();

		Req(HttpExchange ex) {
			this.ex = ex;
			this.method = ex.getRequestMethod();
			String raw = ex.getRequestURI().getRawQuery();
			if (raw == null) return;
			for (String part : raw.split("&")) {
				if (part.isEmpty()) continue;
				int i = part.indexOf('=');
				try {
					q.put(URLDecoder.decode(i < 0 ? part : part.substring(0, i), StandardCharsets.UTF_8),
							i < 0 ? "" : URLDecoder.decode(part.substring(i + 1), StandardCharsets.UTF_8));
				} catch (IllegalArgumentException e) {
					badQuery = true;
				}
				paramCount++;
			}
		}

		String get(String name) {
			return q.get(name);
		}

		/** The parameter as a number; null when missing or not a number. */
		Long num(String name) {
			try {
				return q.containsKey(name) ? Long.parseLong(q.get(name)) : null;
			} catch (NumberFormatException e) {
				return null;
			}
		}

		/** True when every parameter is one of names, none repeated. */
		boolean only(String... names) {
			return paramCount == q.size() && List.of(names).containsAll(q.keySet());
		}

		boolean has(String right) {
			return rights.contains(right);
		}

		void answer(int status) throws IOException {
			answer(status, null);
		}

		void answer(int status, String xml) throws IOException {
			byte[] b = xml == null || status == 400 ? null : xml.getBytes(StandardCharsets.UTF_8);
			if (b != null) ex.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
			ex.sendResponseHeaders(status, b == null ? -1 : b.length);
			log(status);
			if (b != null) ex.getResponseBody().write(b);
		}

		void log(int status) {
			DvrStandIn.log(method + " " + ex.getRequestURI() + " user=" + user + " -> " + status);
		}
	}
}
