/*
 * Runs every screen of a MIDP tile-matching game as one state machine keyed by the base class's
 * screen number. onEnter, onExit, handleInput, update and drawScreen each switch on that number
 * (drawing uses renderedScreen) and pass unmatched numbers to the base class. Play moves from the
 * logos, music prompt and title through the main menu and its sub-menus into levels, where the
 * board cycles through input (20), selected (19), swap (18), resolve (24), swap-back (23),
 * clearing (22), falling (17) and hint (21) screens until the sweep (93), failure (100) or pause
 * (80, 81) screens take over. Every menu shares menuItems, selectedRow and selectedCol, which each
 * screen's enter step rebuilds, while play state lives in tileGrid, the score fields and the timer
 * fields. Progress goes through loadRecords and saveRecords: set 0 holds the run id, set 1 a short
 * and a full save, and set 3 two ranking tables.
 */
package game;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen extends GameScreen2 {
    private Image logoImage;
    /**
     * The shared AssetBank. updateLogos fetches and loads it on its first tick, and every later
     * screen draws through it, so nothing that runs before that tick may use this field.
     */
    private AssetBank sprites;

    /**
     * Y of the line between the prompt area and the bottom key bar on the music prompt, set by
     * enterMusicPrompt.
     */
    private int settingsLineY;
    /**
     * Sizes read from sprite bounds in loadSpriteFrames. Index 2 of a bounds array is a width and
     * index 3 a height, so several of the ...X fields hold widths rather than positions, and
     * aboutIconY holds the width of group 31 cell 14.
     */
    private int titleHeight;
    private int menuIconX;
    private int menuItemHeight;
    private int menuTextX;
    private int menuTextHeight;
    private int soundIconX;
    private int soundIconHeight;
    private int helpIconX;
    private int helpIconHeight;
    private int rankIconX;
    private int rankIconHeight;
    private int aboutIconY;
    private int cursorWidth;
    private int cursorHeight;
    /**
     * Title bounce state for updateMenuSlide: slideOffsetY is the title's y, slideUp true means
     * the offset grows by 5 per tick, and slideSpeed is the bounce size that halves at each turn
     * until it reaches 0.
     */
    private int slideOffsetY;
    private boolean slideUp;
    private int slideSpeed;
    /**
     * Main-menu icons are drawn only after the title's first bounce turns this on.
     */
    private boolean menuVisible;
    /**
     * Item-id table shared by every menu screen, indexed [selectedRow][selectedCol]. Ids 0 to 4
     * are main-menu items, 5 to 7 modes, 8 and 9 yes and no, 10 sound, 12 and 13 ranking tables,
     * and 13 to 16 help tabs.
     */
    private int[][] menuItems;
    private int selectedRow;
    private int selectedCol;
    /**
     * Per-item-id positions built in loadGameAssets. paintMenu indexes them by item id, not by
     * row, so an item keeps its slot even when the continue item is left out.
     */
    private int[] iconXs;
    private int[] iconYs;
    private int[] cursorXs;
    private int[] cursorYs;
    private TextPanel dialogBox;
    /**
     * Frame counters of the sparkle run that paintCursorBlink plays over main-menu items 0 to 4,
     * one counter per item id.
     */
    private int animFrameA;
    private int animFrameB;
    private int animFrameC;
    private int animFrameD;
    private int animFrameE;
    /**
     * Number of frames in group 31 cell 9, the length of one sparkle run.
     */
    private int blinkFrames;
    /**
     * One-shot flags set when paintMenu first reveals item id 0 to 4. enterMainMenu sets them all,
     * so only the title screen plays the reveal.
     */
    private boolean menuHasOne;
    private boolean menuHasTwo;
    private boolean menuHasThree;
    private boolean menuHasFour;
    private boolean menuHasFive;
    /**
     * Lets paintCursorBlink start a sparkle run on the selected item. It is cleared when the
     * selected item's run ends and set again by a menu move.
     */
    private boolean menuAnimating;
    /**
     * Bumped on every update, even during loading. Screens reset it to time the splash and title,
     * and drawing divides it to pick animation frames.
     */
    private int animTick;
    private int iconWidth;
    private int iconHeight;
    private int iconBoxInset;
    private int iconBoxSpacing;
    private int rowHeight;
    /**
     * Save slots from record set 1: slot 0 is the short record that saveShort writes, slot 1 the
     * full board that saveFull writes.
     */
    private byte[] saveDataOne;
    private byte[] saveDataTwo;
    /**
     * Ranking tables from record set 3: slot 0 for the score challenge, slot 1 for the time
     * challenge, eight bytes per entry.
     */
    private byte[] rankDataOne;
    private byte[] rankDataTwo;
    private int[] frameRect;
    /**
     * True when either save slot holds data. It adds the continue item and makes a new run ask for
     * confirmation first.
     */
    private boolean hasSaveData;
    /**
     * True when record 0 holds a run id and at least one ranking table has data, which adds the
     * rankings item to the main menu.
     */
    private boolean rankPageReady;
    /**
     * Id that updateRank files scores under. Record 0 stores it between sessions, and newRunId
     * bumps it before each new run.
     */
    private int runId;
    private int menuCount;
    /**
     * Item id that loadMenuLayout should preselect when the main menu is rebuilt; -1 means none.
     */
    private int pendingMenuRow = -1;
    /**
     * Music track chosen for the screen; lastTrack is the one already playing, so a screen
     * restarts music only when the two differ.
     */
    private int track;
    private int lastTrack;
    /**
     * Whether main-menu assets and records are loaded. Clearing it makes enterMainMenu reload both
     * behind the loading bar.
     */
    private boolean menuLoaded;
    /**
     * 2 plays the story levels with their pages, 0 the score challenge and 1 the time challenge,
     * as startNewGame is called from the mode menu.
     */
    private int saveMode;
    /**
     * Index 0 to 15 into the level tables. tickSweep advances it and ends the run after 15.
     */
    private int levelIndex = 0;
    private String[] modeNames;
    /**
     * Item id (5, 6 or 7) last picked in the mode menu; enterModeChoice preselects it and the
     * new-run confirmation starts that mode.
     */
    private int selectedMode;
    /**
     * Cursor pixel position. On the board it is the top-left of the cursor cell; on menu screens
     * paintMenuRows sets it to the row block.
     */
    private int cursorX;
    private int cursorY;
    private String[] yesNoLabels;
    private String[] helpTabLabels;
    /**
     * Help tab index 0 to 3, shared by the help menu and the help page so each reopens on the last
     * tab shown.
     */
    private int lastSelectedItem;
    private String[] introTexts;
    /**
     * Border frames drawn on the help page, rebuilt by each enterHelpPage.
     */
    private static TextPanel topPanel;
    private static TextPanel bottomPanel;
    private String[] challengeModes;
    /**
     * Scores of the ranking table on show, refreshed by loadRankings.
     */
    private int[] rankList;
    private static byte tileSpacing = 0;
    /**
     * Bottom-left frame for a page's picture, rebuilt by each setDialogText call.
     */
    public TextPanel picturePanel;
    /**
     * Scrolling text inside dialogBox. Page and message key handlers scroll it until scrollEnd
     * before they move on.
     */
    private TextPanel pageDialog;
    /**
     * Texts of the story or closing pages. The first character of each page picks its picture and
     * the shown text starts after it.
     */
    private String[] pageTexts;
    private int pageIndex;
    private int gemWidth;
    private int gemHeight;
    /**
     * Padding and total height of the three-line story text box that setDialogText lays out.
     */
    private int hudPad;
    private int iconBoxWidth;
    private int iconBoxHeight;
    private int previewWidth;
    private int previewHeight;
    /**
     * Sprite group used for dialog borders: 24 for centred messages, 27 for story pages.
     */
    private int panelStyle;
    private int hudHeight;
    /**
     * Lines moved per scroll of pageDialog, set by setDialogText to the number of lines that fit.
     */
    private int scrollStep;
    private static int gridOffsetY = 0;
    private int pauseIconWidth;
    private int pauseSpacing;
    private int scoreIconWidth;
    private int titleWidth;
    /**
     * Size of the group 17 panel above the grid that shows totalScore; buildBoard also subtracts
     * its height when placing the grid.
     */
    private int titleBarHeight;
    private int[] levelModes;
    public short[] levelGoals;
    public byte[][] tileKinds;
    private short[] levelTargets;
    private short[] scoreGoals;
    private short[] timeChallengeSeconds;
    private short[] timeChallengeScores;
    /**
     * Number of tile cells on a mode-3 board, the goal that targetGoal returns for that mode.
     */
    private int boardCells;
    /**
     * Level rule: 0 clear a number of tiles, 1 clear a number of tiles within a time limit, 2
     * clear a number of one tile kind, 3 clear every cell once.
     */
    private int gameMode;
    /**
     * Mode 0 tile count, mode 1 seconds allowed, mode 2 tile kind to collect.
     */
    private int goalValue;
    /**
     * Count needed in modes 1 and 2, read through targetGoal.
     */
    private int goalCount;
    /**
     * Sample tile drawn in the HUD; in mode 2 its spriteId is set to the kind to collect.
     */
    private Sprite previewTile;
    /**
     * Board of tiles indexed [row][col], with null for holes. A tile's boundX holds its row and
     * boundY its column, and swapTiles keeps both in step with the array.
     */
    private Sprite[][] tileGrid;
    /**
     * Mode-3 only: cells already cleared at least once. Holes start true so they never count.
     */
    private boolean[][] tileFilled;
    private int gridPixelWidth;
    private int gridPixelHeight;
    private int gridOriginX;
    private int gridOriginY;
    /**
     * Matching passes in the current chain. Refills at levels 2, 3 and 4 create one bonus tile
     * each, and at 3 or more cleared tiles use the launched clear.
     */
    private int comboLevel;
    /**
     * Tiles cleared in the current chain, the input to commitScore's bonus.
     */
    private int comboCount;
    /**
     * Progress shown in the HUD and checked by isGoalReached. commitScore copies it from
     * bestScoreValue once a clear or fall finishes.
     */
    private int scoreValue;
    /**
     * Live progress counter that addScore raises tile by tile, capped at targetGoal.
     */
    private int bestScoreValue;
    /**
     * Chain bonus summed across levels in the challenge modes, shown by paintScore and filed in
     * the rankings.
     */
    private int totalScore;
    private int cursorRow;
    private int cursorCol;
    private TextRenderer scoreFont;
    private TextRenderer numberFont;
    /**
     * Start of the idle period that checkRoundEnd compares with 10 seconds before it looks for a
     * hint or declares a stuck board.
     */
    private long startTime;
    /**
     * When freezeTimer last stopped the level clock; resumeTimer shifts timeBase by the time since
     * then.
     */
    private long pauseStartTime;
    /**
     * Whole seconds of level time, kept fresh by the ticks in mode 1 and written in full saves.
     */
    private int elapsedSeconds;
    /**
     * Moment the level clock counts from, moved forward by paused time so that elapsedTime leaves
     * pauses out.
     */
    private long timeBase;
    private boolean timerPaused;
    /**
     * Whether this chain has already made its kind-7, kind-6 or kind-8 bonus tile.
     */
    private boolean comboFlagTwo;
    private boolean comboFlagThree;
    private boolean comboFlagFour;
    /**
     * Bottom edge of the grid plus a margin, where paintHud lays out the goal box.
     */
    private int gridBottomY;
    private static final String[] helpTexts = {"\u8bf4\u660e\uff1a/    \u76f8\u90bb\u7684\u7269\u54c1\u53ef\u4ee5\u4ea4\u6362\u4f4d\u7f6e\uff0c\u53ea\u8981\u8ba9\u4e09\u6761\u7684\u7269\u54c1\u76f8\u8fde\u5c31\u80fd\u53d8\u51fa\u9c7c\u6765\u4e86\uff01\u8bd5\u4e00\u4e0b\u5427\uff0c\u4f60\u9700\u8981\u53d8\u51fa100\u6761\u9c7c\u3002", "\u8bf4\u660e\uff1a/    \u8d76\u5728\u65f6\u95f4\u6d88\u8017\u5b8c\u4e4b\u524d\u53d8\u51fa100\u4efd\u98df\u7269\u6765\u5427\uff01", "\u8bf4\u660e\uff1a/    \u53ea\u8981\u80fd\u53d8\u51fa30\u4e2a\u84dd\u5b9d\u77f3\uff0c\u5c31\u53ef\u4ee5\u98de\u56de\u5b66\u6821\u4e86\u3002", "\u8bf4\u660e\uff1a/    \u628a\u623f\u95f4\u4e2d\u7684\u6bcf\u4e2a\u683c\u5b50\u90fd\u6253\u626b\u4e00\u4e0b\u5427\u3002"};
    private static final String[] ruleTexts = {"\u5f97\u5230\u89c4\u5b9a\u7684\u7684\u5206\u6570\u5373\u53ef\u4ee5\u8fc7\u5173\u3002//  \u65b9\u5411\u952e\uff08\u4e0a\u4e0b\u5de6\u53f3\u952e\uff09\u4ee5\u53ca\u6570\u5b57\u952e\uff082\u30018\u30014\u30016\uff09\u5728\u6e38\u620f\u4e2d\u63a7\u5236\u9009\u62e9\u6846\u4e0a\u4e0b\u5de6\u53f3\u79fb\u52a8\u6216\u8005\u6709\u7269\u54c1\u88ab\u9009\u4e2d\u65f6\u63a7\u5236\u88ab\u9009\u4e2d\u7269\u54c1\u4e0a\u4e0b\u5de6\u53f3\u4ea4\u6362\u4f4d\u7f6e\u3002\u5de6\u8f6f\u952e\u4ee5\u53ca5\u952e\u9009\u4e2d\u6216\u53d6\u6d88\u5f53\u524d\u9009\u62e9\u6846\u9009\u62e9\u7684\u7269\u4ef6\u3002\u53f3\u8f6f\u952e\u8c03\u51fa\u6e38\u620f\u4e2d\u7684\u83dc\u5355\u3002"};
    private static String[] pauseOptions = {"\u7ee7\u7eed\u6e38\u620f", "\u8fd4\u56de\u4e3b\u83dc\u5355", "\u9000\u51fa\u6e38\u620f"};
    private static String[] exitOptions;
    /**
     * Progress of the end-of-level sweep: current cell, whether the column is walked upward, and
     * the last cell swept.
     */
    private int sweepRow;
    private int sweepCol;
    private boolean sweepReverse;
    private int lastSweptRow;
    private int lastSweptCol;
    private String loadingText;
    /**
     * Set while assets load; the dispatchers then skip input and logic and draw the loading bar.
     */
    private boolean inTransition;
    private Random random = new Random();

    static {
        exitOptions = new String[]{"\u662f", "\u5426"};
    }

    /**
     * Fills the level tables. Each has 16 entries, one per levelIndex, which is why tickSweep ends
     * a run after level 15.
     */
    public GameScreen() {
        modeNames = new String[]{"\u60c5\u666f\u6a21\u5f0f", "\u666e\u901a\u6311\u6218", "\u65f6\u95f4\u6311\u6218"};
        yesNoLabels = new String[]{"\u662f", "\u5426"};
        helpTabLabels = new String[]{"\u4ecb\u7ecd", "\u89c4\u5219", "\u64cd\u4f5c", "\u5173\u4e8e"};
        introTexts = new String[]{"  \u300a\u5b9d\u846b\u82a6\u7684\u79d8\u5bc6\u300b\u662f\u6839\u636e\u661f\u6cb3\u5f71\u4e1a\u4e0e\u4e2d\u56fd\u5408\u62cd\u7684\u7b2c\u4e00\u90e8\u5f71\u7247\u7684\u540c\u540d\u7535\u5f71\u7248\u6e38\u620f\u3002\u6b64\u7535\u5f71\u6539\u7f16\u4e2d\u56fd\u513f\u7ae5\u6587\u5b66\u5bb6\u5f20\u5929\u7ffc\u7684\u540c\u540d\u8457\u540d\u5c0f\u8bf4\u3002//  \u6545\u4e8b\u8bb2\u8ff0\u90bb\u5bb6\u768411\u5c81\u5c0f\u5b66\u751f\u738b\u8446\uff0c\u559c\u6b22\u5e7b\u60f3\uff0c\u5374\u53c8\u597d\u9038\u6076\u52b3\uff0c\u5728\u5bb6\u4e2d\u57fa\u672c\u6ca6\u4e3a\u7b11\u8bdd\u3002\u738b\u8446\u5fc3\u6df1\u4e0d\u5fff\uff0c\u77e2\u5fd7\u8981\u51fa\u4eba\u5934\u5730\uff0c\u4f46\u6700\u597d\u4e0d\u8981\u82b1\u529b\u6c14\u3002//  \u4e00\u5929\u4ed6\u4ece\u6e56\u4e2d\u9493\u8d77\u4e00\u4e2a\u4f20\u8bf4\u4e2d\u80fd\u5b9e\u73b0\u4efb\u4f55\u613f\u671b\u7684\u5b9d\u846b\u82a6\uff0c\u4ece\u6b64\u5f00\u59cb\u4e86\u4ed6\u7684\u5947\u8ff9\u4e4b\u65c5\u3002", "  \u6e38\u620f\u5206\u4e3a\u60c5\u666f\u6a21\u5f0f\u3001\u65f6\u95f4\u6311\u6218\u6a21\u5f0f\u3001\u666e\u901a\u6311\u6218\u6a21\u5f0f\u3002//  \u6e38\u620f\u6700\u5f00\u59cb\u53ea\u6709\u60c5\u666f\u6a21\u5f0f\uff0c\u60c5\u666f\u6a21\u5f0f\u4e2d\u8fc7\u5173\u6a21\u5f0f\u52064\u79cd\u3002/  \u7b2c\u4e00\u79cd\u4e3a\u83b7\u5f97\u8fc7\u5173\u9700\u8981\u7684\u5206\u6570\u5373\u53ef\u8fc7\u5173\u3002/  \u7b2c\u4e8c\u79cd\u4e3a\u5728\u89c4\u5b9a\u7684\u65f6\u95f4\u5185\u83b7\u5f97\u591a\u5c11\u5206\u5373\u53ef\u4ee5\u8fc7\u5173\u3002/  \u7b2c\u4e09\u79cd\u4e3a\u6d88\u53bb\u67d0\u4e00\u4e2a\u7269\u54c1\u8fbe\u5230\u4e00\u5b9a\u6570\u91cf\u5373\u53ef\u4ee5\u8fc7\u5173\u3002/  \u7b2c\u56db\u79cd\u4e3a\u8fc7\u5173\u7684\u6bcf\u4e00\u4e2a\u65b9\u683c\u90fd\u6709\u7269\u54c1\u88ab\u6d88\u5931\u8fc7\u5373\u53ef\u4ee5\u901a\u8fc7\u3002//  \u5f53\u60c5\u666f\u6a21\u5f0f\u901a\u5173\u540e\u540e\u4e24\u4e2a\u6a21\u5f0f\u5373\u88ab\u5f00\u901a\u3002//  \u65f6\u95f4\u6311\u6218\u6a21\u5f0f\u662f\u6240\u6709\u5173\u5361\u90fd\u662f\u4ee5\u5728\u89c4\u5b9a\u7684\u65f6\u95f4\u5f97\u5230\u7684\u5206\u6570\u6765\u5224\u65ad\u662f\u5426\u8fc7\u5173\u3002//  \u666e\u901a\u6311\u6218\u6a21\u5f0f\u662f\u6839\u636e\u83b7\u5f97\u7684\u5206\u6570\u6765\u5224\u65ad\u662f\u5426\u6ee1\u8db3\u8fc7\u5173\u6761\u4ef6\u3002//  \u540e\u4e24\u6a21\u5f0f\u4f1a\u6839\u636e\u73a9\u5bb6\u7684\u5f97\u5206\u60c5\u51b5\u8fdb\u884c\u9ad8\u5206\u6392\u884c\u3002", "\u6e38\u620f\u4e2d\uff1a/  \u65b9\u5411\u952e\uff08\u4e0a\u4e0b\u5de6\u53f3\u952e\uff09\u4ee5\u53ca\u6570\u5b57\u952e\uff082\u30018\u30014\u30016\uff09\u5728\u6e38\u620f\u4e2d\u63a7\u5236\u9009\u62e9\u6846\u4e0a\u4e0b\u5de6\u53f3\u79fb\u52a8\u6216\u8005\u6709\u7269\u54c1\u88ab\u9009\u4e2d\u65f6\u63a7\u5236\u88ab\u9009\u4e2d\u7269\u54c1\u4e0a\u4e0b\u5de6\u53f3\u4ea4\u6362\u4f4d\u7f6e\u3002/  5\u952e\u548c\u5de6\u8f6f\u952e\u90fd\u53ef\u4ee5\u9009\u4e2d\u6216\u53d6\u6d88\u5f53\u524d\u9009\u62e9\u6846\u9009\u62e9\u7684\u7269\u4ef6\u3002\u53f3\u8f6f\u952e\u8c03\u51fa\u6e38\u620f\u4e2d\u7684\u83dc\u5355\u3002//\u4e3b\u754c\u9762\u4e2d\uff1a/  5\u952e\u3001\u5de6\u8f6f\u952e\u8868\u793a\u9009\u62e9\uff0c\u53f3\u8f6f\u952e\u8868\u793a\u8fd4\u56de\u6216\u8005\u9000\u51fa\u3002\u65b9\u5411\u952e\u4ee5\u53ca2\u30018\u30014\u30016\u952e\u4e0a\u4e0b\u548c\u5de6\u53f3\u9009\u62e9\u9009\u9879\u3002\u5728\u5bf9\u8bdd\u754c\u9762\u6309\u5de6\u8f6f\u952e\u8fdb\u5165\u4e0b\u4e00\u9875\uff0c\u53f3\u8f6f\u952e\u8df3\u8fc7", "\u661f\u6cb3\u5f71\u4e1a\u6709\u9650\u516c\u53f8\u6388\u6743//\u793a\u4f8b\u7f51\u7edc//www.studio.example//\u5ba2\u670d\u7535\u8bdd\uff1a400-000-0000//\u5ba2\u670d\u90ae\u7bb1\uff1ahelp@studio.example//\u53d1\u9001D\u52300000\u4f53\u9a8c\u66f4\u591a\u7cbe\u5f69\u6e38\u620f \u3002"};
        challengeModes = new String[]{"\u6311\u6218\u6a21\u5f0f", "\u65f6\u95f4\u6a21\u5f0f"};
        // Story gameMode per level, repeating modes 0 to 3, except that levels 13 and 14 use modes
        // 2 and 1.
        levelModes = new int[]{0, 1, 2, 3, 0, 1, 2, 3, 0, 1, 2, 3, 0, 2, 1, 3};
        // goalValue in story mode, read by the level's mode: level 0 (mode 0) needs 100 tiles,
        // level 1 (mode 1) allows 90 seconds, level 6 (mode 2) collects kind 3. Mode-3 entries are
        // 0.
        levelGoals = new short[]{100, 90, 0, 0, 150, 180, 3, 0, 200, 270, 5, 0, 300, 4, 360, 0};
        // Tile kinds that createTile picks from uniformly for each level. Bonus kinds 6 to 8
        // appear only where a chain creates them, so they are left out here.
        tileKinds = new byte[][]{{0, 1, 2, 3}, {4, 1, 2, 3}, {0, 5, 2, 3}, {0, 1, 4, 3}, {0, 1, 2, 5}, {0, 1, 2, 3, 4}, {4, 5, 2, 3}, {5, 1, 2, 3, 4}, {0, 1, 2, 3, 4, 5}, {0, 1, 2, 3, 4, 5}, {0, 5, 2, 3, 4}, {0, 1, 5, 3, 4}, {0, 1, 2, 5, 4}, {0, 4, 5, 3}, {0, 1, 2, 3, 5}, {0, 1, 2, 3, 4, 5}};
        // goalCount in story mode: level 1 needs 100 tiles within its 90 seconds and level 6 needs
        // 50 tiles of kind 3. Modes 0 and 3 leave it 0.
        levelTargets = new short[]{0, 100, 30, 0, 0, 150, 50, 0, 0, 200, 60, 0, 0, 80, 300, 0};
        // Tile goal per level in the score challenge: 100 at level 0, then 20 more each level.
        scoreGoals = new short[]{100, 120, 140, 160, 180, 200, 220, 240, 260, 280, 300, 320, 340, 360, 380, 400};
        // Time limit per level in the time challenge, 150 seconds at level 0, then 10 more each
        // level up to 300.
        timeChallengeSeconds = new short[]{150, 160, 170, 180, 190, 200, 210, 220, 230, 240, 250, 260, 270, 280, 290, 300};
        // The score needed per level in the time challenge, paired with timeChallengeSeconds.
        timeChallengeScores = new short[]{100, 120, 140, 160, 180, 200, 220, 240, 260, 280, 300, 320, 340, 360, 380, 400};
        loadingText = "\u8bf7\u7a0d\u5019\uff0c\u52a0\u8f7d\u4e2d...";
    }

    /**
     * Runs the setup for the screen just entered. Board screens 17, 18, 19, 22, 23 and 24 have no
     * case and reach the base class; screen 21 returns without it.
     */
    public final void onEnter() {
        switch (super.screen) {
            case 1: {
                enterLogos();
                return;
            }
            case 2: {
                enterMusicPrompt();
                return;
            }
            case 3: {
                enterTitle();
                return;
            }
            case 4: {
                enterMainMenu();
                return;
            }
            case 5: {
                enterExitConfirm();
                return;
            }
            case 6: {
                enterModeChoice();
                return;
            }
            case 7: {
                enterSoundSetting();
                return;
            }
            case 9: {
                enterHelpMenu();
                return;
            }
            case 10: {
                enterRankings();
                return;
            }
            case 12: {
                enterNewRunConfirm();
                return;
            }
            case 13: {
                enterHelpPage();
                return;
            }
            case 14: {
                enterStory();
                return;
            }
            case 15: {
                enterRules();
                return;
            }
            case 16: {
                enterLevel();
                return;
            }
            case 20: {
                resetCursor();
                return;
            }
            case 21: {
                return;
            }
            case 80: {
                enterGameMenu();
                return;
            }
            case 81: {
                enterQuitConfirm();
                return;
            }
            case 91: {
                enterClosingPages();
                return;
            }
            case 92: {
                enterFinal();
                return;
            }
            case 93: {
                enterSweep();
                return;
            }
            case 100: {
                enterFailure();
                return;
            }
            case 120: {
                enterEndPage();
                return;
            }
            default:
        }
        super.onEnter();
    }

    /**
     * Drops what the matching enter step built, or restarts the level clock after a pause screen;
     * other screens fall through to the base class.
     */
    public final void onExit() {
        switch (super.screen) {
            case 1: {
                releaseLogos();
                return;
            }
            case 14: {
                releaseStory();
                return;
            }
            case 15: {
                leaveRules();
                return;
            }
            case 80: {
                leaveGameMenu();
                return;
            }
            case 81: {
                leaveQuitConfirm();
                return;
            }
            case 91: {
                leaveClosingPages();
                return;
            }
            case 92: {
                leaveFinal();
                return;
            }
            case 120: {
                leaveEndPage();
                return;
            }
            default:
        }
        super.onExit();
    }

    /**
     * Key codes as the handlers use them: 1 and 7 confirm, 2 goes back or opens the pause menu,
     * and 3, 4, 5 and 6 move up, down, left and right. Nothing is handled while a load runs.
     */
    public final void handleInput() {
        if (inTransition) {
            return;
        }
        switch (super.screen) {
            case 1: {
                handleLogoKey();
                return;
            }
            case 2: {
                handleMusicPromptKey();
                return;
            }
            case 4: {
                handleMainMenuKey();
                return;
            }
            case 5: {
                handleExitConfirmKey();
                return;
            }
            case 6: {
                handleModeChoiceKey();
                return;
            }
            case 7: {
                handleSoundSettingKey();
                return;
            }
            case 9: {
                handleHelpMenuKey();
                return;
            }
            case 10: {
                handleRankingsKey();
                return;
            }
            case 17: {
                handleFallingKey();
                // This case breaks instead of returning, so after handleFallingKey the base
                // handleInput also runs for screen 17.
                break;
            }
            case 15: {
                handleRulesKey();
                return;
            }
            case 19: {
                handleSelectedKey();
                return;
            }
            case 13: {
                handleHelpPageKey();
                return;
            }
            case 22: {
                handleClearingKey();
                return;
            }
            case 80: {
                handleGameMenuKey();
                return;
            }
            case 81: {
                handleQuitConfirmKey();
                return;
            }
            case 91: {
                handleClosingPagesKey();
                return;
            }
            case 92: {
                handleFinalKey();
                return;
            }
            case 100: {
                handleFailureKey();
                return;
            }
            case 120: {
                handleEndKey();
                return;
            }
            case 12: {
                handleNewRunConfirmKey();
                return;
            }
            case 14: {
                handleStoryKey();
                return;
            }
            case 20: {
                handleBoardKey();
                return;
            }
            default:
        }
        super.handleInput();
    }

    public final void update() {
        // animTick advances before the transition check, so animations keep their timing across a
        // load.
        ++animTick;
        if (inTransition) {
            return;
        }
        super.needsRepaint = true;
        switch (super.screen) {
            case 9: {
                tickHelpMenu();
                return;
            }
            case 13: {
                tickHelpPage();
                return;
            }
            case 1: {
                updateLogos();
                return;
            }
            case 4: {
                tickDialog();
                return;
            }
            case 17: {
                tickFall();
                return;
            }
            case 19: {
                tickSelected();
                return;
            }
            case 16: {
                tickLevel();
                return;
            }
            case 6: {
                tickModeChoice();
                return;
            }
            case 7: {
                tickSoundSetting();
                return;
            }
            case 21: {
                tickHint();
                return;
            }
            case 3: {
                updateMenuSlide();
                return;
            }
            case 18: {
                tickSwap();
                return;
            }
            case 12: {
                tickNewRunConfirm();
                return;
            }
            case 22: {
                tickClearing();
                return;
            }
            case 93: {
                tickSweep();
                return;
            }
            case 24: {
                tickResolve();
                return;
            }
            // The pause and quit screens run no game logic, so tiles and clock stand still behind
            // them.
            case 80: {
                return;
            }
            case 20: {
                checkRoundEnd();
                return;
            }
            case 23: {
                tickSwapBack();
                return;
            }
            case 81: {
                return;
            }
            // Screen 0 is the starting state; its first update moves to the logo screen.
            case 0: {
                showLogos();
                return;
            }
            default:
        }
        super.update();
    }

    /**
     * Draws renderedScreen rather than screen. While a load runs, it shows the bar for the bank's
     * loaded count out of its total instead.
     */
    public final void drawScreen(Graphics graphics) {
        if (inTransition) {
            drawLoading(graphics, sprites.totalCount, AssetBank.getInstance().loadedCount);
            return;
        }
        switch (super.renderedScreen) {
            case 9: {
                paintHelpMenu(graphics);
                return;
            }
            case 10: {
                paintRankList(graphics);
                return;
            }
            case 13: {
                paintHelpPage(graphics);
                return;
            }
            case 1: {
                paintLogo(graphics);
                return;
            }
            case 2: {
                paintMusicPrompt(graphics);
                return;
            }
            case 4: {
                paintMainMenu(graphics);
                return;
            }
            case 14: {
                paintPages(graphics);
                return;
            }
            case 17: {
                paintFalling(graphics);
                return;
            }
            case 19: {
                paintSelected(graphics);
                return;
            }
            case 16: {
                paintBoard(graphics);
                return;
            }
            case 15: {
                paintRules(graphics);
                return;
            }
            case 6: {
                paintModeMenu(graphics);
                return;
            }
            case 7: {
                paintSoundSetting(graphics);
                return;
            }
            case 21: {
                paintHint(graphics);
                return;
            }
            case 3: {
                paintMenu(graphics);
                return;
            }
            case 18: {
                paintSwap(graphics);
                return;
            }
            case 12: {
                paintNewRunConfirm(graphics);
                return;
            }
            case 22: {
                paintClearing(graphics);
                return;
            }
            case 23: {
                paintSwapBack(graphics);
                return;
            }
            case 24: {
                paintResolve(graphics);
                return;
            }
            case 80: {
                paintGameMenu(graphics);
                return;
            }
            case 20: {
                paintInput(graphics);
                return;
            }
            case 81: {
                paintQuitConfirm(graphics);
                return;
            }
            case 91: {
                paintClosingPages(graphics);
                return;
            }
            case 5: {
                paintExitConfirm(graphics);
                return;
            }
            case 92: {
                paintFinal(graphics);
                return;
            }
            case 93: {
                paintSweep(graphics);
                return;
            }
            case 100: {
                paintFailure(graphics);
                return;
            }
            case 120: {
                paintEndPage(graphics);
                return;
            }
            default:
        }
        super.drawScreen(graphics);
    }

    private void showLogos() {
        changeScreen(1);
    }

    /**
     * Sets the base's defaultRecords to five empty records and clears totalScore. animTick
     * restarts at 0 so updateLogos can time the splash.
     */
    private void enterLogos() {
        totalScore = 0;
        super.defaultRecords = new byte[5][0];
        logoImage = loadImage("/logo1.png");
        super.frameTime = 100L;
        animTick = 0;
    }

    private void releaseLogos() {
        logoImage = null;
    }

    /**
     * Any key pushes animTick past 50, so the next updateLogos leaves the splash at once.
     */
    private void handleLogoKey() {
        // Any key sets animTick to 100, so the next updateLogos moves straight to the music
        // prompt.
        if (super.pendingKey > 0) {
            animTick = 100;
        }
    }

    /**
     * Splash timeline by animTick: first tick loads the asset bank, past 10 the second logo, past
     * 30 the third, past 50 the music prompt. update bumps animTick before calling here, so the
     * first call sees 1.
     */
    private void updateLogos() {
        if (animTick > 50) {
            changeScreen(2);
        } else if (animTick > 30) {
            logoImage = loadImage("/logo3.png");
        } else if (animTick > 10) {
            logoImage = loadImage("/logo2.png");
        } else if (animTick <= 1) {
            // The bank is fetched and loaded while the first logo is on screen; sprites stays null
            // until this tick.
            sprites = AssetBank.getInstance();
            sprites.load();
            super.defaultRecords = new byte[5][0];
        }
    }

    private void paintLogo(Graphics graphics) {
        graphics.setColor(16777215);
        graphics.fillRect(0, 0, super.width, super.height);
        if (logoImage != null) {
            graphics.drawImage(logoImage, (super.width - logoImage.getWidth()) / 2, (super.height - logoImage.getHeight()) / 2, Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * Puts the key bar one and a half font heights from the bottom; with a 208-pixel screen and
     * 12-pixel font the line sits at 208 - 12 - 6 = 190.
     */
    private void enterMusicPrompt() {
        settingsLineY = super.height - super.fontHeight - super.fontHeight / 2;
        track = 0;
        lastTrack = 0;
    }

    /**
     * Confirm turns sound on, back turns it off and calls playTrack(0); any other key is ignored.
     * Both choices go on to the title screen.
     */
    private void handleMusicPromptKey() {
        switch (super.pendingKey) {
            case 1:
            case 7: {
                setSound(true);
                break;
            }
            case 2: {
                setSound(false);
                playTrack(0);
                break;
            }
            default:
                return;
        }
        changeScreen(3);
    }

    private void paintMusicPrompt(Graphics graphics) {
        graphics.setColor(1326081);
        graphics.fillRect(0, 0, super.width, super.height);
        graphics.setColor(5345084);
        int lineY = 0;
        // Draws a line every 2 pixels; the lines past settingsLineY land in the key bar, which the
        // fill below paints over.
        for (int row = 0; row < settingsLineY; ++row) {
            graphics.drawLine(0, lineY, super.width, lineY);
            lineY += 2;
        }
        graphics.setColor(2184201);
        // A band two font heights tall, centred in the area above the key bar, behind the question
        // text.
        graphics.fillRect(0, (settingsLineY - super.fontHeight * 2) / 2, super.width, super.fontHeight * 2);
        String prompt = "\u662f\u5426\u6253\u5f00\u97f3\u4e50\uff1f";
        drawShadowText(graphics, prompt, 16311627, (super.width - super.font.stringWidth(prompt)) / 2, (settingsLineY - super.fontHeight) / 2, Graphics.TOP | Graphics.LEFT);
        graphics.setColor(1000448);
        graphics.fillRect(0, settingsLineY, super.width, super.height - settingsLineY);
        graphics.setColor(0);
        graphics.drawLine(0, settingsLineY, super.width, settingsLineY);
        drawShadowText(graphics, "\u5f00\u542f", 16311627, 5, settingsLineY + (super.height - settingsLineY - super.fontHeight) / 2, Graphics.TOP | Graphics.LEFT);
        drawShadowText(graphics, "\u5173\u95ed", 16311627, super.width - 5, settingsLineY + (super.height - settingsLineY - super.fontHeight) / 2, Graphics.TOP | Graphics.RIGHT);
    }

    /**
     * Marks a load, loads menu assets, the save and ranking records and the menu layout, then
     * starts the title bounce and the menu music.
     */
    private void enterTitle() {
        inTransition = true;
        sprites.startLoading();
        selectedRow = 0;
        selectedCol = 0;
        releaseTrack();
        loadGameAssets();
        loadMenuLayout();
        // Starts the title one title-height up, so it drops in from above the screen.
        slideOffsetY = -titleHeight;
        slideUp = true;
        slideSpeed = 4;
        menuVisible = false;
        animTick = 0;
        inTransition = false;
        menuLoaded = true;
        playTrack(track);
        lastTrack = track;
    }

    /**
     * Bounces the title: it moves 5 pixels per tick to slideSpeed + 2, halves the speed and turns
     * back toward 2 - slideSpeed. From 4 the stops are 6, 0, then 3, where the speed reaches 0 and
     * movement ends.
     */
    private void updateMenuSlide() {
        if (slideSpeed > 0) {
            if (slideUp) {
                if (slideOffsetY + 5 < slideSpeed + 2) {
                    slideOffsetY += 5;
                } else {
                    slideOffsetY = slideSpeed + 2;
                    slideSpeed /= 2;
                    slideUp = false;
                    // The first turn reveals the menu and starts the sparkle runs.
                    menuVisible = true;
                    menuAnimating = true;
                }
            } else if (slideOffsetY - 5 > 2 - slideSpeed) {
                slideOffsetY -= 5;
            } else {
                slideOffsetY = 2 - slideSpeed;
                slideSpeed /= 2;
                slideUp = true;
            }
        }
        // Hands over to the main menu once paintMenu has revealed the last item, id 3 or id 4
        // depending on whether rankings are offered.
        switch (menuItems[menuItems.length - 1][0]) {
            case 3: {
                if (menuHasFour) {
                    break;
                }
                return;
            }
            case 4: {
                if (menuHasFive) {
                    break;
                }
                return;
            }
            default:
                return;
        }
        changeScreen(4);
    }

    private void paintMenu(Graphics graphics) {
        sprites.drawCell(graphics, 32, 0, 0, super.width / 2, super.height);
        // About 6 frames in 100 draw an extra flash cell over the background.
        if (randomRange(0, 100) < 6) {
            sprites.drawCell(graphics, 31, 7, 0, super.width / 2, super.height);
        }
        paintSlide(graphics, true, true, true);
        sprites.drawCell(graphics, 31, 0, 0, super.width / 2, slideOffsetY);
        // Draws a second title cell ahead of the title in its direction of travel, three times the
        // current bounce size away.
        sprites.drawCell(graphics, 31, 8, animTick / 2, super.width / 2, slideOffsetY + (slideUp ? -slideSpeed : slideSpeed) * 3);
        if (menuVisible) {
            // For each item, the icon whose slot equals its id is drawn; the selected row adds the
            // cursor cell 6 and the highlighted frame.
            for (int item = 0; item < menuItems.length; ++item) {
                for (int iconKey = 0; iconKey < 5; ++iconKey) {
                    if (menuItems[item][0] == 0 + iconKey) {
                        int highlight = 0;
                        if (item == selectedRow) {
                            sprites.drawCell(graphics, 31, 6, animTick / 3, cursorXs[iconKey], cursorYs[iconKey]);
                            highlight = 1;
                        }
                        sprites.drawCell(graphics, 31, 1 + iconKey, highlight, iconXs[iconKey], iconYs[iconKey]);
                    }
                }
                // Each frame reveals at most one new item and returns, so the item sparkles start
                // on successive frames in menu order.
                if (!menuHasOne && menuItems[item][0] == 0) {
                    menuHasOne = true;
                    paintCursorBlink(graphics, true, false, false, false, false);
                    menuAnimating = true;
                    return;
                }
                if (!menuHasTwo && menuItems[item][0] == 1) {
                    menuHasTwo = true;
                    paintCursorBlink(graphics, false, true, false, false, false);
                    menuAnimating = true;
                    return;
                }
                if (!menuHasThree && menuItems[item][0] == 2) {
                    menuHasThree = true;
                    paintCursorBlink(graphics, false, false, true, false, false);
                    menuAnimating = true;
                    return;
                }
                if (!menuHasFour && menuItems[item][0] == 3) {
                    menuHasFour = true;
                    paintCursorBlink(graphics, false, false, false, true, false);
                    menuAnimating = true;
                    return;
                }
                if (menuHasFive || menuItems[item][0] != 4) continue;
                menuHasFive = true;
                paintCursorBlink(graphics, false, false, false, false, true);
                return;
            }
        }
        paintCursorBlink(graphics, false, false, false, false, false);
    }

    /**
     * Lays out five evenly spaced menu slots below the title and reads both record sets. With a
     * 208-pixel screen, a 40-pixel title and 20-pixel items, top is 44, the span 162, the gap (162
     * - 100) / 6 = 10 and the slots 54, 84, 114, 144 and 174.
     */
    private void loadGameAssets() {
        loadSprites();
        int top = 4 + titleHeight;
        int bottom = super.height - top - 2;
        int gap = (bottom - 5 * menuItemHeight) / 6;
        cursorYs = new int[]{top + gap, top + menuItemHeight + 2 * gap, top + 2 * menuItemHeight + 3 * gap, top + 3 * menuItemHeight + 4 * gap, top + 4 * menuItemHeight + 5 * gap};
        // Each cursor sits right of its icon: the icon's fixed left edge, plus its width, plus
        // half a cursor width.
        cursorXs = new int[]{51 + menuIconX + iconWidth / 2, 58 + menuTextX + iconWidth / 2, 60 + helpIconX + iconWidth / 2, 51 + soundIconX + iconWidth / 2, 33 + rankIconX + iconWidth / 2};
        iconXs = new int[]{51, 58, 60, 51, 33};
        iconYs = new int[]{cursorYs[0], cursorYs[1] + (menuItemHeight - menuTextHeight) / 2, cursorYs[2] + (menuItemHeight - helpIconHeight) / 2, cursorYs[3] + (menuItemHeight - soundIconHeight) / 2, cursorYs[4] + (menuItemHeight - rankIconHeight) / 2};
        blinkFrames = AssetBank.getInstance().cellCount(31, 9);
        // Set 1 gives the two save slots and set 3 the two ranking tables; missing records come
        // back as empty arrays.
        byte[][] saveBytes = new byte[2][0];
        loadRecords(saveBytes, 1);
        saveDataOne = saveBytes[0];
        saveDataTwo = saveBytes[1];
        byte[][] rankBytes = new byte[2][0];
        loadRecords(rankBytes, 3);
        rankDataOne = rankBytes[0];
        rankDataTwo = rankBytes[1];
    }

    /**
     * Builds the main menu from the stored data. Continue (id 0) needs a save, and rankings (id 4)
     * needs both a run id and a ranking table. Example: no save, but a run id and one table gives
     * four rows with ids 1, 2, 3 and 4.
     */
    private void loadMenuLayout() {
        int index = 0;
        menuCount = 5;
        if (isEmptyData(saveDataOne) && isEmptyData(saveDataTwo)) {
            hasSaveData = false;
            --menuCount;
        } else {
            hasSaveData = true;
        }
        byte[][] records = new byte[1][0];
        loadRecords(records, 0);
        if (!isEmptyData(records[0])) {
            // The stored run id comes back here, so newRunId continues counting from it.
            runId = GameScreen2.readInt(records[0], 0);
        }
        if (isEmptyData(records[0]) || (isEmptyData(rankDataOne) && isEmptyData(rankDataTwo))) {
            rankPageReady = false;
            --menuCount;
        } else {
            rankPageReady = true;
        }
        menuItems = new int[menuCount][1];
        if (hasSaveData) {
            menuItems[index++][0] = 0;
        }
        menuItems[index++][0] = 1;
        menuItems[index++][0] = 2;
        menuItems[index++][0] = 3;
        if (rankPageReady) {
            menuItems[index][0] = 4;
        }
        // Preselects the row holding the remembered item id; if no row has it, selectedRow keeps
        // the value the caller set.
        if (pendingMenuRow != -1) {
            for (int row = 0; row < menuItems.length; ++row) {
                if (menuItems[row][selectedCol] != pendingMenuRow) continue;
                selectedRow = row;
                return;
            }
            return;
        }
        selectedRow = 0;
    }

    /**
     * Marks the menu's sprite groups for keeping, reloads the bank, then reads the sizes that the
     * layout needs.
     */
    private void loadSprites() {
        AssetBank.getInstance().retainGroup(31);
        AssetBank.getInstance().retainGroup(32);
        AssetBank.getInstance().retainGroup(35);
        AssetBank.getInstance().retainGroup(36);
        AssetBank.getInstance().retainGroup(22);
        AssetBank.getInstance().retainGroup(42);
        AssetBank.getInstance().retainGroup(22);
        AssetBank.getInstance().retainGroup(44);
        AssetBank.getInstance().retainGroup(27);
        AssetBank.getInstance().reload();
        loadSpriteFrames();
    }

    private void loadSpriteFrames() {
        frameRect = sprites.getBounds(31, 11, 0);
        iconWidth = frameRect[2];
        iconHeight = frameRect[3];
        frameRect = sprites.getBounds(31, 0, 0);
        titleHeight = frameRect[3];
        frameRect = sprites.getBounds(31, 3, 0);
        helpIconX = frameRect[2];
        helpIconHeight = frameRect[3];
        frameRect = sprites.getBounds(31, 4, 0);
        soundIconX = frameRect[2];
        soundIconHeight = frameRect[3];
        frameRect = sprites.getBounds(31, 5, 0);
        rankIconX = frameRect[2];
        rankIconHeight = frameRect[3];
        frameRect = sprites.getBounds(31, 14, 0);
        aboutIconY = frameRect[2];
        frameRect = sprites.getBounds(31, 1, 0);
        menuIconX = frameRect[2];
        menuItemHeight = frameRect[3];
        frameRect = sprites.getBounds(31, 2, 0);
        menuTextX = frameRect[2];
        menuTextHeight = frameRect[3];
        frameRect = sprites.getBounds(42, 0, 0);
        iconBoxInset = frameRect[2];
        frameRect = sprites.getBounds(35, 0, 0);
        iconBoxSpacing = frameRect[2];
        rowHeight = frameRect[3];
        frameRect = sprites.getBounds(27, 0, 0);
        cursorWidth = frameRect[2];
        cursorHeight = frameRect[3];
    }

    /**
     * Coming back from a game (menuLoaded false), it reloads assets and records behind the loading
     * bar and restarts the menu music; otherwise only the rows are rebuilt.
     */
    private void enterMainMenu() {
        if (!menuLoaded) {
            sprites.clearMarks();
            inTransition = true;
            sprites.startLoading();
            releaseTrack();
        }
        selectedRow = 0;
        selectedCol = 0;
        animTick = 1;
        if (!menuLoaded) {
            loadGameAssets();
        }
        loadMenuLayout();
        // All reveal flags are set, so the main menu shows its items at once without the title's
        // staggered sparkles.
        menuHasFive = true;
        menuHasFour = true;
        menuHasThree = true;
        menuHasTwo = true;
        menuHasOne = true;
        menuVisible = true;
        track = 0;
        if (!menuLoaded) {
            inTransition = false;
            menuLoaded = true;
            playTrack(0);
            lastTrack = 0;
        }
    }

    /**
     * Confirm opens the item's screen, back asks to exit, and up and down wrap through the rows.
     */
    private void handleMainMenuKey() {
        switch (super.pendingKey) {
            case 1:
            case 7: {
                // Remembers the chosen item so that returning screens can preselect it.
                pendingMenuRow = menuItems[selectedRow][selectedCol];
                switch (menuItems[selectedRow][selectedCol]) {
                    case 0: {
                        // Continue prefers the short record, which restarts the saved level, over
                        // the full board record.
                        if (!isEmptyData(saveDataOne)) {
                            loadShort(saveDataOne);
                            return;
                        }
                        if (isEmptyData(saveDataTwo)) {
                            return;
                        }
                        loadFull(saveDataTwo);
                        return;
                    }
                    case 1: {
                        byte[][] records = new byte[1][0];
                        loadRecords(records, 0);
                        // With no run id stored yet, the mode choice is skipped and the story
                        // starts directly.
                        if (isEmptyData(records[0])) {
                            menuCount = 1;
                            menuItems = new int[menuCount][1];
                            startNewGame(2);
                            return;
                        }
                        changeScreen(6);
                        return;
                    }
                    case 2: {
                        changeScreen(7);
                        return;
                    }
                    case 3: {
                        changeScreen(9);
                        return;
                    }
                    case 4: {
                        changeScreen(10);
                    }
                }
                return;
            }
            case 2: {
                changeScreen(5);
                return;
            }
            case 3: {
                // Setting menuAnimating lets the newly selected item play its sparkle run.
                menuAnimating = true;
                selectPrevRow();
                return;
            }
            case 4: {
                menuAnimating = true;
                selectNextRow();
            }
        }
    }

    /**
     * Advances the help-page text panel when one exists; the menu screens call this as their tick.
     */
    private void tickDialog() {
        if (dialogBox != null) {
            dialogBox.update();
        }
    }

    private void paintSwapBack(Graphics graphics) {
        paintBoard(graphics);
    }

    private void paintResolve(Graphics graphics) {
        paintBoard(graphics);
    }

    /**
     * Reads the layout that saveFull writes, field by field in the same order. Changing either
     * method alone breaks old saves.
     */
    private void loadFull(byte[] data) {
        try {
            ByteArrayInputStream stream = new ByteArrayInputStream(data);
            DataInputStream dataIn = new DataInputStream(stream);
            saveMode = dataIn.readByte();
            levelIndex = dataIn.readByte();
            // Story saves carry no totalScore, matching saveFull.
            if (saveMode != 2) {
                totalScore = dataIn.readInt();
            }
            // The reads below use gameMode, tileGrid and tileFilled, which enterLevel sets for
            // screen 16, so this call must stay before them.
            changeScreen(16);
            bestScoreValue = dataIn.readShort();
            scoreValue = bestScoreValue;
            if (gameMode == 1) {
                elapsedSeconds = dataIn.readShort();
            }
            for (int row = 0; row < tileGrid.length; ++row) {
                for (int col = 0; col < tileGrid[row].length; ++col) {
                    byte spriteId = dataIn.readByte();
                    if (spriteId == -1) {
                        tileGrid[row][col] = null;
                        continue;
                    }
                    // A saved kind is applied only where the new board has a tile, so a stored id
                    // for a cell that is now empty is skipped.
                    if (tileGrid[row][col] == null) continue;
                    tileGrid[row][col].spriteId = spriteId;
                }
            }
            if (gameMode == 3) {
                for (int row = 0; row < tileFilled.length; ++row) {
                    for (int col = 0; col < tileFilled[row].length; ++col) {
                        tileFilled[row][col] = dataIn.readBoolean();
                    }
                }
            }
            // Backdates the clock by the saved seconds: with 40 saved, timeBase is now minus 40000
            // ms, so elapsedTime continues from 40 once resumed.
            if (gameMode == 1) {
                timeBase = System.currentTimeMillis() - elapsedSeconds * 1000;
            }
        } catch (IOException ex) {
        }
    }

    /**
     * Moves up one row and wraps from the first row to the last; with four rows, moving up from
     * row 0 lands on row 3.
     */
    private void selectPrevRow() {
        if (selectedRow - 1 >= 0) {
            selectedRow = selectedRow - 1;
        } else {
            selectedRow = menuItems.length - 1;
        }
    }

    private void selectNextRow() {
        if (selectedRow + 1 < menuItems.length) {
            selectedRow = selectedRow + 1;
        } else {
            selectedRow = 0;
        }
    }

    /**
     * Restores mode, level and totalScore, then starts that level afresh on screen 16.
     */
    private void loadShort(byte[] data) {
        try {
            ByteArrayInputStream stream = new ByteArrayInputStream(data);
            DataInputStream dataIn = new DataInputStream(stream);
            saveMode = dataIn.readByte();
            levelIndex = dataIn.readByte();
            totalScore = dataIn.readInt();
            changeScreen(16);
        } catch (IOException ex) {
        }
    }

    private void enterModeChoice() {
        // Item ids 5, 6 and 7 become saveMode 2, 0 and 1 in handleModeChoiceKey and
        // handleNewRunConfirmKey.
        menuCount = 3;
        selectedRow = 0;
        selectedCol = 0;
        menuItems = new int[menuCount][1];
        for (int row = 0; row < menuCount; ++row) {
            menuItems[row][0] = 5 + row;
        }
        selectedRow = 0;
        // Preselects the mode chosen last time; selectedRow stays 0 when there was none.
        for (int row = 0; row < menuItems.length; ++row) {
            if (selectedMode != menuItems[row][0]) continue;
            selectedRow = row;
            return;
        }
    }

    /**
     * With a save present, confirm asks on screen 12 before the save is lost; otherwise it starts
     * the mode right away.
     */
    private void handleModeChoiceKey() {
        switch (super.pendingKey) {
            case 1:
            case 7: {
                selectedMode = menuItems[selectedRow][selectedCol];
                if (hasSaveData) {
                    changeScreen(12);
                    return;
                }
                switch (menuItems[selectedRow][selectedCol]) {
                    case 5: {
                        this.startNewGame(2);
                        return;
                    }
                    case 6: {
                        this.startNewGame(0);
                        return;
                    }
                    case 7: {
                        this.startNewGame(1);
                    }
                }
                return;
            }
            case 2: {
                changeScreen(4);
                return;
            }
            case 3: {
                this.selectPrevRow();
                return;
            }
            case 4: {
                this.selectNextRow();
            }
        }
    }

    private void tickModeChoice() {
        tickDialog();
    }

    /**
     * Every new run starts at level 0 with no totalScore; story runs open on the level's pages,
     * challenges go straight to the board.
     */
    private void startNewGame(int saveMode) {
        this.saveMode = saveMode;
        levelIndex = 0;
        totalScore = 0;
        if (saveMode == 2) {
            changeScreen(14);
        } else {
            changeScreen(16);
        }
    }

    /**
     * Two rows: id 8 for yes and id 9 for no.
     */
    private void enterNewRunConfirm() {
        menuCount = 2;
        selectedRow = 0;
        selectedCol = 0;
        menuItems = new int[menuCount][1];
        menuItems[0][0] = 8;
        menuItems[1][0] = 9;
        selectedRow = 0;
    }

    private void handleNewRunConfirmKey() {
        switch (super.pendingKey) {
            case 1:
            case 7: {
                switch (menuItems[selectedRow][selectedCol]) {
                    case 8: {
                        // Yes starts a fresh run: a new run id for the rankings, and both save
                        // slots written empty.
                        this.newRunId();
                        saveRecords(new byte[2][0], 1);
                        if (selectedMode == 5) {
                            this.startNewGame(2);
                            return;
                        }
                        if (selectedMode == 6) {
                            this.startNewGame(0);
                            return;
                        }
                        if (selectedMode != 7) return;
                        this.startNewGame(1);
                        return;
                    }
                    case 9: {
                        changeScreen(6);
                        return;
                    }
                }
                return;
            }
            case 2: {
                changeScreen(6);
                return;
            }
            case 3: {
                this.selectPrevRow();
                return;
            }
            case 4: {
                this.selectNextRow();
            }
        }
    }

    private void tickNewRunConfirm() {
        tickDialog();
    }

    /**
     * Yes and no rows under the group 31 cell 14 title.
     */
    private void paintNewRunConfirm(Graphics graphics) {
        paintMenuRows(graphics, 31, 14, aboutIconY, yesNoLabels, true, false);
        paintSlide(graphics, true, true, false);
    }

    /**
     * runId is the id under which updateRank files this run's score. The new value is
     * stored in record 0 straight away.
     */
    private void newRunId() {
        ++runId;
        byte[] data = new byte[4];
        GameScreen2.writeInt(runId, data, 0);
        saveRecords(new byte[][]{data}, 0);
    }

    /**
     * A single row, id 10, whose picture shows the sound state.
     */
    private void enterSoundSetting() {
        menuCount = 1;
        selectedRow = 0;
        selectedCol = 0;
        menuItems = new int[menuCount][1];
        menuItems[0][0] = 10;
    }

    /**
     * Confirm, left and right all toggle sound. Back returns to the main menu with the sound item
     * (id 2) selected.
     */
    private void handleSoundSettingKey() {
        switch (super.pendingKey) {
            case 1:
            case 5:
            case 6:
            case 7: {
                setSound(!super.soundOn);
                return;
            }
            case 2: {
                pendingMenuRow = 2;
                changeScreen(4);
            }
        }
    }

    private void tickSoundSetting() {
        tickDialog();
    }

    /**
     * paintMenuRows must run first, because it sets the cursorX and cursorY that paintDialogIcon
     * uses below.
     */
    private void paintSoundSetting(Graphics graphics) {
        paintMenuRows(graphics, 31, 3, helpIconX, null, true, false);
        // Same top as the titled layout in paintMenuRows, so the on or off cell lands in the
        // middle of the first row.
        int top = (super.height - menuItems.length * rowHeight - rowHeight / 2 - helpIconHeight) / 2;
        int rowsTop = top + (helpIconHeight + rowHeight / 2);
        AssetBank.getInstance().drawCell(graphics, 31, super.soundOn ? 12 : 13, 0, super.width / 2, rowsTop + rowHeight / 2);
        this.paintDialogIcon(graphics, cursorX, cursorY, iconBoxSpacing);
        this.paintSlide(graphics, true, true, false);
    }

    /**
     * Draws the left cursor cell and the right cell around a row of width 2 × spacing. Example: x
     * 40, icon width 10 and spacing 20 give leftX 25 and rightX 25 + 2 × 30 = 85.
     */
    private void paintDialogIcon(Graphics graphics, int x, int y, int spacing) {
        int textY = y + (rowHeight - iconHeight) / 2;
        int leftX = x - (iconWidth + iconWidth / 2);
        AssetBank.getInstance().drawCell(graphics, 31, 6, animTick / 3, leftX, textY);
        int rightX = leftX + 2 * (spacing + iconWidth);
        AssetBank.getInstance().drawCell(graphics, 31, 11, animTick / 3, rightX, textY);
    }

    /**
     * Four tab rows with ids 13 to 16, reopening on the tab used last.
     */
    private void enterHelpMenu() {
        menuCount = 4;
        menuItems = new int[menuCount][1];
        selectedCol = 0;
        selectedRow = lastSelectedItem;
        for (int row = 0; row < menuCount; ++row) {
            menuItems[row][0] = 13 + row;
        }
    }

    private void handleHelpMenuKey() {
        switch (super.pendingKey) {
            case 1:
            case 7: {
                // Id minus 13 gives the tab index 0 to 3 that the help page shows.
                lastSelectedItem = menuItems[selectedRow][selectedCol] - 13;
                changeScreen(13);
                return;
            }
            case 2: {
                // Back returns to the main menu with the help item (id 3) selected and the tab
                // reset to the first.
                pendingMenuRow = 3;
                lastSelectedItem = 0;
                changeScreen(4);
                return;
            }
            case 3: {
                this.selectPrevRow();
                return;
            }
            case 4: {
                this.selectNextRow();
            }
        }
    }

    private void tickHelpMenu() {
        tickDialog();
    }

    private void paintClearing(Graphics graphics) {
        paintBoard(graphics);
    }

    /**
     * Lays the four tabs out as one row of four columns, so left and right walk the tabs through
     * selectPrevColumn and selectNextColumn.
     */
    private void enterHelpPage() {
        selectedRow = 0;
        selectedCol = lastSelectedItem;
        menuCount = 4;
        menuItems = new int[1][menuCount];
        for (int row = 0; row < menuCount; ++row) {
            menuItems[0][row] = 13 + row;
        }
        // The text panel and the two frames use fixed pixel positions.
        dialogBox = TextPanel.createText(7, 31, 123, 65, false);
        dialogBox.setText(introTexts[lastSelectedItem], 2, -1);
        dialogBox.accelerate(8);
        topPanel = TextPanel.createWithImage(22, 5, 83, rowHeight, 27);
        bottomPanel = TextPanel.createWithImage(2, 26, 123, 85, 27);
    }

    /**
     * Left and right switch tabs with wrap-around and restart the text panel on that tab's text;
     * back returns to the help menu.
     */
    private void handleHelpPageKey() {
        switch (super.pendingKey) {
            case 5:
            case 6: {
                if (super.pendingKey == 5) {
                    selectPrevColumn();
                } else {
                    selectNextColumn();
                }
                lastSelectedItem = selectedCol;
                if (dialogBox == null) return;
                dialogBox.reset();
                dialogBox.setText(introTexts[lastSelectedItem], 2, -1);
                return;
            }
            case 2: {
                changeScreen(9);
            }
        }
    }

    private void tickHelpPage() {
        tickDialog();
    }

    /**
     * Background, two tiled frames, arrows around the tab name, the tab text, then the
     * bottom-right corner cell.
     */
    private void paintHelpPage(Graphics graphics) {
        AssetBank.getInstance().drawCell(graphics, 22, 0, 0, 0, 0);
        if (topPanel != null && bottomPanel != null) {
            GraphicsUtil.drawTiledBorder(graphics, topPanel.left, topPanel.top, topPanel.width, topPanel.height, 27, cursorWidth, cursorHeight);
            GraphicsUtil.drawTiledBorder(graphics, bottomPanel.left, bottomPanel.top, bottomPanel.width, bottomPanel.height, 27, cursorWidth, cursorHeight);
        }
        this.paintDialogIcon(graphics, 22, 5, 41);
        drawShadowText(graphics, helpTabLabels[lastSelectedItem], 16311627, (super.width - super.font.stringWidth(helpTabLabels[lastSelectedItem])) / 2, 5 + (rowHeight - super.fontHeight) / 2, Graphics.TOP | Graphics.LEFT);
        if (dialogBox != null) {
            dialogBox.paint(graphics, Graphics.TOP | Graphics.LEFT);
        }
        AssetBank.getInstance().drawCell(graphics, 44, 1, 0, super.width, super.height);
    }

    /**
     * Moves one column left and wraps to the last column of the current row.
     */
    private void selectPrevColumn() {
        if (selectedCol - 1 >= 0) {
            selectedCol = selectedCol - 1;
        } else {
            selectedCol = menuItems[selectedRow].length - 1;
        }
    }

    private void selectNextColumn() {
        if (selectedCol + 1 < menuItems[selectedRow].length) {
            selectedCol = selectedCol + 1;
        } else {
            selectedCol = 0;
        }
    }

    /**
     * One column per ranking table that has data: id 12 for the score table and id 13 for the time
     * table.
     */
    private void enterRankings() {
        menuCount = 2;
        selectedCol = 0;
        selectedRow = 0;
        if (isEmptyData(rankDataOne)) {
            menuItems = new int[1][--menuCount];
            menuItems[0][0] = 13;
        } else if (isEmptyData(rankDataTwo)) {
            menuItems = new int[1][--menuCount];
            menuItems[0][0] = 12;
        } else {
            menuItems = new int[1][menuCount];
            menuItems[0][0] = 12;
            menuItems[0][1] = 13;
        }
        // Fills rankList as a side effect for the first column.
        this.loadRankings();
    }

    private void handleRankingsKey() {
        switch (super.pendingKey) {
            case 5:
            case 6: {
                if (super.pendingKey == 5) {
                    selectPrevColumn();
                } else {
                    selectNextColumn();
                }
                // Switching columns reloads rankList from the other table.
                rankList = this.loadRankings();
                return;
            }
            case 2: {
                // Back returns to the main menu with the rankings item (id 4) selected.
                pendingMenuRow = 4;
                changeScreen(4);
            }
        }
    }

    /**
     * Shows the first five scores as "n:  score" rows with the table name above; arrows appear
     * only when both tables can be shown.
     */
    private void paintRankList(Graphics graphics) {
        if (rankList == null) {
            return;
        }
        String[] labels = new String[rankList.length];
        for (int index = 0; index < 5 && index < rankList.length; ++index) {
            labels[index] = new StringBuffer().append(index + 1).append(":  ").append(rankList[index]).toString();
        }
        this.paintMenuRows(graphics, 31, 5, rankIconX, labels, false, true);
        int titleY = 5 + (rowHeight - super.fontHeight) / 2;
        drawShadowText(graphics, challengeModes[selectedCol], 16311627, (super.width - super.font.stringWidth(challengeModes[selectedCol])) / 2, titleY, Graphics.TOP | Graphics.LEFT);
        if (menuCount == 2) {
            this.paintDialogIcon(graphics, 22, 5, iconBoxSpacing);
        }
        this.paintSlide(graphics, false, true, false);
    }

    /**
     * Picks the table for the selected column id; for any other id the cached list is kept.
     */
    private int[] loadRankings() {
        byte[] data;
        switch (menuItems[selectedRow][selectedCol]) {
            case 12: {
                data = rankDataOne;
                break;
            }
            case 13: {
                data = rankDataTwo;
                break;
            }
            default:
                return this.rankList;
        }
        this.rankList = this.parseRanks(data);
        return this.rankList;
    }

    // Each entry is 8 bytes; the score is the second int.
    private int[] parseRanks(byte[] data) {
        // A 40-byte table gives five scores, read at offsets 4, 12, 20, 28 and 36.
        int[] values = new int[data.length / 8];
        for (int index = 0; index < data.length; index += 8) {
            values[index / 8] = GameScreen2.readInt(data, index + 4);
        }
        return values;
    }

    /**
     * The main-menu exit question reuses the in-game quit setup, which also freezes the level
     * timer.
     */
    private void enterExitConfirm() {
        this.enterQuitConfirm();
    }

    private void handleExitConfirmKey() {
        this.handleQuitConfirmKey();
    }

    /**
     * Loads this level's story strings and pictures, opens page 0 in the story text box, and
     * switches music to track levelIndex % 4 + 1, so level 5 plays track 2.
     */
    private void enterStory() {
        sprites.clearMarks();
        sprites.retainGroup(28);
        sprites.retainGroup(16);
        sprites.retainGroup(27);
        sprites.retainString(levelIndex);
        sprites.retainGroup(22);
        dialogBox = null;
        pageDialog = null;
        sprites.reload();
        frameRect = sprites.getBounds(28, 0, 0);
        gemWidth = frameRect[2];
        gemHeight = frameRect[3];
        frameRect = sprites.getBounds(16, 0, 0);
        iconBoxWidth = frameRect[2];
        iconBoxHeight = frameRect[3];
        pageTexts = sprites.getStrings(levelIndex);
        pageIndex = 0;
        setDialogText(pageTexts[pageIndex].substring(1), false);
        track = levelIndex % 4 + 1;
        if (track != lastTrack) {
            playTrack(track);
            lastTrack = track;
        }
    }

    private void releaseStory() {
        pageDialog = null;
        pageTexts = null;
        dialogBox = null;
    }

    /**
     * Confirm scrolls the page until its end, then shows the next page. After the last page, or on
     * back, the level starts.
     */
    private void handleStoryKey() {
        switch (super.pendingKey) {
            case 1:
            case 7: {
                if (pageDialog != null && !pageDialog.scrollEnd) {
                    pageDialog.scroll(scrollStep);
                    return;
                }
                if (pageDialog == null) return;
                if (pageIndex + 1 >= pageTexts.length) break;
                pageDialog.reset();
                pageDialog.setText(pageTexts[++pageIndex].substring(1), 2, -1);
                return;
            }
            case 2: {
                break;
            }
            default: {
                return;
            }
        }
        changeScreen(16);
    }

    /**
     * Two layouts: a centred 100 by 50 box with style 24 for messages, or the story box at x 38
     * with style 27 and room for three lines. A text panel is set inside the box, and the picture
     * frame is built at the bottom left.
     */
    private void setDialogText(String text, boolean centered) {
        hudPad = super.fontHeight / 2;
        hudHeight = (super.fontHeight + 2) * 3 + hudPad * 2;
        int x;
        int y;
        int boxWidth;
        int boxHeight;
        if (centered) {
            x = (super.width - 100) / 2;
            y = (super.height - 50) / 2;
            boxWidth = 100;
            boxHeight = 50;
        } else {
            x = 38;
            // With a 12-pixel font: hudPad 6 and hudHeight 3 × 14 + 12 = 54; the box starts at y
            // 90 - 24 - 6 = 60 and its text area is 42 pixels, so scrollStep is 3.
            y = 90 - 2 * super.fontHeight - 6;
            boxWidth = 87;
            boxHeight = hudHeight;
        }
        panelStyle = centered ? 24 : 27;
        picturePanel = TextPanel.createWithImage(3, super.height - 14 - gemHeight - 6, gemWidth + 6, gemHeight + 6, panelStyle);
        previewWidth = sprites.getBounds(panelStyle, 0, 0)[2];
        previewHeight = sprites.getBounds(panelStyle, 0, 0)[3];
        dialogBox = TextPanel.createWithImage(x, y, boxWidth, boxHeight, panelStyle);
        int textWidth;
        int textHeight;
        if (centered) {
            x += 10;
            y += 5;
            textWidth = 90;
            textHeight = 40;
            scrollStep = 40 / super.fontHeight;
        } else {
            x += 5;
            y += hudPad;
            textWidth = 82;
            textHeight = hudHeight - hudPad * 2;
            scrollStep = textHeight / super.fontHeight;
        }
        // A font taller than the text area would give 0, so each scroll still moves one line.
        if (scrollStep <= 0) {
            scrollStep = 1;
        }
        pageDialog = TextPanel.createWithImage(x, y, textWidth, textHeight, -1);
        pageDialog.setText(text, 2, -1);
    }

    /**
     * Builds a level: marks a load, writes the short save, picks rule and goals from saveMode and
     * levelIndex, loads tile assets, builds the board, then resets score and clock.
     */
    private void enterLevel() {
        sprites.clearMarks();
        sprites.startLoading();
        inTransition = true;
        releaseTrack();
        // The short record holds mode, level and totalScore, so continue can restart this level.
        saveShort();
        boardCells = 0;
        if (saveMode == 2) {
            gameMode = levelModes[levelIndex];
            // The mask reads the short table values as unsigned.
            goalValue = levelGoals[levelIndex] & 65535;
            goalCount = levelTargets[levelIndex] & 65535;
        } else if (saveMode == 1) {
            gameMode = 1;
            goalValue = timeChallengeSeconds[levelIndex] & 65535;
            goalCount = timeChallengeScores[levelIndex] & 65535;
        } else {
            gameMode = 0;
            goalValue = scoreGoals[levelIndex] & 65535;
        }
        previewTile = new Sprite();
        if (gameMode == 2) {
            previewTile.spriteId = goalValue;
        }
        // layoutTiles must come first: it sets titleBarHeight, which buildBoard uses to place the
        // grid.
        layoutTiles();
        buildBoard(sprites.getShape(levelIndex));
        sprites.releaseShape(levelIndex);
        chooseStartCell();
        scoreFont = new TextRenderer();
        numberFont = new TextRenderer();
        scoreFont.fontId = 41;
        numberFont.fontId = 43;
        scoreValue = 0;
        bestScoreValue = 0;
        elapsedSeconds = 0;
        startTime = timeBase = System.currentTimeMillis();
        inTransition = false;
        track = levelIndex % 4 + 1;
        playTrack(track);
        lastTrack = track;
        timerPaused = false;
        // The clock stays still until resumeTimer runs when the intro page closes or the board
        // takes input.
        freezeTimer();
    }

    /**
     * Waits until every tile has finished moving, then picks the next board screen from the
     * current one. Whatever the result, it restarts the idle clock and refreshes elapsed time in
     * mode 1.
     */
    private void tickLevel() {
        if (allTilesSettled()) {
            if (super.screen == 18) {
                // Swap finished: check it for matches on screen 24.
                changeScreen(24);
            } else if (super.screen == 22) {
                commitScore();
                changeScreen(17);
            } else if (super.screen == 21) {
                // The hint pair moves back. swapTiles switches to 18 and records the pair; the
                // lines after clear the pair and continue on screen 23.
                swapTiles(Sprite.instances[0], Sprite.instances[1], false, 18);
                Sprite.instances[0] = null;
                Sprite.instances[1] = null;
                changeScreen(23);
            } else if (super.screen == 17) {
                // dropTilesAndCheck returns true only when no cleared tile remained. hasMatches
                // then clears any new lines, keeping the screen at 17 for another pass.
                commitScore();
                if (dropTilesAndCheck() && !hasMatches()) {
                    changeScreen(20);
                }
            } else {
                if (super.screen == 16) {
                    // Story levels 0 to 3, and level 0 of any mode, open a page first.
                    // enterRules relies on this to keep its indexes within helpTexts and
                    // ruleTexts.
                    if (saveMode == 2 && levelIndex < helpTexts.length || levelIndex == 0) {
                        changeScreen(15);
                    } else {
                        resumeTimer();
                        changeScreen(20);
                    }
                } else {
                    changeScreen(20);
                }
            }
        }
        // The idle clock restarts on every tick, so the 10-second check in checkRoundEnd counts
        // only ticks spent on screens that do not come here.
        startTime = System.currentTimeMillis();
        if (gameMode == 1) {
            elapsedSeconds = elapsedTime();
        }
    }

    /**
     * Draws background, cell backs, tiles, grid lines, score, HUD, cursor and any dialog. Drawing
     * also advances the clear animation counters (size, phase, tileId), so the clear effect moves
     * one step per paint.
     */
    private void paintBoard(Graphics graphics) {
        this.sprites.drawCell(graphics, 22, 0, 0, 0, 0);
        for (int col = 0; col < tileGrid[0].length; ++col) {
            // Row of the column's first tile; normal tiles are clipped from there down, so refills
            // falling from above stay hidden until they enter the grid.
            int firstRow = -1;
            for (int row = 0; row < tileGrid.length; ++row) {
                if (tileGrid[row][col] != null && firstRow == -1) {
                    firstRow = row;
                }
                if (tileGrid[row][col] == null) continue;
                // Mode 3 paints uncleared cells black to show what is left to clear.
                if (gameMode == 3) {
                    graphics.setClip(0, 0, super.width, super.height);
                    if (!tileFilled[row][col]) {
                        graphics.setColor(0);
                        graphics.fillRect(this.tileX(col), this.tileY(row), 13, 13);
                    }
                } else {
                    graphics.setClip(0, 0, super.width, super.height);
                    graphics.setColor(1393546);
                    graphics.fillRect(this.tileX(col), this.tileY(row), 12, 12);
                }
                if (!tileGrid[row][col].active) continue;
                // Clearing tiles (state 7 or 8) and tiles still waiting out a delay are drawn
                // without the grid clip.
                if (tileGrid[row][col].state == 8 || tileGrid[row][col].state == 7 || tileGrid[row][col].size > 0) {
                    int savedState;
                    graphics.setClip(0, 0, super.width, super.height);
                    // While size or phase is positive, the tile is drawn as a plain tile and the
                    // counter drops by one, staggering the effect by distance from the match.
                    if (tileGrid[row][col].size > 0 || tileGrid[row][col].phase > 0) {
                        savedState = tileGrid[row][col].state;
                        tileGrid[row][col].state = 0;
                        tileGrid[row][col].draw(this.sprites, graphics);
                        tileGrid[row][col].state = savedState;
                        if (tileGrid[row][col].size > 0) {
                            tileGrid[row][col].size--;
                        } else {
                            tileGrid[row][col].phase--;
                        }
                    }
                    if (tileGrid[row][col].size <= 0) {
                        if (tileGrid[row][col].state == 8) {
                            // A state-8 tile draws its effect as a pair split along offsetX or
                            // offsetY, or once at the centre when neither is set.
                            if (tileGrid[row][col].offsetX > 0) {
                                tileGrid[row][col].drawEffect(this.sprites, graphics, tileGrid[row][col].startX + tileGrid[row][col].offsetX, tileGrid[row][col].startY - tileGrid[row][col].offsetY);
                                tileGrid[row][col].drawEffect(this.sprites, graphics, tileGrid[row][col].startX - tileGrid[row][col].offsetX, tileGrid[row][col].startY + tileGrid[row][col].offsetY);
                            }
                            if (tileGrid[row][col].offsetY > 0) {
                                tileGrid[row][col].drawEffect(this.sprites, graphics, tileGrid[row][col].startX - tileGrid[row][col].offsetX, tileGrid[row][col].startY - tileGrid[row][col].offsetY);
                                tileGrid[row][col].drawEffect(this.sprites, graphics, tileGrid[row][col].startX + tileGrid[row][col].offsetX, tileGrid[row][col].startY + tileGrid[row][col].offsetY);
                            }
                            if (tileGrid[row][col].offsetX <= 0 && tileGrid[row][col].offsetY <= 0) {
                                tileGrid[row][col].drawEffect(this.sprites, graphics, tileGrid[row][col].startX, tileGrid[row][col].startY);
                            }
                            // tileId counts the effect frames. advanceSweep compares it with
                            // endFrame7.
                            tileGrid[row][col].tileId++;
                        } else {
                            tileGrid[row][col].drawEffect(this.sprites, graphics, tileGrid[row][col].startX, tileGrid[row][col].startY);
                            tileGrid[row][col].tileId++;
                        }
                    }
                    continue;
                }
                graphics.setClip(gridOriginX, gridOriginY + firstRow * 13, gridPixelWidth, gridPixelHeight);
                tileGrid[row][col].draw(this.sprites, graphics);
            }
        }
        graphics.setClip(0, 0, super.width, super.height);
        this.paintGridLines(graphics);
        // The totalScore panel appears only in the challenge modes.
        if (saveMode != 2) {
            this.paintScore(graphics);
        }
        this.sprites.drawCell(graphics, 15, 0, 0, super.width, super.height);
        this.paintHud(graphics);
        // The cursor is hidden during the sweep and uses the selected cell 1 on screen 19.
        if (super.screen != 93) {
            if (super.screen == 19) {
                this.sprites.drawCell(graphics, 13, 1, animTick, cursorX - 2, cursorY - 2);
            } else {
                this.sprites.drawCell(graphics, 13, 0, animTick, cursorX - 2, cursorY - 2);
            }
        }
        if (dialogBox != null && pageDialog != null) {
            GraphicsUtil.drawTiledBorder(graphics, dialogBox.left, dialogBox.top, dialogBox.width, dialogBox.height, panelStyle, previewWidth, previewHeight);
            pageDialog.draw(graphics, Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * Draws "progress!goal" in a box sized for "000!000" below the grid. Mode 0 has a plain frame,
     * mode 1 adds a time bar, modes 2 and 3 add a 13-pixel tile sample.
     */
    private void paintHud(Graphics graphics) {
        int maxTextWidth = scoreFont.getStringWidth("000!000");
        String scoreText = new StringBuffer().append(scoreValue).append("!").append(this.targetGoal()).toString();
        int lineHeight = scoreFont.getHeight();
        int textWidth = scoreFont.getStringWidth(scoreText);
        if (super.screen != 93) {
            // paintGridLines sets gridBottomY earlier in the same paint, so this only adds a
            // 3-pixel margin.
            gridBottomY += 3;
        }
        int boxHeight = lineHeight + 2;
        int boxWidth = maxTextWidth + 2;
        int boxY;
        int textX;
        if (gameMode == 0) {
            int boxX = (super.width - boxWidth) / 2;
            boxY = gridBottomY + (super.height - gridBottomY - boxHeight) / 2;
            graphics.setColor(14316035);
            graphics.drawRect(boxX, boxY, boxWidth, boxHeight);
            textX = (super.width - textWidth) / 2;
        } else if (gameMode == 1) {
            boxY = gridBottomY + (super.height - gridBottomY - boxHeight) / 2;
            int boxX;
            // When the box would reach the bottom 14 pixels, it moves left, clear of the
            // 24-pixel-wide bottom-right corner; the nested check moves it up for the same reason.
            if (gridBottomY + boxHeight <= super.height - 14) {
                boxX = (super.width - scoreIconWidth - boxWidth) / 2;
                if (boxY + boxHeight > super.height - 14 & boxX + scoreIconWidth + boxWidth > super.width - 24) {
                    boxY = gridBottomY + (super.height - 14 - gridBottomY - boxHeight) / 2;
                }
            } else {
                boxX = (super.width - 24 - scoreIconWidth - boxWidth) / 2;
            }
            sprites.drawCell(graphics, 18, 0, 0, boxX, boxY);
            // remaining time as a bar up to 39 pixels wide
            int barWidth = (goalValue - elapsedSeconds) * 39 / goalValue;
            // Example: 150 seconds allowed and 50 used give 100 × 39 / 150 = 26 pixels; after time
            // runs out the negative width is clamped to 0.
            if (barWidth < 0) {
                barWidth = 0;
            }
            int remaining = barWidth;
            int barX = boxX + 1;
            graphics.setClip(barX, boxY + 4, barWidth, 4);
            // Tiles the bar cell every pauseSpacing pixels; the clip cuts it to barWidth.
            do {
                this.sprites.drawCell(graphics, 20, 0, 0, barX, boxY + 4);
                barX += pauseSpacing;
            } while ((remaining -= pauseSpacing) > 0);
            // Cell 19 caps the bar's right end, clipped so it does not stick out left of the bar's
            // start.
            graphics.setClip(barWidth > pauseIconWidth ? boxX + 1 + barWidth - pauseIconWidth : boxX + 1, boxY + 4, pauseIconWidth, 4);
            this.sprites.drawCell(graphics, 19, 0, 0, boxX + 1 + barWidth - pauseIconWidth, boxY + 4);
            graphics.setClip(0, 0, super.width, super.height);
            int markerX = boxX + 1 + barWidth;
            int markerY = boxY + 3;
            graphics.setColor(14316035);
            graphics.drawRect(boxX - 2, boxY - 1, scoreIconWidth + 2, boxHeight + 1);
            int panelX = boxX + scoreIconWidth;
            graphics.setColor(6500353);
            graphics.fillRect(panelX, boxY - 1, boxWidth, boxHeight + 1);
            graphics.setColor(14316035);
            graphics.drawRect(panelX, boxY - 1, boxWidth, boxHeight + 1);
            textX = panelX + (boxWidth - textWidth) / 2;
            // The moving marker appears only while the clock runs.
            if (!timerPaused) {
                this.sprites.drawCell(graphics, 19, 1, animTick / 2, markerX, markerY);
            }
        } else {
            // Frame at least 13 pixels tall for the 13-pixel tile sample; mode 3 shows a black
            // square instead.
            int frameHeight = boxHeight >= 13 ? boxHeight : 13;
            int frameY = gridBottomY + (super.height - gridBottomY - frameHeight) / 2;
            int frameX;
            if (gridBottomY + frameHeight <= super.height - 14) {
                frameX = (super.width - 13 - boxWidth) / 2;
                if (frameY + frameHeight > super.height - 14 && frameX + scoreIconWidth + boxWidth > super.width - 24) {
                    frameY = gridBottomY + (super.height - 14 - gridBottomY - frameHeight) / 2;
                }
            } else {
                frameX = (super.width - 24 - 13 - boxWidth) / 2;
            }
            graphics.setColor(14316035);
            graphics.drawRect(frameX - 1, frameY - 1, 15, frameHeight + 1);
            if (gameMode == 2 && previewTile != null) {
                previewTile.drawAt(sprites, graphics, frameX, frameY + (frameHeight - 13) / 2);
            } else {
                graphics.setColor(0);
                graphics.fillRect(frameX, frameY + (frameHeight - 13) / 2, 13, 13);
            }
            frameX += 13;
            graphics.setColor(6500353);
            graphics.fillRect(frameX, frameY - 1, boxWidth, frameHeight + 1);
            graphics.setColor(14316035);
            graphics.drawRect(frameX, frameY - 1, boxWidth, frameHeight + 1);
            textX = frameX + (boxWidth - textWidth) / 2;
            boxY = frameY + (frameHeight - boxHeight) / 2;
        }
        scoreFont.drawString(graphics, textX, boxY + (boxHeight - lineHeight) / 2, scoreText);
    }

    /**
     * Centres the group 17 panel in the space above the grid, clamped to the top edge, and writes
     * totalScore centred in it.
     */
    private void paintScore(Graphics graphics) {
        int titleX = (super.width - titleWidth) / 2;
        int titleTop = (gridOriginY - titleBarHeight) / 2;
        if (titleTop <= 0) {
            titleTop = 0;
        }
        sprites.drawCell(graphics, 17, 0, 0, titleX, titleTop);
        String text = new StringBuffer().append("").append(totalScore).toString();
        int textX = titleX + (sprites.getBounds(17, 0, 0)[2] - numberFont.getStringWidth(text)) / 2;
        int textY = titleTop + (sprites.getBounds(17, 0, 0)[3] - numberFont.getHeight()) / 2;
        numberFont.drawString(graphics, textX, textY, new StringBuffer().append("").append(totalScore).toString());
    }

    /**
     * Cells with a neighbour get a thin shared line; outer edges get two-tone bars. lowestRowY
     * ends as the bottom edge of the lowest row that has a tile, because each row's rightmost tile
     * sets it and rows go top to bottom.
     */
    private void paintGridLines(Graphics graphics) {
        graphics.setColor(16750338);
        int lowestRowY = 0;
        for (int row = 0; row < tileGrid.length; ++row) {
            for (int col = 0; col < tileGrid[row].length; ++col) {
                if (tileGrid[row][col] == null) continue;
                int x = gridOriginX + 13 * col;
                int y = gridOriginY + 13 * row;
                if (row - 1 >= 0 && tileGrid[row - 1][col] != null) {
                    graphics.drawLine(x, y, x + 13, y);
                } else {
                    drawBar(graphics, 16436845, 14316035, x, y);
                }
                if (row + 1 < tileGrid.length && tileGrid[row + 1][col] != null) {
                    graphics.drawLine(x, y + 13, x + 13, y + 13);
                } else {
                    drawBar(graphics, 16436845, 14316035, x, y + 13);
                }
                if (col - 1 >= 0 && tileGrid[row][col - 1] != null) {
                    graphics.drawLine(x, y, x, y + 13);
                } else {
                    drawFrame(graphics, 16436845, 14316035, x, y);
                }
                if (col + 1 < tileGrid[row].length && tileGrid[row][col + 1] != null) {
                    graphics.drawLine(x + 13, y, x + 13, y + 13);
                    continue;
                }
                drawFrame(graphics, 16436845, 14316035, x + 13 + 1 - 1, y);
                lowestRowY = y + 13;
            }
        }
        // During the sweep tiles are removed, so gridBottomY is kept and the HUD does not move.
        if (super.screen != 93) {
            gridBottomY = lowestRowY;
        }
    }

    /**
     * Two-tone vertical edge: the first colour one pixel left of x, the second at x.
     */
    private static void drawFrame(Graphics graphics, int color1, int color2, int x, int y) {
        graphics.setColor(color1);
        graphics.drawLine(x - 1, y, x - 1, y + 13);
        graphics.setColor(color2);
        graphics.drawLine(x, y, x, y + 13);
    }

    /**
     * Clears every line through a resting, active tile and counts the pass as one more chain level
     * when any was found.
     */
    private boolean hasMatches() {
        boolean found = false;
        for (int row = 0; row < tileGrid.length; ++row) {
            for (int col = 0; col < tileGrid[row].length; ++col) {
                if (tileGrid[row][col] == null || !tileGrid[row][col].active || tileGrid[row][col].state == 7 || tileGrid[row][col].state == 8 || !this.checkMatch(tileGrid[row][col], row, col, true)) continue;
                found = true;
            }
        }
        if (found) {
            ++comboLevel;
        }
        return found;
    }

    /**
     * One pixel inside the grid line.
     */
    private int tileX(int col) {
        return gridOriginX + col * 13 + 0 + 1;
    }

    private int tileY(int row) {
        return gridOriginY + row * 13 + 0 + 1;
    }

    /**
     * Scans rows bottom-up for cleared tiles (inactive, not in state 2 or 4). Each moves to the
     * top of its column's run and is replaced by a new tile, which slides in from one row above.
     * Returns true when nothing had to move.
     */
    private boolean dropTilesAndCheck() {
        boolean settled = true;
        for (int row = tileGrid.length - 1; row >= 0; --row) {
            for (int col = 0; col < tileGrid[row].length; ++col) {
                if (tileGrid[row][col] == null || tileGrid[row][col].active || tileGrid[row][col].state == 4 || tileGrid[row][col].state == 2) continue;
                // bubble the cleared tile up to the top of its column
                Sprite tileA = tileGrid[row][col];
                int pos = row - 1;
                while (pos >= 0 && tileGrid[pos][col] != null) {
                    Sprite tileB = tileGrid[pos][col];
                    // Each swap moves the tile above one row down into place; swapTiles with
                    // screen 17 changes no screen.
                    swapTiles(tileA, tileB, true, 17);
                    // The cleared tile takes the position fields of the tile it passed, so after
                    // the loop it holds the top free cell's position, which the new tile moves to.
                    tileGrid[pos][col].startX = tileB.startX;
                    tileGrid[pos][col].startY = tileB.startY;
                    tileA = tileGrid[pos][col];
                    --pos;
                }
                // Levels above 4 count as 4 and reopen the kind-8 slot, so a long chain can make
                // another kind-8 tile.
                if (comboLevel > 4) {
                    comboFlagFour = false;
                    comboLevel = 4;
                }
                // Each chain creates at most one kind-7 tile (at level 2), one kind-6 (at 3) and
                // one kind-8 (at 4). handleBoardKey clears the flags on the next key press.
                if (comboLevel == 4 && !comboFlagFour) {
                    comboFlagFour = true;
                    tileGrid[tileA.boundX][tileA.boundY] = this.createTileAt(pos, tileA.boundY, tileA.boundX, tileA.boundY, 8);
                } else if (comboLevel == 3 && !comboFlagThree) {
                    comboFlagThree = true;
                    tileGrid[tileA.boundX][tileA.boundY] = this.createTileAt(pos, tileA.boundY, tileA.boundX, tileA.boundY, 6);
                } else if (comboLevel == 2 && !comboFlagTwo) {
                    comboFlagTwo = true;
                    tileGrid[tileA.boundX][tileA.boundY] = this.createTileAt(pos, tileA.boundY, tileA.boundX, tileA.boundY, 7);
                } else {
                    tileGrid[tileA.boundX][tileA.boundY] = this.createTile(pos, tileA.boundY, tileA.boundX, tileA.boundY);
                }
                // The replacement goes in the grid slot of the moved cleared tile and falls at
                // speed 2.
                tileGrid[tileA.boundX][tileA.boundY].moveTo(tileA.startX, tileA.startY, 2);
                tileGrid[tileA.boundX][tileA.boundY].retarget = true;
                settled = false;
            }
        }
        // Stays on the falling screen so tickLevel runs another pass once the new tiles land.
        if (!settled) {
            changeScreen(17);
        }
        return settled;
    }

    /**
     * Swaps two tiles in the grid and in their bound row and column, then moves each toward the
     * other's position at speed 4. For screen 18 it also records the pair in Sprite.instances for
     * tickResolve and switches screens.
     */
    private void swapTiles(Sprite tileA, Sprite tileB, boolean retarget, int screen) {
        tileA.retarget = retarget;
        tileB.retarget = retarget;
        int rowA = tileA.boundX;
        int colA = tileA.boundY;
        int rowB = tileB.boundX;
        int colB = tileB.boundY;
        tileA.boundX = rowB;
        tileA.boundY = colB;
        tileB.boundX = rowA;
        tileB.boundY = colA;
        tileGrid[rowA][colA] = tileB;
        tileGrid[rowB][colB] = tileA;
        tileA.moveTo(tileB.startX, tileB.startY, 4);
        tileB.moveTo(tileA.startX, tileA.startY, 4);
        if (screen == 18) {
            Sprite.instances[0] = tileA;
            Sprite.instances[1] = tileB;
            changeScreen(screen);
        }
    }

    /**
     * Like createTile but with a chosen kind, used for the bonus tiles.
     */
    private Sprite createTileAt(int row, int col, int boundRow, int boundCol, int kind) {
        return new Sprite(this, gridOriginX + col * 13 + 0, gridOriginY + row * 13 + 0, kind, boundRow, boundCol);
    }

    /**
     * Calls update on every tile, even after one reports unfinished, so all tiles advance on each
     * tick.
     */
    private boolean allTilesSettled() {
        boolean settled = true;
        for (int row = 0; row < tileGrid.length; ++row) {
            for (int col = 0; col < tileGrid[row].length; ++col) {
                if (tileGrid[row][col] == null || tileGrid[row][col].update()) continue;
                settled = false;
            }
        }
        return settled;
    }

    /**
     * Keeps the level's shape and the board, HUD and font groups, plus the timer art in mode 1 and
     * the story portrait and strings in story mode, then reloads the bank and reads their sizes.
     */
    private void layoutTiles() {
        sprites.retainShape(levelIndex);
        sprites.retainGroup(24);
        sprites.retainGroup(23);
        sprites.retainGroup(41);
        sprites.retainGroup(43);
        sprites.retainGroup(13);
        sprites.retainGroup(22);
        sprites.retainGroup(11);
        sprites.retainGroup(12);
        sprites.retainGroup(16);
        sprites.retainGroup(17);
        sprites.retainGroup(15);
        if (gameMode == 1) {
            sprites.retainGroup(18);
            sprites.retainGroup(19);
            sprites.retainGroup(20);
        }
        if (saveMode == 2) {
            sprites.retainGroup(28);
            sprites.retainString(levelIndex);
        }
        sprites.reload();
        this.loadTileAssets();
    }

    private void loadTileAssets() {
        frameRect = sprites.getBounds(16, 0, 0);
        iconBoxWidth = frameRect[2];
        iconBoxHeight = frameRect[3];
        frameRect = sprites.getBounds(18, 0, 0);
        scoreIconWidth = frameRect[2];
        frameRect = sprites.getBounds(19, 0, 0);
        pauseIconWidth = frameRect[2];
        frameRect = sprites.getBounds(20, 0, 0);
        pauseSpacing = frameRect[2];
        frameRect = sprites.getBounds(17, 0, 0);
        titleWidth = frameRect[2];
        titleBarHeight = frameRect[3];
    }

    /**
     * Builds tiles from the level shape, where -1 marks a hole, and places the grid. Example: a
     * 208-pixel screen, 8 rows (104 pixels) and a 20-pixel title bar give gridOffsetY (208 - 104 -
     * 14 - 20) / 2 = 35 and gridOriginY 208 - 104 - 14 - 35 = 55.
     */
    private void buildBoard(short[][] layout) {
        // The previous level's arrays are dropped before new ones are made.
        if (tileGrid != null || tileFilled != null) {
            tileGrid = null;
            tileFilled = null;
            System.gc();
        }
        gridPixelWidth = layout[0].length * 13;
        gridPixelHeight = layout.length * 13;
        gridOriginX = (super.width - gridPixelWidth) / 2;
        gridOffsetY = (super.height - gridPixelHeight - tileSpacing - 14 - titleBarHeight) / 2;
        gridOriginY = super.height - gridPixelHeight - tileSpacing - 14 - gridOffsetY;
        // Story boards sit half a title bar higher.
        if (saveMode == 2) {
            gridOriginY -= titleBarHeight / 2;
        }
        tileGrid = new Sprite[layout.length][layout[0].length];
        if (gameMode == 3) {
            tileFilled = new boolean[layout.length][layout[0].length];
        }
        for (int row = 0; row < layout.length; ++row) {
            for (int col = 0; col < layout[row].length; ++col) {
                // In mode 3 a hole counts as already cleared, so only real cells make up the goal.
                if (layout[row][col] == -1) {
                    tileGrid[row][col] = null;
                    if (gameMode != 3) continue;
                    tileFilled[row][col] = true;
                    continue;
                }
                Sprite tile = this.createTile(row, col, row, col);
                tileGrid[row][col] = tile;
                // reroll until the new tile does not form a match
                while (this.checkMatch(tile, tile.boundX, tile.boundY, false)) {
                    tile = createTile(row, col, row, col);
                }
                // Aims the tile at its home cell, then moves its start above the grid so the board
                // drops in, lower rows starting lower.
                tile.moveTo(tile.startX, tile.startY, 2);
                tile.startY = -gridPixelHeight + row * 13 - 13;
                tileGrid[row][col] = tile;
                if (gameMode != 3) continue;
                tileFilled[row][col] = false;
                ++boardCells;
            }
        }
    }

    /**
     * Places a new tile at the cell's pixel position with a kind picked at random from the level's
     * list; the bound cell may differ from the pixel cell.
     */
    private Sprite createTile(int row, int col, int boundRow, int boundCol) {
        return new Sprite(this, gridOriginX + col * 13 + 0, gridOriginY + row * 13 + 0, tileKinds[levelIndex][randomRange(0, tileKinds[levelIndex].length)], boundRow, boundCol);
    }

    /**
     * Tests whether tile's kind forms a line of three or more through (row, col), counting
     * same-kind neighbours in the four directions while skipping tile's own bound cell. With mark
     * set, it also starts the clear of every tile in the line, scores them and counts them in
     * comboCount.
     */
    private boolean checkMatch(Sprite tile, int row, int col, boolean mark) {
        // Bonus kinds 6 and up never form lines, and an empty cell matches nothing.
        if (tile != null && tileGrid[row][col] != null && tileGrid[row][col].spriteId < 6 && tile.spriteId < 6) {
            int horizontalCount = 0;
            byte leftStep = 1;
            boolean[] marked = null;
            if (mark) {
                marked = new boolean[tileGrid[row].length];
            }
            // Walks left while the kind matches. Each marked tile's size is its distance plus one,
            // so tiles further out start their effect later.
            for (; col - leftStep >= 0 && tileGrid[row][col - leftStep] != null && tileGrid[row][col - leftStep].spriteId == tile.spriteId
                    && (tileGrid[row][col - leftStep].boundX != tile.boundX || tileGrid[row][col - leftStep].boundY != tile.boundY); leftStep++) {
                if (mark) {
                    marked[col - leftStep] = true;
                    tileGrid[row][col - leftStep].size = leftStep + 1;
                }
                ++horizontalCount;
            }
            byte rightStep = 1;
            while (col + rightStep < tileGrid[0].length && tileGrid[row][col + rightStep] != null && tileGrid[row][col + rightStep].spriteId == tile.spriteId
                    && (tileGrid[row][col + rightStep].boundX != tile.boundX || tileGrid[row][col + rightStep].boundY != tile.boundY)) {
                if (mark) {
                    marked[col + rightStep] = true;
                    tileGrid[row][col + rightStep].size = rightStep + 1;
                }
                ++horizontalCount;
                rightStep++;
            }
            // Two neighbours on one axis make a line of three. From chain level 3 the clear uses
            // state 8 with a horizontal launch; below that, plain state 7.
            if (horizontalCount >= 2 && mark) {
                for (int markCol = 0; markCol < marked.length; ++markCol) {
                    if (!marked[markCol]) continue;
                    if (comboLevel >= 3) {
                        tileGrid[row][markCol].reset(8);
                        tileGrid[row][markCol].launchX();
                    } else {
                        tileGrid[row][markCol].reset(7);
                    }
                    this.addScore(tileGrid[row][markCol].spriteId, row, markCol);
                }
            }
            // A fresh mark array sized for rows holds the vertical run.
            if (mark) {
                marked = new boolean[tileGrid.length];
            }
            int verticalCount = 0;
            byte upStep = 1;
            while (row - upStep >= 0 && tileGrid[row - upStep][col] != null && tileGrid[row - upStep][col].spriteId == tile.spriteId
                    && (tileGrid[row - upStep][col].boundX != tile.boundX || tileGrid[row - upStep][col].boundY != tile.boundY)) {
                if (mark) {
                    marked[row - upStep] = true;
                    tileGrid[row - upStep][col].size = upStep + 1;
                }
                ++verticalCount;
                upStep++;
            }
            byte downStep = 1;
            while (row + downStep < tileGrid.length && tileGrid[row + downStep][col] != null && tileGrid[row + downStep][col].spriteId == tile.spriteId
                    && (tileGrid[row + downStep][col].boundX != tile.boundX || tileGrid[row + downStep][col].boundY != tile.boundY)) {
                if (mark) {
                    marked[row + downStep] = true;
                    tileGrid[row + downStep][col].size = downStep + 1;
                }
                ++verticalCount;
                downStep++;
            }
            if (verticalCount >= 2 && mark) {
                for (int markRow = 0; markRow < marked.length; ++markRow) {
                    if (!marked[markRow]) continue;
                    if (comboLevel >= 3) {
                        tileGrid[markRow][col].reset(8);
                        tileGrid[markRow][col].launchY();
                    } else {
                        tileGrid[markRow][col].reset(7);
                    }
                    this.addScore(tileGrid[markRow][col].spriteId, markRow, col);
                }
            }
            // The centre tile clears first (size 1) after a two-step phase and launches along each
            // axis that matched.
            if (mark && (horizontalCount >= 2 || verticalCount >= 2)) {
                tileGrid[row][col].size = 1;
                tileGrid[row][col].phase = 2;
                if (comboLevel >= 3) {
                    tileGrid[row][col].reset(8);
                    if (horizontalCount >= 2) {
                        tileGrid[row][col].launchX();
                    }
                    if (verticalCount >= 2) {
                        tileGrid[row][col].launchY();
                    }
                } else {
                    tileGrid[row][col].reset(7);
                }
                this.addScore(tileGrid[row][col].spriteId, row, col);
                // Example: same kind at columns 1, 2 and 4 around column 3 gives horizontalCount
                // 3; they get sizes 3, 2 and 2, and comboCount grows by 4.
                comboCount += horizontalCount + verticalCount + 1;
            }
            return verticalCount >= 2 || horizontalCount >= 2;
        }
        return false;
    }

    /**
     * Adds one to live progress for a cleared tile that fits the rule: any tile in modes 0 and 1,
     * only the goal kind in mode 2, and only a cell's first clear in mode 3.
     */
    private void addScore(int spriteId, int row, int col) {
        // Progress stops at the goal.
        if (bestScoreValue + 1 > this.targetGoal()) {
            return;
        }
        switch (this.gameMode) {
            case 0:
            case 1: {
                ++bestScoreValue;
                return;
            }
            case 2: {
                if (spriteId != this.goalValue) return;
                ++bestScoreValue;
                return;
            }
            case 3: {
                if (tileFilled[row][col]) return;
                ++bestScoreValue;
                tileFilled[row][col] = true;
            }
        }
    }

    /**
     * In the challenge modes, adds a chain bonus of 10 × (n - 2) × (n - 1) × level / 2 for n
     * tiles. Then it publishes live progress to scoreValue.
     */
    private void commitScore() {
        if (this.saveMode != 2 && this.comboCount >= 3 && this.comboLevel > 0) {
            // Example: 3 tiles at level 1 give 10; 5 tiles at level 2 give 10 × 3 × 4 × 2 / 2 =
            // 120. comboCount resets only when a bonus is paid.
            this.totalScore += 10 * (this.comboCount - 2) * (this.comboCount - 1) * this.comboLevel / 2;
            this.comboCount = 0;
        }
        this.scoreValue = this.bestScoreValue;
    }

    /**
     * Modes 1 and 2 both read goalCount, which holds the count from the level tables. Mode 3
     * counts real cells.
     */
    private int targetGoal() {
        switch (this.gameMode) {
            case 0: {
                return this.goalValue;
            }
            case 1: {
                return this.goalCount;
            }
            case 2: {
                return this.goalCount;
            }
            case 3: {
                return this.boardCells;
            }
        }
        return 0;
    }

    /**
     * Places the cursor on a tile near the board centre and sets its pixel position from that
     * cell.
     */
    private void chooseStartCell() {
        this.cursorRow = this.tileGrid.length / 2;
        this.cursorCol = this.tileGrid[0].length / 2;
        // walk diagonally up-left until a cell holds a tile
        while (this.tileGrid[this.cursorRow][this.cursorCol] == null) {
            --this.cursorRow;
            --this.cursorCol;
            if (this.cursorRow < 0 || this.cursorCol < 0) {
                this.cursorRow = this.tileGrid.length;
                this.cursorCol = this.tileGrid[0].length;
            }
        }
        this.cursorX = this.gridOriginX + 13 * this.cursorCol;
        this.cursorY = this.gridOriginY + 13 * this.cursorRow;
    }

    /**
     * Stops the level clock; a second call while stopped keeps the first pause start.
     */
    private void freezeTimer() {
        if (timerPaused) {
            return;
        }
        timerPaused = true;
        pauseStartTime = System.currentTimeMillis();
    }

    /**
     * Restarts the clock, moving timeBase forward by the pause: stopped at 10000 ms and resumed at
     * 13000 ms shifts it 3000 ms, so elapsed time does not jump.
     */
    private void resumeTimer() {
        if (!timerPaused) {
            return;
        }
        timerPaused = false;
        timeBase += System.currentTimeMillis() - pauseStartTime;
    }

    /**
     * Writes only the first save slot: the same fields loadShort reads.
     */
    private void saveShort() {
        try {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            DataOutputStream dataOut = new DataOutputStream(buffer);
            dataOut.writeByte(saveMode);
            dataOut.writeByte(levelIndex);
            dataOut.writeInt(totalScore);
            byte[] data = buffer.toByteArray();
            if (!isEmptyData(data)) {
                byte[][] slots = new byte[2][0];
                slots[0] = data;
                saveRecords(slots, 1);
            }
        } catch (IOException e) {
        }
    }

    /**
     * Story levels 0 to 3 show their help text; any other level that gets here uses the general
     * rules text. The page shows over the board in the centred box.
     */
    private void enterRules() {
        String[] texts;
        if (saveMode == 2 && levelIndex < helpTexts.length) {
            texts = helpTexts;
        } else {
            texts = ruleTexts;
        }
        this.setDialogText(texts[levelIndex], true);
    }

    /**
     * Closing the intro page is what first starts the level clock, which enterLevel left frozen.
     */
    private void leaveRules() {
        dialogBox = null;
        pageDialog = null;
        resumeTimer();
    }

    /**
     * Confirm scrolls to the end of the page, then starts play; back starts play at once.
     */
    private void handleRulesKey() {
        switch (super.pendingKey) {
            case 1:
            case 7: {
                if (pageDialog != null && !pageDialog.scrollEnd) {
                    pageDialog.scroll(scrollStep);
                    return;
                }
                if (pageDialog == null) return;
                break;
            }
            case 2: {
                break;
            }
            default: {
                return;
            }
        }
        changeScreen(20);
    }

    private void paintRules(Graphics graphics) {
        this.paintBoard(graphics);
    }

    /**
     * Restores the cursor's pixel position from its cell when the input screen is entered.
     */
    private void resetCursor() {
        this.cursorY = this.gridOriginY + 13 * this.cursorRow;
        this.cursorX = this.gridOriginX + 13 * this.cursorCol;
    }

    /**
     * Board keys for screens 20, 19, 22 and 17. Confirm selects a tile or sets off a bonus tile,
     * back pauses, and directions move the cursor or, on 19, swap with the neighbour. Each call
     * restarts the idle clock.
     */
    private void handleBoardKey() {
        startTime = System.currentTimeMillis();
        int key = super.pendingKey;
        // A real key press outside clearing and falling ends the chain, so the next match starts
        // again at level 0.
        if (key != -1 && super.screen != 22 && super.screen != 17) {
            comboLevel = 0;
            comboCount = 0;
            comboFlagTwo = false;
            comboFlagThree = false;
            comboFlagFour = false;
        }
        // A held key repeats as the key to act on.
        if (super.heldKey != -1) {
            key = super.heldKey;
        }
        switch (key) {
            case 1:
            case 7: {
                if (super.screen == 21 || super.screen == 22 || super.screen == 17) {
                    return;
                }
                // A normal tile is selected and waits on screen 19 for a direction.
                if (super.screen == 20 && tileGrid[this.cursorRow][this.cursorCol].spriteId < 6) {
                    changeScreen(19);
                    return;
                }
                // A bonus tile goes off at once: clearCell starts its blast, and the chain level
                // rises before the clearing screen.
                if (super.screen == 20 && tileGrid[this.cursorRow][this.cursorCol].spriteId >= 6) {
                    this.clearCell(this.cursorRow, this.cursorCol, 1);
                    ++comboLevel;
                    changeScreen(22);
                    return;
                }
                // Confirm on 19 drops the selection.
                if (super.screen != 19) return;
                changeScreen(20);
                return;
            }
            case 2: {
                // The pause menu opens only from input or selected.
                if (super.screen != 20 && super.screen != 19) return;
                changeScreen(80);
                return;
            }
            case 3: {
                if (this.cursorRow - 1 >= 0 && tileGrid[this.cursorRow - 1][this.cursorCol] != null) {
                    if (super.screen == 19) {
                        // A selected tile cannot swap with a bonus tile; the move drops the
                        // selection instead.
                        if (tileGrid[this.cursorRow - 1][this.cursorCol].spriteId >= 6) {
                            changeScreen(20);
                            return;
                        }
                        this.swapTiles(tileGrid[this.cursorRow][this.cursorCol], tileGrid[this.cursorRow - 1][this.cursorCol], false, 18);
                        return;
                    }
                    --this.cursorRow;
                    this.cursorY -= 13;
                    return;
                }
                // At the edge or a hole, the search goes up and wraps to the bottom until it meets
                // a tile in the column. Example: 8 rows, from row 0 it tries row 7, then 6, and so
                // on.
                int wrapRow = this.cursorRow - 1;
                do {
                    this.cursorRow = (this.tileGrid.length + wrapRow) % this.tileGrid.length;
                    this.cursorY = this.gridOriginY + 13 * this.cursorRow;
                    --wrapRow;
                } while (this.tileGrid[this.cursorRow][this.cursorCol] == null);
                // Wrapping drops a selection, but not while tiles are clearing or falling.
                if (super.screen == 22 || super.screen == 17) return;
                changeScreen(20);
                return;
            }
            case 4: {
                if (this.cursorRow + 1 < this.tileGrid.length && tileGrid[this.cursorRow + 1][this.cursorCol] != null) {
                    if (super.screen == 19) {
                        if (tileGrid[this.cursorRow + 1][this.cursorCol].spriteId >= 6) {
                            changeScreen(20);
                            return;
                        }
                        this.swapTiles(tileGrid[this.cursorRow][this.cursorCol], tileGrid[this.cursorRow + 1][this.cursorCol], false, 18);
                        return;
                    }
                    ++this.cursorRow;
                    this.cursorY += 13;
                    return;
                }
                int wrapRow = this.cursorRow + 1;
                do {
                    this.cursorRow = wrapRow % this.tileGrid.length;
                    this.cursorY = this.gridOriginY + 13 * this.cursorRow;
                    ++wrapRow;
                } while (this.tileGrid[this.cursorRow][this.cursorCol] == null);
                if (super.screen == 22 || super.screen == 17) return;
                changeScreen(20);
                return;
            }
            case 5: {
                if (this.cursorCol - 1 >= 0 && tileGrid[this.cursorRow][this.cursorCol - 1] != null) {
                    if (super.screen == 19) {
                        if (tileGrid[this.cursorRow][this.cursorCol - 1].spriteId >= 6) {
                            changeScreen(20);
                            return;
                        }
                        this.swapTiles(tileGrid[this.cursorRow][this.cursorCol], tileGrid[this.cursorRow][this.cursorCol - 1], false, 18);
                        return;
                    }
                    --this.cursorCol;
                    this.cursorX -= 13;
                    return;
                }
                int wrapCol = this.cursorCol - 1;
                do {
                    this.cursorCol = (this.tileGrid[this.cursorRow].length + wrapCol) % this.tileGrid[this.cursorRow].length;
                    this.cursorX = this.gridOriginX + 13 * this.cursorCol;
                    --wrapCol;
                } while (this.tileGrid[this.cursorRow][this.cursorCol] == null);
                if (super.screen == 22 || super.screen == 17) return;
                changeScreen(20);
                return;
            }
            case 6: {
                if (this.cursorCol + 1 < this.tileGrid[this.cursorRow].length && tileGrid[this.cursorRow][this.cursorCol + 1] != null) {
                    if (super.screen == 19) {
                        if (tileGrid[this.cursorRow][this.cursorCol + 1].spriteId >= 6) {
                            changeScreen(20);
                            return;
                        }
                        this.swapTiles(tileGrid[this.cursorRow][this.cursorCol], tileGrid[this.cursorRow][this.cursorCol + 1], false, 18);
                        return;
                    }
                    ++this.cursorCol;
                    this.cursorX += 13;
                    return;
                }
                int wrapCol = this.cursorCol + 1;
                do {
                    this.cursorCol = wrapCol % this.tileGrid[this.cursorRow].length;
                    this.cursorX = this.gridOriginX + 13 * this.cursorCol;
                    ++wrapCol;
                } while (this.tileGrid[this.cursorRow][this.cursorCol] == null);
                if (super.screen == 22 || super.screen == 17) return;
                changeScreen(20);
            }
        }
    }

    /**
     * Each input tick, in order: time out ends in failure, then a reached goal starts the sweep,
     * then after 10 idle seconds on screen 20 a hint is shown or the board is found stuck.
     */
    private void checkRoundEnd() {
        if (this.gameMode == 1) {
            elapsedSeconds = this.elapsedTime();
        }
        if (this.isOutOfTime()) {
            changeScreen(100);
            return;
        }
        if (this.isGoalReached()) {
            changeScreen(93);
            return;
        }
        if ((System.currentTimeMillis() - startTime) / 1000L > 10L && super.screen == 20) {
            // hasMovableTile also starts the hint swap when it finds a move; a bonus tile still
            // counts as a move.
            if (!this.hasMovableTile() && !this.hasBonusTile()) {
                changeScreen(100);
                // Set after changeScreen(100), so this stuck-board message replaces the one
                // enterFailure sets.
                this.setDialogText("\u6ca1\u6709\u53ef\u4ee5\u4f9b\u4f60\u518d\u6d88\u7684\u7269\u54c1\uff0c\u5f88\u9057\u61be\uff0c\u4f60\u7684\u6311\u6218\u5931\u8d25\uff01", true);
                return;
            }
            startTime = System.currentTimeMillis();
        }
    }

    private void paintSelected(Graphics graphics) {
        this.paintBoard(graphics);
    }

    private void paintInput(Graphics graphics) {
        this.paintBoard(graphics);
    }

    /**
     * On first use, writes both ranking tables with five entries each: ids -1 to -5, all with
     * score 0, 40 bytes per table.
     */
    private void seedRankings() {
        byte[][] slots = new byte[2][0];
        loadRecords(slots, 3);
        if (isEmptyData(slots[0])) {
            byte[][] filled = new byte[2][40];
            for (int i = 0; i < 2; ++i) {
                for (int slot = 0; slot < 5; ++slot) {
                    GameScreen2.writeInt(-1 - slot, filled[i], slot * 8);
                    GameScreen2.writeInt(0, filled[i], slot * 8 + 4);
                }
            }
            saveRecords(filled, 3);
        }
    }

    /**
     * Story runs are not ranked. A time-challenge score goes to table 1 and a score-challenge
     * score to table 0, and only when seedRankings has already written the tables.
     */
    private void fileRanking() {
        if (saveMode == 2) {
            return;
        }
        byte[][] slots = new byte[2][0];
        loadRecords(slots, 3);
        if (!isEmptyData(slots[0])) {
            int slot = saveMode == 1 ? 1 : 0;
            slots[slot] = this.updateRank(slots[slot]);
            saveRecords(slots, 3);
        }
    }

    // Entries are 8 bytes each: an id followed by a score, best score first.
    private byte[] updateRank(byte[] records) {
        // insertAt is the first entry with a lower score than totalScore; matchAt is this run's
        // entry. The scan stops at the match, so later entries are not looked at.
        int insertAt = -1;
        int matchAt = -1;
        for (int pos = 0; pos < records.length; pos += 8) {
            if (insertAt == -1 && GameScreen2.readInt(records, pos + 4) < totalScore) {
                insertAt = pos;
            }
            if (GameScreen2.readInt(records, pos) != runId) continue;
            matchAt = pos;
            break;
        }
        // The run is already listed: same place, overwrite; a better place earlier, insert there
        // and remove the old entry; otherwise keep the list.
        if (matchAt != -1) {
            if (insertAt == matchAt) {
                GameScreen2.writeInt(runId, records, insertAt);
                GameScreen2.writeInt(totalScore, records, insertAt + 4);
                return records;
            }
            // Example: scores 50, 40, 30, 20, 10 with this run at 20, new total 45: the result is
            // 50, 45, 40, 30, 10.
            if (insertAt != -1 && insertAt < matchAt) {
                byte[] shifted = new byte[records.length];
                System.arraycopy(records, 0, shifted, 0, insertAt);
                GameScreen2.writeInt(runId, shifted, insertAt);
                GameScreen2.writeInt(totalScore, shifted, insertAt + 4);
                System.arraycopy(records, insertAt, shifted, insertAt + 8, matchAt - insertAt);
                System.arraycopy(records, matchAt + 8, shifted, insertAt + 8 + matchAt - insertAt, records.length - (insertAt + 8 + matchAt - insertAt));
                return shifted;
            }
            return records;
        }
        // A score that beats no entry is not listed.
        if (insertAt == -1) {
            return records;
        }
        // Inserts and drops the last entry: 50, 40, 30, 20, 10 with a new 35 becomes 50, 40, 35,
        // 30, 20.
        byte[] shifted = new byte[records.length];
        System.arraycopy(records, 0, shifted, 0, insertAt);
        System.arraycopy(records, insertAt, shifted, insertAt + 8, records.length - (insertAt + 8));
        GameScreen2.writeInt(runId, shifted, insertAt);
        GameScreen2.writeInt(totalScore, shifted, insertAt + 4);
        return shifted;
    }

    /**
     * Sets off a bonus tile at (row, col) with delay size: kind 6 clears its whole row, kind 7 its
     * whole column, and kind 8 both.
     */
    private void clearCell(int row, int col, int size) {
        tileGrid[row][col].phase = 2;
        tileGrid[row][col].size = size;
        tileGrid[row][col].reset(8);
        ++this.comboCount;
        switch (tileGrid[row][col].spriteId) {
            // Kind 8 has no break, so after its column it also runs the kind-6 row clear.
            case 8: {
                this.clearColumnUp(row, col, size);
                this.clearColumnDown(row, col, size);
            }
            case 6: {
                this.clearRow(row, col, size);
                this.clearColumn(row, col, size);
                return;
            }
            case 7: {
                this.clearColumnUp(row, col, size);
                this.clearColumnDown(row, col, size);
            }
        }
    }

    /**
     * Clears leftward from col, the tile itself included, each tile delayed by its distance. A
     * bonus tile reached on the way goes off in turn with that delay, so chained blasts keep
     * spreading outward.
     */
    private void clearRow(int row, int col, int size) {
        for (int scanCol = col; scanCol >= 0; --scanCol) {
            if (tileGrid[row][scanCol] == null) continue;
            // A plain tile already clearing is skipped; a bonus tile already clearing stops the
            // scan, since its own blast covers the rest.
            if (col != scanCol && (tileGrid[row][scanCol].state == 7 || tileGrid[row][scanCol].state == 8)) {
                if (tileGrid[row][scanCol].spriteId < 6) continue;
                return;
            }
            tileGrid[row][scanCol].reset(8);
            tileGrid[row][scanCol].size = Math.abs(scanCol - col) + size;
            tileGrid[row][scanCol].launchX();
            this.addScore(tileGrid[row][scanCol].spriteId, row, scanCol);
            if (col != scanCol && tileGrid[row][scanCol].spriteId >= 6) {
                this.clearCell(row, scanCol, tileGrid[row][scanCol].size);
                continue;
            }
            if (col == scanCol) continue;
            ++comboCount;
        }
    }

    /**
     * Scans the same row to the right of col, with the same rules as clearRow, so the two together
     * cover the whole row.
     */
    private void clearColumn(int row, int col, int size) {
        for (int scanCol = col + 1; scanCol < tileGrid[row].length; ++scanCol) {
            if (tileGrid[row][scanCol] == null) continue;
            if (tileGrid[row][scanCol].state == 7 || tileGrid[row][scanCol].state == 8) {
                if (tileGrid[row][scanCol].spriteId < 6) continue;
                return;
            }
            tileGrid[row][scanCol].reset(8);
            tileGrid[row][scanCol].size = Math.abs(scanCol - col) + size;
            tileGrid[row][scanCol].launchX();
            this.addScore(tileGrid[row][scanCol].spriteId, row, scanCol);
            ++comboCount;
            if (tileGrid[row][scanCol].spriteId < 6) continue;
            this.clearCell(row, scanCol, tileGrid[row][scanCol].size);
        }
    }

    /**
     * Clears upward from row in the column, the tile itself included, with the same skip, stop and
     * chain rules as clearRow.
     */
    private void clearColumnUp(int row, int col, int size) {
        for (int scanRow = row; scanRow >= 0; --scanRow) {
            if (tileGrid[scanRow][col] == null) continue;
            if (row != scanRow && (tileGrid[scanRow][col].state == 7 || tileGrid[scanRow][col].state == 8)) {
                if (tileGrid[scanRow][col].spriteId < 6) continue;
                return;
            }
            tileGrid[scanRow][col].reset(8);
            tileGrid[scanRow][col].size = Math.abs(scanRow - row) + size;
            tileGrid[scanRow][col].launchY();
            this.addScore(tileGrid[scanRow][col].spriteId, scanRow, col);
            if (row != scanRow && tileGrid[scanRow][col].spriteId >= 6) {
                this.clearCell(scanRow, col, tileGrid[scanRow][col].size);
                continue;
            }
            if (row == scanRow) continue;
            ++comboCount;
        }
    }

    /**
     * Clears downward in the column from the row below, pairing with clearColumnUp to cover the
     * whole column.
     */
    private void clearColumnDown(int row, int col, int size) {
        for (int scanRow = row + 1; scanRow < tileGrid.length; ++scanRow) {
            if (tileGrid[scanRow][col] == null) continue;
            if (tileGrid[scanRow][col].state == 7 || tileGrid[scanRow][col].state == 8) {
                if (tileGrid[scanRow][col].spriteId < 6) continue;
                return;
            }
            tileGrid[scanRow][col].reset(8);
            tileGrid[scanRow][col].size = Math.abs(scanRow - row) + size;
            tileGrid[scanRow][col].launchY();
            this.addScore(tileGrid[scanRow][col].spriteId, scanRow, col);
            ++comboCount;
            if (tileGrid[scanRow][col].spriteId < 6) continue;
            this.clearCell(scanRow, col, tileGrid[scanRow][col].size);
        }
    }

    /**
     * True when any bonus tile is on the board; it can always be set off.
     */
    private boolean hasBonusTile() {
        for (int row = 0; row < tileGrid.length; ++row) {
            for (int col = 0; col < tileGrid[row].length; ++col) {
                if (tileGrid[row][col] == null || tileGrid[row][col].spriteId < 6) continue;
                return true;
            }
        }
        return false;
    }

    /**
     * Looks for a tile that would make a line if moved one cell up, down, left or right. The first
     * one found is swapped there as a hint on screen 21, which tickLevel later swaps back.
     */
    private boolean hasMovableTile() {
        for (int row = 0; row < tileGrid.length; ++row) {
            for (int col = 0; col < tileGrid[row].length; ++col) {
                if (row - 1 >= 0 && this.checkMatch(tileGrid[row][col], row - 1, col, false)) {
                    this.swapTiles(tileGrid[row][col], tileGrid[row - 1][col], false, 18);
                    changeScreen(21);
                    return true;
                }
                if (row + 1 < tileGrid.length && this.checkMatch(tileGrid[row][col], row + 1, col, false)) {
                    this.swapTiles(tileGrid[row][col], tileGrid[row + 1][col], false, 18);
                    changeScreen(21);
                    return true;
                }
                if (col - 1 >= 0 && this.checkMatch(tileGrid[row][col], row, col - 1, false)) {
                    this.swapTiles(tileGrid[row][col], tileGrid[row][col - 1], false, 18);
                    changeScreen(21);
                    return true;
                }
                if (col + 1 >= tileGrid[row].length || !this.checkMatch(tileGrid[row][col], row, col + 1, false)) continue;
                this.swapTiles(tileGrid[row][col], tileGrid[row][col + 1], false, 18);
                changeScreen(21);
                return true;
            }
        }
        return false;
    }

    /**
     * While the clock is stopped, the last stored seconds are returned.
     */
    private int elapsedTime() {
        if (timerPaused) {
            return elapsedSeconds;
        }
        return (int) ((System.currentTimeMillis() - timeBase) / 1000L);
    }

    /**
     * Uses scoreValue, which is published only when a clear or fall finishes, so a level ends
     * after its chain settles. The clock stops at the goal.
     */
    private boolean isGoalReached() {
        if (scoreValue >= this.targetGoal()) {
            this.freezeTimer();
            return true;
        }
        return false;
    }

    /**
     * Only mode 1 has a limit, and it runs out past it: with 150 seconds, failure comes at 151.
     */
    private boolean isOutOfTime() {
        if (this.gameMode == 1) {
            return goalValue - elapsedSeconds < 0;
        }
        return false;
    }

    /**
     * Screens 19, 22 and 17 route keys through handleBoardKey, which checks super.screen itself.
     */
    private void handleSelectedKey() {
        this.handleBoardKey();
    }

    private void tickSelected() {
        this.checkRoundEnd();
    }

    private void handleClearingKey() {
        this.handleBoardKey();
    }

    private void tickClearing() {
        this.tickLevel();
    }

    private void paintFalling(Graphics graphics) {
        this.paintBoard(graphics);
    }

    private void handleFallingKey() {
        this.handleBoardKey();
    }

    private void tickFall() {
        this.tickLevel();
    }

    private void paintHint(Graphics graphics) {
        this.paintBoard(graphics);
    }

    private void tickHint() {
        this.tickLevel();
    }

    private void paintSwap(Graphics graphics) {
        this.paintBoard(graphics);
    }

    private void tickSwap() {
        this.tickLevel();
    }

    private void tickSwapBack() {
        this.tickLevel();
    }

    /**
     * After a swap settles, tests both moved tiles for lines. Without a match the pair swaps back
     * on screen 23; with one the chain level rises and clearing begins.
     */
    private void tickResolve() {
        if (this.gameMode == 1) {
            elapsedSeconds = this.elapsedTime();
        }
        // Without a recorded pair there is nothing to test, so input resumes.
        if (Sprite.instances == null || Sprite.instances[0] == null || Sprite.instances[1] == null) {
            changeScreen(20);
            return;
        }
        boolean firstMatched = this.checkMatch(Sprite.instances[0], Sprite.instances[0].boundX, Sprite.instances[0].boundY, true);
        boolean secondMatched = this.checkMatch(Sprite.instances[1], Sprite.instances[1].boundX, Sprite.instances[1].boundY, true);
        if (!firstMatched && !secondMatched) {
            this.swapTiles(Sprite.instances[0], Sprite.instances[1], false, 18);
            Sprite.instances[0] = null;
            Sprite.instances[1] = null;
            changeScreen(23);
        } else {
            ++comboLevel;
            changeScreen(22);
        }
    }

    /**
     * Stops the clock and shows the failure message in the centred box.
     */
    private void enterFailure() {
        this.freezeTimer();
        this.setDialogText("\u5f88\u9057\u61be\uff0c\u4f60\u6311\u6218\u5931\u8d25\uff01", true);
    }

    /**
     * Any confirm or back files the score and returns to a reloaded main menu. A failed challenge
     * also resets the level and empties both save slots; story saves are kept, so continue
     * restarts the level.
     */
    private void handleFailureKey() {
        switch (super.pendingKey) {
            case 1:
            case 2:
            case 7: {
                this.fileRanking();
                this.dialogBox = null;
                this.pageDialog = null;
                this.menuLoaded = false;
                if (saveMode != 2) {
                    this.levelIndex = 0;
                    saveRecords(new byte[2][0], 1);
                }
                changeScreen(4);
            }
        }
    }

    private void paintFailure(Graphics graphics) {
        this.paintBoard(graphics);
    }

    /**
     * Stops the clock and builds the pause rows.
     */
    private void enterGameMenu() {
        this.freezeTimer();
        this.setMenuMode(true);
    }

    /**
     * Frees menu assets and restarts the clock. Going from pause to quit confirm passes through
     * here, and enterQuitConfirm stops the clock again.
     */
    private void leaveGameMenu() {
        this.releaseMenu();
        this.resumeTimer();
    }

    /**
     * Shared by the pause menu (80), the in-game quit question (81) and the main-menu exit
     * question (5), so each branch checks which screen it serves.
     */
    private void handleGameMenuKey() {
        switch (super.pendingKey) {
            case 1:
            case 7: {
                if (super.screen == 80) {
                    switch (selectedRow) {
                        case 0: {
                            changeScreen(20);
                            return;
                        }
                        case 1: {
                            // Going back to the menu from a level saves the full board first and
                            // files the score.
                            this.saveFull();
                            this.fileRanking();
                            menuLoaded = false;
                            changeScreen(4);
                            return;
                        }
                        case 2: {
                            changeScreen(81);
                        }
                    }
                    return;
                }
                if (super.screen != 81 && super.screen != 5) return;
                switch (selectedRow) {
                    case 0: {
                        // Quitting from a level saves first; quitting from the main menu just
                        // stops.
                        if (super.screen == 81) {
                            this.saveFull();
                            this.fileRanking();
                        }
                        stop();
                        return;
                    }
                    case 1: {
                        if (super.screen == 81) {
                            changeScreen(80);
                        } else {
                            changeScreen(4);
                        }
                    }
                }
                return;
            }
            // Back steps out one level: pause to play, quit question to pause, exit question to
            // main menu.
            case 2: {
                if (super.screen == 80) {
                    changeScreen(20);
                    return;
                }
                if (super.screen == 81) {
                    changeScreen(80);
                    return;
                }
                changeScreen(4);
                return;
            }
            case 3: {
                this.selectPrevRow();
                return;
            }
            case 4: {
                this.selectNextRow();
            }
        }
    }

    /**
     * Full save, second slot: mode and level; total unless story mode; score; elapsed seconds in
     * mode 1; one byte per cell with -1 for no tile; in mode 3 one boolean per cell. loadFull
     * must read the same order.
     */
    private void saveFull() {
        try {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            DataOutputStream dataOut = new DataOutputStream(buffer);
            dataOut.writeByte(saveMode);
            dataOut.writeByte(levelIndex);
            if (saveMode != 2) {
                dataOut.writeInt(totalScore);
            }
            dataOut.writeShort(scoreValue);
            if (gameMode == 1) {
                dataOut.writeShort(elapsedSeconds);
            }
            for (int row = 0; row < tileGrid.length; ++row) {
                for (int col = 0; col < tileGrid[row].length; ++col) {
                    if (tileGrid[row][col] == null) {
                        dataOut.writeByte(-1);
                        continue;
                    }
                    dataOut.writeByte(tileGrid[row][col].spriteId);
                }
            }
            if (gameMode == 3) {
                for (int row = 0; row < tileFilled.length; ++row) {
                    for (int col = 0; col < tileFilled[row].length; ++col) {
                        dataOut.writeBoolean(tileFilled[row][col]);
                    }
                }
            }
            // The board goes in slot 1 while slot 0 is written empty.
            byte[] data = buffer.toByteArray();
            if (!isEmptyData(data)) {
                byte[][] slots = new byte[2][0];
                slots[1] = data;
                saveRecords(slots, 1);
            }
        } catch (IOException e) {
        }
    }

    /**
     * Builds the three pause rows or the two yes and no rows, and keeps the menu's sprite groups.
     */
    private void setMenuMode(boolean pause) {
        selectedRow = 0;
        if (pause) {
            menuItems = new int[pauseOptions.length][1];
        } else {
            menuItems = new int[exitOptions.length][1];
            dialogBox = null;
        }
        AssetBank.getInstance().retainGroup(22);
        AssetBank.getInstance().retainGroup(36);
        AssetBank.getInstance().retainGroup(35);
        AssetBank.getInstance().retainGroup(42);
        AssetBank.getInstance().retainGroup(44);
        AssetBank.getInstance().reload();
    }

    /**
     * Releases the menu groups; groups 22 and 44 stay loaded, as the board and key corners still
     * draw them.
     */
    private void releaseMenu() {
        selectedRow = 0;
        menuItems = null;
        dialogBox = null;
        AssetBank.getInstance().releaseGroup(36);
        AssetBank.getInstance().releaseGroup(35);
        AssetBank.getInstance().releaseGroup(42);
        System.gc();
    }

    /**
     * Untitled, vertically centred rows of pause options; the group, cell and width arguments go
     * unused without a title.
     */
    private void paintGameMenuRows(Graphics graphics) {
        this.paintMenuRows(graphics, -1, -1, -1, pauseOptions, false, false);
        this.paintSlide(graphics, true, true, false);
    }

    private void paintYesNo(Graphics graphics) {
        this.paintMenuRows(graphics, 42, 0, iconBoxInset, exitOptions, true, false);
        this.paintSlide(graphics, true, true, false);
    }

    private void enterQuitConfirm() {
        this.freezeTimer();
        this.setMenuMode(false);
    }

    private void leaveQuitConfirm() {
        this.leaveGameMenu();
    }

    private void handleQuitConfirmKey() {
        this.handleGameMenuKey();
    }

    /**
     * The level is won: the clock stops and the sweep starts at the top-left cell.
     */
    private void enterSweep() {
        this.freezeTimer();
        this.sweepRow = 0;
        this.sweepCol = 0;
        this.sweepReverse = false;
    }

    /**
     * Once the sweep is done, moves to the next level, or after level 15 ends the run. Story and
     * challenge runs end on different screens.
     */
    private void tickSweep() {
        if (!this.advanceSweep()) {
            return;
        }
        if (this.levelIndex + 1 > 15) {
            saveRecords(new byte[2][0], 1);
            // Finishing the story stores the run id in record 0 and seeds the rankings, which
            // unlocks the mode choice and the rankings item.
            if (this.saveMode == 2) {
                byte[] data = new byte[4];
                GameScreen2.writeInt(this.runId, data, 0);
                saveRecords(new byte[][]{data}, 0);
                this.seedRankings();
                changeScreen(91);
            } else {
                this.fileRanking();
                this.newRunId();
                changeScreen(92);
            }
            return;
        }
        ++this.levelIndex;
        if (this.saveMode == 2) {
            changeScreen(14);
        } else {
            changeScreen(16);
        }
    }

    private void paintSweep(Graphics graphics) {
        this.paintBoard(graphics);
    }

    // Sweeps the board column by column in a zigzag, one tile per call.
    private boolean advanceSweep() {
        // Tiles in columns already passed are removed once their clear animation (tileId)
        // reaches endFrame7.
        for (int col = this.sweepCol - 1; col >= 0; --col) {
            for (int row = 0; row < this.tileGrid.length; ++row) {
                if (this.tileGrid[row][col] == null || this.tileGrid[row][col].tileId < this.tileGrid[row][col].endFrame7) continue;
                this.tileGrid[row][col] = null;
            }
        }
        // Walks the current column downward and starts one tile's clear per call; at the column's
        // end it turns to walk the next column upward.
        if (!this.sweepReverse && this.sweepCol < this.tileGrid[0].length) {
            while (this.sweepRow < this.tileGrid.length) {
                if (this.tileGrid[this.sweepRow][this.sweepCol] != null) {
                    this.tileGrid[this.sweepRow][this.sweepCol].reset(7);
                    this.tileGrid[this.sweepRow][this.sweepCol].tileId = 0;
                    this.lastSweptRow = this.sweepRow;
                    this.lastSweptCol = this.sweepCol;
                    ++this.sweepRow;
                    return false;
                }
                ++this.sweepRow;
            }
            this.sweepRow = this.tileGrid.length - 1;
            this.sweepReverse = true;
            ++this.sweepCol;
            return false;
        }
        if (this.sweepReverse && this.sweepCol < this.tileGrid[0].length) {
            while (this.sweepRow >= 0) {
                if (this.tileGrid[this.sweepRow][this.sweepCol] != null) {
                    this.tileGrid[this.sweepRow][this.sweepCol].reset(7);
                    this.tileGrid[this.sweepRow][this.sweepCol].tileId = 0;
                    this.lastSweptRow = this.sweepRow;
                    this.lastSweptCol = this.sweepCol;
                    --this.sweepRow;
                    return false;
                }
                --this.sweepRow;
            }
            this.sweepReverse = false;
            this.sweepRow = 0;
            ++this.sweepCol;
            return false;
        }
        // After the last column it waits for the last swept tile's clear to finish before
        // reporting done.
        if (this.tileGrid[this.lastSweptRow][this.lastSweptCol] != null) {
            if (this.tileGrid[this.lastSweptRow][this.lastSweptCol].tileId < this.tileGrid[this.lastSweptRow][this.lastSweptCol].endFrame7) {
                return false;
            }
            return true;
        }
        // If the cleanup above already removed that tile, a new one is put in its cell with tileId
        // 100, and the sweep reports done.
        this.tileGrid[this.lastSweptRow][this.lastSweptCol] = this.createTile(this.lastSweptRow, this.lastSweptCol, this.lastSweptRow, this.lastSweptCol);
        this.tileGrid[this.lastSweptRow][this.lastSweptCol].reset(7);
        this.tileGrid[this.lastSweptRow][this.lastSweptCol].tileId = 100;
        return true;
    }

    /**
     * A completed challenge keeps the board and shows the congratulation message over it.
     */
    private void enterFinal() {
        this.enterSweep();
        this.setDialogText("\u606d\u559c\u4f60\u4f60\u5df2\u7ecf\u901a\u8fc7\u4e86\u6240\u6709\u6311\u6218\uff01", true);
    }

    private void leaveFinal() {
        dialogBox = null;
        pageDialog = null;
    }

    /**
     * Confirm scrolls to the end of the message, then returns to a reloaded main menu; back leaves
     * at once.
     */
    private void handleFinalKey() {
        switch (super.pendingKey) {
            case 1:
            case 7: {
                if (pageDialog != null && !pageDialog.scrollEnd) {
                    pageDialog.scroll(scrollStep);
                    return;
                }
                if (pageDialog == null) return;
                break;
            }
            case 2: {
                break;
            }
            default: {
                return;
            }
        }
        menuLoaded = false;
        changeScreen(4);
    }

    /**
     * Shows the closing pages from string set 16 in the story text box and switches to track 5.
     */
    private void enterClosingPages() {
        sprites.clearMarks();
        this.loadClosingAssets();
        pageTexts = sprites.getStrings(16);
        pageIndex = 0;
        this.setDialogText(pageTexts[pageIndex].substring(1), false);
        track = 5;
        if (track != lastTrack) {
            playTrack(track);
            lastTrack = track;
        }
    }

    private void leaveClosingPages() {
        pageTexts = null;
        pageDialog = null;
        dialogBox = null;
    }

    /**
     * Confirm scrolls and pages like the story; after the last page, or on back, the final message
     * follows.
     */
    private void handleClosingPagesKey() {
        switch (super.pendingKey) {
            case 1:
            case 7: {
                if (pageDialog != null && !pageDialog.scrollEnd) {
                    pageDialog.scroll(scrollStep);
                    return;
                }
                if (pageDialog == null) return;
                if (pageIndex + 1 >= pageTexts.length) break;
                pageDialog.reset();
                pageDialog.setText(pageTexts[++pageIndex].substring(1), 2, -1);
                return;
            }
            case 2: {
                break;
            }
            default: {
                return;
            }
        }
        changeScreen(120);
    }

    private void paintClosingPages(Graphics graphics) {
        this.paintPages(graphics);
    }

    private void loadClosingAssets() {
        sprites.retainGroup(27);
        sprites.retainGroup(22);
        sprites.retainGroup(16);
        sprites.retainGroup(28);
        sprites.retainString(16);
        sprites.reload();
        this.loadClosingLayout();
    }

    private void loadClosingLayout() {
        frameRect = sprites.getBounds(16, 0, 0);
        iconBoxWidth = frameRect[2];
        iconBoxHeight = frameRect[3];
        frameRect = sprites.getBounds(28, 0, 0);
        gemWidth = frameRect[2];
        gemHeight = frameRect[3];
    }

    /**
     * Loads group 24, the border style that the centred message below uses.
     */
    private void enterEndPage() {
        sprites.retainGroup(24);
        sprites.reload();
        this.setDialogText("\u606d\u559c\u4f60\u4f60\u5df2\u7ecf\u901a\u8fc7\u4e86\u6240\u6709\u6311\u6218\uff01", true);
    }

    private void leaveEndPage() {
        dialogBox = null;
        pageDialog = null;
    }

    private void handleEndKey() {
        switch (super.pendingKey) {
            case 1:
            case 7: {
                if (pageDialog != null && !pageDialog.scrollEnd) {
                    pageDialog.scroll(scrollStep);
                    return;
                }
                if (pageDialog == null) return;
                break;
            }
            case 2: {
                break;
            }
            default: {
                return;
            }
        }
        menuLoaded = false;
        changeScreen(4);
    }

    private void paintEndPage(Graphics graphics) {
        this.paintPages(graphics);
    }

    /**
     * Fills the screen black, centres the loading text and draws a bar below it scaled to the
     * share loaded: 30 of 120 on a 176-pixel screen gives 44 pixels. With no total, no bar is
     * drawn.
     */
    private void drawLoading(Graphics graphics, int total, int loaded) {
        graphics.setColor(0);
        graphics.fillRect(0, 0, super.width, super.height);
        graphics.setColor(16777215);
        int textX = (super.width - super.font.stringWidth(loadingText)) / 2;
        int textY = (super.height - super.font.getHeight() - 5) / 2;
        graphics.drawString(loadingText, textX, textY, Graphics.TOP | Graphics.LEFT);
        graphics.setColor(16311627);
        if (total <= 0) {
            return;
        }
        int barWidth = loaded * super.width / total;
        graphics.fillRect(0, textY + super.font.getHeight(), barWidth, 5);
    }

    /**
     * A null or zero-length record counts as no data.
     */
    private static boolean isEmptyData(byte[] data) {
        if (data == null || data.length == 0) {
            return true;
        }
        return false;
    }

    /**
     * Returns null when the image cannot be made, which paintLogo checks for.
     */
    private Image loadImage(String path) {
        Image image = null;
        try {
            image = Image.createImage(path);
        } catch (Throwable ex) {
        }
        return image;
    }

    /**
     * Returns a value from min up to but not including max, so randomRange(0, 4) gives 0 to 3;
     * when max is not above min, it returns min.
     */
    private int randomRange(int min, int max) {
        if (max > min) {
            return min + Math.abs(random.nextInt()) % (max - min);
        }
        return min;
    }

    /**
     * Draws the text in black one pixel down and right, then in the colour on top.
     */
    private static void drawShadowText(Graphics graphics, String text, int color, int x, int y, int anchor) {
        graphics.setColor(0);
        graphics.drawString(text, x + 1, y + 1, anchor);
        graphics.setColor(color);
        graphics.drawString(text, x, y, anchor);
    }

    /**
     * Two-tone horizontal edge, 13 pixels long: the first colour at y, the second one line below.
     */
    private static void drawBar(Graphics graphics, int color1, int color2, int x, int y) {
        graphics.setColor(color1);
        graphics.drawLine(x, y, x + 13, y);
        graphics.setColor(color2);
        graphics.drawLine(x, y + 1, x + 13, y + 1);
    }

    /**
     * Draws group 44 cells at the bottom-left and bottom-right corners; rightAlt picks cell 2
     * instead of 1 on the right.
     */
    private void paintSlide(Graphics graphics, boolean showLeft, boolean showRight, boolean rightAlt) {
        if (showLeft) {
            AssetBank.getInstance().drawCell(graphics, 44, 0, 0, 0, super.height);
        }
        if (showRight) {
            AssetBank.getInstance().drawCell(graphics, 44, rightAlt ? 2 : 1, 0, super.width, super.height);
        }
    }

    /**
     * Plays a sparkle run over each main-menu item. A run starts when menuAnimating is set and the
     * item was just revealed or is selected, and it finishes even if the selection moves away.
     * When the selected item's run ends, menuAnimating is cleared.
     */
    private void paintCursorBlink(Graphics graphics, boolean row0, boolean row1, boolean row2, boolean row3, boolean row4) {
        int i;
        if (this.menuAnimating && (row0 || this.menuItems[this.selectedRow][0] == 0) && this.animFrameA < this.blinkFrames || this.menuItems[this.selectedRow][0] != 0 && this.animFrameA > 0 && this.animFrameA < this.blinkFrames) {
            for (i = 0; i < 4; ++i) {
                // Four sparkles at the centres of the icon's quarters: with a 64-pixel icon they
                // fall 8, 24, 40 and 56 pixels past x 51.
                AssetBank.getInstance().drawCell(graphics, 31, 9 + (i % 2 == 0 ? 0 : 1), this.animFrameA, 51 + this.menuIconX / 8 * (i * 2 + 1), this.cursorYs[0] + this.menuItemHeight / 2);
            }
            ++this.animFrameA;
        } else {
            this.animFrameA = 0;
            if (this.menuItems[this.selectedRow][0] == 0) {
                this.menuAnimating = false;
            }
        }
        if (this.menuAnimating && (row1 || this.menuItems[this.selectedRow][0] == 1) && this.animFrameB < this.blinkFrames || this.menuItems[this.selectedRow][0] != 1 && this.animFrameB > 0 && this.animFrameB < this.blinkFrames) {
            for (i = 0; i < 3; ++i) {
                AssetBank.getInstance().drawCell(graphics, 31, 9 + (i % 2 == 0 ? 1 : 0), this.animFrameB, 58 + this.menuTextX / 6 * (i * 2 + 1), this.cursorYs[1] + this.menuItemHeight / 2);
            }
            ++this.animFrameB;
        } else {
            this.animFrameB = 0;
            if (this.menuItems[this.selectedRow][0] == 1) {
                this.menuAnimating = false;
            }
        }
        if (this.menuAnimating && (row2 || this.menuItems[this.selectedRow][0] == 2) && this.animFrameC < this.blinkFrames || this.menuItems[this.selectedRow][0] != 2 && this.animFrameC > 0 && this.animFrameC < this.blinkFrames) {
            for (i = 0; i < 2; ++i) {
                AssetBank.getInstance().drawCell(graphics, 31, 9 + (i % 2 == 0 ? 0 : 1), this.animFrameC, 60 + this.helpIconX / 4 * (i * 2 + 1), this.cursorYs[2] + this.menuItemHeight / 2);
            }
            ++this.animFrameC;
        } else {
            this.animFrameC = 0;
            if (this.menuItems[this.selectedRow][0] == 2) {
                this.menuAnimating = false;
            }
        }
        if (this.menuAnimating && (row3 || this.menuItems[this.selectedRow][0] == 3) && this.animFrameD < this.blinkFrames || this.menuItems[this.selectedRow][0] != 3 && this.animFrameD > 0 && this.animFrameD < this.blinkFrames) {
            for (i = 0; i < 2; ++i) {
                AssetBank.getInstance().drawCell(graphics, 31, 9 + (i % 2 == 0 ? 1 : 0), this.animFrameD, 51 + this.soundIconX / 4 * (i * 2 + 1), this.cursorYs[3] + this.menuItemHeight / 2);
            }
            ++this.animFrameD;
        } else {
            this.animFrameD = 0;
            if (this.menuItems[this.selectedRow][0] == 3) {
                this.menuAnimating = false;
            }
        }
        if (this.menuAnimating && (row4 || this.menuItems[this.selectedRow][0] == 4) && this.animFrameE < this.blinkFrames || this.menuItems[this.selectedRow][0] != 4 && this.animFrameE > 0 && this.animFrameE < this.blinkFrames) {
            for (i = 0; i < 3; ++i) {
                AssetBank.getInstance().drawCell(graphics, 31, 9 + (i % 2 == 0 ? 0 : 1), this.animFrameE, 33 + this.rankIconX / 6 * (i * 2 + 1), this.cursorYs[4] + this.menuItemHeight / 2);
            }
            ++this.animFrameE;
        } else {
            this.animFrameE = 0;
            if (this.menuItems[this.selectedRow][0] == 4) {
                this.menuAnimating = false;
            }
        }
    }

    /**
     * Draws the background and a column of rows in one of three layouts: titled rows centred with
     * the title, untitled rows centred alone, or a list starting under the header row. It also
     * sets cursorX and cursorY for the arrow cells.
     */
    private void paintMenuRows(Graphics graphics, int group, int cell, int cellWidth, String[] labels, boolean showTitle, boolean showList) {
        int labelsTop = 0;
        AssetBank.getInstance().drawCell(graphics, 22, 0, 0, 0, 0);
        if (showTitle) {
            // Example: a 208-pixel screen, 3 rows of 20 and a 30-pixel title give titleY (208 - 60
            // - 10 - 30) / 2 = 54 and rows from 94.
            int titleY = (super.height - menuItems.length * rowHeight - rowHeight / 2 - helpIconHeight) / 2;
            int titleX = (super.width - cellWidth) / 2;
            AssetBank.getInstance().drawCell(graphics, group, cell, 0, titleX, titleY);
            labelsTop = titleY + (helpIconHeight + rowHeight / 2);
            cursorY = labelsTop;
        } else if (!showList) {
            labelsTop = (super.height - labels.length * rowHeight) / 2;
        } else {
            labelsTop = 5 + rowHeight + 5;
        }
        int centerX = super.width / 2 - iconBoxSpacing;
        cursorX = centerX;
        this.paintMenuItems(graphics, centerX, labelsTop, labels, showList);
    }

    /**
     * Each row is two cells, 2 × iconBoxSpacing apart, with its label centred. The selected row,
     * or every row when highlightAll is set, uses frame 1. Without labels, the row count comes
     * from menuItems.
     */
    private void paintMenuItems(Graphics graphics, int x, int y, String[] labels, boolean highlightAll) {
        for (int index = 0; index < (labels != null ? labels.length : menuItems.length); ++index) {
            AssetBank.getInstance().drawCell(graphics, 35, this.selectedRow != index && !highlightAll ? 0 : 1, 0, x, y);
            AssetBank.getInstance().drawCell(graphics, 36, this.selectedRow != index && !highlightAll ? 0 : 1, 0, x + this.iconBoxSpacing * 2, y);
            if (labels != null) {
                drawShadowText(graphics, labels[index], 16311627, (super.width - super.font.stringWidth(labels[index])) / 2, y + (this.rowHeight - super.fontHeight) / 2, Graphics.TOP | Graphics.LEFT);
            }
            y += this.rowHeight;
        }
    }

    /**
     * menuCount is 1 only after the sound screen, a one-table rankings screen or the first-play
     * shortcut; the mode rows are not drawn then.
     */
    private void paintModeMenu(Graphics graphics) {
        if (this.menuCount == 1) {
            return;
        }
        String[] texts = new String[this.menuItems.length];
        for (int index = 0; index < this.menuItems.length; ++index) {
            texts[index] = this.modeNames[index];
        }
        this.paintMenuRows(graphics, 31, 2, this.menuTextX, texts, true, false);
        this.paintSlide(graphics, true, true, false);
    }

    private void paintMainMenu(Graphics graphics) {
        this.paintMenu(graphics);
    }

    private void paintHelpMenu(Graphics graphics) {
        this.paintMenuRows(graphics, 31, 4, this.soundIconX, this.helpTabLabels, true, false);
        this.paintSlide(graphics, true, true, false);
    }

    /**
     * Screen 120 shows only the message box. Story and closing pages add the picture frame, whose
     * content depends on the page's first character.
     */
    private void paintPages(Graphics graphics) {
        sprites.drawCell(graphics, 22, 0, 0, 0, 0);
        if (super.screen == 120) {
            if (dialogBox != null && pageDialog != null) {
                GraphicsUtil.drawTiledBorder(graphics, dialogBox.left, dialogBox.top, dialogBox.width, dialogBox.height, panelStyle, previewWidth, previewHeight);
                pageDialog.draw(graphics, Graphics.TOP | Graphics.LEFT);
            }
            return;
        }
        if ((super.screen == 14 || super.screen == 91) && dialogBox != null && pageDialog != null) {
            GraphicsUtil.drawTiledBorder(graphics, dialogBox.left, dialogBox.top, dialogBox.width, dialogBox.height, panelStyle, previewWidth, previewHeight);
            pageDialog.draw(graphics, Graphics.TOP | Graphics.LEFT);
            GraphicsUtil.drawTiledBorder(graphics, picturePanel.left, picturePanel.top, picturePanel.width, picturePanel.height, panelStyle, previewWidth, previewHeight);
            // the first character of a page picks the image shown beside it
            if (pageTexts[pageIndex].startsWith("1")) {
                // Centres the group 28 picture in the frame, which sits 14 pixels above the
                // bottom.
                int imageX = 3 + (picturePanel.width - gemWidth) / 2;
                int imageY = super.height - 14 - picturePanel.height + (picturePanel.height - gemHeight) / 2;
                sprites.drawCell(graphics, 28, 0, 0, imageX, imageY);
                return;
            }
            if (pageTexts[pageIndex].startsWith("2")) {
                paintSecondIcon(graphics);
            }
        }
    }

    /**
     * Centres the group 16 picture in the same frame for pages marked "2".
     */
    private void paintSecondIcon(Graphics graphics) {
        int imageX = 3 + (picturePanel.width - iconBoxWidth) / 2;
        int imageY = super.height - 14 - picturePanel.height + (picturePanel.height - iconBoxHeight) / 2;
        sprites.drawCell(graphics, 16, 0, 0, imageX, imageY);
    }

    private void paintExitConfirm(Graphics graphics) {
        this.paintQuitConfirm(graphics);
    }

    private void paintQuitConfirm(Graphics graphics) {
        this.paintYesNo(graphics);
    }

    private void paintGameMenu(Graphics graphics) {
        this.paintGameMenuRows(graphics);
    }

    private void paintFinal(Graphics graphics) {
        this.paintBoard(graphics);
    }
}
