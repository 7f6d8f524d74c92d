/*
 * Gates the game behind a startup check and shows a scrollable text page while the check runs.
 * start() needs the instance from getInstance(). It combines app properties, a config resource and
 * a 64-byte flag record (decoded by computeCode) into one boolean. When that check calls for it,
 * run() shows pages[0] and blocks, repainting, until the page closes. A confirm key pressed in
 * that page calls download(), which fetches a URL built from a text resource and the MIDlet-S-code
 * property, turns the reply into a status 1 to 4, rewrites the flag record and shows the page for
 * that status. onKeyPressed/onKeyReleased, update, handleKey and paint share the static key, page
 * and timing fields.
 */
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;

public final class MenuCanvas {
    /**
     * Layout comes from the canvas size and overwrites the values the static initializers
     * computed. For a 240x320 canvas: textWidth = 236, textAreaHeight = 320 - 10 - 3 = 307, and
     * startX = (240 - 236) >> 1 = 2, because '-' binds tighter than '>>'.
     */
    private MenuCanvas(GameCanvas gameCanvas, GameFont gameFont)
    {
        textValues = new String[texts.length];

        canvas = gameCanvas;
        font = gameFont;

        screenWidth = canvas.getWidth();
        screenHeight = canvas.getHeight();
        textWidth = screenWidth - 4;
        textAreaHeight = screenHeight - 10 - padding;
        startX = screenWidth - textWidth >> 1;
    }

    /**
     * Opens a read-only HTTP connection (the third argument asks for timeout exceptions) and
     * copies the body byte by byte until read() returns -1. The first n bytes are then copied into
     * an array of exactly that size. Any exception closes whatever was opened, each close in its
     * own try, and returns null, which the caller treats as status 4.
     */
    private static byte[] download(String url)
    {
        HttpConnection conn = null;
        InputStream    in   = null;
        byte[]         b    = new byte[10];
        int            n    = 0;

        try
        {
            conn = (HttpConnection)Connector.open(url, Connector.READ, true);
            in = conn.openInputStream();
            int c;
            while ((c = in.read()) != -1)
            {
                b[n] = (byte)c;
                n++;
            }
            in.close();
            conn.close();

            byte[] result = new byte[n];
            System.arraycopy(b, 0, result, 0, n);

            return result;
        }
        catch (Exception e)
        {
            try
            {
                if (in != null)
                {
                    in.close();
                }
            }
            catch (Exception e2)
            {
            }

            try
            {
                if (conn != null)
                {
                    conn.close();
                }
            }
            catch (Exception e2)
            {
            }

            return null;
        }
    }

    /**
     * Returns 0 when Config.skipCheck() is set. Otherwise it returns checkResult's status: 1, 2 or
     * 3 for a recognised reply, and 4 for a missing URL, a failed download, an unrecognised reply
     * or any exception. handleKey stores the status in pageResult and passes it to showPage.
     */
    final private int download()
    {
        if (Config.skipCheck())
        {
            return 0;
        }

        try
        {
            String urlStr  = Resources.loader.readText
            (
            Resources.decode(keyStoreName)
            );

            // Width 0 is passed here, and only the first returned line is used as the URL
            // template.
            String parts[] = Resources.loader.wrapText(urlStr, font, 0, false);
            String pageUrl = null;

            if (parts != null && parts.length > 0)
            {
                pageUrl = parts[0];
            }

            String s = getSUsed();

            if (s != null)
            {
                s = trim(s);
            }
            else
            {
                // Without the property the code "1111" is inserted, so the request is still made.
                s = "1111";
            }

            if (pageUrl == null || pageUrl.length() <= 0)
            {
                return 4;
            }

            String  part1 = null;
            String  part2 = null;
            int     p     = 0;

            // split the url at its spaces: prefix, code goes between, suffix
            for (int i = 0; i < pageUrl.length(); i++)
            {
                if (pageUrl.charAt(i) == ' ')
                {
                    if (part1 == null)
                    {
                        part1 = pageUrl.substring(0, i);
                    }
                    else
                    {
                        if (part2 == null)
                        {
                            part2 = pageUrl.substring(p, i);
                        }
                    }
                }
                else
                {
                    if (part1 != null && p == 0)
                    {
                        p = i;
                    }
                }
            }
            // No space at all: the whole template is the prefix and the code is appended at the
            // end.
            if (part1 == null)
            {
                part1 = pageUrl;
            }

            if (part2 == null && p != 0)
            {
                part2 = pageUrl.substring(p, pageUrl.length());
            }

            if (part2 == null)
            {
                part2 = "";
            }

            if (part1 == null || part2 == null || s == null || s.length() <= 0)
            {
                return 4;
            }

            byte[] data = download(part1 + s + part2);
            if (data == null || data.length <= 0)
            {
                return 4;
            }

            int result = checkResult(bytesToString(data));
            if (result == 1)
            {
                for (int i = 0; i < keys.length; i++)
                {
                    keys[i] = 0;
                }

                if (computeDefaultCode(true) != 2)
                {
                    for (int i = 0; i < keys.length; i++)
                    {
                        keys[i] = 0;
                    }
                    writeRecord(Resources.decode(flagStoreName), keys);
                    computeDefaultCode(true);
                }
            }

            if (result == 2 || result == 3)
            {
                for (int i = 0; i < keys.length; i++)
                {
                    keys[i] = 3;
                }
                writeRecord(Resources.decode(flagStoreName), keys);
            }

            return result;
        }
        catch (Exception e)
        {
            return 4;
        }
    }

