import javax.microedition.midlet.MIDlet;

/**
 * Starts the game: the phone makes this MIDlet, and startApp shows the GameCanvas.
 */
public class ExampleMIDlet extends MIDlet {

    static ExampleMIDlet instance;

    GameCanvas canvas;

    public ExampleMIDlet() {
        // GameCanvas reaches the Display through instance, so it is set before the canvas is made.
        instance = this;
    }

    protected void startApp() {
        // startApp runs again after a pause; the canvas is made only once.
        if (canvas == null)
            canvas = new GameCanvas(this);
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
        notifyDestroyed();
    }
}
