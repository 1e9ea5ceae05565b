/*
 * Records a run as a drawn figure on a map and lets other players' tracks appear beside it. A
 * bound logger service produces points, which arrive in onPointAdded and onPointsCleared and are
 * drawn by trackOverlay. A faded ghostOverlay shows a loaded sketch. In a multiplay, a
 * MultiplayController delivers the other players' points to onMultiplayUpdated, which draws them
 * in playerOverlays and schedules the next sync 10 s later on the handler. Menus and numbered
 * dialogs set the pencil colour, the eraser and the minimum distance. Drafts, published figures
 * and sketches go through other activities, whose results return by request code to
 * onActivityResult. Map work waits for onMapViewReady, so until then mapView is null and every use
 * of it is guarded.
 */
package nl.dorretix.figurerunning;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.GridView;
import android.widget.ImageView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.figurerunning.app.R;
import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import nl.dorretix.figurerunning.analytics.AnalyticsTracker;
import nl.dorretix.figurerunning.fragment.AlertDialogFragment;
import nl.dorretix.figurerunning.fragment.ErrorDialogBuilder;
import nl.dorretix.figurerunning.fragment.FigureMapFragment;
import nl.dorretix.figurerunning.fragment.MapViewListener;
import nl.dorretix.figurerunning.fragment.ProgressDialogFragment;
import nl.dorretix.figurerunning.model.Figure;
import nl.dorretix.figurerunning.model.Multiplay;
import nl.dorretix.figurerunning.model.Player;
import nl.dorretix.figurerunning.model.TrackPoint;
import nl.dorretix.figurerunning.multiplay.MultiplayController;
import nl.dorretix.figurerunning.multiplay.MultiplayListener;
import nl.dorretix.figurerunning.util.IoUtil;
import nl.dorretix.figurerunning.util.MapUtil;
import nl.dorretix.figurerunning.util.ThumbnailUtil;
import nl.dorretix.figurerunning.util.ToastUtil;
import nl.dorretix.figurerunning.widget.TapZoomOverlay;
import nl.dorretix.figurerunning.widget.TrackOverlay;

public class FigureRunningMapActivity extends FigureBaseActivity implements TrackListener, MapViewListener, GpsStatusListener, MultiplayListener {

    /**
     * Created and tagged "map" on first launch; after a recreation it is looked up by that tag, so
     * a second fragment is never added.
     */
    private FigureMapFragment mapFragment;
    /**
     * Non-null only while the service is bound; each use in this class is guarded by serviceBound.
     */
    FigureLoggerService loggerService;

    /**
     * Volatile, so a change made on one thread is seen by reads on any other, including the
     * tracker callbacks.
     */
    volatile boolean serviceBound = false;

    /**
     * Database access for figures: load, create, save, delete, and count published ones.
     */
    TrackRecorder recorder;
    Figure figure;
    private SharedPreferences prefs;

    /**
     * Minimum distance passed to the logger service; kept in this activity's own preferences under
     * "distance", default 5.
     */
    private int distance;
    boolean recording;
    /**
     * Zero stands for the transparent pencil, which setPencil draws with a light grey accuracy
     * colour.
     */
    int pencilColor;

    TrackOverlay trackOverlay;
    /**
     * Added to the map before trackOverlay in onMapViewReady, so the faded sketch is drawn
     * underneath the own track.
     */
    TrackOverlay ghostOverlay;

    /**
     * One overlay per other player, keyed by Player, so Player's equality decides whether an
     * update extends an existing overlay or creates a new one. These overlays always sit at the
     * front of the map's overlay list.
     */
    final Map<Player, TrackOverlay> playerOverlays = new HashMap<Player, TrackOverlay>();

    /**
     * Replaced in startRecording; the old instance's listener is cleared first so its late results
     * no longer reach this activity.
     */
    MultiplayController multiplayController;

    /**
     * Created with the activity on the main thread; every Runnable below is posted here, and
     * removeCallbacksAndMessages(null) drops all of them at once.
     */
    final Handler handler = new Handler();

    private final Runnable refreshRunnable = new MultiplayRefreshRunnable(this);
    final Runnable pendingUpdate = new PendingUpdateRunnable(this);
    final Runnable autoCenterRunnable = new AutoCenterRunnable(this);

    /**
     * updatePending is set when an own point is recorded during a multiplay and cleared when a
     * sync delivers. pendingUpdate holds back its sync while pendingUpdates is above zero.
     */
    volatile boolean updatePending;
    volatile int pendingUpdates;

    private MenuItem saveDraftItem;
    private MenuItem deleteItem;
    private MenuItem publishItem;
    private MenuItem eraserItem;

    AsyncTask<String, Void, Boolean> joinTask;
    private AsyncTask<Figure, Void, Void> loadTask;
    private AsyncTask<Long, Void, Void> sketchLoadTask;
    AsyncTask<Void, Void, Void> publishTask;
    private AsyncTask<Long, Void, Boolean> prepareTask;

    /**
     * Taken from the "logger" extra, which onSaveInstanceState fills from serviceBound, so a
     * recreated activity rebinds only if the service was bound before.
     */
    private boolean loggerEnabled;

    MapView mapView;