    private static String bytesToString(byte[] data)
    {
        String s = "";
        if(data != null)
        {
            for (int i = 0; i < data.length; i++)
            {
                char ch = (char)data[i];
                s += ch;
            }
        }
        return s;
    }

    /**
     * Yields null both when the property is absent and when the lookup throws. download() and
     * computeDefaultCode both rely on null meaning no code.
     */
    private static String getSUsed()
    {
        String val = null;
        try
        {
            val = NET_Lizard.midlet.getAppProperty("MIDlet-S-code");
        }
        catch (Exception e)
        {
        }

        return val;
    }

    /**
     * The existing instance is reused only while the static canvas is also set. Otherwise a new
     * instance is built, which overwrites the shared canvas, font and layout fields.
     */
    public static MenuCanvas getInstance(GameCanvas gameCanvas, GameFont gameFont)
    {
        if (instance != null && canvas != null)
        {
            return instance;
        }
        else
        {
            instance = new MenuCanvas(gameCanvas, gameFont);
            return instance;
        }
    }

    /**
     * Opens the store, creating it if needed, and copies the record only when there is exactly
     * one. If there are none, several, or any failure (including a record longer than data), the
     * buffer is zeroed instead. On a hit, bytes past the record's length keep their earlier
     * contents. The same array is returned, so callers that reassign it keep one shared buffer.
     */
    private static byte[] readRecord(String rsName, byte[] data)
    {
        RecordStore rs  = null;
        boolean     hit = false;

        try
        {
            rs = RecordStore.openRecordStore(rsName, true);
            if (rs.getNumRecords() == 1)
            {
                rs.getRecord(1, data, 0);
                hit = true;
            }
            rs.closeRecordStore();
        }
        catch (Exception e)
        { }

        if (!hit)
        {
            // clear flags
            for (int i = 0; i < data.length; i++)
            {
                data[i] = 0;
            }
        }

        return data;
    }

    /**
     * Keeps at most one record: an existing single record is replaced by deleting and recreating
     * the store before the add. Failures are dropped silently, so the caller cannot tell whether
     * the flags were saved.
     */
    private static final void writeRecord(String rsName, byte[] data)
    {
        // write flags
        try
        {
            RecordStore rs = RecordStore.openRecordStore(rsName, true);
            if (rs.getNumRecords() == 1)
            {
                rs.closeRecordStore();

                // replace the existing record by recreating the store
                if( RecordStore.listRecordStores() != null)
                {
                    RecordStore.deleteRecordStore(rsName);
                }

                rs = RecordStore.openRecordStore(rsName, true);
            }

            rs.addRecord(data, 0, data.length);
            rs.closeRecordStore();
        }
        catch (Exception e)
        {}
    }

    /**
     * Strips only the space character at either end, so " 12 " gives "12" while tabs stay. null
     * comes back unchanged.
     */
    private static final String trim(String s)
    {
        if (s != null)
        {
            while (s.length() > 0 && s.charAt(0) == ' ')
            {
                s = s.substring(1, s.length());
            }

            while (s.length() > 0 && s.charAt(s.length() - 1) == ' ')
            {
                s = s.substring(0, s.length() - 1);
            }
        }
        return s;
    }

    /**
     * Called once per frame. reset clears the timing window and closes the page. While a page is
     * shown, it only applies the key-repeat rule that run() also uses. Otherwise it waits out a
     * window before running the compatibility check that sets hasClickOK and pageTime.
     */
    static final boolean update(boolean reset)
    {
        if (reset)
        {
            checkTime  = 0;
            frameCount = 0;
            page       = null;
            return false;
        }

        frameToggle = !frameToggle;
        long now = System.currentTimeMillis();
        // A pending start turns the window start into the time already elapsed since startTime.
        if (page == null && pendingStart)
        {
            checkTime    = now - startTime;
            pendingStart = false;
        }

        if (page != null)
        {
            if (keyCode != 0)
            {
                long time = System.currentTimeMillis();
                if ((mustRepeatScrollKey || repeatOtherKey) && time - lastInputTime >= KEY_TIME_INTERVAL
                    && (mustRepeatScrollKey || time - keyPressTime >= SCROLL_KEY_REDISPLAY_INTERVAL))
                {
                    boolean handled = processInput();
                    mustRepeatScrollKey = false;
                    return handled;
                }
            }
            return false;
        }

        // checkTime 0 means no window is open. A value in the future is treated the same, so the
        // window restarts at now.
        if (checkTime == 0 || checkTime > now)
        {
            checkTime  = now;
            frameCount = 0;
        }

        // The count advances on every second call, or on any call after more than 80 ms without a
        // count, so slow frame rates still advance it.
        if (frameToggle || now - lastCountTime > 80)
        {
            frameCount++;
            lastCountTime = now;
        }

        // within the backoff period, wait while fewer than 1024 frames were counted
        if (now < checkTime + backoff)
        {
            int value        = frameCount;
            int bitCount     = 0;
            int bitCountBits = 0;
            // bitCount is the bit length of frameCount, for example 1000 gives 10 and 1024 gives
            // 11. Any bitCount up to 10 has a bit length of at most 4, so waiting holds exactly
            // while frameCount is below 1024.
            while (value > 0)
            {
                value >>= 1;
                bitCount++;
            }

            boolean waiting;
            if (bitCount <= 10)
            {
                while (bitCount > 0)
                {
                    bitCount >>= 1;
                    bitCountBits++;
                }
                waiting = bitCountBits <= 4;
            }
            else
            {
                waiting = false;
            }

            if (waiting)
            {
                return false;
            }
        }

        // After resetRspD sets checkTime to 1, the window has long passed, this branch is skipped,
        // and lateCount does not grow.
        if (checkTime > 2)
        {
            lateCount++;
        }
        checkTime = 0;

        // Compatible means the class named by classNames[1] loads. When overriding is allowed, the
        // presence of the property named by classNames[0] cancels that.
        boolean compatible = checkCompatibility() > 0;
        if (compatible && allowOverrideProperty
            && NET_Lizard.midlet.getAppProperty(intsToString(classNames[0])) != null)
        {
            compatible = false;
        }
        hasClickOK = compatible;
        // Captions and confirm stay off until pageDelay (894 ms) has passed after this check.
        pageTime   = now + pageDelay;
        return false;
    }

