/*
 * Checks that starting the host activity sends Unity the InitCallBack message with the text
 * success.
 */
package com.pritatix.unity;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StartJobTest extends BridgeTestBase {

    @Test
    public void onCreateTellsUnityInitSuccess() {
        assertEquals("success", unity("InitCallBack"));
    }
}
