import java.io.DataInputStream;

import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * Frames from a .bgs resource (int count, then per image an int length and its PNG bytes) and
 * their sequences from an .ani resource in GameEngine.readData's form: the sequence count, then
 * for each sequence its length and its frame indices.
 */
public final class SpriteAnimation {
   public Image[] frames;
   public short[][] sequences;

   /**
    * Every caller passes the same palette (null), flag (true) and size (240 x 299), so they carry
    * no behaviour; the same holds for loadFrames' int (0) and byte[] (null).
    */
   public SpriteAnimation(MIDlet midlet, String ani, String bgs, byte[] palette, boolean unused, int width, int height) {
      frames = loadFrames(midlet, "/" + bgs, 0, palette);
      if (frames != null) {
         short[] data = GameEngine.readData(midlet, ani);
         sequences = new short[data[0]][];
         int index = 1;

         for(int i = 0; i < sequences.length; ++i) {
            sequences[i] = new short[data[index++]];

            for(int frame = 0; frame < sequences[i].length; ++frame) {
               sequences[i][frame] = data[index++];
            }
         }
      }
   }

   public static Image[] loadFrames(MIDlet midlet, String bgs, int unused, byte[] palette) {
      try {
         DataInputStream input = new DataInputStream(midlet.getClass().getResourceAsStream(bgs));
         Image[] images = new Image[input.readInt()];

         for(int i = 0; i < images.length; ++i) {
            byte[] bytes = new byte[input.readInt()];
            input.readFully(bytes);
            images[i] = Image.createImage(bytes, 0, bytes.length);
         }

         input.close();
         return images;
      } catch (Exception exception) {
         return null;
      }
   }

   public void release() {
      frames = null;
      sequences = null;
   }
}
