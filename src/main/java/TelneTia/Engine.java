/*
 * Provides the shared drawing, resource, sound, timing and record-store services for a J2ME game,
 * all kept in package-private fields that callers read and write directly. initGame must run
 * first: it stores the Graphics, sizes and centres the playfield, sets the font, starts the frame
 * clock and fills the trig tables, and every polygon span routine depends on the edge arrays it
 * allocates. Text and binary resources share one byte buffer and currentStream, so openResource,
 * readByte, readLine and releaseBuffers form a sequence that loaders such as loadPalette,
 * wrapLines and loadFrameTable each run to completion and cannot interleave. Sprites sit in an
 * image array whose frame rectangles come from .stb tables addressed through frameStart. Polygon
 * fills first run buildScanlines over polyXs/polyYs and then clip sprite draws to the rows it
 * computed. Sounds use ten player slots, where a higher soundPriority keeps the current sound from
 * being interrupted.
 */
package TelneTia;

import com.nokia.mid.ui.DirectGraphics;

import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;

final class Engine {
    /**
     * Anchor last chosen by drawText from its align argument; another align value keeps the
     * previous anchor.
     */
    int textAnchor;
    /**
     * Scratch result of wrapIndex, kept in a field and also returned.
     */
    int remainder;
    /**
     * This and the following anchor fields hold fixed Graphics anchor combinations assigned in
     * initScreen; until then they are 0.
     */
    int spriteAnchor;
    int labelAnchor;
    int bottomLeftAnchor;
    int tileAnchor;
    int imageAnchor;
    int bottomRightAnchor;
    int midRightAnchor;
    int rightAnchor;
    /**
     * First frame index of each sheet within the frame arrays, set by loadFrameTable, so frame n
     * of sheet s is record frameStart[s] + n.
     */
    short[] frameStart;
    /**
     * Frame rectangles from .stb tables: offsets locate the frame inside its sheet image, widths
     * and heights give its size.
     */
    short[] frameHeights;
    short[] frameWidths;
    short[] frameOffsetX;
    short[] frameOffsetY;
    /**
     * Image slots filled by loadSprite; a null slot draws nothing in drawSpriteAt and measures 0
     * in imageWidth/imageHeight.
     */
    Image[] sprites;
    /**
     * Chunk size for every stream read; readByte's index arithmetic and loadResource's counting
     * both depend on it.
     */
    int readBufferSize;
    int readBase;
    int readTotal;
    /**
     * Milliseconds the game loop is ahead of schedule (positive) or behind (negative), kept by
     * updateTiming.
     */
    long timeDebt;
    /**
     * Top-left of the playfield inside the canvas, so a playfield smaller than the canvas is
     * centred.
     */
    int originX;
    int originY;
    /**
     * Cosine per whole degree 0..360, scaled so 128 means 1.0; sinTable uses the same scale.
     */
    int[] cosTable;
    /**
     * Loading-bar position; drawLoadingBar divides by progressTotal, so that must be set above 0
     * before the bar is drawn.
     */
    int progressStep;
    /**
     * Slot of the sound playSound last started; 0 also stands for none, so checks such as
     * currentSound > 0 never treat slot 0 as a running sound to preempt.
     */
    int currentSound;
    int scale;
    /**
     * Font height in pixels, refreshed by setFontStyle.
     */
    int lineHeight;
    /**
     * Player, stream and VolumeControl arrays share one slot index, 0..9.
     */
    Player[] players;
    /**
     * Priority per sound slot: a running sound with a higher value refuses to be replaced by
     * playSound.
     */
    int[] soundPriority;
    InputStream[] soundStreams;
    long nowMillis;
    int stripHeight;
    long waitedMs;
    /**
     * Shared read buffer; loaders replace and null it, so it holds only the data of the latest
     * resource operation.
     */
    byte[] buffer;
    /**
     * Set by readLine when a read returns -1 or 0, cleared by openResource and releaseBuffers.
     */
    boolean endOfStream;
    /**
     * Canvas size as reported, except that a reported height of 146 is stored as 160.
     */
    int fullWidth;
    int fullHeight;
    InputStream currentStream;
    /**
     * Pixels the text moves left on each pass of drawText style 2.
     */
    int lineStep;
    GameCanvas canvas;
    DirectGraphics directGfx;
    Graphics graphics;
    /**
     * Last line index wrapLines wrote into its array, or the next free index if the target line
     * was never reached.
     */
    int lineIndex;
    Font font;
    /**
     * Maximum clip nesting; the clip arrays hold stackDepth + 1 entries.
     */
    int stackDepth;
    int progressTotal;
    /**
     * Playfield size after initScreen, never larger than the canvas.
     */
    int screenWidth;
    /**
     * Playfield centre, used for centred sprites and text.
     */
    int centerX;
    int screenHeight;
    int centerY;
    /**
     * Half the line height after setFontStyle; drawText draws at y - textPadding, so its y is the
     * vertical middle of the line.
     */
    int textPadding;
    /**
     * When set, loadSprite recolours images through loadPaletteImage instead of loading the PNG as
     * it is.
     */
    boolean customLoad;
    int pauseCounter;
    /**
     * When set, loadPaletteImage copies the file's own colours into savedPalette and returns no
     * image.
     */
    boolean keepOriginal;
    /**
     * 32 RGB entries, three bytes each, written by loadPalette or setPaletteEntry and applied by
     * loadPaletteImage.
     */
    public byte[] palette;
    public byte[] savedPalette;
    int[] sinTable;
    /**
     * Volume 0 stops playSound from starting anything.
     */
    int volume;
    long lastTickMs;
    /**
     * Grid size, 2 or 3, that drawSkewedSprite cuts a frame into.
     */
    int bandCount;
    int readPos;
    /**
     * Byte size of the resource opened by openResource, or 0 when it was missing or empty.
     */
    int readLength;
    /**
     * When set, loadPaletteImage reads the whole file into a buffer of exactly its size before
     * patching it.
     */
    boolean reloadFile;
    /**
     * When set, each loadSprite call advances and redraws the loading bar.
     */
    boolean showProgress;
    VolumeControl[] volumeControls;
    int stepWidth;
    int spareCounter;
    int spareValue;
    int scratchA;
    int sliceX;
    int sliceStart;
    int rowEnd;
    /**
     * initScreen sets depthOffset to 10000 and minDepth to a quarter of it, 2500.
     */
    int depthOffset;
    int minDepth;
    /**
     * Red, green and blue are the components last split by setColorPacked; drawText style 2
     * lightens them in place.
     */
    int blue;
    /**
     * Set by initScreen to one pixel left of and five pixels above the playfield centre.
     */
    int startX;
    int startY;
    int green;
    /**
     * Pixels trimmed from each side of a source cell in drawSkewedSprite so the visible part is
     * that cell's middle.
     */
    int cellOffsetX;
    int cellOffsetY;
    int red;
    /**
     * Lookup table for CRC-32, shared by all instances and built on the first CRC computed.
     */
    private static long[] crcTable;
    /**
     * Per-instance flag, so each new Engine rebuilds the shared table once.
     */
    private boolean crcReady;
    int projScaleX;
    /**
     * xFixed, xFixedAcc, yFixed, yFixedEnd and yMid are drawSlicedSprite's positions in 7-bit
     * fixed point (128 = 1 pixel).
     */
    int xFixed;
    int xFixedAcc;
    int projScaleY;
    int yFixed;
    int yFixedEnd;
    int yMid;
    int depthScale;
    /**
     * Rows above this are left out of flushCanvas's repaint area.
     */
    int repaintTop;
    /**
     * Source shift between neighbouring cells in drawSkewedSprite: the source cell size minus the
     * drawn cell size.
     */
    int stepDeltaX;
    int stepDeltaY;
    /**
     * Tells updateTiming whether it may busy-wait off time it is ahead; cleared while the loop
     * runs behind.
     */
    boolean timeReset;
    /**
     * Fixed-point step shared by buildScanlines (x per row) and drawSlicedSprite (x per slice);
     * each call overwrites it.
     */
    int slope;
    int scaledWidth;
    int frameW;
    int xStepFixed;
    int yStepFixed;
    int yStep;
    int yDelta;
    int scaledHeight;
    int frameH;
    /**
     * Clip stack used by pushClip and popClip, indexed by clipDepth.
     */
    int[] clipHeights;
    int[] clipWidths;
    int[] clipXs;
    int[] clipYs;
    /**
     * Colour drawText saves before drawing and restores afterwards.
     */
    int savedColor;
    int startRowX;
    int startRowY;
    int rowLast;
    /**
     * frameTick is reset to 0 each time secondMs, the elapsed milliseconds summed by updateTiming,
     * passes 1000.
     */
    int frameTick;
    int secondMs;
    // Current language, 1..languageCount, the N of /lang0N.txt
    int language;
    // Number of /lang0N.txt files found, counted from 1 up to the first one missing
    int languageCount;
    // Scratch of RaceScene.projectPoints: the depth and screen position of the point in hand
    int projDepth;
    int projX;
    int projY;
    /**
     * Cell sizes in drawSkewedSprite: drawn size and source size of one grid cell.
     */
    int cellWidth;
    int srcCellWidth;
    int cellHeight;
    int srcCellHeight;
    /**
     * Vertex cursor shared by buildScanlines and drawPolygon, plus the end indices of the edge in
     * hand.
     */
    int polyVertex;
    int edgeFrom;
    int edgeTo;
    int clipDepth;
    /**
     * Per-row x bounds written by buildScanlines, sized screenHeight + 2 by initScreen so row
     * screenHeight fits.
     */
    int[] rightEdges;
    int[] leftEdges;
    /**
     * Up to ten polygon vertices in screen pixels; routines take an inclusive range first..last of
     * them.
     */
    int[] polyXs;
    int[] polyYs;
    Random random;
    /**
     * Handle opened by openRecordStore and used by appendRecord, readRecordText and closeStore.
     */
    RecordStore recordStore;
    int stepCount;
    int rowStart;
    long elapsedMs;
    /**
     * Top and bottom rows of the last polygon, clamped to the screen by buildScanlines.
     */
    int rowFirst;
    int accumulator;
    int rowX;
    /**
     * Where drawSkewedSprite places the whole sheet image so that the current cell shows the right
     * source part.
     */
    int pixX;
    int rowY;
    int rowCursor;
    int clipY;
    int pixY;

    /**
     * Sizes the fixed tables (512 image slots, 256 frame records, 200 sheet starts, 10 vertices,
     * 10 sound slots); arrays that depend on the screen wait for initScreen.
     */
    Engine() {
        this.palette = new byte[96];
        this.savedPalette = new byte[96];
        this.customLoad = false;
        this.frameTick = 0;
        this.secondMs = 0;
        this.tileAnchor = 0;
        this.spriteAnchor = 0;
        this.midRightAnchor = 0;
        this.imageAnchor = 0;
        this.labelAnchor = 0;
        this.rightAnchor = 0;
        this.bottomLeftAnchor = 0;
        this.bottomRightAnchor = 0;
        this.font = null;
        this.lineHeight = 8;
        this.textPadding = 4;
        this.showProgress = false;
        this.progressTotal = 0;
        this.progressStep = 0;
        this.clipDepth = 0;
        this.stackDepth = 5;
        // pushClip stores at index clipDepth, which can reach stackDepth, hence one extra entry.
        this.clipXs = new int[this.stackDepth + 1];
        this.clipYs = new int[this.stackDepth + 1];
        this.clipWidths = new int[this.stackDepth + 1];
        this.clipHeights = new int[this.stackDepth + 1];
        this.buffer = null;
        this.readBufferSize = 1024;
        this.endOfStream = false;
        this.readPos = 0;
        this.readLength = 0;
        this.readTotal = 0;
        this.readBase = 0;
        this.pauseCounter = 0;
        this.scale = 1;
        this.random = new Random();
        this.cosTable = new int[361];
        this.sinTable = new int[361];
        this.repaintTop = 0;
        this.sprites = new Image[512];
        this.textAnchor = 0;
        this.lineStep = 0;
        this.reloadFile = true;
        this.keepOriginal = false;
        this.frameOffsetX = new short[256];
        this.frameOffsetY = new short[256];
        this.frameWidths = new short[256];
        this.frameHeights = new short[256];
        this.frameStart = new short[200];
        this.remainder = 0;
        this.scratchA = 0;
        this.rowCursor = 0;
        this.rowLast = 0;
        this.rowStart = 0;
        this.accumulator = 0;
        this.edgeFrom = 0;
        this.edgeTo = 0;
        // screenHeight is still 0 here; buildScanlines sets rowFirst again before using it.
        this.rowFirst = this.screenHeight;
        this.rowEnd = 0;
        this.polyVertex = 0;
        this.polyXs = new int[10];
        this.polyYs = new int[10];
        this.stripHeight = 0;
        this.clipY = 0;
        this.crcReady = false;
        this.soundPriority = new int[10];
        this.soundStreams = new InputStream[10];
        this.volumeControls = new VolumeControl[10];
        this.players = new Player[10];
        this.volume = 50;
        this.currentSound = 0;
    }

