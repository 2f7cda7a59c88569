/**
 * Runs a set of menu and text screens, choosing what to set up, advance, draw and handle from the
 * game's current scene index. setupScreen fills the shared items array, title and layout fields
 * for the current index. update advances counters and animations, and paint draws from that state.
 * keyPressed routes keys to per-scene handlers, which move cursor, edit labels or names, set game
 * mode and switch scenes. paint and the key handlers read items, so setupScreen must have run for
 * the current index first; it does not reset cursor.
 */
public final class GameMenu implements Scene {
  
    private GameScreen game;						
    private AssetManager assets;					
    /**
     * Frame counter: wraps 0..9 in scenes 2 and 3, and in scene 1 counts up until it passes 20.
     */
    private int tick					= 0;
    /**
     * Row texts for the current scene; in scene 7 this is the same array object as assets.names,
     * parallel to levels and scores.
     */
    private String[] items;
    private String title;
    /**
     * Means different things per scene: the highlighted row in plain menus, the first visible row
     * in scrolled lists (7, 9, 13), and the letter slot 0..4 in name entry.
     */
    private int cursor;
    /**
     * Static, so it outlives this object; setupScreen reads it in scene 3 with mode 1, and
     * handleSoundPromptKey clears it.
     */
    public static boolean gameStarted			=false;
    private int screenWidth				= 0;
    private int listHeight				= 0;
    private int offsetX					= 0;
    private int offsetY					= 0;
    private int visibleRows;
  
    /**
     * Indices into the 27-character alphabet string, one per name slot; all start at 0, the letter
     * A.
     */
    private int[] nameLetters = new int[5];
    /**
     * Flipped on every name-entry paint, so the marker blinks at the paint rate.
     */
    private boolean cursorVisible = true;
    /**
     * Static; handleNameKey rebuilds it as exactly five characters, trailing spaces included.
     */
    public static String playerName="";
  
    short[] levels;	
    short[] scores;	
    /**
     * Kept within 0..columnCount-1 by the left and right keys in scene 7, which also reset cursor
     * to 0.
     */
    int column = 0;
    int columnCount=2;
  
    public GameMenu(GameScreen game, AssetManager assets) {
	this.game		= game;
	this.assets	= assets;
    }
  
    /**
     * Derives layout from the 128-pixel screen and font metrics, then builds the scene's item list
     * and title. Worked layout for a line height of 10: listHeight = 128-20-8 = 100, offsetY = 14,
     * visibleRows = 92/12 = 7.
     */
    public final void setupScreen() {
	screenWidth	= 128;
	listHeight		= 128 - (AssetManager.font.getLineHeight() << 1)-(8); 
	// screenWidth is 128, so offsetX comes out 0; it stays in the x sums as a term.
	offsetX			= (128 - screenWidth) / 2;
	offsetY			= (128 - listHeight) / 2;
	// Each text row takes line height plus 2 pixels, the same pitch drawList uses, after 8 pixels
	// of margin.
	visibleRows	= (listHeight - 8) / (AssetManager.font.getLineHeight() + 2);

	switch (game.getSceneIndex()) {
	case 3:
	// In mode 1 the seven-entry list with RESUME GAME is chosen only while gameStarted is false;
	// otherwise the six-entry list is used.
	if(game.getMode()==1){
	    if(gameStarted==false){
		items	= new String[] { "RESUME GAME", "NEW GAME", "CONTINUE", "HIGH SCORE", "SETTINGS", "INSTRUCTIONS", "ABOUT"};
	    }
	    else{
		items	= new String[] { "NEW GAME", "CONTINUE", "HIGH SCORE", "SETTINGS", "INSTRUCTIONS", "ABOUT"};
	    }
	}
	else{
	    items	= new String[] { "NEW GAME", "CONTINUE", "HIGH SCORE", "SETTINGS", "INSTRUCTIONS", "ABOUT"};
	}
	    // Resets the four animations that update advances and paintMainMenu draws at ids 0, 5, 13
	    // and 8.
	    MapData.resetAnimState(0);
	    MapData.resetAnimState(5);
	    MapData.resetAnimState(13);
	    MapData.resetAnimState(8);
	    break;
	case 5:
	// Scenes 4 and 5 share one list; labels start from the current sound and vibration flags, and
	// handleSettingsKey edits only the labels until the back key applies them.
	case 4:
	    items	= new String[] { "SOUND", "VIBRATION" };
	    items[0]	= ResourceLoader2.isSoundOn()	?items[0] + " ON"		: items[0] + " OFF";
		items[1]	= ResourceLoader2.isVibrationOn()	? items[1] + " ON"	: items[1] + " OFF";
	    title	= "SETTINGS";
	    break;
	case 6:
	    items	= new String[] { "RESUME GAME","RESTART GAME", "SETTINGS", "BACK TO TITLE" };
		title	= "PAUSED";
	    break;
	case 7:
	    title	= "HIGH SCORE";
	    // Scores are loaded, then sorted, before the arrays are shared, so row a of names, levels
	    // and scores describe one entry.
	    assets.loadScores();	    	
	    assets.sortScores();
	    items=assets.names;
	    levels=assets.levels;
	    scores=assets.scores;
	    // Fixed at 5, overriding the computed value, to match paintHighScores, which places the
	    // scroll arrows at rows 1 and 5.
	    visibleRows=5;
	    break;
	case 2:
	    // Only music starts here; items is left as it was, and paintPressAnyKey does not read it.
	    ResourceLoader2.playMusic(0, false); 
	    break;
	case 10:
	    // One label only; the letters themselves live in nameLetters.
	    items = new String[] {"Your Name: "};
	    title = "INPUT NAME";
	    break;
	case 13:
	    ResourceLoader2.resetSound();
	    ResourceLoader2.playMusic(1, false);
	    // wrapText splits the text into lines no wider than screenWidth - 30 = 98 pixels; drawList
	    // then shows visibleRows of them from cursor.
	    items	= AssetManager.font.wrapText(
	    		("An innocent summer vocation in a cottage unwittingly whisks the lovely Bunny who is invited to the picnic there.\n\n" +
	    		"Surprisingly, an impish child, a clumsy doggie and a crafty hunter are reading a recipe of hasenpfeffer at the cottage! " +
	    		"Don't throw into their arms of intrigue! Turn the cottage upside down and RUN!").toCharArray(),
	    		screenWidth - 30);
	    title	= "INTRODUCTION";
	    break;
	case 9:
	    StringBuffer sb = new StringBuffer();
	    
	    sb.append("Examplesoft\nBunny Runaway\n");
	    // getVersionLabel may return an empty string, which leaves a blank line.
	    sb.append(new StringBuffer().append(this.getVersionLabel()).append("\n").toString());
	    
	    sb.append("\nProgram by Examplesoft.\n");
	    sb.append("(c) Examplesoft 2006.\nAll Rights Reserved.\n");
	    sb.append("http://corp.\nexamplesoft.example");
	    
	    // Wrapped to 113 pixels, wider than the intro text.
	    items	= AssetManager.font.wrapText(
		    sb.toString().toCharArray(),
			    screenWidth - 15);
	    title	= "ABOUT";
	    break;
	}
    }
  
