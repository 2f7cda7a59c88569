/**
 * Moves one sprite across a 16-pixel tile grid, committing each step to the target tile at once
 * and easing the pixel position over three ticks. update() advances that pixel step, plays
 * end-of-move and fall animations, and asks continueMove for the next tile; draw() picks a walk,
 * fall or idle frame and may switch the game state. move() commits a step only after canEnter
 * checks walls, occupants and the special cell under the sprite. Tile effects such as falling,
 * stopping every sprite, teleporting, forced direction and death go through shared static state in
 * GameScreen and MapData.
 */
public final class Player {

	/**
	 * move() updates tileX and tileY immediately; update() then walks pixelX and pixelY toward
	 * that tile.
	 */
	public int pixelX, pixelY,
	tileX, tileY,
	targetTileX, targetTileY;
	/**
	 * Start Y of the rising frame-51 sprite in draw(), captured once from pixelY and lowered by 8
	 * on each draw.
	 */
	private int savedY;
	
	/**
	 * Row index into walkGroups and fallGroups, so it must be 0 to 4; kinds 2 and 4 get special
	 * rules for collisions, occupants and stopping.
	 */
	public byte kind;
	 public byte restTicks = 0;

	public boolean dead = false;
	public boolean falling=false;	

	/**
	 * One row per kind; the column is direction 0-3 and the value is the sprite group drawn while
	 * moving, with column 1 also used for the idle pose.
	 */
	public int[][] walkGroups = {
	{8, 6, 7, 48}, {5, 3, 4, 47}, {14, 12, 13, 50}, {2, 0, 1, 46}, {10, 9 ,11, 49}, };

	/**
	 * Same layout as walkGroups, indexed by lastDir, for the fall animation played when the sprite
	 * stops on a type 3 or 4 cell.
	 */
	public final static int[][] fallGroups = { 
	{25,26,27,42},{22,23,24,44},{31,33,32,45},{20,19,21,41},{28,29,30,43}};

	/**
	 * Direction 0 steps to tileY-1, 1 to tileY+1, 2 to tileX-1, 3 to tileX+1, and 4 means idle;
	 * lastDir keeps the last real direction for fall animations.
	 */
	public byte moveDir = 4, lastDir = 4;
	/**
	 * Cleared by canEnter on a type 3 cell; checkTile and continueMove set it back to true on
	 * their next call and skip their own work that time.
	 */
	public boolean canMove = true;
        public boolean stopped = false;
        public boolean arrived=false;
        public boolean finished=false;

	public int level;
        
	public int variant = -1;
        public byte wanderDir;
        
	/**
	 * Pixel progress into the current move, advanced by 4 per tick; 12 marks the end of a tile.
	 */
	int stepCounter = 4;
	/**
	 * Counts draws of image 24 above a stopped sprite; drawing it stops once the count reaches 10.
	 */
	public int animCount = 0;
	public boolean flip = false;
        /**
         * Swing phase of the rising frame-51 sprite, advanced by 15 per draw and kept below 720.
         */
        public short angle = 0;
        private boolean savedYSet=false;
        /**
         * While true, standing on a type 41 cell teleports the sprite; checkTile sets it back to
         * true after any call that does not teleport.
         */
        boolean moveBlocked=true;
	private static final byte ANIM_IDLE = 0;
	
	byte animIndex = ANIM_IDLE;	
		
	public Player(int row, int col, byte kind, int level, int variant)
	{
		tileX = col;
		tileY = row;

		// The start position uses the per-level step table; later snaps use a fixed 16 pixels.
		pixelX = tileX*MapData.tileStepX[level];
		pixelY = tileY*MapData.tileStepY[level];
		this.kind = kind;
		targetTileX = tileX;
		targetTileY = tileY;
		this.level = level;		
		this.variant = variant;
		animIndex = ANIM_IDLE;
		// Kind 4 gets a wander direction of variant plus an offset from GameFlow.randomInt(2).
		if(kind == 4) {
			wanderDir = (byte)(GameFlow.randomInt(2)+variant);
		}
	}
	
