/*
 * Runs a full-screen game canvas with a fixed-rate loop on its own thread, and also handles music
 * playback and saved games. The loop works once per frame: it passes queued key events to the
 * input handlers, calls update unless paused, and asks for a repaint when needsRepaint is set. Key
 * events arrive on the UI thread and reach the loop through the pendingKey, pendingReleaseKey and
 * heldKey fields. Screens change through changeScreen, which brackets the onExit and onEnter
 * hooks. startGame must come first, because it sets the midlet that loading music and ending the
 * loop both rely on.
 */
package game;

import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotFoundException;

public class GameScreen2 extends Canvas implements Runnable
{
    // singleton class instance
    private static GameScreen instance = null;

    // midlet instance
    public MIDlet midlet;

    // 屏幕宽度
    public int width;

    // 屏幕高度
    public int height;

    // 是否需要刷屏
    public boolean needsRepaint;

    // 默认字体
    public Font font;

    // 字体高度
    public int fontHeight;

    // 是否运行中
    private boolean running;

    // 每帧时长(毫秒)
    public long frameTime;

    // 当前游戏时间
    private long lastTick;

    // 区间寄存器
    private int carry;

    // 暂停控制开关
    private boolean paused;

    // 过程控制开关
    private boolean inPaint;

    // 最后一次按下的按键
    public int pendingKey;

    // 最后一次释放的按键
    public int pendingReleaseKey;

    // 一直按着的按键
    public int heldKey;

    // 有没有按着
    private boolean keyHeld;

    // 当前状态码
    private int stateCode;

    // 是否使用系统变量的按键码
    public boolean useGameActions = true;

    // 当前屏幕
    public int screen;

    // 即将上画的屏幕
    public int renderedScreen;

    /*** 音乐控制 ***/
    // 音乐播放器
    private Object[] players = null;

    // 当前运行的音乐
    private int currentTrack;

    // 是否开启音效
    public boolean soundOn = false;

    // 是否需要播放音效
    private boolean trackActive = false;

    // 存档内容
    public byte[][] defaultRecords;

    /***
     * 返回唯一实例
     * 
     * @return 唯一实例
     */
    public static final GameScreen getInstance()
    {
        // Creates the shared GameScreen on first call and returns that same object on every later
        // call.
        if (instance == null)
            instance = new GameScreen();
        return instance;
    }

    /***
     * 构造函数
     */
    public GameScreen2()
    {
        // The loop thread checks this flag, so a new object does nothing until startGame runs.
        running = false;
    }

    /***
     * 启动游戏
     * 
     * @param midlet
     *            {@link #midlet}
     */
    public final void startGame(MIDlet midlet)
    {
        try
        {
            // Only the first call sets up the canvas and starts the loop thread, and a second call
            // would only resume. Any RuntimeException is swallowed, so a failed setup leaves
            // running false.
            if (!running)
            {
                this.midlet = midlet;

                initialize();
                Display.getDisplay(midlet).setCurrent(this);

                running = true;
                paused = false;
                inPaint = false;

                Thread t = new Thread(this);
                t.start();
            }
            else
            {
                resume();
            }
        }
        catch (RuntimeException e)
        {
        	
        }
    }

    /***
     * 暂停游戏
     */
    public final void pause()
    {
        // The current track stays recorded with trackActive still true, so handlePauseInput can
        // restart it when the game is unpaused.
        paused = true;
        releaseTrack();
    }

    /***
     * 继续游戏
     */
    public final void resume()
    {
        // Clears any key state left from before the canvas was hidden, so no stale key gets
        // handled. This does not clear paused, which only handlePauseInput resets.
        needsRepaint = true;

        pendingKey = -1;
        pendingReleaseKey = -1;
        heldKey = -1;
        keyHeld = false;

        inPaint = false;
    }

    /***
     * 停止游戏
     */
    public final void stop()
    {
        // The loop finishes its current frame, sees the flag is off, and then ends the midlet.
        running = false;
    }

    /***
     * 最小化
     */
    public final void hideNotify()
    {
        pause();
    }

    /***
     * 激活
     */
    public final void showNotify()
    {
        resume();
    }

