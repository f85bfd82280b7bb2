package org.zalrelin.midp.common;

import java.util.TimerTask;

/**
 * Timer task that closes a splash screen when its time is up.
 */
class SwitchTask extends TimerTask
{
    private SplashCanvas splash;

    SwitchTask(final SplashCanvas splash,
               final Object unused)
    {
        this.splash = splash;
    }

    public void run()
    {
        // Runs on the Timer's thread once the scheduled delay is up, and closes the splash it was
        // given.
        SplashCanvas.finishSplash(this.splash);
    }
}
