/*
 * Runs one stage of a pseudo-3D road chase. run() loads the level's sprites, sounds, palette and
 * track records and builds the per-slice projection tables. It then loops one frame at a time
 * until action reaches 255 or more, and returns gamestate, which is 2 on a win. Each frame it
 * turns the held-key bits in dir into throttle, speed (track_inc) and steering; advances the
 * player along the 11-byte section records in track_data; moves two traffic drones and the enemy;
 * calls calcRoad to project the track ahead into up to 32 road slices with objects chained onto
 * them; and tests the nearest slices for collisions before flip. paint, draw and drawRoad only
 * read the state the loop leaves behind. saveState and loadState write and read one fixed field
 * sequence in record 1 of the "GameState" store, so their orders must stay in step.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;

/**
 * Uses the base class's pCanvas, gfxBuffer, resource, sound, prefs and flip helpers. An instance
 * is built per stage with a level number and a load-state flag, and run() drives the whole stage.
 */
public class Game extends SavageScreen {

	/**
	 * Render switches: bTracksideObjs is read by calcRoad before placing roadside sprites, bRoad
	 * by drawRoad before filling slice surfaces, and bHorizon by draw before tiling the background
	 * and foreground.
	 */
	public boolean bTracksideObjs = true;
	public boolean bRoad          = true;
	public boolean bHorizon       = true;

	/**
	 * Frames left before another hit on the enemy can count. A bump sets it to 4, each frame
	 * lowers it by one, and it never goes below 0, so contact over consecutive frames damages the
	 * enemy once every few frames at most.
	 */
	public int enemy_bump_counter=0;
	/**
	 * Added, together with the stage, time and clearance bonuses, into ChaseMIDlet.curScore when
	 * the enemy is wrecked.
	 */
	public int passingScore=0,speedScore=0,attackingScore=0;

	/**
	 * dir bit set by each mapped key index. Bit 1 raises steering, 2 lowers it, 4 is throttle and
	 * 8 is brake; the last four entries are pairs of these, for example 5 is 4 plus 1.
	 */
	public static final int[] key_dir = { 4, 8, 1, 2, 5, 6, 9, 10 };

	/**
	 * For each key_dir entry, the bits keyPressed clears before setting it, so throttle cancels
	 * brake and one steering bit cancels the other. Index 0, for example, clears 8 and sets 4.
	 */
	public static final int[] key_notdir = { 8, 4, 2, 1, 10, 9, 6, 5 };

	/**
	 * Slices filled by the latest calcRoad call. Inside calcRoad, num_slices - 1 is the index of
	 * the slice being built, used to look up its object offsets.
	 */
	public int num_slices;

	/**
	 * Acceleration gain by speed band, indexed by track_inc >> 10 and applied as throttle * torque
	 * >> 8 while track_inc is below 16384. At track_inc 9000 the index is 8, so full throttle 256
	 * adds 128 per frame, while below 5120 it adds 256.
	 */
	public static final int[] torque = {
		256, 256, 256, 256, 256, 144, 144, 144, 
		128, 128, 112, 112,  96,  80,  64,  48,   0
	};

	/**
	 * 64-entry table of sideways steps per slice, indexed by (cornerAccum >> 8) + 32 in calcRoad.
	 * Entry 32 is the straight-ahead centre and entries 1 to 63 are copied from the loaded table
	 * in run.
	 */
	public byte[] corner_patterns;
	/**
	 * Projection tables indexed by screen slice, 0 nearest to 31 farthest, all filled by the loop
	 * in run before the first frame.
	 */
	public static int[] z_table,inc_table,lane_widths,stripe_width,object_offset,object_offset_large;
	/**
	 * Stripes ahead at which a drone reappears, picked by seed, which wraps through 0 to 15.
	 */
	public static final int[] randCarDist = { 8, 16, 12, 20, 14, 18, 8, 15, 20, 16, 12, 16, 15, 8, 20, 12 };
	/**
	 * Subtracted from the player's track_inc to give a respawned drone its speed, so with 768
	 * throughout, a respawned drone is 768 slower than the player at that moment.
	 */
	public static final int[] randDroneSpeed = { 768, 768, 768, 768, 768, 768, 768, 768, 768, 768, 768, 768, 768, 768, 768, 768 };
	/**
	 * Colour table. Entry 0 is the sky; after that, each surface type s owns the block starting at
	 * s * 8, with ground at +1, road fills at +3 and +4, and edge lines at +6 and +7.
	 */
	public static int[] level_palettes;
	/**
	 * Set by drawRoad from the nearest slice. draw fills the ground before calling drawRoad, so
	 * the fill uses the colour found on the previous frame.
	 */
	public int groundColour;

	/**
	 * Resource ids per level, indexed by level 0 to 4 and passed to Sprite.load or resLoad in run.
	 */
	public static final int[] car_file = { 31526161, 31526161, 31526161, 31526161, 31526161 };
	public static final int[] bg_file = { 47122091, 63178591, 59443280, 77334835, 60885594 };
	public static final int[] fg_file = { -1, -1, -1, -1, -1 };
	public static final int[] enemy_file = { 25759114, 23924205, 24972873, 25169577, 26873609 };
	public static final int[] level_file = { 80740369, 91554117, 87949987, 92275699, 92996947 };
	public static final int[] palette_file = { 10618550, 10618591, 10618632, 10618673, 10618714 };
	/**
	 * Enemy attributes per level, passed to enemyObj.setAttributes in run.
	 */
	public static final int[] enemyTechnique = { 4, 8, 4, 10, 10 };
	public static final int[] enemyMaxSpeed = { 8192, 13312, 14336, 16383, 14336 };
	public static final int[] enemyEndurance = { 1, 2, 3, 3, 4 };

	/**
	 * level_objs holds 7 trackside sprite ids per level, read from row level * 7. criminal_routes
	 * holds, per level, which fork branch (0 or 1) keeps the chase on course; the same value picks
	 * the route-sign frame in draw.
	 */
	public int[] level_objs,criminal_routes;

	public Sprite carSpr,bgSpr,fgSpr,smokeSpr,flamesSpr,skidSpr,timeSpr;
	public Sprite[] Objects;
	public Sprite sparkSpr,arrowSpr,routeSpr,otherCarSpr,enemySpr,turboSpr,distanceSpr,damageSpr,ledSpr;

	/**
	 * 32 projected road slices, rebuilt by calcRoad each frame and painted by drawRoad from index
	 * 31 down to 0.
	 */
	public road_slice[] slices_a;
	/**
	 * Pool of 32 object entries that calcRoad refills and chains onto slices each frame, so
	 * entries from earlier frames are overwritten rather than reallocated.
	 */
	public slice_obj[] slice_objs;
	public road_obj enemyObj,otherCarObj,otherCarObj2;
	/**
	 * Gap closed per frame at track_inc 16384. run() sets it to 284 for each race; a wrong fork
	 * lowers it for the rest of that race.
	 */
	public static int closureRate=284;
	/**
	 * Track records, 11 bytes per section. +1 is the type (low nibble section type, high nibble
	 * surface), +2 the stripe count, +3 the width in 50-unit steps, +4 the gradient, +5/+6 the
	 * corner as a 16-bit value, +7/+8 the left and right trackside object indexes, and +10 the
	 * next section index. Section positions such as pCurSection are byte offsets, index * 11. run
	 * rewrites +10 at forks and joins while racing.
	 */
	public static byte[] track_data;

	/**
	 * Screen anchors set in run: centre_x is half the screen width, centre_obj is half the canvas
	 * width, and centre_horizon is the top row of the background sprite.
	 */
	public int centre_x,centre_obj,centre_horizon;
	/**
	 * carX stays at centre_obj and carY 4 pixels above the bottom edge, so the car never moves on
	 * screen; only the road beneath it shifts.
	 */
	public int carX, carY, carFrame;

	/**
	 * Top screen row of the projected road. calcRoad starts it at the bottom row and raises it by
	 * each slice's height.
	 */
	public int road_y;
	public Font messageFont;
	/* internal variables */
	public int curStripe=0,curCorner=0,curSeparation=0,curRoute=0,route_offset;
	/**
	 * Returned by run. It is set to 0 at the start and by saveState, and to 2 when the enemy is
	 * wrecked or the win code is entered.
	 */
	public int gamestate;
	/**
	 * Index 0 to 15 into the drone tables, advanced once per respawn and masked with 0xF.
	 */
	public int seed=0;
	public int level=0; // start with level 0
	/**
	 * Steps 0, 4, 8, 12 once per frame; >> 2 gives the 0 to 3 value used for the flame frame and
	 * the off-road bob.
	 */
	public int flame_index=0;

	/**
	 * track_offset is the position inside the current stripe, 0 to 63 once the frame's advance is
	 * done, and track_stripe is the stripe within the section. Raising offset_x shifts the
	 * projected road right, so steering moves the road rather than the car.
	 */
	public int track_offset,track_stripe=0,offset_x;
	/**
	 * track_inc is the speed in 8.8 form; track_offset gains track_inc >> 8 per frame, so 16384 is
	 * one 64-unit stripe per frame. horz_bump is a sideways knock in 8.8 form that decays by 256
	 * per frame, and car_gforce keeps the curve force left over below 512.
	 */
	public int spark=0,horz_bump=0,track_inc=0,offset_inc=0,car_gforce = 0;
	/**
	 * skid is the whole units of curve drift taken from car_gforce at each stripe crossed.
	 * horz_inc is the lateral move per frame: steering gives -12 to 12 and a bump adds to it.
	 */
	public int skid=0,horz_inc=0;
	/**
	 * action holds the loop state: 0 racing, 250 paused, 253 escorting a wrecked enemy, and 254
	 * coasting to the end. Values of 255 and up end the loop; saveState uses 256. dir holds the
	 * key bits described at key_dir.
	 */
	public int action=0,dir=0,spark_frame=0,skid_frame=0,flames_frame=0;
	/**
	 * When bDemo is set, curve drift drives steering instead of shifting offset_x, and the win and
	 * time-up states set it. bSighted stays set once the enemy has come into range.
	 */
	public boolean bSkid=false,bOffRoad=false,bSighted=false,bPaused=false,bDemo=false;
	/**
	 * bFork shows the route sign, bChooseRoute is set while on a fork section, and bSpin makes the
	 * loop slide the car back to the lane centre with no speed.
	 */
	public boolean bFork=false,bChooseRoute=false,bSpin=false;

	/**
	 * Gap to an enemy that is not on the track, capped at 1 << 18. Below 1 << 15 the enemy is
	 * placed on the road; while it is on the road the value is its stripe distance << 12.
	 */
	public int enemyDistance=1<<18;

	/**
	 * timerh and timerl are the tens and units digits of the clock, and timerc counts frames
	 * within a second. nTurbo counts down the frames of the active boost from 100, and nTurbos is
	 * the number of boosts left.
	 */
	public int timerh,timerl,timerc,steering=0,throttle=0,nFlags=0,nTurbo=0,nTurbos=3,curGradient;
	/**
	 * Half the drivable width minus half the car width, compared with the absolute car offset to
	 * detect leaving the road.
	 */
	public int curSectionWidth=0,pFirstSection=0,pCurSection=0,pLastSection=0;

	public int hStageMusic,hTargetMusic,hStartSnd,hTurboSnd,hTimeUpSnd,hCollisionSnd,hSkidSnd;

	/**
	 * Tunnel wall x positions and rows, computed by calcRoad and read by drawRoad. calcRoad resets
	 * them every frame, and tunnel_z1 or tunnel_z2 of -1 means that tunnel edge is not in view.
	 */
	public int wall_l_x1,wall_l_x2,wall_r_x1,wall_r_x2;
	public int tunnel_y1,tunnel_y2,tunnel_height,tunnel_z1,tunnel_z2;

