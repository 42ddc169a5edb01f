package dortador;

import java.io.BufferedOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.StringTokenizer;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

class tankgameServer extends tankgame {
	ServerSocket serverSocket = null;
	static int maxClients = 6;
	tankgameServerPoster serverposter;
	tankgameServerThread[] th;
	byte[] msg, bulletmsg;
	
	boolean mapChanged = false, gamemodeChanged = false;
	String adminpw = System.getProperty("adminpw", "admin");
	
	boolean[] nameChanged;
	boolean[] isAdmin;
	boolean[] pointed;
	
	int[] time;
	
	public tankgameServer(String mpname) { //main constructor of the server
		nameChanged = new boolean[6];
		isAdmin = new boolean[6];
		time = new int[6];
		pointed = new boolean[6];
			
		msg = new byte[8]; //used often at playtime
		bulletmsg = new byte[2+4+1]; //(pos, angle) and id
		if(mpname != null)
			mapname = mpname;
		else //uses quickmap if no other map is specified
			mapname = "quick";
		map.makeMap(mapname);
		
		messageBox = new TimedMessageQueue(5,3);
		
		//initializing arrays
		th = new tankgameServerThread[maxClients];
		deaths = new int[maxClients];
		kills = new int[maxClients];
		points = new int[maxClients];
		
		gamemode = GAMEMODE.DEATHMATCH;
		
		boolean listening = true;
		try {
			serverSocket = new ServerSocket(1111);
		} catch (Exception e) {
			System.err.println("Could not listen on port: 1111.");
			System.exit(1);
		}
		for(int i = 0; i < 6; i++)
			nameChanged[i] = false;
				
		setTitle("tankGameServer " + VERSION + " - ObserverMode");
		System.out.println("started server. maxPlayers = " + maxClients);
			
		
		//listen for closing the window (main-thread)
		addWindowListener(
			new OwnServerAdapter(this)
		);
		//start poster (posts updates) 
		serverposter = new tankgameServerPoster();
		serverposter.start();
		while(listening) { //listens for new clients and spawns serverhreads
			do {
				int free = freeThread();
				if(free != -1) {
					//recieve clients and spawn serverthreads
					try {
						th[free] =new tankgameServerThread(this,serverSocket.accept(),free);
						th[free].start();
					} catch(Exception x) {x.printStackTrace();}
				}
			} while(numTanks < maxClients);
			try { //full: look again for a free slot after a while
				Thread.sleep(50);
			} catch (Exception e) {e.printStackTrace();}
		}
	}
	private int freeThread() {
		//find a free thread or something
		//returns -1 if all threads are used
		int result = 0;
		
		while(result<maxClients) {
			if(th[result] == null || th[result].running == false)
				return result;
			result++;
		}
		return -1; //all threads used
	}
	
	public static void main(String[] args) { //just sets some variables
		numTanks = 0;
		if(args.length > 0)
			maxClients = Integer.parseInt(args[0]);
		if(maxClients > 6)
			maxClients = 6;
		if(maxClients < 2)
			maxClients = 2;
			
		String mpname = null;
		if(args.length > 1)
			mpname = args[1];
			
		System.out.println(" trying to start server.......");
		new tankgameServer(mpname); //call the constructor
	}
	class tankgameServerPoster extends Thread {
	//sends updates to clients
		boolean running;
		public tankgameServerPoster() {
			running = true;
		}
		String[] allmsg;
		OutputStream out;
		
