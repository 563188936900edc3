/*
 * Runs a J2ME game shell drawn at a fixed 240x320 on its own thread. Each pass of run reads input,
 * copies key bits, advances timers, paints at once and sleeps out the rest of an 80 ms frame. The
 * byte field screen picks which draw, update and input handler act. Screen changes go through
 * setScreen, except the restore in showNotify and the 30-to-31 step in drawScreen. Key events from
 * the system thread are ORed into buffers under the object lock and copied once per frame. Beside
 * the menu, map, role and options screens, the class drives a splash and sound prompt, an HTTP
 * order request and record-store saves.
 */
package unnamed;

import com.chess.Tmpmidlet;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.io.Connector;
import javax.microedition.io.ContentConnection;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.InputConnection;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

/**
 * A Canvas that is also the Runnable for its own game thread. The constructor starts the thread,
 * and run loops until running is cleared, then releases resources and destroys the midlet.
 */
public final class ChessCanvas extends Canvas implements Runnable {
    /**
     * Checked once per loop pass in run. stopRunning clears it, so the current frame still
     * finishes before the thread tears down.
     */
    public boolean running = true;
    public static boolean mapLoaded;
    /**
     * Set true when options confirmed from the stage panel start a game. Cleared when a stage is
     * challenged directly from the panel.
     */
    public static boolean conquestNewGame;
    /**
     * Every screen is drawn into this fixed 240x320 image first. paint then copies it to the
     * display, so no drawing code needs to know the real screen size.
     */
    private Image backBuffer;
    /**
     * offsetX and offsetY centre the back buffer on larger displays. Each is half the spare
     * pixels, or 0 when the display is not bigger. For example, a 360-pixel-wide canvas gives (360
     * - 240) >> 1 = 60.
     */
    private int offsetX;
    private int offsetY;
    /**
     * Current state id; drawScreen, updateState and handleInput each switch on it. For example, 3
     * is the main menu, 8 the game options, 12 the stage panel, 13 the map, 15 role select, 19
     * save slots, 21 the order page, 99 a running game and 100 the exit prompt.
     */
    public byte screen = 0;
    public Tmpmidlet midlet;
    /**
     * Drives the panel slide in state 99 through panelX = -120 - 12 * slideStep. The first run
     * starts at -5, so panelX begins at -60 and reaches -240 at step 10. After that it is reset to
     * 0, so later slides start at -120.
     */
    private int slideStep = -5;
    public Settings sound;
    private TextBox textBox;
    private ChessGame game;
    private SaveData saveData;
    public static boolean duelMode;
    /**
     * Story text shown on the stage panel. handleMap fills it with storyTexts[selectedStage], and
     * keys in state 12 page it forward and back.
     */
    public TextBox storyBox = new TextBox();
    /**
     * Snapshot taken when the options screen is opened from the main menu; loadSettings restores
     * it on back-out. Index 0 is computer-first (1 = yes), 1 handicap, 2 animation (0 = on), 3
     * computer level, 4 music (0 = on), and 5 to 7 the three handicap counts.
     */
    public int[] settings = new int[8];
    public boolean animationOn = true;
    /**
     * The exit prompt is two-step. The first select sets confirmed and showMore. A second select
     * opens the purchase page, and back then ends the app instead of returning.
     */
    public boolean confirmed = false;
    public boolean showMore = false;
    /**
     * Set by hideNotify. While true, handleInput ignores the current screen and only waits for a
     * key in mask 4194079 to restart music. drawScreen overlays a blinking prompt on whatever
     * screen is frozen underneath.
     */
    private boolean hidden;
    /**
     * Overlay frame counter. The prompt image shows when blinkTick % 7 is 0, 1 or 2, which is
     * three of every seven frames.
     */
    private int blinkTick;
    /**
     * Screen remembered by hideNotify, put back by showNotify.
     */
    private byte savedScreen = 0;
    /**
     * showNotify leaves the screen alone while it equals homeScreen. It starts at 30, becomes 16
     * after the small-screen logo run and 3 after the sound prompt.
     */
    private byte homeScreen = 0;
    /**
     * 27 names, matching the 0..26 range of pendingStage (selectedStage + 9 * level).
     * drawSaveSlots indexes them by a slot's stored stage index.
     */
    public String[] stageNames = {"\u9a6c\u8e40\u960f\u6c0f", "\u6dee\u9634\u9047\u6c49", "\u795e\u9f9f\u51fa\u6d1b",
            "\u8747\u5782\u9aa5\u5c3e", "\u6625\u96f7\u60ca\u86f0", "\u5c3d\u5584\u514b\u7ec8",
            "\u5782\u7f30\u6551\u4e3b", "\u7ed3\u8349\u8854\u73af", "\u70e7\u725b\u51ff\u57ce",
            "\u7fa4\u9f20\u4e89\u7a74", "\u63a8\u5f3a\u6276\u5f31", "\u56db\u9762\u695a\u6b4c",
            "\u56fd\u5eb6\u5175\u5f3a", "\u5175\u8d35\u62d9\u901f", "\u58eb\u9a6c\u5982\u4e91",
            "\u8ba1\u5b9a\u5343\u91cc", "\u9f99\u7ffb\u6f6d\u5e95", "\u51b3\u7b56\u4e5d\u91cd",
            "\u9547\u538b\u8fdc\u5ead", "\u7cbe\u5fe0\u62a5\u56fd", "\u5367\u85aa\u5c1d\u80c6",
            "\u72ec\u6b65\u51fa\u8425", "\u80cc\u6c34\u6218\u80dc", "\u7fa4\u864e\u4e89\u9910",
            "\u5012\u8f6c\u5e72\u6208", "\u89c1\u5371\u81f3\u547d", "\u4e03\u96c4\u4e89\u9738"};
    /**
     * Save-slot cursor, always kept in 0..2 by wrapping modulo 3.
     */
    private int menuCursor;
    public boolean loadedFromSave;
    /**
     * logoFrame counts the opening animation's 34 frames. logoTick and logoRound then count two
     * 21-frame holds before the logo screen.
     */
    private int logoFrame;
    private int logoRound;
    private int logoTick;
    /**
     * Chosen role, 0..2. It maps to the first map stage (0, 2 or 5) and is multiplied by 9 to form
     * stage and flag indexes.
     */
    public byte level;
    /**
     * Horizontal slide of the role portrait and its text. It grows by the square of an increasing
     * slideSpeed and shrinks the same way when slideActive.
     */
    private int slideX;
    private byte slideSpeed = 3;
    private boolean slideActive;
    /**
     * Portrait actually drawn. It only catches up with level once the slide-out has reached 0, so
     * the old figure leaves before the new one enters.
     */
    private byte roleIndex;
    /**
     * introPage, introX, introTick and introReady run the three-page intro: page index, slide
     * distance, per-page tick, and whether the slide has finished.
     */
    private byte introPage;
    private int introX;
    private byte introTick;
    private boolean introReady;
    /**
     * Index into mapPoints, 0..8, wrapping in both directions in handleMap.
     */
    public int stage;
    /**
     * Nine stage marker positions in map-image pixels. updateMap scrolls the map so the chosen
     * point sits at the screen centre (120, 160), within the map's edges.
     */
    private int[][] mapPoints = {new int[]{108, 316}, new int[]{224, 257}, new int[]{344, 263}, new int[]{334, 196}, new int[]{355, 92}, new int[]{450, 157}, new int[]{528, 252}, new int[]{474, 404}, new int[]{175, 374}};
    private int mapScrollX;
    private int mapScrollY;
    private int mapTargetX;
    private int mapTargetY;
    private int stageDx;
    private int stageDy;
    /**
     * Flag sprite counter, bumped inside drawMap. updateMap resets it once it passes 120, so the
     * byte never wraps negative.
     */
    private byte mapAnim;
    /**
     * Frames since arriving at a fully won stage. The ink mark shows its first half for 4 frames,
     * then both halves; the count stops at 80.
     */
    private byte inkTick;
    /**
     * Clip widths that reveal the stage name. The first 19-pixel row grows before the second
     * 15-pixel row, by 10 pixels per update.
     */
    private int nameRevealX;
    private int nameRevealY;
    /**
     * When true, the next updateMap picks the scroll direction towards the new target once, then
     * clears itself.
     */
    public boolean mapDirty = true;
    private boolean scrollLeft;
    private boolean scrollUp;
    /**
     * Tells updateMap to pick the flag's return direction on the first frame after a stage change.
     */
    public boolean moveStart = true;
    /**
     * mapReady (flag in place), arrivedX and arrivedY (map scroll done) must all be true before
     * the map accepts keys or draws the name and status marks.
     */
    public boolean mapReady;
    public boolean arrivedX;
    public boolean arrivedY;
    private boolean moveFlagX;
    private boolean moveFlagY;
    /**
     * Horizontal offset of every stage-panel element: 0 shows it fully and -240 puts it off
     * screen. In state 99 the panel is drawn under the game while it is still above -240.
     */
    public int panelX = 0;
    /**
     * Shared stage index, 0..8, kept in step with stage on the map. Paths that start a free game
     * set it to -1, and loading a slot sets it from the save.
     */
    public static int selectedStage = 0;
    private int flagCursor = 0;
    public int optionCursor = 0;
    /**
     * One current choice per option row, with the same indexes as optionLabels. Rows 0 to 4 are
     * copied to and from the live fields when the cursor moves.
     */
    public int[] optionValues = new int[8];
    /**
     * Each row's first string is its label and the rest are its choices, so length - 1 is the
     * choice count used as modulus. Rows 0 to 2 have two choices; rows 3 to 7 have three.
     */
    private static final String[][] optionLabels = new String[][]{new String[]{"\u5148\u624b\u9009\u62e9", "\u6211\u5148\u6765", "\u7535\u8111\u5148\u4e0b"}, new String[]{"\u58f0 \u97f3", "\u5f00", "\u5173"}, new String[]{"\u52a8 \u753b", "\u5f00", "\u5173"}, new String[]{"\u624b\u673a\u6c34\u5e73", "\u7b80\u5355", "\u666e\u901a", "\u56f0\u96be"}, new String[]{"\u5148\u624b\u8ba9\u5b50", "\u5426", "\u8ba9\u4e5d\u5b50", "\u662f"}, new String[]{"", "0", "1", "2"}, new String[]{"", "0", "1", "2"}, new String[]{"", "0", "1", "2"}};
    public boolean computerFirst = false;
    public int handicap = 0;
    public int handicapRooks;
    public int handicapKnights;
    public int handicapCannons;
    /**
     * Set on leaving the options screen to whether handicap equals 1.
     */
    public boolean nineHandicap;
    public int computerLevel = 0;
    /**
     * Cycles 0..7. The left and right arrows on the cursor row move out by optionAnim / 2, so 0 to
     * 3 pixels.
     */
    private byte optionAnim;
    /**
     * Rises to 10 after each cursor move. blinkPhase / 2 picks a growing highlight: frame 0 for
     * 0..1, frame 1 for 2..3, and the full one from 4.
     */
    private byte blinkPhase;
    /**
     * Page 0 or 1 on the help screen; setScreen resets it on every screen change.
     */
    private int helpPage;
    private int menuIndex = 0;
    /**
     * Cloud scroll position. It advances 8 per draw and wraps at 240, so it runs 0, 8, ..., 232.
     */
    private int scrollPos = 0;
    /**
     * Highlight counter on the main menu. After a reset to 0, one frame draws the side pieces at
     * -40 and 216, the next at 0 and 176, and the third settles on the plain frame. It then keeps
     * growing by 3 per frame, so the plain frame stays.
     */
    private int blinkCounter = -1;
    public long lastFrameTime;
    /**
     * Shared frame timer for states 1, 2 and 11. State 1 caps it at 40; states 2 and 11 leave
     * after 20 frames.
     */
    private int logoTimer;
    /**
     * 1 when options were opened from main-menu items 0 or 1, 0 when opened from the stage panel.
     * It decides the options title, what confirm starts and where back returns.
     */
    public byte fromMainMenu;
    /**
     * Stage id across all roles, selectedStage + 9 * level. For example, stage 4 under role 2
     * gives 22.
     */
    public static int pendingStage;
    /**
     * Key bitmasks. The buffers collect bits from the event callbacks, and updateKeys copies them
     * each frame into pressedKeys, releasedKeys and heldKeys.
     */
    private int heldKeys = 0;
    public int pressedKeys = 0;
    private int releasedKeys = 0;
    private int pressedBuffer = 0;
    private int releasedBuffer = 0;
    /**
     * Nine story texts indexed by selectedStage (0..8) when the stage panel opens.
     */
    private static final String[] storyTexts = new String[]{"   \u7531\u5176\u6bcd\u4eb2\u6276\u517b\u957f\u5927\uff0c\u72ec\u7acb\u81ea\u4e3b\u3002\u5bf9\u8c61\u68cb\u6709\u7740\u72ec\u7279\u7684\u89c1\u89e3\uff0c\u6c38\u8fdc\u4e0d\u670d\u8f93\u3002 \n\n\u64c2\u53f0\uff1a\u5f00\u6e20\u5f15\u6c34",
            "   \u535a\u5b66\u591a\u624d\uff0c\u4f46\u75db\u6068\u5f53\u4eca\u4e16\u4e8b\uff0c\u72ec\u81ea\u9690\u5c45\u4e8e\u5c71\u91ce\u3002\u68cb\u827a\u9ad8\u8d85\uff0c\u66fe\u4f20\u4e0e\u68cb\u4ed9\u5bf9\u5f08\u8fc7\u4e09\u5929\u4e09\u591c\uff0c\u4f46\u7ed3\u5c40\u5374\u4e0d\u4e3a\u4eba\u77e5\u3002\n\n\u64c2\u53f0\uff1a\u8fb9\u5352\u6210\u529f",
            "   \u5f90\u5929\u50b2\u624b\u4e0b\u4e00\u5927\u5c06\uff0c\u6b66\u529f\u9ad8\u8d85\uff0c\u6709\u4e07\u4eba\u4e0d\u6321\u4e4b\u52c7\uff0c\u5e38\u4e0e\u5f90\u5929\u50b2\u5bf9\u5f08\u68cb\u5c40\u3002 \n\n\u64c2\u53f0\uff1a\u8fd0\u7b79\u51b3\u80dc",
            "   \u5218\u738b\u5e9c\u7684\u738b\u7237\uff0c\u4e3a\u4eba\u548c\u7766\uff0c\u5bf9\u4eba\u53ef\u4eb2\uff0c\u5728\u8c61\u68cb\u754c\u6709\u7740\u4e00\u5b9a\u7684\u540d\u58f0\u3002 \n\n\u64c2\u53f0\uff1a\u58eb\u5352\u661f\u6563",
            "   \u7edd\u4e16\u7f8e\u5973\uff0c\u6e29\u67d4\u53ef\u7231\uff0c\u8d24\u6dd1\u5927\u65b9\u3002\u9999\u51cc\u4ece\u5c0f\u5c31\u68cb\u827a\u7cbe\u6e5b\uff0c\u79f0\u53ea\u8981\u6709\u4eba\u80fd\u591f\u6218\u80dc\u5979\uff0c\u76f8\u8c8c\u4e0d\u662f\u592a\u4e11\u4e4b\u4eba\uff0c\u5c31\u53ef\u4ee5\u767b\u95e8\u8fce\u5a36\u5979\u3002\u4e0d\u5c11\u7537\u5b50\u6155\u5176\u7f8e\u8272\u7eb7\u7eb7\u767b\u95e8\u5e94\u6218\uff0c\u4f46\u90fd\u88ab\u5979\u6253\u8d25\u3002 \n\n\u64c2\u53f0\uff1a\u56db\u4e03\u5e76\u5217",
            "   \u5f90\u5929\u50b2\u624b\u4e0b\u4e00\u5927\u5c06\uff0c\u6df1\u601d\u719f\u8651\uff0c\u9887\u5177\u8c0b\u7565\uff0c\u5e38\u4e8e\u5f90\u5929\u50b2\u5bf9\u5f08\u68cb\u5c40\u3002 \n\n\u64c2\u53f0\uff1a\u7ffb\u6c5f\u6405\u6d77",
            "   \u4efb\u804c\u9547\u8fdc\u5c06\u519b\uff0c\u4e3a\u4eba\u7c97\u4e2d\u6709\u7ec6\uff0c\u7a7a\u95f2\u65f6\u95f4\u5e38\u4e8e\u624b\u4e0b\u5bf9\u5f08\u68cb\u5c40\u3002 \n\n\u64c2\u53f0\uff1a \u53cc\u8776\u7ffb\u98ce",
            "   \u4e3a\u4eba\u7c97\u66b4\uff0c\u4f46\u6027\u683c\u5341\u5206\u8c6a\u723d\uff0c\u53ea\u8981\u670b\u53cb\u51fa\u4e8b\u4e00\u5b9a\u9f0e\u529b\u76f8\u52a9\u3002\u53f2\u4e0b\u7684\u4e00\u624b\u597d\u68cb\uff0c\u68cb\u8def\u6781\u5177\u529f\u51fb\u6027\u3002 \n\n\u64c2\u53f0\uff1a\u8c6a\u5e05\u5fc3\u670d",
            "   \u7ad9\u5728\u68cb\u754c\u9876\u5cf0\uff0c\u4f20\u8bf4\u4e2d\u8c1c\u4e00\u6837\u7684\u4eba\u7269\uff0c\u5f88\u5c11\u6709\u4eba\u80fd\u89c1\u5230\u4ed6\u4e00\u9762\u3002 \n\n\u64c2\u53f0\uff1a\u767b\u9ad8\u5c65\u9669"};
    /**
     * Order page state. 0 shows the offer, 1 the wait text, 3 success and 2 a server message. 7
     * shows the retry text, and 99, 100, 101 and 103 are error values.
     */
    public static int orderStatus;
    /**
     * Counts frames drawn while state 21 is showing.
     */
    public static int drawCount;
    /**
     * Value after "status=" in the last order response; it picks the result branch.
     */
    public static String orderCode = "";
    /**
     * These four values are sent as query parameters on the order request.
     */
    public static String senderId = "202";
    public static String cpId = "YOUR_CP_ID";
    public static String cpServiceId = "YOUR_CP_SERVICE_ID";
    public static String channelId = "YOUR_CHANNEL_ID";
    /**
     * When not empty, replaces a "1500" result code before the code is checked.
     */
    public static String fallbackCode = "";
    /**
     * Index 0 takes the error text for unknown codes. Indexes 1 to 3 (length - 3 to length - 1)
     * hold the lines drawn at y 30, 60 and 90.
     */
    public static String[] orderMessages = new String[]{"", "", "", ""};
    /**
     * Persisted progress value. Main-menu items 0 and 1 divert to the order page when it is 1. The
     * constructor sets it to 2 after loading, and a successful order stores 2 again.
     */
    public static int savedProgress = 0;
    public static boolean buyOk;
    public static boolean buyConfirmed;
    /**
     * Whether the player accepted sound at the prompt. The last splash phase waits for the started
     * track to stop only when this is true.
     */
    public boolean musicPlaying;
    /**
     * Phases of drawSoundAsk, in order: introPhaseOne shows the logo, introPhaseTwo waits for the
     * sound choice, then fadeIn plays animTable through once.
     */
    public boolean fadeIn = true;
    public boolean introPhaseOne = true;
    public boolean introPhaseTwo = true;
    /**
     * Frame counter inside each phase of drawSoundAsk; it is reset when a phase ends.
     */
    public int soundFrame;
    public Image logoImage;
    public Image soundAskImage;
    public Image bgImage = null;
    /**
     * Six splash sprites. animTable rows index into this array by sprite type, and the 128-wide
     * path fills only slots 2 and 4.
     */
    public Image[] logoImages;
    /**
     * Real canvas size, captured in loadLogos. The splash screens are laid out against these
     * values instead of the fixed 240x320 buffer.
     */
    public static int screenWidth;
    public static int screenHeight;
    /**
     * X centres of the three splash columns. loadLogos recomputes them, and for a 240-wide screen
     * the result equals these values.
     */
    public int[] columnX = new int[]{48, 120, 190};
    /**
     * Y offsets read by animTable rows for the non-type-5 sprites.
     */
    public int[] offsetTable = new int[]{16, 14, 5, 1, -3, -2, 2};
    /**
     * For sprite type 5, the paired value picks the picture. spriteIds[0] draws leftImage, [1]
     * draws logoImages[5], [2] draws rightImage, and [3] draws nothing.
     */
    public int[] spriteIds = new int[]{18, 15, -2, 0};
    public int baseY = 72;
    /**
     * Also fills the seventh element of most animTable rows; animTable is built from it when the
     * instance is created.
     */
    public static int cellWidth = 40;
    // per frame: three (sprite, offset) pairs followed by the frame delay
    public int[][] animTable = new int[][]{new int[]{2, this.offsetTable[6], 0, this.offsetTable[6], 1, this.offsetTable[6], 500}, new int[]{2, this.offsetTable[2], 0, this.offsetTable[2], 1, this.offsetTable[2], cellWidth}, new int[]{2, this.offsetTable[1], 0, this.offsetTable[1], 1, this.offsetTable[1], cellWidth}, new int[]{2, this.offsetTable[0], 0, this.offsetTable[0], 1, this.offsetTable[0], cellWidth, 2}, new int[]{-1, this.spriteIds[0], -1, this.spriteIds[0], -1, this.spriteIds[0], cellWidth}, new int[]{-1, this.spriteIds[0], 5, this.spriteIds[0], -1, this.spriteIds[0], cellWidth}, new int[]{-1, this.spriteIds[0], 5, this.spriteIds[1], -1, this.spriteIds[0], cellWidth}, new int[]{-1, this.spriteIds[0], 5, this.spriteIds[2], -1, this.spriteIds[0], cellWidth}, new int[]{-1, this.spriteIds[0], 5, this.spriteIds[3], -1, this.spriteIds[0], cellWidth}, new int[]{-1, this.spriteIds[0], 5, this.spriteIds[0], -1, this.spriteIds[0], cellWidth}, new int[]{-1, this.spriteIds[0], 5, this.spriteIds[1], 5, this.spriteIds[0], cellWidth, 1}, new int[]{-1, this.spriteIds[0], 5, this.spriteIds[2], 5, this.spriteIds[1], cellWidth}, new int[]{5, this.spriteIds[0], 5, this.spriteIds[3], 5, this.spriteIds[2], cellWidth}, new int[]{5, this.spriteIds[1], 5, this.spriteIds[0], 5, this.spriteIds[3], cellWidth}, new int[]{5, this.spriteIds[2], 5, this.spriteIds[1], 5, this.spriteIds[0], cellWidth}, new int[]{5, this.spriteIds[3], 5, this.spriteIds[2], 5, this.spriteIds[1], cellWidth}, new int[]{5, this.spriteIds[0], 5, this.spriteIds[3], 5, this.spriteIds[2], cellWidth}, new int[]{5, this.spriteIds[1], 5, this.spriteIds[0], 5, this.spriteIds[3], cellWidth}, new int[]{5, this.spriteIds[2], 2, this.offsetTable[0], 5, this.spriteIds[0], cellWidth}, new int[]{5, this.spriteIds[3], 2, this.offsetTable[1], 5, this.spriteIds[1], cellWidth}, new int[]{5, this.spriteIds[0], 2, this.offsetTable[2], 5, this.spriteIds[2], cellWidth}, new int[]{5, this.spriteIds[1], 2, this.offsetTable[3], 5, this.spriteIds[3], cellWidth}, new int[]{5, this.spriteIds[2], 2, this.offsetTable[4], 5, this.spriteIds[0], cellWidth}, new int[]{5, this.spriteIds[3], 2, this.offsetTable[5], 5, this.spriteIds[1], cellWidth}, new int[]{3, this.offsetTable[0], 2, this.offsetTable[6], 5, this.spriteIds[2], cellWidth}, new int[]{3, this.offsetTable[1], 2, this.offsetTable[6], 5, this.spriteIds[3], cellWidth}, new int[]{3, this.offsetTable[2], 2, this.offsetTable[6], 5, this.spriteIds[0], cellWidth}, new int[]{3, this.offsetTable[3], 2, this.offsetTable[6], 5, this.spriteIds[1], cellWidth}, new int[]{3, this.offsetTable[4], 2, this.offsetTable[6], 5, this.spriteIds[2], cellWidth}, new int[]{3, this.offsetTable[5], 2, this.offsetTable[6], 5, this.spriteIds[3], cellWidth}, new int[]{4, this.offsetTable[0], 2, this.offsetTable[6], 3, this.offsetTable[6], cellWidth}, new int[]{4, this.offsetTable[1], 2, this.offsetTable[6], 3, this.offsetTable[6], cellWidth}, new int[]{4, this.offsetTable[2], 2, this.offsetTable[6], 3, this.offsetTable[6], cellWidth}, new int[]{4, this.offsetTable[6], 2, this.offsetTable[6], 3, this.offsetTable[6], 1000}};
    /**
     * Current animTable row. fadeIn advances it one row per frame until the last row.
     */
    public static int animIndex = 0;
    public Image leftImage = null;
    public Image rightImage = null;
    /**
     * True only for 128-pixel-wide screens. It switches drawSoundAsk to a three-image sequence
     * with no sound question.
     */
    public boolean hasLogos;
    /**
     * Indexed by the type argument of createPlayer, so the sound prompt's type 1 uses
     * "audio/midi".
     */
    public static String[] mimeTypes = new String[]{"audio/x-tone-seq", "audio/midi", "audio/x-wav"};
    /**
     * Name of the track startPlayer last started. A repeat request for the same name does nothing,
     * and stopPlayer clears it.
     */
    public static String currentSong = "";

