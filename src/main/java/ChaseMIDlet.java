/*
 * Runs the MIDlet's lifecycle and its main loop. The constructor builds the shared canvas with its
 * back buffer and sound table, startApp shows it and starts one worker thread, and run moves
 * between Front menu screens and Game screens through that canvas, dropping each screen before
 * creating the next. Scores and the high-score table are static fields shared with those screens.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class ChaseMIDlet extends MIDlet implements Runnable {

  public static Thread thread=null;

  /**
   * hiScore is the table slot a new score took, or -1 when it took none; the three hiScore arrays
   * are parallel, with index 0 the highest.
   */
  public static int
    hiScore=-1,
    curScore=0,
    hiScores[]={0,0,0,0},
    hiScoreLevels[]={0,0,0,0},
    stageBonus=0,
    timeBonus=0,
    clearanceBonus=0,
    scoreLevel=0,
    scoreTime=0;

  public static String
    hiScoreNames[]={"AAA","B B","C C","DDD"},
    sLoading= "Loading...";

  public static boolean bArcadeMode=false;

  public static Display display;
  public static SavageCanvas_NOKIAUI savagecanvas;
  public static Game gamescreen;
  public static Front menuscreen;

  public static int[] user_vars;


  public ChaseMIDlet() {
    savagecanvas = new SavageCanvas_NOKIAUI();
    savagecanvas.createBackBuffer(-1, -1);
    savagecanvas.sndInit();
  }

  public final void startApp() {
    display = Display.getDisplay(this);
    // Only when the canvas is not shown already: MicroEmulator answers setCurrent of the shown
    // Displayable with showNotify and then hideNotify, which left the game hidden after a resume.
    if (display.getCurrent()!=savagecanvas) display.setCurrent(savagecanvas);
    savagecanvas.setDisplay(display);
    if (thread==null)
    {
      thread=new Thread(this);
      thread.start();
    }
    savagecanvas.bAppPaused=false;
  }

  public final void run() {
    boolean bonus;
    int suspect,action;

    savagecanvas.setLightLevel(0xff);

    menuscreen= new Front(0);
    savagecanvas.setScreen(menuscreen);
    menuscreen.run();

    do  {
      suspect=0;
      // Finds the first slot the score beats, shifts the entries below it down one so the last
      // drops off, and inserts the score there; {500,300,200,100} with 250 gives slot 2 and
      // {500,300,250,200}. A tie does not beat an entry.
      for(int hs=0; hs<hiScores.length; hs++)
      {
        if (curScore>hiScores[hs])
        {
          hiScore=hs;
          for(int cp=hiScores.length-1; cp>hs; cp--)
          {
            hiScoreNames[cp]=hiScoreNames[cp-1];
            hiScores[cp]=hiScores[cp-1];
            hiScoreLevels[cp]=hiScoreLevels[cp-1];
          }
          hiScores[hs]=curScore;
          hiScoreLevels[hs]=scoreLevel;
          break;
        }
      }
      if (hiScore>=0)
      {
        System.gc();
        menuscreen.show_hiscore();
        System.gc();
      }
      curScore=0;
      hiScore=-1;

      // Case 4 continues from the saved suspect, cases 3 and 101 show info screens, 0xff or more
      // quits, and any other value starts at suspect 0.
      action= menuscreen.show_menu();
      bonus= false;
      switch(action)
      {
        case 4:
          // continue from the saved suspect; bit 0x80 marks the bonus
          if (user_vars[7]>0) suspect= user_vars[7]&127;
          bonus= user_vars[7]>=0x80;

          // fall through
        default:
          if (action >=0xff) {
            destroyApp(true);
            notifyDestroyed();
            return;
          }

          // Plays suspects in turn; a non-zero action means the stage was cleared, so the result
          // is shown and play moves on, up to suspect 4.
          do {
            System.gc();
            menuscreen.show_suspect(suspect);
            // Both references are dropped so nothing still points at the menu when gc runs before
            // the Game is built.
            menuscreen= null;
            savagecanvas.setScreen(null);

            System.gc();
            gamescreen= new Game(suspect, bonus);
            bonus= false;

            savagecanvas.setScreen(gamescreen);
            action= gamescreen.run();
            gamescreen= null;
            savagecanvas.setScreen(null);
            System.gc();   
            // setScreen below reads gfxBuffer, so the buffer must exist before the new Front is
            // attached.
            if (savagecanvas.imgBuffer==null) savagecanvas.createBackBuffer(-1,-1);
            menuscreen= new Front(0);
            savagecanvas.setScreen(menuscreen);

            if (action!=0)
            {
              menuscreen.show_complete(suspect);
            }
            suspect++;
          } while((action!=0) && (suspect<=4));
          // Clearing suspects 0 to 4 leaves suspect at 5, which shows the ending.
          if ((action!=0) && (suspect==5)) menuscreen.show_ending();
          break;
        case 101:
          menuscreen.show_hiscore();
          break;
        case 3:
          menuscreen.show_instructions();
          break;
      }
    } while (action<0xff);

    destroyApp(true);
    notifyDestroyed();
  }

  public final void pauseApp() {
    savagecanvas.bAppPaused=true;
  }

  /**
   * gamescreen is null while a menu runs, so state is saved only during play.
   */
  public final void destroyApp(boolean unconditional) {
    if (gamescreen!=null) gamescreen.saveState();
  }

}
