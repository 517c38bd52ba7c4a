import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import javax.imageio.ImageIO;
import javax.sound.midi.InvalidMidiDataException;
import javax.sound.midi.MidiEvent;
import javax.sound.midi.MidiSystem;
import javax.sound.midi.Sequence;
import javax.sound.midi.ShortMessage;
import javax.sound.midi.Track;

/**
 * Writes the game's data files as blank placeholders: flat colours and short tunes. d.x and r.x
 * take the format that AssetBank.load and AssetBank.reload read, logo1-3.png the splash and
 * 0-5.mid the music. The build runs it with the output folder as its argument, so the files sit
 * beside class X.
 */
public final class AssetWriter
{

    private static final int GROUP_COUNT = 45;

    // Tile kinds 0-5 spawn on the board; 6, 7 and 8 are the bonus kinds.
    private static final int[] TILE_COLORS = { 0xFFE03030, 0xFF30C040, 0xFF3060E0, 0xFFE0D020, 0xFFC040C0, 0xFF30C0C0,
        0xFFFFFFFF, 0xFFFF8000, 0xFF804000 };

    // Per group its cells, each { frames, width, height, x, y, colour }: x and y place the part
    // against the point drawCell is given. Groups left null have no cells.
    private static final int[][][] GROUPS = new int[GROUP_COUNT][][];

    static
    {
        GROUPS[11] = new int[][] { { 4, 13, 13, 0, 0, 0xFFFFF0A0 } };
        GROUPS[12] = new int[][] { { 4, 13, 13, 0, 0, 0xFFFFA0F0 } };
        // Cursor: cell 0 idle, cell 1 with a tile selected; drawn as an outline over the tile.
        GROUPS[13] = new int[][] { { 2, 17, 17, 0, 0, 0xFFFFFFFF }, { 2, 17, 17, 0, 0, 0xFFFF4040 } };
        GROUPS[15] = new int[][] { { 1, 24, 14, -24, -14, 0xFF806040 } };
        GROUPS[16] = new int[][] { { 1, 30, 30, 0, 0, 0xFF60A0E0 } };
        GROUPS[17] = new int[][] { { 1, 80, 16, 0, 0, 0xFF402010 } };
        GROUPS[18] = new int[][] { { 1, 41, 12, 0, 0, 0xFF202020 } };
        GROUPS[19] = new int[][] { { 1, 4, 4, 0, 0, 0xFFFFC000 }, { 3, 3, 6, 0, 0, 0xFFFFFFFF } };
        GROUPS[20] = new int[][] { { 1, 8, 4, 0, 0, 0xFF40D040 } };
        GROUPS[22] = new int[][] { { 1, 176, 220, 0, 0, 0xFF203050 } };
        GROUPS[23] = new int[TILE_COLORS.length][];
        for( int kind = 0; kind < TILE_COLORS.length; ++kind )
        {
            GROUPS[23][kind] = new int[] { 1, 12, 12, 1, 0, TILE_COLORS[kind] };
        }
        GROUPS[24] = frameCells( 0xFFC0C0C0, 0xFF404860 );
        GROUPS[27] = frameCells( 0xFFA08050, 0xFF304070 );
        GROUPS[28] = new int[][] { { 1, 30, 30, 0, 0, 0xFFE0A060 } };
        GROUPS[31] = new int[][] { { 1, 120, 40, -60, 0, 0xFFD0A020 }, { 2, 74, 20, 0, 0, 0xFF5070B0 },
            { 2, 60, 20, 0, 0, 0xFF5070B0 }, { 2, 56, 20, 0, 0, 0xFF5070B0 }, { 2, 74, 20, 0, 0, 0xFF5070B0 },
            { 2, 110, 20, 0, 0, 0xFF5070B0 }, { 2, 8, 8, 0, 0, 0xFFFFE060 }, { 1, 176, 60, -88, -60, 0x30FFFFFF },
            { 2, 10, 10, -5, -5, 0xFFFFFFA0 }, { 4, 6, 6, -3, -3, 0xFFFFFFFF }, { 4, 6, 6, -3, -3, 0xFFFFE0A0 },
            { 2, 8, 8, 0, 0, 0xFFFFE060 }, { 1, 40, 14, -20, -7, 0xFF40C040 }, { 1, 40, 14, -20, -7, 0xFFC04040 },
            { 1, 60, 16, 0, 0, 0xFFD0A020 } };
        GROUPS[32] = new int[][] { { 1, 176, 220, -88, -220, 0xFF183828 } };
        // Row halves: 35 is drawn from the row's left end, 36 up to its right end.
        GROUPS[35] = new int[][] { { 1, 40, 18, 0, 0, 0xFF405080 }, { 1, 40, 18, 0, 0, 0xFF8090E0 } };
        GROUPS[36] = new int[][] { { 1, 40, 18, -40, 0, 0xFF405080 }, { 1, 40, 18, -40, 0, 0xFF8090E0 } };
        GROUPS[41] = fontCells( 5, 7 );
        GROUPS[42] = new int[][] { { 1, 60, 16, 0, 0, 0xFFD0A020 } };
        GROUPS[43] = fontCells( 6, 9 );
        GROUPS[44] = new int[][] { { 1, 30, 14, 0, -14, 0xFF40C040 }, { 1, 30, 14, -30, -14, 0xFFC04040 },
            { 1, 30, 14, -30, -14, 0xFFC08040 } };
    }

