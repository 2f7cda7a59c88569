/*
 * Holds map and sprite tables in static arrays, and draws and animates them. Class initialisation
 * reads every tile of /x.map through loadMapData, and loadSpriteData fills the sprite, animation
 * group, frame and part tables from /x.dat when it is called. Tiles point into shared layer
 * arrays, and each layer id selects a run-length mask, an indexed grid of entries or per-cell item
 * lists; kind 9 entries redirect through the nested tables to a final kind, id and pixel offset.
 * The draw methods scan an 11 column by 13 row window of a tile and pass images, single sprites
 * and animation groups to Graphics2. advanceFrame and its helpers keep each group's current frame
 * in frameIndices, frameCounters and frameFinished, and cosLookup maps degrees onto a 91-entry
 * quarter table.
 */
import java.io.DataInputStream;

public final class MapData {
    /**
     * Pixel size per image id, filled at the end of loadSpriteData and used for type 0 parts in
     * drawSpriteGroup.
     */
    public static final short[] imageWidths = new short[72];
    public static final short[] imageHeights = new short[72];
    /**
     * Per-sprite source rectangle: image id, flip flags, source x and y, width and height. There
     * are 167 entries, read as 8-byte records by loadSpriteData and drawn by drawSpriteFrame.
     */
    public static final byte[] spriteImages = new byte[167];
    public static final byte[] spriteFlags = new byte[167];
    public static final short[] spriteX = new short[167];
    public static final byte[] spriteY = new byte[167];
    public static final short[] spriteWidths = new short[167];
    public static final byte[] spriteHeights = new byte[167];
    /**
     * Size, origin and id for each of 52 animation groups; the frame state arrays below use the
     * same group index.
     */
    public static final short[] groupIds = new short[52];
    public static final short[] groupWidths = new short[52];
    public static final short[] groupHeights = new short[52];
    /**
     * One entry per group plus an end sentinel at index 52, so group g owns global frames
     * groupFrameStart[g] to groupFrameStart[g + 1] - 1. advanceFrame and isFrameAtEnd take the
     * frame count from that difference.
     */
    public static final short[] groupFrameStart = new short[53];
    /**
     * Holds 265 frame starts plus the end sentinel that is written after the last group is read.
     */
    public static final short[] framePartStart = new short[266];
    /**
     * Ticks each frame stays shown, indexed by global frame number and compared with frameCounters
     * in advanceFrame.
     */
    public static final byte[] frameDurations = new byte[265];
    public static final byte[] groupOriginX = new byte[52];
    public static final byte[] groupOriginY = new byte[52];
    /**
     * 301 part records stored back to back across all frames. Type 0 takes its size from the image
     * tables, and type 1 takes it from partSrcX through partHeights.
     */
    public static final byte[] partTypes = new byte[301];
    public static final byte[] partImages = new byte[301];
    public static final short[] partSrcX = new short[301];
    public static final byte[] partSrcY = new byte[301];
    public static final short[] partWidths = new short[301];
    public static final byte[] partHeights = new byte[301];
    public static final byte[] partOffsetX = new byte[301];
    public static final byte[] partOffsetY = new byte[301];
    public static final byte[] partFlipFlags = new byte[301];
    /**
     * Start of each tile's run in the nested arrays, with an end entry at index 56.
     */
    public static final short[] tileNestedStart = new short[57];
    /**
     * Nested entries reached from kind 9 cells and items. The entry's arg selects a slot here that
     * gives the real kind, the real id and a pixel offset added to the draw position.
     */
    public static final byte[] nestedTypes = new byte[56];
    public static final byte[] nestedIds = new byte[56];
    public static final byte[] nestedOffsetX = new byte[56];
    public static final byte[] nestedOffsetY = new byte[56];
    /**
     * Per-tile header bytes from the nested section of /x.map; loadMapData skips them when
     * readNested is false.
     */
    public static final byte[] tileKinds = new byte[56];
    public static final byte[] tileLayers = new byte[56];
    public static final byte[] tileCollisions = new byte[56];
    public static final byte[] tileSounds = new byte[56];
    public static final byte[] tileGroups = new byte[56];
    public static final boolean[] tileAnimated = new boolean[56];
    /**
     * A tile's layers are the layerTypes, layerIndexed and layerIds entries from
     * tileLayerStart[tile], tileLayerCount[tile] of them.
     */
    public static final short[] tileLayerStart = new short[56];
    public static final byte[] tileLayerCount = new byte[56];
    /**
     * 237 layer records shared by all tiles and appended in load order at layerCursor. layerIds
     * selects the slot in tileMasks, the cell arrays or the list arrays.
     */
    public static final byte[] layerTypes = new byte[237];
    public static final boolean[] layerIndexed = new boolean[237];
    public static final short[] layerIds = new short[237];
    /**
     * Indexed by layer id, not by tile. loadMapData allocates each row with the owning tile's cols
     * times rows cells, and ids that are never loaded stay null.
     */
    public static final byte[][] tileMasks = new byte[103][];
    /**
     * Used by indexed layers: cellKinds and cellTypes hold the entry table, and cellIndices holds
     * the row-major entry index per cell, -1 for an empty cell.
     */
    public static final byte[][] cellTypes = new byte[73][];
    public static final byte[][] cellKinds = new byte[73][];
    public static final byte[][] cellIndices = new byte[73][];
    /**
     * Used by list layers: listStarts has cellCount + 1 offsets, so cell c owns items
     * listStarts[c] to listStarts[c + 1] - 1. Each item gives an entry index into listKinds and
     * listArgs, plus a pixel offset.
     */
    public static final byte[][] listStarts = new byte[61][];
    public static final byte[][] listIndices = new byte[61][];
    public static final byte[][] listKinds = new byte[61][];
    public static final byte[][] listArgs = new byte[61][];
    public static final byte[][] listOffsetX = new byte[61][];
    public static final byte[][] listOffsetY = new byte[61][];
    /**
     * Row-major byte grid per tile, cols times rows; in the file it is followed by the tile's
     * layers.
     */
    public static final byte[][] tileImages = new byte[56][];
    public static final byte[] tileImageKinds = new byte[56];
    /**
     * Grid size and pixel step per cell; the draw methods place cell (col, row) at col * tileStepX
     * and row * tileStepY.
     */
    public static final short[] tileCols = new short[56];
    public static final short[] tileRows = new short[56];
    public static final short[] tileStepX = new short[56];
    public static final short[] tileStepY = new short[56];
    public static final byte[] tileFlags = new byte[56];
    public static final short[] tileCounts = new short[56];
    /**
     * Next free slot in the layer arrays. This class only ever advances it, so each loadMapData
     * call appends after whatever earlier calls wrote.
     */
    public static short layerCursor = 0;
    public static int wandererCount = 0;
    /**
     * Per-group tick count since the current frame began; advanceFrame subtracts the frame's
     * duration once the count reaches it.
     */
    private static int[] frameCounters;
    /**
     * Current frame of each group, counted from the group's first frame.
     */
    public static final int[] frameIndices;
    /**
     * Set when a non-looping group cannot step any further. advanceFrame then does nothing until
     * resetFrameState clears the flag.
     */
    private static final boolean[] frameFinished;
    /**
     * Whether a group wraps around at either end; the static block sets it to true for every
     * group.
     */
    private static final boolean[] frameLoops;
    /**
     * 91 fixed-point values for whole degrees 0 to 90, rising from 0 to 1024. cosLookup folds
     * every angle onto this quarter.
     */
    private static final int[] cosineTable;

