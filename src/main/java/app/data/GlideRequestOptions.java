/*
 * Request options whose overrides call the superclass method and cast the result back to
 * GlideRequestOptions, so configuration chains keep this type. A cast holds when the superclass
 * returns this object or a copy made through clone, because Object.clone keeps the runtime class.
 * GlideRequestManager copies plain options into a new instance through apply, which keeps the
 * options it stores of this class.
 */
package app.data;

import android.graphics.Bitmap;

import com.bumptech.glide.load.Transformation;

// extension of RequestOptions
public final class GlideRequestOptions extends com.bumptech.glide.request.RequestOptions {

    @Override
    public GlideRequestOptions override(int width, int height) {
        // Fixed pixel size for the load, used in place of the measured target size.
        return (GlideRequestOptions) super.override(width, height);
    }

    @Override
    public GlideRequestOptions placeholder(int resourceId) {
        return (GlideRequestOptions) super.placeholder(resourceId);
    }

    @Override
    public GlideRequestOptions priority(com.bumptech.glide.Priority priority) {
        return (GlideRequestOptions) super.priority(priority);
    }

    @Override
    public <Y> GlideRequestOptions set(com.bumptech.glide.load.Option<Y> option, Y value) {
        return (GlideRequestOptions) super.set(option, value);
    }

    @Override
    public GlideRequestOptions signature(com.bumptech.glide.load.Key key) {
        return (GlideRequestOptions) super.signature(key);
    }

    @Override
    public GlideRequestOptions sizeMultiplier(float sizeMultiplier) {
        // Glide accepts only 0 to 1; for example, 0.25 turns a 800 by 600 target into a 200 by 150
        // load.
        return (GlideRequestOptions) super.sizeMultiplier(sizeMultiplier);
    }

    @Override
    public GlideRequestOptions skipMemoryCache(boolean skipCache) {
        return (GlideRequestOptions) super.skipMemoryCache(skipCache);
    }

    @Override
    public GlideRequestOptions transform(Transformation<Bitmap> transformation) {
        // A single Bitmap transformation applied after decoding.
        return (GlideRequestOptions) super.transform(transformation);
    }

    @Override
    @SafeVarargs
    public final GlideRequestOptions transform(Transformation<Bitmap>... transformations) {
        // Several transformations are applied together, in the order they are given.
        return (GlideRequestOptions) super.transform(transformations);
    }

    @Override
    public GlideRequestOptions useAnimationPool(boolean flag) {
        return (GlideRequestOptions) super.useAnimationPool(flag);
    }

    /**
     * GlideRequestManager.setRequestOptions calls this on a new instance to copy plain options into this class,
     * which keeps the casts here valid for the options it passes on.
     */
    @Override
    public GlideRequestOptions apply(com.bumptech.glide.request.BaseRequestOptions<?> requestOptions) {
        return (GlideRequestOptions) super.apply(requestOptions);
    }

    @Override
    public GlideRequestOptions autoClone() {
        // Once autoClone is called, a later change to a locked set of options works on a copy
        // instead of failing, so shared options are never changed in place.
        return (GlideRequestOptions) super.autoClone();
    }

    @Override
    public GlideRequestOptions clone() {
        // Returns a separate copy that can be changed without affecting this instance.
        return (GlideRequestOptions) super.clone();
    }

    @Override
    public GlideRequestOptions decode(Class<?> decodeClass) {
        // Restricts decoding to resources of the given class.
        return (GlideRequestOptions) super.decode(decodeClass);
    }

    @Override
    public GlideRequestOptions diskCacheStrategy(com.bumptech.glide.load.engine.DiskCacheStrategy strategy) {
        return (GlideRequestOptions) super.diskCacheStrategy(strategy);
    }

    @Override
    public GlideRequestOptions downsample(com.bumptech.glide.load.resource.bitmap.DownsampleStrategy downsampleStrategy) {
        return (GlideRequestOptions) super.downsample(downsampleStrategy);
    }

    @Override
    public GlideRequestOptions error(int resourceId) {
        return (GlideRequestOptions) super.error(resourceId);
    }

    @Override
    public GlideRequestOptions optionalCenterCrop() {
        return (GlideRequestOptions) super.optionalCenterCrop();
    }

    @Override
    public GlideRequestOptions optionalCenterInside() {
        return (GlideRequestOptions) super.optionalCenterInside();
    }

    @Override
    public GlideRequestOptions optionalCircleCrop() {
        return (GlideRequestOptions) super.optionalCircleCrop();
    }

    @Override
    public GlideRequestOptions optionalFitCenter() {
        return (GlideRequestOptions) super.optionalFitCenter();
    }
}
