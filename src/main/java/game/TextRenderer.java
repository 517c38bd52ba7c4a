/*
 * Draws and measures text with glyphs stored as AssetBank cells: fontId is the group, charSet the
 * cell chosen by character kind and the glyph index the frame number. charIndex sets the shared
 * charSet field, so drawChar and charAdvance call it before using charSet.
 */
package game;

import javax.microedition.lcdui.Graphics;

public final class TextRenderer
{

    private AssetBank db;
    public boolean monospace = false;
    public int spacing;
    public int fontId;
    private int charSet;
    /**
     * Advance and height used instead of glyph bounds when monospace is set.
     */
    private int monoWidth = 8;
    private int monoHeight = 8;

    public TextRenderer()
    {
        db = AssetBank.getInstance();
    }

    public final int getHeight()
    {
        if( monospace )
        {
            return monoHeight;
        }
        else
        {
            // Height of the first glyph of set 0.
            return db.getBounds( fontId, 0, 0 )[3];
        }
    }

    public final int getStringWidth( String text )
    {
        int length = text.length();
        int width = 0;
        for( int index = 0; index < length; index++ )
        {
            width += charAdvance( text.charAt( index ) ) + spacing;
        }
        return width;
    }

    public final void drawString( Graphics g, int startX, int startY, String text )
    {
        int length = text.length();
        int x = startX;
        for( int index = 0; index < length; index++ )
        {
            drawChar( g, x, startY, text.charAt( index ) );
            // Spacing follows every character, as getStringWidth counts it.
            x += charAdvance( text.charAt( index ) ) + spacing;
        }
    }

    private void drawChar( Graphics g, int x, int y, char c )
    {
        int index;
        if( ( index = charIndex( c ) ) >= 0 )
        {
            db.drawCell( g, fontId, charSet, index, x, y );
        }
    }

    private int charAdvance( char c )
    {
        int index = charIndex( c );
        // Characters without a glyph, such as a space, still advance 6 pixels.
        int advance = 6;
        if( index >= 0 )
        {
            advance = monospace ? monoWidth : db.getBounds( fontId, charSet, index )[2];
        }
        return advance;
    }

    // Selects the glyph set for the character and returns its index in that set, or -1
    private int charIndex( char c )
    {
        int index = -1;
        if( c >= 'A' && c <= 'Z' )
        {
            charSet = 0;
            if( db.cellCount( fontId, charSet ) <= 0 )
            {
                charSet = 1;
            }
            index = c - 'A';
        }
        else if( c >= 'a' && c <= 'z' )
        {
            // Letters fall back to the other case's set when theirs has no cells: with no
            // lowercase glyphs, 'x' draws as set 0, index 23.
            charSet = 1;
            if( db.cellCount( fontId, charSet ) <= 0 )
            {
                charSet = 0;
            }
            index = c - 'a';
        }
        else if( c >= '0' && c <= '9' )
        {
            charSet = 2;
            index = c - '0';
        }
        else if( c >= '!' && c <= '/' )
        {
            // '!' through '/' map to set 3 and ':' through '@' to set 4, so '?' is set 4, index 5.
            charSet = 3;
            index = c - '!';
        }
        else if( c >= ':' && c <= '@' )
        {
            charSet = 4;
            index = c - ':';
        }
        // A character outside these ranges keeps the previous charSet but already has index -1.
        if( db.cellCount( fontId, charSet ) <= 0 )
        {
            index = -1;
        }
        return index;
    }
}
