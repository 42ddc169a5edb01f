/*
 * Shuts the client down when its window closes: it clears the reader's and the client's running
 * flags, sends the byte 255 and closes client if an output stream exists, then exits the JVM.
 */
package dortador;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

class OwnWindowAdapter extends WindowAdapter {
    tankgameClient myClient;
    
    public OwnWindowAdapter(tankgameClient client) {
        this.myClient = client;
    }
    
    public void windowClosing(WindowEvent e) {
        try {
            if(myClient.clientReader != null)
                myClient.clientReader.running = false;
            myClient.mainRunning = false;
            myClient.running = false;
            if(myClient.output != null) {
                myClient.output.write(255);
                myClient.client.close();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        // Reached even when the write or close throws, because the catch only prints, so closing
        // the window always ends the process.
        System.exit(0);
    }
}
