package com.hg.jpd;

/**
 * The viewer's strings (a key is its own text) and the anchor of the
 * documents embedded in the viewer's jar (0/info, 0/page0, ..., viewer.cfg).
 */
public class Resource
{
    public static String getString(String key)
    {
        // Keys come back unchanged, so every key shows as its own text.
        return key;
    }
}
