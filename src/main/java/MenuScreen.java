/**
 * Single screen object for every menu-style flow state. init() fills items and title for the
 * current state, and tick(), render() and onKey() each switch on flow.getCurrentScreen(). All
 * layout assumes a 176 x 208 pixel canvas, so 88 is the horizontal centre.
 */
public final class MenuScreen implements Screen {

    private GameFlow flow;
    private GameFonts fonts;
    /**
     * Meaning depends on the state: state 1 counts splash ticks, states 2 and 3 wrap it below 10
     * to drive blinking, and state 14 counts ticks since the last loader step. reset() sets it
     * back to 0.
     */
    private int tickCount = 0;

    //menu config
    private String[] items;
    /**
     * Heading drawn by most render methods; init() sets it only for states that have a heading, so
     * other states keep the previous state's title.
     */
    private String title;
    /**
     * Shared cursor whose meaning depends on the state: it is the highlighted row in states 3, 4,
     * 5 and 6, the first visible line in states 7, 9 and 13, and the letter slot 0 to 4 in state
     * 10. reset() zeroes it.
     */
    private int selected;
    /**
     * Content width used for the layout; init() sets it to 176, so text wrapping and the
     * score-table column positions are measured from the full canvas width.
     */
    private int width = 0;
    private int menuHeight = 0;
    /**
     * Computed in init() as (176 - width) / 2, which is 0 because width is set to 176 just before
     * it, so x positions such as offsetX + 14 resolve to 14.
     */
    private int offsetX = 0;
    private int offsetY = 0;
    /**
     * Number of item lines shown at once; drawItems, the score table and the list key handlers use
     * it both as the loop bound and to clamp scrolling. State 7 overrides the computed value with
     * 5.
     */
    private int rowsVisible;
    /**
     * Five indexes into the 27-character string of A to Z followed by a space. They start at 0,
     * which spells "AAAAA", and reset() leaves them alone, so a later visit to the name input
     * shows the last chosen letters.
     */
    private int[] nameLetters = new int[5];
    /**
     * Flipped on every renderNameInput call, so the cursor blinks at the repaint rate rather than
     * the tick rate.
     */
    private boolean cursorVisible = true;

    //userdata
    // when set, the title menu offers no "RESUME GAME" entry
    public static boolean newGameOnly = false;
    /**
     * Set when the name input is confirmed to exactly five characters, trailing spaces included;
     * for example letters A, B and three spaces give "AB   ".
     */
    public static String nameBuffer = "";
    /**
     * In state 7 these run parallel to items: row i shows levels[i], steps[i] and items[i], so all
     * three must be at least as long as items.
     */
    short[] levels;
    short[] steps;
    /**
     * Loader steps completed, from 0 to 72; nothing here sets it back, so once it reaches 72 a
     * later visit to state 14 runs no more steps and goes straight to the finish countdown.
     */
    private int loadProgress = 0;
    /**
     * Moved by the sideways keys in state 7 and kept within 0 to tabCount - 1; every such key
     * press also sets selected to 0.
     */
    int tab = 0;
    int tabCount = 2;

    /**
     * Only stores the collaborators; items, title and layout stay unset until init() runs for a
     * state.
     */
    public MenuScreen(GameFlow flow, GameFonts fonts) {
        this.flow = flow;
        this.fonts = fonts;
    }

