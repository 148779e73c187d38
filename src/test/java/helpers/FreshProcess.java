package helpers;

import android.app.Application;

import com.renrilia.chargerupgrade.utils.LogcatHelper;
import com.renrilia.sdk.Ea2pSdk;

import org.junit.rules.ExternalResource;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Collection;
import java.util.Map;

import stubs.Phone;

/**
 * Each test starts as a new app process would: Robolectric gives every test a new Application but
 * keeps the app's classes loaded, so the singletons that hold the old one are emptied first.
 */
public class FreshProcess extends ExternalResource {

    @Override
    protected void before() throws Exception {
        restart();
    }

    /** Empties the singletons again, as a restarted process has them. */
    public void restart() throws Exception {
        Field logcat = LogcatHelper.class.getDeclaredField("sInstance");
        logcat.setAccessible(true);
        if (logcat.get(null) != null) {
            ((LogcatHelper) logcat.get(null)).stop();
            logcat.set(null, null);
        }
        Ea2pSdk.ea2pSdkRandomId = "";
        Ea2pSdk sdk = Ea2pSdk.getInstance();
        for (Field field : Ea2pSdk.class.getDeclaredFields()) {
            if (Modifier.isStatic(field.getModifiers()) || Modifier.isFinal(field.getModifiers())
                    || field.getName().equals("mConnection")) {
                continue;
            }
            field.setAccessible(true);
            Object value = field.get(sdk);
            if (value instanceof Map) {
                ((Map<?, ?>) value).clear();
            } else if (value instanceof Collection) {
                ((Collection<?>) value).clear();
            } else if (!field.getType().isPrimitive()) {
                field.set(sdk, null);
            } else if (field.getType() == boolean.class) {
                field.setBoolean(sdk, false);
            } else {
                field.setLong(sdk, 0);
            }
        }
    }

    /** Starts the SDK as an app does, Bluetooth on: init, then its service bound. */
    public Application startSdk() {
        Application app = RuntimeEnvironment.getApplication();
        Phone.setBluetooth(true);
        Ea2pSdk.getInstance().init(app);
        Phone.runFor(50);
        return app;
    }
}
