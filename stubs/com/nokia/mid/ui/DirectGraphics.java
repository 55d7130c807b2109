/*
 * Stand-in for the Nokia UI API's DirectGraphics, which no registry serves: only the drawImage
 * that the game calls.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Image;

public interface DirectGraphics {

    /**
     * Draws the whole image at (x, y) and anchor, flipped or turned by manipulation: 0x2000
     * mirrors it left to right, 0x4000 top to bottom and 180 turns it half round.
     */
    void drawImage(Image img, int x, int y, int anchor, int manipulation);
}