    /***
     * 开始运行
     */
    public final void run()
    {
        // Counts the half-frame waits spent on an unfinished paint, so the loop never stalls for
        // more than three of them.
        int sleepCount = 0;

        while (running)
        {
            try
            {
                // 等待刷屏过程结束
                if (inPaint && sleepCount < 3)
                {
                    // With frameTime 150, the loop waits 75 ms at a time, up to three times, and
                    // then runs the frame even if paint is still busy.
                    sleepCount++;
                    Thread.sleep(frameTime / 2);
                    continue;
                }

                // 睡了多久
                if (lastTick > 0)
                {
                    // lastTick holds the planned wake time from the previous frame, so this gives
                    // how late the thread woke, taken modulo frameTime. For example, a planned
                    // wake at 1000 and an actual wake at 1006 adds 6 to carry, and computeSleep
                    // later pays that back.
                    lastTick = System.currentTimeMillis() - lastTick;
                    lastTick = lastTick % frameTime;
                }

                // 余部
                carry += lastTick;

                // 当前游戏时间
                lastTick = System.currentTimeMillis();
                sleepCount = 0;

                // KeyDown 处理, 基于帧率的低不灵敏
                if (heldKey == -1)
                    keyHeld = false;
                // Input is sent when there is a new press or release, or when a key has been held
                // since an earlier frame. On the first frame with no new event, heldKey only sets
                // keyHeld, so repeats begin one frame later and then come every frame.
                if ((keyHeld && heldKey != -1) || pendingKey != -1 || pendingReleaseKey != -1)
                {
                    if (paused)
                        handlePauseInput();
                    else
                        handleInput();

                    // Clearing the pending codes after handling means each press or release is
                    // handled once.
                    pendingKey = -1;
                    pendingReleaseKey = -1;
                }
                else if (heldKey != -1)
                    keyHeld = true;

                // 业务逻辑
                if (!paused)
                    update();

                // 判断刷屏
                if (needsRepaint)
                {
                    needsRepaint = false;
                    // repaint only queues the request, and paint runs later on the UI thread while
                    // inPaint guards the next frame.
                    this.repaint();
                }

                // 准备睡眠
                lastTick = System.currentTimeMillis() - lastTick;
                // This is the time the frame's work took. With frameTime 150 and 40 ms of work,
                // computeSleep is asked for 110 ms.
                lastTick = lastTick % frameTime;

                // 计算睡眠时间
                long sleep = computeSleep(frameTime - lastTick);
                // The planned wake time, which the next frame compares with the real clock.
                lastTick = System.currentTimeMillis() + sleep;

                Thread.sleep(sleep);
            }
            catch (InterruptedException e)
            {
            	
            }
            catch (RuntimeException e)
            {
            	
            }
        }
        // Runs once the loop has ended through stop, and needs the midlet that startGame stored.
        midlet.notifyDestroyed();
    }

    /***
     * 计算睡眠时间
     * 
     * @param sleep
     *            睡眠时间
     * @return 新睡眠时间
     */
    private long computeSleep(long sleep)
    {
        // The carry holds time owed from earlier frames. Every sleep is at least 10 ms, and any
        // shortfall below 10 is added to the carry. Otherwise up to frameTime / 5 of the carry is
        // paid back from this sleep. With frameTime 150: sleep 100 and carry 50 gives sub 30, a
        // sleep of 70 and carry 20. Sleep 35 and carry 50 gives sub 25, a sleep of 10 and carry 25.
        long actualSleep;

        if (sleep < 10)
        {
            carry += 10 - sleep;
            actualSleep = 10;
        }
        else
        {
            long sub = carry;
            if (sub > frameTime / 5)
                sub = frameTime / 5;

            if (sleep - sub < 10)
            {
                sub = sleep - 10;
                actualSleep = 10;
            }
            else
                actualSleep = sleep - sub;

            carry -= sub;
        }

        return actualSleep;
    }

    /***
     * 初始化
     */
    public final void initialize()
    {
        // Each frame lasts 150 ms, about 6.7 frames per second, and this value drives the sleeps
        // and the carry limit in computeSleep.
        frameTime = 150;

        setFullScreenMode(true);

        width = getWidth();
        height = getHeight();
        needsRepaint = true;

        font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        fontHeight = font.getHeight();

        pendingKey = -1;
        pendingReleaseKey = -1;
        heldKey = -1;
        keyHeld = false;

        stateCode = -1;
        // Starts on screen -1, which drawScreen shows as a white fill and which update turns into
        // screen 0 on the first frame.
        changeScreen(-1);
    }

    /***
     * 原生刷屏过程
     * 
     * @param g
     *            {@link Graphics}
     */
    public final void paint(Graphics g)
    {
        try
        {
            // While paused, only the overlay is drawn and the screen's own drawScreen is skipped.
            if (paused)
            {
                drawPauseOverlay(g);
                return;
            }

            // Tells the loop thread a paint is in progress. The finally block clears it even when
            // drawing throws.
            inPaint = true;

            // The size is read again on each paint because switching to full-screen mode can
            // change the canvas dimensions.
            setFullScreenMode(true);
            width = getWidth();
            height = getHeight();

            g.setClip(0, 0, width, height);
            g.setFont(font);

            drawScreen(g);

            g.setClip(0, 0, width, height);
        }
        catch (RuntimeException e)
        {
        	
        }
        finally
        {
            inPaint = false;
        }
    }

