/*
 * Chooses by mode between switching the selected preset and loading usage data. Mode 0 updates the
 * activity's selection, refreshes rows and sends a preset command asynchronously, using a mode 2
 * instance that holds the previous preset as its callback. handle posts a PresetRollback to the
 * main handler when the result is an exception. Any other mode loads usage and posts the list with
 * the preset to the main handler.
 */
package unnamed;

import app.pinky.companion.SettingsActivity;

import java.util.List;

public final class PresetSyncTask implements Task, Callback {
   public final int mode;
   public final SettingsActivity activity;
   public final int preset;

   public PresetSyncTask(SettingsActivity activity, int preset, int mode) {
      this.mode = mode;
      this.activity = activity;
      this.preset = preset;
   }

   @Override
   public Object handle(Object result) {
      if ((Exception) result != null) {
         // Request failed: restore the previous preset
         SettingsActivity activity = this.activity;
         activity.mainHandler.post(new PresetRollback(activity, this.preset));
      }

      return ModelCatalog.UNIT;
   }

   @Override
   public Object run() {
      int preset = this.preset;
      SettingsActivity activity = this.activity;
      switch (this.mode) {
      case 0:
         if (activity.presetsEnabled) {
            int previous = activity.selectedPreset;
            // Picking the preset already selected sends nothing.
            if (preset != previous) {
               activity.selectedPreset = preset;
               activity.refreshRows();
               CoreClient.requestAsync(CoreClient.command("preset", new Pair[]{new Pair("preset", preset)}), new PresetSyncTask(activity, previous, 2));
            }
         }
         return ModelCatalog.UNIT;
      default: {
         List items = null;

         try {
            // A failed load leaves items null, and that null is still posted.
            items = CompanionUtils.loadUsage();
         } catch (Exception e) {
         }

         activity.mainHandler.post(new ListResultTask(items, preset, activity));
         return ModelCatalog.UNIT;
      }
      }
   }
}
