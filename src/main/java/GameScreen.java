import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Main game Canvas. Holds the state machine, the menu screens, screen drawing
 * and key input.
 */
public final class GameScreen extends Canvas {

    // Display dimensions and font definitions
    public static final int       SCREEN_WIDTH        = 176;
    public static final int       SCREEN_HEIGHT       = 220;
    protected static final Font   smallFont           = Font.getFont(
                                                      Font.FACE_SYSTEM,
                                                      Font.STYLE_PLAIN,
                                                      Font.SIZE_SMALL);
    protected static final Font   mediumFont          = Font.getFont(
                                                      Font.FACE_SYSTEM,
                                                      Font.STYLE_PLAIN,
                                                      Font.SIZE_MEDIUM);
    protected static final Font   largeFont           = Font.getFont(
                                                      Font.FACE_SYSTEM,
                                                      Font.STYLE_PLAIN,
                                                      Font.SIZE_LARGE);
     // Soft-key key-code constants

    public static final int       KEY_UP              = -1;
    public static final int       KEY_DOWN            = -2;
    public static final int       KEY_LEFT            = -3;
    public static final int       KEY_RIGHT           = -4;
    public static final int       KEY_SOFT_LEFT       = -6;
    public static final int       KEY_SOFT_RIGHT      = -7;

    public static final int       KEY_FIRE            = -5;
    public static final int       KEY_ALT_RIGHT       = -4;
    public static final byte      KEY_0               = 48;
    public static final byte      KEY_1               = 49;
    public static final byte      KEY_2               = 50;
    public static final byte      KEY_3               = 51;
    public static final byte      KEY_4               = 52;
    public static final byte      KEY_5               = 53;

    public static final byte      KEY_6               = 54;

    public static final byte      KEY_7               = 55;
    public static final byte      KEY_8               = 56;
    public static final byte      KEY_9               = 57;
    public static final byte      KEY_STAR            = 42;
    public static final byte      KEY_POUND           = 35;

    // Finite state machine constants
    protected static final byte   STATE_SOUND_PROMPT  = -4;
    protected static final byte   STATE_CARRIER_INTRO = -3;
    protected static final byte   STATE_SP_LOGO       = -2;
    protected static final byte   STATE_CP_LOGO       = -1;
    protected static final byte   STATE_PRESS_ANY_KEY = 0;
    protected static final byte   STATE_LOADING       = 1;
    protected static final byte   STATE_MAIN_MENU     = 2;
    protected static final byte   STATE_STATS         = 3;
    protected static final byte   STATE_SETTINGS      = 4;
    protected static final byte   STATE_HELP          = 5;
    protected static final byte   STATE_FIGHT         = 7;
    protected static final byte   STATE_PAUSED        = 9;
    protected static final byte   STATE_CHAR_SELECT   = 12;
    protected static final byte   STATE_VERSUS        = 13;
    protected static final byte   STATE_DIALOGUE      = 14;
    protected static final byte   STATE_ABOUT         = 15;
    protected static final byte   STATE_FIGHT_MENU    = 16;
    protected static final byte   STATE_INTRO         = 19;
    protected static final byte   STATE_FADE_IN       = 20;
    protected static final byte   STATE_FADE_OUT      = 21;
    protected static final byte   STATE_INTERRUPTED   = 24;
    protected static final byte   STATE_MATCH_WON     = 25;
    protected static final byte   STATE_MATCH_LOST    = 26;
    protected static final byte   STATE_MODE_SELECT   = 27;
    protected static final byte   STATE_LOADING_BAR   = 28;
    protected static final byte   STATE_SHOWCASE      = 29;
    protected static final byte   STATE_TITLE         = 30;
    static byte currentState   = -3;
    static byte previousState  = -4;
    static int frameCounter  = 0;
    static byte pendingState;
    static int stageIndex   = 0;
    static byte battleMode   = 0;
    BattleGame gameEngine;
    SmsPurchase smsPurchase;

    static MidiPlayer music = new MidiPlayer() ;
    // Static instance
    static GameScreen instance;
    static int stateTicks   ;
    static boolean redrawNeeded;
    boolean  menuMoving;
    static int moveSteps = 0;
    static int menuIndex;
    int  menuDirection;
    int  shownMenuIndex;
    String menuLabels[] = {"0", "1", "2", "4", "5"};
    static int selectedChar;
    static int charSlide = 0;
    static int spriteFrame = 0;
    short charOffsets[][] = {{3, 7}, {14, 39}, {25, 72}, {36, 105}, {47, 139}};
    short menuOffsets[][] = {
        {0, 5}, {0,38}, {0,71},{0,104},{0,137}
    };
    static int pickTimer = 0;
    static int pickedFirst;
    static int pickedSecond;
    static int slideOffset = 0;
    final static int pickCount = 2;
    // Menu coords
    int  menuX = 32;
    int  menuY = 50;
    public static int[] statValues = new int[6];
    static int subMenuIndex = 0;
    final static String helpLines[] = {"怎么才能让别人","信服自己是武林","至尊呢？没错！就","是“超级街头霸主”","的格斗！让人热血","沸腾的方式！用最","直接的招式打倒他，","因为这里是","“拳王”诞生","的地方！","操作说明","左软键:","确定/暂停","右软键:","返回中途菜单","方向键左/数字键4:","左移","方向键右/数字键6:","右移","双击可快速移动","方向键上/数字键2:","跳跃","数字键1/数字键3:","左跳/右跳","数字键5:攻击","数字键7:技能1","数字键9:技能2","数字键0:暴气","当必杀豆大于一颗","数字键8为超必杀","扣除两颗必杀豆","","自由模式玩家可自","由选择对手"
        
    };
    final int LINES_PER_PAGE = 6;
    private int helpPageCount;
    private final static String[] aboutLines = new String[] { "本应用经过中国","移动测试认证","中心安全测试，","感谢您的支持！","示例公司代理发行","客服EMAIL: ","service@mail.example","客服电话：","000-00000000" };
    static byte pendingSlot;
    byte opponentOrder[];
    int  opponentIndex;
    byte playerChars[];
    byte  colorMode       = 0;
    static int dialogueStep;
    static String dialogueTexts[][] = {
        {"佛山黄飞鸿前来赐教!","胜者为王，败者为寇接招吧!","承让,承让!","看来还是我技不如人!"},{"丐帮帮主苏乞儿前来赐教!","忍字最后一句，忍无可忍，就无须再忍!","习武是用来强身健体,不是用来争权夺利的!","看来我还是学术不精啊!"},{"西关武馆苏黑虎前来赐教!","既来之,则安之!","杀心可息，匡扶正义之心不可息!","今日一战在下心服口服!"},{"鹤阳拳隐林前来赐教!","说自己是英雄不一定有用，是英雄的人自己不会说!","以德服人,这才是正道!\t","看来我果真老了……"},{"洪拳铁桥三梁坤前来赐教!","在这里让我们来场真正的对决吧！","武功的高低是指武功修为，而不是杀人的伎俩!","我会勤学苦练打败你的！"}
    };
    
    static final byte MAX_LEVEL = 8;
    static final byte MIN_LEVEL = 2;
    static String dialogueText;
    static int textStart;
    static int textEnd;
    static int speakerChar;
    static boolean portraitOnRight;
    static int portraitSlide = 0;
    public boolean soundOn = false;
    int endingStep;
    boolean notAvailable = false;
    byte savedState;
    boolean hidden;
    
    static int keyMask;
    static int unlockedFlag = 0;
    protected static final byte STATE_WIN     = 50;
    protected static final byte STATE_CONFIRM = 51;
    protected static final byte STATE_FAIL    = 52;
    protected static final byte STATE_EXIT_CONFIRM = 70;
    protected static final byte STATE_MORE_GAMES   = 71;
    
    public GameScreen() {
    	 
        this.setFullScreenMode(true);
        instance = this;
        gameEngine = new BattleGame();
        smsPurchase = new SmsPurchase(gameEngine);
        gameEngine.loadRecord();
        OrderClient.loadImages();

    }
    
    public static void changeState(byte newState) {
        frameCounter = 0;
        if (currentState != STATE_INTERRUPTED) {
            previousState = currentState;
        }
        currentState = newState;
        charSlide = 0;
        pendingSlot = 0;
        subMenuIndex = 0;
        stateTicks= 0;
    }
    
    private void drawTwoButtons(String leftBtn, String rightBtn, int x, int y, int layer) {
        SpriteManager.addText((byte) 4, leftBtn, 2 + x, y + SCREEN_HEIGHT -
                              3, Graphics.LEFT | Graphics.BOTTOM, 0xffffff,
                              layer);

        SpriteManager.addText((byte) 4, rightBtn, x + SCREEN_WIDTH - 2, y +
                              SCREEN_HEIGHT -
                              3, Graphics.RIGHT | Graphics.BOTTOM, 0xffffff,
                              layer);
    }
    
    public void drawItem(int x, int y, int i, int layer) {

        SpriteManager.addImageRegion(35, x, y, 0, i * 18, 108, 18, Graphics.TOP|Graphics.LEFT, (byte) 0, 20);
        
      
    }
    