    /**
     * Computes the shared layout, then fills items and title for the current state. render() and
     * the key handlers index items, so init() has to run after each state change before they are
     * called.
     */
    public final void init() {
        width = 176;
        // Worked example with a text font height of 12: menuHeight = 208 - 24 - 8 = 176, offsetY =
        // (208 - 176) / 2 = 16 and rowsVisible = (176 - 8) / (12 + 2) = 12.
        menuHeight = 208 - 2 * GameFonts.textFont.getHeight() - 8;
        offsetX = (176 - width) / 2;
        offsetY = (208 - menuHeight) / 2;
        rowsVisible = (menuHeight - 8) / (GameFonts.textFont.getHeight() + 2);
        switch (flow.getCurrentScreen()) {
            case 2:
                DisplayHelper.play(0, false);
                break;
            case 3:
                // RESUME GAME is added only when the mode is 1 and newGameOnly is false;
                // handleMenuKey matches entries by text, so the shift of one index between the two
                // lists does not matter there.
                if (flow.getMode() == 1 && !newGameOnly) {
                    this.items = new String[7];
                    this.items[0] = "RESUME GAME";
                    this.items[1] = "NEW GAME";
                    this.items[2] = "CONTINUE";
                    this.items[3] = "HIGH SCORE";
                    this.items[4] = "SETTINGS";
                    this.items[5] = "INSTRUCTIONS";
                    this.items[6] = "ABOUT";
                } else {
                    this.items = new String[6];
                    this.items[0] = "NEW GAME";
                    this.items[1] = "CONTINUE";
                    this.items[2] = "HIGH SCORE";
                    this.items[3] = "SETTINGS";
                    this.items[4] = "INSTRUCTIONS";
                    this.items[5] = "ABOUT";
                }
                // Resets the four sprites that tick() advances and renderMenu draws in state 3, so
                // their animation restarts on each entry to the title menu.
                MapData.resetFrameState(0);
                MapData.resetFrameState(3);
                MapData.resetFrameState(9);
                MapData.resetFrameState(6);
                break;
            case 4:
            case 5:
                // The labels start from the current settings; handleOptionsKey flips only the text
                // and applies the settings on leaving by reading the " ON" or " OFF" suffix, so
                // the suffixes must stay as written.
                items = new String[2];
                items[0] = "SOUND" + (DisplayHelper.isSoundEnabled() ? " ON" : " OFF");
                items[1] = "VIBRATION" + (DisplayHelper.isVibrationEnabled() ? " ON" : " OFF");
                this.title = "SETTINGS";
                break;
            case 6:
                items = new String[4];
                items[0] = "RESUME GAME";
                items[1] = "RESTART GAME";
                items[2] = "SETTINGS";
                items[3] = "BACK TO TITLE";
                this.title = "PAUSED";
                break;
            case 7:
                this.title = "HIGH SCORE";
                // items, levels and steps are assigned the arrays held by fonts, not copies, right
                // after they are loaded.
                fonts.loadHighScores();
                items = fonts.highScoreNames;
                levels = fonts.highScoreLevels;
                steps = fonts.highScoreSteps;
                // Fixed at 5 instead of the font-based value; renderScoreTable places its lower
                // scroll arrow on the fifth data row, which matches this count.
                rowsVisible = 5;
                break;
            case 9:
                StringBuffer about = new StringBuffer();
                about.append("Lumenfrog\n");
                about.append("Bunny Runaway\n");
                // versionString() may return an empty string, in which case this line of the text
                // is blank.
                about.append(versionString() + "\n");
                about.append(
                        "\nProgram by Lumenfrog.\n(c) Lumenfrog 2006.\nAll Rights Reserved.\nhttp://www.\nlumenfrog.example");
                // Wrapped to width - 15 = 161 pixels; each wrapped line becomes one item, scrolled
                // one line at a time by handleListKey.
                items = GameFonts.textFont.wrap(about.toString().toCharArray(), width - 15);
                this.title = "ABOUT";
                break;
            case 10:
                items = new String[1];
                // Only the label is kept in items; the five letters come from nameLetters and are
                // drawn separately by renderNameInput.
                items[0] = "Your Name: ";
                this.title = "INPUT NAME";
                break;
            case 13:
                DisplayHelper.play(1, false);
                // Wrapped to this.width - 30 = 146 pixels, narrower than the about text.
                items = GameFonts.textFont.wrap(
                        "An innocent summer vocation in a cottage unwittingly whisks the lovely Bunny who is invited to the picnic there.\n\nSurprisingly, an impish child, a clumsy doggie and a crafty hunter are reading a recipe of hasenpfeffer at the cottage! Don't throw into their arms of intrigue! Turn the cottage upside down and RUN!"
                                .toCharArray(), this.width - 30);
                this.title = "INTRODUCTION";
                break;
            default:
                break;
        }
    }

    /**
     * Zeroes only the cursor and the tick counter; items, nameLetters and loadProgress keep their
     * values.
     */
    public final void reset() {
        selected = 0;
        tickCount = 0;
    }

    /**
     * Stops audio while paused; resume() restarts track 0 only for states other than 0, 1, 5 and
     * 6.
     */
    public final void pause() {
        DisplayHelper.stop();
    }

    public final void resume() {
        switch (flow.getCurrentScreen()) {
            case 0:
            case 1:
            case 5:
            case 6:
                return;
        }
        DisplayHelper.play(0, false);
    }

    /**
     * Advances timers and animations for the current state; state 1 and state 14 also move the
     * flow on to the next state from here.
     */
    public final void tick() {
        ++tickCount;
        switch (flow.getCurrentScreen()) {
            case 0:
                break;
            case 1:
                // tickCount counts from the last reset(), so the splash stays up for 21 ticks
                // before loading starts.
                if (tickCount > 20) {
                    flow.setState((byte) 14);
                }
                break;
            case 2:
                // Keeps the count at 0 to 9; renderPressKey shows its text while the count is 6 or
                // less, which is 7 of every 10 ticks.
                this.tickCount = this.tickCount % 10;
                break;
            case 3:
                MapData.advanceFrame(0, false);
                MapData.advanceFrame(3, false);
                MapData.advanceFrame(9, false);
                MapData.advanceFrame(6, false);
                // Second increment in this state, so the count advances by 2 per tick: from 0 it
                // runs 2, 4, 6, 8, 0, and renderMenu takes the first branch of its conditionals on
                // four of those five values.
                ++tickCount;
                this.tickCount = this.tickCount % 10;
                break;
            case 14:
                // Each loader step below resets tickCount to 0, so this count of 10 only starts
                // once all 72 steps are done. "FINISHED" is shown for those 10 ticks before the
                // sprite data and sounds load and state 2 begins.
                if (tickCount >= 10) {
                    MapData.loadSpriteData();
                    for (byte i = 0; i < 5; ++i) {
                        DisplayHelper.loadSound(i);
                    }
                    flow.setState((byte) 2);
                }
                // load resources for at most about 500 ms per tick
                long t = System.currentTimeMillis();
                // The time check comes after the step, so each tick runs at least one step even if
                // a single step takes more than 500 ms. Setting tickCount to 0 inside the loop
                // holds off the finish countdown above.
                while (loadProgress < 72) {
                    this.tickCount = 0;
                    this.flow.getRenderer().loadStep(loadProgress);
                    loadProgress += 1;
                    if (System.currentTimeMillis() >= t + 500L) {
                        break;
                    }
                }
                break;
        }
    }

