/*
 * Stand-in for the library's string-hiding class. The first commit hides its own strings behind
 * these calls and ships them emptied; this stand-in hands each argument back as given and decodes
 * nothing, so every hidden string (command names, keys, tags, messages) is "" here.
 */
package com.dorbefen.tslocationmanager;

public class Application {
    public static String fI(String value) {
        return value;
    }

    public static String decode(String value) {
        return value;
    }

    public static String decrypt(String value) {
        return value;
    }
}
