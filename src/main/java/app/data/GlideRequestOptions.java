package app.data;

import android.graphics.Bitmap;

import z0.l_2;

// extension of RequestOptions
public final class GlideRequestOptions extends p1.g_2 {

    /**
     * Every override in this class only narrows the return type, so chained calls stay typed as
     * GlideRequestOptions; each cast assumes the superclass returns an instance of this class.
     */
    @Override
    public GlideRequestOptions W(int width, int height) {
        return (GlideRequestOptions) super.W(width, height);
    }

    @Override
    public GlideRequestOptions X(int size) {
        return (GlideRequestOptions) super.X(size);
    }

    @Override
    public GlideRequestOptions Y(com.bumptech.glide.h_2 priority) {
        return (GlideRequestOptions) super.Y(priority);
    }

    @Override
    public <Y> GlideRequestOptions c0(z0.g_2<Y> option, Y value) {
        return (GlideRequestOptions) super.c0(option, value);
    }

    @Override
    public GlideRequestOptions d0(z0.e_2 key) {
        return (GlideRequestOptions) super.d0(key);
    }

    @Override
    public GlideRequestOptions e0(float sizeMultiplier) {
        return (GlideRequestOptions) super.e0(sizeMultiplier);
    }

    @Override
    public GlideRequestOptions f0(boolean skipCache) {
        return (GlideRequestOptions) super.f0(skipCache);
    }

    @Override
    public GlideRequestOptions i0(l_2<Bitmap> transformation) {
        return (GlideRequestOptions) super.i0(transformation);
    }

    @Override
    @SafeVarargs
    public final GlideRequestOptions k0(l_2<Bitmap>... transformations) {
        return (GlideRequestOptions) super.k0(transformations);
    }

    @Override
    public GlideRequestOptions l0(boolean isTransformationRequired) {
        return (GlideRequestOptions) super.l0(isTransformationRequired);
    }

    /**
     * GlideRequestManager.x calls this on a new instance to copy plain options into this class,
     * which keeps the casts here valid for the options it passes on.
     */
    @Override
    public GlideRequestOptions b(p1.a_2<?> requestOptions) {
        return (GlideRequestOptions) super.b(requestOptions);
    }

    @Override
    public GlideRequestOptions c() {
        return (GlideRequestOptions) super.c();
    }

    @Override
    public GlideRequestOptions clone() {
        return (GlideRequestOptions) super.clone();
    }

    @Override
    public GlideRequestOptions e(Class<?> decodeClass) {
        return (GlideRequestOptions) super.e(decodeClass);
    }

    @Override
    public GlideRequestOptions f(b1.a_2 strategy) {
        return (GlideRequestOptions) super.f(strategy);
    }

    @Override
    public GlideRequestOptions g(com.bumptech.glide.load.resource.bitmap.k_2 downsampleStrategy) {
        return (GlideRequestOptions) super.g(downsampleStrategy);
    }

    @Override
    public GlideRequestOptions h(int resourceId) {
        return (GlideRequestOptions) super.h(resourceId);
    }

    @Override
    public GlideRequestOptions P() {
        return (GlideRequestOptions) super.P();
    }

    @Override
    public GlideRequestOptions Q() {
        return (GlideRequestOptions) super.Q();
    }

    @Override
    public GlideRequestOptions R() {
        return (GlideRequestOptions) super.R();
    }

    @Override
    public GlideRequestOptions S() {
        return (GlideRequestOptions) super.S();
    }
}
