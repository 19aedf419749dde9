import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

class AppCanvas extends GameCanvas implements Runnable {

    public static DateUtil midlet;

    public static BaseItem [] globals;

    static Font defaultFont;

    static int [] menuLayout;

// entries per saved clip state
    static final int  CLIP_STATE_SIZE = 6;

    static final int   STATE_ACTIVE = 2;

    static final int MENU_ROW_SIZE   = 12;

    static final int STATE_DIALOG = 11;

    static final int SOFTKEY_SIZE = 16;
    
    int pageId;
    int mode;



    VersionedRecordStore recordStore;
    ItemGroup recordSet;

    // set only if this is an initial empty screen
    // ( e.g. if forms mode == 1 and record store is empty)
    String errorMessage;
    Throwable lastError;

    boolean collectStats;
    long [] stats;

    FormItem [] items;
    int scrollPage;
    int scrollOffset;
    int pageCount;

    int [] backLayout;
    int [] titleLayout;
    int [] softkeyLayout;
    
// stack support
    int [] clipStack;
    int clipDepth;


    int selectedItem;
    boolean editing;
/** dimming used by setDimmedColor: 0 == none, 1 and 2 darken the colors **/
    byte dimLevel;

    int firstItem;

    Font titleFont;
    int contentHeight;


// optional menu state
    String [] menuItems;
    String defaultLabel;
    int selectedIndex;
    
    int backTarget;
    String cancelLabel;

    int menuX;
    int menuWidth;
    int visibleRows;
    int firstVisibleRow;
    int menuCursor; // index, -1 if not displayed
    int [] menuActions;

// dialog
    String dialogText;
    int dialogIcon;
    String positiveLabel;
    int positiveAction;
    String negativeLabel;
    int negativeAction;
    boolean saveOnExit;
    IntStack wrappedText;
    int textScroll;
    int visibleLines;
    Image icon;
    

    WebServiceThread worker;
    int finishCode;
    

    int resumeCode;
    boolean busy;
    int pendingCode;
// blends two colors, percent is out of 256
    static int blendColor(int pc, int bc, int percent) {
        if (percent >= 256) {
            return pc;
        }
        if (percent <= 0) {
            return bc;
        }
        int bpercent = (256 - percent);
        int blended = (((pc & 0xff00ff) * percent + (bc & 0xff00ff) * bpercent) & 0xff00ff00)
                  |(((pc & 0x00ff00) * percent + (bc & 0x00ff00) * bpercent) & 0xff0000);

        return (blended >>> 8) ;
    }

    void setDimmedColor(Graphics g, int color) {
        if (dimLevel == 1) {
            color = blendColor(color, 0, 160); // 160 == approx 60%
        }
        else if (dimLevel == 2) {
            color = blendColor(color, 0, 128); // 128 == 50%
        }
        g.setColor(color);
    }

    void showDialog(String text, int icon, String posLabel, int posAction, String negLabel, int negAction, boolean saveOnExit, boolean fromServiceThread) {
        this.dialogText = text;
        this.positiveLabel = posLabel;
        this.positiveAction = posAction;
        this.negativeLabel = negLabel;
        this.negativeAction = negAction;
        this.dialogIcon = icon;
        this.wrappedText = null;
        this.icon = FormItem.loadImage(icon);

        this.saveOnExit = saveOnExit;
        textScroll = 0;
        if (fromServiceThread) {
            DateUtil.repaintPending = true;
        }
        else {
            repaint();
        }
    }


    public static DataInputStream openResource(String resourceName) throws ClassNotFoundException  {
        // loads the resource through the MIDlet class
        Class midletClass = Class.forName("javax.microedition.midlet.MIDlet");
        InputStream in = midletClass.getResourceAsStream(resourceName);
        return  new DataInputStream(in);
    }

    public static boolean closeQuietly(InputStream is) {
        if (is == null) {
            return true;
        }
        try {
            is.close();
            return true;
        }
        catch (Throwable t) {
            return false;
        }
    }


    void updateSelection(FormItem skip) {
        if (recordStore != null && recordStore.current != null) {
            recordStore.current.recompute();
        }
        if (collectStats && stats == null) {
            stats = new long [1+recordStore.fields.length*3];
            boolean first = true;
            try {
                for (ItemGroup record = recordStore.findEdge(true, recordSet); record != null; record = recordStore.seek(record, true, true, recordSet, false, false)) {
                    stats[0]++;
                    int cnt = 1;
                    for (int i = 0; i < record.values.length; i++) {
                        if (first) {
                            stats[cnt] = record.values[i].value;
                            stats[cnt+1] = record.values[i].value;
                            
                        }
                        else {
                            stats[cnt] = Math.min(record.values[i].value, stats[cnt]);
                            stats[cnt+1] = Math.max(record.values[i].value, stats[cnt+1]);
                        }
                        stats[cnt+2]+=record.values[i].value;
                        cnt+=3;
                    }
                    first = false;
                }
            }
            catch (Throwable t) {
                // ignore
            }
        }
        for (int p = 0; p < 2; p++) {
            for (int j = 0; j < items.length; j++) {
                FormItem item = items[j];
                int itemArea = 0;

                if (item.spec != null && item.spec.dependent) {
                    itemArea = 1;
                }

                if (item != skip && p == itemArea) {
                    item.load();
                }
            }
        }

        if (items.length == 0) {
            return;
        }
        if (selectedItem < 0) {
            scrollSelection(true);
        }
        else if (!items[selectedItem].visible || !items[selectedItem].selectable) {
            int current = selectedItem;
            scrollSelection(true);
            if (selectedItem == current) {
                scrollSelection(false);
                if (selectedItem == current) {
                    selectedItem = -1;
                }
            }
        }
        repaint();
    }


