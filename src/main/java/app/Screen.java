/*
 * Contract for each screen: input in update, drawing in render.
 */
package app;

import javax.microedition.lcdui.Graphics;

interface Screen {

    public void update();

    public void render(Graphics g);

    public void reset();
}
