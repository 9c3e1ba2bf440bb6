/*
 * Checks crop, resize and fixOrientation against one synthetic JPEG whose red corner shows where
 * pixels end up. setUp finds the module through the package and builds the image. _call sends a
 * request as JavaScript would and keeps what reaches the promise; _resolved insists on success and
 * decodes the bytes; _bitmap checks the size; _assertRed samples a pixel. A rejection shows up as
 * a captured Throwable.
 */
package com.syvilia.capture.modules.ImageManipulator;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.util.Base64;

import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReadableMap;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Proxy;

@RunWith(RobolectricTestRunner.class)
public class ImageManipulatorModuleTest {
  /**
   * Stays null if the package offers no module named ImageManipulator, and then every test fails
   * on the reflective call.
   */
  private NativeModule mModule;

  // A 40x30 white JPEG whose top-left 10x10 corner is red.
  private byte[] mImage;

  @Before
  public void setUp() {
    ReactApplicationContext context = new ReactApplicationContext(RuntimeEnvironment.getApplication());
    for (NativeModule module : new ImageManipulatorPackage().createNativeModules(context)) {
      if (module.getName().equals("ImageManipulator")) mModule = module;
    }

    Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
    bitmap.eraseColor(Color.WHITE);
    for (int x = 0; x < 10; x++) {
      for (int y = 0; y < 10; y++) bitmap.setPixel(x, y, Color.RED);
    }
    ByteArrayOutputStream os = new ByteArrayOutputStream();
    bitmap.compress(Bitmap.CompressFormat.JPEG, 100, os);
    mImage = os.toByteArray();
  }

  // Calls the module as JavaScript would (numbers as doubles) and returns what the promise got:
  // the base64 string on resolve, the error on reject.
  private Object _call(String method, byte[] image, Object... keysAndNumbers) throws Exception {
    JavaOnlyMap options = new JavaOnlyMap();
    options.putString("base64", Base64.encodeToString(image, Base64.DEFAULT));
    // Arguments alternate key then number; an odd count throws ArrayIndexOutOfBoundsException.
    for (int i = 0; i < keysAndNumbers.length; i += 2) {
      options.putDouble((String)keysAndNumbers[i], ((Number)keysAndNumbers[i + 1]).doubleValue());
    }
    Object[] result = new Object[1];
    // Keeps the last argument of whatever promise method runs: the value for resolve, the error
    // for reject; if none runs the result stays null.
    Promise promise = (Promise)Proxy.newProxyInstance(
      Promise.class.getClassLoader(),
      new Class<?>[] { Promise.class },
      (proxy, m, args) -> result[0] = args[args.length - 1]
    );
    // The method is looked up by name with the bridge signature, so a misspelled name throws
    // NoSuchMethodException instead of rejecting.
    mModule.getClass().getMethod(method, ReadableMap.class, Promise.class).invoke(mModule, options, promise);
    return result[0];
  }

  private byte[] _resolved(String method, byte[] image, Object... keysAndNumbers) throws Exception {
    Object result = _call(method, image, keysAndNumbers);
    assertTrue("rejected: " + result, result instanceof String);
    return Base64.decode((String)result, Base64.DEFAULT);
  }

  private Bitmap _bitmap(byte[] bytes, int width, int height) {
    Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
    assertEquals(width, bitmap.getWidth());
    assertEquals(height, bitmap.getHeight());
    return bitmap;
  }

  // Allows for JPEG's loss.
  private void _assertRed(Bitmap bitmap, int x, int y, boolean red) {
    // White and red both have a full red channel, so green alone tells them apart; 100 leaves room
    // for compression noise.
    assertEquals("red at " + x + "," + y, red, Color.green(bitmap.getPixel(x, y)) < 100);
  }

  // The same JPEG with an EXIF orientation: an APP1 segment right after the start marker.
  private byte[] _withOrientation(int orientation) {
    ByteArrayOutputStream os = new ByteArrayOutputStream();
    os.write(mImage, 0, 2);
    os.writeBytes(new byte[] {
      (byte)0xFF, (byte)0xE1, 0, 34, 'E', 'x', 'i', 'f', 0, 0, 'M', 'M', 0, 42, 0, 0, 0, 8,
      0, 1, 1, 0x12, 0, 3, 0, 0, 0, 1, 0, (byte)orientation, 0, 0, 0, 0, 0, 0
    });
    os.write(mImage, 2, mImage.length - 2);
    return os.toByteArray();
  }

  @Test
  public void crop() throws Exception {
    Bitmap bitmap = _bitmap(_resolved("crop", mImage, "left", 2, "top", 6, "width", 20, "height", 10), 20, 10);
    // The corner's rest is 8 wide and 4 high.
    _assertRed(bitmap, 6, 1, true);
    // Cropping from (2,6) moves the corner to x 0..7 and y 0..3, so (1,6) is below it and (12,1)
    // right of it.
    _assertRed(bitmap, 1, 6, false);
    _assertRed(bitmap, 12, 1, false);

    // No width is given, so this must reject; the next request asks for columns 30 to 50 of a
    // 40-wide image.
    assertTrue(_call("crop", mImage, "left", 5, "top", 5, "height", 10) instanceof Throwable);
    assertTrue(_call("crop", mImage, "left", 30, "top", 5, "width", 20, "height", 10) instanceof Throwable);
  }

  @Test
  public void resize() throws Exception {
    // Half of 40x30 is 20x15 and the corner shrinks to 5x5, so (2,2) stays red.
    _assertRed(_bitmap(_resolved("resize", mImage, "scale", 0.5), 20, 15), 2, 2, true);
    // The box keeps the aspect: the smaller ratio, 10/40, turns 40x30 into 10x7.5, expected as 7.
    _bitmap(_resolved("resize", mImage, "width", 10, "height", 10), 10, 7);
    // The width already fits and the height has room, so nothing shrinks and the original bytes
    // must come back.
    assertArrayEquals(mImage, _resolved("resize", mImage, "width", 40, "height", 100));
  }

  @Test
  public void fixOrientation() throws Exception {
    // Clockwise turns take the top-left corner to the top-right, bottom-right and bottom-left.
    Bitmap bitmap = _bitmap(_resolved("fixOrientation", _withOrientation(6)), 30, 40);
    _assertRed(bitmap, 27, 2, true);
    bitmap = _bitmap(_resolved("fixOrientation", _withOrientation(3)), 40, 30);
    _assertRed(bitmap, 37, 27, true);
    bitmap = _bitmap(_resolved("fixOrientation", _withOrientation(8)), 30, 40);
    _assertRed(bitmap, 2, 37, true);

    // Without an orientation segment the bytes must come back unchanged, and bytes that aren't an
    // image must reject.
    assertArrayEquals(mImage, _resolved("fixOrientation", mImage));
    assertTrue(_call("fixOrientation", new byte[] { 1, 2, 3 }) instanceof Throwable);
  }
}