    /**
     * Dispatches on the state; a state with no case here draws nothing, and only state 0 returns
     * early.
     */
    public final void render(Graphics2 g) {
        switch (flow.getCurrentScreen()) {
            case 0:
                renderEnableSound(g);
                return;
            case 1:
                renderSplash(g);
                break;
            case 2:
                renderPressKey(g);
                break;
            case 3:
                renderMenu(g);
                break;
            case 4:
            case 5:
                renderOptions(g);
                break;
            case 6:
                renderPauseMenu(g);
                break;
            case 7:
                renderScoreTable(g);
                break;
            case 9:
                renderAbout(g);
                break;
            case 10:
                renderNameInput(g);
                break;
            case 13:
                renderIntroduction(g);
                break;
            case 14:
                renderLoading(g);
                break;
            case 12:
                renderConfirmErase(g);
                break;
        }
    }

    private void renderLoading(Graphics2 g) {
        g.setColor(0);
        g.fillRect(0, 0, 176, 208);
        // Example: loadProgress 36 gives 36 * 100 / 72 = 50. The same value is the bar's fill
        // width, up to 100 pixels from x 38 to 138, inside the outline spanning x 36 to 139.
        int percentage = loadProgress * 100 / 72;
        if (loadProgress < 72) {
            GameFonts.labelFont.drawAligned(g, 88, 104 - MapData.imageHeights[34],
                    "Loading... " + percentage + "%", (byte) 1);
        } else {
            GameFonts.labelFont.drawAligned(g, 88, 104 - MapData.imageHeights[34],
                    "FINISHED", (byte) 1);
        }
        g.reset();
        g.setColor(0x00FFFFFF);
        g.drawRect(36, 108, 103, 9);
        g.fillRect(38, 110, percentage, 6);
    }

    private void renderIntroduction(Graphics2 g) {
        // 11 by 13 tiles of 16 pixels cover the whole 176 by 208 canvas.
        for (int i = 0; i < 11; ++i) {
            for (int j = 0; j < 13; ++j) {
                g.drawImage(61, i * 16, j * 16);
            }
        }
        // The frame is drawn twice, 2 pixels apart vertically, once below and once at the title
        // font height.
        MapData.drawSpriteFrame(g, 12, (176 - MapData.spriteWidths[13]) / 2,
                2 + GameFonts.titleFont.getHeight(), 0);
        MapData.drawSpriteFrame(g, 12, (176 - MapData.spriteWidths[13]) / 2,
                GameFonts.titleFont.getHeight(), 0);

        final int itemY = GameFonts.titleFont.getHeight() + 4;
        MapData.drawSpriteFrame(g, 14, (176 - MapData.spriteWidths[14]) / 2, itemY, 0);
        // Ten strips of image 8 at a 15-pixel pitch below itemY form the text panel.
        for (int l = 0; l < 10; ++l) {
            g.drawImageRegion(8, (176 - MapData.spriteWidths[14]) / 2, (l + 1) * 15 + itemY,
                    159, 18, 0, -32);
        }

        // The text is scrolled by handleListKey, which sends key -7 to state 11 from this state
        // rather than back to the title.
        this.drawItems(g, this.offsetX + 14, this.offsetY + 6, this.menuHeight);
        drawSoftKeys(g, null, "Continue");
        GameFonts.titleFont.drawAligned(g, 88, 2, this.title, (byte) 1);
    }

    private void renderConfirmErase(Graphics2 g) {
        for (int i = 0; i < 11; ++i) {
            for (int j = 0; j < 13; ++j) {
                g.drawImage(61, i * 16, j * 16);
            }
        }
        // Layout matches the introduction panel, with the frames moved up to y 4 and y 8.
        MapData.drawSpriteFrame(g, 12, (176 - MapData.spriteWidths[13]) / 2, 4, 0);

        final int itemY = GameFonts.titleFont.getHeight() + 4;
        MapData.drawSpriteFrame(g, 14, (176 - MapData.spriteWidths[14]) / 2, 8, 0);
        MapData.drawSpriteFrame(g, 14, (176 - MapData.spriteWidths[14]) / 2, itemY, 0);
        for (int l = 0; l < 10; ++l) {
            g.drawImageRegion(8, (176 - MapData.spriteWidths[14]) / 2, (l + 1) * 15 + itemY,
                    159, 18, 0, -32);
        }

        // Shift binds after the subtraction, so y = (208 - h) >> 1; with h = 12 that is 98, above
        // the fixed lines at 109 and 126.
        GameFonts.textFont.drawAligned(g, 88, 208 - GameFonts.textFont.getHeight() >> 1, "It will erase the", (byte) 1);
        GameFonts.textFont.drawAligned(g, 88, 109, "saved game.", (byte) 1);
        GameFonts.textFont.drawAligned(g, 88, 126, "Are you sure?", (byte) 1);
        // The answers are handled by handleConfirmEraseKey.
        drawSoftKeys(g, "Yes", "No");
    }

    private static void renderSplash(Graphics2 g) {
        g.setRgb(255, 255, 255);
        g.fillRect(0, 0, 176, 208);
        // Both coordinates are computed as (canvas size - image size) >> 1, which centres image 69
        // on a white screen.
        g.drawImage(69, 176 - g.getImageWidth(69) >> 1, 208 - g.getImageHeight(69) >> 1);
    }

