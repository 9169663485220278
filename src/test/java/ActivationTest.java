import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** Job 2: activation through the billing gateway (the stand-in answers unpaid). */
public class ActivationTest {

    @Test
    public void unpaidOrderIsRefusedThenRetryScreenQuits() throws Exception {
        Phone.start();
        Phone.answerSound(GameScreen.KEY_SOFT_RIGHT);
        assertFalse(MidiPlayer.soundOn);
        Phone.waitState(50, 15);
        Phone.press(GameScreen.KEY_SOFT_LEFT);
        Phone.waitOrderAnswer();
        assertEquals(0, GameScreen.unlockedFlag);
        assertEquals("该用户没有足够的点数余额", OrderClient.errorTable[OrderClient.errorIndex][1]);
        Phone.press(GameScreen.KEY_SOFT_RIGHT);
        assertEquals(52, GameScreen.currentState);
        Phone.press(GameScreen.KEY_SOFT_RIGHT);
        assertFalse(MIDletBridge.getCurrentMIDlet() instanceof GameMIDlet);
    }
}