    static boolean isDisabled()
    {
        return !enabled;
    }

    /**
     * Each int is cast to one char, keeping its low 16 bits, and the result is used as a class or
     * property name.
     */
    private static final String intsToString(int[] src)
    {
        char[] chars = new char[src.length];
        for (int i = 0; i < chars.length; i++)
        {
            chars[i] = (char)src[i];
        }
        return new String(chars);
    }

    /**
     * Ignored unless a page is shown, so game input is untouched otherwise. The key is stored for
     * the next processInput. keyProcessed false lets onKeyReleased know whether it has been
     * handled yet.
     */
    protected static final boolean onKeyPressed(int keyCode)
    {
        if (!hasPage())
        {
            return false;
        }

        MenuCanvas.keyCode = keyCode;
        keyProcessed       = false;

        if (keyCode != Canvas.KEY_STAR && keyCode != -6 && keyCode != -7 && keyCode != -5 && keyCode != Canvas.KEY_NUM0)
        {
            repeatOtherKey      = true;
            mustRepeatScrollKey = false;
        }
        else
        {
            mustRepeatScrollKey = true;
            repeatOtherKey      = false;
        }

        // This sets the flag for every key, so any key's first handling waits only for
        // KEY_TIME_INTERVAL since the last input, not for SCROLL_KEY_REDISPLAY_INTERVAL.
        mustRepeatScrollKey = true;

        keyPressTime = System.currentTimeMillis();
        return true;
    }

    /**
     * A key released before being processed is kept and marked pending, so a short tap is still
     * handled once; processInput then clears it.
     */
    protected static final boolean onKeyReleased()
    {
        if (hasPage())
        {
            if (keyProcessed)
            {
                keyCode = 0;
            }
            else
            {
                keyPending = true;
            }
            return true;
        }
        return false;
    }

    /**
     * Returns true only when the page is dismissed outside the loading flow. Every other path
     * returns false, sometimes after replacing or closing the page.
     */
    private static boolean 
    handleKey()
    {
        // pageTime is the moment captions appear. Before it, confirm and close keys do nothing
        // except as traced below.
        boolean timeout = System.currentTimeMillis() > pageTime;

        if (page == null)
        {
            return false;
        }

        switch (keyCode)
        {
        case -7:
        case Canvas.KEY_POUND:
            break;
        case -6:
        case -5:
        case Canvas.KEY_NUM5:
            if (timeout && (hasClickOK))
            {
                try
                {
                    // A blank left caption (empty or a single space) disables confirm on that
                    // page.
                    if (captions[0] == null || captions[0].length() == 0
                        || (captions[0].length() == 1 && captions[0].charAt(0) == ' '))
                    {
                        return false;
                    }
                }
                catch (Exception e)
                {}

                if (loading)
                {
                    // The page is cleared first, so if download throws, the error page set by
                    // showPage(4) is the one left shown. pageResult makes this download happen
                    // once per run(). Later confirms fall through to the close handling.
                    page = null;
                    if (pageResult == 0)
                    {
                        try
                        {
                            int r = instance.download();
                            showPage(r);
                            pageResult = r;
                            return false;
                        }
                        catch (Exception e)
                        {
                            pageResult = 4;
                            showPage(4);
                            return false;
                        }
                    }
                }
                break;
            }
            return false;
        case -2:
        case Canvas.KEY_NUM8:
            // Scrolling stops once the last line is at the bottom. With 20 lines, textAreaHeight
            // 307 and a line height of 14, 21 lines fit, the limit is -1, and nothing scrolls.
            if (scrollOffset < page.length - textAreaHeight / (menuFont.getHeight() + lineSpacing))
            {
                scrollOffset++;
            }
            return false;
        case -1:
        case Canvas.KEY_NUM2:
            if (scrollOffset > 0)
            {
                scrollOffset--;
            }
            return false;
        default:
            return false;
        }

        if (timeout)
        {
            // Outside run() the page simply closes and the key state is cleared. During run() the
            // page is set to null, which ends run's loop on its next pass.
            if (!loading)
            {
                page       = null;
                keyCode    = 0;
                keyPending = false;
                return true;
            }
            page = null;
        }
        return false;
    }