	public final void update()
	{
               
		if(!dead){
			switch(moveDir){
				case 0:	
				if(canMove){
				// Moving up: at stepCounter 4 and 8 the sprite sits 12 and 8 pixels below its new
				// tile; at 12 it snaps onto the tile and either halts for a collision or resets
				// stepCounter and requests the next move.
				if(stepCounter == 12){
						// A pending collision freezes every sprite on the board and marks each
						// kind 2 sprite as arrived, so the move ends on this tile.
						if(GameScreen.collided){
							// collision reached: stop every sprite on the board
							for(int i=0;i<GameScreen.sprites.length;i++){
								GameScreen.sprites[i].moveDir = 4;
								if(GameScreen.sprites[i].kind == 2)
									GameScreen.sprites[i].arrived = true;
							}
							pixelX = tileX*16;
							pixelY = tileY*16;
						} else {
						pixelX = tileX*16;
						pixelY = tileY*16;
						stepCounter = 4;
						animate(walkGroups[kind][moveDir], false);
						continueMove(moveDir);
						}
                                        } else {
						pixelX = tileX*16;
						pixelY = (tileY+1)*16-stepCounter;
						stepCounter+=4;
						animate(walkGroups[kind][moveDir], false);
						}
				} else {
					// With canMove false, continueMove only re-enables movement, so the sprite
					// waits one tick.
					continueMove(moveDir);
				}
				break;
				// Down, left and right repeat the three-tick pattern of up, with the offset
				// applied in their own direction.
				case 1:
						
				if(canMove){
					
				if(stepCounter == 12){
						if(GameScreen.collided){
							for(int i=0;i<GameScreen.sprites.length;i++){
								GameScreen.sprites[i].moveDir = 4;
								if(GameScreen.sprites[i].kind == 2)
									GameScreen.sprites[i].arrived = true;
							}
							pixelX = tileX*16;
							pixelY = tileY*16;
						} else {
						pixelX = tileX*16;
						pixelY = tileY*16;
                                                stepCounter = 4;
                                                animate(walkGroups[kind][moveDir], false);
						continueMove(moveDir);
						}
					} else {
					pixelX = tileX*16;
					pixelY = (tileY-1)*16+stepCounter;
					stepCounter+=4;
                                        animate(walkGroups[kind][moveDir], false);
					}
				} else {
					continueMove(moveDir);
				}
				break;
				case 2:
				if(canMove){	
				if(stepCounter == 12){
						if(GameScreen.collided){
							for(int i=0;i<GameScreen.sprites.length;i++){
								GameScreen.sprites[i].moveDir = 4;
								if(GameScreen.sprites[i].kind == 2)
									GameScreen.sprites[i].arrived = true;
							}
							pixelX = tileX*16;
							pixelY = tileY*16;
						} else {
						pixelX = tileX*16;
						pixelY = tileY*16;
						stepCounter = 4;
						animate(walkGroups[kind][moveDir], false);
						continueMove(moveDir);
						}
					} else {
					pixelX = (tileX+1)*16-stepCounter;
					pixelY = tileY*16;
					stepCounter+=4;
					animate(walkGroups[kind][moveDir], false);
					}
				} else {
					
					continueMove(moveDir);
				}
				break;
				case 3:
				if(canMove){
					if(stepCounter == 12){
						if(GameScreen.collided){
							for(int i=0;i<GameScreen.sprites.length;i++){
								GameScreen.sprites[i].moveDir = 4;
								if(GameScreen.sprites[i].kind == 2)
									GameScreen.sprites[i].arrived = true;
							}
							pixelX = tileX*16;
							pixelY = tileY*16;
						} else {
						pixelX = tileX*16;
						pixelY = tileY*16;
						stepCounter = 4;
						animate(walkGroups[kind][moveDir], false);
						continueMove(moveDir);
						}
					} else {
					pixelX = (tileX-1)*16+stepCounter;
					pixelY = tileY*16;
					stepCounter+=4;
					animate(walkGroups[kind][moveDir], false);
					}
				} else {
					continueMove(moveDir);
				}
				break;
				case 4:	
				// Kind 4 keeps its pixel position while idle; other kinds snap to their tile.
				if(kind != 4) {
					pixelX = tileX*16;
					pixelY = tileY*16;
				}					
				// After a real move ends with the sprite stopped, the cell type under it chooses
				// the fall animation.
				if(lastDir!= 4 && stopped){
					byte prevTile = MapData.cellIndices[GameScreen.cellLayers[GameScreen.level]][tileY*MapData.tileCols[GameScreen.level]+tileX];
				  	if(prevTile!=-1)
                                	switch(MapData.cellTypes[GameScreen.cellLayers[GameScreen.level]][prevTile])
                                        {
					
					// On type 3, kind 2 plays the fall group to its last frame and then arrives
					// and stops falling; other kinds arrive as soon as frame 3 is reached and hold
					// it.
					case 3:	if(kind ==2) {
								            if(!isLastFrame(fallGroups[kind][lastDir]))
								  	        animate(fallGroups[kind][lastDir], false);
								            else {
									            arrived=true;
									            falling=false;  
								                }
								            } else {
                                                if(!isFrame(fallGroups[kind][lastDir], 3))
                                                        animate(fallGroups[kind][lastDir], false);
                                                else {
                                                      arrived=true;  
								        animIndex = 3;
                                                }        
								}
								break;
					// Type 4 plays the whole fall group; after a downward fall animIndex is set to
					// 7, which draw() treats as the cue for image 33.
					case 4:	if(!isLastFrame(fallGroups[kind][lastDir]))
                                                	animate(fallGroups[kind][lastDir], false);
                                                else {
                                                	arrived=true;
							if(lastDir==1)
							animIndex = 7;
                                                }
								break;
					}
					
					}
			
				break;
			}
		} else {
			// A dead sprite is held idle and stopped, so move() ignores it.
			moveDir = 4;
			stopped = true;
		}
                // Once kind 2 has arrived, sprite 51 is advanced on every update.
                if(arrived && kind==2){
                        MapData.advanceFrame(51, true);
                   }
	}