    /**
     * Sets full-screen mode, loads saved data and layout, picks screen 30, builds the helpers and
     * stored settings, and starts the game thread last.
     */
    public ChessCanvas(Tmpmidlet midlet) {
        // Must come before layoutCanvas so getWidth and getHeight measure the whole display when
        // the offsets are computed.
        this.setFullScreenMode(true);
        this.saveData = new SaveData();
        SaveData.load();
        this.midlet = midlet;
        this.layoutCanvas();
        // Reads the stored progress; the next line then sets savedProgress to 2 regardless of what
        // was read.
        ChessCanvas.loadProgress();
        savedProgress = 2;
        // Screen 30 loads the splash images on the first paint and immediately switches to 31.
        this.setScreen((byte)30);
        this.homeScreen = 30;
        backBuffer = Image.createImage(240, 320);
        this.sound = new Settings();
        this.textBox = new TextBox();
        Thread thread = new Thread(this);
        // Same order saveState writes: computer first (1 = yes), handicap, computer level, music
        // (0 = on).
        int[] setTable = SaveData.loadSettings();
        this.computerFirst = setTable[0] == 1;
        this.handicap = setTable[1];
        this.computerLevel = setTable[2];
        Settings.musicOn = setTable[3] == 0;
        this.optionValues[1] = Settings.musicOn ? 0 : 1;
        // Started only after every field above is set, so the first loop pass sees complete state.
        thread.start();
    }

    /**
     * Every screen change passes here. It resets the help page and calls ResourceLoader.release,
     * even when re-entering the same screen.
     */
    public final void setScreen(byte s) {
        helpPage = 0;
        this.screen = s;
        // Entering a game stops the menu music, unless the in-game menu is open.
        if (this.screen == 99 && !ChessGame.menuOpen) {
            this.sound.stop();
        }
        ChessCanvas.releaseResources();
    }

    /**
     * Recomputes the centring offsets from the current canvas size. A dimension no larger than
     * 240x320 leaves its offset unchanged, which is 0 unless set earlier.
     */
    private void layoutCanvas() {
        int w = this.getWidth();
        int h = this.getHeight();
        if (w > 240) {
            this.offsetX = w - 240 >> 1;
        }
        if (h > 320) {
            this.offsetY = h - 320 >> 1;
        }
    }

    /**
     * Draws the current screen into backBuffer, then copies the 240x320 image to the display
     * shifted by offsetX and offsetY.
     */
    public final void paint(Graphics g) {
        this.drawScreen(this.backBuffer.getGraphics());
        ResourceLoader.drawRegion(g, this.backBuffer, 0, 0, 240, 320, 0, this.offsetX, this.offsetY);
    }

    /**
     * Dispatches on screen to the matching draw routine. Some states draw inline: 21 the order
     * page, 22 the quit question, 23 the help overlay. Afterwards, while hidden, a blinking prompt
     * is drawn over the result.
     */
    private void drawScreen(Graphics g) {
        switch (this.screen) {
            case 1: {
                drawLogo(g);
                break;
            }
            // States 2 and 11 show a centred still image; updateState moves on after 20 frames.
            case 2: {
                ChessCanvas.drawCentered(g, loadImage("logo"));
                break;
            }
            case 3: {
                drawMainMenu(g);
                break;
            }
            // The help screen draws its first page when helpPage is 0, otherwise the second.
            case 5: {
                if (helpPage == 0) {
                    drawHelp(g);
                    break;
                }
                drawAbout(g);
                break;
            }
            case 6: {
                drawAbout(g);
                break;
            }
            case 8: {
                drawOptions(g);
                break;
            }
            
            case 10: {
                drawTitle(g);
                break;
            }
            case 11: {
                ChessCanvas.drawCentered(g, loadImage("logo1"));
                break;
            }
            case 12: {
                this.drawStageSelect(g);
                break;
            }
            case 13: {
                this.drawMap(g);
                break;
            }
            case 14: {
                this.drawIntro(g);
                break;
            }
            case 15: {
                this.drawRoleSelect(g);
                break;
            }
            case 16: {
                this.drawSettings(g);
                break;
            }
            case 17: {
                this.drawOpening(g);
                break;
            }
            case 19: {
                this.drawSaveSlots(g, 1);
                break;
            }
            case 20: {
                this.drawLastBanner(g);
                break;
            }
            // The order page writes its text in rows one font height apart. The soft-key labels at
            // the bottom depend on orderStatus.
            case 21: {
                g.setClip(0, 0, 240, 320);
                g.setColor(0);
                g.fillRect(0, 0, 240, 320);
                g.setColor(0xFFFFFF);
                // Status 7 shows the retry text; 0 the offer lines; 1 the wait line; 3 one of two
                // success texts chosen by buyOk. Any other status shows orderMessages[1..3].
                if (orderStatus == 7) {
                    g.drawString("\u8fde\u63a5\u5931\u8d25\uff01", 0, ResourceLoader.font.getHeight(), 0);
                    g.drawString("\u518d\u8bd5\uff1f", 0, ResourceLoader.font.getHeight() * 2, 0);
                } else if (orderStatus == 0) {
                    g.drawString("\u6c38\u4e45\u5f00\u542f\u672c\u6e38\u620f", 0, ResourceLoader.font.getHeight(), 0);
                    g.drawString("\u8d44\u8d398\u5143\uff0c\u591a\u79cd\u6e38\u620f", 0, ResourceLoader.font.getHeight() * 2, 0);
                    g.drawString("\u6a21\u5f0f\u4f9b\u6311\u6218\uff0c\u4e00\u6b21\u6fc0", 0, ResourceLoader.font.getHeight() * 3, 0);
                    g.drawString("\u6d3b\u5373\u53ef\u7ec8\u751f\u4f7f\u7528\uff0c\u9700", 0, ResourceLoader.font.getHeight() * 4, 0);
                    g.drawString("\u8981\u4f7f\u7528CMWAP\u8054\u7f51\uff0c", 0, ResourceLoader.font.getHeight() * 5, 0);
                    g.drawString("\u5982\u60a8\u66fe\u6fc0\u6d3b\u8fc7\u672c\u6a21\u5f0f\uff0c", 0, ResourceLoader.font.getHeight() * 6, 0);
                    g.drawString("\u5219\u6b64\u6b21\u6fc0\u6d3b\u4e0d\u6263\u8d39\u3002", 0, ResourceLoader.font.getHeight() * 7, 0);
                    g.drawString("", 0, 0, 0);
                } else if (orderStatus == 1) {
                    g.drawString("\u6fc0\u6d3b\u4e2d\u8bf7\u7a0d\u540e..", 0, ResourceLoader.font.getHeight(), 0);
                } else if (orderStatus == 3) {
                    if (buyOk) {
                        g.drawString("\u6e38\u620f\u6fc0\u6d3b\u6210\u529f\uff0c\u8bf7", 0, ResourceLoader.font.getHeight(), 0);
                        g.drawString("\u7ee7\u7eed\u6e38\u620f\uff0c\u672c\u6e38\u620f", 0, ResourceLoader.font.getHeight() * 2, 0);
                        g.drawString("\u6536\u8d3910\u5143!", 0, ResourceLoader.font.getHeight() * 3, 0);
                        g.drawString("\uff08\u72b6\u6001\u7801\uff1a1300\uff09", 0, ResourceLoader.font.getHeight() * 4, 0);
                    } else {
                        g.drawString("\u6fc0\u6d3b\u6210\u529f\uff0c\u672c\u6b21\u6fc0\u6d3b\u4e0d", 0, ResourceLoader.font.getHeight(), 0);
                        g.drawString("\u6263\u8d39\uff0c\u8bf7\u7ee7\u7eed\u6e38\u620f\u3002", 0, ResourceLoader.font.getHeight() * 2, 0);
                        g.drawString("\uff08\u72b6\u6001\u7801\uff1a1301\uff09", 0, ResourceLoader.font.getHeight() * 3, 0);
                    }
                } else {
                    g.drawString(orderMessages[1], 0, 30, 0);
                    g.drawString(orderMessages[2], 0, 60, 0);
                    g.drawString(orderMessages[3], 0, 90, 0);
                }
                // The left label is the retry word for status 7, nothing for 1 and 2, and the
                // confirm word for every other status. The right label is drawn for every status
                // except 1.
                if (orderStatus == 7 || orderStatus == 2 || orderStatus == 1) {
                    if (orderStatus == 7) {
                        g.drawString("\u91cd\u8bd5", 0, 320 - ResourceLoader.font.getHeight(), 0);
                    }
                } else {
                    g.drawString("\u786e\u5b9a", 0, 320 - ResourceLoader.font.getHeight(), 0);
                }
                if (orderStatus != 1) {
                    g.drawString("\u8fd4\u56de", 240 - ResourceLoader.font.getHeight() * 2, 320 - ResourceLoader.font.getHeight(), 0);
                }
                ++drawCount;
                break;
            }
            // Quit question; anchors 17 (HCENTER|TOP), 36 (LEFT|BOTTOM) and 40 (RIGHT|BOTTOM)
            // place the text centre, bottom-left and bottom-right.
            case 22: {
                g.setClip(0, 0, 240, 320);
                g.setColor(0);
                g.fillRect(0, 0, 240, 320);
                g.setColor(0xFFFFFF);
                g.drawString("\u662f\u5426\u8fd4\u56de\u4e3b\u83dc\u5355\uff1f", 120, 160, 17);
                g.drawString("\u662f", 0, 318, 36);
                g.drawString("\u5426", 238, 318, 40);
                break;
            }
            case 23: {
                ChessCanvas.clearScreen(g);
                g.drawImage(ResourceLoader.load("help"), (240 - ResourceLoader.load("help").getWidth()) / 2 + 3, 12, 0);
                g.drawImage(ResourceLoader.load("kuang"), 240 - ResourceLoader.load("kuang").getWidth(), 320 - ResourceLoader.load("kuang").getHeight(), 0);
                ResourceLoader.drawRegion(g, ResourceLoader.load("pause"), 0, 13, 25, 13, 0, 203, 303);
                break;
            }
            // Loading happens inside the first paint, and the screen is set directly to 31, so
            // setScreen and its release call are not made for this step.
            case 30: {
                this.loadLogos();
                this.screen = 31;
                break;
            }
            case 31: {
                this.drawSoundAsk(g);
                break;
            }
            // While the panel is still sliding out (panelX above -240), the stage panel is drawn
            // first and the game on top.
            case 99: {
                if (this.panelX > -240) {
                    this.drawStageSelect(g);
                }
                this.game.render(g);
                break;
            }
            // The exit prompt shows its second page once the first select has set showMore.
            case 100: {
                if (this.showMore) {
                    this.drawLast(g);
                    break;
                }
                this.drawMore(g);
            }
        }
        // The overlay uses the 7-frame cycle of blinkTick, so it shows on frames 0 to 2 of every
        // 7.
        if (hidden) {
            ++this.blinkTick;
            if (this.blinkTick % 7 == 0 || this.blinkTick % 7 == 1 || this.blinkTick % 7 == 2) {
                g.drawImage(ResourceLoader.load("press"), 240 - ResourceLoader.load("press").getWidth() >> 1, 320 - ResourceLoader.load("press").getHeight() >> 1, 0);
            }
        }
    }