	// Arcade vars
	public boolean bArcadeMode=false,bLoadState=false;
	/**
	 * Next free slot in cheatKeys; a full four-key sequence is checked when the index wraps to 0.
	 */
	public int cheatIndex=0;

	public int[] cheatKeys = { 0,0,0,0 };
	public boolean bInfiniteTime = false;

	/**
	 * Selects what paint draws (0 back buffer, 1 race, 2 race plus pause text). It also gates
	 * input: keyReleased acts only at 1 and keyPressed at 1 or more.
	 */
	public int paintAction=0;

	public Game(int levelNo, boolean bLoadState) {
		super();
		this.level = levelNo;
		// A negative level plays level 0 and starts with action 100. That value matches no case in
		// run's switch, so throttle and the clock are not processed, while movement, projection
		// and drawing still run.
		if (this.level < 0){
			this.level = 0;
			action = 100;
		}
		// Copied at construction; the arcade code in keyReleased can switch it on later in the
		// stage.
		bArcadeMode = ChaseMIDlet.bArcadeMode; 
		this.bLoadState = bLoadState;
	}

	/**
	 * Clears the screen, centres the image, captions it from ChaseMIDlet.sLoading just below its
	 * top edge and flips. It draws nothing when the image is null.
	 */
	public final void drawLoading(int note, Image loading)
	{
		if (loading == null) {
			return;
		}
		int imgX, imgY;
		super.clear();
		gfxBuffer.setColor( 0x000000 );
		imgX = (pCanvas.nScrWidth  - loading.getWidth())  >> 1;
		imgY = (pCanvas.nScrHeight - loading.getHeight()) >> 1;
		gfxBuffer.drawImage ( loading, imgX, imgY, Graphics.TOP | Graphics.LEFT );
		gfxBuffer.drawString( ChaseMIDlet.sLoading, (pCanvas.nScrWidth)>>1, imgY + 2, Graphics.HCENTER | Graphics.TOP);
		pCanvas.flip();
		System.gc();
	}

	/**
	 * Loads everything for the level, runs the frame loop until action reaches 255 or more, then
	 * destroys the sprites and returns gamestate. Asset loading happens in this order so the
	 * tables exist before the loop reads them.
	 */
	public final int run()
	{
		int sectionType = 0, surfaceType = 0;
		pCanvas.sndReset();

		super.resOpenBundle(351456, 0);

		messageFont = super.selectFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, 12);
		gfxBuffer.setFont(messageFont);

		Image loading1 = super.resLoadImage(117375579);
		drawLoading(7, loading1);

		// Defaults for the settings array, then the stored "Prefs" passed through loadPrefs.
		// Indexes used here: 0 to 3 direction keys, 4 save-and-quit key, 5 turbo key, 6 music on,
		// 7 level with 0x80 as the saved-game flag, 8 latched throttle mode, 9 rumble, 10 sound
		// effects.
		ChaseMIDlet.user_vars = super.resLoadIntArray(3020100);
		super.loadPrefs("Prefs", ChaseMIDlet.user_vars);
		try
		{
			loading1 = null;
			// Releases the canvas's off-screen image and buffer references and runs gc before the
			// sprite loads.
			pCanvas.destroy();
			gfxBuffer = null;
			imgBuffer = null;
			System.gc();

			bgSpr = Sprite.load(1, 1,bg_file[level],-1,this, 2);
			fgSpr = Sprite.load(1, 1,fg_file[level],-1,this, 2);
			drawLoading(6, loading1);
			// create enemy
			enemySpr = Sprite.load(1,1,enemy_file[level],-1,this,48);
			enemySpr.prescaleCar(4);
			// The enemy uses road_obj type 1 and the two drones type 0; the drones share one
			// sprite.
			enemyObj = new road_obj(1, enemySpr,-1,0,0);
			enemyObj.setAttributes(enemyMaxSpeed[level], enemyEndurance[level], enemyTechnique[level]);
			// create other traffic
			otherCarSpr = Sprite.load(1,1,car_file[level],-1,this,48);
			otherCarSpr.prescaleCar(4);
			otherCarObj = new road_obj(0, otherCarSpr,-1,0,0);
			otherCarObj.setAttributes(11520, 0, 5);
			otherCarObj2 = new road_obj(0, otherCarSpr,-1,0,0);
			otherCarObj2.setAttributes(11520, 0, 5);

			carSpr = Sprite.load(9,1,68292737,-1,this,2);
			System.gc();

			level_objs = super.resLoadIntArray(9311568);
			// Slot 0 stays null, so a trackside index of 0 in a section record places nothing.
			// Slots 1 to 7 come from this level's row; calcRoad uses slot 6 for fork posts and
			// slot 7 for type 4 sections.
			Objects = new Sprite[8];
			Objects[0] = null;
			int stage_ofs = level*7;
			for (int i = 1;i <= 7;i++)
			{
				// A negative id leaves the slot null, and calcRoad checks for null before placing
				// that sprite.
				if (level_objs[stage_ofs+i-1] >= 0)
				{
					Objects[i] = Sprite.load(1, 1,level_objs[stage_ofs+i-1],-1,this, 48);
					Objects[i].prescaleObj(8);
				}
			}

			System.gc();
			drawLoading(5, loading1);

			// effects
			smokeSpr       = Sprite.load(1,1,7868461,-1,this,48);
			smokeSpr.prescaleObj(8);

			flamesSpr      = Sprite.load(1,1,13963339,-1,this,48);
			flamesSpr.prescaleObj(8);

			timeSpr        = Sprite.load(10, 1,21238150,-1,this,2);
			turboSpr       = Sprite.load(2, 1,7079568,-1,this,2);
			distanceSpr    = Sprite.load(1, 1,4066561,-1,this,2);
			damageSpr    = Sprite.load(1, 1,3019223,-1,this,2);
			ledSpr    = Sprite.load(1, 4,9638371,-1,this,2);

			System.gc();
			drawLoading(4, loading1);
			System.gc();

			arrowSpr = Sprite.load(1,1,8917512,-1,this,2);
			routeSpr = Sprite.load(2,1, 13570602,-1,this,2);
			skidSpr = Sprite.load(2, 8, 33362526,-1,this,2);
			sparkSpr = Sprite.load(1, 4,43717342,-1,this,2);

			System.gc();
			drawLoading(3, loading1);
			System.gc();

		} catch (IOException ioe) {
		}
		drawLoading(2, loading1);

		/* setup coordinates */
		this.centre_x = this.pCanvas.nScrWidth>>1;
		this.centre_obj = this.pCanvas.nWidth>>1;

		// The horizon row puts the background's bottom edge 32 pixels above the screen bottom.
		this.centre_horizon = (this.pCanvas.nScrHeight-32) - (this.bgSpr.nHeight);

		// routes
		this.routeSpr.x = (this.pCanvas.nWidth - this.routeSpr.nWidth)>>1;
		this.routeSpr.y = (this.pCanvas.nHeight - this.routeSpr.nHeight)>>1;
		// backgrounds and foreground
		this.bgSpr.y = (this.centre_horizon)<<8;
		this.bgSpr.precision = 8;

		if (this.fgSpr != null) {
			this.fgSpr.y = ((this.pCanvas.nScrHeight-32) - this.fgSpr.nHeight)<<8;
			this.fgSpr.precision = 8;
		}

		// player car
		this.carX = (this.centre_obj);
		this.carY = this.pCanvas.nScrHeight - this.carSpr.nHeight- 4;
		this.offset_x = 0;

		this.curGradient = 0;

		// clock display
		this.timeSpr.x = this.centre_x - this.timeSpr.nWidth;
		this.timeSpr.y = 4;
		// damage ui
		this.damageSpr.x = 4;
		// Damage and distance meters sit 12 pixels below vertical centre on the left and right
		// edges; the arcade code in keyReleased lifts both by 12.
		this.damageSpr.y = ((this.pCanvas.nHeight - this.damageSpr.nHeight)>>1) + 12;
		// distance ui
		this.distanceSpr.x = this.pCanvas.nWidth-this.distanceSpr.nWidth-4;
		this.distanceSpr.y = ((this.pCanvas.nHeight - this.distanceSpr.nHeight)>>1)+12;
		this.spark = 0;
		// start with 69 seconds on the clock
		this.timerl = 9;
		this.timerh = 6;
		this.timerc = 0;

		drawLoading(1, loading1);

		/* setup the projection stuff. */
		z_table = new int[32];
		inc_table= new int[32];
		this.slices_a = new road_slice[32];
		stripe_width = new int[32];
		lane_widths = new int[32];
		object_offset = new int[32];
		object_offset_large = new int[32];
		this.slice_objs = new slice_obj[32];
		for (int i = 0;i<32;i++)
			this.slice_objs[i] = new slice_obj();

		int z=0xFFFF;
		for (int i = 0;i<32;i++){	// calculate z table perspective projection stuff
			slices_a[i] = new road_slice(); 
			z_table[i] = z >> 8;
			// Slice depth in 8.8 track units, so slice i covers about inc_table[i] >> 8 offset
			// units. Row 2 gives 511, about 2 units; row 10 gives 2558, about 10.
			inc_table[i] = (4194304 - 64*z) >> 9;
			if (inc_table[i] < 256) inc_table[i] = 256;	// have at least 1 world-pixel
			int stripe = (4*z) >> 15;
			// Rounds an odd stripe up by 2 before halving so the edge line keeps an even base
			// width; row 0 gives 7, raised to 9, then 4.
			if ((stripe & 1)!=0) stripe += 2;
			stripe_width[i] = stripe >> 1;
			lane_widths[i] = ((50*z) >> 8);
			object_offset[i] = (60*z)>>17;
			object_offset_large[i] = ((60*z)>>16);
			z -= 2047;
		}

		drawLoading(0, loading1);
		System.gc();
		super.resOpenBundle(126113, 0);
		// load corner curve table and mirror it both directions from the centre
		byte[] pi_table = super.resLoad(4259840);
		this.corner_patterns = new byte[64];
		// corner step; reused below as a scratch value across frames
		int delta = 0;
		int angle = 0;
		// angle >> 8 always equals delta here, so entries 32 - delta and 32 + delta are copied
		// straight from pi_table for delta 0 to 31, filling indexes 1 to 63 and leaving index 0 at
		// zero.
		while (delta < 32) {
			this.corner_patterns[32-delta] = pi_table[32-(angle>>8)];
			this.corner_patterns[32+delta] = pi_table[32+(angle>>8)];
			delta++;
			angle += 256;
		}

		// Level track records and colours; the palette layout is described at level_palettes.
		track_data = super.resLoad(level_file[level]);
		level_palettes = super.resLoadIntArray(palette_file[level]);

		super.resLoadIntArray(1443757);
		// Per-level section indexes for the fork, its wrong branch and where that branch ends and
		// rejoins, read again when the player picks a side at the fork.
		int[] fork = super.resLoadIntArray(1443715);
		int[] wrongBranchDest = super.resLoadIntArray(1443721);
		int[] wrongBranch = super.resLoadIntArray(1443733);
		int[] wrongBranchEnd = super.resLoadIntArray(1443739);
		int[] joinDest = super.resLoadIntArray(1443745);
		int[] joinSection = super.resLoadIntArray(1443751);
		criminal_routes = super.resLoadIntArray(1443727);

		// Points the join section and the wrong branch's end section at their destinations through
		// the next-section byte at +10, so both routes lead back onto the main course.
		track_data[ (joinSection[level]*11) + 10] = (byte)joinDest[level];
		track_data[ (wrongBranchEnd[level]*11) + 10] = (byte)wrongBranchDest[level]; 