 private void drawMainMenu(int x, int y, int layer) {

     BattleView.drawScrollingBackground(3, x, y, 4, layer);
        
     byte[] gridMap = new byte[] {
             0, 1, 2,
             3, 4, 10
         };
        
     int total = gridMap.length - 1;
     int frame = 3;
     int col = 15;
     int colMove = 30;
     int horizontalGap = 8;
     int centerY =BattleView.screenHeight / 2 - 18 / 2;
     int moveX = x;
     int moveY = y;


     if (menuMoving == false) {

         drawItem(moveX + horizontalGap, moveY + centerY, gridMap[shownMenuIndex], 0);
         drawItem(moveX + horizontalGap + col, moveY + centerY - colMove, gridMap[shownMenuIndex - 1 < 0 ? total : shownMenuIndex - 1], 16);
         drawItem(moveX +
                  horizontalGap + col, moveY + centerY + colMove, gridMap[shownMenuIndex + 1 <= total ? shownMenuIndex + 1 : 0],
                  16);
     } else {

         drawItem(moveX +
                  horizontalGap + moveSteps * col / frame, moveY + centerY + (moveSteps * colMove / frame * -menuDirection), gridMap[shownMenuIndex],
                  16);
         drawItem(moveX +
                  horizontalGap + col + moveSteps * col / frame * menuDirection, moveY + centerY - colMove +
                  (moveSteps * colMove / frame * -menuDirection),
                  gridMap[(shownMenuIndex - 1) < 0 ? total : shownMenuIndex - 1],
                  16);

         drawItem(moveX +
                  horizontalGap + col * 2 + moveSteps * col / frame * menuDirection, moveY + centerY - colMove * 2 +
                  (moveSteps * colMove / frame * -menuDirection),
                  gridMap[(shownMenuIndex - 2) < 0 ? (shownMenuIndex == 0 ?
                          total - 1 : total) : shownMenuIndex - 2],
                  16);
         drawItem(moveX +
                  horizontalGap + col - moveSteps * col / frame * menuDirection, moveY + centerY + colMove -
                  moveSteps * colMove / frame * menuDirection,
                  gridMap[shownMenuIndex + 1 <= total ? shownMenuIndex + 1 : 0],
                  16);
         drawItem(moveX +
                  horizontalGap + col - horizontalGap + col * 2 -
                  moveSteps * col / frame * menuDirection, moveY + centerY + colMove * 2 -
                  moveSteps * colMove / frame * menuDirection,
                  gridMap[shownMenuIndex + 2 > total ? (shownMenuIndex + 1 >
                          total ? 1 : 0) : shownMenuIndex + 2],
                  16);
         moveSteps++;
         if (moveSteps == frame) {
             menuMoving = false;
             shownMenuIndex = menuIndex;
         }
     }
     frameCounter++;
 }
 
   
 
    private void drawFightMenu(int x, int y, int layer) {
        int offsetX;

        SpriteManager.addImageSprite(25, x, y, Graphics.TOP | Graphics.LEFT,
                                     (byte) 0, layer);

        byte menuRows[] = new byte[] {6,1,2,5
        };
        int beginY = 55 - 20;

         for (int ii = 0; ii < menuRows.length; ii++) {
             offsetX = ii == frameCounter ? 0 : 30;
             SpriteManager.addImageSprite(36, x + offsetX + BattleView.screenWidth, y +
                                       beginY + 33 * ii,
                                       Graphics.TOP | Graphics.RIGHT, (byte) 0, layer);
             SpriteManager.addImageSprite(37, x + offsetX + BattleView.screenWidth - 30 +
                                       12, y + beginY + 33 * ii - 4,
                                       Graphics.TOP | Graphics.RIGHT, (byte) 0, layer);
             SpriteManager.addImageRegion(35, x + offsetX + BattleView.screenWidth - 10,
                                       y + beginY + 33 * ii + 4, 0,
                                       18 *  menuRows[ii], 108, 18,
                                       Graphics.TOP | Graphics.RIGHT, (byte) 0, layer);
         }
         
         drawTwoButtons("确定", " ", x, y, layer);


    }
    private void drawModeMenu(int x, int y, int layer) {
        int offsetX;

        SpriteManager.addImageSprite(25, x, y, Graphics.TOP | Graphics.LEFT,
                                     (byte) 0, layer);

        byte menuRows[] = new byte[] {7, 8, 9
        };
        int beginY = 55;

         for (int ii = 0; ii < menuRows.length; ii++) {
             offsetX = ii == frameCounter ? 0 : 30;
             SpriteManager.addImageSprite(36, x + offsetX + BattleView.screenWidth, y +
                                       beginY + 33 * ii,
                                       Graphics.TOP | Graphics.RIGHT, (byte) 0, layer);
             SpriteManager.addImageSprite(37, x + offsetX + BattleView.screenWidth - 30 +
                                       12, y + beginY + 33 * ii - 4,
                                       Graphics.TOP | Graphics.RIGHT, (byte) 0, layer);
             SpriteManager.addImageRegion(35, x + offsetX + BattleView.screenWidth - 10,
                                       y + beginY + 33 * ii + 4, 0,
                                       18 *  menuRows[ii], 108, 18,
                                       Graphics.TOP | Graphics.RIGHT, (byte) 0, layer);
         }
         
         drawTwoButtons("确定", "返回", x, y, 3000);


    }

    public void drawBackground(int top) {         SpriteManager.addFilledRect((byte) 1,0, 0,
                                                   176, 220,
                                                   true, 20,
                                                    top, 0);

     
       
    }
    
    private void drawTimedNotice(Graphics g, int state) {

        switch (state) {
        case STATE_CP_LOGO:
            frameCounter++;
            if (frameCounter < 10) {
                
                drawBackground(0xffffff);
                SpriteManager.addImageSprite(70,
                                             176 / 2, 115 - 5,
                                             Graphics.HCENTER |
                                             Graphics.VCENTER,
                                             (byte) 0, 20);
            } else {
                keyPressed('0');
            }
            break;

        case STATE_SP_LOGO:
            frameCounter++;
            if (frameCounter < 10) {
                drawBackground(0xffffff);
                SpriteManager.addImageSprite(69,
                                             176 / 2, 115 - 5,
                                             Graphics.HCENTER |
                                             Graphics.VCENTER,
                                             (byte) 0, 20);
            } else {
                keyPressed('0');
            }
            break;
        case STATE_CARRIER_INTRO:
            frameCounter++;
            if (frameCounter < 10) {
                drawBackground(0xffffff);
                SpriteManager.addImageSprite(38,
                                             176 / 2, 115 - 5,
                                             Graphics.HCENTER |
                                             Graphics.VCENTER,
                                             (byte) 0, 20);
            } else {
                keyPressed('0');
            }
            break;
        }

    }
    
