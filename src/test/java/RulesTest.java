import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.Test;

/** The fight's rules, on two fresh fighters of the running game with its frame loop stopped. */
public class RulesTest {

    static BattleGame game;

    @BeforeClass
    public static void startAndStopTheLoop() throws Exception {
        Phone.start();
        GameMIDlet.instance.running = false;
        Thread.sleep(300);
        game = GameScreen.instance.gameEngine;
    }

    /** Fighter 0 on the left facing fighter 1 on the right, both standing. */
    static Actor[] fighters() {
        for (int i = 0; i < 2; i++) {
            BattleGame.players[i] = new Actor(game, i, i);
            BattleGame.players[i].spawn();
            BattleGame.players[i].movingLeft = i == 0;
        }
        return BattleGame.players;
    }

    @Test
    public void guardedHitCostsNoHealthUntilTheDodgesRunOutAndACleanHitDoes() {
        Actor[] p = fighters();
        p[1].state = 11;
        p[1].takeHit(10, 0);
        assertEquals(200, p[1].health);
        assertEquals(9, p[1].dodgesLeft);
        p[1].state = 1;
        p[1].velocityX = 8;
        p[1].takeHit(10, 0);
        assertEquals("walking away guards", 200, p[1].health);
        p[1].dodgesLeft = 0;
        p[1].takeHit(10, 0);
        assertEquals(190, p[1].health);
        assertEquals(10, p[1].dodgesLeft);
        p[0].state = 0;
        p[0].takeHit(10, 0);
        assertEquals(190, p[0].health);
        assertEquals(1, p[0].hitCount);
        assertEquals(4, p[0].nextState);
        p[1].health = 1;
        p[1].flinch();
        assertEquals("a guard that takes the last health knocks down", 15, p[1].nextState);
    }

    @Test
    public void specialsCostBeansAndAreRefusedWithout() {
        Actor me = fighters()[0];
        me.powerStock = 0;
        int[] keys = {48, 55, 56, 57};
        for (int i = 0; i < keys.length; i++) {
            me.handleKey(keys[i]);
            assertEquals(0, me.nextState);
        }
        me.powerStock = 1;
        me.handleKey(56);
        assertEquals("super needs two", 0, me.nextState);
        assertEquals(1, me.powerStock);
        me.handleKey(57);
        assertEquals(9, me.nextState);
        assertEquals(0, me.powerStock);
        me.nextState = 0;
        me.powerStock = 3;
        me.handleKey(56);
        assertEquals(10, me.nextState);
        assertEquals(1, me.powerStock);
    }

    @Test
    public void gaugeTurnsIntoABeanAndStopsAtThree() {
        Actor me = fighters()[0];
        me.powerStock = 2;
        me.powerProgress = 95;
        me.addPower(7);
        assertEquals(3, me.powerStock);
        assertEquals(2, me.powerProgress);
        me.addPower(200);
        assertEquals(3, me.powerStock);
        assertEquals(99, me.powerProgress);
    }

    @Test
    public void timeOutGoesToTheHealthierFighter() {
        for (int winner = 0; winner < 2; winner++) {
            Actor[] p = fighters();
            p[1 - winner].health = 100;
            BattleGame.timer = 0;
            game.checkRoundEnd();
            assertEquals(1, p[winner].roundWins);
            assertEquals(0, p[1 - winner].roundWins);
            assertEquals(18, p[winner].nextState);
            assertEquals(20, p[1 - winner].nextState);
            assertEquals(BattleGame.SCENE_RESULT, BattleGame.nextScene);
        }
    }

    @Test
    public void hudDrawsEachPlayersOwnPowerGauge() {
        Actor[] p = fighters();
        p[0].powerProgress = 0;
        p[1].powerProgress = 50;
        int from = SpriteManager.queueIndex;
        game.drawHud(0, 0);
        int[] widths = new int[41];
        for (int i = from; i != SpriteManager.queueIndex; i = (i + 1) % 300) {
            if (SpriteManager.spriteImageId[i] == 21 && SpriteManager.spriteFrameX[i] == 46) {
                widths[SpriteManager.spriteAnchor[i]] = SpriteManager.spriteFrameW[i];
            }
        }
        assertEquals("left gauge", 0, widths[36]);
        assertEquals("right gauge", 27, widths[40]);
    }

    @Test
    public void theMenuBackgroundTilesAcrossTheScreenAndScrolls() {
        int x = BattleView.scrollX;
        BattleView.bgOffset = -200;
        int from = SpriteManager.queueIndex;
        BattleView.drawScrollingBackground(3, x, BattleView.scrollY, 4, 0);
        assertEquals(x - 204, SpriteManager.spriteX[from]);
        assertEquals(x - 204 + SpriteManager.getImage(3).getWidth(), SpriteManager.spriteX[(from + 1) % 300]);
    }

    @Test
    public void aBestScoreSavedAfterARestartKeepsThePaidUnlock() {
        GameScreen.unlockedFlag = 1;
        OrderClient.hasPayment = 1;
        game.save();
        OrderClient.hasPayment = 0;
        game.loadRecord();
        SmsPurchase.bestScore = 50;
        game.save();
        GameScreen.unlockedFlag = 0;
        SmsPurchase.bestScore = 0;
        game.loadRecord();
        assertEquals(1, GameScreen.unlockedFlag);
        assertEquals(50, SmsPurchase.bestScore);
    }
}
