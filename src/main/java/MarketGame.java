/*
 * Runs a supermarket management game on a full-screen MIDP canvas: the player builds facilities,
 * hires staff and a spokesperson, and buys advertising until the money reaches the difficulty's
 * target, or goes bankrupt when nobody shops. One thread, started from showNotify, loops in run():
 * it advances a state machine keyed by gameState (and by subState during play), then requests a
 * repaint and spins until paint() clears repaintPending, then sleeps out the rest of frameDelay.
 * Key callbacks only record keys in pendingKey, moveKey and oneKey, and the next frame's handlers
 * consume and clear them. During play, idle frame time collects in idleTicks, and each 1000 ms of
 * it runs one updateSales tick, with triggerEvent on every 30th tick. All state is static;
 * settings and one saved game live in two record stores, and a score upload goes out through
 * httpPost.
 */
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;

// 商铺经营类游戏
public class MarketGame extends FullCanvas implements Runnable, CommandListener {

    /**
     * Prefixes "/res" to the name, so "/bg.png" loads "/res/bg.png" from the application JAR. Any
     * failure prints the name and returns null, and the callers store that null image as it is.
     */
    public static Image loadImage(String name) {
        try {
            return Image.createImage("/res" + name);
        } catch (Exception e) {
            System.out.println("img error: " + name);
            return null;
        }
    }

    private static void onSettingsLoaded() {
    }

    private static void pollSoundFlag() {
        if (!optionMusic)
            return;
    }

    /**
     * Raw key codes compared with the int that keyPressed receives; pendingKey keeps them as
     * bytes, which hold these small negative values unchanged. The Alt constants repeat the same
     * four values under other names.
     */
    private static final byte keyLeftSoft = -6;
    private static final byte keyRightSoft = -7;
    private static final byte keyEnd = -10;
    private static final byte keyFire = -5;
    private static final byte keyClear = -8;
    private static final byte keyNone = 0;
    private static final byte keyLeftSoftAlt = -6;
    private static final byte keyEndAlt = -10;
    private static final byte keyFireAlt = -5;
    private static final byte keyRightSoftAlt = -7;
    /**
     * 50, 56, 52 and 54 are the MIDP codes of the number keys 2, 8, 4 and 6, so the keypad can
     * move the cursor the way the help text describes, next to getGameAction's directions.
     */
    private static final byte keyUpCode = 50;
    private static final byte keyDownCode = 56;
    private static final byte keyLeftCode = 52;
    private static final byte keyRightCode = 54;
    /**
     * All layout assumes this fixed 128 × 128 play area; the constructor centres it on the real
     * screen through originX and originY, and most drawing offsets are relative to that corner.
     */
    public static final int gameAreaWidth = 128;
    public static final int gameAreaHeight = 128;
    private static int screenWidth;
    private static int screenHeight;
    private static byte[] spareBuffer;
    private static final Font smallFont;
    public static Font currentFont;
    private static final int fontSizeA = 20;
    private static final int fontSizeB = 17;
    private static final int fontSizeC = 24;
    private static final int slotCount = 3;
    /**
     * Colours are 0xRRGGBB ints passed straight to Graphics.setColor.
     */
    private static final int colorTextLight = 14082840;
    private static final int colorHighlight = 13016683;
    private static final int colorPanel = 13408682;
    private static final int colorBlack = 0;
    /**
     * Screen position of the play area's top-left corner. drawMainScene moves these while it draws
     * its layers and puts them back at its end, so other methods see the centred values.
     */
    private static int originX;
    private static int originY;
    /**
     * Created in the first full frame of state 0; nextRandom needs it, so no event or customer
     * shuffle may run before that frame.
     */
    private static Random random;
    private static SMIDlet midlet;
    static int sessionFlag = 0;
    /**
     * Difficulty names; the row chosen in state 21 becomes difficulty, which indexes targetGoals
     * and picks the starting money in resetGame.
     */
    private static final String[] levelNames = {
            "简单", "容易", "困难"
    };

    /**
     * Title menu entries. handleSelect maps menuCursor 0..5 to these in this order, and
     * drawStartMenu shows only the entry under the cursor.
     */
    private static final String[] mainMenuItems = {
            "开始游戏", "载入进度", "游戏帮助", "客服信息", "上传成绩", "退出游戏"
    };

    /**
     * Pause menu of state 22; handleSelect's case 22 maps cursor 0..5 to resume, save, load, help,
     * service info and end game, in this order.
     */
    private static final String[] pauseMenuItems = {
            "返回游戏", "保存进度", "载入进度", "游戏帮助", "客服信息", "结束游戏"
    };
    /**
     * Names looked up through the id tables below, not by list position: girlIds[2] = 22 gives
     * itemNames[22]. Ids under 25 also pick a 20 px frame of iconImage (id × 20); ids 25..28 name
     * the four buy-menu categories and 29..32 the building groups.
     */
    private static final String[] itemNames = {
            "国产品牌", "国内名牌", "国际名牌", "广告放送", "影片放送", "劲歌热舞", "小卖部", "自选食品", "美食街", "小型台", "大型台", "全自动台", "清洁工",
            "保安", "导购小姐", "吉祥物", "传单广告", "降价宣传", "购物返券", "名人代言", "时尚美女", "中超球星", "偶像歌星", "芙蓉姐姐", "超级女生",
            "超市设备", "超市代言人", "工作人员", "宣传广告", "饮食区", "收款台", "表演区", "专卖柜台"
    };

    /**
     * One row per spokesperson, in girlIds order. Column 0 is the blurb showItemIntro wraps for
     * the hire list; column 1 is the line shown in the shop scene while her countdown in girlFlags
     * is above 7.
     */
    private static final String[][] girlIntro = {
        {
            "穿着时尚性感的美女，诱人……", "来和我一起购物吧！"
        },
        {
            "著名球星，特点是屡败屡战", "射门！再射，再射，再射……"
        },
        {
            "美女偶像歌星，虽然不太知名", "歌迷朋友们都要来喔～～"
        },
        {
            "著名网络\u201c美女\u201d，知名度极高", "看我的Ｓ，看我的Ｓ！"
        }, {
            "红遍大江南北的偶像，粉丝无数", "在超市购物可以给我投票哦！"
        }
    };

    /**
     * Twelve descriptions in buildingFlags order, three per group: positions 0..2, 3..5, 6..8 and
     * 9..11 belong to subStates 15, 16, 17 and 18, which is why showItemIntro adds 0, 3, 6 or 9 to
     * menuCursor.
     */
    private static final String facilityDescs[] = {
        "提供基本的酒水，饮料和食物", "快餐小吃，满足顾客的需求", "品种繁多，满足顾客的口腹之欲", "收款速度较慢，等待时间较长",
        "数量多，收款速度较快", "灵活，收款速度快，支持划卡", "屏幕上放送商品广告",
        "屏幕上放电影，顾客休息时观看", "吸引顾客眼球的表演", "一般的国产品牌的专卖柜台", "国内知名品牌的专卖柜台",
        "国际知名品牌，有非凡的吸引力"
    };
    /**
     * One row per advert in adIds order: column 0 is the list blurb, column 1 the reaction text
     * shown after buying, reached through pendingEvent 1..4.
     */
    private static final String[][] adDescs = {
        {
            "散发广告传单", "人们开始慕名而来"
        }, {
            "利用降价吸引顾客", "人们纷纷来到超市直奔降价商品"
        }, {
            "对于购物的顾客返购物券", "优惠吸引了越来越多的顾客"
        }, {
            "请演艺明星到超市代言", "顾客云集，盛况空前"
        }
    };
    /**
     * 24 messages picked by triggerEvent's 1-based eventIndex. Entries 1..10 get the absolute
     * money change and "G" appended, entries 11 and 12 get the dismissed staff member's name put
     * in front, and the rest are shown as they are.
     */
    private static final String[] eventMessages = {
        "超市卫生严重不合格，被罚款", "客人嫌超市环境太脏取消购物，你损失", "小混混因磕碰大打出手，超市损失", "警戒不严，被小偷盗走了",
        "被顾客以商品过期勒索，赔偿", "大款客人疯狂购物,给了", "新商品交流会在你这里召开,收场地费", "时尚的小姐刷光了卡里的",
        "节假日，来玩的人多了，多赚", "一群贪官来你这里疯狂采购,收入", "嫌你给他的工资太低", "挣够钱想回家",
        "客人们对你的超市评价很高！", "你应该多雇佣工作人员", "要提醒大家小心小偷。",
        "你应该有效地调动超市的氛围", "大家心情好了,自然人数就多了", "为超市做宣传的宣传费是物有所值的",
        "雇佣保安可以减少小偷和流氓的出现", "丰富的商品和良好的氛围吸引了更多的客人", "客人的需要要及时满足",
        "添置新设备能够增加客人上门", "清洁工可以迅速清理超市的垃圾", "一个知名的代言人可以带动大家的心情"
    };
    /**
     * Indexed by pendingEvent - 10: updateSales sets pendingEvent 10..14 when traffic enters a new
     * band, so entry 0 goes with the worst band and entry 4 with the best.
     */
    private static String[] commentMessages = {
        "顾客开始讨厌这个超市了 ", "顾客对超市有点意见", "顾客渐渐喜欢这个超市了",
        "顾客对这个超市比较满意", "顾客爱上这个超市了"
    };
    private static int eventIndex;
    private static int staffIndex;
    private static int eventBonus;
    /**
     * Percent of the current money that events 1..10 add or take, by eventIndex - 1; with 5000 G,
     * event 2 (-30) sets eventBonus to -1500.
     */
    private static final byte[] eventImpacts = {
        -10, -30, -30, -20, -10, 10, 10, 20, 20, 20
    };
    /**
     * Price of each building by its buildingFlags index; a confirmation takes it from money, and
     * purchases need money of at least this amount.
     */
    private static final short[] buildCosts = {
        1000, 1500, 2500, 500, 1000, 1700, 100, 800, 1600, 700, 1200, 1500
    };
    /**
     * Extra capacity each built building adds in getCapacity; with all twelve built, capacity is
     * 150 + 12 × 100 = 1350.
     */
    private static final short[] buildingSpace = {
        100, 100, 100, 100, 100, 100, 100, 100, 100, 100, 100, 100
    };
    /**
     * Hire price per spokesperson, in girlIds order.
     */
    private static final short[] girlHireCosts = {
        500, 1000, 2000, 3000, 5000
    };
    /**
     * Traffic each active spokesperson adds on every updateSales tick while her girlFlags
     * countdown is above zero, i.e. for ten ticks after hiring.
     */
    private static final short[] trafficBonus = {
        200, 300, 500, 600, 700
    };
    /**
     * One-off price of each staff member, in staffIds order; staff stay until event 11 or 12
     * dismisses them.
     */
    private static final short[] staffCosts = {
        300, 500, 700, 900
    };
    private static final short[] adCosts = {
        300, 600, 1000, 1500
    };
    /**
     * Peak customer boost of each advert. Over its 20-tick run the boost is saleBoosts × (10 - |10
     * - countdown|) / 10, so it rises to the full value at countdown 10 and falls off again.
     */
    private static final short[] saleBoosts = {
        100, 200, 300, 400
    };
    /**
     * Money needed to win at each difficulty; run() compares money against this at the start of
     * each economy tick.
     */
    private static final int[] targetGoals = {
        25000, 25000, 35000
    };
    private static final byte maxLevelCount = 10;
    private static final byte maxSaleItems = 20;
    /**
     * Capacity before any building; getCapacity adds buildingSpace for each built one.
     */
    private static final short baseCapacity = 150;
    /**
     * Each id table maps a list row to its itemNames index; drawStateScreen and the confirmation
     * screens both go through these tables.
     */
    private static final byte[] shopItemIds = {
        25, 26, 27, 28
    };
    private static final byte[] equipmentIds = {
        29, 30, 31, 32
    };
    private static final byte[] foodIds = {
        6, 7, 8
    };
    private static final byte[] checkoutIds = {
        9, 10, 11
    };
    private static final byte[] stageIds = {
        3, 4, 5
    };
    private static final byte[] brandCounterIds = {
        0, 1, 2
    };
    private static final byte[] girlIds = {
        20, 21, 22, 23, 24
    };
    private static final byte[] staffIds = {
        12, 13, 14, 15
    };
    private static final byte[] adIds = {
        16, 17, 18, 19
    };
    /**
     * The current wrapped text that every panel and list description reads. showItemIntro and the
     * spokesperson hire set it to null, and the description panel of drawStateScreen then depends
     * on hint text being set instead.
     */
    public static Vector messageLines;
    private static int scrollOffset;
    private static int lineHeight;
    private static int menuCursor;
    private static int menuCount;
    /**
     * Top-level screen: 0 logo and init, 1 and 100 loading, 2 and 3 title, 4 and 16 scrolling
     * text, 11 and 14 text entry, 12 and 13 intro and reset, 17 titled box, 18 speech bubble, 19
     * timed wait, 20..24 menus, 40 play, 41 play start, 45 win screen, 61 score upload.
     */
    public static int gameState;
    /**
     * The state of the previous frame. Cases compare it with gameState so that entry work runs
     * once: states 0 and 100 take two frames, and state 45 arms waitingInput on its first.
     */
    public static int prevState;
    /**
     * Screen inside state 40: 0 shop scene, 1 follow-up after an event message, 10..18 buy lists,
     * 20..26 confirmation screens. Confirmation screen n belongs to list n - 8.
     */
    private static int subState;
    /**
     * Direction codes -2 up, -1 left, 1 right, 2 down. moveKey holds the key while it is down
     * (keyReleased clears it); oneKey is a one-shot copy that the next handler consumes, so one
     * tap always moves once.
     */
    private static byte moveKey;
    private static byte oneKey;
    /**
     * paused stops the frame loop and paint; canStart records that no loop thread is running, so
     * showNotify starts at most one.
     */
    private static boolean paused;
    private static boolean canStart;
    /**
     * Handshake between the loop thread and paint(): the loop sets it, requests a repaint and
     * busy-waits until paint clears it, so state is never changed in the middle of a draw.
     */
    private static volatile boolean repaintPending;
    private static boolean optionSound;
    private static boolean optionMusic;
    private static boolean optionVibrate;
    private static boolean gameStarted;
    /**
     * Set while a message screen waits for a key; keyPressed clears it, and run() then leaves the
     * message state.
     */
    private static boolean waitingInput;
    /**
     * Target frame time in ms; run() sleeps for whatever the frame did not use. States set it each
     * frame, e.g. 130 for play and 100 for messages.
     */
    private static int frameDelay;
    /**
     * Repeat counter for a held moveKey, so that the key acts only on some frames (menus toggle it
     * 0/1 to act on every second frame).
     */
    private static int keyRepeatCount;
    /**
     * Latest select or back key (soft keys, end, fire), stored by keyPressed and cleared by
     * whichever handler acts on it.
     */
    private static byte pendingKey;
    private static byte renderMode;
    private static long frameStartTime;
    private static long frameElapsed;
    private static int loopIndex;
    private static int loopIndex2;
    private static int tmpValue;
    private static int animTick;
    private static int tmpX;
    private static int tmpY;
    private static int textX;
    private static int textY;
    private static int unusedCounterA;
    private static int unusedCounterB;
    /**
     * Window that clipTo intersects every request with; normally the whole play area, shrunk by
     * resetView and updateFrame to one 32 × 32 tile during the reveal.
     */
    private static int clipX;
    private static int clipY;
    private static int clipW;
    private static int clipH;
    /**
     * Frames left in the tile reveal; economy ticks and customer shuffles wait until it reaches 0.
     */
    private static int revealTimer;
    private static Image bgImage;
    private static Image iconImage;
    private static Image resImage;
    private static Image miImage;
    private static Image goodsImage;
    private static Image girlImage;
    private static Image numImage;
    private static Image yesNoImage;
    private static String playerName;
    private static String phoneNumber;
    /**
     * Economy ticks played; every 30th triggers an event, and calcScore takes off one point per
     * five ticks.
     */
    private static int playTicks;
    /**
     * Milliseconds of frame time spent in the shop scene since the last economy tick; one tick
     * runs once it passes 1000.
     */
    private static int idleTicks;
    /**
     * Money in G, shown in the HUD and changed by income, purchases and events.
     */
    private static int money;
    /**
     * Customer level, kept between 0 and getCapacity; it drives income (one tenth per tick), the
     * HUD figure and the number of customers drawn (one per 100, at most 9).
     */
    private static int rating;
    /**
     * Footfall kept in 0..9999; its band decides how much rating moves each tick.
     */
    private static int traffic;
    private static int animFrame;
    private static int score;
    /**
     * 0 no warning, 1 warning due (capacity reached), 2 warning shown; updateSales drops it back
     * to 0 once customers are below capacity.
     */
    private static int warnState;
    private static int difficulty;
    /**
     * buildingFlags and staffFlags hold 1 when bought; girlFlags and adFlags are countdowns in
     * ticks (10 and 20) set on purchase and reduced by updateSales.
     */
    private static byte[] buildingFlags;
    private static byte[] staffFlags;
    private static byte[] girlFlags;
    private static byte[] adFlags;
    /**
     * Message to show on the next scene frame: 1..4 advert reaction, 5 purchase confirmation from
     * statusText, 10..14 traffic comment.
     */
    private static byte pendingEvent;
    /**
     * Horizontal scroll of the shop background in px, 0 up to the background width minus 128.
     */
    private static int scrollX;
    private static String statusText;
    /**
     * Frames left before a timed message closes itself, at 100 ms per frame; -1 waits for a key.
     */
    private static int messageDelay;
    /**
     * Rows in a titled message box: with lineHeight 12 this is (128 - 32) / 13 = 7.
     */
    private static int visibleRows;
    /**
     * State that the current message screen hands control back to when it closes.
     */
    private static int returnState;
    private static int nextDelay;
    /**
     * Lines per speech-bubble page in state 18.
     */
    private static final byte pagedLineCount = 2;
    /**
     * Rows shown at once in the buy lists; scrollOffset keeps menuCursor inside this window.
     */
    private static final byte listRowCount = 4;
    private static TextBox inputBox;
    private static Command okCommand;
    private static byte selectedIndex;
    private static Command backCommand;
    /**
     * Nine stand positions for customers in the shop scene, relative to the play area; slotXs[i]
     * pairs with slotYs[i].
     */
    private static int slotXs[] = {
        53, 83, 86, 115, 108, 101, 68, 112, 94
    };
    private static int slotYs[] = {
        87, 71, 106, 95, 58, 110, 74, 112, 53
    };
    static int tmpSlot = 0;
    /**
     * Slot index for each drawn customer. run() refills the first rating / 100 entries with
     * nextRandom(8), so slots 0..7 are the ones chosen.
     */
    static int customerSlots[] = {
        0, 0, 0, 0, 0, 0, 0, 0, 0
    };
    static int visibleCount = 0;
    HttpConnection httpConn;
    InputStream inputStream;
    OutputStream outputStream;