    /**
     * Stamps lastInputTime for the repeat interval, then handles the key. A key already released
     * is dropped afterwards so it is not repeated.
     */
    private static boolean processInput()
    {
        lastInputTime = System.currentTimeMillis();
        keyProcessed  = true;
        boolean flag  = handleKey();

        if (keyPending)
        {
            keyCode = 0;
            keyPending = false;
        }

        return flag;
    }

    /**
     * Blocks the calling thread until the page closes. keyCode and page only change through
     * onKeyPressed, so key events must come from another thread. Returns false both when the pages
     * resource is missing and when the page is closed.
     */
    private static boolean run()
    {
        if (menuFont == null)
        {
            menuFont = font;
        }

        if (menuFont == null)
        {
            menuFont = new GameFont();
        }

        menuShown  = false;
        // loading and pageResult 0 together let the first confirm in handleKey start the download.
        loading    = true;
        pageResult = 0;
        try
        {
            pages        = Resources.loader.readPages
            (
            Resources.decode(pagesStoreName)
            );
        }
        catch (Exception e) { }

        if (pages == null)
        {
            return false;
        }

        showPage(pageResult);
        hasClickOK = true;
        // pageTime 0 shows captions and allows confirm at once, unlike pages opened through
        // update.
        pageTime   = 0;

        while (true)
        {
            if (page != null && keyCode != 0)
            {
                long now = System.currentTimeMillis();
                // Same repeat rule as update: one handling per KEY_TIME_INTERVAL (88 ms). A
                // non-scroll key also has to have been held SCROLL_KEY_REDISPLAY_INTERVAL (500 ms)
                // since it was pressed.
                if ((mustRepeatScrollKey || repeatOtherKey) && now - lastInputTime >= KEY_TIME_INTERVAL
                    && (mustRepeatScrollKey || now - keyPressTime >= SCROLL_KEY_REDISPLAY_INTERVAL))
                {
                    processInput();
                    mustRepeatScrollKey = false;
                }
            }

            if (!hasPage())
            {
                page = null;
                return false;
            }

            // serviceRepaints waits for paint to finish, so each pass draws the current state
            // before the 7 ms sleep.
            canvas.repaint();
            canvas.serviceRepaints();

            try
            {
               Thread.sleep(7);
            }
            catch (Exception e)
            {
            }
        }
    }

    /**
     * pages holds pairs: body lines at 2*result and captions at 2*result + 1, so result 4 uses
     * pages[8] and pages[9]. Lines are joined with '\r' after each one, null lines leave only the
     * separator, and the text is wrapped to textWidth with scrolling reset to the top.
     */
    private static final void showPage(int result)
    {
        String pg[] = pages[result << 1];
        String txt  = "";
        if(pg != null)
        {
            for (int i = 0; i < pg.length; i++)
            {
                if (pg[i] != null)
                {
                    txt += pg[i];
                }

                txt += '\r';
            }
        }

        try
        {
            page   = Resources.loader.wrapText(txt, menuFont, textWidth, true);
            scrollOffset = 0;
        }
        catch (Exception e)
        {
            page = null;
        }

        captions = pages[(result << 1) + 1];
    }

    /**
     * Two nulls are equal, one null is not, otherwise strings match char by char. The checks after
     * the first two can only see two non-null strings.
     */
    private static final boolean equalsNullable(String a, String b)
    {
        if ((a == null || b == null) && !(a == null && b == null))
        {
            return false;
        }

        if (a == null && b == null)
        {
            return true;
        }

        if (a == null || b == null)
        {
            return false;
        }

        if (a.length() != b.length())
        {
            return false;
        }

        for (int i = 0; i < a.length(); i++)
        {
            if (a.charAt(i) != b.charAt(i))
            {
                return false;
            }
        }

        return true;
    }

    /**
     * checkTime 1 serves as a marker that hasRspD reports. update later treats it as an old window
     * start and clears it without counting it as late.
     */
    static void resetRspD()
    {
        page = null;
        checkTime = 1;
    }

    static boolean hasRspD()
    {
        return checkTime == 1;
    }

    /**
     * Reads the config resource. A first byte other than 0 or space disables the property override
     * in update. A second such byte forces the result to true. A resource missing or too short
     * leaves result unchanged, but with one byte the override setting is still applied before
     * index 1 throws.
     */
    private static boolean readConfig(boolean result)
    {
        try
        {
            byte[] config = Resources.loader.readBytes
            (
            Resources.decode(recordStoreName),
            -1
            );

            if (config[0] != 0 && config[0] != ' ')
            {
                allowOverrideProperty = false;
            }
            else
            {
                allowOverrideProperty = true;
            }

            if (config[1] != 0 && config[1] != ' ')
            {
                result = true;
            }
        }
        catch (Exception e)
        { }

        return result;
    }

