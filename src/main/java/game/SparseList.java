/*
 * Stores nothing: lookup always returns null, and set only calls indexOf, which returns -1, for
 * negative indices.
 */
package game;

public final class SparseList
{

    private int indexOf( Object o )
    {
        return -1;
    }

    public static Object lookup( int index )
    {
        return null;
    }

    private Object[] list = new Object[0];

    public final void set( int index, Object o )
    {
        if( index < 0 )
        {
            indexOf( o );
        }
    }
}
