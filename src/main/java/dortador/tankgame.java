/*
 * Runs an 800x600 AWT frame that draws a 20x15 tile map, the tanks with their bullets, and a hill
 * or flag depending on gamemode, double-buffered through update. Tank, Map, Hill and Flag are
 * inner classes sharing the frame's map, gamemode, flag and score arrays. Each Bullet is its own
 * thread that moves every 100 ms, tests bounds, tanks and walls, and on a kill updates deaths, the
 * shooter's kill flag and messageBox. An UpdateTimer thread repaints every 10 ms. points, kills
 * and deaths are never assigned in this class, so they must be set before showStats is on or a
 * bullet hits a tank.
 */
package dortador;

import java.awt.Color;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.geom.AffineTransform;
import java.awt.geom.Ellipse2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;

class tankgame extends java.awt.Frame
{
	static String VERSION = "v1.1b";
	/**
	 * Set last in the constructor; the UpdateTimer started just before may already trigger paint,
	 * which draws nothing until this is true.
	 */
	boolean start;
	Map map;
	Image offscreenIm;
	Graphics og;

	Image imTank, imWater, imGras, imTankBurning, imPavement, imFlag, imWall, imWater2, imWater3, imGras2, imGras3;
	/**
	 * One 36x36 transparent overlay per tank slot, filled by createColorCodes and attached to a
	 * tank through setColorCode.
	 */
	Image[] imColor = new Image[6];
	/**
	 * Six player slots; null slots and tanks whose running is false are skipped by paint and by
	 * Bullet.move.
	 */
	Tank[] tank;
	String[] tankname;
	static int numTanks;
	String mapname;
	TimedMessageQueue messageBox;
	int actTank;
	/**
	 * Only KOTH and CTF change behaviour here, and they need hill or flag assigned, because both
	 * fields start null.
	 */
	static class GAMEMODE {
		static final int DEATHMATCH = 0;
		static final int CTF = 1;
		static final int KOTH = 2;
		static final int TEAMMODE = 3;
	};

	int gamemode;
	Hill hill = null;
	Flag flag = null;
	int[] points, kills, deaths;
      	/**
      	 * Set to true whenever the flag is picked up in move or dropped in destroy; nothing in
      	 * this class clears it.
      	 */
      	boolean showStats , sendFlag = false;

	public tankgame()
	{
		map = new Map();
		tank = new Tank[6];
		tankname = new String[6];
		java.util.Arrays.fill(tankname, ""); //a player's name may come after its tank is sent
		numTanks = 0;
		createColorCodes();
		imTank = Toolkit.getDefaultToolkit().getImage("pictures/quikndirty.gif");
		imTankBurning = Toolkit.getDefaultToolkit().getImage("pictures/quikndirtyburning.gif");
		imFlag = Toolkit.getDefaultToolkit().getImage("pictures/flag.gif");
		imGras = Toolkit.getDefaultToolkit().getImage("pictures/gras.jpg");
		imGras2 = Toolkit.getDefaultToolkit().getImage("pictures/gras2.jpg");
		imGras3 = Toolkit.getDefaultToolkit().getImage("pictures/gras3.jpg");
		imWater = Toolkit.getDefaultToolkit().getImage("pictures/water.jpg");
		imWater2 = Toolkit.getDefaultToolkit().getImage("pictures/water2.jpg");
		imWater3 = Toolkit.getDefaultToolkit().getImage("pictures/water3.jpg");
		imPavement = Toolkit.getDefaultToolkit().getImage("pictures/pavement.jpg");
		imWall = Toolkit.getDefaultToolkit().getImage("pictures/wall.jpg");

		// waitForAll blocks the constructor until the ten tracked tank and tile images have
		// loaded; an interruption is only printed.
		MediaTracker mt = new MediaTracker(this);
		mt.addImage(imTank, 0);
		mt.addImage(imTankBurning, 1);
		mt.addImage(imGras, 2);
		mt.addImage(imWater, 3);
		mt.addImage(imPavement, 4);
		mt.addImage(imWall, 5);
		mt.addImage(imWater2, 6);
		mt.addImage(imWater3,7);
		mt.addImage(imGras2, 8);
		mt.addImage(imGras3,9);

		try {
			mt.waitForAll();
		}
		catch (Exception e) {e.printStackTrace();}
		setTitle("Tank 'O' War   "+VERSION);
		setSize(800,600);
		setVisible(true);
		setResizable(false);
		new UpdateTimer(this).start();
		start = true;
	}