		super.resOpenBundle(60866, 0);
		System.gc();

		// Sound handles. Loads with -1 keep their return value in a field; the ones whose return
		// is discarded still take their turn in the bundle.
		hStageMusic = super.sndLoad(-1);
		hTargetMusic = super.sndLoad(-1);

		hStartSnd = super.sndLoad(-1);
		hTurboSnd = super.sndLoad(3146626);
		hCollisionSnd = super.sndLoad(2425742);
		super.sndLoad(-1);
		super.sndLoad(-1);
		hSkidSnd = super.sndLoad(3539864);
		hTimeUpSnd = super.sndLoad(4260774);

		super.resCloseBundle();

		System.gc();
		gamestate = 0;
		// Resets speed and closureRate for each race, since closureRate is static and a wrong fork
		// in an earlier race lowered it.
		track_inc=0;
		closureRate=284;

		// Restoring overwrites the loop state with the saved fields. The level is then written to
		// prefs slot 7, which clears the 0x80 saved-game flag set by saveState.
		if (bLoadState){
			loadState();
			ChaseMIDlet.user_vars[7] = level;
			super.savePrefs("Prefs", ChaseMIDlet.user_vars);
		}
		super.flip(0L);
		// start playing music
		playSound(hStartSnd, 1, 0);
		// A restored state that had already sighted the enemy resumes with the chase music.
		if (!bSighted){
			playMusic(hStageMusic,0,100);
		} else {
			// recover from save state.
			playMusic(hTargetMusic, 0, 100);
		}
		// From here paint draws the race, and both key handlers accept input.
		paintAction = 1;
		super.flip(0L);

