/*
 * Builds the app's views, rows, buttons and dialogs from one set of theme colors read once in the
 * constructor, so every widget made through one instance shares the same palette and the same
 * density for dp conversion. Screens create a column, fill it with headers, cards and detail rows,
 * then hand it to setScrollContent, which wraps it in a scroll view and installs it as the
 * activity's content. The dialog helpers share the dialog and input fields: each one dismisses the
 * open dialog before showing its own, so at most one dialog from this factory is tracked at a
 * time. Every shown dialog and the page content filter touches while obscured and, from Android 14
 * on, are marked data-sensitive.
 */
package unnamed;

import android.accessibilityservice.AccessibilityServiceInfo;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.RippleDrawable;
import android.os.Build;
import android.text.InputType;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import app.pinky.companion.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Erzeugt die Views, Layoutbausteine und Dialoge des Companions mit den
 * Farben des aktuellen Themes.
 */
public final class UiFactory {
	/**
	 * The activity whose resources, system services and content view are used; all views and
	 * dialogs are created against it.
	 */
	public final Activity context;
	/**
	 * Screen density, read once; dp() and roundedBackground() scale by it.
	 */
	public final float density;
	/**
	 * Palette colors are resolved in the constructor, so a theme change only takes effect in a new
	 * instance.
	 */
	public final int bg, group, line, bg3, ink, ink2, ink3;
	public final int accent, accentButton, accentTint, red, green, amber;

	/** Halbtransparente Textfarbe für Ripple-Effekte. */
	public final int rippleColor;

	public UiFactory(Activity context) {
		this.context = context;
		density = context.getResources().getDisplayMetrics().density;
		bg = context.getColor(R.color.pinky_bg);
		group = context.getColor(R.color.pinky_group);
		line = context.getColor(R.color.pinky_line);
		bg3 = context.getColor(R.color.pinky_bg3);
		ink = context.getColor(R.color.pinky_ink);
		ink2 = context.getColor(R.color.pinky_ink2);
		ink3 = context.getColor(R.color.pinky_ink3);
		accent = context.getColor(R.color.pinky_accent);
		accentButton = context.getColor(R.color.pinky_accent_button);
		accentTint = context.getColor(R.color.pinky_accent_tint);
		red = context.getColor(R.color.pinky_red);
		context.getColor(R.color.pinky_red_tint);
		green = context.getColor(R.color.pinky_green);
		amber = context.getColor(R.color.pinky_amber);
		context.getColor(R.color.pinky_brand);
		// 0x24 is an alpha of 36 out of 255, about 14 percent, laid over the RGB of ink.
		rippleColor = Color.argb(0x24, Color.red(ink), Color.green(ink), Color.blue(ink));
	}

	/**
	 * The dialog currently shown by one of the show methods, or null; the next show method
	 * dismisses and replaces it.
	 */
	public AlertDialog dialog;
	/**
	 * Text field of the open input dialog; it is null for every other dialog and for secret input.
	 */
	public EditText input;

	/**
	 * Aktiviert oder deaktiviert die View und dimmt sie im deaktivierten
	 * Zustand.
	 */
	public static void setEnabledDimmed(View view, boolean enabled) {
		view.setEnabled(enabled);
		// The 0.45 alpha is only a visual cue; setEnabled is what blocks the clicks.
		view.setAlpha(enabled ? 1f : 0.45f);
	}

