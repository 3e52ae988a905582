/*
 * Drives reading mode through Robolectric against the shared app from ReadingModeTestBase. Each
 * test starts reading mode either through PausedService's resume activity or through
 * Utils.initiateReadingMode. It then checks activated(), the base class's lock and restore
 * assertions, and which services Robolectric recorded as started or stopped.
 */
package com.welnebex.readingmode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;

import org.junit.Test;
import org.robolectric.Robolectric;

/** Utils and PausedService, from another version. */
public class UtilsTest extends ReadingModeTestBase
{
    @Test
    public void pausedServiceResumeRunsInitiateAndStopsThePausedService()
    {
        // Runs onCreate and then onStartCommand with flags 0 and start id 1, so the paused
        // notification is already posted when it is read on the next line.
        PausedService service = Robolectric.buildService(PausedService.class).create().startCommand(0, 1).get();
        Notification paused = shadowOf(service).getLastForegroundNotification();
        assertTrue((paused.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        assertEquals(RMService.OpenSettings.class.getName(), target(paused.contentIntent));
        // Button order matters: action 0 must target SwitchRMActivity and action 1
        // ResumeRMActivity.
        assertEquals(SwitchRMActivity.class.getName(), target(paused.actions[0].actionIntent));
        assertEquals(PausedService.ResumeRMActivity.class.getName(), target(paused.actions[1].actionIntent));

        // Creating the resume activity on its own is expected to initiate reading mode and stop
        // PausedService.
        Robolectric.buildActivity(PausedService.ResumeRMActivity.class).create();
        assertTrue(activated());
        assertLocked();
        assertEquals(RMService.class.getName(), nextStartedService().getComponent().getClassName());
        assertEquals(PausedService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void initiateLocksAndStartsTheServiceAndTerminateRestoresAndStopsIt()
    {
        Utils.initiateReadingMode(app);
        assertTrue(activated());
        assertLocked();
        assertEquals(RMService.class.getName(), nextStartedService().getComponent().getClassName());

        Utils.terminateReadingMode(app);
        assertFalse(activated());
        assertRestored();
        assertEquals(RMService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void theServiceRestoresWhatInitiateSaved()
    {
        Utils.initiateReadingMode(app);
        // Nothing calls terminateReadingMode here, so the restore must come from the service's own
        // destroy.
        Robolectric.buildService(RMService.class).create().destroy();
        assertRestored();
    }
}
