/*
 * Tests DeviceModel's score for how closely another model matches, and the string current() builds
 * from the Robolectric build values.
 */
package pelbero.device;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;

@RunWith(RobolectricTestRunner.class)
public class DeviceModelTest {

    @Test
    public void scoresEachMatchingStepOnlyAfterThePreviousOne() {
        // The constructor order is release, build id, model, manufacturer, as current().toString
        // below shows. Fields are compared in the order manufacturer, model, id, release. Each
        // adds one only if all before it matched, so a differing manufacturer scores 0 even when
        // the rest agree. The manufacturer comparison ignores case.
        DeviceModel base = new DeviceModel("13", "TQ3A", "R5", "Acme");
        assertEquals(4, base.matchScore(new DeviceModel("13", "TQ3A", "R5", "ACME")));
        assertEquals(3, base.matchScore(new DeviceModel("14", "TQ3A", "R5", "Acme")));
        assertEquals(2, base.matchScore(new DeviceModel("13", "UP1A", "R5", "Acme")));
        assertEquals(1, base.matchScore(new DeviceModel("13", "TQ3A", "R7", "Acme")));
        assertEquals(0, base.matchScore(new DeviceModel("13", "TQ3A", "R5", "Other")));
    }

    @Test
    public void currentDescribesTheBuild() {
        ShadowBuild.setManufacturer("Acme");
        ShadowBuild.setModel("R5");
        ShadowBuild.setId("TQ3A");
        ShadowBuild.setVersionRelease("15");
        assertEquals("Acme;R5;TQ3A;15", DeviceModel.current().toString());
    }
}
