/*
 * Runs GPS logging in the background. A partial wake lock keeps the CPU awake, and each location
 * fix goes to a TrackRecorder with the current pencil color, while a repeating timer and a turn
 * detector run alongside. Signal quality is judged from a static history of fix accuracies.
 * Clients bind, pick a figure with startFigure, then call setRecording(true), which needs an
 * active figure and moves the service to the foreground.
 */
package nl.dorretix.figurerunning;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.SystemClock;
import android.util.Log;

import com.figurerunning.app.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import nl.dorretix.figurerunning.sensor.TurnDetector;

public class FigureLoggerService extends Service {
	
	/**
	 * The accuracy history is discarded when the last fix is older than this; both onCreate and
	 * evaluateSignal check it.
	 */
	private static final long GPS_TIMEOUT_MILLIS = 5000;
	/**
	 * Limit in meters on a fix's reported accuracy radius; fixes above 220 count as imprecise.
	 */
	private static final int MAX_GPS_IMPRECISION = 220;
	
	public static boolean running = false;
	static GpsStatus signalStatus;
	private static long lastFixTime = 0;
	/**
	 * Static, like lastFixTime and signalStatus, so the history outlives one service instance. It
	 * holds at most 5 entries after a precise fix, and up to 8 while imprecise fixes are being
	 * tolerated.
	 */
	static final List<Float> recentAccuracies = new ArrayList<Float>(8);
	
	TrackRecorder figureStore;
	private PowerManager.WakeLock wakeLock;
	ExecutorService executor;
	
	private GpsStatusListener statusListener;
	
	volatile boolean recording = false;
	private final Binder binder = new LoggerBinder(this);
	
	final Handler handler = new Handler();
	
	private final Timer timer = new Timer();
	private final TimerTask timerTask = new LoggerTimerTask(this);
	private TurnDetector turnDetector;
	private final LocationListener locationListener = new GpsLocationListener(this);
	private Location lastLocation;
	
	private volatile int pencilColor = 0;
	
	@Override
	public void onCreate() {
		super.onCreate();
		// A new instance keeps the static status only if a fix arrived in the last 5 seconds;
		// otherwise it starts from BAD_SIGNAL with an empty history.
		if (SystemClock.elapsedRealtime() - lastFixTime > GPS_TIMEOUT_MILLIS) {
			recentAccuracies.clear();
			signalStatus = GpsStatus.BAD_SIGNAL;
		}
		figureStore = new TrackRecorder(this);
		running = true;
		
		executor = Executors.newSingleThreadExecutor();
		
		PowerManager powerManager = (PowerManager)getSystemService(POWER_SERVICE);
		wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "FigureRunningService");
		try {
			// If the wake lock can't be acquired, the failure is logged and the service runs
			// without it; onDestroy checks isHeld before releasing.
			wakeLock.acquire();
		} catch (RuntimeException e) {
			Log.w("FigureRunningService", "Failed to get wakelock!", e);
		}
		
		startGpsUpdates();
		
		// The timer task first runs 5 minutes after creation, then every minute until onDestroy
		// cancels the timer.
		timer.schedule(timerTask, 5 * 60 * 1000, 60 * 1000);
		
