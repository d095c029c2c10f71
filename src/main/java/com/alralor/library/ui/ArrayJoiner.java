/*
 * Joins the parts with the separator between them, via String.join.
 */
package com.alralor.library.ui;

public class ArrayJoiner
{
    public static String join(String separator, String[] parts)
    {
        return String.join(separator, parts);
    }
}