    private void renderPressKey(Graphics2 g) {
        g.drawImage(70, 0, 0);
        // tickCount stays below 10 in state 2, so the prompt blinks.
        if (tickCount <= 6) {
            GameFonts.labelFont.drawAligned(g, 88, 156, "Press Any Key", (byte) 1);
        }
    }

    private void renderMenu(Graphics2 g) {
        // Tiles the three top rows, the four bottom rows and the side columns, leaving x 16 to 143
        // and y 48 to 143 for the menu panel.
        for (int i = 0; i < 11; ++i) {
            g.drawImage(61, i * 16, 0);
            g.drawImage(61, i * 16, 16);
            g.drawImage(61, i * 16, 32);
            g.drawImage(61, i * 16, 192);
            g.drawImage(61, i * 16, 176);
            g.drawImage(61, i * 16, 160);
            g.drawImage(61, i * 16, 144);
        }
        for (int j = 2; j < 12; ++j) {
            g.drawImage(61, 0, j * 16);
            g.drawImage(61, 160, j * 16);
            g.drawImage(61, 144, j * 16);
        }

        MapData.drawSpriteFrame(g, 12, (176 - MapData.spriteWidths[13]) / 2,
                GameFonts.titleFont.getHeight() + 2 + 4 + 4 + 4, 0);
        MapData.drawSpriteFrame(g, 12, (176 - MapData.spriteWidths[13]) / 2,
                GameFonts.titleFont.getHeight() + 4 + 4 + 4, 0);

        drawSoftKeys(g, "Select", "Exit");
        final int itemY = GameFonts.titleFont.getHeight() + 4 + 4 + 4 + 4;

        // Each entry is one row of spriteHeights[13] pixels. The selected row uses frame 14, the
        // others frame 13.
        for (int i = 0; i < items.length; ++i) {
            MapData.drawSpriteFrame(g, i == selected ? 14 : 13,
                    (176 - MapData.spriteWidths[13]) / 2, i * MapData.spriteHeights[13] + itemY, 0);
            // The label sits 2 pixels below its row's top, centred on x 88.
            GameFonts.itemFont.drawAligned(g, 88, i * MapData.spriteHeights[13] + itemY + 2,
                    items[i], (byte) 1);
        }

        // The four sprites that init() resets and tick() advances. The last two are placed right
        // of the MENU heading: with a heading width of 40, their x values are 88 + 20 + 11 = 119
        // and 88 + 20 + 33 = 141.
        MapData.drawSpriteAtFrame(g, 0, 17, (this.tickCount <= 6) ? 38 : 37, 0);
        MapData.drawSpriteAtFrame(g, 3, 37, (this.tickCount <= 6) ? 38 : 37, 0);
        MapData.drawSpriteAtFrame(g, 9, 88 + GameFonts.titleFont.stringWidth("MENU") / 2 + 11, (this.tickCount <= 6) ? 32 : 31, 0);
        MapData.drawSpriteAtFrame(g, 6, 88 + GameFonts.titleFont.stringWidth("MENU") / 2 + 33, (this.tickCount <= 6) ? 38 : 37, 0);
        GameFonts.titleFont.drawAligned(g, 88, 6, "MENU", (byte) 1);
    }

    private void renderOptions(Graphics2 g) {
        for (int i = 0; i < 11; ++i) {
            for (int j = 0; j < 13; ++j) {
                g.drawImage(61, i * 16, j * 16);
            }
        }
        MapData.drawSpriteFrame(g, 12, (176 - MapData.spriteWidths[13]) / 2,
                2 + GameFonts.titleFont.getHeight(), 0);
        MapData.drawSpriteFrame(g, 12, (176 - MapData.spriteWidths[13]) / 2, GameFonts.titleFont.getHeight(), 0);

        final int itemY = GameFonts.titleFont.getHeight() + 4;
        // Every row gets frame 13 first, then frame 14 is drawn over the selected row to highlight
        // it.
        for (int ix = 0; ix < 2; ++ix) {
            MapData.drawSpriteFrame(g, 13,
                    (176 - MapData.spriteWidths[13]) / 2, ix * MapData.spriteHeights[13] + itemY,
                    0);
        }
        MapData.drawSpriteFrame(g, 14,
                (176 - MapData.spriteWidths[13]) / 2, this.selected*MapData.spriteHeights[13] + itemY,
                0);

        for (int ix = 0; ix < 2; ++ix) {
            // Text starts at offsetX + 14, which is x 14, and 2 pixels below each row's top.
            GameFonts.itemFont.drawString(g, offsetX + 14, ix * MapData.spriteHeights[13] + itemY + 2,
                    items[ix]);
        }
        drawSoftKeys(g, "Select", "Confirm");
        GameFonts.titleFont.drawAligned(g, 88, 2, title, (byte) 1);
    }

