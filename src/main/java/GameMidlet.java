import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/** The start: creates the game's canvas, full screen, and sets its frame loop going. */
public final class GameMidlet extends MIDlet {
    protected void startApp() {
        // startApp runs again after a pause; the canvas and its thread are made only the first
        // time.
        if (Game.canvas == null) {
            Game.midlet = this;
            Options.load(this);
            Game.canvas = new Game();
            Game.canvas.setFullScreenMode(true);
            Display.getDisplay(this).setCurrent(Game.canvas);
            Game.running = true;
            new Thread(Game.canvas).start();
        }
    }

    protected void pauseApp() {
        // Only marks the interruption; the frame loop keeps running.
        Game.interrupted = true;
    }

    protected void destroyApp(boolean unconditional) {
        Game.running = false;
    }
}
