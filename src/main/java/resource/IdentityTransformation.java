/*
 * Holds one shared transformation that returns every resource unchanged and adds nothing to the
 * disk cache key, so applying it changes neither the resource nor its key.
 */
package resource;

import android.content.Context;

import transform.Transformation;

import load.Resource;

import java.security.MessageDigest;

/* Acts as a no-op transformation. */
public final class IdentityTransformation implements Transformation<Object> {
  private static final Transformation<?> INSTANCE = new IdentityTransformation();

  public static IdentityTransformation getInstance() {
    return (IdentityTransformation) INSTANCE;
  }

  private IdentityTransformation() {}

  @Override
  public Resource<Object> transform(Context context, Resource<Object> resource, int outWidth, int outHeight) {
    return resource;
  }

  @Override
  public void updateDiskCacheKey(MessageDigest messageDigest) {
    // Do nothing.
  }
}
