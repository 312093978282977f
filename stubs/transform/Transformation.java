// Stand-in for the transformation interface of the image library that resource/ comes from: turns
// a loaded resource into another one and adds itself to a cache key. Only the members used there.
package transform;

import android.content.Context;

import java.security.MessageDigest;

import load.LoadData;

public interface Transformation<T> {
    LoadData<T> transform(Context context, LoadData<T> resource, int outWidth, int outHeight);

    void updateDiskCacheKey(MessageDigest messageDigest);
}