		public void run() {
			int flagOwner = -1;
			byte[] flagmsg = new byte[5];
			while(running) { //main loop of the poster
				
				//check hill-status (KOTH)
				if(gamemode == GAMEMODE.KOTH) {
					for(int i = 0;i < maxClients; i++) {
						//check if tank is alive, running and inside the hill
						if(th[i] != null && th[i].running && tank[i].alive) {
							if(hill.inside(tank[i])) {
								time[i]++;//increment time-counter
							} else
								time[i] = 0;
							//add point if time = 50 (every 2.5 seconds)
							if(time[i] == 50) {
								points[i]++; //add point
								pointed[i] = true;
								time[i] = 0;
							}
						}
					}
				//check flag-status (CTF)
				} else if(gamemode == GAMEMODE.CTF) {
					for(int i = 0; i < maxClients; i++) {
						if(th[i] != null && th[i].running && tank[i].alive) {
							if(flag.checkOwner(tank[i])) { //tank has took the flag
								time[i]++;//increment time-counter
								flagOwner = i;
								
							} else //tank has lost the flag
								time[i] = 0;
							//add point if time = 50 (every 2.5 seconds)
							if(time[i] == 50) {
								points[i]++; //add point
								pointed[i] = true;
								time[i] = 0;
							}
						}
					}
					//flag has changed (took, returned or lost) => update clients
					if(sendFlag) {
						try {
							for(int i = 0; i < maxClients; i++) {
								if(th[i] != null && th[i].running && tank[i].alive) {
									th[i].output.write(15); //flag-will-come-byte
									th[i].output.flush();
									//send flag info
									flagmsg[0] = (byte)(flag.x>>8); flagmsg[1] = (byte)flag.x;
									flagmsg[2] = (byte)(flag.y>>8); flagmsg[3] = (byte)flag.y;
									if(flag.owner == null)
										flagmsg[4] = -1; //-1 means no owner
									else
										flagmsg[4] = (byte)flagOwner;
									th[i].output.write(flagmsg);
									th[i].output.flush();
								}
							}
						} catch (Exception e) {e.printStackTrace();}
						sendFlag = false;
					}
				}
				//gamemode has changed
				if(gamemodeChanged) {
					try {
						for(int i = 0; i < maxClients; i++) {
							if(th[i] != null && th[i].running) {
								th[i].output.write(14);//mode-will-come-byte
								th[i].output.flush();
								//send gamemode
								th[i].sendGamemode();
							}
						}
					} catch (Exception e) {e.printStackTrace();}
					gamemodeChanged = false;
				}
				//map has changed
				if(mapChanged) {
					try {
						for(int i = 0; i < maxClients; i++) {
							//send map to clients
							if(th[i] != null && th[i].running) {
								th[i].output.write(13); //map-will-come byte
								th[i].output.flush();
								//send map name
								System.out.println(" sending map '" + map.name + "'");
								writeText(th[i].output, map.name);
								th[i].output.flush();
								tank[i].reborn();
								//nothing else goes to this client before the map it may ask for (128)
								th[i].mapAnswered.tryAcquire(1, TimeUnit.SECONDS);
							}
						}
					} catch (Exception e) {e.printStackTrace();}
					mapChanged = false;
				}
				
				
				//send playerBullets and infos
				synchronized(messageBox) { //no message comes in between getAll and clear
					allmsg = messageBox.getAll();
					messageBox.clear();
				}
				int nbrmsg = allmsg.length;
				
				for(int i = 0; i < maxClients; i++) { //send tankinfo & messages to all clients
					if(th[i] != null) //check if the thread is not empty
						if(th[i].running) { //check if thread is running
							try {
								int sendTanks = 0;
								th[i].output.write(numTanks);
								for(int t = 0; t < 6; t++) {
									if(tank[t] != null && tank[t].running) {
										if(sendTanks < numTanks) {
											sendTankinfo(t,th[i].output);
										}
										sendTanks++;
									}
								}
								th[i].output.write(nbrmsg);
								for(int n = 0; n < nbrmsg;n++) {
									writeText(th[i].output, allmsg[n]);
								}
								th[i].output.flush();
							} catch (Exception e) {e.printStackTrace();}
						}
				}
				for(int i = 0; i < 6; i++) {
					if(tank[i] != null && tank[i].running)
						if(tank[i].kill) {
							tank[i].kill = false;
						}
					if(nameChanged[i])
						nameChanged[i] = false;
					if(pointed[i])
						pointed[i] = false;
				}
				
				//waiting
				try {
					sleep(50);
				} catch (Exception e) {e.printStackTrace();}
			}
			//close all streams
			try{
				for(int i = 0; i < maxClients; i++) {
					if(th[i] != null) {
						th[i].running = false;
						th[i].input.close();
						System.out.println("sending close command to #" + i);
						th[i].output.write(255);
						th[i].output.close();
					}
				}
			}
			catch (Exception e) {e.printStackTrace();}
			System.exit(0);
		}
	}
	static class tankgameServerThread extends Thread {
		private final tankgameServer server;

		Socket mySocket;
		InputStream input;
		BufferedOutputStream output;
		int myTank;
		boolean running;
		int change;
		Semaphore mapAnswered = new Semaphore(0); //released once the client's answer to a map change is handled
		
