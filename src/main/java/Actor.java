/**
 * Moves an actor across a grid of 14-pixel cells and animates it, one tick at a time. setDirection
 * checks the neighbouring cell through canEnter and isPassable and commits gridX/gridY to it at
 * once; update then slides pixelX/pixelY there in 4-pixel steps, snaps, and calls handleTile,
 * which picks the next direction and calls setDirection again. onEnterTile applies the cell
 * underneath: it can halt this actor or, for kind 2, every actor in GameScreen2.actors, and set
 * GameScreen2.trapped. render draws the actor and, for halted actors, also advances hitCount,
 * angle and savedY, ending the stage through GameScreen2.enterStage(2). Animation position is kept
 * in frame, which playFrame advances and reset clears.
 */
public final class Actor
{

  /**
   * Drawing position in pixels. It equals the grid cell times 14 at rest and lies between two
   * cells while a step is being slid.
   */
  public int pixelX;
  public int pixelY;
  /**
   * Cell coordinates. setDirection moves these to the destination before the pixel slide starts,
   * so during motion they already name the cell being entered.
   */
  public int gridX;
  public int gridY;
  /**
   * Neighbour cell computed by setDirection and copied into gridX/gridY when the move is accepted.
   */
  public int targetX;
  public int targetY;
  /**
   * Screen y of the rising goal effect. It is captured once from pixelY and drops by 8 each render
   * until it passes the threshold checked at the end of render.
   */
  private int savedY;
  /**
   * Row used in frameTable and deathFrames, so it must be 0 to 4; kinds 2 and 4 get special rules
   * in the tile and passability checks.
   */
  public byte kind;
  public byte direction = 0;
  public boolean dead = false;
  public boolean pendingAction = false;
  /**
   * Rows are indexed by kind and columns by direction (0 up, 1 down, 2 left, 3 right); each entry
   * is an animation sequence id passed to MapData. The idle sprite uses column 1.
   */
  public int[][] frameTable =
    {
      { 9, 8, 10, 11 },
      { 4, 5, 6, 7 },
      { 16, 17, 18, 19 },
      { 1, 0, 2, 3 },
      { 12, 13, 14, 15 }
    };

  /**
   * Same layout as frameTable, played while an actor stands halted on a cell of sprite kind 3 or
   * 4; the column is moveDir.
   */
  public static final int[][] deathFrames =
    {
      { 34, 35, 36, 37 },
      { 30, 31, 32, 33 },
      { 43, 42, 44, 45 },
      { 26, 29, 28, 27 },
      { 39, 38, 40, 41 }
    };
  /**
   * 0 to 3 means sliding up, down, left or right; 4 means idle or stopped, and selects the branch
   * in update and render.
   */
  public byte state = 4;
  /**
   * Last direction actually taken. It stays 4 until the first accepted move, and the idle death
   * animation only runs once it differs from 4.
   */
  public byte moveDir = 4;
  /**
   * When false, the next tile check is skipped and the flag is set back to true, so the actor
   * loses one tick.
   */
  public boolean canMove = true;
  /**
   * Set when the actor stops on a kind 3 or 4 cell; while true, setDirection ignores all requests.
   */
  public boolean halted = false;
  public boolean reachedGoal = false;
  public boolean flagged = false;
  public int level;
  public int param = -1;
  public byte randomOffset;
  /**
   * Pixel offset of the current slide: 4 and 8 are drawn between cells, and 12 triggers the snap.
   */
  int stepCounter = 4;
  /**
   * Counts renders after the death animation has finished; reaching 20 sets expired.
   */
  public int hitCount = 0;
  public boolean flip = false;
  /**
   * Phase for the cosine lookup, stepped by 15 and kept below 720.
   */
  public short angle = 0;
  private boolean anchored = false;
  /**
   * Once set, the pending-action drawing shows frame 36 instead of the death sequence.
   */
  private boolean expired = false;
  /**
   * The teleport search in onEnterTile only runs while this is true.
   */
  boolean firstTick = true;
  /**
   * Index within the current animation sequence, shared by every sequence this actor plays.
   */
  byte frame = 0;