    /***
     * 取得状态码
     * 
     * @return 码字
     */
    public final int getStateCode()
    {
        return stateCode;
    }

    /***
     * 按键事件
     * 
     * @param code
     *            按键码
     */
    public final void keyPressed(int code)
    {
        try
        {
            code = mapKey(code);
            // A key that maps to 0 does not replace a press that is still pending, but any mapped
            // key replaces whatever is there.
            if ((pendingKey == -1) || (code != 0))
            {
                pendingKey = code;
                heldKey = code;
            }
        }
        catch (RuntimeException e)
        {
        	
        }
    }

    /***
     * 释放按键事件
     * 
     * @param code
     *            按键码
     */
    public final void keyReleased(int code)
    {
        try
        {
            code = mapKey(code);
            if ((pendingReleaseKey == -1) || (code != 0))
            {
                pendingReleaseKey = code;
                // Clears the held key only when the same code is released, so releasing a
                // different key leaves a held key still repeating.
                if (heldKey == code)
                    heldKey = -1;
            }
        }
        catch (RuntimeException e)
        {
        	
        }
    }

    /***
     * 映射按键码
     * 
     * @param code
     *            原始按键码
     * @return 映射过的按键码
     */
    private int mapKey(int code)
    {
        // 左右软键
        if (code == -21)
            return 1;
        if (code == -22)
            return 2;

        // The soft keys are checked first because they have no game action. For example, code -21
        // always gives 1 and -22 always gives 2, whatever useGameActions is.
        int action = getGameAction(code);
        int game;
        switch (action)
        {
        case Canvas.LEFT:
            game = 5;
            break;

        case Canvas.RIGHT:
            game = 6;
            break;

        case Canvas.UP:
            game = 3;
            break;

        case Canvas.DOWN:
            game = 4;
            break;

        case Canvas.FIRE:
            game = 7;
            break;

        default:
            game = 0;
            break;
        }

        // Digit keys map to 10 through 19, so KEY_NUM3 gives 13, star gives 8 and pound gives 9.
        // Any other key falls back to its game code.
        int realCode = game;
        if ((code >= Canvas.KEY_NUM0) && (code <= Canvas.KEY_NUM9))
            realCode = 10 + (code - Canvas.KEY_NUM0);
        else if (code == Canvas.KEY_STAR)
            realCode = 8;
        else if (code == Canvas.KEY_POUND)
            realCode = 9;

        // When this is true, digit keys give only whatever game action the device assigns to them,
        // or 0 if it assigns none.
        if (useGameActions)
            return game;
        else
            return realCode;
    }

    /***
     * 切换场景
     * 
     * @param screen
     *            目标场景ID
     */
    public final void changeScreen(int screen)
    {
        // While the hooks run, renderedScreen is -2, which matches no case in drawScreen, so a
        // paint in the middle of a change draws nothing.
        renderedScreen = -2;
        onExit();
        // onExit still sees the old screen value and onEnter sees the new one.
        System.gc();
        this.screen = screen;
        onEnter();
        renderedScreen = screen;
        needsRepaint = true;
    }

    /***
     * 场景切换开始过程
     */
    public void onEnter()
    {
        // 自定义内容
    }

    /***
     * 场景切换结束过程
     */
    public void onExit()
    {
        // 自定义内容
    }

    /***
     * 按键过程
     */
    public void handleInput()
    {
        // 自定义内容
    }

    /***
     * 逻辑更新过程
     */
    public void update()
    {
        switch (screen)
        {
        // Screen -1 lasts one frame and then moves on to screen 0.
        case -1:
            changeScreen(0);
            break;
        }
    }

    /***
     * 画图过程
     * 
     * @param g
     *            {@link Graphics}
     */
    public void drawScreen(Graphics g)
    {
        switch (renderedScreen)
        {
        case -1:
            // Builds white, 0xFFFFFF, out of its red, green and blue bytes.
            g.setColor(0xFF << 16 | 0xFF << 8 | 0xFF);
            g.fillRect(0, 0, width, height);
            break;
        }
    }

    /***
     * 进行中暂停按键过程
     */
    public final void handlePauseInput()
    {
        // Only key code 1 (the left soft key) or 7 (fire) unpauses the game. Music restarts only
        // if sound is on and a track was playing before the pause.
        switch (pendingKey)
        {
        case 1:
        case 7:
            paused = false;
            if (soundOn && trackActive)
                playTrack(currentTrack);
            break;
        }
    }