    /**
     * Components are added rather than masked, so each must be 0..255 or it spills into its
     * neighbour; packArgb(255, 16, 32, 48) gives 0xFF102030, and an alpha above 127 makes the int
     * negative.
     */
    final int packArgb(final int alpha, final int red, final int green, final int blue) {
        return blue + (green << 8) + (red << 8 << 8) + (alpha << 8 << 8 << 8);
    }

    final int abs(final int value) {
        if (value > 0) {
            return value;
        }
        return -value;
    }

    /**
     * Stores the text's bytes in the platform's default encoding as a new record; failures, such
     * as a store that was never opened, are silently dropped.
     */
    final void appendRecord(final String text) {
        final byte[] bytes = text.getBytes();
        try {
            this.recordStore.addRecord(bytes, 0, bytes.length);
        }
        catch (Exception ex) {}
    }

    /**
     * Scans whole degrees 0..180 for the first where the cosine table crosses the given cosine,
     * then uses the sine's sign to choose between i and 360 - i. Example: (0, 128) stops at 90
     * because cos 90 is 0, and sin 90 is positive, so 90; (0, -128) returns 270. A cosine below
     * every table value finds no crossing and returns -1.
     */
    final int angleFromCosSin(final int cosine, final int sine) {
        final int sign = this.sign(cosine - this.cosDeg(0));
        for (int i = 0; i <= 180; ++i) {
            if (this.sign(cosine - this.cosDeg(i)) != sign) {
                if (this.sign(sine) == this.sign(this.sinDeg(i))) {
                    return i;
                }
                return this.wrapIndex(-i, 360);
            }
        }
        return -1;
    }

    final int imageHeight(final int index) {
        if (this.sprites[index] == null) {
            return 0;
        }
        return this.sprites[index].getHeight();
    }

    final int imageWidth(final int index) {
        if (this.sprites[index] == null) {
            return 0;
        }
        return this.sprites[index].getWidth();
    }

    // Computes the left and right edge of each scanline of the polygon held in polyXs/polyYs[first..last].
    final int buildScanlines(final int first, final int last) {
        // Start with an empty range so the first vertex sets both bounds.
        this.rowFirst = this.screenHeight;
        this.rowEnd = 0;
        this.polyVertex = first;
        while (this.polyVertex <= last) {
            if (this.polyYs[this.polyVertex] >= this.rowEnd) {
                this.rowEnd = this.polyYs[this.polyVertex];
            }
            if (this.polyYs[this.polyVertex] <= this.rowFirst) {
                this.rowFirst = this.polyYs[this.polyVertex];
            }
            ++this.polyVertex;
        }
        // A polygon wholly below or above the screen, or only one row tall after clamping, is
        // rejected with -1 and no edges are written.
        if (this.rowFirst > this.screenHeight) {
            return -1;
        }
        if (this.rowEnd < 0) {
            return -1;
        }
        if (this.rowEnd > this.screenHeight) {
            this.rowEnd = this.screenHeight;
        }
        if (this.rowFirst < 0) {
            this.rowFirst = 0;
        }
        if (this.rowEnd == this.rowFirst) {
            return -1;
        }
        // Each edge runs from vertex i to i+1, the last one closing back to first. Edges going
        // down the screen fill rightEdges and edges going up fill leftEdges, so the vertices must
        // be ordered so that descending edges lie on the right.
        this.polyVertex = first;
        while (this.polyVertex <= last) {
            if (this.polyVertex < last) {
                this.edgeFrom = this.polyVertex;
                this.edgeTo = this.polyVertex + 1;
            }
            else {
                this.edgeFrom = last;
                this.edgeTo = first;
            }
            // x moves in 7-bit fixed point. Example: (10,0) to (20,10) gives slope (10 << 7) / 10
            // = 128, one pixel per row.
            this.yStepFixed = this.polyYs[this.edgeTo] - this.polyYs[this.edgeFrom];
            if (this.yStepFixed > 0) {
                this.accumulator = this.polyXs[this.edgeFrom] << 7;
                this.slope = (this.polyXs[this.edgeTo] - this.polyXs[this.edgeFrom] << 7) / this.yStepFixed;
                this.rowStart = this.polyYs[this.edgeFrom];
                this.rowLast = this.polyYs[this.edgeTo];
                if (this.rowLast > this.screenHeight) {
                    this.rowLast = this.screenHeight;
                }
                if (this.rowStart < 0) {
                    // Rows above the screen are skipped by advancing x as many steps as were cut.
                    this.accumulator += this.slope * -this.rowStart;
                    this.rowStart = 0;
                }
                // Stepping before storing on rising slopes and after on falling ones makes each
                // row take the larger x of the edge, so right bounds cover the whole edge; the
                // left-edge branch below takes the smaller.
                if (this.slope > 0) {
                    for (this.rowCursor = this.rowStart; this.rowCursor <= this.rowLast; ++this.rowCursor) {
                        this.accumulator += this.slope;
                        this.rightEdges[this.rowCursor] = this.accumulator >> 7;
                    }
                }
                else {
                    for (this.rowCursor = this.rowStart; this.rowCursor <= this.rowLast; ++this.rowCursor) {
                        this.rightEdges[this.rowCursor] = this.accumulator >> 7;
                        this.accumulator += this.slope;
                    }
                }
                if (this.rowLast > 0) {
                    // The end row gets the exact vertex x instead of the stepped value.
                    this.rightEdges[this.rowLast] = this.polyXs[this.edgeTo];
                }
            }
            else if (this.yStepFixed < 0) {
                this.accumulator = this.polyXs[this.edgeTo] << 7;
                this.slope = (this.polyXs[this.edgeTo] - this.polyXs[this.edgeFrom] << 7) / this.yStepFixed;
                this.rowStart = this.polyYs[this.edgeTo];
                this.rowLast = this.polyYs[this.edgeFrom];
                if (this.rowLast > this.screenHeight) {
                    this.rowLast = this.screenHeight;
                }
                if (this.rowStart < 0) {
                    this.accumulator += this.slope * -this.rowStart;
                    this.rowStart = 0;
                }
                if (this.slope > 0) {
                    for (this.rowCursor = this.rowStart; this.rowCursor <= this.rowLast; ++this.rowCursor) {
                        this.leftEdges[this.rowCursor] = this.accumulator >> 7;
                        this.accumulator += this.slope;
                    }
                }
                else {
                    for (this.rowCursor = this.rowStart; this.rowCursor <= this.rowLast; ++this.rowCursor) {
                        this.accumulator += this.slope;
                        this.leftEdges[this.rowCursor] = this.accumulator >> 7;
                    }
                }
                if (this.rowLast > 0) {
                    this.leftEdges[this.rowLast] = this.polyXs[this.edgeFrom];
                }
            }
            else if (this.rowCursor >= 0 && this.rowCursor <= this.screenHeight) {
                if (this.slope > 0) {
                    this.rightEdges[this.rowCursor] = this.polyXs[this.edgeTo];
                }
                else {
                    this.rightEdges[this.rowCursor] = this.polyXs[this.edgeFrom];
                }
            }
            ++this.polyVertex;
        }
        return 0;
    }

    private long crc32(final byte[] data, final int start, final int end) {
        // Standard CRC-32: register starts at all ones and the result is inverted, over bytes
        // start up to but not including end.
        return this.crcUpdate(4294967295L, data, start, end) ^ 0xFFFFFFFFL;
    }

    /**
     * Failures, including a store that was never opened, are ignored.
     */
    final void closeStore() {
        try {
            this.recordStore.closeRecordStore();
        }
        catch (Exception ex) {}
    }

    /**
     * Close errors, including a null stream, are ignored; the read counters and endOfStream are
     * reset either way so the next openResource starts clean.
     */
    final void releaseBuffers() {
        try {
            this.currentStream.close();
            this.endOfStream = false;
        }
        catch (Exception ex) {}
        this.endOfStream = false;
        this.buffer = null;
        this.readPos = 0;
        this.readTotal = 0;
        this.readBase = 0;
        System.gc();
    }

    /**
     * Angles above 360 reduce with %, negatives wrap through wrapIndex; 360 reads its own entry,
     * equal to entry 0. Example: cosDeg(-90) reads entry 270 and cosDeg(450) reads entry 90, both
     * 0.
     */
    final int cosDeg(final int angle) {
        if (angle > 360) {
            return this.cosTable[angle % 360];
        }
        if (angle < 0) {
            return this.cosTable[this.wrapIndex(angle, 360)];
        }
        return this.cosTable[angle];
    }

    /**
     * A missing store or other failure is ignored.
     */
    final void deleteStore(final String name) {
        try {
            RecordStore.deleteRecordStore(name);
        }
        catch (Exception ex) {}
    }

    /**
     * Repaints the playfield below repaintTop, shifted by the centring origin. serviceRepaints
     * returns only after the paint has run.
     */
    final void flushCanvas() {
        // The rectangle is in canvas coordinates, so origin offsets are added.
        this.canvas.repaint(this.originX, this.originY + this.repaintTop, this.screenWidth, this.screenHeight - this.repaintTop);
        this.canvas.serviceRepaints();
    }

    // Reads the whole resource once and returns its size in bytes.
    final int loadResource(final String path) {
        // Starting at -2 lets the loop run at least once.
        int count = -2;
        int total = 0;
        this.buffer = null;
        this.currentStream = null;
        // Dropping the old buffer and stream before allocating lets the collector reclaim them
        // first.
        System.gc();
        this.buffer = new byte[this.readBufferSize];
        // Paths are lowercased here and in every loader, so resource files must be stored with
        // lowercase names.
        this.currentStream = this.getClass().getResourceAsStream(path.toLowerCase());
        // A missing resource and an empty one both report 0, which callers treat as absent.
        if (this.currentStream == null) {
            return 0;
        }
        try {
            // The buffer is reused for each chunk, so only the byte count survives; the stream
            // ends up closed and callers must reopen it to get the data.
            while (count != -1 & count != 0) {
                if ((count = this.currentStream.read(this.buffer)) != -1) {
                    total += count;
                }
            }
            this.currentStream.close();
            return total;
        }
        catch (IOException ex) {
            this.currentStream = null;
            return 0;
        }
    }