    static {
        // Frame state for all 52 groups starts at frame 0 with counter 0, not finished and
        // looping.
        frameCounters = new int[52];
        frameIndices = new int[52];
        frameFinished = new boolean[52];
        frameLoops = new boolean[52];
        for (int i = 0; i < 52; i++) {
            frameLoops[i] = true;
        }
        // Runs during class initialisation with no tile filter and with nested data, so every tile
        // and layer is read before any static method runs. loadSpriteData is not called here, so
        // the sprite and group tables stay zero until it runs.
        loadMapData(-1, true);
        cosineTable = new int[]{
            0, 17, 35, 53, 71, 89, 107, 124, 142, 160,
            177, 195, 212, 230, 247, 265, 282, 299, 316, 333,
            350, 366, 383, 400, 416, 432, 448, 464, 480, 496,
            511, 527, 542, 557, 572, 587, 601, 616, 630, 644,
            658, 671, 685, 698, 711, 724, 736, 748, 760, 772,
            784, 795, 806, 817, 828, 838, 848, 858, 868, 877,
            886, 895, 904, 912, 920, 928, 935, 942, 949, 955,
            962, 968, 973, 979, 984, 989, 993, 997, 1001,
            1005, 1008, 1011, 1014, 1016, 1018, 1020, 1021,
            1022, 1023, 1023, 1024
        };
    }

    /**
     * Reads sprites, then animation groups with their frames and parts, then the 72 image widths
     * and the 72 image heights. Field order must match the file byte for byte. Any exception stops
     * loading silently, and entries not yet reached keep their old values.
     */
    public static void loadSpriteData() {
        // The stream is opened outside the try block, so only failures during reading are
        // swallowed.
        DataInputStream stream = ResourceLoader.openStream("/x.dat");
        try {
            // Each sprite record is 8 bytes: image, flags, x as a short, y, width as a short,
            // height.
            for (int i = 0; i < 167; ++i) {
                spriteImages[i] = stream.readByte();
                spriteFlags[i] = stream.readByte();
                spriteX[i] = stream.readShort();
                spriteY[i] = stream.readByte();
                spriteWidths[i] = stream.readShort();
                spriteHeights[i] = stream.readByte();
            }

            // Running global frame and part positions. The file gives only counts, and each
            // group's frames and each frame's parts are laid out right after the previous ones.
            short frameOffset = 0;
            short partOffset = 0;

            for (int group = 0; group < 52; ++group) {
                groupIds[group] = stream.readShort();
                groupWidths[group] = stream.readShort();
                groupHeights[group] = stream.readShort();
                groupOriginX[group] = stream.readByte();
                groupOriginY[group] = stream.readByte();
                // Counts are given per group and per frame. If the totals pass 265 frames or 301
                // parts, an index exception ends loading and the image size tables stay unread.
                short frameCount = stream.readShort();
                groupFrameStart[group] = frameOffset;

                for (int frame = 0; frame < frameCount; ++frame) {
                    frameDurations[frameOffset + frame] = stream.readByte();
                    short partCount = stream.readShort();
                    // A frame's parts are framePartStart[f] up to framePartStart[f + 1] - 1.
                    framePartStart[frameOffset + frame] = partOffset;

                    for (int part = 0; part < partCount; ++part) {
                        // Each part record is 11 bytes, in this field order.
                        partTypes[partOffset + part] = stream.readByte();
                        partImages[partOffset + part] = stream.readByte();
                        partSrcX[partOffset + part] = stream.readShort();
                        partSrcY[partOffset + part] = stream.readByte();
                        partWidths[partOffset + part] = stream.readShort();
                        partHeights[partOffset + part] = stream.readByte();
                        partOffsetX[partOffset + part] = stream.readByte();
                        partOffsetY[partOffset + part] = stream.readByte();
                        partFlipFlags[partOffset + part] = stream.readByte();
                    }

                    partOffset += partCount;
                }

                frameOffset += frameCount;
            }

            // End sentinels, so the last group and the last frame find their lengths by the same
            // subtraction as the others.
            groupFrameStart[52] = frameOffset;
            framePartStart[265] = partOffset;

            // Indexed by the image id of type 0 parts in drawSpriteGroup.
            for (int i = 0; i < 72; ++i) {
                imageWidths[i] = stream.readShort();
            }

            for (int i = 0; i < 72; ++i) {
                imageHeights[i] = stream.readShort();
            }

            // close is reached only when every read succeeds.
            stream.close();
        } catch (Exception e) {
        }
    }