    private void drawCharSelect(int x, int y) {

        SpriteManager.addImageSprite(25, x, y,  Graphics.TOP | Graphics.LEFT, (byte) 0, 0);
        
        
        SpriteManager.addImageSprite(
                8, x + 2,
                y + 4 + 20, Graphics.TOP | Graphics.LEFT, (byte) 0, 0);
     short[][] menuBackground = new short[][] {
            {0, 0, 240, 31},{0, 31, 240, 2}, {0, 33, 240, 31}
        };
        SpriteManager.addImageFromShorts( (byte)16,
                x + menuOffsets[selectedChar][0],
                y + menuOffsets[selectedChar][1] + 1 + 20,
                menuBackground[2], Graphics.TOP|Graphics.LEFT,
                (byte) 0, ((byte) 1));

        // scrolling strip behind the highlighted row
        int rowCount = 1;
        int stripCount = 3;

             for (int ii = 0; ii < rowCount; ii++) {
                 int frame = -((GameMIDlet.frameCount * 10 +
                            88 * ii) %
                           240);
                 int startX = frame + BattleGame.view.scrollX;
                 int startY = 31 * ii + BattleGame.view.scrollY;

                 for (int ptr = 0; ptr < stripCount; ptr++) {

                     SpriteManager.addImageFromShorts( (byte)16,
                                                    x + menuOffsets[selectedChar][0] + startX + ptr * 240,
                                                    y + menuOffsets[selectedChar][1] + 1 + startY + 20,
                                                    menuBackground[0],
                                                    Graphics.TOP| Graphics.LEFT,
                                                    (byte) 0, ((byte) 1));
                 }

             }



             for (int k = 0; k < 5; k++) {
                 SpriteManager.addImageRegion((byte)17, x + charOffsets[k][0],
                                           y + charOffsets[k][1] + 20,
                                           43 * k, selectedChar == k ? 0 : 31, 43, 31,
                                           Graphics.LEFT | Graphics.TOP,
                                           (byte) 0, (byte) 1);
             }

             short[][] cursorFrames = new short[][] {
                 {
                     0, 0, 43, 31
                 }
                 , {
                     43, 0, 43, 31
                 }
                 , {
                     86, 0, 43, 31
                 }
                 , {
                     129, 0, 43, 31
                 }
             };
             SpriteManager.addImageFromShorts((byte)15, x + charOffsets[selectedChar][0],
                                       y + charOffsets[selectedChar][1] + 20,
                                       cursorFrames[spriteFrame],
                                       Graphics.LEFT | Graphics.TOP, (byte) 0,
                                       (byte) 1);
             spriteFrame++;
             if (spriteFrame > 3) {
                 spriteFrame = 0;
             }   SpriteManager.addImageFromShorts( (byte)16,
                x + menuOffsets[selectedChar][0],
                y + menuOffsets[selectedChar][1] -1 + 20,
                menuBackground[1], Graphics.TOP|Graphics.LEFT,
                (byte) 0, ((byte) 1));
         SpriteManager.addImageFromShorts( (byte)16,
                x + menuOffsets[selectedChar][0],
                y + menuOffsets[selectedChar][1] + 33 + 20,
                menuBackground[1], Graphics.TOP|Graphics.LEFT,
                (byte) 0, ((byte) 1));

       
        byte portraitImages[] = { 53, 54,55,56,57
        };
        SpriteManager.addImageSprite(portraitImages[selectedChar],
                                     x + SCREEN_WIDTH +
                                     120 - 40 * charSlide, y + 220, Graphics.RIGHT | Graphics.BOTTOM, (byte) 0, (
                byte) 1);


        short[][] nameRects = new short[][] {
            {0, 0, 52, 31}, {0, 31, 52, 29}, {0, 60, 100, 28},{0, 89, 76,28}, {0, 117, 76,30}
        };
        SpriteManager.addImageFromShorts(
                (byte)40, x + SCREEN_WIDTH - 10,
                y + 220 -20,
                nameRects[selectedChar], Graphics.RIGHT | Graphics.BOTTOM, (byte) 0,
                (byte) 1);

        if (charSlide < 3) {
            charSlide++;
        }

         
        if (battleMode == 1 || battleMode == 2) {
            if (pickedFirst != -1) {
                SpriteManager.addImageRegion((byte)44, x + charOffsets[pickedFirst][0]+10,
                                          y + charOffsets[pickedFirst][1] + 20, 0, 0,
                                          13, 10,
                                          Graphics.LEFT | Graphics.TOP,
                                          (byte) 0,
                                          (byte) 1);
            }
            if (pickedSecond != -1) {
                SpriteManager.addImageRegion((byte)44, x + charOffsets[pickedSecond][0] + 31 + 1,
                                          y + charOffsets[pickedSecond][1] + 31 + 20, 13, 0, 13,
                                          10,
                                          Graphics.RIGHT | Graphics.BOTTOM,
                                          (byte) 0, (byte) 1);
            }

            if (pickedSecond != -1 && pickTimer > 0) {
                pickTimer--;
                if (pickTimer == 0) {
                	  SpriteManager.clearAllImageSlots();
                	  playerChars = new byte[] {(byte) pickedFirst, (byte) pickedSecond};
                    changeState(STATE_VERSUS);
                   
                }
            }


        }
     if (battleMode == 2) { 
            SpriteManager.addText((byte) 4,
                                  "最高分:"+SmsPurchase.bestScore ,
                                  x + BattleView.screenWidth - 118,
                                  y + BattleView.screenHeight - 20,
                                  Graphics.RIGHT | Graphics.BOTTOM, 0xfffb9c,
                                  1);
        }
        drawTwoButtons("确定", "返回", x, y, 3000);




    }

        public static void drawImageRow(byte imgIndex, int x, int y, int height, int layer) {

        int startY = y + height - slideOffset * 2;

        int imageWidth = SpriteManager.getImage(imgIndex).getWidth();
        int imageHeight = SpriteManager.getImage(imgIndex).getHeight();

        if (startY < y - imageHeight) {
            startY = y + height;
            slideOffset = 0;

        }
        final int offsetY = Math.max(y - startY, 0);
        final int length = Math.min(y + height, startY + imageHeight) -
               Math.max(y, startY);
        SpriteManager.addImageRegion(imgIndex, x, Math.max(y, startY), 0,offsetY,
                                  imageWidth, length, Graphics.TOP | Graphics.LEFT,
                                  (byte) 0, layer);

        slideOffset++;

    }

    /**
     * 文字换行显示
     *
     * @param msg
     *            String 需要换行显示的文字内容
     * @param x
     *            int 起始位置的x坐标
     * @param y
     *            int 起始位置的y坐标
     * @param color
     *            int 字体的颜色RGB
     */
    public static void drawWrappedText
        (String msg, int x, int y, int color, int layer, int count) {
        int len = msg.length();
        int lineEnd = 0;
        int begin = 0;
        int index = 0;
        for (; ; ) {
            lineEnd = begin + count;
            index++;
            if (lineEnd < len) {
                String substr = msg.substring(begin, lineEnd);

                SpriteManager.addText((byte) 4, substr, x,
                                   y + (index - 1) * 18,
                                   Graphics.LEFT | Graphics.TOP, color,
                                   layer);
            } else {
                lineEnd = len;
                String lastLine = msg.substring(begin, lineEnd);

                SpriteManager.addText((byte) 4, lastLine, x,
                                   y + (index - 1) * 18,
                                   Graphics.LEFT | Graphics.TOP,
                                   color, layer);
                return;
            }

            begin = lineEnd;
        }

    }