    private void renderPauseMenu(Graphics2 g) {
        for (int i = 0; i < 11; ++i) {
            for (int j = 0; j < 13; ++j) {
                g.drawImage(61, i * 16, j * 16);
            }
        }
        final int itemY;
        MapData.drawSpriteFrame(g, 12, (176 - MapData.spriteWidths[13]) / 2,
                GameFonts.titleFont.getHeight() + 2 + 4 + 4 + 4, 0);
        MapData.drawSpriteFrame(g, 12, (176 - MapData.spriteWidths[13]) / 2,
                GameFonts.titleFont.getHeight() + 4 + 4 + 4, 0);

        itemY = GameFonts.titleFont.getHeight() + 4 + 4 + 4 + 4;
        // Same scheme as the settings screen, but for all items.length pause entries.
        for (int y = 0; y < items.length; ++y) {
            MapData.drawSpriteFrame(g, 13,
                    (176 - MapData.spriteWidths[13]) / 2, (y * MapData.spriteHeights[13]) + itemY,
                    0);
        }
        MapData.drawSpriteFrame(g, 14,
                (176 - MapData.spriteWidths[13]) / 2, (this.selected*MapData.spriteHeights[13]) + itemY,
                0);
        for (int y = 0; y < items.length; ++y) {
            GameFonts.itemFont.drawString(
                    g,
                    offsetX + 14,
                    (y * MapData.spriteHeights[13]) + itemY + 2,
                    items[y]);
        }
        // No right soft key label, and handlePauseKey has no case for key -7.
        drawSoftKeys(g, "Select", null);
        GameFonts.titleFont.drawAligned(g, 88, 6, this.title, (byte) 1);
    }

    private void renderScoreTable(Graphics2 g) {
        for (int i = 0; i < 11; ++i) {
            g.drawImage(61, i * 16, 0);
            g.drawImage(61, i * 16, 16);
            g.drawImage(61, i * 16, 192);
            g.drawImage(61, i * 16, 176);
            g.drawImage(61, i * 16, 160);
            g.drawImage(61, i * 16, 144);
        }
        for (int j = 2; j < 12; ++j) {
            g.drawImage(61, 0, j * 16);
            g.drawImage(61, 160, j * 16);
            g.drawImage(61, 144, j * 16);
        }
        MapData.drawSpriteFrame(g, 12, (176 - MapData.spriteWidths[13]) / 2,
                2 + GameFonts.titleFont.getHeight(), 0);
        MapData.drawSpriteFrame(g, 12, (176 - MapData.spriteWidths[13]) / 2, GameFonts.titleFont.getHeight(), 0);
        // y of the header row; data row k, counted from 1, lies k * spriteHeights[13] below it.
        final int row = 4 + GameFonts.titleFont.getHeight();
        MapData.drawSpriteFrame(g, 13, (176 - MapData.spriteWidths[13]) / 2, row, 0);
        GameFonts.labelFont.drawString(g, offsetX + 14 + 5 + 6, row + 2, "LV");
        GameFonts.labelFont.drawAligned(g, offsetX + width - 95, row + 2, "STEP", (byte) 1);
        GameFonts.labelFont.drawAligned(g, offsetX + width - 50, row + 2, "NAME", (byte) 1);
        // selected is the index of the first score shown, so the loop draws at most rowsVisible
        // entries from there and stops at the end of items.
        for (int i = selected; i < selected + rowsVisible && i < items.length; ++i) {
            MapData.drawSpriteFrame(g, 13,
                    (176 - MapData.spriteWidths[13]) / 2, (i - selected + 1) * MapData.spriteHeights[13] + row,
                    0);
            GameFonts.labelFont.drawString(g, offsetX + 14 + 10 + 5, (i - selected + 1) * MapData.spriteHeights[13] + row + 2,
                    levels[i] + " ");
            GameFonts.labelFont.drawAligned(g, offsetX + width - 90,
                    (i - selected + 1) * MapData.spriteHeights[13] + row + 2, "" + steps[i],
                    (byte) 2);
            GameFonts.labelFont.drawAligned(g, offsetX + width - 30,
                    (i - selected + 1) * MapData.spriteHeights[13] + row + 2, "" + items[i],
                    (byte) 2);
        }

        if (items.length > rowsVisible) {
            if (selected != 0) {
                // Scroll arrows use frame 4 at x 151; the lower one, drawn with flag 2, sits on
                // the fifth data row, which matches the fixed rowsVisible of 5.
                MapData.drawSpriteFrame(g, 4, 151,
                        1 * MapData.spriteHeights[13] + row + 2, 0);
            }
            if (selected != items.length - rowsVisible) {
                MapData.drawSpriteFrame(g, 4, 151,
                        5 * MapData.spriteHeights[13] + row + 2, 2);
            }
        }

        drawSoftKeys(g, null, "Back");
        GameFonts.titleFont.drawAligned(g, 88, 2, title, (byte) 1);
    }

