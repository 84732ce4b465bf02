package app.data;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.manager.Lifecycle;
import com.bumptech.glide.manager.RequestManagerTreeNode;

// Extension of RequestManager
public class GlideRequestManager extends RequestManager {

    public GlideRequestManager(Glide glide, Lifecycle lifecycle, RequestManagerTreeNode treeNode, Context context) {
        super(glide, lifecycle, treeNode, context);
    }

    @Override
    // Intentional return GlideRequestBuilder<T> instead of RequestBuilder<T>
    public <ResourceType> GlideRequestBuilder<ResourceType> as(Class<ResourceType> resourceClass) {
        // Builders are created directly as GlideRequestBuilder here, so every builder made through
        // as is of that class.
        return new GlideRequestBuilder<>(glide, this, resourceClass, context);
    }

    @Override
    @SuppressWarnings("unchecked")
    // Intentional return GlideRequestBuilder<T> instead of RequestBuilder<T>
    public GlideRequestBuilder<Bitmap> asBitmap() {
        // The cast assumes super.asBitmap() builds its result through as; otherwise it throws
        // ClassCastException.
        return (GlideRequestBuilder<Bitmap>) super.asBitmap();
    }

    @Override
    @SuppressWarnings("unchecked")
    // Intentional return GlideRequestBuilder<T> instead of RequestBuilder<T>
    public GlideRequestBuilder<Drawable> asDrawable() {
        return (GlideRequestBuilder<Drawable>) super.asDrawable();
    }

    /**
     * Overrides load(Object) covariantly: it returns the result of super.load, cast to a Drawable
     * builder.
     */
    @SuppressWarnings("unchecked")
    // Intentional return GlideRequestBuilder<T> instead of RequestBuilder<T>
    public GlideRequestBuilder<Drawable> load(final Object model) {
        return (GlideRequestBuilder<Drawable>) super.load(model);
    }

    /**
     * Options that are already GlideRequestOptions pass through unchanged; any others are copied
     * into a new instance through apply before super.setRequestOptions receives them.
     */
    @Override
    protected void setRequestOptions(com.bumptech.glide.request.RequestOptions toSet) {
        // Wrap plain options in GlideRequestOptions
        toSet = toSet instanceof GlideRequestOptions ? toSet :
                new GlideRequestOptions().apply(toSet);
        super.setRequestOptions(toSet);
    }
}
