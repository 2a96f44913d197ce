package eu.pelnemex.conversations.ui;

import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.databinding.DataBindingUtil;

import co.silento.chat.R;

import eu.pelnemex.conversations.databinding.ActivityShareLocationBinding;
import eu.pelnemex.conversations.ui.widget.MyLocation;

import org.osmdroid.util.GeoPoint;

/** The map of where this device is, its {@link MyLocation} dot; Share hands the position back to the chat. */
public class LocationActivity extends AppCompatActivity {

    public static final String EXTRA_LATITUDE = "latitude";
    public static final String EXTRA_LONGITUDE = "longitude";
    private static final int REQUEST_LOCATION = 1;

    private ActivityShareLocationBinding binding;
    private Location location;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        binding = DataBindingUtil.setContentView(this, R.layout.activity_share_location);
        binding.toolbar.setTitle(R.string.attach_tile_location);
        binding.cancelButton.setOnClickListener(v -> finish());
        binding.shareButton.setOnClickListener(v -> {
            setResult(RESULT_OK, new Intent().putExtra(EXTRA_LATITUDE, location.getLatitude()).putExtra(EXTRA_LONGITUDE, location.getLongitude()));
            finish();
        });
        binding.fab.setImageResource(R.drawable.ic_gps_fixed_24dp);
        binding.fab.setOnClickListener(v -> showMyLocation());
        binding.map.getController().setZoom(15.0);
        showMyLocation();
    }

    /** Puts the device's last known position on the map and centres there; Share waits for one (and asks for the permission). */
    private void showMyLocation() {
        if (!ConversationFragment.hasLocationPermission(this)) {
            binding.shareButton.setEnabled(false);
            requestPermissions(ConversationFragment.LOCATION_PERMISSIONS, REQUEST_LOCATION);
            return;
        }
        location = ConversationFragment.lastKnownLocation(this);
        binding.shareButton.setEnabled(location != null);
        if (location == null) return;
        binding.map.getOverlays().removeIf(overlay -> overlay instanceof MyLocation);
        binding.map.getOverlays().add(new MyLocation(this, location));
        binding.map.getController().setCenter(new GeoPoint(location));
        binding.map.invalidate();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode != REQUEST_LOCATION) return;
        if (ConversationFragment.hasLocationPermission(this)) showMyLocation();
        else Toast.makeText(this, R.string.location_permission_needed, Toast.LENGTH_SHORT).show();
    }
}