    private void renderNameInput(Graphics2 g) {
        int row = 0;
        for (int i = 0; i < 11; ++i) {
            for (int j = 0; j < 13; ++j) {
                g.drawImage(61, i * 16, j * 16);
            }
        }

        MapData.drawSpriteFrame(g, 12, (176 - MapData.spriteWidths[13]) / 2,
                2 + GameFonts.titleFont.getHeight(), 0);
        MapData.drawSpriteFrame(g, 12, (176 - MapData.spriteWidths[13]) / 2,
                GameFonts.titleFont.getHeight(), 0);
        final int itemY = GameFonts.titleFont.getHeight() + 4;
        MapData.drawSpriteFrame(g, 14,
                (176 - MapData.spriteWidths[14]) / 2, itemY,
                0);
        for (int l = 0; l < 10; ++l) {
            g.drawImageRegion(8,
                    (176 - MapData.spriteWidths[14]) / 2,
                    (l + 1) * 15 + itemY,
                    160 - 1,
                    18,
                    0,
                    -32);
        }


        // row is 0, so the label is drawn at offsetY + 11.
        GameFonts.textFont.drawString(g, offsetX + 4 + 8,
                offsetY + 4 + row * (GameFonts.textFont.getHeight() + 1) + 5 + 2, items[0]);
        // offX = offsetX + 88 - 34, which is 54 when offsetX is 0, so the five letter slots are
        // centred at 54, 69, 84, 99 and 114.
        final int offX = offsetX + (width >> 1) - (30) - 4;
        for (int i = 0; i < 5; ++i) {
            GameFonts.textFont.drawAligned(g, offX + i * 15,
                    offsetY + 4 + 2 * (GameFonts.textFont.getHeight() + 1), "" + "ABCDEFGHIJKLMNOPQRSTUVWXYZ "
                    .charAt(nameLetters[i]), (byte) 1);
        }
        // blinking cursor under the letter being edited
        if (cursorVisible) {
            // The cursor uses the same 15-pixel pitch, so it sits under the slot given by
            // selected.
            GameFonts.textFont.drawAligned(g, offX + selected * 15,
                    offsetY + 3 * GameFonts.textFont.getHeight() - 4, "_", (byte) 1);
        }
        cursorVisible = !cursorVisible;
        drawSoftKeys(g, "Confirm", null);
        GameFonts.titleFont.drawAligned(g, 88, 2, title, (byte) 1);
    }

    private void renderAbout(Graphics2 g) {
        for (int i = 0; i < 11; ++i) {
            for (int j = 0; j < 13; ++j) {
                g.drawImage(61, i * 16, j * 16);
            }
        }

        MapData.drawSpriteFrame(g, 12, (176 - MapData.spriteWidths[13]) / 2,
                2 + GameFonts.titleFont.getHeight(), 0);
        MapData.drawSpriteFrame(g, 12, (176 - MapData.spriteWidths[13]) / 2, GameFonts.titleFont.getHeight(), 0);

        final int itemY = GameFonts.titleFont.getHeight() + 4;
        MapData.drawSpriteFrame(g, 14,
                (176 - MapData.spriteWidths[14]) / 2, itemY,
                0);
        // Nine strips here rather than the ten used by the other text panels.
        for (int l = 0; l < 9; ++l) {
            g.drawImageRegion(8,
                    (176 - MapData.spriteWidths[14]) / 2,
                    (l + 1) * 15 + itemY,
                    159,
                    18,
                    0,
                    -32);
        }

        drawItems(g, offsetX + 14, offsetY + 6, menuHeight);
        drawSoftKeys(g, null, "Back");
        GameFonts.titleFont.drawAligned(g, 88, 2, title, (byte) 1);
    }

    /**
     * Draws the lines from selected up to rowsVisible of them, one every font height + 2 pixels.
     * The arrows appear only when items does not fit: the top one unless the view is at the start,
     * the bottom one unless the last line is already visible.
     */
    private void drawItems(Graphics2 g, int x, int y, int height) {
        for (int i = selected; i < selected + rowsVisible && i < items.length; ++i) {
            GameFonts.textFont.drawString(g, x + 4,
                    y + 4 + (i - selected) * (GameFonts.textFont.getHeight() + 2),
                    items[i]);
        }
        if (items.length > rowsVisible) {
            if (selected != 0) {
                MapData.drawSpriteFrame(g, 4, 151, y + 2, 0);
            }
            if (selected != items.length - rowsVisible) {
                // The bottom arrow goes 14 pixels above the lower edge of the given height.
                MapData.drawSpriteFrame(g, 4, 151, y + height - 10 - 4, 2);
            }
        }
    }

    /**
     * A null label skips that side; the right label is right-aligned to x 174, and both sit on the
     * bottom text line at y 208 - h + 1.
     */
    private static void drawSoftKeys(Graphics2 g, String l, String r) {
        if (l != null) {
            GameFonts.textFont.drawString(g, 2, 208 - GameFonts.textFont.getHeight() + 1, l);
        }
        if (r != null) {
            GameFonts.textFont.drawAligned(g, 174, 208 - GameFonts.textFont.getHeight() + 1, r, (byte) 2);
        }
    }

    /**
     * Dispatches key codes by state. States 1 and 14 ignore keys, and any key in state 2 moves on
     * to the title menu.
     */
    public final void onKey(int key) {
        switch (flow.getCurrentScreen()) {
            case 0:
                handleEnableSoundKey(key);
                break;
            case 1:
                break;
            case 2:
                flow.setState((byte) 3);
                break;
            case 3:
                handleMenuKey(key);
                break;
            case 4:
            case 5:
                handleOptionsKey(key);
                break;
            case 6:
                handlePauseKey(key);
                break;
            case 7:
                switch (key) {
                    case -1:
                    case '2':
                        if (selected > 0) {
                            // Pages up by rowsVisible and clamps to 0. With 12 scores and 5 rows,
                            // selected 7 becomes 2; since 2 - 5 is below 0, it is set to 0.
                            selected -= rowsVisible;
                            if (selected - rowsVisible < 0) {
                                selected = 0;
                            }
                        }
                        break;
                    case -2:
                    case '8':
                        // Pages down by rowsVisible and then pulls back so the last page is full.
                        // With 12 scores and 5 rows: 0 goes to 5; from 5 it goes to 10, and since
                        // 10 + 5 >= 12 it becomes 10 - (5 - 2) = 7, which shows entries 7 to 11.
                        if (selected < items.length - rowsVisible) {
                            selected += rowsVisible;
                            if (selected + rowsVisible >= items.length) {
                                selected = selected - (rowsVisible - (items.length - selected));
                            }
                        }
                        break;
                    case -4:
                    case '6':
                        if (tab != tabCount - 1) {
                            tab += 1;
                        }
                        selected = 0;
                        break;
                    case -3:
                    case '4':
                        if (tab != 0) {
                            tab -= 1;
                        }
                        selected = 0;
                        break;
                    case -7:
                        flow.setState((byte) 3);
                        break;
                }
                break;
            case 9:
                handleListKey(key);
                break;
            case 10:
                handleNameKey(key);
                break;
            case 13:
                handleListKey(key);
                break;
            case 14:
                break;
            case 12:
                handleConfirmEraseKey(key);
                break;
            default:
                break;
        }
    }