    // Corners 0-3, top and bottom edges 4-5, left and right edges 6-7 in the border colour, then
    // the fill.
    private static int[][] frameCells( int border, int fill )
    {
        int[][] cells = new int[9][];
        for( int cell = 0; cell < 9; ++cell )
        {
            cells[cell] = new int[] { 1, 6, 6, 0, 0, cell < 8 ? border : fill };
        }
        return cells;
    }

    // A-Z, a-z (none: upper case stands in), 0-9, '!' to '/' and ':' to '@'.
    private static int[][] fontCells( int width, int height )
    {
        int[] counts = { 26, 0, 10, 15, 7 };
        int[][] cells = new int[counts.length][];
        for( int cell = 0; cell < counts.length; ++cell )
        {
            cells[cell] = new int[] { counts[cell], width, height, 0, 0, 0xFFF0F0F0 };
        }
        return cells;
    }

    public static void main( String[] args ) throws IOException, InvalidMidiDataException
    {
        File dir = new File( args[0] );
        dir.mkdirs();
        int[] logoColors = { 0xFFF04040, 0xFF40A0F0, 0xFF40C060 };
        for( int logo = 0; logo < logoColors.length; ++logo )
        {
            ImageIO.write( flatImage( 120, 60, logoColors[logo] ), "png", new File( dir, "logo" + ( logo + 1 ) + ".png" ) );
        }
        for( int track = 0; track <= 5; ++track )
        {
            MidiSystem.write( tune( track ), 0, new File( dir, track + ".mid" ) );
        }
        writeBank( dir );
    }

    private static BufferedImage flatImage( int width, int height, int color )
    {
        BufferedImage image = new BufferedImage( width, height, BufferedImage.TYPE_INT_ARGB );
        image.setRGB( 0, 0, width, height, filled( width * height, color ), 0, width );
        return image;
    }

    private static int[] filled( int length, int color )
    {
        int[] pixels = new int[length];
        java.util.Arrays.fill( pixels, color );
        return pixels;
    }

    // Eight notes a beat apart on one instrument, a different scale step per track.
    private static Sequence tune( int track ) throws InvalidMidiDataException
    {
        Sequence sequence = new Sequence( Sequence.PPQ, 4 );
        Track notes = sequence.createTrack();
        notes.add( new MidiEvent( new ShortMessage( ShortMessage.PROGRAM_CHANGE, 0, track * 8, 0 ), 0 ) );
        int[] steps = { 0, 4, 7, 12, 7, 4, 0, 7 };
        for( int note = 0; note < steps.length; ++note )
        {
            int pitch = 55 + track * 2 + steps[note];
            notes.add( new MidiEvent( new ShortMessage( ShortMessage.NOTE_ON, 0, pitch, 80 ), note * 4 ) );
            notes.add( new MidiEvent( new ShortMessage( ShortMessage.NOTE_OFF, 0, pitch, 0 ), note * 4 + 3 ) );
        }
        return sequence;
    }