	public final void draw(Graphics2 g)
	{
		
		if(!dead){
		// While moving, the walk group for moveDir is drawn anchored 8 pixels right and 12 down
		// from the pixel position.
		switch(moveDir)
			{
				case 0:
				case 1:
				case 2:
						MapData.drawSpriteGroup(g, walkGroups[kind][moveDir], animIndex, pixelX+8, pixelY+12, 0);
						break;
				case 3:
					MapData.drawSpriteGroup(g, walkGroups[kind][moveDir], animIndex, pixelX+8, pixelY+12, 0);
					break;
				case 4:
				// In modes 2 and 3 an idle sprite is not drawn.
				switch(GameScreen.mode){
				case 2:
				case 3: break;
				default:
						if(stopped){
							byte prevTile = MapData.cellIndices[GameScreen.cellLayers[GameScreen.level]][tileY*MapData.tileCols[GameScreen.level]+tileX];
							if(prevTile!=-1)
                                			switch(MapData.cellTypes[GameScreen.cellLayers[GameScreen.level]][prevTile])
                                        		{	case 3:
                                        			
								g.reset();
                                                        	// Image 24 appears above the sprite only while a
                                                        	// type 3 fall holds frame 3 and animCount is below
                                                        	// 10; kind 2 never shows it.
                                                        	if(isFrame(fallGroups[kind][lastDir], 3) && animCount != 10) {
                                                                animCount++;
								if(kind!=2){
								g.drawImage(24, pixelX+6, pixelY-26);
								}
                                                        }
                                        				break;
                                        		case 4:
								g.reset();
                                                        	if(animCount != 10) {
                                                                animCount++;
								if(kind!=2){
								g.drawImage(24, pixelX+6, pixelY-26);
								}
                                                        }
                                        				break;
                                        		}
							// After kind 2 arrives, frame 51 rises 8 pixels per draw from the
							// saved start Y while swinging sideways by 30 * cosLookup(angle) /
							// 1000.
							if(arrived && kind==2){
						if(!savedYSet){
						savedY=pixelY;
						savedYSet=true;
						}
						int tx=pixelX-30*MapData.cosLookup(angle)/1000;
                                                if(angle>720) angle=0;
                                                else angle=(short)((angle+15)%720);
                                                MapData.drawSpriteAtFrame(g, 51, tx+8,savedY, 0);
						savedY-=8;
						}
							// A falling sprite shows its fall frame and skips the idle pose below.
							if(falling){
							switch(lastDir)
							{
                                                        case 0:
                                                        case 1:
                                                        case 2:
							if(lastDir==1 && animIndex==7)
							g.drawImage(33, pixelX+8-4, pixelY+6-2);
							else MapData.drawSpriteGroup(g, fallGroups[kind][lastDir], animIndex, pixelX+8, pixelY+6, 0);
							break;
                                                        case 3:
                                                        MapData.drawSpriteGroup(g, fallGroups[kind][lastDir], animIndex, pixelX+8, pixelY+6, 0);
							break;
							}
							break;
							}
							// Once stopped, kind 2 is never drawn in the idle pose.
							if(kind==2) break;
							pixelX = tileX*16;
          					  		pixelY = tileY*16;
					}
						// Other idle sprites are drawn with walk group column 1 at its first
						// frame.
						resetAnim();					
					MapData.drawSpriteGroup(g, walkGroups[kind][1], animIndex, pixelX+8, pixelY+12, 0);
					break;
				}
			}
			// The state change waits until the rising sprite passes a height limit, 80 on level 50
			// and -16 elsewhere; an early return retries on the next draw.
			if(arrived && GameScreen.collided){
				if(GameScreen.level==50){
					if(savedY> 80) return;
					flip=!flip;
				} else {
					if(savedY> -16) return;
				flip=!flip;	 
				}
				// Clearing collided first keeps this branch from running again on later draws.
				GameScreen.collided=false;
				GameScreen.enterState(2);
			}
		}
	}
	
