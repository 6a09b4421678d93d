/*
 * Runs a full-screen, landscape-only video screen driven by a JSON payload passed in the intent
 * extra "data". onCreate parses that payload, binds the views, builds a PlayerManager on the
 * PlayerView, and only then wires listeners, so every callback finds its views already bound.
 * Player events flow back into the UI in three ways. Track changes rebuild the audio button and
 * the subtitle list. Every cue reapplies the shared subtitleStyle and currentSubtitleSize. The
 * next-episode signal starts a countdown overlay that ends in playNextEpisode. Swipe gestures come
 * back through GestureCallback and change the system music volume and this window's brightness.
 */
package com.oblerex;

import android.app.AlertDialog;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Looper;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.res.ResourcesCompat;
import androidx.media3.common.Format;
import androidx.media3.common.Player;
import androidx.media3.common.Tracks;
import androidx.media3.common.text.CueGroup;
import androidx.media3.ui.CaptionStyleCompat;
import androidx.media3.ui.PlayerView;
import androidx.media3.ui.SubtitleView;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements GestureCallback so PlayerManager can both report volume and brightness swipes and
 * read the current levels those swipes start from.
 */
public class VideoPlayer extends AppCompatActivity implements PlayerManager.GestureCallback {

    private PlayerManager playerManager;
    /**
     * Parsed once in onCreate. It feeds the episode header and is handed whole to PlayerManager.
     */
    private JSONObject videoData;

    private PlayerView playerView;
    private ImageView playPauseButton;
    private ImageButton subtitleButton, settingsButton, btnBack, btnRew, btnFfwd;
    private TextView btnAudio, tvAudioUnavailable, tvSpeed, tvEpisodeInfo;
    private SubtitleView subtitleView;
    private ImageButton btnLock;

    // overlay دکمهٔ باز کردن قفل
    private ImageButton btnUnlockOverlay;

    private ScrollView settingsWrapper;
    private LinearLayout speedWrapper, subtitleTrackContainer;
    private Spinner subtitleColorSpinner, subtitleBgColorSpinner, subtitleSizeSpinner;

    private LinearLayout nextEpisodeOverlay;
    private TextView tvNextCountdown, tvNextEpName;
    private Button btnPlayNext, btnCancelNext;

    /**
     * Each of these is an empty string when its key is absent from the payload, because optString
     * is given a "" default.
     */
    private String nextEpisodeUrl, nextEpisodeSubtitle, nextEpisodeName;
    /**
     * Derived only from a non-empty nextEpisodeUrl. It is cleared after the next episode starts,
     * so the overlay can appear at most once per screen.
     */
    private boolean hasNextEpisode = false;
    /**
     * Bound to the main looper so the countdown runnable can update views directly.
     */
    private android.os.Handler countdownHandler = new android.os.Handler(Looper.getMainLooper());
    private Runnable countdownRunnable;
    /**
     * Seconds left in the auto-play countdown. It is reset to 10 each time the overlay is shown.
     */
    private int countdownSeconds = 10;