    /**
     * Starts in state 0 with prevState -1 and paused set, so the loop first begins when showNotify
     * runs. The area offsets halve the spare room: a 176 × 208 screen gives originX 24 and originY
     * 40. The image loaded here is what paint draws during state 0's first 1800 ms frame.
     */
    public MarketGame(SMIDlet app) {
        gameState = 0;
        prevState = -1;
        subState = 0;
        paused = true;
        canStart = true;
        midlet = app;
        screenWidth = getWidth();
        screenHeight = getHeight();
        originX = (screenWidth - gameAreaWidth) >> 1;
        originY = (screenHeight - gameAreaHeight) >> 1;
        currentFont = smallFont;
        lineHeight = 12;
        repaintPending = false;
        waitingInput = false;
        gameStarted = false;
        bgImage = loadImage("/first.png");
        SMIDlet.display.setCurrent(this);
    }

    private static void exitApp() {
        midlet.destroyApp(true);
    }

    /**
     * Titled message box (state 17). time is in ms and becomes 100 ms frames (3000 gives 30); a
     * negative time waits for a key. Null or empty text goes straight to state.
     */
    private static void showMessage(String title, String text, int time, int state) {
        if (text == null || text == "") {
            gameState = state;
            return;
        }
        statusText = title;
        SMIDlet.wrapText(text);
        if (time >= 0)
            messageDelay = time / 100;
        else
            messageDelay = -1;
        gameState = 17;
        // Each new box starts at its first line; returnState is taken up by run() once the delay
        // runs out or a key is pressed.
        scrollOffset = 0;
        returnState = state;
    }

    /**
     * Credits-style page of state 16: the text scrolls upward until it has passed the top or the
     * right soft key is pressed, then run() goes to nextState. The state is kept as a byte, which
     * fits every state number used here.
     */
    private static void showPageMessage(String text, int nextState) {
        SMIDlet.wrapTextToWidth(text, 108);
        gameState = 16;
        scrollOffset = 0;
        returnState = (byte) nextState;
    }

    /**
     * Speech bubble of state 18, wrapped to 90 px to sit beside the portrait. nextDelay keeps the
     * per-page delay so that each two-line page gets the same time: 3000 ms gives 30 frames of 100
     * ms per page, and -1 waits for a key on every page.
     */
    private static void showNextMessage(String text, int time, int nextState) {
        if (text == null || text == "") {
            gameState = nextState;
            return;
        }
        SMIDlet.wrapTextToWidth(text, 90);
        if (time >= 0)
            messageDelay = time / 100;
        else
            messageDelay = -1;
        nextDelay = messageDelay;
        scrollOffset = 0;
        gameState = 18;
        returnState = nextState;
    }

    /**
     * Waits in state 19 for time ms (or a key when negative) without showing any text, then moves
     * to nextState.
     */
    private static void setStateAfter(int time, int nextState) {
        if (time >= 0)
            messageDelay = time / 100;
        else
            messageDelay = -1;
        gameState = 19;
        returnState = nextState;
    }

    /**
     * Returns to the pause menu (22) during a game and to the title (3) otherwise.
     */
    private static void showServiceInfo() {
        showMessage("客服信息", "客服电话: \n010-55501234\nEmail:\nservice@support.example\n", -1, gameStarted ? 22 : 3);
    }

    private static void showHelp() {
        String tail = "游戏主页面左软键：返回系统菜单；通话键，方向下键或数字8键呼出游戏选项菜单，方向键或数字2，4，6，8键移动光标，左软键：确定，右软键：返回\n";
        showMessage("游戏帮助", "经营策略游戏。你经营着自己的超市，需要不断扩张规模，提升超市档次，吸引客人们来到你的超市一掷千金。赚到足够的金钱数目以获得游戏胜利。游戏有3个不同的难度选择，开始挑战你的经商指数吧，一起进入我们的大超市！\n".concat(tail), -1, gameStarted ? 22 : 3);
    }

    /**
     * A zero score only shows a notice and returns to menu 20. Otherwise state 14 shows an
     * 11-character phone-number box, and commandAction continues the upload once exactly 11
     * characters are entered.
     */
    private void uploadScore() {
        menuCount = mainMenuItems.length;
        if (score <= 0) {
            showMessage("上传成绩", "您目前的成绩为0，不能上传\n", -1, 20);
        } else {
            gameState = 14;
            difficulty = menuCursor;
            inputBox = new TextBox("请输入您的手机号码：", phoneNumber, 11, TextField.PHONENUMBER);
            inputBox.addCommand(okCommand);
            inputBox.addCommand(backCommand);
            SMIDlet.display.setCurrent(inputBox);
            inputBox.setCommandListener(this);
        }
    }

    /**
     * Intersects the requested rectangle with the clip window, so sprites drawn from a sheet show
     * only their own frame and only inside the revealed tile. A request touching no part of the
     * window gets an empty clip and draws nothing. Example: window 24,40,32,32 and x = 10, w = 20
     * gives x + w = 30, so w becomes 30 - 24 = 6 and x becomes 24.
     */
    private static void clipTo(Graphics g, int x, int y, int w, int h) {
        if (x + w < clipX || clipX + clipW < x || y + h < clipY || clipY + clipH < y) {
            g.setClip(0, 0, 0, 0);
            return;
        }
        if (x < clipX) {
            w = (w + x) - clipX;
            if (w > clipW)
                w = clipW;
            x = clipX;
        } else
        if (clipW + clipX < w + x)
            w = (clipW + clipX) - x;
        if (y < clipY) {
            h -= clipY - y;
            if (h > clipH)
                h = clipH;
            y = clipY;
        } else
        if (clipH + clipY < h + y)
            h = (clipH + clipY) - y;
        g.setClip(x, y, w, h);
    }

    /**
     * Draws count customer figures at the slots chosen in customerSlots. The sprite frame follows the
     * slot number, 13 px per frame.
     */
    private static void drawCustomers(Graphics g, int count) {
        for (int i = 0; i < count; i++) {
            tmpSlot = customerSlots[i];
            clipTo(g, slotXs[tmpSlot], slotYs[tmpSlot], 13, 22);
            g.drawImage(resImage, (originX - scrollX - (tmpSlot % 10) * 13) + slotXs[tmpSlot], (originY - 61) + slotYs[tmpSlot], 20);
        }

        originY = 0;
    }