    /**
     * Reads /x.map in this order: a header, the per-tile nested section, then each tile's grid and
     * layers. An onlyTile of -1 loads all tiles; otherwise the other tiles are skipped by their
     * sizes and the loop stops after onlyTile. Any exception ends loading silently.
     */
    private static void loadMapData(int onlyTile, boolean readNested) {
        DataInputStream stream = ResourceLoader.openStream("/x.map");

        try {
            // The first int is read and discarded. Next come the byte size of the nested section
            // and one byte size per tile, which are used only to skip unwanted blocks.
            stream.readInt();
            int nestedSize = stream.readInt();
            int[] tileSizes = new int[56];

            for (int i = 0; i < 56; ++i) {
                tileSizes[i] = stream.readInt();
            }

            // Skipping keeps the stream aligned with the tile section when the nested tables are
            // not wanted.
            if (!readNested) {
                stream.skip(nestedSize);
            } else {
                short nestedOffset = 0;

                for (int tile = 0; tile < 56; ++tile) {
                    // Each tile's nested block is 6 header bytes, a short count, then 4 bytes per
                    // nested entry.
                    tileKinds[tile] = stream.readByte();
                    tileLayers[tile] = stream.readByte();
                    tileCollisions[tile] = stream.readByte();
                    tileSounds[tile] = stream.readByte();
                    tileGroups[tile] = stream.readByte();
                    // Only a byte of exactly 1 counts as animated.
                    tileAnimated[tile] = stream.readByte() == 1;
                    tileNestedStart[tile] = nestedOffset;
                    short nestedCount = stream.readShort();

                    for (int n = 0; n < nestedCount; ++n) {
                        nestedTypes[nestedOffset + n] = stream.readByte();
                        nestedIds[nestedOffset + n] = stream.readByte();
                        nestedOffsetX[nestedOffset + n] = stream.readByte();
                        nestedOffsetY[nestedOffset + n] = stream.readByte();
                    }

                    nestedOffset += nestedCount;
                }

                // The end entry is set to 56, the length of the nested arrays, rather than to the
                // running offset.
                tileNestedStart[56] = 56;
            }

            for (int tile = 0; tile < 56; ++tile) {
                // With a tile filter, each other tile's block is skipped whole by its size from
                // the header, so tileSizes must cover that tile's grid and all of its layers.
                if (onlyTile != -1 && onlyTile != tile) {
                    stream.skip(tileSizes[tile]);
                } else {
                    // The tile header is 12 bytes: image kind, cols, rows, step x, step y, flags
                    // and count.
                    tileImageKinds[tile] = stream.readByte();
                    tileCols[tile] = stream.readShort();
                    tileRows[tile] = stream.readShort();
                    tileStepX[tile] = stream.readShort();
                    tileStepY[tile] = stream.readShort();
                    tileFlags[tile] = stream.readByte();
                    tileCounts[tile] = stream.readShort();
                    // cellCount is the size of every per-layer grid of this tile, and the decoders
                    // below fill exactly that many cells; 20 cols by 15 rows gives 300.
                    int cellCount = tileCols[tile] * tileRows[tile];
                    tileImages[tile] = new byte[cellCount];

                    for (int row = 0; row < tileRows[tile]; ++row) {
                        int rowStart = row * tileCols[tile];

                        for (int col = 0; col < tileCols[tile]; ++col) {
                            tileImages[tile][col + rowStart] = stream.readByte();
                        }
                    }

                    // The tile's layers take the next layerCount slots from layerCursor, and the
                    // cursor advances only after all of them are read.
                    tileLayerStart[tile] = layerCursor;
                    short layerCount = stream.readShort();
                    tileLayerCount[tile] = (byte) layerCount;

                    for (int layer = 0; layer < layerCount; ++layer) {
                        byte layerType = layerTypes[layerCursor + layer] = stream.readByte();
                        // As with tileAnimated, only a byte of 1 marks the layer as indexed.
                        boolean indexed = layerIndexed[layerCursor + layer] = stream.readByte() == 1;
                        short layerId = layerIds[layerCursor + layer] = stream.readShort();
                        // Layer type 2 is decoded into tileMasks, type 0 indexed into the cell
                        // arrays, and type 0 otherwise into the list arrays. Other layer types
                        // carry no data after these four bytes.
                        if (layerType == 2) {
                            // run-length mask: non-negative runs fill 1, negative runs fill 0
                            tileMasks[layerId] = new byte[cellCount];
                            byte[] mask = tileMasks[layerId];
                            int pos = 0;

                            do {
                                byte run;
                                boolean solid;
                                int length;
                                // Example with cellCount 6: bytes 3, -2, 1 give 1, 1, 1, 0, 0, 1.
                                // A run byte of 0 is consumed and fills nothing, and a run that
                                // passes cellCount throws, which ends loading.
                                solid = (run = stream.readByte()) >= 0;
                                length = solid ? run : -run;

                                for (int r = 0; r < length; ++r) {
                                    mask[pos] = (byte) (solid ? 1 : 0);
                                    ++pos;
                                }
                            } while (pos < cellCount);
                        }

                        if (layerType == 0 && indexed) {
                            // The entry table comes first: entryCount pairs of kind and type,
                            // which the cellIndices values then select.
                            short entryCount = stream.readShort();
                            cellKinds[layerId] = new byte[entryCount];
                            cellTypes[layerId] = new byte[entryCount];

                            for (int e = 0; e < entryCount; ++e) {
                                cellKinds[layerId][e] = stream.readByte();
                                cellTypes[layerId][e] = stream.readByte();
                            }

                            int pos = 0;
                            cellIndices[layerId] = new byte[cellCount];

                            // negative: run of empty cells; positive: one cell with entry + 1;
                            // zero: run length followed by entry + 1
                            do {
                                // Example: bytes -3, 5, 0, 4, 2 give -1, -1, -1, 4, 1, 1, 1, 1. A
                                // code of 5 stores entry 4, and a code of 0 repeats one entry for
                                // the given length.
                                byte code;
                                if ((code = stream.readByte()) < 0) {
                                    int length = code * -1;

                                    for (int r = 0; r < length; ++r) {
                                        cellIndices[layerId][pos] = -1;
                                        ++pos;
                                    }
                                } else if (code > 0) {
                                    cellIndices[layerId][pos] = (byte) (code - 1);
                                    ++pos;
                                } else {
                                    byte length = stream.readByte();
                                    byte entry = (byte) (stream.readByte() - 1);

                                    for (int r = 0; r < length; ++r) {
                                        cellIndices[layerId][pos] = entry;
                                        ++pos;
                                    }
                                }
                            } while (pos < cellCount);
                        }

                        if (layerType == 0 && !indexed) {
                            // itemCount sizes the item arrays; if the codes place more items than
                            // that, an index exception ends loading.
                            int itemCount = stream.readInt();
                            listStarts[layerId] = new byte[cellCount + 1];
                            // itemOffset is the running item position, so each cell's start equals
                            // the number of items placed before it.
                            byte itemOffset = 0;
                            short entryCount = stream.readShort();
                            listKinds[layerId] = new byte[entryCount];
                            listArgs[layerId] = new byte[entryCount];

                            for (int e = 0; e < entryCount; ++e) {
                                listKinds[layerId][e] = stream.readByte();
                                listArgs[layerId][e] = stream.readByte();
                            }

                            int pos = 0;
                            listIndices[layerId] = new byte[itemCount];
                            listOffsetX[layerId] = new byte[itemCount];
                            listOffsetY[layerId] = new byte[itemCount];

                            // negative: run of cells without items; otherwise item count (zero: read next byte)
                            do {
                                // Example over 4 cells: bytes -2, then 1 with one item, then 0 and
                                // 2 with two items, give listStarts 0, 0, 0, 1 and the end entry
                                // 3.
                                byte code;
                                if ((code = stream.readByte()) < 0) {
                                    int length = code * -1;

                                    for (int r = 0; r < length; ++r) {
                                        listStarts[layerId][pos] = itemOffset;
                                        ++pos;
                                    }
                                } else {
                                    byte count;
                                    if ((count = code) == 0) {
                                        count = stream.readByte();
                                    }

                                    // A cell whose code is 0 followed by a count of 0 gets the
                                    // same start as the next cell, so it holds no items.
                                    listStarts[layerId][pos] = itemOffset;

                                    for (int e = 0; e < count; ++e) {
                                        listIndices[layerId][itemOffset + e] = stream.readByte();
                                        listOffsetX[layerId][itemOffset + e] = stream.readByte();
                                        listOffsetY[layerId][itemOffset + e] = stream.readByte();
                                    }

                                    itemOffset += count;
                                    ++pos;
                                }
                            } while (pos < cellCount);
                            // The end entry closes the last cell's range.
                            listStarts[layerId][cellCount] = itemOffset;
                        }
                    }

                    layerCursor += layerCount;
                    // With a tile filter the loop stops after that tile, so later tiles are
                    // neither read nor skipped.
                    if (tile == onlyTile) {
                        break;
                    }
                }
            }

            // close runs only when every read succeeded.
            stream.close();
        } catch (Exception e) {
        }
    }

