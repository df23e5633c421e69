/*
 * Applies a picker choice to ScheduleEditActivity. kind selects the field, and options is the list
 * the picker showed, indexed by the chosen position. Kind 0 receives the checked flags as a
 * boolean array and passes them with options to onRequestComplete through an ActionRunner. Kinds 1
 * to 3 receive an Integer index, store the picked value in cooldown, repeat or every, then clear
 * the error text, rebuild the form and schedule a refresh, in that order.
 */
package unnamed;

import app.pinky.companion.ScheduleEditActivity;

import java.util.List;

/** Applies a choice from one of the schedule form's pickers and refreshes the form. */
public final class ScheduleChoiceCallback implements Callback {
    public final int kind;
    public final ScheduleEditActivity activity;
    public final List options;

    public ScheduleChoiceCallback(ScheduleEditActivity activity, List options, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.options = options;
    }

    @Override
    public final Object handle(Object choice) {
        switch (kind) {
            case 0: {
                boolean[] picked = (boolean[]) choice;
                ScheduleEditActivity activity = this.activity;
                // Kind 0 does not touch the form directly. The ActionRunner built with kind 2
                // carries options and the flags to the activity.
                activity.onRequestComplete(new ActionRunner(activity, options, picked, 2));
                return ModelCatalog.UNIT;
            }
            case 1: {
                // The index must be within options, or get throws.
                int which = ((Integer) choice);
                ScheduleEditActivity activity = this.activity;
                activity.cooldown = ((Number) options.get(which)).intValue();
                ModelCatalog unit = ModelCatalog.UNIT;
                // The error text is cleared before rebuilding, so the rebuilt form shows no
                // earlier error for the changed field.
                CompanionUtils.setTextOrHide(activity.errorText, "");
                activity.rebuildForm();
                activity.scheduleRefresh();
                return unit;
            }
            case 2: {
                int which = ((Integer) choice);
                ScheduleEditActivity activity = this.activity;
                activity.repeat = (String) options.get(which);
                ModelCatalog unit = ModelCatalog.UNIT;
                CompanionUtils.setTextOrHide(activity.errorText, "");
                activity.rebuildForm();
                activity.scheduleRefresh();
                return unit;
            }
            // Any kind other than 0, 1 and 2 falls into this branch and sets every.
            default:
            case 3: {
                int which = (Integer) choice;
                ScheduleEditActivity activity = this.activity;
                activity.every = ((Number) options.get(which)).intValue();
                ModelCatalog unit = ModelCatalog.UNIT;
                CompanionUtils.setTextOrHide(activity.errorText, "");
                activity.rebuildForm();
                activity.scheduleRefresh();
                return unit;
            }
        }
    }
}