    public void drawTitle(int x, int y, int layer) {

        int height = 110;
        int step = 44;
        SpriteManager.addImageSprite(25, x + SCREEN_WIDTH / 2,
                                     y + height, Graphics.HCENTER |
                                     Graphics.VCENTER,
                                     (byte) 0, layer);

        if (frameCounter >= 0 && frameCounter <= 3) {

            SpriteManager.addImageSprite(22,
                                         x + SCREEN_WIDTH / 2 + SCREEN_WIDTH -
                                         frameCounter * step,
                                         y + height,
                                         Graphics.HCENTER | Graphics.VCENTER,
                                         (byte) 0, layer);
            SpriteManager.addImageRegion(27,
                                      x + menuX + SCREEN_WIDTH + 23 -
                                      frameCounter * step,
                                      y + menuY + 101, 2, 4, 90, 1,
                                      Graphics.TOP | Graphics.LEFT,
                                      (byte) 0, layer);
            SpriteManager.addImageRegion(27,
                                      x + menuX + SCREEN_WIDTH + 34 -
                                      frameCounter * step,
                                      y + menuY + 158, 2, 4, 90, 1,
                                      Graphics.TOP | Graphics.LEFT,
                                      (byte) 0, layer);
            SpriteManager.addImageRegion(27,
                                      x + menuX + SCREEN_WIDTH + 15 -
                                      frameCounter * step,
                                      y + menuY + 178, 2, 4, 90, 1,
                                      Graphics.TOP | Graphics.LEFT,
                                      (byte) 0, layer);

        } else if (frameCounter >= 4) {
            SpriteManager.addImageSprite(22, x + SCREEN_WIDTH / 2,
                                         y + height,
                                         Graphics.HCENTER | Graphics.VCENTER,
                                         (byte) 0, layer);
        }

        if (frameCounter >= 4 && frameCounter <= 7) {
            SpriteManager.addImageSprite(23,
                                         x + SCREEN_WIDTH / 2 + menuX -
                                         SCREEN_WIDTH +
                                         (frameCounter - 4) * step,
                                         y + height,
                                         Graphics.HCENTER | Graphics.VCENTER,
                                         (byte) 0, layer);

            SpriteManager.addImageRegion(27,
                                      x + menuX - SCREEN_WIDTH + 149 +
                                      (frameCounter - 4) * step,
                                      y + menuY + 82, 2, 4, 90, 1,
                                      Graphics.TOP | Graphics.RIGHT,
                                      (byte) 0, layer);
            SpriteManager.addImageRegion(27,
                                      x + menuX - SCREEN_WIDTH + 163 +
                                      (frameCounter - 4) * step,
                                      y + menuY + 77, 2, 4, 90, 1,
                                      Graphics.TOP | Graphics.RIGHT,
                                      (byte) 0, layer);
            SpriteManager.addImageRegion(27,
                                      x + menuX - SCREEN_WIDTH + 144 +
                                      (frameCounter - 4) * step,
                                      y + menuY + 94, 2, 4, 90, 1,
                                      Graphics.TOP | Graphics.RIGHT,
                                      (byte) 0, layer);
        } else if (frameCounter >= 8) {
            SpriteManager.addImageSprite(23, x + SCREEN_WIDTH / 2,
                                         y + height,
                                         Graphics.HCENTER | Graphics.VCENTER,
                                         (byte) 0, layer);
        }

        if (frameCounter >= 9 && frameCounter <= 12) {
            int slide = (frameCounter - 9) * step;

            SpriteManager.addImageSprite(24,
                                         x + menuX + SCREEN_WIDTH - slide,
                                         y + menuY + 87 - SCREEN_WIDTH + slide,
                                         Graphics.TOP | Graphics.LEFT, (byte) 0, layer);
            SpriteManager.addImageRegion(27,
                                         x + menuX + SCREEN_WIDTH + 17 - slide,
                                         y + menuY + 87 - SCREEN_WIDTH + 25 + slide,
                                         105, 26, 51, 27,
                                         Graphics.LEFT | Graphics.BOTTOM, (byte) 0, layer);
            SpriteManager.addImageRegion(27,
                                         x + menuX + SCREEN_WIDTH + 54 - slide,
                                         y + menuY + 87 - SCREEN_WIDTH + 29 + slide,
                                         105, 26, 51, 27,
                                         Graphics.LEFT | Graphics.BOTTOM, (byte) 0, layer);
            SpriteManager.addImageRegion(27,
                                         x + menuX + SCREEN_WIDTH + 72 - slide,
                                         y + menuY + 87 - SCREEN_WIDTH + 34 + slide,
                                         105, 26, 51, 27,
                                         Graphics.LEFT | Graphics.BOTTOM, (byte) 0, layer);
            SpriteManager.addImageRegion(27,
                                         x + menuX + SCREEN_WIDTH + 83 - slide,
                                         y + menuY + 87 - SCREEN_WIDTH + 29 + slide,
                                         105, 26, 51, 27,
                                         Graphics.LEFT | Graphics.BOTTOM, (byte) 0, layer);
            SpriteManager.addImageRegion(27,
                                         x + menuX + SCREEN_WIDTH + 101 - slide,
                                         y + menuY + 87 - SCREEN_WIDTH + 24 + slide,
                                         105, 26, 51, 27,
                                         Graphics.LEFT | Graphics.BOTTOM, (byte) 0, layer);
            SpriteManager.addImageRegion(27,
                                         x + menuX + SCREEN_WIDTH + 118 - slide,
                                         y + menuY + 87 - SCREEN_WIDTH + 48 + slide,
                                         105, 26, 51, 27,
                                         Graphics.LEFT | Graphics.BOTTOM, (byte) 0, layer);
        } else if (frameCounter > 12) {
            SpriteManager.addImageSprite(24,
                                         x + menuX + SCREEN_WIDTH -
                                         SCREEN_WIDTH,
                                         y + menuY + 87 -
                                         SCREEN_WIDTH +
                                         SCREEN_WIDTH, Graphics.TOP | Graphics.LEFT,
                                         (byte) 0, layer);
        }
        if (frameCounter > 18) {
            SpriteManager.addImageSprite(28, x + SCREEN_WIDTH / 2,
                                         y + SCREEN_HEIGHT -
                                         menuY, Graphics.BOTTOM |
                                         Graphics.HCENTER,
                                         (byte) 0, layer);
        }

        SpriteManager.addImageSprite(26, x + SCREEN_WIDTH / 2,
                                     y + height, Graphics.HCENTER |
                                     Graphics.VCENTER,
                                     (byte) 0, layer);
        frameCounter++;
        if (frameCounter == 22) {
            changeState(STATE_PRESS_ANY_KEY);
            SpriteManager.clearAllImageSlots();
        }
    }
    public void drawPressAnyKey(int x, int y, int layer) {

        int height = 110;

        SpriteManager.addImageSprite(25, x + SCREEN_WIDTH / 2,
                                     y + height, Graphics.HCENTER |
                                     Graphics.VCENTER,
                                     (byte) 0, layer);

        SpriteManager.addImageSprite(22, x + SCREEN_WIDTH / 2,
                                     y + height,
                                     Graphics.HCENTER |
                                     Graphics.VCENTER, (byte) 0, layer);
        SpriteManager.addImageSprite(23, x + SCREEN_WIDTH / 2,
                                     y + height, Graphics.HCENTER |
                                     Graphics.VCENTER,
                                     (byte) 0, layer);
        SpriteManager.addImageSprite(24,
                                     x + menuX + SCREEN_WIDTH -
                                     SCREEN_WIDTH,
                                     y + menuY + 87 - SCREEN_WIDTH +
                                     SCREEN_WIDTH, Graphics.TOP | Graphics.LEFT,
                                     (byte)0, layer);
        SpriteManager.addImageSprite(28, x + SCREEN_WIDTH / 2,
                                     y +
                                     SCREEN_HEIGHT - menuY, Graphics.BOTTOM |
                                     Graphics.HCENTER,
                                    (byte) 0, layer);

        SpriteManager.addImageSprite(26, x + SCREEN_WIDTH / 2,
                                     y + height, Graphics.HCENTER |
                                     Graphics.VCENTER,
                                     (byte) 0, layer);

        if (GameMIDlet.frameCount % 4/ 2 == 0) {
            SpriteManager.addText((byte) 4, "按任意键", x + SCREEN_WIDTH / 2,
                                   y +
                                   SCREEN_HEIGHT - 5,
                                   Graphics.BOTTOM | Graphics.HCENTER,
                                   0xffffff, layer);
        }

    }


  public void drawStats(int x, int y, int layer) {
        String names[] = {"生命奖励", "时间奖励",
                "完美奖励", "最大连击", "本局得分", "总分"
        };
        frameCounter++;
        if (frameCounter == 30) {
            BattleGame.players[1].maxCombo = 0;
            changeState(STATE_FADE_OUT);

        } else {
              SpriteManager.addFilledRect((byte) 1, BattleView.scrollX, BattleView.scrollY, 176, 220,
                                          true, 20, 0, layer - 1);
            for (int k = 0; k < names.length; k++) {
                SpriteManager.addText((byte) 4, names[k],
                                       x + BattleView.screenWidth / 2 -
                                       30 * 2, y +
                                       BattleView.screenHeight / 2  +
                                       k * 30 - 55, 36, 0xfffb9c,layer);

                SpriteManager.addText((byte) 4, "" + statValues[k],
                                       x + BattleView.screenWidth / 2 +
                                       30 * 2, y +
                                       BattleView.screenHeight / 2  +
                                       k * 30 -
                                       55, 40, 0xfffb9c,layer);
            }
        }
    }

    public void drawLoadingBar(int x, int y, int layer) {

        SpriteManager.addFilledRect((byte) 1,x, y,
                                    176, 220, true, 20,
                                    0, layer);
        SpriteManager.addFilledRect((byte) 1,
                                    x + SCREEN_WIDTH / 2 - 20 * 2, y +
                                    SCREEN_HEIGHT - 20, 80, 4,
                                    false, 36, 0x872d29,layer);

        SpriteManager.addFilledRect((byte) 1,
                                    x + SCREEN_WIDTH / 2 - 20 * 2, y +
                                    SCREEN_HEIGHT - 20, frameCounter * 8, 4,
                                    true, 36, 0xdc4f4b,layer);

        switch (frameCounter) {
        case 0:
            gameEngine.enterScene(0);
            break;
        case 2:
            gameEngine.enterScene(1);
            break;
        case 4:
            gameEngine.enterScene(2);
            break;

        case 10:
            changeState(STATE_SHOWCASE);
            break;
        }
        frameCounter++;

    }