    /**
     * Called only when leaving the hidden state, to restart the track that belongs to the screen
     * being resumed. Screens not listed stay silent.
     */
    private void playMusicForScreen() {
        switch (this.screen) {
            case 1: 
            case 3: 
            case 5: 
            case 6: 
            case 8: 
            case 17: 
            case 19: {
                if (!Settings.musicOn) break;
                this.sound.play("/back.mid", -1);
                break;
            }
            case 12: 
            case 13: {
                if (!Settings.musicOn) break;
                this.sound.play("/mapmove.mid", -1);
                break;
            }
            case 14: {
                if (!Settings.musicOn) break;
                this.sound.play("/optman.mid", -1);
                return;
            }
            case 15: {
                if (!Settings.musicOn) break;
                this.sound.play("/optmap.mid", -1);
                break;
            }
            // In a game, music resumes only when the in-game menu is open or sliding (menuSlide >=
            // 0); otherwise nothing plays.
            case 99: {
                if (!Settings.musicOn) break;
                if (this.game.menuSlide >= 0 || ChessGame.menuOpen) {
                    this.sound.play("/back.mid", -1);
                } else {
                    return;
                }
                break;
            }
        }
    }

    /**
     * Centres the image on the 240x320 buffer by offsetting half its size from (120, 160).
     */
    private static void drawCentered(Graphics g, Image img) {
        g.drawImage(img, 120 - img.getWidth() / 2, 160 - img.getHeight() / 2, 0);
    }

    /**
     * Draws the three save slots. mode picks the upper or lower half of the "rms" title strip, and
     * the cursor box moves down one box height per slot.
     */
    private void drawSaveSlots(Graphics g, int mode) {
        g.setColor(208, 159, 110);
        g.fillRect(0, 0, 240, 320);
        g.drawImage(ResourceLoader.load("kuang2"), (240 - ResourceLoader.load("kuang2").getWidth()) / 2, 33, 0);
        ResourceLoader.drawRegion(g, ResourceLoader.load("rms"), 0, mode * ResourceLoader.load("rms").getHeight() / 2, ResourceLoader.load("rms").getWidth(), ResourceLoader.load("rms").getHeight() / 2, 0, 107, 38);
        g.drawImage(ResourceLoader.load("rms_kuang"), 24, 66 + this.menuCursor * ResourceLoader.load("rms_kuang").getHeight(), 0);
        g.setColor(0xFFFFFF);
        g.setFont(ResourceLoader.font);
        int i = 0;
        while (i < 3) {
            // A used slot shows its five stored time numbers as a/b/c/d:e. Below that goes a mode
            // line: conquest slots add the stage name for an unfinished game or a new-game label;
            // duel and other slots get a fixed label.
            if (this.saveData.slotUsed[i]) {
                g.drawString(this.saveData.slotTimes[i][0] + "/" + this.saveData.slotTimes[i][1] + "/" + this.saveData.slotTimes[i][2] + "/" + this.saveData.slotTimes[i][3] + ":" + this.saveData.slotTimes[i][4], 28, 68 + i * ResourceLoader.load("rms_kuang").getHeight(), 0);
                if (ChessGame.conquestFlags[i]) {
                    g.drawString("\u72ec\u9738\u5929\u4e0b", 28, 68 + ResourceLoader.font.getHeight() + i * ResourceLoader.load("rms_kuang").getHeight(), 0);
                    if (!ChessGame.isNewGame[i]) {
                        g.drawString("\u6b8b\u5c40-" + this.stageNames[this.saveData.slotStageIndex[i]], 28 + ResourceLoader.font.stringWidth("\u72ec\u9738\u5929\u4e0b") + 4, 68 + ResourceLoader.font.getHeight() + i * ResourceLoader.load("rms_kuang").getHeight(), 0);
                    } else {
                        g.drawString("\u65b0\u5c40", 28 + ResourceLoader.font.stringWidth("\u72ec\u9738\u5929\u4e0b") + 4, 68 + ResourceLoader.font.getHeight() + i * ResourceLoader.load("rms_kuang").getHeight(), 0);
                    }
                } else if (this.saveData.slotDuelMode[i]) {
                    g.drawString("\u82f1\u96c4\u5bf9\u51b3", 28, 68 + ResourceLoader.font.getHeight() + i * ResourceLoader.load("rms_kuang").getHeight(), 0);
                } else {
                    g.drawString("\u5207\u78cb\u7814\u4e60", 28, 68 + ResourceLoader.font.getHeight() + i * ResourceLoader.load("rms_kuang").getHeight(), 0);
                }
            } else {
                g.drawString("<\u7a7a>", 28, 68 + i * ResourceLoader.load("rms_kuang").getHeight(), 0);
            }
            ++i;
        }
        g.drawImage(ResourceLoader.load("kuang"), 0, 320 - ResourceLoader.load("kuang").getHeight(), 0);
        ResourceLoader.drawRegion(g, ResourceLoader.load("pause"), 0, 0, 25, 13, 0, 12, 303);
        g.drawImage(ResourceLoader.load("kuang"), 240 - ResourceLoader.load("kuang").getWidth(), 320 - ResourceLoader.load("kuang").getHeight(), 0);
        ResourceLoader.drawRegion(g, ResourceLoader.load("pause"), 0, 13, 25, 13, 0, 203, 303);
    }

    /**
     * Save-slot input: up and down wrap the cursor through 0..2, select loads a used slot, and
     * back returns to the main menu. Selecting an empty slot does nothing.
     */
    private void handleSaveMenu() {
        if (this.isPressed(65538)) {
            // Wraps forward, so 2 becomes 0.
            this.menuCursor = ++this.menuCursor % 3;
        } else if (this.isPressed(1025)) {
            // Adds 3 before taking the remainder so 0 moves to 2 rather than -1.
            this.menuCursor = (--this.menuCursor + 3) % 3;
        } else if (this.isPressed(1056784)) {
            if (this.saveData.slotUsed[this.menuCursor]) {
                System.out.println("\u8bfb\u53d6\u6e38\u620f");
                this.loadedFromSave = true;
                // The screen is switched before the game is built; both happen in this call, so no
                // frame runs between them.
                this.setScreen((byte)99);
                selectedStage = -1;
                int stageIndex = -1;
                boolean isNewGame = true;
                // Only a conquest slot holding an unfinished game resumes at its stored stage
                // index; every other slot starts with stage -1 and a new-game flag.
                if (ChessGame.conquestFlags[this.menuCursor] && !ChessGame.isNewGame[this.menuCursor]) {
                    stageIndex = this.saveData.slotStageIndex[this.menuCursor];
                    isNewGame = false;
                }
                selectedStage = this.saveData.slotSelected[this.menuCursor];
                this.game = new ChessGame(this, stageIndex, isNewGame, this.saveData.slotBoard[this.menuCursor]);
                this.game.newGameId = selectedStage;
                this.level = this.saveData.slotRole[this.menuCursor];
                this.game.blackSlot = this.saveData.slotBlack[this.menuCursor];
                ChessGame.undoCount = this.saveData.slotUndo[this.menuCursor];
                ChessGame.flipBoard = this.saveData.slotFlip[this.menuCursor];
                duelMode = this.saveData.slotDuelMode[this.menuCursor];
                this.game.game.board.depth = this.saveData.slotBoardDepth[this.menuCursor];
                this.game.game.board.side = this.saveData.slotSide[this.menuCursor];
                // Uses the same role-to-first-stage mapping as role select: 0 to 0, 1 to 2, 2 to
                // 5.
                if (this.level == 0) {
                    this.stage = 0;
                } else if (this.level == 1) {
                    this.stage = 2;
                } else if (this.level == 2) {
                    this.stage = 5;
                }
                // Puts the stage panel off screen, so state 99 draws only the game and the slide
                // is skipped.
                this.panelX = -240;
            }
        } else if (this.isPressed(2097152)) {
            this.setScreen((byte)3);
            return;
        }
    }

    /**
     * Draws one frame of the opening animation chosen by logoFrame, which advances once per
     * update. Each stage is held two frames, then clouds scroll along the bottom and a frame image
     * is laid over everything.
     */
    private void drawOpening(Graphics g) {
        g.drawImage(loadImage("ss"), 0, 0, 0);
        if (logoFrame < 2) {
            g.drawImage(loadImage("changmao01"), -(loadImage("changmao01").getWidth() - 43), -(loadImage("changmao01").getHeight() - 54), 0);
        } else if (logoFrame < 4) {
            g.drawImage(loadImage("changmao01"), -(loadImage("changmao01").getWidth() - 119), -(loadImage("changmao01").getHeight() - 168), 0);
        } else if (logoFrame < 6) {
            g.drawImage(loadImage("changmao01"), 0, 0, 0);
        } else if (logoFrame < 8) {
            g.drawImage(loadImage("changmao01"), 0, 0, 0);
            g.drawImage(loadImage("changmao02"), 194, -loadImage("changmao01").getHeight() + 39, 0);
        } else if (logoFrame < 10) {
            g.drawImage(loadImage("changmao01"), 0, 0, 0);
            g.drawImage(loadImage("changmao02"), 130, -loadImage("changmao01").getHeight() + 146, 0);
        } else if (logoFrame < 12) {
            g.drawImage(loadImage("changmao01"), 0, 0, 0);
            g.drawImage(loadImage("changmao02"), 56, -loadImage("changmao01").getHeight() + 266, 0);
            ResourceLoader.drawRegion(g, loadImage("huohua"), 0, 0, loadImage("huohua").getWidth(), loadImage("huohua").getHeight() / 2, 0, 59, 122);
        } else if (logoFrame < 14) {
            g.drawImage(loadImage("changmao01"), 0, 0, 0);
            g.drawImage(loadImage("changmao02"), 56, -loadImage("changmao01").getHeight() + 266, 0);
            ResourceLoader.drawRegion(g, loadImage("huohua"), 0, loadImage("huohua").getHeight() / 2, loadImage("huohua").getWidth(), loadImage("huohua").getHeight() / 2, 0, 59, 122);
        } else if (logoFrame < 16) {
            g.drawImage(loadImage("changmao01"), 0, 0, 0);
            g.drawImage(loadImage("changmao02"), 56, -loadImage("changmao01").getHeight() + 266, 0);
        } else if (logoFrame < 18) {
            g.drawImage(loadImage("changmao01"), 0, 0, 0);
            g.drawImage(loadImage("changmao02"), 56, -loadImage("changmao01").getHeight() + 266, 0);
            g.drawImage(loadImage("changmao03"), 0, 0, 0);
        } else if (logoFrame < 20) {
            g.drawImage(loadImage("changmao01"), 0, 0, 0);
            g.drawImage(loadImage("changmao02"), 56, -loadImage("changmao01").getHeight() + 266, 0);
        } else if (logoFrame < 22) {
            g.drawImage(loadImage("changmao01"), 0, 0, 0);
            g.drawImage(loadImage("changmao02"), 56, -loadImage("changmao01").getHeight() + 266, 0);
            g.drawImage(loadImage("changmao03"), 0, 0, 0);
        } else if (logoFrame < 24) {
            g.drawImage(loadImage("changmao01"), 0, 0, 0);
            g.drawImage(loadImage("changmao02"), 56, -loadImage("changmao01").getHeight() + 266, 0);
        } else if (logoFrame < 26) {
            g.drawImage(loadImage("changmao01"), 0, 0, 0);
            g.drawImage(loadImage("changmao02"), 56, -loadImage("changmao01").getHeight() + 266, 0);
            g.drawImage(loadImage("changmao03"), 0, 0, 0);
        } else if (logoFrame < 28) {
            g.drawImage(loadImage("changmao01"), 0, 0, 0);
            g.drawImage(loadImage("changmao02"), 56, -loadImage("changmao01").getHeight() + 266, 0);
        } else if (logoFrame < 30) {
            g.drawImage(loadImage("changmao01"), 0, 0, 0);
            g.drawImage(loadImage("changmao02"), 56, -loadImage("changmao01").getHeight() + 266, 0);
        } else if (logoFrame < 32) {
            g.drawImage(loadImage("changmao01"), 0, 0, 0);
            g.drawImage(loadImage("changmao02"), 56, -loadImage("changmao01").getHeight() + 266, 0);
        } else if (logoFrame < 34) {
            g.drawImage(loadImage("changmao01"), 0, 0, 0);
            g.drawImage(loadImage("changmao02"), 56, -loadImage("changmao01").getHeight() + 266, 0);
            g.setClip(0, 0, 240, 320);
        }
        // Each cloud layer is drawn twice, 240 pixels apart, so the strip wraps without a gap.
        // yun0 moves left and yun1 right. At scrollPos 80, yun0 sits at -80 and 160.
        this.scrollPos += 8;
        if (this.scrollPos >= 240) {
            this.scrollPos = 0;
        }
        g.drawImage(loadImage("yun0"), 0 - this.scrollPos, 320 - loadImage("yun0").getHeight(), 0);
        g.drawImage(loadImage("yun1"), 0 + this.scrollPos, 320 - loadImage("yun1").getHeight(), 0);
        g.drawImage(loadImage("yun0"), 240 - this.scrollPos, 320 - loadImage("yun0").getHeight(), 0);
        g.drawImage(loadImage("yun1"), -240 + this.scrollPos, 320 - loadImage("yun1").getHeight(), 0);
        g.drawImage(loadImage("mapKK"), 0, 0, 0);
    }

    /**
     * Runs logoFrame 0 to 33, then two holds of 21 frames each counted by logoTick. After the
     * second hold (logoRound above 1) it moves to the logo screen: 33 + 42 = 75 updates, about 6
     * seconds at 80 ms.
     */
    private void updateOpening() {
        if (logoFrame < 33) {
            ++logoFrame;
            return;
        }
        if (logoTick < 20) {
            ++logoTick;
            return;
        }
        ++logoRound;
        logoTick = 0;
        if (logoRound > 1) {
            this.setScreen((byte)1);
            logoRound = 0;
        }
    }

    /**
     * Draws the role bar with the chosen third of "roles0" over "roles1" and markers above and
     * below it. The portrait slides in from the left by slideX while its text slides in from the
     * right.
     */
    private void drawRoleSelect(Graphics g) {
        g.setColor(208, 159, 110);
        g.fillRect(0, 0, 240, 320);
        g.drawImage(loadImage("optManTop"), 120, 34, 17);
        g.drawImage(loadImage("roles1"), 120, 77, 17);
        // The sheet is split into three equal columns. Column level is cut out and drawn at the
        // same x offset it has in the full strip, so only the chosen role lights up.
        ResourceLoader.drawRegion(g, loadImage("roles0"), loadImage("roles0").getWidth() / 3 * this.level, 0, loadImage("roles0").getWidth() / 3, loadImage("roles0").getHeight(), 0, 120 - loadImage("roles0").getWidth() / 2 + loadImage("roles0").getWidth() / 3 * this.level, 77);
        ResourceLoader.drawRegion(g, loadImage("optManIndex"), 0, 0, loadImage("optManIndex").getWidth(), loadImage("optManIndex").getHeight() / 2, 0, 120 - loadImage("roles0").getWidth() / 2 + loadImage("roles0").getWidth() / 3 * this.level - 6, 77 - loadImage("optManIndex").getHeight() / 2);
        ResourceLoader.drawRegion(g, loadImage("optManIndex"), 0, loadImage("optManIndex").getHeight() / 2, loadImage("optManIndex").getWidth(), loadImage("optManIndex").getHeight() / 2, 0, 120 - loadImage("roles0").getWidth() / 2 + loadImage("roles0").getWidth() / 3 * this.level - 6, 77 + loadImage("roles0").getHeight());
        // The portrait's right edge sits at slideX. At the full slideX of 126, the text starts at
        // 270 - 126 = 144.
        g.drawImage(loadImage("optMan" + this.roleIndex), -loadImage("optMan" + this.roleIndex).getWidth() + this.slideX, 160, 0);
        switch (this.roleIndex) {
            case 0: {
                ResourceLoader.drawRegion(g, loadImage("man_txt"), 0, 0, 84, 99, 0, 270 - this.slideX, 160);
                break;
            }
            case 1: {
                ResourceLoader.drawRegion(g, loadImage("man_txt"), 86, 0, 81, 99, 0, 270 - this.slideX, 160);
                break;
            }
            case 2: {
                ResourceLoader.drawRegion(g, loadImage("man_txt"), 168, 0, 82, 99, 0, 270 - this.slideX, 160);
            }
        }
        g.drawImage(ResourceLoader.load("kuang"), 0, 320 - ResourceLoader.load("kuang").getHeight(), 0);
        ResourceLoader.drawRegion(g, ResourceLoader.load("pause"), 0, 0, 25, 13, 0, 12, 303);
        g.drawImage(ResourceLoader.load("kuang"), 240 - ResourceLoader.load("kuang").getWidth(), 320 - ResourceLoader.load("kuang").getHeight(), 0);
        ResourceLoader.drawRegion(g, ResourceLoader.load("pause"), 0, 13, 25, 13, 0, 203, 303);
    }

