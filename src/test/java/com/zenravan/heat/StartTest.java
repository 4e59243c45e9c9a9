package com.zenravan.heat;

import com.zenravan.heat.activities.PageOSC;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

public class StartTest extends HeatTestBase {
    @Test
    public void launcherPageShowsTheStartupPreset() {
        PageOSC page = start(PageOSC.class);
        assertNotNull(AppController.getInstance().getEngine());
        int osc0Type = Param.indexOf("Param_Osc0Type");
        assertEquals("Saw", AppController.getInstance().getEngine().formatParamValue(osc0Type, Param.get(osc0Type).getValue()));
    }
}