    /**
     * Confirming clears the saved-game state and goes on to name input; key -7 returns to the
     * title menu. Other keys do nothing.
     */
    private void handleConfirmEraseKey(int key) {
        switch (key) {
            case -5:
            case -6:
            case '5':
                // Clears newGameOnly, one of the two conditions init() checks before offering
                // RESUME GAME.
                newGameOnly = false;
                flow.setMode((byte) 0);
                MapData.layerCursor = 0;
                flow.setState((byte) 10);
                break;
            case -7:
                MapData.layerCursor = 0;
                flow.setState((byte) 3);
                break;
        }
    }

    /**
     * Up and down keys stop at the ends of items without wrapping; key -7 asks the flow to quit.
     */
    private void handleMenuKey(int key) {
        switch (key) {
            case -6:
            case -5:
            case '5':
                // The action is chosen by the entry's text, not its index, because the entry list
                // depends on whether RESUME GAME is present.
                String selectedItem = items[selected];

                if (selectedItem.equals("EXIT GAME")) {
                    flow.requestQuit();
                } else if (selectedItem.equals("RESUME GAME")) {
                    flow.setMode((byte) 2);
                    DisplayHelper.stop();
                    MapData.layerCursor = 0;
                    flow.setState((byte) 11);
                } else if (selectedItem.equals("NEW GAME")) {
                    DisplayHelper.stop();
                    MapData.layerCursor = 0;
                    // NEW GAME first shows the confirmation in state 12; confirming there leads to
                    // name input in state 10, and confirming that leads to the introduction in
                    // state 13.
                    flow.setState((byte) 12);
                } else if (selectedItem.equals("CONTINUE")) {
                    // Unlike RESUME GAME, CONTINUE sets mode 3 and leaves MapData.layerCursor
                    // unchanged.
                    flow.setMode((byte) 3);
                    DisplayHelper.stop();
                    flow.setState((byte) 11);
                } else if (selectedItem.equals("HIGH SCORE")) {
                    flow.setState((byte) 7);
                } else if (selectedItem.equals("SETTINGS")) {
                    flow.setState((byte) 4);
                } else if (selectedItem.equals("INSTRUCTIONS")) {
                    // The current mode is stored in GameScreen.modeBeforeHelp before mode 4 replaces
                    // it.
                    GameScreen.modeBeforeHelp = (byte) flow.getMode();
                    flow.setMode((byte) 4);
                    MapData.layerCursor = 0;
                    GameScreen.helpPage = 0;
                    flow.setState((byte) 8);
                } else if (selectedItem.equals("ABOUT")) {
                    flow.setState((byte) 9);
                }
                break;
            case -1:
            case '2':
                if (selected > 0) {
                    --selected;
                }
                break;
            case -2:
            case '8':
                if (selected < items.length - 1) {
                    ++selected;
                }
                break;
            case -7:
                flow.requestQuit();
                break;
        }
    }

    /**
     * While the screen is open, selecting a row only flips its label. Key -7 commits the labels to
     * the stored settings and leaves for state 3 or state 6, depending on which state opened the
     * screen.
     */
    private void handleOptionsKey(int key) {
        switch (key) {
            case -6:
            case -5:
            case '5':
                if (selected == 0) {
                    if (items[0].endsWith(" OFF")) {
                        items[0] = "SOUND ON";
                    } else {
                        items[0] = "SOUND OFF";
                    }
                } else if (selected == 1) {
                    if (items[1].endsWith(" OFF")) {
                        items[1] = "VIBRATION ON";
                        // Turning vibration on also calls DisplayHelper.vibrate() once, at the
                        // moment the label changes.
                        DisplayHelper.vibrate();
                    } else {
                        items[1] = "VIBRATION OFF";
                    }

                }
                break;
            case -1:
            case '2':
                if (selected > 0) {
                    --selected;
                }
                break;
            case -2:
            case '8':
                if (selected < items.length - 1) {
                    ++selected;
                }
                break;
            case -7:
                // Each setting is written only when its label differs from the stored value, so
                // unchanged settings are not written again.
                boolean sound = DisplayHelper.isSoundEnabled();
                if (!sound && items[0].endsWith(" ON")) {
                    DisplayHelper.setSoundEnabled(true);
                } else if (sound && items[0].endsWith(" OFF")) {
                    DisplayHelper.setSoundEnabled(false);
                }

                boolean vibration = DisplayHelper.isVibrationEnabled();
                if (!vibration && items[1].endsWith(" ON")) {
                    DisplayHelper.setVibrationEnabled(true);
                } else if (vibration && items[1].endsWith(" OFF")) {
                    DisplayHelper.setVibrationEnabled(false);
                }

                switch (flow.getCurrentScreen()) {
                    case 4:
                        // Music restarts on the way back to the title only if sound was off and is
                        // now on. Returning to the pause menu in state 6 does not restart it.
                        if (!sound && items[0].endsWith(" ON")) {
                            DisplayHelper.play(0, false);
                        }
                        flow.setState((byte) 3);
                        break;
                    case 5:
                        flow.setState((byte) 6);
                        break;
                }
                break;
        }
    }