    /**
     * Role-select input: left and right change level with wrap-around and start a slide. Select
     * sets the first stage for the role and opens the map. Back clears intro and map state and
     * returns to the main menu.
     */
    private void handleRoleSelect() {
        if (this.isPressed(4100) || this.isPressed(4096)) {
            this.slideActive = true;
            if (this.level > 0) {
                --this.level;
            } else {
                this.level = 2;
            }
        } else if (this.isPressed(16392) || this.isPressed(16384)) {
            this.slideActive = true;
            if (this.level < 2) {
                ++this.level;
            } else {
                this.level = 0;
            }
        } else if (this.isPressed(8208) || this.isPressed(8192) || this.isPressed(1048576)) {
            // Each role starts on its own map stage: 0, 2 or 5. Both stage and selectedStage are
            // set so the map marker and the panel agree.
            if (this.level == 0) {
                this.stage = 0;
                selectedStage = 0;
            } else if (this.level == 1) {
                this.stage = 2;
                selectedStage = 2;
            } else if (this.level == 2) {
                this.stage = 5;
                selectedStage = 5;
            }
            if (Settings.musicOn) {
                this.sound.play("/mapmove.mid", -1);
            }
            // mapDirty makes the map recompute its scroll direction, and panelX 0 means the stage
            // panel will show fully when opened.
            this.mapDirty = true;
            this.panelX = 0;
            this.setScreen((byte)13);
        } else if (this.isPressed(2097152)) {
            this.introPage = 0;
            this.introX = 0;
            this.introTick = 0;
            this.introReady = false;
            this.mapScrollX = 0;
            this.mapScrollY = 0;
            this.stageDx = 0;
            this.stageDy = 0;
            this.nameRevealX = 0;
            this.nameRevealY = 0;
            this.stage = 0;
            if (Settings.musicOn) {
                this.sound.play("/back.mid", -1);
            }
            this.setScreen((byte)3);
        }
    }

    /**
     * Slide-out subtracts slideSpeed squared until slideX is not above 0, then swaps in the new
     * portrait. Slide-in raises slideSpeed before squaring it: from 0 with speed 3 it goes 16, 41,
     * 77, 126 and stops past 120. Sliding out from 126 at speed 7 goes 77, 28, -21, then snaps to
     * 0.
     */
    private void updateRoleSelect() {
        if (this.slideActive) {
            if (this.slideX > 0) {
                this.slideX -= this.slideSpeed * this.slideSpeed;
            } else {
                this.roleIndex = this.level;
                this.slideSpeed = 3;
                this.slideX = 0;
                this.slideActive = false;
            }
        } else if (this.slideX < 120) {
            this.slideX += (this.slideSpeed += 1) * this.slideSpeed;
        }
    }

    /**
     * Draws the intro page chosen by introPage. Once the slide is done, it flashes a second
     * picture for 9 ticks, then shows a text box until tick 50 and moves on. introTick is advanced
     * here in the draw, so timing follows paints.
     */
    private void drawIntro(Graphics g) {
        g.drawImage(loadImage("introduce_di"), 0, 0, 0);
        switch (this.introPage) {
            case 0: {
                g.drawImage(loadImage("man01"), 240 - this.introX, 10, 0);
                if (!this.introReady) break;
                if (this.introTick < 9) {
                    // After the increment, ticks 1, 2, 4, 5, 7 and 8 show the alternate picture
                    // and 3, 6 and 9 do not.
                    if (++this.introTick % 3 != 0) {
                        g.drawImage(loadImage("man02"), 240 - this.introX, 10, 0);
                    }
                    break;
                }
                g.drawImage(loadImage("man_kuang"), 117, 155, 0);
                ResourceLoader.drawRegion(g, loadImage("man_txt"), 0, 0, 84, 99, 0, 135, 175);
                if (++this.introTick >= 50) {
                    this.introPage = 1;
                    this.introX = 0;
                    this.introTick = 0;
                    this.introReady = false;
                }
                break;
            }
            case 1: {
                g.drawImage(loadImage("man03"), -loadImage("man03").getWidth() + this.introX, 10, 0);
                if (!this.introReady) break;
                if (this.introTick < 9) {
                    if (++this.introTick % 3 != 0) {
                        g.drawImage(loadImage("man04"), -loadImage("man03").getWidth() + this.introX, 10, 0);
                    }
                    break;
                }
                g.drawImage(loadImage("man_kuang"), 6, 155, 0);
                ResourceLoader.drawRegion(g, loadImage("man_txt"), 86, 0, 81, 99, 0, 23, 175);
                if (++this.introTick >= 50) {
                    this.introPage = 2;
                    this.introX = 0;
                    this.introTick = 0;
                    this.introReady = false;
                }
                break;
            }
            case 2: {
                g.drawImage(loadImage("man05"), 240 - this.introX, 10, 0);
                if (!this.introReady) break;
                if (this.introTick < 9) {
                    if (++this.introTick % 3 != 0) {
                        g.drawImage(loadImage("man06"), 240 - this.introX, 10, 0);
                    }
                    break;
                }
                g.drawImage(loadImage("man_kuang"), 117, 155, 0);
                ResourceLoader.drawRegion(g, loadImage("man_txt"), 168, 0, 82, 99, 0, 135, 175);
                // After the third page the intro goes on to the map with its music, and all intro
                // counters are reset for the next visit.
                if (++this.introTick < 50) break;
                this.setScreen((byte)13);
                if (Settings.musicOn) {
                    this.sound.play("/mapmove.mid", -1);
                }
                this.introPage = 0;
                this.introX = 0;
                this.introTick = 0;
                this.introReady = false;
            }
        }
    }

    /**
     * Any key in mask 4194079 skips to the next page. Skipping past the last page goes to role
     * select at level 0, while the page timer ending the last page goes to the map instead.
     */
    private void handleIntro() {
        if (this.isPressed(4194079)) {
            ++this.introPage;
            this.introX = 0;
            this.introTick = 0;
            this.introReady = false;
            if (this.introPage > 2) {
                this.introPage = 0;
                this.introX = 0;
                this.introTick = 0;
                this.introReady = false;
                this.mapScrollX = 0;
                this.mapScrollY = 0;
                this.stageDx = 0;
                this.stageDy = 0;
                this.nameRevealX = 0;
                this.nameRevealY = 0;
                this.stage = 0;
                this.level = 0;
                this.setScreen((byte)15);
                if (Settings.musicOn) {
                    this.sound.play("/optmap.mid", -1);
                }
            }
        }
    }

    /**
     * Slides the current portrait 50 pixels per update until its threshold, then marks it ready.
     * Page 0 passes 280 at 300 after six steps; page 2 stops exactly at 250 after five.
     */
    private void updateIntroSlide() {
        switch (this.introPage) {
            case 0: {
                if (this.introX < 280) {
                    this.introX += 50;
                    break;
                }
                this.introReady = true;
                break;
            }
            case 1: {
                if (this.introX < 260) {
                    this.introX += 50;
                    break;
                }
                this.introReady = true;
                break;
            }
            case 2: {
                if (this.introX < 250) {
                    this.introX += 50;
                    break;
                }
                this.introReady = true;
            }
        }
    }

    /**
     * Draws the scrolled map, the three-frame flag at (100 + stageDx, 120 + stageDy) and the
     * frame. Once everything has settled, it adds the stage's win marks and reveals its name.
     */
    private void drawMap(Graphics g) {
        g.drawImage(loadImage("map"), this.mapScrollX, this.mapScrollY, 0);
        ResourceLoader.drawRegion(g, loadImage("qi"), loadImage("qi").getWidth() / 3 * (++this.mapAnim % 3), 0, loadImage("qi").getWidth() / 3, loadImage("qi").getHeight(), 0, 100 + this.stageDx, 120 + this.stageDy);
        if (this.mapReady && this.arrivedX && this.arrivedY) {
            // Both capture flags for this stage and role get the ink mark, neither gets the top
            // half of the blood image, and exactly one gets the region starting 7 pixels down.
            if (ChessGame.capturedFlags[0][this.stage + 9 * this.level] && ChessGame.capturedFlags[1][this.stage + 9 * this.level]) {
                if (this.inkTick < 4) {
                    ResourceLoader.drawRegion(g, loadImage("ink"), 0, 0, loadImage("ink").getWidth() / 2, loadImage("ink").getHeight(), 0, 100 + this.stageDx + 15, 120 + this.stageDy + 90);
                    ++this.inkTick;
                } else {
                    ResourceLoader.drawRegion(g, loadImage("ink"), 0, 0, loadImage("ink").getWidth() / 2, loadImage("ink").getHeight(), 0, 100 + this.stageDx + 15, 120 + this.stageDy + 90);
                    ResourceLoader.drawRegion(g, loadImage("ink"), loadImage("ink").getWidth() / 2, 0, loadImage("ink").getWidth() / 2, loadImage("ink").getHeight(), 0, 100 + this.stageDx + 15, 120 + this.stageDy + 94);
                    if (this.inkTick < 80) {
                        ++this.inkTick;
                    }
                }
            } else if (!ChessGame.capturedFlags[0][this.stage + 9 * this.level] && !ChessGame.capturedFlags[1][this.stage + 9 * this.level]) {
                ResourceLoader.drawRegion(g, loadImage("blood"), 0, 0, loadImage("blood").getWidth(), loadImage("blood").getHeight() / 2, 0, 100 + this.stageDx + 15 - 15, 120 + this.stageDy + 50);
            } else {
                ResourceLoader.drawRegion(g, loadImage("blood"), 0, 7, loadImage("blood").getWidth(), loadImage("blood").getHeight() / 2, 0, 100 + this.stageDx + 15 - 15, 120 + this.stageDy + 50);
            }
        }
        g.drawImage(loadImage("mapKK"), 0, 0, 0);
        if (this.mapReady && this.arrivedX && this.arrivedY) {
            // The name sheet is raised 34 pixels per stage so a different band falls into the clip
            // window, whose top is 320 - height / 9 - 22. The two clips reveal the upper 19-pixel
            // row and the lower 15-pixel row separately.
            g.setClip(120 - loadImage("mapName").getWidth() / 2, 320 - loadImage("mapName").getHeight() / 9 - 22, this.nameRevealX, 19);
            g.drawImage(loadImage("mapName"), 120 - loadImage("mapName").getWidth() / 2, 320 - 34 * (this.stage + 1) - 22, 0);
            g.setClip(120 - loadImage("mapName").getWidth() / 2, 320 - loadImage("mapName").getHeight() / 9 - 22 + 19, this.nameRevealY, 15);
            g.drawImage(loadImage("mapName"), 120 - loadImage("mapName").getWidth() / 2, 320 - 34 * (this.stage + 1) - 22, 0);
        }
        // Clip is reset before the soft-key boxes, which would otherwise be cut by the name
        // window.
        g.setClip(0, 0, 240, 320);
        g.drawImage(ResourceLoader.load("kuang"), 0, 320 - ResourceLoader.load("kuang").getHeight(), 0);
        ResourceLoader.drawRegion(g, ResourceLoader.load("pause"), 0, 0, 25, 13, 0, 12, 303);
        g.drawImage(ResourceLoader.load("kuang"), 240 - ResourceLoader.load("kuang").getWidth(), 320 - ResourceLoader.load("kuang").getHeight(), 0);
        ResourceLoader.drawRegion(g, ResourceLoader.load("pause"), 0, 13, 25, 13, 0, 203, 303);
    }

    /**
     * Map input, accepted only once scrolling and the flag have settled. Left or up steps to the
     * previous stage, right or down to the next, select opens the stage panel, and back returns to
     * role select.
     */
    private void handleMap() {
        if (!this.mapReady || !this.arrivedX || !this.arrivedY) {
            return;
        }
        // These are cleared on every settled frame, with or without a key. updateMap later in the
        // same frame sets them again while nothing moves, so only a stage change leaves them false
        // for the whole scroll.
        this.arrivedY = false;
        this.arrivedX = false;
        this.mapReady = false;
        this.moveStart = true;
        if (this.isPressed(4100) || this.isPressed(4096) || this.isPressed(1025) || this.isPressed(1024)) {
            // Kept in step with stage, adding 9 before the remainder: 0 steps back to 8.
            selectedStage = (--selectedStage + 9) % 9;
            this.nameRevealX = 0;
            this.nameRevealY = 0;
            if (this.stage > 0) {
                --this.stage;
            } else {
                this.stage = this.mapPoints.length - 1;
            }
            this.mapDirty = true;
            this.inkTick = 0;
        } else if (this.isPressed(16392) || this.isPressed(16384) || this.isPressed(65538) || this.isPressed(65536)) {
            selectedStage = ++selectedStage % 9;
            this.nameRevealX = 0;
            this.nameRevealY = 0;
            if (this.stage < this.mapPoints.length - 1) {
                ++this.stage;
            } else {
                this.stage = 0;
            }
            this.mapDirty = true;
            this.inkTick = 0;
        } else if (this.isPressed(8208) || this.isPressed(8192) || this.isPressed(1048576)) {
            this.nameRevealX = 0;
            this.nameRevealY = 0;
            // The panel opens fully shown (panelX 0) with the story text for the chosen stage in a
            // 200x110 box at (20, 130).
            this.storyBox.reset();
            this.panelX = 0;
            this.setScreen((byte)12);
            this.storyBox.show(storyTexts[selectedStage], 20, 130, 200, 110, 0);
            this.storyBox.cache = ResourceLoader.cache;
            this.inkTick = 0;
        } else if (this.isPressed(2097152)) {
            this.introPage = 0;
            this.introX = 0;
            this.introTick = 0;
            this.introReady = false;
            this.mapScrollX = 0;
            this.mapScrollY = 0;
            this.stageDx = 0;
            this.stageDy = 0;
            this.nameRevealX = 0;
            this.nameRevealY = 0;
            this.stage = 0;
            if (Settings.musicOn) {
                this.sound.play("/optman.mid", -1);
            }
            this.setScreen((byte)15);
        }
    }

    /**
     * Each update advances the name reveal, then scrolls the map 10 pixels per axis towards the
     * clamped target. It also moves the flag offset towards the position set for this stage and
     * raises mapReady once the flag is there.
     */
    private void updateMap() {
        if (this.nameRevealX < loadImage("mapName").getWidth()) {
            this.nameRevealX += 10;
        } else if (this.nameRevealY < loadImage("mapName").getWidth()) {
            this.nameRevealY += 10;
        }
        if (this.mapAnim > 120) {
            this.mapAnim = 0;
        }
        // The target puts the stage point at the screen centre: 240 - x - 120. For stage 0 at
        // (108, 316), x gives 12, clamped to 0, and y gives 320 - 316 - 160 = -156.
        this.mapTargetX = 240 - this.mapPoints[this.stage][0] - 120;
        this.mapTargetY = 320 - this.mapPoints[this.stage][1] - 160;
        if (this.mapTargetX > 0) {
            this.mapTargetX = 0;
        }
        if (this.mapTargetY > 0) {
            this.mapTargetY = 0;
        }
        // Keeps the map from scrolling past its right and bottom edges: the offset may not go
        // below 240 minus the map width, or 320 minus its height.
        if (this.mapTargetX - 240 <= -loadImage("map").getWidth()) {
            this.mapTargetX = -loadImage("map").getWidth() + 240;
        }
        if (this.mapTargetY - 320 <= -loadImage("map").getHeight()) {
            this.mapTargetY = -loadImage("map").getHeight() + 320;
        }
        if (this.mapDirty) {
            if (this.mapScrollX > this.mapTargetX) {
                this.scrollLeft = true;
            } else if (this.mapScrollX < this.mapTargetX) {
                this.scrollLeft = false;
            }
            if (this.mapScrollY > this.mapTargetY) {
                this.scrollUp = true;
            } else if (this.mapScrollY < this.mapTargetY) {
                this.scrollUp = false;
            }
            this.mapDirty = false;
        }
        // Steps are fixed at 10, so arrival means no longer past the target. From 0 towards -156
        // the map stops at -160, 4 pixels beyond.
        if (this.scrollLeft) {
            if (this.mapScrollX > this.mapTargetX) {
                this.mapScrollX -= 10;
            } else {
                this.arrivedX = true;
            }
        } else if (this.mapScrollX < this.mapTargetX) {
            this.mapScrollX += 10;
        } else {
            this.arrivedX = true;
        }
        if (this.scrollUp) {
            if (this.mapScrollY > this.mapTargetY) {
                this.mapScrollY -= 10;
            } else {
                this.arrivedY = true;
            }
        } else if (this.mapScrollY < this.mapTargetY) {
            this.mapScrollY += 10;
        } else {
            this.arrivedY = true;
        }
        // The flag offset has a rest position per stage. Stages 0 to 3 and 5 return to (0, 0), 4
        // to dy -80, 6 to (20, -20), 7 to dy 80 and 8 to dy 50. Stages 4, 7 and 8 change only dy
        // and keep dx from the stage before.
        switch (this.stage) {
            case 0: 
            case 1: 
            case 2: 
            case 3: 
            case 5: {
                if (this.moveStart) {
                    if (this.stageDx < 0) {
                        this.moveFlagX = false;
                    } else if (this.stageDx > 0) {
                        this.moveFlagX = true;
                    }
                    if (this.stageDy < 0) {
                        this.moveFlagY = false;
                    } else if (this.stageDy > 0) {
                        this.moveFlagY = true;
                    }
                    this.moveStart = false;
                }
                if (this.moveFlagX) {
                    if (this.stageDx > 0) {
                        this.stageDx -= 10;
                    } else {
                        this.stageDx = 0;
                    }
                } else if (this.stageDx < 0) {
                    this.stageDx += 10;
                } else {
                    this.stageDx = 0;
                }
                if (this.moveFlagY) {
                    if (this.stageDy > 0) {
                        this.stageDy -= 10;
                    } else {
                        this.stageDy = 0;
                    }
                } else if (this.stageDy < 0) {
                    this.stageDy += 10;
                } else {
                    this.stageDy = 0;
                }
                if (this.stageDx != 0 || this.stageDy != 0) break;
                this.mapReady = true;
                break;
            }
            case 4: {
                if (this.stageDy > -80) {
                    this.stageDy -= 10;
                    break;
                }
                if (this.stageDy < -80) {
                    this.stageDy += 10;
                    break;
                }
                this.mapReady = true;
                break;
            }
            case 6: {
                if (this.stageDx < 20) {
                    this.stageDx += 10;
                } else if (this.stageDx > 20) {
                    this.stageDx -= 10;
                }
                if (this.stageDy > -20) {
                    this.stageDy -= 10;
                } else if (this.stageDy < -20) {
                    this.stageDy += 10;
                }
                if (this.stageDx != 20 || this.stageDy != -20) break;
                this.mapReady = true;
                break;
            }
            case 7: {
                if (this.stageDy < 80) {
                    this.stageDy += 10;
                    break;
                }
                if (this.stageDy > 80) {
                    this.stageDy -= 10;
                    break;
                }
                this.mapReady = true;
                break;
            }
            case 8: {
                if (this.stageDy < 50) {
                    this.stageDy += 10;
                    break;
                }
                if (this.stageDy > 50) {
                    this.stageDy -= 10;
                    break;
                }
                this.mapReady = true;
            }
        }
    }

