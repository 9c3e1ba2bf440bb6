/*
 * Exposes the image operations to React Native JavaScript through promises. Each call builds a
 * fresh manipulator from options.base64, applies one operation, resolves with the new base64 and
 * then destroys it; any exception rejects the promise.
 */
package com.syvilia.capture.modules.ImageManipulator;

import android.graphics.Rect;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;

public class ImageManipulatorModule extends ReactContextBaseJavaModule {
  private final ReactApplicationContext mContext;

  public ImageManipulatorModule(ReactApplicationContext reactContext) {
    super(reactContext);

    mContext = reactContext;
  }

  @Override
  public String getName() {
    // JavaScript reaches this module under this name.
    return "ImageManipulator";
  }

  @ReactMethod
  public void crop(ReadableMap options, Promise promise) {
    // Declared outside the try so the catch block can free it.
    ImageManipulator manipulator = null;
    try {
      manipulator = new ImageManipulator(
        mContext,
        options.getString("base64")
      );

      int left = options.getInt("left");
      int top = options.getInt("top");

      // Options give an origin and a size while Rect takes edges: left 10 and width 100 give right
      // 110.
      Rect rect = new Rect(
        left,
        top,
        left + options.getInt("width"),
        top + options.getInt("height")
      );

      manipulator.crop(rect);

      // Resolving must come before destroy, which clears the bytes getBase64 encodes.
      promise.resolve(manipulator.getBase64());
      manipulator.destroy();
    } catch (Exception e) {
      promise.reject(e);
      if (manipulator != null) manipulator.destroy();
    }
  }

  @ReactMethod
  public void resize(ReadableMap options, Promise promise) {
    try {
      ImageManipulator manipulator = new ImageManipulator(
        mContext,
        options.getString("base64")
      );

      // When scale is present it wins; otherwise width and height are both needed, and a missing
      // key makes getInt throw and the promise reject.
      if (options.hasKey("scale")) {
        manipulator.resize(options.getDouble("scale"));
      } else {
        manipulator.resize(
          options.getInt("width"),
          options.getInt("height")
        );
      }

      promise.resolve(manipulator.getBase64());
      manipulator.destroy();
    } catch (Exception e) {
      promise.reject(e);
    }
  }

  @ReactMethod
  public void fixOrientation(ReadableMap options, Promise promise) {
    try {
      ImageManipulator manipulator = new ImageManipulator(
        mContext,
        options.getString("base64")
      );

      manipulator.fixOrientation();

      promise.resolve(manipulator.getBase64());
      manipulator.destroy();
    } catch (Exception e) {
      promise.reject(e);
    }
  }
}
