/*
 * Checks the rules of the position estimate, the location permission flow and the location service
 * binding through AppHost, with agent delivery turned off before each test so no agent runs.
 * prepareDevice enables the network provider; listening() grants permission, starts the host and
 * registers the service. The estimate tests then set last known fixes on the location manager and
 * call onLocationChanged with null, so the estimate can only come from those fixes.
 */
package se.cyvadex.bbk;

import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static android.location.LocationManager.GPS_PROVIDER;
import static android.location.LocationManager.NETWORK_PROVIDER;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import se.cyvadex.bbk.AppRunning.MainActivity;
import se.cyvadex.bbk.Helper.DependencyInjection;
import se.cyvadex.bbk.Helper.LocationService;

/** The rules of the position estimate, the position permission and the location service binding. */
@RunWith(RobolectricTestRunner.class)
public class LocationRulesTest {
    final AppHost host = new AppHost();
    final Application app = RuntimeEnvironment.getApplication();
    final LocationManager locations = app.getSystemService(LocationManager.class);

    @Before
    public void prepareDevice() {
        shadowOf(locations).setProviderEnabled(NETWORK_PROVIDER, true);
        // No agent is needed for these rules, so its start intents stay undelivered.
        host.deliverAgent = false;
    }

    @After
    public void stopHost() throws InterruptedException {
        host.stop();
    }

    @Test
    public void staleFixLosesToTheNewestWhateverItsAccuracy() {
        LocationService service = listening();
        // GPS fix one minute old with accuracy 5, network fix one second ahead with accuracy 50:
        // the newer one must win despite its worse accuracy.
        shadowOf(locations).setLastKnownLocation(GPS_PROVIDER, JobsTest.fix(GPS_PROVIDER, 5, -60000));
        shadowOf(locations).setLastKnownLocation(NETWORK_PROVIDER, JobsTest.fix(NETWORK_PROVIDER, 50, 1000));
        service.onLocationChanged((Location) null);
        assertEquals(NETWORK_PROVIDER, service.getCurrentBestEstimate().getProvider());
    }

    @Test
    public void freshFixesReplaceTheEstimateOnlyWhenMoreAccurate() {
        LocationService service = listening();
        // First round: GPS 20 against network 30, so the estimate becomes accuracy 20.
        shadowOf(locations).setLastKnownLocation(GPS_PROVIDER, JobsTest.fix(GPS_PROVIDER, 20, 1000));
        shadowOf(locations).setLastKnownLocation(NETWORK_PROVIDER, JobsTest.fix(NETWORK_PROVIDER, 30, 1000));
        service.onLocationChanged((Location) null);
        // Second round: both newer but less accurate (40 and 35), so the estimate must stay at 20.
        shadowOf(locations).setLastKnownLocation(GPS_PROVIDER, JobsTest.fix(GPS_PROVIDER, 40, 2000));
        shadowOf(locations).setLastKnownLocation(NETWORK_PROVIDER, JobsTest.fix(NETWORK_PROVIDER, 35, 2000));
        service.onLocationChanged((Location) null);
        assertEquals(20, service.getCurrentBestEstimate().getAccuracy(), 0);
    }

    @Test
    public void rationaleDialogLeadsToThePermissionPrompt() throws InterruptedException {
        // With the rationale flag set, startTest shows the "Position" dialog before any permission
        // request.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(ACCESS_FINE_LOCATION, true);
        host.start();
        host.page(JobsTest.START_TEST);
        AlertDialog rationale = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Position", shadowOf(rationale).getTitle());
        // The dialog was made on the JavaBridge thread, which runs its dismissal.
        rationale.dismiss();
        // await pumps until the dismissal leads to the permission request, made with request code
        // 1.
        assertTrue(host.await(() -> shadowOf(host.activity).getLastRequestedPermission() != null));
        assertEquals(1, shadowOf(host.activity).getLastRequestedPermission().requestCode);
    }

    @Test
    public void grantedPermissionStartsPositioningOnlyWhileATestRuns() {
        host.start();
        String[] permissions = {ACCESS_FINE_LOCATION};
        int[] granted = {PackageManager.PERMISSION_GRANTED};
        shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION);
        // A granted result while no test runs must start no location updates.
        host.activity.onRequestPermissionsResult(1, permissions, granted);
        assertTrue(shadowOf(locations).getLocationUpdateListeners().isEmpty());

        // Denied at startTest, so the permission request stays open and no updates start.
        shadowOf(app).denyPermissions(ACCESS_FINE_LOCATION);
        host.page(JobsTest.START_TEST);
        assertTrue(shadowOf(locations).getLocationUpdateListeners().isEmpty());
        shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION);
        // Granted once a test is running, the result must register the location service for
        // updates.
        host.activity.onRequestPermissionsResult(1, permissions, granted);
        assertTrue(shadowOf(locations).getLocationUpdateListeners().contains(host.locationService));
    }

    @Test
    public void injectorReattachedAfterDestroyBindsTheLocationServiceAgain() throws InterruptedException {
        host.start();
        DependencyInjection injector = host.injector();
        host.stop();
        // A new activity handed to the injector of a destroyed one must bind the location service
        // again with the same connection.
        injector.setMainActivity(Robolectric.buildActivity(MainActivity.class).setup().get());
        assertTrue(shadowOf(app).getBoundServiceConnections().contains(injector.getLocationServiceConnection()));
    }

    private LocationService listening() {
        // Granted before start so startListening can register for updates.
        shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION);
        host.start();
        host.locationService.startListening();
        return host.locationService;
    }
}