  /**
   * Takes the row before the column. The pixel position uses the level's cell size, and target
   * equals grid, so a new actor starts at rest in state 4.
   */
  public Actor(int y, int x, byte kind, int level, int param)
  {
    this.gridX = x; // set grid position
    this.gridY = y;
    this.pixelX = this.gridX * MapData.cellPixelWidth[level];
    this.pixelY = this.gridY * MapData.cellPixelHeight[level];
    this.kind = kind;
    this.targetX = this.gridX;
    this.targetY = this.gridY;
    this.level = level;
    this.param = param;
    this.frame = 0;
    if (kind == 4)
    {
      // Only kind 4 actors get a random offset, built by adding param to the value from
      // GameScreen.randomRange(2).
      this.randomOffset = (byte) (GameScreen.randomRange(2) + param);
    }
  }

  /**
   * One logic tick. Cases 0 to 3 differ only in the axis and sign of the slide; case 4 plays the
   * death animation for halted actors.
   */
  public final void update()
  {
    if (!this.dead)
    {
      switch (this.state)
      {
        case 0:

          if (this.canMove)
          {
            // A counter of 12 means three ticks of sliding are done, so the actor is placed
            // exactly on its destination cell.
            if (this.stepCounter == 12)
            {
              // Once a kind-2 actor has stopped on a kind 3 or 4 cell, trapped is set, and every
              // actor is idled here. Kind-2 actors are also flagged reachedGoal, which starts the
              // rising effect in render. The break skips handleTile, so nothing moves on.
              if (GameScreen2.trapped)
              {
                for (int i = 0; i < GameScreen2.actors.length; i++)
                {
                  GameScreen2.actors[i].state = 4; // stop moving
                  if (GameScreen2.actors[i].kind == 2)
                  {
                    GameScreen2.actors[i].reachedGoal = true;
                  }
                }
                this.pixelX = this.gridX * 14;
                this.pixelY = this.gridY * 14;
                break;
              }

              // Snap to grid
              this.pixelX = this.gridX * 14;
              this.pixelY = this.gridY * 14;
              // Reset to 4 so the next cell's slide begins one step away from its start cell.
              this.stepCounter = 4;

              // The sequence is advanced before handleTile, which may change state, so the frame
              // shown belongs to the direction just completed.
              playFrame(frameTable[this.kind][this.state], false);

              // Apply the tile under the actor and continue
              handleTile(this.state);
            }
            else
            {
              // Interpolate movement
              // Moving UP: Start one cell below, move Up.
              this.pixelX = this.gridX * 14;
              // gridY already holds the destination, so the start cell is one row below. From row
              // 5 to row 4: 70-4=66, then 62, then a snap to 56.
              this.pixelY = (this.gridY + 1) * 14 - this.stepCounter;

              this.stepCounter += 4;

              playFrame(frameTable[this.kind][this.state], false);
            }
          }
          else
          {
            // With movement blocked, handleTile only sets canMove back to true, so the actor waits
            // this tick and retries on the next.
            handleTile(this.state);
          }
          break;
        case 1:

          if (this.canMove)
          {
            if (this.stepCounter == 12)
            {
              if (GameScreen2.trapped)
              {
                for (int i = 0; i < GameScreen2.actors.length; i++)
                {
                  GameScreen2.actors[i].state = 4; // stop moving
                  if (GameScreen2.actors[i].kind == 2)
                  {
                    GameScreen2.actors[i].reachedGoal = true;
                  }
                }
                this.pixelX = this.gridX * 14;
                this.pixelY = this.gridY * 14;
                break;
              }

              // Snap to grid
              this.pixelX = this.gridX * 14;
              this.pixelY = this.gridY * 14;
              this.stepCounter = 4;

              playFrame(frameTable[this.kind][this.state], false);

              // Apply the tile under the actor and continue
              handleTile(this.state);
            }
            else
            {
              // Interpolate movement
              // Moving DOWN: Start one cell above (Grid - 1), move Down.
              this.pixelX = this.gridX * 14;
              // From row 3 to row 4: 28+4=32, then 36, then a snap to 56 (4×14).
              this.pixelY = (this.gridY - 1) * 14 + this.stepCounter;

              this.stepCounter += 4;

              playFrame(frameTable[this.kind][this.state], false);
            }
          }
          else
          {
            handleTile(this.state);
          }
          break;
        case 2:

          if (this.canMove)
          {
            if (this.stepCounter == 12)
            {
              if (GameScreen2.trapped)
              {
                for (int i = 0; i < GameScreen2.actors.length; i++)
                {
                  GameScreen2.actors[i].state = 4; // stop moving
                  if (GameScreen2.actors[i].kind == 2)
                  {
                    GameScreen2.actors[i].reachedGoal = true;
                  }
                }
                this.pixelX = this.gridX * 14;
                this.pixelY = this.gridY * 14;
                break;
              }

              // Snap to grid
              this.pixelX = this.gridX * 14;
              this.pixelY = this.gridY * 14;
              this.stepCounter = 4;

              playFrame(frameTable[this.kind][this.state], false);

              // Apply the tile under the actor and continue
              handleTile(this.state);
            }
            else
            {
              // Interpolate movement
              // Moving LEFT: Start Right (Grid + 1), move Left.
              this.pixelX = (this.gridX + 1) * 14 - this.stepCounter;
              // From column 5 to column 4 the x values run 66, 62, then 56.
              this.pixelY = this.gridY * 14;

              this.stepCounter += 4;

              playFrame(frameTable[this.kind][this.state], false);
            }
          }
          else
          {
            handleTile(this.state);
          }
          break;
        case 3:

          if (this.canMove)
          {
            if (this.stepCounter == 12)
            {
              if (GameScreen2.trapped)
              {
                for (int i = 0; i < GameScreen2.actors.length; i++)
                {
                  GameScreen2.actors[i].state = 4; // stop moving
                  if (GameScreen2.actors[i].kind == 2)
                  {
                    GameScreen2.actors[i].reachedGoal = true;
                  }
                }
                this.pixelX = this.gridX * 14;
                this.pixelY = this.gridY * 14;
                break;
              }

              // Snap to grid
              this.pixelX = this.gridX * 14;
              this.pixelY = this.gridY * 14;
              this.stepCounter = 4;

              playFrame(frameTable[this.kind][this.state], false);

              // Apply the tile under the actor and continue
              handleTile(this.state);
            }
            else
            {
              // Interpolate movement
              // Moving RIGHT: Start Left (Grid - 1), move Right.
              this.pixelX = (this.gridX - 1) * 14 + this.stepCounter;
              // From column 3 to column 4 the x values run 46, 50, then 56.
              this.pixelY = this.gridY * 14;

              this.stepCounter += 4;

              playFrame(frameTable[this.kind][this.state], false);
            }
          }
          else
          {
            handleTile(this.state);
          }
          break;
        case 4:

          // Kind 4 keeps whatever pixel position it has; other kinds are pinned to their cell.
          if (this.kind != 4)
          {
            this.pixelX = this.gridX * 14;
            this.pixelY = this.gridY * 14;
          }

          // The death animation only runs for actors that have moved at least once and are halted.
          if (this.moveDir != 4)
          {
            if (this.halted)
            {

              int tid; // tileID

              // Cells are stored row-major, so the index is cellColumns×gridY+gridX; with 6
              // columns, cell (2,3) is index 20. -1 means no object on this cell in the level's B
              // layer.
              if ((tid = MapData.cellIndices[GameScreen2.levelTileB[GameScreen2.level]][MapData.cellColumns[GameScreen2.level] * this.gridY + this.gridX]) != -1)
              {
                switch (MapData.cellSpriteKinds[GameScreen2.levelTileB[GameScreen2.level]][tid])
                {
                  // Only kind 2 is handled inside this case; other kinds fall through into case 4
                  // and play the same sequence.
                  case 3:
                    if (this.kind == 2)
                    {
                      // Once the sequence reaches its last frame, playFrame is no longer called,
                      // so frame stays at the end and the check stays true on later ticks.
                      if (!isFrameFinished(deathFrames[this.kind][this.moveDir]))
                      {
                        playFrame(deathFrames[this.kind][this.moveDir], false);
                        break;
                      }

                      // Clearing pendingAction stops render from drawing the death sequence;
                      // reachedGoal starts the rising effect instead.
                      this.reachedGoal = true;
                      this.pendingAction = false;
                      break;
                    }

                  case 4:
                    if (!isFrameFinished(deathFrames[this.kind][this.moveDir]))
                    {
                      playFrame(deathFrames[this.kind][this.moveDir], false);
                      break;
                    }
                    // For any kind other than 2, reaching the end sets only reachedGoal;
                    // pendingAction stays set, so render keeps drawing the last frame or frame 36.
                    this.reachedGoal = true;
                }
              }
            }
          }

          break;
        default:
          break;
      }

    }
    else
    {
      // Dead actors are forced idle and halted, so setDirection ignores them from then on.
      if (this.kind == 2)
      {
      }

      this.state = 4;
      this.halted = true;
    }
    // While a kind-2 actor has reached the goal, the animation drawn by render through drawEffect
    // advances every tick.
    if (this.reachedGoal && this.kind == 2)
    {
      MapData.advanceAnimation(25, true);
    }
  }