    protected void paint(Graphics g) {
    	
       g.setFont(smallFont);
    
        int x = 0;
        int y = 0;

        switch (currentState) {
        case STATE_SOUND_PROMPT:
            drawSoundPrompt();
            break;
        case STATE_CP_LOGO:
            drawTimedNotice(g, STATE_CP_LOGO);
            break;
        case STATE_SP_LOGO:
            drawTimedNotice(g, STATE_SP_LOGO);
            break;
        case STATE_CARRIER_INTRO:
            OrderClient.drawIntro(g);
            frameCounter++;
            break;
        case STATE_PRESS_ANY_KEY:
            x = -BattleGame.view.scrollX;
            y = -BattleGame.view.scrollY;
            g.translate(x, y);
            drawPressAnyKey(BattleGame.view.scrollX,
                                   BattleGame.view.scrollY,10);

            break;
        case STATE_LOADING:

            drawLoading();
            break;
        case STATE_MAIN_MENU:
            x = -BattleGame.view.scrollX;
            y = -BattleGame.view.scrollY;
            g.translate(x, y);
            drawMainMenu(BattleGame.view.scrollX, BattleGame.view.scrollY, 0);
   
            break;
        case STATE_STATS:
            g.translate(-BattleGame.view.scrollX, -BattleGame.view.scrollY);
            drawStats(BattleGame.view.scrollX, BattleGame.view.scrollY, 1000);
            break;
        case STATE_SETTINGS:
            x = -BattleGame.view.scrollX;
            y = -BattleGame.view.scrollY;
            g.translate(x, y);
            drawSettings(g,
                         BattleGame.view.scrollX,
                         BattleGame.view.scrollY);
            break;
        case STATE_HELP:
            x = -BattleGame.view.scrollX;
            y = -BattleGame.view.scrollY;
            g.translate(x, y);
            drawHelp(g,
                     BattleGame.view.scrollX,
                     BattleGame.view.scrollY);

            break;
        case STATE_FIGHT:
            gameEngine.updateGame();

            gameEngine.paintScene(g);

            if (notAvailable) {
                changeState(STATE_PAUSED);
            }
            break;
        case STATE_INTERRUPTED:
        case STATE_PAUSED:
            SpriteManager.addFilledRect((byte) 1, 0, 0, 176, 220,
                                        true, 20, 0, 100);
            SpriteManager.addText((byte) 4, "暂停", 176 / 2, 115 - 5,
                                   Graphics.TOP | Graphics.HCENTER,
                                   0xffffff, 100);
            SpriteManager.addText((byte) 4, "继续", SCREEN_WIDTH - 2,
                                   SCREEN_HEIGHT -
                                   3, Graphics.RIGHT | Graphics.BOTTOM,
                                   0xffffff, 100);
            notAvailable = false;
            break;
        case STATE_CHAR_SELECT:
            x = -BattleGame.view.scrollX;
            y = -BattleGame.view.scrollY;
            g.translate(x, y);
            drawCharSelect(BattleGame.view.scrollX,
                                       BattleGame.view.scrollY);

            break;
        case STATE_VERSUS:
            x = -BattleGame.view.scrollX;
            y = -BattleGame.view.scrollY;
            g.translate(x, y);
            drawVersus(BattleGame.view.scrollX,
                                    BattleGame.view.scrollY);

            break;
        case STATE_DIALOGUE:
            x = -BattleGame.view.scrollX;
            y = -BattleGame.view.scrollY;
            g.translate(x, y);
            if (previousState == STATE_VERSUS) {
                drawVersus(BattleGame.view.scrollX, BattleGame.view.scrollY);
            } else {
                drawCurtain(BattleGame.view.scrollX,
                                     BattleGame.view.scrollY);
            }

            drawTypedText(BattleGame.view.scrollX,
                                   BattleGame.view.scrollY + 220);

            break;

        case STATE_ABOUT:
            x = -BattleGame.view.scrollX;
            y = -BattleGame.view.scrollY;
            g.translate(x, y);
            drawAbout(g,
                      BattleGame.view.scrollX,
                      BattleGame.view.scrollY);
            break;
      
        case STATE_FIGHT_MENU:
            x = -BattleGame.view.scrollX;
            y = -BattleGame.view.scrollY;
            g.translate(x, y);
            drawFightMenu(BattleGame.view.scrollX, BattleGame.view.scrollY, 3000);
           
            
            break;
        case STATE_SHOWCASE:
            x = -BattleGame.view.scrollX;
            y = -BattleGame.view.scrollY;
            g.translate(x, y);
            drawBackground(0);
            if (BattleGame.view.attackTimer > 0) {
            	
                BattleGame.view.attackTimer--;
                BattleGame.view.drawSuperBackdrop();
            }
            gameEngine.updateFighter();
            gameEngine.drawSprites();
          
            SpriteManager.addText((byte) 4, "跳过",
                                  BattleGame.view.scrollX +
                                  BattleView.screenWidth,
                                  BattleGame.view.scrollY +
                                  BattleView.screenHeight, 40, 0xffffff, 1);


            if (gameEngine.fighterIndex != 5) {
                if (BattleGame.view.attackTimer <= 0) {
                    BattleGame.fighters[gameEngine.fighterIndex].update();
                }
              
                BattleGame.fighters[gameEngine.fighterIndex].draw();
               
            }
     break;
            
            
          case STATE_FADE_IN:
        	  this.gameEngine.paintScene(g);
              drawFadeIn(BattleGame.view.scrollX,
                                  BattleGame.view.scrollY);

            break;
        case STATE_FADE_OUT:
            x = -BattleGame.view.scrollX;
            y = -BattleGame.view.scrollY;
            g.translate(x, y);
            drawFadeOut(BattleGame.view.scrollX,
                                 BattleGame.view.scrollY);

            break;
        case STATE_MATCH_WON:
        case STATE_MATCH_LOST:
            x = -BattleGame.view.scrollX;
            y = -BattleGame.view.scrollY;
            g.translate(x, y);
            drawCurtain(BattleGame.view.scrollX, BattleGame.view.scrollY);
            break;
        case STATE_MODE_SELECT:
            x = -BattleGame.view.scrollX;
            y = -BattleGame.view.scrollY;
            g.translate(x, y);
            drawModeMenu(BattleGame.view.scrollX, BattleGame.view.scrollY, 0);
            break;
        case STATE_LOADING_BAR:
            drawLoadingBar(BattleGame.view.scrollX, BattleGame.view.scrollY, 10);
            break;
        case STATE_TITLE:
            x = -BattleGame.view.scrollX;
            y = -BattleGame.view.scrollY;
            g.translate(x, y);
            drawTitle(BattleGame.view.scrollX, BattleGame.view.scrollY, 10);

            break;
            
        case 34:
            smsPurchase.drawPrompt(BattleView.scrollX,
                                  BattleView.scrollY);

            break;
            
        case STATE_WIN:
            g.translate(0, 0);
            drawBackground(0);
            OrderClient.showOpenScreen();
            break;
            
        case STATE_CONFIRM:
            g.translate(0, 0);
            drawBackground(0);
            drawEnding(0,0);
            break;

        case STATE_FAIL:
            g.translate(0, 0);
            drawBackground(0);
            OrderClient.showRetryScreen(g);
            break;
            
        case STATE_EXIT_CONFIRM:
           
            OrderClient.showQuitConfirm(g);
            break;
        case STATE_MORE_GAMES:
           
            OrderClient.showMoreGames(g);
            break;
        case 99:
            drawBackground(0);
            smsPurchase.drawOrderDialog(BattleView.scrollX,
                                       BattleView.scrollY);
           
            break;
        }
        drawFrame(g);
    }
    
    public void drawSettings(Graphics g, int x, int y) {

      drawTitleBar(x, y,3000);


   	 	SpriteManager.addText((byte) 4, "设置选项", 89 + x, 10 + y,
                           Graphics.TOP | Graphics.HCENTER, 0xffffff,
                           3000);
   	 
   	 	SpriteManager.addText((byte) 4, "声音", 78 + x, 40 + y,
                     24,0xffffff,3000);
   	 	SpriteManager.addText( (byte)4,music.soundOn?"打开":"关闭", x + 98, 40 + y,
                    
                    20,   0xff0000,3000);
   	 	
   	 
if(previousState==STATE_MAIN_MENU){
   	 	SpriteManager.addText((byte) 4, "难度", 78 + x, 70 + y,
                24,0xffffff,3000);
   	 	String str[] =new String[] {"简单","中等","困难"};
       	 	SpriteManager.addText((byte) 4, str[BattleGame.difficulty], x + 98, 70 + y,
                20,   0xff0000,3000);
       	 	 SpriteManager.addImageSprite(58, x + SCREEN_WIDTH / 2 - 50,
                                     y +  (subMenuIndex == 0 ? 40 : 70), Graphics.TOP | Graphics.RIGHT, (byte) 0, 3000);
}

}
   
    
    private void drawHelp(Graphics g, int x, int y) {

        drawTitleBar(x, y,3000);

     
        helpPageCount = (helpLines.length - 1
                         )
                         / LINES_PER_PAGE + 1;
        if (frameCounter >= helpPageCount ||
            frameCounter < 0) {
            frameCounter = (frameCounter +
                            helpPageCount) % helpPageCount;
        }

          
        int index = frameCounter * LINES_PER_PAGE ;
             SpriteManager.addText((byte) 4, "游戏帮助",x + 1, y + 30,
                           0, 0xffffff,
                           3000);
        for (int k = 0; k < LINES_PER_PAGE && index + k < helpLines.length;
                k++) {
               SpriteManager.addText((byte) 4, helpLines[index + k],
                                   x,
                                   y + 20 + k * 20 + 35,
                                   0, 0xffffff, 3000);
          
        }
        if (frameCounter != 0) {
            SpriteManager.addText((byte) 4, "<<",
                                   x + SCREEN_WIDTH / 2  - 1,
                                   y + BattleView.screenHeight,
                                   Graphics.BOTTOM | Graphics.RIGHT,
                                   0xffffff, 3000);
        }
        if (frameCounter != helpPageCount - 1) {
            SpriteManager.addText((byte) 4, ">>",
                                   x + SCREEN_WIDTH / 2   +
                                   1,
                                   y + BattleView.screenHeight,
                                   Graphics.BOTTOM | Graphics.LEFT,
                                   0xffffff, 3000);
        }
    }
  

    public void drawTitleBar(int x, int y, int layer) {
        // Draw menu border

        SpriteManager.addImageSprite(
                25, x, y,
                Graphics.TOP | Graphics.LEFT, (byte) 0, layer);
         if (currentState == STATE_SETTINGS) {
             drawTwoButtons("更改", "返回", x, y, layer);

         } else {
             drawTwoButtons("", "返回", x, y, layer);
         }


    }
    