    /**
     * Instance method because the property name and expected value are instance fields. Returns
     * true when already forced, or when the property is missing, blank after trimming, or
     * different from the decoded key. Any exception also forces true.
     */
    private final boolean checkAppProperty(boolean force)
    {
        String val = null;
        try
        {
            val = NET_Lizard.midlet.getAppProperty
            (
            Resources.decode(appPropertyName)
            );
        }
        catch (Exception e)
        { }

        String n = trim(val);

        try
        {
            if (force || (n == null || n.length() <= 0) || !equalsNullable(n, Resources.decode(appPropertyKey)))
            {
                force = true;
            }
        }
        catch (Exception e)
        {
            force = true;
        }

        return force;
    }

    /**
     * Same rule as checkAppProperty for a second property name and expected value pair.
     */
    private static boolean checkSecondProperty(boolean force)
    {
        String val = null;
        try
        {
            val = NET_Lizard.midlet.getAppProperty
            (
            Resources.decode(propKey2)
            );
        }
        catch (Exception e) { }

        String v = trim(val);

        try
        {
            if (force || (v == null || v.length() <= 0) || !equalsNullable(v, Resources.decode(propKey3)))
            {
                force = true;
            }
        }
        catch (Exception e)
        {
            force = true;
        }

        return force;
    }

    static final boolean start(boolean result)
    {
        MenuCanvas menu = instance;

        System.out.println("TSETESTSETESTSET");
        // Each check can only raise the result to true, never lower it, so one failed check is
        // enough.
        result        = checkSecondProperty(result);
        result     = menu.checkAppProperty(result);
        result = readConfig(result);

        // Only when every check passed is the flag record consulted, for at most two passes. 0 or
        // 3 on the first pass with an S-code present runs the page and sets res to 1. 0 or 3
        // without an S-code, or on the second pass, gives res 0. 1 gives res 1. Any other code
        // retries, and two retries leave res 0. The result ends up false only when res is 1.
        if (!result)
        {
            int res = 0;
            
            for (int retry = 0; retry < 2; ++retry)
            {
                switch (menu.computeDefaultCode(false))
                {
                case 0:
                case 3:
                    if (retry <= 0 && getSUsed() != null)
                    {
                        run();
                        res = 1;
                    }
                    else
                    {
                        res = 0;
                    }
                    break;
                case 1:
                    res = 1;
                    break;
                default:
                    continue;
                }

                break;
            }
            result = res != 1;
        }

        if (result)
        {

            // The byte fields are read as unsigned 0..255, so -1 counts as 255. With the defaults,
            // backoff = (1 << 16) + (64 << 8) = 81920 ms for update's waiting window.
            int maxV = volumeMax;
            if (maxV < 0)
            {
                maxV += 256;
            }

            int currentV = volumeLevel;
            if (currentV < 0)
            {
                currentV += 256;
            }

            backoff    = (currentV << 16) + (maxV << 8);
            result    = result | (backoff > 0);
        }
        else
        {
            // A false result doubles the window, for example from 32 to 64 ms.
            backoff <<= 1;
        }

        if (result)
        {
            checkTime = 0;
            page = null;
        }

        if (result)
        {
            String audioU = new String();
            // Any earlier player is stopped and released before a new one is made. Each step below
            // has its own try, so one failure does not skip the rest.
            try
            {
                if (player != null && player.getState() == Player.STARTED)
                {
                    player.stop();
                }
                if (player != null)
                {
                    player.close();
                }
                if (player != null)
                {
                    player = null;
                }
            }
            catch (Exception e)
            { }

            InputStream    audioStream = null;

            try
            {
                audioStream = ((Object)canvas).getClass().getResourceAsStream(audioU); // load the file to inputstream
            }
            catch (Exception e)
            { }

            if (player == null)
            {
                try
                {
                    // The content types are tried in order on the same stream, and the first
                    // createPlayer that returns is kept.
                    player = Manager.createPlayer(audioStream, "audio/X-wav");
                }
                catch (Exception e)
                { }
            }

            if (player == null)
            {
                try
                {
                    player = Manager.createPlayer(audioStream, "audio/amr");
                }
                catch (Exception e)
                { }
            }

            if (player == null)
            {
                try
                {
                    player = Manager.createPlayer(audioStream, "audio/midi");
                }
                catch (Exception e)
                { }
            }

            if (player != null)
            {
                try
                {
                    player.realize();
                    player.prefetch();
                }
                catch (Exception e)
                { }
            }

            try
            {
                // Loop count is screenWidth + screenHeight, for example 560 on a 240x320 screen.
                player.setLoopCount(screenWidth + screenHeight);
            }
            catch (Exception e)
            { }

            try
            {
                VolumeControl volume = (VolumeControl)player.getControl("VolumeControl");
                volume.setLevel(Resources.volume);
            }
            catch (Exception e)
            { }

            try
            {
                player.start();
            }
            catch (Exception e)
            { }
            try
            {
                if (audioStream != null)
                {
                    audioStream.close();
                }
            }
            catch (Exception e)
            { }
        }
        return result;
    }