    private static void drawMainScene(Graphics g) {
        // The scene moves the shared origin about as it draws; it is put back at the end.
        int screenX = originX;
        int screenY = originY;
        // The scene is drawn in the plain scene and in confirmation screens 26 and 37 only. Layers
        // go back to front: background and goods, customers, staff, then for each building group
        // only the highest tier built, found by testing the top index first.
        if (subState == 0 || subState == 26 || subState == 37) {
            g.drawImage(bgImage, originX - scrollX, 0, 20);
            g.drawImage(goodsImage, (originX - scrollX) + 42, originY + 46, 20);
            g.drawImage(goodsImage, (originX - scrollX) + 60, originY + 80, 20);
            // One customer figure per 100 rating, capped at 900 so no more than the nine stand
            // slots are used; rating 350 draws three.
            visibleCount = rating;
            if (visibleCount >= 900)
                visibleCount = 900;
            drawCustomers(g, visibleCount / 100);
            if (staffFlags[3] > 0) {
                clipTo(g, (originX - scrollX) + 33, originY + 77, 18, 23);
                // (animFrame >> 1) & 1 alternates between two 18 px frames every two frames, the
                // walking cycle used by most figures below.
                g.drawImage(resImage, (originX - scrollX + 33 - 27) - ((animFrame >> 1) & 1) * 18, (originY + 77) - 83, 20);
            }
            originX = 10;
            if (buildingFlags[5] > 0) {
                clipTo(g, (originX - scrollX) + 65, originY + 8, 35, 25);
                g.drawImage(resImage, ((originX - scrollX + 65) - 70), (originY + 8) - 36, 20);
            } else
            if (buildingFlags[4] > 0) {
                clipTo(g, (originX - scrollX) + 65, originY + 8, 35, 25);
                g.drawImage(resImage, (originX - scrollX + 65 - 35), (originY + 8) - 36, 20);
            } else
            if (buildingFlags[3] > 0) {
                clipTo(g, (originX - scrollX) + 65, originY + 8, 35, 25);
                g.drawImage(resImage, originX - scrollX + 65, (originY + 8) - 36, 20);
            }
            originX = 10;
            originY = 7;
            if (buildingFlags[2] > 0) {
                clipTo(g, (originX - scrollX) + 95, originY + 10, 28, 36);
                g.drawImage(resImage, (originX - scrollX + 95) - 56, originY + 10, 20);
            } else
            if (buildingFlags[1] > 0) {
                clipTo(g, (originX - scrollX) + 95, originY + 10, 28, 36);
                g.drawImage(resImage, (originX - scrollX + 95) - 28, originY + 10, 20);
            } else
            if (buildingFlags[0] > 0) {
                clipTo(g, (originX - scrollX) + 95, originY + 10, 28, 36);
                g.drawImage(resImage, (originX - scrollX + 95), originY + 10, 20);
            }
            originX = 0;
            originY = 0;
            if (buildingFlags[8] > 0) {
                clipTo(g, (originX - scrollX) + 10, originY + 6, 20, 30);
                g.drawImage(resImage, (originX - scrollX + 10 - 84) - ((animFrame >> 1) & 1) * 20, originY + 6, 20);
                clipTo(g, (originX - scrollX) + 32, originY + 28, 14, 22);
                g.drawImage(resImage, (originX - scrollX + 32 - 87) - ((animFrame >> 2) & 1) * 14, (originY + 28) - 83, 20);
                clipTo(g, (originX - scrollX) + 7, originY + 30, 15, 22);
                g.drawImage(resImage, (originX - scrollX + 7 - 115) - ((animFrame >> 2) & 1) * 15, (originY + 30) - 83, 20);
                clipTo(g, (originX - scrollX) + 43, originY + 11, 15, 22);
                g.drawImage(resImage, (originX - scrollX + 43 - 115) - ((animFrame >> 2) & 1) * 15, (originY + 11) - 83, 20);
            } else
            if (buildingFlags[7] > 0) {
                clipTo(g, (originX - scrollX) + 10, originY + 6, 20, 30);
                g.drawImage(resImage, (originX - scrollX + 10 - 84 - 20) - ((animFrame >> 1) & 1) * 20, originY + 6, 20);
            } else
            if (buildingFlags[6] > 0) {
                clipTo(g, (originX - scrollX) + 10, originY + 6, 20, 30);
                g.drawImage(resImage, (originX - scrollX + 10 - 84), originY + 6, 20);
            }
            if ((buildingFlags[6] > 0 || buildingFlags[7] > 0) && buildingFlags[8] == 0) {
                clipTo(g, (originX - scrollX) + 32, originY + 30, 13, 22);
                // (animFrame >> 4) % 4 steps through four 13 px frames, holding each for 16
                // frames.
                g.drawImage(resImage, (originX - scrollX + 32 - 39) - ((animFrame >> 4) % 4) * 13, (originY + 30) - 61, 20);
                clipTo(g, (originX - scrollX) + 50, originY + 18, 13, 22);
                g.drawImage(resImage, (originX - scrollX + 50 - 78) - ((animFrame >> 4) % 4) * 13, (originY + 18) - 61, 20);
                originY = 0;
            }
            if (staffFlags[2] > 0) {
                // This figure walks diagonally: animTick = animFrame % 120 moves it 1 px left and
                // half a pixel down per frame, and it jumps back to its start every 120 frames.
                animTick = animFrame % 120;
                clipTo(g, (originX - scrollX) + 86 - animTick, originY + 26 + (animTick >> 1), 12, 22);
                g.drawImage(resImage, (originX - scrollX + 86 - 105) - animTick - ((animFrame >> 2) & 1) * 12, ((originY + 26) - 36) + (animTick >> 1), 20);
            }
            originX = -15;
            if (buildingFlags[11] > 0) {
                for (animTick = 0; animTick < 2; animTick++) {
                    clipTo(g, ((originX - scrollX) + 28 * animTick) - 10, (originY + 84) + 20 * animTick, 48, 34);
                    g.drawImage(resImage, (originX - scrollX - 96 + 28 * animTick) - 10, (originY + 84 + 20 * animTick) - 105, 20);
                }

            } else
            if (buildingFlags[10] > 0) {
                for (animTick = 0; animTick < 2; animTick++) {
                    clipTo(g, ((originX - scrollX) + 28 * animTick) - 10, (originY + 84) + 20 * animTick, 48, 34);
                    g.drawImage(resImage, (originX - scrollX - 48 + 28 * animTick) - 10, (originY + 84 + 20 * animTick) - 105, 20);
                }

            } else
            if (buildingFlags[9] > 0) {
                for (animTick = 0; animTick < 2; animTick++) {
                    clipTo(g, ((originX - scrollX) + 28 * animTick) - 10, (originY + 84) + 20 * animTick, 48, 34);
                    g.drawImage(resImage, (originX - scrollX + 28 * animTick) - 10, (originY + 84 + 20 * animTick) - 105, 20);
                }

            }
            originX = 0;
            if (buildingFlags[11] <= 0 && buildingFlags[10] <= 0 && buildingFlags[9] <= 0) {
                animTick = animFrame % 95;
                // The walker is positioned by swapping in a fixed scrollX and restoring the real
                // one right after; the clip and the frame both read the swapped value.
                int viewX = scrollX;
                scrollX = 10;
                clipTo(g, (originX - scrollX - 15) + (animTick + 15), (originY + 60) + (animTick - 10), 9, 22);
                g.drawImage(resImage, ((originX - scrollX - 15) + (animTick + 15)) - 9 - ((animFrame >> 2) & 1) * 9, ((originY + 60) - 83) + animTick - 10, 20);
                scrollX = viewX;
            }
            if (staffFlags[0] > 0)
                if (buildingFlags[11] <= 0 && buildingFlags[10] <= 0 && buildingFlags[9] <= 0) {
                    animTick = animFrame % 75;
                    int viewX = scrollX;
                    scrollX = 36;
                    clipTo(g, (originX - scrollX - 15) + (animTick + 15), (originY + 60) + (animTick - 10), 12, 22);
                    g.drawImage(resImage, ((originX - scrollX - 15) + (animTick + 15)) - 63 - ((animFrame >> 2) & 1) * 12, ((originY + 60) - 83) + animTick - 10, 20);
                    scrollX = viewX;
                } else {
                    clipTo(g, originX - scrollX, originY + 47, 12, 22);
                    g.drawImage(resImage, (originX - scrollX - 63) - ((animFrame >> 2) & 1) * 12, (originY + 47) - 83, 20);
                }
            if (staffFlags[1] > 0) {
                clipTo(g, originX - scrollX + 118, originY + 48, 9, 22);
                g.drawImage(resImage, originX - scrollX + 118, (originY + 48) - 83, 20);
            }
            clipTo(g, 0, 0, screenWidth, screenHeight);
            // The portrait shows while a countdown is above 7; hiring sets it to 10 and each tick
            // takes one off, so she is on screen for the first three ticks of her ten-tick run.
            // Her speech line comes from messageLines, which drawStateScreen refreshes each frame.
            for (loopIndex = 0; loopIndex < girlFlags.length; loopIndex++) {
                if (girlFlags[loopIndex] <= 7)
                    continue;
                g.drawImage(girlImage, screenWidth / 2, screenHeight / 2 - 10, 3);
                if (messageLines == null) {
                    break;
                }
                // The panel sits 40 px above the bottom of the area; starting it at originX + 2
                // makes drawRoundPanel draw its wide 124 px form.
                textY = originY + gameAreaHeight - 2 - 38;
                drawRoundPanel(g, originX + 2, textY, 90, 32);
                textY += (32 - messageLines.size() * (lineHeight + 1)) >> 1;
                for (loopIndex2 = 0; loopIndex2 < messageLines.size(); loopIndex2++) {
                    g.drawString(messageLines.elementAt(loopIndex2).toString(), originX + 4, textY, 20);
                    textY += lineHeight + 1;
                }

                break;
            }

            // HUD: three icons at 0, 35 and 70 px, each followed by its number: customers (rating
            // / 10), traffic / 100 and money.
            clipTo(g, originX, originY + 1, 13, 10);
            g.drawImage(iconImage, originX - 13 * 40, originY + 1, 20);
            clipTo(g, originX + 35, originY + 1, 10, 10);
            g.drawImage(iconImage, originX + 35 - 10 * 50, originY + 1, 20);
            clipTo(g, originX + 70, originY + 1, 10, 10);
            g.drawImage(iconImage, originX + 70 - 51 * 10, originY + 1, 20);
            g.setClip(originX + 2, (originY + gameAreaHeight) - 11, 11, 11);
            g.drawImage(yesNoImage, (originX + 2) - 11, (originY + gameAreaHeight) - 11, 20);
            clipTo(g, originX + 58, (originY + gameAreaHeight) - 11, 11, 11);
            g.drawImage(yesNoImage, (originX + 58) - 22, (originY + gameAreaHeight) - 11, 20);
            // shown customer count includes the running advertisement boost
            tmpValue = rating;
            for (loopIndex = 0; loopIndex < adFlags.length; loopIndex++)
                if (adFlags[loopIndex] > 0) {
                    // The same advert ramp as updateSales, without taking from the countdown: with
                    // ad 3 (peak 400) at countdown 12, delta = 10 - 2 = 8 and the boost is 320.
                    // Only the first running advert counts.
                    int delta = 10 - Math.abs(10 - adFlags[loopIndex]);
                    int add = (saleBoosts[loopIndex] * delta) / 10;
                    tmpValue += add;
                    break;
                }

            if (tmpValue < 0)
                tmpValue = 0;
            else
            if (tmpValue > getCapacity())
                tmpValue = getCapacity();
            // The HUD figure is the customer level after the advert boost, clamped to 0..capacity
            // and shown in tenths; a boosted 1000 with capacity 450 shows 45.
            drawNumber(g, tmpValue / 10, originX + 13, originY + 2, true);
            drawNumber(g, traffic / 100, originX + 45, originY + 2, true);
            drawNumber(g, money, originX + 80, originY + 2, true);
            clipTo(g, 0, 0, screenWidth, screenHeight);
        }
        originX = screenX;
        originY = screenY;
        // The clip is left covering the play area at screen 0,0, not at the centred origin.
        g.setClip(0, 0, gameAreaWidth, gameAreaHeight);
    }

    /**
     * One economy tick. Traffic decays 34 per tick, and each spokesperson still counting down adds
     * her trafficBonus; traffic is then kept in 0..9999. Its band moves rating: below 4000 by -10,
     * below 5000 by -5, 5000..7099 by +5, 7100..9099 by +10, from 9100 by +20. Starting at 6000
     * with no spokesperson, traffic falls under 5000 on the 30th tick (6000 - 30 × 34 = 4980).
     */
    private static int updateSales() {
        // prevTraffic lets the band checks below set pendingEvent only when traffic crosses into a
        // band, so each comment shows once per change: 5020 falling to 4986 sets comment 11 and
        // takes 5 off rating.
        int prevTraffic = traffic;
        traffic -= 34;
        for (loopIndex = 0; loopIndex < girlFlags.length; loopIndex++)
            if (girlFlags[loopIndex] > 0) {
                traffic += trafficBonus[loopIndex];
                girlFlags[loopIndex]--;
            }

        if (traffic < 0) {
            traffic = 0;
        } else
        if (traffic > 9999)
            traffic = 9999;
        if (traffic < 4000) {
            rating -= 10;
            if (prevTraffic >= 4000)
                pendingEvent = 10;
        } else
        if (traffic < 5000) {
            rating -= 5;
            if (prevTraffic >= 5000)
                pendingEvent = 11;
        } else
        if (traffic >= 9100) {
            rating += 20;
            if (prevTraffic < 9100)
                pendingEvent = 14;
        } else
        if (traffic >= 7100) {
            rating += 10;
            if (prevTraffic < 7100)
                pendingEvent = 13;
        } else {
            rating += 5;
            if (prevTraffic < 5000 || prevTraffic >= 7100)
                pendingEvent = 12;
        }
        // With no buildings capacity is 150, so from 100 at +5 per tick rating reaches it after 10
        // ticks; a warning is armed only if some building is still unbuilt.
        if (rating < 0) {
            rating = 0;
        } else
        if (rating >= getCapacity()) {
            rating = getCapacity();
            int count = 0;
            for (loopIndex = 0; loopIndex < buildingFlags.length; loopIndex++)
                if (buildingFlags[loopIndex] > 0)
                    count++;

            if (warnState == 0 && count < buildingFlags.length)
                warnState = 1;
        }
        // Income uses the rating plus the first running advert's boost, and this is where the
        // advert countdown goes down. The boosted value is clamped to capacity and a tenth of it
        // is added: rating 150 with ad 0 at countdown 15 gives 150 + 50, clamped to 150, so +15 G.
        tmpValue = rating;
        for (loopIndex = 0; loopIndex < adFlags.length; loopIndex++) {
            if (adFlags[loopIndex] <= 0)
                continue;
            int delta = 10 - Math.abs(10 - adFlags[loopIndex]);
            int add = (saleBoosts[loopIndex] * delta) / 10;
            tmpValue += add;
            adFlags[loopIndex]--;
            break;
        }

        if (tmpValue < 0)
            tmpValue = 0;
        else
        if (tmpValue >= getCapacity()) {
            tmpValue = getCapacity();
            if (warnState == 0)
                warnState = 1;
        } else {
            warnState = 0;
        }
        // A boosted value of 0 means no customers, and the -1 result makes run() end the game as
        // bankrupt.
        if (tmpValue == 0) {
            return -1;
        } else {
            money += tmpValue / 10;
            return 0;
        }
    }

    /**
     * Draws random events until one applies and leaves its 1-based index in eventIndex. Events
     * 1..4 are each blocked half the time by the hired staff member with the same index. Events
     * 1..10 change money by eventImpacts percent. Events 11 and 12 dismiss a random hired staff
     * member and are redrawn when nobody is hired. Event 14, the advice to hire more staff, applies
     * only with fewer than four staff, and all the others always apply.
     */
    private static void triggerEvent() {
        boolean done = false;
        while (!done) {
            // nextRandom gives 0..23 here, so eventIndex is 1..24 and indexes eventMessages after
            // subtracting 1.
            eventIndex = nextRandom(eventMessages.length) + 1;
            tmpValue = 1;
            // Events 1..4 pair with staff 0..3; with that member hired the event goes ahead only
            // when nextRandom(2) is 1, otherwise another event is drawn.
            if (eventIndex - 1 < 4 && staffFlags[eventIndex - 1] > 0)
                tmpValue = nextRandom(2);
            if (tmpValue != 1)
                continue;
            if (eventIndex - 1 < eventImpacts.length) {
                // Integer division truncates toward zero: 1234 G at -10 percent gives eventBonus
                // -123.
                eventBonus = (money * eventImpacts[eventIndex - 1]) / 100;
                money += eventBonus;
                done = true;
                continue;
            }
            if (eventIndex - 1 < eventImpacts.length + 2) {
                int count = 0;
                for (loopIndex = 0; loopIndex < staffFlags.length; loopIndex++)
                    if (staffFlags[loopIndex] > 0)
                        count++;

                if (count > 0) {
                    // Picks the k-th hired member among those with a non-zero flag; with staff 0
                    // and 2 hired and k = 1, member 2 is dismissed and staffIndex becomes 2.
                    tmpValue = nextRandom(count);
                    count = 0;
                    for (loopIndex = 0; loopIndex < staffFlags.length; loopIndex++) {
                        if (staffFlags[loopIndex] <= 0)
                            continue;
                        if (count == tmpValue) {
                            staffFlags[loopIndex] = 0;
                            staffIndex = loopIndex;
                            break;
                        }
                        count++;
                    }

                    done = true;
                }
                continue;
            }
            if (eventIndex - 1 == eventImpacts.length + 3) {
                int count = 0;
                for (loopIndex = 0; loopIndex < staffFlags.length; loopIndex++)
                    if (staffFlags[loopIndex] > 0)
                        count++;

                if (count < 4)
                    done = true;
                continue;
            }
            done = true;
        }
    }

