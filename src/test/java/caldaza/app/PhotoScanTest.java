/*
 * Robolectric tests that drive MainAct's page bridge for the camera, album, picker dialog, picture
 * saving and QR scan, then check the JavaScript the activity evaluates back into the WebView. Each
 * action starts an activity for a result, sometimes after a permission request; the test reads the
 * recorded request and feeds an answer in through receiveResult. The helpers build real encoded
 * images, decode the image the page receives, and count gallery inserts in the shadow content
 * resolver.
 */
package caldaza.app;

import static android.app.Activity.RESULT_CANCELED;
import static android.app.Activity.RESULT_OK;
import static android.os.Looper.getMainLooper;
import static caldaza.app.TestPage.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Base64;

import androidx.appcompat.app.AlertDialog;

import org.json.JSONObject;
import org.json.JSONTokener;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.*;

import caldaza.app.activity.MainAct;
import caldaza.app.activity.ScanQRCodeActivity;

/** Photos (camera, album, picker), saving pictures and the QR scan, as the page drives them. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PhotoScanTest {
    /**
     * OK ends just after the comma that follows 'SUCCESS', and FAILED ends at the quote that opens
     * the failure message, so prefix checks and exact matches both line up with the callback's
     * arguments.
     */
    static final String JS = "javascript:onTakePictureOrOpenAlbumResult('", OK = JS + "SUCCESS',", FAILED = JS + "FAILED','";

    /**
     * A 4×4 bitmap compressed at quality 90 gives small bytes that start with the format's own
     * signature, which the tests check.
     */
    static byte[] image(CompressFormat format) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(format, 90, out);
        return out.toByteArray();
    }

    static byte[] pageImage(MainAct a, String type) throws Exception {
        String js = lastJs(a);
        assertTrue(js, js.startsWith(OK));
        // Dropping the OK prefix and the closing ')' leaves a quoted string literal; nextValue
        // unescapes it into JSON text, which is then parsed. A payload that is not a quoted string
        // fails the cast.
        JSONObject o = new JSONObject((String) new JSONTokener(js.substring(OK.length(), js.length() - 1)).nextValue());
        assertEquals(type, o.getString("type"));
        return Base64.decode(o.getString("data"), Base64.DEFAULT);
    }

    /**
     * Only inserts against the external images URI count, so other content-resolver writes do not
     * change the result.
     */
    static long galleryRows(Activity a) {
        return shadowOf(a.getContentResolver()).getInsertStatements().stream()
                .filter(s -> MediaStore.Images.Media.EXTERNAL_CONTENT_URI.equals(s.getUri())).count();
    }

    static Intent takePhoto(MainAct a) {
        // Mode 1 goes straight to the camera: the app asks for permissions with code 1002 and,
        // once they are granted, starts the capture with request code 1000.
        bridge(a).actionTakePictureOrOpenAlbum(1);
        answerPermissions(a, 1002, true);
        IntentForResult r = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(1000, r.requestCode);
        return r.intent;
    }

    @Test
    public void photoTakenReachesPageAsJpegAndGallery() throws Exception {
        MainAct a = start();
        // A cancelled capture has to produce the FAILED callback even though no file was written.
        shadowOf(a).receiveResult(takePhoto(a), RESULT_CANCELED, null);
        assertTrue(lastJs(a).startsWith(FAILED));
        Intent capture = takePhoto(a);
        // A camera app would write the photo to the EXTRA_OUTPUT URI itself, so the test writes a
        // JPEG there before it reports RESULT_OK.
        try (OutputStream os = a.getContentResolver().openOutputStream(capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT))) {
            os.write(image(CompressFormat.JPEG));
        }
        shadowOf(a).receiveResult(capture, RESULT_OK, null);
        byte[] jpeg = pageImage(a, "jpg");
        // The first two bytes are combined big-endian, and masking with 0xFF stops sign extension:
        // 0xFF << 8 | 0xD8 gives 0xFFD8, the JPEG start marker.
        assertEquals(0xFFD8, (jpeg[0] & 0xFF) << 8 | jpeg[1] & 0xFF);
        assertEquals(1, galleryRows(a));
    }

    @Test
    public void pngFromAlbumReachesPageAsPng() throws Exception {
        MainAct a = start();
        byte[] png = image(CompressFormat.PNG);
        Uri uri = Uri.parse("content://media/external/images/media/7");
        shadowOf(a.getContentResolver()).registerInputStreamSupplier(uri, () -> new ByteArrayInputStream(png));
        // Mode 2 opens the album straight away, with no permission request, using request code
        // 1001.
        bridge(a).actionTakePictureOrOpenAlbum(2);
        IntentForResult r = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(1001, r.requestCode);
        shadowOf(a).receiveResult(r.intent, RESULT_OK, new Intent().setData(uri));
        // In a PNG, bytes 1 to 3 of the signature spell "PNG".
        assertEquals("PNG", new String(pageImage(a, "png"), 1, 3));
        // RESULT_OK with no data URI must give the exact failure callback, not a success.
        shadowOf(a).receiveResult(r.intent, RESULT_OK, new Intent());
        assertEquals(FAILED + "获取图片异常')", lastJs(a));
        shadowOf(a).receiveResult(r.intent, RESULT_CANCELED, null);
        assertTrue(lastJs(a).startsWith(FAILED));
    }

    /** The page asks for the picker from its bridge thread. */
    static AlertDialog picker(MainAct a) throws InterruptedException {
        // Evaluating an empty script resets the last evaluated JavaScript, so a later FAILED check
        // can only pass on a call made after this dialog opened.
        webView(a).evaluateJavascript("", null);
        // The request comes from another thread, as it would from the page's bridge thread; after
        // join, idling the main looper runs whatever the app posted to show the dialog.
        Thread bridgeThread = new Thread(() -> bridge(a).actionTakePictureOrOpenAlbum(0));
        bridgeThread.start();
        bridgeThread.join();
        shadowOf(getMainLooper()).idle();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void pickerOffersAlbumCameraAndCancel() throws Exception {
        MainAct a = start();
        // Item 0 opens the album through a chooser with code 1001, and item 1 leads to the
        // camera's permission request, code 1002.
        picker(a).getListView().performItemClick(null, 0, 0);
        IntentForResult r = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(1001, r.requestCode);
        assertEquals(Intent.ACTION_CHOOSER, r.intent.getAction());
        picker(a).getListView().performItemClick(null, 1, 1);
        assertEquals(1002, shadowOf(a).getLastRequestedPermission().requestCode);
        // The negative button and a plain cancel must each send the FAILED callback, so the page
        // is never left waiting.
        picker(a).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(getMainLooper()).idle();
        assertTrue(lastJs(a).startsWith(FAILED));
        picker(a).cancel();
        shadowOf(getMainLooper()).idle();
        assertTrue(lastJs(a).startsWith(FAILED));
    }

    @Test
    public void savePictureGoesToGalleryAndEmptyDataFails() throws Exception {
        MainAct a = start();
        // Flag 0 is Base64.DEFAULT. A good JPEG returns SUCCESS, shows the success toast and adds
        // one gallery row.
        assertEquals("SUCCESS", bridge(a).actionSavePicture(Base64.encodeToString(image(CompressFormat.JPEG), 0)));
        assertEquals("图片保存成功", ShadowToast.getTextOfLatestToast());
        assertEquals(1, galleryRows(a));
        // An empty string, characters outside base64, and base64 text that is not an image each
        // return FAILED with the data-error toast, and the row count stays at 1.
        for (String notAnImage : new String[] {"", "%%%", "aGVsbG8="}) {
            assertEquals("FAILED", bridge(a).actionSavePicture(notAnImage));
            assertEquals("图片数据异常", ShadowToast.getTextOfLatestToast());
        }
        assertEquals(1, galleryRows(a));
    }

    @Test
    public void scanResultAndCancelledScanReachPage() throws Exception {
        MainAct a = start();
        // The scan uses request code 2000 and starts ScanQRCodeActivity in QR_CODE_MODE; building
        // the scanner from that intent shows it stays open instead of finishing.
        bridge(a).actionScanQRCode();
        IntentForResult r = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(2000, r.requestCode);
        assertEquals(ScanQRCodeActivity.class.getName(), r.intent.getComponent().getClassName());
        assertEquals("QR_CODE_MODE", r.intent.getStringExtra("SCAN_MODE"));
        assertFalse(Robolectric.buildActivity(ScanQRCodeActivity.class, r.intent).setup().get().isFinishing());
        // The result holds both quote kinds: it reaches the page inside double quotes, with the
        // inner double quote escaped and the single quote left as it is. A cancelled scan passes
        // an empty single-quoted string.
        shadowOf(a).receiveResult(r.intent, RESULT_OK, new Intent().putExtra("SCAN_RESULT", "a'b\"c"));
        assertEquals("javascript:actionScanQRCodeResult(\"a'b\\\"c\")", lastJs(a));
        shadowOf(a).receiveResult(r.intent, RESULT_CANCELED, null);
        assertEquals("javascript:actionScanQRCodeResult('')", lastJs(a));
    }
}
