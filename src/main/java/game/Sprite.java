/*
 * A movable game piece driven once per tick by update(), a state machine over state that returns
 * true when the current action finishes. States 2, 4 and 5 step the position toward a target set
 * by moveTo; states 7 and 8 play an effect animation until its frame count, taken from AssetBank
 * cells at construction, runs out. draw and drawAt render the piece from AssetBank group 23, and
 * drawEffect renders the effect from group 11 or 12.
 */
package game;

import javax.microedition.lcdui.Graphics;

public final class Sprite
{

    public int state;
    public boolean active;
    public int startX;
    public int startY;
    public int boundX;
    public int boundY;
    public int tileId;
    public int spriteId;
    public int offsetX;
    public int offsetY;
    public int velocityX;
    public int velocityY;
    public int size;
    public int frame;
    public int phase;
    public int endFrame7;
    public int endFrame8;
    private int targetX;
    private int targetY;
    private boolean moving;
    /**
     * Step in pixels per axis per update; moveTo resets it to 3 and it grows while moving.
     */
    private int speed = 3;
    public int energy;
    public boolean retarget;
    public static Sprite[] instances = new Sprite[2];

    public Sprite()
    {
    }

    public Sprite( GameScreen gameScreen, int x, int y, int type, int bX, int bY )
    {
        startX = x;
        targetX = x;
        startY = y;
        targetY = y;
        spriteId = type;
        boundX = bX;
        boundY = bY;
        active = true;
        // Requires AssetBank.load() to have run; these are the frame counts of the state 7 and
        // state 8 effect cells.
        endFrame7 = AssetBank.getInstance().cellCount( 11, 0 );
        endFrame8 = AssetBank.getInstance().cellCount( 12, 0 );
    }

    /**
     * Switches to the given state and clears animation, velocity, offset and energy; phase
     * restarts at 2.
     */
    public final void reset( int index )
    {
        state = index;
        tileId = 0;
        frame = 0;
        phase = 2;
        velocityX = 0;
        velocityY = 0;
        offsetX = 0;
        offsetY = 0;
        energy = 0;
    }

    public final void moveTo( int x, int y, int index )
    {
        targetX = x;
        targetY = y;
        moving = true;
        speed = 3;
        reset( index );
    }

    public final void launchX()
    {
        // With size 0 this gives 6, and energy 9 bounds how far state 8 can push offsetY.
        velocityY = 6 * ( size + 1 );
        energy = 9;
    }

    public final void launchY()
    {
        velocityX = 6 * ( size + 1 );
        energy = 9;
    }

    public final void draw( AssetBank db, Graphics g )
    {
        db.drawCell( g, 23, spriteId, 0, startX, startY + 1 );
    }

    public final void drawAt( AssetBank db, Graphics g, int x, int y )
    {
        db.drawCell( g, 23, spriteId, 0, x, y + 1 );
    }

    public final void drawEffect( AssetBank db, Graphics g, int x, int y )
    {
        if( state == 7 )
        {
            db.drawCell( g, 11, 0, tileId, x, y );
        }
        else if( state == 8 )
        {
            db.drawCell( g, 12, 0, tileId, x, y );
        }
    }

    public final boolean update()
    {
        switch ( state )
        {
            case 0:
            {
                // State 0 reports done when already at the target, otherwise starts moving through
                // state 2.
                if( startX == targetX && startY == targetY )
                {
                    return true;
                }
                reset( 2 );
                break;
            }

            case 8:
            {
                // A piece with size above 0 stays in state 8 without advancing its frame.
                if( size > 0 )
                {
                    return false;
                }
                if( phase <= 0 )
                {
                    if( velocityX > 0 )
                    {
                        // Moves by what energy keeps after subtracting velocity, only while that
                        // is positive: energy 9 and velocity 6 move 3 and leave energy 3; velocity
                        // halves to 3, and the next step moves 0.
                        offsetX += energy - velocityX > 0 ? energy -= velocityX : 0;
                        velocityX /= 2;
                    }
                    if( velocityY > 0 )
                    {
                        offsetY += energy - velocityY > 0 ? energy -= velocityY : 0;
                        velocityY /= 2;
                    }
                }
                // Because state 8 falls into state 7, its frame advances twice per update and it
                // also ends once frame reaches endFrame7.
                if( ++frame >= endFrame8 )
                {
                    active = false;
                    reset( 0 );
                    return true;
                }
                // falls through into the state 7 frame check
            }

            case 7:
            {
                if( ++frame >= endFrame7 )
                {
                    active = false;
                    reset( 0 );
                    return true;
                }
                break;
            }

            case 2:
            case 4:
            case 5:
            {
                // When retarget is set and the piece is off target, it jumps straight onto the
                // target and finishes.
                if( retarget )
                {
                    if( startX == targetX && startY == targetY )
                    {
                    }
                    else
                    {
                        retarget = false;
                        startX = targetX;
                        startY = targetY;
                        reset( 0 );
                        return true;
                    }
                }
                if( moving )
                {
                    // Speed grows by 2 each update, so after moveTo the steps are 5, 7, 9 and so
                    // on.
                    speed += 2;
                }
                // Each axis moves by at most speed toward the target and snaps onto it when
                // closer: from 0 toward 12 at speed 5 then 7, x goes 5, then 12.
                startX = targetX - startX > 0 ? targetX - startX > speed ? startX + speed : targetX
                    : targetX - startX < -speed ? startX - speed : targetX;
                startY = targetY - startY > 0 ? targetY - startY > speed ? startY + speed : targetY
                    : targetY - startY < -speed ? startY - speed : targetY;
                if( startX == targetX && startY == targetY )
                {
                    moving = false;
                    speed = 3;
                    reset( 0 );
                    return true;
                }
                break;
            }
        }
        return false;
    }
}
