/*
 * Runs the front-end screens of a MIDP game: the splash sequence, the menus, scrolling
 * instructions, hiscore name entry and table, the ending, the suspect briefing and the
 * stage-complete summary. Each screen method loads its sprites and strings, sets the static
 * paintAction to pick a branch in paint, then loops calling flip while changing fields that paint
 * reads, such as cur_selection, text_offset, clip_height, iy and anim_stage. When a screen ends,
 * paintAction usually goes back to 0 and its sprites are destroyed. keyPressed only records a code
 * in nKeyAction, which the menu loop reads and clears. Preferences live in ChaseMIDlet.user_vars
 * and are saved under "Prefs". Hiscores are written to record 1 of the "HiScore" record store.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;

public class Front extends SavageScreen implements CommandListener
{
    //
    // String resources.
    //

    public static final String[] ranks = {"1st", "2nd", "3rd", "4th"};
    /**
     * Strings read by fixed index (1 to 14) across several screens. show_menu, show_hiscore and
     * show_complete all load it from the same resource, so paint cases 2, 4 and 6 depend on one of
     * those having run first.
     */
    public String[] msgs = null;

    //
    // Constants & variables.
    //

    public Sprite crocketSpr = null;
    public Sprite bkSpr = null;
    public Sprite nokiaSpr = null;
    public Sprite enemySpr = null;
    public Sprite radioSpr = null;
    /**
     * Sound handle set by run, or -1 if loading fails. The splash starts it through playMusic, and
     * show_menu stops it when moving into menu row 3.
     */
    public int hTitleMusic = -1;
    public Font titleFont, menuFont;

    //
    // Key mappings.
    //
    public static int nKeyAction = 0;
    /**
     * Indexed by the same low nibble that key-redefinition menu entries use as an index into
     * user_vars. A non-null entry is shown in parentheses after the mapped key's name; null adds
     * nothing.
     */
    public static String[] hardKeyNames = { "2", "8", "4", "6", null, "5", null, null, null, null, null };

    
    /**
     * Small state value whose meaning depends on the running screen. In run it steps 0, 1, 2
     * through the splash, and paint case 1 switches on it. In show_menu, any value of 255 or more
     * ends the loop and returns.
     */
    public int action = 0;
    /**
     * In the hiscore table, the index of the last visible row (0 to 3). In the stage-complete
     * screen, the frame drawn for crocketSpr (0, then 1).
     */
    public int anim_stage = 0;
    /**
     * Frame counter: it paces row reveals in show_hiscore, and in show_complete it drives the
     * flashing lights and the one-time switch of anim_stage.
     */
    public int anim_counter = 0;
    /**
     * Set when a toggle or key binding changes. show_menu writes user_vars back to "Prefs" only if
     * this is true when it exits, then clears it.
     */
    public boolean bPrefsChange = false;

    //
    // String array and generic menu code.
    //
    // Each entry is an action type (upper bits) plus a parameter (low byte).
    public static final int[][] menu_action = {
        { 65536, 515, 65637, 513, 65791 },
        { 65539, 514, 512 },
        { 8200, 16384, 16385, 16386, 16387, 16389, 16388, 513 },
        { 8198, 8202, 8201, 512 },
        { 65540, 65536, 515, 65637, 513, 65791 }
    };
    /**
     * Filled in show_menu by slicing one flat string array in row order, so the resource must hold
     * at least as many strings as menu_action has entries in total (26).
     */
    public static String[][] menu_items = null;
    /**
     * cur_menu selects a row of menu_action/menu_items. Row 4 stands in for row 0 whenever
     * user_vars[7] is positive. cur_selection is an index within that row.
     */
    public int cur_menu = 0, cur_selection = 0;
    /**
     * menu_visible_items is how many rows fit: (height - 8) / font height, minus one. For example,
     * height 208 and font 16 give 200 / 16 = 12, minus 1 = 11. menu_offset is the first row drawn,
     * and menu_y is the y of that row.
     */
    public int menu_visible_items = 0, menu_offset = 0, menu_y = 0;
    /**
     * Red with a pulsing green channel, rebuilt each menu frame from flash_level, so the highlight
     * moves between red and yellow.
     */
    public int selection_colour;
    /**
     * Selection remembered from the main menu. It is restored when returning to menu 0 and at the
     * start of the next show_menu call.
     */
    public int last_option = 0;

    //
    // Painting code.
    //
    public static int paintAction = 0;


    //
    // Instructions screen.
    //

    public int iy, cur_y;
    /**
     * Number of filled entries in szLines after wrapping.
     */
    public int len;
    /**
     * Total pixel height of the wrapped text: font height + 2 per stored line. The scroll ends
     * once iy + text_height drops to 0 or below.
     */
    public int text_height = 0;
    /**
     * Wrapped instruction lines. The wrapping loop stops when all 96 slots are filled.
     */
    public String [] szLines;

    //
    // Hiscore code.
    //
    
    public String sInitials;
    /**
     * Non-null only while the hiscore name entry is on screen. commandAction sets it to null,
     * which is the signal show_hiscore's wait loop polls for.
     */
    public TextBox textBox;
    public Command okCmd;

    //
    // Suspect screen code.
    //

    public int clip_height, text_y, text_offset;
    /**
     * Text scrolled through the 119x13 window at (3, 30) by paint cases 3 and 4. It is a suspect
     * line in show_suspect and a stage line in show_complete.
     */
    public String suspect_text;
    public Font suspectFont;

    //
    // Statistics screen (on complete).
    //
    
    public int stage = 0;
    /**
     * (stage index + 1) * 100000, set in show_complete and added to curScore there.
     */
    public int stageBonus = 0;
    /**
     * Added to curScore by show_complete together with stageBonus and clearanceBonus.
     */
    public int timeBonus = 0;
    public int clearanceBonus = 0;
    /**
     * Gates the score rows in paint case 4. It turns true when the text scroll finishes or a key
     * is pressed during it.
     */
    public boolean bShowScore;

    /**
     * Stores the starting state. It also resets the static paintAction, so paint only blits the
     * back buffer until a screen picks another mode.
     */
    public Front (int initial_action)
    {
        action = initial_action;
        paintAction = 0;
    }

    // Draw everything to the backbuffer.
    public final void paint (Graphics gfx)
    {
        // Find out if we have requested to display the backbuffer.
        if (paintAction != 0)
        {
            // In modes other than 0, the drawing helpers target the live screen Graphics. In mode
            // 0 they point at gfxBuffer, and paint just copies imgBuffer.
            super.setGraphics (gfx);
        }
        else
        {
            super.setGraphics (gfxBuffer);
        }
        
        // paintAction modes: 0 blit buffer, 1 splash, 2 menu, 3 suspect briefing, 4 stage
        // complete, 5 key-redefine prompt, 6 hiscore table, 7 scrolling instructions.
        switch (paintAction) {
        case 0:
            // Just show the backbuffer.
            if (gfxBuffer != null)
                gfx.drawImage (imgBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);
            break;

        case 1:
            // Splash screens.
            switch (action) {
            case 0:
            {                
                // Clear the screen.
                super.clear();

                // Draw the logo.
                nokiaSpr.drawFrame (0);
            }
            break;

            case 1:
            {
            	// Second splash stage: background sprite plus four centred lines of text at the
            	// bottom of the screen.
            	super.clear ();

                // Draw the background.
                bkSpr.drawFrame(0);
                
                // Startup text.
                gfx.setFont(menuFont);
                gfx.setColor(0xffffff);
                super.clearClip ();

	              // Places the four text lines so the last one ends at the bottom edge. For
	              // example, height 208 and font 13 give y = 156, 169, 182 and 195.
	              int ty = super.pCanvas.nHeight - (menuFont.getHeight() * 4);

                // And the final "copyright" text.
			          if (super.pCanvas.nWidth > 100)
                    gfx.drawString("Copyright \u00A9 2004 Sample Games", super.pCanvas.nWidth >> 1, ty, Graphics.TOP | Graphics.HCENTER);
                else
                    gfx.drawString("\u00A9 2004 Sample Games", super.pCanvas.nWidth >> 1, ty, Graphics.TOP | Graphics.HCENTER);
                ty += menuFont.getHeight();
			        	gfx.drawString("Chase HQ \u00A9 Sample Arcade", super.pCanvas.nWidth >> 1, ty, Graphics.TOP | Graphics.HCENTER);
                ty += menuFont.getHeight();
             	  gfx.drawString("Corporation & TM", super.pCanvas.nWidth >> 1, ty, Graphics.TOP | Graphics.HCENTER);
                ty += menuFont.getHeight();
             	  gfx.drawString("All Rights Reserved", super.pCanvas.nWidth >> 1, ty, Graphics.TOP | Graphics.HCENTER);
            }
            break;
            }
            break;

        case 2:
            // Menu.
            {
                super.clear();

                // Draw the background.
                bkSpr.drawEx(0, super.pCanvas.nHeight - bkSpr.nHeight, 0, 0);

                super.clearClip ();

                gfx.setFont(menuFont);
                // Rows are laid out from menu_y, each one font height + 2 pixels below the
                // previous one.
                int draw_y = this.menu_y;

                // Draws only the window menu_offset .. menu_offset + menu_visible_items - 1, also
                // clipped to the row length.
                for (int i = this.menu_offset; i < menu_items[cur_menu].length && i < (this.menu_offset + menu_visible_items); i ++)
                {
                    if (i == cur_selection)
                        gfx.setColor(selection_colour);
                    else
                        gfx.setColor(0xffff00);

                    // Work out what text to display based on preference type.
                    String name = "";
                    // This local shadows the field action. It holds the entry's encoded type and
                    // parameter.
                    int action = menu_action[cur_menu][i];
                    // Clearing the low byte leaves the type. For example, 16389 gives type 16384
                    // with parameter 5, and 8202 gives type 8192 with parameter 10.
                    switch (action & ~0xff)
                    {
                    case 512:
                    case 65536:
                    default:
                        name = menu_items[cur_menu][i];
                        break;

                    case 16384:
                        // Key entries show the name of the key code stored in
                        // user_vars[parameter]. For 16385, index 1 gives the key name followed by
                        // "(8)". For 16388, hardKeyNames[4] is null, so no suffix is added.
                        name = menu_items[cur_menu][i] + ": " + super.pCanvas.getKeyName (ChaseMIDlet.user_vars[action & 0xf]);
                        if (hardKeyNames[action & 0xf] != null)
                            name += "(" + hardKeyNames[action & 0xf] + ")";
                        break;

                    case 8192:
                        name = menu_items[cur_menu][i] + ": ";                        
                        // Values below 4 are treated as on/off: 0 shows msgs[10] and 1 to 3 show
                        // msgs[9]. Any value of 4 or more shows "n/a", and the toggle in show_menu
                        // leaves it unchanged.
                        if (ChaseMIDlet.user_vars[action & 0xf] < 4)
                        {
                            if (ChaseMIDlet.user_vars[action & 0xf] == 0)
                                name += msgs[10];
                            else
                                name += msgs[9];
                        }
                        else
                        {
                            name += "n/a";
                        }
                        break;
                    }
                    gfx.drawString(name, super.pCanvas.nWidth >> 1, draw_y, Graphics.TOP | Graphics.HCENTER);
                    // Must match the spacing the layout assumes; menu_y is computed from font
                    // height alone, without the extra 2 pixels.
                    draw_y += menuFont.getHeight() + 2;
                }
            }
            break;

        case 3:
            // Suspect briefing.
            // Draw the base image.
            radioSpr.drawEx (0, 0, 0, 0);

            // Reveal the suspect car as clip_height grows.
            gfx.setClip (enemySpr.x, enemySpr.y, enemySpr.nWidth, clip_height);
            // clip_height grows one row per frame in show_suspect, so the car is revealed from the
            // top down.
            enemySpr.drawEx (enemySpr.x, enemySpr.y, 0, 8);
        
            // Draw the text.
            gfx.setClip (3, 30, 119, 13);
            // The text is drawn at 3 - text_offset, so raising text_offset scrolls it left. The
            // starting value of -119 puts it at x = 122, the right edge of the 119-pixel window.
            gfx.setColor (0xffff00);
            gfx.setFont (suspectFont);
            gfx.drawString(suspect_text, 3 - text_offset, 30 + text_y, Graphics.TOP | Graphics.LEFT);
            break;
        
        case 4:
            // Stage complete.
            {
                // Draw the framework of the screen.
                bkSpr.drawFrame (0);

                // Draw the enemy car.
                enemySpr.drawFrame (0);

                // And draw Crocket.
                if ( crocketSpr != null )
                {
                    // Frame 0 until anim_counter first reaches 8, then frame 1 for the rest of the
                    // screen.
                    crocketSpr.drawFrame (anim_stage);
                }

                // Turn off clipping.
                super.clearClip ();

                // Work out where the score column goes.
                int score_x = super.pCanvas.nWidth >> 1;
                // The score column starts at mid-screen unless that leaves less room than the
                // sample string needs. In that case it is right-aligned with a 2-pixel margin.
                if ( score_x < menuFont.stringWidth("0x100000") )
                    score_x = super.pCanvas.nWidth - menuFont.stringWidth("0x100000") - 2;

                // Flash the lights every other frame.
            	if ((anim_counter & 2) > 0)
                {
                    // anim_counter & 2 is set for counts 2, 3, 6, 7, 10, 11, 14 and 15, so the
                    // lights are on for two frames and off for two.
                    gfx.setColor ( 0xffc90d );
                    gfx.fillRect ( 83, bkSpr.y + 85, 3, 1 );

                    gfx.setColor ( 0xdd0707 );
            		gfx.fillRect ( 62, bkSpr.y + 70, 2, 2 );
                }

                // Draw the header.
            	int ty = 4;
            	gfx.setColor (0x3050dd);
            	// Fills the band above the background sprite, from y = 0 down to bkSpr.y.
            	gfx.fillRect(0, 0, super.pCanvas.nWidth, bkSpr.y);
            	gfx.setFont(menuFont);

                // Draw the stage header with a drop shadow.
            	gfx.setColor(0x000000);
            	// The black copy offset by 2 pixels, drawn first, forms the shadow under the red
            	// header.
            	gfx.drawString(msgs[14] + " " + stage + " " + msgs[11], (super.pCanvas.nWidth >> 1) + 2, ty + 2, Graphics.TOP | Graphics.HCENTER); 
            	gfx.setColor(0xf70000);
            	gfx.drawString(msgs[14] + " " + stage + " " + msgs[11], super.pCanvas.nWidth >> 1, ty, Graphics.TOP | Graphics.HCENTER); 

                // Find out how much space (vertical) we have to work with.
                int space = (super.pCanvas.nHeight - (6 * menuFont.getHeight())) / 3;

                // Now draw the stage results.
            	ty += (space + menuFont.getHeight());

                // Layout: space = (height - 6 font heights) / 3, and rows start at 4 + space +
                // font height. For example, height 208 and font 16 give space = 37, so the first
                // row is at 57.
                if ( bShowScore ) {
                	gfx.setColor ( 0x000000 );
                	gfx.drawString ( msgs[2], 2 + 2, ty + 2, Graphics.TOP | Graphics.LEFT );
                	gfx.setColor ( 0xffff00 );
                	gfx.drawString ( msgs[2], 2, ty, Graphics.TOP | Graphics.LEFT );
                	gfx.setColor ( 0x000000 );
                	// The level count is shown followed by the literal text "x100000"; no
                	// multiplication is done here.
                	gfx.drawString ( ChaseMIDlet.scoreLevel + "x100000", score_x + 2, ty + 2, Graphics.TOP | Graphics.LEFT );
                	gfx.setColor ( 0xffffff );
                	gfx.drawString ( ChaseMIDlet.scoreLevel + "x100000", score_x, ty, Graphics.TOP | Graphics.LEFT );

                    // Only when the spare gap is at least a line high does msgs[1] get its own
                    // line plus a gap of space. Otherwise the next row just moves down one line.
                    if (space >= menuFont.getHeight())
                    {
                        ty += menuFont.getHeight();

                    	gfx.setColor ( 0x000000 );
                    	gfx.drawString ( msgs[1], 2 + 2, ty + 2, Graphics.TOP | Graphics.LEFT );
                    	gfx.setColor ( 0xffff00 );
                    	gfx.drawString ( msgs[1], 2, ty, Graphics.TOP | Graphics.LEFT );

                        ty += space;
                    }
                    else
                    {
                        ty += menuFont.getHeight();
                    }
                    
                	gfx.setColor ( 0x000000 );
                	gfx.drawString ( msgs[3], 2 + 2, ty + 2, Graphics.TOP | Graphics.LEFT );
                	gfx.setColor ( 0xffff00 );
                	gfx.drawString ( msgs[3], 2, ty, Graphics.TOP | Graphics.LEFT );
                	gfx.setColor ( 0x000000 );
                	gfx.drawString ( ChaseMIDlet.scoreTime + "x5000", score_x + 2, ty + 2, Graphics.TOP | Graphics.LEFT );
                	gfx.setColor ( 0xffffff );
                	gfx.drawString ( ChaseMIDlet.scoreTime + "x5000", score_x, ty, Graphics.TOP | Graphics.LEFT );

                    if (space >= menuFont.getHeight())
                    {
                        ty += menuFont.getHeight();

                    	gfx.setColor ( 0x000000 );
                    	gfx.drawString ( msgs[1], 2 + 2, ty + 2, Graphics.TOP | Graphics.LEFT );
                    	gfx.setColor ( 0xffff00 );
                    	gfx.drawString ( msgs[1], 2, ty, Graphics.TOP | Graphics.LEFT );

                        ty += space;
                    }
                    else
                    {
                        ty += menuFont.getHeight();
                    }
                    
                	gfx.setColor ( 0x000000 );
                	gfx.drawString ( msgs[6], 2 + 2, ty + 2, Graphics.TOP | Graphics.LEFT );
                	gfx.setColor ( 0xffff00 );
                	gfx.drawString ( msgs[6], 2, ty, Graphics.TOP | Graphics.LEFT );
                	gfx.setColor ( 0x000000 );
                	// curScore already includes the bonuses, because show_complete adds them
                	// before this screen is first drawn.
                	gfx.drawString ( ChaseMIDlet.curScore + " ", score_x + 2, ty + 2, Graphics.TOP | Graphics.LEFT );
                	gfx.setColor ( 0xffffff );
                	gfx.drawString ( ChaseMIDlet.curScore + " ", score_x, ty, Graphics.TOP | Graphics.LEFT );
                }
                
                // Draw the information.
                gfx.setClip (3, 30, 119, 13);
                // Same clipped scroll window and text offsets as the suspect briefing, so both
                // screens scroll suspect_text in the same way.
                gfx.setColor (0xffff00);
                gfx.setFont(suspectFont);
                gfx.drawString(suspect_text, 3 - text_offset, 30 + text_y, Graphics.TOP | Graphics.LEFT);
            }
            break;

        case 5:
            // Waiting for a key to be redefined.
            super.clear();
            bkSpr.drawEx (0, super.pCanvas.nHeight - bkSpr.nHeight, 0, 0);
            gfx.setFont(menuFont);
            gfx.setColor(selection_colour);
            // selection_colour keeps pulsing here because the redefine wait loop in show_menu
            // recomputes it every frame.
            gfx.drawString(msgs[12], super.pCanvas.nWidth >> 1, (super.pCanvas.nHeight - 16) >> 1, Graphics.TOP | Graphics.HCENTER);
            break;

        case 6:
            // Hiscore table.
            {
                super.clear ();

                // Draw the background.
                bkSpr.drawFrame (0);

                // Turn off clipping.
                super.clearClip ();

                // Let's hope there is enough room to display the title properly.
                int top_space = super.pCanvas.nHeight - ( titleFont.getHeight() + 2 + (menuFont.getHeight() * 6) + 10 );
                // top_space is half of the height left after the title, a 2-pixel gap, six menu
                // lines and 10 pixels. For example, 208 - (20 + 2 + 96 + 10) = 80, halved to 40.
                // If it is negative, the title is skipped and the table starts at y = 2.
                int ty;
                top_space >>= 1;

                if ( top_space >= 0 )
                {
                    gfx.setFont(titleFont);
                	// The title is centred with the full screen width (nScrWidth), while the other
                	// screens use nWidth.
                	int init_x = super.pCanvas.nScrWidth - titleFont.stringWidth(msgs[4]);
                	init_x >>= 1;
                	ty = top_space;
                	gfx.setColor(0x000000);
                	gfx.drawString(msgs[4], init_x + 1, ty + 1, Graphics.TOP | Graphics.LEFT); 
                	gfx.setColor(0xff0000);
                	gfx.drawString(msgs[4], init_x, ty, Graphics.TOP | Graphics.LEFT); 
                    ty += titleFont.getHeight() + menuFont.getHeight();
                }
                else
                    ty = 2;

                
                gfx.setFont(menuFont);

                gfx.setColor(0x000000);
                // Fixed column x positions: score at 2, level at 66, name at 100 and rank at 200,
                // each drawn with a 1-pixel black shadow.
                gfx.drawString(msgs[5], 200 + 1, ty + 1, Graphics.TOP | Graphics.LEFT);
                gfx.drawString(msgs[6],           2 + 1, ty + 1, Graphics.TOP | Graphics.LEFT);
                gfx.drawString(msgs[7],                    66 + 1, ty + 1, Graphics.TOP | Graphics.LEFT);
                gfx.drawString(msgs[8],                   100 + 1, ty + 1, Graphics.TOP | Graphics.LEFT);
                gfx.setColor(0xffff00);
                gfx.drawString(msgs[5], 200, ty, Graphics.TOP | Graphics.LEFT);
                gfx.drawString(msgs[6],           2, ty, Graphics.TOP | Graphics.LEFT);
                gfx.drawString(msgs[7],                    66, ty, Graphics.TOP | Graphics.LEFT);
                gfx.drawString(msgs[8],                   100, ty, Graphics.TOP | Graphics.LEFT);

                ty += menuFont.getHeight() + 2;
                // Draws rows 0 through anim_stage, so the table grows as show_hiscore raises
                // anim_stage from 0 to 3. ranks has four entries, which caps anim_stage at 3.
                for ( int i = 0; i <= anim_stage; i++ )
                {
                    // sInitials is reassigned on every row, so after a repaint it holds the last
                    // name drawn.
                    sInitials = ChaseMIDlet.hiScoreNames[i];
                	gfx.setColor(0xffffff);
                    gfx.drawString( ranks[i], 200, ty, Graphics.TOP | Graphics.LEFT);
                	gfx.drawString( Integer.toString(ChaseMIDlet.hiScores[i]), 2, ty, Graphics.TOP | Graphics.LEFT);
                	gfx.drawString( Integer.toString(ChaseMIDlet.hiScoreLevels[i]), 66, ty, Graphics.TOP | Graphics.LEFT);
                	gfx.drawString( ChaseMIDlet.hiScoreNames[i], 100, ty, Graphics.TOP | Graphics.LEFT);
                	ty += menuFont.getHeight() + 2;
                }
            }
            break;
              
        case 7:
            // Scrolling text.
            super.clear ();
            gfx.setFont(menuFont);
            gfx.setColor(0xc6d6c6);
            // A 1-pixel border rectangle with the text panel inside it. Both are text_height tall
            // and start at the current scroll position iy.
            gfx.fillRect(7, iy-1, super.pCanvas.nWidth - 15, text_height);
            gfx.setColor(0xe7c694);
            gfx.fillRect(8, iy, super.pCanvas.nWidth - 16, text_height);
            // zz grows for every index, including null entries, so each line keeps a fixed offset
            // from iy.
            for (int i = 0, zz = 0; i < len; i++)
            {
               if (szLines[i] != null)
               {
                  cur_y = iy + zz;
                  gfx.setColor(0x525252);
                  int xx = (super.pCanvas.nWidth >> 1) + 2;
                  // Lines fully above or below the screen are skipped. Each visible line gets a
                  // 1-pixel rule just under its baseline area.
                  if (cur_y > -gfx.getFont().getHeight() && cur_y < super.pCanvas.nHeight)
                  {
                     gfx.drawString(szLines[i], xx, cur_y, Graphics.TOP | Graphics.HCENTER);
                     gfx.setColor(0xd69400);
                     gfx.fillRect(12, cur_y + menuFont.getHeight() - 1, super.pCanvas.nWidth - 24, 1);
                  }
               }
               zz += gfx.getFont().getHeight() + 2;
            }
            break;
        }
    }
    
    //
    // Do the splash screen display.
    //
    public final int run()
    {
        // Returned unchanged, so run always returns 0.
        int exit_code = 0;
        
        // Start processing the event loop.
        action = 0;
        super.setGraphics (gfxBuffer);
        
        try
        {
            // Resource bundles are opened by numeric id before loading from them. A second bundle
            // is opened below for the sound.
            super.resOpenBundle(351456, 0);

        	// Load the user-preferences.
        	ChaseMIDlet.user_vars = super.resLoadIntArray(3020100);
            // user_vars first comes from a resource array and is then passed to loadPrefs along
            // with the "Prefs" name.
            super.loadPrefs("Prefs", ChaseMIDlet.user_vars);

            // Load the hiscore entries.
            loadHiScores();

            //
            // Load sprite resources.
            //

            bkSpr = Sprite.load(1, 1, 28902530, -1, this, 2);
            nokiaSpr = Sprite.load(1, 1, 26870811, -1, this, 0);

            super.resOpenBundle(60866, 0);
            hTitleMusic = super.sndLoad(8520533);
        }
        catch (IOException e)
        {
            // An IOException is only printed. Execution carries on into positioning and the splash
            // loop with whatever was loaded.
            e.printStackTrace();
        }

        // nokiaSpr is centred on the full screen size, while bkSpr below uses nWidth/nHeight.
        nokiaSpr.x = (super.pCanvas.nScrWidth - nokiaSpr.nWidth) >> 1;
        nokiaSpr.y = (super.pCanvas.nScrHeight - nokiaSpr.nHeight) >> 1;
        
        //
        // Create the fonts we'll use.
        //
        titleFont = super.selectFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, 4);
        menuFont = super.selectFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, 20);

        // Do a black clear.
        super.gfxBuffer.setColor ( 0x000000 );
        // Clears gfxBuffer, the target set above, before the first flip shows anything.
        super.gfxBuffer.fillRect (0, 0, super.pCanvas.nWidth, super.pCanvas.nHeight);

        // Create various variables we need.
        long tick_count = System.currentTimeMillis(), new_count = 0;
        
        //
        // Centre the background horizontally, just above the middle of the screen.
        //
        bkSpr.x = (super.pCanvas.nWidth - bkSpr.nWidth) >> 1;
        // Puts the bottom of bkSpr 6 pixels above mid-height. For example, height 208 and a
        // 60-pixel sprite give y = 104 - 60 - 6 = 38.
        bkSpr.y = (super.pCanvas.nHeight >> 1) - bkSpr.nHeight - 6;

        paintAction = 1;
        super.flip (0);

        // State machine: state 0 holds for 2000 ms, then resets the timer and starts the music.
        // State 1 leaves after 3000 ms, or after 1000 ms if a key was pressed. State 2 sets 255 to
        // end the loop.
        while (action < 255)
        {
            switch (action)
            {
            case 0:
                if (new_count >= 2000)
                {
                    // Change to the next state (stay visible for a little while).
                    tick_count = System.currentTimeMillis();
                    new_count = 0;
                    action ++;
                    playMusic (hTitleMusic, 1, 100);
                }
                break;
                
            case 1:
                if (new_count >= 3000 || (new_count >= 1000 && super.hasKeyPressed()))
                {
                    // Change to the next state (stay visible for a little while).
                    action ++;
                }
                break;

            case 2:
                action = 255;
                break;

            default:
                break;
            }
        
            // Update the "time" passed.
            new_count = System.currentTimeMillis() - tick_count;

            // new_count is measured from the system clock, so the splash timings do not depend on
            // how long flip takes.
            super.flip (50);
        }

        // Turn off display.
        paintAction = 0;
        
        // Free background resource held by sprite.
        bkSpr.destroy ();
        // nokiaSpr is not destroyed here; only bkSpr and the two fonts are released.
        bkSpr = null;
        titleFont = null;
        menuFont = null;
        
        // And run the garbage collector.
        System.gc ();
        return exit_code;
    }

    public final int show_menu ()
    {
        // Set only by an exit entry (type 65536) to that entry's low byte. For example, 65637
        // returns 101.
        int exit_code = 0;
        int i, j, count;

        //
        // Load the resources of this state.
        //
        try
        {
        	super.resOpenBundle(351456, 0);

        	bkSpr = Sprite.load(1, 1, 158007296, -1, this, 2);
        	msgs = super.resLoadStringArray(8328404);
            // msgs[13] is published to ChaseMIDlet.sLoading for use outside this screen.
            ChaseMIDlet.sLoading = msgs[13];
            String[] pre_items = super.resLoadStringArray(14488453);
            menu_items = new String[menu_action.length][];
            
            // Slices the flat string array in row order. Row 0 takes pre_items 0 to 4, row 1 takes
            // 5 to 7, row 2 takes 8 to 15, row 3 takes 16 to 19 and row 4 takes 20 to 25.
            for ( count = i = 0; i < menu_action.length; i ++ )
            {
                menu_items[i] = new String[menu_action[i].length];
                for ( j = 0; j < menu_action[i].length; j ++, count++ )
                {
                    menu_items[i][j] = pre_items[count];
                }
            }
                
            // Any loading exception is swallowed, so menu_items and msgs keep whatever was
            // assigned before the failure.
            pre_items = null;
        }
        catch (Exception e)
        {
        }

        // Ensure that we don't get any key-presses floating around which would
        // prevent the menu from working (bit of a hack).
        super.getKeyPressed ();
        // Discards a navigation code left over from an earlier screen, because keyPressed keeps
        // writing nKeyAction while other screens run.
        nKeyAction = 0;

        //
        // Initialise everything.
        //
        action = 0;
        menuFont = super.selectFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, 12);

        cur_menu = 0;
        // user_vars[7] holds the stage stored by show_suspect and cleared by show_ending. While it
        // is positive, the main menu is row 4, which adds a leading exit entry with code 4.
        if (cur_menu == 0 && ChaseMIDlet.user_vars[7] > 0)
            cur_menu = 4;
        
        // Centres the list vertically, but never higher than y = 4. For example, height 208, 5
        // items and font 15 give (208 - 75) / 2 = 66.
        menu_y = super.pCanvas.nHeight - (menu_items[cur_menu].length * menuFont.getHeight());
        menu_y >>= 1;
        if (menu_y < 4) {
            menu_y = 4;
        }
        menu_visible_items = (super.pCanvas.nHeight - 8) / menuFont.getHeight();
        --menu_visible_items;

        // The remembered option is only reused if it exists in the chosen row; otherwise it falls
        // back to the first item.
        cur_selection = last_option;
        if (cur_selection >= menu_items[cur_menu].length) {
            cur_selection = 0;
        }
        // flash_level moves by flash_delta every frame and bounces at 0 and 255.
        int flash_level = 0, flash_delta = 32;

        // The main menu loop.
        paintAction = 2;
        // The first flip shows the menu before any input is handled.
        super.flip (0);
        
        // The loop ends only through the return below, once action reaches 255 or more.
        while (true)
        {
            // Make the selected menu item pulse in and out.
            flash_level += flash_delta;
            // flash_level bounces between 0 and 255 in steps of 32, giving a green channel that
            // pulses the selection between red and yellow.
            if (flash_level > 255) { flash_delta = -flash_delta; flash_level = 255; }
            if (flash_level < 0) { flash_delta = -flash_delta; flash_level = 0; }
            // For example, flash_level 128 gives 0xff8000, an orange between the red and yellow
            // extremes.
            selection_colour = 0xff0000 | (flash_level << 8);
            
            switch (action) {
            default:
                // Codes come from keyPressed: 1 up, 2 down, 5 select, 6 back. Left and right (3,
                // 4) fall into the default and do nothing.
                switch (nKeyAction)
                {
                case 1:
                    // Move the selection up.
                    cur_selection--;
                    // Moving up from the first item wraps to the last one. The scroll window then
                    // shifts so the selection stays visible. For example, with 4 visible rows and
                    // offset 0, selecting row 4 sets the offset to 1.
                    if (cur_selection < 0)
                        cur_selection = menu_items[cur_menu].length - 1;

                    if (cur_selection < menu_offset)
                        menu_offset = cur_selection;
                    else if (cur_selection >= (menu_offset + menu_visible_items))
                        menu_offset = cur_selection - (menu_visible_items - 1);
                    break;
                    
                case 2:
                    // Move the selection down.
                    cur_selection++;
                    // Moving down past the end wraps to the first item and resets the scroll
                    // window to the top.
                    if (cur_selection >= menu_items[cur_menu].length)
                    {
                        cur_selection = 0;
                        menu_offset = 0;
                    }

                    if (cur_selection < menu_offset)
                        menu_offset = cur_selection;
                    else if (cur_selection >= (menu_offset + menu_visible_items))
                        menu_offset = cur_selection - (menu_visible_items - 1);
                    break;
                    
                // Back selects the row's last entry and, with no break, falls into case 5, so it
                // activates that entry. The last entry is a menu switch or, in rows 0 and 4, exit
                // code 255.
                case 6:
                    // Jump to the last menu item (usually "back").
                	cur_selection = menu_action[cur_menu].length - 1;
                    
                case 5:
              		    // Store the last option on the main menu.
              		    int key_action = menu_action[cur_menu][cur_selection];
              		    // Only row 0 updates last_option; selections made in row 4 are not
              		    // remembered.
              		    if (cur_menu == 0)
              			    last_option = cur_selection;

                    // Get the type of action.
              		    switch (key_action & ~0xff)
                    {
                    // The low byte is the target row. 512 goes to menu 0, 513 to menu 1, 514 to
                    // menu 2 and 515 to menu 3. Returning to 0 restores last_option, and row 4
                    // again replaces row 0 while a stage is saved.
                    case 512:
                        // Change to another menu.
                        action = 1;
                        cur_selection = 0;
                        cur_menu = key_action & 0xff;
                        if (cur_menu == 0)
                            cur_selection = last_option;
                        // Entering menu 3 stops the title music started in run.
                        if (cur_menu == 3)
                            super.sndStop(hTitleMusic);
              			  
                        if (cur_menu == 0 && ChaseMIDlet.user_vars[7] > 0)
                            cur_menu = 4;
              				
                        // Layout is recomputed for the new row's length, and the scroll window
                        // returns to the top.
                        menu_y = super.pCanvas.nHeight - (menu_items[cur_menu].length * menuFont.getHeight());
                        menu_y >>= 1;
                        if (menu_y < 4) {
                            menu_y = 4;
                        }
                        menu_visible_items = (super.pCanvas.nHeight - 8) / menuFont.getHeight();
                        --menu_visible_items;
                        menu_offset = 0;
                        break;

                    // The parameter's low nibble picks the preference. For example, 8200 toggles
                    // user_vars[8] and 8198 toggles user_vars[6]. Values of 4 or more are left as
                    // they are, but the change flag is still set.
                    case 8192:
                        // Toggle boolean.
                        if (ChaseMIDlet.user_vars[key_action & 0xf] < 4)
                        {
                            if (ChaseMIDlet.user_vars[key_action & 0xf] == 0)
                                ChaseMIDlet.user_vars[key_action & 0xf] = 1;
                            else
                                ChaseMIDlet.user_vars[key_action & 0xf] = 0;
                        }
                        bPrefsChange = true;
                        break;

                    // The parameter picks which binding to replace: 16384 to 16389 cover user_vars
                    // 0 to 5. The prompt is shown through paint mode 5 until a key arrives.
                    case 16384:
                        // Redefine a key.
                        paintAction = 5;
                        action = 2;
                        bPrefsChange = true;
                        super.hasKeyPressed();  // Flush key.

                        // Flash "Hit key now" message until key is pressed.
                        super.flip (0);
                        while ( super.hasKeyPressed() == false ) {
                            // Make the selected menu item pulse in and out.
                            flash_level += flash_delta;
                            if (flash_level > 255) { flash_delta = -flash_delta; flash_level = 255; }
                            if (flash_level < 0) { flash_delta = -flash_delta; flash_level = 0; }
                            selection_colour = 0xff0000 | (flash_level << 8);
                            super.flip (50);
                        }

                        // The raw key code from getKeyPressed becomes the new binding. Clearing
                        // nKeyAction drops the navigation code that keyPressed also recorded for
                        // that same key.
                        ChaseMIDlet.user_vars[key_action & 0xf] = super.getKeyPressed();
                        nKeyAction = 0;
                        paintAction = 2;
                        action = 0;
                        break;

                    // The low byte becomes the new action. A low byte of 255 would end the menu
                    // with exit_code still 0.
                    case 32768:
                        action = key_action & 0xff;
                        break;

                    // For example, 65791 exits with code 255 and 65540 exits with code 4.
                    case 65536:
                        // Exit.
                        exit_code = key_action & 0xff;
                        action = 255;
                        break;
                    }
                    break;
                default:
                    break;
                }

                // Clearing each frame means one key press triggers one move or selection.
                nKeyAction = 0;
                super.flip (50);

                // On exit: save prefs if they changed, free the background, reset sound, and
                // return the chosen code.
                if (action >= 255)
                {
                    paintAction = 0;

                    // Store preferences (if required).
                    if (bPrefsChange)
                    {
                        super.savePrefs("Prefs", ChaseMIDlet.user_vars);
                        bPrefsChange = false;
                    }
                    
                    // Free resources.
                    bkSpr.destroy();
                    bkSpr = null;

                    menuFont = null;
                    
                    // And run the garbage collector.
                    System.gc();

                    super.pCanvas.sndReset ();
                    
                    return exit_code;
                }
            }
        }
    }

    public final void show_instructions ()
    {
    	// Holds two texts: index 0 is used outside arcade mode, index 1 in arcade mode.
    	String[] szInst = null;
        String szRawText;
        // st_ix is the start of the line being built, sp_ix the next break candidate, and chp the
        // next newline.
        int st_ix = 0, sp_ix = 0, chp = 0;
        byte mode = 0;
        //
        // Get the generic instructions.
        //
        super.resOpenBundle(351456, 0);
        try {
        	// Any loading exception is swallowed, leaving szInst null for the lookup below.
        	szInst = super.resLoadStringArray(72946621);
        }
        catch (Exception e)
        {
        }

        // Show a different set of instructions based on the game mode we chose.
        if (ChaseMIDlet.bArcadeMode == false)
            szRawText = szInst[0];
    	else
            szRawText = szInst[1];

    	// Replace "%n" in the text with the name of the key stored in user_vars[n].
        String [] key_names = new String[6];
        
        // Names for the six bindings, user_vars 0 to 5, used to expand "%0" to "%5" in the text.
        key_names[0] = super.pCanvas.getKeyName (ChaseMIDlet.user_vars[0]);
        key_names[1] = super.pCanvas.getKeyName (ChaseMIDlet.user_vars[1]);
        key_names[2] = super.pCanvas.getKeyName (ChaseMIDlet.user_vars[2]);
        key_names[3] = super.pCanvas.getKeyName (ChaseMIDlet.user_vars[3]);
        key_names[4] = super.pCanvas.getKeyName (ChaseMIDlet.user_vars[4]);
        key_names[5] = super.pCanvas.getKeyName (ChaseMIDlet.user_vars[5]);
        int percent_pos;
        // Each "%" must be followed by a digit 0..5; any other character indexes key_names out of
        // range, and a "%" as the last character throws from charAt.
        while ( ( percent_pos = szRawText.indexOf("%")) >= 0 )
        {
            if ( percent_pos >= 0 )
            {
                // For example, "press %3" becomes "press " plus key_names[3]. The two characters
                // "%3" are dropped, and the search restarts from the beginning of the new string.
                int i = szRawText.charAt(percent_pos + 1) - '0';
                szRawText = szRawText.substring(0, percent_pos) + key_names[i] + szRawText.substring(percent_pos + 2);
            }
        }
        
        // Leaves a 16-pixel margin on each side of the screen.
        int reqWidth = super.pCanvas.nWidth - 32;
        menuFont = super.selectFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, 14);
        super.gfxBuffer.setFont (menuFont);

        len = 0;
        szLines = new String[96];
        text_height = 0;
        boolean wrap = false;
        int sp_orig = 0;

        // Greedy word wrap. sp_orig marks how far the current line is known to fit. Each pass
        // finds the next space or newline after it, and either extends the line or stores it and
        // starts the next line at sp_orig.
        do
        {
           // Check for space...
           sp_ix = szRawText.indexOf(' ', sp_orig);
           if ( sp_ix < 0 )
              sp_ix = szRawText.length();

           // Check for newline...
           chp = szRawText.indexOf('\n', sp_orig);
           if ( chp < 0 )
              chp = szRawText.length();

           // Does newline come before space...
           if ( chp < sp_ix )
           {
              sp_ix = chp;
              wrap = true;
           }

           // Are we at the end of the line...
           if ( sp_ix >= szRawText.length() )
              wrap = true;

           // Set only when a single word is too wide and has to be split.
           boolean hyphen = false;
           
           // Measure the current line up to the next break.
           if (menuFont.substringWidth (szRawText, st_ix, sp_ix - st_ix - 1) <= reqWidth)
           {                // We can fit.
              // The measured width covers sp_ix - st_ix - 1 characters from st_ix. If that fits,
              // the line grows up to this break.
              sp_orig = sp_ix;
           }
           else
           {
              // We can't fit, either break at space or give up and halve the length of the string...
              if ( sp_orig == st_ix )
              {
                 // A word wider than the line is cut at the midpoint of the span and marked with a
                 // hyphen. For example, st_ix 10 and sp_ix 40 give sp_orig = 40 - 15 = 25. In the
                 // else branch, the line ends at the last break that fit.
                 sp_orig = sp_ix - ((sp_ix - st_ix) >> 1);
                 hyphen = true;
                 wrap = true;
              }
              else
                 wrap = true;
           }

           if ( wrap == true )
           {
              // Store the finished line.
              szLines[len++] = szRawText.substring(st_ix, sp_orig);

              // Removes a trailing carriage return, so text with CRLF line ends prints cleanly.
              if ( szLines[len-1].charAt(szLines[len-1].length() - 1) == '\r' )
                 szLines[len-1] = szLines[len-1].substring ( 0, szLines[len-1].length() - 1 );

              if ( hyphen == true )
                 szLines[len-1] = szLines[len-1].concat("-");

              // Increase the amount of text height.
              text_height += menuFont.getHeight() + 2;
           }

           // Skip spaces and line feeds.
           while ( sp_orig < szRawText.length() && ( (szRawText.charAt(sp_orig) == ' ') || (szRawText.charAt(sp_orig) == '\n') ) )
              sp_orig ++;
           
           // Jump to next word.
           if ( wrap == true )
           {
              // The next line starts after the skipped separators. If the loop stopped at the end
              // of the text, nothing is left to process.
              st_ix = sp_orig;
              wrap = false;
           }
        }
        while (sp_orig < szRawText.length() && len < szLines.length);

        //
        // Start the scroll.
        //
        iy = super.pCanvas.nHeight + 10;
        // Scrolling starts 10 pixels below the screen, at iy = height + 10.
        paintAction = 7;
        super.flip (0);

        // Scrolls one pixel per 50 ms frame, starting 10 pixels below the screen, until the
        // text has left the top; the right soft key (-7) exits early.
        while ( (iy + text_height) > 0 )
        {
            // Each pass moves the text up one pixel. paint case 7 redraws every line relative to
            // iy.
            --iy;
            super.flip (50);

            if ( anim_stage > 3 || super.getKeyPressed() == -7 )
            {
                paintAction = 0;
            	return;
            }
        }
    }

    /**
     * Called for any command on the name box. It copies the typed text into sInitials, detaches
     * the command and listener, and sets textBox to null, which releases the wait loop in
     * show_hiscore.
     */
    public final void commandAction (Command c, Displayable d) 
    {
        ChaseMIDlet.display.setCurrent(null);

  	    sInitials = textBox.getString();

        textBox.removeCommand (okCmd);
        okCmd = null;
        textBox.setCommandListener(null);
        textBox = null;
    }

    /**
     * ChaseMIDlet.hiScore is the slot for a new entry, or negative if there is none. With a slot,
     * the player's name is entered and saved first. Then the table is revealed one row at a time
     * and stays up until a key is pressed.
     */
    public final void show_hiscore()
    {
        // Do we have a new hiscore?
        System.gc ();
        if ( ChaseMIDlet.hiScore >= 0 )
        {
            // Let's wait for the user to enter his/her name.
            textBox = new TextBox("Hiscore", "", 3, TextField.ANY);
            textBox.addCommand (okCmd = new Command("OK", Command.OK, 1));
            textBox.setCommandListener (this);
            ChaseMIDlet.display.setCurrent (textBox);
            
            // Waits by yielding until commandAction clears textBox; that callback arrives on
            // another thread.
            while ( textBox != null )
            {
                Thread.yield ();
            }

            // Switches the display back to the game canvas after the name box is dismissed.
            ChaseMIDlet.display.setCurrent(super.pCanvas);
            System.gc ();
            
            // Store it in the current hiscore bracket.
            if ( sInitials != null && sInitials.length() > 0 )
                ChaseMIDlet.hiScoreNames[ChaseMIDlet.hiScore] = sInitials;
            else
                ChaseMIDlet.hiScoreNames[ChaseMIDlet.hiScore] = "...";

            // An empty or missing name is stored as "...", then all four entries are written back.
            saveHiScores ();
        }
        
        super.resOpenBundle(351456, 0);
        try
        {
        	// Any loading exception is swallowed, like the other loaders in this class.
        	bkSpr = Sprite.load(1, 1, 158007296, -1, this, 0);
            // String assets.
        	msgs = super.resLoadStringArray(8328404);
        }
        catch (Exception e) 
        {
        }

        // Force a really quick level of garbage collection.
        System.gc ();

        // Decide on some font based on screen resolution.
        titleFont = super.selectFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD | Font.STYLE_ITALIC, 4);
        menuFont = super.selectFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, 16);
        anim_counter = 0;
        anim_stage = 0;
        action ++;

        //
        // Position the background at the bottom of the screen.
        //
        bkSpr.x = 0;
        // The background sits at the bottom-left corner of the screen.
        bkSpr.y = super.pCanvas.nHeight - bkSpr.nHeight;

        paintAction = 6;
        super.flip (0);
        
        while (true)
        {
            // Reveal one more row of the table every 20 frames.
            if ( anim_counter ++ >= 20 )
            {
                // The test sees the values 0 to 20 before the reset, so a new row appears every 21
                // passes, three times in all.
                anim_counter = 0;
                
                if ( anim_stage < 3 )
                {
                    // The return value is ignored. This call is used as a key flush elsewhere in
                    // this class.
                    super.hasKeyPressed ();
                    anim_stage ++;
                }
            }
        
            super.flip (50);

            // The screen ends only after all four rows are shown and a key is pressed.
            if ( ( anim_stage >= 3 ) && ( super.hasKeyPressed() == true ) )
                break;
        }
        
        paintAction = 0;
        
        // Free background resource held by sprite.
        bkSpr.destroy ();
        bkSpr = null;
        
        // And run the garbage collector.
        System.gc ();
    }
    
    /**
     * Clears the saved stage and writes the prefs, so the menu returns to row 0. It then animates
     * the background, sun and sea sprites until a key is pressed, and frees them.
     */
    public final void show_ending ()
    {
    	Sprite sunSpr = null;
    	Sprite seaSpr = null;
    	int anim_frame = 0;

        // user_vars[7] = 0 stops show_menu from using row 4.
        ChaseMIDlet.user_vars[7] = 0;
    	super.savePrefs("Prefs", ChaseMIDlet.user_vars);

        //
        // Load resources.
        //
        try
        {
        	super.resOpenBundle(60866, 0);
        	bkSpr = Sprite.load(1, 1, 169738240, -1, this, 0);
        	sunSpr = Sprite.load(4, 1, 34013832, -1, this, 0);
        	seaSpr = Sprite.load(4, 1, 19596042, -1, this, 0);
        }
        catch (Exception e) 
        {
        }

        // Centre the images on the screen.
        bkSpr.x = (super.pCanvas.nScrWidth - bkSpr.nWidth) >> 1;
        // The sun and sea are placed at fixed offsets from the centred background: the sun at (0,
        // 35) and the sea at (100, 40).
        bkSpr.y = 	(super.pCanvas.nScrHeight - bkSpr.nHeight) >> 1;
        sunSpr.x = bkSpr.x;
        sunSpr.y = bkSpr.y + 35;
        seaSpr.x = bkSpr.x + 100;
        seaSpr.y = bkSpr.y + 40;

        // Flushes a pending key press, so the loop below waits for a new one.
        super.hasKeyPressed ();
        super.flip (0);
        do
        {
        	bkSpr.drawFrame (0);
        	// anim_frame runs from 0 to 7, and the shift shows each of frames 0 to 3 for two
        	// passes.
        	sunSpr.drawFrame (anim_frame >> 1);
        	seaSpr.drawFrame (anim_frame >> 1);

            // Advance the animation frame.
        	if ( ++anim_frame >= 8 )
        		anim_frame -= 8;
        	
           	super.flip (50);
        }
        while ( super.hasKeyPressed () == false );

       	bkSpr.destroy ();
       	bkSpr = null;
       	sunSpr.destroy ();
        sunSpr = null;
       	seaSpr.destroy ();
        seaSpr = null;
    }
   
    /**
     * Briefs the suspect for stage sid. It saves sid as the current stage, scrolls the suspect
     * text, then reveals the car and loops its animation. A key press or a timeout ends the
     * briefing. Always returns 0.
     */
    public final int show_suspect( int sid )
    {
        int idx = 0, music_channel = -1, sfx_radio = -1;
        // Sequence order for the car. idx runs from 0 to 63, and idx >> 4 picks seq 0 to 3, so
        // each sequence value is held for 16 frames.
        int[] seq = { 1, 0, 2, 1 };

        //
        // Store the current stage in the preferences.
        //
        ChaseMIDlet.user_vars[7] = sid;
    	// Persisting sid lets the main menu offer row 4 on the next show_menu call.
    	super.savePrefs("Prefs", ChaseMIDlet.user_vars);

        //
        // Load suspect animation.
        //
        try
        {
             super.resOpenBundle(351456, 0);
             // The string array and Game.enemy_file are indexed by sid; an out-of-range sid is
             // swallowed by the catch, leaving suspect_text null and the width measurement below
             // failing.
             suspect_text = super.resLoadStringArray(39650545)[sid];
             // Any loading exception is swallowed, and the code below still dereferences the
             // sprites.
             radioSpr = Sprite.load (1, 1, 68945289, -1, this, 2);
             enemySpr = Sprite.load (1, 1, Game.enemy_file[sid], -1, this, 48);
             enemySpr.prescaleCar(4);

              super.resOpenBundle(60866, 0);
              sfx_radio = super.sndLoad( 2950006 );
              music_channel = super.sndLoad(-1);
        }
        catch (Exception e)
        {
        }

        // Decide on some font based on screen resolution.
        suspectFont = super.selectFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, 100);
        // Top-left corner of a 55x38 area in which the car is centred.
        int base_graphics_x = 32, base_graphics_y = 51;
        
        //
        // Work out where to position the images.
        //

        // Enemy car.
        enemySpr.x = base_graphics_x + ((55 - enemySpr.nWidth) >> 1);
        // For example, a car 45 pixels wide gives x = 32 + (10 >> 1) = 37.
        enemySpr.y = base_graphics_y + ((38 - enemySpr.nHeight) >> 1);
        boolean done = false;

        //
        // Work out where to scroll the text.
        //
        clip_height = 0;
        // Centres the font in the 13-pixel window. For example, a font 11 pixels high gives text_y
        // = 1.
        text_y = (13 - suspectFont.getHeight()) >> 1;

        // Width of the text to scroll past.
        int iPixel = suspectFont.stringWidth (suspect_text);
        text_offset = -119; // Hide the text initially.


        paintAction = 3;
        // Flushes a pending key press before the briefing starts.
        super.hasKeyPressed();

        //
        // Start music.
        //
        playMusic (music_channel, 0, 100);
        playSound (sfx_radio, 1, 0);
        super.flip (0);
        int anim_frames = 0;

        while (true)
        {
           // Animate enemy car.
           enemySpr.setSequence (seq[idx >> 4]);
        
           // The text advances 4 pixels per frame until text_offset passes its width. Then
           // anim_frames counts up. For example, a width of 300 takes 105 frames (-119 + 4 * 105 =
           // 301), plus 16 more frames before the timeout.
           if (text_offset <= iPixel)
              text_offset += 4;
           else
              ++anim_frames;
           // The first trigger reveals the car at once by setting clip_height to full height. The
           // next trigger, from a key or the timeout, which stays true, sets done.
           if ( anim_frames > 15 || super.hasKeyPressed() == true )
           {
              if ( clip_height < enemySpr.nHeight )
                 clip_height = enemySpr.nHeight;
              else
                 done = true;
           }

           // The car is revealed one row per frame. Once it is fully visible, idx advances its
           // animation, wrapping at 64.
           if ( clip_height < enemySpr.nHeight )
              ++clip_height;
           else
           {
              if ( (++idx) >= 64 )
                 idx -= 64;
           }

           super.flip (50);

           if ( done == true )
           {
              break;
           }
        }

        super.clear ();
        paintAction = 0;

        // Sound is reset before the sprites are released.
        super.pCanvas.sndReset ();
        
        // Free background resource held by sprite.
        enemySpr.destroy ();
        enemySpr = null;
        radioSpr.destroy();
        radioSpr = null;
        suspectFont = null;

        // And run the garbage collector.
        System.gc ();
        return 0;
    }

    public final int show_complete( int my_stage )
    {
        String[] szInst = null;
        boolean done = false;
        int sfx_continue = -1;
        // The header shows a 1-based stage number, while my_stage indexes the enemy and text
        // arrays from 0.
        stage = my_stage + 1;


        // Load resources and then enter the main loop.
        try
        {
            super.resOpenBundle(351456, 0);
            bkSpr = Sprite.load(1, 1, 116853571, -1, this, 2);
            // crocketSpr may come back null, which is why every use of it below is checked.
            crocketSpr = Sprite.load(2, 1, -1, -1, this, 2);
        	msgs = super.resLoadStringArray(8328404);
        	
            // Load enemy sprite.
            enemySpr = Sprite.load (1, 1, Game.enemy_file[my_stage], -1, this, 48);
            enemySpr.prescaleCar(4);
        	szInst = super.resLoadStringArray(20845812);
            enemySpr.setSequence(0);
            // The car sits at a fixed position, independent of screen size.
            enemySpr.x = 127;
            enemySpr.y = 146;

            sfx_continue = super.sndLoad(-1);
        }
        catch (Exception e) 
        {
        }

        // Decide on some font based on screen resolution.
        menuFont = super.selectFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, 10);
        suspectFont = super.selectFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, 100);

        //
        // Position the background at the bottom of the screen.
        //
        bkSpr.y = super.pCanvas.nHeight - bkSpr.nHeight;
        
        if ( crocketSpr != null )
        {
            crocketSpr.x = 60;
            crocketSpr.y = bkSpr.y + 90;
        }

        // Width of the text to scroll past.
        int iPixel;

        // The scrolling text is the my_stage entry of this screen's own string array.
        suspect_text = szInst[my_stage];
        super.hasKeyPressed (); // Flush.

        //
        // Award stage bonus.
        //
        stageBonus = (my_stage + 1) * 100000;
        // For example, my_stage 2 adds 300000 plus the current time and clearance bonuses. This
        // runs once per call, before the loop.
        ChaseMIDlet.curScore += stageBonus + timeBonus + clearanceBonus;
        bShowScore = false;

        //
        // Work out where to scroll the text.
        //
        text_y = (13 - suspectFont.getHeight()) >> 1;
        // iPixel is the full text width. The scroll is done once text_offset exceeds it.
        iPixel = suspectFont.stringWidth (suspect_text);
        text_offset = -119; // Hide the text initially.
        
        paintAction = 4;
        anim_stage = 0;
        anim_counter = 0;

        while (true)
        {
        	// A key during the scroll jumps the text past its end and reveals the score. Once the
        	// text is done, the score stays shown and the next key press ends the screen.
        	if (text_offset <= iPixel)
        	{
        		text_offset += 4;
                if ( super.hasKeyPressed() == true )
                {
                    bShowScore = true;
                    text_offset = iPixel + 1;
                }
        	}
        	else
            {
                bShowScore = true;
                if ( super.hasKeyPressed() == true )
                {
                    done = true;
                }
            }
        	
            // Advance the animation; the sound plays when the second frame is first shown.
            if ( ++anim_counter >= 16 )
                anim_counter = 8;

            // anim_counter counts 1 to 15 and then cycles 8 to 15, so this fires exactly once,
            // when the counter first reaches 8.
            if ( anim_counter >= 8 && anim_stage == 0 )
            {
                anim_stage = 1;
                playSound (sfx_continue, 1, 1);
            }

            super.flip (50);

            if ( done == true )
            {
                break;
            }
        }

        paintAction = 0;

       	bkSpr.destroy ();
       	bkSpr = null;
       	// Free enemy sprite.
       	enemySpr.destroy ();
        enemySpr = null;
        // crocketSpr is destroyed only if it loaded; the field is cleared either way.
        if ( crocketSpr != null )
        {
        	crocketSpr.destroy ();
        }

        crocketSpr = null;
        
        // And run the garbage collector.
        System.gc ();

        // Sound is reset and the fonts released after the sprites are freed.
        super.pCanvas.sndReset ();
        
        menuFont = null;
        suspectFont = null;

        return 0;
    }

    //
    // Handle the main key presses.
    //
    public final void keyPressed( int keycode )
    {
    	// Soft keys.
    	if( keycode == -6 )
    	{
    	  // Keycode -6 counts as select, like FIRE. Keycode -7 becomes 6, which show_menu treats
    	  // as back.
    	  nKeyAction = 5;
    	  return;
    	}
    	
    	if( keycode == -7 )
    	{
            nKeyAction = 6;
            return;
    	}

		// Other keys go through the canvas's game-action mapping. Keys with no mapped action leave
		// nKeyAction unchanged.
		int gameAction = super.pCanvas.getGameAction (keycode);
		switch (gameAction)
        {
		case Canvas.UP:
      	  nKeyAction = 1;
      	break;
		  
		case Canvas.DOWN:
	      nKeyAction = 2;
	    break;
		  
		case Canvas.LEFT:
		      nKeyAction = 3;
        break;

		case Canvas.RIGHT:
      	  nKeyAction = 4;
        break;

	  	case Canvas.FIRE:
        case Canvas.GAME_A:
        case Canvas.GAME_B:
        case Canvas.GAME_C:
        case Canvas.GAME_D:
      	  // FIRE and all four GAME_ keys act as select.
      	  nKeyAction = 5;
        break;
		}
    }

    public final void keyReleased ( int keycode )
    {
    }

    /**
     * Sound effects play only while user_vars[10] is 1. The null check covers calls made before
     * run loads the prefs.
     */
    public final void playSound (int channel, int loops, int volume)
    {
        if (ChaseMIDlet.user_vars != null && ChaseMIDlet.user_vars[10] == 1)
        {
        	super.sndPlay (channel, loops, volume);
        }
    }

    /**
     * Music plays when user_vars[6] is 1, or when it is 4 and user_vars[10] is 1.
     */
    public final void playMusic (int channel, int loops, int volume)
    {
        if (    ChaseMIDlet.user_vars != null &&
                (
                    ChaseMIDlet.user_vars[6] == 1 ||
                    (
                        ChaseMIDlet.user_vars[6] == 4 &&
                        ChaseMIDlet.user_vars[10] == 1
                    )
                )
            )
        {
        	super.sndPlay (channel, loops, volume);
        }
    }

    /**
     * Record 1 holds an entry count followed by that many entries of (int score, int level, UTF
     * name). openRecordStore with true creates the store if it is missing. Any exception, such as
     * a missing record or short data, leaves the hiscore arrays as they were.
     */
    public final void loadHiScores ()
    {
        RecordStore store;
        try {
            store = RecordStore.openRecordStore("HiScore", true);
            ByteArrayInputStream bais = new ByteArrayInputStream(store.getRecord(1));
            DataInputStream dis = new DataInputStream(bais);
            if( dis.available() >= 0 )
            {
                int total_entries = dis.readInt();
                for ( int i = 0; i < total_entries; i++ )
                {
                    ChaseMIDlet.hiScores[i] = dis.readInt();
                    ChaseMIDlet.hiScoreLevels[i] = dis.readInt();
                    ChaseMIDlet.hiScoreNames[i] = dis.readUTF();
                }
            }

            dis.close();  bais.close(); // closing sources of data
            store.closeRecordStore();
        }
        catch (Exception e) {
        }    
    }

    /**
     * Writes the same layout that loadHiScores reads, always with 4 entries, and replaces record
     * 1.
     */
    public final void saveHiScores ()
    {
        RecordStore store;
        
        // Get the scores.
        final int total_entries = 4;
        
        try {
            store = RecordStore.openRecordStore("HiScore", true);
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);
            dos.writeInt( total_entries );
            for ( int i = 0; i < total_entries; i++ )
            {
                dos.writeInt( ChaseMIDlet.hiScores[i] );
                dos.writeInt( ChaseMIDlet.hiScoreLevels[i] );
                dos.writeUTF( ChaseMIDlet.hiScoreNames[i] );
            }
            byte[] data = baos.toByteArray();
            try
            {
                // If record 1 does not exist yet, addRecord creates it. In a new store the first
                // record added gets ID 1, so later loads find it.
                store.setRecord (1, data, 0, data.length); // Set/replace the data of record #1.
            }
            catch (InvalidRecordIDException e)
            {
                // Assume we had an invalid record. 
                store.addRecord (data, 0, data.length);
            }

            // Streams and the store are closed only on success; any exception is dropped by the
            // outer catch.
            dos.close();  baos.close(); // Closing sources of data.
            store.closeRecordStore();
        }
        catch (Exception e) {
        }    
    }

    public final void saveState ()
    {
    }
}