  /**
   * Draws the actor. The idle branch also updates hitCount, expired, angle and savedY, so it must
   * run once per frame for those counters to pace correctly.
   */
  public final void render(Graphics2 graphics)
  {
    int[] frames;

    if (!this.dead)
    {
      draw:
      switch (this.state)
      {
        case 0:
        case 1:
        case 2:
          // The sprite is anchored 7 pixels right of and 12 pixels below the cell's top-left
          // corner.
          MapData.drawObject(graphics, this.frameTable[this.kind][this.state], this.frame, this.pixelX + 7, this.pixelY + 12, 0);
          break;
        case 3:
          MapData.drawObject(graphics, this.frameTable[this.kind][this.state], this.frame, this.pixelX + 7, this.pixelY + 12, 0);
          break;
        case 4:

          // In phases 2 and 3 idle actors are not drawn; onEnterTile sets phase 3 when a kind-2
          // actor reaches a kind 5 cell.
          switch (GameScreen2.phase)
          {
            case 2:
            case 3:
              break draw;
            default:

              if (this.halted)
              {

                byte tid;
                if ((tid = MapData.cellIndices[GameScreen2.levelTileB[GameScreen2.level]][MapData.cellColumns[GameScreen2.level] * this.gridY + this.gridX]) != -1)
                {
                  switch (MapData.cellSpriteKinds[GameScreen2.levelTileB[GameScreen2.level]][tid])
                  {
                    case 3:
                      graphics.flush();
                      // Once the death sequence has ended, each render adds one to hitCount, and
                      // at 20 expired is set. Non-kind-2 actors also get part 0 drawn 12 pixels
                      // above their cell.
                      if (isFrameFinished(deathFrames[this.kind][this.moveDir]))
                      {
                        if (this.hitCount == 20)
                        {
                          this.expired = true;
                          break;
                        }

                        this.hitCount += 1;

                        if (this.kind != 2)
                        {
                          MapData.drawPart(graphics, 0, this.pixelX + 5, this.pixelY - 26 + 14, 0);

                        }
                      }
                      break;

                    case 4:
                      graphics.flush();
                      if (isFrameFinished(deathFrames[this.kind][this.moveDir]))
                      {

                        if (this.hitCount == 20)
                        {
                          this.expired = true;
                          break;
                        }

                        this.hitCount += 1;

                        if (this.kind != 2)
                        {
                          MapData.drawPart(graphics, 0, this.pixelX + 5, this.pixelY - 26 + 14, 0);

                        }
                      }
                      break;
                    default:
                      break;
                  }
                }

                // The effect's y is fixed from pixelY on the first render. The x sways by
                // 30×cosine/1000, so a lookup of 1000 shifts it 30 pixels left, and a step of 15
                // in angle gives one full cycle every 48 renders.
                if (this.reachedGoal && this.kind == 2)
                {
                  if (!this.anchored)
                  {
                    this.savedY = this.pixelY;
                    this.anchored = true;
                  }
                  int angleScale = MapData.lookupCosine((short) this.angle);
                  int centerX = this.pixelX - (30 * angleScale) / 1000;

                  if (this.angle > 720)
                  {
                    this.angle = 0;
                  }
                  else
                  {
                    this.angle = (short) ((this.angle + 15) % 720);
                  }
                  MapData.drawEffect(graphics, 25, centerX + 8, this.savedY, 0);

                  // rise a little each frame
                  this.savedY -= 8;

                }

                // Set by onEnterTile for actors stopped on a kind 3 or 4 cell. Directions 0 to 2
                // fall through to case 3, so every valid direction draws the death sequence, or
                // frame 36 once expired; break draw then skips the idle sprite.
                if (this.pendingAction)
                {

                  switch (this.moveDir)
                  {
                    case 0:
                    case 1:
                    case 2:
                      if (this.expired)
                      {
                        graphics.drawFrame(36, this.pixelX + 4, this.pixelY + 4 + 2);
                        break draw;
                      }
                    case 3:
                      if (this.expired)
                      {
                        graphics.drawFrame(36, this.pixelX + 4, this.pixelY + 4 + 2);
                        break draw;
                      }
                      MapData.drawObject(graphics, deathFrames[this.kind][this.moveDir], this.frame, this.pixelX + 7, this.pixelY + 6, 0);
                      break draw;
                    default:
                      break draw;
                  }
                }

                // A halted kind-2 actor with nothing pending draws no idle sprite; other kinds
                // snap to their cell and use the idle drawing below.
                if (this.kind == 2)
                {
                  break draw;
                }
                this.pixelX = (this.gridX * 14);
                this.pixelY = (this.gridY * 14);
              }

              // frame is cleared on every idle render, so the idle sprite always shows the first
              // frame of the downward sequence.
              reset();
              frames = this.frameTable[this.kind];
              MapData.drawObject(graphics, frames[1], this.frame, this.pixelX + 7, this.pixelY + 12, 0);
              break;
          }
      }

      // The stage ends only after the effect has risen past a threshold: 28 on level 50, -16
      // elsewhere. Starting from pixelY 56, savedY reaches -16 on the ninth render, which toggles
      // flip, clears trapped and calls enterStage(2).
      if (this.reachedGoal && GameScreen2.trapped)
      {
        if (GameScreen2.level == 50)
        {
          if (this.savedY > 28)
          {
            return;
          }
          this.flip = !this.flip;
        }
        else
        {
          if (this.savedY > -16)
          {
            return;
          }
          this.flip = !this.flip;
        }

        GameScreen2.trapped = false;

        GameScreen2.enterStage(2);

      }
    }

  }