    private void drawAbout(Graphics g, int x, int y) {

     drawTitleBar(x, y,0);

        SpriteManager.addText((byte) 4,"关      于", x +
                               SCREEN_WIDTH / 2,
                               y + 20,
                               Graphics.TOP | Graphics.HCENTER, 0xffffff,1);
        for (int ii = 0; ii < aboutLines.length; ii++) {

            SpriteManager.addText((byte) 4, aboutLines[ii], x +
                                   SCREEN_WIDTH / 2,
                                   y + 45 + ii * 20,
                                   Graphics.TOP | Graphics.HCENTER,
                                   0xffffff,1);
        }

 
    }
    
    public boolean checkKeyPair(int p, int k) {
        if (p == 1) {
            return k == 1;
        }
        return k == 0;

    }

    /**
     * 处理按键释放时间的方法
     *
     * @param keyCode
     *            int
     */
   
    public void keyReleased(int keyCode) {
    	releaseKey(keyCode);
              
        switch (currentState) {
     
        case STATE_FIGHT:
            gameEngine.keyReleased(keyCode);
            break;

        }
    }
    
    public void keyPressed(int keyCode) {
    	pressKey(keyCode);
        switch (currentState) {
        case STATE_SOUND_PROMPT:
            switch (keyCode) {
            case KEY_SOFT_RIGHT:
                music.soundOn = false;
                changeState(STATE_CARRIER_INTRO);
                break;
            case KEY_SOFT_LEFT:
            case KEY_FIRE:
            case KEY_5:
                music.soundOn = true;
                changeState(STATE_CARRIER_INTRO);
                break;
            }
            break;

        case STATE_CARRIER_INTRO:
            OrderClient.handleKey(keyCode);
            break;

        case STATE_SP_LOGO:

            changeState(STATE_CP_LOGO);
            break;

        case STATE_CP_LOGO:
            changeState(STATE_LOADING_BAR);
            break;

        case STATE_PRESS_ANY_KEY:
            changeState(STATE_MAIN_MENU);
            break;

        case STATE_MAIN_MENU:
            if (menuMoving) {
                return;
            }
            switch (keyCode) {
            case KEY_SOFT_LEFT:
            case KEY_FIRE:
            case KEY_5:
                switch (menuIndex) {
                case 0:
                	
                    changeState(STATE_MODE_SELECT);
                    if (battleMode == 1 || battleMode == 2) {
                        pickTimer = 3;
                        pickedFirst = -1;
                        pickedSecond = -1;
                    }

                    break;
                case 1:

                    changeState(STATE_SETTINGS);

                    break;
                case 2:
                    changeState(STATE_HELP);

                    break;
                case 3:
                    changeState(STATE_ABOUT);
                    break;

                case 4:
              
                    changeState(STATE_EXIT_CONFIRM);
          
                    break;
                 case 5:
                     GameMIDlet.instance.moreGames();
                     break;
                }
                break;
            case KEY_DOWN:
            case KEY_8:
                if (menuIndex > 0) {
                    menuIndex--;
                } else {
                    menuIndex = menuLabels.length;
                }
                menuMoving = true;
                moveSteps = 1;
                menuDirection = -1;

                break;

            case KEY_UP:
            case KEY_2:

                if (menuIndex < menuLabels.length) {
                    menuIndex++;
                } else {
                    menuIndex = 0;
                }
                menuMoving = true;
                moveSteps = 1;
                menuDirection = 1;

                break;
            }

            break;

        case STATE_SETTINGS:
            switch (keyCode) {
            case KEY_SOFT_RIGHT:
               changeState(previousState);
                break;
            case KEY_SOFT_LEFT:
            case KEY_FIRE:
            case KEY_5:
                switch (subMenuIndex) {
                case 0:
                    music.soundOn = !music.soundOn;
                    if (music.soundOn) {
                    	if(previousState == STATE_MAIN_MENU){
                    		 music.play(0);
                    	}else if(previousState == STATE_FIGHT_MENU){
                    		 music.play(1);
                        }
                    } else {
                    	 music.stopAll();
                       
                    }
                    break;
                case 1:
                    BattleGame.difficulty =
                            (BattleGame.difficulty + 1) % 3;
                    break;
                }
                break;

            case KEY_DOWN:
            case KEY_8:
            	if (previousState == STATE_MAIN_MENU) {
            		subMenuIndex = 1;
                }
				break;
            case KEY_UP:
            case KEY_2:
            	 
            	subMenuIndex = 0;
               
                break;

            }
            break;
            
        case STATE_HELP:
            switch (keyCode) {
            case KEY_SOFT_RIGHT:
               
               changeState(previousState);
                break;

            case KEY_RIGHT:
            case KEY_6:
                if (frameCounter < helpPageCount - 1) {
                    frameCounter++;
                }
                break;
          
            case KEY_LEFT:
            case KEY_4:
                if (frameCounter > 0) {
                    frameCounter--;
                }
                break;
            }
            break;

       
        case STATE_FIGHT:
        	this.gameEngine.keyPressed(keyCode);
            break;

        case STATE_PAUSED:
            switch (keyCode) {
            case KEY_SOFT_RIGHT:
                currentState = STATE_FIGHT;
                newGame();
                break;
            }
            break;

        case STATE_CHAR_SELECT:
            switch (keyCode) {
            case KEY_SOFT_RIGHT:
                if (battleMode != 1 && battleMode != 2) {
                    SpriteManager.clearAllImageSlots();
                    changeState(STATE_MODE_SELECT);
                    break;
                }
                if (pickedSecond == -1) {
                    if (pickedFirst == -1) {
                        SpriteManager.clearAllImageSlots();
                        changeState(STATE_MODE_SELECT);
                    } else {
                        pickedFirst = -1;
                    }
                }
                break;
            case KEY_SOFT_LEFT:
            case KEY_FIRE:
            case KEY_5:
                dialogueStep = 0;
                switch (battleMode) {
                case 0:
                    SpriteManager.clearAllImageSlots();
                    initOrder(selectedChar);
                    nextOpponent(selectedChar);

                    changeState(STATE_VERSUS);
                    break;
                case 1:
                case 2:
                    if (pickedSecond == -1) {
                        if (pickedFirst == -1) {
                            pickedFirst = selectedChar;
                        } else {
                            pickedSecond = selectedChar;
                        }
                    }

                    break;
                }
                break;

            case KEY_DOWN:
            case KEY_8:
                selectedChar = (selectedChar + 1) % 5;
                charSlide = 0;
                slideOffset = 0;
                break;
            case KEY_UP:
            case KEY_2:

                selectedChar = (selectedChar - 1 + 5) % 5;
                charSlide = 0;
                slideOffset = 0;
                break;

            }
            break;

        case STATE_DIALOGUE:
            switch (keyCode) {
            case KEY_FIRE:
            case KEY_5: {
                int length = dialogueText.length();

                if (textEnd >= length) {
                    if (previousState == STATE_VERSUS) {
                        dialogueStep++;

                    } else {
                        endingStep = 2;

                    }
                    changeState(previousState);
                    break;
                }

                if (textEnd < textStart + 16) {
                    textEnd = Math.min(textStart + 16, length);
                } else {
                    textStart = textEnd;
                }
                break;
            }

            }

            break;

        case STATE_ABOUT:
            switch (keyCode) {
            case KEY_SOFT_RIGHT:
                changeState(STATE_MAIN_MENU);
                break;
            }
            break;

        case STATE_FIGHT_MENU:
            switch (keyCode) {
            case KEY_SOFT_RIGHT:
                changeState(STATE_FIGHT);
                break;
            case KEY_SOFT_LEFT:
            case KEY_FIRE:
            case KEY_5:
                switch (frameCounter) {
                case 0:
                    changeState(STATE_FIGHT);
                    break;
                case 1:
                    changeState(STATE_SETTINGS);
                    break;
                case 2:
                    changeState(STATE_HELP);
                    break;
                case 3:
                    SpriteManager.clearAllImageSlots();
                    changeState(STATE_MAIN_MENU);
                    music.stopAll();
                    music.play(0);
                    break;
                }
                break;
            case KEY_DOWN:
            case KEY_8:
                frameCounter = (frameCounter + 1 > 3) ? 0 :
                               (frameCounter + 1);
                break;
            case KEY_UP:
            case KEY_2:
                frameCounter = (frameCounter - 1 < 0) ? 3 :
                               (frameCounter - 1);
                break;
            }
            break;

        case STATE_INTERRUPTED:
            switch (keyCode) {

            case KEY_SOFT_RIGHT:
                hidden = false;
                changeState(savedState);
                newGame();
                break;
            }
            break;

        case STATE_MODE_SELECT:
            switch (keyCode) {
            case KEY_SOFT_RIGHT:
                changeState(STATE_MAIN_MENU);

                break;
            case KEY_SOFT_LEFT:
            case KEY_FIRE:
            case KEY_5:
                switch (frameCounter) {
                case 0:
                    battleMode = 1;
                    pickTimer = 3;
                    pickedFirst = -1;
                    pickedSecond = -1;
                    changeState(STATE_CHAR_SELECT);
                    break;

                case 1:
                    battleMode = 0;
                    changeState(STATE_CHAR_SELECT);
                    break;
                case 2:
                    battleMode = 2;
                    pickTimer = 3;
                    pickedFirst = -1;
                    pickedSecond = -1;
                    changeState(STATE_CHAR_SELECT);

                    break;

                }
                break;
            case KEY_DOWN:
            case KEY_8:
                frameCounter = (frameCounter + 1 > 2) ? 0 :
                               (frameCounter + 1);
                break;
            case KEY_UP:
            case KEY_2:
                frameCounter = (frameCounter - 1 < 0) ? 2 :
                               (frameCounter - 1);
                break;
            }
            break;

        case STATE_SHOWCASE:
            switch (keyCode) {
            case KEY_SOFT_RIGHT:
                SpriteManager.clearAllImageSlots();
                changeState(STATE_TITLE);
                break;
            }
            break;

        case 34:
            switch (keyCode) {
            case KEY_SOFT_RIGHT:
               
                changeState(STATE_MAIN_MENU);
                break;
            case KEY_SOFT_LEFT:
                
                GameMIDlet.instance.orderProduct(frameCounter);
                break;
            case KEY_RIGHT:
            case KEY_6:
                if (frameCounter < smsPurchase.productNames.length - 1) {
                    frameCounter++;
                }
                break;
            case KEY_LEFT:
            case KEY_4:
                if (frameCounter > 0) {
                    frameCounter--;
                }
                break;
            }
            break;

        case STATE_WIN:
        case STATE_FAIL:
            switch (keyCode) {
            case KEY_SOFT_RIGHT:
                GameMIDlet.quit();
                break;
            case KEY_SOFT_LEFT:
            case KEY_FIRE:
            case KEY_5:
                changeState(STATE_CONFIRM);
                break;
            }
            break;

        case STATE_CONFIRM:
            switch (keyCode) {
            case KEY_SOFT_RIGHT:
                if (unlockedFlag == 0) {
                    changeState(STATE_FAIL);
                } else {
                    changeState(STATE_SP_LOGO);
                }
                break;
            }
            break;

        case STATE_EXIT_CONFIRM:
            switch (keyCode) {
            case KEY_SOFT_RIGHT:
                changeState(STATE_MORE_GAMES);
                break;
            case KEY_SOFT_LEFT:
            case KEY_FIRE:
            case KEY_5:
                changeState(previousState);
                break;
            }
            break;

        case STATE_MORE_GAMES:
            switch (keyCode) {
            case KEY_SOFT_RIGHT:
                GameMIDlet.quit();
                break;
            case KEY_SOFT_LEFT:
            case KEY_FIRE:
            case KEY_5:
                GameMIDlet.instance.moreGames();
                break;
            }
            break;

        case 99:
            switch (keyCode) {
            case KEY_SOFT_RIGHT:
                if (SmsPurchase.sending) {
                    return;
                }
                frameCounter = 0;
                smsPurchase.fallbackStep();
                break;
            case KEY_SOFT_LEFT:
                SmsPurchase.sending = true;
                break;
            }
            break;
        }
    }
     
