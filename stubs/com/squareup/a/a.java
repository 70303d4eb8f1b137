package com.squareup.a;

/**
 * Stand-in for the library's shared instance that AndromoApplication reads as a.a. The library
 * is not served; this holds only that static field.
 */
public class a {
    public static final a a = new a();
}