    /**
     * elapsedRealtime of the last map touch, checked in onPointAdded.
     */
    long lastTouchTime = -1;
    private final TapZoomOverlay tapZoomOverlay = new MapTouchOverlay(this);
    /**
     * Also returned by onRetainCustomNonConfigurationInstance. Binding goes through the
     * application context, so the binding is not tied to one activity instance.
     */
    private final ServiceConnection serviceConnection = new FigureServiceConnection(this);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.single_fragment);

        final SharedPreferences defaultPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        // The "screen_on" setting in the default preferences keeps the screen awake while this map
        // is shown.
        if (defaultPrefs.getBoolean("screen_on", false)) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }

        if (savedInstanceState == null) {
            mapFragment = new FigureMapFragment();
            getSupportFragmentManager().
                    beginTransaction().
                    add(R.id.fragment, mapFragment, "map").
                    commit();
        } else {
            mapFragment = (FigureMapFragment) getSupportFragmentManager().findFragmentByTag("map");
        }

        // Set on both paths so that onMapViewReady reaches this instance, including after a
        // recreation.
        mapFragment.setMapViewListener(this);
        multiplayController = new MultiplayController(this);
        pencilColor = 0;
        recorder = new TrackRecorder(this);
        // Per-activity preferences, separate from the default preferences that hold "screen_on",
        // "satellite" and "published".
        prefs = getPreferences(Context.MODE_PRIVATE);
        distance = prefs.getInt("distance", 5);
        trackOverlay = new TrackOverlay(this);

        ghostOverlay = new TrackOverlay(this);
        ghostOverlay.setAlpha(140);
        ghostOverlay.setFaded(true);

        // A saved bundle takes precedence over the launch intent; both use the keys written by
        // onSaveInstanceState.
        if (savedInstanceState != null) {
            restoreState(savedInstanceState);
        } else {
            Bundle extras = getIntent().getExtras();
            restoreState(extras);
        }

        if (figure != null) {
            // Loads the track asynchronously behind a progress dialog; the recording flag from the
            // restored state still decides whether recording resumes once loading finishes.
            loadFigure(figure, false);
        }

        // The first location fix runs ZoomToLocationRunnable.
        trackOverlay.setOnFirstFix(new ZoomToLocationRunnable(this));
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Without setIntent, getIntent in onResume would keep returning the launch intent and miss
        // a new "multiplay" extra.
        setIntent(intent);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        return serviceConnection;
    }

    /**
     * Chooses the figure in order: an explicit "figure" id, else the recorder's pending figure
     * when "continueFigure" is set, else a new figure if the logger and recording are both on.
     * Example: extras {logger: true, record: true} with no figure id create a new figure.
     */
    private void restoreState(Bundle extras) {

        loggerEnabled = extras.getBoolean("logger", false);
        recording = extras.getBoolean("record", false);

        long figureId = extras.getLong("figure", -1);
        if (figureId != -1) {
            figure = recorder.loadFigure(figureId);
        } else if (extras.getBoolean("continueFigure", false)) {
            figure = recorder.getPendingFigure();
        }

        if (loggerEnabled && recording && figure == null) {
            figure = recorder.createFigure();
        }

        int color = extras.getInt("pencil", 0);
        // The service is usually not bound yet, so only the overlay and the pencilColor field
        // change here; startRecording later passes the colour to the service.
        setPencil(color, false);
    }

    /**
     * Drops the player state, shows a non-cancelable progress dialog, cancels any running load,
     * then hands the figure to LoadTrackTask together with whether recording should continue
     * afterwards.
     */
    void loadFigure(Figure figure, boolean resumeRecording) {
        this.figure = figure;
        playerOverlays.clear();
        removePlayerOverlays();

        ProgressDialog progress = new ProgressDialog(this);
        progress.setIndeterminate(true);
        progress.setMessage(getString(R.string.loading_figure));
        progress.setCancelable(false);
        progress.show();

        if (loadTask != null) {
            loadTask.cancel(true);
        }

        loadTask = new LoadTrackTask(this, progress, recording || resumeRecording, figure);
        loadTask.execute(figure);
    }

    // keeps only the last three overlays (ghost, track and tap zoom)
    private void removePlayerOverlays() {
        if (mapView != null) {
            List<Overlay> overlays = mapView.getOverlays();
            // Player overlays are always inserted at index 0, so ghost, track and tap zoom stay at
            // the end. Example: with 5 overlays, subList(0, 2) is cleared and 3 remain.
            if (overlays.size() > 3) {
                overlays.subList(0, overlays.size() - 3).clear();
                mapView.invalidate();
            }
        }
    }

    protected void onLoggerConnected() {

        // Registered before recording starts so that the first recorded points reach onPointAdded.
        loggerService.getTracker().setListener(this);

        if (recording) {
            startRecording();
        }
    }

    /**
     * Does nothing without a figure. Otherwise it builds a fresh MultiplayController for this
     * figure, starts the first sync, and then either configures and starts the service or binds it
     * first.
     */
    void startRecording() {
        if (figure == null) {
            return;
        }

        recording = true;
        multiplayController.setListener(null);
        multiplayController = new MultiplayController(this);
        removePlayerOverlays();
        playerOverlays.clear();
        multiplayController.setFigureId(figure._id);
        multiplayController.setListener(this);

        // Starts the first sync; onMultiplayUpdated keeps the 10 s refresh cycle going afterwards.
        refreshMultiplay();
        supportInvalidateOptionsMenu();

        if (serviceBound) {
            // A service that is already recording keeps its figure and settings untouched.
            if (!loggerService.isRecording()) {
                // The tracker's smoothing (eraser) distance is reset before startFigure so the
                // figure starts with the eraser off.
                loggerService.getTracker().setSmoothing(0f);
                try {
                    // startFigure comes before the pencil, distance and recording settings, which
                    // are applied to the started figure.
                    loggerService.startFigure(figure._id);
                } catch (IllegalArgumentException e) {
                    // figure must be deleted from DB, finish activity
                    Log.e("FigureRunningMapActivity", "Figure appears to be gone, finishing activity", e);
                    finish();
                    return;
                }
                loggerService.setPencilColor(pencilColor);
                loggerService.setMinDistance(distance);
                loggerService.setRecording(true);
            }
        } else bindLoggerService();
    }

    void stopRecording() {
        // Stops the multiplay refresh cycle; the service itself stays bound.
        handler.removeCallbacks(refreshRunnable);
        recording = false;

        if (serviceBound) {
            loggerService.setRecording(false);
        }
    }

    void bindLoggerService() {
        if (!serviceBound) {
            // Clears any stale binding first; unbindLoggerService swallows the error raised when
            // nothing is bound.
            unbindLoggerService();
            getApplicationContext().bindService(new Intent(this, FigureLoggerService.class), serviceConnection, Context.BIND_AUTO_CREATE);
        }
    }

    void zoomToFigure(GeoPoint center, boolean bounceIn) {
        // A copy, so that adding the players' points does not change the overlay's own list.
        List<TrackPoint> points = new ArrayList<TrackPoint>(trackOverlay.getPoints());

        for (TrackOverlay overlay : playerOverlays.values()) {
            points.addAll(overlay.getPoints());
        }

        MapUtil.zoomToTrack(points, center, mapView, bounceIn);
    }

    /**
     * Saves the current zoom and centre, hides the location marker and the ghost, zooms to the
     * whole figure and captures it, then restores the view. Location updates stay off here;
     * showTrackMarker in onResume turns them back on.
     */
    private Bitmap captureThumbnail(MapView mapView) {
        GeoPoint center = mapView.getMapCenter();
        int zoom = mapView.getZoomLevel();

        trackOverlay.stopLocationUpdates();
        ghostOverlay.setVisible(false);

        zoomToFigure(null, false);
        mapView.preLoad();

        Bitmap bitmap = MapUtil.captureView(mapView);

        ghostOverlay.setVisible(true);

        mapView.getController().setZoom(zoom);
        mapView.getController().setCenter(center);

        return bitmap;
    }

    private void saveDraft() {
        stopRecording();
        Intent saveDraft = new Intent(this, PublishActivity.class);
        saveDraft.putExtra("figure", figure._id.longValue());
        saveDraft.putExtra("type", Figure.TYPE_DRAFT);
        // Request code 1; the result is handled in onActivityResult.
        startActivityForResult(saveDraft, 1);
    }

    private void saveThumbnail() {
        final Bitmap bitmap = captureThumbnail(mapView);
        // A failed capture saves nothing.
        if (bitmap == null) {
            return;
        }

        Bitmap square = ThumbnailUtil.cropToSquare(this, bitmap);
        if (square != null)
            new SaveThumbnailThread(this, square).start();
    }

    void unbindLoggerService() {
        if (serviceBound) {
            if (loggerService.isRecording()) {
                // The listener is detached only when the service is recording.
                loggerService.getTracker().setListener(null);
            }
            // Must run before loggerService is nulled, because stopRecording calls setRecording on
            // the service.
            stopRecording();
            loggerService = null;
        }

        try {
            // unbindService throws IllegalArgumentException when the connection is not bound;
            // catching it lets bindLoggerService call this unconditionally.
            getApplicationContext().unbindService(serviceConnection);
        } catch (IllegalArgumentException e) {
            // never mind
        }

        serviceBound = false;
    }

    @Override
    protected void onPause() {
        super.onPause();

        if (publishTask != null) {
            publishTask.cancel(true);
        }

        // The marker stays hidden while the thumbnail is captured.
        hideTrackMarker();
        if (figure != null) {
            // A thumbnail is saved on every pause that has a figure, not only on finishing.
            saveThumbnail();
        }
        // The cleanup below runs only when the activity is really closing, not on a plain pause or
        // a configuration change.
        if (isFinishing()) {
            if (loadTask != null) {
                loadTask.cancel(true);
            }
            if (sketchLoadTask != null) {
                sketchLoadTask.cancel(true);
            }
            if (prepareTask != null) {
                prepareTask.cancel(true);
            }
            if (joinTask != null) {
                joinTask.cancel(true);
            }

            // Drops the refresh, pendingUpdate and auto-centre posts all at once.
            handler.removeCallbacksAndMessages(null);

            stopRecording();
            // The listener is cleared before the last refresh, so that sync still runs but its
            // result reaches no listener.
            multiplayController.setListener(null);
            multiplayController.refresh();

            if (figure != null && figure.type == Figure.TYPE_CURRENT) {
                // A current figure is kept as a draft when it is worth saving; otherwise it is
                // deleted on a background thread.
                if (isWorthSaving()) {
                    ToastUtil.showToast(this, getText(R.string.saved_as_draft));
                } else {
                    ToastUtil.showToast(this, getText(R.string.figure_discarded));
                    new DeleteFigureThread(this).start();
                }
            }
        }
    }

    private boolean isWorthSaving() {
        // Both limits must hold: more than 60000 ms of time and a distance of at least 100.
        // Example: time 90000 with distance 100 gives true; time 60000 gives false because that
        // limit is strict.
        return figure != null && figure.time > 60000 && figure.distance >= 100;
    }

    @Override
    protected void onStart() {
        super.onStart();
        AnalyticsTracker.getInstance().trackPage("/run");
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Dialog ids used below: 1 colour, 2 delete, 3 eraser, 4 distance. showDialog builds each
        // dialog once through onCreateDialog and reuses it afterwards.
        switch (item.getItemId()) {
            case R.id.menu_color:
                showColorDialog();
                AnalyticsTracker.getInstance().trackPage("/run/color");
                break;
            case R.id.menu_eraser:
                // Built anew each time: its negative button depends on whether the eraser is on.
                removeDialog(3);
                showDialog(3);
                AnalyticsTracker.getInstance().trackPage("/run/eraser");
                break;
            case R.id.menu_detail:
                showDialog(4);
                AnalyticsTracker.getInstance().trackPage("/run/detail");
                break;
            case R.id.menu_players:
                showPlayers();
                AnalyticsTracker.getInstance().trackPage("/run/showPlayers");
                break;
            case R.id.menu_publish:
                startPublish();
                AnalyticsTracker.getInstance().trackPage("/run/publish");
                break;
            case R.id.menu_save_draft:
                saveDraft();
                AnalyticsTracker.getInstance().trackPage("/run/saveDraft");
                break;
            case R.id.menu_resume_draft:
                resumeDraft();
                AnalyticsTracker.getInstance().trackPage("/run/resumeDraft");
                break;
            case R.id.menu_load_sketch:
                openSketchGallery();
                AnalyticsTracker.getInstance().trackPage("/run/loadSketch");
                break;
            case R.id.menu_delete_current_figure:
                showDialog(2);
                AnalyticsTracker.getInstance().trackPage("/run/delete");
                break;
            default:
                super.onOptionsItemSelected(item);
        }

        // true is returned even for items handled by the superclass.
        return true;
    }

    private void showPlayers() {
        new InvitePlayersDialog().show(getSupportFragmentManager(), "dialog");
    }

    private void openSketchGallery() {
        Intent loadSketch = new Intent(this, GalleryActivity.class);
        loadSketch.putExtra("type", Figure.TYPE_SKETCH);
        startActivityForResult(loadSketch, 4);
    }

    /**
     * Stops recording, zooms so the own track and all players' tracks fill the view, and shows a
     * cancelable progress dialog while DelayTask runs.
     */
    private void startPublish() {

        stopRecording();

        List<TrackPoint> points = new ArrayList<TrackPoint>(trackOverlay.getPoints());

        for (TrackOverlay overlay : playerOverlays.values()) {
            points.addAll(overlay.getPoints()); // for center-in-viewport
        }

        // Keeps a pending multiplay sync from running while the view is being prepared for
        // capture.
        handler.removeCallbacks(pendingUpdate);
        MapUtil.zoomToTrack(points, null, mapView, true);

        ProgressDialog progress = new ProgressDialog(this);
        progress.setMessage(getString(R.string.progress_publish_message));

        stopRecording();

        if (publishTask != null) {
            publishTask.cancel(true);
        }

        publishTask = new DelayTask(this, progress);

        progress.setCancelable(true);
        progress.show();
        progress.setOnCancelListener(new ProgressCancelListener(this));
        publishTask.execute();
    }

    /**
     * Captures the map with an end marker and hands the image to PublishActivity through the
     * static sharedBitmap, under request code 3.
     */
    protected void onDelayElapsed() {

        hideTrackMarker();

        Drawable marker;

        // The lowest bit of figure.moves picks the marker. Example: moves 3 gives hattrick, moves
        // 2 gives figi.
        if ((figure.moves & 1) == 1) {
            marker = getResources().getDrawable(R.drawable.hattrick);
        } else {
            marker = getResources().getDrawable(R.drawable.figi);
        }

        trackOverlay.setEndMarker(marker);

        Bitmap bitmap = MapUtil.captureView(mapView);

        showTrackMarker();

        // The marker appears only in the captured image, not on the live map.
        trackOverlay.setEndMarker(null);

        PublishActivity.sharedBitmap = bitmap;

        Intent savePublished = new Intent(this, PublishActivity.class);
        savePublished.putExtra("figure", figure._id);
        savePublished.putExtra("type", Figure.TYPE_GALLERY);
        startActivityForResult(savePublished, 3);
    }

    private void showTrackMarker() {
        // Without the logger there is no location to show, so nothing is started.
        if (loggerEnabled) {
            trackOverlay.startLocationUpdates();
            trackOverlay.setFollowLocation(true);
        }
    }

    private void hideTrackMarker() {
        trackOverlay.stopLocationUpdates();
    }

    private void resumeDraft() {
        stopRecording();
        Intent resumeDraft = new Intent(this, GalleryActivity.class);
        resumeDraft.putExtra("type", Figure.TYPE_DRAFT);
        // Request code 2; the chosen draft replaces the current figure in onActivityResult.
        startActivityForResult(resumeDraft, 2);
    }

    private void showColorDialog() {
        showDialog(1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 1:
                return createColorDialog();
            case 2:
                return createDeleteDialog();
            case 3:
                return createEraserDialog();
            case 4:
                return createDistanceDialog();
        }
        return super.onCreateDialog(id);
    }

    private Dialog createDistanceDialog() {

        // R.array.distances supplies the labels and must match these values index by index.
        final int[] values = getResources().getIntArray(R.array.distance_values);
        // Index 1 is preselected when the stored distance is not among the values. Example: if
        // distance equals values[0], index 0 is preselected.
        int selectedIndex = 1;

        for (int i = 0; i < values.length; i++) {
            if (values[i] == distance) {
                selectedIndex = i;
                break;
            }
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.distance_dialog_title));
        builder.setSingleChoiceItems(getResources().getStringArray(R.array.distances), selectedIndex, new NoOpClickListener(this));
        builder.setNegativeButton(getString(R.string.dialog_cancel), new DismissClickListener(this));
        builder.setPositiveButton(getString(R.string.dialog_ok), new SetDistanceClickListener(this, values));

        return builder.create();
    }

    protected void setDistance(int distance) {
        this.distance = distance;
        // commit writes synchronously. When the service is unbound, the value reaches it later
        // through startRecording.
        prefs.edit().putInt("distance", distance).commit();

        if (serviceBound) {
            loggerService.setMinDistance(distance);
        }
    }

    private boolean isErasing() {
        // Reports false whenever the service is unbound.
        return serviceBound && loggerService.isErasing();
    }

    private Dialog createEraserDialog() {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.select_eraser_dialog_title));

        // This negative button is why the menu handler removes dialog 3 before showing it again.
        if (isErasing()) {
            builder.setNegativeButton(getString(R.string.stop_erase), new ResetDialogListener(this));
        } else {
            builder.setNegativeButton(getString(R.string.dialog_cancel), null);
        }

        View view = getLayoutInflater().inflate(R.layout.eraser, null);
        ImageView erase5 = (ImageView) view.findViewById(R.id.eraser_1);
        ImageView erase10 = (ImageView) view.findViewById(R.id.eraser_2);
        ImageView erase20 = (ImageView) view.findViewById(R.id.eraser_3);

        builder.setView(view);

        AlertDialog dialog = builder.create();

        erase5.setOnClickListener(new Eraser5ClickListener(this, dialog));
        erase10.setOnClickListener(new Eraser10ClickListener(this, dialog));
        erase20.setOnClickListener(new Eraser20ClickListener(this, dialog));

        return dialog;
    }

    /**
     * Sends the eraser size to the service and the overlay, then switches to pencil 0 with
     * removeTrails true, so setPencil does not reset the service eraser back to 0.
     */
    protected void setEraser(int distance) {

        if (serviceBound) {
            loggerService.setEraser(distance);
        }

        trackOverlay.setEraserSize(distance);
        setPencil(0, true);
    }

    private Dialog createDeleteDialog() {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.delete_current_figure_dialog_title)).
                setMessage(getString(R.string.delete_current_figure_prompt)).
                setNegativeButton(getString(R.string.dialog_cancel), new DismissDialogListener(this)).
                setPositiveButton(getString(R.string.delete_confirm), new DiscardFigureClickListener(this));

        return builder.create();
    }

    protected Dialog createColorDialog() {
        // The highest known published count is used: the database count, or the "published"
        // preference if that is higher. Since updatePublishedCount only ever raises the
        // preference, pencils already unlocked stay unlocked.
        int stored = recorder.countPublished();
        final int max = Math.max(stored, PreferenceManager.getDefaultSharedPreferences(this).getInt("published", stored));

        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        View view = getLayoutInflater().inflate(R.layout.color_picker, null);
        builder.setView(view);
        builder.setTitle(getString(R.string.select_color_title));
        builder.setNegativeButton(getString(R.string.dialog_cancel), new CancelDialogListener(this));

        GridView pencils = (GridView) view.findViewById(R.id.colors);

        final int[] colors = resolveColors(
                R.color.pencil_transparent,
                R.color.pencil_red,
                R.color.pencil_dark_green,
                R.color.pencil_blue,
                R.color.pencil_black,
                R.color.pencil_white,
                R.color.pencil_magenta,
                R.color.pencil_orange,
                R.color.pencil_purple,
                R.color.pencil_light_green,
                R.color.pencil_brown,
                R.color.pencil_light_gray,
                R.color.pencil_yellow,
                R.color.pencil_light_blue,
                R.color.pencil_dark_gray,
                R.color.pencil_light_pink,
                R.color.pencil_lila,
                R.color.pencil_turqois,
                R.color.pencil_dark_blue
        );

        // if you add pencils, also add the resources here

        final int[] resources = new int[] {
                R.drawable.pencil_transparent,
                R.drawable.pencil_red,
                R.drawable.pencil_dark_green,
                R.drawable.pencil_blue,
                R.drawable.pencil_black,
                R.drawable.pencil_white,
                R.drawable.pencil_magenta,
                R.drawable.pencil_orange,
                R.drawable.pencil_purple,
                R.drawable.pencil_light_green,
                R.drawable.pencil_brown,
                R.drawable.pencil_light_gray,
                R.drawable.pencil_yellow,
                R.drawable.pencil_light_blue,
                R.drawable.pencil_dark_gray,
                R.drawable.pencil_light_pink,
                R.drawable.pencil_lila,
                R.drawable.pencil_turqois,
                R.drawable.pencil_dark_blue
        };

        // and here (compatible with newly added/removed pencils)

        int size = computeSwatchCount(max, colors.length);

        // The adapter shows the first size entries of resources; PencilItemClickListener maps a
        // tapped position to the colour at the same index in colors.
        ColorPickerAdapter adapter = new ColorPickerAdapter(this, resources, size);

        AlertDialog dialog = builder.create();
        pencils.setOnItemClickListener(new PencilItemClickListener(this, dialog, colors));
        pencils.setAdapter(adapter);

        return dialog;
    }

    private int computeSwatchCount(int max, int size) {
        // Starts with 4 pencils and unlocks 3 more for every 5 published figures, capped at the
        // number of colours. Example: max 7 gives 7; max 25 gives 19; max 30 would give 22, which
        // is capped at 19.
        return Math.min(4 + (max / 5) * 3, size);
    }

    private int[] resolveColors(int... resources) {
        int[] colors = new int[resources.length];

        for (int i = 0; i < resources.length; i++) {
            // Resolves each colour resource id to an ARGB int, keeping the order of the arguments.
            colors[i] = getResources().getColor(resources[i]);
        }

        return colors;
    }

    void setPencil(int color, boolean removeTrails) {

        // When trails are not being removed, the service eraser is reset to 0, which switches it
        // from erasing back to drawing.
        if (serviceBound) {
            loggerService.setPencilColor(color);
            if (!removeTrails) {
                loggerService.setEraser(0);
            }
        }

        // Accuracy colour: 0 while erasing, light grey for the transparent pencil 0, otherwise the
        // pencil colour itself.
        if (removeTrails) {
            trackOverlay.setAccuracyColor(0);
        } else if (color == 0) { // dark transparent
            trackOverlay.setAccuracyColor(Color.argb(208, 212, 212, 212));
        } else {
            trackOverlay.setAccuracyColor(color);
        }

        // Kept so that onSaveInstanceState and startRecording can apply it later.
        pencilColor = color;
        if (mapView != null) {
            mapView.invalidate();
        }
    }

    void discardFigure(boolean startNew) {

        // Remembered before stopRecording clears the flag.
        boolean wasRecording = recording;
        if (recording) {
            stopRecording();
        }
        if (figure != null) {
            // Deletes the figure from the database and clears the own track and player overlays
            // from the map.
            recorder.deleteFigure(figure._id);
            trackOverlay.clearTrack();
            removePlayerOverlays();
            playerOverlays.clear();
            if (mapView != null) {
                mapView.invalidate();
            }
        }

        figure = null;

        if (startNew) {
            figure = recorder.createFigure();
        }

        // Without startNew the figure is null here, so startRecording returns without doing
        // anything.
        if (wasRecording) {
            startRecording();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        showTrackMarker();

        // have to prevent auto-start onResume if task was recovered
        if (loggerEnabled && !serviceBound && (loadTask == null || loadTask.getStatus() == AsyncTask.Status.FINISHED)) {
            bindLoggerService();
        }

        // handling of intents when app was already running
        if (getIntent() != null && getIntent().getExtras() != null && getIntent().getExtras().containsKey("multiplay")) {
            joinMultiplay(getIntent().getStringExtra("multiplay"));
        }

        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        // Zoom 15 is set only once; if the map is not ready yet, the flag stays set and this is
        // retried on the next resume.
        if (prefs.getBoolean("firstrun", true) && mapView != null) {
            mapView.getController().setZoom(15);
            prefs.edit().putBoolean("firstrun", false).commit();
        }
    }

    /**
     * Stops the refresh cycle and cancels an earlier join. Without a login it asks for an email;
     * without a network it shows an error. Otherwise it sets the current figure aside and starts
     * JoinMultiplayTask with a new controller.
     */
    private void joinMultiplay(String uuid) {

        handler.removeCallbacks(refreshRunnable);

        if (joinTask != null) {
            joinTask.cancel(true);
        }

        if (!FigureRunningPreferencesActivity.isLoggedIn(this, false)) {
            showSetEmailDialog();
        } else if (!IoUtil.isNetworkAvailable(this)) {
            new AlertDialogFragment(R.string.error_title, R.string.no_connection_multiplay, false).show(getSupportFragmentManager(), "dialog");
        } else {
            final ProgressDialog progress = new ProgressDialog(this);
            progress.setCancelable(true);

            stopRecording();

            Figure stored = this.figure;
            if (stored != null) {
                // A current figure is kept only with more than 60000 ms of time and a distance
                // over 250. Example: 120000 ms and 300 keeps it; a distance of exactly 250
                // discards it.
                if (stored.type == Figure.TYPE_CURRENT && stored.time > 60 * 1000 && stored.distance > 250) {
                    if (stored.description == null) { // no name, enforce
                        stored.description = getString(R.string.unnamed_figure);
                        stored.type = Figure.TYPE_DRAFT;
                        recorder.saveFigure(stored);
                    }
                } else {
                    discardFigure(false);
                }
            }

            // Given to the task; multiplayController is not replaced here.
            MultiplayController controller = new MultiplayController(this);

            joinTask = new JoinMultiplayTask(this, controller, progress, stored);

            progress.setMessage(getString(R.string.loading_figure));
            progress.setCancelable(true);
            progress.setOnCancelListener(new JoinCancelListener(this));
            progress.show();
            // A join is tried once; a later resume must not join again.
            getIntent().removeExtra("multiplay");
            joinTask.execute(uuid);

        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Unbinding also stops recording through unbindLoggerService.
        unbindLoggerService();

        if (multiplayController != null) {
            multiplayController.setListener(null);
        }

        // Dropped so that later callbacks, which all check mapView for null, skip drawing.
        mapView = null;
        handler.removeCallbacksAndMessages(null);
    }

    @Override
    protected void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        if (figure != null) {
            bundle.putLong("figure", figure._id);
        }
        // These keys are the ones restoreState reads back.
        bundle.putBoolean("logger", serviceBound);
        bundle.putBoolean("record", serviceBound && loggerService.isRecording());
        bundle.putInt("pencil", pencilColor);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Request codes: 1 save draft, 2 resume draft, 3 publish, 4 load sketch. A cancelled
        // screen resumes recording.
        if (requestCode == 1) {
            if (resultCode == Activity.RESULT_OK) {
                // The screen saved the figure as a draft; reloaded so onPause does not judge it as
                // type 4 and delete it.
                figure = recorder.loadFigure(figure._id);
                ToastUtil.showToast(this, getString(R.string.saved_as_draft));
                finish();
            } else {
                startRecording();
            }
        } else if (requestCode == 2) {
            if (resultCode == Activity.RESULT_OK) {

                stopRecording();
                // Only a current figure is deleted; a draft stays stored when another draft is
                // opened.
                if (figure != null && figure.type == Figure.TYPE_CURRENT) {
                    recorder.deleteFigure(figure._id);
                }

                // -1 when the result carries no "figure" extra.
                long id = data.getLongExtra("figure", -1);
                figure = recorder.loadFigure(id);

                // true, so recording continues once the draft's track has loaded.
                loadFigure(figure, true);
            } else {
                startRecording();
            }
        } else if (requestCode == 3) {
            // Cleared on both outcomes, so the static image is no longer held.
            PublishActivity.sharedBitmap = null;

            if (resultCode == Activity.RESULT_OK) {
                figure = recorder.loadFigure(figure._id);
                updatePublishedCount();
                finish();
            } else {
                startRecording();
            }
        } else if (requestCode == 4) {
            if (resultCode == Activity.RESULT_OK) {
                long id = data.getLongExtra("figure", -1);
                // The service and the figure may be gone when the map was recreated meanwhile.
                if (serviceBound) {
                    // The tracker stores the sketch id with the recording.
                    loggerService.getTracker().setSketch(id);
                }
                if (figure != null) {
                    figure.sketch = id;
                }
                loadSketch(id);
            }
        }
    }

    private void updatePublishedCount() {
        int stored = recorder.countPublished();

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // The stored value only ever rises. Example: preference 12 with database count 10 stays
        // 12; preference 8 with count 10 becomes 10.
        int publishedCount = prefs.getInt("published", stored);
        prefs.edit().putInt("published", Math.max(publishedCount, stored)).commit();
    }

    void loadSketch(long id) {
        // Only the newest sketch request loads; an earlier one is cancelled.
        if (sketchLoadTask != null) {
            sketchLoadTask.cancel(true);
        }

        sketchLoadTask = new GhostSketchLoadTask(this);
        sketchLoadTask.execute(id);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Makes onCreateOptionsMenu and onPrepareOptionsMenu run again for the new configuration.
        supportInvalidateOptionsMenu();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Cleared first so that re-inflating does not add the items twice.
        menu.clear();
        super.onCreateOptionsMenu(menu);
        getSupportMenuInflater().inflate(R.menu.map_menu, menu);
        publishItem = menu.findItem(R.id.menu_publish);
        // Publish and save draft start disabled; onPrepareOptionsMenu enables them.
        publishItem.setEnabled(false);
        saveDraftItem = menu.findItem(R.id.menu_save_draft);
        saveDraftItem.setEnabled(false);
        eraserItem = menu.findItem(R.id.menu_eraser);
        deleteItem = menu.findItem(R.id.menu_delete_current_figure);

        // In a multiplay the eraser moves to the overflow menu and the detail item is always
        // shown.
        if (multiplayController.hasMultiplay()) {
            eraserItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
            eraserItem.setIcon(R.drawable.ic_menu_erase);
            MenuItem detailItem = menu.findItem(R.id.menu_detail);
            detailItem.setIcon(R.drawable.ic_action_detail);
            detailItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
        }

        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        boolean result = super.onPrepareOptionsMenu(menu);

        if (menu != null) {
            if (saveDraftItem != null && trackOverlay != null) {
                // Save draft needs a multiplay or more than 2 own points; publish needs a player
                // overlay or more than 2 own points. Example: a solo run with 2 points leaves both
                // disabled, while delete is enabled.
                saveDraftItem.setEnabled(multiplayController.hasMultiplay() || (trackOverlay.getPoints().size() > 2));
                publishItem.setEnabled(!playerOverlays.isEmpty() || (trackOverlay.getPoints().size() > 2));
            }
            if (deleteItem != null) {
                deleteItem.setEnabled(!trackOverlay.getPoints().isEmpty() || multiplayController.hasMultiplay());
            }
            if (eraserItem != null) {
                // The eraser is disabled during a multiplay.
                eraserItem.setEnabled(!multiplayController.hasMultiplay());
            }
        }

        // Reports true whenever a menu exists, whatever the superclass returned.
        return menu != null || result;
    }

    @Override
    public void onMapViewReady(MapView mapView) {
        // Rebuilds the overlay list on each new MapView: ghost, own track and tap zoom at the end,
        // and player overlays inserted at index 0 so they are drawn beneath.
        trackOverlay.setMapView(mapView);
        this.mapView = mapView;
        this.mapView.getOverlays().clear();
        this.mapView.getOverlays().add(ghostOverlay);
        this.mapView.getOverlays().add(trackOverlay);
        this.mapView.getOverlays().add(tapZoomOverlay);
        this.mapView.setSatellite(PreferenceManager.getDefaultSharedPreferences(this).getBoolean("satellite", false));

        for (TrackOverlay overlay : playerOverlays.values()) {
            overlay.setMapView(mapView);
            mapView.getOverlays().add(0, overlay);
        }
    }

    @Override
    public void onPointAdded(TrackPoint point, Figure figure) {
        // More than 15000 ms of elapsedRealtime after a touch on the map (MapTouchOverlay), the
        // next point turns following back on. -1 means no touch is pending.
        if (lastTouchTime > 0 && (SystemClock.elapsedRealtime() - lastTouchTime) > 15000) {
            trackOverlay.setFollowLocation(true);
            lastTouchTime = -1;
        }
        // The tracker's copy replaces the field, so time and distance stay current for
        // isWorthSaving and the publish and draft screens.
        this.figure = figure;
        trackOverlay.enqueuePoint(point);
        if (mapView != null) {
            // postInvalidate, because this callback is not on the main thread.
            mapView.postInvalidate();
        }
        if (!updatePending && multiplayController.hasMultiplay()) {
            // This runs on the recorder's thread, so the sync that uploads the point is left to
            // pendingUpdate on the main thread, in case no 10 s refresh delivers before it.
            updatePending = true;
            handler.postDelayed(pendingUpdate, 10000);
        }
    }

    @Override
    public void onPointsCleared(List<TrackPoint> points, Figure figure) {
        this.figure = figure;
        trackOverlay.hidePoints(points);
        if (mapView != null) {
            mapView.postInvalidate();
        }
    }

    @Override
    public void onFigureChanged(Figure figure) {
        ToastUtil.showToast(this, getString(R.string.awesome_moves));
    }

    @Override
    public void onGpsStatusChanged(GpsStatus newStatus) {
        if (mapFragment != null) {
            // Only DISABLED makes the status message clickable, through LocationSettingsListener;
            // OK removes the message.
            if (newStatus == GpsStatus.OK) {
                mapFragment.setStatusMessage(null);
                mapFragment.setOnStatusClickListener(null);
            } else if (newStatus == GpsStatus.BAD_SIGNAL) {
                mapFragment.setStatusMessage(getString(R.string.no_gps_signal));
                mapFragment.setOnStatusClickListener(null);
            } else if (newStatus == GpsStatus.WEAK) {
                mapFragment.setStatusMessage(getString(R.string.weak_gps_signal));
                mapFragment.setOnStatusClickListener(null);
            } else if (newStatus == GpsStatus.DISABLED) {
                mapFragment.setStatusMessage(getString(R.string.ask_enable_gps));
                mapFragment.setOnStatusClickListener(new LocationSettingsListener(this));
            }
        }

    }

    /**
     * Synchronized, so that two deliveries never update playerOverlays at the same time.
     */
    @Override
    public synchronized void onMultiplayUpdated(MultiplayController controller, Map<Player, List<TrackPoint>> players) {
        // The sync that delivers here also starts the upload of the own points.
        updatePending = false;

        // Read before the loop, so it shows whether this is the first data on an empty map.
        boolean just_created = trackOverlay.getPoints().isEmpty() && playerOverlays.isEmpty();
        boolean appeared = false;

        for (Map.Entry<Player, List<TrackPoint>> entry : players.entrySet()) {

            TrackOverlay overlay = playerOverlays.get(entry.getKey());
            // A new player gets an overlay filled with all their points at once; a known player's
            // new points are queued onto the existing overlay.
            if (overlay == null) {
                TrackOverlay newOverlay = new TrackOverlay(this, mapView);
                newOverlay.addPoints(entry.getValue());
                playerOverlays.put(entry.getKey(), newOverlay);
                appeared = true;
            } else {
                for (TrackPoint point : entry.getValue()) {
                    overlay.enqueuePoint(point);
                }
            }
        }

        if (appeared && mapView != null) {
            // When any player appears, all player overlays are removed and added again at the
            // front, each in player mode.
            removePlayerOverlays();
            for (TrackOverlay overlay : playerOverlays.values()) {
                mapView.getOverlays().add(0, overlay);
                overlay.setPlayerMode(true);
            }
        }

        if (mapView != null) {
            mapView.postInvalidate();
        }

        if (just_created || appeared) {
            // Zooms to include every track, centred on the own last point, when data first arrives
            // or a new player joins.
            zoomToFigure(trackOverlay.getLastPoint(), true);
        }

        // Schedules the next sync, which keeps the refresh cycle going; stopRecording and
        // joinMultiplay remove it.
        handler.postDelayed(refreshRunnable, 10000);
    }

    final void refreshMultiplay() {
        // Removing any scheduled refresh first stops two refresh cycles from running side by side.
        handler.removeCallbacks(refreshRunnable);
        multiplayController.refresh();
    }

    /**
     * Runs on the loading thread before a figure's track is set: the ghost sketch and a pending
     * multiplay update of the earlier figure are dropped.
     */
    void resetState() {
        updatePending = false;
        ghostOverlay.clearTrack();
    }

    /**
     * Shows a joined game through its figure, the current one: its own track is loaded, then
     * recording restarts with a controller for the figure, which syncs the other players.
     */
    void showMultiplay(Multiplay multiplay, boolean resumeRecording) {
        loadFigure(figure, resumeRecording);
    }

    private void showSetEmailDialog() {
        ErrorDialogBuilder.newInstance(R.string.set_email_message).show(getSupportFragmentManager(), null);
    }

    /**
     * Without a login, asks for an email; with an active multiplay, shares its key; otherwise
     * creates a multiplay through MultiplayUploadTask.
     */
    public void invitePlayers() {
        if (!FigureRunningPreferencesActivity.isLoggedIn(this, false)) {
            showSetEmailDialog();
        } else if (multiplayController.hasMultiplay()) {
            String key = multiplayController.getMultiplay().key;
            shareMultiplayKey(key);
        } else prepareMultiplay();
    }

    void shareMultiplayKey(String key) {
        // Plain-text share intent carrying the key, shown through a chooser.
        Intent send = new Intent(Intent.ACTION_SEND);
        send.setType("text/plain");
        send.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.join_multiplay_subject));
        send.putExtra(Intent.EXTRA_TEXT, getString(R.string.share_multiplay, key));

        startActivity(Intent.createChooser(send, getString(R.string.invite_players)));
        AnalyticsTracker.getInstance().trackPage("/run/inviteMultiplay");
    }

    private void prepareMultiplay() {

        if (!IoUtil.isNetworkAvailable(this)) {
            new AlertDialogFragment(R.string.error_title, R.string.no_connection_multiplay, false).show(getSupportFragmentManager(), "dialog");
        } else {
            // Only the newest prepare request runs; an earlier one is cancelled.
            if (prepareTask != null) {
                prepareTask.cancel(true);
            }

            ProgressDialogFragment progress = new ProgressDialogFragment(R.string.loading, R.string.prepare_multiplay);
            progress.show(getSupportFragmentManager(), "progress");

            prepareTask = new MultiplayUploadTask(this, progress);
            prepareTask.execute();
        }
    }
}
