/*
 * Registers FirebaseImageLoader with Glide, so that a Firebase Storage StorageReference can be
 * given to Glide as an image source and read as an InputStream.
 */
package com.sysalio.okuloskopsms.utils;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.Registry;
import com.bumptech.glide.module.AppGlideModule;
import com.firebase.ui.storage.images.FirebaseImageLoader;
import com.google.firebase.storage.StorageReference;

import java.io.InputStream;

public class MyAppGlideModule extends AppGlideModule
{

    @Override
    public void registerComponents(Context context, Glide glide, Registry registry)
    {
        // Register FirebaseImageLoader to handle StorageReference
        registry.append(StorageReference.class, InputStream.class,
                new FirebaseImageLoader.Factory());
    }
}