    boolean saveRecords() {
        if (recordStore == null) {
            return true; // we cannot save anything, we do not have it opened.
        }


        ItemGroup m = recordStore.current;
        if (m == null || !m.modified) {
            return true; // current row is unchanged, nothing to save
        }
        try {


            for (int k = 0; k < m.values.length; k++) {
                 BaseItem bix = m.values[k];
                 String check = bix.spec.validate(bix, bix.defaultText, bix.value);
                 if (check != null) {
                     throw new Exception(check);
                 }
            }

            recordStore.save(m);
            stats = null; // discard stats, must be recalculated.
            return true;
        }
        catch (Throwable t) {
            showDialog(describeError("Error while saving current record", t), 0, "OK", 0, null, 0, false, false);
        }
        return false;
    }

/** runs a record store operation on the current record set **/
    public boolean runRecordOperation(int op) {
        if (recordStore == null) {
            return false;
        }
        if (recordStore.runOperation(op, recordSet)) {
            updateSelection(null);
            return true;
        }

        return false;
    }

    protected void dismissDialog(boolean positive) {
        String label;
        int action;
        if (positive) {
            label = positiveLabel;
            action = positiveAction;
        }
        else {
            label = negativeLabel;
            action = negativeAction;
        }
        if (label != null) {
            dialogText = null;
            wrappedText = null;
            positiveAction = 0;
            negativeAction = 0;
            if (saveOnExit) {
                globals[0].value = positive ? 1 : 0;
            }
            updateSelection(null);
            runCommand(action);
            repaint();
        }

    }

    protected void keyPressed(int keyCode) {
        handleKeyAction(keyCode, false);
    }

    protected void keyRepeated(int keyCode) {
        handleKeyAction(keyCode, true);
    }

    protected void handleAction(int keyCode, boolean repeat, boolean gameAction) {
        if (keyCode == -6) {
            if (dialogText != null) {
                dismissDialog(true);
            }
            else if (editing) {
                editing = items[selectedItem].onAction(false, true);
            }
            else if (selectedIndex >= 0) {
                runCommand(menuActions[selectedIndex]);
            }
            else if (menuCursor >= 0) {
                runCommand( menuActions[menuCursor]);
                menuCursor = -1;
                repaint();
            }
            else if (menuActions != null && defaultLabel.length() > 0) {
                menuCursor = 0;
                firstVisibleRow = 0;
            }
            repaint();
        }
        else if (keyCode == -7) {
            if (dialogText != null) {
                dismissDialog(false);
                if (worker != null) {
                    reportWorkerResult(worker, 3, null, false);
                }
            }
            else if (editing) {
                items[selectedItem].onAction(false, false);
                editing = false;
            }

            else if (menuCursor >= 0) {
                menuCursor = -1;
            }
            else if (backTarget != 0) {
                runCommand( backTarget );
            }
            repaint();
        }
        else {
            int action;
            if (gameAction) {
                action = keyCode;
                keyCode = 0;
            }
            else {
                action = getGameAction(keyCode);
            }

            if (dialogText != null) {
                if (action == Canvas.UP || action == Canvas.DOWN) {
                    if (action == Canvas.UP) {
                        textScroll--;
                    }
                    else {
                        textScroll++;
                    }
                    textScroll = Math.min(wrappedText.size - visibleLines, textScroll);
                    textScroll = Math.max(0, textScroll);
                    repaint();
                }
                else if (action == Canvas.FIRE) {
                    dismissDialog(true);
                }
            }
            else if (editing) {
                editing = items[selectedItem].handleKeyEvent(keyCode, action);
                repaint();
            }
            else if (menuCursor >= 0) {
                if (action == Canvas.UP && menuCursor > 0) {
                    menuCursor--;
                    if (menuCursor < firstVisibleRow ) {
                        firstVisibleRow = menuCursor;
                    }
                }
                else if (action == Canvas.DOWN && menuCursor < menuItems.length-1) {
                    menuCursor++;
                    if (menuCursor >= firstVisibleRow + visibleRows) {
                        firstVisibleRow = menuCursor - visibleRows + 1;
                    }
                }
                else if (action == Canvas.FIRE) {
                    runCommand( menuActions[menuCursor]);
                    menuCursor = -1;
                    repaint();
                }
                repaint();
            }
            else if (action == Canvas.UP || action == Canvas.DOWN) {
                scrollSelection(action == Canvas.DOWN);
            }
            else if (action == Canvas.FIRE) {
                if (selectedItem>= 0) {
                    FormItem sel = items[selectedItem];
                    if (sel.y / 220 == scrollPage) {
                        editing = sel.onAction(true, false);
                        repaint();
                    }
                }
            }
        }
    }

    protected void handleKeyAction(int keyCode, boolean repeated) {
        handleAction(keyCode, repeated, false);
    }