    /**
     * Builds one Player for each cell whose entry type is 1, 2, 6, 7, 8 or 9. It reads the layer
     * GameScreen.cellLayers[GameScreen.level], using this tile's column and row counts.
     * wandererCount ends up as the number of type 8 and type 9 objects.
     */
    public static Player[] collectObjects(int tile, int reserved) {
        // Two passes over the same layer: countObjects sizes the array first. Its type filter must
        // match the switch below, or the array is too short or ends in nulls.
        Player[] objects = new Player[countObjects(tile)];
        int rowStart = 0;
        int count = 0;
        wandererCount = 0;

        for (int row = 0; row < tileRows[tile]; ++row) {
            for (int col = 0; col < tileCols[tile]; ++col) {
                // An index of -1 marks an empty cell; any other value selects the entry whose type
                // picks the object.
                if (cellIndices[GameScreen.cellLayers[GameScreen.level]][rowStart + col] > -1) {
                    // Cell types map to the third Player argument as 1 to 2, 2 to 1, 6 to 0, 7 to
                    // 3, and both 8 and 9 to 4, with 0 or 2 as the last argument. Player receives
                    // the row before the column.
                    switch (cellTypes[GameScreen.cellLayers[GameScreen.level]][cellIndices[GameScreen.cellLayers[GameScreen.level]][rowStart + col]]) {
                        case 1:
                            objects[count++] = new Player(row, col, (byte) 2, tile, -1);
                            break;
                        case 2:
                            objects[count++] = new Player(row, col, (byte) 1, tile, -1);
                            break;
                        case 6:
                            objects[count++] = new Player(row, col, (byte) 0, tile, -1);
                            break;
                        case 7:
                            objects[count++] = new Player(row, col, (byte) 3, tile, -1);
                            break;
                        case 8:
                            objects[count++] = new Player(row, col, (byte) 4, tile, 0);
                            ++wandererCount;
                            break;
                        case 9:
                            objects[count++] = new Player(row, col, (byte) 4, tile, 2);
                            ++wandererCount;
                    }
                }
            }

            // rowStart steps by tileCols, so rowStart + col is the row-major index that
            // loadMapData decoded.
            rowStart += tileCols[tile];
        }

        return objects;
    }