    public void run() {
        do {
            // Ending the thread when paused lets showNotify start a fresh one; canStart marks that
            // none is running.
            if (paused) {
                canStart = true;
                return;
            }
            frameStartTime = System.currentTimeMillis();
            // An economy tick runs only in the plain scene, after the reveal, once more than 1000
            // ms of frames have gathered; the leftover is kept, so with 130 ms frames the first
            // tick comes after 8 frames with 40 ms carried over.
            if (gameState == 40 && subState == 0 && revealTimer == 0 && idleTicks > 1000) {
                idleTicks -= 1000;
                // The win check comes before sales on each tick. Both large images are dropped
                // before the win sheet is loaded, the score is fixed from calcScore, and the
                // bubble hands over to the win screen of state 45.
                if (money >= targetGoals[difficulty]) {
                    bgImage = null;
                    girlImage = null;
                    System.gc();
                    score = calcScore();
                    animFrame = 0;
                    showNextMessage("恭喜您,资金已超过" + targetGoals[difficulty] + "G!", -1, 45);
                    bgImage = loadImage("/yh.png");
                    gameStarted = false;
                } else
                if (warnState == 1 && tmpValue / 10 < 135) {
                    showNextMessage("人数已达最高，请增加新设备。", -1, 40);
                    warnState = 2;
                } else
                if (updateSales() == -1) {
                    bgImage = null;
                    girlImage = null;
                    System.gc();
                    bgImage = loadImage("/title.png");
                    score = 0;
                    showNextMessage("很遗憾,没人光顾超市,您破产了", -1, 2);
                    gameStarted = false;
                } else {
                    // Every 30th tick draws an event. subState 1 makes updateFrame restore the
                    // spokesperson line and return to the scene after the bubble closes.
                    playTicks++;
                    if (playTicks % 30 == 0) {
                        triggerEvent();
                        subState = 1;
                        // Money events append the absolute change, so a loss of 1500 reads as the
                        // text followed by "1500G"; staff events put the dismissed member's name
                        // first through staffIds and itemNames.
                        String msg = eventMessages[eventIndex - 1];
                        if (eventIndex - 1 < eventImpacts.length)
                            msg = msg + Math.abs(eventBonus) + "G";
                        else
                        if (eventIndex - 1 < eventImpacts.length + 2)
                            msg = itemNames[staffIds[staffIndex]] + msg;
                        showNextMessage(msg, -1, 40);
                    }
                }
            }
            switch (gameState) {
                case 0:
                    // The first frame of state 0 only records prevState and waits 1800 ms on the
                    // first image; the second frame sets up arrays, menus, commands and default
                    // options, then loadParams may replace the options, score, name and phone with
                    // saved ones.
                    if (prevState == 0) {
                        buildingFlags = new byte[12];
                        girlFlags = new byte[5];
                        staffFlags = new byte[4];
                        adFlags = new byte[4];
                        score = 0;
                        // With lineHeight 12 this is (128 - 32) / 13 = 7 rows per message box.
                        visibleRows = (gameAreaHeight - (lineHeight + 20)) / (lineHeight + 1);
                        pendingKey = 0;
                        selectedIndex = -1;
                        playerName = "";
                        phoneNumber = "";
                        clipX = originX;
                        clipY = originY;
                        clipW = gameAreaWidth;
                        clipH = gameAreaHeight;
                        menuCursor = 0;
                        menuCount = mainMenuItems.length;
                        random = new Random();
                        okCommand = new Command("确定", Command.OK, 1);
                        backCommand = new Command("返回", Command.BACK, 1);
                        bgImage = null;
                        bgImage = loadImage("/logo.png");
                        gameState = 1;
                        renderMode = 0;
                        optionVibrate = true;
                        optionMusic = true;
                        optionSound = true;
                        loadParams();
                        frameDelay = 1;
                    } else {
                        prevState = 0;
                        frameDelay = 1800;
                    }
                    break;

                case 1:
                    frameDelay = 1;
                    // State 100 loads the image sheets over two frames before the title appears.
                    gameState = 100;
                    prevState = 1;
                    break;

                case 2:
                    prevState = 2;
                    frameDelay = 1;
                    gameState = 3;
                    break;

                // The title screen keeps redrawing every 200 ms; its keys are handled straight in
                // keyPressed.
                case 3:
                    frameDelay = 200;
                    prevState = 3;
                    break;

                // One px of scroll per 100 ms frame, three more per down press. The page ends once
                // scrollOffset - 98 reaches lines × 13: five lines end at scrollOffset 163. State
                // 16 also ends on the right soft key; state 4 saves the settings and goes to state
                // 5 instead.
                case 4:
                case 16:
                    prevState = gameState;
                    if (oneKey == 2 || moveKey == 2) {
                        scrollOffset += 3;
                        oneKey = 0;
                    }
                    frameDelay = 100;
                    scrollOffset++;
                    if (scrollOffset - gameAreaHeight + 30 < messageLines.size() * (lineHeight + 1) && (gameState != 16 || pendingKey != keyRightSoft))
                        break;
                    if (gameState == 16) {
                        gameState = returnState;
                        waitingInput = false;
                    } else {
                        bgImage = null;
                        bgImage = loadImage("/end1.png");
                        saveParams();
                        gameState = 5;
                    }
                    frameDelay = 1;
                    scrollOffset = 0;
                    pendingKey = 0;
                    break;

                case 9:
                case 17:
                case 18:
                case 19:
                    frameDelay = 100;
                    // waitingInput is armed on the first frame of a message state, so a key
                    // pressed afterwards closes it.
                    if (prevState != gameState && gameState != 8)
                        waitingInput = true;
                    prevState = gameState;
                    if (messageDelay > 0 && gameState >= 17)
                        messageDelay--;
                    // Only states 9 and 17 scroll with up and down; a tap moves one line at once,
                    // and a held key every second frame because keyRepeatCount toggles between 0
                    // and 1.
                    if (gameState <= 17) {
                        tmpValue = 0;
                        if (oneKey != 0) {
                            tmpValue = oneKey;
                            oneKey = 0;
                            keyRepeatCount = 0;
                        } else
                        if (moveKey != 0) {
                            keyRepeatCount = keyRepeatCount + 1 & 1;
                            if (keyRepeatCount == 0)
                                tmpValue = moveKey;
                        }
                        if (tmpValue < 0) {
                            if (scrollOffset > 0)
                                scrollOffset--;
                        } else
                        if (tmpValue > 0)
                            if (scrollOffset + (gameState != 8 ? visibleRows : visibleRows - 1) < (gameState != 9 ? messageLines.size() : 10))
                                scrollOffset++;
                    }
                    // A timed box ends when messageDelay reaches 0 and any box ends on a key. A
                    // delay of -1 is never counted down, so only a key closes it; a delay of 0, as
                    // with the upload's 1 ms, closes it on its first frame.
                    if (gameState >= 17 && messageDelay == 0 || !waitingInput) {
                        // A bubble turns two lines per page until the last page, resetting the
                        // delay and re-arming the key wait for each page; after the last it
                        // returns to returnState.
                        if (gameState == 18) {
                            if (scrollOffset + pagedLineCount >= messageLines.size()) {
                                waitingInput = false;
                                frameDelay = 1;
                                pendingKey = 0;
                                gameState = returnState;
                                break;
                            }
                            scrollOffset += pagedLineCount;
                            messageDelay = nextDelay;
                            waitingInput = true;
                            break;
                        }
                        if (gameState == 9) {
                            if (selectedIndex < 0) {
                                gameState = 24;
                            } else {
                                selectedIndex = -1;
                                gameState = 2;
                            }
                        } else {
                            gameState = returnState;
                        }
                        waitingInput = false;
                        frameDelay = 1;
                        pendingKey = 0;
                    }
                    break;

                // States 11 and 14 idle while a TextBox is current; commandAction moves on from
                // them.
                case 11:
                case 14:
                    frameDelay = 120;
                    prevState = gameState;
                    break;

                // The intro page names the target for the chosen difficulty and the entered player
                // name, then state 13 resets the shop and state 41 starts play.
                case 12:
                    tmpValue = 0;
                    showPageMessage("  经营策略游戏。你经营着自己的超市，" +
                            "需要不断扩张规模，提升超市档次，吸引客人们来到你的超市一掷千金。赚到足够的金钱数目以获得游戏胜利。" +
                            "开始挑战你的经商指数吧，一起进入我们的大超市！\n" +
                            "  投资方要求您盈利" + targetGoals[difficulty] + "G。加油吧，尊敬的" + playerName + "老板！让所有人见证一下你的才能吧！", 13);
                    break;

                case 13:
                    resetGame();
                    gameState = 41;
                    break;

                // Menu states run handleSelect every 120 ms; keyPressed only queues keys for it.
                case 20:
                case 21:
                case 22:
                case 23:
                case 24:
                    frameDelay = 120;
                    prevState = gameState;
                    handleSelect();
                    break;

                case 40:
                    frameDelay = 130;
                    prevState = 40;
                    updateFrame();
                    break;

                // startGame must follow resetGame or loadGame, since it takes the flags and money
                // as they stand.
                case 41:
                    startGame();
                    frameDelay = 1;
                    subState = 0;
                    gameState = 40;
                    break;

                // The win screen animates until a key clears waitingInput, then loads the title
                // image and returns to the title.
                case 45:
                    frameDelay = 100;
                    if (prevState != 45) {
                        waitingInput = true;
                        prevState = 45;
                        break;
                    }
                    if (!waitingInput) {
                        bgImage = null;
                        System.gc();
                        bgImage = loadImage("/title.png");
                        gameState = 2;
                        break;
                    }
                    animFrame++;
                    // Wrapping at 0x3fffffff keeps the counter non-negative for the shifts and
                    // remainders that pick animation frames.
                    if (animFrame > 0x3fffffff)
                        animFrame = 0;
                    break;

                case 61: {
                    String str = null;
                    try {
                        // The upload server host comes from the application property Score-Server,
                        // with the score and phone number in the query. The request runs on this
                        // thread, so frames stop until it returns, and a null reply shows the
                        // failure message.
                        str = httpPost("http://" + midlet.getAppProperty("Score-Server") + "/weiqi/upload2.jsp?score=" + score + "&mobileid=" + phoneNumber);
                    } catch (IOException e1) {
                    }
                    prevState = 61;
                    if (str == null) {
                        showMessage("上传得分", "对不起，积分上传失败！", -1, 2);
                        break;
                    }
                    showMessage("上传得分", "恭喜您，您的积分" + score + "已上传成功！", -1, 2);
                    break;
                }

                // The first visit loads the sheets and forces repaints between loads; the second,
                // 1000 ms later, shows the title.
                case 100:
                    if (prevState == 100) {
                        bgImage = null;
                        bgImage = loadImage("/title.png");
                        gameState = 2;
                        frameDelay = 1;
                    } else {
                        loadImages();
                        System.gc();
                        renderAndWait((byte) 100);
                        prevState = 100;
                        frameDelay = 1000;
                    }
                    break;

                default:
                    break;
            }
            // Every state except 11, in which the name TextBox is current instead of this canvas,
            // waits here for paint to finish the frame.
            if (gameState != 11) {
                // wait until paint() has drawn the frame
                repaintPending = true;
                repaint();
                serviceRepaints();
                for (; repaintPending; ) ;
            }
            // The frame's own time is taken from frameDelay so that frames keep a steady pace; a
            // frame that overruns does not sleep.
            frameElapsed = System.currentTimeMillis() - frameStartTime;
            if (frameElapsed < frameDelay) {
                try {
                    Thread.sleep(frameDelay - frameElapsed);
                } catch (Exception exception) {
                }
                // The same idle bookkeeping runs after a sleep and after an overrun. When
                // idleTicks / frameDelay is exactly 8 the customers get new random slots: with 130
                // ms frames that is at 1040 ms, one frame before the economy tick.
                if (gameState == 40 && subState == 0 && revealTimer == 0) {
                    idleTicks += frameDelay;
                    if (idleTicks / frameDelay == 8) {
                        visibleCount = rating;
                        if (visibleCount >= 900)
                            visibleCount = 900;
                        for (loopIndex = 0; loopIndex < visibleCount / 100; loopIndex++) {
                            tmpSlot = nextRandom(8);
                            customerSlots[loopIndex] = tmpSlot;
                        }

                    }
                }
                continue;
            }
            if (gameState == 40 && subState == 0 && revealTimer == 0) {
                idleTicks += frameDelay;
                if (idleTicks / frameDelay == 8) {
                    visibleCount = rating;
                    if (visibleCount >= 900)
                        visibleCount = 900;
                    for (loopIndex = 0; loopIndex < visibleCount / 100; loopIndex++) {
                        tmpSlot = nextRandom(8);
                        customerSlots[loopIndex] = tmpSlot;
                    }

                }
            }
        } while (true);
    }

    private void handleSelect() {
        // The right soft key goes back: difficulty menu and main list to the title, pause menu to
        // play.
        if (pendingKey == keyRightSoft) {
            switch (gameState) {
                case 20:
                    gameState = 2;
                    break;

                case 21:
                    gameState = 2;
                    menuCursor = 0;
                    menuCount = mainMenuItems.length;
                    break;

                case 22:
                    gameState = 40;
                    break;
            }
        } else
        if (pendingKey == keyLeftSoft || pendingKey == keyEnd || pendingKey == keyFire) {
            // State 3 arrives here from keyPressed with the title cursor; state 20 is the list
            // form of the same menu.
            switch (gameState) {
                case 3:
                case 20:
                    switch (menuCursor) {
                        case 0:
                            gameState = 21;
                            menuCount = levelNames.length;
                            menuCursor = 0;
                            break;

                        case 1:
                            // A load that fails shows "no save" for 3000 ms and returns to this
                            // same menu.
                            if (loadGame()) {
                                bgImage = null;
                                System.gc();
                                gameState = 41;
                            } else {
                                showNextMessage("没有进度", 3000, gameState);
                            }
                            menuCursor = 0;
                            break;

                        case 2:
                            showHelp();
                            break;

                        case 3:
                            showServiceInfo();
                            break;

                        case 4:
                            uploadScore();
                            break;

                        case 5:
                            exitApp();
                            break;
                    }
                    tmpValue = 0;
                    break;

                // The chosen row fixes the difficulty before the name is asked; commandAction
                // sends an entered name on to state 12 and Back returns to state 21.
                case 21:
                    gameState = 11;
                    difficulty = menuCursor;
                    // The name is capped at 3 characters, inside the 20 bytes saveParams and
                    // saveGame keep for it.
                    inputBox = new TextBox("请输入您的名字：", playerName, 3, TextField.ANY);
                    inputBox.addCommand(okCommand);
                    inputBox.addCommand(backCommand);
                    SMIDlet.display.setCurrent(inputBox);
                    inputBox.setCommandListener(this);
                    break;

                // Resume only works while a game is running; save reports its result in a bubble
                // and returns to play.
                case 22:
                    switch (menuCursor) {
                        case 0:
                            if (gameStarted)
                                gameState = 40;
                            break;

                        case 1:
                            if (saveGame())
                                showNextMessage("保存进度成功", 3000, 40);
                            else
                                showNextMessage("保存进度失败", -1, 40);
                            break;

                        case 2:
                            if (loadGame()) {
                                gameState = 41;
                            } else {
                                showNextMessage("没有进度", 3000, gameState);
                            }
                            menuCursor = 0;
                            break;

                        case 3:
                            showHelp();
                            break;

                        case 4:
                            showServiceInfo();
                            break;

                        // Ending the game drops gameStarted, so help and service info return to
                        // the title from then on.
                        case 5:
                            gameStarted = false;
                            gameState = 2;
                            bgImage = null;
                            bgImage = loadImage("/title.png");
                            tmpValue = 0;
                            menuCursor = 0;
                            break;

                    }
                    break;
            }
        } else {
            tmpValue = 0;
            // Up and left move the cursor back and down and right forward, wrapping at both ends:
            // up from 0 on six items lands on 5.
            if (oneKey != 0) {
                tmpValue = oneKey;
                oneKey = 0;
                keyRepeatCount = 0;
            } else
            if (moveKey != 0) {
                keyRepeatCount = keyRepeatCount + 1 & 1;
                if (keyRepeatCount == 0)
                    tmpValue = moveKey;
            }
            if (tmpValue < 0) {
                menuCursor--;
                if (menuCursor < 0)
                    menuCursor = menuCount - 1;
            } else
            if (tmpValue > 0) {
                menuCursor++;
                if (menuCursor >= menuCount)
                    menuCursor = 0;
            }
        }
        pendingKey = 0;
    }

