/*
 * Loads a packed resource index, then loads images, object grids, shapes and string tables on
 * demand, and draws animated cells from them. load() parses the index from "d.x": groups of cells,
 * each cell a run of frames, each frame a run of parts placing image pieces, plus one byte offset
 * per resource. Callers then mark resources with the retain and release methods or clearMarks, and
 * reload() drops every unmarked resource and reads each marked but missing one from "r.x". The
 * marks and offsets share one slot numbering: images first, then objects, shapes and strings.
 * cellCount, getBounds and drawCell read the index tables, and drawCell also draws from the
 * images.
 */
package game;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class AssetBank
{

    private static AssetBank instance = null;
    /**
     * Raw bytes of the resource being parsed; load() clears it when done, while reload() keeps the
     * "r.x" bytes here so later reloads parse them again without reopening the resource.
     */
    private byte[] data = null;
    /**
     * Per group, the start of each cell inside frameIndex; a cell's frames run up to the next
     * cell's start, as computed by nextCellOffset.
     */
    private short[][] groupCells;
    /**
     * Two entries per group; for a group with no cells, drawCell reads them as a transform code
     * and the index of the group to draw instead.
     */
    private short[] groupRange;
    /**
     * Frame numbers in cell order, each an index into frameStart.
     */
    private short[] frameIndex;
    /**
     * Per frame, the index of its first part in partTable; the next frame's start, or the part
     * count for the last frame, ends it.
     */
    private short[] frameStart;
    /**
     * Three entries per part: piece number, then x and y offsets from the cell origin.
     */
    private short[] partTable;
    /**
     * Five entries per piece: image index, source x, source y, width and height within that image.
     */
    private short[] pieceTable;
    private Image[] images;
    private Object[][][][] objects;
    private short[][][] shapes;
    private String[][] strings;
    /**
     * Per image, an optional pair of old and new colour lists applied to the PNG palette before
     * decoding.
     */
    private int[][][] colorRemaps;
    /**
     * Byte offset of each slot's data within the "r.x" bytes, in slot order.
     */
    private int[] offsets;
    private long[] crcTable;
    /**
     * One mark per slot; reload() keeps or loads marked slots and drops unmarked ones. Marks are
     * flags, not counts.
     */
    private boolean[] loaded;
    /**
     * Progress of the current reload: loadedCount grows only while loading is set, and totalCount
     * is the number of resources reload() found missing.
     */
    public int loadedCount;
    public int totalCount;
    /**
     * Milliseconds onProgress sleeps after each loaded resource.
     */
    public int frameDelay;
    private boolean loading;
    private SparseList slots = new SparseList();

    private AssetBank()
    {
        frameDelay = 10;
    }

    public static AssetBank getInstance()
    {
        if( instance == null )
        {
            instance = new AssetBank();
        }
        return instance;
    }

    public final void load()
    {
        DataInputStream dis = null;
        try
        {
            try
            {
                // A blob already held in data is parsed instead of reading "d.x"; the resource
                // starts with an int giving the length of the bytes that follow.
                if( data == null )
                {
                    dis = new DataInputStream( GameScreen2.getInstance().midlet.getClass()
                        .getResourceAsStream( "d.x" ) );
                    int dataLength = dis.readInt();
                    data = new byte[dataLength];
                    dis.readFully( data );
                    dis.close();
                }
                dis = new DataInputStream( new ByteArrayInputStream( data ) );
                short numGroups = readPackedShort( dis );
                groupCells = new short[numGroups][];
                groupRange = new short[numGroups * 2];
                for( int index = 0; index < numGroups; ++index )
                {
                    groupRange[index * 2 + 0] = readPackedShort( dis );
                    groupRange[index * 2 + 1] = readPackedShort( dis );
                    short numCells = readPackedShort( dis );
                    groupCells[index] = new short[numCells];
                    for( int cellIndex = 0; cellIndex < numCells; ++cellIndex )

                    {
                        groupCells[index][cellIndex] = readPackedShort( dis );
                    }
                }
                short numFrames = readPackedShort( dis );
                frameIndex = new short[numFrames];
                for( int index = 0; index < numFrames; ++index )
                {
                    frameIndex[index] = readPackedShort( dis );
                }
                short numPartsEntries = readPackedShort( dis );
                frameStart = new short[numPartsEntries];
                // The first frame always starts at part 0, so only numPartsEntries - 1 starts are
                // stored, and the count must be at least 1.
                frameStart[0] = 0;
                for( int index = 1; index < numPartsEntries; ++index )
                {
                    frameStart[index] = readPackedShort( dis );
                }
                short numParts = readPackedShort( dis );
                partTable = new short[numParts * 3];
                for( int index = 0; index < numParts; ++index )

                {
                    partTable[index * 3 + 0] = readPackedShort( dis );
                    // With the bias of 64, one-byte values 0..127 cover offsets -64..63; a stored
                    // 60 becomes -4.
                    partTable[index * 3 + 1] = ( short ) ( readPackedShort( dis ) - 64 );
                    partTable[index * 3 + 2] = ( short ) ( readPackedShort( dis ) - 64 );
                }
                short numPieces = readPackedShort( dis );
                pieceTable = new short[numPieces * 5];
                for( int index = 0; index < numPieces; ++index )
                {
                    pieceTable[index * 5 + 0] = readPackedShort( dis );
                    pieceTable[index * 5 + 1] = readPackedShort( dis );
                    pieceTable[index * 5 + 2] = readPackedShort( dis );
                    pieceTable[index * 5 + 3] = readPackedShort( dis );
                    pieceTable[index * 5 + 4] = readPackedShort( dis );
                }
                // Only the counts of images, objects, shapes and strings are read here; the
                // entries stay null until reload() fills them.
                short numImages = readPackedShort( dis );
                images = new Image[numImages];
                colorRemaps = new int[numImages][][];
                for( int index = 0; index < numImages; ++index )
                {
                    images[index] = null;
                    colorRemaps[index] = null;
                }
                // Built during load so remapColors can recompute PNG chunk CRCs during reload().
                buildCrcTable();
                short numObjects = readPackedShort( dis );
                objects = new Object[numObjects][][][];
                for( int index = 0; index < numObjects; ++index )
                {
                    objects[index] = null;
                }
                short numShapes = readPackedShort( dis );
                shapes = new short[numShapes][][];
                for( int index = 0; index < numShapes; ++index )
                {
                    shapes[index] = null;
                }
                short numStrings = readPackedShort( dis );
                strings = new String[numStrings][];
                for( int index = 0; index < numStrings; ++index )
                {
                    strings[index] = null;
                }
                // Slot numbering for offsets and loaded: images, then objects, shapes and strings,
                // so shape i is slot i + images.length + objects.length.
                int totalResources = numImages + numObjects + numShapes + numStrings;
                offsets = new int[totalResources];
                loaded = new boolean[totalResources];
                for( int index = 0; index < totalResources; ++index )
                {
                    // Offsets are plain four-byte ints, not packed shorts.
                    offsets[index] = dis.readInt();
                    loaded[index] = false;
                }
            }
            catch( IOException ex )
            {
            }
        }
        finally
        {
            // An IOException above leaves the tables partly filled; this block still closes the
            // stream.
            try
            {
                if( dis != null )
                {
                    dis.close();
                    // Clearing data frees the "d.x" bytes and makes the next reload() read "r.x"
                    // instead.
                    data = null;
                    System.gc();
                }
            }
            catch( Exception ex )
            {
            }
        }
    }

    /**
     * Returns the frameIndex position where the cell's frames end: the next cell's start, else the
     * first cell of the next non-empty group, else the end of frameIndex. This relies on cells and
     * groups being laid out in order in frameIndex.
     */
    private int nextCellOffset( int groupIndex, int cellIndex )
    {
        if( cellIndex < groupCells[groupIndex].length - 1 )
        {
            return groupCells[groupIndex][cellIndex + 1];
        }
        for( int nextGroup = groupIndex + 1; nextGroup < groupCells.length; ++nextGroup )
        {
            if( groupCells[nextGroup].length > 0 )
            {
                return groupCells[nextGroup][0];
            }
        }
        return frameIndex.length;
    }

    /**
     * Exclusive end of a frame's part range in partTable; the last frame ends at the total part
     * count.
     */
    private int partEnd( int frameIndex )
    {
        if( frameIndex == frameStart.length - 1 )
        {
            return partTable.length / 3;
        }
        return frameStart[frameIndex + 1];
    }

    /**
     * Marks every image used by any part of any frame of the group's cells so the next reload()
     * loads it; a group with no cells marks nothing.
     */
    public final void retainGroup( int groupIndex )
    {
        for( int cellIndex = 0; cellIndex < groupCells[groupIndex].length; ++cellIndex )
        {
            for( int frameIdx = groupCells[groupIndex][cellIndex]; frameIdx < this.nextCellOffset( groupIndex,
                cellIndex ); ++frameIdx )
            {
                short frame = frameIndex[frameIdx];
                for( int partIdx = frameStart[frame]; partIdx < partEnd( frame ); ++partIdx )
                {
                    // Entry 0 of a piece is its image index, which is also its slot number because
                    // images take the first slots.
                    short pieceIdx = pieceTable[partTable[partIdx * 3 + 0] * 5];
                    loaded[pieceIdx] = true;
                }
            }
        }
    }

    /**
     * Unmarks and drops each image the group uses at once, with its colour remap. Because marks
     * are flags, an image shared with a group still in use is unmarked too and must be retained
     * again.
     */
    public final void releaseGroup( int groupIndex )
    {
        for( int cellIndex = 0; cellIndex < groupCells[groupIndex].length; ++cellIndex )
        {
            for( int frameIdx = groupCells[groupIndex][cellIndex]; frameIdx < this.nextCellOffset( groupIndex,
                cellIndex ); ++frameIdx )
            {
                short frame = frameIndex[frameIdx];
                for( int partIdx = frameStart[frame]; partIdx < partEnd( frame ); ++partIdx )
                {
                    short pieceIdx = pieceTable[partTable[partIdx * 3 + 0] * 5];
                    loaded[pieceIdx] = false;
                    images[pieceIdx] = null;
                    colorRemaps[pieceIdx] = null;
                }
            }
        }
    }

    /**
     * Shape slots follow all image and object slots.
     */
    public final void retainShape( int index )
    {
        loaded[index + images.length + objects.length] = true;
    }

    /**
     * Drops the shape immediately as well as unmarking it.
     */
    public final void releaseShape( int index )
    {
        shapes[index] = null;
        loaded[index + images.length + objects.length] = false;
    }

    /**
     * String slots come last; within this class they are unmarked only by clearMarks.
     */
    public final void retainString( int index )
    {
        loaded[index + images.length + objects.length + shapes.length] = true;
    }

    /**
     * Null until the slot has been retained and reload() has run.
     */
    public final short[][] getShape( int index )
    {
        return shapes[index];
    }

    public final String[] getStrings( int index )
    {
        return strings[index];
    }

    /**
     * Brings resources in line with the marks: drops each unmarked resource and counts marked ones
     * still missing, then reads those from "r.x" in slot order in one forward pass, calling
     * onProgress after each. Marked resources already loaded are kept as they are.
     */
    public final void reload()
    {
        int slotIndex = 0;
        // totalCount starts at 1 and is lowered afterwards only if something was counted, so 3
        // missing gives 3 and none gives 1, never 0.
        totalCount = 1;
        for( int i = 0; i < images.length; ++i )
        {
            if( !loaded[slotIndex] )
            {
                images[i] = null;
            }
            else if( images[i] == null )
            {
                ++totalCount;
            }
            ++slotIndex;
        }
        for( int i = 0; i < objects.length; ++i )
        {
            if( !loaded[slotIndex] )
            {
                objects[i] = null;
            }
            else if( objects[i] == null )
            {
                ++totalCount;
            }
            ++slotIndex;
        }
        for( int i = 0; i < shapes.length; ++i )
        {
            if( !loaded[slotIndex] )
            {
                shapes[i] = null;
            }
            else if( shapes[i] == null )
            {
                ++totalCount;
            }
            ++slotIndex;
        }
        for( int i = 0; i < strings.length; ++i )
        {
            if( !loaded[slotIndex] )
            {
                strings[i] = null;
            }
            else if( strings[i] == null )
            {
                ++totalCount;
            }
            ++slotIndex;
        }
        // Requests collection of the dropped resources before new ones are allocated.
        System.gc();
        if( totalCount > 1 )
        {
            --totalCount;
        }
        DataInputStream fin = null;
        // An IOException ends loading early; resources read before it stay loaded and later marked
        // ones stay null.
        try
        {
            try
            {
                // Unlike in load(), the bytes stay in data after this, so later calls parse the
                // same blob.
                if( data == null )
                {
                    fin = new DataInputStream( GameScreen2.getInstance().midlet.getClass()
                        .getResourceAsStream( "r.x" ) );
                    int dataLength = fin.readInt();
                    data = new byte[dataLength];
                    fin.readFully( data );
                    fin.close();
                }
                fin = new DataInputStream( new ByteArrayInputStream( data ) );
                // position is the stream's absolute offset in the blob. A resource
                // is taken to end where the next slot begins: with offsets {4,100,250}, loading
                // slots 0 and 2 skips 4, reads slot 0, then skips 150.
                int position = 0;
                slotIndex = 0;
                // The stream only moves forward, so offsets must increase with slot number.
                fin.skipBytes( offsets[0] );
                position = offsets[0];
                for( int imgIdx = 0; imgIdx < images.length; ++imgIdx )
                {
                    if( images[imgIdx] == null && loaded[slotIndex] )
                    {
                        if( offsets[slotIndex] != position )
                        {
                            fin.skipBytes( offsets[slotIndex] - position );
                        }
                        // An image is a four-byte length followed by that many bytes of encoded
                        // image data.
                        byte[] imageBytes = new byte[fin.readInt()];
                        fin.read( imageBytes );
                        // Palette colours are swapped in the encoded bytes before decoding; the
                        // remap is then discarded, so it applies to this load only.
                        if( colorRemaps[imgIdx] != null )
                        {
                            remapColors( imageBytes, colorRemaps[imgIdx][0], colorRemaps[imgIdx][1] );
                        }
                        images[imgIdx] = Image.createImage( imageBytes, 0, imageBytes.length );
                        colorRemaps[imgIdx] = null;
                        if( slotIndex < offsets.length - 1 )
                        {
                            position = offsets[slotIndex + 1];
                        }
                        this.onProgress();
                    }
                    ++slotIndex;
                }
                for( int objIdx = 0; objIdx < objects.length; ++objIdx )
                {
                    if( objects[objIdx] == null && loaded[slotIndex] )
                    {
                        if( offsets[slotIndex] != position )
                        {
                            fin.skipBytes( offsets[slotIndex] - position );
                        }
                        // An object resource is a three-dimensional grid; each cell holds a type
                        // id plus one, where 0 means empty.
                        short xSize = readPackedShort( fin );
                        short ySize = readPackedShort( fin );
                        short zSize = readPackedShort( fin );
                        objects[objIdx] = new Object[xSize][ySize][zSize];
                        for( int x = 0; x < xSize; ++x )
                        {
                            for( int y = 0; y < ySize; ++y )
                            {
                                for( int z = 0; z < zSize; ++z )
                                {
                                    int typeId = readPackedShort( fin ) - 1;
                                    if( typeId < 0 )
                                    {
                                        objects[objIdx][x][y][z] = null;
                                    }
                                    else
                                    {
                                        Object obj = SparseList.lookup( typeId );
                                        // Every parameter is read whatever its value, which keeps
                                        // the stream aligned for the next cell.
                                        int descCount = readPackedShort( fin );
                                        for( int i = 0; i < descCount; ++i )
                                        {
                                            short param = readPackedShort( fin );
                                            if( param != 127 )
                                            {
                                                slots.set( typeId, obj );
                                            }
                                        }
                                        objects[objIdx][x][y][z] = obj;
                                    }
                                }
                            }
                        }
                        if( slotIndex < offsets.length - 1 )
                        {
                            position = offsets[slotIndex + 1];
                        }
                        this.onProgress();
                    }
                    ++slotIndex;
                }
                for( int shapeIdx = 0; shapeIdx < shapes.length; ++shapeIdx )
                {
                    if( shapes[shapeIdx] == null && loaded[slotIndex] )
                    {
                        if( offsets[slotIndex] != position )
                        {
                            fin.skipBytes( offsets[slotIndex] - position );
                        }
                        // A shape is a width by height grid of packed shorts, indexed [x][y].
                        short width = readPackedShort( fin );
                        short height = readPackedShort( fin );
                        shapes[shapeIdx] = new short[width][height];
                        for( int x = 0; x < width; ++x )
                        {
                            for( int y = 0; y < height; ++y )
                            {
                                shapes[shapeIdx][x][y] = readPackedShort( fin );
                            }
                        }
                        if( slotIndex < offsets.length - 1 )
                        {
                            position = offsets[slotIndex + 1];
                        }
                        this.onProgress();
                    }
                    ++slotIndex;
                }
                for( int strIdx = 0; strIdx < strings.length; ++strIdx )
                {
                    if( strings[strIdx] == null && loaded[slotIndex] )
                    {
                        if( offsets[slotIndex] != position )
                        {

                            fin.skipBytes( offsets[slotIndex] - position );
                        }
                        // A string resource is a packed count followed by that many strings in the
                        // modified UTF-8 form that DataOutputStream.writeUTF writes.
                        short numStrings = readPackedShort( fin );
                        strings[strIdx] = new String[numStrings];
                        for( int i = 0; i < numStrings; ++i )
                        {
                            strings[strIdx][i] = fin.readUTF();
                        }
                        if( slotIndex < offsets.length - 1 )
                        {
                            position = offsets[slotIndex + 1];
                        }
                        this.onProgress();
                    }
                    ++slotIndex;
                }
            }
            catch( IOException ex )
            {
            }
        }
        finally
        {
            try
            {
                if( fin != null )
                {
                    fin.close();
                }
            }
            catch( Exception ex )
            {
            }
        }
    }

    /**
     * Unmarks every slot without dropping anything; the next reload() then frees every resource
     * not retained again in between.
     */
    public final void clearMarks()
    {
        for( int index = 0; index < loaded.length; ++index )
        {
            loaded[index] = false;
        }
    }

    // One byte, or two bytes when the first one has its high bit set
    private static short readPackedShort( DataInputStream dis ) throws IOException
    {
        short value;
        // One byte gives 0..127. With two bytes and bit 6 of the first clear, its low six bits and
        // the second byte give 0..16383: 0x81 0x02 gives 258. With bit 6 set the first byte keeps
        // its sign, giving -16384..-1.
        if( ( value = dis.readByte() ) < 0 )
        {
            value = ( short ) ( ( ( value & 0x40 ) == 0 ? value & 0x7F : value ) << 8 | dis.readByte() & 0xFF );
        }
        return value;
    }

    // Replaces matching colours in the PNG palette chunk and rewrites its CRC
    private void remapColors( byte[] imageBytes, int[] oldColors, int[] newColors )
    {
        // Starts after the 8-byte PNG signature and walks chunks, each a 4-byte length, 4-byte
        // type, data and 4-byte CRC, hence the step of 12 plus the length. The image must contain
        // the palette chunk.
        int dataOffset = 8;
        int chunkSize = 0;
        while( dataOffset < imageBytes.length )
        {
            chunkSize = GameScreen2.readInt( imageBytes, dataOffset );
            if( GameScreen2.readInt( imageBytes, dataOffset + 4 ) == 0x504C5445 )
            {
                break;
            }
            dataOffset += 12 + chunkSize;
        }
        // Skips the palette chunk's length and type to reach its three-byte entries.
        dataOffset += 8;
        byte[] tempColor = new byte[4];
        for( int index = 0; index < chunkSize / 3; ++index )
        {
            // A zero byte followed by the three palette bytes is read as one int, the form in
            // which oldColors entries are compared.
            tempColor[0] = 0;
            tempColor[1] = imageBytes[dataOffset];
            tempColor[2] = imageBytes[dataOffset + 1];
            tempColor[3] = imageBytes[dataOffset + 2];
            int color = GameScreen2.readInt( tempColor, 0 );
            for( int colorIdx = 0; colorIdx < oldColors.length; ++colorIdx )
            {
                // newColors is parallel to oldColors, and only the first matching old colour is
                // applied.
                if( oldColors[colorIdx] == color )
                {
                    GameScreen2.writeInt( newColors[colorIdx], tempColor, 0 );
                    imageBytes[dataOffset] = tempColor[1];
                    imageBytes[dataOffset + 1] = tempColor[2];
                    imageBytes[dataOffset + 2] = tempColor[3];
                    break;
                }
            }
            dataOffset += 3;
        }
        // The loop leaves dataOffset on the chunk's CRC, which covers type and data: with 16
        // colours (48 bytes) it covers the 52 bytes before it.
        int newCrc = crc32( imageBytes, dataOffset - chunkSize - 4, chunkSize + 4 );
        GameScreen2.writeInt( newCrc, imageBytes, dataOffset );
    }

    /**
     * Table-driven CRC-32 as PNG uses it: all-ones start and final inversion. Masking with 0xFF
     * drops each byte's sign extension, and crc stays within 32 bits.
     */
    private int crc32( byte[] bytes, int offset, int length )
    {
        long crc = 0xFFFFFFFFL;
        for( int i = 0; i < length; ++i )

        {
            crc = crcTable[( int ) ( ( crc ^ bytes[offset + i] ) & 0xFFL )] ^ crc >> 8;
        }
        return ( int ) ( crc ^ 0xFFFFFFFFL );
    }

    /**
     * Each entry is its byte value run through eight reflected shift steps with the polynomial
     * 0xEDB88320.
     */
    private void buildCrcTable()
    {
        crcTable = new long[256];

        for( int crcVal = 0; crcVal < 256; ++crcVal )
        {
            long crcValL = crcVal;
            for( int bit = 0; bit < 8; ++bit )

            {
                crcValL = ( crcValL & 1L ) == 1L ? 0xEDB88320L ^ crcValL >> 1 : crcValL >> 1;
            }
            crcTable[crcVal] = crcValL;
        }
    }

    /**
     * Number of frames in a cell, following a group without cells to the group it stands for; cell
     * starts {0,4,9} give cell 1 a count of 9 - 4 = 5.
     */
    public final int cellCount( int groupIdx, int cellIdx )
    {
        if( groupCells[groupIdx].length == 0 )
        {
            groupIdx = groupRange[groupIdx * 2 + 1];
        }
        return this.nextCellOffset( groupIdx, cellIdx ) - groupCells[groupIdx][cellIdx];
    }

    /**
     * Returns {x, y, width, height} of the rectangle enclosing all parts of one frame, relative to
     * the cell origin, without following groups that have no cells or wrapping frameNum. Parts at
     * (-3,0) sized 8x10 and (2,4) sized 6x6 give {-3, 0, 11, 10}.
     */
    public final int[] getBounds( int groupIdx, int cellIdx, int frameNum )
    {
        int[] bounds = new int[4];
        int minX = Integer.MAX_VALUE;
        int minY = Integer.MAX_VALUE;
        int maxX = Integer.MIN_VALUE;
        int maxY = Integer.MIN_VALUE;
        short frame = frameIndex[groupCells[groupIdx][cellIdx] + frameNum];

        for( int partIdx = frameStart[frame]; partIdx < this.partEnd( frame ); ++partIdx )
        {
            short pieceIdx = partTable[partIdx * 3];
            short partX = partTable[partIdx * 3 + 1];
            short partY = partTable[partIdx * 3 + 2];
            if( partX < minX )
            {
                minX = partX;
            }
            if( partY < minY )
            {
                minY = partY;
            }
            if( partX + pieceTable[pieceIdx * 5 + 3] > maxX )
            {
                maxX = partX + pieceTable[pieceIdx * 5 + 3];
            }
            if( partY + pieceTable[pieceIdx * 5 + 4] > maxY )

            {
                maxY = partY + pieceTable[pieceIdx * 5 + 4];

            }
        }
        bounds[0] = minX;
        bounds[1] = minY;

        bounds[2] = maxX - minX;
        bounds[3] = maxY - minY;
        return bounds;
    }

    /**
     * Draws one frame of a cell with its origin at offsetX, offsetY; a negative group or cell
     * draws nothing.
     */
    public final void drawCell( Graphics g, int groupIdx, int cellIdx, int frameNum, int offsetX, int offsetY )
    {
        if( groupIdx < 0 || cellIdx < 0 )
        {
            return;
        }
        short transform = 0;
        int totalFrames;
        short animFrame;

        // Any exception stops drawing the rest of this cell and is printed instead of passed to
        // the caller.
        try
        {
            // A group without cells stands for another group drawn with a transform code.
            if( groupCells[groupIdx].length == 0 )
            {
                transform = groupRange[groupIdx * 2 + 0];
                groupIdx = groupRange[groupIdx * 2 + 1];
            }
            totalFrames = cellCount( groupIdx, cellIdx );
            // frameNum wraps around the cell's frame count: with 5 frames, frameNum 12 draws frame
            // 2.
            animFrame = frameIndex[groupCells[groupIdx][cellIdx] + frameNum % totalFrames];
            int endOffset = partTable.length / 3;
            if( animFrame < frameStart.length - 1 )
            {
                endOffset = frameStart[animFrame + 1];
            }
            for( int i = frameStart[animFrame]; i < endOffset; ++i )
            {
                short partNum = partTable[i * 3 + 0];
                int partBaseX = partTable[i * 3 + 1] + offsetX;
                int partBaseY = partTable[i * 3 + 2] + offsetY;
                short imgIdx = pieceTable[partNum * 5 + 0];
                short imgX = pieceTable[partNum * 5 + 1];
                short imgY = pieceTable[partNum * 5 + 2];
                short imgW = pieceTable[partNum * 5 + 3];
                short imgH = pieceTable[partNum * 5 + 4];
                switch( transform )
                {
                    // Code 1 mirrors the part horizontally around offsetX: a part at x 4 with
                    // width 10 moves to offsetX - 14. Code 2 does the same vertically.
                    case 1:

                        partBaseX = 0 - partTable[i * 3 + 1] - imgW + offsetX;
                        break;
                    case 2:
                        partBaseY = 0 - partTable[i * 3 + 2] - imgH + offsetY;
                        break;
                }

                GraphicsUtil.drawImageRegion( g, images[imgIdx], partBaseX, partBaseY, imgX, imgY, imgW, imgH, transform );
            }

        }
        catch( Exception ex )
        {
            ex.printStackTrace();
        }
    }

    /**
     * While loading is set, counts one resource, clears loading once totalCount is reached,
     * requests a repaint and sleeps frameDelay milliseconds; with the default 10 and 30 resources
     * that adds at least 300 ms.
     */
    private void onProgress()
    {
        if( loading )
        {
            ++loadedCount;
            if( loadedCount == totalCount )
            {
                loading = false;
            }
            GameScreen2.getInstance().repaint();
            try
            {
                Thread.sleep( frameDelay );
            }
            catch( Throwable th )
            {
            }
        }
    }

    /**
     * Call before reload() to have its progress counted and repainted; reload() sets totalCount
     * itself.
     */
    public final void startLoading()
    {
        loadedCount = 0;
        loading = true;
    }

}
