package com.dormelio.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.Properties;

import org.jdom.Element;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class TuningParamReaderTest
{
    @AfterEach
    void restoreDefaults()
    {
        UtilTuning.ObjectPoolMode.setValue("perClass");
        UtilTuning.ObjectPoolScavengeInterval.setValue(60000);
    }

    /** Properties under the prefix and element attributes are found by name and set; other keys are ignored. */
    @Test
    void readsAndSetsParameters() throws Exception
    {
        TuningParam.addSearchPrefix("com.dormelio");
        assertSame(UtilTuning.ObjectPoolMode, TuningParam.get("util.ObjectPoolMode"));

        Properties props = new Properties();
        props.setProperty("tuning.util.ObjectPoolMode", "single");
        props.setProperty("other.util.ObjectPoolScavengeInterval", "bogus");
        TuningParamReader.read(props, "tuning");
        assertEquals(UtilTuning.OBJECT_POOL_MODE_SINGLE, UtilTuning.ObjectPoolMode.getIntValue());
        assertEquals("single", UtilTuning.ObjectPoolMode.getValue());
        assertEquals(60000, UtilTuning.ObjectPoolScavengeInterval.getIntValue());

        Element e = new Element("tuning");
        e.setAttribute("util.ObjectPoolScavengeInterval", "30000");
        TuningParamReader.read(e);
        assertEquals(30000, UtilTuning.ObjectPoolScavengeInterval.getIntValue());
    }

    /** Unknown names and values outside a parameter's range or set are refused; the old value stays. */
    @Test
    void refusesUnknownNamesAndBadValues() throws Exception
    {
        TuningParam.addSearchPrefix("com.dormelio");
        Properties props = new Properties();
        props.setProperty("t.util.NoSuchParam", "1");
        assertThrows(UnknownTuningParamException.class, () -> TuningParamReader.read(props, "t."));

        Element e = new Element("tuning");
        e.setAttribute("util.ObjectPoolScavengeInterval", "10");
        assertThrows(IllegalArgumentException.class, () -> TuningParamReader.read(e));
        assertEquals(60000, UtilTuning.ObjectPoolScavengeInterval.getIntValue());
        assertThrows(IllegalArgumentException.class, () -> UtilTuning.ObjectPoolMode.setValue("sometimes"));
        assertEquals(UtilTuning.OBJECT_POOL_MODE_PER_CLASS, UtilTuning.ObjectPoolMode.getIntValue());
    }
}