    public void initOrder(int selection) {
    	
        byte sequences[][] = new byte[][]{
            {1, 2, 3, 4, 0},
            {0, 2, 3, 4, 1},
            {0, 1, 3, 4, 2},
            {0, 1, 2, 4, 3},
            {0, 1, 2, 3, 4}
        };
     this.opponentOrder = sequences[selection];
       this.opponentIndex = 0;
      

    }

    public void nextOpponent(int playerChar) {
        this.playerChars = new byte[] {
                (byte) playerChar, opponentOrder[opponentIndex]};
        opponentIndex++;
        stageIndex = (BattleGame.random.nextInt() >>> 1) % 3;

    }
    
             private void drawFrame(Graphics g) {
                 int i, j;

                 // sort the queue by layer
                 int order;
                 for (i = 1; i < SpriteManager.queueCount; i++) {
                     if (SpriteManager.spriteLayer[SpriteManager.queueOrder[i]] <
                         SpriteManager.spriteLayer[SpriteManager.queueOrder[i - 1]]) {
                         order = SpriteManager.queueOrder[i];
                         j = i - 1;
                         do {
                             SpriteManager.queueOrder[j + 1] = SpriteManager.queueOrder[j];
                         } while (--j >= 0 &&
                                  SpriteManager.spriteLayer[order] <
                                  SpriteManager.spriteLayer[SpriteManager.queueOrder[j]]);
                         SpriteManager.queueOrder[j + 1] = order;
                     }
                 }

                 for (i = 0; i < SpriteManager.queueCount; i++) {
                     SpriteManager.drawQueuedSprite(g,
                                                    SpriteManager.queueOrder[i]);
                 }

                 SpriteManager.queueCount = 0;
             }
   
                 public void drawDialogue() {
                     

                     switch (dialogueStep) {
                     case 0:
                         startText(dialogueTexts[playerChars[0]][0],
                                         playerChars[0], true);

                         break;
                     case 1:
                         startText(dialogueTexts[playerChars[1]][1],
                                         playerChars[1], false);
                         break;

                     }

                 }

                 public void drawVersus(int x, int y) {
                     if (frameCounter == 0) {
                         SpriteManager.clearAllImageSlots();
                     }
                     int color = 0;
                     int cnt = 4;


                     if (frameCounter > cnt && (frameCounter % 2) == 1) {
                         color = 0xffffff;
                     }

                      SpriteManager.addFilledRect((byte) 1, x, y,
                                                  176, 220,true, 20,
                                                  color, 0);

                     int offsetX = 6;
                     int offset = Math.min(frameCounter, offsetX);
                     int offsetY = 17;
                    final byte[]  portraitImages = new byte[] {
                             53, 54,
                             55, 56, 57};

                  
                     SpriteManager.addImageSprite(portraitImages[this.playerChars[0]],
                                        x + SCREEN_WIDTH - offset * 30, y,
                                        Graphics.TOP | Graphics.LEFT, (byte) 1, 1);
                     SpriteManager.addImageSprite(portraitImages[this.playerChars[1]],  
                             x + offset * 30,
                                        y + SCREEN_HEIGHT,
                                        Graphics.RIGHT | Graphics.BOTTOM, (byte) 0, 1);

                     if (frameCounter > 0) {
                         SpriteManager.addImageSprite(64,x + offset * 20, y + 110 + offsetY, Graphics.RIGHT | Graphics.BOTTOM, (byte) 0, 4);
                     }

                     frameCounter++;
                     if (frameCounter >= 14) {
                         changeState(STATE_LOADING);

                     }

                 }

         public void showNotify() {
        		if(currentState > 0){
             music.stopAll();
        		}

                 }

                 /**
                  * Stops the music when running and enters the paused state.
                  */
                 public void hideNotify() {
                 	if(currentState > 0){
                  	  music.stopAll() ;
                 	}
                     if (!hidden) {
                         savedState = currentState;
                     }
                     hidden = true;
                     currentState = (STATE_INTERRUPTED);
                 }
   
                 public void newGame() {
                     
                      music.stopAll();
                     switch (currentState) {
                    
         case STATE_PRESS_ANY_KEY:
         case STATE_MAIN_MENU:
         case STATE_CHAR_SELECT:
         case STATE_TITLE:
        	  music.play(0);
            
             break;
         case STATE_FIGHT:
         case STATE_FIGHT_MENU:
         case STATE_FADE_IN:
         	music.play(1);
                     
            break;
         default:
        	 music.play(0);
             }
         }

    private void drawSoundPrompt() {

        drawBackground(0);

         SpriteManager.addImageSprite(59,75, 105,
                                                Graphics.LEFT |Graphics.BOTTOM,(byte)0, 10);

        SpriteManager.addText((byte) 4, "开启声音？", 176 / 2,
                            115, Graphics.TOP |
                            Graphics.HCENTER, 0xffffff, 10);
        SpriteManager.addText((byte) 4, "是",
                                
                                10, 214, Graphics.LEFT |
                                Graphics.BOTTOM,
                                0xffffff, 10);
        SpriteManager.addText((byte) 4, "否",
                                SCREEN_WIDTH - 10, 214, Graphics.RIGHT |
                                Graphics.BOTTOM,
                               0xffffff, 10);
    
    }