    private void handleGameInput() {
        // The right soft key goes one level back, and the cursor is put back on the entry that led
        // here: list 13 returns to the category list with row 2 highlighted.
        if (pendingKey == keyRightSoft) {
            statusText = null;
            switch (subState) {
                case 10:
                    resetView();
                    subState = 1;
                    break;

                case 11:
                case 12:
                case 13:
                case 14:
                    menuCursor = subState - 11;
                    menuCount = shopItemIds.length;
                    subState = 10;
                    scrollOffset = 0;
                    System.out.println("infoTop" + scrollOffset);
                    // leaving the spokesperson list: restore the hired girl's picture
                    if (menuCursor == 1) {
                        girlImage = null;
                        for (loopIndex = 0; loopIndex < girlFlags.length; loopIndex++)
                            if (girlFlags[loopIndex] > 7) {
                                girlImage = loadImage("/girl" + loopIndex + ".png");
                                break;
                            }

                    }
                    break;

                case 15:
                case 16:
                case 17:
                case 18:
                    menuCursor = subState - 15;
                    menuCount = equipmentIds.length;
                    subState = 11;
                    break;
            }
        } else
        if (pendingKey != keyLeftSoft && pendingKey != keyEnd && pendingKey != keyFire) {
            // Moving past an end wraps round and keeps a four-row window: with five rows, going
            // down to row 4 sets scrollOffset to 4 - 4 + 1 = 1, and up from row 0 jumps to row 4
            // with the same offset.
            tmpValue = 0;
            if (oneKey != 0) {
                tmpValue = oneKey;
                oneKey = 0;
                keyRepeatCount = 0;
            } else
            if (moveKey != 0) {
                keyRepeatCount = keyRepeatCount + 1 & 1;
                if (keyRepeatCount == 0)
                    tmpValue = moveKey;
            }
            if (tmpValue != 0) {
                if (tmpValue < 0) {
                    menuCursor--;
                    if (menuCursor < 0) {
                        menuCursor = menuCount - 1;
                        scrollOffset = menuCount - listRowCount;
                        if (scrollOffset < 0)
                            scrollOffset = 0;
                    } else
                    if (scrollOffset > menuCursor)
                        scrollOffset = menuCursor;
                } else {
                    menuCursor++;
                    if (menuCursor >= menuCount) {
                        menuCursor = 0;
                        scrollOffset = 0;
                    } else
                    if (scrollOffset < menuCursor - listRowCount + 1)
                        scrollOffset = menuCursor - listRowCount + 1;
                }
                // Each move rewraps the description of the newly highlighted row.
                showItemIntro();
            }
        } else {
            statusText = null;
            // Select opens the category under the cursor or checks the purchase; money equal to
            // the price is enough, since only a larger price is refused.
            switch (subState) {
                case 10:
                    switch (menuCursor) {
                        case 0:
                            menuCount = equipmentIds.length;
                            menuCursor = 0;
                            subState = 11;
                            break;

                        case 1:
                            menuCount = girlIds.length;
                            menuCursor = 0;
                            subState = 12;
                            break;

                        case 2:
                            menuCount = staffIds.length;
                            menuCursor = 0;
                            subState = 13;
                            break;

                        case 3:
                            menuCount = adIds.length;
                            menuCursor = 0;
                            subState = 14;
                            break;
                    }
                    scrollOffset = 0;
                    showItemIntro();
                    break;

                case 11:
                    switch (menuCursor) {
                        case 0:
                            menuCount = foodIds.length;
                            menuCursor = 0;
                            subState = 15;
                            break;

                        case 1:
                            menuCount = checkoutIds.length;
                            menuCursor = 0;
                            subState = 16;
                            break;

                        case 2:
                            menuCount = stageIds.length;
                            menuCursor = 0;
                            subState = 17;
                            break;

                        case 3:
                            menuCount = brandCounterIds.length;
                            menuCursor = 0;
                            subState = 18;
                            break;

                    }
                    showItemIntro();
                    break;

                case 12:
                    // An affordable spokesperson loads her portrait before confirmation screen 20,
                    // so the picture is ready to draw.
                    if (girlHireCosts[menuCursor] > money) {
                        statusText = "资金不足";
                    } else {
                        girlImage = null;
                        girlImage = loadImage("/girl" + menuCursor + ".png");
                        subState = 20;
                    }
                    break;

                case 13:
                    if (staffFlags[menuCursor] > 0)
                        statusText = "已雇佣该人员。";
                    else
                    if (staffCosts[menuCursor] > money)
                        statusText = "资金不足";
                    else
                        subState = 21;
                    break;

                case 14:
                    if (adCosts[menuCursor] > money)
                        statusText = "资金不足";
                    else
                        subState = 22;
                    break;

                case 15:
                case 16:
                case 17:
                case 18:
                    // A list row maps to the building index menuCursor + group × 3: list 16, row 2
                    // is building 5 (price 1700), and its confirmation is screen 24.
                    if (buildingFlags[menuCursor + (subState - 15) * 3] > 0)
                        statusText = "已建造该项目";
                    else
                    if (buildCosts[menuCursor + (subState - 15) * 3] > money)
                        statusText = "资金不足";
                    else
                        subState += 8;
                    break;
            }
        }
        pendingKey = 0;
    }

    private static void showItemIntro() {
        // Lists 10, 11 and 13 get no description, leaving messageLines null; their panel shows
        // hint text instead.
        statusText = null;
        messageLines = null;
        switch (subState) {
            case 12:
                SMIDlet.wrapTextToWidth(girlIntro[menuCursor][0], 90);
                break;

            case 14:
                SMIDlet.wrapTextToWidth(adDescs[menuCursor][0], 90);
                break;

            case 15:
                SMIDlet.wrapTextToWidth(facilityDescs[menuCursor], 90);
                break;

            case 16:
                SMIDlet.wrapTextToWidth(facilityDescs[menuCursor + 3], 90);
                break;

            case 17:
                SMIDlet.wrapTextToWidth(facilityDescs[menuCursor + 6], 90);
                break;

            case 18:
                SMIDlet.wrapTextToWidth(facilityDescs[menuCursor + 9], 90);
                break;
        }
    }

    private static int nextRandom(int range) {
        // Takes the absolute value of the next random int modulo range, so range must be positive.
        return Math.abs(random.nextInt()) % range;
    }

    // starts the 16-step tile reveal of the play area
    private static void resetView() {
        revealTimer = 16;
        clipX = originX;
        clipY = originY;
        clipW = 32;
        clipH = 32;
        frameDelay = 30;
    }

    private void updateFrame() {
        // The reveal shows one 32 × 32 tile per 30 ms frame; at revealTimer 0 the clip window goes
        // back to the whole area.
        if (revealTimer > 0 && subState != 1) {
            revealTimer--;
            if (revealTimer == 0) {
                clipX = originX;
                clipY = originY;
                clipW = gameAreaWidth;
                clipH = gameAreaHeight;
            } else {
                clipW = 32;
                clipH = 32;
                // Step s = 16 - revealTimer picks tile column s % 4 and row s / 4; revealTimer 10
                // gives step 6, the tile 64 px right and 32 px down. Keys pressed during the
                // reveal are dropped, and the reveal holds while subState is 1.
                clipX = originX + ((16 - revealTimer) % 4) * clipW;
                clipY = originY + ((16 - revealTimer) / 4) * clipH;
            }
            frameDelay = 30;
            pendingKey = 0;
            oneKey = 0;
            keyRepeatCount = 0;
            return;
        }

        // In the scene each frame advances the animation and shows any pending message, returning
        // to the scene afterwards.
        switch (subState) {
            case 0:
                animFrame++;
                if (animFrame > 0x3fffffff)
                    animFrame = 0;
                // pendingEvent 1..4 shows the reaction to the ad bought; adDescs.length + 1 (5)
                // shows the purchase text left in statusText; 10..14 shows the traffic comments.
                if (pendingEvent > 0) {
                    subState = 1;
                    if (pendingEvent >= 10)
                        showNextMessage(commentMessages[pendingEvent - 10], -1, 40);
                    else
                    if (pendingEvent > adDescs.length)
                        showNextMessage(statusText, -1, 40);
                    else
                        showNextMessage(adDescs[pendingEvent - 1][1], -1, 40);
                    pendingEvent = 0;
                }
                break;

            // After an event or purchase message, the active spokesperson's line is rewrapped,
            // since the bubble replaced messageLines, and the scene resumes at once.
            case 1:
                for (loopIndex = 0; loopIndex < girlFlags.length; loopIndex++) {
                    if (girlFlags[loopIndex] <= 7)
                        continue;
                    SMIDlet.wrapTextToWidth(girlIntro[loopIndex][1], 120);
                    break;
                }

                subState = 0;
                frameDelay = 1;
                eventIndex = 0;
                break;

            // Lists handle their keys in handleGameInput and return early, so the confirmation
            // handling below never sees the same key.
            case 10:
            case 11:
            case 12:
            case 13:
            case 14:
            case 15:
            case 16:
            case 17:
            case 18:
                frameDelay = 120;
                handleGameInput();
                pendingKey = 0;
                return;

            case 24:
                animTick++;
                if (animTick > 0x3fffffff)
                    animTick = 0;
                break;
        }
        // The right soft key on confirmation screen n returns to list n - 8, which still holds the
        // cursor.
        if (pendingKey == keyRightSoft) {
            if (subState >= 20 && subState <= 26)
                subState -= 8;
        } else
        if (pendingKey == keyLeftSoft || pendingKey == keyEnd || pendingKey == keyFire) {
            switch (subState) {
                // In the scene the left soft key opens the pause menu; fire and end open the buy
                // menu with a fresh reveal.
                case 0:
                    if (pendingKey == keyLeftSoft) {
                        gameState = 22;
                        menuCount = pauseMenuItems.length;
                        menuCursor = 0;
                    } else {
                        resetView();
                        scrollOffset = 0;
                        statusText = null;
                        subState = 10;
                        menuCursor = 0;
                        menuCount = shopItemIds.length;
                        scrollOffset = 0;
                    }
                    break;

                // Hiring clears every other spokesperson's countdown before starting this one at
                // 10, so a new hire replaces the one before.
                case 20:
                    for (loopIndex = 0; loopIndex < girlFlags.length; loopIndex++)
                        girlFlags[loopIndex] = 0;

                    girlFlags[menuCursor] = 10;
                    money -= girlHireCosts[menuCursor];
                    messageLines = null;
                    statusText = "完成雇佣!";
                    pendingEvent = (byte) (adDescs.length + 1);
                    resetView();
                    subState = 0;
                    scrollOffset = 0;
                    break;

                case 21:
                    staffFlags[menuCursor] = 1;
                    money -= staffCosts[menuCursor];
                    statusText = "完成雇佣!";
                    pendingEvent = (byte) (adDescs.length + 1);
                    resetView();
                    subState = 0;
                    break;

                // A new advert likewise clears the others and runs for 20 ticks; its boost starts
                // at 0 and peaks after ten ticks.
                case 22:
                    for (loopIndex = 0; loopIndex < adFlags.length; loopIndex++)
                        adFlags[loopIndex] = 0;

                    adFlags[menuCursor] = 20;
                    money -= adCosts[menuCursor];
                    // Ad n shows reaction n + 1 from adDescs.
                    pendingEvent = (byte) (menuCursor + 1);
                    resetView();
                    subState = 0;
                    break;

                case 23:
                case 24:
                case 25:
                case 26:
                    // The same index rule as the list: screen 24, row 1 builds building 4.
                    buildingFlags[menuCursor + (subState - 23) * 3] = 1;
                    money -= buildCosts[menuCursor + (subState - 23) * 3];
                    statusText = "完成建造!";
                    pendingEvent = (byte) (adDescs.length + 1);
                    resetView();
                    subState = 0;
                    break;

            }
        } else {
            // Here a held key acts from its second frame on and then every frame, unlike the
            // every-second-frame rule of the menus.
            tmpValue = 0;
            if (oneKey != 0) {
                tmpValue = oneKey;
                oneKey = 0;
                keyRepeatCount = 0;
            } else
            if (moveKey != 0) {
                keyRepeatCount++;
                if (keyRepeatCount > 1)
                    tmpValue = moveKey;
            }
            // Left and right scroll the background 8 px and down opens the buy menu. With a 256 px
            // wide background, scrollX stops at 128.
            if (subState == 0) {
                switch (tmpValue) {
                    case -1:
                        scrollX -= 8;
                        if (scrollX < 0)
                            scrollX = 0;
                        break;

                    case 1:
                        scrollX += 8;
                        if (scrollX >= bgImage.getWidth() - gameAreaWidth)
                            scrollX = bgImage.getWidth() - gameAreaWidth;
                        break;

                    case 2:
                        resetView();
                        scrollOffset = 0;
                        statusText = null;
                        subState = 10;
                        menuCursor = 0;
                        menuCount = shopItemIds.length;
                        break;
                }
            }
        }
        pendingKey = 0;
    }

    private void renderAndWait(byte state) {
        // Forces one full paint before loading goes on, using the same busy-wait handshake as
        // run(); it must be called on the loop thread.
        renderMode = state;
        repaintPending = true;
        repaint();
        serviceRepaints();
        for (; repaintPending; ) ;
    }

    public void showNotify() {
        // Only a paused canvas is resumed, and a new loop thread starts only if the old one has
        // exited; stale keys are cleared so they do not act on return.
        if (paused) {
            paused = false;
            if (canStart) {
                System.gc();
                canStart = false;
                moveKey = 0;
                oneKey = 0;
                pendingKey = 0;
                new Thread(this).start();
            }
        }
    }

    public void hideNotify() {
        // The loop thread returns at the start of its next frame, and paint stops drawing.
        paused = true;
    }

    private void drawStartMenu(Graphics g) {
        g.drawImage(bgImage, originX, originY, 20);
        g.setColor(colorBlack);
        g.drawString(mainMenuItems[menuCursor], 10, originY + 108, 20);
    }

