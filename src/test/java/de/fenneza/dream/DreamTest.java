/*
 * Runs the Dream service the way Android does: a registered dream manager captures the intent for
 * the activity that holds the dream's window, the service is bound and attached, and that activity
 * is built. Three single-colour JPEGs sit in the app's external pictures folder. The tests move
 * the main looper's clock forward to check changes every ten seconds with a cross-fade, hourly
 * rescans, nothing shown without mounted storage, the interval chosen in the settings, and
 * skipping a file that can't be decoded.
 */
package de.fenneza.dream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.os.Binder;
import android.os.Environment;
import android.os.IRemoteCallback;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.service.dreams.DreamActivity;
import android.service.dreams.IDreamManager;
import android.service.dreams.IDreamService;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.HashSet;
import java.util.Set;

import javax.imageio.ImageIO;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowServiceManager;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DreamTest {

	private File folder;
	private Intent dreamActivity;
	private IDreamService dreamService;
	private ActivityController<DreamActivity> dreamWindow;
	private ImageView view;

	@Before
	public void putPicturesInTheFolder() throws Exception {
		// Android's dream manager starts the activity that holds the dream's window
		ShadowServiceManager.addBinderService(Dream.DREAM_SERVICE, IDreamManager.class, new IDreamManager.Default() {
			@Override
			public void startDreamActivity(Intent intent) {
				// The dream asks the manager, not the test, to start its window's activity, so the
				// intent is captured here for startDreaming to build.
				dreamActivity = intent;
			}
		});
		// Mounted storage is the default for every test; one test overrides it before the dream
		// starts.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		folder = RuntimeEnvironment.getApplication().getExternalFilesDir(Environment.DIRECTORY_PICTURES);
		folder.mkdirs();
		writePicture("0.jpg", 0xff0000);
		writePicture("1.jpg", 0x00ff00);
		writePicture("2.jpg", 0x0000ff);
		// A file that isn't a picture sits among the pictures, yet the tests below still count
		// only three colours.
		new File(folder, ".nomedia").createNewFile();
	}

	private void writePicture(String name, int rgb) throws Exception {
		// Each picture is a single flat colour, so its centre pixel identifies it even after JPEG
		// compression.
		BufferedImage image = new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB);
		for (int x = 0; x < 8; x++) {
			for (int y = 0; y < 8; y++) {
				image.setRGB(x, y, rgb);
			}
		}
		ImageIO.write(image, "jpg", new File(folder, name));
	}

	/**
	 * Binds the dream and starts dreaming the way Android does.
	 */
	private void startDreaming() throws Exception {
		Dream dream = Robolectric.setupService(Dream.class);
		dreamService = IDreamService.Stub.asInterface(dream.onBind(new Intent(Dream.SERVICE_INTERFACE)));
		// Idling after attach lets the dream's start-up run, including its request to start the
		// window's activity.
		dreamService.attach(new Binder(), false, false, new IRemoteCallback.Default());
		shadowOf(Looper.getMainLooper()).idle();
		dreamWindow = Robolectric.buildActivity(DreamActivity.class, dreamActivity).setup();
		view = (ImageView) ((ViewGroup) dream.getWindow().findViewById(android.R.id.content)).getChildAt(0);
	}

	private static void wait(int seconds) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
	}

	/**
	 * The bitmap on screen, or the one faded from (layer 0) or to (layer 1) in a cross-fade.
	 */
	private Bitmap shown(int layer) {
		Drawable drawable = view.getDrawable();
		if (drawable instanceof TransitionDrawable) {
			drawable = ((TransitionDrawable) drawable).getDrawable(layer);
		}
		return ((BitmapDrawable) drawable).getBitmap();
	}

	private int colour(Bitmap bitmap) {
		// The centre of the 8 by 8 picture.
		return bitmap.getPixel(4, 4);
	}

	@Test
	public void showsEveryPictureInTurnCrossFadingUntilDreamingStops() throws Exception {
		startDreaming();
		Bitmap first = shown(0);
		// Nine seconds in, the first picture is still shown on its own; the tenth second starts
		// the cross-fade.
		wait(9);
		assertTrue(view.getDrawable() instanceof BitmapDrawable);

		wait(1);
		assertTrue(view.getDrawable() instanceof TransitionDrawable);
		assertEquals(first, shown(0));
		Bitmap second = shown(1);
		assertNotEquals(colour(first), colour(second));

		wait(10);
		assertEquals(second, shown(0));
		// By the next change, the picture that faded out has been recycled, which frees its bitmap
		// memory.
		assertTrue(first.isRecycled());
		Set<Integer> colours = new HashSet<Integer>();
		colours.add(colour(second));
		colours.add(colour(shown(1)));
		wait(10);
		colours.add(colour(shown(1)));
		// Three changes show three different colours, so each of the three pictures came up once.
		assertEquals(3, colours.size());

		Drawable last = view.getDrawable();
		dreamService.detach();
		wait(10);
		assertEquals(last, view.getDrawable());
		// Android destroys the finished activity, which takes the dream's window
		assertTrue(dreamWindow.get().isFinishing());
		dreamWindow.pause().stop().destroy();
		// Destroying the window must recycle both bitmaps of the last cross-fade.
		assertTrue(shown(0).isRecycled() && shown(1).isRecycled());
	}

	@Test
	public void rescansTheFolderHourly() throws Exception {
		startDreaming();
		writePicture("3.jpg", 0xffffff);
		// The folder is only read again after an hour, so the fourth picture can appear only after
		// this wait.
		wait(3600);
		Set<Integer> colours = new HashSet<Integer>();
		for (int i = 0; i < 4; i++) {
			wait(10);
			colours.add(colour(shown(1)));
		}
		// Four changes after the rescan show four colours, including the new white picture.
		assertEquals(4, colours.size());
	}

	@Test
	public void showsNothingWithoutMountedStorage() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
		startDreaming();
		wait(10);
		// With storage unmounted no picture is loaded, so the view stays empty after a full
		// interval.
		assertNull(view.getDrawable());
	}

	@Test
	public void theIntervalChosenInTheSettingsIsTheDreams() throws Exception {
		DreamSettingsActivity settings = Robolectric.setupActivity(DreamSettingsActivity.class);
		// Clicking the first preference opens its choice dialog, whose first entry is five
		// seconds.
		settings.getListView().performItemClick(null, 0, 0);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("5 seconds", dialog.getListView().getAdapter().getItem(0));
		// The dialog and the stored value each need idle time on the main looper between steps.
		wait(1);
		dialog.getListView().performItemClick(null, 0, 0);
		wait(1);
		assertEquals("5", PreferenceManager.getDefaultSharedPreferences(settings).getString("dream.change_image_frequency", null));

		startDreaming();
		// With a five-second interval the first cross-fade starts after five seconds instead of
		// ten.
		assertFalse(view.getDrawable() instanceof TransitionDrawable);
		wait(5);
		assertTrue(view.getDrawable() instanceof TransitionDrawable);
	}

	@Test
	public void skipsAPictureThatCannotBeDecoded() throws Exception {
		// Overwriting 1.jpg with a few bytes of text leaves a file that can't be decoded as a
		// picture.
		Files.write(new File(folder, "1.jpg").toPath(), "cut off".getBytes());
		startDreaming();
		Set<Integer> colours = new HashSet<Integer>();
		for (int i = 0; i < 6; i++) {
			wait(10);
			colours.add(colour(shown(1)));
		}
		// Six changes cycle through only the two readable colours, so the broken file is skipped
		// instead of being shown or ending the slideshow.
		assertEquals(2, colours.size());
		dreamService.detach();
		dreamWindow.pause().stop().destroy();
	}

}
