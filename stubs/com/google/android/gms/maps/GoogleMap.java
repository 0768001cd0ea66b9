// Stand-in for Google Maps (play-services-maps): keeps the shapes, camera, settings and listeners of one MapView and calls the listeners back.
package com.google.android.gms.maps;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.gms.maps.model.RoundCap;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class GoogleMap {
    public interface OnCameraIdleListener { void onCameraIdle(); }
    public interface OnMarkerClickListener { boolean onMarkerClick(Marker marker); }
    public interface OnMapClickListener { void onMapClick(LatLng point); }
    public interface CancelableCallback { void onFinish(); void onCancel(); }

    public interface OnCameraMoveStartedListener {
        int REASON_GESTURE = 1;
        int REASON_API_ANIMATION = 2;
        int REASON_DEVELOPER_ANIMATION = 3;

        void onCameraMoveStarted(int reason);
    }

    public interface InfoWindowAdapter {
        View getInfoWindow(Marker marker);
        View getInfoContents(Marker marker);
    }

    private final MapView view;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Map<Marker, BitmapDescriptor> markers = new LinkedHashMap<>();
    private final List<Circle> circles = new ArrayList<>();
    private final List<Polyline> polylines = new ArrayList<>();
    private final UiSettings uiSettings = new UiSettings();
    private CameraPosition camera = new CameraPosition(new LatLng(0, 0), 2f, 0f, 0f);
    private boolean myLocationEnabled;
    private OnCameraIdleListener idleListener;
    private OnCameraMoveStartedListener moveStartedListener;
    private OnMarkerClickListener markerClickListener;
    private OnMapClickListener mapClickListener;
    private InfoWindowAdapter infoWindowAdapter;
    private Marker infoMarker;
    private View infoView;
    private Runnable pendingFinish;
    private CancelableCallback pendingCallback;
    private float downX, downY, lastX, lastY;
    private boolean dragging;

    GoogleMap(MapView view) {
        this.view = view;
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options, this);
        markers.put(marker, options.getIcon());
        view.invalidate();
        return marker;
    }

    public Circle addCircle(CircleOptions options) {
        Circle circle = new Circle(options, this);
        circles.add(circle);
        view.invalidate();
        return circle;
    }

    public Polyline addPolyline(PolylineOptions options) {
        Polyline polyline = new Polyline(options, this);
        polylines.add(polyline);
        view.invalidate();
        return polyline;
    }

    public void clear() {
        showInfoWindow(null);
        markers.clear();
        circles.clear();
        polylines.clear();
        view.invalidate();
    }

    public CameraPosition getCameraPosition() { return camera; }
    public UiSettings getUiSettings() { return uiSettings; }
    public boolean isMyLocationEnabled() { return myLocationEnabled; }
    /**
     * Only stores the flag; the real map throws SecurityException without location permission and
     * then shows the my-location dot and button.
     */
    public void setMyLocationEnabled(boolean enabled) { myLocationEnabled = enabled; }
    public void setOnCameraIdleListener(OnCameraIdleListener listener) { idleListener = listener; }
    public void setOnCameraMoveStartedListener(OnCameraMoveStartedListener listener) { moveStartedListener = listener; }
    public void setOnMarkerClickListener(OnMarkerClickListener listener) { markerClickListener = listener; }
    public void setOnMapClickListener(OnMapClickListener listener) { mapClickListener = listener; }
    public void setInfoWindowAdapter(InfoWindowAdapter adapter) { infoWindowAdapter = adapter; }

    public void moveCamera(CameraUpdate update) {
        animateCamera(update, 0, null);
    }

    public void animateCamera(CameraUpdate update) {
        // Uses a zero duration, the same as moveCamera; the real map animates over a default
        // duration.
        animateCamera(update, 0, null);
    }

    /** The camera takes its new place at once; the callback and onCameraIdle follow after durationMs. */
    public void animateCamera(CameraUpdate update, int durationMs, CancelableCallback callback) {
        CameraPosition next = update.move.apply(this);
        stopAnimation();
        camera = next;
        changed();
        handler.post(() -> {
            if (moveStartedListener != null)
                moveStartedListener.onCameraMoveStarted(OnCameraMoveStartedListener.REASON_DEVELOPER_ANIMATION);
        });
        pendingCallback = callback;
        pendingFinish = () -> {
            pendingFinish = null;
            pendingCallback = null;
            if (callback != null) callback.onFinish();
            if (idleListener != null) idleListener.onCameraIdle();
        };
        handler.postDelayed(pendingFinish, durationMs);
    }

    private void stopAnimation() {
        if (pendingFinish == null) return;
        handler.removeCallbacks(pendingFinish);
        pendingFinish = null;
        CancelableCallback callback = pendingCallback;
        pendingCallback = null;
        if (callback != null) callback.onCancel();
    }

    /** Stand-in plumbing for Marker: shows its info window (null hides the one shown). */
    public void showInfoWindow(Marker marker) {
        if (infoView != null) view.removeView(infoView);
        infoView = null;
        infoMarker = null;
        if (marker == null || !markers.containsKey(marker)) return;
        View window = infoWindowAdapter == null ? null : infoWindowAdapter.getInfoWindow(marker);
        if (window == null) {
            View contents = infoWindowAdapter == null ? null : infoWindowAdapter.getInfoContents(marker);
            if (contents == null) {
                if (marker.getTitle() == null) return;
                TextView text = new TextView(view.getContext());
                text.setText(marker.getSnippet() == null ? marker.getTitle() : marker.getTitle() + "\n" + marker.getSnippet());
                contents = text;
            }
            FrameLayout frame = new FrameLayout(view.getContext());
            frame.setBackgroundColor(Color.WHITE);
            frame.addView(contents);
            window = frame;
        }
        infoMarker = marker;
        infoView = window;
        // Adds the live view as a child of the MapView; the real map renders an info window as a
        // still image, so its buttons and other widgets take no input.
        view.addView(window, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        placeInfoWindow();
    }

    /** Stand-in plumbing for Marker: the marker whose info window is shown. */
    public Marker infoWindowMarker() {
        return infoMarker;
    }

    /** Stand-in plumbing for Marker, Circle and Polyline: takes a shape off the map. */
    public void remove(Object shape) {
        if (shape == infoMarker) showInfoWindow(null);
        markers.remove(shape);
        circles.remove(shape);
        polylines.remove(shape);
        view.invalidate();
    }

    private void changed() {
        view.invalidate();
        placeInfoWindow();
    }

    void placeInfoWindow() {
        if (infoView == null) return;
        infoView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        PointF p = toScreen(infoMarker.getPosition());
        infoView.setX(p.x - infoView.getMeasuredWidth() / 2f);
        infoView.setY(p.y - markerHeight(infoMarker) - infoView.getMeasuredHeight());
    }

    // Web Mercator: the world is 256 dp wide at zoom 0 and doubles with each zoom level.
    private double scale() {
        return 256.0 * view.getResources().getDisplayMetrics().density * Math.pow(2, camera.zoom);
    }

    private static double mercX(double lng) {
        return (lng + 180.0) / 360.0;
    }

    private static double mercY(double lat) {
        double s = Math.sin(Math.toRadians(Math.max(-85.0511, Math.min(85.0511, lat))));
        return 0.5 - Math.log((1 + s) / (1 - s)) / (4 * Math.PI);
    }

    private static double latOf(double mercY) {
        return Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * mercY))));
    }

    PointF toScreen(LatLng p) {
        double dx = mercX(p.longitude) - mercX(camera.target.longitude);
        dx -= Math.round(dx);
        double dy = mercY(p.latitude) - mercY(camera.target.latitude);
        return new PointF((float) (view.getWidth() / 2.0 + dx * scale()), (float) (view.getHeight() / 2.0 + dy * scale()));
    }

    LatLng fromScreen(float x, float y) {
        double mx = mercX(camera.target.longitude) + (x - view.getWidth() / 2.0) / scale();
        double my = mercY(camera.target.latitude) + (y - view.getHeight() / 2.0) / scale();
        return new LatLng(latOf(my), mx * 360.0 - 180.0);
    }

    CameraPosition fit(LatLngBounds bounds, int padding) {
        if (view.getWidth() == 0 || view.getHeight() == 0)
            throw new IllegalStateException("the map view has not been laid out yet");
        double dx = mercX(bounds.northeast.longitude) - mercX(bounds.southwest.longitude);
        if (dx < 0) dx += 1;
        double dy = mercY(bounds.southwest.latitude) - mercY(bounds.northeast.latitude);
        double dp = 256.0 * view.getResources().getDisplayMetrics().density;
        double zx = Math.max(1, view.getWidth() - 2 * padding) / (Math.max(dx, 1e-12) * dp);
        double zy = Math.max(1, view.getHeight() - 2 * padding) / (Math.max(dy, 1e-12) * dp);
        float zoom = (float) Math.max(2, Math.min(21, Math.log(Math.min(zx, zy)) / Math.log(2)));
        double cy = (mercY(bounds.southwest.latitude) + mercY(bounds.northeast.latitude)) / 2;
        return new CameraPosition(new LatLng(latOf(cy), bounds.southwest.longitude + dx * 180.0), zoom, 0f, 0f);
    }

    private float markerHeight(Marker marker) {
        BitmapDescriptor icon = markers.get(marker);
        return icon != null ? icon.getBitmap().getHeight() : 24 * view.getResources().getDisplayMetrics().density;
    }

    /**
     * Draws flat and north-up, ignoring the camera's tilt and bearing, which the real map applies.
     */
    void draw(Canvas canvas) {
        canvas.drawColor(0xffe8e4da);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        for (Circle c : circles) {
            PointF p = toScreen(c.getCenter());
            double metersPerPixel = 40075016.686 * Math.cos(Math.toRadians(c.getCenter().latitude)) / scale();
            float r = (float) (c.getRadius() / metersPerPixel);
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(c.getFillColor());
            canvas.drawCircle(p.x, p.y, r, paint);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(c.getStrokeWidth());
            paint.setColor(c.getStrokeColor());
            canvas.drawCircle(p.x, p.y, r, paint);
        }
        paint.setStyle(Paint.Style.STROKE);
        for (Polyline line : polylines) {
            Path path = new Path();
            for (LatLng point : line.getPoints()) {
                PointF p = toScreen(point);
                if (path.isEmpty()) path.moveTo(p.x, p.y); else path.lineTo(p.x, p.y);
            }
            paint.setStrokeWidth(line.getWidth());
            paint.setColor(line.getColor());
            // The start cap sets both ends here; the real map draws the start and end caps
            // separately.
            paint.setStrokeCap(line.getStartCap() instanceof RoundCap ? Paint.Cap.ROUND : Paint.Cap.BUTT);
            canvas.drawPath(path, paint);
        }
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.RED);
        for (Map.Entry<Marker, BitmapDescriptor> e : markers.entrySet()) {
            if (!e.getKey().isVisible()) continue;
            PointF p = toScreen(e.getKey().getPosition());
            Bitmap bitmap = e.getValue() == null ? null : e.getValue().getBitmap();
            // Without an icon a marker is drawn as a red dot 24 dp high rather than the real
            // default pin.
            if (bitmap != null) canvas.drawBitmap(bitmap, p.x - bitmap.getWidth() / 2f, p.y - bitmap.getHeight(), paint);
            else canvas.drawCircle(p.x, p.y - markerHeight(e.getKey()) / 2, markerHeight(e.getKey()) / 2, paint);
        }
    }

    /**
     * Only a one-finger drag pans and a tap clicks; the pinch, double-tap, rotate, tilt and fling
     * gestures of the real map do nothing here.
     */
    boolean onTouch(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = lastX = event.getX();
                downY = lastY = event.getY();
                dragging = false;
                return true;
            case MotionEvent.ACTION_MOVE:
                if (!dragging && Math.hypot(event.getX() - downX, event.getY() - downY) > ViewConfiguration.get(view.getContext()).getScaledTouchSlop()) {
                    dragging = true;
                    stopAnimation();
                    if (moveStartedListener != null)
                        moveStartedListener.onCameraMoveStarted(OnCameraMoveStartedListener.REASON_GESTURE);
                }
                if (dragging) {
                    LatLng target = fromScreen(view.getWidth() / 2f - (event.getX() - lastX), view.getHeight() / 2f - (event.getY() - lastY));
                    camera = new CameraPosition(target, camera.zoom, camera.tilt, camera.bearing);
                    changed();
                }
                lastX = event.getX();
                lastY = event.getY();
                return true;
            case MotionEvent.ACTION_UP:
                if (dragging) {
                    if (idleListener != null) idleListener.onCameraIdle();
                } else {
                    tap(event.getX(), event.getY());
                }
                return true;
            default:
                return false;
        }
    }

    private void tap(float x, float y) {
        List<Marker> list = new ArrayList<>(markers.keySet());
        for (int i = list.size() - 1; i >= 0; i--) {
            Marker marker = list.get(i);
            PointF p = toScreen(marker.getPosition());
            BitmapDescriptor icon = markers.get(marker);
            float h = markerHeight(marker);
            float halfWidth = icon != null ? icon.getBitmap().getWidth() / 2f : h / 2;
            if (marker.isVisible() && Math.abs(x - p.x) <= halfWidth && y <= p.y && y >= p.y - h) {
                if (markerClickListener == null || !markerClickListener.onMarkerClick(marker)) {
                    marker.showInfoWindow();
                    // Reports REASON_DEVELOPER_ANIMATION through animateCamera; the real map
                    // reports REASON_API_ANIMATION for its centering on a marker click.
                    animateCamera(CameraUpdateFactory.newLatLngZoom(marker.getPosition(), camera.zoom));
                }
                return;
            }
        }
        showInfoWindow(null);
        if (mapClickListener != null) mapClickListener.onMapClick(fromScreen(x, y));
    }
}
