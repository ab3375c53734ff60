import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

// The MIDlet: makes the game screen and shows it on the display
public final class BPGameMIDlet extends MIDlet {
  public Display display;
  public GameCanvas canvas = null;

  public BPGameMIDlet() {
    display = Display.getDisplay(this);
    canvas = new GameCanvas(this);
    display.setCurrent(canvas);
    
  }

  /**
   * Runs on first start and each resume; the constructor already shows the screen.
   */
  public final void startApp() {}

  public final void pauseApp() {}

  /**
   * Cleanup runs whatever the value of unconditional.
   */
  public final void destroyApp(boolean unconditional) {
    // open the chosen link if asked, then stop the game screen and release what it holds
    if (GameCanvas.quitRequested) {
      try {
        platformRequest(GameCanvas.wapLinks[GameCanvas.selectedLink]);
      } catch (ConnectionNotFoundException e) {
      }
    }
    GameCanvas.gameState = -1;
    GameCanvas.stopMusic();
    GameCanvas.releaseIntroImages();
    GameCanvas.releaseResources();
  }
}
