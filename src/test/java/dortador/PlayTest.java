package dortador;

import static java.awt.event.KeyEvent.*;
import static org.junit.Assert.*;

import java.awt.image.BufferedImage;
import java.io.*;
import java.util.Arrays;
import org.junit.Test;

/** Playing a match, on maps written so that the tanks' places are known. */
public class PlayTest extends GameTest {
	tankgame.Tank mine, bob;
	OutputStream bobOut;

	@Test
	public void drivesForwardAndBackUntilAWallStops() throws Exception {
		map(here, "drive", 10, 7);
		startServer(here, "drive");
		mine = play("alice");
		waitFor(() -> mine.x == 400);
		press(VK_UP);
		waitFor(() -> mine.x > 400);
		Thread.sleep(1000);
		release(VK_UP);
		assertEquals(405, mine.x, 0); // two steps of 2.5, then the wall in the next tile
		press(VK_DOWN);
		waitFor(() -> mine.x < 405);
		release(VK_DOWN);
		press(VK_RIGHT);
		waitFor(() -> mine.direction > 0);
		release(VK_RIGHT);
	}

	/** Alice and bob on the map's two free tiles (3,7) and (4,7), apart by at least 25 px. */
	void duel() throws Exception {
		map(here, "duel", 3, 7, 4, 7);
		startServer(here, "duel");
		mine = play("alice");
		bobOut = join("bob").getOutputStream();
		waitFor(() -> (bob = tank("bob")) != null);
		if (bob.x == mine.x) {
			byte[] steps = new byte[25];
			Arrays.fill(steps, (byte) (mine.x == 120 ? 1 : 2)); // forward east or back west
			bobOut.write(steps);
			waitFor(() -> Math.abs(bob.x - mine.x) >= 25);
		}
	}

	@Test
	public void firingKillsAndF1ShowsTheCounts() throws Exception {
		duel();
		if (bob.x < mine.x) {
			press(VK_LEFT);
			waitFor(() -> mine.direction > 2.8 && mine.direction < 3.5);
			release(VK_LEFT);
		}
		press(VK_SPACE);
		waitFor(() -> !bob.alive);
		release(VK_SPACE);
		waitFor(() -> messages().contains("alice killed bob") && client.kills[0] == 1);
		assertEquals(1, client.deaths[1]);

		BufferedImage plain = paint();
		press(VK_F1);
		assertTrue(client.showStats);
		BufferedImage stats = paint();
		release(VK_F1);
		assertFalse(client.showStats);
		assertFalse(Arrays.equals(plain.getRGB(80, 85, 320, 80, null, 0, 320), stats.getRGB(80, 85, 320, 80, null, 0, 320)));
	}

	BufferedImage paint() {
		BufferedImage image = new BufferedImage(800, 600, BufferedImage.TYPE_INT_RGB);
		client.paint(image.getGraphics());
		return image;
	}

	@Test
	public void sRespawnsTheBurningTank() throws Exception {
		duel();
		if (mine.x < bob.x) bobOut.write(new byte[] {3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3}); // turns about
		for (int shot = 0; shot < 50 && mine.alive; shot++) {
			bobOut.write(5); // fires once its gun has loaded
			Thread.sleep(100);
		}
		assertFalse(mine.alive);
		press(VK_S);
		waitFor(() -> mine.alive);
		release(VK_S);
		assertEquals(280, mine.y, 0);
	}

	@Test
	public void chatShowsTheLastSixLinesAndFades() throws Exception {
		startServer(here, "quick");
		play("alice");
		say(VK_ENTER, "Café"); // Shift types nothing; the length byte counts bytes
		waitFor(() -> messages().contains("[alice]: " + new String("Café".getBytes())));
		say(VK_ENTER, "x".repeat(300)); // cut to the 255 bytes that the length byte can count
		waitFor(() -> messages().contains(("[alice]: " + "x".repeat(300)).substring(0, 255)));
		for (int i = 1; i <= 7; i++) {
			say(VK_ENTER, "line " + i);
			String line = "[alice]: line " + i;
			waitFor(() -> messages().contains(line));
		}
		assertEquals(Arrays.asList("[alice]: line 2", "[alice]: line 3", "[alice]: line 4", "[alice]: line 5", "[alice]: line 6", "[alice]: line 7"), messages());
		long shown = System.currentTimeMillis();
		waitFor(20000, () -> messages().isEmpty());
		assertTrue(System.currentTimeMillis() - shown > 10000);
	}

	@Test
	public void consoleCommandsNeedTheAdminPassword() throws Exception {
		map(here, "other", 2, 2);
		startServer(here, "quick");
		mine = play("alice");
		say(VK_CONTROL, "admin wrong");
		say(VK_CONTROL, "admin ADMIN"); // the password's case counts
		say(VK_CONTROL, "mode koth");
		say(VK_CONTROL, "admin admin");
		say(VK_CONTROL, "map nosuch");
		waitFor(() -> serverOut.indexOf("map not found") >= 0);
		Thread.sleep(300);
		assertEquals(tankgame.GAMEMODE.DEATHMATCH, client.gamemode); // the first 'mode koth' came from no admin
		say(VK_CONTROL, "mode xyz");
		waitFor(() -> serverOut.indexOf("mode xyz unkown") >= 0);
		say(VK_CONTROL, "mode koth");
		waitFor(() -> client.gamemode == tankgame.GAMEMODE.KOTH && client.hill != null);
		say(VK_CONTROL, "map other");
		waitFor(() -> "other".equals(client.map.name) && mine.x == 80 && mine.y == 80);
	}

	/** Alice, admin, alone on the map's only free tile. */
	void adminOn(String map, int x, int y) throws Exception {
		map(here, map, x, y);
		startServer(here, map);
		mine = play("alice");
		say(VK_CONTROL, "admin admin");
	}

	@Test
	public void standingOnTheHillScores() throws Exception {
		adminOn("hill", 10, 8);
		// the hill lands at random: ask for a new one until it covers the tank
		for (int tries = 0; tries < 200 && (client.hill == null || !client.hill.inside(mine)); tries++) {
			tankgame.Hill old = client.hill;
			say(VK_CONTROL, "mode koth");
			waitFor(() -> client.hill != old);
		}
		waitFor(5000, () -> client.points[0] == 1);
	}

	@Test
	public void theFlagLiesOnItsTileAndScoresForItsCarrier() throws Exception {
		adminOn("flag", 17, 6);
		say(VK_CONTROL, "mode ctf");
		waitFor(() -> client.flag != null);
		tankgame.Flag flag = client.flag;
		assertEquals(17, flag.x / 40);
		assertEquals(6, flag.y / 40);
		assertTrue(flag.x % 40 + 18 <= 40 && flag.y % 40 + 21 <= 40);
		press(VK_UP);
		waitFor(() -> flag.owner == mine);
		release(VK_UP);
		waitFor(5000, () -> client.points[0] == 1);
	}
}
