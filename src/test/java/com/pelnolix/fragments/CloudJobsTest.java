/*
 * Drives the cloud drive tab and the trash, label, offline and rename screens it opens, through
 * real activities, fragments and services under Robolectric, against the server that
 * StubServer.startForApp brings up. signIn gives each test a new user and grants storage and
 * location permissions. Files then reach that user's drive in one of two ways: straight through
 * OssUploader (upload), or through the tab's own UploadService path (uploadThroughService). After
 * each click or menu item, RunApp.settle lets pending work finish, and results are read both from
 * the views (shownNames, RunApp.texts) and from the server through FileApi (serverFiles). home
 * holds the Navigation2Activity that openCloudTab opened last, and open builds whichever activity
 * the app asked to start next.
 */
package com.pelnolix.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.RecyclerView;
import android.text.format.Formatter;
import android.view.View;
import android.widget.EditText;
import android.widget.TabHost;
import android.widget.TextView;

import com.lowagie.text.Document;
import com.lowagie.text.Paragraph;
import com.lowagie.text.pdf.PdfWriter;
import com.pelnolix.Accounts;
import com.pelnolix.R;
import com.pelnolix.RunApp;
import com.pelnolix.activitys.Navigation2Activity;
import com.pelnolix.activitys.yinpan.LabelManagementActivity;
import com.pelnolix.activitys.yinpan.OfflineFileActivity;
import com.pelnolix.activitys.yinpan.TrashActivity;
import com.pelnolix.activitys.yinpan.YinPanViaLabelActivity;
import com.pelnolix.adapters.TrashFileAdapter;
import com.pelnolix.commonutils.internetrequest.BackendJobsTest;
import com.pelnolix.commonutils.internetrequest.BaseRequest;
import com.pelnolix.commonutils.internetrequest.api.FileApi;
import com.pelnolix.commonutils.models.File;
import com.pelnolix.commonutils.models.StorageInfo;
import com.pelnolix.commonutils.models.UserId;
import com.pelnolix.commonutils.storage.UserPreferences;
import com.pelnolix.helpers.OssUploader;
import com.pelnolix.services.DownloadService;
import com.pelnolix.services.UploadService;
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
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * The cloud drive tab (CloudFragment, tab 2 of Navigation2Activity) and the screens it opens,
 * against the stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = BackendJobsTest.LiteralAddresses.class)
public class CloudJobsTest {
    private Application app;
    private UserId user;
    private FileApi files;
    /**
     * Replaced by each openCloudTab call, so after a second call it is the newer screen, not the
     * first.
     */
    private ActivityController<Navigation2Activity> home;

    @BeforeClass
    public static void startServer() throws Exception {
        StubServer.startForApp();
    }

