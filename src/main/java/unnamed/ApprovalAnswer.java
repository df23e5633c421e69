package unnamed;

import org.json.JSONObject;

/** One answer button on the approval card: sends decide {need, decision}; a failure shows on the card. */
public final class ApprovalAnswer implements Callback {
    public final PillOverlayManager manager;
    public final OverlayHolder card;
    public final String id;
    public final String decision;
    public final JSONObject approval;

    public ApprovalAnswer(PillOverlayManager manager, OverlayHolder card, String id, String decision, JSONObject approval) {
        this.manager = manager;
        this.card = card;
        this.id = id;
        this.decision = decision;
        this.approval = approval;
    }

    @Override
    public final Object handle(Object button) {
        // The buttons stay enabled, so an answer that failed can be sent again; the next state
        // without this need takes the card down.
        return new PackageInstallTask(id, decision, manager, approval, 0).run();
    }
}
