/*
 * Covers scanning a page into a PDF: a generated photo goes through ScannerActivity's crop and
 * ImageProcessFragment's filters, and PDFMakeActivity turns the returned pages into a file on the
 * StubServer's drive. scan() delivers the picked photo, draws one frame and moves on to the filter
 * fragment, whose shown bitmap is then checked pixel by pixel with count(). Activities are built
 * by hand from the intents the previous screen started, and results are handed back with
 * receiveResult. Storage and location permissions are granted before each test.
 */
package com.pelnolix.activitys.scannerCrop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TabHost;

import com.pelnolix.Accounts;
import com.pelnolix.R;
import com.pelnolix.RunApp;
import com.pelnolix.activitys.Navigation2Activity;
import com.pelnolix.commonutils.internetrequest.BackendJobsTest;
import com.pelnolix.commonutils.internetrequest.BaseRequest;
import com.pelnolix.commonutils.internetrequest.api.FileApi;
import com.pelnolix.commonutils.models.File;
import com.pelnolix.commonutils.models.UserId;
import com.pelnolix.fragments.ImageProcessFragment;
import com.pelnolix.stubserver.StubServer;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.FileOutputStream;
import java.util.List;

/**
 * Scanning pages (ScannerActivity with ImageProcessFragment's filters) into a PDF that PDFMakeActivity
 * uploads to the cloud drive, reached from the cloud tab's menu.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = BackendJobsTest.LiteralAddresses.class)
public class ScanJobsTest {
    private Application app;

    @BeforeClass
    public static void startServer() throws Exception {
        StubServer.startForApp();
    }

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Granting these before every test lets the screens read the photo from storage and ask
        // for a location without a permission prompt.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.ACCESS_FINE_LOCATION);
    }

    /** A photo of a page: a dark block on a light sheet, left half reddish. */
    private static String photo() throws Exception {
        // The 200×300 sheet is light; the dark block covers x 60–139 and y 100–199, and the rest
        // of the left half (x below 100) is reddish. The file is overwritten on each call.
        Bitmap bitmap = Bitmap.createBitmap(200, 300, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.rgb(230, 225, 215));
        for (int x = 0; x < 200; x++) {
            for (int y = 0; y < 300; y++) {
                if (x >= 60 && x < 140 && y >= 100 && y < 200) bitmap.setPixel(x, y, Color.rgb(30, 40, 50));
                else if (x < 100) bitmap.setPixel(x, y, Color.rgb(240, 120, 110));
            }
        }
        java.io.File file = new java.io.File(Environment.getExternalStorageDirectory(), "page.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file.getPath();
    }

    /** The scanner opened by the caller: the photo picked, cropped as it is, the filter screen shown. */
    private static ImageProcessFragment scan(ActivityController<ScannerActivity> scanner) throws Exception {
        RunApp.settle();
        // The first activity started for a result is the photo picker; its intent is needed to
        // deliver the picked path back.
        Intent pick = shadowOf(scanner.get()).getNextStartedActivityForResult().intent;
        shadowOf(scanner.get()).receiveResult(pick, Activity.RESULT_OK, new Intent().putExtra("path", photo()));
        // A frame is drawn (Robolectric draws none): the crop handles order themselves there
        View screen = scanner.get().getWindow().getDecorView();
        screen.draw(new Canvas(Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888)));
        // btn_add accepts the crop as it is and brings up the fragment tagged "image_process".
        scanner.get().findViewById(R.id.btn_add).performClick();
        RunApp.settle();
        return (ImageProcessFragment) scanner.get().getSupportFragmentManager().findFragmentByTag("image_process");
    }

    private static Bitmap shown(ImageProcessFragment fragment) {
        // The image view must hold a BitmapDrawable; any other drawable fails the cast.
        return ((BitmapDrawable) ((ImageView) fragment.getView().findViewById(R.id.imageView)).getDrawable()).getBitmap();
    }

    /**
     * Counts pixels whose whole ARGB value equals the color, so near-black pixels are not counted.
     */
    private static int count(Bitmap bitmap, int color) {
        int n = 0;
        for (int x = 0; x < bitmap.getWidth(); x++) {
            for (int y = 0; y < bitmap.getHeight(); y++) {
                if (bitmap.getPixel(x, y) == color) n++;
            }
        }
        return n;
    }

    @Test
    public void blackAndWhiteScansBecomeAnUploadedPdf() throws Exception {
        UserId user = Accounts.signIn(app);
        ActivityController<Navigation2Activity> home = Robolectric.buildActivity(Navigation2Activity.class).setup();
        ((TabHost) home.get().findViewById(android.R.id.tabhost)).setCurrentTab(1);
        RunApp.settle();
        shadowOf(home.get()).clickMenuItem(R.id.menu_scan);
        // The started intent is taken from the application's queue and used to build
        // PDFMakeActivity by hand.
        Intent intent = shadowOf(app).getNextStartedActivity();
        PDFMakeActivity maker = Robolectric.buildActivity(PDFMakeActivity.class, intent).setup().get();
        RunApp.settle();
        ((RecyclerView) maker.findViewById(R.id.recyclerView)).getChildAt(0).performClick();
        Intent scan = shadowOf(maker).getNextStartedActivityForResult().intent;
        ActivityController<ScannerActivity> scanner = Robolectric.buildActivity(ScannerActivity.class, scan).setup();
        ImageProcessFragment process = scan(scanner);

        process.getView().findViewById(R.id.btn_bw).performClick();
        RunApp.settle();
        Bitmap page = shown(process);
        int black = count(page, Color.BLACK);
        int white = count(page, Color.WHITE);
        assertTrue(black > 0 && white > 0);
        // After the black-and-white filter every pixel is exactly black or white, and both occur.
        assertEquals(page.getWidth() * page.getHeight(), black + white);

        process.getView().findViewById(R.id.btn_submit).performClick();
        // Submitting finishes the scanner at once with a result intent.
        assertTrue(scanner.get().isFinishing());
        Intent result = shadowOf(scanner.get()).getResultIntent();
        // Two pages: the scan is added twice
        shadowOf(maker).receiveResult(scan, shadowOf(scanner.get()).getResultCode(), result);
        // Delivering the same result a second time adds a second page.
        shadowOf(maker).receiveResult(scan, Activity.RESULT_OK, result);
        shadowOf(maker).clickMenuItem(R.id.menu_make);
        // Making and uploading the PDF is asynchronous, so settling repeats up to ten times until
        // the maker finishes.
        for (int i = 0; i < 10 && !maker.isFinishing(); i++) RunApp.settle();

        assertEquals(app.getString(R.string.pdf_make_success), ShadowToast.getTextOfLatestToast());
        List<File> files = BaseRequest.retrofit.create(FileApi.class)
                .getFilesByOffset(user.userId, user.token, 0, 10, false).blockingFirst();
        // The newest file on the drive is the PDF, with 2 pages, and a
        // "com.pelnolix.activitys.refresh" broadcast tells other screens to reload.
        assertEquals("pdf", files.get(0).getFileType());
        assertEquals(2, files.get(0).getPageNumber());
        assertEquals("com.pelnolix.activitys.refresh", shadowOf(app).getBroadcastIntents().get(0).getAction());
    }

    @Test
    public void pageThatCantBeReadIsReportedAndKept() throws Exception {
        Accounts.signIn(app);
        PDFMakeActivity maker = Robolectric.buildActivity(PDFMakeActivity.class).setup().get();
        RunApp.settle();
        ((RecyclerView) maker.findViewById(R.id.recyclerView)).getChildAt(0).performClick();
        Intent scan = shadowOf(maker).getNextStartedActivityForResult().intent;
        // The suffix names a file that does not exist, so the page cannot be read when the PDF is
        // made.
        shadowOf(maker).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("path", photo() + ".gone"));
        shadowOf(maker).clickMenuItem(R.id.menu_make);
        RunApp.settle();
        // The failure is shown with pdf_make_fail and the maker stays open with its pages.
        assertEquals(app.getString(R.string.pdf_make_fail), ShadowToast.getTextOfLatestToast());
        assertFalse(maker.isFinishing());
    }

    @Test
    public void enhanceDrawsThePageEdgesAndOriginalUndoes() throws Exception {
        // Here the scanner is built without an intent, with no PDF maker behind it.
        ImageProcessFragment process = scan(Robolectric.buildActivity(ScannerActivity.class).setup());
        Bitmap page = shown(process);
        // The photo's block spans 30 % to 70 % of the width and a third to two thirds of the height
        int middle = page.getHeight() / 2;
        // For a 200-wide page this is 200 × 3 / 10 = 60, the block's left edge; middle is 300 / 2
        // = 150.
        int blockLeft = page.getWidth() * 3 / 10;
        process.getView().findViewById(R.id.btn_enhance).performClick();
        RunApp.settle();
        page = shown(process);
        assertEquals(page.getWidth() * page.getHeight(), count(page, Color.BLACK) + count(page, Color.WHITE));
        // The inside of the block and the plain sheet near the left border both become white, so
        // only edges are drawn.
        assertEquals(Color.WHITE, page.getPixel(page.getWidth() / 2, middle));
        assertEquals(Color.WHITE, page.getPixel(2, middle));
        int edge = 0;
        // Some pixel within 8 of the block's left edge on the middle row must be black.
        for (int x = blockLeft - 8; x <= blockLeft + 8; x++) if (page.getPixel(x, middle) == Color.BLACK) edge++;
        assertTrue(edge > 0);

        process.getView().findViewById(R.id.btn_origin).performClick();
        RunApp.settle();
        // Undoing restores the photo: the block's color has red 30, below 100.
        assertTrue(Color.red(shown(process).getPixel(page.getWidth() / 2, middle)) < 100);
    }
}
