package com.veldevio.ipcam;

import com.huawei.agconnect.auth.AGConnectAuth;
import com.veldevio.ipcam.main.ClientSessionMgr;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Base of the tests that start the app signed out, with the stand-in server running. The sign-in
 * and the session manager are process-wide, so each test signs out first.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class SignedOutAppTest {

    protected final XkApplication app = (XkApplication) RuntimeEnvironment.getApplication();

    @BeforeClass
    public static void startServer() throws Exception {
        TestSupport.ensureServer();
    }

    @Before
    public void signedOut() {
        AGConnectAuth.getInstance().signOut();
        ClientSessionMgr.getInstance(app).destroy();
    }
}