  /**
   * The requested direction is stored in state first, because canEnter reads this.state rather
   * than its argument. An accepted move changes gridX/gridY at once and update slides the pixels
   * later; a refused move leaves the actor idle.
   */
  public final void setDirection(byte direction)
  {
    if (!this.halted)
    {
      this.state = direction;

      if (canEnter(direction, this.gridX, this.gridY))
      {

        switch (direction)
        {
          case 0: // Up
            this.targetY = this.gridY - 1;
            this.targetX = this.gridX;
            this.moveDir = (byte) 0;
            break;
          case 1: // Down
            this.targetY = this.gridY + 1;
            this.targetX = this.gridX;
            this.moveDir = (byte) 1;
            break;
          case 2: // Left
            this.targetX = this.gridX - 1;
            this.targetY = this.gridY;
            this.moveDir = (byte) 2;
            break;
          case 3: // Right
            this.targetX = this.gridX + 1;
            this.targetY = this.gridY;
            this.moveDir = (byte) 3;
            break;
        }
        // onEnterTile, run inside canEnter, may have halted this actor; in that case the grid move
        // is dropped and the actor stays on its current cell.
        if (!this.halted)
        {
          this.gridX = this.targetX;
          this.gridY = this.targetY;
        }
      }
      else
      {
        this.state = 4; // Stop/Idle
      }
    }
  }