		public tankgameServerThread(tankgameServer server, Socket socket,int tankNbr) {
			this.server = server;

			mySocket = socket;
			try {
				myTank = tankNbr;
				if(myTank == -1) {
					running = false;
					return;
				}

				mySocket.setTcpNoDelay(true);
				output = new BufferedOutputStream (socket.getOutputStream());
				input = socket.getInputStream();
				sendGamemode();
				negotiateMap();
				//spawn playertank
				server.tank[myTank] = server.new Tank();
				server.tank[myTank].setColorCode(myTank);
				numTanks++; //counted once its tank exists: the poster sends numTanks tanks

				output.write(myTank);
				output.write(numTanks);
				output.write(maxClients);
				System.out.println(" player" + myTank + " entered the game");
				System.out.println("currently " + numTanks + " people playing");
				
				//set leet-information etc...
				server.deaths[myTank] = 0;
				server.kills[myTank] = 0;
				server.points[myTank] = 0;
				server.isAdmin[myTank] = false;
				server.pointed[myTank] = false;
				server.time[myTank] = 0;
				
				running = true;
				//send info about all tanks to the new client
				for(int i = 0; i < 6; i++) {
					if(server.tank[i] != null && server.tank[i].running) {
						if(i != myTank)
							server.nameChanged[i] = true;
						server.sendTankinfo(i,output);
					}
				}
				output.flush();
				server.repaint(); //repaint the Observer
			} catch (Exception x) { //the player is dropped, not the server; one with a tank leaves through run()
				x.printStackTrace();
				running = server.tank[myTank] != null;
				try {mySocket.close();} catch (Exception e) {e.printStackTrace();}
			}
		}
		
		private void changeMap(String mapname) {
			if(!server.map.makeMap(mapname)) {
				System.out.println("map not found");
			} else {
				server.mapChanged = true;
			}
		}
		
		private void changeMode(String mode) {
			if(mode.equalsIgnoreCase("ctf")) {
				server.flag = server.new Flag();
				server.gamemode = GAMEMODE.CTF;
				server.hill = null;
			} else if(mode.equalsIgnoreCase("dm")) {
				server.gamemode = GAMEMODE.DEATHMATCH;
				server.hill = null;
				server.flag = null;
			} else if(mode.equalsIgnoreCase("koth")) {
				server.hill = server.new Hill();
				server.gamemode = GAMEMODE.KOTH;
				server.flag = null;
			} else {
				System.out.println(" mode " + mode + " unkown");
				return;
			}
			server.gamemodeChanged = true;
		}
		
		private void negotiateMap() throws Exception {
			System.out.println(" sending map '" + server.map.name + "'");
			writeText(output, server.map.name);
			output.flush();
			int haveit = input.read();
			if(haveit == 0)
				return;
			System.out.println(" sending map to client");
			for(int y = 0; y < server.map.height; y++)
				for(int x = 0; x < server.map.width;x++) {
					output.write((byte)server.map.map[x][y]);
				}
			output.flush();
		}
		
		private void parseConsoleMessage(String message,int clientNbr) {
			StringTokenizer tokenizer = new StringTokenizer(message);
			String command = tokenizer.nextToken();
			if(command.equalsIgnoreCase("admin")) {
				String pass = tokenizer.nextToken();
				if(pass.equals(server.adminpw)) {
					server.isAdmin[clientNbr] = true;
				}
			} else if(command.equalsIgnoreCase("map")) {
				if(server.isAdmin[clientNbr])
					changeMap(tokenizer.nextToken());
			} else if(command.equalsIgnoreCase("mode")) {
				if(server.isAdmin[clientNbr])
					changeMode(tokenizer.nextToken());
			}
		}
		
		private void receiveChatMessage(String message,int clientNbr) {
			server.messageBox.add("[" + server.tankname[clientNbr] + "]: " + message);
		}
		
