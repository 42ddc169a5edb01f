/*
 * Network client for a tank game. It shows a connect dialog, and on connect it runs a handshake
 * over one TCP socket: game mode, map agreement, the player's name, then its own tank index, the
 * player counts and the first tank records. After that the main thread loops in sendData, writing
 * one command byte per held key every cycle, while a reader thread parses server updates into the
 * inherited tank, score and flag state that paint draws. Key flags are set on the event thread and
 * read by sendData. When the stream ends, the reader clears the tanks and reopens the dialog.
 */
package dortador;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

class tankgameClient extends tankgame
    implements KeyListener, ActionListener {

    Socket client;
    String ip;
    OutputStream output;
    InputStream input;
    tankgameClientReader clientReader;
    volatile boolean running;
    boolean restart;
    String msgConsole;
    String msgChat;
    boolean readConsole, readChat;
    /**
     * One tank record: index byte, then x, y and direction as two-byte values, then a flag byte.
     */
    byte[] msg = new byte[8];
    /**
     * One bullet record: x, y and direction as two-byte values, then the bullet's slot index.
     */
    byte[] bulletmsg = new byte[7];
    byte[] bullets = new byte[1];
    private int lastNumTanks = 0;
    byte[] flagmsg = new byte[5];
    int maxPlayers;
    /**
     * Per-tank scratch for receiveData: it marks which of the six bullet slots were listed in the
     * current record, so unlisted bullets can be stopped.
     */
    boolean[] bulletIsActive = new boolean[6];
    long lastTimeFired;
    boolean right, left, up, down, fire;
    static boolean mainRunning = true;
    JFrame startSplash;
    JTextField txtHostname, txtPlayername;
    /**
     * Static so paint can show the shutdown notice after the reader has torn the connection down.
     */
    static boolean serverDisconnected = false;

    public tankgameClient(String newip) {
	super();
	ip = "192.168.120.254";
	ip = newip;
	restart = false;
	fire = false;
	down = false;
	up = false;
	right = false;
	left = false;
	msgConsole = "";
	msgChat = "";
	showStats = false;
	readChat = false;
	readConsole = false;
	messageBox = new TimedMessageQueue(6, 120);
	addWindowListener(new OwnWindowAdapter(this));
	createStartSplash();
	repaint();
    }

    public void actionPerformed(ActionEvent ae) {
	String ac = ae.getActionCommand();
	if (ac.equalsIgnoreCase("connect")) {
	    connectToHost();
	}
    }

    private void connectToHost() {
	if (txtHostname.getText().length() > 0) {
	    this.ip = txtHostname.getText();
	}
	System.out.println(" trying to connect to " + ip);
	try {
	    // The server port is fixed; only the host comes from the dialog or the command line.
	    client = new Socket(ip, 1111);
	    input = client.getInputStream();
	    output = client.getOutputStream();
	    client.setTcpNoDelay(true);
	    // The handshake order must match the server byte for byte: mode, map, name, then three
	    // single bytes and numTanks tank records.
	    readGamemode();
	    negotiateMap();
	    sendName(this.txtPlayername.getText());
	    actTank = input.read();
	    numTanks = input.read();
	    maxPlayers = input.read();
	    // Score arrays are sized by the server's maximum, so tank indices in later records must
	    // stay below maxPlayers.
	    deaths = new int[maxPlayers];
	    kills = new int[maxPlayers];
	    points = new int[maxPlayers];
	    System.out.println(" connected to Server at " + ip + " as #" +
			       actTank + " with name " + txtPlayername.getText());
	    System.out.println(" currently " + numTanks + " people playing");
	    for (int i = 0; i < numTanks; i++) {
		// Initial records pass false, so tanks are placed without being marked running.
		receiveData(false);
	    }
	} catch (Exception e) {
	    System.out.println("unable to connect to host");
	    try {
		if (client != null) client.close();
	    } catch (Exception exc) {
		exc.printStackTrace();
	    }
	    return;
	}
	serverDisconnected = false;
	addKeyListener(this);
	clientReader = new tankgameClientReader(this);
	clientReader.start();
	// running is set only after clientReader is assigned, so main's check of
	// client.clientReader.running never reaches a null reader.
	running = true;
	startSplash.hide();
	startSplash = null;
	repaint();
    }

    private void createStartSplash() {
	startSplash = new JFrame("Enter IP or name of gamehost");
	startSplash.setResizable(false);
	JLabel lblName = new JLabel("Playername:");
	JLabel lblHost = new JLabel("   Gamehost:");
	txtPlayername = new JTextField("Player");
	txtPlayername.setPreferredSize(new Dimension(180, 25));
	txtHostname = new JTextField();
	txtHostname.setPreferredSize(new Dimension(180, 25));
	JPanel panel = new JPanel();
	JButton btnGo = new JButton("connect");
	btnGo.setActionCommand("connect");
	btnGo.setPreferredSize(new Dimension(80, 25));
	btnGo.addActionListener(this);
	panel.add(lblName);
	panel.add(txtPlayername);
	panel.add(lblHost);
	panel.add(txtHostname);
	panel.add(btnGo);
	startSplash.getContentPane().add(panel);
	startSplash.doLayout();
	startSplash.pack();
	startSplash.repaint();
	startSplash.setSize(300, 130);
	startSplash.show();
    }

    public void keyPressed(KeyEvent e) {
	if (readConsole || readChat) return;
	int key = e.getKeyCode();
	if (key == KeyEvent.VK_UP) {
	    up = true;
	} else if (key == KeyEvent.VK_DOWN) {
	    down = true;
	}
	if (key == KeyEvent.VK_LEFT) {
	    left = true;
	} else if (key == KeyEvent.VK_RIGHT) {
	    right = true;
	}
	if (key == KeyEvent.VK_SPACE) {
	    fire = true;
	}
	// Restart is only requested while the player's own tank is dead.
	if (key == KeyEvent.VK_S && (!tank[actTank].alive)) {
	    restart = true;
	}
	if (key == KeyEvent.VK_F1) {
	    showStats = true;
	}
    }

    public void keyReleased(KeyEvent e) {
	int key = e.getKeyCode();
	if (key == KeyEvent.VK_UP) {
	    up = false;
	} else if (key == KeyEvent.VK_DOWN) {
	    down = false;
	}
	if (key == KeyEvent.VK_LEFT) {
	    left = false;
	} else if (key == KeyEvent.VK_RIGHT) {
	    right = false;
	}
	if (key == KeyEvent.VK_SPACE) {
	    fire = false;
	}
	if (key == KeyEvent.VK_S) {
	    restart = false;
	}
	if (key == KeyEvent.VK_F1) {
	    showStats = false;
	}
	// Text entry works on key release: Control opens the console line, and Enter either sends the
	// open line or opens the chat line. While a line is open, keyPressed ignores movement keys.
	if (key == KeyEvent.VK_CONTROL) {
	    msgConsole = "";
	    readConsole = true;
	} else if (key == KeyEvent.VK_ENTER) {
	    if (readConsole) {
		readConsole = false;
		try {
		    // Console text goes out after byte 15 and chat text after byte 16, both through the
		    // inherited writeText.
		    output.write(15);
		    writeText(output, msgConsole);
		    output.flush();
		} catch (Exception exc) {
		    exc.printStackTrace();
		}
	    } else if (readChat) {
		readChat = false;
		try {
		    output.write(16);
		    writeText(output, msgChat);
		    output.flush();
		} catch (Exception exc) {
		    exc.printStackTrace();
		}
	    } else {
		msgChat = "";
		readChat = true;
	    }
	} else if (readConsole) {
	    if (e.getKeyCode() == KeyEvent.VK_BACK_SPACE) {
		if (msgConsole.length() > 0) {
		    msgConsole = msgConsole.substring(0, msgConsole.length() - 1);
		}
	    } else if (e.getKeyChar() != KeyEvent.CHAR_UNDEFINED) { // Shift, arrows and the like type nothing
		msgConsole = msgConsole + e.getKeyChar();
	    }
	} else if (readChat) {
	    if (e.getKeyCode() == KeyEvent.VK_BACK_SPACE) {
		if (msgChat.length() > 0) {
		    msgChat = msgChat.substring(0, msgChat.length() - 1);
		}
	    } else if (e.getKeyChar() != KeyEvent.CHAR_UNDEFINED) {
		msgChat = msgChat + e.getKeyChar();
	    }
	}
    }

    public void keyTyped(KeyEvent e) {
    }

    public static void main(String[] args) {
	String ip = "127.0.0.1";
	if (args.length >= 1) {
	    ip = args[0];
	}
	tankgameClient client = new tankgameClient(ip);
	while (mainRunning) {
	    // Both flags must be set: running is cleared on shutdown and the reader's flag stops its
	    // loop. The outer loop keeps spinning until a new connect sets them again.
	    while (client.running && client.clientReader.running) {
		try {
		    client.sendData();
		} catch (Exception e) {
		    e.printStackTrace();
		}
	    }
	}
    }

    private void negotiateMap() throws Exception {
	int size = input.read();
	byte[] buffer = new byte[size];
	// The first byte gives the name length, so names are limited to 255 bytes.
	input.readNBytes(buffer, 0, size);
	String mapname = new String(buffer);
	System.out.println("new map '" + mapname + "'");
	if (!isPlainMapName(mapname)) {
	    throw new Exception("invalid map name '" + mapname + "'");
	}
	// If makeMap finds the map, the client answers 0. Otherwise it answers 128 and reads width ×
	// height cells in row-major order. With width 40, cell (3,2) is at index 3 + 2·40 = 83. The
	// map is then saved under the received name.
	if (!map.makeMap(mapname)) {
	    // map not known locally: request it from the server
	    output.write(128);
	    output.flush();
	    byte[] mapdata = new byte[map.width * map.height];
	    input.readNBytes(mapdata, 0, mapdata.length);
	    for (int y = 0; y < map.height; y++) {
		for (int x = 0; x < map.width; x++) {
		    map.map[x][y] = mapdata[x + y * map.width];
		}
	    }
	    map.name = mapname;
	    map.saveMap();
	} else {
	    output.write(0);
	    output.flush();
	}
    }

    private static boolean isPlainMapName(String name) {
	if (name.equals(".") || name.equals("..")) return false;
	if (name.indexOf('/') >= 0 || name.indexOf('\\') >= 0) return false;
	return new File(name).getName().equals(name);
    }

    public void paint(Graphics g) {
	super.paint(g);
	// Time since the last shot is capped at 2000 ms, and the bar fills time/20 pixels. For
	// example, 1000 ms draws 50 of 100 pixels, and 2000 ms shows the full green "Loaded" box.
	int time = (int) Math.min(System.currentTimeMillis() - lastTimeFired, 2000);
	if (time >= 2000) {
	    g.setColor(Color.GREEN);
	    g.fill3DRect(650, 40, 100, 20, true);
	    g.setColor(Color.WHITE);
	    g.drawString("Loaded", 670, 55);
	} else {
	    g.setColor(Color.RED);
	    g.draw3DRect(650, 40, 100, 20, true);
	    g.fill3DRect(650, 40, time / 20, 20, true);
	    g.setColor(Color.WHITE);
	    g.drawString("Loading...", 670, 55);
	}
	if (serverDisconnected) {
	    g.drawString(" Server was shutdown!", 300, 200);
	}
	if (readConsole) {
	    g.drawString("$> " + msgConsole, 30, 580);
	}
	if (readChat) {
	    g.drawString(">> " + msgChat, 30, 580);
	}
	if (messageBox == null) return;
	// Queued messages are drawn 12 pixels apart, starting at y = 55.
	for (int i = 0; i < messageBox.nbrItemsInQueue(); i++) {
	    g.drawString(messageBox.messages[i], 30, 55 + (i * 12));
	}
    }

    private void readGamemode() throws Exception {
	gamemode = input.read();
	byte[] modeMsg;
	int x, y;
	// CTF sends five bytes: x, y and a carrier tank index, where a negative index means nobody
	// carries the flag. KOTH sends four bytes for the hill position. Any other mode reads nothing
	// and leaves hill and flag unchanged.
	switch (gamemode) {
	case GAMEMODE.DEATHMATCH:
	    hill = null;
	    flag = null;
	    break;
	case GAMEMODE.CTF:
	    hill = null;
	    modeMsg = new byte[5];
	    input.readNBytes(modeMsg, 0, modeMsg.length);
	    if (modeMsg[1] < 0) {
		// The low byte arrives signed, so a negative value gets 256 added. High 1 and low −56 give
		// 256 − 56 + 256 = 456.
		x = (modeMsg[0] << 8) + modeMsg[1] + 256;
	    } else {
		x = (modeMsg[0] << 8) + modeMsg[1];
	    }
	    if (modeMsg[3] < 0) {
		y = (modeMsg[2] << 8) + modeMsg[3] + 256;
	    } else {
		y = (modeMsg[2] << 8) + modeMsg[3];
	    }
	    if (modeMsg[4] >= 0) {
		flag = new Flag(x, y, tank[modeMsg[4]]);
	    } else {
		flag = new Flag(x, y, null);
	    }
	    break;
	case GAMEMODE.KOTH:
	    flag = null;
	    modeMsg = new byte[4];
	    input.readNBytes(modeMsg, 0, modeMsg.length);
	    if (modeMsg[1] < 0) {
		x = (modeMsg[0] << 8) + modeMsg[1] + 256;
	    } else {
		x = (modeMsg[0] << 8) + modeMsg[1];
	    }
	    if (modeMsg[3] < 0) {
		y = (modeMsg[2] << 8) + modeMsg[3] + 256;
	    } else {
		y = (modeMsg[2] << 8) + modeMsg[3];
	    }
	    hill = new Hill(x, y);
	    break;
	default:
	    break;
	}
    }

    private void receiveAllData() throws Exception {
	// The first byte is either a tank count or a control code. −1 is end of stream; 13 means a new
	// map, 14 a new game mode and 15 a flag update. Each code returns before any tank records are
	// read.
	numTanks = input.read();
	if (numTanks == -1) {
	    System.out.println("Server shut down");
	    serverDisconnected = true;
	    running = false;
	    clientReader.running = false;
	    // Tanks are cleared, keys detached and the dialog is shown again, so the same object can
	    // reconnect through connectToHost.
	    for (int i = 0; i < 6; i++) {
		if (tank[i] != null) {
		    tank[i] = null;
		}
	    }	    
	    removeKeyListener(this);
	    client.close();
	    createStartSplash();
	    return;
	}
	if (numTanks == 13) {
	    negotiateMap();
	    System.out.println(" changed map");
	    return;
	}
	if (numTanks == 14) {
	    readGamemode();
	    return;
	}
	if (numTanks == 15) {
	    receiveFlagdata();
	    return;
	}
	// When fewer tanks are reported than last time, every tank is stopped first; the
	// receiveData(true) calls below then restart only the ones still present.
	if (lastNumTanks > numTanks) {
	    for (int i = 0; i < 6; i++) {
		if (tank[i] != null) {
		    if (tank[i].running) {
			tank[i].running = false; 
		    }
		}
	    }
	}
	for (int i = 0; i < numTanks; i++) {
	    receiveData(true);
	}
	// After the tank records come a message count byte and that many length-prefixed messages.
	int nbrmsg = input.read();
	lastNumTanks = numTanks;
	for (int i = 0; i < nbrmsg; i++) {
	    receiveMessage();
	}
	repaint();
    }

    private void receiveData(boolean checkAlive) throws Exception {
	input.readNBytes(msg, 0, msg.length);
	int thisTank = msg[0];
	// values are sent as two bytes, high byte first
	int xpos;
	if (msg[2] < 0) {
	    xpos = (msg[1] << 8) + msg[2] + 256;
	} else {
	    xpos = (msg[1] << 8) + msg[2];
	}
	int ypos;
	if (msg[4] < 0) {
	    ypos = (msg[3] << 8) + msg[4] + 256;
	} else {
	    ypos = (msg[3] << 8) + msg[4];
	}
	int dir;
	if (msg[6] < 0) {
	    dir = (msg[5] << 8) + msg[6] + 256;
	} else {
	    dir = (msg[5] << 8) + msg[6];
	}
	// Direction is sent in thousandths, so 3142 becomes 3.142.
	double direction = (double) dir / 1000;
	if (tank[thisTank] == null) {
	    tank[thisTank] = new Tank(xpos, ypos, direction);
	    tank[thisTank].setColorCode(thisTank);
	    kills[thisTank] = 0;
	    deaths[thisTank] = 0;
	    points[thisTank] = 0;
	} else {
	    tank[thisTank].set(xpos, ypos, direction);
	}
	if (checkAlive) {
	    tank[thisTank].running = true;
	}
	// Flag bits: 1 means alive, 2 means bullet records follow, 4 adds a kill, 8 means a name
	// follows and 16 adds a point. Bullets are read before the name, in that stream order.
	int misc = msg[7];
	if ((misc&1) == 0) {
	    if (tank[thisTank].alive) {
		tank[thisTank].destroy();
		// A death is counted only on the change from alive to dead, so repeated dead records add
		// nothing.
		deaths[thisTank]++;
	    }
	} else {
	    if (!tank[thisTank].alive) {
		tank[thisTank].alive = true;
	    }
	}
	if ((misc&16) > 0) {
	    points[thisTank]++;
	}
	if ((misc&4) > 0) {
	    kills[thisTank]++;
	}
	for (int i = 0; i < 6; i++) {
	    bulletIsActive[i] = false;
	}
	if ((misc&2) > 0) {
	    input.read(bullets);
	    int nbrBullets = bullets[0];
	    for (int i = 0; i < nbrBullets; i++) {
		input.readNBytes(bulletmsg, 0, bulletmsg.length);
		if (bulletmsg[1] < 0) {
		    xpos = (bulletmsg[0] << 8) + bulletmsg[1] + 256;
		} else {
		    xpos = (bulletmsg[0] << 8) + bulletmsg[1];
		}
		if (bulletmsg[3] < 0) {
		    ypos = (bulletmsg[2] << 8) + bulletmsg[3] + 256;
		} else {
		    ypos = (bulletmsg[2] << 8) + bulletmsg[3];
		}
		if (bulletmsg[5] < 0) {
		    dir = (bulletmsg[4] << 8) + bulletmsg[5] + 256;
		} else {
		    dir = (bulletmsg[4] << 8) + bulletmsg[5];
		}
		direction = (double) dir / 1000;
		// The seventh byte selects the bullet slot and is used as an index into both the bullet
		// array and bulletIsActive.
		bulletIsActive[bulletmsg[6]] = true;
		if (tank[thisTank].bullet[bulletmsg[6]] == null) {
		    tank[thisTank].bullet[bulletmsg[6]] =
			new Bullet(this, xpos, ypos, direction,
				   tank[thisTank]);
		} else {
		    tank[thisTank].bullet[bulletmsg[6]]
			.set(xpos, ypos, direction);
		    if (!tank[thisTank].bullet[bulletmsg[6]]
			.running) {
			tank[thisTank].bullet[bulletmsg[6]]
			    .running = true;
		    }
		}
	    }
	}
	// Slots not listed in this record are stopped rather than removed, so their Bullet objects are
	// reused by set on the next listing.
	for (int i = 0; i < 6; i++) {
	    if (!bulletIsActive[i]) {
		if (tank[thisTank].bullet[i] != null) {
		    if (tank[thisTank].bullet[i].running) {
			tank[thisTank].bullet[i].running = false;
		    }
		}
	    }
	}
	if ((misc&8) > 0) {
	    // The name is prefixed by a one-byte length.
	    byte[] namebuf = new byte[input.read()];
	    input.readNBytes(namebuf, 0, namebuf.length);
	    tankname[thisTank] = new String(namebuf);
	    System.out.println("#"+ thisTank + " changed name to " +
			       tankname[thisTank]);
	}
    }

    private void receiveFlagdata() throws Exception {
	input.readNBytes(flagmsg, 0, flagmsg.length);
	int x;
	if (flagmsg[1] < 0) {
	    x = (flagmsg[0] << 8) + flagmsg[1] + 256;
	} else {
	    x = (flagmsg[0] << 8) + flagmsg[1];
	}
	int y;
	if (flagmsg[3] < 0) {
	    y = (flagmsg[2] << 8) + flagmsg[3] + 256;
	} else {
	    y = (flagmsg[2] << 8) + flagmsg[3];
	}
	if (flagmsg[4] >= 0) {
	    // A negative carrier index sets the flag with no carrier. This assumes flag was created by
	    // a CTF readGamemode.
	    flag.set(x, y, tank[flagmsg[4]]);
	} else {
	    flag.set(x, y, null);
	}
    }

    private void receiveMessage() throws Exception {
	byte[] stringbuf = new byte[input.read()];
	input.readNBytes(stringbuf, 0, stringbuf.length);
	String message = new String(stringbuf);
	messageBox.add(message);
	System.out.println(message);
    }
    
    /**
     * Synchronized because wait(100) requires the object's monitor. The wait paces the loop at up
     * to 100 ms per cycle and ticks the message queue once per cycle.
     */
    private synchronized void sendData() throws Exception {
	if (up) {
	    output.write(1);
	}
	if (down) {
	    output.write(2);
	}
	if (left) {
	    output.write(4);
	}
	if (right) {
	    output.write(3);
	}
	if (fire) {
	    // Byte 5 goes out on every cycle while fire is held, but lastTimeFired only resets once
	    // 2000 ms have passed, so the local reload bar restarts only on shots that can land.
	    if ((System.currentTimeMillis() - lastTimeFired) >= 2000) {
		lastTimeFired = System.currentTimeMillis();
	    }
	    output.write(5);
	}
	if (restart) {
	    output.write(11);
	}
	output.flush();
	wait(100);
	messageBox.tick();
    }

    private void sendName(String name) throws Exception {
	// Sent during the handshake before the server sends the three index and count bytes.
	output.write(13);
	writeText(output, name);
    }

    static class tankgameClientReader extends Thread {
	tankgameClient client;
	boolean running;
	
	public tankgameClientReader(tankgameClient tgClient) {
	    // Backdating the last shot by 2000 ms makes the bar read "Loaded" as soon as play starts.
	    tgClient.lastTimeFired = (System.currentTimeMillis() - 2000);
	    this.client = tgClient;
	    running = true;
	}

	public void run() {
	    while (running) {
		try {
		    // Every other exception is only printed, and the loop goes on reading.
		    client.receiveAllData();
		} catch (Exception exp) {
		    exp.printStackTrace();
		    // a broken connection reads as the end of the stream, which shows the splash again
		    if (exp instanceof java.io.IOException) client.input = InputStream.nullInputStream();
		}
	    }
	}
    }
}
