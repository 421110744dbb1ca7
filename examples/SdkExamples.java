// One short example for each vendor-SDK piece that the app bundles, printing what comes back:
//   mvn -q test -Dtest=SdkExamples
package examples;

import android.os.Looper;

import com.freshchat.consumer.sdk.beans.Message;
import com.freshchat.consumer.sdk.service.d.MessageHelper;
import com.google.android.gms.internal.firebase_iid.zze;
import com.google.gson.Gson;
import com.quasaza.wasabi.Runtime;
import com.quasaza.wasabi.media.MediaAdapter;
import com.quasaza.wasabi.media.MediaDownload;
import com.quasaza.wasabi.media.PlaylistProxy;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.EnumSet;

import static org.robolectric.Shadows.shadowOf;

/**
 * Each test here only prints and asserts nothing, so a run passes unless a call throws.
 */
@RunWith(RobolectricTestRunner.class)
public class SdkExamples {
    @Test
    public void media() throws Exception {
        // The runtime is initialized before any media call, with an app-private folder that getDir
        // creates when it is missing.
        Runtime.initialize(RuntimeEnvironment.getApplication().getDir("wasabi", 0).getPath());

        MediaDownload download = new MediaDownload();
        MediaDownload.SingleFileContent content = new MediaDownload.SingleFileContent();
        content.type = MediaDownload.SourceType.SINGLE_FILE;
        // File.toURI resolves this relative path against the working folder, so the course is
        // found only when the test runs from the folder that holds examples/.
        content.url = new File("examples/course/index.html").toURI().toString();
        content.media_file_name = "index.html";
        download.addContent("course", content);
        download.resume();
        // The status is kept past release below, because its path is used again as the adapter's
        // media source.
        MediaDownload.ContentStatus status = download.queryContentStatus("course");
        System.out.println("downloaded: " + status.content_state + " " + status.downloaded_percentage + "% at " + status.path);
        download.release();

        MediaAdapter.Config config = new MediaAdapter.Config();
        config.drmType = MediaAdapter.DrmType.PREFER_NATIVE_DRM;
        MediaAdapter adapter = new MediaAdapter(config);
        MediaAdapter.Params params = new MediaAdapter.Params();
        params.tokenUrl = "https://token.example/course";
        params.mediaSource = "file://" + status.path;
        params.mediaSourceType = PlaylistProxy.MediaSourceType.SINGLE_FILE;
        params.flags = EnumSet.of(PlaylistProxy.Flags.ENCRYPTED_HLS);
        // The content url is read from adapt's result before close releases the adapter.
        System.out.println("adapted: " + adapter.adapt(params).contentUrl);
        adapter.close();
    }

    @Test
    public void chat() throws Exception {
        Message message = MessageHelper.createMessage("bob", "Hello", 1, 2);
        // Gson writes the message's fields by reflection, private ones included, so the output
        // shows each value that createMessage set.
        System.out.println("created: " + new Gson().toJson(message));
        // The JSON holds nothing but an alias, so the line shows what fromJson makes of that one
        // key and whether isWelcomeMessage accepts it.
        Message welcome = MessageHelper.fromJson(new JSONObject("{\"alias\": \"c_welcome_message\"}"));
        System.out.println("read: " + welcome.getAlias() + ", welcome message: " + MessageHelper.isWelcomeMessage(welcome));
    }

    @Test
    public void handler() {
        // The callback returns true, which tells the Handler that the message is handled.
        new zze(Looper.getMainLooper(), msg -> {
            System.out.println("zze handled message " + msg.what);
            return true;
        }).sendEmptyMessage(1);
        // idle runs whatever is queued on the main looper, so the message with what 1 reaches the
        // callback before the test returns.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