    public final void onEnter() {}

    public final void stopSound() {
	ResourceLoader2.stopSound();
    }
  
    /**
     * Restarts menu music on leaving, except when the current scene index is 5, 6, 1 or 0.
     */
    public final void onLeave() {
	switch (game.getSceneIndex()) {
	case 5:
	case 6:
	case 1:
	case 0:
	    break;
	default:
	    ResourceLoader2.playMusic(0, false);
	}
    }
  
    /**
     * Scene 2 wraps tick for the blinking prompt, scene 1 moves to scene 2 once tick exceeds 20,
     * and scene 3 advances the menu animations; other indices do nothing.
     */
    public final void update() {
	switch (game.getSceneIndex()) {
	case 2:
	    tick++;
	    tick %= 10;
	    MapData.advanceAnimation(20, true);
	    break;
	case 1:
	    tick++;
	    if (tick > 20) {
		game.setScene((byte) 2);
	    }
	    break;
	  case 3:
		MapData.advanceAnimation(0, false);
		MapData.advanceAnimation(5, false);
		MapData.advanceAnimation(13, false);
		MapData.advanceAnimation(8, false);
		tick++;
		tick %= 10;
		break;
	  default:
	}
    }
  
  
    /**
     * Dispatches on scene index; indices without a case, such as 8 and 11, draw nothing here.
     */
    public final void paint(Graphics2 g) {
	switch (game.getSceneIndex()) {
	  case 3:
	    paintMainMenu(g);
	    break;
	  case 7:
	    paintHighScores(g);
	    break;
	  case 6:
	    paintPauseMenu(g);
	    break;
	  case 4:
	  case 5:
	    paintSettings(g);
	    break;
	  case 9:
	    paintInstructions(g);
	    break;
	  case 10:
	    paintNameEntry(g);
	    break;
	  case 13:
	    paintIntro(g);
	    break;
	  case 1:
	    this.paintSplash(g);
	    break;
	  case 2:
	    this.paintPressAnyKey(g);
	    break;
	  case 12:
	    this.paintConfirmErase(g);
	    break;
	  case 0:
	    this.paintIntroLabel(g);
	    break;
	}
    }

    /**
     * Draws a tiled border of part 141 in 14-pixel steps: full rows at y 0 and 112 across nine
     * columns, and side tiles at x 0 and 112 for rows 1..7.
     */
    private void paintIntro(final Graphics2 g) {
	
	//draw bg
	for (int a = 0; a < 9; a++) {
	    MapData.drawPart(g, 141, (a * 14), 0, 0);
	    MapData.drawPart(g, 141, (a * 14), 112, 0);
	}
	    
	for (int a = 1; a < 8; a++) {
	    MapData.drawPart(g, 141, 0, a * 14, 0);
	    MapData.drawPart(g, 141, 112, a * 14, 0);
	}

	// Part 1 is drawn twice, 2 pixels apart vertically, below the title line.
	MapData.drawPart(g,
		1,
		(128 - MapData.partWidths[2]) / 2,
		(AssetManager.titleFont.getLineHeight()+ 2 + 2),
		0);
	MapData.drawPart(g,
		1,
		(128 - MapData.partWidths[2]) / 2,
		(AssetManager.titleFont.getLineHeight()+ 2),
		0);
	
	// This local offsetY shadows the field; later calls use this.offsetY when they need the value
	// from setupScreen.
	int offsetY = (AssetManager.titleFont.getLineHeight()+ 4 + 2);// offset
	MapData.drawPart(g,
		3,
		(128 - MapData.partWidths[3]) / 2,
		offsetY,
		0);

	// Nine strips, 10 pixels apart, under the top panel.
	for (int a = 0; a < 9; a++) {
	    g.drawRegion(0, (128 - MapData.partWidths[3]) / 2,
		    offsetY + (a + 1) * 10, 113, 13,
		    0, -16);
	}	
	
	// The text starts from the field offsetY set in setupScreen, not from the local panel offset.
	this.drawList(g, offsetX + 8, this.offsetY + 4 + 2, listHeight);
	drawSoftKeys(g, null, "Continue");
	AssetManager.titleFont.drawAligned(g, 64, 2, title, (byte) 1);
    }  
  
