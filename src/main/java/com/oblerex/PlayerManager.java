/*
 * Wraps a Media3 ExoPlayer bound to a PlayerView. It builds a media item with optional WebVTT
 * subtitles from a JSON parameter object, resumes from a position kept in SharedPreferences, and
 * starts playback. A player listener and a main-thread Handler drive shared state: while playing,
 * a 500 ms polling loop fires a one-shot near-end callback and saves the position from time to
 * time, and state changes fade the controls in or out. A touch listener turns vertical drags into
 * brightness or volume percentages through GestureCallback, and turns taps into showing or hiding
 * the controls. pauseForBackground, stopPlayer and releasePlayer each save the position first, and
 * the last two also stop polling.
 */
package com.oblerex;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import androidx.media3.common.C;
import androidx.media3.common.MediaItem;
import androidx.media3.common.MimeTypes;
import androidx.media3.common.Player;
import androidx.media3.common.Tracks;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.ui.PlayerView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class PlayerManager {

    private final ExoPlayer player;
    private final PlayerView playerView;
    /**
     * All delayed UI work (auto-hide and polling) runs on the main thread, and pending work is
     * cancelled by passing the same Runnable instance to removeCallbacks.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Holds the currently posted auto-hide task so it can be cancelled; it is replaced each time
     * fadeOutControlsDelayed reschedules.
     */
    private Runnable hideControlsRunnable;

    private Runnable positionCheckRunnable;
    /**
     * Set when the near-end callback fires, so it fires at most once per item; resetNearEndFlag
     * and playNextEpisode clear it.
     */
    private boolean nearEndFired = false;
    private NextEpisodeListener nextEpisodeListener;

    /**
     * Wall-clock time of the last periodic save; the polling loop saves again once 5000 ms have
     * passed since it.
     */
    private long lastPositionSaveTime = 0;

    private final SharedPreferences prefs;
    private String currentVideoUrl;
    private static final String PREFS_NAME = "VideoPlaybackPrefs";

    /**
     * When true, the touch listener consumes every event without acting, and buffering does not
     * bring the controls back.
     */
    private boolean locked = false;
    /**
     * While true, fadeOutControlsDelayed schedules nothing, so the controls stay until they are
     * hidden explicitly.
     */
    private boolean preventAutoHide = false;

    /**
     * Time of the previous tap-up that was not a drag; two taps closer than DOUBLE_TAP_MS count as
     * a double tap.
     */
    private long lastTapTime = 0;
    private static final long DOUBLE_TAP_MS = 300;

    private GestureCallback gestureCallback;
    private float gestureStartX;
    private float gestureStartY;
    private boolean gestureActive = false;
    private boolean gestureIsVolume = false;
    /**
     * Brightness or volume percent read at touch-down; each drag offset is added to this base.
     */
    private int gestureBaseValue = 0;
    /**
     * Pixels of vertical movement needed before a touch turns into a gesture; smaller moves still
     * count as a tap.
     */
    private static final int GESTURE_MIN_DIST = 12;

    private static final long POSITION_SAVE_INTERVAL_MS = 5000;
    private static final String POSITION_PREFIX = "position_";

    /** Stable SharedPreferences key from the video URL (ignores query/fragment so the same episode always matches). */
    private static String positionKeyFor(String url) {
        if (url == null) {
            return "";
        }
        try {
            return Uri.parse(url).buildUpon().clearQuery().fragment(null).build().toString();
        } catch (Exception e) {
            // If parsing or rebuilding throws, the raw URL becomes the key, so resume still works
            // but any change in the query then yields a different key.
            return url;
        }
    }

    /**
     * Notified once per media item when playback comes within ten seconds of the end, with the
     * remaining milliseconds.
     */
    public interface NextEpisodeListener {
        void onNearEnd(long remainingMs);
    }

    /**
     * Host-side hooks for drag gestures. The getters supply the starting percent, the on* methods
     * receive the new value clamped to 0–100 on each move, and onGestureEnd follows the release or
     * cancel of a drag.
     */
    public interface GestureCallback {
        int getCurrentBrightnessPercent();
        int getCurrentVolumePercent();
        void onBrightnessGesture(int percent);
        void onVolumeGesture(int percent);
        void onGestureEnd();
    }

    /**
     * Builds the media item with WebVTT subtitle tracks; the first listed subtitle
     * (or the single fallback subtitle) is selected by default.
     */
    private MediaItem buildMediaItem(String videoUrl, org.json.JSONArray subtitles, String fallbackSubtitle) {
        MediaItem.Builder builder = new MediaItem.Builder()
            .setUri(Uri.parse(videoUrl));
        
        List<MediaItem.SubtitleConfiguration> subList = new ArrayList<>();
        // A non-empty subtitles array takes priority. The single fallback URL is used only when
        // the array is null or empty, even if none of the array's entries turn out usable.
        if (subtitles != null && subtitles.length() > 0) {
            for (int i = 0; i < subtitles.length(); i++) {
                JSONObject subObj = subtitles.optJSONObject(i);
                if (subObj != null) {
                    // Entries without a URL, or whose URL does not end in ".vtt", are skipped. A
                    // missing label defaults to a numbered name based on the entry's position in
                    // the array.
                    String subUrl = subObj.optString("url", "");
                    String label = subObj.optString("label", "زیرنویس " + (i + 1));
                    if (!subUrl.isEmpty() && subUrl.endsWith(".vtt")) {
                        // The label also serves as the language tag, so that text is what later
                        // shows up as the track's language.
                        MediaItem.SubtitleConfiguration.Builder config = new MediaItem.SubtitleConfiguration.Builder(Uri.parse(subUrl))
                            .setMimeType(MimeTypes.TEXT_VTT)
                            .setLanguage(label)
                            .setLabel(label);
                        // Only index 0 gets the default flag; if the first entry is skipped as
                        // non-VTT, no track carries the flag.
                        if (i == 0) {
                            config.setSelectionFlags(C.SELECTION_FLAG_DEFAULT);
                        }
                        subList.add(config.build());
                    }
                }
            }
        } else if (fallbackSubtitle != null && !fallbackSubtitle.isEmpty() && fallbackSubtitle.endsWith(".vtt")) {
            subList.add(new MediaItem.SubtitleConfiguration.Builder(Uri.parse(fallbackSubtitle))
                .setMimeType(MimeTypes.TEXT_VTT)
                .setLanguage("fa")
                .setLabel("فارسی")
                .setSelectionFlags(C.SELECTION_FLAG_DEFAULT)
                .build());
        }
        
        // When no subtitle is usable, the item is built without any subtitle configurations.
        if (!subList.isEmpty()) {
            builder.setSubtitleConfigurations(subList);
        }
        
        return builder.build();
    }

    public PlayerManager(Context context, PlayerView playerView, JSONObject params) {

        this.playerView = playerView;

        // The rewind and forward steps are fixed at 10 s here and converted to milliseconds for
        // the builder.
        int rewindSeconds = 10;
        int forwardSeconds = 10;

        // Configure the track selector
        androidx.media3.exoplayer.trackselection.DefaultTrackSelector trackSelector = 
            new androidx.media3.exoplayer.trackselection.DefaultTrackSelector(context);
        
        player = new ExoPlayer.Builder(context)
                .setTrackSelector(trackSelector)
                .setSeekBackIncrementMs(rewindSeconds * 1000L)
                .setSeekForwardIncrementMs(forwardSeconds * 1000L)
                .build();

        playerView.setPlayer(player);

        // Keep controls visible unless user taps the video or controls auto-hide timer fires
        playerView.setControllerHideOnTouch(false);

        // prefs must be assigned before initializePlayer runs, because that method reads the saved
        // position.
        prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        initializePlayer(params);
    }

    private void initializePlayer(JSONObject params) {
        try {
            // getString throws if "videoUrl" is absent. The catch below only prints the trace,
            // which leaves the player with no media item, no listener and no touch handling.
            String videoUrl = params.getString("videoUrl");
            
            // Handle both single subtitle and multiple subtitles
            org.json.JSONArray subtitlesArray = params.optJSONArray("subtitles");
            String subtitleUrl = params.optString("subtitle", "");

            currentVideoUrl = videoUrl;

            MediaItem mediaItem = buildMediaItem(videoUrl, subtitlesArray, subtitleUrl);
            player.setMediaItem(mediaItem);
            player.prepare();
            
            // Restore saved playback position
            long savedPosition = prefs.getLong(POSITION_PREFIX + positionKeyFor(currentVideoUrl).hashCode(), 0);
            // Zero means nothing was saved, so playback starts from the beginning.
            if (savedPosition > 0) {
                player.seekTo(savedPosition);
            }
            
            player.setPlayWhenReady(true);

            player.addListener(new Player.Listener() {
                @Override
                public void onPlaybackStateChanged(int state) {
                    // Reaching the end deletes the saved position so the next open starts over;
                    // going idle, for example after stop, saves it.
                    if (state == Player.STATE_ENDED) {
                        clearSavedPosition();
                    } else if (state == Player.STATE_IDLE) {
                        saveCurrentPosition();
                    }
                    
                    // Buffering shows the controls unless the screen is locked. Becoming ready
                    // while already playing schedules the controls to hide.
                    if (state == Player.STATE_BUFFERING) {
                        if (!locked) fadeInControls();
                    } else if (state == Player.STATE_READY && player.isPlaying()) {
                        // Hide controls shortly after video is ready and playing
                        fadeOutControlsDelayed();
                    }
                }

                @Override
                public void onIsPlayingChanged(boolean isPlaying) {
                    // The polling loop runs only while the player is actually playing, so no
                    // periodic saves or near-end checks happen while paused.
                    if (isPlaying) {
                        startPositionChecking();
                    } else {
                        stopPositionChecking();
                    }
                }
            });

            playerView.setOnTouchListener((v, event) -> {
                if (locked) return true;

                switch (event.getAction()) {
                    case android.view.MotionEvent.ACTION_DOWN:
                        gestureStartX = event.getX();
                        gestureStartY = event.getY();
                        gestureActive = false;
                        
                        // Check which side of screen was touched
                        gestureIsVolume = event.getX() > v.getWidth() / 2f;
                        if (gestureCallback != null) {
                            gestureBaseValue = gestureIsVolume ? 
                                gestureCallback.getCurrentVolumePercent() : 
                                gestureCallback.getCurrentBrightnessPercent();
                        }
                        // A touch cancels any pending auto-hide and shows the controls; the timer
                        // can restart on tap-up.
                        if (hideControlsRunnable != null) {
                            handler.removeCallbacks(hideControlsRunnable);
                        }
                        fadeInControls();
                        return true;
                    case android.view.MotionEvent.ACTION_MOVE:
                        // The value is positive when the finger moves up, so dragging up raises
                        // the value.
                        float deltaY = gestureStartY - event.getY();
                        if (!gestureActive && Math.abs(deltaY) > GESTURE_MIN_DIST) {
                            gestureActive = true;
                        }
                        if (gestureActive && gestureCallback != null) {
                            int viewH = v.getHeight();
                            // A drag of half the view height equals 100 percent. Example: with a
                            // height of 800, moving the finger up 200 px gives 200/400*100 = 50;
                            // from a base of 30 the value becomes 80, and from a base of 70 it
                            // clamps to 100.
                            int delta = (int) ((deltaY / (viewH * 0.5f)) * 100);
                            int value = Math.max(0, Math.min(100, gestureBaseValue + delta));
                            if (gestureIsVolume) {
                                gestureCallback.onVolumeGesture(value);
                            } else {
                                gestureCallback.onBrightnessGesture(value);
                            }
                        }
                        return true;
                    case android.view.MotionEvent.ACTION_CANCEL:
                        // A drag that the system cancels ends like a released one.
                        if (gestureActive && gestureCallback != null) gestureCallback.onGestureEnd();
                        gestureActive = false;
                        return true;
                    case android.view.MotionEvent.ACTION_UP:
                        // A finished drag ends the gesture and does not count as a tap, so
                        // lastTapTime stays unchanged.
                        if (gestureActive) {
                            if (gestureCallback != null) gestureCallback.onGestureEnd();
                            gestureActive = false;
                            return true;
                        }
                        long now = System.currentTimeMillis();
                        // Example: tap-ups at 1000 ms and 1250 ms are 250 ms apart, under 300, so
                        // the second one is a double tap.
                        boolean isDoubleTap = (now - lastTapTime) < DOUBLE_TAP_MS;
                        lastTapTime = now;
                        // A double tap hides visible controls at once. A double tap while the
                        // controls are hidden falls through and is handled like a single tap.
                        if (isDoubleTap && areControlsVisible()) {
                            fadeOutControls();
                            return true;
                        }
                        // Single tap: restart the auto-hide timer
                        if (player != null && player.isPlaying() && !preventAutoHide) {
                            fadeOutControlsDelayed();
                        }
                        return true;
                }
                return true;
            });

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Fades to transparent over 400 ms, then sets the view to GONE in the end action so the hidden
     * controls no longer receive touches.
     */
    private void fadeOutControls() {
        View controlsContainer = playerView.findViewById(R.id.controls_container);
        if (controlsContainer != null) {
            controlsContainer.animate()
                .alpha(0f)
                .setDuration(400)
                .withEndAction(() -> controlsContainer.setVisibility(View.GONE));
        }
    }

    private void fadeInControls() {
        View controlsContainer = playerView.findViewById(R.id.controls_container);
        if (controlsContainer != null) {
            // Visibility is restored before the alpha animation, because a GONE view would not
            // show the fade.
            controlsContainer.setVisibility(View.VISIBLE);
            controlsContainer.animate().alpha(1f).setDuration(300);
        }
    }

    /**
     * Only alpha above 0.5 counts as visible, so controls more than halfway through fading out
     * count as hidden.
     */
    private boolean areControlsVisible() {
        View controlsContainer = playerView.findViewById(R.id.controls_container);
        return controlsContainer != null 
            && controlsContainer.getVisibility() == View.VISIBLE
            && controlsContainer.getAlpha() > 0.5f;
    }

    private void fadeOutControlsDelayed() {
        if (preventAutoHide) return;
        
        // Cancelling first keeps only one hide task pending, so each call restarts the full 4 s
        // delay.
        if (hideControlsRunnable != null) {
            handler.removeCallbacks(hideControlsRunnable);
        }
        hideControlsRunnable = () -> fadeOutControls();
        handler.postDelayed(hideControlsRunnable, 4000); // 4 seconds
    }

    public void setLocked(boolean locked) {
        // Only stops touch handling and the buffering fade-in; it does not change whether the
        // controls are visible.
        this.locked = locked;
    }

    public void setPreventAutoHide(boolean prevent) {
        this.preventAutoHide = prevent;
        // Turning prevention on cancels any pending hide and shows the controls. Turning it off
        // restarts the hide timer only while playing.
        if (prevent) {
            if (hideControlsRunnable != null) {
                handler.removeCallbacks(hideControlsRunnable);
            }
            fadeInControls(); // Keep controls shown while auto-hide is prevented
        } else if (player != null && player.isPlaying()) {
            fadeOutControlsDelayed();
        }
    }

    public void hideControlsImmediate() {
        // Works like fadeOutControls, but cancels any pending auto-hide first and fades over 200
        // ms.
        if (hideControlsRunnable != null) handler.removeCallbacks(hideControlsRunnable);
        View controlsContainer = playerView.findViewById(R.id.controls_container);
        if (controlsContainer != null) {
            controlsContainer.animate().alpha(0f).setDuration(200).withEndAction(() -> controlsContainer.setVisibility(View.GONE));
        }
    }

    public void showControlsWithAutoHide() {
        // Shows the controls and, when the player is playing and auto-hide is allowed, schedules
        // them to hide after 4 s.
        if (hideControlsRunnable != null) handler.removeCallbacks(hideControlsRunnable);
        fadeInControls();
        if (player != null && player.isPlaying() && !preventAutoHide) {
            fadeOutControlsDelayed();
        }
    }

    private void startPositionChecking() {
        // Stopping first keeps a single polling loop posted, even when playback toggles
        // repeatedly.
        stopPositionChecking();
        // Resetting the save clock means the first periodic save comes 5 s after playback starts.
        lastPositionSaveTime = System.currentTimeMillis();
        positionCheckRunnable = new Runnable() {
            @Override
            public void run() {
                if (player != null && player.isPlaying()) {
                    long duration = player.getDuration();
                    long position = player.getCurrentPosition();
                    long remaining = duration - position;

                    // Example: a duration of 600000 and a position of 592000 leave 8000 ms, which
                    // is within 10000, so the listener receives 8000 once. The duration > 0 test
                    // skips the unknown, negative duration the player reports before it is known.
                    if (duration > 0 && remaining <= 10000 && remaining > 0 && !nearEndFired) {
                        nearEndFired = true;
                        if (nextEpisodeListener != null) {
                            nextEpisodeListener.onNearEnd(remaining);
                        }
                    }
                    
                    long now = System.currentTimeMillis();
                    // Ticks run every 500 ms, so a save happens about every tenth tick.
                    if (now - lastPositionSaveTime >= POSITION_SAVE_INTERVAL_MS) {
                        lastPositionSaveTime = now;
                        saveCurrentPosition();
                    }
                }
                // The task reposts itself even when the player is not playing; the loop ends only
                // through stopPositionChecking.
                handler.postDelayed(this, 500);
            }
        };
        handler.post(positionCheckRunnable);
    }

    private void stopPositionChecking() {
        if (positionCheckRunnable != null) {
            // Nulling the field after removal makes a later call do nothing.
            handler.removeCallbacks(positionCheckRunnable);
            positionCheckRunnable = null;
        }
    }

    public void setNextEpisodeListener(NextEpisodeListener listener) {
        this.nextEpisodeListener = listener;
    }

    public void setGestureCallback(GestureCallback callback) {
        this.gestureCallback = callback;
    }

    public void resetNearEndFlag() {
        // Re-arms the one-shot near-end callback for the current item.
        nearEndFired = false;
    }

    public void playNextEpisode(String nextUrl, String nextSubtitle) {
        // Updating the URL first makes later saves and clears use the new episode's key; no saved
        // position is restored for the new URL here.
        this.currentVideoUrl = nextUrl;
        nearEndFired = false;
        // Passing null for the array makes nextSubtitle the only possible subtitle source.
        MediaItem nextItem = buildMediaItem(nextUrl, null, nextSubtitle);
        player.setMediaItem(nextItem);
        player.prepare();
        player.setPlayWhenReady(true);
    }

    public List<Tracks.Group> getTextTrackGroups() {
        List<Tracks.Group> textTracks = new ArrayList<>();
        if (player == null) return textTracks;
        
        Tracks tracks = player.getCurrentTracks();
        // Groups come from the tracks the player currently knows, so the list stays empty until
        // those are available.
        for (Tracks.Group group : tracks.getGroups()) {
            if (group.getType() == C.TRACK_TYPE_TEXT) {
                textTracks.add(group);
            }
        }
        return textTracks;
    }

    public List<String> getTextTrackNames() {
        List<String> names = new ArrayList<>();
        List<Tracks.Group> groups = getTextTrackGroups();
        
        for (Tracks.Group group : groups) {
            // The name list is flat across all groups and skips unsupported tracks, so a name's
            // position need not match a group or track index.
            for (int i = 0; i < group.length; i++) {
                if (group.isTrackSupported(i)) {
                    androidx.media3.common.Format format = group.getTrackFormat(i);
                    // A label wins over a language. The numbered default counts the names
                    // collected so far, not the track index.
                    String name = "زیرنویس " + (names.size() + 1);
                    if (format.label != null && !format.label.isEmpty()) {
                        name = format.label;
                    } else if (format.language != null) {
                        name = format.language;
                    }
                    names.add(name);
                }
            }
        }
        return names;
    }

    public void selectTextTrack(int groupIndex, int trackIndex) {
        List<Tracks.Group> groups = getTextTrackGroups();
        // groupIndex is a position in the list from getTextTrackGroups. An out-of-range groupIndex
        // does nothing, and trackIndex is passed on to the library without a check.
        if (groupIndex >= 0 && groupIndex < groups.size()) {
            Tracks.Group group = groups.get(groupIndex);
            androidx.media3.common.TrackSelectionOverride override = 
                new androidx.media3.common.TrackSelectionOverride(group.getMediaTrackGroup(), trackIndex);
            
            // setOverrideForType replaces any earlier override for this track type and keeps the
            // other selection parameters.
            player.setTrackSelectionParameters(
                player.getTrackSelectionParameters()
                    .buildUpon()
                    .setOverrideForType(override)
                    .build()
            );
        }
    }

    public void setPlaybackSpeed(float speed) {
        // 1 is normal speed; the value goes straight into PlaybackParameters.
        player.setPlaybackParameters(new androidx.media3.common.PlaybackParameters(speed));
    }

    // === Audio Track Management ===
    
    public List<Tracks.Group> getAudioTrackGroups() {
        List<Tracks.Group> audioTracks = new ArrayList<>();
        if (player == null) return audioTracks;
        
        Tracks tracks = player.getCurrentTracks();
        for (Tracks.Group group : tracks.getGroups()) {
            if (group.getType() == C.TRACK_TYPE_AUDIO) {
                audioTracks.add(group);
            }
        }
        return audioTracks;
    }

    public List<String> getAudioTrackNames() {
        List<String> names = new ArrayList<>();
        List<Tracks.Group> groups = getAudioTrackGroups();
        
        for (Tracks.Group group : groups) {
            for (int i = 0; i < group.length; i++) {
                if (group.isTrackSupported(i)) {
                    androidx.media3.common.Format format = group.getTrackFormat(i);
                    // Unlike the text names, the numbered default here uses the track index within
                    // its group.
                    String name = format.label != null && !format.label.isEmpty() ? 
                        format.label : format.language != null ? format.language : "صدای " + (i + 1);
                    names.add(name);
                }
            }
        }

        // Fallback names when no audio track is supported
        if (names.isEmpty() && !groups.isEmpty()) {
            // When groups exist but no track is supported, numbered names are produced for the
            // first group's tracks only.
            int trackCount = groups.get(0).length;
            for (int i = 0; i < trackCount; i++) {
                names.add("صدا " + (i + 1));
            }
        }

        return names;
    }

    public void selectAudioTrack(int groupIndex, int trackIndex) {
        List<Tracks.Group> groups = getAudioTrackGroups();
        // Works like selectTextTrack, but over the audio groups, and replaces any earlier audio
        // override.
        if (groupIndex >= 0 && groupIndex < groups.size()) {
            Tracks.Group group = groups.get(groupIndex);
            androidx.media3.common.TrackSelectionOverride override = 
                new androidx.media3.common.TrackSelectionOverride(group.getMediaTrackGroup(), trackIndex);
            
            player.setTrackSelectionParameters(
                player.getTrackSelectionParameters()
                    .buildUpon()
                    .setOverrideForType(override)
                    .build()
            );
        }
    }

    private void saveCurrentPosition() {
        if (player != null && currentVideoUrl != null) {
            long position = player.getCurrentPosition();
            if (position > 0 && position < player.getDuration()) {
                // Only positive positions short of the end are stored, so a zero position never
                // overwrites an earlier save and a video closed after it ended starts over.
                prefs.edit().putLong(POSITION_PREFIX + positionKeyFor(currentVideoUrl).hashCode(), position).apply();
            }
        }
    }

    private void clearSavedPosition() {
        // Removes the entry for the current URL's key; the listener calls this when playback ends.
        if (currentVideoUrl != null) {
            prefs.edit().remove(POSITION_PREFIX + positionKeyFor(currentVideoUrl).hashCode()).apply();
        }
    }

    public void pauseForBackground() {
        // Saving happens before the pause, so the stored value is the position at the moment the
        // app goes to the background.
        saveCurrentPosition();
        if (player != null) {
            player.pause();
        }
    }

    public void stopPlayer() {
        // Saves the position, stops polling, then stops the player; a stopped player can be
        // prepared again later.
        saveCurrentPosition();
        stopPositionChecking();
        if (player != null) {
            player.stop();
        }
    }

    public void releasePlayer() {
        saveCurrentPosition();
        stopPositionChecking();
        // After release the player cannot be used again; media items are cleared before it is
        // released.
        if (player != null) {
            player.stop();
            player.clearMediaItems();
            player.release();
        }
    }

    /**
     * Exposes the underlying player, so callers can change playback without going through this
     * class's saving and control handling.
     */
    public ExoPlayer getPlayer() {
        return player;
    }
}
