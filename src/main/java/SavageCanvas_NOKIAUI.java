/*
 * Full-screen Nokia canvas that owns an off-screen image and hands it, with its Graphics, to the
 * current SavageScreen, forwarding paint and key events to that screen. flip blocks while the app
 * is paused or hidden, then repaints synchronously and advances the vibration and backlight
 * counters, so it runs once per frame. Sounds are loaded through the current screen's resources
 * into an eight-slot table filled in load order. hideNotify and showNotify toggle the paused flag
 * that the MIDlet also sets.
 */
import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DeviceControl;
import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class SavageCanvas_NOKIAUI extends FullCanvas {

  public Image  imgBuffer;
  public Graphics gfxBuffer= null;
  public SavageScreen pScreen=null;
  public boolean bAppPaused=false;
  public int nWidth, nHeight, nScrWidth, nScrHeight;
  /**
   * rumble_counter counts flips left until vibration stops, with zero or below meaning none
   * pending; light_counter counts flips between backlight refreshes.
   */
  public int rumble_counter=-1,light_counter=0,
             nLightLevel=0;

  public Sound sounds[];
  public int nNextSound;


  public SavageCanvas_NOKIAUI(){
    super();
    nScrWidth=getWidth();
    nScrHeight=getHeight();
  }


  public final void setDisplay(Display display) {
  }

  public final Image cacheFindImage(int nType) {
    return null;
  }

  public final void cacheAddImage(int nType, Image img) {
  }

  /**
   * Must follow createBackBuffer, since it sets the clip on gfxBuffer; passing null only detaches
   * the screen, so paint and keys are then ignored.
   */
  public final void setScreen(SavageScreen pS) {
    if (pS!=null) {
      pS.pCanvas= this;
      pS.gfxBuffer= gfxBuffer;
      pS.imgBuffer= imgBuffer;
      pS.setGraphics(gfxBuffer);
      gfxBuffer.setClip(0,0,nWidth,nHeight);
    }
    pScreen= pS;
  }

  public final void destroy() {
    if (imgBuffer!=null) imgBuffer= null;
    if (gfxBuffer!=null) gfxBuffer= null;
  }

  /**
   * Each side is at least the screen size, so the callers' -1, -1 gives exactly the screen; the
   * buffer starts white.
   */
  public final void createBackBuffer(int x, int y) {
    nWidth= x;
    if (nWidth<nScrWidth) nWidth= nScrWidth;
    nHeight= y;
    if (nHeight<nScrHeight) nHeight= nScrHeight;

    imgBuffer= Image.createImage(nWidth,nHeight);
    gfxBuffer= imgBuffer.getGraphics();
    gfxBuffer.setColor(0xff,0xff,0xff);
    gfxBuffer.fillRect(0,0,nWidth,nHeight);
  }

  public final void flip() {
    // Yields until the app is resumed and the canvas shown, so no frame is drawn in the
    // background.
    while(bAppPaused || (!isShown()))
    {
      Thread.yield();
    }

    repaint();
    serviceRepaints();

    // A rumble started with count 3 stops on the third flip; the decrement runs only while the
    // counter is positive.
    if ((rumble_counter>0) && (--rumble_counter==0))
    {
      stopRumble();
    }
    // The post-increment lets the counter reach 11 before the test passes, so the backlight is
    // re-sent every twelfth flip.
    if ((light_counter++)>10)
    {
      light_counter=0;
      DeviceControl.setLights(0,nLightLevel);
    }
  }

  public final void paint(Graphics gfx) {
    if (pScreen!=null) pScreen.paint(gfx);
  }

  public final void setLightLevel(int n) {
    nLightLevel= n;
    // The 0xff that run passes becomes 100.
    if (nLightLevel>100) nLightLevel=100;
    try { DeviceControl.setLights(0,nLightLevel);
    } catch(Exception e) { }
  }

  public final void startRumble(int level, int count) {
    rumble_counter= count;
    try { DeviceControl.startVibra(level,50);
    } catch(Exception e) { }
  }

  public final void stopRumble() {
    rumble_counter=0;
    try { DeviceControl.stopVibra();
    } catch(Exception e) {
    }
  }

  public final void keyReleased(int nKey) {
    if (pScreen!=null) pScreen.keyReleased(nKey);
  }

  public final void keyPressed(int nKey) {
    if (pScreen==null) return;
    pScreen.nLastKey= nKey;
    pScreen.bKeyPressed=true;
    pScreen.keyPressed(nKey);
  }

  public final void sndInit() {
    sounds= new Sound[8];
    nNextSound= 0;
  }

  public final int sndLoad(int nRes) {
    int id;
    byte[] source= null, snd= null;
    if (nRes< 0) return -1;
    // The table has eight slots, so at most eight loads fit between resets.
    id=nNextSound++;
    // Resources are read through the current screen, so one must be set.
    source= pScreen.resLoad(nRes);
    // byte 1 holds the sound format, the data starts at byte 2
    int fmt= source[1];
    snd= new byte[source.length-2];
    System.arraycopy(source,2,snd,0,snd.length);
    sounds[id]= new Sound(snd,fmt);
    source= null;
    return id;
  }

  public final void sndPlay(int nSound, int nLoop, int nVolume) 
  {
    if (nSound<0) return;
    // A sound still playing is not restarted.
    if((sounds[nSound]!=null) && (sounds[nSound].getState()==Sound.SOUND_STOPPED))
      sounds[nSound].play(nLoop);
  }

  public final void sndStop(int nSound) 
  {
    if (nSound<0) return;
    if (sounds[nSound]!=null) sounds[nSound].stop();
  }

  public final void sndReset() 
  {  
    for(int c=0; c<sounds.length; c++)
    {
      if (sounds[c]!=null) 
      {
        sounds[c].release();
        sounds[c]=null;
      }
    }
    // The next sndLoad then reuses slot 0.
    nNextSound= 0;
  }
  
  public final String getKeyName(int code) {
    // Negative codes are Nokia key codes mapped to fixed labels; others use the platform's names.
    if (code>=0) return super.getKeyName(code);
    else
    switch(code)
    {
    case -11: return "End";
    case -10: return "Send";
    case -7:  return "R Softkey";
    case -6:  return "L Softkey";
    case -5:  return "Select";
    case -4:  return "Right";
    case -3:  return "Left";
    case -2:  return "Down";
    case -1:  return "Up";
    default:  return "undefined";
    }
  }

  public final void hideNotify() {
    // The flag makes repeated hide events save state only once.
    if (bAppPaused==false) {
      bAppPaused= true;
      if (pScreen!=null) pScreen.saveState();
    }
  }

  public final void showNotify() {
    if (bAppPaused) {
      bAppPaused= false;
      // Only a resume from a hidden state clears msLag.
      if (pScreen!=null) pScreen.msLag= 0;
    }
  }
}