  /**
   * Shown for scene 12; answered by handleSoundPromptKey, where either confirm key leads to name
   * entry and the back key returns to scene 3.
   */
  private void paintConfirmErase(final Graphics2 g){
      //draw bg
      for (int a = 0; a < 9; a++) {
	  for(int b=0;b<9;b++){
	      // A full 9x9 grid of 14-pixel tiles covers the 128x128 screen, since 9*14 = 126.
	      MapData.drawPart(g, 141, a * 14, b * 14, 0);
	  }
      }
	
      MapData.drawPart(g,
	      1,
	      (128 - MapData.partWidths[2]) / 2,
	      (AssetManager.titleFont.getLineHeight()+ 2 + 2),
	      0);
      MapData.drawPart(g,
	      1,
	      (128 - MapData.partWidths[2]) / 2,
	      (AssetManager.titleFont.getLineHeight()+ 2),
	      0);
      
      int offsetY = (AssetManager.titleFont.getLineHeight()+ 4 + 2);// offset
      MapData.drawPart(g,
	      3,
	      (128 - MapData.partWidths[3]) / 2,
	      offsetY,
	      0);
      
      for (int a = 0; a < 9; a++) {
	  g.drawRegion(0, (128 - MapData.partWidths[3]) / 2,
		  offsetY + (a + 1) * 10, 113, 13,
		  0, -16);
      }	
      
      AssetManager.font.drawAligned(g,
      	64,
      	(128 - AssetManager.font.getLineHeight()) >> 1,
      	"It will erase the",
      	(byte) 1);
      AssetManager.font.drawAligned(g,
      	64,
      	67,
      	"saved game.",
      	(byte) 1);
      AssetManager.font.drawAligned(g,
      	64,
      	(80),
      	"Are you sure?",
      	(byte) 1);
      drawSoftKeys(g, "Yes", "No");
  }
  
    /**
     * Fills white and centres image 51; >> 1 halves the leftover space on each axis.
     */
    private static void paintSplash(Graphics2 g) {
	g.setRgbColor(255, 255, 255);
	g.fillRect(0, 0, 128, 128);
	g.drawImage(51,
		(128 - g.getImageWidth(51)) >> 1,
		(128 - g.getImageHeight(51)) >> 1);
    }

  
  /**
   * Image 49 is drawn at x 0 and at 128-57 = 71, then tile rows fill y 30 through 114 in 14-pixel
   * steps.
   */
  private void paintPressAnyKey(final Graphics2 g) {
	
	g.drawImage(49, 0, 0);
	g.drawImage(49, 128-57, 0);
	//draw bg
	for(int a=0;a<9;a++){
	    MapData.drawPart(g, 141,a*14,30,0);
	    MapData.drawPart(g, 141,a*14,44,0);
	    MapData.drawPart(g, 141,a*14,58,0);
	    MapData.drawPart(g, 141,a*14,72,0);
	    MapData.drawPart(g, 141,a*14,86,0);
	    MapData.drawPart(g, 141,a*14,100,0);
	    MapData.drawPart(g, 141,a*14,114,0);
	}

	g.drawImage(52,5,74);
	MapData.drawPartCurrent(g, 20, 10, 10, 0);
	// tick cycles 0..9, so the prompt shows on 7 of every 10 updates and blinks.
	if(tick<=6){
	    AssetManager.font.drawAligned(g,
	    		64,
	    		96,
	    		"Press Any Key",
	    		(byte) 1);
	}
  }
  