	/**
	 * Erzeugt eine Titelzeile, optional mit App-Icon davor.
	 * <p>
	 * Ist Bit 4 in {@code flags} gesetzt, entfällt das Icon.
	 */
	public static LinearLayout createIconRow(int flags, UiFactory factory, String label) {
		final int ink = factory.ink;
		// The mask 4 tests the third lowest bit; all other bits in flags are ignored.
		final boolean showIcon = (flags & 4) == 0;
		final LinearLayout row = new LinearLayout(factory.context);
		row.setOrientation(LinearLayout.HORIZONTAL);
		row.setGravity(Gravity.CENTER_VERTICAL);
		row.setPadding(factory.dp(4), factory.dp(12), 0, factory.dp(4));

		if (showIcon) {
			final ImageView icon = factory.createAppIcon(32);
			final LinearLayout.LayoutParams iconParams = new LinearLayout.LayoutParams(factory.dp(32), factory.dp(32));
			iconParams.setMarginEnd(factory.dp(10));
			row.addView(icon, iconParams);
		}

		final TextView text = factory.createText(label, 28f, ink, 700);
		// Zero width with weight 1 lets the title take all the space left after the icon.
		row.addView(text, new LinearLayout.LayoutParams(
				0,
				LinearLayout.LayoutParams.WRAP_CONTENT,
				1f
		));

		return row;
	}

