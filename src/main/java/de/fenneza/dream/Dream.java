package de.fenneza.dream;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.SharedPreferences;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.os.Build;
import android.os.CountDownTimer;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.service.dreams.DreamService;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import de.fenneza.R;

import java.io.File;
import java.io.FilenameFilter;
import java.util.Random;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * Newer versions of Android include the possibility of "dreams" that start
 * when the device is appears to be inactive (e.g. doesn't get touched for
 * some time, is charging).
 *
 */
@SuppressLint("DefaultLocale")
@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
public class Dream extends DreamService {

	/**
	 * images, currentIndex and the array swap are shared between the timer callbacks, so access to
	 * them goes through lock.
	 */
	private ImageView imageView;
	private File[] images;
	private Random random;

	private CountDownTimer changeImageTimer;
	private CountDownTimer rescanImagesTimer;
	private int currentIndex;
	private ReentrantReadWriteLock lock;

	/* (non-Javadoc)
	 * @see android.service.dreams.DreamService#onAttachedToWindow()
	 */
	@Override
	public void onAttachedToWindow() {
		super.onAttachedToWindow();
		// The lock must exist before scanImages() and displayImage() run below, since both acquire
		// it.
		lock = new ReentrantReadWriteLock();
		random = new Random(System.currentTimeMillis());

		// initialize configuration and views
		currentIndex = -1;
		this.setInteractive(false);
		this.setFullscreen(true);
		this.setScreenBright(true);
		imageView = new ImageView(this);
		imageView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		// This flag means hide navigation, by default status bar is hidden
		// (but reappears when you swipe down from top, then the dream stops).
		imageView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
		setContentView(imageView);

		// scan images, read configuration and display first image
		scanImages();
		displayImage();
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		// The preference holds seconds as a string, so "10" gives a 10000 ms interval; a
		// non-numeric value makes parseInt throw.
		int frequency = 1000 * Integer.parseInt(prefs.getString("dream.change_image_frequency", getString(R.string.pref_dream_change_image_frequency_default)));
		// Interval equals duration, so onTick does nothing useful; restarting in onFinish turns
		// this one-shot timer into a repeating one.
		changeImageTimer = new CountDownTimer(frequency, frequency) {
			@Override
			public void onTick(long millisUntilFinished) {}

			@Override
			public void onFinish() {
				displayImage();
				changeImageTimer.start();
			}
		};
		// 60 * 60 * 1000 = 3,600,000 ms, so storage is rescanned once an hour.
		int rescan = 60 * 60 * 1000;
		rescanImagesTimer = new CountDownTimer(rescan, rescan) {
			@Override
			public void onTick(long millisUntilFinished) {}

			@Override
			public void onFinish() {
				scanImages();
				rescanImagesTimer.start();
			}
		};
	}

    /* (non-Javadoc)
     * @see android.service.dreams.DreamService#onDreamingStarted()
     */
	@Override
	public void onDreamingStarted() {
		super.onDreamingStarted();

		// Timers are built on attach but only run while dreaming; onDreamingStopped() cancels
		// both.
		changeImageTimer.start();
		rescanImagesTimer.start();
	}

	/**
	 * Rescans storage if available.
	 */
	void scanImages() {
    	// This lock keeps the display sane (instead of suddenly skipping to a
    	// new index or the array being replaced immediately after it has been
    	// read by another thread).
		lock.writeLock().lock();
		try {
			final String state = Environment.getExternalStorageState();
			// Reset to -1 so the next displayImage() starts at index 0 of the new array.
			currentIndex = -1;
			if (!state.equals(Environment.MEDIA_MOUNTED)) {
				// An empty array rather than null lets displayImage() rely on images.length.
				images = new File[0];
			}
			else {
				File dir = getExternalFilesDir(Environment.DIRECTORY_PICTURES);
				images = dir.listFiles(new FilenameFilter() {
					@SuppressLint("DefaultLocale")
					@Override
					public boolean accept(File dir, String filename) {
						// Matches ".jpg" case-insensitively, which the sync adapter's "<id>.jpg"
						// files satisfy.
						return filename.toLowerCase().endsWith(".jpg");
					}
				});

				// shuffle images
				for (int i = 0; i < images.length; i++)
				{
					File temp = images[i];
				    // Fisher-Yates shuffle: randomPosition lies in [i, length - 1], so an element
				    // may stay in place and every order is equally likely.
				    int randomPosition = i + random.nextInt(images.length - i);
				    images[i] = images[randomPosition];
				    images[randomPosition] = temp;
				}
			}
		}
		finally {
			lock.writeLock().unlock();
		}
	}