    /**
     * Border rows sit at y 0, 14, 84, 98 and 112, with side tiles for rows 1..6; items stack at
     * partHeights[2] pitch.
     */
    private void paintMainMenu(Graphics2 g) {
	//draw frame
	for (int y = 0; y < 9; y++) {
	    MapData.drawPart(g, 141, (y * 14), 0, 0);
	    MapData.drawPart(g, 141, (y * 14), 14, 0);
	    MapData.drawPart(g, 141,(y * 14),112,0);
	    MapData.drawPart(g, 141,(y * 14),98,0);
	    MapData.drawPart(g, 141,(y * 14),84, 0);
	}
	
	for (int x = 1; x < 7; x++) {
	    MapData.drawPart(g, 141, 0, x * 14, 0);
	    MapData.drawPart(g, 141, 112,  x * 14, 0);
	}
	
	MapData.drawPart(g,
		1,
		(128 - MapData.partWidths[2]) / 2,
		(AssetManager.titleFont.getLineHeight()+ 2 + 4 + 4),
		0);
	MapData.drawPart(g,
		1,
		(128 - MapData.partWidths[2]) / 2,
		(AssetManager.titleFont.getLineHeight()+ 4 + 4),
		0);
	
	//title
	AssetManager.titleFont.drawAligned(g, 64, 6, "MENU", (byte) 1);
	
	//software keys
	drawSoftKeys(g, "Select", "Exit");
	
	int offsetY	= (AssetManager.titleFont.getLineHeight()+ 4 + 4 + 4);
	
	//draw menu item
	for (int i = 0; i < items.length; i++) {
	      // The row at cursor uses part 3 instead of part 2 as its highlight.
	      MapData.drawPart(g,
	    		(i == cursor) ? 3 : 2,
	    		(128 - MapData.partWidths[2]) / 2,
	    		offsetY + i * MapData.partHeights[2],
	    		0);
	    AssetManager.menuFont.drawAligned(g,
		    64,
		    offsetY + i * MapData.partHeights[2] + 2,
		    items[i],
		    (byte) 1);
	}
	
	MapData.drawPartCurrent(g, 0, 14, 26, 0);
	MapData.drawPartCurrent(g, 5, 28, 26, 0);
	// Positioned relative to the MENU title: centre 64, plus half the title's width, plus 8 or 24
	// pixels.
	MapData.drawPartCurrent(g, 13, 64+AssetManager.titleFont.measureString("MENU")/2+8, 20, 0);
	MapData.drawPartCurrent(g, 8, 64+AssetManager.titleFont.measureString("MENU")/2+24, 26, 0);
    }
  
    /**
     * Always draws exactly two rows, matching the two-entry list from setupScreen; the highlight
     * at cursor is drawn over the plain row backgrounds before the text.
     */
    private void paintSettings(Graphics2 g) {
	//draw bg
	for (int a = 0; a < 9; a++) {
	    for(int b=0;b<9;b++){
		    MapData.drawPart(g, 141, a * 14, b * 14, 0);
	    }
	}
	
	MapData.drawPart(g,
		1,
		(128 - MapData.partWidths[2]) / 2,
		(AssetManager.titleFont.getLineHeight()  + 2),
		0);
	MapData.drawPart(g,
		1,
		(128 - MapData.partWidths[2]) / 2,
		(AssetManager.titleFont.getLineHeight() ),
		0);
	
	int offsetY	= (AssetManager.titleFont.getLineHeight()  + 4);// offset
	
	//background
	for (int a = 0; a < 2; a++) {
	      MapData.drawPart(g,
	    		2,
		    (128 - MapData.partWidths[2]) / 2, offsetY + a * MapData.partHeights[2], 0);
	}
	
	//cursor
	MapData.drawPart(g,
		3,
		(128 - MapData.partWidths[2]) / 2, offsetY + cursor * MapData.partHeights[2], 0);

	for (int a = 0; a < 2; a++) {
		AssetManager.menuFont.drawString(g, offsetX + 14, offsetY + a * MapData.partHeights[2] + 2, items[a]);
	}
	
	drawSoftKeys(g, "Select", "Confirm");
	AssetManager.titleFont.drawAligned(g, 64, 2, title, (byte) 1);
    }

    /**
     * Same pattern as paintSettings, but the row count follows items.length.
     */
    private void paintPauseMenu(Graphics2 g) {
	//draw bg
	for (int a = 0; a < 9; a++) {
	    for(int b=0;b<9;b++){
	      MapData.drawPart(g, 141, a * 14, b * 14, 0);
	    }
	}
	
	MapData.drawPart(g,
		1,
		(128 - MapData.partWidths[2]) / 2,
		(AssetManager.titleFont.getLineHeight()+ 2 + 4 + 4),
		0);
	MapData.drawPart(g,
		1,
		(128 - MapData.partWidths[2]) / 2,
		(AssetManager.titleFont.getLineHeight()+ 4 + 4),
		0);
	
	int offsetY	= (AssetManager.titleFont.getLineHeight()+ 4 + 4 + 4);// offset
	for (int a = 0; a < items.length; a++) {
		  MapData.drawPart(g, 2,
		    (128 - MapData.partWidths[2]) / 2, offsetY + a * MapData.partHeights[2], 0);
	}
	
	MapData.drawPart(g, 3, (128 - MapData.partWidths[2]) / 2, offsetY + cursor * MapData.partHeights[2], 0);

	for (int a = 0; a < items.length; a++) {
		AssetManager.menuFont.drawString(g, offsetX + 14, offsetY + a * MapData.partHeights[2] + 2, items[a]);
	}
	
	drawSoftKeys(g, "Select", null);
	AssetManager.titleFont.drawAligned(g, 64, 6, title, (byte) 1);
    }
  
