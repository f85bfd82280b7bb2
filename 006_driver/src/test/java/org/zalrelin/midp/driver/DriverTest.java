package org.zalrelin.midp.driver;

import org.junit.Test;
import org.zalrelin.midp.test.Phone;

public class DriverTest {
    @Test
    public void startShowsTheInfoCanvas() {
        Phone.start("org.zalrelin.midp.driver.Driver");
        Phone.waitFor(InfoCanvas.class, 2000);
    }
}