    /**
     * The selected entry is matched by text. Each entry sets the mode and state for its action,
     * and SETTINGS opens state 5 so that leaving it comes back here.
     */
    private void handlePauseKey(int key) {
        switch (key) {
            case -6:
            case -5:
            case '5':
                String selectedItem = items[selected];

                if (selectedItem.equals("RESUME GAME")) {
                    flow.setMode((byte) 2);
                    DisplayHelper.stop();
                    MapData.layerCursor = 0;
                    flow.setState((byte) 11);
                } else if (selectedItem.equals("BACK TO TITLE")) {
                    flow.setMode((byte) 1);
                    DisplayHelper.play(0, false);
                    flow.setState((byte) 3);
                } else if (selectedItem.equals("RESTART GAME")) {
                    flow.setMode((byte) 6);
                    DisplayHelper.stop();
                    MapData.layerCursor = 0;
                    flow.setState((byte) 11);
                } else if (selectedItem.equals("SETTINGS")) {
                    flow.setState((byte) 5);
                }

                break;
            case -1:
            case '2':
                if (selected > 0) {
                    --selected;
                }
                break;
            case -2:
            case '8':
                if (selected < items.length - 1) {
                    ++selected;
                }
                break;
        }
    }

    /**
     * selected is the first visible line. Down stops once the last line is visible; if items fit
     * within rowsVisible, items.length - rowsVisible is 0 or less and down does nothing. Key -7
     * leaves to state 11 from the introduction and to state 3 otherwise.
     */
    private void handleListKey(int key) {
        switch (key) {
            case -1:
            case '2':
                if (selected > 0) {
                    --selected;
                }
                break;
            case -2:
            case '8':
                if (selected < items.length - rowsVisible) {
                    ++selected;
                }
                break;
            case -7:
                switch (flow.getCurrentScreen()) {
                    case 13:
                        flow.setState((byte) 11);
                        break;
                    default:
                        flow.setState((byte) 3);
                        break;
                }
                break;
        }
    }

    /**
     * Sideways keys move between the five slots and stop at the ends; up and down change the
     * letter at the selected slot and wrap around the 27 characters.
     */
    private void handleNameKey(int key) {
        switch (key) {
            case -4:
            case '6':
                if (selected < nameLetters.length - 1) {
                    ++selected;
                }
                break;
            case -3:
            case '4':
                if (selected > 0) {
                    --selected;
                }
                break;
            case -1:
            case '2':
                // Adding the length minus one before the modulo keeps the index non-negative: 0
                // becomes (0 + 26) % 27 = 26, the space, and 26 then steps back to 25.
                nameLetters[selected] = (nameLetters[selected]
                        + "ABCDEFGHIJKLMNOPQRSTUVWXYZ ".length() - 1)
                        % "ABCDEFGHIJKLMNOPQRSTUVWXYZ ".length();
                break;
            case -2:
            case '8':
                nameLetters[selected] = (nameLetters[selected] + 1)
                        % "ABCDEFGHIJKLMNOPQRSTUVWXYZ ".length();
                break;
            case -5:
            case -6:
            case '5':
                // Cleared first so the name is rebuilt from all five slots, not appended to an
                // earlier one.
                nameBuffer = "";
                for (int i = 0; i < 5; ++i) {
                    nameBuffer += "ABCDEFGHIJKLMNOPQRSTUVWXYZ ".charAt(nameLetters[i]);
                }
                flow.setState((byte) 13);
                break;
        }
    }

    /**
     * Reads the MIDlet-Version application property and prefixes "V." when its format is accepted;
     * any other value gives an empty string.
     */
    private String versionString() {
        String version = flow.getProperty("MIDlet-Version");
        if (version != null && !version.trim().equals("")) {
            // Only values whose second character is a dot are accepted: "1.2" gives "V.1.2", while
            // "12.0" gives "".
            if (version.length() >= 2 && version.charAt(1) == '.') {
                return "V." + version;
            }
        }
        return "";
    }

    /**
     * Only keys -6 and -7 answer the prompt, turning sound on or off; any other key returns before
     * the state changes, so the prompt stays up.
     */
    private void handleEnableSoundKey(int key) {
        switch (key) {
            case -6:
                DisplayHelper.setSoundEnabled(true);
                break;
            case -7:
                DisplayHelper.setSoundEnabled(false);
                break;
            default:
                return;
        }
        flow.setState((byte) 1);
    }

    private void renderEnableSound(Graphics2 g) {
        g.setColor(0x00FFFFFF);
        g.fillRect(0, 0, 176, 208);
        // The prompt is centred horizontally on x 88 and vertically at (208 - h) >> 1.
        GameFonts.textFont.drawAligned(g, 88, 208 - GameFonts.textFont.getHeight() >> 1, "Enable Sound?", (byte) 1);
        drawSoftKeys(g, "Yes", "No");
    }
}
