/*
 * Registers the image module with React Native: each call to createNativeModules gets a list
 * holding one new ImageManipulatorModule bound to that context, and no view managers.
 */
package com.syvilia.capture.modules.ImageManipulator;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import java.util.Collections;
import java.util.List;

/**
 * What an app lists among its packages so that React Native creates the module.
 */
public class ImageManipulatorPackage implements ReactPackage {
  @Override
  public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
    // A new instance on every call, so each context owns its own module.
    return Collections.singletonList(new ImageManipulatorModule(reactContext));
  }

  @Override
  public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
    // The module has no views.
    return Collections.emptyList();
  }
}