    /**
     * A header row at offsetY, then one row per visible entry; row a is drawn at a - cursor + 1
     * part-heights down, so the first visible entry sits just below the header.
     */
    private void paintHighScores(Graphics2 g) {
	//draw bg
	for (int a = 0; a < 9; a++) {
	      MapData.drawPart(g, 141, a * 14, 0, 0);
	      MapData.drawPart(g, 141, (a * 14), 112, 0);
	      MapData.drawPart(g, 141,(a * 14),98,0);
	      MapData.drawPart(g, 141,(a * 14),84, 0);
	}
	
	for (int x = 1; x < 6; x++) {
	    MapData.drawPart(g, 141, 0, x * 14, 0);
	    MapData.drawPart(g, 141, 112,  x * 14, 0);
	}
	
	MapData.drawPart(g,
		1,
		(128 - MapData.partWidths[2]) / 2,
		(AssetManager.titleFont.getLineHeight()  + 2),
		0);
	MapData.drawPart(g,
		1,
		(128 - MapData.partWidths[2]) / 2,
		(AssetManager.titleFont.getLineHeight()),
		0);
	
	int offsetY	= (AssetManager.titleFont.getLineHeight()+ 4);// offset
		MapData.drawPart(g, 2, (128 - MapData.partWidths[2]) / 2, offsetY, 0);
	AssetManager.font.drawString(g,
		offsetX + 10 + 5,
		offsetY + 2 ,
		"LV");
	AssetManager.font.drawAligned(g,
		offsetX + screenWidth - 80 + 4,
		offsetY + 2 ,
		"STEP",
		(byte) 1);
	AssetManager.font.drawAligned(g,
		offsetX + screenWidth - 42,
		offsetY + 2 ,
		"NAME",
		(byte) 1);
	
	// Stops at whichever comes first, a page of visibleRows or the end of the list, so the last
	// page can be short.
	for (int a = cursor; a < cursor + visibleRows && a < items.length; a++) {
	      MapData.drawPart(g, 2, (128 - MapData.partWidths[2]) / 2, offsetY + (a - cursor + 1) * MapData.partHeights[2], 0);
	    		    
		AssetManager.font.drawString(g,
			offsetX + 14 + 5,
			offsetY + (a - cursor + 1) * MapData.partHeights[2] + 2,
			new StringBuffer().append(this.levels[a]).append(" ").
				toString());
		AssetManager.font.drawAligned(g,
			offsetX + screenWidth - 74 + 4,
			offsetY + (a - cursor + 1) * MapData.partHeights[2] + 2,
			new StringBuffer().append("").append(this.scores[a]).toString(),
			(byte) 2);
		AssetManager.font.drawAligned(g,
			offsetX + screenWidth - 26,
			offsetY + (a - cursor + 1) * MapData.partHeights[2] + 2,
			new StringBuffer().append("").append(this.items[a]).toString(),
			(byte) 2);
	    }
	    // Arrows appear only when the list is longer than a page: the upper one unless on the
	    // first page, the lower one unless cursor equals items.length - visibleRows.
	    if (items.length > visibleRows) {
		if (cursor != 0) {
		    MapData.drawPart(g, 136, 103,offsetY + 1 * MapData.partHeights[2] + 2,0);    
		}
		if (cursor != items.length - visibleRows) {
	     MapData.drawPart(g, 136, 103, offsetY + 5 * MapData.partHeights[2] + 2,2 );
		}
	    }
	    
	    drawSoftKeys(g, null, "Back");
	    AssetManager.titleFont.drawAligned(g, 64, 2, title, (byte) 1);
    }
  
  /**
   * Five letter slots start at nameOffX = 0 + 64 - 24 = 40 and sit 10 pixels apart, so they span x
   * 40..80; the marker sits under the slot at cursor.
   */
  private void paintNameEntry(Graphics2 g) {
	    //draw bg
	    for (int a = 0; a < 9; a++) {
		for(int b=0;b<9;b++){
		    MapData.drawPart(g, 141, a * 14, b * 14, 0);
		}
	    }
	    
	    MapData.drawPart(g,
		    1,
		    (128 - MapData.partWidths[2]) / 2,
		    (AssetManager.titleFont.getLineHeight()+ 2 + 2),
		    0);
	    MapData.drawPart(g,
		    1,
		    (128 - MapData.partWidths[2]) / 2,
		    (AssetManager.titleFont.getLineHeight()+ 2),
		    0);
	    
	    int offsetY	= (AssetManager.titleFont.getLineHeight()+ 4 + 2);// offset
	    MapData.drawPart(g,
		    3,
		    (128 - MapData.partWidths[3]) / 2,
		    offsetY,
		    0);

	    for (int a = 0; a < 9; a++) {
		g.drawRegion(0, (128 - MapData.partWidths[3]) / 2,
			offsetY + (a + 1) * 10, 113, 13,
			0, -16);
	    }
	    
	    AssetManager.font.drawString(g,
    			offsetX + 4 + 8,
    			this.offsetY + 4 + 0 * (AssetManager.font.getLineHeight()+1) + 5,
    			items[0]);
	    
	    int nameOffX = offsetX + (screenWidth >> 1) - 20 - 4;
	    for(int i=0;i<5;i++){
		AssetManager.font.drawAligned(g,
			nameOffX + i * 10,
			this.offsetY + 4 + 2 * (AssetManager.font.getLineHeight()+1),
			new StringBuffer().append("").append("ABCDEFGHIJKLMNOPQRSTUVWXYZ ".charAt(nameLetters[i])).toString(),
			(byte) 1);
	    }
	    
	    // blinking marker under the selected letter
	    if(cursorVisible) AssetManager.font.drawAligned(g, nameOffX + cursor * 10-1, this.offsetY + 3 * AssetManager.font.getLineHeight() + 2, "-", (byte) 1);
	    // Toggled after drawing, so the marker shows on every other paint.
	    cursorVisible=!cursorVisible;
	    drawSoftKeys(g, "Confirm", null);
	    AssetManager.titleFont.drawAligned(g, 64, 2, title, (byte) 1);
	}
  
