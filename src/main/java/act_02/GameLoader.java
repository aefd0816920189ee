/*
 * Loads and holds the game's static data tables, images and saved progress, and supplies low-level
 * drawing helpers. Each binary data file is read whole into fileData and parsed through the shared
 * cursor readPos by the read* helpers, which fill the static tables that the rest of the game
 * reads. A scene load runs on a worker thread started by startAction: it releases the old images,
 * then reads the tile map, map and scene images, per-scene object tables and boss tables for
 * game.stage. Images are stored as altered PNG bytes that loadPngBytes restores, optionally with
 * their palette recoloured first. Progress lives in three single-record MIDP record stores, each
 * written and read back in a fixed field order.
 */
package act_02;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public class GameLoader implements Runnable {
    /**
     * dstColors and srcColors are parallel colour lists filled by loadOtherData. loadScene passes
     * row 0 of each to recolorPng, where srcColors[0][i] is replaced by dstColors[0][i], so the
     * two rows must have matching lengths.
     */
    static int[][] dstColors;
    static int[][] srcColors;
    static int[] playerSpawns;
    static short[][][][] tierScripts = null;
    static short[][][] bossWaves = null;
    static short[][][] actorSequences;
    static short[][][] spriteParts;
    static short[][][] spriteLayer;
    static short[][][] scriptGroups;
    static short[][][] bossScripts;
    static short[][][] actorFrames;
    static short[][][] drawLayerB;
    static short[][][] spriteFrames;
    static short[][] actorParts;
    static short[][] gateTable;
    static short[][] scriptZoneTable;
    static short[][] itemTable;
    static short[][] hazardTable;
    static short[][] pathTable;
    static short[][] enemyTable;
    static short[][] switchTable;
    static short[][] trapTable;
    static short[][] doorTable;
    static short[][] hotspotTable;
    static short[][] bossTable;
    static short[][] pickupTable;
    static short[][] exitTable;
    static short[][] spawnRules;
    static short[][] spareTable;
    static short[][] checkpointTable;
    static short[][] slopeTable;
    /**
     * Four rows of five ascending costs; the first three rows are identical and the last is
     * dearer.
     */
    static short[][] upgradeCost = {
        { 50, 100, 150, 250, 350 }, { 50, 100, 150, 250, 350 }, { 50, 100, 150, 250, 350 }, { 200, 300, 400, 600, 1000 }
    };

    static short[][] drawTable;
    static byte[][][] animFrames;
    static byte[][][] trackFrames;
    static byte[][][] effectFrames;
    static byte[][] sequenceMaps;
    static byte[][] auxBytes;
    static byte[][] stageGoals;
    static byte[][] sceneSprites;
    static byte[][] bodySizes;
    static byte[][] frameBytes;
    static byte[][] bodyOffsets;
    static byte[][] shapeBytes;
    static byte[][] sceneBytes;
    static byte[][] slopeHeights;
    static byte[][] slotBytes;
    static byte[][] mapInfo;

    static byte[] angleTable;
    static String[] tipStrings;
    static String[] dialogStrings;
    static String[] introStrings;
    static String[] itemStrings;
    static String[] nameStrings;
    static String[] menuStrings;
    static String[] descStrings;
    /**
     * Shared generator behind nextRandomBelow and nextRandomRange.
     */
    static Random rng = new Random();
    /**
     * Set by the constructor; every loader writes its images and map arrays into this screen
     * object, so a GameLoader must be built after GameScreen.getInstance() can return it.
     */
    static GameScreen game;
    static GameLoader instance;
    /**
     * Action code handed from startAction to the worker thread; -1 means none, and run acts only
     * on 0.
     */
    static int pendingAction = -1;
    /**
     * Index 0 is the root prefix that resourcePath puts in front of names, so the relative folders
     * such as "act/", "back/" and "role/" resolve under it. The entries starting with "/res/" are
     * whole file paths passed straight to getResourceAsStream by the data loaders.
     */
    private static final String[] resourcePaths = { "/res/", "act/", "back/", "data/", "gm/", "menu/", "project/",
            "role/", "select/", "tell/", "/res/SpData", "/res/DrawActorData", "/res/DrawOtherData",
            "/res/OtherData", "/res/StringData", "/res/PersonData", "smallgame/", "tip/", "/res/trackInfor", "house/",
            "/res/CgInfor" };


    static final byte[][] pairOffsets = {
            { 0, 2, 0, 4, 0, 6, 0, 8 },
            { 0, 2, 0, 4, 0, 6 },
            { 0, 1, 0, 4, 0, 7 },
            { 0, 2, 0, 4, 0, 6, 0, 8, 0, 10, 0, 12 },
            { 0, 1, 0, 1, 0, 1, 0, 1, 0, 1, 0, 1 },
            { 0, 2, 0, 4 }
    };

    /**
     * Every entry starts at -1.
     */
    static byte[] spawnUsed = {
            -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1
            , -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1
    };

    static final byte[][] offsetTable = {
            { 0, 1, 0, 2, 0, 3, 0, 4, 0, 5, 0, 6, 0, 7, 0, 8, 0, 9
            , 0, 10, 0, 11, 0, 12, 0, 13, 0, 14, 0, 15, 0, 16, 0, 17, 0, 18 }, { 0, -2, 0, -4, 0, -6, 0, -8 },
            { 0, 1, 0, 2, 0, 3, 0, 4, 0, 5, 0, 6 }
    };
    /**
     * Byte positions of the six string groups inside StringData, in the order loadStringData reads
     * them: names, dialog, tips, items, descriptions, menus.
     */
    private static final short[] fileOffsets = { 0, 240, 451, 3285, 3861, 4269 };
    static final byte[] openingScripts = { 19, -1, -1, 23, 24, -1, 27, 10, 29, -1, 32, 16, -1, 34, -1, -1 };
    static byte[] dropRolls = { 0, 0, 0, 0 };
    /**
     * Five per-skill values; saveSceneInfo writes them after the stage byte and loadSceneInfo
     * restores them in the same order.
     */
    static byte[] skillLevels = { 0, 0, 0, 0, 0 };
    /**
     * fileData is the whole-file buffer of the data file being parsed and readPos its cursor. Both
     * are shared by every read* helper, so only one data file can be parsed at a time, and each
     * loader nulls fileData when done.
     */
    byte[] fileData;
    int readPos;

    /**
     * Last free-memory reading, kept only for the progress log lines.
     */
    long freeMem = 0;

    /**
     * Registers this object as the singleton that getInstance and startAction hand to new threads.
     */
    GameLoader() {
        game = GameScreen.getInstance();
        instance = this;
    }

    static GameLoader getInstance() {
        return instance;
    }

    /**
     * The action goes through the static pendingAction, which run reads when the thread starts,
     * and each call starts a new thread running the same instance.
     */
    void startAction(int action) {
        pendingAction = action;
        (new Thread(instance)).start();
    }


    /**
     * Loads a scene on the worker thread, and only action 0 does any work. GameScreen.running stays
     * false for the whole load and is set back even when a step throws, since exceptions are
     * caught inside.
     */
    public void run() {
        GameScreen.running = false;
        System.out.println("run = " + pendingAction);

        switch (pendingAction) {
            case 0:
                try {
                    freeMem = Runtime.getRuntime().freeMemory();
                    // Old images are released and collected before the new scene's data is read,
                    // so the two sets are not held in memory together.
                    clearCaches();
                    System.out.println(" f1 " + freeMem);
                    freeMem=Runtime.getRuntime().freeMemory();
                    System.out.println(" f2 "+ freeMem);

                    // All steps use game.stage as the scene number. loadMapData has to run before
                    // loadScene only for logging order; the image and table steps do not read its
                    // arrays.
                    loadMapData(game.stage);
                    freeMem = Runtime.getRuntime().freeMemory();
                    System.out.println(" f3 "+ freeMem);

                    // These steps index mapInfo, sceneBytes, sceneSprites and the colour tables,
                    // which only loadOtherData assigns, so it must have run before any scene load.
                    loadMapSprites(game.stage);
                    loadScene(game.stage);
                    freeMem = Runtime.getRuntime().freeMemory();
                    System.out.println(" f4 "+ freeMem);

                    // loadObjectData and loadTrackData both reuse fileData and readPos, so they
                    // run one after the other, each dropping its buffer before the next starts.
                    loadObjectData(game.stage);
                    freeMem = Runtime.getRuntime().freeMemory();
                    System.out.println(" f5 "+ freeMem);

                    loadTrackData(game.stage);
                    freeMem = Runtime.getRuntime().freeMemory();
                    System.out.println(" f6 "+ freeMem);

                } catch (Exception ex) {
                    System.out.println(" run ex=  " + ex);
                }
                System.gc();
                break;
            default:
                break;
        }
        GameScreen.running = true;
    }

    /**
     * load true reads the images and false drops them. Id 0 handles the two logo images and id 3
     * one menu image per menuImages slot; any other id does nothing.
     */
    final void loadUiImages(int id, boolean load) {
        switch (id) {
            case 0:
                game.splashImages[0] = load ? loadImage(resourcePath("logo")) : null;
                game.splashImages[1] = load ? loadImage(resourcePath("logo1")) : null;
                break;

            case 3:
                for (int i = 0; i < game.menuImages.length; ++i) {
                    // Menu image i comes from "/res/menu/<i>.png", so slot index and file number
                    // are the same.
                    game.menuImages[i] = load
                            ? loadImage(resourcePath(resourcePaths[5] + i))
                            : null;
                }
                break;
            default:
                break;
        }

    }

    /**
     * Only ids 0, 7 and 13 have cases; any other id falls to default and changes nothing.
     */
    final void setSceneImages(int id, boolean load) {
        switch (id) {
            case 0:
                // Id 0 only releases: it drops the map surfaces, tile sheet, backgrounds and tile
                // arrays and empties the splash, HUD and boss slots, ignoring load, then collects.
                game.mapImage = null;
                game.mapGfx = null;
                game.mapImageAlt = null;
                game.mapGfxAlt = null;
                game.tileSheet = null;
                game.bgImages = null;

                for (int i = 0; i < game.splashImages.length; i++) {
                    game.splashImages[i] = null;
                }
                for (int i = 0; i < game.hudImages.length; i++) {
                    game.hudImages[i] = null;
                }
                for (int i = 0; i < game.bossImages.length; i++) {
                    game.bossImages[i] = null;
                }
                game.mapTiles = null;
                game.animTiles = null;
                game.tileSlots = null;
                game.bgScroll = null;
                game.bgWidths = null;
                game.tileCodes = null;
                System.gc();
                break;
            case 7:
                // Id 7 is handled entirely by id 13.
                setSceneImages(13, load);
                break;
            case 13:
                for (int i = 0; i < game.skillImages.length; i++) {
                    // Skill image i is read from "/res/role/<i>.png"; with load false the slot is
                    // set to null instead.
                    game.skillImages[i] = load ? loadImage(resourcePath(new StringBuffer().append(resourcePaths[7]).append(i).toString())) : null;
                }
                break;
            default:
                break;
        }
    }

    final void clearCaches() {
        // Of these six calls, only ids 0 and 7 have cases in setSceneImages; 12, 5, 1 and 2 reach
        // the default branch and leave everything as it is.
        setSceneImages(0, false);
        setSceneImages(12, false);
        setSceneImages(5, false);
        setSceneImages(7, false);
        setSceneImages(1, false);
        setSceneImages(2, false);
        System.gc();
    }

    /**
     * Fills the splash, boss and HUD image slots for scene spindex, using tables from
     * loadOtherData. debug records the last step reached, so a caught exception logs roughly where
     * loading stopped.
     */
    private void loadScene(int spindex) {
        int debug = 0;
        try {
            debug = 1;
            freeMem = Runtime.getRuntime().freeMemory();
            System.out.println(" f7 = "+ freeMem);
            // Splash slot 1 is the only recoloured image: "act/1" with srcColors[0] swapped for
            // dstColors[0] in its palette.
            game.splashImages[1] = recolorLoad(resourcePath(resourcePaths[1] + "1"),
                    srcColors[0], dstColors[0], false);

            freeMem = Runtime.getRuntime().freeMemory();
            System.out.println(" F8 = "+ freeMem);

            game.splashImages[0] = loadImage(resourcePath(resourcePaths[1] + "0"));
            freeMem = Runtime.getRuntime().freeMemory();
            System.out.println(" F9 = "+ freeMem);

            // Each sceneBytes row holds an image slot at index 0 followed by 1-based scene
            // numbers. For a row {2, 1, 4}, scenes 0 and 3 load "act/2" into splashImages[2], and
            // slot 2 also brings HUD image t0.
            for (int i = 0; i < sceneBytes.length; ++i) {
                for (int j = 1; j < sceneBytes[i].length; ++j) {
                    if (sceneBytes[i][j] == spindex + 1) {
                        game.splashImages[sceneBytes[i][0]] = loadImage(resourcePath(resourcePaths[1] + sceneBytes[i][0]));
                        if (sceneBytes[i][0] == 2) {
                            game.hudImages[0] = loadImage(resourcePath("t0"));
                        }
                    }
                }
            }
            debug = 8;
            // Scene-specific extras on top of the sceneBytes images; scenes without a case, such
            // as 3 or 6, load none here.
            switch (spindex) {
                case 0:
                    game.splashImages[3] = loadImage(resourcePath(resourcePaths[1] + 3));
                    break;
                case 1:
                    game.splashImages[3] = loadImage(resourcePath(resourcePaths[1] + 3));
                    break;
                case 2:
                    game.bossImages[1] = loadImage(resourcePath(resourcePaths[17] + 1));
                    break;
                case 4:
                case 10:
                    game.bossImages[1] = loadImage(resourcePath(resourcePaths[17] + 1));
                    break;
                case 5:
                case 9:
                    game.splashImages[4] = loadImage(resourcePath(resourcePaths[1] + 4));
                    break;
                case 7:
                case 11:
                    game.splashImages[5] = loadImage(resourcePath(resourcePaths[1] + 5));
                    game.splashImages[6] = loadImage(resourcePath(resourcePaths[1] + 6));
                    game.splashImages[7] = loadImage(resourcePath(resourcePaths[1] + 7));
                    game.hudImages[10] = loadImage(resourcePath("t10"));
                    break;
                case 8:
                    for (int i = 0; i < 2; ++i) {
                        game.bossImages[i] = loadImage(resourcePath(resourcePaths[17] + i));
                    }
                    game.splashImages[3] = loadImage(resourcePath(resourcePaths[1] + 3));
                    game.splashImages[4] = loadImage(resourcePath(resourcePaths[1] + 4));
                    break;
            }
            freeMem = Runtime.getRuntime().freeMemory();
            System.out.println(" f11= "+ freeMem);
            debug = 11;
            // These three HUD images are loaded for every scene.
            game.hudImages[8] = loadImage(resourcePath("t8"));
            game.hudImages[5] = loadImage(resourcePath("t5"));
            game.hudImages[10] = loadImage(resourcePath("t10"));
            freeMem = Runtime.getRuntime().freeMemory();
            System.out.println(" f12= "+ freeMem);
            debug = 12;
            // sceneSprites[spindex] lists sprite numbers. Each number is both the hudImages slot
            // and the file name "t<n>".
            for (int i = 0; i < sceneSprites[spindex].length; ++i) {
                    game.hudImages[sceneSprites[spindex][i]] = loadImage(resourcePath(new StringBuffer().append(
                            "t").append(sceneSprites[spindex][i]).toString()));
                    System.out.println(" i = " + i);
            }
            freeMem = Runtime.getRuntime().freeMemory();
            System.out.println(" f13 = "+ freeMem);
            debug = 13;
            freeMem = Runtime.getRuntime().freeMemory();
            System.out.println(" f14 = "+ freeMem);
            debug = 14;
            freeMem = Runtime.getRuntime().freeMemory();
            System.out.println(" f41= "+ freeMem);
        } catch (Exception ex) {
            System.out.println("loadgame = " + ex + " sp =  " + spindex+"debug =  "+ debug);
        }
    }

    // Replaces colours in the PNG's PLTE chunk and rewrites the chunk CRC.
    private void recolorPng(byte[] png,int[] fromColors, int[] toColors, boolean fillAll) {
        try {
            // pos ends as the index of the chunk type bytes; crc starts at all ones as the CRC-32
            // register requires.
            int pos = 0;
            int crc = -1;

            // Searches for the first occurrence of the palette chunk type. If none is found, pos
            // stays 0, reading png[-4] below throws, and the catch leaves the bytes unchanged.
            for (int i = 0; i < png.length; i++) {
                if (png[i] == 80 && png[i + 1] == 76 && png[i + 2] == 84
                        && png[i + 3] == 69) {
                    pos = i;
                    break;
                }
            }

            // A PNG chunk's data length is the big-endian 32-bit value in the four bytes before
            // its type; each palette entry takes three bytes, so there are paletteLen / 3 colours
            // starting at pos + 4.
            int paletteLen = (png[pos - 4] & 0xFF) << 24 | (png[pos - 3] & 0xFF) << 16
                    | (png[pos - 2] & 0xFF) << 8 | png[pos - 1] & 0xFF;
            int i;
            int j;
            int offset;
            int red;
            if (!fillAll) {
                // Colours are 0xRRGGBB ints; fromColors[i] = 0xFF0000 matches an entry of red 255,
                // green 0 and blue 0. Each pair scans the whole palette in turn, so a later pair
                // can match a colour an earlier pair wrote: with pairs A to B and B to C, an A
                // entry ends as C.
                for (i = 0; i < fromColors.length; i++) {
                    for (j = 0; j < paletteLen / 3; j++) {
                        offset = pos + 4 + j * 3;
                        red = png[offset] & 0xFF;
                        int green = png[offset + 1] & 0xFF;
                        int blue = png[offset + 2] & 0xFF;
                        if (red == (fromColors[i] >> 16 & 0xFF) && green == (fromColors[i] >> 8 & 0xFF)
                                && blue == (fromColors[i] & 0xFF)) {
                            png[offset] = (byte) (toColors[i] >> 16 & 255);
                            png[offset + 1] = (byte) (toColors[i] >> 8 & 255);
                            png[offset + 2] = (byte) (toColors[i] & 255);
                        }
                    }
                }
            } else {
                // fillAll ignores fromColors and paints every palette entry with toColors[0].
                for (i = 0; i < paletteLen / 3; i++) {
                    offset = pos + 4 + i * 3;
                    png[offset] = (byte) (toColors[0] >> 16 & 255);
                    png[offset + 1] = (byte) (toColors[0] >> 8 & 255);
                    png[offset + 2] = (byte) (toColors[0] & 255);
                }
            }

            // The chunk CRC covers the four type bytes plus the data, which is exactly pos to pos
            // + 4 + paletteLen, and it is written big-endian right after the data. Without this
            // step the decoder would reject the edited chunk.
            for (i = pos; i < pos + paletteLen + 4; i++) {
                crc = crcUpdate(png[i], crc);
            }

            // The final CRC-32 value is the complement of the register.
            int checksum = ~crc;
            png[pos + 4 + paletteLen] = (byte) (checksum >> 24);
            png[pos + 4 + paletteLen + 1] = (byte) (checksum >> 16);
            png[pos + 4 + paletteLen + 2] = (byte) (checksum >> 8);
            png[pos + 4 + paletteLen + 3] = (byte) checksum;
        } catch (Exception ex) {
            System.out.println("imgConvert error " + ex);
        }

    }

    /**
     * One byte of the bitwise, reflected CRC-32 used by PNG: the byte is folded into the low bits,
     * then eight shift steps each apply the polynomial when the dropped bit is 1.
     */
    private int crcUpdate(byte value, int crc) {
        crc ^= value & 255;

        for (int bit = 0; bit < 8; bit++) {
            if ((crc & 1) != 0) {
                crc = crc >>> 1 ^ -306674912;
            } else {
                crc >>>= 1;
            }
        }

        return crc;
    }

    /**
     * Reads "/res/data/newbig<sceneId>.bin": column and row shorts, then four length-prefixed
     * arrays. Only IOException is caught here; other failures reach run's catch.
     */
    private void loadMapData(int sceneId) {
        try {
            int count = 0;
            DataInputStream in = new DataInputStream(
                    this.getClass().getResourceAsStream(resourcePath(new StringBuffer().append(
                            resourcePaths[3]).append("newbig").append(sceneId).append(".bin").toString())));
            game.mapCols = in.readShort();
            game.mapRows = in.readShort();
            count = in.readInt();
            game.mapTiles = new short[count];
            // Scenes 1 and 3 store each tile as a short; every other scene stores signed bytes, so
            // their tile values range from -128 to 127.
            switch (sceneId) {
                case 1:
                case 3:
                    for (int i = 0; i < game.mapTiles.length; ++i) {
                        game.mapTiles[i] = in.readShort();
                    }
                    break;
                default:
                    for (int i = 0; i < game.mapTiles.length; ++i) {
                        game.mapTiles[i] = in.readByte();
                    }
                    break;
            }

            // The count is in bytes and the data is kept as count / 2 two-byte pairs.
            count = in.readInt();
            game.animTiles = new byte[count / 2][2];

            for (int i = 0; i < count / 2; ++i) {
                in.readFully(game.animTiles[i]);
            }

            // tileSlots and tileCodes are plain byte blocks, each preceded by its byte count.
            count = in.readInt();
            game.tileSlots = new byte[count];
            in.readFully(game.tileSlots);
            count = in.readInt();
            game.tileCodes = new byte[count];
            in.readFully(game.tileCodes);
            in.close();
        } catch (IOException ex) {
            System.out.println("readMapData error ex = " + ex);
        }

    }

    /**
     * Maps a vector to one of 40 direction steps, 5 per eighth of a turn: +x is 0, dy < 0 on the y
     * axis is 10, -x is 20 and dy > 0 is 30. A zero vector returns 0. Axis and exact-diagonal
     * vectors are answered directly, and other vectors are searched within their eighth against
     * angleTable, so loadOtherData must have run.
     */
    static int directionIndex(int dx, int dy) {
        if (dx == 0 && dy == 0) {
            return 0;
        } else if (dx == 0) {
            return dy < 0 ? 10 : 30;
        } else if (dy == 0) {
            return dx < 0 ? 20 : 0;
        } else {
            int absX = Math.abs(dx);
            int absY = Math.abs(dy);
            // Exact diagonals fall midway between axis values, for example dx = 2, dy = -2 gives
            // 5.
            if (absX == absY) {
                if (dx > 0) {
                    return dy > 0 ? 35 : 5;
                } else {
                    return dy > 0 ? 25 : 15;
                }
            } else {
                // The quadrant and which axis dominates pick an eighth bounded by low and high; dx
                // = 3, dy = -1 lies between +x and the diagonal, so low = 0 and high = 5.
                int low = 0;
                int high = 0;
                int index;
                if (dx > 0) {
                    if (dy > 0) {
                        if (absX > absY) {
                            low = 35;
                            high = 40;
                        } else {
                            low = 30;
                            high = 35;
                        }
                    } else if (absX > absY) {
                        low = 0;
                        high = 5;
                    } else {
                        low = 5;
                        high = 10;
                    }
                } else if (dy > 0) {
                    if (absX > absY) {
                        low = 20;
                        high = 25;
                    } else {
                        low = 25;
                        high = 30;
                    }
                } else if (absX > absY) {
                    low = 15;
                    high = 20;
                } else {
                    low = 10;
                    high = 15;
                }

                index = low + 1;
                int canWrap = 1;
                int squareX = dx * dx;
                // ratio is dx squared over the squared length, scaled by 4096, so it runs from 0
                // on the y axis to 4096 on the x axis. For dx = 3, dy = -1 it is 36864 / 10 =
                // 3686. Squared angleTable entries are compared against it on the same scale.
                long ratio = (squareX << 12) / (squareX + dy * dy);
                long previous = (long) (angleTable[low] * angleTable[low]);

                long current;
                // The walk stops when ratio equals a table entry or lies strictly between the
                // previous and current squared entries, shown by the product of the two
                // differences being positive.
                do {
                    // Only the eighth ending at 40 can reach this; index 40 wraps to 0, and
                    // canWrap = 0 ends the loop after that entry is checked.
                    if (index >= 40) {
                        index -= 40;
                        canWrap = 0;
                    }

                    current = (long) (angleTable[index] * angleTable[index]);
                    if (ratio == current) {
                        break;
                    }

                    if ((current - ratio) * (ratio - previous) > 0L) {
                        break;
                    }

                    ++index;
                    previous = current;
                } while (index <= high && canWrap != 0);

                // Picks whichever neighbouring entry is nearer to ratio, with ties going to the
                // higher index.
                if (Math.abs(current - ratio) > Math.abs(previous - ratio)) {
                    --index;
                }

                // Stepping back from a wrapped 0 gives -1, which becomes 39.
                if (index < 0) {
                    index += 40;
                }

                return index;
            }
        }
    }

    /**
     * Clears the sign bit so the result is 0 to bound - 1; bound 0 throws ArithmeticException.
     */
    static int nextRandomBelow(int bound) {
        int value = rng.nextInt();
        return (value >>> 1) % bound;
    }

    /**
     * Result lies from min up to max - 1, so nextRandomRange(3, 7) returns 3 to 6; max equal to
     * min throws ArithmeticException.
     */
    static int nextRandomRange(int min, int max) {
        return (rng.nextInt() & Integer.MAX_VALUE) % (max - min) + min;
    }

    void saveSceneInfo() {
        String storeName = "saveScene";
        RecordStore store = null;
        try {
            ByteArrayOutputStream bytesOut = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytesOut);
            // The record is the scene id byte followed by the five skillLevels bytes, 6 bytes in
            // all. loadSceneInfo reads the same order.
            out.writeByte(game.stage);

            for (int i = 0; i < skillLevels.length; ++i) {
                out.writeByte(skillLevels[i]);
            }

            byte[] data = bytesOut.toByteArray();
            // Opening with create true makes the store on first save. The first added record gets
            // id 1, which is why later saves overwrite record 1 and the loaders read record 1.
            store = RecordStore.openRecordStore(storeName, true);

            if (store.getNumRecords() == 0) {
                store.addRecord(data, 0, data.length);
            } else {
                store.setRecord(1, data, 0, data.length);
            }

            store.closeRecordStore();
            bytesOut.close();
            out.close();
        } catch (Exception ex) {
            System.out.println("saveSceneInfor error = " + ex);
        }
    }

    boolean loadSceneInfo() {
        String storeName = "saveScene";

        try {
            // A missing record returns false without creating data; any read failure also returns
            // false, possibly after stage or some skill levels were already overwritten.
            RecordStore store = null;
            byte[] data = null;
            ByteArrayInputStream bytesIn = null;
            DataInputStream in = null;
            store = RecordStore.openRecordStore(storeName, true);
            if (store.getNumRecords() == 0) {
                store.closeRecordStore();
                return false;
            } else {
                data = store.getRecord(1);
                store.closeRecordStore();
                bytesIn = new ByteArrayInputStream(data);
                in = new DataInputStream(bytesIn);
                // The value is also copied into spareIndex.
                game.stage = game.spareIndex = in.readByte();

                for (int i = 0; i < skillLevels.length; ++i) {
                    skillLevels[i] = in.readByte();
                }

                return true;
            }
        } catch (Exception ex) {
            System.out.println("getSceneId error " + ex);
            return false;
        }
    }

    /**
     * Record layout: x and y as shorts, then flags as a byte, 5 bytes in all. writeShort keeps
     * only the low 16 bits, so coordinates outside -32768 to 32767 do not come back unchanged. A
     * RecordStoreException is dropped without a log line.
     */
    void savePointInfo(PlayerCharacter actor) {
        String storeName = "savePoint";

        try {
            RecordStore store = null;
            ByteArrayOutputStream bytesOut = new ByteArrayOutputStream();
            DataOutputStream out = null;
            out = new DataOutputStream(bytesOut);
            out.writeShort(actor.x);
            out.writeShort(actor.y);
            out.writeByte(actor.flags);
            byte[] data = bytesOut.toByteArray();
            store = RecordStore.openRecordStore(storeName, true);
            if (store.getNumRecords() == 0) {
                store.addRecord(data, 0, data.length);
            } else {
                store.setRecord(1, data, 0, data.length);
            }

            store.closeRecordStore();
            bytesOut.close();
            out.close();
        } catch (RecordStoreException ex) {
        } catch (IOException ex) {
            System.out.println("savePointInfor error = " + ex);
        }

    }

    /**
     * Reads the savePoint record in the order savePointInfo writes it; false means no record
     * exists or reading failed.
     */
    boolean loadPointInfo(PlayerCharacter actor) {
        String storeName = "savePoint";

        try {
            RecordStore store = null;
            byte[] data = null;
            ByteArrayInputStream bytesIn = null;
            DataInputStream in = null;
            store = RecordStore.openRecordStore(storeName, true);
            if (store.getNumRecords() == 0) {
                store.closeRecordStore();
                return false;
            } else {
                data = store.getRecord(1);
                store.closeRecordStore();
                bytesIn = new ByteArrayInputStream(data);
                in = new DataInputStream(bytesIn);
                actor.x = in.readShort();
                actor.y = in.readShort();
                actor.flags = in.readByte();
                return true;
            }
        } catch (Exception ex) {
            System.out.println("getSavePointInfor error = " + ex);
            return false;
        }
    }

    /**
     * Record layout, 23 bytes: x, y (shorts), flags (byte), health, maxHealth (shorts), stats 5,
     * 0, 1, 2, 3, 4, 6, 7, 8, 9 (bytes), stat 13 (short), stat 15 (byte), kind (byte). Returns the
     * written bytes, or null if anything fails.
     */
    byte[] savePersonInfo(PlayerCharacter actor) {
        String storeName = "savePer";
        RecordStore store = null;
        ByteArrayOutputStream bytesOut = null;
        DataOutputStream out = null;

        try {
            bytesOut = new ByteArrayOutputStream();
            out = new DataOutputStream(bytesOut);
            out.writeShort(actor.x);
            out.writeShort(actor.y);
            out.writeByte(actor.flags);
            out.writeShort(actor.health);
            out.writeShort(actor.maxHealth);
            out.writeByte(PlayerCharacter.stats[5]);
            out.writeByte(PlayerCharacter.stats[0]);
            out.writeByte(PlayerCharacter.stats[1]);
            out.writeByte(PlayerCharacter.stats[2]);
            out.writeByte(PlayerCharacter.stats[3]);
            out.writeByte(PlayerCharacter.stats[4]);
            out.writeByte(PlayerCharacter.stats[6]);
            out.writeByte(PlayerCharacter.stats[7]);
            out.writeByte(PlayerCharacter.stats[8]);
            out.writeByte(PlayerCharacter.stats[9]);
            out.writeShort(PlayerCharacter.stats[13]);
            out.writeByte(PlayerCharacter.stats[15]);
            out.writeByte(actor.kind);
            byte[] data = bytesOut.toByteArray();
            store = RecordStore.openRecordStore(storeName, true);
            if (store.getNumRecords() == 0) {
                store.addRecord(data, 0, data.length);
            } else {
                store.setRecord(1, data, 0, data.length);
            }

            store.closeRecordStore();
            bytesOut.close();
            out.close();
            return data;
        } catch (Exception ex) {
            System.out.println("savePersonInfo error " + ex);
            return null;
        }
    }

    /**
     * Must read fields in exactly the order savePersonInfo writes them. Fields read before a
     * failure stay changed; loaded is never set, so the catch always returns false.
     */
    boolean loadPersonInfo(PlayerCharacter actor) {
        String storeName = "savePer";
        boolean loaded = false;

        try {
            RecordStore store = null;
            byte[] data = null;
            ByteArrayInputStream bytesIn = null;
            DataInputStream in = null;
            store = RecordStore.openRecordStore(storeName, true);
            if (store.getNumRecords() == 0) {
                store.closeRecordStore();
                return false;
            } else {
                data = store.getRecord(1);
                store.closeRecordStore();
                bytesIn = new ByteArrayInputStream(data);
                in = new DataInputStream(bytesIn);
                actor.x = in.readShort();
                actor.y = in.readShort();
                actor.flags = in.readByte();
                actor.health = in.readShort();
                actor.maxHealth = in.readShort();
                PlayerCharacter.stats[5] = in.readByte();
                PlayerCharacter.stats[0] = in.readByte();
                PlayerCharacter.stats[1] = in.readByte();
                PlayerCharacter.stats[2] = in.readByte();
                PlayerCharacter.stats[3] = in.readByte();
                PlayerCharacter.stats[4] = in.readByte();
                PlayerCharacter.stats[6] = in.readByte();
                PlayerCharacter.stats[7] = in.readByte();
                PlayerCharacter.stats[8] = in.readByte();
                PlayerCharacter.stats[9] = in.readByte();
                PlayerCharacter.stats[13] = in.readShort();
                PlayerCharacter.stats[15] = in.readByte();
                actor.kind = in.readByte();
                return true;
            }
        } catch (Exception ex) {
            System.out.println("getPersonInfo error = " + ex);
            return loaded;
        }
    }

    /**
     * A frame is {srcX, srcY, width, height} of a region in image; mode is passed unchanged to
     * drawFrame.
     */
    static void drawClipped(Graphics graphics, short[] frame, int x, int y, int mode, Image image) {
        drawFrame(graphics, frame[0], frame[1], frame[2], frame[3], x, y, mode, image);
    }

    static void drawClippedInArea(Graphics graphics, short[] frame, int x, int y, int mode, Image image, short[] area) {
        drawClippedRegion(graphics, frame[0], frame[1], frame[2], frame[3], x, y, mode, image, area);
    }

    /**
     * Like drawFrame, but the clip is the rectangle Platform.intersect returns for area and the
     * destination, given as x, y, width, height. Only modes 0 (unchanged) and 1 (mirrored) draw;
     * other modes only set the clip.
     */
    static void drawClippedRegion(Graphics graphics, int srcX, int srcY, int width, int height, int x,
            int y, int mode, Image image, short[] area) {
        short[] clip = Platform.intersect(area, new short[] { (short) x, (short) y, (short) width, (short) height });
        graphics.setClip(clip[0], clip[1], clip[2], clip[3]);
        switch (mode) {
            case 0:
                graphics.drawImage(image, x - srcX, y - srcY, 20);
                break;
            case 1:
                graphics.drawRegion(image, srcX, srcY, width, height, 2, x, y, 20);
        }

    }

    static void drawRotatedClipped(Graphics graphics, short[] frame, int x, int y, int mode, Image image) {
        // Swaps modes 0 and 1 and modes 2 and 3, which adds or removes a left-right mirror; a mode
        // outside 0 to 3 throws ArrayIndexOutOfBoundsException.
        byte[] modes = new byte[] { 1, 0, 3, 2 };
        drawFrame(graphics, frame[0], frame[1], frame[2], frame[3], x, y, modes[mode], image);
    }

    static void drawFlippedClipped(Graphics graphics, short[] frame, int x, int y, int mode, Image image) {
        // Swaps modes 0 and 2 and modes 1 and 3, adding or removing an upside-down flip; a mode
        // outside 0 to 3 throws.
        byte[] modes = new byte[] { 2, 3, 0, 1 };
        drawFrame(graphics, frame[0], frame[1], frame[2], frame[3], x, y, modes[mode], image);
    }

    static void drawFrame(Graphics graphics, int srcX, int srcY, int width, int height, int x, int y,
            int mode, Image image) {
        // The clip is the destination rectangle, so in mode 0 drawing the whole image shifted by
        // (srcX, srcY) shows only the wanted region. Anchor 20 is TOP | LEFT.
        graphics.setClip(x, y, width, height);
        // Modes map to MIDP Sprite transforms: 0 none, 1 TRANS_MIRROR_ROT180 (upside-down), 2
        // TRANS_MIRROR (mirrored), 3 TRANS_ROT180. Any other mode draws nothing.
        switch (mode) {
            case 0:
                graphics.drawImage(image, x - srcX, y - srcY, 20);
                break;
            case 1:
                graphics.drawRegion(image, srcX, srcY, width, height, 2, x, y, 20);
                break;
            case 2:
                graphics.drawRegion(image, srcX, srcY, width, height, 1, x, y, 20);
            default:
                break;
            case 3:
                graphics.drawRegion(image, srcX, srcY, width, height, 3, x, y, 20);
        }

    }

    /**
     * Cuts tileSheet into 16 x 16 images in row-major order: a 64 x 48 sheet gives 4 columns, 3
     * rows and 12 tiles, with tile 5 taken from (16, 16). Needs tileSheet loaded, and drops the
     * menu images afterwards.
     */
    private void splitTileImages() {
        int cols = game.tileSheet.getWidth() / 16;
        int rows = game.tileSheet.getHeight() / 16;
        int count = cols * rows;
        GameScreen.tileImages = new Image[count];

        for (int i = 0; i < GameScreen.tileImages.length; ++i) {
            GameScreen.tileImages[i] = null;
        }

        for (int i = 0; i < GameScreen.tileImages.length; ++i) {
            int x = (i % cols) * 16;
            int y = (i / cols) * 16;
            GameScreen.tileImages[i] = Image.createImage(game.tileSheet, x, y, 16, 16, 0);
        }

        game.tileSheetCols = (byte) (game.tileSheet.getWidth() / 16);
        game.menuImages = null;
    }

    static void drawTile(Graphics graphics, int x, int y, int width, int height, int tile, Image image) {
        // Tiles are numbered row-major across the image: with a 64-pixel-wide image and width 16
        // there are 4 columns, so tile 6 is column 2, row 1, and the image is drawn at x - 32, y -
        // 16.
        int cols = image.getWidth() / width;
        graphics.setClip(x, y, width, height);
        graphics.drawImage(image, x - tile % cols * width, y - tile / cols * height, 20);
    }

    /**
     * After positioning, the block is a count byte followed by that many big-endian ints; null
     * means readOptionalBlock found no block for this scene.
     */
    private int[] readIntArray(int index, int start) {
        if (!this.readOptionalBlock(index, start)) {
            return null;
        } else {
            int[] result = new int[this.readUnsignedByte()];

            for (int i = 0; i < result.length; ++i) {
                result[i] = this.readInt();
            }

            return result;
        }
    }

    private int[][] readIntMatrix(int index, int start) {
        if (!this.readOptionalBlock(index, start)) {
            return (int[][]) null;
        } else {
            // Counts are unsigned bytes, so any level holds at most 255 entries.
            int[][] result = new int[this.readUnsignedByte()][];

            for (int i = 0; i < result.length; ++i) {
                result[i] = new int[this.readUnsignedByte()];

                for (int j = 0; j < result[i].length; ++j) {
                    result[i][j] = this.readInt();
                }
            }

            return result;
        }
    }

    byte[] readByteArray(int index, int start) {
        if (!this.readOptionalBlock(index, start)) {
            return null;
        } else {
            byte[] result = new byte[this.readUnsignedByte()];

            for (int i = 0; i < result.length; ++i) {
                result[i] = this.readByte();
            }

            return result;
        }
    }

    /**
     * Four nested levels, each prefixed by an unsigned byte count, with big-endian shorts at the
     * innermost level.
     */
    private short[][][][] readShort4D(int index, int start) {
        if (!this.readOptionalBlock(index, start)) {
            return (short[][][][]) null;
        } else {
            short[][][][] result = new short[this.readUnsignedByte()][][][];

            for (int i = 0; i < result.length; ++i) {
                result[i] = new short[this.readUnsignedByte()][][];

                for (int j = 0; j < result[i].length; ++j) {
                    result[i][j] = new short[this.readUnsignedByte()][];

                    for (int k = 0; k < result[i][j].length; ++k) {
                        result[i][j][k] = new short[this.readUnsignedByte()];

                        for (int n = 0; n < result[i][j][k].length; ++n) {
                            result[i][j][k][n] = this.readShort();
                        }
                    }
                }
            }

            return result;
        }
    }

    private short[][] readShortMatrix(int index, int start) {
        if (!this.readOptionalBlock(index, start)) {
            return (short[][]) null;
        } else {
            short[][] result = new short[this.readUnsignedByte()][];

            for (int i = 0; i < result.length; ++i) {
                result[i] = new short[this.readUnsignedByte()];

                for (int j = 0; j < result[i].length; ++j) {
                    result[i][j] = this.readShort();
                }
            }

            return result;
        }
    }

    private byte[][] readByteMatrix(int index, int start) {
        if (!this.readOptionalBlock(index, start)) {
            return (byte[][]) null;
        } else {
            byte[][] result = new byte[this.readUnsignedByte()][];

            for (int i = 0; i < result.length; ++i) {
                result[i] = new byte[this.readUnsignedByte()];

                for (int j = 0; j < result[i].length; ++j) {
                    result[i][j] = this.readByte();
                }
            }

            return result;
        }
    }

    /**
     * Same layout as readShortMatrix except each row length is a signed short, so rows can exceed
     * 255 entries; a negative length throws NegativeArraySizeException.
     */
    private short[][] readShortJagged(int index, int start) {
        if (!this.readOptionalBlock(index, start)) {
            return (short[][]) null;
        } else {
            short[][] result = new short[this.readUnsignedByte()][];

            for (int i = 0; i < result.length; ++i) {
                result[i] = new short[this.readShort()];

                for (int j = 0; j < result[i].length; ++j) {
                    result[i][j] = this.readShort();
                }
            }

            return result;
        }
    }

    private short[][][] readShort3D(int index, int start) {
        if (!this.readOptionalBlock(index, start)) {
            return (short[][][]) null;
        } else {
            short[][][] result = new short[this.readUnsignedByte()][][];

            for (int i = 0; i < result.length; ++i) {
                result[i] = new short[this.readUnsignedByte()][];

                for (int j = 0; j < result[i].length; ++j) {
                    result[i][j] = new short[this.readUnsignedByte()];

                    for (int k = 0; k < result[i][j].length; ++k) {
                        result[i][j][k] = this.readShort();
                    }
                }
            }

            return result;
        }
    }

    private byte[][][] readByte3D(int index, int start) {
        if (!this.readOptionalBlock(index, start)) {
            return (byte[][][]) null;
        } else {
            byte[][][] result = new byte[this.readUnsignedByte()][][];

            for (int i = 0; i < result.length; ++i) {
                result[i] = new byte[this.readUnsignedByte()][];

                for (int j = 0; j < result[i].length; ++j) {
                    result[i][j] = new byte[this.readUnsignedByte()];

                    for (int k = 0; k < result[i][j].length; ++k) {
                        result[i][j][k] = this.readByte();
                    }
                }
            }

            return result;
        }
    }

    // Moves readPos to the block start; for a scene index, skips to that scene's
    // section or reports that the scene has none.
    private boolean readOptionalBlock(int index, int start) {
        try {
            this.readPos = start;
            // Index -1 marks a block shared by all scenes, which starts directly at start.
            if (index == -1) {
                return true;
            } else {
                // A per-scene header is a count byte, one presence byte per scene, then one int
                // offset per scene measured from the end of the header. With count 3 and presence
                // {1, 0, 1}, the header is 1 + 3 + 12 = 16 bytes and scene 2's data starts at
                // start + 16 + offsets[2].
                int count = this.readUnsignedByte();
                byte[] present = new byte[count];

                for (int i = 0; i < present.length; ++i) {
                    present[i] = this.readByte();
                }

                // An index at or beyond count throws, which the catch turns into false, the same
                // answer as an absent scene.
                if (present[index] == 0) {
                    return false;
                } else {
                    int[] offsets = new int[count];

                    for (int i = 0; i < offsets.length; ++i) {
                        offsets[i] = this.readInt();
                    }

                    this.readPos += offsets[index];
                    return true;
                }
            }
        } catch (Exception ex) {
            System.out.println("Error in beforeReadProcess =  start = " + start);
            return false;
        }
    }

    /**
     * Opens the resource anew, skips offset bytes, then reads a short count followed by that many
     * modified-UTF-8 strings; returns null on any failure.
     */
    static String[] readStringArray(String path, int offset) {
        String[] strings = null;

        try {
            DataInputStream in = new DataInputStream(
                    Runtime.getRuntime().getClass().getResourceAsStream(path));
            in.skipBytes(offset);
            strings = new String[in.readShort()];

            for (int i = 0; i < strings.length; ++i) {
                strings[i] = in.readUTF();
            }

            in.close();
            return strings;
        } catch (Exception ex) {
            System.out.println("Read Dialog Error: " + ex + " path = " + path);
            return null;
        }
    }

    /**
     * Parses "/res/SpData" into the per-scene object tables for sceneId; each table is null when
     * the scene has no entry for it.
     */
    final void loadObjectData(int sceneId) {
        try {
            this.readPos = 0;
            DataInputStream in = new DataInputStream(
                    Runtime.getRuntime().getClass().getResourceAsStream(resourcePaths[10]));
            // The buffer size is fixed: a shorter file makes readFully throw EOFException, and
            // bytes past this size are not read.
            this.fileData = new byte[15574];
            in.readFully(this.fileData);
            // The file begins with a table of 20 big-endian ints, each the start of one block;
            // only some of the slots are read below.
            int[] offsets = new int[20];

            for (int i = 0; i < offsets.length; ++i) {
                offsets[i] = this.readInt();
            }

            scriptZoneTable = this.readShortMatrix(sceneId, offsets[0]);
            playerSpawns = this.readIntArray(sceneId, offsets[1]);
            switchTable = this.readShortMatrix(sceneId, offsets[4]);
            hazardTable = this.readShortMatrix(sceneId, offsets[6]);
            pickupTable = this.readShortMatrix(sceneId, offsets[7]);
            doorTable = this.readShortMatrix(sceneId, offsets[9]);
            exitTable = this.readShortMatrix(sceneId, offsets[10]);
            trapTable = this.readShortMatrix(sceneId, offsets[11]);
            gateTable = this.readShortMatrix(sceneId, offsets[12]);
            pathTable = this.readShortMatrix(sceneId, offsets[13]);
            itemTable = this.readShortMatrix(sceneId, offsets[15]);
            slopeTable = this.readShortMatrix(sceneId, offsets[17]);
            enemyTable = this.readShortMatrix(sceneId, offsets[18]);
            checkpointTable = this.readShortMatrix(sceneId, offsets[19]);
            // Dropping the buffer frees the file's bytes as soon as the tables are built.
            this.fileData = null;
            in.close();
        } catch (Exception ex) {
            System.out.println("loadObjectData error ex = " + ex);
        }

    }

    final void loadTrackData(int sceneId) {
        try {
            this.readPos = 0;
            DataInputStream in = new DataInputStream(Runtime.getRuntime().getClass().getResourceAsStream(resourcePaths[18]));
            this.fileData = new byte[6541];
            in.readFully(this.fileData);
            int[] offsets = new int[3];

            for (int i = 0; i < offsets.length; ++i) {
                offsets[i] = this.readInt();
            }

            // Each of the three blocks is per-scene, so scenes without boss data get null tables.
            bossTable = this.readShortMatrix(sceneId, offsets[0]);
            bossScripts = this.readShort3D(sceneId, offsets[1]);
            bossWaves = this.readShort3D(sceneId, offsets[2]);
            this.fileData = null;
            in.close();
        } catch (Exception ex) {
            System.out.println("loadTrackData error ex = " + ex);
        }

    }

    final void loadDrawData() {
        try {
            this.readPos = 0;
            DataInputStream in = new DataInputStream(Runtime.getRuntime().getClass().getResourceAsStream(resourcePaths[11]));
            this.fileData = new byte[7342];
            in.readFully(this.fileData);
            int[] offsets = new int[3];

            for (int i = 0; i < offsets.length; ++i) {
                offsets[i] = this.readInt();
            }

            // Both blocks are shared by all scenes (index -1), and header slot 0 is not read.
            actorFrames = this.readShort3D(-1, offsets[1]);
            drawLayerB = this.readShort3D(-1, offsets[2]);
            this.fileData = null;
            in.close();
        } catch (Exception ex) {
            System.out.println("loadDrawData error ex = " + ex);
        }

    }

    final void loadDrawOtherData() {
        try {
            this.readPos = 0;
            DataInputStream in = new DataInputStream(Runtime.getRuntime().getClass().getResourceAsStream(resourcePaths[12]));
            this.fileData = new byte[6920];
            in.readFully(this.fileData);
            int[] offsets = new int[10];

            for (int i = 0; i < offsets.length; ++i) {
                offsets[i] = this.readInt();
            }

            // Ten shared drawing blocks, one per header slot, read in slot order.
            spriteParts = this.readShort3D(-1, offsets[0]);
            spriteFrames = this.readShort3D(-1, offsets[1]);
            animFrames = this.readByte3D(-1, offsets[2]);
            drawTable = this.readShortMatrix(-1, offsets[3]);
            sequenceMaps = this.readByteMatrix(-1, offsets[4]);
            bodySizes = this.readByteMatrix(-1, offsets[5]);
            shapeBytes = this.readByteMatrix(-1, offsets[6]);
            trackFrames = this.readByte3D(-1, offsets[7]);
            effectFrames = this.readByte3D(-1, offsets[8]);
            frameBytes = this.readByteMatrix(-1, offsets[9]);
            this.fileData = null;
            in.close();
        } catch (Exception ex) {
            System.out.println("loadDrawData error ex = " + ex);
        }

    }

    final void loadOtherData() {
        try {
            this.readPos = 0;
            DataInputStream in = new DataInputStream(Runtime.getRuntime().getClass().getResourceAsStream(resourcePaths[13]));
            this.fileData = new byte[7711];
            in.readFully(this.fileData);
            int[] offsets = new int[21];

            for (int i = 0; i < offsets.length; ++i) {
                offsets[i] = this.readInt();
            }

            // Shared tables that scene loading depends on: mapInfo, sceneBytes, sceneSprites and
            // the colour lists are used by loadMapSprites and loadScene, and angleTable by
            // directionIndex.
            slotBytes = this.readByteMatrix(-1, offsets[0]);
            mapInfo = this.readByteMatrix(-1, offsets[1]);
            srcColors = this.readIntMatrix(-1, offsets[2]);
            dstColors = this.readIntMatrix(-1, offsets[3]);
            angleTable = this.readByteArray(-1, offsets[4]);
            sceneBytes = this.readByteMatrix(-1, offsets[5]);
            actorParts = this.readShortJagged(-1, offsets[6]);
            actorSequences = this.readShort3D(-1, offsets[7]);
            bodyOffsets = this.readByteMatrix(-1, offsets[8]);
            auxBytes = this.readByteMatrix(-1, offsets[10]);
            slopeHeights = this.readByteMatrix(-1, offsets[11]);
            sceneSprites = this.readByteMatrix(-1, offsets[12]);
            stageGoals = this.readByteMatrix(-1, offsets[15]);
            spawnRules = this.readShortMatrix(-1, offsets[16]);
            this.fileData = null;
            in.close();
        } catch (Exception ex) {
            System.out.println("loadOtherData error ex = " + ex);
        }

    }

    final void loadStringData() {
        try {
            // All six groups are read from the same file at the positions in fileOffsets; a group
            // that fails becomes null while the others still load.
            String path = resourcePaths[14];
            nameStrings = readStringArray(path, fileOffsets[0]);
            dialogStrings = readStringArray(path, fileOffsets[1]);
            tipStrings = readStringArray(path, fileOffsets[2]);
            itemStrings = readStringArray(path, fileOffsets[3]);
            descStrings = readStringArray(path, fileOffsets[4]);
            menuStrings = readStringArray(path, fileOffsets[5]);
        } catch (Exception ex) {
            System.out.println("loadStringData error ex = " + ex);
        }

    }

    final void loadPersonData() {
        try {
            this.readPos = 0;
            DataInputStream in = new DataInputStream(Runtime.getRuntime().getClass().getResourceAsStream(resourcePaths[15]));
            this.fileData = new byte[1698];
            in.readFully(this.fileData);
            int[] offsets = new int[5];

            for (int i = 0; i < offsets.length; ++i) {
                offsets[i] = this.readInt();
            }

            scriptGroups = this.readShort3D(-1, offsets[0]);
            // Header slot 2 is a four-level block; slots 1, 3 and 4 are not read.
            tierScripts = this.readShort4D(-1, offsets[2]);
            this.fileData = null;
            in.close();
        } catch (Exception ex) {
            System.out.println("loadPersonData error ex = " + ex);
        }

    }

    /**
     * Big-endian 32-bit read from fileData that advances readPos by 4; reading past the buffer end
     * throws ArrayIndexOutOfBoundsException.
     */
    private int readInt() {
        return (this.fileData[this.readPos++] & 255) << 24 | (this.fileData[this.readPos++] & 255) << 16 | (this.fileData[this.readPos++] & 255) << 8 | this.fileData[this.readPos++] & 255;
    }

    private short readShort() {
        // Big-endian and sign-extended, so the bytes FF FF give -1.
        return (short) ((this.fileData[this.readPos++] & 255) << 8 | this.fileData[this.readPos++] & 255);
    }

    private byte readByte() {
        return this.fileData[this.readPos++];
    }

    private int readUnsignedByte() {
        // Masking makes the byte 0 to 255, which is how every element count is read.
        return this.fileData[this.readPos++] & 255;
    }

    /**
     * Row spindex of mapInfo gives the tile sheet file number in entry 0 and either -1 or
     * background file numbers in the rest. The tile sheet always loads from "/res/<n>.png".
     */
    void loadMapSprites(int spindex) {
        int debug = 0;
        try {
            debug = 1;
            game.tileSheet = loadImage(resourcePath(String.valueOf(mapInfo[spindex][0])));
            debug = 2;
            game.tileSheetCols = (byte) (game.tileSheet.getWidth() / 16);
            debug = 3;
            // -1 means no background images: the scene gets a 128 x 160 and a 64 x 80 mutable
            // image with their Graphics for drawing into.
            switch (mapInfo[spindex][1]) {
                case -1:
                    game.mapImage = Image.createImage(128, 160);
                    game.mapGfx = game.mapImage.getGraphics();
                    game.mapImageAlt = Image.createImage(64, 80);
                    game.mapGfxAlt = game.mapImageAlt.getGraphics();
                    break;
                default:
                    debug = 4;
                    // Every entry after the first is a background file under "back/", so a row {7,
                    // 2, 3} gives two backgrounds, "back/2" and "back/3", and sizes all
                    // per-background arrays to 2.
                    int count = mapInfo[spindex].length - 1;
                    debug = 5;
                    game.bgImages = new Image[count];
                    debug = 6;
                    game.bgWidths = new short[count];
                    game.bgPosX = new short[count];
                    game.bgPosY = new short[count];
                    game.bgScroll = new short[count];
                    game.bgShift = new byte[count];
                    debug = 7;
                    for (int i = 1; i < mapInfo[spindex].length; ++i) {
                        game.bgImages[i - 1] = loadImage(
                                resourcePath(new StringBuffer().append(resourcePaths[2]).append(mapInfo[spindex][i]).toString()));
                    }

                    debug = 8;
                    game.setSpriteOffsets(spindex);
                    break;
            }

        } catch (Exception ex) {
            System.out.println(" load map res = " + ex + "bug = " + debug + "sp = " + spindex);
        }

    }

    static String resourcePath(String name) {
        // resourcePath("t8") gives "/res/t8"; loadPngBytes adds ".png".
        return new StringBuffer().append(resourcePaths[0]).append(name).toString();
    }

    // Stored images carry a length prefix instead of the PNG signature and have
    // one masked word; this restores the original PNG bytes.
    public static final byte[] loadPngBytes(String name) {
        byte[] signature = new byte[] { -119, 80, 78, 71, 13, 10, 26, 10 };

        try {
            DataInputStream in = new DataInputStream(Runtime.getRuntime().getClass().getResourceAsStream(new StringBuffer().append(name).append(".png").toString()));
            // The stored file begins with the full PNG length as an int. The body fills bytes 8
            // onward, leaving the first 8 for the signature.
            byte[] data = new byte[in.readInt()];
            in.readFully(data, 8, data.length - 8);
            in.close();
            System.gc();
            int length = data.length;
            // The masked word is the four bytes at length / 4, XORed with the length's bytes from
            // high to low. For length 1000 they are bytes 250 to 253, XORed with 0, 0, 3 and 232;
            // XOR is undone by repeating it.
            data[length >> 2] = (byte) ((byte) data[length >> 2] ^ length >>> 24);
            data[(length >> 2) + 1] = (byte) ((byte) data[(length >> 2) + 1] ^ length >>> 16);
            data[(length >> 2) + 2] = (byte) ((byte) data[(length >> 2) + 2] ^ length >>> 8);
            data[(length >> 2) + 3] = (byte) ((byte) data[(length >> 2) + 3] ^ length);
            // The signature goes in last, over the 8 bytes the file never supplied.
            System.arraycopy(signature, 0, data, 0, 8);
            return data;
        } catch (IOException ex) {
            System.out.println("create image error ex = " + ex + "  filename = " + name);
            return null;
        }

    }

    /**
     * Returns null when the bytes cannot be read or decoded; a null from loadPngBytes makes
     * data.length throw inside the try, so that case also returns null.
     */
    public static final Image loadImage(String name) {
        byte[] data = loadPngBytes(name);

        try {
            return Image.createImage(data, 0, data.length);
        } catch (Exception ex) {
            System.out.println("create image error ex = " + ex + "  filename = " + name);
            return null;
        }
    }

    /**
     * The palette is edited in the encoded PNG bytes, so the recolour must happen before
     * createImage decodes them.
     */
    private Image recolorLoad(String name, int[] fromColors, int[] toColors, boolean fillAll) {
        try {
            byte[] data = loadPngBytes(name);
            recolorPng(data,  fromColors, toColors, fillAll);
            return Image.createImage(data, 0, data.length);
        } catch (Exception ex) {
            System.out.println("getColoredImage error " + ex);
            return null;
        }
    }
}
