import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;
import org.microemu.app.ui.Message;
import org.microemu.app.ui.MessageListener;

/** Jobs 4 to 7, each from the main menu and back: carousel, settings, help and about, exit. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {

    static String request = "";

    @BeforeClass
    public static void startAtMenu() throws Exception {
        Message.addListener(new MessageListener() {
            public void showMessage(int level, String title, String text, Throwable e) {
                request += text;
            }
        });
        Phone.startAtMenu();
    }

    @Test
    public void job4CarouselWrapsAndOpensEachItem() throws Exception {
        Phone.press(GameScreen.KEY_8);
        assertEquals(5, GameScreen.menuIndex);
        Phone.press(GameScreen.KEY_2);
        assertEquals(0, GameScreen.menuIndex);
        int[] opens = {27, 4, 5, 15, 70};
        for (int item = 0; item < opens.length; item++) {
            Phone.openMenuItem(item);
            assertEquals(opens[item], GameScreen.currentState);
            Phone.press(item == 4 ? GameScreen.KEY_SOFT_LEFT : GameScreen.KEY_SOFT_RIGHT);
            assertEquals(2, GameScreen.currentState);
        }
        Phone.openMenuItem(5);
        Thread.sleep(500);
        assertTrue(request, request.indexOf("http://wap.games.example") >= 0);
        assertEquals(2, GameScreen.currentState);
    }

    @Test
    public void job5SettingsSoundAndDifficulty() throws Exception {
        Phone.openMenuItem(1);
        boolean sound = MidiPlayer.soundOn;
        Phone.press(GameScreen.KEY_5);
        assertEquals(!sound, MidiPlayer.soundOn);
        Phone.press(GameScreen.KEY_5);
        assertEquals(sound, MidiPlayer.soundOn);
        Phone.press(GameScreen.KEY_8);
        int difficulty = BattleGame.difficulty;
        for (int i = 1; i <= 3; i++) {
            Phone.press(GameScreen.KEY_5);
            assertEquals((difficulty + i) % 3, BattleGame.difficulty);
        }
        Phone.press(GameScreen.KEY_SOFT_RIGHT);
        assertEquals(2, GameScreen.currentState);
    }

    @Test
    public void job6HelpPagesStopAtBothEnds() throws Exception {
        Phone.openMenuItem(2);
        Phone.press(GameScreen.KEY_4);
        assertEquals(0, GameScreen.frameCounter);
        for (int i = 0; i < 7; i++) {
            Phone.press(GameScreen.KEY_6);
        }
        assertEquals(5, GameScreen.frameCounter);
        Phone.press(GameScreen.KEY_4);
        assertEquals(4, GameScreen.frameCounter);
        Phone.press(GameScreen.KEY_SOFT_RIGHT);
        assertEquals(2, GameScreen.currentState);
    }

    @Test
    public void job7ExitConfirmMoreGamesQuit() throws Exception {
        Phone.openMenuItem(4);
        Phone.press(GameScreen.KEY_SOFT_RIGHT);
        assertEquals(71, GameScreen.currentState);
        request = "";
        Phone.press(GameScreen.KEY_SOFT_LEFT);
        Thread.sleep(500);
        assertTrue(request, request.indexOf("http://wap.games.example") >= 0);
        Phone.press(GameScreen.KEY_SOFT_RIGHT);
        assertFalse(MIDletBridge.getCurrentMIDlet() instanceof GameMIDlet);
    }
}