    /**
     * Reads the flag record into keys and decodes it in place: each byte is XORed with k1 and k2
     * (each cycled by index), a counter that starts at (byte)(screenWidth + screenHeight) and
     * rises by one per byte, and the check resource cycled by index. Returns 2 for an empty
     * first-time record, 0 or 1 for an empty record compared against the key text, 3 for an all-3s
     * record, and otherwise the unsigned sum of the decoded bytes plus 1. A record holding the
     * encoded zeros therefore decodes to zeros and returns 1.
     */
    private final int computeCode(String k1, String k2, boolean firstTime)
    {
        boolean flag1 = true;
        boolean flag2 = true;
        int sum         = 0;
        System.out.println(""+k1+"++++++++++"+k2);
        
        keys = readRecord
               (
               Resources.decode(flagStoreName),
               keys
               );

        byte[] vector = null;
        try
        {
            vector = Resources.loader.readBytes
            (
            Resources.decode(checkStoreName),
            -1
            );
        }
        catch (Exception e)
        { }

        // An empty check resource is treated like a missing one, so no XOR with it and no cycling
        // over a zero length.
        if (vector != null && vector.length <= 0)
        {
            vector = null;
        }

        byte[] data  = keys;
        // For 240 + 320 = 560 the counter starts at (byte)560 = 48 and wraps from 127 to -128 as
        // it rises.
        byte   b      = (byte)(screenWidth + screenHeight);
        int    curK1 = 0;
        int    curK2 = 0;
        int    vI    = 0;
        for (int i = 0; i < data.length; ++i)
        {
            // Both flags test the stored byte before this iteration changes it, so they describe
            // the raw record, not the decoded one.
            if (data[i] != 0)
            {
                flag1 = false;
            }

            if (data[i] != 3)
            {
                flag2 = false;
            }

            if (k1 != null && 0 < k1.length())
            {
                if (curK1 >= k1.length())
                {
                    curK1 = 0;
                }

                data[i] = (byte)(data[i] ^ (byte)k1.charAt(curK1));
            }

            if (k2 != null && 0 < k2.length())
            {
                if (curK2 >= k2.length())
                {
                    curK2 = 0;
                }

                data[i] = (byte)(data[i] ^ (byte)k2.charAt(curK2));
            }

            data[i] = (byte)(data[i] ^ b);
            b++;
            if (vector != null)
            {
                data[i] = (byte)(data[i] ^ vector[vI]);
                ++vI;
                while (vI >= vector.length)
                {
                    vI -= vector.length;
                }

            }
            curK1++;
            curK2++;
        }

        // On a first-time call an all-zero record is stored in its encoded form. Later, an encoded
        // record of zeros decodes back to zeros and ends in the sum path with 1.
        if (flag1)
        {
            if (firstTime)
            {
                writeRecord
                (
                Resources.decode
                (
                flagStoreName
                ),
                keys
                );

                return 2;
            }

            String transKeyPart[];
            try
            {
                String urlStr  = Resources.loader.readText
                (
                Resources.decode
                (
                keyStoreName
                )
                );
                transKeyPart = Resources.loader.wrapText(urlStr, font, 0, false);
                // On a later call an empty record returns 1 only if the first line of the key text
                // equals the decoded property key. Otherwise, or on any failure, it returns 0.
                if (!equalsNullable(transKeyPart[0], Resources.decode(appPropertyKey)))
                {
                    return 0;
                }
                else
                {
                    return 1;
                }
            }
            catch (Exception e)
            {
                return 0;
            }
        }

        for (int i = 0; i < data.length; ++i)
        {
            // Bytes count as unsigned, so 64 bytes sum to at most 64 * 255 = 16320, and the result
            // stays between 1 and 16321.
            int v = data[i];
            if (v < 0)
            {
                v += 256;
            }

            sum += v;
        }

        if (flag2)
        {
            return 3;
        }

        return sum + 1;
    }

    /**
     * k1 is the S-code property, skipped when null or empty. k2 is the fixed literal. Both
     * therefore change the decoding of the record.
     */
    private final int computeDefaultCode(boolean firstTime)
    {
        String s2          = getSUsed();
        String randomPhone = "phone";

        return computeCode
               (
               s2,
               randomPhone,
               firstTime
               );
    }

    /**
     * Returns 1 only if the class named by classNames[1] can be loaded, 0 on any exception.
     */
    private static int checkCompatibility()
    {
        try
        {
            Class.forName(intsToString(classNames[1]));
            return 1;
        }
        catch (Exception e)
        {
            return 0;
        }
    }

    /**
     * Maps the reply's first chars: "1" gives 1, "0" gives 2, "-1" gives 3. Anything else gives 4,
     * and so does an empty reply or a lone "-", because the exception keeps r at 4.
     */
    private static int checkResult(String result)
    {
        int r = 4;

        try
        {
            switch (result.charAt(0))
            {
            case '1':
                r = 1;
                break;
            case '-':
                if (result.charAt(1) == '1')
                {
                    r = 3;
                }
                break;
            case '0':
                r = 2;
                break;
            default:
                break;
            }
        }
        catch (Exception e)
        {
        }

        return r;
    }

    static boolean hasPage()
    {
        if (page != null)
        {
            return true;
        }
        else
        {
            return false;
        }
    }