    /**
     * align 1 anchors at the left, 0 centres and -1 anchors at the right. style 1 adds a black
     * shadow one pixel down-right, styles 2 and 3 draw their own effect in place of the plain
     * text, and any other style draws only the plain text. The colour is restored at the end.
     */
    final void drawText(final int style, int x, final int y, final String text, final int align) {
        if (align == 1) {
            this.textAnchor = Graphics.TOP | Graphics.LEFT;
        }
        if (align == 0) {
            this.textAnchor = Graphics.TOP | Graphics.HCENTER;
        }
        if (align == -1) {
            this.textAnchor = Graphics.TOP | Graphics.RIGHT;
        }
        // Lines wholly above or below the playfield are skipped.
        if (y < this.screenHeight & y > -this.lineHeight) {
            this.savedColor = this.graphics.getColor();
            if (style == 1) {
                this.graphics.setColor(0);
                this.graphics.drawString(text, x + 1, y - this.textPadding + 1, this.textAnchor);
            }
            else if (style == 2) {
                this.pushClip();
                // Splits the current colour into red/green/blue so the passes below can lighten
                // them.
                this.setColorPacked(this.savedColor);
                this.graphics.setColor(0);
                this.graphics.drawString(text, x + 1, y - this.textPadding + 1, this.textAnchor);
                // Each pass clips to a band starting j rows lower and 2j rows shorter, so bands
                // narrow toward the middle of the line. Passes past the midpoint move each
                // component halfway to 255; with textPadding 6, the pass at j = 4 turns red 100
                // into 177.
                for (int j = 0; j < this.textPadding; j += 2) {
                    if (j > this.textPadding >> 1) {
                        this.red += 255 - this.red >> 1;
                        this.green += 255 - this.green >> 1;
                        this.blue += 255 - this.blue >> 1;
                    }
                    this.graphics.setColor(this.red, this.green, this.blue);
                    this.graphics.setClip(0, y + j - this.textPadding, this.screenWidth, this.lineHeight - (j << 1) - 1);
                    this.graphics.drawString(text, x, y - this.textPadding, this.textAnchor);
                    x -= this.lineStep;
                }
                this.popClip();
            }
            else if (style == 3) {
                this.pushClip();
                // Each pass shows one clip row while the string moves down 2k, so clip rows show
                // every third glyph row in reverse order. With lineHeight 8 and textPadding 4,
                // clip rows y-4..y-1 show glyph rows 7, 4, 1 and -2 (relative to the string's
                // top).
                for (int k = 0; k < this.lineHeight; k += 2) {
                    this.graphics.setClip(0, y - this.textPadding + (k >> 1), this.screenWidth, 1);
                    this.graphics.drawString(text, x, y - this.lineHeight + (k << 1) - 3, this.textAnchor);
                }
                this.popClip();
            }
            this.graphics.setColor(this.savedColor);
            if (style < 2) {
                this.graphics.drawString(text, x, y - this.textPadding, this.textAnchor);
            }
        }
    }

    /**
     * Fills the entries strictly between two key angles by linear interpolation, truncating toward
     * zero. Example: cos from 0 (128) to 22 (117) gives entry 11 = 128 + (-11 * 11) / 22 = 123.
     */
    final void interpolateRange(final int from, final int to) {
        final int cosFrom = this.cosTable[from];
        final int cosTo = this.cosTable[to];
        final int sinFrom = this.sinTable[from];
        final int sinTo = this.sinTable[to];
        final int span = to - from;
        for (int k = from + 1; k < to; ++k) {
            this.cosTable[k] = cosFrom + (cosTo - cosFrom) * (k - from) / span;
            this.sinTable[k] = sinFrom + (sinTo - sinFrom) * (k - from) / span;
        }
    }

    /**
     * Returns field fieldNumber (counted from 1) of the text, or the whole text for -1, or "" when
     * there are fewer fields. Example: ("a#bc#d", 2, '#') gives "bc". The last field runs to the
     * end of the text, so a trailing separator stays in it.
     */
    final String splitField(final String text, final int fieldNumber, final char separator) {
        int count = 0;
        int beginIndex = 0;
        if (fieldNumber == -1) {
            return text;
        }
        for (int i = 0; i < text.length(); ++i) {
            if (text.charAt(i) == separator | i == text.length() - 1) {
                if (fieldNumber == ++count) {
                    if (i == text.length() - 1) {
                        return text.substring(beginIndex, i + 1);
                    }
                    return text.substring(beginIndex, i);
                }
                else {
                    beginIndex = i + 1;
                }
            }
        }
        return "";
    }

    /**
     * Splits 0xRRGGBB into red, green and blue; 0x102030 gives 16, 32, 48. Bits above 23 end up in
     * red.
     */
    final void setColorPacked(final int color) {
        this.red = color >> 8 >> 8;
        final int rest = color - (this.red << 8 << 8);
        this.green = rest >> 8;
        this.blue = rest - (this.green << 8);
    }