    public void paint(Graphics g) {
        // A paused paint still clears the flag, or the loop thread would spin for ever.
        if (paused) {
            repaintPending = false;
            return;
        }
        g.setFont(currentFont);
        g.setColor(colorBlack);
        g.setStrokeStyle(0);
        System.out.println("state" + gameState + "gamestate" + subState + "oneCursor = " + oneKey + " moveCursor = " + moveKey);
        switch (gameState) {
            default:
                break;

            case 0:
                // Anchors are Graphics constants: 20 is TOP|LEFT, 17 TOP|HCENTER, 24 TOP|RIGHT,
                // and 3 here is HCENTER|VCENTER, which centres the image.
                g.drawImage(bgImage, originX + gameAreaWidth / 2, originY + gameAreaHeight / 2, 3);
                break;

            case 2:
            case 3:
            case 5:
                drawStartMenu(g);
                break;

            case 4:
            case 16:
                drawMessageList(g);
                break;

            case 8:
                drawMessageBox(g, "", messageLines.size());
                break;

            case 17:
                drawMessageBox(g, statusText, messageLines.size());
                g.setColor(0xffffff);
                g.drawString("返回", 98, 115, 20);
                break;

            case 18:
                drawPagedList(g);
                break;

            case 20:
            case 21:
            case 22:
            case 23:
            case 24:
                // The difficulty list starts 10 px lower than the other menus. The selected row
                // gets a cursor frame taken from yesNoImage 33 px into the sheet.
                if (gameState == 20 || gameState == 22)
                    drawTitleBar(g, "菜    单", 1);
                else
                if (gameState == 21)
                    drawTitleBar(g, "难    度", 1);
                g.setColor(colorHighlight);
                textX = originX + gameAreaWidth / 2;
                g.setClip(0, 0, screenWidth, screenHeight);
                loopIndex2 = originY + (gameState == 21 ? 35 : 25);
                for (loopIndex = 0; loopIndex < menuCount; loopIndex++) {
                    if (menuCursor == loopIndex) {
                        g.setClip(originX + 20, loopIndex2, 13, 11);
                        g.drawImage(yesNoImage, (originX + 20) - 33, loopIndex2, 20);
                        clipTo(g, 0, 0, screenWidth, screenHeight);
                    }
                    if (gameState == 20)
                        g.drawString(mainMenuItems[loopIndex], textX, loopIndex2, 17);
                    else
                    if (gameState == 21)
                        g.drawString(levelNames[loopIndex], textX, loopIndex2, 17);
                    else
                    if (gameState == 22)
                        g.drawString(pauseMenuItems[loopIndex], textX, loopIndex2, 17);
                    loopIndex2 += lineHeight + 1;
                }

                break;

            case 40:
                drawStateScreen(g);
                break;

            case 41:
                g.setColor(colorBlack);
                g.fillRect(originX, originY, gameAreaWidth, gameAreaHeight);
                g.setColor(colorTextLight);
                g.drawString("载入数据...", originX + 64, originY + 64 - 8, 17);
                break;

            case 45:
                g.setColor(colorBlack);
                g.fillRect(originX, originY, gameAreaWidth, gameAreaHeight);
                // Each block picks a frame from a counter and draws it only for values 0..2, so
                // sprites show on part of their cycle: the first cycles 6 down to 0 every two
                // frames and shows frames 2, 1 and 0.
                tmpValue = 6 - (animFrame >> 1) % 7;
                if (tmpValue < 3) {
                    g.setClip(originX + 2, originY, 50, 50);
                    g.drawImage(bgImage, (originX + 2) - tmpValue * 50, originY, 20);
                }
                tmpValue = 3 - ((animFrame >> 1) + 1 & 3);
                if (tmpValue < 3) {
                    g.setClip(originX + 80, originY + 35, 25, 25);
                    g.drawImage(bgImage, (originX + 80) - 150 - tmpValue * 25, originY + 35, 20);
                }
                tmpValue = ((animFrame >> 2) + 2) % 6;
                if (tmpValue < 3) {
                    g.setClip(originX + 25, originY + 40, 75, 75);
                    g.drawImage(bgImage, (originX + 25) - tmpValue * 75, (originY + 40) - 50, 20);
                }
                tmpValue = 4 - ((animFrame >> 1) + 3) % 5;
                if (tmpValue < 3) {
                    g.setClip(originX + 70, originY + 70, 50, 50);
                    g.drawImage(bgImage, (originX + 70) - tmpValue * 50, originY + 70, 20);
                }
                tmpValue = 3 - ((animFrame >> 2) + 1 & 3);
                if (tmpValue < 3) {
                    g.setClip(originX + 2, originY + 100, 25, 25);
                    g.drawImage(bgImage, (originX + 2) - 150 - tmpValue * 25, originY + 100, 20);
                }
                g.drawImage(miImage, originX + 2, originY + (gameAreaHeight - miImage.getHeight() >> 1), 20);
                g.setClip(0, 0, screenWidth, screenHeight);
                textY = originY + 48;
                drawRoundPanel(g, originX + 32, textY, 90, 32);
                g.drawString("恭喜过关！", 38, textY + 5, 20);
                break;

            case 100:
                g.setColor(0xffffff);
                g.fillRect(0, 0, gameAreaWidth, gameAreaHeight);
                // Both draws use the same position.
                g.drawImage(bgImage, originX + ((gameAreaWidth - bgImage.getWidth()) >> 1), originY + ((gameAreaHeight - bgImage.getHeight()) >> 1), 20);
                if (prevState != 100)
                    g.drawImage(bgImage, originX + ((gameAreaWidth - bgImage.getWidth()) >> 1), originY + ((gameAreaHeight - bgImage.getHeight()) >> 1), 20);
                g.setColor(colorBlack);
                break;
        }
        g.setFont(currentFont);
        g.setColor(colorBlack);
        g.setStrokeStyle(0);
        // Clearing the flag releases the loop thread waiting in run() or renderAndWait.
        repaintPending = false;
    }

    private static void drawTitleBar(Graphics g, String title, int withArrows) {
        g.setColor(colorBlack);
        g.fillRect(originX, originY, gameAreaWidth, gameAreaHeight);
        // Draws the two soft-key icons from the bottom corners of yesNoImage's strip, then centres
        // the title 6 px from the top.
        if (withArrows != 0) {
            clipTo(g, originX, (originY + gameAreaHeight) - 11, 11, 11);
            g.drawImage(yesNoImage, originX - 11, (originY + gameAreaHeight) - 11, 20);
            clipTo(g, (originX + gameAreaWidth) - 11, (originY + gameAreaHeight) - 11, 11, 11);
            g.drawImage(yesNoImage, (originX + gameAreaWidth) - 11, (originY + gameAreaHeight) - 11, 20);
            clipTo(g, 0, 0, screenWidth, screenHeight);
        }
        textX = originX + gameAreaWidth / 2;
        g.setColor(colorTextLight);
        g.drawString(title, textX, originY + 6, 17);
    }

    private static void drawMessageList(Graphics g) {
        g.setColor(colorBlack);
        g.fillRect(originX, originY, gameAreaWidth, gameAreaHeight);
        g.setColor(0xffffff);
        g.setClip(10, 10, 108, 98);
        int firstVisible = (scrollOffset - gameAreaHeight + 30) / (lineHeight + 1);
        if (firstVisible < 0)
            firstVisible = 0;
        int lastVisible = scrollOffset / (lineHeight + 1);
        if (lastVisible >= messageLines.size())
            lastVisible = messageLines.size() - 1;
        tmpY = originY + 10 + gameAreaHeight - 30 - scrollOffset + firstVisible * (lineHeight + 1);
        for (loopIndex = firstVisible; loopIndex <= lastVisible; loopIndex++) {
            g.drawString(messageLines.elementAt(loopIndex).toString(), 10, tmpY, 20);
            tmpY += lineHeight + 1;
        }

        g.setClip(originX + gameAreaWidth - 11, (originY + gameAreaHeight) - 11, 11, 11);
        g.drawImage(yesNoImage, (originX + gameAreaWidth) - 11, (originY + gameAreaHeight) - 11, 20);
        clipTo(g, originX + 58, (originY + gameAreaHeight) - 11, 11, 11);
        g.drawImage(yesNoImage, (originX + 58) - 22, (originY + gameAreaHeight) - 11, 20);
        g.setClip(0, 0, screenWidth, screenHeight);
    }

    private static void drawMessageBox(Graphics g, String title, int count) {
        drawTitleBar(g, title, 0);
        // State 8 keeps one row fewer than the 7 of a normal box.
        if (gameState == 8)
            loopIndex = gameAreaHeight - lineHeight * 2 - 20;
        else
            loopIndex = gameAreaHeight - lineHeight - 20;
        tmpY = originY + lineHeight + 11;
        textX = originX + 6;
        tmpX = (originX + gameAreaWidth) - 8;
        if (gameState == 8)
            tmpValue = visibleRows - 1;
        else
            tmpValue = visibleRows;
        // Near the end fewer rows are drawn: 9 lines at offset 4 show 5.
        if (count - scrollOffset < tmpValue)
            tmpValue = count - scrollOffset;
        g.setColor(colorHighlight);
        textY = originY + lineHeight + 11;
        for (loopIndex = 0; loopIndex < tmpValue; loopIndex++) {
            g.drawString(messageLines.elementAt(scrollOffset + loopIndex).toString(), textX, textY, 20);
            textY += lineHeight + 1;
        }

    }

    private static void drawRoundPanel(Graphics g, int x, int y, int w, int h) {
        // A panel starting at originX + 2 is drawn 124 px wide and grown 6 px up and 2 px down
        // whatever w is; any other x uses the size given.
        if (x == originX + 2) {
            g.setColor(10345467);
            g.fillRoundRect(x, y - 6, 124, h + 6 + 2, 6, 6);
            g.setColor(16777215);
            g.drawRoundRect(x, y - 6, 123, (h + 6 + 2) - 1, 6, 6);
            g.setColor(colorBlack);
        } else {
            g.setColor(10345467);
            g.fillRoundRect(x, y, w, h, 6, 6);
            g.setColor(16777215);
            g.drawRoundRect(x, y, w - 1, h - 1, 6, 6);
            g.setColor(colorBlack);
        }
    }

    private static void drawPagedList(Graphics g) {
        g.drawImage(miImage, originX + 2, originY + (gameAreaHeight - miImage.getHeight() >> 1), 20);
        g.setClip(0, 0, screenWidth, screenHeight);
        textY = originY + 48;
        drawRoundPanel(g, originX + 32, textY, 95, 32);
        g.setColor(colorBlack);
        // At most two lines per page; only the first page is centred vertically, so one line there
        // moves down (32 - 13) >> 1 = 9 px.
        tmpValue = messageLines.size() - scrollOffset;
        if (tmpValue > pagedLineCount)
            tmpValue = pagedLineCount;
        if (scrollOffset == 0) {
            textY += (32 - tmpValue * (lineHeight + 1)) >> 1;
        }
        for (loopIndex = 0; loopIndex < tmpValue; loopIndex++) {
            g.drawString(messageLines.elementAt(loopIndex + scrollOffset).toString(), originX + 35, textY, 20);
            textY += lineHeight + 1;
        }

    }