    /**
     * Returns false only when no page is shown, so the caller can draw the game instead. It draws
     * in screen coordinates by undoing the current translation and restores it at the end. Any
     * exception skips the rest of the frame but still returns true.
     */
    static final boolean paint(Graphics g)
    {
        try
        {
            if (page == null)
            {
                return false;
            }

            int translateX = g.getTranslateX();
            int translateY = g.getTranslateY();
            g.translate(-translateX, -translateY);
            g.setClip(0, 0, screenWidth, screenHeight);

            int lineHeight = menuFont.getHeight() + lineSpacing;

            g.setClip(0, 0, screenWidth, screenHeight);

            int menuStartX = startX + 1;

            // With font height 12 and spacing 2, lineHeight is 14 and 307 / 14 = 21 lines fit.
            int visibleLines = textAreaHeight / lineHeight;
            int shownLines = page.length - scrollOffset;
            if (shownLines > visibleLines)
            {
                shownLines = visibleLines;
            }

            int panelHeight = lineHeight * shownLines;

            // the panel never shrinks below its largest height so far
            if (panelHeight < maxPanelHeight)
            {
                panelHeight = maxPanelHeight;
            }
            maxPanelHeight = panelHeight;

            int menuBoxHeight = panelHeight + 7;

            // The panel is centred above the footer: for 5 lines (height 70) on a 320-high screen,
            // (320 - 14 - 1 - 70) >> 1 = 117. The box then starts 4 pixels higher, at 113.
            int panelY = screenHeight - lineHeight - 1 - panelHeight >> 1;

            if (menuStartX - 4 < 0)
            {
                menuStartX = 4;
            }

            if (menuStartX + textWidth > screenWidth)
            {
                menuStartX = screenWidth - textWidth;
            }

            if (panelY - 4 < 0)
            {
                panelY = 4;
            }

            if (panelY + panelHeight > screenHeight)
            {
                panelY = screenHeight - panelHeight;
            }

            int menuBoxY = panelY - 4;

            g.setColor(45, 137, 30);
            g.fillRect(0, menuBoxY, screenWidth, menuBoxHeight);

            g.setColor(255, 255, 255);
            g.drawRect(0, menuBoxY, screenWidth - 1, menuBoxHeight - 1);

            //Rectangle around menu
            int fontHeight = menuFont.getHeight();
            //top
            g.setColor(39, 90, 25);
            g.fillRect(0, menuBoxY - fontHeight, screenWidth, fontHeight);
            //bottom
            g.fillRect(0, menuBoxY + menuBoxHeight, screenWidth, fontHeight);

            //Arrows in the top and bottom bars
            g.setColor(255, 255, 255);
            // For font height 12: third = 4 and arrowRows = 4. The top bar gets rows 1, 3, 5 and 7
            // pixels wide, each shifted left, giving an upward arrow. The sign flips and
            // lineLength steps back from 9 to 7, so the bottom bar gets 7, 5, 3 and 1, giving a
            // downward arrow.
            int third = fontHeight / 3;
            int arrowRows = fontHeight - (third << 1);
            int k = -1;
            int dx = 2;
            int xStart = screenWidth - arrowRows - (third << 1);
            int lineLength = 1;
            int yStart = menuBoxY - fontHeight + third;
            for (int i = 0; i < 2; i++)
            {
                for (int row = 0; row < arrowRows; row++)
                {
                    g.drawLine(xStart, yStart, xStart + lineLength, yStart);
                    yStart += 1;
                    xStart += k;
                    lineLength += dx;
                }
                yStart = menuBoxY + menuBoxHeight + third;
                k = -k;
                dx = -dx;
                lineLength += dx;
            }
            g.setColor(255, 255, 255);
            // The height works out to menuBoxHeight + 2 * fontHeight + 1, so the outline encloses
            // both bars and the box.
            g.drawRect(0, menuBoxY - fontHeight - 1, screenWidth - 1, menuBoxY + menuBoxHeight + fontHeight - (menuBoxY - fontHeight - 1));

            int lineY = panelY + lineSpacing / 2;

            int menuItem = 0;
        
            // Count the menu items above the current page
            for (int i = 0; i < scrollOffset; i++)
            {
                if ((page[i] != null) && (page[i].length() > 0) && (page[i].charAt(0) == '*'))
                {
                    menuItem++;
                }
            }
            if (maxStars < menuItem)
                 maxStars = menuItem;
        
            // The non-short-circuit & gives the same result here because both sides are plain
            // comparisons.
            for (int j = scrollOffset; j < page.length & j < scrollOffset + visibleLines; j++)
            {
                if ((page[j] != null) && (page[j].length() > 0) && (page[j].charAt(0) == '*'))
                {
                    if (menuItem == maxStars)
                    {
                        currentItem = j;
                        int highlightHeight = menuFont.getHeight() - menuFont.descent;
                    
                        g.setColor(255, 255, 255);
                        g.fillRect(0, lineY - 2 + 1, screenWidth, highlightHeight + 3);
                        g.setColor(55, 255, 0);
                        g.fillRect(0, lineY - 1 + 1, screenWidth, highlightHeight + 1);
                    }

                    // Starting at index 1 leaves the leading '*' undrawn.
                    menuFont.drawSubstring(g,
                                page[j],
                                1, (page[j].length()) - 1,
                                menuStartX,
                                lineY,
                                Graphics.TOP|Graphics.LEFT);
                    menuItem++;
                }
                else
                {
                    menuFont.drawString(g,
                                     page[j],
                                     menuStartX,
                                     lineY,
                                     Graphics.TOP|Graphics.LEFT);
                }
            
                lineY += lineHeight;
            }


            int footerY = screenHeight - lineHeight - 1;

            // Display footer
            g.setColor(6, 152, 0);
            g.fillRect(0, footerY, screenWidth, screenHeight - footerY);
            footerY = footerY + 1;
            // Centres the captions vertically in the footer bar, which starts one pixel lower
            // after the increment.
            int y = (screenHeight - footerY - menuFont.getHeight()) / 2;

            // Display captions after delay
            if (System.currentTimeMillis() > pageTime)
            {
                // The left caption appears only while confirm is allowed. The right one is
                // right-aligned with the same margin as the text.
                if (hasClickOK)
                {
                    menuFont.drawString(g, captions[0], menuStartX, footerY + y, Graphics.TOP|Graphics.LEFT);
                }
                menuFont.drawString(g, captions[1], (screenWidth - menuFont.stringWidth(captions[1]) - menuStartX), footerY + y, Graphics.TOP | Graphics.LEFT);
            }

            g.translate(translateX, translateY);
        }
        catch (Exception e)
        { }

        return true;
    }