    /**
     * d.x holds the frame tables and each resource's offset in r.x; r.x holds the resources, slot
     * by slot: the group images, the 16 level layouts and the 17 string tables.
     */
    private static void writeBank( File dir ) throws IOException
    {
        ByteArrayOutputStream tableBytes = new ByteArrayOutputStream();
        DataOutputStream tables = new DataOutputStream( tableBytes );
        ByteArrayOutputStream pieces = new ByteArrayOutputStream();
        ByteArrayOutputStream blobBytes = new ByteArrayOutputStream();
        DataOutputStream blob = new DataOutputStream( blobBytes );
        int[] offsets = new int[GROUP_COUNT + 16 + 17];
        int frameCount = 0;
        int imageCount = 0;
        writePacked( tables, GROUP_COUNT );
        for( int group = 0; group < GROUP_COUNT; ++group )
        {
            int[][] cells = GROUPS[group] == null ? new int[0][] : GROUPS[group];
            // No alias: transform 0 and target 0, then the cells.
            writePacked( tables, 0 );
            writePacked( tables, 0 );
            writePacked( tables, cells.length );
            int imageWidth = 0;
            int imageHeight = 0;
            for( int cell = 0; cell < cells.length; ++cell )
            {
                writePacked( tables, frameCount );
                frameCount += cells[cell][0];
                imageWidth += cells[cell][0] * cells[cell][1];
                imageHeight = Math.max( imageHeight, cells[cell][2] );
            }
            if( cells.length == 0 )
            {
                continue;
            }
            // Each group draws from its own image, its frames side by side, one piece each.
            BufferedImage image = new BufferedImage( imageWidth, imageHeight, BufferedImage.TYPE_INT_ARGB );
            DataOutputStream pieceOut = new DataOutputStream( pieces );
            int x = 0;
            for( int cell = 0; cell < cells.length; ++cell )
            {
                int[] spec = cells[cell];
                for( int frame = 0; frame < spec[0]; ++frame )
                {
                    image.setRGB( x, 0, spec[1], spec[2], filled( spec[1] * spec[2], spec[5] ), 0, spec[1] );
                    if( group == 13 )
                    {
                        // The cursor keeps a 2-pixel frame so the tile under it shows.
                        image.setRGB( x + 2, 2, spec[1] - 4, spec[2] - 4, filled( ( spec[1] - 4 ) * ( spec[2] - 4 ), 0 ), 0,
                            spec[1] - 4 );
                    }
                    writePacked( pieceOut, imageCount );
                    writePacked( pieceOut, x );
                    writePacked( pieceOut, 0 );
                    writePacked( pieceOut, spec[1] );
                    writePacked( pieceOut, spec[2] );
                    x += spec[1];
                }
            }
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            ImageIO.write( image, "png", png );
            offsets[imageCount++] = blob.size();
            blob.writeInt( png.size() );
            png.writeTo( blob );
        }
        // Every frame has one part, and every part one piece, all numbered alike.
        writePacked( tables, frameCount );
        for( int frame = 0; frame < frameCount; ++frame )
        {
            writePacked( tables, frame );
        }
        writePacked( tables, frameCount );
        for( int frame = 1; frame < frameCount; ++frame )
        {
            writePacked( tables, frame );
        }
        writePacked( tables, frameCount );
        int frame = 0;
        for( int group = 0; group < GROUP_COUNT; ++group )
        {
            for( int cell = 0; GROUPS[group] != null && cell < GROUPS[group].length; ++cell )
            {
                for( int step = 0; step < GROUPS[group][cell][0]; ++step )
                {
                    writePacked( tables, frame++ );
                    writePacked( tables, GROUPS[group][cell][3] + 64 );
                    writePacked( tables, GROUPS[group][cell][4] + 64 );
                }
            }
        }
        writePacked( tables, frameCount );
        pieces.writeTo( tables );
        writePacked( tables, imageCount );
        writePacked( tables, 0 );
        writePacked( tables, 16 );
        writePacked( tables, 17 );
        int slot = imageCount;
        // Level layouts: 8 rows of 8 cells; -1 would be a hole.
        for( int level = 0; level < 16; ++level )
        {
            offsets[slot++] = blob.size();
            writePacked( blob, 8 );
            writePacked( blob, 8 );
            for( int cell = 0; cell < 64; ++cell )
            {
                writePacked( blob, 0 );
            }
        }
        // Story pages: tables 0-15 per level, 16 the closing pages. The first character picks the
        // picture: '1' and '2', or none.
        for( int table = 0; table <= 16; ++table )
        {
            offsets[slot++] = blob.size();
            String[] pages = table < 16 ? new String[] {
                "1第" + ( table + 1 ) + "关。这是本关故事的第一页，按确定键向下翻看，读完后再按一次进入下一页。",
                "2把三个相同的物品连成一线，它们就会消失。", "0准备好了吗？开始吧！" }
                : new String[] { "1所有关卡都完成了！", "2谢谢你的游玩。", "0完。" };
            writePacked( blob, pages.length );
            for( int page = 0; page < pages.length; ++page )
            {
                blob.writeUTF( pages[page] );
            }
        }
        for( int index = 0; index < slot; ++index )
        {
            tables.writeInt( offsets[index] );
        }
        writeFile( new File( dir, "d.x" ), tableBytes );
        writeFile( new File( dir, "r.x" ), blobBytes );
    }

    // The form readPackedShort reads: one byte for 0 to 127, else two bytes with the high bit set;
    // bit 6 of the first byte set marks -16384 to -1.
    private static void writePacked( DataOutputStream out, int value ) throws IOException
    {
        if( value >= 0 && value < 128 )
        {
            out.writeByte( value );
        }
        else
        {
            out.writeByte( value < 0 ? value >> 8 : 0x80 | value >> 8 );
            out.writeByte( value & 0xFF );
        }
    }

    // Each file is its length as a 4-byte int, then the bytes.
    private static void writeFile( File file, ByteArrayOutputStream bytes ) throws IOException
    {
        DataOutputStream out = new DataOutputStream( new FileOutputStream( file ) );
        out.writeInt( bytes.size() );
        bytes.writeTo( out );
        out.close();
    }
}
