package com.elvivia.app;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;

/**
 * The start (see README): the stub server, then the app in Robolectric, then what the screen shows.
 * Optional: -Duri=fidelioapp://asset/1, -Dlogin=user:password, -Dport=8080, -Dpng=target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
    @Test
    public void start() throws Exception {
        ShadowLog.stream = System.out;
        Host.server(Integer.getInteger("port", 0));
        String[] login = System.getProperty("login", "").split(":", 2);
        Activity activity = Host.launch(System.getProperty("uri"), login.length == 2 ? login[0] : null, login.length == 2 ? login[1] : null);
        Host.run(3000);
        // Drawn first: Robolectric draws nothing by itself, and a ViewPager scrolls to its page while drawn.
        Host.png(activity, System.getProperty("png", "target/screen.png"));
        System.out.println(Host.screen(activity));
    }
}