    private static int[] recordStoreName = {1684890368};
    private static int screenWidth;
    private static int screenHeight;
    private static String pages[][];
    private static int pageResult = 0;
    private static boolean loading = false;
    /**
     * Shared flag buffer: readRecord fills it, computeCode decodes it in place, and download()
     * resets and stores it. Its contents after a computeCode call are decoded bytes, not the
     * stored ones.
     */
    private static byte[] keys = new byte[64];
    private static boolean enabled = true;
    private static boolean frameToggle;
    private static int frameCount;
    private static long pageTime = 0;
    private static boolean pendingStart;
    private static long startTime;
    private static long lastCountTime;
    private static int[] keyStoreName = {1684368689};
    private static int[] pagesStoreName = {1684368690};
    private static boolean allowOverrideProperty = true;
    private static int textAreaHeight;
    private static int scrollOffset = 0;
    private static int lineSpacing = 2;
    private static long checkTime;
    /**
     * Static initializers run while screenWidth is still 0, giving -4 here and (0 - (-4)) >> 1 = 2
     * below. The constructor recomputes both.
     */
    private static int textWidth = screenWidth - 4;
    private static int startX = screenWidth - textWidth >> 1;
    private static int padding = 3;
    private static boolean hasClickOK = false;
    private static GameFont font;
    private static GameFont menuFont;
    private static String[] textValues;
    private static GameCanvas canvas;
    private static int maxPanelHeight = 0;
    private static int lateCount = 0;
    private static boolean mustRepeatScrollKey;
    private static boolean repeatOtherKey;
    private static int keyCode;
    /**
     * Milliseconds after update's check before captions appear and confirm works.
     */
    private static int pageDelay = 894;
    private static boolean keyProcessed;
    private static boolean keyPending;
    private static int mode = 1;
    private int[] appPropertyKey = {1668050798, 1696609092};
    private static String page[];
    private static int maxStars;
    private static int currentItem = 0;
    private int[] appPropertyName = {1296647276, 1702112590, 1634559232};
    private static int[] flagStoreName = {1852990573};
    private static int[] checkStoreName = {1869753968, 1852243968};
    private static int[][] texts =
    {
    {
    83,
    104,
    111,
    114,
    116,
    45,
    78,
    117,
    109,
    98,
    101,
    114
    },
    {
    67,
    111,
    100,
    101
    },
    {
    80,
    97,
    121,
    109,
    101,
    110,
    116,
    45,
    84,
    101,
    120,
    116
    }
    };
    private static Player    player;
    private static MenuCanvas instance;
    private static boolean menuShown = false;
    private static String captions[];
    private static int[][] classNames =
    {
    {
    110,
    111,
    116,
    83,
    77,
    83
    },
    {
    106,
    97,
    118,
    97,
    120,
    46,
    119,
    105,
    114,
    101,
    108,
    101,
    115,
    115,
    46,
    109,
    101,
    115,
    115,
    97,
    103,
    105,
    110,
    103,
    46,
    77,
    101,
    115,
    115,
    97,
    103,
    101
    }
    };
    /**
     * Milliseconds that update waits before checking. start() replaces it with a volume-derived
     * value or doubles it.
     */
    private static int backoff = 32;
    private static long lastInputTime;
    private static long keyPressTime;
    private static int[] propKey2 = {1296647276, 1702112598, 1701733487, 1912602624};
    private static int[] propKey3 = {1313166368, 1281981025, 1919156224};
    private static byte volumeLevel = 1;
    private static byte volumeMax   = 64;

    /**
     * Minimum milliseconds between two handled repeats of a held key.
     */
    private static final long KEY_TIME_INTERVAL     = 88;
    /**
     * Milliseconds a non-scroll key must be held before it is handled.
     */
    private static final long SCROLL_KEY_REDISPLAY_INTERVAL = 500;
}
