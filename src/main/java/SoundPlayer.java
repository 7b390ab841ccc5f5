/*
 * Plays the game's sounds one at a time from slots filled by add, and making one sets it as the
 * engine's scene. play stops the current sound, then on a slot's first use creates and realizes a
 * WAV player from the slot's resource and keeps it for later plays. refresh stops the current
 * sound, and free stops it and also closes and drops every kept player.
 */
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/** The engine's Scene: the game's sounds, played through MMAPI. */
public final class SoundPlayer implements Scene {
    private final int[] resourceIds;
    private final int[] loopCounts;
    private final Player[] players;
    private Player current;
    private boolean enabled = true;

    public SoundPlayer(GameEngine engine, int slots) {
        this.resourceIds = new int[slots];
        this.loopCounts = new int[slots];
        this.players = new Player[slots];
        engine.scene = this;
    }

    /** Registers a sound; the last argument is not used. */
    public final void add(int slot, int resourceId, int loopCount, int x) {
        this.resourceIds[slot] = resourceId;
        this.loopCounts[slot] = loopCount;
    }

    public final void play(int slot) {
        // With sound off, play does nothing and leaves any sound that is already playing alone.
        if (!this.enabled) {
            return;
        }
        // Stopping first makes a new sound cut off the last one, even when both use the same slot.
        stop();
        try {
            if (this.players[slot] == null) {
                Player player = Manager.createPlayer(Resources.openStream(this.resourceIds[slot]), "audio/x-wav");
                player.realize();
                // The loop count given to add; in MMAPI, -1 loops until stopped.
                player.setLoopCount(this.loopCounts[slot]);
                this.players[slot] = player;
            }
            this.current = this.players[slot];
            this.current.start();
        } catch (Exception e) {
            // a phone without sound output: the game goes on silently
            System.out.println("sound " + this.resourceIds[slot] + ": " + e);
        }
    }

    public final void stop() {
        if (this.current != null) {
            try {
                this.current.stop();
                // Rewinding makes the kept player start from the beginning the next time this slot
                // plays.
                this.current.setMediaTime(0);
            } catch (Exception e) {
            }
            this.current = null;
        }
    }

    public final void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    /** Sound plays on MMAPI's own threads: nothing to do each frame. */
    public final void run() {
    }

    public final void refresh() {
        stop();
    }

    public final boolean isReady() {
        return true;
    }

    public final void free() {
        stop();
        for (int i = 0; i < this.players.length; i++) {
            if (this.players[i] != null) {
                this.players[i].close();
                this.players[i] = null;
            }
        }
    }
}
