import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet: shows the one GameScreen and runs the game loop.
 */
public class GameMIDlet extends MIDlet implements Runnable {

    static GameMIDlet instance;
    static int frameCount, blinkPhase, shadowPhase, resetDelay, vibrationTime;
    GameScreen screen;
    boolean running;

    public GameMIDlet() {
        instance = this;
    }

    protected void startApp() {
        if (getAppProperty("Order-URL") != null) {
            OrderClient.orderUrl = getAppProperty("Order-URL");
        }
        if (screen == null) {
            screen = new GameScreen();
        }
        Display.getDisplay(this).setCurrent(screen);
        if (!running) {
            running = true;
            new Thread(this).start();
        }
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
        running = false;
        MidiPlayer.stopAll();
    }

    static void quit() {
        instance.destroyApp(true);
        instance.notifyDestroyed();
    }

    void moreGames() {
        try {
            platformRequest("http://wap.games.example");
        } catch (Exception e) {
        }
    }

    void orderProduct(int product) {
        GameScreen.changeState((byte) 99);
        GameScreen.frameCounter = product;
    }

    public void run() {
        while (running) {
            long start = System.currentTimeMillis();
            frameCount++;
            blinkPhase++;
            shadowPhase++;
            if (vibrationTime > 0) {
                Display.getDisplay(this).vibrate(vibrationTime);
                vibrationTime = 0;
            }
            screen.repaint();
            screen.serviceRepaints();
            long rest = 100 - (System.currentTimeMillis() - start);
            try {
                Thread.sleep(rest > 10 ? rest : 10);
            } catch (InterruptedException e) {
            }
        }
    }
}
