/*
 * Holds one text string, empty by default, with no behavior.
 */
package com.qihoo.gamead1.info;

public class AppInfoExtra {
    public String text = "";

    public AppInfoExtra() {
    }

}
