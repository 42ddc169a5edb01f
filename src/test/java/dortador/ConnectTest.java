/*
 * Runs whole matches against a server started in a child JVM by startServer, whose printed lines
 * collect in serverOut and serve as the main evidence of what the server did. Other players are
 * raw sockets from join, or hand-written bytes, while this JVM's client is driven through connect
 * and play. Each test must call startServer before join or play, because both dial port 1111.
 * tearDown then closes any server still alive and deletes the files listed in made.
 */
package dortador;

import static org.junit.Assert.*;

import java.awt.image.BufferedImage;
import java.io.*;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import org.junit.Test;

/** Starting, joining, leaving and ending a match. */
public class ConnectTest extends GameTest {
	@Test
	public void serverStartsOnItsMapAndAcceptsAPlayer() throws Exception {
		startServer(here, "quick");
		assertTrue(serverOut.indexOf("loading map quick") >= 0);
		assertTrue(serverOut.indexOf("started server. maxPlayers = 6") >= 0);
		Socket player = join("bob");
		// The handshake comes in a fixed order: a mode byte, a length byte and that many map-name
		// bytes (5 for "quick"), then the player's slot and the player count.
		DataInputStream in = new DataInputStream(player.getInputStream());
		assertEquals(0, in.read()); // deathmatch
		byte[] name = new byte[in.read()];
		in.readFully(name);
		assertEquals("quick", new String(name));
		assertEquals(0, in.read()); // its slot
		assertEquals(1, in.read()); // players
		waitFor(() -> serverOut.indexOf("player0 entered the game") >= 0 && serverOut.indexOf("switched name to bob") >= 0);
	}

	@Test
	public void theServerOutlivesBrokenJoinsAndWaitsQuietlyWhenFull() throws Exception {
		startServer(here, "quick");
		// Reading one byte proves the server has begun the handshake before this socket breaks off
		// mid-way.
		Socket reset = new Socket("127.0.0.1", 1111);
		reset.getInputStream().read(); // the handshake has begun
		// A linger time of zero makes close abort the connection with a TCP reset instead of an
		// orderly close.
		reset.setSoLinger(true, 0);
		reset.close();
		// The server still seats this socket as player0 once the reset one is gone, so the broken
		// join freed its slot.
		new Socket("127.0.0.1", 1111).getOutputStream().write(0); // has the map; its name comes late
		waitFor(() -> serverOut.indexOf("player0 entered the game") >= 0);
		// Five more joins fill all six slots of maxPlayers = 6.
		for (int i = 1; i < 6; i++) join("p" + i);
		waitFor(() -> serverOut.indexOf("switched name to p5") >= 0);
		// full: the accept loop waits instead of spinning on a core
		long before = server.info().totalCpuDuration().get().toMillis();
		Thread.sleep(2000);
		assertTrue(server.info().totalCpuDuration().get().toMillis() - before < 1200);
	}

	@Test
	public void connectsWithANameAndStaysOnTheSplashWithoutAServer() throws Exception {
		connect("alice");
		waitFor(() -> printed().contains("unable to connect to host"));
		assertFalse(client.running);
		assertTrue(client.startSplash.isVisible());

		startServer(here, "quick");
		tankgame.Tank mine = play("alice");
		// The same colour object, not an equal copy, must be shared by the client's own entry and
		// its tank.
		assertSame(client.imColor[client.actTank], mine.imColorCode);
		waitFor(() -> serverOut.indexOf("player0 entered the game") >= 0 && serverOut.indexOf("switched name to alice") >= 0);
		assertNull(client.startSplash);
	}

	@Test
	public void closingTheObserverDisconnectsThePlayersWhoCanJoinAnew() throws Exception {
		startServer(here, "quick");
		play("alice");
		// closeServer writes a line to the child's stdin, which closes the observer window as a
		// player would.
		closeServer();
		assertEquals(0, server.exitValue());
		assertTrue(tankgameClient.serverDisconnected);
		assertTrue(client.startSplash.isVisible());
		// the window repaints on its own: "Server was shutdown!" is drawn in white at (300, 200)
		waitFor(() -> {
			for (int x = 300; x < 420; x++) {
				// Row 196 lies just above the text's baseline at y = 200, so a white pixel
				// anywhere in x 300 to 419 shows the message was drawn.
				if (((BufferedImage) client.offscreenIm).getRGB(x, 196) == 0xFFFFFFFF) return true;
			}
			return false;
		});

		startServer(here, "quick");
		play("alice");
		assertFalse(tankgameClient.serverDisconnected);
		say(java.awt.event.KeyEvent.VK_ENTER, "again");
		waitFor(() -> messages().contains("[alice]: again"));
		// No empty chat line may be left over from the first connection.
		assertFalse(messages().contains("[alice]: "));
	}

