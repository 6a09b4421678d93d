package com.oblerex;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Represents a single download entry — either a movie or one episode of a TV
 * series.
 * Serialized as a JSON object.
 *
 * An entry read back while still marked "downloading" is restored as
 * "paused".
 */
public class DownloadItem {

  public String id; // unique
  public int postId;
  public String postTitle;
  public String postType; // "movie" or "series"
  public String thumbnail;

  public String seasonName;
  public int seasonNumber;
  public String episodeName;
  public int episodeNumber;
  public String quality; // e.g. "1080p"
  public String subdub; // e.g. "Dub" / "Hin" / ""
  public String url; // download URL for this quality
  public String fileName;
  public String filePath;
  public String filesize; // human readable

  // status: "queued" | "downloading" | "paused" | "completed" | "failed"
  // ("downloading" is transient and read back as "paused".)
  public String status;
  // progress: 0-100
  public int progress;
  // Filled live while a download is active; speed is in bytes per second
  // and is not persisted.
  public long bytesWritten;
  public long totalBytes;
  public long speed;
  // Set when the user asks to cancel.
  public volatile boolean cancelRequested;
  // Set when the user asks to pause.
  public volatile boolean pauseRequested;
  public String error;
  public long addedAt;
  public long completedAt;

  /**
   * Null strings come back as "" after a round trip. Speed and the cancel and pause request flags
   * are not written, so a reloaded item starts with them at 0 and false.
   */
  public JSONObject toJson() throws JSONException {
    JSONObject o = new JSONObject();
    o.put("id", safe(id));
    o.put("postId", postId);
    o.put("postTitle", safe(postTitle));
    o.put("postType", safe(postType));
    o.put("thumbnail", safe(thumbnail));
    o.put("seasonName", safe(seasonName));
    o.put("seasonNumber", seasonNumber);
    o.put("episodeName", safe(episodeName));
    o.put("episodeNumber", episodeNumber);
    o.put("quality", safe(quality));
    o.put("subdub", safe(subdub));
    o.put("url", safe(url));
    o.put("fileName", safe(fileName));
    o.put("filePath", safe(filePath));
    o.put("filesize", safe(filesize));
    o.put("status", safe(status));
    o.put("progress", progress);
    o.put("bytesWritten", bytesWritten);
    o.put("totalBytes", totalBytes);
    o.put("error", safe(error));
    o.put("addedAt", addedAt);
    o.put("completedAt", completedAt);
    return o;
  }

  /**
   * Absent numeric fields read as 0 and absent strings as "", except postType and status, which
   * have their own defaults.
   */
  public static DownloadItem fromJson(JSONObject o) throws JSONException {
    DownloadItem d = new DownloadItem();
    d.id = o.optString("id");
    d.postId = o.optInt("postId");
    d.postTitle = o.optString("postTitle");
    d.postType = o.optString("postType", "movie");
    d.thumbnail = o.optString("thumbnail");
    d.seasonName = o.optString("seasonName");
    d.seasonNumber = o.optInt("seasonNumber");
    d.episodeName = o.optString("episodeName");
    d.episodeNumber = o.optInt("episodeNumber");
    d.quality = o.optString("quality");
    d.subdub = o.optString("subdub");
    d.url = o.optString("url");
    d.fileName = o.optString("fileName");
    d.filePath = o.optString("filePath");
    d.filesize = o.optString("filesize");
    // An entry with no status is treated as queued.
    String status = o.optString("status", "queued");
    if ("downloading".equals(status)) status = "paused";
    d.status = status;
    d.progress = o.optInt("progress");
    d.bytesWritten = o.optLong("bytesWritten");
    d.totalBytes = o.optLong("totalBytes");
    // Speed is never stored, so a reloaded item always starts at zero.
    d.speed = 0L;
    d.error = o.optString("error");
    d.addedAt = o.optLong("addedAt");
    d.completedAt = o.optLong("completedAt");
    return d;
  }

  /**
   * Maps null to "" so every key is always written, since JSONObject.put with a null value drops
   * the key instead.
   */
  private static String safe(String s) {
    return s == null ? "" : s;
  }
}