  /**
   * Passability is measured from the current grid position in the direction held by state.
   * onEnterTile then applies the cell the actor is leaving, which may halt it, teleport it or set
   * state to 4. The cell at tileX/tileY is only consulted when state has become 4.
   */
  private boolean canEnter(byte direction, int tileX, int tileY)
  {
    boolean nextTile_1;
    int foundTileId;

    nextTile_1 = isPassable(this.state, this.gridX, this.gridY);
    onEnterTile(this.gridX, this.gridY); // apply the tile the actor stands on

    switch (this.state)
    {
      case 4:

        if ((foundTileId = MapData.cellIndices[GameScreen2.levelTileB[GameScreen2.level]][MapData.cellColumns[GameScreen2.level] * tileY + tileX]) > -1)
        {

          switch (MapData.cellSpriteKinds[GameScreen2.levelTileB[GameScreen2.level]][foundTileId])
          {
            // After a teleport, state is set back to the requested direction and passability is
            // rechecked from the new grid position, so the actor keeps heading the same way from
            // the destination cell.
            case 33:
              this.state = direction;
              nextTile_1 = isPassable(this.state, this.gridX, this.gridY);
              break;

            case 3:
              nextTile_1 = false;
              // Clearing canMove makes the next handleTile or onEnterTile call just restore the
              // flag, costing one tick.
              this.canMove = false;
              break;

            default:
              // For other sprite kinds, the passability computed before onEnterTile ran is
              // returned.
              return nextTile_1;
          }
        }

        break;

      default:
        nextTile_1 = isPassable(this.state, this.gridX, this.gridY);
        break;
    }

    return nextTile_1;

  }

