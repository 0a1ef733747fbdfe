// Stand-in for the device's process start under Robolectric. On a device, Android creates the
// manifest's content providers before Application.onCreate runs; androidx.startup's
// InitializationProvider initialises WorkManager there. Robolectric creates none of them at start,
// so this shadow (registered in robolectric.properties) creates them when the application's
// onCreate reaches Application.onCreate, once per process. Each test is a new process on a
// device, so the start-up library's and WorkManager's singletons of an earlier test are dropped.
package ir.evrario.stubs;

import android.app.Application;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;

import androidx.startup.AppInitializer;
import androidx.work.impl.WorkManagerImpl;
import androidx.work.impl.WorkManagerImplExtKt;

import org.robolectric.Robolectric;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowApplication;

import java.lang.reflect.Field;

@Implements(Application.class)
public class ShadowDeviceStartApplication extends ShadowApplication {
    @RealObject private Application application;
    private boolean providersCreated;

    @Implementation
    protected void onCreate() {
        if (providersCreated) {
            return;
        }
        providersCreated = true;
        try {
            WorkManagerImpl previous = WorkManagerImpl.getInstance();
            if (previous != null) {
                WorkManagerImplExtKt.close(previous);
            }
            forget(WorkManagerImpl.class, "sDelegatedInstance");
            forget(WorkManagerImpl.class, "sDefaultInstance");
            forget(AppInitializer.class, "sInstance");
            PackageInfo info = application.getPackageManager().getPackageInfo(
                    application.getPackageName(), PackageManager.GET_PROVIDERS);
            for (ProviderInfo provider : info.providers) {
                createProvider(Class.forName(provider.name), provider);
            }
        } catch (ReflectiveOperationException | PackageManager.NameNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static void createProvider(Class type, ProviderInfo provider) {
        Robolectric.buildContentProvider(type).create(provider);
    }

    private static void forget(Class<?> owner, String field) throws ReflectiveOperationException {
        Field singleton = owner.getDeclaredField(field);
        singleton.setAccessible(true);
        singleton.set(null, null);
    }
}