	public final void move(byte dir){
		
					// Stopped sprites ignore move requests; moveDir is written before canEnter
					// because canEnter reads it instead of its dir argument.
					if(!stopped){
                    moveDir = dir;
					if(canEnter(dir, tileX, tileY))
					{
						switch(dir){
							case 0:
								targetTileY = tileY-1;
								targetTileX = tileX;
								lastDir = 0;
								break;
							case 1:
								targetTileY = tileY+1;
								targetTileX = tileX;
								lastDir = 1;
								break;
							case 2:		
								targetTileX = tileX-1;
								targetTileY = tileY;
								lastDir = 2;
								break;
							case 3:
								targetTileX = tileX+1;
								targetTileY = tileY;
								lastDir = 3;
								break;
							}
						// canEnter may have stopped this sprite through checkTile, and then the
						// tile is not advanced.
						if(!stopped){
						tileX = targetTileX;
						tileY = targetTileY;} else return;
					} else {
						// A blocked move leaves the sprite idle.
						moveDir = 4;
                                        }
				}
	}

	/**
	 * Runs checkTile on the current cell first, which can stop, kill or teleport the sprite, then
	 * decides whether the step in moveDir is allowed, retesting walkability after those effects.
	 */
	private boolean canEnter(byte dir, int x, int y){
		byte code = 0;
		boolean b = isWalkable(moveDir, tileX, tileY);
		checkTile(tileX, tileY);
		switch(moveDir){
			// moveDir becomes 4 here when checkTile has halted the sprite: a type 3 cell then
			// blocks until canMove is restored, and a type 41 cell restores the requested
			// direction and retests it from the new tile.
			case 4:
			byte curTile = MapData.cellIndices[GameScreen.cellLayers[GameScreen.level]][y*MapData.tileCols[GameScreen.level]+x];
				if(curTile>-1)
                                        switch(MapData.cellTypes[GameScreen.cellLayers[GameScreen.level]][curTile])
                                        { 
				case 3:	canMove = false;
							b=false; 
                                        		break;
				case 41: moveDir=dir;
							b=isWalkable(moveDir, tileX, tileY);
							break;
				}
				break;
                        default:
                        	b=isWalkable(moveDir, tileX, tileY);

		} 
		return b;
	}
	