    @Before
    public void signIn() {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.ACCESS_FINE_LOCATION);
        // Tests rely on this user's drive starting empty, as in the count of 1 expected after the
        // first upload.
        user = Accounts.signIn(app);
        files = BaseRequest.retrofit.create(FileApi.class);
    }

    private static java.io.File picture(String name) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(40, 60, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.rgb(200, 120, 40));
        // The fill plus one pixel from nanoTime, with 0xff000000 ORed in to keep it opaque, gives
        // each picture different bytes. NATIVE graphics mode makes compress write a real PNG.
        bitmap.setPixel(3, 4, (int) (System.nanoTime() | 0xff000000));
        // Written to external storage, which the READ_EXTERNAL_STORAGE grant in signIn lets the
        // app read.
        java.io.File file = new java.io.File(Environment.getExternalStorageDirectory(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    private static void await(Callable<Boolean> done) throws Exception {
        // Up to 300 rounds of 50 ms, about 15 s, idling the main looper each round. The final
        // assert fails the test if the condition never became true.
        for (int i = 0; i < 300 && !done.call(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertTrue(done.call());
    }

    /** Opens the home screen with this intent and taps the cloud tab. */
    private CloudFragment openCloudTab(Intent intent) throws Exception {
        home = Robolectric.buildActivity(Navigation2Activity.class, intent).setup();
        ((TabHost) home.get().findViewById(android.R.id.tabhost)).setCurrentTab(1);
        // Lets the tab's first load finish before the fragment is looked up by its tag.
        RunApp.settle();
        return (CloudFragment) home.get().getSupportFragmentManager().findFragmentByTag("tab2");
    }

    /** The next start of this service that the app asked for (the others, and bindings, are skipped). */
    private static Intent startedService(Class<?> type) {
        Intent intent;
        do {
            // Each call uses up one queued intent, so the skipped intents are gone for later calls
            // too.
            intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        } while (!intent.getComponent().getClassName().equals(type.getName()) || intent.getExtras() == null);
        return intent;
    }

    /** The file names of the tab's rows, top to bottom. */
    private List<String> shownNames(CloudFragment tab) {
        RecyclerView list = tab.getView().findViewById(R.id.recyclerView);
        List<String> names = new ArrayList<>();
        // Only rows that are laid out are children, so a list taller than the screen yields only
        // its visible names; children without tv_name are skipped.
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView name = list.getChildAt(i).findViewById(R.id.tv_name);
            if (name != null) names.add(name.getText().toString());
        }
        return names;
    }

    private List<File> serverFiles(boolean trashed) {
        // Offset 0 and limit 100, more files than any test puts on the drive; trashed picks the
        // trash or the live list.
        return files.getFilesByOffset(user.userId, user.token, 0, 100, trashed).blockingFirst();
    }

    @Test
    public void sharedPictureIsUploadedAndListed() throws Exception {
        // The system binds and starts UploadService for the tab
        UploadService service = Robolectric.buildService(UploadService.class).create().get();
        // bindService for UploadService now hands out this one service's binder, so every screen
        // talks to the same instance whose commands the test runs.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, UploadService.class),
                service.onBind(null));
        // The tab of the screen already open, bound by an upload of its own
        CloudFragment first = openCloudTab(new Intent());
        // The first upload is what makes the tab ask for UploadService.
        first.addImage(Uri.fromFile(picture("own.png")));
        uploadThroughService(service, 1);
        java.io.File shared = picture("shared.png");
        // A second screen, opened as a share target for the picture, uploads it on its own.
        CloudFragment tab = openCloudTab(new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM, Uri.fromFile(shared)));

        uploadThroughService(service, 2);
        // Files are listed newest first, so the shared picture is at 0.
        File uploaded = serverFiles(false).get(0);
        // The listed name drops the extension, and one picture counts as one page.
        assertEquals("shared", uploaded.getFileName());
        assertEquals(1, uploaded.getPageNumber());
        RunApp.settle();
        assertTrue(shownNames(tab).contains("shared"));
        // The toast joins the local file name, extension kept, with the finish text.
        assertEquals("shared.png" + app.getString(R.string.yinpan_finish_upload), ShadowToast.getTextOfLatestToast());
        // The storage line follows the upload
        StorageInfo storage = files.getStorageInfo(user.userId, user.token).blockingFirst();
        assertEquals(app.getString(R.string.yinpan_storage, Formatter.formatFileSize(app, storage.usedInByte),
                Formatter.formatFileSize(app, storage.maxStorageInByte)),
                ((TextView) tab.getView().findViewById(R.id.tv_storage)).getText().toString());

        // Once the sharing screen is closed, the first tab hears its next upload again
        home.pause().stop().destroy();
        first.addImage(Uri.fromFile(picture("later.png")));
        uploadThroughService(service, 3);
        RunApp.settle();
        assertTrue(shownNames(first).contains("later"));
    }

    /** Runs the upload that the app started UploadService for, until the server holds this many files. */
    private void uploadThroughService(UploadService service, final int count) throws Exception {
        // The intent the app sent is fed to onStartCommand by hand, because this test-built
        // service is not started by Robolectric.
        service.onStartCommand(startedService(UploadService.class), 0, 1);
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Counts live files on the server, so the wait ends when the upload is stored, not
                // when the views change; callers settle on their own afterwards.
                return serverFiles(false).size() == count;
            }
        });
    }

    /** A file of this user's cloud drive, uploaded through the app's OssUploader. */
    private File upload(java.io.File local) {
        // Goes straight to the server, not through the tab, so a tab sees these files only when it
        // loads.
        String json = OssUploader.uploadFile(local.getPath(), 0, app, user).blockingFirst();
        return BaseRequest.gson.fromJson(json, File.class);
    }

    private View row(CloudFragment tab, int position) {
        // findViewHolderForAdapterPosition gives null for positions not laid out, so only visible
        // rows can be used.
        return ((RecyclerView) tab.getView().findViewById(R.id.recyclerView))
                .findViewHolderForAdapterPosition(position).itemView;
    }

    /** Builds the next activity that the app started, checking that it is of this type. */
    private <T extends Activity> ActivityController<T> open(Class<T> type) {
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup();
    }

    @Test
    @Config(qualifiers = "h1400dp")
    public void filesAreListedTenAPageWithTheStorageUsed() throws Exception {
        // Uploaded from p0 first to p11 last.
        for (int i = 0; i < 12; i++) upload(picture("p" + i + ".png"));
        CloudFragment tab = openCloudTab(new Intent());
        // Newest first, with all 12 shown. The tall h1400dp screen lays every row out, which
        // shownNames needs because it reads only laid-out children.
        assertEquals(Arrays.asList("p11", "p10", "p9", "p8", "p7", "p6", "p5", "p4", "p3", "p2", "p1", "p0"), shownNames(tab));
        StorageInfo storage = files.getStorageInfo(user.userId, user.token).blockingFirst();
        assertEquals(app.getString(R.string.yinpan_storage, Formatter.formatFileSize(app, storage.usedInByte),
                Formatter.formatFileSize(app, storage.maxStorageInByte)),
                ((TextView) tab.getView().findViewById(R.id.tv_storage)).getText().toString());
    }

    @Test
    public void sortedByNameOrTimeFromTheMenu() throws Exception {
        for (String name : new String[]{"b", "a", "c"}) upload(picture(name + ".png"));
        CloudFragment tab = openCloudTab(new Intent());
        // The first name sort is descending (c, b, a), and a second tap flips it to a, b, c.
        shadowOf(home.get()).clickMenuItem(R.id.menu_sort_name);
        RunApp.settle();
        assertEquals(Arrays.asList("c", "b", "a"), shownNames(tab));
        shadowOf(home.get()).clickMenuItem(R.id.menu_sort_name);
        RunApp.settle();
        assertEquals(Arrays.asList("a", "b", "c"), shownNames(tab));
        // Time sort puts the newest upload first: uploaded b, a, c gives c, a, b.
        shadowOf(home.get()).clickMenuItem(R.id.menu_sort_time);
        RunApp.settle();
        assertEquals(Arrays.asList("c", "a", "b"), shownNames(tab));
    }

    @Test
    public void renamedThroughTheRowDialog() throws Exception {
        File file = upload(picture("scan.png"));
        CloudFragment tab = openCloudTab(new Intent());
        // The rename button sits in the row itself; row 0 is the only file.
        row(tab, 0).findViewById(R.id.ll_rename).performClick();
        RunApp.settle();
        DialogFragment dialog = (DialogFragment) home.get().getSupportFragmentManager().findFragmentByTag("rename");
        ((EditText) dialog.getDialog().findViewById(R.id.et_name)).setText("lecture 3");
        ((AlertDialog) dialog.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        RunApp.settle();
        // The new name is both on the server and in the top row.
        assertEquals("lecture 3", files.getFile(user.userId, file.getInspaceUserFileId(), user.token).blockingFirst().getFileName());
        assertEquals("lecture 3", shownNames(tab).get(0));
    }

    @Test
    public void renameDialogOpenWhenTheScreenIsRecreatedCloses() throws Exception {
        upload(picture("notes.png"));
        CloudFragment tab = openCloudTab(new Intent());
        row(tab, 0).findViewById(R.id.ll_rename).performClick();
        RunApp.settle();
        // Rotation: the restored dialog has no file or listener to rename with
        home.recreate();
        RunApp.settle();
        DialogFragment dialog = (DialogFragment) home.get().getSupportFragmentManager().findFragmentByTag("rename");
        // Either the fragment is gone or it holds no dialog; both count as closed.
        assertTrue(dialog == null || dialog.getDialog() == null);
    }

    @Test
    public void trashedFilesAreRestoredOrDeletedForever() throws Exception {
        upload(picture("kept.png"));
        CloudFragment tab = openCloudTab(new Intent());
        // Deleting from the tab moves the file to the server's trash list and takes it off the
        // tab.
        row(tab, 0).findViewById(R.id.ll_delete).performClick();
        RunApp.settle();
        assertEquals("kept", serverFiles(true).get(0).getFileName());
        assertFalse(shownNames(tab).contains("kept"));

        // Restored in the trash, the file is back in the tab when it shows again
        shadowOf(home.get()).clickMenuItem(R.id.menu_trash);
        // The menu started TrashActivity. home is paused and stopped as it would be beneath that
        // screen, so the later restart and resume make it show again.
        home.pause().stop();
        ActivityController<TrashActivity> trash = open(TrashActivity.class);
        RunApp.settle();
        RecyclerView trashList = trash.get().findViewById(R.id.recyclerView);
        // Ticks the only trashed file before restoring it.
        trashList.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.cb_selected).performClick();
        trash.get().findViewById(R.id.ll_restore).performClick();
        RunApp.settle();
        assertTrue(serverFiles(true).isEmpty());
        // The trash list empties without a reload.
        assertEquals(0, trashList.getAdapter().getItemCount());
        trash.pause().stop().destroy();
        // Back from the trash, the tab shows the restored file.
        home.restart().resume();
        RunApp.settle();
        assertTrue(shownNames(tab).contains("kept"));

        // Deleted forever after the confirmation
        row(tab, 0).findViewById(R.id.ll_delete).performClick();
        RunApp.settle();
        shadowOf(home.get()).clickMenuItem(R.id.menu_trash);
        trash = open(TrashActivity.class);
        RunApp.settle();
        trashList = trash.get().findViewById(R.id.recyclerView);
        trashList.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.cb_selected).performClick();
        trash.get().findViewById(R.id.ll_fully_delete).performClick();
        // A full delete asks first, and the positive button confirms it.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        RunApp.settle();
        assertTrue(serverFiles(true).isEmpty());
        // The file is gone from both the trash and the live list.
        assertTrue(serverFiles(false).isEmpty());
    }

    @Test
    public void trashOfFilesWithEqualTimesIsListedNewestFirst() throws Exception {
        openCloudTab(new Intent());
        shadowOf(home.get()).clickMenuItem(R.id.menu_trash);
        ActivityController<TrashActivity> trash = open(TrashActivity.class);
        RunApp.settle();
        // 32 files owned in three seconds, in the order they were trashed
        String seconds = "12011112000001110000120122010200";
        List<File> trashed = new ArrayList<>();
        for (char second : seconds.toCharArray()) {
            // Gson reads the single-quoted JSON, and each digit becomes the second of that file's
            // owned time.
            trashed.add(BaseRequest.gson.fromJson("{'fileName':'f','ownedTime':'2017-01-01T00:00:0" + second + "Z'}", File.class));
        }
        TrashFileAdapter adapter = (TrashFileAdapter) ((RecyclerView) trash.get().findViewById(R.id.recyclerView)).getAdapter();
        // The files go straight to the adapter, with no server involved.
        adapter.setFiles(trashed);
        adapter.selectAll();
        StringBuilder shown = new StringBuilder();
        // getTime() / 1000 % 10 recovers each file's second digit, in the order selected.
        for (File file : adapter.getSelectedFiles()) shown.append(file.getOwnedTime().getTime() / 1000 % 10);
        // 6 twos, 11 ones and 15 zeros, the counts in the input, newest second first. The order
        // among files with equal times is not checked.
        assertEquals("22222211111111111000000000000000", shown.toString());
    }

    @Test
    public void labelShowsItsFiles() throws Exception {
        upload(picture("photo.png"));
        java.io.File pdf = new java.io.File(Environment.getExternalStorageDirectory(), "essay.pdf");
        Document document = new Document();
        PdfWriter.getInstance(document, new FileOutputStream(pdf));
        document.open();
        // nanoTime text makes this PDF's bytes new; as a non-picture, it must not show under the
        // picture label.
        document.add(new Paragraph("essay " + System.nanoTime()));
        document.close();
        upload(pdf);
        openCloudTab(new Intent());
        shadowOf(home.get()).clickMenuItem(R.id.menu_label);
        ActivityController<LabelManagementActivity> labels = open(LabelManagementActivity.class);
        RunApp.settle();
        RecyclerView grid = labels.get().findViewById(R.id.recyclerView);
        View picturesLabel = null;
        for (int i = 0; i < grid.getChildCount(); i++) {
            // Picks the label row whose texts include "图片"; if several match, the last one wins.
            if (RunApp.texts(grid.getChildAt(i), new ArrayList<String>()).contains("图片")) picturesLabel = grid.getChildAt(i);
        }
        picturesLabel.performClick();
        ActivityController<YinPanViaLabelActivity> labelled = open(YinPanViaLabelActivity.class);
        RunApp.settle();
        RecyclerView list = labelled.get().findViewById(R.id.recyclerView);
        List<String> shown = RunApp.texts(list, new ArrayList<String>());
        // Only the picture is listed under this label.
        assertTrue(shown.contains("photo"));
        assertFalse(shown.contains("essay"));

        // A row's delete button moves the file to the trash
        list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.ll_delete).performClick();
        RunApp.settle();
        assertEquals("photo", serverFiles(true).get(0).getFileName());
        assertFalse(RunApp.texts(list, new ArrayList<String>()).contains("photo"));
    }

    @Test
    public void downloadedForOfflineUseAndOpened() throws Exception {
        upload(picture("map.png"));
        CloudFragment tab = openCloudTab(new Intent());
        row(tab, 0).findViewById(R.id.ll_download).performClick();
        // The download button asked for DownloadService; the test builds the service with that
        // intent and runs it.
        Robolectric.buildService(DownloadService.class, startedService(DownloadService.class)).create().startCommand(0, 1);
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Waits until the service has recorded the file as offline.
                return UserPreferences.getOfflineFiles(app) != null;
            }
        });
        shadowOf(home.get()).clickMenuItem(R.id.menu_offline);
        ActivityController<OfflineFileActivity> offline = open(OfflineFileActivity.class);
        RunApp.settle();
        RecyclerView list = offline.get().findViewById(R.id.recyclerView);
        assertEquals("map", RunApp.texts(list, new ArrayList<String>()).get(0));
        // Tapping the offline row asks the system to view the file with the picture's MIME type.
        list.getChildAt(0).performClick();
        Intent view = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("image/png", view.getType());
        // With no app installed for the type, the tap says so instead of crashing
        shadowOf(app).checkActivities(true);
        list.getChildAt(0).performClick();
        shadowOf(app).checkActivities(false);
        assertEquals(app.getString(R.string.yinpan_offline_cannot_open), ShadowToast.getTextOfLatestToast());
        // The viewed path is the downloaded copy, and deleting it sets up the next tap.
        assertTrue(new java.io.File(view.getData().getPath()).delete());
        // Gone from the device, the file leaves the offline list when tapped
        list.getChildAt(0).performClick();
        assertEquals(app.getString(R.string.yinpan_offline_deleted), ShadowToast.getTextOfLatestToast());
        // The offline list is now empty rather than null.
        assertTrue(UserPreferences.getOfflineFiles(app).isEmpty());

        // Opening the row shows the server's PDF preview of the picture
        row(tab, 0).findViewById(R.id.primaryContentView).performClick();
        Robolectric.buildService(DownloadService.class, startedService(DownloadService.class)).create().startCommand(0, 2);
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Ends once the service has started a viewer.
                return shadowOf(app).peekNextStartedActivity() != null;
            }
        });
        view = shadowOf(app).getNextStartedActivity();
        assertEquals("application/pdf", view.getType());
        // The file read is a real PDF, starting with the %PDF header.
        assertTrue(new String(Files.readAllBytes(Paths.get(view.getData().getPath()))).startsWith("%PDF"));
    }
}