    protected void scrollSelection(boolean forward) {
        int dir = forward ? 1 : -1;
        int sel = selectedItem;

        do {
            if (sel < 0) {
                sel = firstItem;
            }
            else {
                if (forward) {
                    sel = items[sel].nextIndex;
                }
                else {
                    sel = items[sel].prevIndex;
                }
            }
        } while (sel >= 0 && (!items[sel].visible || !items[sel].selectable) );
        int newPage;
        if (sel >= 0) {
            FormItem itemOnNewPage = items[sel];
            if (forward) {
                newPage = itemOnNewPage.y / 220;
                if (newPage < scrollPage) {
                    newPage = scrollPage;
                }
            }
            else {
                newPage = (itemOnNewPage.y + itemOnNewPage.height) / 220;
                if (newPage > scrollPage) {
                    newPage = scrollPage;
                }
            }
            if (newPage == scrollPage || newPage == scrollPage + dir) {
                scrollPage = newPage;
                selectedItem = sel;
            }
            else {
                scrollPage += dir;
            }
        }
        else {
            newPage = scrollPage + dir;
            if (newPage >= 0 && newPage < pageCount) {
                scrollPage = newPage;
            }
        }
        repaint();
    }

    void pushClip(Graphics g) {
        clipStack[clipDepth++] = g.getClipX();
        clipStack[clipDepth++] = g.getClipY();
        clipStack[clipDepth++] = g.getClipWidth();
        clipStack[clipDepth++] = g.getClipHeight();
        clipStack[clipDepth++] = g.getTranslateX();
        clipStack[clipDepth++] = g.getTranslateY();
    }


/** pushes current state, then changes the clip
 * modes
 * 1 == intersect
 * 2 == set
 *
 * **/

    void pushClipAndSet(Graphics g, int clipX, int clipY, int clipW, int clipH, int mode) {
        pushClip(g);
        if (mode == 1) {
            g.clipRect(clipX, clipY, clipW, clipH);
        }
        else if (mode == 2) {
            g.setClip(clipX, clipY, clipW, clipH);
        }

    }

    void popClip(Graphics g) {

        clipDepth -= CLIP_STATE_SIZE;

        g.translate( clipStack[clipDepth+4] - g.getTranslateX(), clipStack[clipDepth+5] - g.getTranslateY());

        g.setClip(clipStack[clipDepth], clipStack[clipDepth+1],
                clipStack[clipDepth+2], clipStack[clipDepth+3]);
    }


/** draws str at x,y clipped to one line
 * @param str  -- String to render
 * @param width -- width of clipping rectangle (in pixels).
 * @param cursorOffset -- offset in characters. -1 == skip cursor.
 * @param align -- 8 = right side, 4 left side, 1 center.
 **/

    void drawTextWithCursor( Graphics g, int x, int y, String str, int width, int cursorOffset, int align) {
        Font f = g.getFont();
        int lineH = f.getHeight();
        pushClipAndSet(g, x, y, width, lineH, 1);

        int left = x;
        if (align == 8) {
            left += width;
        }
        else if (align == 1) {
            left += width / 2;
        }
        g.drawString(str, left, y, align | Graphics.TOP);

        if (cursorOffset >= 0) {
            x += f.substringWidth(str, 0, cursorOffset);
            x--;
            g.drawLine(x,y,x,y+lineH);
            x++;
            g.drawLine(x,y,x,y+lineH);
        }
        popClip(g);
    }

    /** paints an item shifted up by offset **/
    private final void paintCard(Graphics g, FormItem item, int offset, int paintMode) {
        pushClip(g);
        g.translate(0, -offset);
        try {
            item.paint(g, this, paintMode);
        }
        catch (Throwable t) {
        // ignore;
            
        }
        popClip(g);
    }



    public void run() {
        int pendingAction = 0;
        synchronized (pending) {
            if (pending.size > 0) {
                pendingAction = pending.data[0];
                pending.removeAt(0);
            }
        }
        if (pendingAction != 0) {
            runCommand(pendingAction);
        }
        if (!busy && !DateUtil.paused ) {
            midlet.show(this);
        }
    }