    /**
     * Draws a non-negative number right-aligned with its last digit at x, one 7x10 glyph per digit
     * taken from the "num" strip at 7 times the digit. For 305 it draws 5 at x, 0 at x - 7 and 3
     * at x - 14. The do-while gives 0 a single digit.
     */
    private static void drawNumber(Graphics g, int value, int x, int y) {
        int i = value;
        int digits = 0;
        do {
            ++digits;
        } while ((i /= 10) != 0);
        i = value;
        int j = 0;
        while (j < digits) {
            ResourceLoader.drawRegion(g, ResourceLoader.load("num"), 7 * (i % 10), 0, 7, 10, 0, x - 7 * j, y);
            i /= 10;
            ++j;
        }
    }

    /**
     * Draws the stage panel, with every piece shifted by panelX so the whole panel slides as one.
     * Sprites are picked from grids by selectedStage, and the two scores from SaveData are drawn
     * right-aligned.
     */
    private void drawStageSelect(Graphics g) {
        g.setColor(208, 159, 110);
        g.fillRect(0, 0, 240, 320);
        // The portrait sheet is three 57x56 cells wide: column selectedStage % 3 and row
        // selectedStage / 3. Stage 5 uses column 2 and row 1.
        ResourceLoader.drawRegion(g, ResourceLoader.load("roles"), selectedStage % 3 * 57, selectedStage / 3 * 56, 57, 56, 0, 28 + this.panelX, 37);
        ResourceLoader.drawRegion(g, ResourceLoader.load("leitai"), 0, 0, ResourceLoader.load("leitai").getWidth(), 14, 0, 28 + this.panelX, 95);
        // Banner sheets hold six 48-pixel rows each, so stage 7 uses sheet "bjz1" and row 1.
        ResourceLoader.drawRegion(g, ResourceLoader.load("bjz" + selectedStage / 6), 0, 48 * (selectedStage % 6), ResourceLoader.load("bjz" + selectedStage / 6).getWidth(), 48, 0, (240 - ResourceLoader.load("bjz" + selectedStage / 6).getWidth()) / 2 + this.panelX, 111);
        ResourceLoader.drawRegion(g, ResourceLoader.load("leitai"), 0, 14, ResourceLoader.load("leitai").getWidth(), 13, 0, 28 + this.panelX, 166);
        g.drawImage(ResourceLoader.load("tiaozl"), 83 + this.panelX, 168, 0);
        ResourceLoader.drawRegion(g, ResourceLoader.load("leitai"), 0, 27, ResourceLoader.load("leitai").getWidth(), 14, 0, 28 + this.panelX, 183);
        ResourceLoader.drawRegion(g, ResourceLoader.load("ltz" + this.level), selectedStage % 3 * 53, selectedStage / 3 * 14, 53, 14, 0, 61 + this.panelX, 183);
        g.drawImage(ResourceLoader.load("xc"), (240 - ResourceLoader.load("xc").getWidth()) / 2 + this.panelX, 199, 0);
        g.drawImage(ResourceLoader.load("kuang"), 240 - ResourceLoader.load("kuang").getWidth() + this.panelX, 320 - ResourceLoader.load("kuang").getHeight(), 0);
        ResourceLoader.drawRegion(g, ResourceLoader.load("pause"), 0, 13, 25, 13, 0, 203 + this.panelX, 303);
        ChessCanvas.drawNumber(g, SaveData.stageScores(selectedStage)[0], 83 + this.panelX + 46, 169);
        ChessCanvas.drawNumber(g, SaveData.stageScores(selectedStage)[1], 83 + this.panelX + 112, 169);
    }

    /**
     * Draws the title with two mode entries. The flag marker sits at y 143 or 167, 24 pixels per
     * flagCursor step.
     */
    private void drawTitle(Graphics g) {
        g.setColor(7995394);
        g.fillRect(0, 0, 240, 320);
        ResourceLoader.drawRegion(g, ResourceLoader.load("qpbg"), 0, 0, 240, 320, 0, 0, 0);
        ResourceLoader.drawRegion(g, ResourceLoader.load("qihun"), 0, 0, 192, 59, 0, 24, 30);
        ResourceLoader.drawRegion(g, ResourceLoader.load("moshi"), 0, 0, 75, 12, 0, 80, 167);
        ResourceLoader.drawRegion(g, ResourceLoader.load("moshi"), 0, 12, 75, 12, 0, 80, 143);
        ResourceLoader.drawRegion(g, ResourceLoader.load("flag"), 0, 0, 14, 12, 0, 60, 143 + this.flagCursor * 24);
        ResourceLoader.drawRegion(g, ResourceLoader.load("qq"), 0, 0, 240, 26, 0, 0, 294);
    }

    /**
     * Draws the option rows 30 pixels apart from y 65 with the cursor highlight and arrows on the
     * chosen row. In duel mode the computer-level row is left out and the rows after it move up
     * one place.
     */
    private void drawOptions(Graphics g) {
        g.setColor(208, 159, 110);
        g.fillRect(0, 0, 240, 320);
        g.drawImage(ResourceLoader.load("kuang2"), (240 - ResourceLoader.load("kuang2").getWidth()) / 2, 33, 0);
        if (this.fromMainMenu == 1) {
            ResourceLoader.drawRegion(g, loadImage("new"), 0, 0, loadImage("new").getWidth(), loadImage("new").getHeight() / 2, 0, 120 - loadImage("new").getWidth() / 2, 38);
        } else {
            ResourceLoader.drawRegion(g, loadImage("new1"), 0, 0, loadImage("new1").getWidth(), loadImage("new1").getHeight(), 0, 120 - loadImage("new1").getWidth() / 2, 38);
        }
        g.drawImage(ResourceLoader.load("kuang"), 240 - ResourceLoader.load("kuang").getWidth(), 320 - ResourceLoader.load("kuang").getHeight(), 0);
        ResourceLoader.drawRegion(g, ResourceLoader.load("pause"), 0, 13, 25, 13, 0, 203, 303);
        g.drawImage(ResourceLoader.load("kuang"), 0, 320 - ResourceLoader.load("kuang").getHeight(), 0);
        ResourceLoader.drawRegion(g, ResourceLoader.load("pause"), 0, 0, 25, 13, 0, 12, 303);
        ++this.optionAnim;
        if (this.optionAnim >= 8) {
            this.optionAnim = 0;
        }
        if (this.blinkPhase < 10) {
            ++this.blinkPhase;
        }
        int cursor = this.optionCursor;
        // Duel mode hides row 3, so cursor rows 4 to 7 are drawn one slot higher.
        if (ChessCanvas.duelMode && this.optionCursor > 3) {
            --cursor;
        }
        if (this.blinkPhase / 2 < 1) {
            ResourceLoader.drawRegion(g, ResourceLoader.load("option2"), 0, 0, 52, 30, 0, 34, 60 + 30 * cursor);
        } else if (this.blinkPhase / 2 < 2) {
            ResourceLoader.drawRegion(g, ResourceLoader.load("option2"), 52, 0, 101, 30, 0, 34, 60 + 30 * cursor);
        } else {
            ResourceLoader.drawRegion(g, ResourceLoader.load("option2"), 153, 0, 173, 30, 0, 34, 60 + 30 * cursor);
        }
        g.drawImage(loadImage("option1"), 137 - this.optionAnim / 2, 65 + 30 * cursor, 0);
        g.drawImage(loadImage("option"), 197 + this.optionAnim / 2, 65 + 30 * cursor, 0);
        if (ChessCanvas.duelMode) {
            ResourceLoader.drawRegion(g, ResourceLoader.load("choice"), 0, 231, 57, 15, 0, 43, 65);
            ResourceLoader.drawRegion(g, ResourceLoader.load("choice"), 0, 246 + 14 * this.optionValues[0], 57, 14, 0, 140, 65);
        } else {
            ResourceLoader.drawRegion(g, ResourceLoader.load("choice"), 0, 0, 57, 15, 0, 43, 65);
            ResourceLoader.drawRegion(g, ResourceLoader.load("choice"), 0, 13 * (this.optionValues[0] + 1) + 2, 57, 13, 0, 140, 65);
        }
        ResourceLoader.drawRegion(g, ResourceLoader.load("choice"), 0, 162, 57, 15, 0, 43, 95);
        // The choice sheet holds each value at its own offset: music value 0 reads from y 156 + 13
        // + 8 = 177 and value 1 from 190.
        ResourceLoader.drawRegion(g, ResourceLoader.load("choice"), 0, 156 + 13 * (this.optionValues[1] + 1) + 8, 57, 13, 0, 140, 95);
        ResourceLoader.drawRegion(g, ResourceLoader.load("choice"), 0, 216, 57, 15, 0, 43, 125);
        ResourceLoader.drawRegion(g, ResourceLoader.load("choice"), 0, 156 + 13 * (this.optionValues[2] + 1) + 8, 57, 13, 0, 140, 125);
        // base is the drawn slot of the handicap row: 4 normally, 3 in duel mode. In duel mode the
        // handicap row lands at y 155 and the three counts at 185, 215 and 245, minus their small
        // icon offsets.
        int base = 4;
        if (!ChessCanvas.duelMode) {
            ResourceLoader.drawRegion(g, ResourceLoader.load("choice"), 0, 108, 57, 15, 0, 43, 155);
            ResourceLoader.drawRegion(g, ResourceLoader.load("choice"), 0, 104 + 13 * (this.optionValues[3] + 1) + 6, 57, 13, 0, 140, 155);
        } else {
            --base;
        }
        ResourceLoader.drawRegion(g, ResourceLoader.load("choice"), 0, 41, 57, 15, 0, 43, 65 + base * 30);
        ResourceLoader.drawRegion(g, ResourceLoader.load("choice"), 0, 45 + 13 * (this.optionValues[4] + 1) - 2, 57, 13, 0, 140, 65 + base * 30);
        g.drawImage(ResourceLoader.load("rr"), 74, 65 + (base + 1) * 30 - 2 - 6, 0);
        g.drawImage(ResourceLoader.load("rn"), 74, 65 + (base + 2) * 30 - 2 - 6, 0);
        g.drawImage(ResourceLoader.load("rc"), 74, 65 + (base + 3) * 30 - 2 - 6, 0);
        g.drawImage(ResourceLoader.load("ca"), 110, 65 + (base + 1) * 30 + 2, 0);
        g.drawImage(ResourceLoader.load("ca"), 110, 65 + (base + 2) * 30 + 2, 0);
        g.drawImage(ResourceLoader.load("ca"), 110, 65 + (base + 3) * 30 + 2, 0);
        ResourceLoader.drawDigits(g, ResourceLoader.load("num"), 7, 10, 0, this.handicapRooks, 158, 65 + (base + 1) * 30 + 2);
        ResourceLoader.drawDigits(g, ResourceLoader.load("num"), 7, 10, 0, this.handicapKnights, 158, 65 + (base + 2) * 30 + 2);
        ResourceLoader.drawDigits(g, ResourceLoader.load("num"), 7, 10, 0, this.handicapCannons, 158, 65 + (base + 3) * 30 + 2);
    }

    /**
     * Draws the help page frame. An arrow hints at the other page: page 0 shows only the right
     * arrow and page 1 only the left.
     */
    private void drawHelp(Graphics g) {
        g.setColor(208, 159, 110);
        g.fillRect(0, 0, 240, 320);
        g.drawImage(ResourceLoader.load("kuang2"), (240 - ResourceLoader.load("kuang2").getWidth()) / 2, 33, 0);
        g.drawImage(ResourceLoader.load("help"), (240 - ResourceLoader.load("help").getWidth()) / 2 + 3, 29, 0);
        g.drawImage(ResourceLoader.load("kuang"), 240 - ResourceLoader.load("kuang").getWidth(), 320 - ResourceLoader.load("kuang").getHeight(), 0);
        ResourceLoader.drawRegion(g, ResourceLoader.load("pause"), 0, 13, 25, 13, 0, 203, 303);
        if (this.helpPage != 0) {
            g.drawImage(ResourceLoader.load("option1"), 120 - ResourceLoader.load("option1").getWidth() - 10, 320 - ResourceLoader.load("option1").getHeight() - 3, 0);
        }
        if (this.helpPage != 1) {
            g.drawImage(ResourceLoader.load("option"), 120 + 10, 320 - ResourceLoader.load("option1").getHeight() - 3, 0);
        }
    }

    private void drawAbout(Graphics g) {
        g.setColor(208, 159, 110);
        g.fillRect(0, 0, 240, 320);
        g.drawImage(ResourceLoader.load("kuang2"), (240 - ResourceLoader.load("kuang2").getWidth()) / 2, 33, 0);
        g.drawImage(ResourceLoader.load("about"), (240 - ResourceLoader.load("about").getWidth()) / 2, 39, 0);
        g.drawImage(ResourceLoader.load("kuang"), 240 - ResourceLoader.load("kuang").getWidth(), 320 - ResourceLoader.load("kuang").getHeight(), 0);
        ResourceLoader.drawRegion(g, ResourceLoader.load("pause"), 0, 13, 25, 13, 0, 203, 303);
        if (this.helpPage != 0) {
            g.drawImage(ResourceLoader.load("option1"), 120 - ResourceLoader.load("option1").getWidth() - 10, 320 - ResourceLoader.load("option1").getHeight() - 3, 0);
        }
        if (this.helpPage != 1) {
            g.drawImage(ResourceLoader.load("option"), 120 + 10, 320 - ResourceLoader.load("option1").getHeight() - 3, 0);
        }
    }

    /**
     * Draws seven entries 26 pixels apart from the "xcd" sheet cut into seven rows. The chosen
     * entry instead uses the "dcd" sheet and the highlight animation driven by blinkCounter.
     */
    private void drawMainMenu(Graphics g) {
        g.drawImage(loadImage("logo0"), 0, 0, 0);
        int i = 0;
        while (i < 7) {
            if (this.menuIndex != i) {
                ResourceLoader.drawRegion(g, loadImage("xcd"), 0, i * (loadImage("xcd").getHeight() / 7), loadImage("xcd").getWidth(), loadImage("xcd").getHeight() / 7, 0, 120 - loadImage("xcd").getWidth() / 2, 92 + i * 26);
            } else {
                if (++this.blinkCounter < 2) {
                    ResourceLoader.drawRegion(g, loadImage("kk"), 0, 0, 129, 29, 0, 56, 88 + i * 26);
                    ResourceLoader.drawRegion(g, loadImage("kk"), 0, 58, 64, 29, 0, -40, 88 + i * 26);
                    ResourceLoader.drawRegion(g, loadImage("kk"), 0, 58, 64, 29, 0, 216, 88 + i * 26);
                } else if (++this.blinkCounter < 4) {
                    ResourceLoader.drawRegion(g, loadImage("kk"), 0, 0, 129, 29, 0, 56, 88 + i * 26);
                    ResourceLoader.drawRegion(g, loadImage("kk"), 0, 58, 64, 29, 0, 0, 88 + i * 26);
                    ResourceLoader.drawRegion(g, loadImage("kk"), 0, 58, 64, 29, 0, 176, 88 + i * 26);
                } else if (++this.blinkCounter < 6) {
                    ResourceLoader.drawRegion(g, loadImage("kk"), 0, 0, 129, 29, 0, 56, 88 + i * 26);
                    ResourceLoader.drawRegion(g, loadImage("kk"), 0, 58, 64, 29, 0, 40, 88 + i * 26);
                    ResourceLoader.drawRegion(g, loadImage("kk"), 0, 58, 64, 29, 0, 136, 88 + i * 26);
                } else {
                    ResourceLoader.drawRegion(g, loadImage("kk"), 0, 29, 129, 29, 0, 56, 88 + i * 26);
                }
                ResourceLoader.drawRegion(g, loadImage("dcd"), 0, i * loadImage("dcd").getHeight() / 7, loadImage("dcd").getWidth(), loadImage("dcd").getHeight() / 7, 0, 120 - loadImage("dcd").getWidth() / 2, 88 + i * 26);
            }
            ++i;
        }
    }

    /**
     * Draws the logo screen. The bar drops to y 0, 16 and then 72 as logoTimer grows. From timer
     * 16 to 46 the prompt blinks, and clouds scroll as in the opening.
     */
    private void drawLogo(Graphics g) {
        ResourceLoader.drawRegion(g, loadImage("logo0"), 0, 0, 240, 320, 0, 0, 0);
        if (logoTimer < 2) {
            g.drawImage(loadImage("tiao"), 0, 0, 0);
        } else if (logoTimer < 4) {
            g.drawImage(loadImage("tiao"), 0, 16, 0);
        } else if (logoTimer < 7) {
            g.drawImage(loadImage("tiao"), 0, 72, 0);
        } else if (logoTimer < 10) {
            g.drawImage(loadImage("tiao"), 0, 72, 0);
        } else if (logoTimer < 13) {
            g.drawImage(loadImage("tiao"), 0, 72, 0);
        } else if (logoTimer < 16) {
            g.drawImage(loadImage("tiao"), 0, 72, 0);
        } else if (logoTimer < 47) {
            g.drawImage(loadImage("tiao"), 0, 72, 0);
            // scrollPos steps through 30 values; the prompt is hidden at 0, 80 and 160, three of
            // them.
            if (this.scrollPos % 80 != 0) {
                g.drawImage(loadImage("ry"), 240 - loadImage("ry").getWidth() >> 1, 190, 0);
            }
        }
        this.scrollPos += 8;
        if (this.scrollPos >= 240) {
            this.scrollPos = 0;
        }
        g.drawImage(loadImage("yun0"), 0 - this.scrollPos, 320 - loadImage("yun0").getHeight(), 0);
        g.drawImage(loadImage("yun1"), 0 + this.scrollPos, 320 - loadImage("yun1").getHeight(), 0);
        g.drawImage(loadImage("yun0"), 240 - this.scrollPos, 320 - loadImage("yun0").getHeight(), 0);
        g.drawImage(loadImage("yun1"), -240 + this.scrollPos, 320 - loadImage("yun1").getHeight(), 0);
    }

