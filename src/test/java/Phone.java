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
    /** The fighter states each player has been seen in, sampled faster than the frames. */
    static boolean[][] seen = new boolean[2][30];

    /** Starts the game with Order-URL pointing at a fresh gateway stand-in on this machine. */
    static void start() throws Exception {
        gateway = new OrderGateway(0);
        String jad = new String(Files.readAllBytes(Paths.get("target/StreetOverlord.jad")), "UTF-8");
        File test = new File("target/test-" + System.nanoTime() + ".jad");
        FileWriter out = new FileWriter(test);
        out.write(jad + "\nOrder-URL: " + gateway.orderUrl() + "\n");
        out.close();
        Thread sampler = new Thread() {
            public void run() {
                while (true) {
                    for (int i = 0; i < 2; i++) {
                        if (BattleGame.players[i] != null) {
                            seen[i][BattleGame.players[i].state] = true;
                        }
                    }
                    try {
                        Thread.sleep(5);
                    } catch (InterruptedException e) {
                        return;
                    }
                }
            }
        };
        sampler.setDaemon(true);
        sampler.start();
        Headless.main(new String[] {"--usesystemclassloader", "--propertiesjad", test.getPath(), "GameMIDlet"});
        long end = System.currentTimeMillis() + 20000;
        while (GameScreen.instance == null || GameScreen.instance.gameEngine == null) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("the MIDlet did not start");
            }
            Thread.sleep(50);
        }
    }

    /** Holds a key down for the given time (the fighter reads held keys each frame). */
    static void hold(final int key, int millis) throws Exception {
        Display.getDisplay(GameMIDlet.instance).callSerially(new Runnable() {
            public void run() {
                GameScreen.instance.keyPressed(key);
            }
        });
        Thread.sleep(millis);
        Display.getDisplay(GameMIDlet.instance).callSerially(new Runnable() {
            public void run() {
                GameScreen.instance.keyReleased(key);
            }
        });
        Thread.sleep(50);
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

    /** Starts the game, activates it, skips the showcase and opens the main menu (2). */
    static void startAtMenu() throws Exception {
        startUnlocked();
        waitState(29, 5);
        press(GameScreen.KEY_SOFT_RIGHT);
        waitState(30, 1);
        waitState(0, 5);
        press(GameScreen.KEY_5);
        waitState(2, 1);
    }

    /** Turns the main menu's carousel up (2) to the given item and opens it. */
    static void openMenuItem(int item) throws Exception {
        while (GameScreen.menuIndex != item || GameScreen.instance.menuMoving) {
            if (!GameScreen.instance.menuMoving) {
                press(GameScreen.KEY_2);
            }
            Thread.sleep(50);
        }
        press(GameScreen.KEY_5);
    }

    /**
     * From the main menu: start (item 0), the mode's row on the mode select (0 versus,
     * 1 story, 2 challenge), then the fighters picked on the fighter select; waits for the fight.
     */
    static void startMatch(int row, int[] picks) throws Exception {
        openMenuItem(0);
        waitState(27, 1);
        for (int i = 0; i < row; i++) {
            press(GameScreen.KEY_8);
        }
        press(GameScreen.KEY_5);
        waitState(12, 1);
        for (int i = 0; i < picks.length; i++) {
            while (GameScreen.selectedChar != picks[i]) {
                press(GameScreen.KEY_8);
            }
            press(GameScreen.KEY_5);
        }
        waitState(13, 2);
        waitRound();
    }

    /**
     * Waits until the fight (7) is in its round scene, where the keys count. The opponent
     * is kept still (its AI waits) so that a test sees its own keys' effects.
     */
    static void waitRound() throws Exception {
        waitState(7, 20);
        BattleGame.players[1].aiDelay = Integer.MAX_VALUE;
        long end = System.currentTimeMillis() + 15000;
        while (BattleGame.scene != BattleGame.SCENE_ROUND) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("no round, scene " + BattleGame.scene);
            }
            Thread.sleep(20);
        }
    }

    /** Walks to the opponent and attacks until its health is at most the given value. */
    static void beatOpponentTo(int health) throws Exception {
        long end = System.currentTimeMillis() + 30000;
        while (BattleGame.players[1].health > health) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("the opponent kept health " + BattleGame.players[1].health);
            }
            Actor me = BattleGame.players[0];
            Actor him = BattleGame.players[1];
            int gap = Math.abs(me.x + me.width / 2 - him.x - him.width / 2) - (me.width + him.width) / 2;
            hold(gap > 8 ? (me.x < him.x ? GameScreen.KEY_6 : GameScreen.KEY_4) : GameScreen.KEY_5, 150);
        }
    }

    /** Forgets the states seen so far. */
    static void clearSeen() {
        seen = new boolean[2][30];
    }

    /** Waits until the fighter stands again (state 0). */
    static void waitIdle(Actor fighter) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (fighter.state != 0 || fighter.nextState != 0) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("fighter in state " + fighter.state);
            }
            Thread.sleep(20);
        }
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
