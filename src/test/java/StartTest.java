import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 1: carrier logo, sound question, logo animation. */
public class StartTest {

    @Test
    public void carrierLogoThenSoundQuestionThenLogoAnimation() throws Exception {
        Phone.start();
        assertEquals(-3, GameScreen.currentState);
        assertTrue(OrderClient.showLogo);
        Thread.sleep(3000);
        assertFalse(OrderClient.showLogo);
        assertTrue(OrderClient.showSoundAsk);
        Phone.press(GameScreen.KEY_5);
        assertTrue(MidiPlayer.soundOn);
        assertFalse(OrderClient.showSoundAsk);
        assertTrue(OrderClient.showIntro);
        Phone.waitState(50, 15);
        assertFalse(OrderClient.showIntro);
    }
}