    /**
     * Counts the cells that collectObjects will turn into objects, using the same layer and the
     * same six types.
     */
    private static int countObjects(int tile) {
        int rowStart = 0;
        int count = 0;

        for (int row = 0; row < tileRows[tile]; ++row) {
            for (int col = 0; col < tileCols[tile]; ++col) {
                if (cellIndices[GameScreen.cellLayers[GameScreen.level]][rowStart + col] > -1) {
                    switch (cellTypes[GameScreen.cellLayers[GameScreen.level]][cellIndices[GameScreen.cellLayers[GameScreen.level]][rowStart + col]]) {
                        case 1:
                        case 2:
                        case 6:
                        case 7:
                        case 8:
                        case 9:
                            ++count;
                    }
                }
            }

            rowStart += tileCols[tile];
        }

        return count;
    }

    /**
     * Clears only the frame index; unlike resetFrameState, it leaves the tick counter and the
     * finished flag as they are.
     */
    public static void resetFrame(int group) {
        frameIndices[group] = 0;
    }

    /**
     * Advances the animation group of each kind 3 entry in the 11 by 13 window, once per cell or
     * item that refers to it, so a group used by three cells moves three ticks per call. Tile ids
     * of 56 and above do nothing. The window indexes row * tileCols + col, so the tile needs at
     * least 11 columns and 13 rows.
     */
    public static void advanceTileFrames(int tile) {
        if (tile >= 56) {
            return;
        } else {
            // Layers are visited from last to first, the same order drawTileLayers uses.
            for (int layer = tileLayerCount[tile] - 1; layer >= 0; --layer) {
                byte layerType = layerTypes[tileLayerStart[tile] + layer];
                boolean indexed = layerIndexed[tileLayerStart[tile] + layer];
                short layerId = layerIds[tileLayerStart[tile] + layer];
                if (layerType == 0 && indexed) {
                    for (int col = 0; col < 11; ++col) {
                        for (int row = 0; row < 13; ++row) {
                            int cell = row * tileCols[tile] + col;
                            if (cellIndices[layerId][cell] >= 0) {
                                byte kind = cellKinds[layerId][cellIndices[layerId][cell]];
                                byte arg = cellTypes[layerId][cellIndices[layerId][cell]];
                                // Kind 9 swaps in the nested entry's kind and id; the nested
                                // offset matters only when drawing.
                                if (kind == 9) {
                                    kind = nestedTypes[arg];
                                    arg = nestedIds[arg];
                                }

                                // Cells whose type is 1, 2, 6, 7, 8 or 9 are left alone; these are
                                // the types that collectObjects turns into Player objects.
                                if (kind == 3 && cellIndices[layerId][cell] != -1) {
                                    switch (cellTypes[layerId][cellIndices[layerId][cell]]) {
                                        case 1:
                                        case 2:
                                        case 6:
                                        case 7:
                                        case 8:
                                        case 9:
                                            break;
                                        default:
                                            // A reverse value of false steps forward.
                                            advanceFrame(arg, false);
                                    }
                                }
                            }
                        }
                    }
                }

                // List layers run the same checks for each item; the type test still reads this
                // layer id's cellIndices and cellTypes rows.
                if (layerType == 0 && !indexed) {
                    for (int col = 0; col < 11; ++col) {
                        for (int row = 0; row < 13; ++row) {
                            int cell = row * tileCols[tile] + col;

                            for (int item = listStarts[layerId][cell]; item < listStarts[layerId][cell + 1];
                                    ++item) {
                                byte kind = listKinds[layerId][listIndices[layerId][item]];
                                byte arg = listArgs[layerId][listIndices[layerId][item]];
                                if (kind == 9) {
                                    kind = nestedTypes[arg];
                                    arg = nestedIds[arg];
                                }

                                if (kind == 3 && cellIndices[layerId][cell] != -1) {
                                    switch (cellTypes[layerId][cellIndices[layerId][cell]]) {
                                        case 1:
                                        case 2:
                                        case 6:
                                        case 7:
                                        case 8:
                                        case 9:
                                            break;
                                        default:
                                            advanceFrame(arg, false);
                                    }
                                }
                            }
                        }
                    }
                }
            }

        }
    }