		public void run() {
			while(running) {
				try {//recieve keyevent or data
					change = input.read();
				} catch(Exception i) {i.printStackTrace(); change = -1;}
				switch(change) { //change tankdirection according to the event
					case (1): server.tank[myTank].move(2.5); break;
					case (2): server.tank[myTank].move(-1); break;
					case (3): server.tank[myTank].turn(0.2); break;
					case (4): server.tank[myTank].turn(-0.2); break;
					case (5): server.tank[myTank].fire(); break;
					
					case (11): if(server.tank[myTank].alive == false) server.tank[myTank].reborn(); break;
					case (13): try {//receive player name
							int length = input.read();
							byte[] namebuf = new byte[length];
							input.readNBytes(namebuf, 0, length);
							server.tankname[myTank] = new String(namebuf);
							server.nameChanged[myTank] = true;
							System.out.println(" #" + myTank + " switched name to " + server.tankname[myTank]);
						} catch (Exception e) {e.printStackTrace();}
						break;
					case(15): try { //receive console message
						int length = input.read();
						byte[] msgbuf = new byte[length];
						input.readNBytes(msgbuf, 0, length);
						String msg = new String(msgbuf);
						
						parseConsoleMessage(msg,myTank);
					} catch (Exception e) {e.printStackTrace();}
						break;
					case(16): try {//receive a chat message
						int length = input.read();
						byte[] msgbuf = new byte[length];
						input.readNBytes(msgbuf, 0, length);
						String msg = new String(msgbuf);
						
						receiveChatMessage(msg,myTank);
					} catch (Exception e) {e.printStackTrace();}
						break;
					case (0): //the client has the map
						mapAnswered.release(); break;
					case (128): //send map to client
						System.out.println(" sending map to client");
						try {
							for(int y = 0; y < server.map.height; y++)
								for(int x = 0; x < server.map.width;x++) {
									output.write((byte)server.map.map[x][y]);
								}
							output.flush();
						} catch (Exception e) {e.printStackTrace();}
						mapAnswered.release(); break;
					case(-1): //the connection is lost
					case(255): //disconnect-byte was received
						System.out.println(server.tankname[myTank] + " has left the game");
						running = false;
						try{mySocket.close();}
						catch (Exception e) {e.printStackTrace();}
						numTanks--;
						server.tank[myTank].destroy();
						server.tank[myTank].running = false;
						server.tank[myTank] = null; //delete the tank from the field
						System.out.println("currently " + numTanks + " people playing");
				}
				
				server.repaint(); //repaint the Observer
			}
		}
		
		private void sendGamemode() throws Exception { //send the current game-mode to the client
			output.write(server.gamemode);
			output.flush();
				if(server.gamemode == GAMEMODE.KOTH) {
					byte[] modeMsg = new byte[2+2];
					modeMsg[0] = (byte)(server.hill.x>>8);
					modeMsg[1] = (byte)server.hill.x;
					modeMsg[2] = (byte)(server.hill.y>>8);
					modeMsg[3] = (byte)server.hill.y;
					output.write(modeMsg);
					output.flush();
				} else if(server.gamemode == GAMEMODE.CTF) { //send flag location
					byte[] modeMsg = new byte[2+2+1];
					modeMsg[0] = (byte)(server.flag.x>>8);
					modeMsg[1] = (byte)server.flag.x;
					modeMsg[2] = (byte)(server.flag.y>>8);
					modeMsg[3] = (byte)server.flag.y;
					modeMsg[4] = -1;
					output.write(modeMsg);
					output.flush();
				}
		}
	}
	private synchronized void sendTankinfo(int tankNum, OutputStream output) throws Exception { //send information about a tank/player
		boolean bullet = false;
		int nbrBullets;
		int misc = 0;
		int x = (int)tank[tankNum].x;
		int y = (int)tank[tankNum].y;
		
		msg[1] = (byte)(x>>8); //2 Bytes for coordinates
		msg[3] = (byte)(y>>8);
		int dir = (int)(tank[tankNum].direction*1000);
		msg[5] = (byte)(dir>>8); //2 Bytes for direction
		
		msg[0] = (byte)tankNum; //playerNumber
		msg[2] = (byte)x;
		msg[4] = (byte)y;
		msg[6] = (byte)dir;
		
		if(tank[tankNum].alive == true) misc |= 1; //alive?
		if((nbrBullets = tank[tankNum].getNbrBullets()) > 0) {
			misc |= 2; //has bullets?
			bullet = true;
		}
		if(tank[tankNum].kill) misc |= 4; //kill request?
		if(nameChanged[tankNum]) misc |= 8; //name-change request?
		if(pointed[tankNum]) misc |= 16; //pointed?
		msg[7] = (byte)misc;
		
		output.write(msg);
		if(bullet) { //has bullets
			output.write(nbrBullets); //send number of bullets
			for(int i = 0; i < 6; i++) //send bullets
				if(tank[tankNum].bullet[i] != null && tank[tankNum].bullet[i].running) {
					x = (int)tank[tankNum].bullet[i].x; //get coordinates
					bulletmsg[0] = (byte)(x>>8);
					y = (int)tank[tankNum].bullet[i].y;
					bulletmsg[2] = (byte)(y>>8);
					dir = (int)(tank[tankNum].bullet[i].sv.angle*1000); //get direction
					bulletmsg[4] = (byte)(dir>>8);
					
					bulletmsg[1] = (byte)x; //pack
					bulletmsg[3] = (byte)y;
					bulletmsg[5] = (byte)dir;
					
					bulletmsg[6] = (byte)i; //bullet-number
					output.write(bulletmsg);
				}
		}
		if(nameChanged[tankNum]) { //send changed name to clients
			writeText(output, tankname[tankNum]);
		}
	}
}