    private static void drawStateScreen(Graphics g) {
        clipTo(g, originX, originY, gameAreaWidth, gameAreaHeight);
        switch (subState) {
            case 0:
                // The spokesperson line is rewrapped on every scene frame, because message screens
                // reuse messageLines.
                for (loopIndex = 0; loopIndex < girlFlags.length; loopIndex++) {
                    if (girlFlags[loopIndex] <= 7)
                        continue;
                    SMIDlet.wrapTextToWidth(girlIntro[loopIndex][1], 120);
                    break;
                }

                drawMainScene(g);
                break;

            case 10:
            case 11:
            case 12:
            case 13:
            case 14:
            case 15:
            case 16:
            case 17:
            case 18:
                short costs[] = null;
                int costOffset = 0;
                String hint = statusText;
                String category;
                byte ids[];
                // Picks the id table, title and price table for the list. costOffset moves into
                // buildCosts by group, so list 17 prices come from positions 6..8.
                switch (subState) {
                    default:
                        ids = shopItemIds;
                        category = "购买";
                        if (hint == null || hint.compareTo("") == 0)
                            hint = "请选择您的操作";
                        break;

                    case 11:
                        ids = equipmentIds;
                        category = "超市设备";
                        if (hint == null || hint.compareTo("") == 0)
                            hint = "请选择您的操作";
                        break;

                    case 12:
                        ids = girlIds;
                        category = "超市代言人";
                        costs = girlHireCosts;
                        break;

                    case 13:
                        ids = staffIds;
                        category = "工作人员";
                        costs = staffCosts;
                        if (hint == null || hint.compareTo("") == 0)
                            hint = "请选择您的操作";
                        break;

                    case 14:
                        ids = adIds;
                        category = "宣传广告";
                        costs = adCosts;
                        break;

                    case 15:
                        ids = foodIds;
                        category = "饮食区";
                        costs = buildCosts;
                        break;

                    case 16:
                        ids = checkoutIds;
                        category = "收款台";
                        costs = buildCosts;
                        costOffset = 3;
                        break;

                    case 17:
                        ids = stageIds;
                        category = "表演区";
                        costs = buildCosts;
                        costOffset = 6;
                        break;

                    case 18:
                        ids = brandCounterIds;
                        category = "专卖柜台";
                        costs = buildCosts;
                        costOffset = 9;
                        break;
                }
                g.setColor(colorPanel);
                g.fillRect(originX, originY, gameAreaWidth, gameAreaHeight);
                g.setColor(colorBlack);
                g.drawImage(miImage, originX + 2, originY + 97, 20);
                drawRoundPanel(g, originX + 32, originY + 96, 90, 32);
                g.drawString(category, originX + gameAreaWidth / 2, originY, 17);
                // Without hint text the wrapped description is centred in the bubble; with it the
                // hint replaces the description.
                if (hint == null || hint.compareTo("") == 0) {
                    textY = (originY + 98) + ((32 - messageLines.size() * (lineHeight + 1)) >> 1);
                    for (loopIndex = 0; loopIndex < messageLines.size(); loopIndex++) {
                        g.drawString(messageLines.elementAt(loopIndex).toString(), originX + 35, textY, 20);
                        textY += lineHeight + 1;
                    }

                } else {
                    g.drawString(hint, originX + 35, originY + 104, 20);
                }
                clipTo(g, originX, (originY + gameAreaHeight) - 11, 11, 11);
                g.drawImage(yesNoImage, (originX - 11), (originY + gameAreaHeight) - 11, 20);
                clipTo(g, (originX + gameAreaWidth) - 11, (originY + gameAreaHeight) - 11, 11, 11);
                g.drawImage(yesNoImage, ((originX + gameAreaWidth) - 11), (originY + gameAreaHeight) - 11, 20);
                clipTo(g, 0, 0, screenWidth, screenHeight);
                tmpY = originY + 20;
                // Shows up to four rows from scrollOffset, 20 px apart; prices go right-aligned
                // against the area's right edge, 2 px lower than the names.
                tmpValue = menuCount - scrollOffset;
                if (tmpValue > listRowCount)
                    tmpValue = listRowCount;
                for (loopIndex = 0; loopIndex < tmpValue; loopIndex++) {
                    g.drawString(itemNames[ids[loopIndex + scrollOffset]], originX + 38, tmpY, 20);
                    if (ids[loopIndex] < 25) {
                        clipTo(g, originX + 17, tmpY - 2, 20, 18);
                        g.drawImage(iconImage, originX + 17 - ids[loopIndex + scrollOffset] * 20, tmpY - 2, 20);
                        clipTo(g, 0, 0, screenWidth, screenHeight);
                    }
                    if (menuCursor == loopIndex + scrollOffset) {
                        clipTo(g, originX + 1, tmpY + 2, 13, 11);
                        g.drawImage(yesNoImage, (originX + 1) - 33, tmpY + 2, 20);
                        clipTo(g, 0, 0, screenWidth, screenHeight);
                    }
                    tmpY += 20;
                }

                if (costs != null) {
                    tmpY = originY + 22;
                    for (loopIndex = 0; loopIndex < tmpValue; loopIndex++) {
                        g.drawString(costs[loopIndex + costOffset + scrollOffset] + "G", originX + gameAreaWidth, tmpY, 24);
                        tmpY += 20;
                    }

                }
                break;

            // Confirmation screens show the item's picture, name and price with a question in the
            // bubble; the keys are handled in updateFrame.
            case 20:
                g.setColor(colorPanel);
                g.fillRect(originX, originY, gameAreaWidth, gameAreaHeight);
                g.setColor(colorBlack);
                g.setClip(originX, originY, gameAreaWidth, gameAreaHeight);
                g.drawImage(girlImage, originX + 24, originY + 24, 20);
                g.setClip(originX, originY, gameAreaWidth, gameAreaHeight);
                g.drawString(itemNames[girlIds[menuCursor]], originX + 5, originY + 5, 20);
                g.drawString(girlHireCosts[menuCursor] + " G", originX + 5, originY + 5 + lineHeight + 2, 20);
                g.drawImage(miImage, originX + 2, originY + 97, 20);
                drawRoundPanel(g, originX + 32, originY + 96, 90, 32);
                g.drawString("确认要雇佣吗？", originX + 35, originY + 98, 20);
                clipTo(g, originX, (originY + gameAreaHeight) - 11, 11, 11);
                g.drawImage(yesNoImage, (originX - 11), (originY + gameAreaHeight) - 11, 20);
                clipTo(g, (originX + gameAreaWidth) - 11, (originY + gameAreaHeight) - 11, 11, 11);
                g.drawImage(yesNoImage, ((originX + gameAreaWidth) - 11), (originY + gameAreaHeight) - 11, 20);
                break;

            case 21:
                g.setColor(colorPanel);
                g.fillRect(originX, originY, gameAreaWidth, gameAreaHeight);
                g.setColor(colorBlack);
                tmpX = originX + 40;
                tmpY = originY + 20;
                // The staff picture comes from the same sheet frames the shop scene uses for each
                // staff member.
                switch (menuCursor) {
                    default:
                        clipTo(g, tmpX, tmpY, 12, 22);
                        g.drawImage(resImage, tmpX - 63, tmpY - 83, 20);
                        break;

                    case 3:
                        clipTo(g, tmpX, tmpY, 18, 22);
                        g.drawImage(resImage, tmpX - 27, tmpY - 83, 20);
                        break;

                    case 2:
                        clipTo(g, tmpX, tmpY, 13, 22);
                        g.drawImage(resImage, tmpX - 105, tmpY - 36, 20);
                        break;

                    case 1:
                        clipTo(g, tmpX, tmpY, 9, 22);
                        g.drawImage(resImage, tmpX, tmpY - 83, 20);
                        break;
                }
                g.setClip(originX, originY, gameAreaWidth, gameAreaHeight);
                g.drawString(itemNames[staffIds[menuCursor]], tmpX, tmpY + 35, 20);
                g.drawString(staffCosts[menuCursor] + " G", tmpX, tmpY + 35 + lineHeight + 2, 20);
                g.drawImage(miImage, originX + 2, originY + 97, 20);
                drawRoundPanel(g, originX + 32, originY + 96, 90, 32);
                g.drawString("确认要雇佣吗？", originX + 35, originY + 98, 20);
                clipTo(g, originX, (originY + gameAreaHeight) - 11, 11, 11);
                g.drawImage(yesNoImage, (originX - 11), (originY + gameAreaHeight) - 11, 20);
                clipTo(g, (originX + gameAreaWidth) - 11, (originY + gameAreaHeight) - 11, 11, 11);
                g.drawImage(yesNoImage, ((originX + gameAreaWidth) - 11), (originY + gameAreaHeight) - 11, 20);
                break;

            case 22:
                g.setColor(colorPanel);
                g.fillRect(originX, originY, gameAreaWidth, gameAreaHeight);
                g.setColor(colorBlack);
                tmpX = originX + 50;
                tmpY = originY + 30;
                g.setClip(tmpX, tmpY, 20, 18);
                g.drawImage(iconImage, tmpX - adIds[menuCursor] * 20, tmpY, 20);
                g.setClip(originX, originY, gameAreaWidth, gameAreaHeight);
                g.drawString(itemNames[adIds[menuCursor]], tmpX, tmpY + 22, 20);
                g.drawString(adCosts[menuCursor] + " G", tmpX, tmpY + 22 + lineHeight + 2, 20);
                g.drawImage(miImage, originX + 2, originY + 97, 20);
                drawRoundPanel(g, originX + 32, originY + 96, 90, 32);
                g.drawString("确认要采用吗？", originX + 35, originY + 98, 20);
                clipTo(g, originX, (originY + gameAreaHeight) - 11, 11, 11);
                g.drawImage(yesNoImage, (originX - 11), (originY + gameAreaHeight) - 11, 20);
                clipTo(g, (originX + gameAreaWidth) - 11, (originY + gameAreaHeight) - 11, 11, 11);
                g.drawImage(yesNoImage, ((originX + gameAreaWidth) - 11), (originY + gameAreaHeight) - 11, 20);
                break;

            case 23:
                g.setColor(colorPanel);
                g.fillRect(originX, originY, gameAreaWidth, gameAreaHeight);
                g.setColor(colorBlack);
                tmpX = originX + 30;
                tmpY = originY + 10;
                clipTo(g, tmpX, tmpY, 28, 36);
                switch (menuCursor) {
                    default:
                        g.drawImage(resImage, tmpX, tmpY, 20);
                        break;

                    case 2:
                        g.drawImage(resImage, tmpX - 56, tmpY, 20);
                        break;

                    case 1:
                        g.drawImage(resImage, tmpX - 28, tmpY, 20);
                        break;
                }
                g.setClip(originX, originY, gameAreaWidth, gameAreaHeight);
                g.drawString(itemNames[foodIds[menuCursor]], tmpX, tmpY + 38, 20);
                g.drawString(buildCosts[menuCursor] + " G", tmpX, tmpY + 38 + lineHeight + 2, 20);
                g.drawImage(miImage, originX + 2, originY + 97, 20);
                drawRoundPanel(g, originX + 32, originY + 96, 90, 32);
                g.drawString("确认要建造吗？", originX + 35, originY + 98, 20);
                clipTo(g, originX, (originY + gameAreaHeight) - 11, 11, 11);
                g.drawImage(yesNoImage, (originX - 11), (originY + gameAreaHeight) - 11, 20);
                clipTo(g, (originX + gameAreaWidth) - 11, (originY + gameAreaHeight) - 11, 11, 11);
                g.drawImage(yesNoImage, ((originX + gameAreaWidth) - 11), (originY + gameAreaHeight) - 11, 20);
                break;

            case 24:
                g.setColor(colorPanel);
                g.fillRect(originX, originY, gameAreaWidth, gameAreaHeight);
                g.setColor(colorBlack);
                tmpX = originX + 30;
                tmpY = originY + 15;
                clipTo(g, tmpX, tmpY, 35, 25);
                switch (menuCursor) {
                    default:
                        g.drawImage(resImage, tmpX, tmpY - 36, 20);
                        break;

                    case 2:
                        g.drawImage(resImage, tmpX - 70, tmpY - 36, 20);
                        break;

                    case 1:
                        g.drawImage(resImage, tmpX - 35, tmpY - 36, 20);
                        break;
                }
                g.setClip(originX, originY, gameAreaWidth, gameAreaHeight);
                g.drawString(itemNames[checkoutIds[menuCursor]], tmpX, tmpY + 50, 20);
                // Checkout prices are buildCosts 3..5, matching the +3 used for the list.
                g.drawString(buildCosts[menuCursor + 3] + " G", tmpX, tmpY + 50 + lineHeight + 1, 20);
                g.drawImage(miImage, originX + 2, originY + 97, 20);
                drawRoundPanel(g, originX + 32, originY + 96, 90, 32);
                g.drawString("确认要建造吗？", originX + 35, originY + 98, 20);
                clipTo(g, originX, (originY + gameAreaHeight) - 11, 11, 11);
                g.drawImage(yesNoImage, (originX - 11), (originY + gameAreaHeight) - 11, 20);
                clipTo(g, (originX + gameAreaWidth) - 11, (originY + gameAreaHeight) - 11, 11, 11);
                g.drawImage(yesNoImage, ((originX + gameAreaWidth) - 11), (originY + gameAreaHeight) - 11, 20);
                break;

            case 25:
                g.setColor(colorPanel);
                g.fillRect(originX, originY, gameAreaWidth, gameAreaHeight);
                g.setColor(colorBlack);
                tmpX = originX + 35;
                tmpY = originY + 10;
                switch (menuCursor) {
                    default:
                        clipTo(g, tmpX, tmpY, 20, 30);
                        g.drawImage(resImage, tmpX - 84, tmpY, 20);
                        break;

                    case 1:
                        clipTo(g, tmpX, tmpY, 20, 30);
                        g.drawImage(resImage, tmpX - 84 - 20, tmpY, 20);
                        break;

                    case 2:
                        clipTo(g, tmpX, tmpY - 5, 20, 30);
                        g.drawImage(resImage, tmpX - 84, tmpY - 5, 20);
                        clipTo(g, tmpX - 5, tmpY - 5 + 30, 30, 22);
                        g.drawImage(resImage, tmpX - 5 - 100, tmpY - 5 + 30 - 83, 20);
                        break;
                }
                g.setClip(originX, originY, gameAreaWidth, gameAreaHeight);
                g.drawString(itemNames[stageIds[menuCursor]], tmpX, tmpY + 50, 20);
                g.drawString(buildCosts[menuCursor + 6] + " G", tmpX, tmpY + 50 + lineHeight + 2, 20);
                g.drawImage(miImage, originX + 2, originY + 97, 20);
                drawRoundPanel(g, originX + 32, originY + 96, 90, 32);
                g.drawString("确认要建造吗？", originX + 35, originY + 98, 20);
                clipTo(g, originX, (originY + gameAreaHeight) - 11, 11, 11);
                g.drawImage(yesNoImage, (originX - 11), (originY + gameAreaHeight) - 11, 20);
                clipTo(g, (originX + gameAreaWidth) - 11, (originY + gameAreaHeight) - 11, 11, 11);
                g.drawImage(yesNoImage, ((originX + gameAreaWidth) - 11), (originY + gameAreaHeight) - 11, 20);
                break;

            case 26:
                g.setColor(colorPanel);
                g.fillRect(originX, originY, gameAreaWidth, gameAreaHeight);
                g.setColor(colorBlack);
                tmpX = originX + 50;
                tmpY = originY + 30;
                clipTo(g, tmpX, tmpY, 48, 34);
                switch (menuCursor) {
                    default:
                        g.drawImage(resImage, tmpX, tmpY - 105, 20);
                        break;

                    case 1:
                        g.drawImage(resImage, tmpX - 48, tmpY - 105, 20);
                        break;

                    case 2:
                        g.drawImage(resImage, tmpX - 96, tmpY - 105, 20);
                        break;

                }
                g.setClip(originX, originY, gameAreaWidth, gameAreaHeight);
                g.drawString(itemNames[brandCounterIds[menuCursor]], tmpX, tmpY + 35, 20);
                g.drawString(buildCosts[menuCursor + 9] + " G", tmpX, tmpY + 35 + lineHeight + 2, 20);
                g.drawImage(miImage, originX + 2, originY + 97, 20);
                drawRoundPanel(g, originX + 32, originY + 96, 90, 32);
                g.drawString("确认要建造吗？", originX + 35, originY + 98, 20);
                clipTo(g, originX, (originY + gameAreaHeight) - 11, 11, 11);
                g.drawImage(yesNoImage, (originX - 11), (originY + gameAreaHeight) - 11, 20);
                clipTo(g, (originX + gameAreaWidth) - 11, (originY + gameAreaHeight) - 11, 11, 11);
                g.drawImage(yesNoImage, ((originX + gameAreaWidth) - 11), (originY + gameAreaHeight) - 11, 20);
                break;
        }
        g.setClip(0, 0, screenWidth, screenHeight);
        g.setColor(colorBlack);
    }

    private static void drawNumber(Graphics g, long value, int x, int y, boolean rightAlign) {
        // Digits are 7 × 8 px frames of numImage, digit d at offset d × 7. Zero draws a single
        // frame, moved 7 px left when rightAlign is false.
        if (value == 0L) {
            if (!rightAlign)
                x -= 7;
            clipTo(g, x, y, 7, 8);
            g.drawImage(numImage, x, y, 20);
        } else {
            // Digits are counted from the absolute value, so the sign is not drawn: 1250 has four.
            int digitCount = 0;
            int digitWidth = 7;
            long remaining = Math.abs(value);
            for (long tmp = remaining; tmp > 0L; ) {
                digitCount++;
                tmp /= 10L;
            }

            // With rightAlign true, x is the left edge of the first digit and drawing starts from
            // the last: 1250 puts 0 at x + 21, 5 at x + 14, 2 at x + 7 and 1 at x. With false,
            // digits run leftwards from x - 7.
            if (rightAlign)
                tmpX = x + (digitCount - 1) * digitWidth;
            else
                tmpX = x - digitWidth;
            for (loopIndex = 0; loopIndex < digitCount; loopIndex++) {
                int digit;
                if (remaining == 0L) {
                    digit = 0;
                } else {
                    digit = (int) (remaining % 10L);
                    remaining /= 10L;
                }
                clipTo(g, tmpX, y, 7, 8);
                g.drawImage(numImage, tmpX - digit * 7, y, 20);
                tmpX -= digitWidth;
            }

        }
        clipTo(g, 0, 0, screenWidth, screenHeight);
    }

