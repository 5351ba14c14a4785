package com.brisavik.isoccercoach;

import static com.brisavik.isoccercoach.ProfileLevelsCompareTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Fragment;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ViewFlipper;

import com.brisavik.isoccercoach.fragments.ComposeMessageFragment;
import com.brisavik.isoccercoach.fragments.FeedCommentsFragment;
import com.brisavik.isoccercoach.fragments.TeamFeedFragment;
import com.brisavik.isoccercoach.model.FeedItem;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;

import javax.imageio.ImageIO;

/**
 * The team feed with likes, comments, and posting a message.
 */
public class FeedTest extends AppRunner {

    @Test
    public void theFeedShowsItsItemsAndALikeCanBeUndone() {
        NavDrawerActivity drawer = signIn();
        // The feed is drawer row 2, and this test needs at least two loaded rows.
        ListView feed = loadedList(pickSection(drawer, 2), R.id.team_feed_list_view, 2);
        View first = row(feed, 0);
        assertEquals("Casey Morgan", text(first, R.id.feed_item_player_name));
        assertEquals("Great practice today, team!", text(first, R.id.feed_item_story_text));
        assertEquals("1", text(first, R.id.feed_item_comments_button));
        // The first row shows one comment and a time of a day ago.
        assertEquals("a day", text(first, R.id.feed_item_time_ago));
        View second = row(feed, 1);
        // The second item carries 25 points and is not yet liked.
        assertEquals("+25", text(second, R.id.feed_item_points_label));
        assertEquals("Like", text(second, R.id.feed_item_like_button));

        // The like is confirmed asynchronously, so a fresh binding of row 1 is polled until its
        // button reads Liked.
        second.findViewById(R.id.feed_item_like_button).performClick();
        waitFor("liked", () -> text(row(feed, 1), R.id.feed_item_like_button).equals("Liked"));
        // The like raised the count from 0 to 1, and the app confirmed it with a toast.
        assertEquals("1", text(row(feed, 1), R.id.feed_item_likes_button));
        assertEquals("story liked", ShadowToast.getTextOfLatestToast());

        // A second tap, on a fresh binding, undoes the like, and the count falls back to 0.
        row(feed, 1).findViewById(R.id.feed_item_like_button).performClick();
        waitFor("unliked", () -> text(row(feed, 1), R.id.feed_item_like_button).equals("Like"));
        assertEquals("0", text(row(feed, 1), R.id.feed_item_likes_button));
    }

    @Test
    public void commentsShowTheItemFirstAndANewCommentAppears() {
        NavDrawerActivity drawer = signIn();
        Fragment comments = openComments(drawer);
        ListView list = (ListView) comments.getView().findViewById(R.id.feed_comments_list_view);
        // Row 0 of the comments list repeats the feed item's own text, and the comments proper
        // start at row 1.
        assertEquals("Great practice today, team!", text(row(list, 0), R.id.comment_text));
        assertEquals("Ben Okafor", text(row(list, 1), R.id.comment_user_name));

        // An empty comment is refused during the tap itself with a toast.
        comments.getView().findViewById(R.id.feed_comments_submit_button).performClick();
        assertEquals("Please type a message to leave a comment", ShadowToast.getTextOfLatestToast());

        EditText field = (EditText) comments.getView().findViewById(R.id.feed_comments_message_text);
        field.setText("See you Friday");
        comments.getView().findViewById(R.id.feed_comments_submit_button).performClick();
        // Posting adds the new comment as the third row, index 2, and clears the text field.
        loadedList(comments, R.id.feed_comments_list_view, 3);
        assertEquals("See you Friday", text(row(list, 2), R.id.comment_text));
        assertEquals("", field.getText().toString());
    }

    @Test
    public void aMessageIsPostedToTheFeedAndAnEmptyOneIsRefused() {
        NavDrawerActivity drawer = signIn();
        Fragment compose = openCompose(drawer);
        // An empty message is refused with the same toast text as an empty comment.
        compose.getView().findViewById(R.id.compose_view_submit_button).performClick();
        assertEquals("Please type a message to leave a comment", ShadowToast.getTextOfLatestToast());

        ((EditText) compose.getView().findViewById(R.id.compose_view_message_text)).setText("Match on Saturday");
        compose.getView().findViewById(R.id.compose_view_submit_button).performClick();
        FeedItem posted = newestAfterPosting(drawer);
        assertEquals("Match on Saturday", posted.description);
        // With no photo, the story image holds the text null.
        assertEquals("null", posted.storyImage);
    }