  /**
   * Checks the neighbouring cell in the given direction; for example, direction 3 from (4,2)
   * checks (5,2). Any index that is not 0 to 3 is never passable.
   */
  public final boolean isPassable(byte direction, int tileX, int tileY)
  {
    boolean result = false;

    switch (direction)
    {
      case 0: // up
        tileY -= 1;
        break;
      case 1: // down
        tileY += 1;
        break;
      case 2: // left
        tileX -= 1;
        break;
      case 3: // right
        tileX += 1;
        break;
      default:
        return false; // not a valid direction at all
    }

    // A row-major index of 85 or more marks the actor dead and refuses the move.
    if (MapData.cellColumns[GameScreen2.level] * tileY + tileX >= 85)
    {
      this.dead = true;
      return result;
    }

    // A value of 1 in the level's C bitmap blocks every kind.
    switch (MapData.spriteBitmaps[GameScreen2.levelTileC[GameScreen2.level]][MapData.cellColumns[GameScreen2.level] * tileY + tileX])
    {
      case 1: // wall
        result = false;
        break;
      default:

        if (this.dead)
        {
          return result;
        }

        // GameScreen2.cellStatus decides the rest: -1 lets anyone pass, 0 blocks, 1 admits only
        // kind 2, 2 admits everyone but kind 4, and any other value blocks.
        switch (GameScreen2.cellStatus(tileX, tileY))
        {
          case -1:
            break;

          case 0:
            result = false;
            return result;

          case 1:
            if (this.kind != 2)
            {
              return false;
            }
            break;

          case 2:
            return this.kind != 4;

          default:
            return false;
        }

        result = true;
        break;
    }

    return (result);
  }

  /**
   * Applies the cell the actor stands on, called from canEnter before it leaves. When canMove is
   * false the cell is ignored for this call and the flag is restored.
   */
  private void onEnterTile(int x, int y)
  {
    int tileID;
    byte tileID_;

    if (this.canMove)
    {

      if ((tileID = MapData.cellIndices[GameScreen2.levelTileB[GameScreen2.level]][MapData.cellColumns[GameScreen2.level] * y + x]) != -1)
      {

        switch (MapData.cellSpriteKinds[GameScreen2.levelTileB[GameScreen2.level]][tileID])
        {
          case 3:
            // A kind 3 cell has no effect while GameScreen2.hasPairAt reports a pair at the
            // actor's position.
            if (!GameScreen2.hasPairAt(this.gridX, this.gridY))
            {
              // A kind-2 actor halts every actor and sets trapped, which update turns into the
              // goal sequence. Kind 4 actors are not halted here but still get pendingAction.
              if (this.kind == 2)
              {
                this.state = 4;

                for (int i = 0; i < GameScreen2.actors.length; i++)
                {
                  GameScreen2.actors[i].halted = true;
                  GameScreen2.actors[i].state = 4;
                }

                this.halted = true;
                GameScreen2.trapped = true;

              }
              else if (this.kind != 4)
              {
                this.state = 4;
                this.halted = true;
              }

              this.pendingAction = true;
            }
            break;

          case 4:

            if (this.kind == 2)
            {
              this.state = 4;

              // stop every actor
              for (int i = 0; i < GameScreen2.actors.length; i++)
              {
                GameScreen2.actors[i].halted = true;
                GameScreen2.actors[i].state = 4;
              }

              this.halted = true;

              GameScreen2.trapped = true;
            }
            else
            {
              this.state = 4;
              this.halted = true;
            }

            this.pendingAction = true;
            break;

          case 5:
            if (this.kind == 2)
            {
              // Only when checkCaught reports false does a kind-2 actor switch the game to phase 3
              // and enter stage 3.
              if (!GameScreen2.checkCaught())
              {
                this.state = 4;
                GameScreen2.phase = 3;

                GameScreen2.enterStage(3);
              }

            }
            break;

          case 33: // jump to another free tile of the same kind

            if (this.firstTick)
            {
              // Row-major offset of the start of row i; with 6 columns, row 2 starts at 12.
              int tmpYCord = 0;

              for (int i = 0; i < MapData.cellRows[this.level]; i++)
              {
                for (int j = 0; j < MapData.cellColumns[this.level]; j++)
                {

                  if (MapData.cellIndices[GameScreen2.levelTileB[GameScreen2.level]][tmpYCord + j] > -1)
                  {
                    boolean isThereEntity = false;

                    for (int k = 0; k < GameScreen2.actors.length; k++)
                    {

                      if (GameScreen2.actors[k].gridX == j && GameScreen2.actors[k].gridY == i)
                      {
                        isThereEntity = true;
                        break;
                      }
                    }

                    // Row-major index of the cell the actor is on, which is excluded as a
                    // destination.
                    int newPos = MapData.cellColumns[GameScreen2.level] * y + x;

                    if (MapData.cellSpriteKinds[GameScreen2.levelTileB[GameScreen2.level]][MapData.cellIndices[GameScreen2.levelTileB[GameScreen2.level]][tmpYCord + j]] == MapData.cellSpriteKinds[GameScreen2.levelTileB[GameScreen2.level]][MapData.cellIndices[GameScreen2.levelTileB[GameScreen2.level]][newPos]])
                    {

                      if (newPos != tmpYCord + j)
                      {
                        // The first other cell in row-major order with the same sprite kind and no
                        // actor on it becomes the destination, and the actor lands there idle.
                        if (!isThereEntity)
                        {
                          this.gridX = j;
                          this.gridY = i;
                          this.pixelX = this.gridX * 14;
                          this.pixelY = this.gridY * 14;

                          this.state = 4;

                          return;
                        }
                      }

                    }

                  }
                }

                tmpYCord += MapData.cellColumns[this.level];
              }
            }

          // A teleport that found no free destination falls through to here and leaves the actor
          // in place.
          default:
            break;
        }
      }
      else
      {
        // A cell with no object in the B layer and a 1 in the level's A bitmap kills the actor.
        if ((tileID_ = MapData.spriteBitmaps[GameScreen2.levelTileA[GameScreen2.level]][MapData.cellColumns[GameScreen2.level] * y + x]) == 1)
        {

          this.dead = true;
        }
      }

    }
    else
    {
      this.canMove = true;
    }

    if (!this.firstTick)
    {
      this.firstTick = true;
    }
  }

