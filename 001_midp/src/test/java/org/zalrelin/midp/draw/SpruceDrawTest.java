package org.zalrelin.midp.draw;

import org.junit.Test;
import org.zalrelin.midp.common.SplashCanvas;
import org.zalrelin.midp.test.Phone;

public class SpruceDrawTest {
    @Test
    public void startShowsTheSplashThenTheCanvas() {
        Phone.start("org.zalrelin.midp.draw.SpruceDraw");
        Phone.waitFor(SplashCanvas.class, 2000);
        Phone.waitFor(DrawingCanvas.class, 7000);
    }
}
