// Stand-in for FirebaseUI's FirebaseImageLoader: a Glide ModelLoader that reads a StorageReference's bytes
// from the Storage stand-in's local file.
package com.firebase.ui.storage.images;

import android.net.Uri;

import androidx.annotation.NonNull;

import com.bumptech.glide.Priority;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.Options;
import com.bumptech.glide.load.data.DataFetcher;
import com.bumptech.glide.load.model.ModelLoader;
import com.bumptech.glide.load.model.ModelLoaderFactory;
import com.bumptech.glide.load.model.MultiModelLoaderFactory;
import com.bumptech.glide.signature.ObjectKey;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.storage.StorageReference;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class FirebaseImageLoader implements ModelLoader<StorageReference, InputStream> {

    public static class Factory implements ModelLoaderFactory<StorageReference, InputStream> {
        @NonNull
        @Override
        public ModelLoader<StorageReference, InputStream> build(@NonNull MultiModelLoaderFactory factory) {
            return new FirebaseImageLoader();
        }

        @Override
        public void teardown() {
        }
    }

    @Override
    public LoadData<InputStream> buildLoadData(@NonNull StorageReference ref, int width, int height, @NonNull Options options) {
        return new LoadData<>(new ObjectKey(ref), new Fetcher(ref));
    }

    @Override
    public boolean handles(@NonNull StorageReference ref) {
        return true;
    }

    private static class Fetcher implements DataFetcher<InputStream> {
        private final StorageReference ref;
        private InputStream stream;

        Fetcher(StorageReference ref) {
            this.ref = ref;
        }

        /** Runs on a Glide worker thread, so it may wait for the download URL. */
        @Override
        public void loadData(@NonNull Priority priority, @NonNull DataCallback<? super InputStream> callback) {
            try {
                // Fetches the download URL and opens its path as a local file, where FirebaseUI
                // streams the object with getStream().
                Uri uri = Tasks.await(ref.getDownloadUrl());
                stream = new FileInputStream(uri.getPath());
                callback.onDataReady(stream);
            } catch (Exception e) {
                callback.onLoadFailed(e);
            }
        }

        @Override
        public void cleanup() {
            try {
                if (stream != null) stream.close();
            } catch (IOException ignored) {
                // Nothing left to release.
            }
        }

        /**
         * Does nothing, so a started load runs to its end; FirebaseUI's fetcher cancels its stream
         * download here.
         */
        @Override
        public void cancel() {
        }

        @NonNull
        @Override
        public Class<InputStream> getDataClass() {
            return InputStream.class;
        }

        @NonNull
        @Override
        public DataSource getDataSource() {
            return DataSource.REMOTE;
        }
    }
}
