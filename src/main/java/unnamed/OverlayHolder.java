/*
 * Groups one overlay's views, window layout params, pulse animator and flags so the code that
 * handles the overlay can share them through one object. Only root, label and container are fixed
 * at construction; the other fields start as null or false and are filled in later.
 */
package unnamed;

import android.animation.ObjectAnimator;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Hält die Views, Layoutparameter, Animation und Zustandswerte eines
 * Overlays zusammen.
 */
public final class OverlayHolder {
	public final LinearLayout root;
	public final LinearLayout container;
	public final TextView label;
	public AgentKind state;
	public TextView detailView;
	public TextView countdownView;
	public View overlayView;
	public WindowManager.LayoutParams layoutParams;
	public ObjectAnimator pulseAnimator;
	public boolean needsYou; // a need is waiting on the user
	public boolean isDragging;
	public boolean collapsed; // collapsed to the pulsing dot

	public OverlayHolder(LinearLayout root, TextView label, LinearLayout container) {
		this.root = root;
		this.label = label;
		this.container = container;
	}
}