    private View gestureOverlay;
    private ImageView gestureIcon;
    private TextView gestureValueText;
    private AudioManager audioManager;
    private CaptionStyleCompat subtitleStyle;
    /**
     * Only ever holds 1.0f or one of the literal speeds passed to setupSpeedOption, which is why
     * updateSpeedHighlight can compare floats exactly.
     */
    private float currentSpeed = 1.0f;
    /**
     * Subtitle text size as a fraction for setFractionalTextSize. A size spinner entry of "6"
     * becomes 0.06.
     */
    private float currentSubtitleSize = 0.06f;
    private boolean isLocked = false;
    private Runnable gestureHideRunnable;
    private android.os.Handler gestureHideHandler = new android.os.Handler(Looper.getMainLooper());
    /**
     * Captured in onPause and read in onResume, so only playback that was running before leaving
     * is restarted.
     */
    private boolean wasPlayingBeforeBackground = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_android);
        setupFullScreen();

        // With no payload the activity finishes before anything is built, so playerManager stays
        // null and onDestroy must guard against that.
        String dataJson = getIntent().getStringExtra("data");
        if (dataJson == null) {
            Toast.makeText(this, "فایلی برای پخش یافت نشد!", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        try {
            videoData = new JSONObject(dataJson);
            nextEpisodeUrl      = videoData.optString("nextEpisodeUrl", "");
            nextEpisodeSubtitle = videoData.optString("nextEpisodeSubtitle", "");
            nextEpisodeName     = videoData.optString("nextEpisodeName", "");
            // Only the URL decides whether a next episode exists; an empty name or subtitle still
            // counts.
            hasNextEpisode      = !nextEpisodeUrl.isEmpty();
        } catch (JSONException e) {
            Toast.makeText(this, "خطا در پردازش داده‌ها!", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        // Needed by the volume gesture callbacks, so it must be set before the gesture callback is
        // registered.
        audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);

        // Views must be bound before the player listeners are added, because those listeners touch
        // playPauseButton, subtitleView and the track containers.
        initUI();
        setupSubtitleStyle();

        playerView = findViewById(R.id.playerView);
        playerManager = new PlayerManager(this, playerView, videoData);
        setupPlayerListeners();

        setupEpisodeInfo();
        setupNextEpisodeOverlay();
        setupSpinners();
        setupListeners();

        // Registered last, once audioManager and the gesture overlay views exist.
        playerManager.setGestureCallback(this);
    }

    private void setupFullScreen() {
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                             WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // فقط حالت منظره
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        // Hides both the navigation bar and the status bar on top of the window flags set above.
        getWindow().getDecorView().setSystemUiVisibility(
            View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN);
    }

    private void initUI() {
        playPauseButton     = findViewById(R.id.custom_play_pause);
        subtitleButton      = findViewById(R.id.subtitle_show_hide);
        settingsButton      = findViewById(R.id.settingsButton);
        btnBack             = findViewById(R.id.btn_back);
        btnRew              = findViewById(R.id.btn_rew);
        btnFfwd             = findViewById(R.id.btn_ffwd);
        btnAudio            = findViewById(R.id.btn_audio);
        tvAudioUnavailable  = findViewById(R.id.tv_audio_unavailable);
        tvSpeed             = findViewById(R.id.tv_speed);
        tvEpisodeInfo       = findViewById(R.id.tv_episode_info);
        subtitleView        = findViewById(R.id.exo_subtitles);
        settingsWrapper     = findViewById(R.id.settingsWrapper);
        speedWrapper        = findViewById(R.id.speedWrapper);
        nextEpisodeOverlay  = findViewById(R.id.next_episode_overlay);
        tvNextCountdown     = findViewById(R.id.tv_next_countdown);
        tvNextEpName        = findViewById(R.id.tv_next_ep_name);
        btnPlayNext         = findViewById(R.id.btn_play_next);
        btnCancelNext       = findViewById(R.id.btn_cancel_next);
        btnLock             = findViewById(R.id.btn_lock);
        // overlay برای باز کردن قفل
        btnUnlockOverlay    = findViewById(R.id.btn_unlock_overlay);
        subtitleColorSpinner   = findViewById(R.id.subtitle_color_spinner);
        subtitleBgColorSpinner = findViewById(R.id.subtitle_bg_color_spinner);
        subtitleSizeSpinner    = findViewById(R.id.subtitle_size_spinner);
        subtitleTrackContainer = findViewById(R.id.subtitle_track_container);
        gestureOverlay      = findViewById(R.id.gesture_overlay);
        gestureIcon         = findViewById(R.id.gesture_icon);
        gestureValueText    = findViewById(R.id.gesture_value);
    }

    private void setupSubtitleStyle() {
        // Default look is white text on a transparent background and window, with a black outline,
        // in the bundled iranyekan font. The spinners later replace this object one field at a
        // time.
        subtitleStyle = new CaptionStyleCompat(
            Color.WHITE, Color.TRANSPARENT, Color.TRANSPARENT,
            CaptionStyleCompat.EDGE_TYPE_OUTLINE, Color.BLACK,
            ResourcesCompat.getFont(this, R.font.iranyekan)
        );
    }

    private void setupPlayerListeners() {
        playerManager.getPlayer().addListener(new Player.Listener() {
            // Swaps the single button icon between its pause and play images as playback state
            // changes.
            @Override public void onIsPlayingChanged(boolean isPlaying) {
                playPauseButton.setImageResource(
                    isPlaying ? R.drawable.motion_paused_34 : R.drawable.motion_play_34);
            }
            // Reapplies the current style and size on every cue group, so the subtitle view keeps
            // the user's choices whenever new text arrives.
            @Override public void onCues(@NonNull CueGroup cueGroup) {
                if (subtitleView != null && subtitleStyle != null) {
                    subtitleView.setStyle(subtitleStyle);
                    subtitleView.setFractionalTextSize(currentSubtitleSize);
                }
            }
            // Both the audio-language button and the subtitle list are rebuilt from the new track
            // set.
            @Override public void onTracksChanged(@NonNull Tracks tracks) {
                checkAndShowAudioButton();
                updateSubtitleSelector();
            }
        });

        // The listener's argument is not used. The overlay is posted to the UI thread and shown
        // only while hasNextEpisode is still true.
        playerManager.setNextEpisodeListener(ignored -> {
            if (hasNextEpisode) runOnUiThread(this::showNextEpisodeOverlay);
        });
    }

    private void setupEpisodeInfo() {
        try {
            // A missing postType counts as "movie", which shows only the title.
            String postType     = videoData.optString("postType", "movie");
            String postTitle    = videoData.optString("postTitle", "");
            String episodeName  = videoData.optString("episodeName", "");
            int    episodeIndex = videoData.optInt("episodeIndex", 0);
            int    totalEps     = videoData.optInt("totalEpisodes", 0);

            String info = postTitle;
            // Example: title "X", episodeName "E3", index 3 and total 10 give "X  ·  E3  ·  3/10".
            // With totalEpisodes 0 the count is dropped and "X  ·  E3" is shown.
            if ("serial".equals(postType) && !episodeName.isEmpty()) {
                if (totalEps > 0)
                    info = postTitle + "  ·  " + episodeName + "  ·  " + episodeIndex + "/" + totalEps;
                else
                    info = postTitle + "  ·  " + episodeName;
            }
            if (tvEpisodeInfo != null) tvEpisodeInfo.setText(info);
        } catch (Exception e) {
            Log.e("VideoPlayer", "Error setting episode info", e);
        }
    }

    private void setupNextEpisodeOverlay() {
        // Without a next episode the buttons get no listeners, since the overlay is never shown in
        // that case.
        if (!hasNextEpisode || nextEpisodeOverlay == null) return;
        if (tvNextEpName != null)
            tvNextEpName.setText(nextEpisodeName.isEmpty() ? "قسمت بعدی" : nextEpisodeName);
        if (btnPlayNext != null) btnPlayNext.setOnClickListener(v -> playNextEpisodeNow());
        if (btnCancelNext != null) btnCancelNext.setOnClickListener(v -> dismissNextEpisodeOverlay());
    }

    private void showNextEpisodeOverlay() {
        if (nextEpisodeOverlay == null || !hasNextEpisode) return;
        nextEpisodeOverlay.setVisibility(View.VISIBLE);
        // Every showing restarts the count from 10 rather than continuing an earlier one.
        countdownSeconds = 10;
        startCountdown();
    }

    private void startCountdown() {
        // Removes any earlier chain first, so two countdowns never tick at once and decrement the
        // same counter.
        if (countdownRunnable != null) countdownHandler.removeCallbacks(countdownRunnable);
        countdownRunnable = new Runnable() {
            // Each tick shows the current count, then either plays, when the count has reached 0,
            // or decrements and reposts itself one second later. From 10 that gives eleven updates
            // and playback about ten seconds after showing.
            @Override public void run() {
                if (tvNextCountdown != null)
                    tvNextCountdown.setText("پخش قسمت بعدی در " + countdownSeconds + " ثانیه");
                if (countdownSeconds <= 0) { playNextEpisodeNow(); }
                else { countdownSeconds--; countdownHandler.postDelayed(this, 1000); }
            }
        };
        // post rather than postDelayed, so "10" appears immediately instead of after a second.
        countdownHandler.post(countdownRunnable);
    }

    private void playNextEpisodeNow() {
        // Dismissing first removes the pending tick, so the countdown cannot call this method a
        // second time.
        dismissNextEpisodeOverlay();
        playerManager.playNextEpisode(nextEpisodeUrl, nextEpisodeSubtitle);
        // Only the next episode's name replaces the header; the title and the episode count are
        // not rebuilt.
        if (tvEpisodeInfo != null && !nextEpisodeName.isEmpty())
            tvEpisodeInfo.setText(nextEpisodeName);
        // No further episode is known after this one, so the overlay will not appear again on this
        // screen.
        hasNextEpisode = false;
    }

    private void dismissNextEpisodeOverlay() {
        if (countdownRunnable != null) countdownHandler.removeCallbacks(countdownRunnable);
        if (nextEpisodeOverlay != null) nextEpisodeOverlay.setVisibility(View.GONE);
    }

    private void checkAndShowAudioButton() {
        if (btnAudio == null) return;
        // Names are read on the calling thread; only the visibility change is posted to the UI
        // thread.
        java.util.List<String> names = playerManager.getAudioTrackNames();
        runOnUiThread(() -> {
            // A choice needs at least two tracks. With one or none the button hides and the
            // unavailable label shows instead.
            if (names.size() > 1) {
                btnAudio.setVisibility(View.VISIBLE);
                if (tvAudioUnavailable != null) tvAudioUnavailable.setVisibility(View.GONE);
            } else {
                btnAudio.setVisibility(View.GONE);
                if (tvAudioUnavailable != null) tvAudioUnavailable.setVisibility(View.VISIBLE);
            }
        });
    }

    private void showAudioTrackDialog() {
        java.util.List<String> names = playerManager.getAudioTrackNames();
        // Shows a short message and no dialog when there are no audio tracks at all.
        if (names.isEmpty()) {
            Toast.makeText(this, "صدای دوزبانه موجود نیست", Toast.LENGTH_SHORT).show();
            return;
        }
        String[] nameArray = names.toArray(new String[0]);
        new AlertDialog.Builder(this).setTitle("انتخاب زبان صدا")
            .setItems(nameArray, (dialog, which) -> {
                // Maps the clicked row back to a group and track by walking the groups in order,
                // skipping unsupported tracks and counting until idx equals which. With groups of
                // 2 and 1 supported tracks, which=2 resolves to gi=1, ti=0. This only matches when
                // the names list follows the same group-then-track order of supported tracks.
                java.util.List<Tracks.Group> groups = playerManager.getAudioTrackGroups();
                int idx = 0;
                for (int gi = 0; gi < groups.size(); gi++) {
                    Tracks.Group group = groups.get(gi);
                    for (int ti = 0; ti < group.length; ti++) {
                        if (!group.isTrackSupported(ti)) continue;
                        if (idx == which) { playerManager.selectAudioTrack(gi, ti); return; }
                        idx++;
                    }
                }
            }).show();
    }

    // ── Subtitle Selector ─────────────────────────────────────────────────────

    private void updateSubtitleSelector() {
        // Skips the whole rebuild when the layout has no track container.
        if (subtitleTrackContainer == null) return;
        runOnUiThread(() -> {
            // The list is rebuilt from scratch on every track change, so no stale rows remain.
            subtitleTrackContainer.removeAllViews();

            // Child 0 is always the "off" row, marked by group and track -1, which
            // refreshSubtitleHighlight relies on.
            TextView disableItem = createSubtitleItem("خاموش", -1, -1, false);
            subtitleTrackContainer.addView(disableItem);

            java.util.List<Tracks.Group> textGroups = playerManager.getTextTrackGroups();
            int count = 0;
            for (int gi = 0; gi < textGroups.size(); gi++) {
                Tracks.Group group = textGroups.get(gi);
                for (int ti = 0; ti < group.length; ti++) {
                    // Unsupported tracks get no row and do not advance count.
                    if (!group.isTrackSupported(ti)) continue;
                    boolean isSelected = group.isTrackSelected(ti);
                    Format format = group.getTrackFormat(ti);
                    // The row label is the format label if non-empty, otherwise the language,
                    // otherwise a numbered fallback using count+1, e.g. the third unnamed track
                    // gets 3.
                    String label = (format.label != null && !format.label.isEmpty())
                        ? format.label : (format.language != null ? format.language : "زیرنویس " + (count+1));
                    TextView trackItem = createSubtitleItem(label, gi, ti, isSelected);
                    subtitleTrackContainer.addView(trackItem);
                    count++;
                }
            }

            // When no track rows were added, a gray message row is placed after the off row.
            if (count == 0) {
                TextView empty = new TextView(this);
                empty.setText("زیرنویسی موجود نیست");
                empty.setTextColor(Color.parseColor("#888888"));
                empty.setTypeface(ResourcesCompat.getFont(this, R.font.iranyekan));
                empty.setTextSize(12f);
                empty.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
                empty.setPadding(0, 8, 0, 8);
                subtitleTrackContainer.addView(empty);
            }
        });
    }

    private TextView createSubtitleItem(String label, int groupIdx, int trackIdx, boolean selected) {
        TextView item = new TextView(this);
        item.setText(label);
        // Only a selected real track starts highlighted; the off row (groupIdx -1) always starts
        // gray.
        item.setTextColor(selected && groupIdx >= 0 ? Color.parseColor("#ff9800") : Color.parseColor("#CCCCCC"));
        item.setTypeface(ResourcesCompat.getFont(this, R.font.iranyekan));
        item.setTextSize(13f);
        item.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
        item.setPadding(0, 14, 0, 14);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        item.setLayoutParams(lp);
        item.setTag(new int[] {groupIdx, trackIdx});
        // Choosing "off" only hides the subtitle view and changes the icon; the player's text
        // track selection is left as it is. Choosing a track shows the view again and selects that
        // group and track.
        item.setOnClickListener(v -> {
            if (groupIdx < 0) {
                if (subtitleView != null) subtitleView.setVisibility(View.GONE);
                if (subtitleButton != null) subtitleButton.setImageResource(R.drawable.baseline_closed_caption_disabled_24);
            } else {
                if (subtitleView != null) subtitleView.setVisibility(View.VISIBLE);
                if (subtitleButton != null) subtitleButton.setImageResource(R.drawable.baseline_closed_caption_24);
                playerManager.selectTextTrack(groupIdx, trackIdx);
            }
            refreshSubtitleHighlight(groupIdx, trackIdx);
        });
        return item;
    }

    private void refreshSubtitleHighlight(int selectedGroup, int selectedTrack) {
        if (subtitleTrackContainer == null) return;
        int childCount = subtitleTrackContainer.getChildCount();
        for (int i = 0; i < childCount; i++) {
            View child = subtitleTrackContainer.getChildAt(i);
            if (!(child instanceof TextView)) continue;
            TextView tv = (TextView) child;
            // A row is highlighted when the group and track in its tag are the selected ones; the
            // "off" row carries -1 and -1.
            int[] row = (int[]) tv.getTag();
            boolean isSelected = row != null && row[0] == selectedGroup && row[1] == selectedTrack;
            tv.setTextColor(isSelected ? Color.parseColor("#ff9800") : Color.parseColor("#CCCCCC"));
        }
    }

    // ── GestureCallback ───────────────────────────────────────────────────────

    @Override
    public void onVolumeGesture(int percent) {
        // Converts the percent to a stream step using integer division, e.g. 50% of 15 steps sets
        // step 7. Flag 0 shows no system volume UI.
        int maxVol = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC,
                                     maxVol * percent / 100, 0);
        showGestureOverlay(R.drawable.ic_volume_up, percent);
    }

    @Override
    public void onBrightnessGesture(int percent) {
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        // Brightness applies to this window only and is floored at 0.01, e.g. 0% becomes 0.01 and
        // 75% becomes 0.75.
        lp.screenBrightness = Math.max(0.01f, percent / 100f);
        getWindow().setAttributes(lp);
        showGestureOverlay(R.drawable.ic_brightness, percent);
    }

    @Override
    public void onGestureEnd() {
        // A new gesture ending replaces any pending hide, so only the most recent one counts.
        if (gestureHideRunnable != null)
            gestureHideHandler.removeCallbacks(gestureHideRunnable);
        gestureHideRunnable = () -> {
            if (gestureOverlay != null) gestureOverlay.setVisibility(View.GONE);
        };
        // Hides the overlay 1.2 seconds after the gesture ends; showGestureOverlay cancels this if
        // another swipe starts first.
        gestureHideHandler.postDelayed(gestureHideRunnable, 1200);
    }

    @Override
    public int getCurrentVolumePercent() {
        int max = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        // Integer math rounds down, e.g. step 7 of 15 reports 46.
        return audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) * 100 / max;
    }

    @Override
    public int getCurrentBrightnessPercent() {
        float brightness = getWindow().getAttributes().screenBrightness;
        // A negative value means the window follows the system brightness. The system setting, on
        // a 0–255 scale, is then used instead, e.g. 128 becomes 50%.
        if (brightness < 0) {
            try {
                brightness = android.provider.Settings.System.getInt(
                    getContentResolver(),
                    android.provider.Settings.System.SCREEN_BRIGHTNESS) / 255f;
            } catch (android.provider.Settings.SettingNotFoundException e) {
                // Falls back to the middle of the range when the system setting cannot be read.
                brightness = 0.5f;
            }
        }
        // Clamps the result to 0..100 before it is handed to the gesture code.
        return Math.min(100, Math.max(0, (int)(brightness * 100)));
    }

    private void showGestureOverlay(int iconRes, int percent) {
        // Cancels the pending hide so the overlay stays up for the whole time a swipe keeps
        // reporting values.
        if (gestureHideRunnable != null)
            gestureHideHandler.removeCallbacks(gestureHideRunnable);
        if (gestureOverlay  != null) gestureOverlay.setVisibility(View.VISIBLE);
        if (gestureIcon     != null) gestureIcon.setImageResource(iconRes);
        if (gestureValueText != null) gestureValueText.setText(percent + "%");
    }

    // ── تنظیمات ───────────────────────────────────────────────────────────────

    private void showSettings() {
        if (settingsWrapper == null) return;
        // Opening settings always closes the speed panel, so only one panel is ever open.
        speedWrapper.setVisibility(View.GONE);

        // شروع از بیرون صفحه (سمت راست) و لغزیدن به داخل
        settingsWrapper.setTranslationX(3000f);
        settingsWrapper.setVisibility(View.VISIBLE);
        settingsWrapper.animate()
            .translationX(0f)
            .setDuration(280)
            .setInterpolator(new DecelerateInterpolator())
            .withEndAction(() -> playerManager.setPreventAutoHide(true))
            .start();
    }

    private void hideSettings() {
        // Does nothing when the panel is already hidden, so repeated outside taps are harmless.
        if (settingsWrapper == null || settingsWrapper.getVisibility() != View.VISIBLE) return;
        // Auto-hide is released at once, not after the slide-out finishes.
        playerManager.setPreventAutoHide(false);

        // Slides out by the panel's own width, or by 3000 pixels when it has not been laid out
        // yet.
        float targetX = settingsWrapper.getWidth() > 0 ? settingsWrapper.getWidth() : 3000f;
        settingsWrapper.animate()
            .translationX(targetX)
            .setDuration(220)
            .setInterpolator(new AccelerateInterpolator())
            .withEndAction(() -> settingsWrapper.setVisibility(View.GONE))
            .start();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Only the initial press is checked, so a drag that starts inside a panel does not close
        // it.
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            if (settingsWrapper != null && settingsWrapper.getVisibility() == View.VISIBLE) {
                float x = ev.getRawX(), y = ev.getRawY();
                // A press outside the open settings panel starts its slide-out.
                if (!isPointInsideView(x, y, settingsWrapper)) hideSettings();
            }
            if (speedWrapper != null && speedWrapper.getVisibility() == View.VISIBLE) {
                float x = ev.getRawX(), y = ev.getRawY();
                // The speed panel closes at once, with no animation. A press on the shown speed
                // button is left to its click, which closes the panel itself.
                if (!isPointInsideView(x, y, speedWrapper)
                        && !(tvSpeed.isShown() && isPointInsideView(x, y, tvSpeed)))
                    speedWrapper.setVisibility(View.GONE);
            }
        }
        // The event is always passed on, so the same tap also reaches whatever view lies under it.
        return super.dispatchTouchEvent(ev);
    }

    private boolean isPointInsideView(float x, float y, View view) {
        int[] loc = new int[2];
        // Compares against the view's on-screen position because getRawX and getRawY are screen
        // coordinates. The edges count as inside.
        view.getLocationOnScreen(loc);
        int left = loc[0], top = loc[1];
        int right  = left + view.getWidth(), bottom = top + view.getHeight();
        return x >= left && x <= right && y >= top && y <= bottom;
    }

    // ── Listeners ────────────────────────────────────────────────────────────

    private void setupListeners() {
        // Finishing leads to onDestroy, which releases the player.
        btnBack.setOnClickListener(v -> finish());

        playPauseButton.setOnClickListener(v -> {
            // Each of these handlers checks for a player before using it.
            if (playerManager.getPlayer() == null) return;
            if (playerManager.getPlayer().isPlaying()) playerManager.getPlayer().pause();
            else playerManager.getPlayer().play();
        });

        btnRew.setOnClickListener(v -> {
            // seekBack and seekForward jump by the player's configured increments.
            if (playerManager.getPlayer() != null) playerManager.getPlayer().seekBack();
        });
        btnFfwd.setOnClickListener(v -> {
            if (playerManager.getPlayer() != null) playerManager.getPlayer().seekForward();
        });

        subtitleButton.setOnClickListener(v -> toggleSubtitles());

        settingsButton.setOnClickListener(v -> {
            // The settings button toggles between opening and closing the settings panel.
            if (settingsWrapper.getVisibility() == View.VISIBLE) hideSettings();
            else showSettings();
        });

        tvSpeed.setOnClickListener(v -> {
            // Opening the speed panel closes the settings panel first.
            hideSettings();
            boolean isVisible = speedWrapper.getVisibility() == View.VISIBLE;
            speedWrapper.setVisibility(isVisible ? View.GONE : View.VISIBLE);
        });

        btnAudio.setOnClickListener(v -> showAudioTrackDialog());

        // btnLock فقط برای قفل کردن است
        btnLock.setOnClickListener(v -> setLocked(true));

        // btnUnlockOverlay فقط در حالت قفل visible است
        btnUnlockOverlay.setOnClickListener(v -> setLocked(false));

        // These ids and speeds must stay in step with the arrays in updateSpeedHighlight.
        setupSpeedOption(R.id.speed_0_5,  0.5f,  "0.5×");
        setupSpeedOption(R.id.speed_0_75, 0.75f, "0.75×");
        setupSpeedOption(R.id.speed_1_0,  1.0f,  "1×");
        setupSpeedOption(R.id.speed_1_25, 1.25f, "1.25×");
        setupSpeedOption(R.id.speed_1_5,  1.5f,  "1.5×");
        setupSpeedOption(R.id.speed_2_0,  2.0f,  "2×");
    }

    private void setupSpeedOption(int viewId, float speed, String label) {
        TextView option = findViewById(viewId);
        // A missing option view is skipped instead of failing.
        if (option == null) return;
        // A tap stores the speed, applies it, relabels the speed button, recolors the options and
        // closes the panel, in that order.
        option.setOnClickListener(v -> {
            currentSpeed = speed;
            playerManager.setPlaybackSpeed(speed);
            tvSpeed.setText(label);
            updateSpeedHighlight();
            speedWrapper.setVisibility(View.GONE);
        });
    }

    private void updateSpeedHighlight() {
        // The ids and speeds arrays are index-aligned: ids[i] is the option for speeds[i].
        int[]  ids    = { R.id.speed_0_5, R.id.speed_0_75, R.id.speed_1_0,
                          R.id.speed_1_25, R.id.speed_1_5,  R.id.speed_2_0 };
        float[] speeds = { 0.5f, 0.75f, 1.0f, 1.25f, 1.5f, 2.0f };
        for (int i = 0; i < ids.length; i++) {
            TextView tv = findViewById(ids[i]);
            if (tv == null) continue;
            // Exact float equality holds because currentSpeed only ever receives these same
            // literals.
            tv.setTextColor(speeds[i] == currentSpeed
                ? Color.parseColor("#ff9800") : Color.parseColor("#CCCCCC"));
        }
    }

    /**
     * مدیریت قفل پخش‌کننده
     *
     * قفل فعال:
     *   - کنترل‌ها فوراً مخفی میشن
     *   - btnUnlockOverlay (باز کردن قفل) نمایان میشه
     *
     * قفل غیرفعال:
     *   - btnUnlockOverlay مخفی میشه
     *   - کنترل‌ها با مخفی‌شدن خودکار نمایش داده میشن
     */
    private void setLocked(boolean locked) {
        // The lock state is kept both here and in PlayerManager.
        isLocked = locked;
        playerManager.setLocked(locked);

        if (locked) {
            // قفل فعال: کنترل‌ها رو پنهان و overlay باز کردن قفل رو نمایان کن
            playerManager.hideControlsImmediate();
            btnUnlockOverlay.setVisibility(View.VISIBLE);
        } else {
            // قفل غیرفعال: overlay باز کردن قفل رو مخفی کن
            btnUnlockOverlay.setVisibility(View.GONE);
            // Controls come back with auto-hide, so they do not stay pinned after unlocking.
            playerManager.showControlsWithAutoHide();
        }

        // آیکون btnLock رو بر اساس وضعیت قفل تنظیم کن
        btnLock.setImageResource(locked ? R.drawable.ic_lock : R.drawable.ic_lock_open);
    }

    private void toggleSubtitles() {
        if (subtitleView == null) return;
        // A visible view is hidden with the disabled icon, otherwise it is shown. The selected
        // track is never changed.
        boolean isVisible = subtitleView.getVisibility() == View.VISIBLE;
        subtitleView.setVisibility(isVisible ? View.GONE : View.VISIBLE);
        subtitleButton.setImageResource(isVisible
            ? R.drawable.baseline_closed_caption_disabled_24
            : R.drawable.baseline_closed_caption_24);
    }

    private void setupSpinners() {
        // Spinner entries come from string-array resources, so the displayed text is also what
        // parseColor and the size parser read.
        String[] subtitleColors = getResources().getStringArray(R.array.subtitle_colors);
        ArrayAdapter<String> colorAdapter = new ArrayAdapter<>(this, R.layout.spinner_item, subtitleColors);
        colorAdapter.setDropDownViewResource(R.layout.spinner_item);
        subtitleColorSpinner.setAdapter(colorAdapter);
        subtitleColorSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override public void onItemSelected(AdapterView<?> p, View v, int pos, long id) {
                // CaptionStyleCompat fields are final, so each choice builds a new style that
                // copies the other five fields from the current one and changes only the text
                // color.
                subtitleStyle = new CaptionStyleCompat(parseColor(subtitleColors[pos]),
                    subtitleStyle.backgroundColor, subtitleStyle.windowColor,
                    subtitleStyle.edgeType, subtitleStyle.edgeColor, subtitleStyle.typeface);
                // Applied immediately; onCues keeps reapplying the same style to later cues.
                if (subtitleView != null) subtitleView.setStyle(subtitleStyle);
            }
            @Override public void onNothingSelected(AdapterView<?> p) {}
        });

        String[] bgColors = getResources().getStringArray(R.array.subtitle_bg_colors);
        ArrayAdapter<String> bgAdapter = new ArrayAdapter<>(this, R.layout.spinner_item, bgColors);
        bgAdapter.setDropDownViewResource(R.layout.spinner_item);
        subtitleBgColorSpinner.setAdapter(bgAdapter);
        subtitleBgColorSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override public void onItemSelected(AdapterView<?> p, View v, int pos, long id) {
                // Same copy pattern as the text color, changing only the background color.
                subtitleStyle = new CaptionStyleCompat(subtitleStyle.foregroundColor,
                    parseColor(bgColors[pos]), subtitleStyle.windowColor,
                    subtitleStyle.edgeType, subtitleStyle.edgeColor, subtitleStyle.typeface);
                if (subtitleView != null) subtitleView.setStyle(subtitleStyle);
            }
            @Override public void onNothingSelected(AdapterView<?> p) {}
        });

        String[] sizes = getResources().getStringArray(R.array.subtitle_sizes);
        ArrayAdapter<String> sizeAdapter = new ArrayAdapter<>(this, R.layout.spinner_item, sizes);
        sizeAdapter.setDropDownViewResource(R.layout.spinner_item);
        subtitleSizeSpinner.setAdapter(sizeAdapter);
        subtitleSizeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override public void onItemSelected(AdapterView<?> p, View v, int pos, long id) {
                try {
                    // Size entries are read as percentages, e.g. "6" becomes 0.06.
                    float size = Float.parseFloat(sizes[pos]);
                    currentSubtitleSize = size / 100f;
                    if (subtitleView != null) subtitleView.setFractionalTextSize(currentSubtitleSize);
                } catch (NumberFormatException ignored) {}
            }
            @Override public void onNothingSelected(AdapterView<?> p) {}
        });
    }

    private int parseColor(String colorName) {
        // Maps the color names used in the color arrays to Color constants; any name not listed
        // falls back to white.
        switch (colorName) {
            case "زرد":       return Color.YELLOW;
            case "آبی":       return Color.BLUE;
            case "قرمز":      return Color.RED;
            case "خاکستری":   return Color.GRAY;
            case "مشکی":      return Color.BLACK;
            case "شفاف":      return Color.TRANSPARENT;
            default:          return Color.WHITE;
        }
    }

    @Override protected void onPause() {
        super.onPause();
        if (playerManager != null && playerManager.getPlayer() != null) {
            // The state is read before pausing, since after pauseForBackground isPlaying would
            // always report false.
            wasPlayingBeforeBackground = playerManager.getPlayer().isPlaying();
            playerManager.pauseForBackground();
        }
        if (countdownRunnable != null) countdownHandler.removeCallbacks(countdownRunnable);
    }

    @Override protected void onResume() {
        super.onResume();
        if (playerManager != null && playerManager.getPlayer() != null) {
            // Playback resumes only if it was running before, so a video the user paused stays
            // paused.
            if (wasPlayingBeforeBackground) playerManager.getPlayer().play();
        }
        // A countdown stopped in onPause goes on while its overlay is still showing.
        if (countdownRunnable != null && nextEpisodeOverlay != null
                && nextEpisodeOverlay.getVisibility() == View.VISIBLE) countdownHandler.post(countdownRunnable);
    }

    @Override protected void onStop() { super.onStop(); }

    @Override protected void onDestroy() {
        super.onDestroy();
        // Pending countdown and hide callbacks are removed, so neither runs after the activity is
        // gone.
        if (countdownRunnable != null) countdownHandler.removeCallbacks(countdownRunnable);
        if (gestureHideRunnable != null) gestureHideHandler.removeCallbacks(gestureHideRunnable);
        // Guarded because playerManager is never created when the payload was missing or invalid.
        if (playerManager != null) playerManager.releasePlayer();
    }
}