    @Test
    public void aMessageWithAGalleryPhotoCarriesTheImage() throws Exception {
        NavDrawerActivity drawer = signIn();
        Fragment compose = openCompose(drawer);
        // An 8 by 4 PNG in a temp file serves as the photo picked from the gallery.
        File photo = File.createTempFile("photo", ".png");
        ImageIO.write(new BufferedImage(8, 4, BufferedImage.TYPE_INT_RGB), "png", photo);
        pickFromGallery(drawer, compose, photo);
        // A photo that loads makes the preview visible.
        assertEquals(View.VISIBLE, compose.getView().findViewById(R.id.compose_view_selected_photo_image_view).getVisibility());

        ((EditText) compose.getView().findViewById(R.id.compose_view_message_text)).setText("Team photo");
        compose.getView().findViewById(R.id.compose_view_submit_button).performClick();
        FeedItem posted = newestAfterPosting(drawer);
        assertEquals("Team photo", posted.description);
        // The app sends the photo as a JPEG stretched to 1024x768; the feed serves those bytes.
        try (InputStream stored = new URL(posted.storyImage).openStream()) {
            BufferedImage image = ImageIO.read(stored);
            assertEquals(1024, image.getWidth());
            assertEquals(768, image.getHeight());
        }
        ListView feed = (ListView) content(drawer).getView().findViewById(R.id.team_feed_list_view);
        ImageView story = (ImageView) row(feed, 0).findViewById(R.id.feed_item_story_image);
        // The feed row then shows the photo: the test polls until the story image is a bitmap not
        // made from the uploading placeholder.
        waitFor("the story image", () -> story.getDrawable() instanceof BitmapDrawable
                && shadowOf(story.getDrawable()).getCreatedFromResId() != R.drawable.ic_uploading_placeholder);
    }