	/** Layoutparameter mit voller Breite und Inhaltshöhe. */
	public static LinearLayout.LayoutParams matchWidthParams() {
		return new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT
		);
	}

	/**
	 * Ruft {@link #createDetailRow} auf; die Bits 2, 4 und 8 in {@code flags}
	 * ersetzen Detail, Zusammenfassung und Aktion durch ihre Vorgabewerte.
	 */
	public static DetailRow createDetailRowWithDefaults(
			UiFactory factory,
			String title,
			String detail,
			String summary,
			Task action,
			int flags
	) {
		// For example, flags 6 (2 plus 4) passes an empty detail and summary but keeps the action,
		// while flags 8 passes a null action, so the row is not made clickable.
		return factory.createDetailRow(
				title,
				(flags & 2) != 0 ? "" : detail,
				(flags & 4) != 0 ? "" : summary,
				(flags & 8) != 0 ? null : action
		);
	}

	/** Prüft, ob ein Bedienungshilfedienst dieser App aktiviert ist. */
	public boolean isOwnAccessibilityServiceEnabled() {
		final AccessibilityManager am = context.getSystemService(AccessibilityManager.class);
		if (am == null) {
			return false;
		}
		// FEEDBACK_ALL_MASK lists enabled services of every feedback type; the loop returns true
		// on the first one whose package equals this app's package.
		for (AccessibilityServiceInfo info : am.getEnabledAccessibilityServiceList(
				AccessibilityServiceInfo.FEEDBACK_ALL_MASK
		)) {
			final ResolveInfo resolveInfo = info.getResolveInfo();
			// Any link in the chain may be null, in which case packageName becomes null and is
			// handed to equalsNullSafe instead of being dereferenced.
			final ServiceInfo serviceInfo = resolveInfo != null ? resolveInfo.serviceInfo : null;
			final String packageName = serviceInfo != null ? serviceInfo.packageName : null;
			if (CompanionUtils.equalsNullSafe(
					packageName,
					context.getPackageName()
			)) {
				return true;
			}
		}
		return false;
	}

	/** Setzt den Inhalt als scrollbare Seite der Activity. */
	public void setScrollContent(LinearLayout content) {
		/* Schutz gegen Taps durch verdeckende fremde Fenster. */
		content.setFilterTouchesWhenObscured(true);

		// setDataSensitive is only called from Android 14 (UPSIDE_DOWN_CAKE) on, the same gate
		// used for every dialog below.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
			ViewUtils.setDataSensitive(content);
		}

		final ScrollView scroll = new ScrollView(context);
		scroll.setBackgroundColor(bg);
		// Fill viewport stretches short content to at least the screen height, so the bg color
		// covers the whole page.
		scroll.setFillViewport(true);
		scroll.addView(content, new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT
		));
		// setDecorFitsSystemWindows exists from API 30 (R) on; below that the window keeps its
		// default fitting and no insets listener is installed.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
			/* Randlos zeichnen; der Listener übernimmt die Fenster-Insets. */
			DisplayCompat.disableFitSystemWindows(context.getWindow());
			scroll.setOnApplyWindowInsetsListener(new InsetsPadding(1));
		}
		// This replaces any previous content view, so calling it again swaps the whole page.
		context.setContentView(scroll);
	}

	/**
	 * Erzeugt einen Text mit Größe in sp, Farbe und Schriftgewicht
	 * (400 = normal).
	 */
	public TextView createText(CharSequence text, float sizeSp, int color, int weight) {
		final TextView view = new TextView(context);
		view.setText(text);
		view.setTextSize(TypedValue.COMPLEX_UNIT_SP, sizeSp);
		view.setTextColor(color);
		// Weight 400 keeps the TextView's default typeface; any other weight, for example 600 or
		// 700, builds a non-italic Typeface of that weight from DEFAULT.
		if (weight != 400) {
			view.setTypeface(Typeface.create(Typeface.DEFAULT, weight, false));
		}
		// The multiplier 1.12 adds 12 percent to the line height with no fixed extra spacing.
		view.setLineSpacing(0f, 1.12f);
		return view;
	}

	/** Fügt eine Zeile an und setzt davor eine Trennlinie, falls nötig. */
	public void addDivided(LinearLayout parent, View row) {
		// A divider is added only when the parent already has children, so there is never a line
		// above the first row; the dividers themselves also count as children.
		if (parent.getChildCount() > 0) {
			final View divider = new View(context);
			divider.setBackgroundColor(line);
			// Height 1 is in raw pixels, not dp, so the line stays one pixel thick at any density;
			// it is inset 16dp from the start edge.
			final LinearLayout.LayoutParams dividerParams = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT,
					1
			);
			dividerParams.setMarginStart(dp(16));
			parent.addView(divider, dividerParams);
		}
		parent.addView(row, matchWidthParams());
	}

	/** Layoutparameter mit voller Breite und oberem Abstand. */
	public LinearLayout.LayoutParams topSpacing(int dp) {
		final LinearLayout.LayoutParams params = matchWidthParams();
		// For example, topSpacing(12) at density 2.0 gives a top margin of 24 px.
		params.topMargin = dp(dp);
		return params;
	}

	/** Erzeugt einen Button im angegebenen Stil. */
	public TextView createButton(String label, ButtonStyle style, Task action) {
		final TextView button = createText(label, 15f, ink, 600);
		button.setGravity(Gravity.CENTER);
		button.setMinHeight(dp(44));
		button.setMinWidth(dp(88));
		button.setPadding(dp(18), dp(10), dp(18), dp(10));

		// Both switches throw CoreException for a style they do not list; SECONDARY and
		// DANGER share the bg3 fill and differ only in text color.
		final int fill;
		switch (style) {
			case PRIMARY -> fill = accentButton;
			case SECONDARY, DANGER -> fill = bg3;
			case PLAIN -> fill = Color.TRANSPARENT;
			default -> throw new CoreException();
		}
		final int textColor = switch (style) {
			case PRIMARY -> Color.WHITE;
			case PLAIN -> accent;
			case DANGER -> red;
			case SECONDARY -> ink;
			default -> throw new CoreException();
		};
		button.setTextColor(textColor);
		/* Abgerundete Ripple-Maske, damit die Press-Reaktion im Button bleibt. */
		final GradientDrawable mask = roundedBackground(Color.WHITE, 12);
		// The ripple draws in rippleColor over the rounded fill, and the mask uses the same 12dp
		// radius.
		button.setBackground(new RippleDrawable(
				ColorStateList.valueOf(rippleColor),
				roundedBackground(fill, 12),
				mask
		));
		button.setOnClickListener(new TaskClickListener(
				1,
				action
		));
		return button;
	}

	/** Erzeugt eine rechtsbündige Button-Zeile. */
	public LinearLayout createButtonRow(View... buttons) {
		final LinearLayout row = new LinearLayout(context);
		row.setOrientation(LinearLayout.HORIZONTAL);
		row.setGravity(Gravity.END);
		row.setPadding(0, dp(12), 0, 0);
		// Buttons keep their natural size, and each one from the second on gets an 8dp start
		// margin, so gaps only fall between buttons; with no arguments the row stays empty.
		for (int i = 0; i < buttons.length; i++) {
			final View button = buttons[i];
			final LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.WRAP_CONTENT,
					LinearLayout.LayoutParams.WRAP_CONTENT
			);
			if (i > 0) {
				params.setMarginStart(dp(8));
			}
			row.addView(button, params);
		}
		return row;
	}

	/** Erzeugt eine abgerundete Karte mit Innenabstand. */
	public LinearLayout createCard(int bg) {
		final LinearLayout card = new LinearLayout(context);
		card.setOrientation(LinearLayout.VERTICAL);
		// The bg parameter shadows the field, so the card uses the color passed in, with 14dp
		// corners.
		card.setBackground(roundedBackground(bg, 14));
		card.setPadding(dp(16), dp(14), dp(16), dp(14));
		return card;
	}

	/** Zeigt einen Dialog mit Einfachauswahl. */
	public void showSingleChoice(String title, ArrayList<String> labels, int checked, Callback onPick) {
		// checked is the index shown as preselected; the negative button has no listener and only
		// closes the dialog.
		final AlertDialog alertDialog = new AlertDialog.Builder(context)
				.setTitle(title)
				.setSingleChoiceItems(
						labels.toArray(new String[0]),
						checked,
						new DialogClickListener(0, onPick)
				)
				.setNegativeButton(R.string.phone_cancel, null)
				.create();
		// The previous dialog is dismissed only after the new one is built; the new one is then
		// recorded and input is cleared before show.
		if (dialog != null) {
			dialog.dismiss();
		}
		dialog = alertDialog;
		input = null;
		alertDialog.show();
		// The content view is looked up after show(), once the dialog's views are in place; if it
		// is null, the touch filter and the sensitivity flag are skipped.
		final View content = alertDialog.findViewById(android.R.id.content);
		if (content != null) {
			content.setFilterTouchesWhenObscured(true);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
				ViewUtils.setDataSensitive(content);
			}
		}
	}

	/** Macht eine Zeile antippbar und gibt ihr einen Ripple. */
	public void makeClickable(LinearLayout row, Task action) {
		// With no content layer the row has no resting background; the white ColorDrawable only
		// bounds the ripple to the row's rectangle, and any earlier background is replaced.
		row.setBackground(new RippleDrawable(
				ColorStateList.valueOf(rippleColor),
				null,
				new ColorDrawable(Color.WHITE)
		));
		row.setClickable(true);
		row.setOnClickListener(new TaskClickListener(0, action));
	}

	/** Erzeugt den vertikalen Hauptcontainer mit Seitenrand. */
	public LinearLayout createColumn() {
		final LinearLayout column = new LinearLayout(context);
		column.setOrientation(LinearLayout.VERTICAL);
		column.setPadding(dp(16), dp(8), dp(16), dp(32));
		return column;
	}

	/** Zeigt einen Bestätigungsdialog. */
	public void showConfirm(String title, String message, String confirm, boolean destructive, Task onConfirm) {
		final AlertDialog alertDialog = new AlertDialog.Builder(context)
				.setTitle(title)
				.setMessage(message)
				.setPositiveButton(confirm, new DialogClickListener(
						2,
						onConfirm
				))
				.setNegativeButton(R.string.phone_cancel, null)
				.create();
		// The show listener is set before show() so that it runs when the dialog appears;
		// non-destructive confirms get no show listener.
		if (destructive) {
			alertDialog.setOnShowListener(new DialogColorListener(alertDialog, this));
		}
		if (dialog != null) {
			dialog.dismiss();
		}
		dialog = alertDialog;
		input = null;
		alertDialog.show();
		final View content = alertDialog.findViewById(android.R.id.content);
		if (content != null) {
			content.setFilterTouchesWhenObscured(true);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
				ViewUtils.setDataSensitive(content);
			}
		}
	}

	/** Schließt den offenen Dialog und vergisst das zugehörige Eingabefeld. */
	public void dismissDialog() {
		if (dialog != null) {
			dialog.dismiss();
		}
		// Both fields are cleared even when no dialog was open, so no stale reference is left.
		dialog = null;
		input = null;
	}

	/** Rechnet dp in gerundete Pixel um. */
	public int dp(int value) {
		// Adding 0.5 before truncating rounds to the nearest pixel; at density 2.75, dp(16) is
		// 44.5, which becomes 44, and dp(4) is 11.5, which becomes 11.
		return (int) (value * density + 0.5f);
	}

	/** Zeigt einen Dialog mit einzeiligem Eingabefeld und Fehlertext. */
	public void showTextInput(String title, String message, String value, String hint, InputKind kind,
			Callback onChange, Callback onSave) {
		final EditText editText = new EditText(context);
		editText.setText(value);
		// value must be non-null, and so must message for its length check below; the cursor is
		// placed at the end of the prefilled text.
		editText.setSelection(value.length());
		editText.setHint(hint);
		editText.setSingleLine(true);
		// As in createButton, an unlisted kind throws CoreException.
		final int inputClass = switch (kind) {
			case TEXT -> InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS;
			case URL -> InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI;
			case SECRET -> InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD
					| InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS;
			default -> throw new CoreException();
		};
		editText.setInputType(inputClass);
		if (kind == InputKind.SECRET) {
			// A password input type makes TextView switch to a monospace typeface, so this reset
			// has to come after setInputType.
			editText.setTypeface(Typeface.DEFAULT);
		}
		if (kind == InputKind.SECRET) {
			/* Geheimnisse weder im gespeicherten Zustand noch im Autofill ablegen. */
			editText.setSaveEnabled(false);
			editText.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO_EXCLUDE_DESCENDANTS);
		}
		// The error line starts with empty text and is handed to the show listener below, together
		// with the field.
		final TextView error = createText("", 13f, red, 400);
		error.setPadding(dp(4), dp(4), dp(4), 0);
		CompanionUtils.setTextOrHide(error, "");

		final LinearLayout layout = new LinearLayout(context);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setPadding(dp(20), dp(8), dp(20), 0);
		layout.addView(editText, matchWidthParams());
		layout.addView(error, matchWidthParams());
		// The helper message goes below the error line, and only when it is not empty.
		if (message.length() > 0) {
			final TextView helper = createText(message, 13f, ink3, 400);
			helper.setPadding(dp(4), dp(8), dp(4), 0);
			layout.addView(helper, matchWidthParams());
		}

		final AlertDialog alertDialog = new AlertDialog.Builder(context)
				.setTitle(title)
				.setView(layout)
				/* Ohne eigenen Listener; die Klicks behandelt der Show-Listener. */
				.setPositiveButton(R.string.phone_save, null)
				.setNegativeButton(R.string.phone_cancel, null)
				.create();
		// SecretDialogListener receives the dialog, kind, field, error view and both callbacks; it
		// has to be registered before show() to fire.
		alertDialog.setOnShowListener(new SecretDialogListener(
				alertDialog,
				kind,
				editText,
				error,
				onChange,
				onSave
		));
		/* Tastatur beim Öffnen einblenden. */
		final Window window = alertDialog.getWindow();
		if (window != null) {
			window.setSoftInputMode(
					WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE
			);
		}
		if (dialog != null) {
			dialog.dismiss();
		}
		/* Geheime Eingaben werden nicht als offenes Eingabefeld vorgehalten. */
		input = kind == InputKind.SECRET ? null : editText;
		// input has already been set, and the old dialog dismissed, before the new dialog is
		// recorded and shown.
		dialog = alertDialog;
		alertDialog.show();
		final View content = alertDialog.findViewById(android.R.id.content);
		if (content != null) {
			content.setFilterTouchesWhenObscured(true);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
				ViewUtils.setDataSensitive(content);
			}
		}
		/* Fokus erst nach show() anfordern. */
		editText.requestFocus();
	}

	/** Erzeugt eine abgerundete Gruppenkarte, die ihren Inhalt beschneidet. */
	public LinearLayout createClippedCard() {
		final LinearLayout card = new LinearLayout(context);
		card.setOrientation(LinearLayout.VERTICAL);
		card.setBackground(roundedBackground(group, 14));
		// Clipping follows the outline of the rounded GradientDrawable background, so children
		// such as ripples or dividers are cut at the 14dp corners.
		card.setClipToOutline(true);
		return card;
	}

	/** Erzeugt einen runden Icon-Button mit Akzentfarbe und Tooltip. */
	public ImageView createIconButton(int iconRes, String contentDescription, Task action) {
		final ImageView button = new ImageView(context);
		Drawable icon = context.getDrawable(iconRes);
		if (icon != null) {
			// mutate() gives this drawable its own state, so tinting it with accent does not tint
			// other users of the same resource.
			icon = icon.mutate();
			if (icon != null) {
				icon.setTint(accent);
			}
		}
		button.setImageDrawable(icon);
		button.setContentDescription(contentDescription);
		button.setTooltipText(contentDescription);
		button.setScaleType(ImageView.ScaleType.CENTER);
		// The 44dp minimum keeps a touch target of that size even for small icons.
		button.setMinimumWidth(dp(44));
		button.setMinimumHeight(dp(44));
		// An oval mask with no content layer: the button has no resting background, and its ripple
		// is a circle.
		final GradientDrawable mask = new GradientDrawable();
		mask.setShape(GradientDrawable.OVAL);
		mask.setColor(Color.WHITE);
		button.setBackground(new RippleDrawable(
				ColorStateList.valueOf(rippleColor),
				null,
				mask
		));
		button.setOnClickListener(new TaskClickListener(
				2,
				action
		));
		return button;
	}

	/** Erzeugt das runde App-Icon aus den Launcher-Ebenen. */
	public ImageView createAppIcon(int sizeDp) {
		final ImageView image = new ImageView(context);
		/* Negativer Inset vergrößert die Ebenen, damit das Icon die Fläche füllt. */
		final int inset = -dp(sizeDp) / 4;
		final LayerDrawable layers = new LayerDrawable(new Drawable[]{
				context.getDrawable(R.drawable.ic_launcher_background),
				context.getDrawable(R.drawable.ic_launcher_foreground),
		});
		layers.setLayerInset(
				0,
				inset,
				inset,
				inset,
				inset
		);
		layers.setLayerInset(
				1,
				inset,
				inset,
				inset,
				inset
		);
		image.setImageDrawable(layers);
		// FIT_XY stretches the layered drawable to the view's bounds; clipping to the outline then
		// cuts it to the provider's shape.
		image.setScaleType(ImageView.ScaleType.FIT_XY);
		image.setOutlineProvider(new ShapeOutlineProvider(0));
		image.setClipToOutline(true);
		// The icon is decorative, so accessibility services skip it.
		image.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
		return image;
	}

	/** Zeigt einen Dialog mit einer Auswahlliste. */
	public void showItemList(String title, List<String> labels, Callback onPick) {
		// Unlike showSingleChoice, setItems shows no checked mark, and a tap on an item closes the
		// dialog.
		final AlertDialog alertDialog = new AlertDialog.Builder(context)
				.setTitle(title)
				.setItems(
						labels.toArray(new String[0]),
						new DialogClickListener(1, onPick)
				)
				.setNegativeButton(R.string.phone_cancel, null)
				.create();
		if (dialog != null) {
			dialog.dismiss();
		}
		dialog = alertDialog;
		input = null;
		alertDialog.show();
		final View content = alertDialog.findViewById(android.R.id.content);
		if (content != null) {
			content.setFilterTouchesWhenObscured(true);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
				ViewUtils.setDataSensitive(content);
			}
		}
	}

	/** Erzeugt einen kleinen, dezenten Hinweistext. */
	public TextView createHint(String text) {
		final TextView hint = createText(text, 13f, ink3, 400);
		hint.setPadding(dp(4), dp(8), dp(4), 0);
		return hint;
	}

	/** Startet die Activity; fehlt ein passendes Ziel, passiert nichts. */
	public void launchSafely(Intent intent) {
		// Only ActivityNotFoundException is swallowed; any other exception from startActivity
		// still propagates.
		try {
			context.startActivity(intent);
		} catch (ActivityNotFoundException ignored) {
		}
	}

	/** Erzeugt einen Untertitel mit Innenabstand. */
	public TextView createSubtitle(String text) {
		final TextView subtitle = createText(text, 13f, ink2, 400);
		subtitle.setPadding(dp(16), dp(12), dp(16), dp(12));
		return subtitle;
	}

	/** Erzeugt eine Fläche mit Farbe und Eckenradius in dp. */
	public GradientDrawable roundedBackground(int color, int radiusDp) {
		final GradientDrawable shape = new GradientDrawable();
		shape.setColor(color);
		// The radius is scaled by density without rounding; for example, 14dp at density 2.5 is
		// 35.0 px.
		shape.setCornerRadius(radiusDp * density);
		return shape;
	}

	/**
	 * Erzeugt eine Zeile mit Titel, rechtsbündigem Wert und Zusammenfassung;
	 * mit Aktion ist sie antippbar.
	 */
	public DetailRow createDetailRow(
			String title,
			String detail,
			String summary,
			Task action
	) {
		final TextView label = createText(title, 15f, ink, 400);
		final TextView value = createText(detail, 15f, ink3, 400);
		value.setMaxLines(1);
		value.setEllipsize(TextUtils.TruncateAt.END);
		value.setGravity(Gravity.END);
		// The value text is capped at half the screen width in pixels, for example 540 px on a
		// 1080 px wide display, and is cut with an ellipsis on a single line.
		value.setMaxWidth((int) (
						context.getResources().getDisplayMetrics().widthPixels * 0.5
		));
		CompanionUtils.setTextOrHide(value, detail);

		final LinearLayout row = new LinearLayout(context);
		row.setOrientation(LinearLayout.HORIZONTAL);
		row.setGravity(Gravity.CENTER_VERTICAL);
		row.addView(label, new LinearLayout.LayoutParams(
				0,
				LinearLayout.LayoutParams.WRAP_CONTENT,
				1f
		));
		final LinearLayout.LayoutParams valueParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT
		);
		valueParams.setMarginStart(dp(12));
		row.addView(value, valueParams);

		final TextView helper = createText(summary, 13f, ink3, 400);
		helper.setPadding(0, dp(3), 0, 0);
		CompanionUtils.setTextOrHide(helper, summary);

		final LinearLayout container = new LinearLayout(context);
		container.setOrientation(LinearLayout.VERTICAL);
		container.setGravity(Gravity.CENTER_VERTICAL);
		// Minimum height 52dp; with CENTER_VERTICAL, a short row centers its content within that
		// height.
		container.setMinimumHeight(dp(52));
		container.setPadding(dp(16), dp(12), dp(16), dp(12));
		container.addView(row, matchWidthParams());
		container.addView(helper, matchWidthParams());
		// Without an action the row gets no ripple and no click listener.
		if (action != null) {
			makeClickable(container, action);
		}

		// The returned panel holds the container to add to a parent, plus the three text views, so
		// callers can change them later without searching the view tree.
		return new DetailRow(
				container,
				label,
				value,
				helper
		);
	}

	/** Erzeugt eine Abschnittsüberschrift. */
	public TextView createSectionHeader(String text) {
		// Weight 600 and 22dp of top padding set the header apart from the group above it.
		final TextView header = createText(text, 13f, ink3, 600);
		header.setPadding(dp(4), dp(22), dp(4), dp(8));
		return header;
	}

}
