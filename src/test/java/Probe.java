import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Probe {
    public static void main(String[] a) throws Exception {
        Phone.start();
        GameScreen s = new GameScreen(Phone.midlet);
        s.onLifecycle(0);
        Image img = Image.createImage(240, 320);
        Graphics g = img.getGraphics();
        for (int i = 0; i < 100; i++) { s.updateGame(); s.renderScene(g); }
        System.out.println("screen " + s.screen);
        s.keyPressed(-6);
        for (int i = 0; i < 5; i++) { s.updateGame(); s.renderScene(g); System.out.println("screen " + s.screen); }
        s.keyReleased(-6);
        for (int i = 0; i < 5; i++) { s.updateGame(); s.renderScene(g); System.out.println("screen " + s.screen); }
        System.exit(0);
    }
}