  /**
   * Runs after each snap with the direction just completed. Arrow cells 39, 40, 41 and 42 force
   * down, up, right and left and restart the animation; any other cell keeps the same direction.
   */
  private void handleTile(int direction)
  {
    int tID;
    if (this.canMove)
    {
      if ((tID = MapData.cellIndices[GameScreen2.levelTileB[GameScreen2.level]][MapData.cellColumns[GameScreen2.level] * this.gridY + this.gridX]) != -1)
      {
        // arrow tiles force a new direction
        switch (MapData.cellSpriteKinds[GameScreen2.levelTileB[GameScreen2.level]][tID])
        {
          case 39:

            this.frame = 0;
            setDirection((byte) 1);
            return;
          case 40:

            this.frame = 0;
            setDirection((byte) 0);
            return;
          case 41:

            this.frame = 0;
            setDirection((byte) 3);
            return;
          case 42:

            this.frame = 0;
            setDirection((byte) 2);
            return;
          default:
            setDirection((byte) direction);
            return; // keep moving
        }
      }
      // A cell with no object in the B layer also keeps the current direction.
      setDirection((byte) direction);
    }
    else
    {
      // A blocked actor only regains canMove here and makes no move this tick.
      this.canMove = true;
    }
  }

  /**
   * Loops a sequence: on reaching its last frame, frame returns to 0; otherwise the current frame
   * is passed to MapData and the counter advances.
   */
  private void playFrame(int frameSequence, boolean loopForever)
  {

    if (isFrameFinished(frameSequence))
    {
      // Animation complete
      reset();
    }
    else
    {
      MapData.setAnimFrame(frameSequence, this.frame, loopForever);
      this.frame++;
    }

  }

  /**
   * MapData.objectFirstFrame holds each sequence's start offset, so its length is the next entry
   * minus this one. Starts of 10 and 14 give 4 frames, finished when frame equals 3.
   */
  private boolean isFrameFinished(int frameSequence)
  {

    short startFrame = MapData.objectFirstFrame[frameSequence];
    int totalFrames = MapData.objectFirstFrame[frameSequence + 1] - startFrame;

    // Check if we have reached the last frame of the sequence
    if (this.frame == totalFrames - 1)
    {
      return true;
    }

    return false;
  }

  private void reset()
  {
    this.frame = 0;
  }

}
