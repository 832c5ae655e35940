package com.motorola.ccc.sso;

import org.junit.After;
import org.junit.BeforeClass;

/** The account tests: each starts with the account singletons unset. */
public abstract class AccountTest {

    @BeforeClass
    public static void resetBefore() throws Exception {
        Flow.reset();
    }

    @After
    public void resetAfter() throws Exception {
        Flow.reset();
    }
}
