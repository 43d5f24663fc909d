package ixririx.denpacho;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class StartTest extends AppTestBase {

    @Test
    public void firstRunGoesThroughEveryStepAndStartsTheService() {
        MainActivity main = firstRun(null);
        assertTrue(new File(picked, "Denpacho").isDirectory());
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(ConnectService.class.getName(), service.getComponent().getClassName());
        assertTrue(main.findViewById(R.id.main_empty).isShown());
    }
}