	/** Sends TEXT as one length byte and its bytes, cut to the 255 bytes that the length byte can count. */
	static void writeText(OutputStream output, String text) throws Exception {
		// getBytes uses the platform default charset, so the limit counts bytes, not characters.
		byte[] bytes = text.getBytes();
		// e.g. a 300-byte name sends the length 255 and then its first 255 bytes; the rest is
		// dropped.
		int length = Math.min(bytes.length, 255);
		output.write(length);
		output.write(bytes, 0, length);
	}

	/**
	 * Slot i gets the same mark in its colour: 0 red, 1 black, 2 orange, 3 white, 4 yellow, 5
	 * cyan, the same order paint uses for the dots in the stats table.
	 */
	private void createColorCodes() {
		for(int i=0;i<6;i++) {
			imColor[i] = new BufferedImage(36,36,BufferedImage.TYPE_INT_ARGB);
			Graphics g = imColor[i].getGraphics();
			switch(i) {
				case 0:
					g.setColor(Color.RED);
				break;
				case 1:
					g.setColor(Color.BLACK);
				break;
				case 2:
					g.setColor(Color.ORANGE);
				break;
				case 3:
					g.setColor(Color.WHITE);
				break;
				case 4:
					g.setColor(Color.YELLOW);
				break;
				case 5:
					g.setColor(Color.CYAN);
				break;
			}
			drawColorShape(g);
		}
	}

	/**
	 * Three small chevrons near x 24 to 27 and a double caret near (17,30), placed in the 36x36
	 * frame that Tank.draw rotates about its centre (18,18), so the mark turns with the tank.
	 */
	private void drawColorShape(Graphics g) {
		g.drawLine(24,17,25,16);
		g.drawLine(25,16,27,18);
		g.drawLine(24,21,25,20);
		g.drawLine(25,20,27,22);
		g.drawLine(24,25,25,24);
		g.drawLine(25,24,27,26);

		g.drawLine(17,29,14,32);
		g.drawLine(17,29,20,32);
		g.drawLine(17,30,15,32);
		g.drawLine(17,30,19,32);
	}
	/**
	 * Layers are drawn map first, then running tanks with their bullets, then hill or flag, then
	 * the stats table, so each later layer covers the earlier ones.
	 */
	public void paint(Graphics g)
	{
		if (start)
		{
			map.draw(g);
			Graphics2D g2 = (Graphics2D)g;

			for (int i = 0; i < 6; i++)
			{
				if (tank[i] != null && tank[i].running) tank[i].draw(g2);
			}
			if (gamemode == tankgame.GAMEMODE.KOTH) hill.draw(g2);
			else if (gamemode == tankgame.GAMEMODE.CTF) flag.draw(g2);

			g2.setColor(Color.ORANGE);
			if (showStats) {
        // The header sits at y 100 and the rule at 120; each running tank adds 20, so six tanks
        // end at y 240, above the credit line at 300.
        int y = 100;
				g2.drawString("Name",100,y);
				g2.drawString("Kills Deaths Points",260,y);
        y += 20;
        g2.drawString("-----------------------------------------------------------------",100,y);
				for (int i=0;i<6;i++) {
					if (tank[i] != null && tank[i].running) {
          	y += 20;
						switch(i) {
							case 0:
								g2.setColor(Color.RED);
							break;
							case 1:
								g2.setColor(Color.BLACK);
							break;
							case 2:
								g2.setColor(Color.ORANGE);
							break;
							case 3:
								g2.setColor(Color.WHITE);
							break;
							case 4:
								g2.setColor(Color.YELLOW);
							break;
							case 5:
								g2.setColor(Color.CYAN);
							break;
						}
						// The dot left of each name uses the slot colour set just above, so
						// players can match rows to the marks on their tanks.
						g2.fillOval(85,y-10,10,10);
						g2.setColor(Color.orange);
						g2.drawString(tankname[i],100,y);
						g2.drawString("  "+kills[i]+"          "+deaths[i]+"          "+points[i],260,y);
					}
				}
				g2.drawString("(c)'05 by www.gameauthor.example",120,300);
			}
		}
	}

	/**
	 * Replaces AWT's clear-then-paint: the frame is painted into one offscreen image created on
	 * the first call and then copied in one step, which avoids flicker; the image keeps its first
	 * size.
	 */
	public void update(Graphics g)
	{
		if (offscreenIm == null) offscreenIm = createImage(getSize().width, getSize().height);
		og = offscreenIm.getGraphics();
		paint(og);
		og.dispose();
		g.drawImage(offscreenIm,0,0, null);
	}

