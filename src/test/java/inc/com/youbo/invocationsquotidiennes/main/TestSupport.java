package inc.com.youbo.invocationsquotidiennes.main;

import android.content.Context;
import android.net.Uri;

import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.io.IOException;

import inc.com.youbo.invocationsquotidiennes.pro.R;
import local.server.ContentServer;

/** What the tests and the start share: the local content server and a device with free space. */
public final class TestSupport {

    private TestSupport() {
    }

    /** Serves stubs/server-data on the port of R.string.server_host; reuses a running server. */
    public static ContentServer startServer(Context context) throws IOException {
        int port = Uri.parse(context.getString(R.string.server_host)).getPort();
        return ContentServer.start(new File("stubs/server-data"), port);
    }

    /** Robolectric reports no free space; the downloaders refuse to write without it. */
    public static void giveFreeSpace(Context context) {
        ShadowStatFs.registerStats(context.getFilesDir(), 1_000_000, 500_000, 500_000);
    }
}
