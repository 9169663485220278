import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 3: SP/CP logos, loading bar, the five fighters' showcase, title, press any key. */
public class ShowcaseTest {

    @Test
    public void logosLoadingShowcaseOfFiveFightersTitle() throws Exception {
        Phone.startUnlocked();
        Phone.waitState(-2, 2);
        Phone.waitState(-1, 3);
        Phone.waitState(28, 3);
        Phone.waitState(29, 3);
        boolean[][] seen = new boolean[5][29];
        while (GameScreen.currentState == 29) {
            int shown = GameScreen.instance.gameEngine.fighterIndex;
            if (shown < 5) {
                seen[shown][BattleGame.fighters[shown].state] = true;
            }
            Thread.sleep(10);
        }
        for (int i = 0; i < 5; i++) {
            assertTrue("fighter " + i + " walks, supers and poses", seen[i][13] && seen[i][28] && seen[i][18]);
        }
        assertEquals(30, GameScreen.currentState);
        Phone.waitState(0, 5);
    }
}
