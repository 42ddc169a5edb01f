/*
 * When the window is closing, sets the running flag of the server's serverposter to false; nothing
 * else is shut down here.
 */
package dortador;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

class OwnServerAdapter extends WindowAdapter {
				tankgameServer server;
				
				public OwnServerAdapter(tankgameServer server) {
								this.server = server;
				}
				
				public void windowClosing(WindowEvent e) {				
								server.serverposter.running = false;
				}
};