    /**
     * Requires graphics to be set, because setFontStyle applies the font to it. Example: a 176x208
     * canvas with a 176x176 request gives origin (0, 16).
     */
    final void initScreen(final int width, final int height) {
        this.screenWidth = width;
        this.screenHeight = height;
        this.fullWidth = this.canvas.getWidth();
        this.fullHeight = this.canvas.getHeight();
        if (this.fullHeight == 146) {
            this.fullHeight = 160;
        }
        // The requested size is cut to the canvas size when the canvas is no larger.
        if (this.fullWidth <= this.screenWidth) {
            this.screenWidth = (short)this.fullWidth;
        }
        if (this.fullHeight <= this.screenHeight) {
            this.screenHeight = (short)this.fullHeight;
        }
        this.originX = this.fullWidth - this.screenWidth >> 1;
        this.originY = this.fullHeight - this.screenHeight >> 1;
        this.setFontStyle(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        this.random.setSeed(System.currentTimeMillis());
        this.centerX = this.screenWidth >> 1;
        this.centerY = this.screenHeight >> 1;
        this.projScaleX = 5000;
        this.projScaleY = 5000;
        this.depthScale = 20;
        this.depthOffset = 10000;
        this.minDepth = this.depthOffset >> 2;
        this.startX = -1 + this.centerX;
        this.startY = -5 + this.centerY;
        this.imageAnchor = Graphics.TOP | Graphics.LEFT;
        this.labelAnchor = Graphics.TOP | Graphics.HCENTER;
        this.rightAnchor = Graphics.TOP | Graphics.RIGHT;
        this.tileAnchor = Graphics.VCENTER | Graphics.LEFT;
        this.spriteAnchor = Graphics.HCENTER | Graphics.VCENTER;
        this.midRightAnchor = Graphics.VCENTER | Graphics.RIGHT;
        this.bottomLeftAnchor = Graphics.BOTTOM | Graphics.LEFT;
        this.bottomRightAnchor = Graphics.BOTTOM | Graphics.RIGHT;
        // Two extra rows let buildScanlines write at index screenHeight.
        this.leftEdges = new int[this.screenHeight + 2];
        this.rightEdges = new int[this.screenHeight + 2];
    }

    /**
     * graphics must be stored before initScreen, which sets the font on it.
     */
    final void initGame(final Graphics graphics, final int width, final int height) {
        System.out.println("Init Serv....");
        this.graphics = graphics;
        this.initScreen(width, height);
        this.resetClock();
        this.initTrig();
    }

    /**
     * Exact values at 0, 90, 180, 270 and 360 and eight in-between points, scaled so 128 = 1.0;
     * the ranges between key angles are then filled linearly. Example: entry 60 lies between 45
     * (89) and 68 (47) and becomes 89 + (-42 * 15) / 23 = 62.
     */
    final void initTrig() {
        this.cosTable[0] = 128;
        this.cosTable[22] = 117;
        this.cosTable[45] = 89;
        this.cosTable[68] = 47;
        this.cosTable[90] = 0;
        this.cosTable[112] = -47;
        this.cosTable[135] = -89;
        this.cosTable[158] = -117;
        this.cosTable[180] = -128;
        this.cosTable[202] = -117;
        this.cosTable[225] = -89;
        this.cosTable[248] = -47;
        this.cosTable[270] = 0;
        this.cosTable[292] = 47;
        this.cosTable[315] = 89;
        this.cosTable[338] = 117;
        this.cosTable[360] = 128;
        this.sinTable[0] = 0;
        this.sinTable[22] = 47;
        this.sinTable[45] = 89;
        this.sinTable[68] = 117;
        this.sinTable[90] = 128;
        this.sinTable[112] = 117;
        this.sinTable[135] = 89;
        this.sinTable[158] = 47;
        this.sinTable[180] = 0;
        this.sinTable[202] = -47;
        this.sinTable[225] = -89;
        this.sinTable[248] = -117;
        this.sinTable[270] = -128;
        this.sinTable[292] = -117;
        this.sinTable[315] = -89;
        this.sinTable[338] = -47;
        this.sinTable[360] = 0;
        this.interpolateRange(0, 22);
        this.interpolateRange(22, 45);
        this.interpolateRange(45, 68);
        this.interpolateRange(68, 90);
        this.interpolateRange(90, 112);
        this.interpolateRange(112, 135);
        this.interpolateRange(135, 158);
        this.interpolateRange(158, 180);
        this.interpolateRange(180, 202);
        this.interpolateRange(202, 225);
        this.interpolateRange(225, 248);
        this.interpolateRange(248, 270);
        this.interpolateRange(270, 292);
        this.interpolateRange(292, 315);
        this.interpolateRange(315, 338);
        this.interpolateRange(338, 360);
    }

    /**
     * Reads the file from its start on every call, word-wrapping each line to maxWidth into
     * lines[] from firstLine on, until the line at index targetLine has been written; returns its
     * fieldth '#' field, or "" if the file ends first. The caller's array must be large enough for
     * every wrapped line.
     */
    final String wrapLines(final String path, final int targetLine, final int field, final String[] lines, final int firstLine, final int maxWidth) {
        int lineNo = firstLine;
        this.openResource(path);
        while (!this.endOfStream) {
            final String line = this.readLine();
            // A last line read at end of stream is kept only if it has text.
            if (!this.endOfStream || line.length() > 0) {
                String rest;
                // trimToWidth returns a prefix and that many characters are dropped from rest, so
                // each pass writes one wrapped line and moves on.
                for (rest = line; this.stringWidth(rest) > maxWidth; rest = rest.substring(lines[lineNo].length(), rest.length()), ++lineNo) {
                    lines[lineNo] = this.trimToWidth(rest, maxWidth);
                }
                lines[lineNo] = rest;
                if (targetLine >= firstLine && targetLine <= lineNo) {
                    this.releaseBuffers();
                    this.lineIndex = lineNo;
                    return this.splitField(lines[targetLine], field, '#');
                }
                ++lineNo;
            }
        }
        this.releaseBuffers();
        this.lineIndex = lineNo;
        return "";
    }

    /**
     * Makes the next updateTiming measure from now with no carried debt.
     */
    final void resetClock() {
        this.lastTickMs = System.currentTimeMillis();
        this.timeDebt = 0L;
        this.timeReset = true;
    }

    /**
     * Does nothing when the slot holds no stream. Otherwise stops the player, frees and closes it,
     * then closes the stream.
     */
    final void releaseSound(final int slot) {
        System.out.println(new StringBuffer().append("KillSound no=").append(slot).toString());
        if (this.soundStreams[slot] != null) {
            try {
                this.stopSound(slot);
                if (this.players[slot] != null) {
                    this.players[slot].deallocate();
                    this.players[slot].close();
                    this.players[slot] = null;
                }
                this.soundStreams[slot].close();
                this.soundStreams[slot] = null;
            }
            catch (IOException ex) {}
        }
    }

    /**
     * Reads bytes up to a CR, LF, end of stream or read error, keeping at most 512. Bytes that
     * come back as -1 or 0 also end the line and set endOfStream. Text is decoded with the
     * platform's default encoding.
     */
    final String readLine() {
        final byte[] bytes = new byte[512];
        int length = 0;
        char c = '\0';
        int value = -2;
        while (c != '\n' && c != '\r' && value != -1 && value != 0) {
            if ((value = this.readByte()) == -1 | value == 0) {
                this.endOfStream = true;
            }
            if ((c = (char)(byte)value) != '\n' && c != '\r' && value != -1 && value != 0) {
                bytes[length] = (byte)value;
                ++length;
            }
        }
        // One byte after the terminator is always consumed, which drops the second byte of a CR LF
        // pair.
        this.readByte();
        return new String(bytes, 0, length);
    }

    /**
     * Replaces the image in slot index, dropping the old one and collecting it before the new one
     * is decoded. customLoad selects loadPaletteImage with the current palette, passing
     * reloadFile as reload and keepOriginal as saveOriginal; with keepOriginal set the slot stays
     * empty. A failed load leaves the slot null and prints the name.
     */
    final void loadSprite(final int index, final String name) {
        if (this.sprites[index] != null) {
            this.sprites[index] = null;
            System.gc();
        }
        try {
            if (!this.customLoad) {
                this.sprites[index] = Image.createImage(new StringBuffer().append(name.toLowerCase()).append(".png").toString());
            }
            else {
                this.sprites[index] = this.loadPaletteImage(name.toLowerCase(), this.palette, this.reloadFile, this.keepOriginal);
            }
        }
        catch (IOException ex) {}
        // The bar advances per call whether or not the image loaded, redrawing sprite slot 1 as
        // background.
        if (this.showProgress) {
            this.drawLoadingBar("", true);
        }
        if (this.sprites[index] == null) {
            System.out.println(name);
        }
    }

    // Loads a PNG, replaces the colours of its PLTE chunk and rewrites the chunk CRC.
    final Image loadPaletteImage(final String name, final byte[] colors, final boolean reload, final boolean saveOriginal) {
        final int size;
        // loadResource both measures the file and leaves buffer holding its last chunk; without
        // reload that chunk is what gets patched.
        if ((size = this.loadResource(new StringBuffer().append(name).append(".png").toString())) == 0) {
            return null;
        }
        if (reload) {
            this.buffer = new byte[size];
            this.currentStream = this.getClass().getResourceAsStream(new StringBuffer().append(name).append(".png").toString());
            int offset = 0;
            try {
                while (offset < size) {
                    offset += this.currentStream.read(this.buffer, offset, size - offset);
                }
                this.currentStream.close();
            }
            catch (IOException ex) {
                return null;
            }
        }
        int matched = 0;
        int entryCount = 0;
        int pos;
        // Scans for the four type bytes P, L, T, E. At each byte the two bytes before it are read
        // as a 16-bit length, so when the type is found, entryCount is the chunk's data length / 3
        // and pos ends on its first colour byte.
        for (pos = 0; pos < this.buffer.length && matched < 4; ++pos) {
            if (pos > 1) {
                entryCount = ((this.buffer[pos - 1] & 0xFF) + ((this.buffer[pos - 2] & 0xFF) << 8)) / 3;
            }
            if (this.buffer[pos] == 80) {
                matched = 1;
                ++pos;
                if (this.buffer[pos] == 76) {
                    ++matched;
                    ++pos;
                    if (this.buffer[pos] == 84) {
                        ++matched;
                        ++pos;
                        if (this.buffer[pos] == 69) {
                            ++matched;
                        }
                    }
                }
            }
        }
        final int paletteStart = pos;
        // Replaces at most as many entries as both the file and colors hold; with a 16-entry file
        // and the 96-byte palette, 48 bytes change.
        for (int k = 0; k < colors.length && k / 3 < entryCount; k += 3) {
            if (saveOriginal) {
                this.savedPalette[k + 0] = this.buffer[pos];
            }
            this.buffer[pos] = colors[k + 0];
            ++pos;
            if (saveOriginal) {
                this.savedPalette[k + 1] = this.buffer[pos];
            }
            this.buffer[pos] = colors[k + 1];
            ++pos;
            if (saveOriginal) {
                this.savedPalette[k + 2] = this.buffer[pos];
            }
            this.buffer[pos] = colors[k + 2];
            ++pos;
        }
        // The CRC covers the four type bytes and the colour data and is written big-endian right
        // after the data, where a PNG chunk keeps it.
        final long crc = this.crc32(this.buffer, paletteStart - 4, paletteStart + entryCount * 3);
        final int crcPos = paletteStart + entryCount * 3;
        this.buffer[crcPos + 0] = (byte)((crc & ~0xFFFFFFL) >> 24);
        this.buffer[crcPos + 1] = (byte)((crc & 0xFF0000L) >> 16);
        this.buffer[crcPos + 2] = (byte)((crc & 0xFF00L) >> 8);
        this.buffer[crcPos + 3] = (byte)(crc & 0xFFL);
        if (saveOriginal) {
            return null;
        }
        try {
            return Image.createImage(this.buffer, 0, size);
        }
        catch (Exception ex) {
            return null;
        }
    }

    /**
     * Restores the clip saved by the matching pushClip. Depth never drops below 0, so a surplus
     * pop reapplies slot 0.
     */
    final void popClip() {
        --this.clipDepth;
        if (this.clipDepth < 0) {
            this.clipDepth = 0;
        }
        this.graphics.setClip(this.clipXs[this.clipDepth], this.clipYs[this.clipDepth], this.clipWidths[this.clipDepth], this.clipHeights[this.clipDepth]);
    }

    /**
     * Format: two lines that are skipped, a count, then that many lines of red, green and blue
     * separated by single spaces. A parse error stops reading and keeps the entries already set;
     * the stream is released either way.
     */
    final void loadPalette(final String path) {
        this.openResource(path);
        this.readLine();
        this.readLine();
        try {
            final int count = Integer.parseInt(this.readLine());
            for (int i = 0; i < count; ++i) {
                final String line = this.readLine();
                final int redValue = Integer.parseInt(this.splitField(line, 1, ' '));
                final int greenValue = Integer.parseInt(this.splitField(line, 2, ' '));
                final int blueValue = Integer.parseInt(this.splitField(line, 3, ' '));
                this.palette[i * 3 + 0] = (byte)redValue;
                this.palette[i * 3 + 1] = (byte)greenValue;
                this.palette[i * 3 + 2] = (byte)blueValue;
            }
        }
        catch (NumberFormatException ex) {}
        this.releaseBuffers();
    }

    /**
     * Replaces any sound in the slot, builds a player from the resource with the given MIME type
     * and prefetches it. A start at volume level 1 and an immediate stop follow. Any failure is
     * only printed and leaves the slot as far as it got.
     */
    final void loadSound(final int slot, final String path, final String mimeType) {
        if (this.soundStreams[slot] != null) {
            this.releaseSound(slot);
        }
        try {
            this.soundStreams[slot] = this.getClass().getResourceAsStream(path.toLowerCase());
            this.players[slot] = Manager.createPlayer(this.soundStreams[slot], mimeType);
            this.players[slot].realize();
            this.volumeControls[slot] = (VolumeControl)this.players[slot].getControl("VolumeControl");
            this.players[slot].prefetch();
            this.playSound(slot, 1, 1, 1);
            this.stopSound(slot);
        }
        catch (Exception ex) {
            System.out.println(new StringBuffer().append("NoSound ").append(path).append(" ").append(ex.toString()).append(" >> ").append(this.players[slot]).toString());
        }
    }

    // Each frame record is 8 bytes: four big-endian unsigned 16-bit values.
    final void loadFrameTable(final int sheet, final String name, final int firstFrame) {
        this.currentStream = null;
        final int size;
        // First pass measures the file; a missing table leaves frameStart[sheet] unchanged.
        if ((size = this.loadResource(new StringBuffer().append(name.toLowerCase()).append(".stb").toString())) == 0) {
            return;
        }
        this.buffer = null;
        System.gc();
        this.buffer = new byte[size];
        // Trailing bytes that do not fill an 8-byte record are ignored.
        final int count = size / 8;
        this.currentStream = this.getClass().getResourceAsStream(new StringBuffer().append(name.toLowerCase()).append(".stb").toString());
        try {
            int offset = 0;
            while (offset < size) {
                offset += this.currentStream.read(this.buffer, offset, size - offset);
            }
            this.currentStream.close();
            // Example record 00 10 00 20 00 08 00 0C gives offset (16, 32) and size 8x12. Values
            // above 32767 turn negative when stored as short.
            for (int i = 0; i < count; ++i) {
                int byte0;
                if ((byte0 = this.buffer[(i << 3) + 0]) < 0) {
                    byte0 += 256;
                }
                final int offsetXHigh = byte0 << 8;
                int byte1;
                if ((byte1 = this.buffer[(i << 3) + 1]) < 0) {
                    byte1 += 256;
                }
                final int offsetX = offsetXHigh + byte1;
                int byte2;
                if ((byte2 = this.buffer[(i << 3) + 2]) < 0) {
                    byte2 += 256;
                }
                final int offsetYHigh = byte2 << 8;
                int byte3;
                if ((byte3 = this.buffer[(i << 3) + 3]) < 0) {
                    byte3 += 256;
                }
                final int offsetY = offsetYHigh + byte3;
                int byte4;
                if ((byte4 = this.buffer[(i << 3) + 4]) < 0) {
                    byte4 += 256;
                }
                final int frameWidthHigh = byte4 << 8;
                int byte5;
                if ((byte5 = this.buffer[(i << 3) + 5]) < 0) {
                    byte5 += 256;
                }
                final int frameWidth = frameWidthHigh + byte5;
                int byte6;
                if ((byte6 = this.buffer[(i << 3) + 6]) < 0) {
                    byte6 += 256;
                }
                final int frameHeightHigh = byte6 << 8;
                int byte7;
                if ((byte7 = this.buffer[(i << 3) + 7]) < 0) {
                    byte7 += 256;
                }
                final int frameHeight = frameHeightHigh + byte7;
                this.frameOffsetX[i + firstFrame] = (short)offsetX;
                this.frameOffsetY[i + firstFrame] = (short)offsetY;
                this.frameWidths[i + firstFrame] = (short)frameWidth;
                this.frameHeights[i + firstFrame] = (short)frameHeight;
            }
            this.frameStart[sheet] = (short)firstFrame;
        }
        catch (IOException ex) {
            this.currentStream = null;
        }
    }

    /**
     * Modulo whose result is always in 0..modulus-1 for a positive modulus. Example: -90 gives -90
     * - 0 = -90, plus 360 = 270; -450 gives -450 + 360 = -90, then 270.
     */
    final int wrapIndex(final int value, final int modulus) {
        this.remainder = value - value / modulus * modulus;
        if (this.remainder < 0) {
            this.remainder += modulus;
        }
        return this.remainder;
    }

    /**
     * Entry index 0..31 in the 96-byte palette; values are stored as bytes, so 0..255 round-trip.
     */
    final void setPaletteEntry(final int index, final int red, final int green, final int blue) {
        this.palette[3 * index + 0] = (byte)red;
        this.palette[3 * index + 1] = (byte)green;
        this.palette[3 * index + 2] = (byte)blue;
    }

    /**
     * Creates the store if missing; a failure keeps the previous handle.
     */
    final void openRecordStore(final String name) {
        try {
            this.recordStore = RecordStore.openRecordStore(name, true);
        }
        catch (Exception ex) {}
    }

    /**
     * Prepares sequential reading with readByte/readLine. loadResource measures the file and
     * closes its stream, so a fresh stream is opened and the counters reset. Returns false for a
     * missing or empty resource.
     */
    final boolean openResource(final String path) {
        this.endOfStream = false;
        this.readTotal = 0;
        this.readPos = 0;
        this.readBase = 0;
        this.currentStream = null;
        this.readLength = this.loadResource(path.toLowerCase());
        if (this.readLength == 0) {
            return false;
        }
        this.currentStream = this.getClass().getResourceAsStream(path.toLowerCase());
        if (this.currentStream == null) {
            return false;
        }
        this.buffer = null;
        this.buffer = new byte[this.readBufferSize];
        if (this.currentStream == null) {
            return false;
        }
        return true;
    }

    /**
     * Starts the slot at level with loopCount, and returns whether it started. Nothing plays at
     * volume 0 or on an empty slot. A different sound still running is kept and this call refused
     * if its priority is higher; on equal or lower priority it is stopped first. Any exception
     * clears currentSound and returns false.
     */
    final boolean playSound(final int slot, final int mode, final int level, final int loopCount) {
        if (this.volume == 0) {
            return false;
        }
        if (this.players[slot] == null) {
            return false;
        }
        if (this.volume == 0) {
            if (this.currentSound != 0 && this.players[this.currentSound] != null && this.isPlaying(this.currentSound)) {
                this.stopSound(this.currentSound);
            }
            this.stopSound(slot);
            this.currentSound = 0;
            return false;
        }
        if (this.currentSound > 0 && this.currentSound != slot && this.players[this.currentSound] != null && this.isPlaying(this.currentSound)) {
            if (this.soundPriority[this.currentSound] > this.soundPriority[slot]) {
                return false;
            }
            this.stopSound(this.currentSound);
            this.currentSound = 0;
        }
        try {
            // Restarting the slot already current stops it first so start() plays from a stopped
            // player.
            if (slot == this.currentSound && this.players[slot] != null) {
                this.stopSound(slot);
            }
            this.setVolume(slot, level);
            this.players[slot].setLoopCount(loopCount);
            this.players[slot].start();
            this.currentSound = slot;
            return true;
        }
        catch (Exception ex) {
            System.out.println("Error playSound!");
            this.currentSound = 0;
            return false;
        }
    }

    /**
     * A player counts as playing only while it is also the current slot.
     */
    final boolean isPlaying(final int slot) {
        if (this.players[slot] == null) {
            return false;
        }
        final boolean started = this.players[slot].getState() == Player.STARTED;
        return started & slot == this.currentSound;
    }

    /**
     * Empty slots are skipped silently.
     */
    final void drawSpriteAt(final int index, final int x, final int y, final int anchor) {
        if (this.sprites[index] != null) {
            this.graphics.drawImage(this.sprites[index], x, y, anchor);
        }
    }

    /**
     * alignX/alignY shift the frame by half its size, rounded up: 1 puts its left/top at x/y, 0
     * centres it. Example: width 9 with alignX 0 gives left = x - 5. The clip is intersected with
     * the frame and not restored, so callers must reset it. The whole sheet is drawn, offset so
     * the frame's source rectangle lands at left/top.
     */
    final void drawTile(final int sheet, final int frame, final int x, final int y, final int alignX, final int alignY) {
        final int frameIndex = frame + this.frameStart[sheet];
        final int left = x + (alignX - 1) * (this.frameWidths[frameIndex] + 1 >> 1);
        final int top;
        if ((top = y + (alignY - 1) * (this.frameHeights[frameIndex] + 1 >> 1)) > this.screenHeight) {
            return;
        }
        if (left > this.screenWidth) {
            return;
        }
        this.graphics.clipRect(left, top, this.frameWidths[frameIndex], this.frameHeights[frameIndex]);
        this.graphics.drawImage(this.sprites[sheet], left - this.frameOffsetX[frameIndex], top - this.frameOffsetY[frameIndex], this.imageAnchor);
    }

    /**
     * Draws one of 35 fixed 15x10 icons from filled rectangles and lines, with an optional dark
     * copy offset by shadow pixels underneath; unknown numbers draw only the shadow. The colour is
     * restored at the end.
     */
    final void drawIcon(final int icon, final int x, int y, final int shadow) {
        final int color = this.graphics.getColor();
        if (shadow != 0) {
            this.graphics.setColor(40, 40, 40);
            drawShape(2, x + shadow, y + shadow, 15, 10);
        }
        if (icon == 0) {
            this.graphics.setColor(255, 255, 255);
            drawShape(1, x, y, 14, 9);
        }
        if (icon == 1) {
            this.graphics.setColor(225, 0, 0);
            drawShape(2, x, y, 15, 10);
            this.graphics.setColor(230, 230, 230);
            for (int k = 0; k < 10; k += 2) {
                drawShape(0, x, y + k, x + 15, y + k);
            }
            this.graphics.setColor(0, 0, 225);
            drawShape(2, x, y, 5, 5);
        }
        else if (icon == 2) {
            this.graphics.setColor(0, 190, 0);
            drawShape(2, x, y, 5, 10);
            this.graphics.setColor(230, 230, 230);
            drawShape(2, x + 5, y, 5, 10);
            this.graphics.setColor(255, 0, 0);
            drawShape(2, x + 10, y, 5, 10);
        }
        else if (icon == 3) {
            this.graphics.setColor(250, 250, 250);
            drawShape(2, x, y, 15, 10);
            this.graphics.setColor(0, 0, 225);
            drawShape(2, x, y + 1, 15, 2);
            drawShape(2, x, y + 7, 15, 2);
            drawShape(0, x + 5, y + 4, x + 9, y + 4);
            drawShape(0, x + 7, y + 2, x + 7, y + 6);
            drawShape(0, x + 5, y + 5, x + 9, y + 5);
        }
        else if (icon == 4) {
            this.graphics.setColor(0, 225, 0);
            drawShape(2, x, y, 5, 10);
            this.graphics.setColor(250, 250, 250);
            drawShape(2, x + 5, y, 5, 10);
            this.graphics.setColor(190, 0, 0);
            drawShape(2, x + 10, y, 5, 10);
            this.graphics.setColor(190, 190, 0);
            drawShape(2, x + 6, y + 3, 3, 4);
        }
        else if (icon == 5) {
            this.graphics.setColor(200, 0, 0);
            drawShape(2, x, y, 15, 10);
            this.graphics.setColor(230, 230, 230);
            drawShape(2, x + 5, y, 2, 10);
            drawShape(2, x, y + 4, 15, 2);
        }
        else if (icon == 6) {
            this.graphics.setColor(0, 0, 0);
            drawShape(2, x, y, 5, 10);
            this.graphics.setColor(190, 190, 0);
            drawShape(2, x + 5, y, 5, 10);
            this.graphics.setColor(190, 0, 0);
            drawShape(2, x + 10, y, 5, 10);
        }
        else if (icon == 7) {
            this.graphics.setColor(230, 230, 230);
            drawShape(2, x, y, 15, 10);
            this.graphics.setColor(190, 0, 0);
            this.graphics.fillArc(x + 5, y + 3, 5, 5, 0, 360);
        }
        else if (icon == 8) {
            this.graphics.setColor(230, 230, 230);
            drawShape(2, x, y, 15, 10);
            this.graphics.setColor(0, 0, 190);
            drawShape(2, x + 5, y, 2, 10);
            drawShape(2, x, y + 4, 15, 2);
        }
        else if (icon == 9) {
            this.graphics.setColor(0, 190, 0);
            drawShape(2, x, y, 5, 10);
            this.graphics.setColor(230, 230, 230);
            drawShape(2, x + 5, y, 5, 10);
            this.graphics.setColor(190, 100, 0);
            drawShape(2, x + 10, y, 5, 10);
        }
        else if (icon == 10) {
            this.graphics.setColor(190, 0, 0);
            drawShape(2, x, y, 15, 10);
            this.graphics.setColor(0, 0, 230);
            drawShape(2, x + 5, y, 2, 10);
            drawShape(2, x, y + 4, 15, 2);
        }
        else if (icon == 11) {
            this.graphics.setColor(0, 0, 0);
            drawShape(2, x, y, 15, 3);
            this.graphics.setColor(190, 0, 0);
            drawShape(2, x, y + 3, 15, 4);
            this.graphics.setColor(190, 190, 0);
            drawShape(2, x, y + 7, 15, 3);
        }
        else if (icon == 12) {
            this.graphics.setColor(50, 50, 190);
            drawShape(2, x, y, 15, 10);
            this.graphics.setColor(200, 200, 0);
            drawShape(2, x + 5, y, 2, 10);
            drawShape(2, x, y + 4, 15, 2);
        }
        else if (icon == 13) {
            this.graphics.setColor(190, 0, 0);
            drawShape(2, x, y, 15, 3);
            this.graphics.setColor(230, 230, 0);
            drawShape(2, x, y + 3, 15, 4);
            this.graphics.setColor(190, 0, 0);
            drawShape(2, x, y + 7, 15, 3);
        }
        else if (icon == 14) {
            this.graphics.setColor(190, 0, 0);
            drawShape(2, x, y, 15, 3);
            this.graphics.setColor(230, 230, 230);
            drawShape(2, x, y + 3, 15, 4);
            this.graphics.setColor(0, 0, 190);
            drawShape(2, x, y + 7, 15, 3);
        }
        else if (icon == 15) {
            this.graphics.setColor(230, 230, 230);
            drawShape(2, x, y, 15, 3);
            this.graphics.setColor(0, 0, 190);
            drawShape(2, x, y + 3, 15, 4);
            this.graphics.setColor(190, 0, 0);
            drawShape(2, x, y + 7, 15, 3);
        }
        else if (icon == 16) {
            this.graphics.setColor(0, 0, 190);
            drawShape(2, x, y, 15, 10);
            this.graphics.setColor(230, 230, 230);
            drawShape(0, x + 1, y, x + 15, y + 9);
            drawShape(0, x + 14, y, x, y + 9);
            this.graphics.setColor(190, 0, 0);
            drawShape(2, x + 7, y, 2, 10);
            drawShape(2, x, y + 4, 15, 2);
        }
        else if (icon == 17) {
            this.graphics.setColor(100, 100, 190);
            drawShape(2, x, y, 15, 10);
            this.graphics.setColor(230, 230, 230);
            for (int l = 1; l < 10; l += 2) {
                drawShape(0, x, y + l, x + 14, y + l);
            }
            this.graphics.setColor(100, 100, 190);
            drawShape(2, x, y, 5, 5);
            this.graphics.setColor(230, 230, 230);
            drawShape(0, x + 2, y, x + 2, y + 4);
            drawShape(0, x, y + 2, x + 4, y + 2);
        }
        else if (icon == 18) {
            this.graphics.setColor(190, 0, 0);
            drawShape(2, x, y, 15, 10);
            this.graphics.setColor(230, 230, 230);
            drawShape(2, x + 7, y + 2, 2, 6);
            drawShape(2, x + 5, y + 4, 6, 2);
        }
        else if (icon == 19) {
            this.graphics.setColor(250, 250, 250);
            drawShape(2, x + 5, y, 5, 10);
            this.graphics.setColor(190, 0, 0);
            drawShape(2, x, y, 5, 10);
            drawShape(2, x + 10, y, 5, 10);
            drawShape(2, x + 6, y + 3, 3, 3);
            drawShape(0, x + 7, y + 2, x + 7, y + 7);
        }
        else if (icon == 20) {
            this.graphics.setColor(190, 0, 0);
            drawShape(2, x, y, 15, 3);
            this.graphics.setColor(230, 230, 230);
            drawShape(2, x, y + 3, 15, 4);
            this.graphics.setColor(190, 0, 0);
            drawShape(2, x, y + 7, 15, 3);
            this.graphics.setColor(0, 0, 0);
            drawShape(0, x + 6, y + 5, x + 8, y + 5);
            drawShape(0, x + 7, y + 2, x + 7, y + 6);
            drawShape(0, x + 5, y + 4, x + 9, y + 4);
        }
        else if (icon == 21) {
            this.graphics.setColor(50, 50, 190);
            drawShape(2, x, y, 15, 10);
            this.graphics.setColor(230, 230, 230);
            drawShape(0, x + 10, y + 2, x + 10, y + 2);
            drawShape(0, x + 3, y + 7, x + 3, y + 7);
            drawShape(0, x + 13, y + 4, x + 13, y + 4);
            this.graphics.setColor(50, 50, 190);
            drawShape(2, x, y, 7, 5);
            this.graphics.setColor(230, 230, 230);
            drawShape(0, x, y, x + 7, y + 5);
            drawShape(0, x + 7, y, x, y + 5);
            this.graphics.setColor(190, 0, 0);
            drawShape(0, x + 4, y, x + 4, y + 5);
            drawShape(0, x, y + 3, x + 7, y + 3);
        }
        else if (icon == 22) {
            this.graphics.setColor(0, 0, 230);
            drawShape(2, x, y, 5, 10);
            this.graphics.setColor(230, 230, 230);
            drawShape(2, x + 5, y, 5, 10);
            this.graphics.setColor(190, 0, 0);
            drawShape(2, x + 10, y, 5, 10);
        }
        else if (icon == 23) {
            this.graphics.setColor(190, 0, 0);
            drawShape(2, x, y, 15, 5);
            this.graphics.setColor(0, 0, 190);
            drawShape(2, x, y + 5, 15, 5);
            this.graphics.setColor(0, 0, 0);
            drawShape(2, x, y + 1, 2, 8);
            drawShape(2, x + 2, y + 3, 2, 4);
            this.graphics.setColor(0, 190, 0);
            drawShape(0, x, y, x + 5, y + 5);
            drawShape(0, x, y + 9, x + 4, y + 5);
            drawShape(2, x + 5, y + 4, 10, 2);
        }
        else if (icon == 24) {
            this.graphics.setColor(190, 0, 0);
            drawShape(2, x, y, 15, 3);
            this.graphics.setColor(250, 250, 250);
            drawShape(2, x, y + 3, 15, 4);
            this.graphics.setColor(0, 0, 190);
            drawShape(2, x, y + 7, 15, 3);
        }
        else if (icon == 25) {
            this.graphics.setColor(255, 255, 255);
            drawShape(2, x, y, 15, 5);
            this.graphics.setColor(190, 0, 0);
            drawShape(2, x, y + 5, 15, 5);
            this.graphics.setColor(0, 0, 190);
            drawShape(2, x, y + 2, 3, 6);
            drawShape(0, x, y, x + 5, y + 5);
            drawShape(0, x, y + 9, x + 4, y + 5);
            drawShape(0, x, y + 1, x + 4, y + 5);
            drawShape(0, x, y + 8, x + 3, y + 5);
        }
        else if (icon == 26) {
            this.graphics.setColor(240, 240, 0);
            drawShape(2, x, y, 15, 4);
            this.graphics.setColor(0, 190, 190);
            drawShape(2, x, y + 5, 15, 4);
            this.graphics.setColor(120, 215, 85);
            drawShape(2, x, y + 4, 15, 1);
        }
        else if (icon == 27) {
            this.graphics.setColor(0, 0, 0);
            drawShape(2, x, y, 15, 3);
            this.graphics.setColor(250, 0, 0);
            drawShape(2, x, y + 3, 15, 4);
            this.graphics.setColor(0, 190, 0);
            drawShape(2, x, y + 7, 15, 3);
        }
        else if (icon == 28) {
            this.graphics.setColor(0, 190, 0);
            drawShape(2, x, y, 15, 3);
            this.graphics.setColor(190, 190, 0);
            drawShape(2, x, y + 3, 15, 4);
            this.graphics.setColor(190, 0, 0);
            drawShape(2, x, y + 7, 15, 3);
        }
        else if (icon == 29) {
            this.graphics.setColor(50, 50, 250);
            drawShape(2, x, y, 15, 10);
            this.graphics.setColor(225, 225, 225);
            drawShape(2, x, y + 2, 15, 2);
            drawShape(2, x, y + 6, 15, 2);
            this.graphics.setColor(190, 0, 0);
            drawShape(2, x, y + 2, 3, 6);
            drawShape(0, x, y, x + 5, y + 5);
            drawShape(0, x, y + 9, x + 4, y + 5);
            drawShape(0, x, y + 1, x + 4, y + 5);
            drawShape(0, x, y + 8, x + 3, y + 5);
        }
        else if (icon == 30) {
            this.graphics.setColor(0, 136, 0);
            drawShape(2, x, y, 6, 10);
            this.graphics.setColor(240, 0, 0);
            drawShape(2, x + 6, y, 9, 10);
            this.graphics.setColor(232, 152, 0);
            drawRoundShape(3, x + 3, y + 2, 6, 6, 20, 20);
            this.graphics.setColor(248, 248, 248);
            drawShape(0, x + 5, y + 3, x + 6, y + 4);
            this.graphics.setColor(64, 64, 64);
            drawShape(0, x + 4, y + 3, x + 5, y + 4);
            drawShape(0, x + 6, y + 3, x + 7, y + 4);
        }
        else if (icon == 31) {
            this.graphics.setColor(240, 0, 0);
            drawShape(2, x, y, 15, 3);
            this.graphics.setColor(248, 248, 248);
            drawShape(2, x, y + 3, 15, 4);
            this.graphics.setColor(0, 16, 136);
            drawShape(2, x, y + 7, 15, 3);
            this.graphics.setColor(240, 0, 0);
            drawShape(0, x + 5, y + 3, x + 8, y + 6);
            drawShape(0, x + 7, y + 3, x + 9, y + 5);
            drawShape(0, x + 5, y + 5, x + 7, y + 7);
            drawShape(0, x + 9, y + 3, x + 9, y + 3);
            this.graphics.setColor(16, 88, 248);
            drawShape(0, x + 5, y + 2, x + 9, y + 2);
        }
        else if (icon == 32) {
            this.graphics.setColor(255, 255, 255);
            drawShape(2, x, y, 15, 10);
            this.graphics.setColor(240, 0, 0);
            drawShape(2, x + 6, y, 3, 10);
            drawShape(2, x, y + 4, 15, 2);
        }
        else if (icon == 33) {
            this.graphics.setColor(230, 230, 230);
            drawShape(2, x, y, 15, 3);
            this.graphics.setColor(94, 176, 13);
            drawShape(2, x, y + 3, 15, 4);
            this.graphics.setColor(200, 0, 0);
            drawShape(2, x, y + 7, 15, 3);
        }
        else if (icon == 34) {
            this.graphics.setColor(166, 31, 11);
            drawShape(2, x, y, 15, 3);
            this.graphics.setColor(230, 230, 230);
            drawShape(2, x, y + 3, 15, 4);
            this.graphics.setColor(166, 31, 11);
            drawShape(2, x, y + 7, 15, 3);
        }
        this.graphics.setColor(color);
    }

    // kind 0 draws a line to (x2, y2); kinds 1 and 2 take x2/y2 as width and height.
    final void drawShape(final int kind, final int x1, final int y1, final int x2, final int y2) {
        if (kind == 0) {
            this.graphics.drawLine(x1, y1, x2, y2);
        }
        if (kind == 1) {
            this.graphics.drawRect(x1, y1, x2, y2);
        }
        if (kind == 2) {
            this.graphics.fillRect(x1, y1, x2, y2);
        }
    }

    /**
     * kind 3 draws the outline, 4 fills it; other kinds draw nothing.
     */
    final void drawRoundShape(final int kind, final int x, final int y, final int width, final int height, final int arcWidth, final int arcHeight) {
        if (kind == 3) {
            this.graphics.drawRoundRect(x, y, width, height, arcWidth, arcHeight);
        }
        if (kind == 4) {
            this.graphics.fillRoundRect(x, y, width, height, arcWidth, arcHeight);
        }
    }

    /**
     * Fills the polygon by clipping bands to each row's left and right bounds and drawing the
     * sprite's top-left at x 0. Bands are cut to the screen width but not written back.
     */
    final void drawTiledSpans(final int sprite, final int first, final int last, final int mode) {
        if (this.buildScanlines(first, last) == -1) {
            return;
        }
        int step;
        // Band height is a quarter of the polygon height plus one, at most 4: 30 rows give 8,
        // capped to 4; 6 rows give 2.
        if ((step = (this.rowEnd - this.rowFirst >> 2) + 1) > 4) {
            step = 4;
        }
        // imageY starts from the rowCursor buildScanlines left behind and drops by one pixel per
        // band.
        int imageY = this.rowCursor;
        for (this.rowCursor = this.rowFirst; this.rowCursor < this.rowEnd; this.rowCursor += step) {
            int left;
            if ((left = this.leftEdges[this.rowCursor]) < 0) {
                left = 0;
            }
            int right;
            if ((right = this.rightEdges[this.rowCursor]) > this.screenWidth) {
                right = this.screenWidth;
            }
            this.graphics.setClip(left, this.rowCursor, right - left, step);
            this.graphics.drawImage(this.sprites[sprite], 0, imageY--, this.imageAnchor);
        }
        // Redoes the last band's start and every row to rowEnd one row at a time, covering the
        // part the stepped loop skipped.
        this.rowCursor = (this.rowFirst = this.rowCursor - step);
        while (this.rowCursor <= this.rowEnd) {
            int left;
            if ((left = this.leftEdges[this.rowCursor]) < 0) {
                left = 0;
            }
            int right;
            if ((right = this.rightEdges[this.rowCursor]) > this.screenWidth) {
                right = this.screenWidth;
            }
            this.graphics.setClip(left, this.rowCursor, right - left, 1);
            this.graphics.drawImage(this.sprites[sprite], 0, imageY--, this.imageAnchor);
            ++this.rowCursor;
        }
    }

    /**
     * Draws the sprite with its vertical middle on each band row at that row's left bound, clipped
     * from x 0 to the right bound and to 2 * step rows starting step above. Negative left bounds
     * are clamped to 0 in leftEdges itself. The clip is left set.
     */
    final void drawStripedSpans(final int sprite, final int first, final int last) {
        if (this.buildScanlines(first, last) == -1) {
            return;
        }
        int step;
        // Band step is half the height plus one, at most 4.
        if ((step = (this.rowEnd - this.rowFirst >> 1) + 1) > 4) {
            step = 4;
        }
        this.stripHeight = step + step;
        this.clipY = this.rowFirst - step;
        for (this.rowCursor = this.rowFirst; this.rowCursor < this.rowEnd; this.rowCursor += step) {
            this.graphics.setClip(0, this.clipY, this.rightEdges[this.rowCursor], this.stripHeight);
            if (this.leftEdges[this.rowCursor] < 0) {
                this.leftEdges[this.rowCursor] = 0;
            }
            this.graphics.drawImage(this.sprites[sprite], this.leftEdges[this.rowCursor], this.rowCursor, this.tileAnchor);
            this.clipY += step;
        }
        // From the last band start to rowEnd, bands are 2 rows high and advance one row at a time.
        this.rowCursor = (this.rowFirst = this.rowCursor - step);
        this.stripHeight = 2;
        this.clipY = this.rowFirst - 1;
        while (this.rowCursor <= this.rowEnd) {
            this.graphics.setClip(0, this.clipY, this.rightEdges[this.rowCursor], this.stripHeight);
            if (this.leftEdges[this.rowCursor] < 0) {
                this.leftEdges[this.rowCursor] = 0;
            }
            this.graphics.drawImage(this.sprites[sprite], this.leftEdges[this.rowCursor], this.rowCursor, this.tileAnchor);
            ++this.clipY;
            ++this.rowCursor;
        }
    }

    /**
     * Draws the sprite's top-left at each row's left bound every two rows, clipped from x 0 to the
     * right bound, then once more at rowEnd with a one-row clip. The clip is left set.
     */
    final void drawDottedSpans(final int sprite, final int first, final int last, final int mode) {
        if (this.buildScanlines(first, last) == -1) {
            return;
        }
        for (this.rowCursor = this.rowFirst; this.rowCursor < this.rowEnd; this.rowCursor += 2) {
            this.graphics.setClip(0, this.rowCursor, this.rightEdges[this.rowCursor], 2);
            this.graphics.drawImage(this.sprites[sprite], this.leftEdges[this.rowCursor], this.rowCursor, this.imageAnchor);
        }
        this.graphics.setClip(0, this.rowEnd, this.rightEdges[this.rowEnd], 1);
        this.graphics.drawImage(this.sprites[sprite], this.leftEdges[this.rowEnd], this.rowEnd, this.imageAnchor);
    }

    /**
     * direction > 0 pins the sprite's left side to each row's left edge. Any other value pins its
     * right side to the right edge (midRightAnchor is VCENTER|RIGHT). Clips span the full screen
     * width, so only band height limits each draw.
     */
    final void drawBandedSpans(final int sprite, final int first, final int last, final int direction) {
        if (this.buildScanlines(first, last) == -1) {
            return;
        }
        int step;
        // Half the height plus one, at most 4: 10 rows give 6, capped to 4; 4 rows give 3.
        if ((step = (this.rowEnd - this.rowFirst >> 1) + 1) > 4) {
            step = 4;
        }
        if (direction > 0) {
            this.stripHeight = step + step;
            this.clipY = this.rowFirst - step;
            for (this.rowCursor = this.rowFirst; this.rowCursor < this.rowEnd; this.rowCursor += step) {
                this.graphics.setClip(0, this.clipY, this.screenWidth, this.stripHeight);
                // Clamping writes back into leftEdges, so later routines see the clamped value.
                if (this.leftEdges[this.rowCursor] < 0) {
                    this.leftEdges[this.rowCursor] = 0;
                }
                this.graphics.drawImage(this.sprites[sprite], this.leftEdges[this.rowCursor], this.rowCursor, this.tileAnchor);
                this.clipY += step;
            }
            this.rowCursor = (this.rowFirst = this.rowCursor - step);
            this.stripHeight = 2;
            this.clipY = this.rowFirst - 1;
            while (this.rowCursor <= this.rowEnd) {
                this.graphics.setClip(0, this.rowCursor, this.screenWidth, 1);
                if (this.leftEdges[this.rowCursor] < 0) {
                    this.leftEdges[this.rowCursor] = 0;
                }
                this.graphics.drawImage(this.sprites[sprite], this.leftEdges[this.rowCursor], this.rowCursor, this.tileAnchor);
                ++this.clipY;
                ++this.rowCursor;
            }
        }
        else {
            this.stripHeight = step + step;
            this.clipY = this.rowFirst - step;
            for (this.rowCursor = this.rowFirst; this.rowCursor < this.rowEnd; this.rowCursor += step) {
                this.graphics.setClip(0, this.clipY, this.screenWidth, this.stripHeight);
                if (this.rightEdges[this.rowCursor] > this.screenWidth) {
                    this.rightEdges[this.rowCursor] = this.screenWidth;
                }
                this.graphics.drawImage(this.sprites[sprite], this.rightEdges[this.rowCursor], this.rowCursor, this.midRightAnchor);
                this.clipY += step;
            }
            this.rowCursor = (this.rowFirst = this.rowCursor - step);
            this.stripHeight = 2;
            this.clipY = this.rowFirst - 1;
            while (this.rowCursor <= this.rowEnd) {
                this.graphics.setClip(0, this.clipY, this.screenWidth, this.stripHeight);
                if (this.rightEdges[this.rowCursor] > this.screenWidth) {
                    this.rightEdges[this.rowCursor] = this.screenWidth;
                }
                this.graphics.drawImage(this.sprites[sprite], this.rightEdges[this.rowCursor], this.rowCursor, this.midRightAnchor);
                ++this.clipY;
                ++this.rowCursor;
            }
        }
    }

    /**
     * Fills the polygon with the current colour in bands step rows high, then single rows from the
     * last band start to rowEnd. Step is an eighth of the height plus one, at most 4: 20 rows give
     * 3.
     */
    final void fillSpans(final int sprite, final int first, final int last, final int mode) {
        if (this.buildScanlines(first, last) == -1) {
            return;
        }
        int step;
        if ((step = (this.rowEnd - this.rowFirst >> 3) + 1) > 4) {
            step = 4;
        }
        for (this.rowCursor = this.rowFirst; this.rowCursor < this.rowEnd; this.rowCursor += step) {
            this.graphics.fillRect(this.leftEdges[this.rowCursor], this.rowCursor, this.rightEdges[this.rowCursor] - this.leftEdges[this.rowCursor], step);
        }
        for (this.rowCursor = (this.rowFirst = this.rowCursor - step); this.rowCursor <= this.rowEnd; ++this.rowCursor) {
            this.graphics.fillRect(this.leftEdges[this.rowCursor], this.rowCursor, this.rightEdges[this.rowCursor] - this.leftEdges[this.rowCursor], 1);
        }
    }

    /**
     * Skips the polygon when every vertex lies past the same screen edge, otherwise draws its
     * outline in the current colour, the last edge closing back to first.
     */
    final void drawPolygon(final int style, final int first, final int last, final int mode) {
        int allLeft = 1;
        for (this.polyVertex = first; this.polyVertex <= last; ++this.polyVertex) {
            allLeft &= ((this.polyXs[this.polyVertex] < 0) ? 1 : 0);
        }
        if (allLeft != 0) {
            return;
        }
        int allRight = 1;
        for (this.polyVertex = first; this.polyVertex <= last; ++this.polyVertex) {
            allRight &= ((this.polyXs[this.polyVertex] > this.screenWidth) ? 1 : 0);
        }
        if (allRight != 0) {
            return;
        }
        int allAbove = 1;
        for (this.polyVertex = first; this.polyVertex <= last; ++this.polyVertex) {
            allAbove &= ((this.polyYs[this.polyVertex] < 0) ? 1 : 0);
        }
        if (allAbove != 0) {
            return;
        }
        int allBelow = 1;
        for (this.polyVertex = first; this.polyVertex <= last; ++this.polyVertex) {
            allBelow &= ((this.polyYs[this.polyVertex] > this.screenHeight) ? 1 : 0);
        }
        if (allBelow != 0) {
            return;
        }
        for (int i = first; i < last; ++i) {
            drawShape(0, this.polyXs[i], this.polyYs[i], this.polyXs[i + 1], this.polyYs[i + 1]);
        }
        drawShape(0, this.polyXs[last], this.polyYs[last], this.polyXs[first], this.polyYs[first]);
    }

    /**
     * Shrinks a frame to the height bottom - top + 1 without resampling by cutting it into a
     * bandCount x bandCount grid and showing only the middle of each source cell. skew shifts grid
     * row i left by skew * (bandCount - i) pixels, so the top row moves most. The clip is left
     * set.
     */
    final void drawSkewedSprite(final int sheet, final int frame, final int x, final int top, final int bottom, final int skew) {
        if (top > this.screenHeight | bottom < 0) {
            return;
        }
        final int frameIndex = frame + this.frameStart[sheet];
        this.scaledHeight = bottom - top + 1;
        // Width keeps the frame's aspect ratio.
        this.scaledWidth = this.frameWidths[frameIndex] * this.scaledHeight / this.frameHeights[frameIndex];
        this.frameW = this.frameWidths[frameIndex];
        // A frame shrunk by under 6 pixels in width with no skew is drawn whole, centred on x with
        // its top at top.
        if (this.frameW - this.scaledWidth < 6 & skew == 0) {
            this.drawTile(sheet, frameIndex - this.frameStart[sheet], x, top, 0, 1);
            return;
        }
        this.frameH = this.frameHeights[frameIndex];
        // Scaling never enlarges: both sizes are capped at the frame's size.
        if (this.scaledWidth - this.frameW > 0) {
            this.scaledWidth = this.frameW;
        }
        if (this.scaledHeight - this.frameH > 0) {
            this.scaledHeight = this.frameH;
        }
        if (this.scaledHeight < this.frameH >> 1) {
            this.bandCount = 2;
        }
        else {
            this.bandCount = 3;
        }
        // Example: a 30x30 frame drawn 12 high gives bandCount 2, source cells 15, drawn cells 6
        // and cell offsets (15 - 6) >> 1 = 4, so each drawn cell shows pixels 4..9 of its source
        // cell.
        this.srcCellWidth = this.frameW / this.bandCount;
        this.srcCellHeight = this.frameH / this.bandCount;
        this.cellWidth = this.scaledWidth / this.bandCount;
        this.cellHeight = this.scaledHeight / this.bandCount;
        this.cellOffsetX = this.srcCellWidth - this.cellWidth >> 1;
        this.cellOffsetY = this.srcCellHeight - this.cellHeight >> 1;
        this.rowX = x - (this.scaledWidth >> 1);
        this.rowY = top;
        this.pixX = this.rowX - this.frameOffsetX[frameIndex] - this.cellOffsetX;
        this.pixY = this.rowY - this.frameOffsetY[frameIndex] - this.cellOffsetY;
        this.startRowX = this.rowX - this.frameOffsetX[frameIndex] - this.cellOffsetX;
        this.startRowY = this.rowY - this.frameOffsetY[frameIndex] - this.cellOffsetY;
        this.stepDeltaX = this.srcCellWidth - this.cellWidth;
        this.stepDeltaY = this.srcCellHeight - this.cellHeight;
        this.rowY = top;
        this.pixY = this.startRowY;
        for (int i = 0; i < this.bandCount; ++i) {
            this.rowX = x - (this.scaledWidth >> 1) - skew * (this.bandCount - i);
            this.pixX = this.startRowX - skew * (this.bandCount - i);
            for (int j = 0; j < this.bandCount; ++j) {
                this.graphics.setClip(this.rowX, this.rowY, this.cellWidth, this.cellHeight);
                this.graphics.drawImage(this.sprites[sheet], this.pixX, this.pixY, this.imageAnchor);
                // Moving the image left by the source-minus-drawn difference while the clip moves
                // right by one drawn cell brings the next source cell's middle under the clip.
                this.pixX -= this.stepDeltaX;
                this.rowX += this.cellWidth;
            }
            this.pixY -= this.stepDeltaY;
            this.rowY += this.cellHeight;
        }
    }

    /**
     * Draws the sprite stretched between two vertical spans in slices about 8 pixels wide. The top
     * part hangs from the interpolated top line down to the midline. The bottom part stands on the
     * interpolated bottom line (bottomLeftAnchor is BOTTOM|LEFT). Returns at once when the columns are
     * under 8 apart. The clip is left set.
     */
    final void drawSlicedSprite(final int sprite, final int leftX, final int rightX, final int startTop, final int endTop, final int startBottom, final int endBottom) {
        this.stepCount = rightX - leftX >> 3;
        if (this.stepCount <= 0) {
            return;
        }
        // All steps are 7-bit fixed point. Example: columns 0..64 with a 36-pixel image give 8
        // slices, slope 1024 (8 px) and xStepFixed 512 (4 px), so slice i clips x = 8i, 9 wide,
        // with the image at 4i, showing image columns 4i..4i+8.
        this.slope = (rightX - leftX << 7) / this.stepCount;
        this.xStepFixed = (this.imageWidth(sprite) - 4 << 7) / this.stepCount;
        this.yDelta = (endBottom - startBottom << 7) / this.stepCount;
        this.yStep = (endTop - startTop << 7) / this.stepCount;
        this.yStepFixed = ((endBottom + endTop >> 1) - (startBottom + startTop >> 1) << 7) / this.stepCount;
        this.yFixedEnd = startBottom << 7;
        this.yFixed = startTop << 7;
        this.yMid = startBottom + startTop << 6;
        this.xFixedAcc = 0;
        this.xFixed = leftX << 7;
        // One pixel wider than a step so rounding leaves no gap between slices.
        this.stepWidth = (this.slope >> 7) + 1;
        this.sliceX = this.xFixed - this.xFixedAcc >> 7;
        this.sliceStart = this.xFixed >> 7;
        for (int i = 0; i < this.stepCount; ++i) {
            // Top half: hangs from the top line, clipped down to the midline.
            this.graphics.setClip(this.sliceStart, this.yFixed >> 7, this.stepWidth, (this.yMid - this.yFixed >> 7) + 1);
            this.graphics.drawImage(this.sprites[sprite], this.sliceX, this.yFixed >> 7, this.imageAnchor);
            this.graphics.setClip(this.sliceStart, this.yMid >> 7, this.stepWidth, (this.yFixedEnd - this.yMid >> 7) + 1);
            this.graphics.drawImage(this.sprites[sprite], this.sliceX, this.yFixedEnd >> 7, this.bottomLeftAnchor);
            this.yFixedEnd += this.yDelta;
            this.yFixed += this.yStep;
            this.yMid += this.yStepFixed;
            this.xFixedAcc += this.xStepFixed;
            this.xFixed += this.slope;
            this.sliceX = this.xFixed - this.xFixedAcc >> 7;
            this.sliceStart = this.xFixed >> 7;
        }
    }

    /**
     * Example: packRgb(16, 32, 48) gives 0x102030; components above 255 spill into the next byte.
     */
    final int packRgb(final int red, final int green, final int blue) {
        return blue + (green << 8) + (red << 8 << 8);
    }

    /**
     * Scales |nextInt| by bound / 2147483647 in long arithmetic, so the product cannot overflow.
     * Example: bound 6 and a draw of 1073741823 give 2. Results fall in 0..bound-1, except that a
     * draw of magnitude 2147483647 or more gives bound.
     */
    final int randomBelow(final int bound) {
        final long maxInt = 2147483647L;
        long value;
        if ((value = this.random.nextInt()) < 0L) {
            value = -value;
        }
        return (int)(bound * value / maxInt);
    }

    /**
     * readPos counts consumed bytes from 1, and each refill sets readBase to the bytes read before
     * it plus readBufferSize. With 1024 bytes, the first refill sets readBase to 1024 and byte 1
     * sits at index 1 - 1024 + 1023 = 0; if it read n bytes, byte n + 1 is at index 0 after the
     * next refill, however few bytes a read returns. Returns -1
     * at end of stream, 0 when reading throws, and otherwise the signed byte. Callers that stop on
     * -1 or 0 therefore also stop on a 0xFF or 0x00 byte.
     */
    final int readByte() {
        ++this.readPos;
        if (this.readPos > this.readTotal) {
            int read = 0;
            try {
                if (((read = this.currentStream.read(this.buffer)) == -1 | read == 0)) {
                    return -1;
                }
            }
            catch (Exception ex) {
                return 0;
            }
            this.readBase = this.readTotal + this.readBufferSize;
            this.readTotal += read;
        }
        return this.buffer[this.readPos - this.readBase + this.readBufferSize - 1];
    }

    /**
     * Bytes are cast one by one to char, so ASCII text written by appendRecord reads back
     * unchanged. Any failure, such as a missing record or an unopened store, returns the text
     * "null" rather than "".
     */
    final String readRecordText(final int recordId) {
        String text = "";
        try {
            final byte[] record = this.recordStore.getRecord(recordId);
            for (int i = 0; i < record.length; ++i) {
                text = new StringBuffer().append(text).append((char)record[i]).toString();
            }
            return text;
        }
        catch (Exception ex) {
            return "null";
        }
    }

    /**
     * Saves the current clip for popClip. Depth stops at stackDepth, so pushes past that overwrite
     * the top saved entry.
     */
    final void pushClip() {
        this.clipXs[this.clipDepth] = this.graphics.getClipX();
        this.clipYs[this.clipDepth] = this.graphics.getClipY();
        this.clipWidths[this.clipDepth] = this.graphics.getClipWidth();
        this.clipHeights[this.clipDepth] = this.graphics.getClipHeight();
        ++this.clipDepth;
        if (this.clipDepth > this.stackDepth) {
            this.clipDepth = this.stackDepth;
        }
    }

    /**
     * level uses VolumeControl's 0..100 range; a player without that control throws here and the
     * error is only printed.
     */
    final void setVolume(final int slot, final int level) {
        System.out.println(new StringBuffer().append("SetVolume=").append(level).toString());
        if (this.players[slot] == null) {
            return;
        }
        try {
            this.volumeControls[slot].setLevel(level);
        }
        catch (Exception ex) {
            System.out.println(new StringBuffer().append("NoVolume ").append(slot).toString());
        }
    }

    final int sign(final int value) {
        if (value > 0) {
            return 1;
        }
        if (value < 0) {
            return -1;
        }
        return 0;
    }

    /**
     * Same wrapping as cosDeg, so sinDeg(-90) reads entry 270, which is -128.
     */
    final int sinDeg(final int angle) {
        if (angle > 360) {
            return this.sinTable[angle % 360];
        }
        if (angle < 0) {
            return this.sinTable[this.wrapIndex(angle, 360)];
        }
        return this.sinTable[angle];
    }

    /**
     * Clears currentSound when it pointed at this slot; media errors are ignored.
     */
    final void stopSound(final int slot) {
        if (this.players[slot] != null) {
            if (this.currentSound == slot) {
                this.currentSound = 0;
            }
            try {
                this.players[slot].stop();
                this.players[slot].realize();
            }
            catch (MediaException ex) {}
        }
    }

    /**
     * Returns the longest prefix that ends at a space or period and fits maxWidth, keeping that
     * character. Example: "Go to the shop." where "Go to the shop" is too wide returns "Go to the
     * ". If the first break is already too wide only the first character is returned; text that
     * fits comes back whole.
     */
    final String trimToWidth(final String text, final int maxWidth) {
        int lastBreak = 0;
        for (int i = 0; i < text.length(); ++i) {
            if (text.charAt(i) == ' ' | text.charAt(i) == '.' | i == text.length() - 1) {
                if (this.stringWidth(text.substring(0, i)) > maxWidth) {
                    return text.substring(0, lastBreak + 1);
                }
                lastBreak = i;
            }
        }
        return text;
    }

    /**
     * Call once per frame with the target frame length. Example: at frameMs 50 and a debt of 80,
     * it spins until 30 ms pass and leaves debt 50, keeping at most one frame of credit. Running
     * more than 8 frames (400 ms) behind drops the debt.
     */
    final void updateTiming(final int frameMs) {
        this.nowMillis = System.currentTimeMillis();
        this.elapsedMs = this.nowMillis - this.lastTickMs;
        this.timeDebt += frameMs - this.elapsedMs;
        this.secondMs = (int)(this.secondMs + this.elapsedMs);
        if (this.secondMs > 1000) {
            this.secondMs -= 1000;
            this.frameTick = 0;
        }
        // Waiting only happens if the previous frame was not behind, so a frame that catches up
        // does not stall at once.
        if (this.timeDebt > 0L) {
            this.waitedMs = 0L;
            if (this.timeReset) {
                while (this.timeDebt - this.waitedMs > frameMs) {
                    this.waitedMs = System.currentTimeMillis() - this.nowMillis;
                }
                this.timeDebt -= this.waitedMs;
            }
            this.timeReset = true;
        }
        else {
            this.timeReset = false;
            if (this.timeDebt < -(frameMs << 3)) {
                this.timeReset = true;
                this.timeDebt = 0L;
            }
        }
        // Taken after any wait, so the wait is not counted again as elapsed time.
        this.lastTickMs = System.currentTimeMillis();
    }

    /**
     * font is null until setFontStyle runs, which initScreen does.
     */
    final int getLineHeight() {
        return this.font.getHeight();
    }

    final int stringWidth(final String text) {
        return this.font.stringWidth(text);
    }

    /**
     * Returns -1 for malformed text, which cannot be told apart from a real "-1".
     */
    final int parseIntOrDefault(final String text) {
        try {
            return Integer.parseInt(text);
        }
        catch (NumberFormatException ex) {
            return -1;
        }
    }

    /**
     * Redraws the loading bar along the bottom edge, one step further each call and never past
     * progressTotal. Example: 176 wide at step 3 of 12 fills 176 * 3 / 12 - 1 = 43 pixels. text is
     * drawn centred with a shadow inside the bar.
     */
    final void drawLoadingBar(final String text, final boolean drawBackground) {
        if (drawBackground) {
            this.drawSpriteAt(1, this.centerX, this.centerY, this.spriteAnchor);
        }
        ++this.progressStep;
        if (this.progressStep > this.progressTotal) {
            this.progressStep = this.progressTotal;
        }
        this.graphics.setColor(0);
        drawShape(2, 0, this.screenHeight - this.lineHeight - 3, this.screenWidth - 1, this.lineHeight + 2);
        this.graphics.setColor(250, 10, 10);
        drawShape(2, 0, this.screenHeight - this.lineHeight - 3, this.screenWidth * this.progressStep / this.progressTotal - 1, this.lineHeight + 2);
        this.graphics.setColor(255, 255, 255);
        drawShape(1, 0, this.screenHeight - this.lineHeight - 3, this.screenWidth - 1, this.lineHeight + 2);
        this.drawText(1, this.centerX, this.screenHeight - this.textPadding - 1, text, 0);
    }

    /**
     * Standard reflected CRC-32 table with polynomial 0xEDB88320, as used by PNG.
     */
    private void initCrcTable() {
        for (int i = 0; i < 256; ++i) {
            long value = i;
            for (int j = 0; j < 8; ++j) {
                if ((value & 0x1L) != 0x0L) {
                    value = (0xEDB88320L ^ value >> 1);
                }
                else {
                    value >>= 1;
                }
            }
            Engine.crcTable[i] = value;
        }
        this.crcReady = true;
    }

    /**
     * Needs graphics to be set. textPadding becomes half the height so drawText's y marks the
     * middle of a line.
     */
    final void setFontStyle(final int face, final int style, final int size) {
        this.font = Font.getFont(face, style, size);
        this.graphics.setFont(this.font);
        this.lineHeight = this.getLineHeight();
        this.textPadding = this.lineHeight >> 1;
    }

    /**
     * Newton's method on value - 1, stopping when a guess repeats. Example: 100 gives guesses 99,
     * 50, 26, 15, 11, 10, 10, so 10. Negatives give 0, and 0..2 give 1.
     */
    final int isqrt(final long value) {
        if (value < 0L) {
            return 0;
        }
        if (value < 3L) {
            return 1;
        }
        final long target = value - 1L;
        long guess = target;
        for (long previous = 0L; guess != previous; previous = guess, guess = guess + target / previous + 1L >> 1) {}
        return (int)guess;
    }

    static {
        // Filled lazily by initCrcTable on the first CRC call.
        Engine.crcTable = new long[256];
    }

    private long crcUpdate(final long crc, final byte[] data, final int start, final int end) {
        long result = crc;
        if (!this.crcReady) {
            this.initCrcTable();
        }
        for (int i = start; i < end; ++i) {
            // data[i] is sign-extended, but only the low eight bits of the xor reach the table
            // index.
            result = (Engine.crcTable[(int)((result ^ data[i]) & 0xFFL)] ^ result >> 8);
        }
        return result;
    }
}