    public void paint(Graphics g) {
        scrollbarState = null;
        FormItem editedItem = null;
        int width = 176;
        int height = 220;
// reset stacks
        sumFrameInsets(backLayout);
        clipDepth = 0;

        g.setClip(0, 0, width, getHeight());
        dimLevel = 0;
        if (dialogText != null || menuCursor != -1 ) {
            dimLevel = 1;
        }
        if (editing) {
            dimLevel++;
        }
        pushClip(g); // to restore draw point;

        pushClip(g); // to restore form clip;
        paintFrame(g, backLayout, 0, 0, -scrollOffset, width, height+scrollOffset, 0);
        popClip(g); // use to paint forms below
        int at = scrollPage * height + scrollOffset;

        for (int i = 0; i < items.length; i++) {
            FormItem cell = items[i];
            if (cell.visible && cell.y <= at + height && cell.y+cell.height > at) {
                int paintMode = 0;
                if (i == selectedItem) {
                    paintMode = 1;
                }
                if (i == selectedItem && editing) {
                    editedItem = cell;
                }
                else {
                    paintCard(g, cell, at, paintMode);
                }
            }
        }

        if (editedItem != null) {
            dimLevel--;
            paintCard(g, editedItem, at, 2);
        }
        dimLevel = 0;
// paint dialog on top
        if (dialogText != null) {
            int iconW = 0;
            int iconH = 0;
            if (icon != null) {
                iconW = icon.getWidth()+2;
                iconH = icon.getHeight();
            }
            int borderW2 = sumFrameInsets(menuLayout)*2;
            int mw = width - borderW2-iconW;
            mw -= 10; // reserve 10 pixel for vertical scrollbar
            boolean createdWrap = false;
            if (wrappedText == null) {
                wrappedText = FormItem.wrapText(dialogText, defaultFont, mw);
                createdWrap = true;
            }
// compute height of the dialog from the wrapped text and the icon
            int lineH = defaultFont.getHeight();
            int preferredComboH = Math.max(lineH * wrappedText.size, iconH);
// shift and trim rect by border
            visibleLines = Math.max(1, ((Math.min(contentHeight, preferredComboH + borderW2+6) - borderW2)-6)/lineH);


            int comboH = visibleLines * lineH + borderW2 + 6;

            if (visibleLines < wrappedText.size) {
                mw -= 17;
                if (createdWrap) {
                    wrappedText = FormItem.wrapText(dialogText, defaultFont, mw);
                }
            }
            pushClip(g);
            int top = (contentHeight - comboH) / 2;
// fill rect slightly outside of border rectangle
            g.setColor(0x404040);
            g.fillRect(4, top+2, width-6, comboH-2);
            paintFrame(g, menuLayout, 0,2, top, width -6, comboH-2, 0);
            int xoffset = 2;
            if (icon != null) {
                g.drawImage(icon, xoffset, 2, Graphics.LEFT | Graphics.TOP);
                xoffset += iconW;
            }
            int lines = wrappedText.size;

            FormItem.drawWrappedText(g, xoffset, 2, dialogText, mw, wrappedText, textScroll, lines, -1, Graphics.LEFT);
            boolean scrollUp = textScroll > 0;
            boolean scrollDown = textScroll + visibleLines < wrappedText.size;
            if (scrollUp || scrollDown) {
                showScrollArrows(g, false, scrollUp, scrollDown, menuLayout[8], menuLayout[9]);
            }
            popClip(g);
        }

// paint soft keys and popup menu
        leftLabel = null;
        rightLabel = null;
        if ( menuItems != null || editing || dialogText != null) {

            if (dialogText != null) {
                leftLabel = positiveLabel;
                rightLabel = negativeLabel;
            }
            else if (editing) {
                if (items[selectedItem].readOnly) {
                    leftLabel = null;
                    rightLabel = "Back";
                }
                else {
                    leftLabel = "OK";
                    rightLabel = "Cancel";
                }
            }
            else if (menuCursor >= 0) {
                leftLabel = "Select";
                rightLabel = "Cancel";
            }
            else {
// if no menu is selected, use default label.
                leftLabel = selectedIndex >= 0 ? menuItems[selectedIndex] : defaultLabel;
                rightLabel = cancelLabel;
            }
            paintSoftKey(g, true, leftLabel, width);
            paintSoftKey(g, false, rightLabel, width);

// paint currently selected menu
            if (menuCursor >= 0) {

                 pushClip(g);
                 int mw = paintFrame(g, softkeyLayout, 0, 0, menuX, width, menuWidth, 0);
                 int menuH = g.getFont().getHeight();
                 int y = 0;
                 int menuBgColor = softkeyLayout[9];
                 int menuFgColor = softkeyLayout[8];
                 for (int i = 0; i < visibleRows;i++ ) {
                     int index = i + firstVisibleRow;
                     if (index == menuCursor) {
                         g.setColor(softkeyLayout[11]);
                         g.fillRect(0 , y, mw, menuH);
                         g.setColor( softkeyLayout[10] ); // selected fg
                     }
                     else {
                         g.setColor(menuFgColor);
                     }
                     drawTextWithCursor( g, 0, y, menuItems[index], mw, -1, Graphics.LEFT);
                     y += menuH;
                 }
                 boolean scrollUp = firstVisibleRow > 0;
                 boolean scrollDown = firstVisibleRow + visibleRows < menuItems.length;
                 showScrollArrows(g, false, scrollUp, scrollDown, menuFgColor, menuBgColor);
                 popClip(g);
            }
        }
        popClip(g);
        paintScrollArrows(g);
    }

    protected void paintSoftKey(Graphics g, boolean left, String text, int width) {
        if (text == null || text.length() == 0) {
            return;
        }
        pushClip(g);
        int menuWidth = width / 2 - 8;
        int inset = sumFrameInsets(titleLayout);
        int frameLeft;
        if (left) {
            frameLeft = -inset;
        } else {
            frameLeft = width - menuWidth - inset;
        }
        int top = contentHeight;

        int spare = paintFrame(g, titleLayout, 0, frameLeft, top, menuWidth + inset * 2, titleFont.getHeight() + inset * 2, 0)
                - g.getFont().stringWidth(text) - 1;
        int textLeft;
        if (left) {
            textLeft = 0;
            if (spare > 0) {
                textLeft = 1;
            }
        } else {
// align right
            textLeft = Math.max(0, spare);
        }
        drawTextWithCursor(g, textLeft,0, text, menuWidth, -1, Graphics.LEFT);
        popClip(g);
    }