	/**
	 * Tile codes are indexed map[x][y] for 20 columns by 15 rows of 40 px tiles, exactly filling
	 * 800x600; codes above PAVEMENT block tanks, but only WALL stops bullets.
	 */
	class Map
	{
		static final int GRAS = 0;
		static final int PAVEMENT = 1;
		static final int WATER = 2;
		static final int WALL = 3;
		static final int SQUARESIZE = 40;

		int width = 20, height = 15;
		String name;
		int[][] map;
		public Map()
		{
			map = new int[width][height];
		}

		public void draw(Graphics g)
		{
			for (int x = 0; x < width; x++)
			{
				for (int y = 0; y < height; y++)
				{
					int art;
					// A code outside 0 to 3 matches no case, and the tile is left undrawn.
					switch (map[x][y])
					{
						case GRAS:
							// The grass image depends only on position, so the pattern stays fixed
							// across repaints; e.g. x 0, y 0 gives 1*2*4 = 8, and 8 % 3 = 2
							// selects imGras3.
							art = ((x+1)*(y+2)*4) % 3;
							if (art == 0) {
								g.drawImage(imGras,x*SQUARESIZE,y*SQUARESIZE, null);
							} else if (art == 1) {
								g.drawImage(imGras2,x*SQUARESIZE,y*SQUARESIZE, null);
							} else {
								g.drawImage(imGras3,x*SQUARESIZE,y*SQUARESIZE, null);
							}
						break;

						case PAVEMENT: g.drawImage(imPavement,x*SQUARESIZE,y*SQUARESIZE, null); break;

						case WATER:
							// e.g. x 1, y 2 gives 2*3 = 6, and 6 % 3 = 0 selects imWater.
							art = (x+1)*(y+1) % 3;
							if (art == 0) {
								g.drawImage(imWater,x*SQUARESIZE,y*SQUARESIZE, null);
							} else if (art == 1) {
								g.drawImage(imWater2,x*SQUARESIZE,y*SQUARESIZE, null);
							} else {
								g.drawImage(imWater3,x*SQUARESIZE,y*SQUARESIZE, null);
							}
						break;
						case WALL: g.drawImage(imWall,x*SQUARESIZE,y*SQUARESIZE, null); break;
					}
				}
			}
		}

		/**
		 * Reads maps/<name>.map as height rows of width bytes, 300 bytes in all, each an ASCII
		 * digit minus '0'; a line separator byte would be read as a tile and shift every tile
		 * after it.
		 */
		public boolean makeMap(String name)
		{
			String oldname = this.name;
			this.name = name;
			name = "maps/"+name+".map";

			try
			{
				File fcheck = new File(name);
				if (!fcheck.exists()) {
				 // A missing file keeps the previous name and grid; a read error returns false
				 // after the name and some tiles have already changed.
				 this.name = oldname;
				 return false;
				}
				System.out.println("loading map "+this.name);
				FileInputStream fs = new FileInputStream(name);
				for (int y = 0; y < height; y++)
				{
					for (int x = 0; x < width; x++)
					{
						int field = fs.read();
						field -= '0';
						map[x][y] = field;
					}
				}
				fs.close();
			}
			catch (Exception e)
			{e.printStackTrace(); return false;}
			return true;
		}
		private void makeTestmap()
		{
			for (int x = 0; x < width; x++)
			{
				for (int y = 0; y < height; y++)
				{
					map[x][y] = (int)(Math.random()*4);
				}
			}
		}
		/**
		 * Writes the inverse of makeMap, 300 digit bytes row by row with no separators, so the
		 * file loads back unchanged; errors are only printed.
		 */
		public void saveMap()
		{
			String name = "maps/"+this.name+".map";
			try
			{
				FileOutputStream fs = new FileOutputStream(name);
				for (int y = 0; y < height; y++)
				{
					for (int x = 0; x < width; x++)
					{
						int art = map[x][y];
						art += '0';
						fs.write(art);
					}
				}
				fs.close();
				System.out.println(" saved map "+this.name);
			}
			catch (Exception e) {e.printStackTrace();}
		}
	}

	/**
	 * A circle 120 px across with its top-left at (x,y); a tank counts as inside when its centre
	 * (x+18, y+18) lies in it.
	 */
	class Hill {
		int x, y;
		Ellipse2D.Float circle;
		public Hill(int _x, int _y) {
			this.x = _x;
			this.y = _y;
			circle = new Ellipse2D.Float(x, y, 120,120);
		}

