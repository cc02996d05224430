package main;

/**
 * Test helper: boots MicroEmulator headless in this JVM with main.cMIDlet, stops the game's own
 * loop thread, and lets a test run frames and press keys itself.
 */
final class Game {
    static TitleScreen screen;

    static synchronized TitleScreen boot() throws Exception {
        if (screen == null) {
            Thread host = new Thread(new Runnable() {
                public void run() {
                    org.microemu.app.Headless.main(new String[] {"--usesystemclassloader", "--rms", "memory",
                        "--resizableDevice", "240", "320", "main.cMIDlet"});
                }
            });
            host.setDaemon(true);
            host.start();
            for (int i = 0; i < 200 && (cMIDlet.instance == null || cMIDlet.titleScreen == null); i++) {
                Thread.sleep(100);
            }
            screen = cMIDlet.titleScreen;
            screen.running = false;
            Thread.sleep(300);
        }
        return screen;
    }

    /** A new game on the given level, played until the level is loaded. */
    static TitleScreen newGame(int level, int heroes) throws Exception {
        boot();
        GameState.battleStarted = false;
        GameState.busy = false;
        ScriptRunner.reset();
        TitleScreen.soundPlayer.clear();
        while (TitleScreen.messagePending) {
            TitleScreen.pressedKeys = 32;
            TitleScreen.showNextMessage();
        }
        GameData2.resetAll(false);
        TitleScreen.menuState.setHeroCount(heroes);
        GameState.pendingSlot = 0;
        ScriptRunner.enterGate(level);
        frames(3);
        return screen;
    }

    static void frames(int n) {
        for (int i = 0; i < n; i++) {
            screen.tick();
        }
    }

    /** Presses a key (a Canvas key code), runs a frame, releases it. */
    static void press(int keyCode) {
        screen.keyPressed(keyCode);
        screen.tick();
        screen.keyReleased(keyCode);
    }

    /** Holds a key for n frames. */
    static void hold(int keyCode, int n) {
        screen.keyPressed(keyCode);
        frames(n);
        screen.keyReleased(keyCode);
        screen.tick();
    }

    static Actor leader() {
        return GameState.actors[GameState.playerIndex];
    }
}
