import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Job 2: a charged order unlocks the game, is saved, and is not asked again. */
public class PaidActivationTest {

    @Test
    public void paidOrderUnlocksAndIsSaved() throws Exception {
        Phone.startUnlocked();
        assertEquals(1, GameScreen.unlockedFlag);
        assertEquals(1, OrderClient.hasPayment);
        Phone.waitState(-2, 2);
        GameScreen.unlockedFlag = 0;
        GameScreen.instance.gameEngine.loadRecord();
        assertEquals(1, GameScreen.unlockedFlag);
        GameScreen.changeState((byte) -3);
        Phone.waitState(-2, 2);
    }
}