    public static Font getFontForStyle(int style) {
        if (style < 0) {
            return Font.getDefaultFont();
        }
        return Font.getFont(style & (Font.FACE_SYSTEM | Font.FACE_MONOSPACE | Font.FACE_PROPORTIONAL),
                            style & (Font.STYLE_PLAIN | Font.STYLE_BOLD | Font.STYLE_ITALIC | Font.STYLE_UNDERLINED),
                            style & (Font.SIZE_SMALL | Font.SIZE_MEDIUM | Font.SIZE_LARGE));
    }

    public int getExtraHeight() {
        return 0;
    }


    //
    //   flat == 0 draws rectangle borders, otherwise borders are filled with the shape given to fillShape
    //
    int paintFrame(Graphics g, int [] frame, int state, int left, int top, int width, int height, int flat) {
        g.setFont( getFontForStyle(frame[1]));
        int ix = 2 + frame[0] * state;
        for (int i = 0; i < 3; i++) {
           int thickness, borderColor;
            borderColor = frame[ix++];
            thickness = frame[ix++];
            if (thickness <= 0) {
                continue;
            }
            if (flat == 0 && borderColor != -1) {
                setDimmedColor(g, borderColor);
                while (thickness > 0) {
                    g.drawRect(left++,top++, width-1, height-1);
                    width-=2;
                    height-=2;
                    thickness--;
                }
            }
            else {
                if (borderColor != -1) {
                    setDimmedColor(g, borderColor);
                    fillShape(g, left, top, width, height, flat);
                }
                left+=thickness;
                top+=thickness;
                width-=thickness * 2;
                height-=thickness * 2;
            }
        }
        int textColor, background;
        textColor = frame[ix++];
        background = frame[ix++];
        if (background != -1) {
            setDimmedColor(g, background);
            fillShape(g, left, top, width, height, flat);
        }
        g.setClip(left, top, width, height);
        g.translate(left, top);
        setDimmedColor(g, textColor);
        return width;
    }

    void fillShape(Graphics g, int left, int top, int width, int height, int shape) {
        switch (shape) {
            case 0:
                g.fillRect(left, top, width, height);
                break;
            case 1:
                g.fillArc(left, top, width, height, 0, 360);
                break;
            default:
                g.fillRoundRect(left, top, width, height, shape & 0xffff,  shape >> 16  );
        }
    }

    static int sumFrameInsets(int [] layout) {
        return layout[3] + layout[5] + layout[7];
    }

    void startWorker(int serviceId, int finishCode, ItemGroup filter, boolean currentOnly, boolean serviceMode) {
        this.finishCode = finishCode;
        worker = new WebServiceThread(serviceId, this, filter, currentOnly);
        reportWorkerResult(worker, 0, "Starting ", serviceMode);
        worker.start();
    }

    int finishTask(int statusCode, String dialogText, boolean fromWorker, boolean serviceMode) {
        WebServiceThread thread = worker;
        worker = null;
        if (thread != null) {
            thread.cancelled = true;
        }

        this.dialogText = null;

        try {
            if (recordStore != null) {
                if (recordStore.current == null) {
                    recordStore.setCurrent(recordStore.resolveHead(true, false, recordSet));
                }
            }
        }
        catch (Exception e) {
            //ignore;
        }
        updateSelection(null);
        repaint();

        globals[1].value = statusCode;

        if ( dialogText != null) {
            showDialog(dialogText, 0, "OK", finishCode, null,finishCode,  false, serviceMode);
            return 0;
        }
        if (fromWorker && finishCode != 0) {
            synchronized (pending) {
                pending.push( finishCode );
                Display.getDisplay(midlet).callSerially(this);
                return 0; // we set pending
            }
        }
        else {
            return finishCode;
        }
    }

    synchronized int onWorkerResult(WebServiceThread worker, int status, String message, boolean serviceMode) {
        if (worker != this.worker || worker == null) {
            return 0; // canceled.
        }
        switch (status) {
            case 0:
                showDialog(message, 0, null, 0, "Cancel", 0, false, serviceMode);
                break;
            case 1:
                return finishTask(1, null, true, serviceMode);
            case 2:
                return finishTask(0, message, true, serviceMode);
            case 3:
                return finishTask(0, null, false, serviceMode);
        }
        return 0;
    }


    void reportWorkerResult(WebServiceThread thread, int status, String message, boolean serviceMode) {
        int cmd = onWorkerResult(thread, status, message, serviceMode);
        if (cmd != 0) {
            runCommand(cmd);
        }
    }


    boolean loadData(boolean loadGlobals) {
        try {
            if (loadGlobals) {
                loadGlobals();

                midlet.init();
            }

            boolean loaded = VersionedRecordStore.openAll( DateUtil.storeDefinitions, !loadGlobals);
            if (!loaded) {
                showDialog("Old version of data files found.  Ok to delete ?", 0 ,"OK", -3, "Quit",-4, false , false);
                return false;
            }
            return true;
        }
        catch (Throwable t) {
            showDialog(describeError("An error ocurred while loading the application", t), 0, "Quit", -4,  null, 0, false, false);
        }
        return false;
    }

    BaseItem readEntry( DataInputStream dis) throws IOException {
        BaseItem rc = new BaseItem();
        rc.kind = dis.readByte();
        if (rc.kind != -6) {
            if (rc.kind != -1) {
                rc.index = dis.readInt();
            }
            else {
                rc.value = BaseItem.readValue(dis);
                rc.defaultText = dis.readUTF();
            }
        }

        return rc;
    }


