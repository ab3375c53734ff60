import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Test;

public class UploadTest {
   final List<String> served = new CopyOnWriteArrayList<>();
   Process server;

   void startServer() throws Exception {
      server = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), "stubs/ScoreServer.java").redirectErrorStream(true).start();
      BufferedReader lines = new BufferedReader(new InputStreamReader(server.getInputStream()));
      new Thread(() -> lines.lines().forEach(served::add)).start();
      Phone.waitFor(() -> served.stream().anyMatch(line -> line.startsWith("score server listening")));
   }

   @After
   public void stopServer() {
      server.destroy();
   }

   // Fires the offer to send and waits for the menu that the reply leads to.
   static void send(int result) {
      Phone.press(Phone.FIRE);
      Phone.waitMenu(result);
   }

   @Test
   public void theTopScoreReachesTheServerFromBothTables() throws Exception {
      startServer();
      Phone.start();
      Phone.toMainMenu();
      // a new top score, named, is offered at once and the reply leads back to table 18
      Phone.gameOver(1);
      Phone.waitMenu(GameEngine.NAME_MENU);
      String name = GameCanvas.heroName.toString();
      Phone.press(Phone.FIRE);
      Phone.waitMenu(22);
      send(25);
      assertTrue(served.get(1), served.get(1).matches("entry MAXX/R/" + name + "/[^/]+/10 \\(best 10\\)"));
      Phone.paint();
      Phone.press(Phone.FIRE);
      Phone.waitMenu(18);
      // from the main menu's table; spaces in the name travel as '_'
      GameEngine.playerNames[0] = new StringBuffer("AB CD");
      Phone.press(Phone.FIRE);
      Phone.waitMenu(12);
      Phone.choose(8);
      Phone.waitMenu(8);
      Phone.press(Phone.FIRE);
      Phone.waitMenu(23);
      send(25);
      assertTrue(served.get(2), served.get(2).matches("entry MAXX/R/AB_CD/[^/]+/10 \\(best 10\\)"));
      Phone.press(Phone.FIRE);
      Phone.waitMenu(8);
      // with the server gone the wait ends in the failure menu
      server.destroy();
      server.waitFor();
      Phone.press(Phone.FIRE);
      Phone.waitMenu(23);
      send(26);
      Phone.paint();
      Phone.press(Phone.FIRE);
      Phone.waitMenu(8);
   }
}