    /***
     * 暂停画图过程
     * 
     * @param g
     *            {@link Graphics}
     */
    public final void drawPauseOverlay(Graphics g)
    {
        g.setFont(font);
        g.setColor(0x00000000);
        g.fillRect(0, 0, width, height);
        g.setColor(0x00FFFFFF);

        String str = "暂停";
        // Centers the label. For example, a width of 240 and a text width of 24 give x equal to
        // 108.
        int x = (width - font.stringWidth(str)) / 2;
        int y = (height - fontHeight) / 2;
        g.drawString(str, x, y, Graphics.TOP | Graphics.LEFT);

        str = "继续";
        if (getStateCode() == stateCode)
            x = 2;
        else
            x = width - font.stringWidth(str) - 2;

        // Puts the resume label two pixels above the bottom edge, in a bottom corner.
        y = height - fontHeight - 2;
        g.drawString(str, x, y, Graphics.TOP | Graphics.LEFT);
    }

    /***
     * 设置音效开关
     * 
     * @param toggle
     *            true 开启<br>
     *            false 关闭
     */
    public final void setSound(boolean toggle)
    {
        soundOn = toggle;
        // When sound is turned on, the last requested track starts again. When it is turned off,
        // the loaded player is released.
        if (soundOn)
        {
            if (trackActive)
                playTrack(currentTrack);
            return;
        }
        else
        {
            releaseTrack();
        }
    }

    /***
     * 装载音乐
     * 
     * @param id
     *            音乐文件ID
     */
    public final void loadTrack(int id)
    {
        // The table holds 10 slots, so id must be between 0 and 9.
        if (players == null)
        {
            players = new Object[10];
            for (int i = 0; i < 10; i++)
            {
                players[i] = null;
            }
        }

        // A track that is already loaded is reused instead of being created again.
        if (players[id] != null)
            return;

        try
        {
            // Closes every other loaded player first, so after this call at most one slot holds a
            // player.
            for (int i = 0; i < 10; i++)
            {
                if (players[i] != null)
                    stopTrack(i);
            }

            // Loads the resource named after the id plus ".mid" from the midlet's class path. For
            // example, id 3 reads "3.mid".
            Player p = Manager.createPlayer(midlet.getClass().getResourceAsStream(id + ".mid"), "audio/midi");
            if (p != null)
            {
                // realize and prefetch acquire the player's resources before start is called,
                // which can shorten the delay when playback begins.
                p.realize();
                p.prefetch();
            }

            players[id] = p;
        }
        catch (MediaException e)
        {
        	
        }
        catch (IOException e)
        {
        	
        }
    }

    /***
     * 停止音乐
     * 
     * @param id
     *            音乐文件ID
     */
    public final void stopTrack(int id)
    {
        // Does nothing when the table has not been built yet or has been dropped by releaseTrack.
        if (players == null)
            return;
        try
        {
            Player p = (Player) players[id];
            if (p != null)
            {
                p.stop();
                p.close();
            }
        }
        catch (MediaException e)
        {
        	
        }
        // The slot is cleared even if stop failed, so the next loadTrack creates a new player.
        players[id] = null;
    }

    /***
     * 播放音乐
     * 
     * @param id
     *            音乐文件ID
     */
    public final void playTrack(int id)
    {
        // Releases the old player before the new id is recorded, because releaseTrack looks up the
        // slot by currentTrack.
        releaseTrack();

        currentTrack = id;
        // The request is remembered even while sound is off, so setSound(true) or unpausing can
        // start it later.
        trackActive = true;
        if (!soundOn)
            return;

        // Rebuilds the table and player when releaseTrack has dropped the table.
        if (players == null || players[id] == null)
            loadTrack(id);

        try
        {
            Player p = (Player) players[id];
            if (p != null)
            {
                // A loop count of -1 makes the track repeat without end.
                p.setLoopCount(-1);
                p.start();
            }
        }
        catch (MediaException e)
        {
        	
        }
    }

    /***
     * 释放音乐
     */
    public final void releaseTrack()
    {
        if (players == null)
            return;
        try
        {
            // Only the current track's player is closed. Dropping the whole table means later
            // playback loads again from the resource.
            Player p = (Player) players[currentTrack];
            if (p != null)
            {
                p.close();
                // The table is dropped only when a player was found in the current slot.
                players = null;
            }
        }
        catch (Exception e)
        {
        	
        }
    }