    BaseItem resolveEntry(BaseItem scan, BaseItem [] record) {
        switch (scan.kind) {
            case -5:
                if (recordStore.current != null) {
                    return recordStore.current.values[scan.index ];
                }
                return null;
            case -4:
                DateUtil.evaluate(scan.index, scan, items, record, null);
                return scan;

            case -3:
                return items[scan.index];
            case -2:
                return  globals[scan.index];
            case -1:
                return scan;
        }
        return null;
    }

    public void runCommand(int pc) {


        Throwable deferredError = null;
        try {
            switch (pc) {
                case -6: {
                    busy = false;
                    pc = resumeCode;
                    break;
                }
                case -5: { // event pauser code
                    DateUtil.paused = false;
                    synchronized (DateUtil.waitLock) {
                        synchronized (DateUtil.wakeLock) {
                            DateUtil.wakeLock.notifyAll();
                        }

                        try { // stop current thread.
                            DateUtil.waitLock.wait();
                        }
                        catch (Throwable t) {
                            //ignore exception when resuming
                        }
                    }

                    if (DateUtil.paused) { // still paused, wait for the next event
                        if (DateUtil.repaintPending) {
                            repaint();
                        }
                        return;
                    }
                    midlet.finishEvent();
                    pc = pendingCode;
                    break;
                }
                case -4:
                    midlet.exit(true);
                    return;
                case -3:
// reload bad data check (ok to delete)
                    if (loadData(false)) {
                        midlet.openPage(null, pageId, recordSet, mode,true);
                    }
                    return;
                case -2:
                    if (editing) {
                        items[selectedItem].onAction(false, false);
                        editing = false;
                    }
                    return;
                case -1:
                    if (!editing) {
                        editing = items[selectedItem].flushPendingText();
                    }
                    return;
            }
        }
        catch (Throwable t) {
            deferredError = t;
            pc = -1;
        }

        while (pc != 0 && pc != -1) {
            DataInputStream dis = null;
            try {
                dis = openResource( "" + (pc >>> 8));
                pc = executeScript(dis, pc);
            }
            catch (Throwable t) {
                deferredError = t;
                pc = -1;
            }
            closeQuietly(dis);
        }

        if (pc == -1) {
            if (deferredError != null) {
                showDialog(describeError("Unexpected error", deferredError), 0, "OK", 0, null, 0, false, false) ;
            }
            return;
        }
        if (!busy && !DateUtil.paused ) {
            midlet.show(this);
        }
    }
    
    int executeScript(DataInputStream dis, int pc) throws Exception {
        {

            dis.skip( ((pc & 0xff) << 2));

            int nextPC = dis.readInt();
             dis.skip(nextPC);

// read header
            byte opCode = dis.readByte();
            byte recordStatus = dis.readByte();

            int nextResource = dis.readByte() & 0xff;
             
            if (nextResource != 0) {
                 nextResource |= (pc & ~0xff);
            }

// read code items
            ItemGroup filter = null;
            if (dis.readBoolean()) {
                filter = new ItemGroup(this, dis);
            }
            ItemGroup condition = null;
            if (dis.readBoolean()) {
                condition = new ItemGroup(this, dis);
                if (!ItemGroup.evaluate(condition, this, null )) {
// do not go to new file, skip this batch of instructions.
                    return nextResource;
                }
            }

            if (recordStore != null) { // save or reload the current record first
                if (recordStore.current != null) {
                    if (recordStatus == 1) {
                        if (!saveRecords()) {
                            return -1;
                        }
                    }
                    else if (recordStatus == 2) {
                        ItemGroup m = recordStore.current;
                        ItemGroup current = m.bytes == null ? null : recordStore.search(m, m.bytes, false, false, true, false, false, true);
                        recordStore.setCurrent(current);
                    }
                }
            }
            switch (opCode) {
                case 1: { //render new page
                    midlet.openPage(this, dis.readInt(), filter, dis.readByte(), true);
                    return -1;
                }
                case 2:
                    if ( !DateUtil.history.isEmpty()) {
                        midlet.openPage(this, 0, null, 0, false);
                        return -1;
                    }
                    break;
                case 3: {
                    runRecordOperation(4);
                    break;
                }
                case 4: {
                    runRecordOperation(0);
                    break;
                }
                case 5: {
                    runRecordOperation(2);
                    break;
                }
                case 6: {
                    runRecordOperation(1);
                    break;
                }
                case 7: {
                    runRecordOperation(3);
                    break;
                }

// 8: show dialog
                case 8: {
                    String dialogText = dis.readUTF();
                    int icon = dis.readInt();
                    String posLabel = dis.readUTF();
                    String negLabel = dis.readUTF();
                    int negAction = -6;
                    if (negLabel.length() == 0) {
                        negAction = 0;
                        negLabel = null;
                    }
                    busy = true;
                    resumeCode = nextResource;
                    showDialog(dialogText, icon, posLabel, -6, negLabel, negAction, true, false);
                    return -1;
                }
                case 9: {
                    busy = true;
                    resumeCode = nextResource;
                    startWorker( dis.readInt(), -6, filter, dis.readBoolean(), false);
                    return -1;
                }

// quit
                case 10:
                    midlet.exit(true);
                    return -1;
// 11: assign a field, 12: remove records
                case 11:
                case 12: {
                    int removing = 1;
                    int field = 0;
                    BaseItem source = null;
                    int set = dis.readInt();
                    boolean current = dis.readBoolean();
                    if (opCode == 11) {
                        field = dis.readInt();
                        removing = 0; // save mode
                        source = readEntry(dis);
                    }

                    IntStack keys = new IntStack();
                    ItemGroup record = null;
                    VersionedRecordStore rst = null;
                    if (set != -1) {
                        rst = DateUtil.recordStores[set];
                        if (current) {
                            record = rst.current;
                        }
                        else {
                            record = rst.firstMatch(filter);
                        }
                    }


                    while (record != null || set == -1) {
                        if (removing != 0) {
                            rst.remove(record);
                        }
                        else {
                            BaseItem [] rowData;
// set -1 means the globals
                            if (set == -1) {
                                rowData = globals;
                            }
                            else {
                                rowData = record.values;
                            }
                            BaseItem target = rowData[field];
                            BaseItem value = resolveEntry(source, rowData);
                            if (value != null) {
                                target.bind(value);
                            }
                            if (record != null) {
                                rst.storeRevision(record, keys);
                            }
                        }
                        if (current) {
                            break;
                        }
                        record = rst.nextMatch(record, filter, keys);
                    }


                    if (removing != 0) {
                        if (rst.current == null) {
                            rst.setCurrent(rst.resolveHead(true, false, filter));
                        }
                    }

                    updateSelection(null);
                    break;
                }

                case 13: { // stop, no next resource
                    return 0;
                }
                case 14: {
                    midlet.startEvent(dis.readInt());
                    if (DateUtil.paused) {
                        if (DateUtil.repaintPending) {
                            repaint();
                        }
                        pendingCode = nextResource;
                        return -1;
                    }
                    midlet.finishEvent();
                    break;
                }


                case 15: { // send SMS
                    BaseItem [] currentRecord = null;
                    if (recordStore != null && recordStore.current != null) {
                        currentRecord = recordStore.current.values;
                    }
                    BaseItem to = resolveEntry(readEntry(dis), currentRecord);
                    BaseItem port  = resolveEntry(readEntry(dis), currentRecord);
                    BaseItem text  = resolveEntry(readEntry(dis), currentRecord);
                    if (to != null && text != null) {
                        if (to.defaultText != null && to.defaultText.length() != 0) {
                            String recipient = "sms://" + to.defaultText;
                            if (port != null) {
                                recipient += ":" + port.value;
                            }
                            DateUtil.sendSms(recipient, text.defaultText);
                        }
                    }
                }
            }
            return nextResource;
        }
    }