		// One pass per frame: the action switch, movement along the track, steering, drones,
		// enemy, projection, collisions, then flip(66L).
		while (this.action < 255 ) {

			switch (this.action) {
			case 0:
				// timerc runs 0 to 15, so timerl drops once every 16 frames. Units below 0 either
				// borrow from tens, so 60 becomes 59, or at 00 stop the music and switch to the
				// time-up coast.
				if (timerc++ >= 15) {
					timerc = 0;
					if (!bInfiniteTime) timerl--;
					if (timerl < 0) {
						if (timerh == 0) {
							this.action = 254; timerc = 0; timerl = 0;
							super.sndStop(hStageMusic);
							super.sndStop(hTargetMusic);
							playSound(hTimeUpSnd, 1,99);
						} else {
							timerh--;
							timerl=9;
						}
					}
				}

				// Throttle rises by 32 per frame to 256 and braking falls by 64 to -512. With
				// prefs slot 8 set to 1, pressing one pedal first drops any opposite value to 0,
				// so the car goes from braking to accelerating at once.
				if ((this.dir & 4) > 0) {
					this.throttle += 32;
					if (this.throttle > 256) this.throttle = 256;
					if (ChaseMIDlet.user_vars[8]==1 && this.throttle < 0) this.throttle = 0;
				} else if ((this.dir & 8) > 0) {
					this.throttle -= 64;
					if (this.throttle < -512) this.throttle = -512;
					if (ChaseMIDlet.user_vars[8]==1 && this.throttle > 0) this.throttle = 0;
				} else {
					if (this.throttle > 0) {
						this.throttle -= 256;
					} else if (this.throttle < 0) {
						this.throttle += 256;
					}
				}

				// Speed rules: no throttle coasts down by 200 per frame, and braking adds the
				// negative throttle directly. Positive throttle uses the turbo or the torque
				// curve, and above 16384 without turbo speed drops by 352 per frame toward that
				// limit.
				if (this.throttle==0) {
					this.track_inc -= 200;
				} else if (this.throttle > 0) {
					// A boost runs while nTurbo counts down from 100, only while throttle is
					// positive, and adds throttle * 2 per frame up to 24575. The sound plays on
					// the first frame, and a boost is used up when the count reaches 1.
					if (this.nTurbo > 0 && this.nTurbos > 0) {
						if (this.nTurbo == 1) {
							this.nTurbos--;
						} else if (this.nTurbo==100){
							playSound(hTurboSnd, 1,0);
						}
						this.track_inc += (this.throttle * 512)>>8;
						if (this.track_inc > 24575) this.track_inc = 24575;
						this.nTurbo--;
					} else {
						if (this.track_inc>=16384) this.track_inc -= 352;
						else
							this.track_inc += (this.throttle * torque[this.track_inc>>10])>>8;
					}
				} else {
					this.track_inc += this.throttle;
				}
				// Speed never goes negative, so braking stops the car but never reverses it.
				if (this.track_inc < 0) this.track_inc = 0;

				break;

			case 250:
				bPaused = true;
				break;

			case 253: // enemy wrecked: pull up alongside it
				// Enemy's screen offset against the player's track offset decides which side to
				// send the enemy toward with target_x. The player creeps 4 units per frame at
				// speed 1024 until within one enemy width of it.
				delta = -(enemyObj.horz_offset >> 8);
				int car_offset = offset_x + curSeparation;
				if (delta > car_offset)	{
					enemyObj.target_x = -65535; 
					if (delta > car_offset + enemySpr.nWidth){
						offset_x+=4;
						track_inc = 1024;
					}
					if (delta <= car_offset + enemySpr.nWidth){
						delta = car_offset + enemySpr.nWidth;
					}
				} else {	// car to left
					enemyObj.target_x = 65535;
					if (delta < car_offset - enemySpr.nWidth){
						offset_x-=4;
						track_inc = 1024;
					}
					if (delta > car_offset - enemySpr.nWidth){
						delta = car_offset - enemySpr.nWidth;
					}
				}
				// fall through
			case 254:
				bDemo = true; // means the automatic steering controls the car
				// Slows by 256 per frame. Once stopped, timerc counts more than 50 further frames
				// before action 255 ends the loop.
				if (track_inc >= 256)
					track_inc -= 256;
				else track_inc = 0;
				if (track_inc <= 0) {
					if (timerc ++ > 50){
						this.action = 255;
					}
				}

			}

			if (!bPaused){
				// Whole track units gained this frame. For example, track_inc 16384 gives 64,
				// which is exactly one stripe.
				int step = track_inc>>8 ;
				track_offset +=  step;

				// Each pass crosses one 64-unit stripe. A fast frame with step above 64 may cross
				// several, and each crossing applies the curve, drift and scrolling below.
				for (; track_offset >= 64;) {
					// spanning across sections..
					int last_type = track_data[1+pCurSection] & 0x0F; // save previous type
					surfaceType = track_data[1+pCurSection] >> 4;
					sectionType = last_type;

					// With zero speed no stripe is counted and track_offset is not reduced.
					if (this.track_inc != 0) {
						this.track_stripe ++;
						// Other cars' distances are kept in stripes relative to the player, so
						// each stripe the player crosses brings them one nearer.
						enemyObj.distance--;
						otherCarObj.distance--;
						otherCarObj2.distance--;
						if (track_stripe >= track_data[2+pCurSection]) {
							// time to go to another section.
							int leftover_distance = step - (track_offset-64);
							curGradient += (track_data[pCurSection+4] * leftover_distance );
							step = track_offset - 64;

							int leaving_section_type = track_data[1+pCurSection] & 0x0F;

							// Follows the +10 link, which run may have rewritten for the fork
							// choice, so the next section is not simply the adjacent record.
							pCurSection = (track_data[10+pCurSection] * 11);
							sectionType = track_data[1+pCurSection] & 0x0F;
							track_stripe = 0;

							if (sectionType==2)	{

								bChooseRoute = true; // wait for player to choose

								if (last_type == 2)
								{
									bFork = false;
								}
							} else {	// not a fork, automatically determine continuation routes
								if (leaving_section_type==2) // leaving a fork: wrong way lets the enemy escape
								{
									// Taking the branch other than criminal_routes[level] cuts
									// closureRate by 100 for the rest of the race. At full speed,
									// 284 to 184 stretches the catch-up time by about half.
									if (criminal_routes[level] == 0 && curRoute>=0){
										closureRate -=100;
										System.out.println( "Where you goin' man?" );
									}
									if (criminal_routes[level] == 1 && curRoute<=0){
										closureRate -=100;
										System.out.println( "Where you goin' man?" );
									}
								}
								bChooseRoute = false;
								if (last_type == 2)
								{
									curRoute = 0;
								}
							}
							if (sectionType != 2) {
								// show the route sign when the next section is a fork
								int next_type_index = pCurSection + 1 + 11;
								if (next_type_index < track_data.length && (track_data[next_type_index] & 0x0F) == 2) {
									bFork = true;
								}
							}
						}

						// On a fork, curRoute of plus or minus 4 widens the gap between the two
						// drawn roads by 4 units per stripe.
						curSeparation += curRoute;
						// 16-bit signed corner from byte +5 (unsigned low) and byte +6 (signed
						// high). For example, bytes 0x40 and 0x01 give 320, and 0x00 and 0xFF give
						// -256.
						curCorner += ((0xFF & track_data[pCurSection + 5]) | (track_data[pCurSection+5+1] << 8));
						track_offset -= 64;
					}
					// Side chosen by which half of the road the car is on: offset_x below 0 means
					// curRoute 4, otherwise -4. On each change the separation is mirrored and the
					// fork's +10 link is pointed at the straight-on or wrong branch according to
					// criminal_routes.
					if (bChooseRoute)
					{
						if (offset_x < 0){
							if (curRoute!=4){
								curSeparation = 0 - curSeparation;
								if (criminal_routes[level]!=0){
									track_data[(fork[level]*11) + 10] = (byte)(fork[level]+1); 
								}else{
									track_data[(fork[level]*11) + 10] = (byte)wrongBranch[level];
								}
							}
							curRoute = 4;
						} else {
							if (curRoute!=-4){
								curSeparation = 0 - curSeparation;
								if (criminal_routes[level]!=0){
									track_data[(fork[level]*11) + 10] = (byte)wrongBranch[level]; 
								}else{
									track_data[(fork[level]*11) + 10] = (byte)(fork[level]+1);
								}
							}
							curRoute = -4;
						}
					}
					// The curve is mirrored for the negative route so the branch bends the other
					// way.
					if (curRoute>=0)
						delta = curCorner >> 8;	
					else
						delta = -(curCorner >> 8);
					// GRAVITY CALCULATION
					this.car_gforce += (delta * (this.track_inc>>8));
					skid = car_gforce>>9;
					car_gforce -= skid<<9;
					bSkid = false;

					// if right, the sky pans left. if left, sky pans right
					this.bgSpr.x -= (delta * (this.track_inc>>10));
					if (this.bgSpr.x > 0)
						this.bgSpr.x -= this.bgSpr.nWidth << 8;
					else if (this.bgSpr.x < -(this.bgSpr.nWidth << 8))
						this.bgSpr.x += this.bgSpr.nWidth << 8;

					if (this.fgSpr != null) {
						this.fgSpr.x -= (delta * (this.track_inc>>9));
						if (this.fgSpr.x > 0)
							this.fgSpr.x -= this.fgSpr.nWidth << 8;
						else if (this.fgSpr.x < -(this.fgSpr.nWidth << 8))
							this.fgSpr.x += this.fgSpr.nWidth << 8;
					}
					// Parallax
					this.bgSpr.y += (curGradient << 2);
					if (fgSpr != null) {
						this.fgSpr.y += (curGradient << 2);
					}

					curGradient = 0;
					// Full steering one way (horz_inc 12) against strong drift the other way plays
					// the skid sound and knocks the car by 3 pixels.
					if (horz_inc>=+12 && skid <= -12) {
						playSound(hSkidSnd, 1, 2);
						this.horz_bump -= 3<<8;
					} else if (horz_inc <= -12 && skid >=12) {
						playSound(hSkidSnd, 1, 2);
						this.horz_bump += 3<<8;
					}
					// Normally drift moves the car. In demo mode it becomes steering instead,
					// clamped to plus or minus 256, so the car follows the bend.
					if (!bDemo) {
						this.offset_x += skid;
					}
					else {
						steering = -(skid<<8);
						if (steering < -256)
							steering = -256;
						else if (steering > 256)
							steering = 256;
					}
				}	
				curGradient += (track_data[pCurSection+4] * step);
				// Half the road width minus half the car. For example, width byte 2 and a 40-pixel
				// car give (100 - 40) >> 1 = 30.
				curSectionWidth = (((track_data[3+pCurSection] *50)-carSpr.nWidth)>>1); // lane width DIV 2

				// The car's offset from the centre of the road it is on, including the fork
				// separation and route shift.
				int car_track_offset = this.offset_x + this.curSeparation + route_offset;
				// A spin freezes speed and input and slides offset_x 8 units per frame toward the
				// lane centre. It clears once the offset reaches or passes 0, snapping to exactly
				// 0.
				if (bSpin){
					bSkid = false;
					steering = 0;
					track_inc=0;
					throttle = 0;
					horz_bump = 0;
					if (car_track_offset==0){
						bSpin = false;
					} else if (car_track_offset<0){
						this.offset_x+=8;
						car_track_offset+=8;
						if (car_track_offset>=0)
						{
							this.offset_x+=(0-car_track_offset);
							bSpin = false;
						}
					} else if (car_track_offset>0){
						this.offset_x-=8;
						car_track_offset-=8;
						if (car_track_offset<=0)
						{
							this.offset_x-=(0-car_track_offset);
							bSpin = false;
						}
					}

				} else {
					// Held steering changes by 76 per frame up to plus or minus 256, and released
					// steering returns by 64 per frame to 0.
					if ((dir & 1) > 0) {
						this.steering += 76;	
						if (this.steering > 256) this.steering = 256;
					} else if ((dir & 2) > 0) {
						this.steering -= 76;	
						if (this.steering < -256) this.steering = -256;
					} else if (steering > 0) { this.steering -= 64;
						if (this.steering < 0) this.steering = 0;
					} else if (this.steering < 0) {
						this.steering += 64;	
						if (this.steering > 0) this.steering = 0;
					}

					delta = car_track_offset;
					if (delta < 0) delta = 0-delta;

					// Fork sections skip the edge checks because the car may be on either road.
					if (sectionType != 2) {	// do not skew on forks

						// In tunnel surfaces the allowed offset narrows by another half car width.
						if (surfaceType == 4)	curSectionWidth -= (carSpr.nWidth>>1);
						// Tunnel walls push the car back to the limit and set a small bump.
						// Elsewhere, leaving the road marks off-road and caps steering; either
						// way, speed above 2000 drops by 256 per frame.
						if (delta > curSectionWidth) {
							// overage on left or right

							if (surfaceType == 4) {	// tunnel walls push the car back
								if (car_track_offset > 0) {
									offset_x -= delta-curSectionWidth;
									this.horz_bump = -1;
								} else {
									offset_x += delta-curSectionWidth;
									horz_bump = 1;
								}
							} else {
								bOffRoad = true;
								if (steering > 192) steering = 192;
							}
							if (this.track_inc > 2000) this.track_inc -= 256;
						} else if (sectionType > 2) {
							if (steering > 192) steering = 192;
							bOffRoad = true;
						} else {
							bOffRoad = false;
						}

					}
					// Steering 256 moves 12 units per frame; for example, 152 gives 7.
					this.horz_inc = ((this.steering*12)>>8);
				}

				// Frames 1 to 7 from steering: 0 gives 4, +256 gives 0, which is raised to 1, and
				// -256 gives 8, which is lowered to 7.
				carFrame = 4 - (steering >> 6);
				if (carFrame == 0) carFrame = 1; else if (carFrame == 8) carFrame = 7;

				if (horz_bump != 0) {
					bSkid = true;
					if (horz_bump>0) {
						if (horz_bump >= 256) horz_bump -= 256;
						else horz_bump = 0;
					} else if (horz_bump < 0) {
						if (horz_bump <=-256) horz_bump += 256;
						else horz_bump = 0;
					}

					// horz_bump is added here without a shift, so any bump of 256 or more pins the
					// frame to 0 or 8 after the clamp, while horz_inc gets the whole-pixel part.
					carFrame += horz_bump;
					this.horz_inc += (horz_bump>>8);

				}
				if (carFrame < 0) carFrame = 0; else if (carFrame > 8) carFrame = 8;

				// Applies steering and bumps to the road position except in demo mode or a spin,
				// which move offset_x themselves.
				if (!bDemo && !bSpin) this.offset_x += this.horz_inc;
				flame_index += 4;
				if (flame_index >= 16)
					flame_index = 0;

				// drones: respawn ahead of the player when out of range
				if (otherCarObj.track_section >=0 ) {
					otherCarObj.move();
					if (otherCarObj.distance > 16 || otherCarObj.distance < 0) {
						otherCarObj.track_section = -1;
					}
				} else {
					if (sectionType < 2) {
						otherCarObj.horz_offset= otherCarObj2.horz_offset;
						otherCarObj.reposition(pCurSection,track_stripe,track_offset,randCarDist[seed++]);
						seed &= 0xF;
						otherCarObj.cur_speed = track_inc - randDroneSpeed[seed];
						otherCarObj.speed = otherCarObj.cur_speed;
					}
				}

				if (otherCarObj2.track_section >=0 ) {
					otherCarObj2.move();
					if (otherCarObj2.distance > 16 || otherCarObj2.distance < 0) {
						otherCarObj2.track_section = -1;
					}
				} else {
					if (sectionType < 2) {
						otherCarObj2.horz_offset= otherCarObj.horz_offset;
						otherCarObj2.reposition(pCurSection,track_stripe,track_offset,randCarDist[seed++]);
						seed &= 0xF;
						otherCarObj2.cur_speed = track_inc - randDroneSpeed[seed];
						otherCarObj2.speed = otherCarObj2.cur_speed;
					}
				}

				if (enemyObj.track_section >= 0) {
					enemyObj.move();
					// keep the enemy from dropping behind the player
					if (((enemyObj.distance << 6) + enemyObj.track_offset - track_offset) < 10 ) {

						enemyObj.track_section = pCurSection;
						enemyObj.track_segment = track_stripe;
						enemyObj.track_offset = (track_offset + 10);
						enemyObj.distance = 0;

						if (enemyObj.track_offset >= 64) {

							enemyObj.track_offset = (enemyObj.track_offset - 64);
							enemyObj.track_segment++;
							enemyObj.distance++;

							if (enemyObj.track_segment>= track_data[enemyObj.track_section+2]) {
								enemyObj.track_section = (track_data[enemyObj.track_section + 10] * 11);
								enemyObj.track_segment = 0;
							} 
						}
					}
					// Four stripes away gives 16384. Beyond 10 stripes the enemy leaves the road
					// and the gap restarts at 1 << 15.
					enemyDistance = enemyObj.distance<<12;
					if (enemyObj.distance > 10) {
						enemyObj.track_section = -1;
						enemyDistance = 1<<15;
					}
				} else { // enemy is out of sight

					// While moving, the hidden gap shrinks by closureRate * track_inc >> 14, which
					// is 284 per frame at 16384. That takes about 808 frames from 1 << 18 to below
					// 1 << 15. When stopped, the gap grows back by closureRate up to the cap.
					if (track_inc > (64) ) {
						enemyObj.distance = 0;
						enemyDistance -=(closureRate * track_inc )>>14;

						if (enemyDistance < (1<<15) ) {

							// First sighting switches to the chase music, takes control back from
							// demo mode and resets the clock to 60.
							if (!bSighted){
								bSighted = true;
								bDemo = false;

								super.sndStop(hStageMusic);
								playMusic(hTargetMusic,0,100);
								msLag=0L;
								action = 0;

								timerh = 6; timerl = 0;
							}
							// move closer;
							enemyObj.reposition(pCurSection,track_stripe,track_offset,8);
							enemyObj.cur_speed = 12288;
							enemyObj.speed = 12288;

						} 

					}
					else {
						enemyDistance += closureRate;
						if (enemyDistance > (1<<18)) {
							enemyDistance = (1<<18);
						}
					}
				}
			}//!paused

			enemy_bump_counter--;
			if (enemy_bump_counter < 0) enemy_bump_counter = 0;
			// pCurSection, track_stripe, track_offset = present position
			calcRoad(0, slices_a, track_data, pCurSection,this.track_stripe,this.track_offset);

			// collision check against the objects in the nearest slices
			if (this.track_inc > 0) {

				// Checks slices 12 down to 0, or from 20 at speeds above 9728, so fast cars meet
				// objects earlier.
				delta = 12;
				if (this.track_inc > 9728) delta = 20;

				for (; delta >= 0; delta--) {
					slice_obj slice_o = slices_a[delta].pObj;

					int car_left,car_right;

					car_left = this.carX -  (this.carSpr.nWidth >> 1);
					car_right = car_left + this.carSpr.nWidth;

					if (action<253) {
						while (slice_o != null) {
							// Skips objects without bit 1 in type, far objects without bit 0x20,
							// and any whose sprite, inset 16 pixels on each side, does not overlap
							// the car. calcRoad sets 7 for the enemy, 11 for drones and 33 for
							// roadside sprites; 32, used for tunnel posts, never collides.
							if ((delta >= 12 && (slice_o.type & 0x20) == 0) || (slice_o.type & 1) == 0
									|| car_right <= slice_o.x + 16
									|| car_left >= slice_o.x + (slice_o.pSprite.nWidth - 16)) {
								slice_o = slice_o.pNext;
								continue;
							}

							if (ChaseMIDlet.user_vars[9]==1) pCanvas.startRumble(100,15);
							playSound(hCollisionSnd, 1,100);
							// Without type bit 4, a hit costs 2048 speed. The enemy instead takes
							// a bump at most once per four-frame cooldown, and enemyObj.bump
							// returns the player's new speed.
							if ((slice_o.type & 4) == 0) {
								track_inc -= 2*1024;
							} else if (enemy_bump_counter == 0) {
								enemy_bump_counter = 4;
								track_inc = enemyObj.bump(track_inc);
								// Damage of 64 or more while racing wins the stage: the enemy
								// stops, and the loop switches to the escort state.
								if (enemyObj.damage >= 64 && this.action==0 )	{ // WIN CONDITION
									gamestate = 2;
									action = 253; // drive alongside till it stops
									enemyObj.cur_speed = 0;
									enemyObj.speed = 0;
									super.sndStop(hStageMusic);
									super.sndStop(hTargetMusic);

									// Stage bonus is (level + 1) * 100000 and time bonus is 5000
									// per remaining second. For example, level 2 with 37 seconds
									// left gives 300000 + 185000, plus 5000000 from level 4 up.
									ChaseMIDlet.scoreLevel = this.level+1;
									ChaseMIDlet.scoreTime = (this.timerh*10)+this.timerl;
									ChaseMIDlet.stageBonus = (this.level+1) * 100000;
									ChaseMIDlet.timeBonus = (this.timerh*10+this.timerl)*5000;
									if (this.level >= 4) ChaseMIDlet.clearanceBonus = 5000000;
									else ChaseMIDlet.clearanceBonus = 0;
									ChaseMIDlet.curScore += (ChaseMIDlet.stageBonus + ChaseMIDlet.timeBonus + ChaseMIDlet.clearanceBonus +
														    speedScore + passingScore + attackingScore);
								}
							}
							if (track_inc < 0) {
								track_inc = 0;
							}
							// At speed 1024 or more, the car is knocked by up to 8 pixels per
							// frame toward the side away from the object's centre. Hitting a
							// roadside sprite at 10000 or more also starts a spin.
							if (track_inc >= 1*1024) {
								// push the car away from the object it hit
								int push = slice_o.x + (slice_o.pSprite.nWidth >> 1) - carX;
								if (push > 8) push = 8;
								else if (push < -8) push = -8;
								horz_bump = push << 8;
								if (track_inc >= 10000 && (slice_o.type & 0x20) != 0) {
									bSpin = true;
								}
							}
							throttle = 0;
							// Setting delta to 0 ends the for loop after this slice, so at most
							// one collision is handled per frame.
							delta = 0;
							break;
						}//while
					}//if
				}
			} //car

			super.flip(66L);
		}//mainloop
		// Destroys and clears the sprites and track data before returning gamestate.
		pCanvas.stopRumble();