    /**
     * Draws the two-row sound and animation settings, 60 pixels apart from y 110, reusing the
     * highlight and arrow timing of the options screen.
     */
    private void drawSettings(Graphics g) {
        g.setColor(208, 159, 110);
        g.fillRect(0, 0, 240, 320);
        ++this.optionAnim;
        if (this.optionAnim >= 8) {
            this.optionAnim = 0;
        }
        if (this.blinkPhase < 10) {
            ++this.blinkPhase;
        }
        if (this.blinkPhase / 2 < 1) {
            ResourceLoader.drawRegion(g, ResourceLoader.load("option2"), 0, 0, 52, 30, 0, 34, 105 + 60 * this.optionCursor);
        } else if (this.blinkPhase / 2 < 2) {
            ResourceLoader.drawRegion(g, ResourceLoader.load("option2"), 52, 0, 101, 30, 0, 34, 105 + 60 * this.optionCursor);
        } else {
            ResourceLoader.drawRegion(g, ResourceLoader.load("option2"), 153, 0, 173, 30, 0, 34, 105 + 60 * this.optionCursor);
        }
        g.drawImage(loadImage("option1"), 137 - this.optionAnim / 2, 110 + 60 * this.optionCursor, 0);
        g.drawImage(loadImage("option"), 197 + this.optionAnim / 2, 110 + 60 * this.optionCursor, 0);
        ResourceLoader.drawRegion(g, ResourceLoader.load("choice"), 0, 162, 57, 15, 0, 43, 110);
        ResourceLoader.drawRegion(g, ResourceLoader.load("choice"), 0, 156 + 13 * (this.optionValues[1] + 1) + 8, 57, 13, 0, 140, 110);
        ResourceLoader.drawRegion(g, ResourceLoader.load("choice"), 0, 216, 57, 15, 0, 43, 170);
        ResourceLoader.drawRegion(g, ResourceLoader.load("choice"), 0, 156 + 13 * (this.optionValues[2] + 1) + 8, 57, 13, 0, 140, 170);
        g.drawImage(ResourceLoader.load("kuang"), 0, 320 - ResourceLoader.load("kuang").getHeight(), 0);
        ResourceLoader.drawRegion(g, ResourceLoader.load("pause"), 0, 0, 25, 13, 0, 12, 303);
    }

    /**
     * Settings input: up and down wrap the cursor over two rows and refresh its value. Left or
     * right toggles music or animation. The confirm key applies music and returns to the main
     * menu.
     */
    private void handleOptions() {
        if (this.isPressed(65538)) {
            this.optionCursor = ++this.optionCursor % 2;
            this.blinkPhase = 0;
            switch (this.optionCursor) {
                case 0: {
                    this.optionValues[1] = Settings.musicOn ? 0 : 1;
                    break;
                }
                case 1: {
                    this.optionValues[2] = this.animationOn ? 0 : 1;
                    break;
                }
            }
        } else if (this.isPressed(1025)) {
            this.blinkPhase = 0;
            this.optionCursor = (--this.optionCursor + 2) % 2;
            switch (this.optionCursor) {
                case 0: {
                    this.optionValues[1] = Settings.musicOn ? 0 : 1;
                    break;
                }
                case 1: {
                    this.optionValues[2] = this.animationOn ? 0 : 1;
                    break;
                }
            }
        } else if (this.isPressed(4100)) {
            switch (this.optionCursor) {
                case 0: {
                    Settings.musicOn = !Settings.musicOn;
                    this.optionValues[1] = Settings.musicOn ? 0 : 1;
                    break;
                }
                case 1: {
                    this.animationOn = !this.animationOn;
                    this.optionValues[2] = this.animationOn ? 0 : 1;
                    break;
                }
            }
        } else if (this.isPressed(16392)) {
            switch (this.optionCursor) {
                case 0: {
                    Settings.musicOn = !Settings.musicOn;
                    this.optionValues[1] = Settings.musicOn ? 0 : 1;
                    break;
                }
                case 1: {
                    this.animationOn = !this.animationOn;
                    this.optionValues[2] = this.animationOn ? 0 : 1;
                    break;
                }
            }
        }
        // Checked separately from the chain above, so a frame that moves or toggles can also
        // leave.
        if (this.isPressed(1048576)) {
            if (Settings.musicOn) {
                this.sound.play("/back.mid", -1);
            } else {
                this.sound.stop();
            }
            this.setScreen((byte)3);
        }
    }

    /**
     * Game loop. handleInput reads the keys latched last frame, updateKeys latches new ones,
     * updateState advances timers, and serviceRepaints waits for paint. Drawing and updating never
     * overlap.
     */
    public final void run() {
        while (this.running) {
            try {
                long frameStart = System.currentTimeMillis();
                this.handleInput();
                this.updateKeys();
                this.updateState();
                this.repaint();
                this.serviceRepaints();
                // Forces a collection when free heap drops below 307200 bytes (300 KB).
                if (Runtime.getRuntime().freeMemory() < 307200) {
                    System.gc();
                }
                this.lastFrameTime = System.currentTimeMillis();
                // Sleeps only the unused part of 80 ms. A 30 ms frame sleeps 50 ms; a frame over
                // 80 ms does not sleep.
                if (frameStart + 80 > this.lastFrameTime) {
                    Thread.sleep(frameStart + 80 - this.lastFrameTime);
                }
            }
            catch (InterruptedException e) {
                ResourceLoader.logError(e);
            }
        }
        // Reached only after running is cleared. Resources are released before the midlet is
        // destroyed.
        ChessCanvas.releaseResources();
        this.midlet.destroy();
    }

    /**
     * Advances per-screen timers and animations that are not tied to input.
     */
    private void updateState() {
        switch (this.screen) {
            case 1: {
                if (logoTimer >= 40) break;
                ++logoTimer;
                break;
            }
            case 2: {
                if (++logoTimer < 20) break;
                this.setScreen((byte)16);
                logoTimer = 0;
                break;
            }
            case 11: {
                if (++logoTimer < 20) break;
                this.setScreen((byte)16);
                logoTimer = 0;
                break;
            }
            case 13: {
                this.updateMap();
                break;
            }
            case 14: {
                this.updateIntroSlide();
                break;
            }
            case 15: {
                this.updateRoleSelect();
                break;
            }
            case 17: {
                this.updateOpening();
                break;
            }
            case 99: {
                // Slides the stage panel off to the left while a game starts. slideStep drives
                // panelX until it reaches -240, then resets to 0.
                if (this.slideStep < 11 && this.panelX > -240) {
                    this.panelX = -120 - 12 * this.slideStep;
                    ++this.slideStep;
                    break;
                }
                this.slideStep = 0;
            }
        }
    }

    private static void releaseResources() {
        ResourceLoader.release();
    }

    /**
     * Restores the option fields from the settings snapshot. Music, index 4, is not restored.
     */
    public final void loadSettings() {
        this.computerFirst = this.settings[0] == 1;
        this.handicap = this.settings[1];
        this.animationOn = this.settings[2] == 0;
        this.computerLevel = this.settings[3];
        this.handicapRooks = this.settings[5];
        this.handicapKnights = this.settings[6];
        this.handicapCannons = this.settings[7];
    }

    /**
     * Routes the latched keys to the current screen. Masks combine bits, so isPressed(4100) is
     * true for bit 4096 or bit 4.
     */
    private void handleInput() {
        if (this.hidden) {
            if (this.isPressed(4194079)) {
                this.playMusicForScreen();
                this.hidden = false;
            }
            return;
        }
        switch (this.screen) {
            case 1: {
                // The logo screen can be skipped only after 16 frames. The layout is measured
                // again on the way to the title.
                if (!this.isPressed(4194079) || logoTimer <= 16) break;
                logoTimer = 0;
                this.setScreen((byte)10);
                this.layoutCanvas();
                return;
            }
            case 3: {
                if (this.isPressed(1056784)) {
                    this.blinkCounter = 0;
                    switch (this.menuIndex) {
                        // Items 0 and 1 differ only in duelMode. Both go to the order page while
                        // savedProgress is 1, or else snapshot and reset the options and open
                        // them.
                        case 0: {
                            if (ChessCanvas.savedProgress == 1) {
                                this.setScreen((byte)21);
                                break;
                            }
                            ChessCanvas.mapLoaded = false;
                            this.optionCursor = 0;
                            this.fromMainMenu = 1;
                            // Indexes 0, 2 and 4 copy current values. The others are written
                            // through assignments that zero the live field first, so the snapshot
                            // holds 0 there.
                            this.settings[0] = this.computerFirst ? 1 : 0;
                            this.settings[1] = handicap = 0;
                            this.settings[2] = this.animationOn ? 0 : 1;
                            this.settings[3] = computerLevel = 0;
                            this.settings[4] = Settings.musicOn ? 0 : 1;
                            this.settings[5] = handicapRooks = 0;
                            this.settings[6] = handicapKnights = 0;
                            this.settings[7] = handicapCannons = 0;
                            this.optionValues[0] = 0;
                            this.computerFirst = false;
                            this.optionValues[1] = Settings.musicOn ? 0 : 1;
                            this.optionValues[2] = this.animationOn ? 0 : 1;
                            this.optionValues[3] = computerLevel = 0;
                            this.optionValues[4] = handicap = 0;
                            this.optionValues[5] = handicapRooks = 0;
                            this.optionValues[6] = handicapKnights = 0;
                            this.optionValues[7] = handicapCannons = 0;
                            ChessCanvas.duelMode = false;
                            this.loadedFromSave = false;
                            this.setScreen((byte)8);
                            break;
                        }
                        case 1: {
                            if (ChessCanvas.savedProgress == 1) {
                                this.setScreen((byte)21);
                                break;
                            }
                            ChessCanvas.mapLoaded = false;
                            this.optionCursor = 0;
                            this.fromMainMenu = 1;
                            this.settings[0] = this.computerFirst ? 1 : 0;
                            this.settings[1] = handicap = 0;
                            this.settings[2] = this.animationOn ? 0 : 1;
                            this.settings[3] = computerLevel = 0;
                            this.settings[4] = Settings.musicOn ? 0 : 1;
                            this.settings[5] = handicapRooks = 0;
                            this.settings[6] = handicapKnights = 0;
                            this.settings[7] = handicapCannons = 0;
                            this.optionValues[0] = 0;
                            this.computerFirst = false;
                            this.optionValues[1] = Settings.musicOn ? 0 : 1;
                            this.optionValues[2] = this.animationOn ? 0 : 1;
                            this.optionValues[3] = computerLevel = 0;
                            this.optionValues[4] = handicap = 0;
                            this.optionValues[5] = handicapRooks = 0;
                            this.optionValues[6] = handicapKnights = 0;
                            this.optionValues[7] = handicapCannons = 0;
                            ChessCanvas.duelMode = true;
                            this.loadedFromSave = false;
                            this.setScreen((byte)8);
                            break;
                        }
                        case 2: {
                            this.saveData.loadSlots();
                            this.setScreen((byte)19);
                            break;
                        }
                        case 3: {
                            this.setScreen((byte)20);
                            break;
                        }
                        case 4: {
                            this.setScreen((byte)16);
                            break;
                        }
                        case 5: {
                            this.textBox.show("2\u952e:\u2191   4\u952e:\u2190 \n6\u952e:\u2192    8\u952e:\u2193 \n5\u952e:\u786e\u5b9a \n\u5bfc\u822a\u952e:\u2191\u2193\u2190 \u2192\n\u4e2d\u952e:\u786e\u5b9a \n\u5de6\u8f6f\u952e:\u83dc\u5355/\u786e\u5b9a \n\u53f3\u8f6f\u952e:\u8fd4\u56de", 20, 60, 200, 222, 5);
                            this.textBox.cache = ResourceLoader.cache;
                            this.setScreen((byte)5);
                            break;
                        }
                        case 6: {
                            this.setScreen((byte)100);
                        }
                    }
                    // Every menu choice leaves the cursor back on the first item.
                    this.menuIndex = 0;
                    break;
                }
                if (this.isPressed(1025)) {
                    // Adds 7 before the remainder so the cursor wraps from the first item to the
                    // last.
                    this.menuIndex = (--this.menuIndex + 7) % 7;
                    this.blinkCounter = 0;
                    break;
                }
                if (!this.isPressed(65538)) break;
                this.menuIndex = ++this.menuIndex % 7;
                this.blinkCounter = 0;
                break;
            }
            case 5: {
                if (this.isPressed(2097152)) {
                    this.setScreen((byte)3);
                    break;
                }
                if (!this.isPressed(20492)) break;
                this.helpPage = ++this.helpPage % 2;
                break;
            }
            case 6: {
                if (!this.isPressed(2097152)) break;
                this.setScreen((byte)3);
                break;
            }
            case 8: {
                int i;
                if (this.isPressed(65538)) {
                    // Rows 5 to 7, the piece counts, are reachable only while handicap is 2,
                    // giving 8 rows instead of 5. From row 4 with 5 rows, down wraps to 0.
                    int count = this.handicap == 2 ? 8 : 5;
                    this.blinkPhase = 0;
                    this.optionCursor = ++this.optionCursor % count;
                    // Duel mode hides row 3, so moving down from 2 lands on 4 and moving up from 4
                    // lands on 2.
                    if (ChessCanvas.duelMode && this.optionCursor == 3) {
                        ++this.optionCursor;
                    }
                    // The new row's value is refreshed from its live field, and the switch below
                    // copies it back. Rows 0 to 4 therefore always show the live setting.
                    if (this.optionCursor == 0) {
                        this.optionValues[0] = this.computerFirst ? 1 : 0;
                    } else if (this.optionCursor == 1) {
                        this.optionValues[1] = Settings.musicOn ? 0 : 1;
                    } else if (this.optionCursor == 2) {
                        this.optionValues[2] = this.animationOn ? 0 : 1;
                    } else if (this.optionCursor == 3) {
                        this.optionValues[3] = this.computerLevel;
                    } else if (this.optionCursor == 4) {
                        this.optionValues[4] = this.handicap;
                    }
                    switch (this.optionCursor) {
                        case 0: {
                            this.computerFirst = this.optionValues[0] != 0;
                            break;
                        }
                        case 2: {
                            this.animationOn = this.optionValues[2] == 0;
                            break;
                        }
                        case 3: {
                            this.computerLevel = this.optionValues[3];
                            break;
                        }
                        case 4: {
                            this.handicap = this.optionValues[4];
                            break;
                        }
                        case 5: {
                            this.handicapRooks = this.optionValues[5];
                            break;
                        }
                        case 6: {
                            this.handicapKnights = this.optionValues[6];
                            break;
                        }
                        case 7: {
                            this.handicapCannons = this.optionValues[7];
                        }
                    }
                    break;
                }
                if (this.isPressed(1025)) {
                    int total = this.handicap == 2 ? 8 : 5;
                    this.blinkPhase = 0;
                    this.optionCursor = (--this.optionCursor + total) % total;
                    if (ChessCanvas.duelMode && this.optionCursor == 3) {
                        --this.optionCursor;
                    }
                    if (this.optionCursor == 0) {
                        this.optionValues[0] = this.computerFirst ? 1 : 0;
                    } else if (this.optionCursor == 1) {
                        this.optionValues[1] = Settings.musicOn ? 0 : 1;
                    } else if (this.optionCursor == 2) {
                        this.optionValues[2] = this.animationOn ? 0 : 1;
                    } else if (this.optionCursor == 3) {
                        this.optionValues[3] = this.computerLevel;
                    } else if (this.optionCursor == 4) {
                        this.optionValues[4] = this.handicap;
                    }
                    switch (this.optionCursor) {
                        case 0: {
                            this.computerFirst = this.optionValues[0] != 0;
                            break;
                        }
                        case 2: {
                            this.animationOn = this.optionValues[2] == 0;
                            break;
                        }
                        case 3: {
                            this.computerLevel = this.optionValues[3];
                            break;
                        }
                        case 4: {
                            this.handicap = this.optionValues[4];
                            break;
                        }
                        case 5: {
                            this.handicapRooks = this.optionValues[5];
                            break;
                        }
                        case 6: {
                            this.handicapKnights = this.optionValues[6];
                            break;
                        }
                        case 7: {
                            this.handicapCannons = this.optionValues[7];
                        }
                    }
                    break;
                }
                if (this.isPressed(4100)) {
                    // Steps the value back with wrap-around using the row's choice count n =
                    // length - 1: (v - 1 + n) % n. On row 3 (n = 3), 0 becomes 2.
                    this.optionValues[i = this.optionCursor] = (--this.optionValues[i] + optionLabels[i].length - 1) % (optionLabels[i].length - 1);
                    switch (this.optionCursor) {
                        case 0: {
                            this.computerFirst = this.optionValues[0] != 0;
                            break;
                        }
                        case 1: {
                            // Music applies at once: value 0 turns it on and starts the menu
                            // track, and value 1 stops it.
                            if (this.optionValues[1] == 0) {
                                Settings.musicOn = true;
                                this.sound.play("/back.mid", -1);
                                break;
                            }
                            Settings.musicOn = false;
                            this.sound.stop();
                            break;
                        }
                        case 2: {
                            this.animationOn = this.optionValues[2] == 0;
                            break;
                        }
                        case 3: {
                            this.computerLevel = this.optionValues[3];
                            break;
                        }
                        case 4: {
                            this.handicap = this.optionValues[4];
                            // Choosing handicap 2 moves the cursor to the first count row. Any
                            // other value zeroes all three counts and their shown values.
                            if (this.handicap == 2) {
                                ++this.optionCursor;
                            }
                            if (this.handicap == 2) break;
                            this.optionValues[5] = this.handicapRooks = 0;
                            this.optionValues[6] = this.handicapKnights = 0;
                            this.optionValues[7] = this.handicapCannons = 0;
                            break;
                        }
                        case 5: {
                            this.handicapRooks = this.optionValues[5];
                            break;
                        }
                        case 6: {
                            this.handicapKnights = this.optionValues[6];
                            break;
                        }
                        case 7: {
                            this.handicapCannons = this.optionValues[7];
                        }
                    }
                    break;
                }
                if (this.isPressed(16392)) {
                    // Steps forward with wrap-around: (v + 1) % n, so on a two-choice row 1 goes
                    // back to 0.
                    this.optionValues[i = this.optionCursor] = ++this.optionValues[i] % (optionLabels[i].length - 1);
                    switch (this.optionCursor) {
                        case 0: {
                            this.computerFirst = this.optionValues[0] != 0;
                            break;
                        }
                        case 1: {
                            if (this.optionValues[1] == 0) {
                                Settings.musicOn = true;
                                this.sound.play("/back.mid", -1);
                                break;
                            }
                            Settings.musicOn = false;
                            this.sound.stop();
                            break;
                        }
                        case 2: {
                            this.animationOn = this.optionValues[2] == 0;
                            break;
                        }
                        case 3: {
                            this.computerLevel = this.optionValues[3];
                            break;
                        }
                        case 4: {
                            this.handicap = this.optionValues[4];
                            if (this.handicap == 2) {
                                ++this.optionCursor;
                            }
                            if (this.handicap == 2) break;
                            this.optionValues[5] = this.handicapRooks = 0;
                            this.optionValues[6] = this.handicapKnights = 0;
                            this.optionValues[7] = this.handicapCannons = 0;
                            break;
                        }
                        case 5: {
                            this.handicapRooks = this.optionValues[5];
                            break;
                        }
                        case 6: {
                            this.handicapKnights = this.optionValues[6];
                            break;
                        }
                        case 7: {
                            this.handicapCannons = this.optionValues[7];
                        }
                    }
                    break;
                }
                // Confirm. Opened from the stage panel, it saves settings and starts a conquest
                // game for selectedStage. Opened from the main menu, it starts a free game with
                // the stage panel already off screen.
                if (this.isPressed(1048576)) {
                    this.nineHandicap = this.handicap == 1;
                    if (this.fromMainMenu == 0) {
                        this.saveState();
                        if (Settings.musicOn) {
                            this.sound.play("/back.mid", -1);
                        } else {
                            this.sound.stop();
                        }
                        ChessCanvas.conquestNewGame = true;
                        this.game = new ChessGame(this, -1, true, null);
                        this.game.computerLevel = 0;
                        this.game.newGameId = selectedStage;
                        if (Settings.musicOn) {
                            this.sound.stop();
                        }
                        this.setScreen((byte)99);
                        break;
                    }
                    this.sound.stop();
                    this.setScreen((byte)99);
                    selectedStage = -1;
                    this.game = new ChessGame(this, -1, true, null);
                    this.panelX = -240;
                    break;
                }
                // Back. From the stage panel, settings are saved and the panel returns. From the
                // main menu, the snapshot is restored and the menu returns.
                if (!this.isPressed(2097152)) break;
                if (this.fromMainMenu == 0) {
                    this.saveState();
                    if (Settings.musicOn) {
                        this.sound.play("/back.mid", -1);
                    } else {
                        this.sound.stop();
                    }
                    this.setScreen((byte)12);
                    break;
                }
                if (Settings.musicOn) {
                    this.sound.play("/back.mid", -1);
                } else {
                    this.sound.stop();
                }
                this.loadSettings();
                this.setScreen((byte)3);
                break;
            }
            case 10: {
                // One mask covers both directions; with two entries, either way simply flips
                // between 0 and 1.
                if (this.isPressed(66563)) {
                    this.flagCursor = ++this.flagCursor % 2;
                    break;
                }
                if (this.isPressed(1056784)) {
                    // Entry 1 starts a free game at once; entry 0 goes through the intro.
                    if (this.flagCursor == 1) {
                        this.sound.stop();
                        this.setScreen((byte)99);
                        this.game = new ChessGame(this, -1, true, null);
                        break;
                    }
                    this.setScreen((byte)14);
                    break;
                }
                if (!this.isPressed(2097152)) break;
                this.setScreen((byte)3);
                break;
            }
            case 12: {
                // Opens the options from the stage panel with fromMainMenu 0, resetting computer
                // level and handicap to 0.
                if (this.isPressed(512)) {
                    this.fromMainMenu = 0;
                    this.optionCursor = 0;
                    this.optionValues[0] = this.computerFirst ? 1 : 0;
                    this.optionValues[1] = Settings.musicOn ? 0 : 1;
                    this.optionValues[2] = this.animationOn ? 0 : 1;
                    this.optionValues[3] = computerLevel = 0;
                    this.optionValues[4] = handicap = 0;
                    this.setScreen((byte)8);
                    break;
                }
                // Starts the shown stage directly, with pendingStage folding the role in:
                // selectedStage + 9 * level.
                if (this.isPressed(2048)) {
                    ChessCanvas.conquestNewGame = false;
                    ChessCanvas.pendingStage = selectedStage + this.level * 9;
                    this.game = new ChessGame(this, ChessCanvas.pendingStage, false, null);
                    this.game.computerLevel = 0;
                    if (Settings.musicOn) {
                        this.sound.stop();
                    }
                    this.setScreen((byte)99);
                    break;
                }
                if (this.isPressed(2097152)) {
                    this.setScreen((byte)13);
                    if (Settings.musicOn) {
                        this.sound.play("/mapmove.mid", -1);
                    }
                    break;
                }
                if (this.isPressed(65538)) {
                    this.storyBox.showNext();
                    break;
                }
                if (!this.isPressed(1025)) break;
                this.storyBox.showPrev();
                break;
            }
            case 13: {
                this.handleMap();
                break;
            }
            case 14: {
                this.handleIntro();
                break;
            }
            case 15: {
                this.handleRoleSelect();
                break;
            }
            case 16: {
                this.handleOptions();
                break;
            }
            case 17: {
                // The opening can be skipped only after frame 32; its counters are reset so it
                // replays from the start next time.
                if (!this.isPressed(4194079) || this.logoFrame < 32) break;
                this.logoFrame = 0;
                this.logoRound = 0;
                this.logoTick = 0;
                this.setScreen((byte)1);
                break;
            }
            case 19: {
                this.handleSaveMenu();
                break;
            }
            case 20: {
                if (this.isPressed(1056784)) {
                    this.openPurchaseUrl();
                    break;
                }
                if (!this.isPressed(2097152)) break;
                if (Settings.musicOn) {
                    this.sound.play("/back.mid", -1);
                }
                this.setScreen((byte)3);
                break;
            }
            // Order page states. From 0, select calls requestOrder, which only moves to 1. The
            // next frame in state 1 then calls it again to make the request. The wait text is
            // therefore painted once before the blocking request runs on this thread.
            case 21: {
                switch (ChessCanvas.orderStatus) {
                    case 0: {
                        if (this.isPressed(1056784) && ChessCanvas.orderStatus == 0) {
                            ChessCanvas.requestOrder();
                        }
                        if (!this.isPressed(2097152)) break;
                        this.setScreen((byte)3);
                        break;
                    }
                    case 2: {
                        if (!this.isPressed(2097152)) break;
                        this.setScreen((byte)3);
                        ChessCanvas.orderStatus = 0;
                        break;
                    }
                    case 1: {
                        if (this.isPressed(2097152)) {
                            ChessCanvas.orderStatus = 0;
                        }
                        try {
                            ChessCanvas.requestOrder();
                            break;
                        }
                        catch (Exception e) {
                            ChessCanvas.orderStatus = 103;
                            break;
                        }
                    }
                    // After a failure, back returns to the offer, while select sets 1 so the next
                    // frame sends the request again.
                    case 7: {
                        if (this.isPressed(2097152)) {
                            ChessCanvas.orderStatus = 0;
                        }
                        if (!this.isPressed(1056784)) break;
                        ChessCanvas.orderStatus = 1;
                        break;
                    }
                    case 3: {
                        if (!this.isPressed(2097152)) break;
                        ChessCanvas.orderStatus = 0;
                        break;
                    }
                }
                break;
            }
            case 22: {
                // Quitting a game records its result for stage id % 9 as a win when gameResult is
                // 1. It uses oldGameId when set, otherwise newGameId unless that is -1.
                if (this.isPressed(1056784)) {
                    this.setScreen((byte)3);
                    if (this.game.oldGameId != -1) {
                        SaveData.recordResult(this.game.oldGameId % 9, this.game.gameResult == 1);
                    } else if (this.game.oldGameId == -1 && this.game.newGameId != -1) {
                        SaveData.recordResult(this.game.newGameId % 9, this.game.gameResult == 1);
                    }
                    if (Settings.musicOn) {
                        this.sound.stop();
                        this.sound.play("/back.mid", -1);
                    }
                    // A game started from the main menu restores the option snapshot taken there.
                    if (this.fromMainMenu == 1) {
                        this.loadSettings();
                    }
                    this.game = null;
                    ChessGame.menuOpen = false;
                    break;
                }
                if (!this.isPressed(2097152)) break;
                this.setScreen((byte)99);
                break;
            }
            case 23: {
                if (!this.isPressed(2097152)) break;
                this.setScreen((byte)99);
                break;
            }
            case 31: {
                // Keys count only while the sound question is showing. Either answer ends that
                // phase and starts the splash animation; accepting also plays "sound1" once as
                // MIDI.
                if (!this.introPhaseTwo) break;
                if (this.isPressed(1048576)) {
                    Settings.musicOn = true;
                    this.optionValues[1] = 0;
                    this.musicPlaying = true;
                    this.fadeIn = true;
                    this.introPhaseTwo = false;
                    this.playMusic("sound1", false, 1);
                    break;
                }
                if (!this.isPressed(2097152)) break;
                Settings.musicOn = false;
                this.optionValues[1] = 1;
                this.musicPlaying = false;
                this.fadeIn = true;
                this.introPhaseTwo = false;
                break;
            }
            case 99: {
                this.game.handleKeys();
                break;
            }
            case 100: {
                this.handleExitPrompt();
            }
        }
    }

