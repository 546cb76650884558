package example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;
import android.widget.EditText;

import androidx.fragment.app.FragmentActivity;

import co.solvonix.quarara.QuararaConfig;
import co.solvonix.quarara.SolvonixQuarara;
import co.solvonix.quarara.SolvonixQuararaInitProvider;

import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.RecordedRequest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import standin.AndroidKeyStoreProvider;
import standin.StandIns;

/**
 * The start: a host app's part, with Robolectric as the Android host and the stand-ins in stubs/
 * as the servers. The licence key comes from the command line:
 * mvn -q test -Dtest=HostExample -Dsurefire.failIfNoSpecifiedTests=false -Dlicense=YOUR_KEY
 */
@RunWith(RobolectricTestRunner.class)
public class HostExample {

    @Test
    public void run() throws Exception {
        try (StandIns standIns = new StandIns()) {
            AndroidKeyStoreProvider.install();
            final Application application = RuntimeEnvironment.getApplication();

            // Android installs the provider from the manifest, the host's applicationId in the authority.
            final ProviderInfo declared = application.getPackageManager()
                    .getPackageInfo(application.getPackageName(), PackageManager.GET_PROVIDERS).providers[0];
            final ProviderInfo provider = new ProviderInfo(declared);
            provider.authority = "com.example.host" + declared.authority.substring(application.getPackageName().length());
            Robolectric.buildContentProvider(SolvonixQuararaInitProvider.class).create(provider);

            // A screen of the host app.
            final FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
            activity.setContentView(new EditText(activity));

            final SolvonixQuarara sdk = SolvonixQuarara.getInstance();
            sdk.httpClient = standIns.client();
            final QuararaConfig config = new QuararaConfig.Builder()
                    .setLicense(System.getProperty("license", ""))
                    .setReference("Example host")
                    .build();
            try {
                sdk.initialize(config);
            } catch (IllegalArgumentException e) {
                System.out.println("initialize refused: " + e.getMessage());
                return;
            }
            shadowOf(Looper.getMainLooper()).idle();

            // Android tells the registered network callbacks that a network is available.
            final ConnectivityManager connectivity = application.getSystemService(ConnectivityManager.class);
            final NetworkCapabilities internet = ShadowNetworkCapabilities.newInstance();
            shadowOf(internet).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
            shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), internet);
            for (ConnectivityManager.NetworkCallback callback : shadowOf(connectivity).getNetworkCallbacks()) {
                callback.onAvailable(connectivity.getActiveNetwork());
            }
            final RecordedRequest request = standIns.api.server.takeRequest(10, TimeUnit.SECONDS);
            System.out.println("The sessions API got: " + request.getRequestLine());
            System.out.println("  licensekey: " + request.getHeader("licensekey"));
            System.out.println("  device data: " + request.getBody().readUtf8());

            // The same request, asked for by the host, gets the answer.
            final Object[] answer = new Object[1];
            sdk.session.startSession((error, result) -> answer[0] = error);
            final long end = System.currentTimeMillis() + 10_000;
            while (answer[0] == null && System.currentTimeMillis() < end) {
                Thread.sleep(20);
                shadowOf(Looper.getMainLooper()).idle();
            }
            System.out.println("The answer: " + answer[0]);
        }
    }
}
