import javax.microedition.lcdui.Image;

/**
 * Run by PortalTest in a JVM of its own, with a /lang of its own before the shipped one: opens the
 * portal entry or a locked button of a demo build and prints what the game shows and does.
 */
public final class Variant {
    public static void main(String[] args) {
        try {
            MainGame game = Phone.toMenu();
            System.out.println("portal=" + StartupMenu.portalUrl + " demo=" + StartupMenu.demo);
            System.out.println("entries=" + String.join(",", (String[]) Phone.field(Phone.menu(), "items")));
            Image screen = Image.createImage(XMain.width, XMain.height);
            game.paint(screen.getGraphics());
            // Searches the top-right 40x20 corner for 0xFF4040, the colour of the DEMO word, to
            // tell whether the demo mark shows.
            int[] corner = new int[40 * 20];
            screen.getRGB(corner, 0, 40, XMain.width - 40, 0, 40, 20);
            boolean mark = false;
            for (int pixel : corner) {
                mark |= (pixel & 0xFFFFFF) == 0xFF4040;
            }
            System.out.println("mark=" + mark);
            // "portal" opens the portal entry; anything else opens entry 0 and moves right to a
            // locked button.
            if (args[0].equals("portal")) {
                Phone.open(1);
            } else {
                Phone.open(0);
                Phone.press(Phone.RIGHT);
                Phone.tick(10);
                Phone.press(Phone.FIRE);
            }
            System.out.println("state=" + Phone.intField(Phone.menu(), "state"));
            System.out.println("text=" + Phone.field(Phone.menu(), "selectedLabel"));
            Phone.unfreeze();
            Phone.key(Phone.OK);
            System.out.println("ended=" + Phone.waitEnded());
        } catch (Throwable t) {
            t.printStackTrace(System.out);
        } finally {
            // Always exits, even after a failure, whose stack trace goes to the same output.
            System.exit(0);
        }
    }
}