		public Hill() {
			// Tile column 5 to 14 and row 3 to 12, so the three-tile circle ends at most at pixel
			// 680 across and 600 down, inside the frame; tile types are not checked.
			this.x = (int)(10*Math.random() + 5) * Map.SQUARESIZE;
			this.y = (int)(10*Math.random() + 3) * Map.SQUARESIZE;
			circle = new Ellipse2D.Float(x, y, 120,120);
		}

	public void draw(Graphics g) {
		g.setColor(Color.RED);
		g.drawOval(this.x,this.y,120,120);
		g.drawOval(this.x+2,this.y+2,116,116);
	}

	public boolean inside(Tank tank) {
	  return this.circle.contains(tank.x+18, tank.y+18);
	}

	}

	/**
	 * With owner null the flag lies at (x,y) and can be picked up; while owned it is drawn on the
	 * owner's tank, offset 9 px.
	 */
	class Flag {
	  int x,y;
	  Tank owner;
	  Rectangle rect;
	  public Flag(int _x, int _y, Tank _owner) {
		  this.x = _x;
		  this.y = _y;
		  rect = new Rectangle(x,y,18,21);

		  this.owner = _owner;
	  }

	  public Flag() {
		// Reads map.map, so the map must be loaded before a Flag is created this way.
		findPos();
	    rect = new Rectangle(x,y,18,21);

		this.owner = null;
	  }

	  public boolean checkOwner(Tank tank) {
		return (this.owner == tank);
	  }

	  public void draw(Graphics g) {
		if(this.owner == null) g.drawImage(imFlag,x,y,null);
		else g.drawImage(imFlag,(int)owner.x+9,(int)owner.y+9,null);
	  }

	/**
	 * Draws tile column 2 to 17 and row 2 to 12 until it finds grass or pavement, then turns the
	 * tile into pixels.
	 */
	private void findPos() {
		int i;
		do {
			this.x = (int)(16*Math.random()) + 2;
			this.y = (int)(11*Math.random()) + 2;
			i = map.map[x][y];
		} while (i > Map.PAVEMENT);

		// 8px into the tested tile, e.g. column 5 becomes pixel 208; the 18x21 flag stays inside it.
		this.x = this.x * Map.SQUARESIZE + 8;
		this.y = this.y * Map.SQUARESIZE + 8;
	}
	public boolean inside(int _x, int _y) {
		// An owned flag can't be picked up again until set clears its owner.
		if(this.owner != null) return false;
		return this.rect.contains(_x,_y);
	}

	/**
	 * destroy calls this with owner null to drop the flag at the dead tank's top-left; rect moves
	 * too, so inside tests the new spot.
	 */
	public void set(int _x, int _y, Tank tank) {
		this.x = _x;
		this.y = _y;
		this.owner = tank;
		this.rect.setBounds(this.x,this.y,18,21);
	}

	}

	/**
	 * x and y are the pixel top-left of the 36x36 sprite; direction is in radians, 0 points to +x,
	 * and with y growing downward a positive turn is clockwise on screen.
	 */
	class Tank
	{
		double x, y, direction;
		/**
		 * running marks the slot as in use; alive false shows the burning image and makes move,
		 * turn and fire do nothing; kill is set by a bullet of this tank that kills.
		 */
		boolean running, alive, kill;
		Bullet[] bullet;
		long lastFiretime;
		Image imColorCode;
		
		/**
		 * lastFiretime stays 0 here, so a tank built this way may fire at once.
		 */
		public Tank(int xpos, int ypos, double dir)
		{
			running = true;
			set(xpos,ypos,dir);
			bullet = new Bullet[6];
			alive = true;
		}