    /**
     * Persists four settings in the order the constructor reads them: computer first (1 = yes),
     * handicap, computer level, music (0 = on).
     */
    public final void saveState() {
        SaveData.saveSettings(new int[]{this.computerFirst ? 1 : 0, this.handicap, this.computerLevel, Settings.musicOn ? 0 : 1});
    }

    /**
     * Called on the system event thread. Bits are ORed under the object lock, so several presses
     * between frames all survive until updateKeys copies them.
     */
    public final synchronized void keyPressed(int key) {
        this.pressedBuffer |= ResourceLoader.keyBits(key);
    }

    public final synchronized void keyReleased(int key) {
        this.releasedBuffer |= ResourceLoader.keyBits(key);
    }

    /**
     * Latches and clears both buffers in one locked step, so no event lands between the read and
     * the clear. heldKeys gains new presses and drops releases.
     */
    private synchronized void updateKeys() {
        this.pressedKeys = this.pressedBuffer;
        this.releasedKeys = this.releasedBuffer;
        this.heldKeys |= this.pressedKeys;
        this.heldKeys &= ~this.releasedKeys;
        this.pressedBuffer = 0;
        this.releasedBuffer = 0;
    }

    /**
     * True when any bit of the mask was pressed in the latched frame.
     */
    public final boolean isPressed(int key) {
        if ((this.pressedKeys & key) != 0) {
            return true;
        }
        return false;
    }

    private static Image loadImage(String name) {
        return ResourceLoader.load(name);
    }

    /**
     * Remembers the screen, stops music and enters the hidden state. The loop keeps running, but
     * input is reduced to the resume key.
     */
    public final void hideNotify() {
        System.out.println("hidenotify" + this.screen);
        this.savedScreen = this.screen;
        if (Settings.musicOn) {
            this.sound.stop();
        }
        this.hidden = true;
    }

    /**
     * Restores the saved screen unless the current one is homeScreen. Returning to a game also
     * opens its in-game menu.
     */
    public final void showNotify() {
        if (this.screen != this.homeScreen) {
            this.screen = this.savedScreen;
            if (this.savedScreen == 99) {
                ChessGame.menuOpen = true;
            }
        }
    }

    private static void clearScreen(Graphics g) {
        g.setColor(208, 159, 110);
        g.fillRect(0, 0, 240, 320);
    }

