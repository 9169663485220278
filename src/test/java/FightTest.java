import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Jobs 8 to 12, each from the main menu and back: select, fight, rounds, challenge score, pause. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class FightTest {

    @BeforeClass
    public static void startAtMenu() throws Exception {
        Phone.startAtMenu();
    }

    /** The fight menu's last row (3) goes back to the main menu. */
    static void backToMenu() throws Exception {
        Phone.press(GameScreen.KEY_SOFT_RIGHT);
        Phone.waitState(16, 1);
        Phone.press(GameScreen.KEY_2);
        Phone.press(GameScreen.KEY_5);
        Phone.waitState(2, 1);
    }

    @Test
    public void job08ModeAndFighterSelect() throws Exception {
        Phone.openMenuItem(0);
        Phone.waitState(27, 1);
        Phone.press(GameScreen.KEY_5);
        assertEquals(12, GameScreen.currentState);
        assertEquals(1, GameScreen.battleMode);
        Phone.press(GameScreen.KEY_5);
        assertEquals(GameScreen.selectedChar, GameScreen.pickedFirst);
        Phone.press(GameScreen.KEY_SOFT_RIGHT);
        assertEquals(-1, GameScreen.pickedFirst);
        assertEquals(12, GameScreen.currentState);
        Phone.press(GameScreen.KEY_SOFT_RIGHT);
        assertEquals(27, GameScreen.currentState);
        Phone.press(GameScreen.KEY_8);
        Phone.press(GameScreen.KEY_5);
        assertEquals(0, GameScreen.battleMode);
        while (GameScreen.selectedChar != 2) {
            Phone.press(GameScreen.KEY_8);
        }
        Phone.press(GameScreen.KEY_5);
        assertEquals(13, GameScreen.currentState);
        GameScreen screen = GameScreen.instance;
        assertEquals(2, screen.playerChars[0]);
        assertEquals(0, screen.playerChars[1]);
        assertEquals("[0, 1, 3, 4, 2]", java.util.Arrays.toString(screen.opponentOrder));
        Phone.waitRound();
        backToMenu();
    }

    @Test
    public void job09FightControls() throws Exception {
        Phone.startMatch(0, new int[] {0, 1});
        Actor me = BattleGame.players[0];
        Actor him = BattleGame.players[1];
        int timer = BattleGame.timer;
        int x = me.x;
        Phone.clearSeen();
        Phone.hold(GameScreen.KEY_6, 300);
        assertTrue(Phone.seen[0][1]);
        assertTrue(me.x > x);
        Phone.hold(GameScreen.KEY_4, 30);
        Phone.hold(GameScreen.KEY_4, 30);
        Thread.sleep(300);
        assertTrue("dash", Phone.seen[0][14]);
        Phone.waitIdle(me);
        Phone.press(GameScreen.KEY_2);
        assertTrue("jump", me.y < 190);
        Phone.waitIdle(me);
        x = me.x;
        Phone.hold(GameScreen.KEY_1, 300);
        assertTrue("jump left", me.x < x && me.y < 190);
        Phone.waitIdle(me);
        x = me.x;
        Phone.hold(GameScreen.KEY_3, 300);
        assertTrue("jump right", me.x > x && me.y < 190);
        Phone.waitIdle(me);
        Phone.clearSeen();
        Phone.beatOpponentTo(199);
        Phone.hold(GameScreen.KEY_5, 2000);
        assertTrue("three-hit chain", Phone.seen[0][7] && Phone.seen[0][16] && Phone.seen[0][17]);
        assertTrue("combo", him.hitCount > 1 || him.maxCombo > 1);
        assertTrue("gauge", me.powerProgress > 0);
        Phone.waitIdle(me);
        int[] keys = {GameScreen.KEY_7, GameScreen.KEY_9, GameScreen.KEY_0};
        int[] states = {8, 9, 25};
        for (int i = 0; i < 3; i++) {
            me.powerStock = 1;
            me.powerProgress = 0;
            Phone.press(keys[i]);
            assertTrue("special " + keys[i], Phone.seen[0][states[i]]);
            assertEquals(0, me.powerStock);
            Phone.waitIdle(me);
        }
        me.powerStock = 1;
        Phone.press(GameScreen.KEY_8);
        assertFalse("super with one bean", Phone.seen[0][10]);
        assertEquals(1, me.powerStock);
        me.powerStock = 2;
        Phone.press(GameScreen.KEY_8);
        assertTrue("super", Phone.seen[0][10]);
        assertEquals(0, me.powerStock);
        assertTrue("knock-down", Phone.seen[1][15]);
        assertTrue("timer", BattleGame.timer < timer);
        Phone.waitIdle(me);
        Phone.clearSeen();
        him.aiDelay = 0;
        Thread.sleep(3000);
        boolean acted = false;
        for (int s = 1; s < 30; s++) {
            acted |= Phone.seen[1][s];
        }
        assertTrue("the opponent acts", acted);
        backToMenu();
    }

    /** The player wins the round by a KO. */
    static void winByKnockOut() throws Exception {
        Phone.waitRound();
        BattleGame.players[1].health = 1;
        Phone.beatOpponentTo(0);
        waitRoundOver();
    }

    /** The round runs out of time with the player the less healthy. */
    static void loseOnTime() throws Exception {
        Phone.waitRound();
        BattleGame.players[0].health = 100;
        BattleGame.timer = 3;
        waitRoundOver();
    }

    static void waitRoundOver() throws Exception {
        while (BattleGame.scene == BattleGame.SCENE_ROUND || BattleGame.nextScene == BattleGame.SCENE_ROUND) {
            Thread.sleep(20);
        }
    }

    @Test
    public void job10RoundsBestOfThreeAndStory() throws Exception {
        Phone.startMatch(1, new int[] {0});
        winByKnockOut();
        assertEquals(1, BattleGame.players[0].roundWins);
        loseOnTime();
        assertEquals(1, BattleGame.players[1].roundWins);
        winByKnockOut();
        Phone.waitState(13, 15);
        assertEquals(2, GameScreen.instance.playerChars[1]);
        GameScreen.instance.opponentIndex = 5;
        winByKnockOut();
        winByKnockOut();
        Phone.waitState(25, 15);
        Thread.sleep(500);
        assertEquals("the curtain closes first", 25, GameScreen.currentState);
        Phone.waitState(2, 3);
        Phone.startMatch(1, new int[] {0});
        loseOnTime();
        loseOnTime();
        Phone.waitState(26, 15);
        Phone.waitState(2, 3);
    }

    @Test
    public void job11ChallengeScoreIsSavedAsBest() throws Exception {
        SmsPurchase.bestScore = 0;
        Phone.startMatch(2, new int[] {0, 1});
        winByKnockOut();
        Phone.waitState(3, 15);
        int[] stats = GameScreen.statValues;
        assertEquals("perfect", 20, stats[2]);
        assertEquals("time", BattleGame.timer / 100, stats[1]);
        assertEquals(stats[0] + stats[1] + stats[2] + stats[3], stats[4]);
        winByKnockOut();
        Phone.waitState(25, 20);
        assertTrue(SmsPurchase.bestScore > 0);
        int best = SmsPurchase.bestScore;
        SmsPurchase.bestScore = 0;
        GameScreen.instance.gameEngine.loadRecord();
        assertEquals(best, SmsPurchase.bestScore);
        Phone.waitState(2, 3);
    }

    @Test
    public void job12PauseResumeAndFightMenu() throws Exception {
        Phone.startMatch(0, new int[] {0, 1});
        int timer = BattleGame.timer;
        Phone.press(GameScreen.KEY_SOFT_LEFT);
        assertEquals(9, GameScreen.currentState);
        Thread.sleep(300);
        assertEquals(timer, BattleGame.timer, 3);
        Phone.press(GameScreen.KEY_SOFT_RIGHT);
        assertEquals(7, GameScreen.currentState);
        int[] rows = {1, 2};
        int[] opens = {4, 5};
        for (int i = 0; i < rows.length; i++) {
            Phone.press(GameScreen.KEY_SOFT_RIGHT);
            assertEquals(16, GameScreen.currentState);
            for (int r = 0; r < rows[i]; r++) {
                Phone.press(GameScreen.KEY_8);
            }
            Phone.press(GameScreen.KEY_5);
            assertEquals(opens[i], GameScreen.currentState);
            Phone.press(GameScreen.KEY_8);
            assertEquals("sound only", 0, GameScreen.subMenuIndex);
            Phone.press(GameScreen.KEY_SOFT_RIGHT);
            assertEquals(16, GameScreen.currentState);
            Phone.press(GameScreen.KEY_5);
            assertEquals("continue", 7, GameScreen.currentState);
        }
        backToMenu();
    }
}
