/*
 * Declares an empty final class with no fields, methods or behavior.
 */
package com.oblerex;

public final class DownloadService$$ExternalSyntheticBackportWithForwarding0 {}