    public void keyPressed(int i) {
        // The title screen acts at once inside the key callback instead of waiting for a frame:
        // selection runs handleSelect straight away and directions move the cursor with wrap.
        if (gameState == 3) {
            if (i == keyFire || i == keyLeftSoft || i == keyEnd) {
                pendingKey = (byte) i;
                handleSelect();
                waitingInput = false;
                return;
            }
            switch (getGameAction(i)) {
                default:
                    break;

                case UP:
                case LEFT:
                    menuCursor--;
                    if (menuCursor < 0)
                        menuCursor = mainMenuItems.length - 1;
                    break;

                case RIGHT:
                case DOWN:
                    menuCursor++;
                    if (menuCursor >= mainMenuItems.length)
                        menuCursor = 0;
                    break;

                case FIRE:
                    pendingKey = (byte) i;
                    handleSelect();
                    break;
            }
            waitingInput = false;
        } else
        if (waitingInput) {
            // Up and down scroll boxes 9 and 17 without closing them; box 17 closes only on the
            // right soft key, while any other key closes other message states.
            if (gameState == 9 || gameState == 17) {
                int action = getGameAction(i);
                if ((action == UP || i == keyUpCode) && moveKey != -2) {
                    moveKey = -2;
                    oneKey = -2;
                } else
                if ((action == DOWN || i == keyDownCode) && moveKey != 2) {
                    moveKey = 2;
                    oneKey = 2;
                } else
                if (gameState == 17) {
                    if (i == keyRightSoft) {
                        waitingInput = false;
                        pendingKey = 0;
                        oneKey = 0;
                        moveKey = 0;
                    }
                } else {
                    waitingInput = false;
                    pendingKey = 0;
                    oneKey = 0;
                    moveKey = 0;
                }
            } else {
                waitingInput = false;
                pendingKey = 0;
                oneKey = 0;
                moveKey = 0;
            }
        } else
        if (i == keyLeftSoft || i == keyEnd || i == keyRightSoft || i == keyFire) {
            // Select and back keys are queued for the frame handlers; a later press overwrites an
            // unhandled earlier one.
            pendingKey = (byte) i;
        } else
        if (gameState >= 7 && gameState <= 40 || gameState >= 60 || gameState == 4) {
            // A direction already held does not set oneKey again, so device auto-repeat does not
            // count as extra taps; the number keys map to the same directions.
            switch (getGameAction(i)) {
                case UP:
                    if (moveKey != -2) {
                        moveKey = -2;
                        oneKey = -2;
                    }
                    break;

                case LEFT:
                    if (moveKey != -1) {
                        moveKey = -1;
                        oneKey = -1;
                    }
                    break;

                case RIGHT:
                    if (moveKey != 1) {
                        moveKey = 1;
                        oneKey = 1;
                    }
                    break;

                case DOWN:
                    if (moveKey != 2) {
                        moveKey = 2;
                        oneKey = 2;
                    }
                    break;

                default:
                    switch (i) {
                        default:
                            break;

                        case keyUpCode:
                            if (moveKey != -2) {
                                moveKey = -2;
                                oneKey = -2;
                            }
                            break;

                        case keyRightCode:
                            if (moveKey != 1) {
                                moveKey = 1;
                                oneKey = 1;
                            }
                            break;

                        case keyDownCode:
                            if (moveKey != 2) {
                                moveKey = 2;
                                oneKey = 2;
                            }
                            break;

                        case keyLeftCode:
                            if (moveKey != -1) {
                                moveKey = -1;
                                oneKey = -1;
                            }
                            break;
                    }
                    break;
            }
        }
    }

    public void keyReleased(int i) {
        // Only the held direction is cleared; a tap still waiting in oneKey is acted on by the
        // next frame.
        moveKey = 0;
    }

    private void loadImages() {
        // Each renderAndWait repaints the loading screen between loads; paint draws by gameState,
        // which stays 100 throughout.
        iconImage = loadImage("/icon.png");
        renderAndWait((byte) 50);
        resImage = loadImage("/res.png");
        renderAndWait((byte) 60);
        numImage = loadImage("/num.png");
        goodsImage = loadImage("/goods.png");
        renderAndWait((byte) 80);
        yesNoImage = loadImage("/yesno.png");
        miImage = loadImage("/mi.png");
    }

    // record layout: option bits, score at 1, name at 10..29, phone at 30..59 (two bytes per char)
    private static void saveParams() {
        try {
            RecordStore rs = RecordStore.openRecordStore("para", true);
            byte temp[] = new byte[60];
            temp[0] = 0;
            // Option bits 1, 2 and 4: with all three on the byte is 7.
            temp[0] |= (byte) (optionSound ? 1 : 0);
            temp[0] |= (byte) (optionMusic ? 1 : 0) << 1;
            temp[0] |= (byte) (optionVibrate ? 1 : 0) << 2;
            SMIDlet.writeInt(temp, 1, score);
            // Two bytes per character: a three-character name fills bytes 10..15 and zeros pad to
            // 29; an 11-digit phone number fills 30..51.
            System.arraycopy(SMIDlet.encodeUtf16(playerName), 0, temp, 10, playerName.length() << 1);
            for (loopIndex = 10 + (playerName.length() << 1); loopIndex < 30; loopIndex++)
                temp[loopIndex] = 0;

            System.arraycopy(SMIDlet.encodeUtf16(phoneNumber), 0, temp, 30, phoneNumber.length() << 1);
            for (loopIndex = 30 + (phoneNumber.length() << 1); loopIndex < 60; loopIndex++)
                temp[loopIndex] = 0;

            // Record 1 is overwritten; on a new store it does not exist yet, and the record is
            // added instead.
            try {
                rs.setRecord(1, temp, 0, temp.length);
            } catch (InvalidRecordIDException e1) {
                try {
                    rs.addRecord(temp, 0, temp.length);
                } catch (Exception exception) {
                }
            } catch (Exception exception) {
            }
            rs.closeRecordStore();
        } catch (Exception e) {
            System.out.println("savepara err");
        }
    }

    private static void loadParams() {
        try {
            RecordStore rs = RecordStore.openRecordStore("para", true);
            byte temp[];
            try {
                // With no record yet, the exception skips every assignment, so the defaults set in
                // state 0 stay.
                temp = rs.getRecord(1);
            } finally {
                rs.closeRecordStore();
            }
            optionSound = (temp[0] & 1) > 0;
            optionMusic = (temp[0] & 2) > 0;
            optionVibrate = (temp[0] & 4) > 0;
            score = SMIDlet.readInt(temp, 1);
            playerName = SMIDlet.decodeUtf16(temp, 10, 29).trim();
            phoneNumber = SMIDlet.decodeUtf16(temp, 30, 59).trim();
        } catch (Exception e) {
            System.out.println("readPara err");
        }
        onSettingsLoaded();
    }

    // 118-byte save: money 0, rating 4, traffic 20, flags 48..72, difficulty 74, name 90..109, play ticks 114
    private static boolean saveGame() {
        // Fields not listed stay zero; the name box limits names to three characters, well inside
        // bytes 90..109.
        byte temp[] = new byte[118];
        SMIDlet.writeInt(temp, 0, money);
        SMIDlet.writeInt(temp, 4, rating);
        SMIDlet.writeInt(temp, 20, traffic);
        System.arraycopy(buildingFlags, 0, temp, 48, 12);
        System.arraycopy(girlFlags, 0, temp, 60, 5);
        System.arraycopy(staffFlags, 0, temp, 65, 4);
        System.arraycopy(adFlags, 0, temp, 69, 4);
        temp[74] = (byte) difficulty;
        System.arraycopy(SMIDlet.encodeUtf16(playerName), 0, temp, 90, playerName.length() << 1);
        for (loopIndex = 90 + (playerName.length() << 1); loopIndex < 110; loopIndex++)
            temp[loopIndex] = 0;

        SMIDlet.writeInt(temp, 114, playTicks);
        // false is returned when the store cannot be opened or the record cannot be written.
        boolean saved = true;
        try {
            RecordStore rs = RecordStore.openRecordStore("game", true);
            try {
                rs.setRecord(1, temp, 0, temp.length);
            } catch (InvalidRecordIDException e1) {
                try {
                    rs.addRecord(temp, 0, temp.length);
                } catch (Exception exception) {
                    saved = false;
                }
            } catch (Exception exception) {
                saved = false;
            }
            rs.closeRecordStore();
        } catch (Exception e) {
            System.out.println("savegame err");
            return false;
        }
        return saved;
    }

    private static boolean loadGame() {
        try {
            RecordStore rs = RecordStore.openRecordStore("game", true);
            byte temp[];
            try {
                temp = rs.getRecord(1);
            } finally {
                rs.closeRecordStore();
            }
            // Only a record of exactly 118 bytes is accepted, so the layout in saveGame must not
            // change size.
            if (temp.length != 118)
                return false;
            money = SMIDlet.readInt(temp, 0);
            rating = SMIDlet.readInt(temp, 4);
            traffic = SMIDlet.readInt(temp, 20);
            // Copies into the existing flag arrays, so state 0 must have created them; the values
            // written are not checked.
            System.arraycopy(temp, 48, buildingFlags, 0, 12);
            System.arraycopy(temp, 60, girlFlags, 0, 5);
            System.arraycopy(temp, 65, staffFlags, 0, 4);
            System.arraycopy(temp, 69, adFlags, 0, 4);
            difficulty = temp[74];
            playerName = SMIDlet.decodeUtf16(temp, 90, 109).trim();
            playTicks = SMIDlet.readInt(temp, 114);
        } catch (Exception e) {
            return false;
        }
        return true;
    }

    private static int getCapacity() {
        // 150 plus 100 for each building with a positive flag: three buildings give 450.
        int cap = baseCapacity;
        for (loopIndex = 0; loopIndex < buildingFlags.length; loopIndex++)
            if (buildingFlags[loopIndex] > 0)
                cap += buildingSpace[loopIndex];

        return cap;
    }

    private static void resetGame() {
        playTicks = 0;
        for (loopIndex = 0; loopIndex < buildingFlags.length; loopIndex++)
            buildingFlags[loopIndex] = 0;

        for (loopIndex = 0; loopIndex < girlFlags.length; loopIndex++)
            girlFlags[loopIndex] = 0;

        for (loopIndex = 0; loopIndex < staffFlags.length; loopIndex++)
            staffFlags[loopIndex] = 0;

        for (loopIndex = 0; loopIndex < adFlags.length; loopIndex++)
            adFlags[loopIndex] = 0;

        // Starting money is 5000, 1500 or 1000 by difficulty; rating 100 and traffic 6000 are the
        // same for all.
        switch (difficulty) {
            case 0:
                money = 5000;
                rating = 100;
                traffic = 6000;
                break;

            case 1:
                money = 1500;
                rating = 100;
                traffic = 6000;
                break;

            case 2:
                money = 1000;
                rating = 100;
                traffic = 6000;
                break;

        }
    }

    private static void startGame() {
        gameStarted = true;
        bgImage = null;
        girlImage = null;
        System.gc();
        // The big images are freed and collected before the background loads; a spokesperson still
        // above 7 gets her portrait and line back, which matters after loading a save.
        bgImage = loadImage("/bg.png");
        for (loopIndex = 0; loopIndex < girlFlags.length; loopIndex++)
            if (girlFlags[loopIndex] > 7) {
                girlImage = loadImage("/girl" + loopIndex + ".png");
                SMIDlet.wrapTextToWidth(girlIntro[loopIndex][1], 120);
                break;
            }

        System.out.println("ok ==========================");
        animFrame = 0;
        scrollX = 0;
        idleTicks = 0;
        eventIndex = 0;
        pendingEvent = 0;
        warnState = 0;
        clipX = originX;
        clipY = originY;
        clipW = gameAreaWidth;
        clipH = gameAreaHeight;
        // The reveal starts at every game start, so no economy tick runs during the first 16
        // frames.
        resetView();
        scrollOffset = 0;
        pendingKey = 0;
        moveKey = 0;
    }

    private static int calcScore() {
        // One point off per five ticks from 50000, never below 1: 1000 ticks give 49800.
        int target = 50000 - playTicks / 5;
        if (target <= 0)
            target = 1;
        return target;
    }

    public void commandAction(Command c, Displayable d) {
        if (c == okCommand) {
            if (gameState == 11) {
                // An empty name is ignored and the box stays open; an accepted one is saved to the
                // settings record at once.
                if (inputBox.getString().compareTo("") != 0) {
                    playerName = inputBox.getString();
                    saveParams();
                    gameState = 12;
                    SMIDlet.display.setCurrent(this);
                }
            } else
            if (gameState == 14 && inputBox.getString().length() == 11) {
                // The "connecting" box has time 1, so messageDelay becomes 1 / 100 = 0 and run()
                // moves to upload state 61 on its first frame.
                phoneNumber = inputBox.getString();
                saveParams();
                showMessage("上传成绩", "正在连接......", 1, 61);
                SMIDlet.display.setCurrent(this);
            }
        } else
        if (c == backCommand)
            if (gameState == 11) {
                // Back from the name box returns to the difficulty menu, and from the phone box to
                // the main list menu.
                gameState = 21;
                SMIDlet.display.setCurrent(this);
            } else
            if (gameState == 14) {
                gameState = 20;
                SMIDlet.display.setCurrent(this);
            }
    }

    /**
     * Sends a POST with no body and returns the whole reply as a String in the platform default
     * encoding, or null if anything throws. It opens READ_WRITE, with timeouts requested. The
     * reply is read 4 KB at a time until read returns no more bytes.
     */
    public String httpPost(String targetUrl) throws IOException {
        String ret = null;
        HttpConnection httpConn = null;
        DataInputStream dis = null;
        try {
            // The third argument asks the platform to raise timeout exceptions.
            httpConn = (HttpConnection) Connector.open(targetUrl, Connector.READ_WRITE, true);
            httpConn.setRequestMethod("POST");
            httpConn.setRequestProperty("Connection", "Keep-Alive");
            httpConn.setRequestProperty("X-Online-Host", "203.0.113.45:80");
            httpConn.setRequestProperty("Accept", "*/*");
            httpConn.setRequestProperty("Content-Type", "*/*");
            httpConn.setRequestProperty("User-Agent", "jBrowser-WAP/1.0.4");
            httpConn.setRequestProperty("Accept-Charaset", "UTF-8");
            httpConn.setRequestProperty("Accept-Language", "en-us");

            // Asking for the response code sends the request before the reply is read; the code
            // itself is not checked.
            httpConn.getResponseCode();
            dis = httpConn.openDataInputStream();
            System.out.println("C");
            byte[] buffer = new byte[4096];
            int bytesRead = 0;
            ByteArrayOutputStream bout = new ByteArrayOutputStream();
            // read returns -1 at the end of the stream, which ends the loop just as a zero-byte
            // read would.
            bytesRead = dis.read(buffer);
            while (bytesRead > 0) {
                System.out.println("len: " + bytesRead);
                bout.write(buffer, 0, bytesRead);
                bytesRead = dis.read(buffer);
            }
            // The bytes are decoded with the platform's default encoding.
            ret = new String(bout.toByteArray());
        } catch (Exception e) {
            System.out.println(e);
        }
        return ret;
    }

    static {
        // Every text is drawn in this small system font, while lineHeight stays fixed at 12 px.
        smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    }
}