		turnDetector = new TurnDetector(this);
		turnDetector.setListener(new TurnListener(this));
	}
	
	/**
	 * Listeners hear only real changes, but a null status still overwrites signalStatus below.
	 * Falling from OK or WEAK to BAD_SIGNAL while recording resets the recorder's last point.
	 */
	protected void updateSignalStatus(GpsStatus status) {
		if (status != null && status != signalStatus) {
			if (statusListener != null) {
				statusListener.onGpsStatusChanged(status);
			}
			if ((signalStatus == GpsStatus.OK || signalStatus == GpsStatus.WEAK) && status == GpsStatus.BAD_SIGNAL) {
				if (recording) {
					figureStore.resetLastPoint();
				}
			}
		}
		signalStatus = status;
	}

	final void startGpsUpdates() {
		LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		// Requests a GPS fix at most every 1000 ms with no minimum distance, so fixes keep
		// arriving while standing still.
		locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 0, locationListener);
	}

	final void stopGpsUpdates() {
		LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		locationManager.removeUpdates(locationListener);
	}

	@Override
	public void onDestroy() {
		// Recording is switched off and the executor and timer are stopped before GPS updates are
		// removed. A failed wake lock release is ignored, and the field is nulled either way.
		turnDetector.stop();
		recording = false;
		executor.shutdownNow();
		
		timer.cancel();
		
		running = false;
		stopGpsUpdates();
		if (wakeLock != null && wakeLock.isHeld()) {
			try {
				wakeLock.release();
			} catch (RuntimeException e) {
				
			} finally {
				wakeLock = null;
			}
		}
		super.onDestroy();
	}
	
	/**
	 * Null locations are dropped. The last fix is kept for pencil and eraser changes, and it is
	 * passed to the recorder even when recording is off.
	 */
	void onLocationChanged(Location location) {
		if (location != null) {
			lastLocation = location;
			figureStore.recordLocation(location, pencilColor);
		}
	}
	
	/**
	 * Rates a fix by the run of recent accuracies: 1 to 4 entries give WEAK, exactly 5 give OK,
	 * none give BAD_SIGNAL, and a null location gives null. Example: precise fixes of 10, 12, 15,
	 * 20 and 25 meters are each no better than the last, so the list grows through sizes 1 to 5,
	 * giving WEAK four times, then OK.
	 */
	GpsStatus evaluateSignal(Location location) {
		if (location == null) {
			return null;
		}
		else {
			if (SystemClock.elapsedRealtime() - lastFixTime > GPS_TIMEOUT_MILLIS) {
				recentAccuracies.clear();
			}
			lastFixTime = SystemClock.elapsedRealtime();
			// An imprecise fix is tolerated only while the history holds 5 to 7 entries. Three
			// imprecise fixes in a row therefore still read OK; the fourth sees size 8, empties
			// the list and returns BAD_SIGNAL.
			if (location.getAccuracy() > MAX_GPS_IMPRECISION) {
				if (recentAccuracies.size() >= 5 && recentAccuracies.size() < 8) {
					recentAccuracies.add(location.getAccuracy());
					return GpsStatus.OK;
				} else {
					recentAccuracies.clear();
					return GpsStatus.BAD_SIGNAL;
				}
			}
			if (recentAccuracies.isEmpty()) {
				recentAccuracies.add(location.getAccuracy());
			} else {
				// A better fix replaces the last entry, which may be a tolerated imprecise one.
				// The loop below then trims back to 5, so one precise fix after bad ones restores
				// OK.
				Float lastAccuracy = recentAccuracies.get(recentAccuracies.size() - 1);
				if (location.getAccuracy() < lastAccuracy) {
					recentAccuracies.remove(recentAccuracies.size() - 1);
					recentAccuracies.add(location.getAccuracy());
				} else {
					recentAccuracies.add(location.getAccuracy());
					if (recentAccuracies.size() > 5) {
						recentAccuracies.remove(0);
					}
				}
			}
			while (recentAccuracies.size() > 5) {
				recentAccuracies.remove(0);
			}
			if (recentAccuracies.size() == 5) {
				return GpsStatus.OK;
			}
			return (recentAccuracies.size() > 0 && recentAccuracies.size() < 5) ? GpsStatus.WEAK : GpsStatus.BAD_SIGNAL;
		}
	}
	
	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}
	
	public void setMinDistance(int distance) {
		figureStore.setMinDistance(distance);
	}
	
	/**
	 * Reads the active figure's id, so a figure must exist; setRecording checks this first.
	 * Tapping reopens the map activity with the figure id and the recording and logger flags,
	 * reusing the activity if it is on top.
	 */
	private Notification buildNotification() {
		Notification notification = new Notification(R.drawable.ic_stat_bunny, getString(R.string.recording_figure), System.currentTimeMillis());
		notification.flags = Notification.FLAG_NO_CLEAR | Notification.FLAG_ONGOING_EVENT;
		Intent intent = new Intent(this, FigureRunningMapActivity.class);
		intent.putExtra("figure", figureStore.getFigure()._id);
		intent.putExtra("record", recording);
		intent.putExtra("logger", true);
		intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, 0);
		notification.setLatestEventInfo(this, getString(R.string.recording_figure), getString(R.string.recording_figure), pendingIntent);
		return notification;
	}
	
	public void setRecording(boolean record) {
		// recording is set before the check so buildNotification already sees true; a missing
		// figure rolls it back before throwing.
		recording = record;
		if (record) {
			if (figureStore.getFigure() == null) {
				recording = false;
				throw new IllegalStateException("No active figure to start recording on!");
			}
			startForeground(1, buildNotification());
		}
		else {
			stopForeground(true);
			figureStore.resetLastPoint();
		}
	}

	public void startFigure(long figureId) {
		figureStore.resume(figureId);
	}
	
	public boolean isRecording() {
		return recording;
	}
	
	public TrackRecorder getTracker() {
		return figureStore;
	}

	/**
	 * A positive distance first sets the pencil color back to 0. While recording, the last
	 * location is recorded again before and after the smoothing changes.
	 */
	public void setEraser(int distance) {
		if (distance > 0) {
			setPencilColor(0);
			if (recording) {
				figureStore.recordLocation(lastLocation, pencilColor, false);
				figureStore.setSmoothing(distance);
				figureStore.recordLocation(lastLocation, pencilColor, false);
			}
		}
		figureStore.setSmoothing(distance);
	}

	/**
	 * Does nothing when the color is unchanged. Otherwise, while recording, the last location is
	 * recorded again in the old color and then in the new one.
	 */
	public void setPencilColor(int color) {
		if (color != pencilColor) {
			if (recording) {
				figureStore.recordLocation(lastLocation, pencilColor, false);
				figureStore.recordLocation(lastLocation, color, false);
			}
			this.pencilColor = color;
		}
	}

	public boolean isErasing() {
		// Erasing means the recorder's smoothing is above 0, which setEraser sets from its
		// distance.
		return figureStore.getSmoothing() > 0f;
	}

	/**
	 * The new listener is told the current status at once, with a null status reported as
	 * BAD_SIGNAL.
	 */
	public void setListener(GpsStatusListener statusListener) {
		this.statusListener = statusListener;
		if (statusListener != null) {
			statusListener.onGpsStatusChanged(signalStatus == null ? GpsStatus.BAD_SIGNAL : signalStatus);
		}
	}
}