    /**
     * Draws every type 0 layer of the tile, last layer first, over the 11 by 13 window, placing
     * each cell at col * tileStepX - scrollX and row * tileStepY - scrollY. Tile ids of 56 and
     * above draw nothing.
     */
    public static void drawTileLayers(Graphics2 g, int tile, int scrollX, int scrollY) {
        if (tile >= 56) {
            return;
        } else {
            for (int layer = tileLayerCount[tile] - 1; layer >= 0; --layer) {
                byte layerType = layerTypes[tileLayerStart[tile] + layer];
                boolean indexed = layerIndexed[tileLayerStart[tile] + layer];
                short layerId = layerIds[tileLayerStart[tile] + layer];
                if (layerType == 0 && indexed) {
                    for (int col = 0; col < 11; ++col) {
                        for (int row = 0; row < 13; ++row) {
                            int cell = row * tileCols[tile] + col;
                            if (cellIndices[layerId][cell] >= 0) {
                                int x = col * tileStepX[tile] - scrollX;
                                int y = row * tileStepY[tile] - scrollY;
                                byte kind = cellKinds[layerId][cellIndices[layerId][cell]];
                                byte arg = cellTypes[layerId][cellIndices[layerId][cell]];
                                // Kind 9 redirects through the nested tables; the nested pixel
                                // offset is added before the id is replaced.
                                if (kind == 9) {
                                    kind = nestedTypes[arg];
                                    x += nestedOffsetX[arg];
                                    y += nestedOffsetY[arg];
                                    arg = nestedIds[arg];
                                }

                                // Kind 0 is a plain image by id. Ids 58 to 61 are not drawn, 42
                                // and 65 are drawn after g.reset(), and every other id is drawn
                                // directly.
                                if (kind == 0) {
                                    if ((arg < 58 || arg > 61) && arg != 42 && arg != 65) {
                                        g.drawImage(arg, x, y);
                                    }

                                    if (arg == 42 || arg == 65) {
                                        g.reset();
                                        g.drawImage(arg, x, y);
                                    }
                                } else if (kind == 1) {
                                    // Kind 1 is a single sprite, drawn with no extra flip.
                                    drawSpriteFrame(g, arg, x, y, 0);
                                } else if (kind == 3 && cellIndices[layerId][cell] != -1) {
                                    // Kind 3 draws the group's current frame from frameIndices
                                    // unless the cell type is an object type. Type 15 is also
                                    // skipped here in indexed layers, but not in list layers.
                                    switch (cellTypes[layerId][cellIndices[layerId][cell]]) {
                                        case 1:
                                        case 2:
                                        case 6:
                                        case 7:
                                        case 8:
                                        case 9:
                                        case 15:
                                            break;
                                        default:
                                            drawSpriteAtFrame(g, arg, x, y, 0);
                                    }
                                }
                            }
                        }
                    }
                }

                if (layerType == 0 && !indexed) {
                    for (int col = 0; col < 11; ++col) {
                        for (int row = 0; row < 13; ++row) {
                            int cell = row * tileCols[tile] + col;
                            int cellX = col * tileStepX[tile] - scrollX;
                            int cellY = row * tileStepY[tile] - scrollY;

                            for (int item = listStarts[layerId][cell]; item < listStarts[layerId][cell + 1];
                                    ++item) {
                                // A list item adds its own pixel offset to the cell position
                                // before any nested offset is applied.
                                int x = cellX + listOffsetX[layerId][item];
                                int y = cellY + listOffsetY[layerId][item];
                                byte kind = listKinds[layerId][listIndices[layerId][item]];
                                byte arg = listArgs[layerId][listIndices[layerId][item]];
                                if (kind == 9) {
                                    kind = nestedTypes[arg];
                                    x += nestedOffsetX[arg];
                                    y += nestedOffsetY[arg];
                                    arg = nestedIds[arg];
                                }

                                if (kind == 0) {
                                    if ((arg < 58 || arg > 61) && arg != 42 && arg != 65) {
                                        g.drawImage(arg, x, y);
                                    }

                                    if (arg == 42 || arg == 65) {
                                        g.reset();
                                        g.drawImage(arg, x, y);
                                    }
                                } else if (kind == 1) {
                                    drawSpriteFrame(g, arg, x, y, 0);
                                } else if (kind == 3 && cellIndices[layerId][cell] != -1) {
                                    switch (cellTypes[layerId][cellIndices[layerId][cell]]) {
                                        case 1:
                                        case 2:
                                        case 6:
                                        case 7:
                                        case 8:
                                        case 9:
                                            break;
                                        default:
                                            drawSpriteAtFrame(g, arg, x, y, 0);
                                    }
                                }
                            }
                        }
                    }
                }
            }

        }
    }

    /**
     * Restarts a group fully: frame 0, counter 0, and the finished flag cleared so that
     * advanceFrame moves it again.
     */
    public static void resetFrameState(int group) {
        frameIndices[group] = 0;
        frameCounters[group] = 0;
        frameFinished[group] = false;
    }

    private static void markFrameFinished(int group) {
        frameFinished[group] = true;
    }

    /**
     * True when the current index is the group's last frame. For example, starts of 10 and 14 give
     * four frames, so index 3 is the end.
     */
    public static boolean isFrameAtEnd(int group) {
        return groupFrameStart[group + 1] - groupFrameStart[group] - 1 == frameIndices[group];
    }

    /**
     * Sets the index, then ticks once through advanceFrame. With a duration of 1 and a counter of
     * 0, setFrame(g, 2, false) leaves the group on frame 3. A finished group gets the index but no
     * tick.
     */
    public static void setFrame(int group, int frame, boolean reverse) {
        frameIndices[group] = frame;
        advanceFrame(group, reverse);
    }

    public static void advanceFrame(int group, boolean reverse) {
        // A finished group keeps its frame and counter untouched.
        if (frameFinished[group]) {
            return;
        } else {
            int frame = frameIndices[group];
            int counter = frameCounters[group];
            short firstFrame = groupFrameStart[group];
            int frameCount = groupFrameStart[group + 1] - firstFrame;
            // The duration comes from the frame shown before the step, and the frame index is
            // relative to firstFrame.
            byte duration = frameDurations[firstFrame + frame];
            // Example with duration 3 and counter 0: the first two calls only raise the counter,
            // and the third brings it to 3, subtracts 3 and steps. A duration of 0 or less steps
            // on every call.
            ++counter;
            if (reverse) {
                if (counter >= duration) {
                    counter -= duration;
                    if (frameLoops[group]) {
                        // Looping wraps around: going in reverse from frame 0 of a 4-frame group
                        // gives (0 - 1 + 4) % 4 = 3.
                        frame = (frame - 1 + frameCount) % frameCount;
                    } else if (frame > 0) {
                        --frame;
                    } else {
                        // Without looping, reaching frame 0 marks the group finished instead of
                        // moving it.
                        markFrameFinished(group);
                    }
                }
            } else if (counter >= duration) {
                counter -= duration;
                if (frameLoops[group]) {
                    // Looping forward from frame 3 of 4 gives (3 + 1) % 4 = 0.
                    frame = (frame + 1) % frameCount;
                } else if (frame < frameCount - 1) {
                    ++frame;
                } else {
                    markFrameFinished(group);
                }
            }

            // Both values are written back together, so each call stores the ticked counter even
            // when no step happened.
            frameIndices[group] = frame;
            frameCounters[group] = counter;
        }
    }