	@Test
	public void aSplitRecordIsReadWholeAndAResetConnectionShowsTheSplash() throws Exception {
		// The test acts as the server itself, so the client reads bytes exactly as written here.
		try (ServerSocket host = new ServerSocket(1111)) {
			new Thread(() -> { // connecting waits for the host's bytes
				try { connect("alice"); } catch (Exception e) { throw new RuntimeException(e); }
			}).start();
			Socket s = host.accept();
			OutputStream out = s.getOutputStream();
			out.write(new byte[] {0, 5, 'q', 'u', 'i', 'c', 'k'}); // deathmatch on quick
			assertEquals(0, s.getInputStream().read()); // has the map
			out.write(new byte[] {0, 1, 2, 0}); // slot 0, one tank, at most 2, then the first byte of its record
			out.flush();
			// The 300 ms pause makes the tank record arrive in two reads, so the client must wait
			// for the whole record; if it did not, (100, 120) would come out wrong.
			Thread.sleep(300);
			out.write(new byte[] {0, 100, 0, 120, 0, 0, 1}); // the rest: at (100, 120), alive
			waitFor(() -> client.running);
			assertEquals(100, client.tank[0].x, 0);
			assertEquals(120, client.tank[0].y, 0);
			s.setSoLinger(true, 0);
			s.close();
			waitFor(() -> !client.running && client.startSplash.isVisible());
		}
	}

	@Test
	public void mapsTheClientLacksAreFetchedAndSaved() throws Exception {
		File dir = Files.createTempDirectory("server").toFile();
		// With 40-pixel tiles, fetchsecond's only free tile (5, 5) is where the later respawn at
		// (200, 200) comes from.
		File first = map(dir, "fetchfirst", 1, 1, 2, 1), second = map(dir, "fetchsecond", 5, 5);
		File savedFirst = new File("maps/fetchfirst.map"), savedSecond = new File("maps/fetchsecond.map");
		// The client saves fetched maps under its own working directory, so they are listed for
		// tearDown to delete.
		made.add(savedFirst);
		made.add(savedSecond);
		startServer(dir, "fetchfirst");
		tankgame.Tank mine = play("alice");
		assertArrayEquals(Files.readAllBytes(first.toPath()), Files.readAllBytes(savedFirst.toPath()));
		// Only output printed after this point is checked for exceptions.
		int before = printed().length();

		// Ctrl opens the console; "map" is refused until "admin admin" has been accepted.
		say(java.awt.event.KeyEvent.VK_CONTROL, "admin admin");
		say(java.awt.event.KeyEvent.VK_CONTROL, "map fetchsecond");
		waitFor(() -> printed().contains("saved map fetchsecond"));
		assertArrayEquals(Files.readAllBytes(second.toPath()), Files.readAllBytes(savedSecond.toPath()));
		// the updates after the map are read in step: the tank respawns on the only free tile
		waitFor(() -> mine.x == 200 && mine.y == 200);
		say(java.awt.event.KeyEvent.VK_ENTER, "after");
		waitFor(() -> messages().contains("[alice]: after"));
		assertFalse(printed().substring(before).contains("Exception"));
	}

	@Test
	public void closingTheGameWindowLeavesTheGame() throws Exception {
		startServer(here, "quick");
		play("alice");
		Process carol = child(here, "client", "carol");
		waitFor(() -> tank("carol") != null);
		// A newline on the child's stdin closes carol's game window, so her leaving goes through
		// the window's own close path.
		carol.getOutputStream().write('\n');
		carol.getOutputStream().flush();
		assertTrue(carol.waitFor(10, java.util.concurrent.TimeUnit.SECONDS));
		waitFor(() -> serverOut.indexOf("carol has left the game") >= 0 && tank("carol") == null);
		Socket dave = join("dave");
		waitFor(() -> tank("dave") != null);
		dave.shutdownOutput(); // gone without the leave byte
		waitFor(() -> serverOut.indexOf("dave has left the game") >= 0 && tank("dave") == null);
	}

	@Test
	public void othersJoiningSlowlyAndLeavingKeepTheViewRight() throws Exception {
		startServer(here, "quick");
		play("alice");
		int before = printed().length();
		// three joins: the slots go 1, 2 and 1 again
		for (int round = 0; round < 3; round++) {
			Socket bob = new Socket("127.0.0.1", 1111);
			Thread.sleep(300); // answers the map question late, as a slow machine does
			// The bytes are 0 (has the map), 13 with length 3 and "bob" (its name), then 16 with
			// length 2 and "hi", which arrives as bob's chat line.
			bob.getOutputStream().write(new byte[] {0, 13, 3, 'b', 'o', 'b', 16, 2, 'h', 'i'});
			waitFor(() -> tank("bob") != null && messages().contains("[bob]: hi"));
			// 255 is the leave byte, sent before the close.
			bob.getOutputStream().write(255);
			bob.close();
			waitFor(() -> tank("bob") == null);
		}
		// Every queued line must be bob's, so no join left a garbled or empty message.
		for (String message : messages()) assertEquals("[bob]: hi", message);
		assertFalse(printed().substring(before).contains("Exception"));
	}
}
