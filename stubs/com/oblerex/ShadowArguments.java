/*
 * Stand-in, not React Native's own code: React Native's Arguments builds native-backed maps and
 * arrays that cannot load on a JVM. Under Robolectric this shadow hands out React Native's own
 * Java-only map and array instead.
 */
package com.oblerex;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.JavaOnlyArray;
import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(Arguments.class)
public class ShadowArguments {
  @Implementation
  protected static WritableMap createMap() { return new JavaOnlyMap(); }

  @Implementation
  protected static WritableArray createArray() { return new JavaOnlyArray(); }
}
