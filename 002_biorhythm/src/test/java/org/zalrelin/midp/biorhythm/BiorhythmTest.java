package org.zalrelin.midp.biorhythm;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Form;

import org.junit.Test;
import org.zalrelin.midp.test.Phone;

public class BiorhythmTest {
    @Test
    public void firstStartShowsTheDateForm() {
        Phone.start("org.zalrelin.midp.biorhythm.BiorhythmMIDlet");
        Form form = Phone.waitFor(Form.class, 2000);
        assertSame(Phone.get(Phone.midlet(), "dateForm", Form.class), form);
    }
}
