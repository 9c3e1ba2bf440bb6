/*
 * Decodes a base64 image into an ARGB_8888 bitmap, then crops, scales or rotates it (by its EXIF
 * orientation) and returns the result as base64. The instance keeps a bitmap and its encoded bytes
 * in step: each transform builds a new bitmap and hands it to _setBitmap, which recycles the old
 * one and re-encodes the new one, so getBase64 returns the latest result. destroy frees both, so
 * it must come after the last getBase64.
 */
package com.syvilia.capture.modules.ImageManipulator;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.media.ExifInterface;
import android.util.Base64;

import com.drew.imaging.ImageMetadataReader;
import com.drew.metadata.Metadata;
import com.drew.metadata.exif.ExifIFD0Directory;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;

public class ImageManipulator {
  private final Context mContext;

  /**
   * Holds the decoded input bytes until the first transform, then the JPEG encoding of the current
   * bitmap.
   */
  private byte[] mByteArray;
  private Bitmap mBitmap;

  public ImageManipulator(Context context, String base64) {
    mContext = context;

    mByteArray = Base64.decode(base64, Base64.DEFAULT);
    BitmapFactory.Options options = new BitmapFactory.Options();
    options.inPreferredConfig = Bitmap.Config.ARGB_8888;
    // decodeByteArray returns null for bytes it cannot decode, so mBitmap can be null here and
    // later transforms would then fail.
    mBitmap = BitmapFactory.decodeByteArray(mByteArray, 0, mByteArray.length, options);
  }

  private void _releaseBitmap() {
    // The bytes are cleared only when a bitmap exists.
    if (mBitmap != null) {
      mBitmap.recycle();
      mBitmap = null;
      mByteArray = null;
    }
  }

  private void _setBitmap(Bitmap bitmap) {
    // createBitmap and createScaledBitmap can hand back the source bitmap itself when nothing
    // changes, such as a full-size crop; recycling it here would destroy the new value.
    if (bitmap == mBitmap) return;

    _releaseBitmap();

    mBitmap = bitmap;

    ByteArrayOutputStream os = new ByteArrayOutputStream();
    // Output is always JPEG at quality 100, whatever the input format was, and any alpha is lost.
    mBitmap.compress(Bitmap.CompressFormat.JPEG, 100, os);

    mByteArray = os.toByteArray();
  }

  public void destroy() {
    _releaseBitmap();
  }

  public String getBase64() {
    return Base64.encodeToString(mByteArray, Base64.DEFAULT);
  }

  /**
   * The rect is in pixels of the current bitmap; createBitmap throws if it reaches outside the
   * bitmap.
   */
  public void crop(Rect rect) {
    Bitmap newBitmap = Bitmap.createBitmap(
      mBitmap,
      rect.left,
      rect.top,
      rect.width(),
      rect.height()
    );

    _setBitmap(newBitmap);
  }

  public void resize(double scale) {
    // The cast truncates: a width of 1001 at scale 0.5 gives 500.
    int newWidth = (int)(mBitmap.getWidth() * scale);
    int newHeight = (int)(mBitmap.getHeight() * scale);

    _resize(newWidth, newHeight);
  }

  public void resize(int width, int height) {
    int originalWidth = mBitmap.getWidth();
    int originalHeight = mBitmap.getHeight();

    double widthRatio = (double)width / originalWidth;
    double heightRatio = (double)height / originalHeight;

    // The smaller ratio fits the image inside the box and keeps its aspect ratio: 4000x3000 into
    // 1000x1000 gives ratios 0.25 and 0.333, so 1000x750.
    double scale = Math.min(widthRatio, heightRatio);

    // A scale of 1 or less than or equal to 0 leaves the image untouched; ratios above 1 enlarge
    // it.
    if (scale <= 0 || scale == 1) return;

    int newWidth = (int)(originalWidth * scale);
    int newHeight = (int)(originalHeight * scale);

    _resize(newWidth, newHeight);
  }

  private void _resize(int width, int height) {
    Bitmap newBitmap = Bitmap.createScaledBitmap(
      mBitmap,
      width,
      height,
      true
    );

    _setBitmap(newBitmap);
  }

  // Maps the EXIF orientation tag of the encoded image to a clockwise rotation in degrees.
  private int _getRotation() throws Exception {
    InputStream is = new ByteArrayInputStream(mByteArray);
    Metadata metadata = ImageMetadataReader.readMetadata(is);
    ExifIFD0Directory directory = metadata.getFirstDirectoryOfType(ExifIFD0Directory.class);

    // Images with no IFD0 directory or no orientation tag are treated as upright.
    int tagOrientation = ExifInterface.ORIENTATION_NORMAL;
    if (
        directory != null
        && directory.containsTag(ExifIFD0Directory.TAG_ORIENTATION)
      ) {
      tagOrientation = directory.getInt(ExifIFD0Directory.TAG_ORIENTATION);
    }

    int rotation;
    switch (tagOrientation) {
      case ExifInterface.ORIENTATION_ROTATE_90:
        rotation = 90;
        break;
      case ExifInterface.ORIENTATION_ROTATE_180:
        rotation = 180;
        break;
      case ExifInterface.ORIENTATION_ROTATE_270:
        rotation = 270;
        break;
      // Mirrored and transposed orientations fall here, so only pure rotations are corrected.
      default:
        rotation = 0;
    }

    return rotation;
  }

  public void fixOrientation() throws Exception {
    int rotation = _getRotation();

    if (rotation > 0) {
      Matrix matrix = new Matrix();
      matrix.postRotate(rotation);

      // A 90 or 270 degree turn swaps the dimensions: 4000x3000 becomes 3000x4000.
      Bitmap rotatedBitmap = Bitmap.createBitmap(
        mBitmap,
        0,
        0,
        mBitmap.getWidth(),
        mBitmap.getHeight(),
        matrix,
        true
      );

      _setBitmap(rotatedBitmap);
    }
  }
}
