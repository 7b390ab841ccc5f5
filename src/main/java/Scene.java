/** What the engine runs beside the game each frame (the sound). */
public interface Scene {
    /**
     * Called once per frame by the engine.
     */
    void run();

    /** called on pause and on resume */
    void refresh();

    /** the game resumes only once this is true */
    boolean isReady();

    /**
     * Releases everything the scene holds.
     */
    void free();
}
