/*
 * Null-tolerant equality helper; Playlist.isSameAs uses it to compare ids.
 */
package com.brireno.carinsuranceclaim;

final class ObjectUtils
{
    private ObjectUtils()
    {
    }

    /**
     * True when both are null or a.equals(b).
     */
    static boolean equal(Object a, Object b)
    {
        return (a == b) || ((a != null) && a.equals(b));
    }
}