    /**
     * Draws one sprite rectangle, combining spriteFlags with flip by XOR, so a flip equal to the
     * stored flags gives 0. g.reset() follows every draw.
     */
    public static void drawSpriteFrame(Graphics2 g, int sprite, int x, int y, int flip) {
        g.drawRegion(spriteImages[sprite], x, y, spriteWidths[sprite], spriteHeights[sprite],
                spriteX[sprite], spriteY[sprite], spriteFlags[sprite] ^ flip);
        g.reset();
    }

    /**
     * Draws the group at its current frame from frameIndices.
     */
    public static void drawSpriteAtFrame(Graphics2 g, int group, int x, int y, int flip) {
        drawSpriteGroup(g, group, frameIndices[group], x, y, flip);
    }

    /**
     * Draws every part of one frame of a group, with the frame counted from the group's first
     * frame and the group origin placed at (x, y). flip 1 mirrors positions horizontally and 2
     * vertically, and the same value is XORed into each part's flags.
     */
    public static void drawSpriteGroup(Graphics2 g, int group, int frame, int x, int y, int flip) {
        short groupWidth = groupWidths[group];
        short groupHeight = groupHeights[group];
        int drawX = 0;
        int drawY = 0;
        int originX = groupOriginX[group];
        int originY = groupOriginY[group];
        // Flipping mirrors the origin inside the group box; for flip 1, a width of 32 and an
        // originX of 8 give an originX of 24.
        if (flip == 1) {
            originX = groupWidth - originX;
        } else if (flip == 2) {
            originY = groupHeight - originY;
        }

        short firstFrame = groupFrameStart[group];
        // The next frame's start, or the sentinel for the last frame, ends this frame's parts.
        short partEnd = framePartStart[firstFrame + frame + 1];

        for (int part = framePartStart[firstFrame + frame]; part < partEnd; ++part) {
            byte image = partImages[part];
            short width;
            short height;
            short srcX;
            byte srcY;
            short drawHeight;
            // Type 0 parts take their size from imageWidths and imageHeights by image id, with
            // zero source values. Type 1 parts take all four values from their own part arrays.
            // Any other type gets zero sizes.
            if (partTypes[part] == 0) {
                width = imageWidths[image];
                height = imageHeights[image];
                drawHeight = height;
                srcX = 0;
                srcY = 0;
            } else if (partTypes[part] == 1) {
                srcX = partSrcX[part];
                srcY = partSrcY[part];
                width = partWidths[part];
                drawHeight = partHeights[part];
            } else {
                width = 0;
                height = 0;
                drawHeight = height;
                srcX = 0;
                srcY = 0;
            }

            // Example: groupWidth 32, part offset 4, width 10, origin 8. Unflipped, the part lands
            // at x + 4 - 8 = x - 4; with flip 1 it lands at 32 - 4 - 10 - 24 = x - 6. For a flip
            // other than 0, 1 or 2, drawX and drawY keep their previous values, which are 0 for
            // the first part.
            if (flip == 0) {
                drawX = partOffsetX[part];
                drawY = partOffsetY[part];
            } else if (flip == 1) {
                drawX = groupWidth - partOffsetX[part] - width;
                drawY = partOffsetY[part];
            } else if (flip == 2) {
                drawX = partOffsetX[part];
                drawY = groupHeight - partOffsetY[part] - drawHeight;
            }

            g.drawRegion(image, drawX - originX + x, drawY - originY + y, width, drawHeight, srcX, srcY,
                    partFlipFlags[part] ^ flip);
        }
    }

    /**
     * Draws one list layer by id with no scroll, using the tile only for its column count and cell
     * steps. Kind 0 images are drawn after g.reset() with no ids left out, and kind 1 draws a
     * sprite; other kinds, including animation groups, are not drawn. Tile ids of 56 and above
     * draw nothing.
     */
    public static void drawListLayer(Graphics2 g, int tile, int layerId) {
        if (tile >= 56) {
            return;
        } else {
            for (int col = 0; col < 11; ++col) {
                for (int row = 0; row < 13; ++row) {
                    int cell = row * tileCols[tile] + col;
                    int cellX = col * tileStepX[tile];
                    int cellY = row * tileStepY[tile];

                    for (int item = listStarts[layerId][cell]; item < listStarts[layerId][cell + 1]; ++item) {
                        int x = cellX + listOffsetX[layerId][item];
                        int y = cellY + listOffsetY[layerId][item];
                        byte kind = listKinds[layerId][listIndices[layerId][item]];
                        byte arg = listArgs[layerId][listIndices[layerId][item]];
                        if (kind == 9) {
                            kind = nestedTypes[arg];
                            x += nestedOffsetX[arg];
                            y += nestedOffsetY[arg];
                            arg = nestedIds[arg];
                        }

                        switch (kind) {
                            case 0:
                                g.reset();
                                g.drawImage(arg, x, y);
                                break;
                            case 1:
                                drawSpriteFrame(g, arg, x, y, 0);
                        }
                    }
                }
            }

        }
    }