    /**
     * Same frame as paintIntro, but the text starts 4 pixels higher.
     */
    private void paintInstructions(Graphics2 g) {
	//draw bg
	for (int a = 0; a < 9; a++) {
	    MapData.drawPart(g, 141, (a * 14), 0, 0);
	    MapData.drawPart(g, 141, (a * 14), 112, 0);
	}
	    
	for (int a = 1; a < 8; a++) {
	    MapData.drawPart(g, 141, 0, a * 14, 0);
	    MapData.drawPart(g, 141, 112, a * 14, 0);
	}
	
	MapData.drawPart(g,
		1,
		(128 - MapData.partWidths[2]) / 2,
		(AssetManager.titleFont.getLineHeight() + 2),
		0);
	MapData.drawPart(g,
		1,
		(128 - MapData.partWidths[2]) / 2,
		(AssetManager.titleFont.getLineHeight() ),
		0);
	
	int offsetY	= (AssetManager.titleFont.getLineHeight() + 4);// offset
	MapData.drawPart(g,
		3,
		(128 - MapData.partWidths[3]) / 2,
		offsetY,
		0);

	for (int a = 0; a < 9; a++) {
	    g.drawRegion(0, (128 - MapData.partWidths[3]) / 2,
		    offsetY + (a + 1) * 10, 113, 13,
		    0, -16);
	}	
	
	this.drawList(g, offsetX + 8, this.offsetY + 2, listHeight);
	drawSoftKeys(g, null, "Back");
	AssetManager.titleFont.drawAligned(g, 64, 2, title, (byte) 1);
    }
  
  /**
   * Rows are spaced by line height plus 2, the pitch used for visibleRows in setupScreen. The
   * upper arrow is drawn near y1 unless cursor is 0, and the lower one near y1 + height - 14, with
   * a different last argument, unless the last page is shown.
   */
  private void drawList(final Graphics2 g, final int x1, final int y1,
	  final int height) {
	  for (int a = cursor; a < cursor + visibleRows && a < items.length; a++) {
		    AssetManager.font.drawString(g,
		    		x1 + 4,
		    		y1
		    			+ 4
		    			+ (a - cursor) * (AssetManager.font.getLineHeight() + 2),
		    		items[a]);
		  }
  //  draw scroll bar
		  if (items.length > visibleRows) {
		    if (cursor != 0) {
			     MapData.drawPart(g,136,103,y1 + 2,0);
		        
		    }
		    if (cursor != items.length - visibleRows) {
		      MapData.drawPart(g,136,103,(y1 + height-10 -4),2);
		    }
		  }
	  }
  
    /**
     * A null label is skipped; the left label starts at x 2 and the right one is aligned to end at
     * x 126.
     */
    private static void drawSoftKeys(Graphics2 g, String left, String right) {
	if (left != null) {
	    AssetManager.font.drawString(g, 2, 128-AssetManager.font.getLineHeight()+1, left);
	}
	if (right != null) {
	    AssetManager.font.drawAligned(g, 126, 128-AssetManager.font.getLineHeight()+1, right, (byte) 2);
	}
    }
  
    /**
     * Routes each key by scene; in scene 2 any key opens scene 3, and scene 1 ignores keys.
     */
    public final void keyPressed(int key) {
	switch (game.getSceneIndex()) {
	  case 0:
	    this.handleResetKey(key);
	    break;
	  case 2:
	    game.setScene((byte) 3);
	    break;
	  case 1:
	    break;
	  case 3:
	    this.handleMainMenuKey(key);
	    break;
	  case 4:
	  case 5:
	    this.handleSettingsKey(key);
	    break;
	  case 6:
	    this.handlePauseMenuKey(key);
	    break;
	  case 7:
	    switch (key) {
		default:
		    return;

		case -4:
		    game.setScene((byte) 3);
		    return;

		// Pages down by visibleRows, then clamps to the last full page. With 12 entries and 5
		// rows: 0 goes to 5, then 5 goes to 10; since 10 + 5 >= 12, cursor = 10 - (5 - 2) = 7 = 12
		// - 5.
		case -60:
		case 56:
		  if (cursor < items.length - visibleRows) {
		    cursor += visibleRows;
		    if(cursor+visibleRows>=items.length){//last page
			cursor = cursor - (visibleRows - (items.length - cursor));
		    }
		  }
		  return;
		// Pages up and snaps to 0 once another page up would go negative: from 7 to 2, and 2 - 5 <
		// 0, so 0.
		case -59:
		case 50:
		  if (cursor > 0){
		    cursor -= visibleRows;
		    if(cursor-visibleRows<0){//first page
			cursor=0;
		    }
		  }
		  return;
		case 52:
		case -61:
		    if(column!=0) column--;
		    cursor=0;
		    break;
		case 54:
		case -62:
		    if(column!=columnCount-1) column++;
		    cursor=0;
		    break;
	    }
	    break;
	  case 9:
	    this.handleScrollKey(key);
	    break;
	  case 10:
	    this.handleNameKey(key);
	    break;
	  case 13:
	    this.handleScrollKey(key);
	    break;
	  case 12:
	    this.handleSoundPromptKey(key);
	}

    }
  