    @Test
    public void screensLeftBeforeTheirRepliesGoOnWithoutThem() {
        NavDrawerActivity drawer = signIn();
        Fragment comments = openComments(drawer);
        ListView list = (ListView) comments.getView().findViewById(R.id.feed_comments_list_view);
        ((EditText) comments.getView().findViewById(R.id.feed_comments_message_text)).setText("See you Friday");
        comments.getView().findViewById(R.id.feed_comments_submit_button).performClick();
        // The comment is sent and the screen is popped at once, so the reply arrives after the
        // fragment is gone; the list held here must still grow to three rows.
        drawer.getFragmentManager().popBackStackImmediate();
        waitFor("the comment after leaving", () -> list.getAdapter().getCount() == 3);

        Fragment compose = openCompose(drawer);
        ((EditText) compose.getView().findViewById(R.id.compose_view_message_text)).setText("Bring water");
        compose.getView().findViewById(R.id.compose_view_submit_button).performClick();
        ViewFlipper flipper = (ViewFlipper) compose.getView().findViewById(R.id.compose_view_flipper);
        // The same holds for a message: after the compose screen is popped, its flipper must
        // return to the button bar when the reply arrives.
        drawer.getFragmentManager().popBackStackImmediate();
        waitFor("the message after leaving", () -> flipper.getCurrentView().getId() == R.id.compose_view_button_bar);
        ListView reloaded = loadedList(content(drawer), R.id.team_feed_list_view, 2);

        // With the server stopped, the comment screen is opened and then left.
        api.stop();
        row(reloaded, 0).findViewById(R.id.feed_item_comment_button).performClick();
        // This puts the comment screen in place without idling the main looper, so none of its
        // failures is handled before the pop.
        drawer.getFragmentManager().executePendingTransactions();
        drawer.getFragmentManager().popBackStackImmediate();
        waitForFailedRequests(2);
        // Once two requests have failed, the feed is still the screen shown, so failures that come
        // after leaving do not disturb it.
        assertTrue(content(drawer) instanceof TeamFeedFragment);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void aPhotoThatIsNotAnImageIsRefusedAndACameraPhotoOutlivesARestart() throws Exception {
        NavDrawerActivity drawer = signIn();
        Fragment compose = openCompose(drawer);
        File notes = File.createTempFile("notes", ".txt");
        Files.write(notes.toPath(), "not a photo".getBytes());
        pickFromGallery(drawer, compose, notes);
        assertEquals("Failed to load", ShadowToast.getTextOfLatestToast());
        // The text file gives Failed to load, and the preview stays hidden.
        assertEquals(View.INVISIBLE, compose.getView().findViewById(R.id.compose_view_selected_photo_image_view).getVisibility());

        ShadowPackageManager packages = shadowOf(drawer.getPackageManager());
        // The camera feature, together with an activity answering ACTION_IMAGE_CAPTURE in the
        // default category, gives the take-photo tap a handler.
        packages.setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        ComponentName camera = new ComponentName("com.example.camera", "com.example.camera.Capture");
        packages.addActivityIfNotPresent(camera);
        IntentFilter capturing = new IntentFilter(MediaStore.ACTION_IMAGE_CAPTURE);
        capturing.addCategory(Intent.CATEGORY_DEFAULT);
        packages.addIntentFilterForActivity(camera, capturing);
        // Mounted external storage and an existing pictures folder let the app create the output
        // file for the capture.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).mkdirs();
        compose.getView().findViewById(R.id.compose_view_take_photo_button).performClick();
        Intent capture = shadowOf(drawer).getNextStartedActivityForResult().intent;
        Uri output = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The capture intent names the file the camera should write, and the test writes an 8 by 4
        // JPEG there itself.
        ImageIO.write(new BufferedImage(8, 4, BufferedImage.TYPE_INT_RGB), "jpg", new File(output.getPath()));
        // The activity is recreated before the result arrives, as when the system kills the app
        // behind the camera, and the result goes to the new instance.
        NavDrawerActivity restored = recreate(drawer);
        int toasts = ShadowToast.shownToastCount();
        shadowOf(restored).receiveResult(capture, Activity.RESULT_OK, null);
        // An unchanged toast count means no Failed to load message, so the restored screen still
        // knew the photo's path and loaded it.
        assertEquals("the photo loads with no message", toasts, ShadowToast.shownToastCount());
    }

    /** From the feed, opens the first item's comments and waits for them. */
    private static Fragment openComments(NavDrawerActivity drawer) {
        // This waits for two feed rows and opens the first item's comments, then waits for two
        // comment rows: the item itself and its one comment.
        ListView feed = loadedList(pickSection(drawer, 2), R.id.team_feed_list_view, 2);
        row(feed, 0).findViewById(R.id.feed_item_comment_button).performClick();
        Fragment comments = content(drawer);
        assertTrue(comments instanceof FeedCommentsFragment);
        loadedList(comments, R.id.feed_comments_list_view, 2);
        return comments;
    }

    /** Taps the gallery button and returns the given file as the picked item. */
    private static void pickFromGallery(NavDrawerActivity drawer, Fragment compose, File picked) {
        compose.getView().findViewById(R.id.compose_view_photo_library_button).performClick();
        // The gallery tap starts a chooser for a result, and replying OK with the file's URI as
        // data acts as the user's pick.
        Intent chooser = shadowOf(drawer).getNextStartedActivityForResult().intent;
        shadowOf(drawer).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
    }

    private static Fragment openCompose(NavDrawerActivity drawer) {
        // Opens the feed from drawer row 2 and taps its compose button.
        pickSection(drawer, 2).getView().findViewById(R.id.team_feed_compose_button).performClick();
        Fragment compose = content(drawer);
        assertTrue(compose instanceof ComposeMessageFragment);
        return compose;
    }

    /** Waits for the post to return to the feed and gives its newest item. */
    private static FeedItem newestAfterPosting(NavDrawerActivity drawer) {
        waitFor("back on the feed", () -> !(content(drawer) instanceof ComposeMessageFragment));
        // Three rows means the feed's two items plus the new post, which the adapter holds at
        // index 0.
        ListView feed = loadedList(content(drawer), R.id.team_feed_list_view, 3);
        return (FeedItem) feed.getAdapter().getItem(0);
    }
}