    public static String describeError(String message, Throwable t) {
        String details = message + "\n\nDetails: ";
        String exceptionDetails = t.getMessage();
        if (exceptionDetails == null || exceptionDetails.length() == 0) {
            exceptionDetails = t.toString();
        }
        return details + exceptionDetails;
    }

    public static void loadGlobals() throws Exception {
        DataInputStream dis = openResource("/globals");
        int c = dis.readInt();
        globals = new BaseItem[c];
        for (int i = 0; i < c; i++) {
            FieldSpec row  = new FieldSpec(dis);
            BaseItem ba = new BaseItem(row);
            globals[i] = ba;
        }
        closeQuietly(dis);
    }

    



//
// scroll bar support code
//

    int []  scrollbarState;


    void showScrollArrows( Graphics g, boolean leftRight, boolean up, boolean down, int fgColor, int bgColor) {
        if (scrollbarState == null) {
            scrollbarState = new int [10];
        }
        scrollbarState[0] = bgColor;
        scrollbarState[1] = fgColor;

        int xOffset = g.getTranslateX();
        int yOffset = g.getTranslateY();
        int clipW = g.getClipWidth();
        int clipH = g.getClipHeight();
        int width = 16, height = 16;
        int arrowsX, arrowsY;
        int offset;
        if (leftRight) {
            arrowsX = xOffset + clipW / 2 - 11 - 1;
            arrowsY = yOffset + clipH - height-1;
            offset = 2;
        }
        else {
            arrowsX = xOffset + clipW - width-1;
            arrowsY = yOffset + clipH / 2 - width-1;
            offset = 6;
        }
        scrollbarState[offset++] = up ? 1 : 0;
        scrollbarState[offset++] = down ? 1 : 0;
        scrollbarState[offset++] = arrowsX;
        scrollbarState[offset++] = arrowsY;
    }