    /**
     * Either confirm key clears gameStarted, sets mode 0, resets MapData.layerCursor and opens
     * name entry (scene 10); -4 returns to scene 3.
     */
    private void handleSoundPromptKey(final int key) {
	switch (key) {
	case -26:
	case '5':
	case -1:
	 gameStarted = false;
	 game.setMode((byte) 0);
	 MapData.layerCursor=0;
	 game.setScene((byte) 10);
	 return;
	case -4:
	    System.out.println(gameStarted);
	    MapData.layerCursor=0;
	    game.setScene((byte) 3);
	    break;
	}
    }
  
    /**
     * Up and down clamp cursor to 0..items.length-1; confirm acts on the label text at cursor, so
     * these strings must match those built in setupScreen.
     */
    private void handleMainMenuKey(int key) {
	switch (key) {
	case -60:
	case '8':
	  if (cursor < items.length - 1) {
	    cursor++;
	  }
	  break;
	case -59:
	case '2':
	  if (cursor > 0) {
	    cursor--;
	  }
	  break;
	case -1:
	case -26:
	case '5':
	  String selected;
	  if ((selected = items[cursor]).equals("NEW GAME")) {
		   ResourceLoader2.stopSound();
		   MapData.layerCursor=0;
		   game.setScene((byte) 12);
		   return;
	  } else if (selected.equals("CONTINUE")) {
		game.setMode((byte) 3);
		ResourceLoader2.stopSound();
		game.setScene((byte) 11);
		return;
	    } else if (selected.equals("HIGH SCORE")) {
		game.setScene((byte) 7);
		return;
	    } else if (selected.equals("SETTINGS")) {
		game.setScene((byte) 4);
		return;
	    } else if (selected.equals("INSTRUCTIONS")) {
		// The current mode is saved in GameScreen2.resumeCode before switching to mode 4.
		GameScreen2.resumeCode=(byte) game.getMode();
		game.setMode((byte) 4);
		MapData.layerCursor=0;
		GameScreen2.helpPage = 0;
		game.setScene((byte) 8);
		return;
	     } else if (selected.equals("ABOUT")) {
		game.setScene((byte) 9);
		return;
	     } else {
	      // RESUME GAME sets mode 2 and enters scene 11; an unmatched label does nothing.
	      if (!selected.equals("RESUME GAME")) {
		    if (selected.equals("EXIT GAME")) {
			game.exit();
			return;
		    }
		    break;
		}
		  //return to game play
		  game.setMode((byte) 2);
		  ResourceLoader2.stopSound();
			  MapData.layerCursor=0;
		  game.setScene((byte) 11);
		  return;
	    }
	case -4:
	  game.exit();
	  break;
	}

    }
  
    /**
     * The confirm key only flips the ON/OFF label of the row at cursor; enabling vibration also
     * calls vibrate once. Nothing is stored until -4.
     */
    private void handleSettingsKey(int key) {
	switch (key) {
	  case -60:
	  case '8':
	    if (cursor < items.length - 1) {
		cursor++;
	    }
	    break;
	  case -59:
	  case '2':
	    if (cursor > 0) {
		cursor--;
	    }
	    break;
	  case -1:
	  case -26:
	  case '5':
	    if (cursor == 0) {
		if (items[0].endsWith(" OFF")) {
		    items[0] = "SOUND ON";
		}else{
		    items[0] = "SOUND OFF";
		}
	    }else if (cursor == 1) {
		if (items[1].endsWith(" OFF")) {
		    items[1] = "VIBRATION ON";
		    ResourceLoader2.vibrate();
		}else{
		    items[1] = "VIBRATION OFF";
		}
	    }
	    break;
	  // Applies a flag only where the label differs from the current setting, then returns to
	  // scene 3 if opened as scene 4, or to scene 6 if opened as scene 5.
	  case -4:
	    boolean soundOn = ResourceLoader2.isSoundOn();
	    if (!soundOn && items[0].endsWith(" ON")) {
		ResourceLoader2.setSoundOn(true);
	    }else if (soundOn && items[0].endsWith(" OFF")) {
		ResourceLoader2.setSoundOn(false);
	    }

	    boolean vibrationOn = ResourceLoader2.isVibrationOn();
	    if (!vibrationOn && items[1].endsWith(" ON")) {
		ResourceLoader2.setVibrationOn(true);
	    }else if (vibrationOn && items[1].endsWith(" OFF")) {
		ResourceLoader2.setVibrationOn(false);
	    }

	    switch (game.getSceneIndex()) {
	      case 4:
		// soundOn was read before the change, so music restarts only when sound went from off to
		// on.
		if (!soundOn && items[0].endsWith(" ON")) {
		    ResourceLoader2.playMusic(0, false);
		}
		game.setScene((byte) 3);
		break;
	      case 5:
		game.setScene((byte) 6);
		return;
	      default:
	    }
	}

    }
  