    private void drawMore(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, 240, 320);
        ResourceLoader.drawRegion(g, loadImage("more"), 54, 18, 80, 11, 0, 80, 154);
        ResourceLoader.drawRegion(g, loadImage("more"), 73, 90, 11, 11, 0, 2, 305);
        ResourceLoader.drawRegion(g, loadImage("more"), 85, 90, 11, 11, 0, 227, 305);
    }

    private void drawLast(Graphics g) {
        g.drawImage(loadImage("last"), 0, 0, 0);
        ResourceLoader.drawRegion(g, loadImage("more"), 54, 36, 77, 48, 0, 81, 136);
        ResourceLoader.drawRegion(g, loadImage("more"), 0, 90, 23, 11, 0, 2, 305);
        ResourceLoader.drawRegion(g, loadImage("more"), 48, 90, 23, 11, 0, 215, 305);
    }

    private void drawLastBanner(Graphics g) {
        g.drawImage(loadImage("last"), 0, 0, 0);
        ResourceLoader.drawRegion(g, loadImage("more"), 0, 0, 200, 11, 0, 20, 136);
        ResourceLoader.drawRegion(g, loadImage("more"), 0, 90, 23, 11, 0, 2, 305);
        ResourceLoader.drawRegion(g, loadImage("more"), 24, 90, 23, 11, 0, 215, 305);
    }

    /**
     * Asks the platform to open the purchase page, then always stops the game loop. If the request
     * cannot be handled, the error is printed before stopping.
     */
    private void openPurchaseUrl() {
        String purchaseUrl = "http://portal.example/gamecms/go/jpgd";
        try {
            this.midlet.platformRequest(purchaseUrl);
        }
        catch (ConnectionNotFoundException cfe) {
            cfe.printStackTrace();
            System.out.println("Open URL fail");
        }
        this.stopRunning();
    }

    private void stopRunning() {
        this.running = false;
    }

    /**
     * First select shows the second page, and a second select opens the purchase page. Back before
     * confirming returns to the game if its menu was open, or else to the main menu. Back after
     * confirming ends the app.
     */
    private void handleExitPrompt() {
        if (this.isPressed(1056784)) {
            if (!this.confirmed) {
                this.confirmed = true;
                this.showMore = true;
            } else {
                this.openPurchaseUrl();
            }
        } else if (this.isPressed(2097152)) {
            if (!this.confirmed) {
                if (Settings.musicOn) {
                    this.sound.play("/back.mid", -1);
                }
                if (ChessGame.menuOpen) {
                    this.setScreen((byte)99);
                } else {
                    this.setScreen((byte)3);
                }
            } else {
                this.stopRunning();
            }
        }
    }

    /**
     * Performs the order request in two calls. With status 0 it only sets 1. On the next call it
     * sends a zero-length POST and reads the body. It maps the status code in the body to
     * orderStatus, the message lines and the stored progress.
     */
    private static void requestOrder() {
        if (orderStatus == 0) {
            orderStatus = 1;
            return;
        }
        HttpConnection httpConnection = null;
        InputStream input = null;
        String url = new StringBuffer("http://billing.example/bizcontrol/OrderSingleGame?sender=").append(senderId).append("&cpId=").append(cpId).append("&cpServiceId=").append(cpServiceId).append("&channelId=").append(channelId).toString();
        String host0 = null;
        int i = 0;
        int slash = 0;
        // send the request through the WAP gateway and pass the real host in X-Online-Host
        if ((i = url.indexOf("//")) != -1) {
            i += 2;
            if ((slash = url.indexOf(47, i)) != -1) {
                host0 = url.substring(i, slash);
                url = new StringBuffer("http://10.0.0.172:80").append(url.substring(slash)).toString();
            } else {
                host0 = url.substring(i);
                url = "http://10.0.0.172:80";
            }
        }
        try {
            // Mode 1 is Connector.READ, and true asks for timeout exceptions.
            httpConnection = (HttpConnection)Connector.open(url, 1, true);
            if (host0 != null) {
                httpConnection.setRequestProperty("X-Online-Host", host0);
            }
            httpConnection.setRequestMethod("POST");
            httpConnection.setRequestProperty("accept", "application/vnd.oma.dd+xml, */*");
            httpConnection.setRequestProperty("User-Agent", "Profile/MIDP-2.0 Configuration/CLDC-1.0");
            httpConnection.setRequestProperty("Content-Length", "0");
            httpConnection.setRequestProperty("Content-Language", "en-US");
            int responseCode = httpConnection.getResponseCode();
            if (responseCode == 200) {
                input = ((InputConnection)httpConnection).openInputStream();
            }
            int len;
            // Reads exactly the advertised length, looping because read may return fewer bytes.
            // The value after "status=" up to the next carriage return becomes orderCode.
            if ((len = (int)((ContentConnection)httpConnection).getLength()) > 0) {
                int actual = 0;
                int bytesread = 0;
                byte[] raw = new byte[len];
                while (actual != len && bytesread != -1) {
                    bytesread = input.read(raw, actual, len - actual);
                    actual += bytesread;
                }
                String msg = new String(raw);
                String tmp = msg.substring(msg.indexOf("hRet=") + 5);
                tmp.substring(0, tmp.indexOf("\r"));
                tmp = msg.substring(msg.indexOf("status=") + 7);
                orderCode = tmp.substring(0, tmp.indexOf("\r"));
            }
            if (orderCode.equals("1500") && !fallbackCode.equals("")) {
                orderCode = fallbackCode;
            }
            orderStatus = 7;
            // "1300" and "1301" both count as success (status 3) and store savedProgress 2; only
            // "1300" sets buyOk and writes the buy flag. The listed failure codes fill three
            // message lines with status 2. Any other code puts an error line in slot 0 with status
            // 99.
            if (orderCode.equals("1300")) {
                buyOk = true;
                buyConfirmed = true;
                ChessCanvas.saveBuyFlag();
                orderStatus = 3;
                savedProgress = 2;
                ChessCanvas.saveProgress();
            } else if (orderCode.equals("1301")) {
                buyOk = false;
                buyConfirmed = true;
                savedProgress = 2;
                orderStatus = 3;
                ChessCanvas.saveProgress();
            } else if (orderCode.equals("1316")) {
                orderMessages[orderMessages.length - 3] = "\u8bf7\u786e\u8ba4\u60a8\u5df2\u7ecf";
                orderMessages[orderMessages.length - 2] = "\u5b9a\u8d2d\u4e86\u5305\u6708\u5957\u9910";
                orderMessages[orderMessages.length - 1] = "\u72b6\u6001\u7801\uff1a1316";
                orderStatus = 2;
            } else if (orderCode.equals("115")) {
                orderMessages[orderMessages.length - 3] = "\u60a8\u8fd8\u6ca1\u6709\u8ba2\u8d2d\u672c";
                orderMessages[orderMessages.length - 2] = "\u4e1a\u52a1\uff0c\u8bf7\u5148\u8ba2\u8d2d";
                orderMessages[orderMessages.length - 1] = "\u72b6\u6001\u7801\uff1a115";
                orderStatus = 2;
            } else if (orderCode.equals("118")) {
                orderMessages[orderMessages.length - 3] = "\u60a8\u5df2\u7ecf\u8ba2\u8d2d\u672c";
                orderMessages[orderMessages.length - 2] = "\u4e1a\u52a1";
                orderMessages[orderMessages.length - 1] = "\u72b6\u6001\u7801\uff1a118";
                orderStatus = 2;
            } else if (orderCode.equals("139")) {
                orderMessages[orderMessages.length - 3] = "\u60a8\u7684\u624b\u673a\u53f7\u7801\u65e0";
                orderMessages[orderMessages.length - 2] = "\u6cd5\u4f7f\u7528\u672c\u4e1a\u52a1";
                orderMessages[orderMessages.length - 1] = "\u72b6\u6001\u7801\uff1a139";
                orderStatus = 2;
            } else if (orderCode.equals("140")) {
                orderMessages[orderMessages.length - 3] = "\u60a8\u6ca1\u6709\u70b9\u64ad\u672c";
                orderMessages[orderMessages.length - 2] = "\u4e1a\u52a1";
                orderMessages[orderMessages.length - 1] = "\u72b6\u6001\u7801\uff1a140";
                orderStatus = 2;
            } else if (orderCode.equals("141")) {
                orderMessages[orderMessages.length - 3] = "\u60a8\u7684\u624b\u673a\u53f7\u7801\u65e0";
                orderMessages[orderMessages.length - 2] = "\u6cd5\u4f7f\u7528\u672c\u4e1a\u52a1";
                orderMessages[orderMessages.length - 1] = "\u72b6\u6001\u7801\uff1a141";
                orderStatus = 2;
            } else if (orderCode.equals("1832")) {
                orderMessages[orderMessages.length - 3] = "\u6b64\u4e1a\u52a1\u672a\u4e0a\u7ebf\uff0c";
                orderMessages[orderMessages.length - 2] = "\u656c\u8bf7\u671f\u5f85";
                orderMessages[orderMessages.length - 1] = "\u72b6\u6001\u7801\uff1a1832";
                orderStatus = 2;
            } else if (orderCode.equals("1836")) {
                orderMessages[orderMessages.length - 3] = "\u6b64\u4e1a\u52a1\u5f85\u6d4b\u8bd5";
                orderMessages[orderMessages.length - 2] = "\u72b6\u6001\u7801\uff1a1836";
                orderMessages[orderMessages.length - 1] = "";
                orderStatus = 2;
            } else if (orderCode.equals("1874")) {
                orderMessages[orderMessages.length - 3] = "\u60a8\u7684\u624b\u673a\u53f7\u7801\u65e0";
                orderMessages[orderMessages.length - 2] = "\u6cd5\u4f7f\u7528\u672c\u4e1a\u52a1";
                orderMessages[orderMessages.length - 1] = "\u72b6\u6001\u7801\uff1a1874";
                orderStatus = 2;
            } else if (orderCode.equals("1875")) {
                orderMessages[orderMessages.length - 3] = "\u65e0\u6cd5\u83b7\u53d6\u60a8\u7684\u624b";
                orderMessages[orderMessages.length - 2] = "\u673a\u53f7\u8bf7\u7a0d\u5019\u518d\u8bd5";
                orderMessages[orderMessages.length - 1] = "\u72b6\u6001\u7801\uff1a1875";
                orderStatus = 2;
            } else if (orderCode.equals("1877")) {
                orderMessages[orderMessages.length - 3] = "\u8bf7\u4f7f\u7528\u624b\u673a\u8bbf\u95ee";
                orderMessages[orderMessages.length - 2] = "\u72b6\u6001\u7801\uff1a1877";
                orderMessages[orderMessages.length - 1] = "";
                orderStatus = 2;
            } else if (orderCode.equals("1500")) {
                orderMessages[orderMessages.length - 3] = "\u8bf7\u4ece\u6b63\u89c4\u6e20\u9053";
                orderMessages[orderMessages.length - 2] = "\u4e0b\u8f7d\u672c\u4e1a\u52a1";
                orderMessages[orderMessages.length - 1] = "\u72b6\u6001\u7801\uff1a1500";
                orderStatus = 2;
            } else {
                orderMessages[orderMessages.length - 4] = new StringBuffer("\u9519\u8bef\u53f7:").append(orderCode).toString();
                orderStatus = 99;
            }
            if (input != null) {
                input.close();
            }
            if (httpConnection == null) return;
            {
                httpConnection.close();
                return;
            }
        }
        catch (Exception e) {
            // Any exception during the request ends in status 2 with a three-line message.
            // Failures while closing then set 100 for the stream or 101 for the connection.
            orderMessages[orderMessages.length - 3] = "\u8bf7\u786e\u8ba4\u60a8\u5df2\u7ecf";
            orderMessages[orderMessages.length - 2] = "\u6b63\u786e\u5730\u914d\u7f6e\u4e86";
            orderMessages[orderMessages.length - 1] = "\u624b\u673a\u7684\u4e0a\u7f51\u65b9\u5f0f";
            orderStatus = 2;
            if (input != null) {
                try {
                    input.close();
                }
                catch (IOException ie) {
                    ie.printStackTrace();
                    orderStatus = 100;
                }
            }
            if (httpConnection == null) return;
            try {
                httpConnection.close();
                return;
            }
            catch (IOException ie) {
                ie.printStackTrace();
                orderStatus = 101;
                return;
            }
        }
    }

    /**
     * Writes a one-byte record 1 holding buyConfirmed into the "buyGame" store. The store is
     * opened without create, so if it does not exist the exception is printed and nothing is
     * written.
     */
    private static void saveBuyFlag() {
        byte[] rec = new byte[2];
        try {
            RecordStore rs = RecordStore.openRecordStore("buyGame", false);
            rec[0] = buyConfirmed ? (byte)1 : (byte)0;
            rs.setRecord(1, rec, 0, rec.length - 1);
            rs.closeRecordStore();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Serialises savedProgress as a 4-byte DataOutputStream int and stores it as record 1 of
     * "goldfufei". It replaces the record when one exists and otherwise adds the first one. Errors
     * are swallowed.
     */
    public static void saveProgress() {
        ByteArrayOutputStream baout = null;
        DataOutputStream p = null;
        byte[] buf = null;
        try {
            baout = new ByteArrayOutputStream();
            p = new DataOutputStream(baout);
            p.writeInt(savedProgress);
            buf = baout.toByteArray();
            baout.close();
            p.close();
        }
        catch (Exception e) {
        }
        try {
            RecordStore rs = null;
            rs = RecordStore.openRecordStore("goldfufei", true);
            if (rs.getNumRecords() > 0) {
                rs.setRecord(1, buf, 0, buf.length);
            } else {
                rs.addRecord(buf, 0, buf.length);
            }
        }
        catch (Exception exception) {
        }
    }

    /**
     * Reads the int back from record 1 of "goldfufei". It returns true only when a record existed
     * and was read; an empty store or any error returns false and leaves savedProgress as it was.
     */
    private static boolean loadProgress() {
        ByteArrayInputStream bain = null;
        DataInputStream p = null;
        try {
            RecordStore rs = null;
            rs = RecordStore.openRecordStore("goldfufei", true);
            if (rs.getNumRecords() > 0) {
                byte[] buf = rs.getRecord(1);
                bain = new ByteArrayInputStream(buf);
                p = new DataInputStream(bain);
                savedProgress = p.readInt();
                p.close();
                return true;
            }
        }
        catch (Exception e) {
            return false;
        }
        return false;
    }

    /**
     * Runs the splash and sound prompt from soundFrame and the phase flags. It ends by moving on
     * with setScreen: to the options (16) on 128-wide screens and to the opening (17) elsewhere.
     */
    private void drawSoundAsk(Graphics g) {
        if (this.hasLogos) {
            ++this.soundFrame;
            g.setClip(0, 0, screenWidth, screenHeight);
            System.out.println("sound_index= " + this.soundFrame);
            // The short path shows the logo for frames 1 to 20, logo 2 on white for 21 to 40 and
            // logo 4 for 41 to 70. It then drops the images and goes to the options, which become
            // the home screen.
            if (this.soundFrame > 70) {
                this.logoImage = null;
                this.logoImages[4] = null;
                this.logoImages[2] = null;
                this.setScreen((byte)16);
                this.homeScreen = 16;
                animIndex = 0;
                return;
            }
            if (this.soundFrame > 40) {
                g.setColor(0xFFFFFF);
                g.fillRect(0, 0, screenWidth, screenHeight);
                g.drawImage(this.logoImages[4], screenWidth / 2, screenHeight / 2 - 10, 3);
            } else if (this.soundFrame > 20) {
                g.setColor(0xFFFFFF);
                g.fillRect(0, 0, screenWidth, screenHeight);
                g.drawImage(this.logoImages[2], screenWidth / 2, screenHeight / 2 - 10, 3);
            } else if (this.soundFrame > 0) {
                g.setColor(0);
                g.fillRect(0, 0, screenWidth, screenHeight);
                g.drawImage(this.logoImage, screenWidth / 2, screenHeight / 2 - 20, 3);
            }
            return;
        }
        g.setClip(0, 0, screenWidth, screenHeight);
        // The logo holds for 21 frames before the sound question appears. handleInput ends phase
        // two when a choice is made.
        if (this.introPhaseOne) {
            g.setColor(0);
            g.fillRect(0, 0, screenWidth, screenHeight);
            g.drawImage(this.logoImage, screenWidth / 2, screenHeight / 2 - 20, 3);
            if (this.introPhaseOne && ++this.soundFrame > 20) {
                this.introPhaseOne = false;
                this.soundFrame = 0;
            }
        } else if (this.introPhaseTwo) {
            g.setColor(0);
            g.fillRect(0, 0, screenWidth, screenHeight);
            g.drawImage(this.logoImage, screenWidth / 2, screenHeight / 2 - 20, 3);
            ++this.soundFrame;
            g.setColor(0xFF0000);
            // Anchor 36 is LEFT|BOTTOM, so the prompt image sits in the bottom-left corner.
            g.drawImage(this.soundAskImage, 0, screenHeight, 36);
        } else if (this.fadeIn) {
            // Advances one animTable row per frame and stops at the last row, which is then held
            // in the final phase.
            if (++ChessCanvas.animIndex >= this.animTable.length - 1) {
                this.fadeIn = false;
                this.soundFrame = 0;
            }
            this.drawSoundAnim(g);
        } else {
            g.setColor(0);
            g.fillRect(0, 0, g.getClipWidth(), g.getClipHeight());
            this.drawSoundAnim(g);
            ++this.soundFrame;
            // Waits at least 20 frames. When sound was accepted, it also waits until the started
            // track is no longer STARTED, then frees every splash image and moves to the opening.
            if (this.soundFrame > 20 && (!this.musicPlaying || Settings.player.getState() != Player.STARTED)) {
                this.setScreen((byte)17);
                this.homeScreen = 3;
                this.logoImage = null;
                this.soundAskImage = null;
                this.bgImage = null;
                this.logoImages = null;
                this.leftImage = null;
                this.rightImage = null;
                animIndex = 0;
            }
        }
    }

    /**
     * Draws one animTable row over the background in three columns. Each column reads a (type,
     * value) pair: -1 draws nothing, 5 picks a picture through spriteIds, and other types draw
     * logoImages[type]. Types 3 and 4 use the first and third column's x.
     */
    private void drawSoundAnim(Graphics g) {
        g.setClip(0, 0, g.getClipWidth(), g.getClipHeight());
        g.setColor(0);
        g.fillRect(0, 0, g.getClipWidth(), g.getClipHeight());
        g.drawImage(this.bgImage, screenWidth / 2, screenHeight / 2, 3);
        for (int i = 0; i < 3; i++) {
            if (this.animTable[ChessCanvas.animIndex][i * 2] != -1) {
                int lefttmp = this.columnX[i];
                if (this.animTable[ChessCanvas.animIndex][i * 2] == 3) {
                    lefttmp = this.columnX[0];
                } else if (this.animTable[ChessCanvas.animIndex][i * 2] == 4) {
                    lefttmp = this.columnX[2];
                }
                if (this.animTable[ChessCanvas.animIndex][i * 2] == 5) {
                    // Only columns 1 and 2 are nudged one pixel left when drawing the side
                    // pictures.
                    int[] xShift = new int[3];
                    xShift[1] = -1;
                    xShift[2] = -1;
                    if (this.animTable[ChessCanvas.animIndex][i * 2 + 1] == this.spriteIds[0]) {
                        g.drawImage(this.leftImage, lefttmp + xShift[i], this.baseY + 55, 17);
                    } else if (this.animTable[ChessCanvas.animIndex][i * 2 + 1] == this.spriteIds[1]) {
                        g.drawImage(this.logoImages[this.animTable[ChessCanvas.animIndex][i * 2]], lefttmp, this.baseY + 28 + 55, 3);
                    } else if (this.animTable[ChessCanvas.animIndex][i * 2 + 1] == this.spriteIds[2]) {
                        g.drawImage(this.rightImage, lefttmp + xShift[i], this.baseY + 55, 17);
                    }
                } else {
                    // y is the row value plus baseY + 83. On a 240x320 screen baseY is 80, so a
                    // value of 5 gives y 168. Anchor 3 centres the image on that point.
                    g.drawImage(this.logoImages[this.animTable[ChessCanvas.animIndex][i * 2]], lefttmp, this.animTable[ChessCanvas.animIndex][i * 2 + 1] + this.baseY + 28 + 55, 3);
                }
            }
        }
    }

    /**
     * Records the real canvas size and loads the splash images. A 128-wide screen loads only three
     * and takes the short path. Other widths load the full set, choose 240-specific or generic
     * background and prompt, and place the three columns.
     */
    private void loadLogos() {
        int spread;
        ChessCanvas.screenWidth = this.getWidth();
        ChessCanvas.screenHeight = this.getHeight();
        if (ChessCanvas.screenWidth == 128) {
            this.hasLogos = true;
            try {
                this.logoImages = new Image[6];
                this.logoImage = Image.createImage("/logo/gameLogo.png");
                this.logoImages[2] = Image.createImage("/logo/logo2.png");
                this.logoImages[4] = Image.createImage("/logo/logo4.png");
            }
            catch (Exception e) {
            }
            return;
        }
        try {
            this.logoImage = Image.createImage("/logo/gameLogo.png");
            if (ChessCanvas.screenWidth == 240) {
                this.bgImage = Image.createImage("/logo/bg.png");
                this.soundAskImage = Image.createImage("/logo/soundAsk.png");
            } else {
                this.bgImage = Image.createImage("/logo/z_bg.png");
                this.soundAskImage = Image.createImage("/logo/z_soundAsk.png");
            }
            this.logoImages = new Image[6];
            int i = 0;
            while (i < 6) {
                this.logoImages[i] = Image.createImage("/logo/logo" + i + ".png");
                ++i;
            }
            this.leftImage = Image.createImage("/logo/logo51.png");
            this.rightImage = Image.createImage("/logo/logo52.png");
        }
        catch (Exception e) {
            System.out.println("there is a error when init");
        }
        // Columns spread 70 pixels on 240-wide screens and 53 elsewhere. A 176-wide screen gets
        // centres 33, 88 and 141.
        spread = ChessCanvas.screenWidth == 240 ? 70 : 53;
        this.columnX[0] = ChessCanvas.screenWidth / 2 - (spread + 2);
        this.columnX[1] = ChessCanvas.screenWidth / 2;
        this.columnX[2] = ChessCanvas.screenWidth / 2 + spread;
        this.baseY = ChessCanvas.screenHeight / 2 - 80;
    }

    private void playMusic(String name, boolean loop, int type) {
        this.startPlayer(name, loop, type);
    }

    /**
     * Builds Settings.player from the "/name.mid" resource with the MIME type picked by type and
     * realizes it. A loop count of -1 repeats forever. A missing resource leaves the player as
     * stopPlayer left it.
     */
    private void createPlayer(String name, boolean loop, int type) {
        try {
            InputStream is = this.getClass().getResourceAsStream("/" + name + ".mid");
            if (is != null) {
                Settings.player = Manager.createPlayer(is, mimeTypes[type]);
                Settings.player.realize();
                if (loop) {
                    Settings.player.setLoopCount(-1);
                }
            }
            System.gc();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Does nothing when the same track is already current. Otherwise it stops the old player,
     * builds the new one, prefetches and starts it, and records the name only after start returns.
     */
    private void startPlayer(String name, boolean loop, int type) {
        if (currentSong.equals(name)) {
            return;
        }
        ChessCanvas.stopPlayer();
        this.createPlayer(name, loop, type);
        try {
            if (Settings.player != null) {
                Settings.player.realize();
                Settings.player.prefetch();
                Settings.player.start();
                currentSong = name;
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Stops, deallocates and closes the shared player, then clears it and currentSong so the next
     * startPlayer call always builds a new one. Errors are ignored.
     */
    private static void stopPlayer() {
        try {
            if (Settings.player != null) {
                Settings.player.stop();
                Settings.player.deallocate();
                Settings.player.close();
                Settings.player = null;
                currentSong = "";
                System.gc();
            }
        }
        catch (Exception exception) {
        }
    }
}
