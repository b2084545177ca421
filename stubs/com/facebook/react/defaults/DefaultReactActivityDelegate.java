/*
 * Stands in for React Native's DefaultReactActivityDelegate: the delegate of the default template.
 * The stand-in has a single renderer, so fabricEnabled changes nothing.
 */
package com.facebook.react.defaults;

import com.facebook.react.ReactActivity;
import com.facebook.react.ReactActivityDelegate;

public class DefaultReactActivityDelegate extends ReactActivityDelegate {
  public DefaultReactActivityDelegate(ReactActivity activity, String mainComponentName, boolean fabricEnabled) {
    super(activity, mainComponentName);
  }
}