	/**
	 * Displays the next image if any are available.
	 */
	void displayImage() {
		// The read lock ensures that the write lock in scanImages() is only acquired between two displayImage()
		// calls. This therefore ensures that we don't reset the index or new drawns while an old drawing is
		// faded in.
		lock.readLock().lock();

		try {
			if (images.length > 0) {
				// Wraps around, e.g. with 3 images the indices run 0, 1, 2, 0; starting from -1
				// the first shown is 0.
				currentIndex = (currentIndex + 1) % images.length;
				File image = images[currentIndex];
				BitmapDrawable nextImage = new BitmapDrawable(imageView.getResources(), image.getAbsolutePath());
				// A file that can't be decoded gives no bitmap; it is skipped and the current image stays.
				if (nextImage.getBitmap() == null)
					return;
				Drawable[] arrayDrawable = null;
				Drawable currentDrawable = imageView.getDrawable();
				// The first image has nothing to fade from, so no transition is built.
				if (currentDrawable == null) {
					// No current Drawable, simply set it.
					imageView.setImageDrawable(nextImage);
				}
				else if (currentDrawable instanceof BitmapDrawable) {
					arrayDrawable = new Drawable[]{ currentDrawable, nextImage };
				}
				else if (currentDrawable instanceof TransitionDrawable) {
					// Hand off bitmap drawables of transition.
					TransitionDrawable previousDrawable = (TransitionDrawable)currentDrawable;
					// Both layers of any transition built here are BitmapDrawables, so this cast
					// holds. Layer 0 is fully faded out and never shown again, so its bitmap can
					// be recycled.
					BitmapDrawable b = (BitmapDrawable)previousDrawable.getDrawable(0);
					b.getBitmap().recycle();
					// Layer 1 is the image now on screen and becomes the start of the next fade.
					arrayDrawable = new Drawable[]{ previousDrawable.getDrawable(1), nextImage };
				}

				if (arrayDrawable != null) {
					TransitionDrawable transition = new TransitionDrawable(arrayDrawable);
					transition.setCrossFadeEnabled(true);
					imageView.setImageDrawable(transition);
					// Cross-fade lasts 500 ms, far shorter than the change interval.
					transition.startTransition(500);
				}
			}
		}
		finally {
			lock.readLock().unlock();
		}
	}

    /* (non-Javadoc)
     * @see android.service.dreams.DreamService#onDreamingStopped()
     */
	@Override
	public void onDreamingStopped() {
		super.onDreamingStopped();
		changeImageTimer.cancel();
		rescanImagesTimer.cancel();
	}

	/* (non-Javadoc)
	 * @see android.service.dreams.DreamService#onDetachedFromWindow()
	 */
	@Override
	public void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		// Recycle the bitmaps still held by the image view.
		Drawable lastDrawable = imageView.getDrawable();
		// Only a BitmapDrawable or a TransitionDrawable is ever set on imageView, so these two
		// branches cover every case.
		if (lastDrawable instanceof BitmapDrawable) {
			BitmapDrawable b = (BitmapDrawable)lastDrawable;
			b.getBitmap().recycle();
		}
		else if (lastDrawable instanceof TransitionDrawable) {
			TransitionDrawable transitionDrawable = (TransitionDrawable)lastDrawable;
			BitmapDrawable b = (BitmapDrawable)transitionDrawable.getDrawable(0);
			b.getBitmap().recycle();
			b = (BitmapDrawable)transitionDrawable.getDrawable(1);
			b.getBitmap().recycle();
		}
		imageView = null;
		images = null;
		random = null;
		lock = null;
	}

}
