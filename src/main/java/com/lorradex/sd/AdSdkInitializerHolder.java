/*
 * Lazily builds one shared SdkInitState from the first Bundle it receives and, when plugins are
 * enabled and the registry holds "m", stores what that initializer returns. Both apply and create
 * lead to getNewInstance, and later calls reuse the stored result without reading their Bundle.
 */
package com.lorradex.sd;

import android.os.Build;
import android.os.Bundle;
import android.util.SparseArray;

import com.lorradex.meta.Tags;
import com.lorradex.plugin.InstanceFactory;
import com.lorradex.plugin.SdkInitializer;
import com.lorradex.registry.PluginRegistry;

import java.util.function.Function;

@Tags(values = {0, 1, 23, 789})
public class AdSdkInitializerHolder implements InstanceFactory, Function {
   public static volatile Object instance;
   public static volatile SdkInitState state;

   // Expects key 0 to hold the request code (1) and key 1 to hold the Bundle.
   @Override
   public Object apply(Object input) {
      SparseArray<Object> params = (SparseArray<Object>) input;
      // Any other request code yields null; a missing key 0 would throw on unboxing.
      if ((Integer) params.get(0) != 1) {
         return null;
      }
      return this.create((Bundle) params.get(1));
   }

   public static Object getNewInstance(Bundle data) {
      // Below API 24 nothing is stored and null is returned.
      if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
         return null;
      }
      // Double-checked locking: the volatile fields let other threads see the published state.
      // While instance is still null the lock is taken, so no caller returns the bare state
      // while the initializer is running.
      if (state == null || instance == null) {
         synchronized (AdSdkInitializerHolder.class) {
            if (state == null) {
               state = new SdkInitState(data);
               if (SdkFlags.pluginsEnabled) {
                  SdkInitializer initializer = (SdkInitializer) PluginRegistry.get("m");
                  if (initializer != null) {
                     instance = initializer.initialize(data, state);
                  }
               }
            }
         }
      }
      // Returns state when no initializer ran or it returned null.
      return instance != null ? instance : state;
   }

   public static boolean hasInstance() {
      return instance != null;
   }

   public static boolean isInitialized() {
      if(state != null) {
         // Depends only on state, so this can be true while instance is still null.
         return state.isReady();
      }
      return false;
   }

   @Override
   public Object create(Bundle data) {
      return getNewInstance(data);
   }
}
