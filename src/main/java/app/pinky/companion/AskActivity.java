package app.pinky.companion;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.ImageDecoder;
import android.net.Uri;
import android.util.Log;
import android.util.TypedValue;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;

import unnamed.ActionTextWatcher;
import unnamed.AskActivityTask;
import unnamed.AskActivityAction;
import unnamed.AskMode;
import unnamed.BackgroundTask;
import unnamed.ButtonStyle;
import unnamed.CompanionUtils;
import unnamed.CoreClient;
import unnamed.CoreSubscriber;
import unnamed.HeaderListener;
import unnamed.InsetsPadding;
import unnamed.SecretStore;
import unnamed.Pair;
import unnamed.TaskPrefs;
import unnamed.UiFactory;
import unnamed.NavigationClickListener;
import unnamed.DisplayCompat;
import unnamed.ViewUtils;

public final class AskActivity extends Activity {

    public UiFactory look;
    public TaskPrefs settings;
    public SecretStore secrets;

    public AskMode mode;
    public EditText input;
    public TextView whyLine;
    public TextView askButton;
    public TextView openButton;
    public LinearLayout pictures;
    public TextView note;

    public final java.util.ArrayList sharedImages = new java.util.ArrayList();
    public String sharedText = "";
    public boolean hasImages;

    public CoreSubscriber subscription;
    public org.json.JSONObject deviceStatus;
    public boolean waitingForStatus;
    public final long startTime = System.currentTimeMillis();
    public final android.os.Handler handler =
            new android.os.Handler(android.os.Looper.getMainLooper());
    public final AskActivityTask refresher = new AskActivityTask(this, 3);

    public boolean listening;
    public boolean requesting;
    public final java.util.concurrent.CountDownLatch destroyedLatch =
            new java.util.concurrent.CountDownLatch(1);

    public static final String assistActivityName;

    // Assist entry point: same package as this class, named "AssistPinky".
    static {
        String name = AskActivity.class.getName();
        int lastDot = name.lastIndexOf('.', name.length() - 1);
        assistActivityName = (lastDot != -1 ? name.substring(0, lastDot) : name).concat(".AssistPinky");
    }