    private void drawLoading() {
        drawBackground(0);
        int c = 4 * frameCounter;
        
        SpriteManager.addRect((byte)3, 176 / 2 - c, 115 - 5, 176 / 2 + c,
                            115 - 5, 20,
                               0xffffff, 0);

        switch (frameCounter) {
        case 1:

            gameEngine.loadBattle(0);
            break;
        case 10:
            gameEngine.loadBattle(1);
            break;
        case 15:
            gameEngine.loadBattle(2);

            break;
        case 20:
            SpriteManager.getImage(1);
            SpriteManager.getImage(63);
            SpriteManager.getImage(20);
            SpriteManager.getImage(18);
            SpriteManager.getImage(21);
            SpriteManager.getImage(39);
            SpriteManager.getImage(51);
            SpriteManager.getImage(52);
            SpriteManager.getImage(60);
            SpriteManager.getImage(7);
            SpriteManager.getImage(13);
            SpriteManager.getImage(9);
            SpriteManager.getImage(61);
            SpriteManager.getImage(11);
            SpriteManager.getImage(62);
            SpriteManager.getImage(41);
            SpriteManager.getImage(14);
            SpriteManager.getImage(0);
            SpriteManager.getImage(10);
            SpriteManager.getImage(12);
            SpriteManager.getImage(34);
            SpriteManager.getImage(50);
            changeState(STATE_FADE_IN);
            newGame();
            return;
        }
        frameCounter++;
    }
    public void drawResultText() {
      
        switch (endingStep) {
        case 0:
            startText(dialogueTexts[playerChars[0]][2],
                            playerChars[0], true);

            break;
        case 1:
            startText(dialogueTexts[playerChars[0]][3],
                            playerChars[0], true);
            break;

        }
        
    }
    public void drawCurtain(int x, int y) {
        // Draw curtain effect
        SpriteManager.clearAllImageSlots();
        int dy = frameCounter * 10;

        SpriteManager.addFilledRect((byte) 1, x, y, 176, dy,
                               true, 20, 0, 1000);
        SpriteManager.addFilledRect((byte) 1,x,
                               y + SCREEN_HEIGHT - dy,
                               176, dy,
                               true, 20, 0, 1000);

        frameCounter++;

        if (dy >= SCREEN_HEIGHT / 2) {
            changeState(STATE_MAIN_MENU);
            music.stopAll();
            music.play(0);

        }
    }
  
    static void startText(String text, int speaker, boolean onLeft) {
        dialogueText = text;
        textStart = 0;
        textEnd = 0;
        speakerChar = speaker;
        portraitOnRight = !onLeft;
        changeState(STATE_DIALOGUE);
        portraitSlide = 0;
    }

    public void drawTypedText(int x, int y) {
        // speaker portrait and name
        drawPortrait(x, y - 50, speakerChar);

        final int cnt = 8;
       
        for (int begin = textStart, nextBegin = begin, line = 0; ;) {
            nextBegin = Math.min(begin + cnt, textEnd);
            SpriteManager.addText((byte) 4, dialogueText.substring(begin, nextBegin),
                            x + 40, y - 18 + 18 * line - 1, Graphics.LEFT |
                            Graphics.BOTTOM, 0xffffff, 3000);
            begin = nextBegin;
            line++;
            if (nextBegin >= textEnd) {
                break;
            }

        }

        // Advance text typing progress
        if (textEnd < Math.min(textStart + 16, dialogueText.length())) {
            textEnd++;
        }

    }

    public void drawPortrait(int x, int y, int characterIndex) {

        if (characterIndex < 0) {
            return;
        }
    
        byte[] portraitImages = new byte[] {
                 53, 54, 55, 56,
                57};
        String[] names = new String[] {"黄飞鸿","苏乞儿",
        "苏黑虎",  "王隐林","梁坤"};

        if (portraitOnRight) {

            SpriteManager.addImageSprite (
                    portraitImages[characterIndex], x + 176 + 105 -
                    35 * portraitSlide, y,
                    Graphics.BOTTOM | Graphics.RIGHT, (byte) 1,100);
            SpriteManager.addText((byte) 4, names[characterIndex], x +
                                   SCREEN_WIDTH - 2, 40,
                                   Graphics.RIGHT |
                                   Graphics.BOTTOM, 0xffffff, 100 +
                                   1);
        } else {

             SpriteManager.addImageSprite (portraitImages[characterIndex],  x -
                                        105 + portraitSlide * 35,
                                        y,
                                        Graphics.BOTTOM | Graphics.LEFT, (byte) 0,100);
            SpriteManager.addText((byte) 4, names[characterIndex], x +
                                   2, 40,
                                   Graphics.LEFT | Graphics.BOTTOM, 0xffffff,
                                   100 +
                                   1);

        }

        if (portraitSlide < 3) {
            portraitSlide++;
        }
    }

    private void drawFadeIn(int x, int y) {
        // Draw fade-in effect
        if (frameCounter < 4) {
            int d = SCREEN_HEIGHT / 2 * (3 - frameCounter) / 3;
            SpriteManager.addFilledRect((byte) 1,x, y,
                                        176, d, true, 20,
                                        0, 1000);
            SpriteManager.addFilledRect((byte) 1, x, y +
                                        SCREEN_HEIGHT, 176, d, true,
                                        36, 0, 1000);

            frameCounter++;
        } else {
            changeState(STATE_FIGHT);
        }
    }


    private void drawFadeOut(int x, int y) {
        // Draw fade-out effect
        if (frameCounter < 4) {
            int d = SCREEN_HEIGHT / 2 * frameCounter / 3;


            SpriteManager.addFilledRect((byte) 1, x, y,
                                        176, d, true, 20,
                                        0, 1000);
            SpriteManager.addFilledRect((byte) 1, x, y +
                                        SCREEN_HEIGHT, 176, d, true, 36,
                                        0, 1000);

            frameCounter++;
        } else {


            gameEngine.finishRound();
        }
    }
    public void onIdle() {
    }
    
    public static int keyToBit(int keyCode) {
        switch (keyCode) {
        case KEY_SOFT_RIGHT:
            return 32;
        case KEY_SOFT_LEFT:
            return 16;
        case KEY_FIRE:
            return 64;
        case KEY_RIGHT:
            return 8;
        case KEY_LEFT:
            return 4;
        case KEY_DOWN:
            return 2;
        case KEY_UP:
            return 1;
        case KEY_0:
            return 128;
        case KEY_1:
            return 256;
        case KEY_2:
            return 512;
        case KEY_3:
            return 1024;
        case KEY_4:
            return 2048;
        case KEY_5:
            return 4096;
        case KEY_6:
            return 8192;
        case KEY_7:
            return 16384;
        case KEY_8:
            return 32768;
        case KEY_9:
            return 65536;

        default:
            return 0;
        }
    }
    
    
    public static boolean isKeyHeld(int keyCode) {
        return ((keyMask & keyToBit(keyCode)) != 0);
    }
    public static void pressKey(int keyCode) {
    	keyMask |= keyToBit(keyCode);
    }
    
    public static void releaseKey(int keyCode) {
    	keyMask &= ~keyToBit(keyCode);
    }

        public void drawEnding(int x, int y) {
          
        if (frameCounter == 3) {

           new OrderClient(this.gameEngine).startRequest();
           
            frameCounter += 1;
        } else {
            if (frameCounter == 5) {
                if (OrderClient.done) {
                    frameCounter += 1;
                }

            } else {
                if (frameCounter ==6) {
                    frameCounter += 1;
                } else {
                    frameCounter += 1;
                }
            }
        }

        SpriteManager.addFilledRect((byte) 1, x,y,  176, 220,
                                true, 20, 0,
                                1);
        
        if (frameCounter < 10) {

            SpriteManager.addText((byte) 4, "请稍后", x + 88,
                                   y + 110 - 10 +
                                   2, Graphics.HCENTER |
                                   Graphics.TOP, 0xffffff,
                                  1200);
        } else {
            if (frameCounter > 20) {
                OrderClient.drawSoftKeys("", "返回");
            }
            if (unlockedFlag == 1) {

                if (OrderClient.hasPayment == 0) { 
                    SpriteManager.addText((byte) 4, "激活成功,", x + 88,
                                      y + 35, Graphics.HCENTER |
                                       Graphics.TOP, 0xffffff,
                                      1200);
                    
                    SpriteManager.addText((byte) 4, "本次激活不收费", x + 88,
                                        y + 60, Graphics.HCENTER |
                                         Graphics.TOP, 0xffffff,
                                        1200);
                } else {
                    SpriteManager.addText((byte) 4, "游戏开通成功,", x + 88,
                                          y + 40, Graphics.HCENTER |
                                           Graphics.TOP, 0xffffff,
                                          1200);
                    
                    SpriteManager.addText((byte) 4, "本次消费"+ OrderClient.delaySteps[OrderClient.plan] +"元", x + 88,
                                          y + 60, Graphics.HCENTER |
                                           Graphics.TOP, 0xffffff,
                                          1200);
               
                }


            } else {

                SpriteManager.addText((byte) 4, (OrderClient.errorIndex ==
                                          -1) ? "联网错误" :
                                          OrderClient.errorTable[OrderClient.errorIndex][1],
                                          x + 88,
                                          y + 110 - 10 +
                                          2, Graphics.HCENTER |
                                           Graphics.TOP, 0xffffff,
                                          1200);
                
                if (OrderClient.errorIndex == -1) {
                    SpriteManager.addText((byte) 4, OrderClient.response,
                                          x + 5,
                                          y + 110 - 10 +
                                          2 + 30, Graphics.LEFT |
                                           Graphics.TOP, 0xffffff,
                                          1200);
                }

            }
        }
       

    }
}