    /***
     * 載入存檔
     * 
     * @param records
     *            存檔內容
     * @param index
     *            存檔索引位置
     */
    public final void loadRecords(byte[][] records, int index)
    {
        RecordStore rs = null;
        try
        {
            // Opens the store without creating it, so a missing store leads to the default data
            // path below.
            rs = RecordStore.openRecordStore("gourd_java", false);
            for (int i = 0; i < records.length; i++)
            {
                // Record IDs start at 1, so slot index+i is stored as ID index+i+1. For example,
                // index 2 with three records reads IDs 3, 4 and 5.
                records[i] = rs.getRecord(index + i + 1);
            }
        }
        catch (RecordStoreNotFoundException e)
        {
        	// 預設數據
            for (int i = 0; i < records.length; i++)
            {
                // Needs defaultRecords to be set and to cover index plus records.length.
                records[i] = defaultRecords[index + i];
            }
            // Creates the store from every default record, so later loads find the same numbering.
            seedRecordStore();
        }
        catch (RecordStoreException e)
        {
        	
        }
        finally
        {
            try
            {
                if (rs != null)
                    rs.closeRecordStore();
            }
            catch (Exception e)
            {
            	
            }
        }
    }

    /***
     * 保存存档
     * 
     * @param records
     *            存档内容
     * @param index
     *            存档索引位置
     */
    public final void saveRecords(byte[][] records, int index)
    {
        RecordStore rs = null;
        try
        {
            // Writing needs the records to exist already. setRecord only overwrites IDs that the
            // store holds.
            rs = RecordStore.openRecordStore("gourd_java", false);

            for (int i = 0; i < records.length; i++)
            {
                // Uses the same mapping as loadRecords, where slot index+i is record ID index+i+1.
                rs.setRecord(index + i + 1, records[i], 0, records[i].length);
            }
        }
        catch (RecordStoreNotFoundException e)
        {
            for (int i = 0; i < records.length; i++)
            {
                // With no store, the saved data goes into defaultRecords first, so seeding then
                // writes it as the first contents of the store.
                defaultRecords[index + i] = records[i];
            }
            seedRecordStore();
        }
        catch (RecordStoreException e)
        {
        	
        }
        finally
        {
            try
            {
                if (rs != null)
                    rs.closeRecordStore();
            }
            catch (Exception e)
            {
            	
            }
        }
    }

    /***
     * 初始化存档
     */
    private void seedRecordStore()
    {
        RecordStore rs = null;
        try
        {
            // Opening with create set to true makes an empty store. In a new store, addRecord
            // hands out IDs from 1 upward, in line with the mapping used by loadRecords and
            // saveRecords.
            rs = RecordStore.openRecordStore("gourd_java", true);
            for (int i = 0; i < defaultRecords.length; i++)
            {
                // Each default entry must not be null, because its length is read.
                rs.addRecord(defaultRecords[i], 0, defaultRecords[i].length);
            }
        }
        catch (RecordStoreException e)
        {
        	
        }
        finally
        {
            try
            {
                if (rs != null)
                    rs.closeRecordStore();
            }
            catch (Exception e)
            {
            	
            }
        }
    }

    /***
     * 32位写入
     * 
     * @param v
     *            整形
     * @param buffer
     *            字节数组缓冲
     * @param ofs
     *            偏移量
     */
    public static void writeInt(int v, byte[] buffer, int ofs)
    {
        // Writes the int big-endian, high byte first. For example, 0x12345678 becomes 0x12, 0x34,
        // 0x56, 0x78 at positions ofs through ofs+3.
        buffer[ofs + 0] = (byte) ((v & 0xFF000000) >> 24);
        buffer[ofs + 1] = (byte) ((v & 0x00FF0000) >> 16);
        buffer[ofs + 2] = (byte) ((v & 0x0000FF00) >> 8);
        buffer[ofs + 3] = (byte) ((v & 0x000000FF) >> 0);
    }

    /***
     * 32位读取
     * 
     * @param buffer
     *            字节数组缓冲
     * @param ofs
     *            偏移量
     * @return 整形
     */
    public static int readInt(byte[] buffer, int ofs)
    {
        // Each byte is masked with 0xFF before shifting so a negative byte does not spread sign
        // bits. For example, byte 0x80 then adds 0x80 and not 0xFFFFFF80. This reads back exactly
        // what writeInt wrote.
        int v = ((buffer[ofs + 0] & 0xFF) << 24) | ((buffer[ofs + 1] & 0xFF) << 16) | ((buffer[ofs + 2] & 0xFF) << 8) | ((buffer[ofs + 3] & 0xFF) << 0);

        return v;
    }
}
