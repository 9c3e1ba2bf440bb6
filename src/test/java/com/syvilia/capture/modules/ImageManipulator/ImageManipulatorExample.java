/*
 * Drives one module method by hand under Robolectric. It gets the module through the package,
 * turns the image file and JSON options into the map JavaScript would send, and invokes the named
 * method by reflection. The promise is a proxy that writes the decoded result to the output path
 * or prints the rejection. The image and method properties must be set, or it throws before the
 * module runs.
 */
package com.syvilia.capture.modules.ImageManipulator;

import android.util.Base64;

import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReadableMap;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Iterator;

/**
 * Stands in for React Native's host, which can't run here: it joins the module as an app does and
 * makes the call that JavaScript would, from -Dimage, -Dmethod, -Doptions and -Dout.
 */
@RunWith(RobolectricTestRunner.class)
public class ImageManipulatorExample {
  @Test
  public void run() throws Exception {
    ReactApplicationContext context = new ReactApplicationContext(RuntimeEnvironment.getApplication());
    NativeModule module = null;
    for (NativeModule candidate : new ImageManipulatorPackage().createNativeModules(context)) {
      // If no module carries this name, module stays null and the reflective call at the end
      // throws.
      if (candidate.getName().equals("ImageManipulator")) module = candidate;
    }

    JavaOnlyMap options = new JavaOnlyMap();
    byte[] image = Files.readAllBytes(Paths.get(System.getProperty("image")));
    options.putString("base64", Base64.encodeToString(image, Base64.DEFAULT));
    // JavaScript passes every number as a double.
    JSONObject json = new JSONObject(System.getProperty("options", "{}"));
    for (Iterator<String> keys = json.keys(); keys.hasNext();) {
      String key = keys.next();
      // getDouble throws on a value that isn't a number, so only flat numeric options can be
      // passed.
      options.putDouble(key, json.getDouble(key));
    }

    String out = System.getProperty("out");
    Promise promise = (Promise)Proxy.newProxyInstance(
      Promise.class.getClassLoader(),
      new Class<?>[] { Promise.class },
      (proxy, method, args) -> {
        if (method.getName().equals("resolve")) {
          Files.write(Paths.get(out), Base64.decode((String)args[0], Base64.DEFAULT));
          System.out.println("Resolved: wrote " + out);
        } else {
          // Any promise method other than resolve counts as a rejection; its last argument is
          // printed, whichever overload was used.
          System.out.println("Rejected: " + args[args.length - 1]);
        }
        return null;
      }
    );

    module.getClass()
      .getMethod(System.getProperty("method"), ReadableMap.class, Promise.class)
      .invoke(module, options, promise);
  }
}