		public Tank()
		{
			running = true;
			bullet = new Bullet[6];
			reborn();
		}
		/**
		 * In CTF a dying owner drops the flag where it stood and raises sendFlag.
		 */
		public void destroy() {
			alive = false;
			if (gamemode == tankgame.GAMEMODE.CTF && flag.owner == this) {
			  flag.set((int)x, (int)y,null);
			  sendFlag = true;
			}
		}
		public void draw(Graphics2D g2)
		{
			AffineTransform at = new AffineTransform();
			// Rotates about the sprite centre; because the rotation is set before translate, the
			// image is first moved to (x,y) and then turned, and the extra π/2 lines it up with
			// direction.
			at.setToRotation(direction + Math.PI/2, 18+x, 18+y);
			at.translate(x,y);
			if (alive) g2.drawImage(imTank, at, null);
			else g2.drawImage(imTankBurning, at, null);
			g2.drawImage(imColorCode, at, null);
			for(int i = 0; i < 6; i++) {
				if (bullet[i] != null) bullet[i].draw(g2);
			}
		}
		/**
		 * Draws random tiles until one is grass or pavement, so the map must hold at least one
		 * such tile or this never returns.
		 */
		private void findPos() {
			int i;
			do {
				this.x = (int)(map.width*Math.random());
				this.y = (int)(map.height*Math.random());
				i = map.map[(int)this.x][(int)this.y];
			} while (i > Map.PAVEMENT);

			this.x *= Map.SQUARESIZE;
			this.y *= Map.SQUARESIZE;

		}
		/**
		 * A shot needs the tank alive, 2000 ms since the last shot and a free slot; it starts 18
		 * px from the centre along direction, e.g. a tank at (100,100) facing 0 fires from
		 * (136,118).
		 */
		public void fire()
		{
			if (!alive) return;
			if ( (System.currentTimeMillis() - lastFiretime) < 2000) return;
			int bulletNbr = getFreeBulletSlot();
			if (bulletNbr == -1) {System.out.println("no free bullet"); return;}
			double bulletx = this.x+18+18*Math.cos(this.direction);
			double bullety = this.y+18+18*Math.sin(this.direction);
			this.bullet[bulletNbr] = new Bullet(tankgame.this, bulletx, bullety, this.direction, this);
			this.bullet[bulletNbr].start();
			this.lastFiretime = System.currentTimeMillis();
		}
		/**
		 * A slot is reused once its bullet thread has cleared running, so a finished Bullet is
		 * replaced rather than restarted.
		 */
		private int getFreeBulletSlot() {
			for (int i = 0; i < 6; i++) {
			if (this.bullet[i] == null) return i;
			if (!this.bullet[i].running) return i;
			}
			return -1;
		}
		public int getNbrBullets() {
			int nbr = 0;
			for (int i = 0; i < 6; i++)
			{
				if (this.bullet[i] != null && this.bullet[i].running) nbr++;
			}
			return nbr;
		}
		public void move(double fb)
		{
			if (!alive) return;
			int centerTile = map.map[(int)(this.x+18)/Map.SQUARESIZE][(int)(this.y+18)/Map.SQUARESIZE];
			// The tile under the tank centre decides speed: pavement moves 1.6 times as far, e.g.
			// 5 px becomes 8 px.
			if (centerTile == Map.PAVEMENT) fb *= 1.6;
			double difx = Math.cos(direction)*fb;
			double dify = Math.sin(direction)*fb;
			int newx = (int)(this.x+difx);
			int newy = (int)(this.y+dify);
			// The collision box is inset 2 px and 4 px more across the heading; at direction 0
			// that gives newx+2 to newx+34 by newy+6 to newy+30, a 32x24 box. If any corner is off
			// the map or on water or wall, the whole step is refused.
			int ulx = (int)(newx+2+4*Math.abs(Math.sin(direction))), uly = (int)(newy+2+4*Math.abs(Math.cos(direction)));
			int lrx = (int)(newx+34-4*Math.abs(Math.sin(direction))), lry = (int)(newy+34-4*Math.abs(Math.cos(direction)));
			if (ulx < 0 || lrx >= map.width*Map.SQUARESIZE || uly < 0 || lry >= map.height*Map.SQUARESIZE) return;
			if (map.map[ulx/Map.SQUARESIZE][uly/Map.SQUARESIZE] > Map.PAVEMENT) return;
			if (map.map[lrx/Map.SQUARESIZE][lry/Map.SQUARESIZE] > Map.PAVEMENT) return;
			if (map.map[lrx/Map.SQUARESIZE][uly/Map.SQUARESIZE] > Map.PAVEMENT) return;
			if (map.map[ulx/Map.SQUARESIZE][lry/Map.SQUARESIZE] > Map.PAVEMENT) return;
			// Pickup tests the centre before the step is applied; it does not need the flag's tile
			// to be reached exactly.
			if (gamemode == tankgame.GAMEMODE.CTF && flag.inside((int)x+18,(int)y+18)) {
				flag.owner = this;
				sendFlag = true;
			}
			this.x += difx;
			this.y += dify;
		}
		public void reborn()
		{
			this.direction = 0;
			findPos();
			this.alive = true;
			this.kill = false;
			lastFiretime = System.currentTimeMillis();
		}
		public void set(int xpos, int ypos, double dir)
		{
			this.direction = dir;
			this.x = xpos;
			this.y = ypos;
		}
		public void setColorCode(int num) {
			if(num > 5) return;
			imColorCode = imColor[num];
		}
		public void turn(double lr)
		{
			if (!alive) return;
			direction += lr;
			// Wraps into [0, 2π]; e.g. 0.05 turned by -0.1 gives -0.05, stored as 2π-0.05.
			if (direction < 0) direction = 2*Math.PI + direction;
			if (direction > 2*Math.PI) direction -= 2*Math.PI;
		}
	}
	/**
	 * Repaints the game every 10 ms for as long as running stays true; nothing in this class sets
	 * it false.
	 */
	static class UpdateTimer extends Thread
	{
		boolean running;
		tankgame game;
		public UpdateTimer(tankgame game)
		{
		  this.game = game;
			running = true;
		}
		public void run()
		{
			while (running)
			{
				try {sleep(10);} catch (Exception e) {e.printStackTrace();}
				game.repaint();
			}
		}
	}

