package com.qihoo.gamead1.res;

/**
 * This class has no members. The constants live in the UIConstants1$ classes.
 */
public class UIConstants1 {
}