	/**
	 * Tests the neighbouring cell in dir: a wall mask of 1 blocks, otherwise occupantAt decides,
	 * and a dead sprite always gets false; occupant code 1 lets only kind 2 through, code 2 every
	 * kind but 4.
	 */
	public final boolean isWalkable(byte dir, int x, int y)
	{
		boolean b = false;

		switch(dir){
			case 0:
				y--;
				break;
			case 1:
				y++;
				break;
			case 2:		
				x--;
				break;
			case 3:
				x++;
				break;
			// Direction 4 or any unknown value never counts as walkable.
			default:
				return false;
		}
             
		try{
			switch(MapData.tileMasks[GameScreen.wallMaskLayers[GameScreen.level]][y*MapData.tileCols[GameScreen.level]+x])
			{
				case 1: b = false;break;
				default: 
							if(!dead)
							switch(GameScreen.occupantAt(x, y)){
							case -1:b=true ; break;
                                                        case 0: b=false;        break;
                                                        case 1: if(kind==2)     b=true; else	b=false; break;
                                                        case 2: if(kind==4)     b=false; else b=true; break;

                                             }
			}
		}
              catch(Throwable e) {
			System.out.println(b+" "+e);
			dead = true; 
		} 
		return b;
	}

	/**
	 * Applies the effect of the cell under the sprite; when canMove is false it only re-enables
	 * it.
	 */
	private void checkTile(int x, int y){
		int i;
		if(canMove){
		byte curTile = MapData.cellIndices[GameScreen.cellLayers[GameScreen.level]][y*MapData.tileCols[GameScreen.level]+x];
                               if(curTile!=-1) {
                                       switch(MapData.cellTypes[GameScreen.cellLayers[GameScreen.level]][curTile])
                                       	{

					// Type 3 acts unless GameScreen.isPairAt matches this tile: kind 2 halts every
					// sprite and raises collided, kind 4 keeps moving, the rest halt, and all are
					// marked falling.
					case 3:
							if(!GameScreen.isPairAt(tileX, tileY)){
                                                                if(kind==2){
                                                                        moveDir=4;
									for(i=0;i<GameScreen.sprites.length;i++){
										GameScreen.sprites[i].stopped = true;
										GameScreen.sprites[i].moveDir = 4;
									}
									stopped = true; 
									GameScreen.collided=true;
                                                    			}else
                                                                        if(kind!=4) {       moveDir=4;
                                                                                        stopped = true;
                                                                        }
									falling=true;
								}
							break;
										// Type 4 works like type 3 without the pair test, and kind
										// 4 halts here too.
										case 4:
														if(kind==2){
                                                                        					moveDir=4;
														for(i=0;i<GameScreen.sprites.length;i++){
                                                                                                	GameScreen.sprites[i].stopped = true;
												GameScreen.sprites[i].moveDir = 4;
                                                                                                }
                                                                        					stopped = true;
														GameScreen.collided=true;
                                              		     					}else {
															moveDir=4;
                                                                                        					stopped = true;
														}
														falling=true;
														break;

                                                // For kind 2, a type 5 cell switches the game to
                                                // mode and state 3 when checkCollisions returns
                                                // false.
                                                case 5:
							if(kind==2 && !GameScreen.checkCollisions()) {
							moveDir=4;
							GameScreen.mode=3;
                                                        GameScreen.enterState(3);
							}
							break;
													case 41:	
														if(moveBlocked)
														{
															// teleport to the matching free cell elsewhere on the map
															int k=0;
                                                                // Scans row by row, with k the index of row j's
                                                                // first cell, for a different cell of the same type
                                                                // with no sprite on it; the first match wins, and
                                                                // with none the sprite stays put.
                                                                for(int j=0;j<MapData.tileRows[level];j++)
                                                                {
                                                                        for(i=0;i<MapData.tileCols[level];i++)
                                                                        {
                                                                                if(MapData.cellIndices[GameScreen.cellLayers[GameScreen.level]][k+i]>-1)
																		       	{  
																				int occupied=0;	
																				for(int jj=0;jj<GameScreen.sprites.length;jj++)
																				if(GameScreen.sprites[jj].tileX==i&&GameScreen.sprites[jj].tileY==j){
																				occupied=1;
																				break;
																				}
                                                                                int cell=MapData.tileCols[GameScreen.level]*y+x;
																				if(MapData.cellTypes[GameScreen.cellLayers[GameScreen.level]][MapData.cellIndices[GameScreen.cellLayers[GameScreen.level]][k+i]]==MapData.cellTypes[GameScreen.cellLayers[GameScreen.level]][MapData.cellIndices[GameScreen.cellLayers[GameScreen.level]][cell]]&& cell!=k+i&&occupied==0){
																				tileX=i;
																				tileY=j;
																				pixelX=tileX*16;
																				pixelY=tileY*16;	
																				moveDir=4;
																				return;
																				}
																			}
                                                                        }
                                                                        	k+=MapData.tileCols[level];
                                                                }
}
														break;
																default: 	break;


			}} else {byte cur = MapData.tileMasks[GameScreen.deadlyMaskLayers[GameScreen.level]][y*MapData.tileCols[GameScreen.level]+x]; 
                                   if(cur==1)  dead = true; 
                                 } 
					
		} else canMove=true;
		if(!moveBlocked) moveBlocked=true;}
	
