import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

/**
 * Texts in the phone's own fonts: font 0 small, font 1 bold. All state is static. Each language is
 * a UTF-8 resource /text<i> with one text per line; the line number is the text id, and a leading
 * "1|" sets font 1. /languages names the languages, one a line, shown as text ids 1000 + i.
 */
public final class TextRenderer {
   public static Font[] fonts;
   public static byte[] fontHeights;
   public static String[][] lines;
   public static byte[] textFonts;
   private static String[] texts;

   /**
    * Every caller passes false; it changes nothing.
    */
   public static void initFont(MIDlet midlet, boolean unused) {
      fonts = new Font[]{Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL), Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM)};
      fontHeights = new byte[]{(byte)fonts[0].getHeight(), (byte)fonts[1].getHeight()};
   }

   public static int languageCount() {
      return lines.length - 1000;
   }

   public static void setLanguage(MIDlet midlet, int language) {
      String[] file = readLines(midlet, "/text" + language);
      String[] names = readLines(midlet, "/languages");
      texts = new String[1000 + names.length];
      lines = new String[texts.length][];
      textFonts = new byte[texts.length];

      for(int id = 0; id < texts.length; ++id) {
         String text = id >= 1000 ? names[id - 1000] : (id < file.length ? file[id] : "");
         if (text.startsWith("1|")) {
            textFonts[id] = 1;
            text = text.substring(2);
         }

         texts[id] = text;
         lines[id] = new String[]{text};
      }
   }

   /**
    * Wraps the text at spaces so that each line fits the width. Every caller passes true.
    */
   public static void wrapText(int id, int width, boolean unused) {
      Vector wrapped = new Vector();
      String line = "";
      String text = texts[id];
      int start = 0;

      while(start <= text.length()) {
         int end = text.indexOf(' ', start);
         if (end < 0) {
            end = text.length();
         }

         String word = text.substring(start, end);
         if (line.length() > 0 && fonts[textFonts[id]].stringWidth(line + " " + word) > width) {
            wrapped.addElement(line);
            line = word;
         } else {
            line = line.length() == 0 ? word : line + " " + word;
         }

         start = end + 1;
      }

      wrapped.addElement(line);
      lines[id] = new String[wrapped.size()];
      wrapped.copyInto(lines[id]);
   }

   public static String getLine(int id, int line) {
      return lines[id][line];
   }

   public static int lineHeight(int id) {
      return fontHeights[textFonts[id]];
   }

   public static int itemHeight(int id, int spacing) {
      return lines[id].length * (lineHeight(id) + spacing);
   }

   public static int measure(int id, int line) {
      return fonts[textFonts[id]].stringWidth(lines[id][line]);
   }

   /**
    * Spacing is the gap between lines, so a single line does not use it.
    */
   public static int measure(String text, int font, int spacing) {
      return fonts[font].stringWidth(text);
   }

   public static void drawText(String text, int x, int y, int font, int spacing, Graphics g, int anchor) {
      g.setColor(255, 255, 255);
      g.setFont(fonts[font]);
      // 1 centres on x, 8 ends at x, anything else starts at x; the VCENTER bit is dropped
      g.drawString(text, x, y, ((anchor & 1) != 0 ? Graphics.HCENTER : (anchor & 8) != 0 ? Graphics.RIGHT : Graphics.LEFT) | Graphics.TOP);
   }

   public static void drawText(int id, int line, int x, int y, Graphics g, int anchor) {
      drawText(lines[id][line], x, y, textFonts[id], 0, g, anchor);
   }

   public static void drawText(int id, int line, String suffix, int x, int y, int font, int spacing, Graphics g, int anchor) {
      drawText(lines[id][line] + suffix, x, y, font, spacing, g, anchor);
   }

   public static void drawText(int id, int line, String middle, int id2, int line2, int x, int y, int font, int spacing, Graphics g, int anchor) {
      drawText(lines[id][line] + middle + lines[id2][line2], x, y, font, spacing, g, anchor);
   }

   /**
    * Draws every line of the text that lies inside the area; x and y are relative to its corner.
    */
   public static void drawText(int id, int x, int y, int areaX, int areaY, int areaHeight, Graphics g, int anchor, int spacing) {
      for(int line = 0; line < lines[id].length; ++line) {
         if (y >= 0 && y + lineHeight(id) <= areaHeight) {
            drawText(id, line, areaX + x, areaY + y, g, anchor);
         }

         y += lineHeight(id) + spacing;
      }
   }

   public static String[] readLines(MIDlet midlet, String name) {
      Vector found = new Vector();

      try {
         InputStream stream = midlet.getClass().getResourceAsStream(name);
         ByteArrayOutputStream bytes = new ByteArrayOutputStream();
         byte[] buffer = new byte[512];

         int count;
         while((count = stream.read(buffer)) > 0) {
            bytes.write(buffer, 0, count);
         }

         stream.close();
         String text = new String(bytes.toByteArray(), "UTF-8");
         int start = 0;

         int end;
         while((end = text.indexOf('\n', start)) >= 0) {
            found.addElement(text.substring(start, end));
            start = end + 1;
         }

         if (start < text.length()) {
            found.addElement(text.substring(start));
         }
      } catch (Exception exception) {
         System.out.println("readLines Exception: " + name);
      }

      String[] result = new String[found.size()];
      found.copyInto(result);
      return result;
   }
}