    /**
     * Draws only the layers of the tile whose id equals layerId, interleaving GameScreen.sprites with
     * the cell contents.
     */
    public static void drawSpriteLayer(Graphics2 g, int tile, int layerId) {
        if (tile >= 56) {
            return;
        } else {
            // Only layers whose id equals layerId are drawn. Their positions come from the tile,
            // and cell positions have no scroll offset.
            for (int layer = tileLayerCount[tile] - 1; layer >= 0; --layer) {
                byte layerType = layerTypes[tileLayerStart[tile] + layer];
                boolean indexed = layerIndexed[tileLayerStart[tile] + layer];
                if (layerIds[tileLayerStart[tile] + layer] == layerId) {
                    if (layerType == 0 && !indexed) {
                        for (int col = 0; col < 11; ++col) {
                            for (int row = 0; row < 13; ++row) {
                                int cell = row * tileCols[tile] + col;
                                int cellX = col * tileStepX[tile];
                                int cellY = row * tileStepY[tile];
                                // Below tile 30, each cell's sprites are drawn just before that
                                // cell's items, so items in later cells of the column-by-column
                                // scan can cover them. From tile 30 on, sprites are drawn after
                                // the whole layer, above every item.
                                if (tile < 30) {
                                    for (int i = 0; i < GameScreen.sprites.length; ++i) {
                                        // A moving sprite is drawn at the cell one column before
                                        // its own, unless GameScreen.collided. A sprite that is standing
                                        // still is drawn at its own column.
                                        if (GameScreen.sprites[i].moveDir != 4 && GameScreen.sprites[i].tileY == row
                                                && GameScreen.sprites[i].tileX == col + 1 && !GameScreen.collided) {
                                            GameScreen.sprites[i].draw(g);
                                        }
                                    }

                                    // Standing sprites, with moveDir 4, go after the moving ones
                                    // for the same cell. Only sprites with tileY from 0 to 12 are
                                    // reached: moving ones with tileX from 1 to 11 and standing
                                    // ones with tileX from 0 to 10.
                                    for (int i = 0; i < GameScreen.sprites.length; ++i) {
                                        if (GameScreen.sprites[i].moveDir == 4 && GameScreen.sprites[i].tileY == row
                                                && GameScreen.sprites[i].tileX == col) {
                                            GameScreen.sprites[i].draw(g);
                                        }
                                    }
                                }

                                for (int item = listStarts[layerId][cell];
                                        item < listStarts[layerId][cell + 1]; ++item) {
                                    int x = cellX + listOffsetX[layerId][item];
                                    int y = cellY + listOffsetY[layerId][item];
                                    byte kind = listKinds[layerId][listIndices[layerId][item]];
                                    byte arg = listArgs[layerId][listIndices[layerId][item]];
                                    if (kind == 9) {
                                        kind = nestedTypes[arg];
                                        x += nestedOffsetX[arg];
                                        y += nestedOffsetY[arg];
                                        arg = nestedIds[arg];
                                    }

                                    // Only kind 0 is drawn here. Ids 58 to 61 and 27 are left out,
                                    // but g.reset() still runs for them.
                                    switch (kind) {
                                        case 0:
                                            g.reset();
                                            if (arg >= 58 && arg <= 61 || arg == 27) {
                                                break;
                                            }

                                            g.drawImage(arg, x, y);
                                    }
                                }
                            }
                        }

                        if (tile >= 30) {
                            for (int col = 0; col < 11; ++col) {
                                for (int row = 0; row < 13; ++row) {
                                    for (int i = 0; i < GameScreen.sprites.length; ++i) {
                                        if (GameScreen.sprites[i].moveDir != 4 && GameScreen.sprites[i].tileY == row
                                                && GameScreen.sprites[i].tileX == col + 1 && !GameScreen.collided) {
                                            GameScreen.sprites[i].draw(g);
                                        }
                                    }

                                    for (int i = 0; i < GameScreen.sprites.length; ++i) {
                                        if (GameScreen.sprites[i].moveDir == 4 && GameScreen.sprites[i].tileY == row
                                                && GameScreen.sprites[i].tileX == col) {
                                            GameScreen.sprites[i].draw(g);
                                        }
                                    }
                                }
                            }
                        }
                    }

                    // Indexed layers draw all their images first and all sprites afterwards, so
                    // within this call no cell image is drawn over a sprite.
                    if (layerType == 0 && indexed) {
                        for (int col = 0; col < 11; ++col) {
                            for (int row = 0; row < 13; ++row) {
                                int cell = row * tileCols[tile] + col;
                                if (cellIndices[layerId][cell] >= 0) {
                                    int x = col * tileStepX[tile];
                                    int y = row * tileStepY[tile];
                                    byte kind = cellKinds[layerId][cellIndices[layerId][cell]];
                                    byte arg = cellTypes[layerId][cellIndices[layerId][cell]];
                                    if (kind == 9) {
                                        kind = nestedTypes[arg];
                                        x += nestedOffsetX[arg];
                                        y += nestedOffsetY[arg];
                                        arg = nestedIds[arg];
                                    }

                                    if (kind == 0) {
                                        g.reset();
                                        g.drawImage(arg, x, y);
                                    }
                                }
                            }
                        }

                        for (int col = 0; col < 11; ++col) {
                            for (int row = 0; row < 13; ++row) {
                                for (int i = 0; i < GameScreen.sprites.length; ++i) {
                                    if (GameScreen.sprites[i].moveDir != 4 && GameScreen.sprites[i].tileY == row
                                            && GameScreen.sprites[i].tileX == col + 1 && !GameScreen.collided) {
                                        GameScreen.sprites[i].draw(g);
                                    }
                                }

                                for (int i = 0; i < GameScreen.sprites.length; ++i) {
                                    if (GameScreen.sprites[i].moveDir == 4 && GameScreen.sprites[i].tileY == row
                                            && GameScreen.sprites[i].tileX == col) {
                                        GameScreen.sprites[i].draw(g);
                                    }
                                }
                            }
                        }
                    }
                }
            }

        }
    }

    /**
     * Returns a value from -1024 to 1024 for any int angle in degrees, reading the quarter table
     * by symmetry.
     */
    public static int cosLookup(int angle) {
        int normalized;
        // The loop lifts negative remainders into the range 0 to 359; for example, -30 gives 330.
        for (normalized = angle % 360; normalized < 0; normalized += 360) {
            ;
        }

        // Quadrants: 0 to 89 reads entry n, 90 to 179 reads 180 - n, 180 to 269 negates entry n -
        // 180, and 270 to 359 negates entry 360 - n. For example, 150 reads entry 30, which is
        // 511, and 330 gives -511.
        if (normalized >= 0 && normalized < 90) {
            return cosineTable[normalized];
        } else if (normalized >= 90 && normalized < 180) {
            return cosineTable[180 - normalized];
        } else {
            return normalized >= 180 && normalized < 270 ? -cosineTable[normalized - 180]
                    : -cosineTable[360 - normalized];
        }
    }
}