	/**
	 * Each bullet runs its own thread that moves 12 px along its angle every 100 ms, then tests
	 * map bounds, tanks and walls in that order, stopping at the first hit.
	 */
	static class Bullet extends Thread
	{
		double x,y;
		SpeedVector sv;
		boolean running;
		Tank owner;
		private final tankgame game;
	
		public Bullet(tankgame game, double x, double y, double angle, Tank tank)
		{
			this.game = game;
			this.x = x;
			this.y = y;
			sv = game.new SpeedVector(angle);
			sv.accelerate(12);
			owner = tank;
			running = true;
		}

		public void draw(Graphics g)
		{
			if (running)
			{
				g.setColor(Color.red);
				g.drawLine((int)this.x,(int)this.y,(int)(x+sv.x),(int)(y+sv.y));
			}
		}

		public void move()
		{
			x += sv.x;
			y += sv.y;

			// Grenze erreicht

			if (x < 0 || x >= game.map.width*Map.SQUARESIZE || y < 0 || y >= game.map.height*Map.SQUARESIZE)
			{
				running = false;
				return;
			}

			// Tank getroffen

			for (int i = 0; i < 6; i++)
			{
				if (game.tank[i] == null || game.tank[i].running == false) continue;
				// A burning tank still stops the bullet, but only a living one is destroyed and
				// counted, so a wreck can't be killed twice.
				if (new Rectangle((int)game.tank[i].x+2, (int)game.tank[i].y+2, 34, 34).contains(x,y))
				{
					running = false;
					if (game.tank[i].alive) {
						game.tank[i].destroy();
						game.deaths[i]++;
						owner.kill = true;
						// Adds one "killer killed victim" message, using the name of the slot that
						// holds the shooter.
						for (int n = 0; n < 6; n++) {
						if (game.tank[n] != null) {
						 if (game.tank[n] == owner) game.messageBox.add(game.tankname[n]+" killed "+game.tankname[i]);
						 }
						}
					}
						return;
				}
			}

			// Mauer getroffen
			if (game.map.map[(int)(x/Map.SQUARESIZE)][(int)(y/Map.SQUARESIZE)] == Map.WALL) {
				running = false;
				return;
			}
		}
		public void run()
		{
			while (running)
			{
				try{sleep(100);} catch (Exception e) {e.printStackTrace();}
				move();
				game.repaint();
			}
		}
		/**
		 * Moves and re-aims the bullet while keeping its speed, since setXY recomputes the step
		 * from the current speed.
		 */
		public void set(double x, double y, double angle)
		{
			this.x = x;
			this.y = y;
			sv.angle = angle;
			sv.setXY();
		}
	}

	/**
	 * x and y are the per-step displacement, speed times the cosine and sine of angle, recomputed
	 * after every change to speed or angle.
	 */
	class SpeedVector
	{
		float x,y;
		double angle;
		float speed = 0;
		public SpeedVector(double startAngle)
		{
			angle = startAngle;
			setXY();
		}
		public void accelerate(float acc)
		{
			speed += acc;
			setXY();
		}
		private void setXY()
		{
			x = (float)(speed*Math.cos(angle));
			y = (float)(speed*Math.sin(angle));
		}
		public void turn(double turn)
		{
			angle += turn;
			setXY();
		}
	}
}
