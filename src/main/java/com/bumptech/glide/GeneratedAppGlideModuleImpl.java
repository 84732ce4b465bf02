// Written by hand in place of the class Glide's annotation processor generates for an AppGlideModule: Glide
// looks it up by this name, runs MyAppGlideModule through it and builds every request manager as a
// GlideRequestManager, the type GlideApi casts to.
package com.bumptech.glide;

import android.content.Context;

import com.bumptech.glide.manager.RequestManagerRetriever;
import com.sysalio.okuloskopsms.utils.MyAppGlideModule;

import java.util.Collections;
import java.util.Set;

import app.data.GlideRequestManager;

final class GeneratedAppGlideModuleImpl extends GeneratedAppGlideModule {
    /**
     * Every option and component call below is handed on to this module.
     */
    private final MyAppGlideModule appGlideModule = new MyAppGlideModule();

    public GeneratedAppGlideModuleImpl(Context context) {
    }

    @Override
    public void applyOptions(Context context, GlideBuilder builder) {
        // Runs while Glide is being built, so options set in MyAppGlideModule apply to the
        // singleton.
        appGlideModule.applyOptions(context, builder);
    }

    @Override
    public void registerComponents(Context context, Glide glide, Registry registry) {
        appGlideModule.registerComponents(context, glide, registry);
    }

    /**
     * An empty set, so no library module is excluded.
     */
    @Override
    Set<Class<?>> getExcludedModuleClasses() {
        return Collections.emptySet();
    }

    @Override
    RequestManagerRetriever.RequestManagerFactory getRequestManagerFactory() {
        // The constructor reference fits the factory's build arguments, so every request manager
        // Glide creates is a GlideRequestManager.
        return GlideRequestManager::new;
    }
}
