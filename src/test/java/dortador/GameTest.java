package dortador;

import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.WindowEvent;
import java.io.*;
import java.net.Socket;
import java.nio.file.Files;
import java.util.*;
import java.util.function.BooleanSupplier;
import javax.swing.SwingUtilities;
import org.junit.After;

/**
 * Plays the real game: the server in a child JVM (numTanks is static), the client that
 * tankgameClient.main creates in this one, driven through its own key handlers. Other players
 * are plain sockets that speak the server's bytes, or a client in a child JVM.
 */
public abstract class GameTest {
	static final File here = new File(".");
	static tankgameClient client;
	static final ByteArrayOutputStream printed = new ByteArrayOutputStream();
	final StringBuffer serverOut = new StringBuffer();
	final List<File> made = new ArrayList<>();
	Process server;

	static {
		OutputStream both = new OutputStream() {
			final PrintStream out = System.out;
			public void write(int b) { out.write(b); synchronized (printed) { printed.write(b); } }
		};
		System.setOut(new PrintStream(both, true));
		System.setErr(new PrintStream(both, true));
	}

	/** Child JVM: "server ARGS" or "client NAME"; a line on stdin closes its window. */
	public static void main(String[] args) throws Exception {
		if (args[0].equals("server")) {
			new Thread(() -> tankgameServer.main(Arrays.copyOfRange(args, 1, args.length))).start();
		} else {
			connect(args[1]);
		}
		new BufferedReader(new InputStreamReader(System.in)).readLine();
		for (Frame f : Frame.getFrames()) {
			if (f instanceof tankgame) f.dispatchEvent(new WindowEvent(f, WindowEvent.WINDOW_CLOSING));
		}
	}

	static Process child(File dir, String... args) throws IOException {
		List<String> cmd = new ArrayList<>(List.of(System.getProperty("java.home") + "/bin/java", "-cp",
			new File("target/classes").getAbsolutePath() + File.pathSeparator + new File("target/test-classes").getAbsolutePath(),
			"dortador.GameTest"));
		cmd.addAll(List.of(args));
		return new ProcessBuilder(cmd).directory(dir).redirectErrorStream(true).start();
	}

	void startServer(File dir, String map) throws Exception {
		serverOut.setLength(0);
		server = child(dir, "server", "6", map);
		Process p = server;
		new Thread(() -> {
			try (BufferedReader r = new BufferedReader(new InputStreamReader(p.getInputStream()))) {
				for (String line; (line = r.readLine()) != null; ) serverOut.append(line).append('\n');
			} catch (IOException e) {}
		}).start();
		waitFor(() -> serverOut.indexOf("started server") >= 0 || !p.isAlive());
		if (!p.isAlive()) throw new AssertionError(serverOut);
	}

	/** Closes the observer window, as a player closes it, and waits for the client's splash. */
	void closeServer() throws Exception {
		Writer w = new OutputStreamWriter(server.getOutputStream());
		w.write("\n");
		w.flush();
		if (!server.waitFor(10, java.util.concurrent.TimeUnit.SECONDS)) server.destroyForcibly().waitFor();
		if (client != null) waitFor(() -> !client.running && client.startSplash.isVisible());
	}

	@After
	public void tearDown() throws Exception {
		if (server != null && server.isAlive()) closeServer();
		for (File f : made) f.delete();
	}

	/** Types NAME into the splash and presses connect, starting the client first if need be. */
	static void connect(String name) throws Exception {
		if (client == null) {
			Thread main = new Thread(() -> tankgameClient.main(new String[0]));
			main.setDaemon(true);
			main.start();
			waitFor(() -> (client = (tankgameClient) Arrays.stream(Frame.getFrames()).filter(f -> f instanceof tankgameClient).findFirst().orElse(null)) != null);
		}
		waitFor(() -> client.startSplash.isVisible());
		SwingUtilities.invokeAndWait(() -> {
			client.txtPlayername.setText(name);
			client.actionPerformed(new ActionEvent(client, ActionEvent.ACTION_PERFORMED, "connect"));
		});
	}

	/** Connects NAME and waits for its own tank and for the server to have its name. */
	tankgame.Tank play(String name) throws Exception {
		connect(name);
		waitFor(() -> client.running && client.tank[client.actTank] != null && serverOut.indexOf("switched name to " + name) >= 0);
		return client.tank[client.actTank];
	}

	/** A second player: a socket that has the map, gives its name and then only writes. */
	static Socket join(String name) throws Exception {
		Socket player = new Socket("127.0.0.1", 1111);
		OutputStream out = player.getOutputStream();
		out.write(0);
		out.write(13);
		out.write(name.length());
		out.write(name.getBytes());
		return player;
	}

	/** The running tank that the client knows by NAME, or null. */
	static tankgame.Tank tank(String name) {
		for (int i = 0; i < 6; i++) {
			if (client.tank[i] != null && client.tank[i].running && name.equals(client.tankname[i])) return client.tank[i];
		}
		return null;
	}

	/** Writes maps/NAME.map under DIR: all wall but the given free tiles (x, y pairs). */
	File map(File dir, String name, int... free) throws IOException {
		char[] tiles = new char[300];
		Arrays.fill(tiles, '3');
		for (int i = 0; i < free.length; i += 2) tiles[free[i] + 20 * free[i + 1]] = '0';
		File f = new File(dir, "maps/" + name + ".map");
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), new String(tiles).getBytes());
		made.add(f);
		return f;
	}

	/** Hands a key to the key listeners that the client has registered, as AWT does. */
	static void press(int key) {
		for (KeyListener l : client.getKeyListeners()) l.keyPressed(new KeyEvent(client, KeyEvent.KEY_PRESSED, 0, 0, key, KeyEvent.CHAR_UNDEFINED));
	}

	static void release(int key, char c) {
		for (KeyListener l : client.getKeyListeners()) l.keyReleased(new KeyEvent(client, KeyEvent.KEY_RELEASED, 0, 0, key, c));
	}

	static void release(int key) {
		release(key, KeyEvent.CHAR_UNDEFINED);
	}

	/** Presses KEY (Ctrl for the console, Enter for chat), types TEXT (capitals with Shift) and presses Enter. */
	static void say(int key, String text) {
		press(key);
		release(key);
		for (char c : text.toCharArray()) {
			if (Character.isUpperCase(c)) press(KeyEvent.VK_SHIFT);
			press(KeyEvent.getExtendedKeyCodeForChar(c));
			release(KeyEvent.getExtendedKeyCodeForChar(c), c);
			if (Character.isUpperCase(c)) release(KeyEvent.VK_SHIFT);
		}
		press(KeyEvent.VK_ENTER);
		release(KeyEvent.VK_ENTER, '\n');
	}

	static List<String> messages() {
		return Arrays.asList(client.messageBox.getAll());
	}

	static String printed() {
		synchronized (printed) {
			return printed.toString();
		}
	}

	static void waitFor(BooleanSupplier done) throws InterruptedException {
		waitFor(15000, done);
	}

	static void waitFor(long millis, BooleanSupplier done) throws InterruptedException {
		for (long end = System.currentTimeMillis() + millis; ; Thread.sleep(20)) {
			try {
				if (done.getAsBoolean()) return;
			} catch (NullPointerException e) {
				// not there yet
			}
			if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
		}
	}
}