    void paintScrollArrows( Graphics g) {
        if (scrollbarState == null) {
            return;
        }
        int bgColor = scrollbarState[0];
        int fgColor = scrollbarState[1];
        int inactiveColor = blendColor(fgColor, bgColor, 128);
        final int ARROW_SIZE = 6;
        int  offset = 2;
        if (scrollbarState[offset] + scrollbarState[offset+1] != 0) {
            int arrowsX = scrollbarState[offset+2];
            int arrowsY = scrollbarState[offset+3];
            g.translate(arrowsX, arrowsY);

            
            g.setColor(bgColor);
            g.fillRect(0, 0, 24, 17);
            //paint border
            g.setColor(fgColor);
            g.drawRect(0, 0, 24, 17);
            //paint divider
            g.drawLine(12, 0, 12, 17);

            int leftColor = ( scrollbarState[offset] != 0) ? fgColor : inactiveColor;
            int rightColor = ( scrollbarState[offset+1] != 0) ? fgColor : inactiveColor;
            for (int  j = 0; j < ARROW_SIZE; j++) {
                g.setColor(leftColor);
                g.drawLine(8 - j, j + 3, 9, j + 3);
                g.drawLine(8 - j, 14 - j, 9, 14 - j);

                g.setColor(rightColor);
                g.drawLine(15, j + 3, 16 + j, j + 3);
                g.drawLine(15, 14 - j, 16 + j, 14 - j);
            }
            
            g.translate(-arrowsX, -arrowsY);
        }

        if (scrollbarState[offset + 4] + scrollbarState[offset+1 + 4] == 0) {
            return;
        }
            int arrowsX = scrollbarState[offset+6];
            int arrowsY = scrollbarState[offset+7];
            g.translate(arrowsX, arrowsY);


            g.setColor(bgColor);
            g.fillRect(0, 0, 17, 24);

            //paint border
            g.setColor(fgColor);
            g.drawRect(0, 0, 17, 24);
            //paint divider
            g.drawLine(0, 12, 17, 12);

            int upColor = (scrollbarState[offset + 4] != 0 ) ? fgColor : inactiveColor;
            int downColor = (scrollbarState[offset + 5] != 0 ) ? fgColor : inactiveColor;
            for (int  j = 0; j < ARROW_SIZE; j++) {
                g.setColor(upColor);
                g.drawLine(j + 3, 8 - j, j + 3, 9);
                g.drawLine(14 - j, 8 - j, 14 - j, 9);

                g.setColor(downColor);
                g.drawLine(j + 3, 15, j + 3, 16 + j);
                g.drawLine(14 - j, 15, 14 - j, 16 + j);
            }

            g.translate(-arrowsX, -arrowsY);


    }

    

    String leftLabel;
    String rightLabel;
    IntStack  pending ;

    public AppCanvas( int pageId, ItemGroup rs, int mode,  boolean updatePageSet,  AppCanvas oldForm) {
        super(false); // false = no supress key events
         setFullScreenMode(true);
         repaint();

    DataInputStream dis = null;
    try {
        menuCursor = -1;
        selectedItem = -1;
        scrollPage = -1;
        pending = new IntStack();
        if (menuLayout == null) {
            menuLayout = FormItem.readLayout(null, "\u0002c\u0002a\u0003-1\u00062i91c\u00021\u0003-1\u00020\u0003-1\u00020\u00020\u00069efw0\u00069zldr\u00061xex1");
            defaultFont = getFontForStyle(menuLayout[1]);
        }
        ItemGroup saved = null;
        if (! updatePageSet) { // back button mode.
            saved = (ItemGroup) DateUtil.history.pop();
            pageId = saved.pageId;
            mode = saved.mode;
            rs = saved.recordSet;
        }
        this.pageId = pageId;
        this.mode = mode;
        this.recordSet = rs;


        FormItem.imageCache.clear();
        dis  = openResource(pageId+"");
        if (updatePageSet && oldForm != null) {
            if (DateUtil.history.size() == 5) {

                DateUtil.history.removeElementAt(0);
            }
            DateUtil.history.addElement(new ItemGroup(oldForm));
        }
        pageCount = dis.readInt();
        firstItem = dis.readInt();
        backLayout = FormItem.readLayout(dis, "");
        titleLayout = FormItem.readLayout(dis, "");
        softkeyLayout = FormItem.readLayout(dis, "");
        titleFont = getFontForStyle( titleLayout[1]);
        contentHeight = 220 - titleFont.getHeight() - sumFrameInsets(titleLayout);


        int menuItemCt = dis.readInt();
        selectedIndex = dis.readInt();

        menuItems = new String[menuItemCt];
        menuActions = new int [menuItemCt];
        for (int i = 0; i < menuItemCt; i++) {
            menuItems[i] = dis.readUTF();
            menuActions[i] = dis.readInt();
        }

        defaultLabel = dis.readUTF();

        menuX = dis.readShort();
        menuWidth = dis.readShort();
        visibleRows = dis.readShort();
        cancelLabel = dis.readUTF();
        backTarget = dis.readInt();

        clipStack = new int [6 * 8];
        if (globals == null && !loadData(true)) {
            items = new FormItem[0];
            return;
        }

       int setnum = dis.readInt();
       if (setnum >= 0) {
            recordStore = DateUtil.recordStores[setnum];
            if (this.mode == 3 && updatePageSet) {
                recordStore.setCurrent( recordStore.createRecord(recordSet) );
            }
            else {
                if (recordStore.current == null || ! recordStore.current.matches (recordSet)) {
                    recordStore.current = null;
                    recordStore.setCurrent( recordStore.resolveHead(true, false, recordSet));
                }
                if (recordStore.current == null && updatePageSet) {
                    switch (this.mode) {
                        case 1:
                            errorMessage ="No records found";
                            return;
                        case 2:
                            recordStore.setCurrent( recordStore.createRecord(recordSet) );
                            break;
                    }
                }
            }
        }

        collectStats = dis.readBoolean();
        int ct = dis.readInt();
        items = new FormItem[ct];
        for (int i = 0; i < ct; i++) {
            FormItem cell =  new FormItem(this, dis);
           if (saved != null) {
                cell.bind(saved.values[i]);
            }
            items[i] = cell;
        }
        updateSelection(null);
        Display.getDisplay(midlet).callSerially(this);
        } catch (Throwable t) {
            lastError = t;
        }
        finally {
            closeQuietly(dis);
        }
    }
}
