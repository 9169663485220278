import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;
import java.nio.file.Paths;

import javax.microedition.lcdui.Display;

import org.microemu.app.Headless;

/**
 * Test helper: starts the game with its packaged JAD's properties in MicroEmulator
 * Headless (system class loader, so the game's statics are visible to the test)
 * and plays it through its keys.
 */
public class Phone {

    static OrderGateway gateway;

    /** Starts the game with Order-URL pointing at a fresh gateway stand-in on this machine. */
    static void start() throws Exception {
        gateway = new OrderGateway(0);
        String jad = new String(Files.readAllBytes(Paths.get("target/StreetOverlord.jad")), "UTF-8");
        File test = new File("target/test-" + System.nanoTime() + ".jad");
        FileWriter out = new FileWriter(test);
        out.write(jad + "\nOrder-URL: " + gateway.orderUrl() + "\n");
        out.close();
        Headless.main(new String[] {"--usesystemclassloader", "--propertiesjad", test.getPath(), "GameMIDlet"});
        long end = System.currentTimeMillis() + 20000;
        while (GameScreen.instance == null || GameScreen.instance.gameEngine == null) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("the MIDlet did not start");
            }
            Thread.sleep(50);
        }
    }

    /** Presses and releases a key through the host's event order, then lets a few frames pass. */
    static void press(final int key) throws Exception {
        Display.getDisplay(GameMIDlet.instance).callSerially(new Runnable() {
            public void run() {
                GameScreen.instance.keyPressed(key);
                GameScreen.instance.keyReleased(key);
            }
        });
        Thread.sleep(300);
    }

    /** Answers the carrier intro's sound question once it is asked. */
    static void answerSound(int key) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!OrderClient.showSoundAsk || OrderClient.showLogo || GameScreen.frameCounter <= 20) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("no sound question");
            }
            Thread.sleep(20);
        }
        press(key);
    }

    /** Waits for the activation's answer (screen 51). */
    static void waitOrderAnswer() throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (GameScreen.currentState != 51 || !OrderClient.done || GameScreen.frameCounter <= 20) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("no answer from the gateway");
            }
            Thread.sleep(20);
        }
    }

    /** Starts the game and activates it through the gateway stand-in, made to charge by this call. */
    static void startUnlocked() throws Exception {
        start();
        answerSound(GameScreen.KEY_SOFT_RIGHT);
        waitState(50, 15);
        OrderGateway.answerPaid(true);
        press(GameScreen.KEY_SOFT_LEFT);
        waitOrderAnswer();
        press(GameScreen.KEY_SOFT_RIGHT);
    }

    /** Waits until the game is in the given state, failing after the given seconds. */
    static void waitState(int state, int seconds) throws Exception {
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (GameScreen.currentState != state) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("state " + GameScreen.currentState + ", expected " + state);
            }
            Thread.sleep(20);
        }
    }
}