    @Override
    public final void onCreate(android.os.Bundle state) {
        super.onCreate(state);
        look = new UiFactory(this);
        settings = new TaskPrefs(this);
        secrets = new SecretStore(this);

        boolean isAsk = CompanionUtils.equalsNullSafe(
                getIntent().getComponent() == null ? null : getIntent().getComponent().getClassName(),
                AskActivity.class.getName());
        boolean isAssist = CompanionUtils.equalsNullSafe(
                getIntent().getComponent() == null ? null : getIntent().getComponent().getClassName(),
                assistActivityName);
        // The assist component always means SCREEN. Any other component that is not AskActivity is
        // treated as a share, and AskActivity itself picks SCREEN or TASK from the extra.
        mode = isAssist ? AskMode.SCREEN
                : !isAsk ? AskMode.SHARE
                : getIntent().getBooleanExtra("app.pinky.companion.extra.SCREEN", false) ? AskMode.SCREEN
                : AskMode.TASK;

        LinearLayout sheet = look.createCard(look.bg);
        sheet.setPadding(look.dp(16), look.dp(14), look.dp(16), look.dp(16));
        // The sheet consumes its own taps so they do not fall through to the dimmed backdrop's
        // click listener.
        sheet.setClickable(true);

        int titleId = mode == AskMode.SCREEN ? R.string.phone_ask_screen_title
                : mode == AskMode.SHARE ? R.string.phone_ask_share_title
                : R.string.phone_ask_task_title;
        LinearLayout header = new LinearLayout(this);
        header.setOrientation(LinearLayout.HORIZONTAL);
        header.setGravity(android.view.Gravity.CENTER_VERTICAL);
        ImageView headerIcon = look.createAppIcon(24);
        LinearLayout.LayoutParams iconParams =
                new LinearLayout.LayoutParams(look.dp(24), look.dp(24));
        iconParams.setMarginEnd(look.dp(10));
        header.addView(headerIcon, iconParams);
        header.addView(look.createText(getString(titleId), 17, look.ink, 600),
                new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        sheet.addView(header, UiFactory.matchWidthParams());
        if (mode == AskMode.SCREEN) {
            TextView screenNote = look.createText(getString(R.string.phone_ask_screen_note), 13,
                    look.ink3, 400);
            screenNote.setPadding(0, look.dp(6), 0, 0);
            sheet.addView(screenNote, UiFactory.matchWidthParams());
        }

        pictures = new LinearLayout(this);
        pictures.setOrientation(LinearLayout.HORIZONTAL);
        if (mode == AskMode.SHARE) {
            android.widget.HorizontalScrollView scroller = new android.widget.HorizontalScrollView(this);
            scroller.setHorizontalScrollBarEnabled(false);
            scroller.addView(pictures);
            sheet.addView(scroller, look.topSpacing(10));
        }

        input = new EditText(this);
        input.setId(R.id.task_input);
        input.setHint(getString(mode == AskMode.SCREEN ? R.string.phone_ask_screen_hint
                : mode == AskMode.SHARE ? R.string.phone_ask_share_hint : R.string.phone_task_hint));
        input.setTextColor(look.ink);
        input.setHintTextColor(look.ink3);
        input.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        input.setMinLines(2);
        input.setMaxLines(6);
        input.setGravity(android.view.Gravity.TOP | android.view.Gravity.START);
        input.setInputType(android.text.InputType.TYPE_CLASS_TEXT
                | android.text.InputType.TYPE_TEXT_FLAG_CAP_SENTENCES
                | android.text.InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        input.setBackground(look.roundedBackground(look.group, 14));
        input.setPadding(look.dp(14), look.dp(12), look.dp(14), look.dp(12));
        input.addTextChangedListener(new ActionTextWatcher(0, this));
        sheet.addView(input, look.topSpacing(12));

        note = look.createText("", 13, look.ink3, 400);
        note.setPadding(look.dp(4), look.dp(8), look.dp(4), 0);
        CompanionUtils.setTextOrHide(note, "");
        sheet.addView(note, UiFactory.matchWidthParams());

        whyLine = look.createText("", 13, look.red, 400);
        whyLine.setPadding(look.dp(4), look.dp(8), look.dp(4), 0);
        CompanionUtils.setTextOrHide(whyLine, "");
        sheet.addView(whyLine, UiFactory.matchWidthParams());

        askButton = look.createButton(
                getString(mode == AskMode.TASK ? R.string.phone_start : R.string.phone_ask),
                ButtonStyle.PRIMARY, new AskActivityAction(this, 0));
        openButton = look.createButton(
                getString(R.string.phone_ask_open),
                ButtonStyle.SECONDARY, new AskActivityAction(this, 1));

        LinearLayout actions = new LinearLayout(this);
        actions.setOrientation(LinearLayout.HORIZONTAL);
        actions.setGravity(android.view.Gravity.CENTER_VERTICAL);
        actions.setPadding(0, look.dp(10), 0, 0);
        android.content.Intent recognizer = new android.content.Intent(
                android.speech.RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
                .putExtra(android.speech.RecognizerIntent.EXTRA_LANGUAGE_MODEL,
                        android.speech.RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
                .putExtra(android.speech.RecognizerIntent.EXTRA_MAX_RESULTS, 1);
        // The mic button is added only when some activity can handle the speech intent.
        if (!getPackageManager().queryIntentActivities(recognizer, 0).isEmpty()) {
            actions.addView(look.createIconButton(R.drawable.ic_mic,
                    getString(R.string.phone_voice), new AskActivityAction(this, 2)));
        }
        // This zero-width, weight-1 spacer pushes the open and ask buttons to the end of the row.
        actions.addView(new android.view.View(this), new LinearLayout.LayoutParams(
                0, 1, 1));
        actions.addView(openButton);
        LinearLayout.LayoutParams askGap = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        askGap.setMarginStart(look.dp(8));
        actions.addView(askButton, askGap);
        sheet.addView(actions, UiFactory.matchWidthParams());

        // Touches are discarded while another window covers the sheet.
        sheet.setFilterTouchesWhenObscured(true);
        if (android.os.Build.VERSION.SDK_INT >= 34) {
            ViewUtils.setDataSensitive(sheet);
        }

        FrameLayout dim = new FrameLayout(this);
        dim.setBackgroundColor(0x66000000);
        dim.setOnClickListener(new NavigationClickListener(0, this));
        FrameLayout.LayoutParams sheetFrame = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                android.view.Gravity.BOTTOM);
        sheetFrame.setMargins(look.dp(8), look.dp(8), look.dp(8), look.dp(8));
        dim.addView(sheet, sheetFrame);
        if (android.os.Build.VERSION.SDK_INT >= 30) {
            DisplayCompat.disableFitSystemWindows(getWindow());
            dim.setOnApplyWindowInsetsListener(new InsetsPadding(0));
        }
        setContentView(dim);
        // Share mode leaves the keyboard closed so the shared content stays visible.
        if (mode != AskMode.SHARE) {
            input.requestFocus();
        }

        if (mode == AskMode.SHARE) {
            android.content.Intent in = getIntent();
            java.util.ArrayList parts = CompanionUtils.nonNullListOf(new String[]{
                    in.getStringExtra(android.content.Intent.EXTRA_SUBJECT),
                    in.getCharSequenceExtra(android.content.Intent.EXTRA_TEXT) == null
                            ? null
                            : in.getCharSequenceExtra(android.content.Intent.EXTRA_TEXT).toString()
            });
            java.util.ArrayList stripped = new java.util.ArrayList(CompanionUtils.sizeOrDefault(parts));
            java.util.Iterator it = parts.iterator();
            while (it.hasNext()) stripped.add(CompanionUtils.trim((String) it.next()).toString());
            java.util.ArrayList nonBlank = new java.util.ArrayList();
            java.util.Iterator strippedIter = stripped.iterator();
            while (strippedIter.hasNext()) {
                Object next = strippedIter.next();
                if (((String) next).length() > 0) nonBlank.add(next);
            }
            // Subject and text are trimmed, blank parts are dropped, and the rest are joined with
            // newlines.
            String joined = CompanionUtils.joinToString(nonBlank, "\n", null);
            // Shared text is capped at 20000 characters.
            sharedText = joined.substring(0, 20000 <= joined.length() ? 20000 : joined.length());
            if (sharedText.length() > 0) {
                TextView quote = look.createText(sharedText, 13, look.ink2, 400);
                quote.setMaxLines(4);
                quote.setEllipsize(android.text.TextUtils.TruncateAt.END);
                quote.setBackground(look.roundedBackground(look.group, 10));
                quote.setPadding(look.dp(12), look.dp(8), look.dp(12), look.dp(8));
                // The quote is kept 64dp narrower than the screen so it fits inside the sheet's
                // margins and padding.
                quote.setMaxWidth(quote.getResources().getDisplayMetrics().widthPixels
                        - look.dp(64));
                pictures.addView(quote);
            }
            java.util.ArrayList uris = new java.util.ArrayList();
            // Only ACTION_SEND_MULTIPLE reads EXTRA_STREAM as a list. Other actions read it as a
            // single Uri.
            if (CompanionUtils.equalsNullSafe(in.getAction(), android.content.Intent.ACTION_SEND_MULTIPLE)) {
                java.util.ArrayList streams = in.getParcelableArrayListExtra(android.content.Intent.EXTRA_STREAM);
                if (streams != null) uris.addAll(streams);
            } else {
                Object one = in.getParcelableExtra(android.content.Intent.EXTRA_STREAM);
                if (one != null) uris.add(one);
            }
            java.util.ArrayList images = new java.util.ArrayList();
            java.util.Iterator uriIter = uris.iterator();
            while (uriIter.hasNext()) {
                Object uri = uriIter.next();
                String type = getContentResolver().getType((Uri) uri);
                // When the content resolver cannot type a stream, the share intent's own type is
                // used instead.
                if (type == null) type = in.getType();
                if (type != null && type.startsWith("image/")) images.add(uri);
            }
            // More than four pictures only produces a note about the first four, and the full list
            // is still handed to the background task.
            if (images.size() > 4) {
                CompanionUtils.setTextOrHide(note, getString(R.string.phone_ask_first_pictures,
                        Integer.valueOf(4)));
            }
            if (images.isEmpty()) {
                // "Nothing to ask about" is shown only when there are neither pictures nor text.
                if (sharedText.length() == 0) {
                    CompanionUtils.setTextOrHide(note, getString(R.string.phone_ask_nothing));
                }
            } else {
                // This is set before loading starts, so the ask button stays disabled while
                // pictures decode.
                hasImages = true;
                CoreClient.post(new BackgroundTask(images, this, 0));
            }
        }

        // Voice starts only on first creation and only for the AskActivity component, so
        // recreation or share and assist launches never reopen the recognizer.
        if (state == null && !isAsk
                ? false
                : state == null && getIntent().getBooleanExtra("app.pinky.companion.extra.VOICE", false)) {
            startSpeech();
        }
        updateButtons();
        // The refresher first runs 3000 ms after creation, matching the status grace period in
        // getBlockMessage.
        handler.postDelayed(refresher, 3000L);
    }

    public final void startSpeech() {
        try {
            android.content.Intent recognizer = new android.content.Intent(
                    android.speech.RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
                    .putExtra(android.speech.RecognizerIntent.EXTRA_LANGUAGE_MODEL,
                            android.speech.RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
                    .putExtra(android.speech.RecognizerIntent.EXTRA_MAX_RESULTS, 1);
            startActivityForResult(recognizer, 1);
            // This is set only after the launch succeeds, so a missing recognizer leaves listening
            // false and onStop can still finish the activity.
            listening = true;
        } catch (Exception e) {
            Log.w("PinkyAsk", "no speech recognizer", e);
            CompanionUtils.setTextOrHide(note, getString(R.string.phone_voice_none));
        }
    }

    // Decodes a shared picture: a thumbnail about 72dp on its short side plus the JPEG bytes.
    public final Pair decodeImage(Uri uri) {
        try {
            ImageDecoder.Source source = ImageDecoder.createSource(getContentResolver(), uri);
            Bitmap full = ImageDecoder.decodeBitmap(source, new HeaderListener());
            ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
            // The upload bytes are the full-size bitmap as JPEG at quality 85, not the thumbnail.
            full.compress(Bitmap.CompressFormat.JPEG, 85, jpeg);
            // The scale makes the shorter side equal to 72dp. At density 2, a 4000x3000 picture
            // gives 144/3000 = 0.048, so the thumbnail is 192x144.
            float size = look.dp(72);
            int shortSide = Math.min(full.getWidth(), full.getHeight());
            // Dividing by at least 1 avoids division by zero for a degenerate bitmap, and both
            // thumbnail sides are clamped to at least 1 pixel.
            float scale = size / (shortSide < 1 ? 1 : shortSide);
            int width = (int) (full.getWidth() * scale);
            int height = (int) (full.getHeight() * scale);
            Bitmap thumb = Bitmap.createScaledBitmap(full, width < 1 ? 1 : width,
                    height < 1 ? 1 : height, true);
            return new Pair(thumb, jpeg.toByteArray());
        } catch (Throwable thrown) {
            // Checked exceptions from decoding propagate unchanged to the caller without being
            // declared or wrapped.
            throw sneakyThrow(thrown);
        }
    }

    @Override
    public final void onActivityResult(int request, int result, android.content.Intent data) {
        super.onActivityResult(request, result, data);
        // Any recognizer result clears listening, even a cancel, so a later onStop will finish the
        // activity.
        if (request == 1) listening = false;
        if (request != 1 || result != RESULT_OK) return;
        java.util.ArrayList<String> spoken = data == null ? null : data.getStringArrayListExtra(
                android.speech.RecognizerIntent.EXTRA_RESULTS);
        String first = spoken == null ? null : (spoken.isEmpty() ? null : spoken.get(0));
        String text = first == null ? null : CompanionUtils.trim(first).toString();
        if (text == null) text = "";
        if (text.length() == 0) return;
        // Trailing spaces are dropped before appending. For example, "call mom  " plus the spoken
        // "now" gives "call mom now".
        String current = CompanionUtils.trimEnd(input.getText().toString()).toString();
        input.setText(current.length() == 0 ? text : current + " " + text);
        input.setSelection(input.getText().length());
    }

    // Returns why asking is blocked, "" while still waiting for status, or null when ready.
    public final String getBlockMessage() {
        if (!Core.hasArm64Core(this)) return getString(R.string.phone_no_core_title);
        if (!look.isOwnAccessibilityServiceEnabled()) return getString(R.string.phone_err_no_device);
        String service = settings.getActiveService();
        if (!settings.getServiceConfig(service).keyOptional
                && !secrets.hasKey(settings.getServiceConfig(service).keyName())) {
            return getString(R.string.phone_no_key);
        }
        if (settings.getModel(service).length() == 0) return getString(R.string.phone_err_no_model);
        // While no device status has arrived this returns "", which leaves the ask button disabled
        // and hides the open button. The "not ready" text appears only once waitingForStatus is
        // set and 3000 ms have passed since startTime.
        if (deviceStatus == null) {
            if (!waitingForStatus || System.currentTimeMillis() - startTime < 3000L) return "";
            return getString(R.string.phone_ask_not_ready);
        }
        org.json.JSONObject device = deviceStatus.optJSONObject("device");
        if (device == null || !device.optBoolean("ready")) return getString(R.string.phone_ask_not_ready);
        org.json.JSONObject agent = deviceStatus.optJSONObject("agent");
        if (agent != null && agent.optBoolean("running")) return getString(R.string.phone_err_busy);
        org.json.JSONObject computer = deviceStatus.optJSONObject("computer");
        if (computer != null) return getString(R.string.phone_err_computer);
        return null;
    }

    public final void updateButtons() {
        String message = getBlockMessage();
        AskMode current = mode;
        // A task always needs typed text. A share needs it only when it carries no text and no
        // pictures, loaded or still pending.
        boolean needsText = current == AskMode.TASK
                || (current == AskMode.SHARE && sharedText.length() == 0
                        && sharedImages.isEmpty() && !hasImages);
        // The button stays disabled while hasImages is true or a request is in flight, and also
        // for the "" waiting result, because only a null message counts as ready.
        boolean enabled = message == null && !requesting && !hasImages
                && (!needsText || !CompanionUtils.isBlank(input.getText()));
        UiFactory.setEnabledDimmed(askButton, enabled);
        CompanionUtils.setTextOrHide(whyLine, message);
        // The open button shows only for a real block reason, not for null or for the ""
        // still-waiting state.
        CompanionUtils.setVisible(openButton, !(message == null || message.length() == 0));
    }

    @Override
    public final void onDestroy() {
        destroyedLatch.countDown();
        // Removing all callbacks stops the refresher from running after destruction.
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    @Override
    public final void onStart() {
        super.onStart();
        if (!Core.hasArm64Core(this)) return;
        // The status socket opens only when the arm64 core is present. Otherwise subscription
        // stays null and onStop skips closing it.
        subscription = CoreClient.startSocket(this,
                new AskActivityAction(this, 3), new AskActivityAction(this, 4));
    }

    @Override
    public final void onStop() {
        if (subscription != null) subscription.close();
        subscription = null;
        super.onStop();
        // Leaving the screen closes the sheet, except while the speech recognizer is in front or
        // the activity is being recreated for a configuration change.
        if (!listening && !isChangingConfigurations()) finish();
    }

    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
