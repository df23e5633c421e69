package app.pinky.companion;

import android.service.quicksettings.Tile;
import android.service.quicksettings.TileService;

import unnamed.MultiTask;
import unnamed.WorkRunnable;

/**
 * The quick-settings tile that opens the ask box.
 * 
 * It is a `TileService`, the standard Android way to put a button in the
 * pull-down settings panel. A locked phone is unlocked first, then the box
 * is shown.
 */
public final class AskTileService extends TileService
{
    /**
     * The tile is always shown inactive, because it is an action button and not an on/off switch.
     */
    @Override
    public final void onStartListening()
    {
        super.onStartListening();
        Tile tile = getQsTile();
        if (tile != null) {
            tile.setState(Tile.STATE_INACTIVE);
            tile.updateTile();
        }
    }

    @SuppressWarnings("deprecation")
    @Override
    public final void onClick()
    {
        super.onClick();

        /* shows the ask box (MultiTask 1: AskActivity, without screen or voice).

           `Runnable` is a small piece of code we hand over to run later, so
           it can also run once the phone has been unlocked. */
        Runnable show = new WorkRunnable(2, new MultiTask(1, this));

        /* if the phone is locked, we ask to unlock first and show the box
           once that is done. */
        if (isLocked()) {
            // The box is shown only after the user unlocks.
            unlockAndRun(show);
        }
        else {
            show.run();
        }
    }
}
