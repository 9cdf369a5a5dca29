/*
 * Exercises PlatformCoreCordova's shareImage and saveImage actions against Robolectric's shadows
 * of the activity, package manager and content resolver. shareImage writes the decoded image to
 * the cache and serves it through the FileProvider. It then starts a chooser for a result and
 * keeps the callback open until the chooser answers. The tests check the intents, the package-name
 * filters and the error codes. saveImage inserts into the MediaStore images table; when decoding
 * fails, it closes the stream and deletes the entry it made.
 */
package lantanix.platformcore;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.ContentUris;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Parcelable;
import android.provider.MediaStore;

import com.slggames.hgsg.cn.HostTest;

import androidx.core.content.FileProvider;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Map;

import org.apache.cordova.PluginResult;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContentResolver;

public class PlatformCoreCordovaTest extends HostTest {
    /**
     * Base64 image data sent as imgData in every successful share and save.
     */
    static final String PNG = "iVBORw0KGgoAAAANSUhEUgAAAAQAAAAECAIAAAAmkwkpAAAAEElEQVR4nGO4YGAARwzEcQD4QxMBrujpGwAAAABJRU5ErkJggg==";

    /** FileProvider caches its roots for the process; each test here has a data folder of its own. */
    @Override
    protected void beforeStart() {
        try {
            // The cache is a static field, so it is read with a null instance. Any reflection
            // failure becomes a test failure rather than being ignored.
            Field cache = FileProvider.class.getDeclaredField("sCache");
            cache.setAccessible(true);
            ((Map<?, ?>) cache.get(null)).clear();
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Extra JSON fields are passed as a string that starts with a comma, or as an empty string.
     * The helper returns the next activity started for a result, or null when none was started.
     */
    private ShadowActivity.IntentForResult share(String fields) throws Exception {
        assertTrue(exec("PlatformCoreCordova", "shareImage", "[{\"imgData\":\"" + PNG + "\"" + fields + "}]"));
        return shadowOf(activity).getNextStartedActivityForResult();
    }

    @Test
    public void shareImageOffersTheFileThroughTheProviderAndAnswersTheChooser() throws Exception {
        ShadowActivity.IntentForResult chooser = share(",\"tipTxt\":\"分享到\",\"description\":\"hello\"");
        // Until the chooser answers, the plugin sends NO_RESULT with the callback kept, so the
        // later answer can still reach the caller.
        assertEquals(PluginResult.Status.NO_RESULT.ordinal(), last().getStatus());
        assertTrue(last().getKeepCallback());

        assertEquals(Intent.ACTION_CHOOSER, chooser.intent.getAction());
        assertEquals("分享到", chooser.intent.getCharSequenceExtra(Intent.EXTRA_TITLE).toString());
        Intent send = chooser.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("hello", send.getStringExtra(Intent.EXTRA_TEXT));
        Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // The URI joins the provider authority with the shared_images root, which maps to the
        // images folder in the cache dir checked next.
        assertEquals("content://com.slggames.hgsg.cn.PlatFormCoreFileProvider/shared_images/shared_image.png", stream.toString());
        File file = new File(activity.getCacheDir(), "images/shared_image.png");
        // Reading through the resolver proves that the provider serves exactly the bytes of the
        // cached file.
        try (InputStream served = activity.getContentResolver().openInputStream(stream)) {
            assertArrayEquals(Files.readAllBytes(file.toPath()), served.readAllBytes());
        }

        // Each chooser outcome maps to a quoted code: RESULT_OK gives "0" with OK, and
        // RESULT_CANCELED gives "-1" with ERROR.
        shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_OK, null);
        assertEquals("\"0\"", last().getMessage());
        assertEquals(PluginResult.Status.OK.ordinal(), last().getStatus());
        shadowOf(activity).receiveResult(share("").intent, Activity.RESULT_CANCELED, null);
        assertEquals("\"-1\"", last().getMessage());
        assertEquals(PluginResult.Status.ERROR.ordinal(), last().getStatus());
    }

    @Test
    public void shareImageRejectsMissingImageAndBothLists() throws Exception {
        // A missing imgData gives -3, sent without the JSON quotes that the chooser codes carry.
        assertTrue(exec("PlatformCoreCordova", "shareImage", "[{\"description\":\"no image\"}]"));
        assertEquals("-3", last().getMessage());
        // Giving both validPackageNames and unValidPackageNames is refused with -5 before any
        // activity starts, so share returns null.
        assertNull(share(",\"validPackageNames\":\"a\",\"unValidPackageNames\":\"b\""));
        assertEquals("-5", last().getMessage());
        assertEquals(PluginResult.Status.ERROR.ordinal(), last().getStatus());

        // Data that is not valid base64 gives -2.
        assertTrue(exec("PlatformCoreCordova", "shareImage", "[{\"imgData\":\"not base64 @@\"}]"));
        assertEquals("-2", last().getMessage());
        // Turning the image path into a folder makes writing the file fail, and that also answers
        // -2 with no chooser.
        File image = new File(activity.getCacheDir(), "images/shared_image.png");
        assertTrue(image.delete() && image.mkdirs());
        assertNull(share(""));
        assertEquals("-2", last().getMessage());
    }

    @Test
    public void shareImageOffersOnlyTheAppsTheListsLetThrough() throws Exception {
        for (String app : new String[] {"com.example.chat", "com.example.mail", "com.other.photos"}) {
            ComponentName component = new ComponentName(app, app + ".Share");
            shadowOf(activity.getPackageManager()).addActivityIfNotPresent(component);
            IntentFilter filter = new IntentFilter(Intent.ACTION_SEND);
            filter.addDataType("image/*");
            shadowOf(activity.getPackageManager()).addIntentFilterForActivity(component, filter);
        }
        // validPackageNames keeps apps whose package contains one of the comma-separated parts, so
        // chat and photos match two of the three. The first match becomes the main intent and the
        // rest go to EXTRA_INITIAL_INTENTS.
        Intent chooser = share(",\"validPackageNames\":\"chat,photos\"").intent;
        Intent first = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        Parcelable[] more = chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS);
        assertEquals("com.example.chat", first.getPackage());
        assertEquals(1, more.length);
        assertEquals("com.other.photos", ((Intent) more[0]).getPackage());

        // unValidPackageNames drops apps whose package contains a listed part. Here example
        // removes both com.example apps, leaving photos alone as the main intent.
        chooser = share(",\"unValidPackageNames\":\"example\"").intent;
        assertEquals("com.other.photos", ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getPackage());
        assertEquals(0, chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS).length);