    /**
     * RESUME GAME sets mode 2 and RESTART GAME mode 6, both entering scene 11; SETTINGS opens
     * scene 5, whose back key returns here; BACK TO TITLE sets mode 1, restarts music and opens
     * scene 3.
     */
    private void handlePauseMenuKey(int key) {
	switch (key) {
	case -60:
	case '8':
	  if (cursor < items.length - 1) {
	    cursor++;
	  }
	  break;
	case -59:
	case '2':
	  if (cursor > 0) {
	    cursor--;
	  }
	  break;
	case -1:
	case -26:
	case '5':
	  String selected;
	  if ((selected = items[cursor]).equals("RESUME GAME")) {
		//return to game play
		game.setMode((byte) 2);
		ResourceLoader2.stopSound();
			MapData.layerCursor=0;
		game.setScene((byte) 11);
	  } else {
	    if (selected.equals("SETTINGS")) {
		game.setScene((byte) 5);
		break;
	    }

	    if (selected.equals("BACK TO TITLE")) {
		game.setMode((byte) 1);
		ResourceLoader2.playMusic(0, false);
		game.setScene((byte) 3);
	     } else if (selected.equals("RESTART GAME")) {
		game.setMode((byte) 6);
			ResourceLoader2.stopSound();
				MapData.layerCursor=0;
			game.setScene((byte) 11);
	    }
	  }
	}

    }
  
    /**
     * Scrolls one line at a time, capped at items.length - visibleRows so the last page stays
     * full; e.g. 10 lines with 7 rows gives cursor 0..3. -4 leaves scene 13 for scene 11 and every
     * other scene for scene 3.
     */
    private void handleScrollKey(final int key) {
	switch (key) {
	case -60:
	case '8':
	  if (this.cursor < this.items.length - this.visibleRows) {
	    ++this.cursor;
	  }
	  break;
	case -59:
	case '2':
	  if (this.cursor > 0) {
	    --this.cursor;
	  }
	  break;
	case -4:
	  switch (this.game.getSceneIndex()) {
	    case 13:
		game.setScene((byte) 11);
		return;

	    default:
		game.setScene((byte) 3);
	  }
	default:
	}

    }
  
    private void handleNameKey(final int key) {
	switch(key){
	// 54, 52, 56, 50 and 53 are the character codes of '6', '4', '8', '2' and '5'.
	case 54:
	case -62:
	    if( cursor < nameLetters.length-1) cursor++;
	    return;
	case 52:
	case -61:
	    if(cursor >0) cursor--;
	    return;
	case -60:
	case 56:
	    // Steps forward through the 27 characters and wraps: 26, the space, goes back to 0.
	    nameLetters[cursor]=(nameLetters[cursor]+1)%"ABCDEFGHIJKLMNOPQRSTUVWXYZ ".length();
	    return;
	case -59:
	case 50:
	    // Adds length - 1 instead of subtracting 1, keeping the operand non-negative before %: 0
	    // becomes (0+26) % 27 = 26.
	    nameLetters[cursor]=(nameLetters[cursor]+"ABCDEFGHIJKLMNOPQRSTUVWXYZ ".length()-1)%"ABCDEFGHIJKLMNOPQRSTUVWXYZ ".length();
	    return;
	case -26:
	case -1:
	case 53:
	    //transfer name to player name
	    this.playerName="";
    	    // Concatenates the five chosen characters in slot order, then opens scene 13.
    	    for(int i=0;i<5;i++){
    		this.playerName = new StringBuffer().append(this.playerName).append("ABCDEFGHIJKLMNOPQRSTUVWXYZ ".charAt(nameLetters[i])).toString();
    	    }
    	    
    	    game.setScene((byte) 13);
	    return;
	}
    }
  
    /**
     * Returns "V." plus the version only if it has at least two characters with '.' second: "1.0"
     * gives "V.1.0", while "10.2", null or blank give "".
     */
    private String getVersionLabel() {
	String version = game.readAppProperty("MIDlet-Version");

	if ((version == null) || (version.trim().equals("")) ||
		(version.length() < 2) || (version.charAt(1) != '.')) {
	    return "";
	}
	return new StringBuffer().append("V.").
	    append(version).
	    toString();
    }

    
    /**
     * -1 turns sound on and -4 off before moving to scene 1; any other key returns early, so the
     * setting is untouched.
     */
    private void handleResetKey(int key) {
	boolean soundOn;
	switch (key) {
	default:
	  return;
	case -1:
	    soundOn = true;
	    break;
	case -4:
	    soundOn = false;
	}

	ResourceLoader2.setSoundOn(soundOn);
	game.setScene((byte) 1);
    }

    /**
     * Answered by handleResetKey in scene 0; the Yes and No labels sit over the -1 and -4 keys it
     * handles.
     */
    private void paintIntroLabel(Graphics2 g) {
	g.setColor(0x00ffffff);
	g.fillRect(0, 0, 128, 128);

	AssetManager.font.drawAligned(g,
		64,
		(128 - AssetManager.font.getLineHeight()) >> 1,
		"Enable Sound?",
		(byte) 1);
	this.drawSoftKeys(g, "Yes", "No");
    }
}