	/**
	 * Chooses the next step after a tile is finished: cell types 52, 55, 53 and 54 force
	 * directions 0, 2, 1 and 3, and any other tile keeps dir.
	 */
	private void continueMove(int dir)
	{
		if(canMove){
		byte curTile = MapData.cellIndices[GameScreen.cellLayers[GameScreen.level]][tileY*MapData.tileCols[GameScreen.level]+tileX];
				if(curTile!=-1)
                                	switch(MapData.cellTypes[GameScreen.cellLayers[GameScreen.level]][curTile])
					{

					case 52: 
                                                animIndex = ANIM_IDLE;
                                                move((byte)0);
                                                break;

        	                        case 55:
                	                        animIndex = ANIM_IDLE;
						move((byte)2);						
                        	                break;

                	                case 53:
                        	                animIndex = ANIM_IDLE;
                        	                move((byte)1);
                                		break;


                                	case 54:
                                        	animIndex = ANIM_IDLE;
                                        	move((byte)3);
                                        	break;

					default: 
							move((byte)dir);
					}
				else move((byte)dir);
		} else canMove=true;
	}

	/**
	 * Steps animIndex through the group's frames and wraps to 0 after the last; loop is passed
	 * through to MapData.setFrame.
	 */
	private void animate(int group, boolean loop){

		if(isLastFrame(group)){ 
			resetAnim();
		} else {
			MapData.setFrame(group, animIndex, loop);
			animIndex++;
		}
		
	}

	/**
	 * Frame count is the next group's start minus this one's; if the starts are 10 and 14, the
	 * group has 4 frames and index 3 is last.
	 */
	private boolean isLastFrame(int group){
		int start = MapData.groupFrameStart[group];
		int end = MapData.groupFrameStart[group+1]-start;
		
		if(animIndex == (end-1)){ 
			return true;
		} else return false;
	
	}

        /**
         * True when animIndex equals frame; the group argument does not affect the result.
         */
        private boolean isFrame(int group, int frame){

                if(animIndex == frame){
                        return true;
                } else return false;



}
	private void resetAnim(){
		 animIndex = ANIM_IDLE;
	}
}