        // When the list matches no app, no chooser starts and no result is sent, so the results
        // count stays the same.
        int before = results.size();
        assertNull(share(",\"validPackageNames\":\"nothing\""));
        assertEquals(before, results.size());
    }

    @Test
    public void saveImageInsertsIntoPicturesOrReportsUndecodableData() throws Exception {
        assertTrue(exec("PlatformCoreCordova", "saveImage", "[{\"imgData\":\"" + PNG + "\"}]"));
        assertEquals("\"0\"", last().getMessage());
        // This save made the first recorded insert, which targets external images under Pictures
        // as PNG.
        ShadowContentResolver.InsertStatement insert = shadowOf(activity.getContentResolver()).getInsertStatements().get(0);
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, insert.getUri());
        assertEquals("Pictures", insert.getContentValues().getAsString(MediaStore.Images.Media.RELATIVE_PATH));
        assertEquals("image/png", insert.getContentValues().getAsString(MediaStore.Images.Media.MIME_TYPE));

        Uri entry = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 2); // the second insert
        // A one-element array lets the anonymous stream's close override set a flag that the test
        // can read.
        boolean[] closed = {false};
        // Registering a stream for the second insert's URI lets the test see whether the failing
        // save closes the stream it opened.
        shadowOf(activity.getContentResolver()).registerOutputStream(entry, new ByteArrayOutputStream() {
            @Override
            public void close() {
                closed[0] = true;
            }
        });
        // Undecodable data gives "-4" with ERROR, and the entry inserted for it has its stream
        // closed and is deleted.
        assertTrue(exec("PlatformCoreCordova", "saveImage", "[{\"imgData\":\"not base64 @@\"}]"));
        assertEquals("\"-4\"", last().getMessage());
        assertEquals(PluginResult.Status.ERROR.ordinal(), last().getStatus());
        assertTrue(closed[0]);
        assertEquals(Arrays.asList(entry), shadowOf(activity.getContentResolver()).getDeletedUris());
    }

    @Test
    public void unknownActionIsLeftToTheHost() throws Exception {
        // For an action the plugin does not know, exec answers false.
        assertFalse(exec("PlatformCoreCordova", "nosuch", "[]"));
    }
}