		paintAction = 0;

		bgSpr.destroy(); bgSpr = null;
		smokeSpr.destroy();smokeSpr=null;
		flamesSpr.destroy();flamesSpr=null;
		carSpr.destroy(); carSpr = null;
		enemySpr.destroy(); enemySpr = null;
		otherCarSpr.destroy(); otherCarSpr=null;
		for (int i = 0; i < Objects.length; i++) {
			if (Objects[i]!= null) {
				Objects[i].destroy();
				Objects[i] = null;
			}
		}
		timeSpr.destroy(); timeSpr = null;
		arrowSpr.destroy(); arrowSpr = null;
		routeSpr.destroy();routeSpr = null;
		skidSpr.destroy(); skidSpr = null;
		turboSpr.destroy(); turboSpr = null;
		distanceSpr.destroy(); distanceSpr = null;
		damageSpr.destroy(); damageSpr = null;
		ledSpr.destroy(); ledSpr = null;

		sparkSpr.destroy(); sparkSpr = null;
		track_data = null;
		corner_patterns=null;

		pCanvas.sndReset();

		System.gc();

		return gamestate;
	}//play

	// projects the track ahead into screen slices and links the visible objects into them
	public final void calcRoad(int unused, road_slice[] lroad_slices,byte[] track_data,
				int section, int segment, int offset) {
		// Walks the track one offset unit at a time from the given position. Each time stepCount
		// reaches zDistance >> 8 it starts a new slice, so near slices cover single units and far
		// ones cover about 30. It stops at slice 31 or once z_counter falls to 16 or below, which
		// z_table reaches at row 30. Cars found at the exact walked position, and roadside sprites
		// at each stripe end, are chained onto the slices.
		int sectionType = 0;
		int firstObj = 0, nextObj = 0;
		this.enemyObj.bRendered = false;	// until it's proven onscreen in loop
		int stepCount = 0, zDistance = 0, heightFrac = 0;
		int cornerAccum = 0, corner_x = 0;
		// Scale of the slice being built, 256 at the nearest slice and then z_table values such as
		// 248, 176 or 16.
		int z_counter = 256;
		int tiles = 0;
		road_y = this.pCanvas.nScrHeight - 1;
		num_slices = 0;
		int sectionsPassed = 0;
		int cur_corner = this.curCorner;
		int gradientAccum = 0, sliceHeight = 0;
		road_slice lroad_slice = lroad_slices[0];

		// Copies of each car's position, compared against every walked unit to find which slice it
		// appears in.
		int rev_section 		= this.enemyObj.track_section;
		int rev_segment 		= this.enemyObj.track_segment;
		int rev_track_offset 	= this.enemyObj.track_offset;
		int v_section1 			= otherCarObj.track_section;
		int v_segment1 			= otherCarObj.track_segment;
		int v_offset1 			= otherCarObj.track_offset;
		int v_section2 			= otherCarObj2.track_section;
		int v_segment2 			= otherCarObj2.track_segment;
		int v_offset2 			= otherCarObj2.track_offset;

		byte typeByte = track_data[section + 1];
		int roadWidth = track_data[section + 3] * 50;
		byte gradient = track_data[section + 4];
		byte segmentCount = track_data[section + 2];

		tunnel_y1=-1; tunnel_y2=-1;
		wall_l_x1 = centre_x; wall_r_x1 = centre_x; wall_l_x2 = centre_x; wall_r_x2 = centre_x;
		tunnel_z1=-1; tunnel_z2=-1;

		do
		{
			// A new slice takes the accumulated curve and height. Each slice is at least 1 pixel
			// tall, but an accumulated negative height gives 0, hiding the slice behind a crest.
			if (stepCount >= (zDistance >> 8))
			{
				// start a new screen slice
				sectionType = typeByte & 0x0F;
				int surfaceType = typeByte >> 4;
				// cur_corner is summed into cornerAccum, whose >> 8 selects the corner_patterns
				// step added to corner_x, so the curve offset grows with depth.
				cornerAccum += cur_corner >> 8;
				corner_x += corner_patterns[(cornerAccum >> 8) + 32];
				if (tiles > 0) {
					int height = heightFrac + gradientAccum;
					sliceHeight = height >> 10;
					heightFrac = height - (sliceHeight << 10);
				}
				if (sliceHeight < 0) sliceHeight = 0;
				else sliceHeight++;

				lroad_slice = lroad_slices[num_slices++];

				// Objects gathered since the previous slice start are attached to the new slice.
				if (firstObj != nextObj)
					lroad_slice.pObj = slice_objs[firstObj];
				else
					lroad_slice.pObj = null;
				firstObj = nextObj;

				// Sprite scale plane 0 (nearest) to 7 (farthest). For example, z_counter 256 gives
				// 0, 176 gives 3 and 16 gives 7.
				int nPlane = 7 - ((7 * z_counter) >> 8);
				if (nPlane > 7) nPlane = 7;
				else if (nPlane < 0) nPlane = 0;
				lroad_slice.nPlane = nPlane;
				lroad_slice.nLeftObjMask = 1;
				lroad_slice.nRightObjMask = 1;
				// ORing in the segment's low bit alternates each type between its even and odd
				// colour, for example 0 and 1, giving stripes.
				lroad_slice.nType = typeByte | (segment & 1);
				road_y -= sliceHeight;
				lroad_slice.nHeight = sliceHeight;
				// Half-width on screen. For example, width byte 2 gives 100, so at scale 256 the
				// slice is 50 each side of nOffsetX.
				lroad_slice.nWidth = (roadWidth * z_counter) >> 9;

				// A fork draws two roads spread by the absolute separation and one slice width.
				// route_offset keeps that width, negated on the negative route, and later slices
				// and run's car offset use it to stay on the chosen road.
				if (sectionType==2)	{	// fork: two roads side by side
					lroad_slice.nRightObjMask = 0xFF;
					lroad_slice.nLeftObjMask = 0xFF;
					int separation = this.curSeparation;
					if (separation < 0) separation = 0 - separation;
					route_offset = lroad_slice.nWidth;
					lroad_slice.nOffsetX = centre_x + (((offset_x + separation)*z_counter)>>8) + corner_x + route_offset;
					lroad_slice.nAltOffsetX = centre_x + (((offset_x - separation)*z_counter)>>8) - corner_x - route_offset;
					if (curRoute < 0) route_offset = -route_offset;
				} else {
					lroad_slice.nOffsetX = centre_x + (((offset_x + this.curSeparation + route_offset)*z_counter)>>8) + corner_x;
				}

				// The first tunnel slice records the near wall edges and the tunnel's height. The
				// first open slice after it records the far edges, so drawRoad can frame the
				// entrance or exit.
				if (surfaceType == 4) {
					if (tunnel_z1 < 0) {
						wall_l_x1 = lroad_slice.nOffsetX-lroad_slice.nWidth;
						wall_r_x2 = lroad_slice.nOffsetX+lroad_slice.nWidth;
						tunnel_z1=tiles;
						tunnel_y1 = (64*z_counter)>>8;
						tunnel_y2 = 0;
						tunnel_height = tunnel_y1;
					}
				} else if (tunnel_z1 >=0 && tunnel_z2 < 0){
					wall_l_x2 =lroad_slice.nOffsetX-lroad_slice.nWidth;
					wall_r_x1 =lroad_slice.nOffsetX+lroad_slice.nWidth;
					tunnel_z2=tiles;
					tunnel_y2 = (64*z_counter)>>8;
				}

				// Next slice starts once the walk has covered this slice's depth; at 32 slices the
				// walk ends early.
				zDistance += inc_table[tiles];
				if (++tiles >= 32) {
					return; // no more slices to render
				}
				z_counter = z_table[tiles];
			}

			if (rev_section == section && rev_segment == segment && rev_track_offset == offset) {
				int objX = lroad_slice.nOffsetX + ((this.enemyObj.horz_offset * z_counter) >> 16);
				this.enemyObj.pSprite.setSequence(1);
				// Cars more than 12 pixels either side of the player's car get a side-on sequence;
				// otherwise they get sequence 1.
				if (objX < carX - 12) {
					this.enemyObj.pSprite.setSequence(2);
				} else if (objX > carX + 12) {
					this.enemyObj.pSprite.setSequence(0);
				}
				if (firstObj != nextObj) {
					slice_objs[nextObj].link(slice_objs[nextObj - 1]);
				}
				slice_objs[nextObj++].set(7, objX - (this.enemyObj.pSprite.nWidth >> 1), -this.enemyObj.pSprite.nHeight,
						this.enemyObj.pSprite, null);
			}
			if (v_section1 == section && v_segment1 == segment && v_offset1 == offset) {
				int objX = lroad_slice.nOffsetX + ((otherCarObj.horz_offset * z_counter) >> 16);
				otherCarObj.pSprite.setSequence(1);
				if (objX < carX - 12) {
					otherCarObj.pSprite.setSequence(2);
				} else if (objX > carX + 12) {
					otherCarObj.pSprite.setSequence(0);
				}
				if (firstObj != nextObj) {
					slice_objs[nextObj].link(slice_objs[nextObj - 1]);
				}
				slice_objs[nextObj++].set(11, objX - (otherCarObj.pSprite.nWidth >> 1), -otherCarObj.pSprite.nHeight,
						otherCarObj.pSprite, null);
			}
			if (v_section2 == section && v_segment2 == segment && v_offset2 == offset) {
				int objX = lroad_slice.nOffsetX + ((otherCarObj2.horz_offset * z_counter) >> 16);
				otherCarObj2.pSprite.setSequence(1);
				if (objX < carX - 12) {
					otherCarObj2.pSprite.setSequence(2);
				} else if (objX > carX + 12) {
					otherCarObj2.pSprite.setSequence(0);
				}
				if (firstObj != nextObj) {
					slice_objs[nextObj].link(slice_objs[nextObj - 1]);
				}
				slice_objs[nextObj++].set(11, objX - (otherCarObj2.pSprite.nWidth >> 1), -otherCarObj2.pSprite.nHeight,
						otherCarObj2.pSprite, null);
			}
			// Objects added for this unit are attached to the current slice.
			if (firstObj != nextObj) {
				lroad_slice.pObj = slice_objs[firstObj];
				firstObj = nextObj;
			}
			stepCount++;
			offset++;
			gradientAccum += gradient;
			// At each stripe end, roadside sprites are placed before moving to the next stripe or
			// section. They are chained now and attached to the next slice.
			if (offset >= 64) {
				if (bTracksideObjs) {
					// Fork sections get a post on the outer edge of each road, and type 4 sections
					// get posts a large offset outside both edges.
					switch (sectionType) {
					case 2:
					{
						Sprite sprite = Objects[6];
						if (sprite == null) break;
						slice_objs[nextObj++].set(33, lroad_slice.nOffsetX - lroad_slice.nWidth - (sprite.nWidth >> 1),
								-sprite.nHeight, sprite, null);
						slice_objs[nextObj].link(slice_objs[nextObj - 1]);
						slice_objs[nextObj++].set(33, lroad_slice.nAltOffsetX + lroad_slice.nWidth - (sprite.nWidth >> 1),
								-sprite.nHeight, sprite, null);
						break;
					}
					case 4:
					{
						Sprite sprite = Objects[7];
						if (sprite == null) break;
						slice_objs[nextObj++].set(32, lroad_slice.nOffsetX - lroad_slice.nWidth
								- (object_offset_large[num_slices - 1] >> 1) - (sprite.nWidth >> 1),
								-sprite.nHeight, sprite, null);
						slice_objs[nextObj].link(slice_objs[nextObj - 1]);
						slice_objs[nextObj++].set(32, lroad_slice.nOffsetX + lroad_slice.nWidth
								+ (object_offset_large[num_slices - 1] >> 1) - (sprite.nWidth >> 1),
								-sprite.nHeight, sprite, null);
						break;
					}
					default:
						break;
					}
					Sprite leftSprite = Objects[track_data[section + 7] & 0xF];
					// Masks limit sides to odd segments normally (mask 1), and to every segment
					// but 0 on forks (0xFF). Sprites under 50 pixels wide use the near offset
					// table and wider ones the large table.
					if (leftSprite != null && (segment & lroad_slice.nLeftObjMask) != 0) {
						int objOffset;
						if (leftSprite.nWidth < 50) {
							objOffset = object_offset[num_slices - 1];
						} else {
							objOffset = object_offset_large[num_slices - 1];
						}
						if (firstObj != nextObj) {
							slice_objs[nextObj].link(slice_objs[nextObj - 1]);
						}
						slice_objs[nextObj++].set(33, lroad_slice.nOffsetX - lroad_slice.nWidth - objOffset - (leftSprite.nWidth >> 1),
								-leftSprite.nHeight, leftSprite, null);
					}
					Sprite rightSprite = Objects[track_data[section + 8] & 0xF];
					if (rightSprite != null && (segment & lroad_slice.nRightObjMask) != 0) {
						int objOffset;
						if (rightSprite.nWidth < 50) {
							objOffset = object_offset[num_slices - 1];
						} else {
							objOffset = object_offset_large[num_slices - 1];
						}
						if (firstObj != nextObj) {
							slice_objs[nextObj].link(slice_objs[nextObj - 1]);
						}
						slice_objs[nextObj++].set(33, lroad_slice.nOffsetX + lroad_slice.nWidth + objOffset - (rightSprite.nWidth >> 1),
								-rightSprite.nHeight, rightSprite, null);
					}
				}
				// The last stripe of a section moves the walk to the +10 linked section and
				// reloads its width, gradient, type and count.
				if (++segment >= segmentCount) {
					// move on to the next section
					section = track_data[section + 10] * 11;
					segment = 0;
					typeByte = track_data[section + 1];
					roadWidth = track_data[section + 3] * 50;
					gradient = track_data[section + 4];
					segmentCount = track_data[section + 2];
				}
				cur_corner += ((0xFF & track_data[section + 5]) | (track_data[section + 5 + 1] << 8));
				offset -= 64;
				sectionsPassed++;
			}
		} while (z_counter > 16);
	}//calcroad

	/**
	 * Paints the tunnel frame, then slices 31 down to 0 from road_y downward, so nearer slices and
	 * their objects are drawn over farther ones.
	 */
	public final void drawRoad(Graphics g, road_slice[] lroad_slices, int y0) {
		int height,width,type,x1,line_color,nPlane;
		int nAltLaneOffset;
		int y = y0;
		int i;
		slice_obj obj;

		groundColour = level_palettes[((lroad_slices[0].nType & ~0xF) >> 1) + 1];
		super.clearClip();

		// Tunnel rows are stored as heights above road_y and turned into screen rows here. An
		// entrance ahead (tunnel_z1 above 0) draws the far ceiling and walls; otherwise the car is
		// inside and the ceiling and side walls fill from the screen edges.
		if (tunnel_y2 >=0){
			tunnel_y1 = y0-tunnel_y1;
			tunnel_y2 = y0-tunnel_y2;
			int tunnelw = wall_r_x2-wall_l_x1;
			g.setColor(0x634100);
			if (tunnel_z1>0){
				g.fillRect(wall_l_x1,tunnel_y1,tunnelw,tunnel_y2-tunnel_y1);
				if (wall_l_x1<wall_l_x2){
					g.fillRect(wall_l_x1,tunnel_y2,wall_l_x2-wall_l_x1,pCanvas.nHeight-tunnel_z1-tunnel_y2);
				}
				if (wall_r_x1<wall_r_x2){
					g.fillRect(wall_r_x1,tunnel_y2,wall_r_x2-wall_r_x1,pCanvas.nHeight-tunnel_z1-tunnel_y2);
				}
			} else {
				if (wall_l_x1>wall_l_x2){
					int wall_l_x = wall_l_x1;
					wall_l_x1=wall_l_x2;
					wall_l_x2=wall_l_x;
				}
				if (wall_r_x1>wall_r_x2){
					int wall_r_x = wall_r_x1;
					wall_r_x1=wall_r_x2;
					wall_r_x2=wall_r_x;
				}
				g.fillRect(0,0,pCanvas.nWidth,tunnel_y2);
				g.fillRect(0,tunnel_y2,wall_l_x2,pCanvas.nHeight-tunnel_z1-tunnel_y2);
				g.fillRect(wall_r_x1,tunnel_y2,pCanvas.nWidth-wall_r_x1,pCanvas.nHeight-tunnel_z1-tunnel_y2);
			}
		}

		for (i = (lroad_slices.length-1) ;i >=  0;i--) {
			// When the loop reaches the tunnel's first slice, the near entrance face is painted
			// around the opening.
			if (i==tunnel_z1 && tunnel_z1>0){
				g.setColor(0x999999);
				g.fillRect(0,tunnel_y1-tunnel_height,pCanvas.nWidth,tunnel_height);
				g.fillRect(0,tunnel_y1,wall_l_x1,pCanvas.nHeight-tunnel_z1-tunnel_y1);
				g.fillRect(wall_r_x2,tunnel_y1,pCanvas.nWidth-wall_r_x2,pCanvas.nHeight-tunnel_z1-tunnel_y1);
			}

			final road_slice curTile = lroad_slices[i];
			height = curTile.nHeight;
			width = curTile.nWidth;
			type = curTile.nType;
	 		x1 = (curTile.nOffsetX - width);
			int x2 = (width<<1);
			nPlane = curTile.nPlane;
			obj = curTile.pObj;

			int offset_track_index = (type & ~0xF)>>1;
			if (bRoad && height>0){
				// Edge line width for this slice, double the stripe_width entry, painted at both
				// edges over the road fill.
				int ln_width = stripe_width[i]<<1;
				switch (type & 0x0F){
					case 0: line_color = level_palettes[offset_track_index + 3];
					g.setColor( line_color );
					g.fillRect( x1,y,x2,height );
					if (ln_width != 0) {
						line_color = level_palettes[offset_track_index + 6];
						g.setColor( line_color );
						g.fillRect( x1,y,(ln_width),height );
						g.fillRect( x1+(x2-ln_width),y,ln_width,height );
					}
					break;
						case 1: line_color = level_palettes[offset_track_index + 4];
						g.setColor( line_color );
						g.fillRect( x1,y,x2,height );
						if (ln_width != 0) {
							line_color = level_palettes[offset_track_index + 7];
							g.setColor( line_color );
							g.fillRect( x1,y,(ln_width),height );
							g.fillRect( x1+(x2-ln_width),y,ln_width,height );
						}
					break;
						case 2: line_color = level_palettes[offset_track_index + 3];	// fork
						g.setColor( line_color);
						g.fillRect( x1,y,x2,height );
						if (ln_width != 0) {
							line_color = level_palettes[offset_track_index + 6];
							g.setColor( line_color );
							g.fillRect( x1,y,(ln_width),height );
							g.fillRect( x1+(x2-ln_width),y,ln_width,height );
						}

						// Second road of the fork, centred on nAltOffsetX with the same width.
						nAltLaneOffset = lroad_slices[i].nAltOffsetX;
						x1 = nAltLaneOffset-(x2>>1);
						line_color = level_palettes[offset_track_index + 3];
			               g.setColor( line_color);
						g.fillRect( x1 ,y,(x2),height );

						if (ln_width != 0) {
							line_color = level_palettes[offset_track_index + 6];
				               g.setColor( line_color );
							g.fillRect( x1,y,(ln_width),height );
							g.fillRect( x1+(x2-ln_width),y,ln_width,height );
						}
					break;
						case 3: line_color = level_palettes[offset_track_index + 4];	// fork, alternate colours
						g.setColor( line_color);
						g.fillRect( x1,y,(x2),height );

						if (ln_width != 0) {
							line_color = level_palettes[offset_track_index + 7];
				               g.setColor( line_color );
							g.fillRect( x1,y,(ln_width),height );
							g.fillRect( x1+(x2-ln_width),y,ln_width,height );
						}

						nAltLaneOffset = lroad_slices[i].nAltOffsetX;
						x1 = nAltLaneOffset-(x2>>1);
						line_color = level_palettes[offset_track_index + 4];
			               g.setColor( line_color);
						g.fillRect( x1,y,(x2),height );

						if (ln_width != 0) {
							line_color = level_palettes[offset_track_index + 7];
				               g.setColor( line_color );
							g.fillRect( x1,y,(ln_width),height );
							g.fillRect( x1+(x2-ln_width),y,ln_width,height );
						}
					break;
				case 4:
					line_color = level_palettes[offset_track_index + 3];	// just fill entire rectangle
					g.setColor( line_color );
					g.fillRect( x1,y,x2,height );
					break;
				case 5:
					line_color = level_palettes[offset_track_index + 4];	// just fill entire rectangle
					g.setColor( line_color );
					g.fillRect( x1,y,x2,height );
					break;
				}
			}
			// draw the objects linked to this slice
			if (obj != null)	{
			while (obj != null)	{

				Sprite sprite = obj.pSprite;
				sprite.drawEx(obj.x,y+obj.y,nPlane,0);

				// enemy car: marker arrow plus smoke and flames for damage
				if( sprite == enemySpr)
				{
					// The enemy gets an arrow above its frame. Any damage adds smoke, extra puffs
					// appear from 16 and 32, and flames from 48, since damage >> 4 must exceed 2.
					arrowSpr.drawEx(obj.x + (sprite.nWidth >> 1), y + obj.y - enemySpr.frameHeight[nPlane], 0, 0);

					int dmg = (enemyObj.damage>>4);
					if (enemyObj.damage > 0) {
						int fx = obj.x + enemySpr.frameX[nPlane];
						int fy = obj.y + y + enemySpr.frameY[nPlane];
						int fw = enemySpr.frameWidth[nPlane];
						int fh = enemySpr.frameHeight[nPlane];
						int curFlame = nPlane - (flame_index>>2);
						if (curFlame < 0) curFlame = 0;
						if (dmg>2){
							flamesSpr.drawEx((fx)+((fw - flamesSpr.nWidth)>>1),(fy)+((fh - flamesSpr.nHeight)>>1),curFlame,0);
						}

						smokeSpr.drawEx(fx+(fw>>1) - (smokeSpr.nWidth>>1),(fy)+(fh - smokeSpr.nHeight),curFlame,0);

						int smoke = (enemyObj.damage>>4);
						if (smoke > 0)
							smokeSpr.drawEx(fx + (fw>>1) - (smokeSpr.nWidth),(fy)+(smokeSpr.nHeight>>1),curFlame,0);

						if (smoke > 1)
							smokeSpr.drawEx(fx + (fw>>1),fy+(smokeSpr.nHeight>>1),curFlame,0);
					}
				}
				obj = obj.pNext;
			}
			super.clearClip();
			}
			y+=height;	
		}//for

	}

	/**
	 * Paints one frame from loop state: sky, background and foreground tiles, ground, road,
	 * sparks, car, skid marks, route sign, clock, damage and distance meters, and turbo icons.
	 */
	public final void draw(Graphics g) {	

		super.clearClip();

		// fill horizon sky and do basic parallax
		g.setColor( level_palettes[0] );
		int x,y_ofs = bgSpr.y>>8;
		g.fillRect(0,0,pCanvas.nWidth,y_ofs);

		// Tiling starts at a non-positive x and repeats one sprite width at a time until the
		// screen width is covered.
		x = -(bgSpr.x>>8);

		if (x > 0) x=0-x;
		if (bHorizon){
			do {
				bgSpr.drawEx(x,y_ofs,0,8);
				x += bgSpr.nWidth;
			} while (x < this.pCanvas.nWidth);

			if (fgSpr != null)	{
				fgSpr.drawFrame(0);
				fgSpr.x += (fgSpr.nWidth<<8);
				fgSpr.drawFrame(0);
				fgSpr.x -= (fgSpr.nWidth<<8);
				fgSpr.drawEx((fgSpr.x >> 8) + fgSpr.nWidth, fgSpr.y >> 8, 0, 8);
			}
		} // bHorizon
		super.clearClip();
		// Ground fills from the lower of the background's bottom and the road top, so hills never
		// leave sky showing below the road.
		g.setColor( groundColour );
		int ln = y_ofs + bgSpr.nHeight;
		if (road_y < ln) ln = road_y; 
		g.fillRect( 0, ln, pCanvas.nWidth, (pCanvas.nHeight) - ln);

		g.setColor(0xFFFFFF);
		Sprite.numSprites = 0;
		drawRoad(g, slices_a,road_y);

		// A bump shows sparks for 12 frames, using frames 0 to 3 (spark_frame >> 2), offset 4
		// pixels to the side of the knock.
		if (horz_bump == 0)
			spark_frame = 0;
		else {
			spark_frame++;
			if (spark_frame <= (4*3))
			{
				int spark_off = carX - (sparkSpr.nWidth>>1);
				if ( horz_bump < 0 ) spark_off -= 4; else spark_off += 4;
				sparkSpr.drawEx( spark_off, carY - sparkSpr.nHeight + 2, spark_frame >> 2, 0);
			}
		}

		// Off-road, the car bobs by one pixel following flame_index.
		if (bOffRoad)
			carSpr.drawEx(carX - (carSpr.nWidth>>1),carY - (flame_index>>2&1), carFrame, 0);
		else
			carSpr.drawEx(carX - (carSpr.nWidth>>1),carY, carFrame, 0);

		/* skid marks */
		if (!bSkid && this.skid_frame <=0 && nTurbo  < 80 )
		{
			// Skid marks show while skidding, while their animation is still running, or during
			// the first 20 frames of a boost. skid_frame cycles 0 to 7 and loops back to 1 after 4
			// while still skidding.
			this.skid_frame = 0;
		} else {
			this.skidSpr.drawEx(carX-this.skidSpr.nWidth-(this.carSpr.nWidth>>1),carY + this.carSpr.nHeight- this.skidSpr.nHeight, this.skid_frame<<1, 0);
			this.skidSpr.drawEx(carX+(carSpr.nWidth>>1),carY + this.carSpr.nHeight- this.skidSpr.nHeight, 1|(this.skid_frame<<1), 0);
			this.skid_frame++ ;
			this.skid_frame &= 7;
			if (this.bSkid && this.skid_frame > 4)
				this.skid_frame = 1;
		}

		if (bFork) routeSpr.drawFrame(criminal_routes[level]);

		// Draws the tens digit, shifts one width right for the units, then restores x.
		timeSpr.drawFrame(timerh);
		timeSpr.x += timeSpr.nWidth;
		timeSpr.drawFrame(timerl);
		timeSpr.x -= timeSpr.nWidth;

		// damage meter only once the enemy has been sighted
		if (bSighted){

			damageSpr.drawFrame(0);

			// One LED per 4 points of damage, stacked upward from the fifteenth slot. The frame is
			// damage, capped at 15, shifted down by 2, so damage 40 gives 10 LEDs with frame 3.
			int dmg = enemyObj.damage;
			if (dmg >= 16) dmg = 15;
			int led = 0;
			int led_y = 2 + this.damageSpr.y + (ledSpr.nHeight)*15;

			while (led < (enemyObj.damage>>2)) {
				ledSpr.drawEx(6, led_y, dmg>>2, 0);
				led++;
				led_y -= ledSpr.nHeight;
			}
		}

		distanceSpr.drawFrame(0);
		// enemyDistance 1 << 18 gives a marker offset of 32 and 1 << 15 gives 4. The two markers
		// move apart from the gauge centre as the gap grows, limited to 4 pixels inside half the
		// gauge height.
		int marker_offset = enemyDistance>>13;

		int max_offset = ((distanceSpr.nHeight>>1)-4);
		if (marker_offset > max_offset)
			marker_offset = max_offset;

		g.setColor(0xFFFFFF);
		g.fillRect(distanceSpr.x+ 3, distanceSpr.y+ (distanceSpr.nHeight >> 1) - marker_offset -2,2,4);
		g.setColor(0x000000);
		g.fillRect(distanceSpr.x+distanceSpr.nWidth-5, distanceSpr.y+ (distanceSpr.nHeight >> 1) + marker_offset -2,2,4);

		// remaining turbos: along the bottom in arcade mode, down the left side otherwise
		if (this.bArcadeMode){
			// When a boost is active, the last icon blinks as nTurbo's bit 2 changes.
			int turbo = 0;
			int turbo_x = 1;
			while (turbo < this.nTurbos) {
				if (turbo == this.nTurbos-1)
					this.turboSpr.drawEx(turbo_x, pCanvas.nScrHeight - this.turboSpr.nHeight - 1, (nTurbo & 2) >> 1, 0);
				else
					this.turboSpr.drawEx(turbo_x, pCanvas.nScrHeight - this.turboSpr.nHeight - 1, 0, 0);
				turbo ++;
				turbo_x +=  this.turboSpr.nWidth;
			}
		} else {
			int turbo = 0;
			int y = 2;
			while (turbo < this.nTurbos) {
				if (turbo == this.nTurbos-1)
					this.turboSpr.drawEx(2, y, (nTurbo & 2) >> 1, 0);
				else
					this.turboSpr.drawEx(2, y, 0, 0);
				turbo ++;
				y += this.turboSpr.nHeight;
			}
		}
	}

	/**
	 * During the race, tracks the last four keys released for the code sequences; star restarts
	 * the sequence. It then clears the dir bits of the released key.
	 */
	public final void keyReleased(int keyCode) {
		if (paintAction!=1) return;
		if (keyCode == Canvas.KEY_STAR){
			cheatIndex = 0;
		} else {
			cheatKeys[cheatIndex]=keyCode;
			cheatIndex++;
			if (cheatIndex >= cheatKeys.length) cheatIndex = 0;
			if (cheatIndex==0){
				if (cheatKeys[0] == Canvas.KEY_NUM6 && cheatKeys[1] == Canvas.KEY_NUM3 && cheatKeys[2] == Canvas.KEY_NUM9 && cheatKeys[3] == Canvas.KEY_NUM8 ){
					// win the stage
					gamestate = 2;
					action = 255;
				} else if (cheatKeys[0] == Canvas.KEY_NUM8 && cheatKeys[1] == Canvas.KEY_NUM4 && cheatKeys[2] == Canvas.KEY_NUM6 && cheatKeys[3] == Canvas.KEY_NUM3 ){
					// infinite time
					bInfiniteTime = true;
				} else if (cheatKeys[0] == Canvas.KEY_NUM1 && cheatKeys[1] == Canvas.KEY_NUM9 && cheatKeys[2] == Canvas.KEY_NUM8 && cheatKeys[3] == Canvas.KEY_NUM8 ){
					// arcade mode
					bArcadeMode = true;
					ChaseMIDlet.bArcadeMode=true;
					this.damageSpr.y-=12;
					this.distanceSpr.y-=12;
				}
			}
		}
		int key = 0;
		while (key < 4) {
			if (keyCode == ChaseMIDlet.user_vars[key] || keyCode == Canvas.KEY_NUM2){
				// With prefs slot 8 set to 1, the throttle and brake bits (4 and 8) are kept on
				// release, so they stay latched until the opposite pedal clears them in
				// keyPressed. NUM2 always matches at index 0.
				if (ChaseMIDlet.user_vars[8]==1)
					this.dir &= ~(key_dir[key]&~0xC);
				else
					this.dir &= ~key_dir[key];

				return;
			}
			key++;
		}

		// Fallback for number keys that are not mapped in user_vars.
		switch(keyCode) {
			case Canvas.KEY_NUM2:this.dir= (this.dir & (~4));break;
			case Canvas.KEY_NUM4:this.dir= (this.dir & (~1));break;
			case Canvas.KEY_NUM6:this.dir= (this.dir & (~2));break;
			case Canvas.KEY_NUM8:this.dir= (this.dir & (~8));break;
		}
	}

	/**
	 * While paused, only game actions FIRE to GAME_D resume racing; any other key keeps action at
	 * 250.
	 */
	public final void menuKeyPressed( int keyCode )
	{
		int gameAction = pCanvas.getGameAction( keyCode );

		action = 250;
		if (gameAction >= Canvas.FIRE && gameAction <= Canvas.GAME_D){
			bPaused = false;
			action = 0;
		}
	}

	/**
	 * A mapped direction key sets its bit and clears the opposing one. The save key saves and
	 * quits unless the app is paused, and the turbo key or NUM5 starts a 100-frame boost.
	 */
	public final void keyPressed(int keyCode) {
		if (paintAction < 1) return;
		if (action == 250) { menuKeyPressed(keyCode); return; }
		int key = 0;
		while (key < 4) {
			if (keyCode == ChaseMIDlet.user_vars[key]){
				this.dir = (this.dir&(~(key_notdir[key]))) | key_dir[key];
				return;
			}
			key++;
		}

		if (keyCode == ChaseMIDlet.user_vars[4] && !pCanvas.bAppPaused) {
			saveState();
		}

		else if (keyCode == ChaseMIDlet.user_vars[5]) {// turbo
			if (this.nTurbo == 0){	// a turbo run can't be retriggered while active
				this.nTurbo = 100;
			}
		} else {
			switch(keyCode) {
			case Canvas.KEY_NUM2:this.dir= (this.dir & (~8)) | 4; break;
			case Canvas.KEY_NUM4:this.dir= (this.dir & (~2)) | 1; break;
			case Canvas.KEY_NUM5:
			{
				if (this.nTurbo == 0){
					this.nTurbo = 100;
				}
				break;
			}
			case Canvas.KEY_NUM6:this.dir= (this.dir & (~1)) | 2; break;
			case Canvas.KEY_NUM8:this.dir= (this.dir & (~4)) | 8; break;
			}
		}
	}

	public final void paint(Graphics g) {

		super.setGraphics(g);

		// 0 copies the back buffer if it still exists, 1 draws the race, and 2 draws the race with
		// pause and softkey labels shadowed in black.
		switch(paintAction){
		case 0:
			if (gfxBuffer != null){
				g.drawImage(imgBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);
			}
			break;
		case 1:
			draw(g);
			break;
		case 2:
			draw(g);
			super.clearClip();
			g.setColor( 0x000000 );
			g.drawString("Paused", 1 + (pCanvas.nWidth >> 1), 1 + (pCanvas.nHeight - g.getFont().getHeight() >> 1),
						Graphics.HCENTER | Graphics.TOP);

			g.setColor( 0xFF0000 );
			g.drawString("Paused", pCanvas.nWidth>>1, (pCanvas.nHeight - g.getFont().getHeight()>>1),
						 Graphics.HCENTER | Graphics.TOP);

			g.setColor( 0x000000 );
			g.drawString("Exit", pCanvas.nWidth-1, 1 + pCanvas.nHeight - g.getFont().getHeight(),
						Graphics.RIGHT | Graphics.TOP);
			g.drawString("Exit", pCanvas.nWidth-3, (pCanvas.nHeight - g.getFont().getHeight())-1,
						Graphics.RIGHT | Graphics.TOP);
			g.setColor( 0xFFFF00 );
			g.drawString("Exit", pCanvas.nWidth-2, (pCanvas.nHeight - g.getFont().getHeight()),
						Graphics.RIGHT | Graphics.TOP);

			g.setColor( 0x000000 );
			g.drawString("Continue", 3, 1 + pCanvas.nHeight - g.getFont().getHeight(),
					 Graphics.LEFT | Graphics.TOP);
			g.drawString("Continue", 1, (pCanvas.nHeight - g.getFont().getHeight())-1,
						 Graphics.LEFT | Graphics.TOP);
			g.setColor( 0xFFFF00 );
			g.drawString("Continue", 2, (pCanvas.nHeight - g.getFont().getHeight()),
						Graphics.LEFT | Graphics.TOP);
			break;
		}

	}

	/**
	 * Plays only when prefs slot 6 is 1; playSound below uses slot 10.
	 */
	public final void playMusic(int hSound, int type, int volume){
		if (ChaseMIDlet.user_vars[6]==1)
			super.sndPlay(hSound, type, volume);
	}

	public final void playSound(int hSound, int type, int volume){
		if (ChaseMIDlet.user_vars[10]==1)
			super.sndPlay(hSound, type, volume);
	}

	/**
	 * Only while racing and drawing: writes the race and all three cars' fields to record 1 of
	 * "GameState" in the order loadState reads them. It then flags prefs slot 7 with 0x80, ends
	 * the loop with action 256, and clears the running score.
	 */
	public final void saveState(){
		if (action == 0 && paintAction >= 1) {
			try {
				RecordStore rs = RecordStore.openRecordStore("GameState", true);
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				DataOutputStream dos = new DataOutputStream(baos);
				dos.writeInt(curStripe);
				dos.writeInt(curCorner);
				dos.writeInt(curSeparation);
				dos.writeInt(curRoute);
				dos.writeInt(route_offset);
				dos.writeInt(gamestate);
				dos.writeInt(seed);
				dos.writeInt(level);
				dos.writeInt(flame_index);
				dos.writeInt(track_offset);
				dos.writeInt(track_stripe);
				dos.writeInt(offset_x);
				dos.writeInt(spark);
				dos.writeInt(horz_bump);
				dos.writeInt(track_inc);
				dos.writeInt(offset_inc);
				dos.writeInt(car_gforce);
				dos.writeInt(skid);
				dos.writeInt(horz_inc);
				dos.writeInt(spark_frame);
				dos.writeInt(skid_frame);
				dos.writeInt(flames_frame);
				dos.writeBoolean(bSkid);
				dos.writeBoolean(bOffRoad);
				dos.writeBoolean(bSighted);
				dos.writeBoolean(bPaused);
				dos.writeBoolean(bDemo);
				dos.writeBoolean(bFork);
				dos.writeBoolean(bChooseRoute);
				dos.writeBoolean(bSpin);
				dos.writeInt(enemyDistance);
				dos.writeInt(timerh);
				dos.writeInt(timerl);
				dos.writeInt(timerc);
				dos.writeInt(steering);
				dos.writeInt(throttle);
				dos.writeInt(nFlags);
				dos.writeInt(nTurbo);
				dos.writeInt(nTurbos);
				dos.writeInt(curGradient);
				dos.writeInt(curSectionWidth);
				dos.writeInt(pFirstSection);
				dos.writeInt(pCurSection);
				dos.writeInt(pLastSection);

				dos.writeInt(enemyObj.type);
				dos.writeInt(enemyObj.track_section);
				dos.writeInt(enemyObj.track_segment);
				dos.writeInt(enemyObj.track_offset);
				dos.writeInt(enemyObj.horz_offset);
				dos.writeInt(enemyObj.vert_offset);
				dos.writeBoolean(enemyObj.bRendered);
				dos.writeInt(enemyObj.cur_speed);
				dos.writeInt(enemyObj.speed);
				dos.writeInt(enemyObj.damage);
				dos.writeInt(enemyObj.target_x);
				dos.writeInt(enemyObj.distance);
				dos.writeInt(enemyObj.max_speed);
				dos.writeInt(enemyObj.grip);
				dos.writeInt(enemyObj.endurance);

				dos.writeInt(otherCarObj.type);
				dos.writeInt(otherCarObj.track_section);
				dos.writeInt(otherCarObj.track_segment);
				dos.writeInt(otherCarObj.track_offset);
				dos.writeInt(otherCarObj.horz_offset);
				dos.writeInt(otherCarObj.vert_offset);
				dos.writeBoolean(otherCarObj.bRendered);
				dos.writeInt(otherCarObj.cur_speed);
				dos.writeInt(otherCarObj.speed);
				dos.writeInt(otherCarObj.damage);
				dos.writeInt(otherCarObj.target_x);
				dos.writeInt(otherCarObj.distance);
				dos.writeInt(otherCarObj.max_speed);
				dos.writeInt(otherCarObj.grip);
				dos.writeInt(otherCarObj.endurance);

				dos.writeInt(otherCarObj2.type);
				dos.writeInt(otherCarObj2.track_section);
				dos.writeInt(otherCarObj2.track_segment);
				dos.writeInt(otherCarObj2.track_offset);
				dos.writeInt(otherCarObj2.horz_offset);
				dos.writeInt(otherCarObj2.vert_offset);
				dos.writeBoolean(otherCarObj2.bRendered);
				dos.writeInt(otherCarObj2.cur_speed);
				dos.writeInt(otherCarObj2.speed);
				dos.writeInt(otherCarObj2.damage);
				dos.writeInt(otherCarObj2.target_x);
				dos.writeInt(otherCarObj2.distance);
				dos.writeInt(otherCarObj2.max_speed);
				dos.writeInt(otherCarObj2.grip);
				dos.writeInt(otherCarObj2.endurance);
				byte b[] = baos.toByteArray();

				// setRecord fails with InvalidRecordIDException when record 1 does not exist yet,
				// and addRecord then creates it; the first record in a store receives id 1.
				try {
					rs.setRecord(1, b, 0, b.length);
				} catch(InvalidRecordIDException e)
				{
					// doesn't exist yet
					rs.addRecord(b, 0, b.length);
				}

				rs.closeRecordStore();
			}catch(Exception e) {}
			ChaseMIDlet.user_vars[7] |= 0x80;
			super.savePrefs("Prefs", ChaseMIDlet.user_vars);

			action = 256;
			gamestate = 0;
			ChaseMIDlet.curScore=0; // reset on quit
			return;
		}
	}

	/**
	 * Reads the fields saveState wrote, in the same order. A missing record or a read failure is
	 * caught and leaves the fields as they were, and fewer than 9 bytes restores nothing.
	 */
	public final void loadState(){
		try {
			RecordStore rs = RecordStore.openRecordStore("GameState", true);
			ByteArrayInputStream bais = new ByteArrayInputStream(rs.getRecord(1));
			DataInputStream dis = new DataInputStream(bais);
			if (dis.available()>8)	{
				curStripe = dis.readInt();
				curCorner = dis.readInt();
				curSeparation = dis.readInt();
				curRoute = dis.readInt();
				route_offset = dis.readInt();
				gamestate = dis.readInt();
				seed = dis.readInt();
				level = dis.readInt();
				flame_index = dis.readInt();
				track_offset = dis.readInt();
				track_stripe = dis.readInt();
				offset_x = dis.readInt();
				spark = dis.readInt();
				horz_bump = dis.readInt();
				track_inc = dis.readInt();
				offset_inc = dis.readInt();
				car_gforce = dis.readInt();
				skid = dis.readInt();
				horz_inc = dis.readInt();
				spark_frame = dis.readInt();
				skid_frame = dis.readInt();
				flames_frame = dis.readInt();
				bSkid = dis.readBoolean();
				bOffRoad = dis.readBoolean();
				bSighted = dis.readBoolean();
				bPaused = dis.readBoolean();
				bDemo = dis.readBoolean();
				bFork = dis.readBoolean();
				bChooseRoute = dis.readBoolean();
				bSpin = dis.readBoolean();
				enemyDistance = dis.readInt();
				timerh = dis.readInt();
				timerl = dis.readInt();
				timerc = dis.readInt();
				steering = dis.readInt();
				throttle = dis.readInt();
				nFlags = dis.readInt();
				nTurbo = dis.readInt();
				nTurbos = dis.readInt();
				curGradient = dis.readInt();
				curSectionWidth = dis.readInt();
				pFirstSection = dis.readInt();
				pCurSection = dis.readInt();
				pLastSection = dis.readInt();

				enemyObj.type = dis.readInt();
				enemyObj.track_section = dis.readInt();
				enemyObj.track_segment = dis.readInt();
				enemyObj.track_offset = dis.readInt();
				enemyObj.horz_offset = dis.readInt();
				enemyObj.vert_offset = dis.readInt();
				enemyObj.bRendered = dis.readBoolean();
				enemyObj.cur_speed = dis.readInt();
				enemyObj.speed = dis.readInt();
				enemyObj.damage = dis.readInt();
				enemyObj.target_x = dis.readInt();
				enemyObj.distance = dis.readInt();
				enemyObj.max_speed = dis.readInt();
				enemyObj.grip = dis.readInt();
				enemyObj.endurance = dis.readInt();

				otherCarObj.type = dis.readInt();
				otherCarObj.track_section = dis.readInt();
				otherCarObj.track_segment = dis.readInt();
				otherCarObj.track_offset = dis.readInt();
				otherCarObj.horz_offset = dis.readInt();
				otherCarObj.vert_offset = dis.readInt();
				otherCarObj.bRendered = dis.readBoolean();
				otherCarObj.cur_speed = dis.readInt();
				otherCarObj.speed = dis.readInt();
				otherCarObj.damage = dis.readInt();
				otherCarObj.target_x = dis.readInt();
				otherCarObj.distance = dis.readInt();
				otherCarObj.max_speed = dis.readInt();
				otherCarObj.grip = dis.readInt();
				otherCarObj.endurance = dis.readInt();

				otherCarObj2.type = dis.readInt();
				otherCarObj2.track_section = dis.readInt();
				otherCarObj2.track_segment = dis.readInt();
				otherCarObj2.track_offset = dis.readInt();
				otherCarObj2.horz_offset = dis.readInt();
				otherCarObj2.vert_offset = dis.readInt();
				otherCarObj2.bRendered = dis.readBoolean();
				otherCarObj2.cur_speed = dis.readInt();
				otherCarObj2.speed = dis.readInt();
				otherCarObj2.damage = dis.readInt();
				otherCarObj2.target_x = dis.readInt();
				otherCarObj2.distance = dis.readInt();
				otherCarObj2.max_speed = dis.readInt();
				otherCarObj2.grip = dis.readInt();
				otherCarObj2.endurance = dis.readInt();
			}

			rs.closeRecordStore();
		}catch(Exception e) {}
	}
}
