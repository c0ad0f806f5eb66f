/*
 * Stand-in for the store's billing service on the device, the service that the anjlab library
 * binds to. There is no store here: every call answers BILLING_UNAVAILABLE (3), so nothing is
 * ever paid. The start and the tests hand it to Robolectric as the service bound for the
 * library's intent.
 */
package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Binder;
import android.os.Bundle;
import android.os.IInterface;

import com.android.vending.billing.IInAppBillingService;

import java.lang.reflect.Proxy;

public class NoStoreBilling extends Binder {

	static final int BILLING_UNAVAILABLE = 3;

	public static void install(Application application) {
		Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
		shadowOf(application).setComponentNameAndServiceForBindServiceForIntent(bind,
				new ComponentName("com.android.vending", "NoStoreBilling"), new NoStoreBilling());
	}

	@Override
	public IInterface queryLocalInterface(String descriptor) {
		// Any descriptor gets the proxy here, unlike Binder, which returns its interface only for
		// its own descriptor and null otherwise.
		return (IInterface) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[]{IInAppBillingService.class},
				(proxy, method, args) -> {
					if (method.getDeclaringClass() == Object.class) {
						return method.invoke(this, args);
					} else if (method.getName().equals("asBinder")) {
						return this;
					} else if (method.getReturnType() == int.class) {
						return BILLING_UNAVAILABLE;
					}
					Bundle answer = new Bundle();
					answer.putInt("RESPONSE_CODE", BILLING_UNAVAILABLE);
					return answer;
				});
	}
}
