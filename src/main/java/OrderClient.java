/*
 * Sends a one-off order request over HTTP on a background thread and turns the reply into the
 * game's unlock and payment state; it also draws the intro, notice, quit and promotion screens
 * around that purchase. startRequest resets done and starts the worker, whose run builds the URL
 * for the current plan, fetches the body with fetchBytes, decodes it with the charset taken from
 * the Content-Type header, then sets GameScreen.unlockedFlag, hasPayment and errorIndex. done
 * becomes true when the attempt ends, even after an exception. The intro is driven frame by frame
 * by drawIntro through GameScreen.frameCounter, with handleKey answering its sound prompt.
 */
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.io.Connection;
import javax.microedition.io.Connector;
import javax.microedition.io.ContentConnection;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class OrderClient implements Runnable {
    /**
     * These constants select which service and package parameters buildOrderUrl appends; plan
     * starts as PLAN_2.
     */
    static int PLAN_0=0, PLAN_1=1, PLAN_2=2;
    static BattleGame callback;
    static int plan = PLAN_2;
    static int[] delaySteps={12,10,0};
    static final String[] noticeText={"超级街头霸主.本游戏收费8元,一次付费,终身使用."};
    static String gatewayHost="gmp.i139.cn";
    static String orderUrl="http://10.0.0.172/bizcontrol/OrderSingleGame?";
    String cpIdParam="&cpId=YOUR_CP_ID";
    String channelParam="&channelId=1000";
    String senderParam="sender=202";
    String serviceParam1="&cpServiceId=YOUR_SERVICE_ID_1";
    String serviceParam2="&cpServiceId=YOUR_SERVICE_ID_2";
    String serviceParam3="&cpServiceId=YOUR_SERVICE_ID_2";
    String packageParam1="&packageId=YOUR_PACKAGE_ID_1";
    String packageParam2="&packageId=YOUR_PACKAGE_ID_2";
    Thread worker;
    /**
     * Index into errorTable of the status found in a failed reply; stays -1 when nothing matched
     * or no reply was parsed.
     */
    static int errorIndex=-1;
    boolean running=true, requested;
    /**
     * Set to 1 when a successful reply also contains =1300, and to 0 on other successes; a failure
     * leaves it unchanged.
     */
    static int hasPayment;
    /**
     * False from startRequest until the worker finishes its single attempt, so callers can poll
     * it.
     */
    static boolean done;
    static String charset="";
    static String response="";
    /**
     * Pairs of status code and the message for it. Matching is by substring of status=<code>, so a
     * shorter code such as 139 also matches any status that starts with those digits, and the
     * first entry in table order wins.
     */
    static final String[][] errorTable = {{"9017", "非法接入IP"}, {"1182", "该用户没有足够的点数余额"}, {"1114", "黑名单用户不允许充值"}, {"1876", "禁止联通用户访问"}, {"9609", "请使用CMWAP连接"}, {"1859", "套餐不存在"}, {"1853", "套餐已下线"}, {"9699", "网络异常"}, {"9601", "网络异常"}, {"9599", "系统繁忙"}, {"9598", "系统异常"}, {"1832", "业务未上线"}, {"1833", "业务已下线"}, {"1316", "用户不存在该套餐订购关系"}, {"1181", "用户欠费"}, {"139", "用户是黑名单"}, {"1672", "冻结用户"}, {"1673", "注销用户"}, {"1322", "请求套餐不存在"}, {"1323", "未找到用户下载记录"}, {"1836", "业务待测试"}, {"1122", "同步给cp服务器失败"}, {"1839", "业务不存在"}};
    public static boolean enabledFlag;
    /**
     * drawIntro steps through these in order: showLogo, then showSoundAsk, then showIntro, and
     * changes game state once all are cleared.
     */
    public static boolean paused=false, showIntro=true, showLogo=true, showSoundAsk=true;
    static Image logo51=null, logo52=null, gameLogo=null, soundAskImage=null, lastImage=null, background=null;
    static Image[] logoImages = null;
    static long tickCount=0;
    static int cellSize = 40;
    /**
     * Horizontal centres of the three logo columns, before drawLayout adds its ox shift of 32.
     */
    static int[] columnPositions = {35, 88, 140};
    /**
     * When one of these is a column's second value in layouts, drawLayout adds it to the base y of
     * 100.
     */
    static int[] xOffsets = {16, 14, 5, 1, -3, -2, 2};
    static int[] spareOffsets = {16, 12, 2, -8, -12};
	/**
	 * For type-5 cells these act as selectors: yOffsets[0] draws logo51, [1] draws logoImages[5],
	 * [2] draws logo52, and [3] matches no branch, so nothing is drawn.
	 */
	static int[] yOffsets = {18, 15, -2, 0};
    static int charWidth = 72;
    /**
     * One row per animation frame; indexes 0 to 5 hold a (type, offset) pair for the left, middle
     * and right columns. Type -1 hides the column, 3 and 4 draw logoImages[3] or [4] in the left
     * or right column, 5 picks a special image, and any other type draws logoImages[type] in its
     * own column.
     */
    static int[][] layouts = {
        {2, xOffsets[6], 0, xOffsets[6], 1, xOffsets[6], 500},
        {2, xOffsets[2], 0, xOffsets[2], 1, xOffsets[2], cellSize},
        {2, xOffsets[1], 0, xOffsets[1], 1, xOffsets[1], cellSize},
        {2, xOffsets[0], 0, xOffsets[0], 1, xOffsets[0], cellSize, 2},
        {-1, yOffsets[0], -1, yOffsets[0], -1, yOffsets[0], cellSize},
        {-1, yOffsets[0], 5, yOffsets[0], -1, yOffsets[0], cellSize},
        {-1, yOffsets[0], 5, yOffsets[1], -1, yOffsets[0], cellSize},
        {-1, yOffsets[0], 5, yOffsets[2], -1, yOffsets[0], cellSize},
        {-1, yOffsets[0], 5, yOffsets[3], -1, yOffsets[0], cellSize},
        {-1, yOffsets[0], 5, yOffsets[0], -1, yOffsets[0], cellSize},
        {-1, yOffsets[0], 5, yOffsets[1], 5, yOffsets[0], cellSize, 1},
        {-1, yOffsets[0], 5, yOffsets[2], 5, yOffsets[1], cellSize},
        {5, yOffsets[0], 5, yOffsets[3], 5, yOffsets[2], cellSize},
        {5, yOffsets[1], 5, yOffsets[0], 5, yOffsets[3], cellSize},
        {5, yOffsets[2], 5, yOffsets[1], 5, yOffsets[0], cellSize},
        {5, yOffsets[3], 5, yOffsets[2], 5, yOffsets[1], cellSize},
        {5, yOffsets[0], 5, yOffsets[3], 5, yOffsets[2], cellSize},
        {5, yOffsets[1], 5, yOffsets[0], 5, yOffsets[3], cellSize},
        {5, yOffsets[2], 2, xOffsets[0], 5, yOffsets[0], cellSize},
        {5, yOffsets[3], 2, xOffsets[1], 5, yOffsets[1], cellSize},
        {5, yOffsets[0], 2, xOffsets[2], 5, yOffsets[2], cellSize},
        {5, yOffsets[1], 2, xOffsets[3], 5, yOffsets[3], cellSize},
        {5, yOffsets[2], 2, xOffsets[4], 5, yOffsets[0], cellSize},
        {5, yOffsets[3], 2, xOffsets[5], 5, yOffsets[1], cellSize},
        {3, xOffsets[0], 2, xOffsets[6], 5, yOffsets[2], cellSize},
        {3, xOffsets[1], 2, xOffsets[6], 5, yOffsets[3], cellSize},
        {3, xOffsets[2], 2, xOffsets[6], 5, yOffsets[0], cellSize},
        {3, xOffsets[3], 2, xOffsets[6], 5, yOffsets[1], cellSize},
        {3, xOffsets[4], 2, xOffsets[6], 5, yOffsets[2], cellSize},
        {3, xOffsets[5], 2, xOffsets[6], 5, yOffsets[3], cellSize},
        {4, xOffsets[0], 2, xOffsets[6], 3, xOffsets[6], cellSize},
        {4, xOffsets[1], 2, xOffsets[6], 3, xOffsets[6], cellSize},
        {4, xOffsets[2], 2, xOffsets[6], 3, xOffsets[6], cellSize},
        {4, xOffsets[6], 2, xOffsets[6], 3, xOffsets[6], 1000}};
    /**
     * Counts drawLayout calls; for the first 14 calls GameScreen.frameCounter is forced back to 0,
     * so row 0 is held that long. The field is never reset here, so the hold happens only once.
     */
    static int frameCounter=0;
    /**
     * Appends sender, cpId, a service id and channel to orderUrl, which must end in '?' because
     * the query starts with sender; PLAN_1 and PLAN_2 also add a package id. Any plan other than 0
     * or 1 takes the last branch.
     */
    public String buildOrderUrl(){
        if(plan==PLAN_0){
            return orderUrl.concat(senderParam).concat(cpIdParam).concat(serviceParam1).concat(channelParam);
        }else if(plan==PLAN_1){
            return orderUrl.concat(senderParam).concat(cpIdParam).concat(serviceParam2).concat(channelParam).concat(packageParam1);
        }else{
            return orderUrl.concat(senderParam).concat(cpIdParam).concat(serviceParam3).concat(channelParam).concat(packageParam2);
        }
    }
    /**
     * The static callback is set only while null, so only the first BattleGame passed to any
     * instance is kept. Each instance gets its own unstarted worker bound to run.
     */
    public OrderClient(BattleGame callback){
        if(OrderClient.callback==null){
            OrderClient.callback=callback;
        }
        worker=new Thread(this);
    }
    public void run(){
        while(running){
            // Clearing running at once makes the loop body run exactly once per start.
            running=false;
            if(requested){
                running=false;
                requested=false;
                try{
                    byte[] data=fetchBytes(buildOrderUrl());
                    OrderClient.response=new String(data,OrderClient.charset);
                    if(response!=null) {
                        // A reply containing et=0 counts as success and sets unlockedFlag to 1;
                        // anything else sets it to 0.
                        boolean success=OrderClient.response.indexOf("et=0",0)!=-1?true:false;
                        boolean error=OrderClient.response.indexOf("=1300",0)!=-1?true:false;
                        if(success){
                            GameScreen.unlockedFlag=1;
                            if(error){
                                OrderClient.hasPayment=1;
                            }else{
                                OrderClient.hasPayment=0;
                            }
                        }else{
                            GameScreen.unlockedFlag=0;
                        }
                        // Only failures are mapped to an errorTable entry.
                        if(GameScreen.unlockedFlag==0){
                            for(int i=0;i<errorTable.length;i++){
                                if(OrderClient.response.indexOf("status=".concat(errorTable[i][0]),0)!=-1) {
                                    OrderClient.errorIndex=i;
                                    break;
                                }
                            }
                        }
                        // save runs only when both et=0 and =1300 appear.
                        if(error&&success){
                            callback.save();
                        }
                    }
                    done=true;
                }
                catch (Exception localException){}
                done=true;
            }
            done=true;
        }
    }
    /**
     * Call at most once per instance: a Java Thread can be started only once, and a second call
     * throws IllegalThreadStateException.
     */
    public void startRequest(){
        done=false;
        running=true;
        requested=true;
        worker.start();
    }
    
    /**
     * Opens the URL, adds the X-Online-Host header, requires HTTP 200, records the charset and
     * reads exactly Content-Length bytes. With an unknown or zero length the body is drained and
     * null is returned, which makes the String constructor in run throw into its catch.
     */
    byte[] fetchBytes(String url) throws IOException {
        InputStream stream = null;
        HttpConnection connection = null;
        byte[] data = null;
     
        try {
            // Open an HTTP Connection object; "sms" URLs use an XConnection instead
            XConnection smsConnection = new XConnection();
            Object opened;
            // The object from either branch is cast to HttpConnection below; a ClassCastException
            // there is rethrown as IllegalArgumentException.
            if (url.startsWith("sms")) {
                opened = smsConnection;
            }
            else {
                opened = Connector.open(url);
            }
            connection = (HttpConnection) opened;
            connection.setRequestProperty("X-Online-Host",gatewayHost);
        
            // Check the response status code
            
            int rc = connection.getResponseCode();
            if (rc != HttpConnection.HTTP_OK) {
                throw new IOException("HTTP response code: " + rc);
            }
            // Get the ContentConnection object for accessing the content returned from the server
            ContentConnection content = connection;
            
            stream = content.openInputStream();
            OrderClient.charset=content.getType();
            // Keeps everything after the first '=': text/plain; charset=UTF-8 gives UTF-8. With no
            // '=', indexOf returns -1 and the whole type string is kept.
            OrderClient.charset=OrderClient.charset.substring(OrderClient.charset.indexOf("=",0)+1,OrderClient.charset.length());
        
            // Get the length and process the data
            int len = (int)content.getLength();
            if (len > 0) {
                int actual = 0;
                int bytesread = 0 ;
                data = new byte[len];
                // read may return fewer bytes than asked, so this loops until len bytes have
                // arrived or read returns -1.
                while ((bytesread != len) && (actual != -1)) {
                    actual = stream.read(data, bytesread, len - bytesread);
                    bytesread += actual;
                }
            } else {
                int ch;
                // Drains the body without storing it, so data stays null.
                while ((ch = stream.read()) != -1) {
                }
            }
        } catch (ClassCastException e) {
            throw new IllegalArgumentException("Not an HTTP URL");
        } finally {
            // Clean up ...
            if (stream != null) {
                stream.close();
            }
            if (connection != null) {
                Connection c=connection;
                if(c!=null){
                    c.close();
                }
                
            }
        
        }
        return data;
    }
     
    /**
     * Cuts s into consecutive pieces of width characters, the last possibly shorter; an empty s
     * gives an empty Vector. For example, 20 characters at width 8 give pieces of 8, 8 and 4.
     * width must be positive: 0 never shortens s, so a nonempty s loops forever.
     */
    public static Vector splitText(String s, int width){
        Vector textLines = new Vector();
        int i=0;
        while (!s.equals("")){
            if (s.length() > width){
                textLines.addElement(s.substring(0, width));
                s = s.substring(width);
            }else{
                textLines.addElement(s);
                s = "";
            }
        }
        return textLines;
    }
    /**
     * The 25-character notice is split at width 8 into four lines of 8, 8, 8 and 1 characters,
     * placed at y 5, 25, 45 and 65 at x 88.
     */
    public static void showOpenScreen() {
        SpriteManager.addFilledRect((byte) 1, 0, 0, 176, 220, true, 0x14, 0, 1); // background rect
        
        Vector textVec = OrderClient.splitText(OrderClient.noticeText[0], 8); //need split
        int startY = 10;
        for(int i=0;i<textVec.size();i++){
            SpriteManager.addText((byte) 4, (String)textVec.elementAt(i), 88, 5+20*i, 0x11, 0xF0F0FF, 111); // text
        }
        drawSoftKeys("开通游戏","返回");
    }
    /**
     * Same screen as showOpenScreen, with retry and back labels.
     */
    public static void showRetryScreen(Graphics g) {
        SpriteManager.addFilledRect((byte) 1, 0, 0, 176, 220, true, 0x14, 0, 1); // background rect
        Vector textVec = OrderClient.splitText(OrderClient.noticeText[0], 8); //need split
        int startY = 10;
        for(int i=0;i<textVec.size();i++){
            SpriteManager.addText((byte) 4, (String)textVec.elementAt(i), 88, 5+20*i, 0x11, 0xF0F0FF, 111); // text
        }
        drawSoftKeys("重试","返回");
    }
    /**
     * Paints directly on g, with 0x11 centring the text horizontally at the top anchor, then adds
     * soft keys in which left means no and right means yes.
     */
    public static void showQuitConfirm(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, 176, 220);
        g.setColor(0xFFFFFF);
        g.drawString("是否退出游戏", 88, 110, 0x11);
        drawSoftKeys("否","是");
    }
    
    /**
     * Needs lastImage from loadImages; releaseImages leaves it set, so this screen still works
     * after the intro. The three lines sit at y 25, 60 and 95.
     */
    public static void showMoreGames(Graphics g) {
        g.setColor(0);
        g.drawImage(lastImage, 0, 0, 0);
        g.setColor(0xFFFFFF);
        String[] moreStrs= {"更多精彩游戏","尽在游戏频道","wap.games.example"}; 
        for (int i = 0; i < 3; i++) {
            g.drawString(moreStrs[i],88, 25 + (35 * i), 0x11);
        }
        drawSoftKeys("确定","退出");
    }
    
    /**
     * A null label is skipped, so one side can be left blank.
     */
    public static void drawSoftKeys(String left, String right) {
        if (left != null) {
            SpriteManager.addText((byte) 4, left, 5, 215, 0x24, 0xFFFFFF, 50);
        }
        if (right != null) {
            SpriteManager.addText((byte) 4, right, 171, 215, 0x28, 0xFFFFFF, 50);
        }
    }
    
    // The loop does no check, so this always returns false
    public static boolean isDialChar(char code) {
        boolean res = false;
        char[] DIALCHARS = {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', '*'};
        for (int i = 0; i < DIALCHARS.length; i++) {
        }
        return res;
    }
    /**
     * All loads share one try block, so the first failing file stops the rest, leaving later
     * fields as they were and logoImages possibly partly filled.
     */
    public static void loadImages(){
        try {
            gameLogo = Image.createImage("/logo/gameLogo.png");
            soundAskImage = Image.createImage("/logo/soundAsk.png");
            background = Image.createImage("/logo/bg.png");
            logoImages = new Image[6];
            for(int i=0;i<6;i++){
                logoImages[i]=Image.createImage("/logo/logo"+i+".png");
            }
            logo51 = Image.createImage("/logo/logo51.png");
            logo52 = Image.createImage("/logo/logo52.png");
            lastImage = Image.createImage("/logo/last.png");
        } catch (Exception e) {
            System.out.println("there is a error when init");
        }
    }
    /**
     * lastImage is deliberately kept here, since showMoreGames still draws it.
     */
    public static void releaseImages(){
        gameLogo = null;
        soundAskImage = null;
        background = null;
        logoImages = null;
        logo51 = null;
        logo52 = null;  
    }
    /**
     * Picks the layouts row indexed by GameScreen.frameCounter, clamped to the last row, clears to
     * black, draws the background shifted right by 32, then draws each column from its (type,
     * offset) pair.
     */
    public static void drawLayout(Graphics g){
        int ox = 32;
        int oy=0;
        int tmp = 0;
        frameCounter++;
        // On the 15th call the counter, just incremented by drawIntro, is 1, so rows 1 to 33
        // follow, one per frame, and the last row then holds.
        if (frameCounter < 15) {
            GameScreen.frameCounter = 0;
        }
        tmp = GameScreen.frameCounter;
        if (tmp >= layouts.length - 1) {
            tmp = layouts.length - 1;
        }
        g.setClip(0, 0, g.getClipWidth(), g.getClipHeight());
        g.setColor(0);
        g.fillRect(0, 0, g.getClipWidth(), g.getClipHeight());
        g.drawImage(background, 0+ox, 0+oy, 0);
        for(int i=0;i<3;i++){
            if (layouts[tmp][i*2] == -1) {
                // 不画
            } else {
                int x = columnPositions[i];
                // Example: a row starting {3, 16} draws logoImages[3] at x 35 + 32 = 67 and y 16 +
                // 100 = 116.
                if (layouts[tmp][i*2] == 3) {
                    x = columnPositions[0];
                } else if (layouts[tmp][i*2] == 4) {
                    x = columnPositions[2];
                }
                if(layouts[tmp][i*2] == 5) {
                    // Shifts logo51 and logo52 one pixel left in the middle and right columns.
                    int[] adjust = {0, -1, -1};
                    if (layouts[tmp][i*2+1] == yOffsets[0]) {
                        g.drawImage(logo51, x + adjust[i]+ox, 73+oy, Graphics.TOP | Graphics.HCENTER);
                    }
                    else if (layouts[tmp][i*2+1] == yOffsets[1]) {
                        g.drawImage(logoImages[layouts[tmp][i*2]], x+ox, 100+oy, Graphics.VCENTER | Graphics.HCENTER);
                    }
                    else if (layouts[tmp][i*2+1] == yOffsets[2]) {
                        g.drawImage(logo52, x + adjust[i]+ox, 72+oy, Graphics.TOP | Graphics.HCENTER);
                    }
                } else {
                    g.drawImage(logoImages[layouts[tmp][i*2]], x+ox, layouts[tmp][i*2+1]+100+oy, Graphics.VCENTER | Graphics.HCENTER);
                }
            }
        }
    }
    /**
     * Called each frame. The game logo shows until the counter passes 20, the sound prompt stays
     * until handleKey answers it, and the animation runs until the counter reaches 50. Then the
     * images are released and GameScreen switches to state 50 when not unlocked, or to -2
     * otherwise.
     */
    public static void drawIntro(Graphics g) {
        GameScreen.frameCounter++;
        g.setClip(0, 0, 176, 220);

        if (showLogo) {
            g.setColor(0);
            g.fillRect(0, 0, 176, 220);
            g.drawImage(gameLogo, 88, 110, Graphics.VCENTER | Graphics.HCENTER);
            if (GameScreen.frameCounter > 20) {
                GameScreen.frameCounter = 0;
                showLogo = false;
                showSoundAsk = true;
            }
            return;
        }
        if (showSoundAsk) {
            g.setColor(0);
            g.fillRect(0, 0, 176, 220);
            g.drawImage(gameLogo, 88, 110, Graphics.VCENTER | Graphics.HCENTER);
            g.drawImage(soundAskImage, 0, 220, Graphics.LEFT | Graphics.BOTTOM);
            // The second increment makes the counter rise by two per prompt frame, so handleKey
            // accepts keys after about 11 frames.
            GameScreen.frameCounter++;
            return;
        }
        if (showIntro) {
            drawLayout(g);
            if (GameScreen.frameCounter >= 50) {
                GameScreen.frameCounter = 0;
                showIntro = false;
            }
            return;
        } else {
            releaseImages();
            GameScreen.changeState(GameScreen.unlockedFlag == 0 ? (byte) 50 : (byte) -2);
        }
    }
    /**
     * Keys are ignored until the counter passes 20. During the prompt, 53 (Canvas.KEY_NUM5), -6
     * and -5 enable sound and call play(2) on GameScreen.music, while -7 disables it; both paths
     * reset the counter and start the animation.
     */
    public static void handleKey(int k) {
        if (GameScreen.frameCounter > 20) {

            if (showSoundAsk) {
                switch (k) {
                case 53:
                case -6:
                case -5:
                    MidiPlayer.soundOn = true;
                    GameScreen.music.play(2);
                    showSoundAsk = false;
                    showIntro = true;
                    GameScreen.frameCounter = 0;
                    break;
                case -7:
                    MidiPlayer.soundOn = false;
                    showSoundAsk = false;
                    showIntro = true;
                    GameScreen.frameCounter = 0;
                    break;
                }
            }
        }
    }


}
