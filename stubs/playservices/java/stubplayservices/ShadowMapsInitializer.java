// Stand-in for Google Play services' maps (com.google.android.gms.maps), which Robolectric lacks:
// nothing is drawn. Initializing readies the factories of camera updates and marker icons; each
// thing they make carries the arguments it was made from.
package stubplayservices;

import android.content.Context;

import com.google.android.gms.dynamic.ObjectWrapper;
import com.google.android.gms.internal.maps.zze;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.internal.ICameraUpdateFactoryDelegate;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

@Implements(value = MapsInitializer.class, isInAndroidSdk = false)
public class ShadowMapsInitializer {

    @Implementation
    protected static int initialize(Context context) {
        CameraUpdateFactory.zza(factory(ICameraUpdateFactoryDelegate.class));
        BitmapDescriptorFactory.zza(factory(zze.class));
        return 0; // ConnectionResult.SUCCESS
    }

    private static <T> T factory(Class<T> type) {
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class[]{type}, new InvocationHandler() {
            @Override
            public Object invoke(Object proxy, Method m, Object[] args) {
                return ObjectWrapper.wrap(args == null ? new Object[0] : args);
            }
        }));
    }
}
