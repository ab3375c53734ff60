import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

// Точка входа MIDlet: создаёт игровой экран и выводит его на дисплей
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
    // сброс состояния игрового экрана и завершающие вызовы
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
