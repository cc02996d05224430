/*
 * Starts the game once: the first startApp builds the TitleScreen, shows it and runs its loop on a
 * new thread. Later startApp calls do nothing, and destroyApp stops the loop.
 */
package main;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * 游戏的MIDlet：启动时显示TitleScreen并开始它的主循环。
 */
public final class cMIDlet extends MIDlet {
    static cMIDlet instance;
    static Display display;
    static TitleScreen titleScreen;

    protected void startApp() {
        if (titleScreen == null) {
            display = Display.getDisplay(this);
            titleScreen = new TitleScreen();
            display.setCurrent(titleScreen);
            new Thread(titleScreen).start();
            instance = this;
        }
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
        titleScreen.running = false;
    }
}
