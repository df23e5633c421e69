/*
 * Shows a quick-settings tile as on while the floating_button file exists in the app's files
 * directory; listening and each click re-read that file, and a click passes the opposite of its
 * presence to ModelCatalog.
 */
package app.pinky.companion;

import android.service.quicksettings.Tile;
import android.service.quicksettings.TileService;

import java.io.File;

import unnamed.ModelCatalog;

/**
 * The quick-settings tile that toggles the floating pink button. The tile is
 * on while '<filesDir>/floating_button' exists.
 */
public final class BubbleTileService extends TileService
{
    public final void refreshState()
    {
        // getQsTile can return null when the tile is not bound, so the update is skipped.
        Tile tile = getQsTile();
        if (tile != null) {
            tile.setState(new File(getFilesDir(), "floating_button").exists() ? Tile.STATE_ACTIVE : Tile.STATE_INACTIVE);
            tile.updateTile();
        }
    }

    @Override
    public final void onStartListening()
    {
        super.onStartListening();
        refreshState();
    }

    @Override
    public final void onClick()
    {
        super.onClick();
        // File present means false is passed; refreshState then reads the file again instead of
        // assuming the outcome.
        ModelCatalog.setFloatingButtonEnabled(this, !new File(getFilesDir(), "floating_button").exists());
        refreshState();
    }
}
