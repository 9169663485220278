import javax.microedition.lcdui.Graphics;

/**
 * The SMS shop: screen 34 lists the products, screen 99 orders one by SMS.
 */
public class SmsPurchase {

    static int bestScore;                  // best challenge-mode score
    static byte[] stepFlags = new byte[8];
    static byte stepByte;
    static boolean sending;
    String[] productNames = {"开通游戏"};
    BattleGame game;

    public SmsPurchase(BattleGame game) {
        this.game = game;
    }

    public void drawPrompt(int x, int y) {
        SpriteManager.addFilledRect((byte) 1, x, y, 176, 220, true, 20, 0, 1);
        SpriteManager.addText((byte) 4, productNames[GameScreen.frameCounter], x + 88,
                              y + 100, Graphics.HCENTER | Graphics.TOP, 0xffffff, 10);
        OrderClient.drawSoftKeys("购买", "返回");
    }

    public void drawOrderDialog(int x, int y) {
        SpriteManager.addText((byte) 4, productNames[GameScreen.frameCounter], x + 88,
                              y + 100, Graphics.HCENTER | Graphics.TOP, 0xffffff, 10);
        OrderClient.drawSoftKeys(sending ? null : "发送", "返回");
        if (sending) {
            try {
                GameMIDlet.instance.platformRequest("sms:" + productNames[GameScreen.frameCounter]);
            } catch (Exception e) {
            }
            sending = false;
        }
    }

    public void fallbackStep() {
        GameScreen.changeState((byte) 34);
    }
}
